/*
 * Declares the Retrofit endpoints the app calls asynchronously. login posts email and password as
 * a form and returns a status with a user API hash. getSmsEvents fetches pending messages using
 * that hash and a language code.
 */
package com.aldevio.smsgateway.api;

import com.aldevio.smsgateway.models.Sms;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface ApiInterface {
	@FormUrlEncoded
	@POST("/login")
	void login(@Field("email") String email, @Field("password") String password,
			Callback<LoginResult> loginCallback);

	@GET("/get_sms_events")
	void getSmsEvents(@Query("user_api_hash") String user_api_hash, @Query("lang") String lang,
			Callback<GetSMSEventsResult> getSMSEventsResultCallback);

	class LoginResult {
		public int status;
		public String user_api_hash;
	}

	class GetSMSEventsResult {
		public int status;
		public ArrayList<Sms> items;
	}
}
