/*
 * Shows a login form whose server field starts with the saved base URL, and on click stores the
 * typed URL, then sends the email and password through the Retrofit login call. A reply with
 * status 1 stores the returned user_api_hash under "api_key" and starts SmsGatewayService, while
 * any other status or a failed request only shows the login error toast.
 */
package com.aldevio.smsgateway;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.aldevio.smsgateway.api.API;
import com.aldevio.smsgateway.api.ApiInterface;
import com.aldevio.smsgateway.services.SmsGatewayService;
import com.aldevio.smsgateway.utils.DataSaver;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		final EditText server = findViewById(R.id.server);
		final EditText email = findViewById(R.id.email);
		final EditText password = findViewById(R.id.password);
		server.setText(API.getBaseUrl(getApplicationContext()));

		findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This must come before getApiInterface, which reads the endpoint from DataSaver;
				// the URL stays saved even when the login then fails.
				DataSaver.getInstance(getApplicationContext()).save(API.FIELD_BASE_URL, server.getText().toString());

				API.getApiInterface(getApplicationContext()).login(email.getText().toString(), password.getText().toString(), new Callback<ApiInterface.LoginResult>() {
					@Override
					public void success(ApiInterface.LoginResult loginResult, Response response) {
						// An HTTP 200 reply such as {"status":0} is still a failed login, while
						// HTTP errors like 500 arrive at failure() instead.
						if (loginResult.status != 1) {
							showLoginError();
							return;
						}
						DataSaver.getInstance(getApplicationContext()).save("api_key", loginResult.user_api_hash);
						// The service starts only after the key is stored, so the key is there
						// when it runs.
						startService(new Intent(MainActivity.this, SmsGatewayService.class));
					}

					@Override
					public void failure(RetrofitError error) {
						showLoginError();
					}
				});
			}
		});
	}

	private void showLoginError() {
		Toast.makeText(this, R.string.error_login, Toast.LENGTH_SHORT).show();
	}
}
