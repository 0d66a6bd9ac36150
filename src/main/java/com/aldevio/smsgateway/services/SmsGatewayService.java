/*
 * Runs as a sticky background service that polls for pending SMS events and sends each one over
 * the phone's SMS radio. The first poll runs one minute after creation, and each later poll runs a
 * minute after the previous server reply, using the stored API key. Before sending new events, it
 * resends every message in the persisted failed list and then empties that list. Each send carries
 * pending intents whose broadcasts come back to two receivers registered in onCreate. A failed
 * send or delivery puts the message back on the failed list, while a successful send raises and a
 * failed delivery lowers a stored sent counter.
 */
package com.aldevio.smsgateway.services;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.aldevio.smsgateway.Manifest;
import com.aldevio.smsgateway.R;
import com.aldevio.smsgateway.api.API;
import com.aldevio.smsgateway.api.ApiInterface;
import com.aldevio.smsgateway.models.Sms;
import com.aldevio.smsgateway.utils.DataSaver;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Collections;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SmsGatewayService extends Service {
	private static final String TAG = SmsGatewayService.class.getSimpleName();
	private int requestCode;
	private Handler handler;
	private boolean destroyed;

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after killing it, so polling
		// resumes without a new start request.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate: ");

		Fabric.with(this, new Crashlytics());

		handler = new Handler();

		// The key is read once, so a key saved later is only used once the service is created
		// again.
		final String api_key = (String) DataSaver.getInstance(getApplicationContext()).load("api_key");

		final SmsManager smsManager = SmsManager.getDefault();

		// Only senders holding the app's SMS_RESULT permission can reach these receivers; the
		// pending intents built in sendSms broadcast to them.
		registerReceiver(sendSmsResultReceiver, new IntentFilter("SEND_SMS_RESULT"), Manifest.permission.SMS_RESULT, null);
		registerReceiver(smsDeliveredReceiver, new IntentFilter("SMS_DELIVERED"), Manifest.permission.SMS_RESULT, null);

		// poll the server for sms events every minute
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Ends the loop when a reply arrives after onDestroy and its callback has already
				// queued this runnable again.
				if (destroyed) {
					return;
				}
				Log.d(TAG, "run: getSmsEvents()");
				// Captured so either callback can requeue this same runnable. The next poll is
				// timed from the reply, so requests never overlap.
				final Runnable self = this;

				API.getApiInterface(SmsGatewayService.this.getApplicationContext()).getSmsEvents(api_key, "en", new Callback<ApiInterface.GetSMSEventsResult>() {
					@Override
					public void success(ApiInterface.GetSMSEventsResult getSMSEventsResult, Response response) {
						Log.d(TAG, "success: response " + response + ", result " + getSMSEventsResult);

						// check for failed
						ArrayList<Sms> sms_failed_array = DataSaver.getInstance(getApplicationContext()).getFailedToSendSmsArray();
						// The getter defaults to an empty list, so this is null only if "null" was
						// stored. Any resend that fails again is reported later through the
						// receivers and appended to the emptied list.
						if (sms_failed_array != null) {
							Log.d(TAG, "success: sms_failed_array=" + new Gson().toJson(sms_failed_array));
							for (Sms sms : sms_failed_array) {
								sendSms(sms);
							}

							// clear failed array
							sms_failed_array.clear();
							DataSaver.getInstance(getApplicationContext()).saveFailedToSendSmsArray(sms_failed_array);
						}

						// send new events
						if (getSMSEventsResult.items != null) {
							for (Sms sms : getSMSEventsResult.items) {
								sendSms(sms);
							}
						}

						handler.postDelayed(self, 1 * 60 * 1000L);
					}

					@Override
					public void failure(RetrofitError error) {
						Log.e(TAG, "error getting sms events");
						// On error nothing is sent, and the failed list waits for the next
						// successful poll.
						handler.postDelayed(self, 1 * 60 * 1000L);
					}

					private void sendSms(Sms sms) {
						Log.d(TAG, "sendSms: " + "item=" + new Gson().toJson(sms));

						Intent smsSentIntent = new Intent("SEND_SMS_RESULT");
						Intent smsDeliveredIntent = new Intent("SMS_DELIVERED");

						try {
							smsSentIntent.putExtra("sms", new Gson().toJson(sms));
							smsDeliveredIntent.putExtra("sms", new Gson().toJson(sms));
							// Each send needs a fresh request code because
							// PendingIntent.getBroadcast with flags 0 returns an existing matching
							// intent unchanged, extras included. Reusing code 0 for a second
							// message would report the first message's JSON. The sent and
							// delivered intents differ by action, so they can share one code.
							int code = requestCode++;
							PendingIntent sentPI = PendingIntent.getBroadcast(getApplicationContext(), code, smsSentIntent, 0);
							PendingIntent deliveredPI = PendingIntent.getBroadcast(getApplicationContext(), code, smsDeliveredIntent, 0);

							String message = handleMessage(sms.message);

							// the last part reports for the whole SMS
							ArrayList<String> parts = smsManager.divideMessage(message);
							// For a three-part text the lists become [null, null, sentPI] and
							// [null, null, deliveredPI], giving one sent and one delivery
							// broadcast per message. If there are no parts, nCopies gets -1 and
							// throws, and the catch below logs it.
							ArrayList<PendingIntent> sentPIs = new ArrayList<>(Collections.nCopies(parts.size() - 1, null));
							// Copied before either add so the two lists stay separate.
							ArrayList<PendingIntent> deliveredPIs = new ArrayList<>(sentPIs);
							sentPIs.add(sentPI);
							deliveredPIs.add(deliveredPI);
							smsManager.sendMultipartTextMessage(sms.phone, null, parts, sentPIs, deliveredPIs);

							Log.d(TAG, "sms sending to " + sms.phone + ": " + sms.message);

						} catch (Exception e) {
							// Errors here are only logged and not queued as failed, and the
							// caller's loop moves on to the next message.
							Log.e(TAG, "sendSms error: ", e);
						}

					}
				});
			}
		}, 60 * 1000);

		Log.d(TAG, "onCreate() called");
	}

	// cuts the message off at the first link tag
	private String handleMessage(String message) {
		// Null passes through unchanged. For example, "Arrived <a href=x>map</a>" becomes "Arrived
		// " with its trailing space kept, and text without "<a " is returned whole.
		if (message != null) {
			int index = message.indexOf("<a ");
			if (index != -1) {
				message = message.substring(0, index);
			}
		}

		return message;
	}

	BroadcastReceiver sendSmsResultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Sms sms;
			String error;
			// Only RESULT_OK counts as sent. The four listed radio errors recover the message from
			// the "sms" extra and queue it for resend, and any other code is ignored.
			switch (getResultCode()) {
				case Activity.RESULT_OK:
					increaseTotalSmsCount();
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					error = "Generic Failure Error";
					sms = new Gson().fromJson(intent.getStringExtra("sms"), Sms.class);
					addSmsToFailedList(error, sms);
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					error = "No Service Available";
					sms = new Gson().fromJson(intent.getStringExtra("sms"), Sms.class);
					addSmsToFailedList(error, sms);
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					error = "Null PDU";
					sms = new Gson().fromJson(intent.getStringExtra("sms"), Sms.class);
					addSmsToFailedList(error, sms);
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					error = "Radio is off";
					sms = new Gson().fromJson(intent.getStringExtra("sms"), Sms.class);
					addSmsToFailedList(error, sms);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Handles delivery reports: only RESULT_CANCELED is acted on, and every other code, including
	 * success, is ignored.
	 */
	BroadcastReceiver smsDeliveredReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Sms sms;
			String error;
			switch (getResultCode()) {
				case Activity.RESULT_CANCELED:
					error = "Couldn't deliver";
					sms = new Gson().fromJson(intent.getStringExtra("sms"), Sms.class);
					addSmsToFailedList(error, sms);
					// Offsets the increment made by a successful sent report.
					decreaseTotalSmsCount();
					Log.d(TAG, "onReceive: " + "error" + getString(R.string.error_undelivered));
					Toast.makeText(context, R.string.error_undelivered, Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * save Gson-encodes the String and load decodes it back to a String, which is why the value is
	 * cast. For example, a stored "5" becomes "6"; with nothing stored, load returns null,
	 * counting starts from "0", and the result is "1".
	 */
	private void increaseTotalSmsCount() {
		Log.d(TAG, "increaseTotalSmsCount: ");

		// increase total sms count
		String totalSmsCount = "0";
		if (DataSaver.getInstance(getApplicationContext()).load("totalSms") != null) {
			totalSmsCount = (String) DataSaver.getInstance(getApplicationContext()).load("totalSms");
		}

		Log.d(TAG, "increaseTotalSmsCount: totalSms=" + totalSmsCount);
		int totalSmsCountInt = Integer.valueOf(totalSmsCount);
		totalSmsCountInt++;
		totalSmsCount = String.valueOf(totalSmsCountInt);

		DataSaver.getInstance(getApplicationContext()).save("totalSms", totalSmsCount);
		Log.d(TAG, "increaseTotalSmsCount: totalSms=" + totalSmsCount);
	}

	private void decreaseTotalSmsCount() {
		Log.d(TAG, "decreaseTotalSmsCount: ");

		// decrease total sms count
		String totalSmsCount = "0";
		if (DataSaver.getInstance(getApplicationContext()).load("totalSms") != null) {
			totalSmsCount = (String) DataSaver.getInstance(getApplicationContext()).load("totalSms");
		}

		Log.d(TAG, "decreaseTotalSmsCount: totalSms=" + totalSmsCount);
		int totalSmsCountInt = Integer.valueOf(totalSmsCount);
		// Floors at zero, so a stored "0" stays "0".
		if (totalSmsCountInt > 0) {
			totalSmsCountInt--;
		}
		totalSmsCount = String.valueOf(totalSmsCountInt);

		DataSaver.getInstance(getApplicationContext()).save("totalSms", totalSmsCount);
		Log.d(TAG, "decreaseTotalSmsCount: totalSms=" + totalSmsCount);
	}

	/**
	 * Reads, appends to and rewrites the persisted list, with no duplicate check, so the same
	 * message can be queued more than once.
	 */
	private void addSmsToFailedList(String error, Sms sms) {
		Log.e(TAG, "addSmsToFailedList: " + "sms=" + new Gson().toJson(sms) + "error=" + error);

		ArrayList<Sms> sms_failed_array = DataSaver.getInstance(getApplicationContext()).getFailedToSendSmsArray();
		sms_failed_array.add(sms);

		DataSaver.getInstance(getApplicationContext()).saveFailedToSendSmsArray(sms_failed_array);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy: ");
		// Needed in addition to removing callbacks, because a request already in flight will still
		// requeue the runnable from its callback.
		destroyed = true;
		handler.removeCallbacksAndMessages(null);

		if (sendSmsResultReceiver != null) {
			unregisterReceiver(sendSmsResultReceiver);
		}
		if (smsDeliveredReceiver != null) {
			unregisterReceiver(smsDeliveredReceiver);
		}
	}
}
