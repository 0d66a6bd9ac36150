/*
 * Default base address of the server API.
 */
package com.aldevio.smsgateway.constants;

public class Default {
	public static final String BASE_URL = "https://www.sample-tracking.example/api";
}
