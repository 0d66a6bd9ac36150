package com.aldevio.smsgateway;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;

// keeps every SMS handed to SmsManager ("number: text") and its sent and delivered PendingIntents
@Implements(SmsManager.class)
public class RecordingSmsManager extends ShadowSmsManager {
	public static final List<String> texts = new ArrayList<>();
	public static final List<PendingIntent[]> intents = new ArrayList<>();

	@Implementation
	@Override
	protected void sendTextMessage(String destination, String center, String text, PendingIntent sent, PendingIntent delivered) {
		texts.add(destination + ": " + text);
		intents.add(new PendingIntent[] {sent, delivered});
	}
}
