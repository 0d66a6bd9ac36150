/*
 * Keeps values as JSON strings in one private SharedPreferences file, writing synchronously with
 * commit through a single shared editor. Generic save and load handle arbitrary values, while two
 * dedicated methods keep the failed-SMS list typed as Sms.
 */
package com.aldevio.smsgateway.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.aldevio.smsgateway.models.Sms;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class DataSaver {
	public static final String FIELD_FAILED_TO_SEND_SMS_ARRAY = "sms_failed_array";

	private static final String PREFERENCES_NAME = "savedata";
	private SharedPreferences prefs;

	private SharedPreferences.Editor editor;
	private static DataSaver instance;

	/**
	 * Lazily creates one instance on the first call; later calls ignore their context.
	 */
	public static DataSaver getInstance(Context context) {
		if (instance == null) {
			instance = new DataSaver(context);
		}
		return instance;
	}

	public String getPreferencesName() {
		return PREFERENCES_NAME;
	}

	public DataSaver(Context context) {
		prefs = context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);

		editor = prefs.edit();
	}

	public void save(final String key, final Object data) {
		String json = new Gson().toJson(data);

		editor.putString(key, json);
		editor.commit();
	}

	public Object load(final String key) {
		// A missing key yields "", which Gson turns into null. JSON strings come back as String
		// and numbers as Double.
		String json = prefs.getString(key, "");

		return new Gson().fromJson(json, Object.class);

	}

	public void saveFailedToSendSmsArray(ArrayList<Sms> dataArray) {
		editor.putString(FIELD_FAILED_TO_SEND_SMS_ARRAY, new Gson().toJson(dataArray));
		editor.commit();
	}

	public ArrayList<Sms> getFailedToSendSmsArray() {
		// Defaults to an empty list, so callers get null only when "null" was saved.
		String json = prefs.getString(FIELD_FAILED_TO_SEND_SMS_ARRAY, "[]");

		return new Gson().fromJson(json, new TypeToken<ArrayList<Sms>>(){}.getType());
	}

	public Object load(final String key, final Type type) {
		String json = prefs.getString(key, "");

		return new Gson().fromJson(json, type);
	}
}
