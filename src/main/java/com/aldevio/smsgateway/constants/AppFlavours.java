/*
 * Names of the two build flavours the app can be packaged as.
 */
package com.aldevio.smsgateway.constants;

public class AppFlavours {
	public static final String REPRESENTED = "represented";
	public static final String BRANDED = "branded";
}
