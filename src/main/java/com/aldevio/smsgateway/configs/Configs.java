/*
 * Compile-time switch for Crashlytics crash reporting, currently off.
 */
package com.aldevio.smsgateway.configs;

public class Configs {
	public static final boolean CRASHLYTICS_ENABLED = false;
}
