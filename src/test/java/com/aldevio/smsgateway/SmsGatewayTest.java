/*
 * Runs the app against an in-process HttpServer on a free local port that records each request's
 * URI and body and replies with the mutable status and body fields, while RecordingSmsManager
 * captures sends. setUp replaces the DataSaver singleton, clears the recorded sends and seeds the
 * base URL and api_key before each test. Tests advance the main looper's clock to trigger polls,
 * then fire the recorded sent or delivered intents and check the stored counts, the failed-SMS
 * list and toasts.
 */
package com.aldevio.smsgateway;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.aldevio.smsgateway.api.API;
import com.aldevio.smsgateway.models.Sms;
import com.aldevio.smsgateway.services.SmsGatewayService;
import com.aldevio.smsgateway.utils.DataSaver;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingSmsManager.class)
public class SmsGatewayTest {
	/**
	 * Filled on the server's thread and read by the test thread, hence a synchronized Vector.
	 */
	private final List<String> requests = new Vector<>();
	/**
	 * volatile because tests change it while the server thread reads it.
	 */
	private volatile int status = 200;
	/**
	 * Default poll reply: one event containing a link and one 170-character message, longer than
	 * one 160-character SMS.
	 */
	private volatile String body = "{\"status\":1,\"items\":[{\"phone\":\"+111\",\"message\":\"Hi <a href='x'>x</a>\"},{\"phone\":\"+222\",\"message\":\"" + "x".repeat(170) + "\"}]}";
	private HttpServer server;
	private Application app = RuntimeEnvironment.getApplication();
	private DataSaver dataSaver;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes()));
			// body.length() counts chars, which equals the byte count only for ASCII bodies like
			// these.
			exchange.sendResponseHeaders(status, body.length());
			exchange.getResponseBody().write(body.getBytes());
			exchange.close();
		});
		server.start();

		// Clearing the static instance makes getInstance below build a DataSaver for this test's
		// application instead of reusing an earlier one.
		Field instance = DataSaver.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		RecordingSmsManager.texts.clear();
		RecordingSmsManager.intents.clear();
		dataSaver = DataSaver.getInstance(app);
		// Port 0 above let the system choose the port, read back here; the "/api" prefix shows in
		// the asserted request paths.
		dataSaver.save(API.FIELD_BASE_URL, "http://127.0.0.1:" + server.getAddress().getPort() + "/api");
		dataSaver.save("api_key", "KEY");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Up to 500 rounds of idling the main looper and sleeping 20 ms, about 10 seconds, then
	 * asserts the condition.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	private SmsGatewayService poll(int smsCount) throws InterruptedException {
		SmsGatewayService service = Robolectric.setupService(SmsGatewayService.class);
		// A simulated minute lets scheduled polls fire; the returned service lets a test call
		// onDestroy.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		await(() -> RecordingSmsManager.texts.size() == smsCount);
		return service;
	}

	private void answer(int sms, int intent, int resultCode) throws Exception {
		// intent 0 is the sent result and 1 the delivered result; idling runs their receivers.
		RecordingSmsManager.intents.get(sms)[intent].send(app, resultCode, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pollSendsFailedSmsFirstThenNewEventsWithLinksCutAndLongOnesSplit() throws Exception {
		Sms failed = new Sms();
		failed.phone = "+100";
		failed.message = "Old";
		dataSaver.saveFailedToSendSmsArray(new ArrayList<>(List.of(failed)));

		poll(3);

		// Worked case: the link text is cut to "Hi ", and 170 x's split into parts of 153 and 17.
		assertEquals(List.of("+100: Old", "+111: Hi ", "+222: " + "x".repeat(153) + "|" + "x".repeat(17)), RecordingSmsManager.texts);
		// The poll is sent with an empty body, hence the trailing space.
		assertEquals("/api/get_sms_events?user_api_hash=KEY&lang=en ", requests.get(0));
		assertTrue(dataSaver.getFailedToSendSmsArray().isEmpty());
	}

	@Test
	public void failedPollPollsAgainAMinuteLaterUntilTheServiceIsDestroyed() throws Exception {
		// A status 0 reply and then an HTTP 500 reply both lead to another poll a minute later,
		// and none follows after onDestroy.
		body = "{\"status\":0}";
		SmsGatewayService service = poll(0);
		assertRequests(1);
		status = 500;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertRequests(2);
		service.onDestroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertRequests(2);
	}

	private void assertRequests(int count) throws InterruptedException {
		await(() -> requests.size() >= count);
		// Waiting past the expected count catches a request that arrives late.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(count, requests.size());
	}

	@Test
	public void sentResultCountsSentSmsAndKeepsTheFailedOne() throws Exception {
		poll(2);
		answer(0, 0, Activity.RESULT_OK);
		answer(1, 0, SmsManager.RESULT_ERROR_RADIO_OFF);

		// The count is stored as a string and only the RESULT_OK send adds to it.
		assertEquals("1", dataSaver.load("totalSms"));
		assertEquals(1, dataSaver.getFailedToSendSmsArray().size());
		assertEquals("+222", dataSaver.getFailedToSendSmsArray().get(0).phone);
	}

	@Test
	public void undeliveredSmsIsKeptAndUncountedNeverBelowZero() throws Exception {
		// Two undelivered results from 1 would reach -1; the expected 0 shows the count stops at
		// zero.
		dataSaver.save("totalSms", "1");
		poll(2);
		answer(0, 1, Activity.RESULT_CANCELED);
		answer(1, 1, Activity.RESULT_CANCELED);

		assertEquals("0", dataSaver.load("totalSms"));
		// Index 1, since +111 was stored first.
		assertEquals("+222", dataSaver.getFailedToSendSmsArray().get(1).phone);
		assertEquals(app.getString(R.string.error_undelivered), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The server field keeps its prefilled saved URL, so the login goes to the local server.
	 */
	private void logIn(String password) {
		Activity activity = Robolectric.setupActivity(MainActivity.class);
		((EditText) activity.findViewById(R.id.email)).setText("a@b.c");
		((EditText) activity.findViewById(R.id.password)).setText(password);
		activity.findViewById(R.id.login).performClick();
	}

	@Test
	public void loginSavesTheKeyAndStartsTheServiceOnlyOnStatusOne() throws Exception {
		// Status 0 and then HTTP 500 both give the error toast, start no service and leave the
		// seeded "KEY" in place.
		body = "{\"status\":0}";
		logIn("wrong");
		await(() -> ShadowToast.shownToastCount() == 1);
		status = 500;
		logIn("right");
		await(() -> ShadowToast.shownToastCount() == 2);
		assertEquals(app.getString(R.string.error_login), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals("KEY", dataSaver.load("api_key"));

		status = 200;
		body = "{\"status\":1,\"user_api_hash\":\"HASH\"}";
		logIn("right");
		await(() -> shadowOf(app).peekNextStartedService() != null);
		assertEquals(SmsGatewayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals("HASH", dataSaver.load("api_key"));
		// Third request, form-encoded, so "@" arrives as %40.
		assertEquals("/api/login email=a%40b.c&password=right", requests.get(2));
	}
}
