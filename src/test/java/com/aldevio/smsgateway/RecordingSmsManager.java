/*
 * Robolectric shadow that replaces SmsManager's multipart send with recording into static lists,
 * which tests then drive by firing the recorded PendingIntents.
 */
package com.aldevio.smsgateway;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;

// one SIM; keeps each SMS ("number: part|part") and its last part's PendingIntents
@Implements(SmsManager.class)
public class RecordingSmsManager extends ShadowSmsManager {
	/**
	 * Static, so they outlive a test; SmsGatewayTest clears both in setUp.
	 */
	public static final List<String> texts = new ArrayList<>();
	public static final List<PendingIntent[]> intents = new ArrayList<>();

	@Implementation
	protected int getSubscriptionId() {
		return 1;
	}

	@Implementation
	protected void sendMultipartTextMessage(String destination, String center, ArrayList<String> parts, ArrayList<PendingIntent> sent, ArrayList<PendingIntent> delivered) {
		texts.add(destination + ": " + String.join("|", parts));
		// Index 0 holds the sent intent and index 1 the delivered one; intents for earlier parts
		// are dropped, and empty lists would throw.
		intents.add(new PendingIntent[] {sent.get(sent.size() - 1), delivered.get(delivered.size() - 1)});
	}
}
