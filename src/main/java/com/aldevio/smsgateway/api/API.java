/*
 * Resolves the endpoint from the saved base_url value, falling back to Default.BASE_URL when
 * nothing is saved, and builds a Retrofit ApiInterface against it.
 */
package com.aldevio.smsgateway.api;

import android.content.Context;

import com.aldevio.smsgateway.constants.Default;
import com.aldevio.smsgateway.utils.DataSaver;

import retrofit.RestAdapter;

public class API {
	public static final String FIELD_BASE_URL = "base_url";

	public static String getBaseUrl(Context context) {
		Object baseUrl = DataSaver.getInstance(context).load(FIELD_BASE_URL);
		return baseUrl != null ? (String) baseUrl : Default.BASE_URL;
	}

	/**
	 * A new adapter is built on each call, so a URL saved just before is used at once.
	 */
	public static ApiInterface getApiInterface(Context context) {
		return new RestAdapter.Builder()
				.setEndpoint(getBaseUrl(context))
				.build()
				.create(ApiInterface.class);
	}
}
