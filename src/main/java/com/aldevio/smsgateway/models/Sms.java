/*
 * One outgoing text, with a destination phone and a body, read and written as JSON by Gson.
 */
package com.aldevio.smsgateway.models;

public class Sms {
	public String phone;
	public String message;
}
