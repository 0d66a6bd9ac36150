/*
 * Logs in through the real MainActivity with the server, email and password system properties,
 * then waits for either the error toast or a started service. On a toast it prints the toast text
 * and stops; otherwise it starts SmsGatewayService and advances the main looper's clock one
 * simulated second per step for "minutes" minutes. After each step it prints every newly recorded
 * SMS and fires its sent intent with RESULT_OK, and it ends by printing the stored totalSms value.
 */
package com.aldevio.smsgateway;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.aldevio.smsgateway.services.SmsGatewayService;
import com.aldevio.smsgateway.utils.DataSaver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

// The README's run command, not a test: answers each SMS as sent.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingSmsManager.class)
public class RunApp {
	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.setupActivity(MainActivity.class);
		((EditText) activity.findViewById(R.id.server)).setText(System.getProperty("server"));
		((EditText) activity.findViewById(R.id.email)).setText(System.getProperty("email"));
		((EditText) activity.findViewById(R.id.password)).setText(System.getProperty("password"));
		activity.findViewById(R.id.login).performClick();
		ShadowApplication app = shadowOf(activity.getApplication());
		// Reuses the test's await, which idles the main looper so the login callback can run and
		// fails with an AssertionError after about 10 seconds.
		SmsGatewayTest.await(() -> ShadowToast.shownToastCount() > 0 || app.peekNextStartedService() != null);
		// Unlike peek above, this consumes the started intent.
		if (app.getNextStartedService() == null) {
			System.out.println(ShadowToast.getTextOfLatestToast());
			return;
		}

		Robolectric.setupService(SmsGatewayService.class);
		// Example: minutes=2 gives 120 steps, 120 simulated seconds; parseInt throws if the
		// property is absent.
		for (int second = 0, answered = 0; second < 60 * Integer.parseInt(System.getProperty("minutes")); second++) {
			// Moving the simulated clock lets the service's timed polls fire without waiting real
			// time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			// The short real sleep gives work on other threads a moment before the recorded sends
			// are read.
			Thread.sleep(20);
			// answered is kept across steps, so each SMS is printed and answered once.
			for (; answered < RecordingSmsManager.texts.size(); answered++) {
				System.out.println("SMS " + RecordingSmsManager.texts.get(answered));
				RecordingSmsManager.intents.get(answered)[0].send(activity, Activity.RESULT_OK, null);
			}
		}
		// A last idle runs the handlers for the final answers before totalSms is read.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("totalSms: " + DataSaver.getInstance(activity).load("totalSms"));
	}
}
