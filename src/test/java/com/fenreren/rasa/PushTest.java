/*
 * Drives the push flow through FreeCharge and through the rasa package's own C2DMManager by
 * playing the push service's replies: c2dm broadcasts REGISTRATION or RECEIVE intents with the
 * app's category, then drains the main looper so the receivers have run before anything is
 * asserted. Outgoing REGISTER and UNREGISTER requests are read back in order from the application
 * shadow's record of started services. Outcomes reach the tests through callbacks that append
 * words to heard and through the files, preferences, notifications and toasts the app leaves
 * behind. Each test starts from Host.prepare, with the FreeCharge manager's callbacks cleared and
 * Android release 2.3.3.
 */
package com.fenreren.rasa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import com.fenreren.freecharge.C2DMManager.Callback;
import com.fenreren.freecharge.C2DMManager.RegisterCallback;
import com.fenreren.freecharge.FreeCharge;
import com.fenreren.freecharge.IODatas;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** C2DM's part is played by the broadcasts it would send to the receivers of the manifest. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private Application app;
	/**
	 * Reads and writes the text files that FreeCharge consults for a stored registration id, so a
	 * test can plant or inspect one directly.
	 */
	private IODatas data;
	/**
	 * Ordered record of callback invocations; JUnit builds a new test instance per test, so it
	 * starts empty each time.
	 */
	private final List<String> heard = new ArrayList<String>();

	@Before
	public void setUp() {
		// Deletes stored data files first, so a registID.txt left by an earlier test cannot make
		// registerPush answer that an id already exists.
		Host.prepare();
		app = RuntimeEnvironment.getApplication();
		data = new IODatas(app);
		// The casts pick each setCallback overload; both are cleared because sharedManager is one
		// instance for the whole process and would keep an earlier test's callback.
		com.fenreren.freecharge.C2DMManager.sharedManager().setCallback((Callback) null);
		com.fenreren.freecharge.C2DMManager.sharedManager().setCallback((RegisterCallback) null);
		// A release the version check accepts; the refusal test lowers it to 2.1 and then raises
		// it to 9.
		ShadowBuild.setVersionRelease("2.3.3");
	}

	/**
	 * Sends one reply as a broadcast, with at most one extra; a null extra gives a bare
	 * REGISTRATION, as the last test sends.
	 */
	private void c2dm(String action, String extra, String value) {
		Intent intent = new Intent(action).addCategory("com.fenreren.rasa");
		if (extra != null)
			intent.putExtra(extra, value);
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private final RegisterCallback callback = new RegisterCallback() {
		public void onSuccess() { heard.add("success"); }
		public void onUnregister() { heard.add("unregister"); }
		public void onError() { heard.add("error"); }
	};

	@Test
	public void registerPushSendsRegisterAndHearsTheOutcomes() {
		FreeCharge fc = new FreeCharge(app);
		// With no stored id, unregistering is refused and starts no service, which the final drain
		// confirms.
		assertEquals("C2DM 등록부터 해주세요.", fc.unregisterPush(callback));
		assertEquals("콜백 메서드 대기중 입니다.", fc.registerPush(callback));
		// getNextStartedService removes the oldest recorded start, so the later drain sees only
		// requests made after this point.
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("c2dm-sender@mail.example", register.getStringExtra("sender"));

		// A registration_id reply reaches onSuccess and is saved under RregistID.txt, the name
		// this path writes.
		c2dm(REGISTRATION, "registration_id", "REG-1");
		assertTrue(fc.outputPreRegistID());
		assertEquals("REG-1", data.fileOutput("RregistID.txt"));
		// unregistered and error replies reach onUnregister and onError, in the order they are
		// broadcast.
		c2dm(REGISTRATION, "unregistered", "com.fenreren.rasa");
		c2dm(REGISTRATION, "error", "SERVICE_NOT_AVAILABLE");
		assertEquals(List.of("success", "unregister", "error"), heard);

		// Planting registID.txt by hand makes registerPush refuse and lets unregisterPush send its
		// request.
		data.fileInput("registID.txt", "REG-1");
		assertEquals("이미 registID를 받았습니다.", fc.registerPush(callback));
		assertEquals("콜백 메서드 대기중 입니다.", fc.unregisterPush(callback));
		List<String> sent = new ArrayList<String>();
		for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; )
			sent.add(service.getAction());
		// One request each: no second REGISTER from registerPush, none after the UNREGISTER.
		assertEquals(List.of("com.google.android.c2dm.intent.UNREGISTER"), sent);
	}

	@Test
	public void registerPushRefusesInAirplaneModeAndOnOldAndroid() {
		FreeCharge fc = new FreeCharge(app);
		ShadowBuild.setVersionRelease("2.1");
		assertEquals("안드로이드 버전이 낮습니다.", fc.registerPush(callback));
		data.fileInput("registID.txt", "REG-1");
		assertEquals("안드로이드 버전이 낮습니다.", fc.unregisterPush(callback));
		// A release of one or two characters is a newer Android.
		ShadowBuild.setVersionRelease("9");
		assertEquals("콜백 메서드 대기중 입니다.", fc.unregisterPush(callback));
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(app).getNextStartedService().getAction());
		// Airplane mode is checked before any request: both calls refuse and nothing further is
		// started.
		Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
		assertEquals("비행기 모드입니다.", fc.registerPush(callback));
		assertEquals("비행기 모드입니다.", fc.unregisterPush(callback));
		assertNull(shadowOf(app).getNextStartedService());
		// A Wi-Fi tablet has no mobile network.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		// With airplane mode still on and no mobile NetworkInfo, init answers 99.
		assertEquals(99, fc.init());
	}

	@Test
	public void initRegistersWithAGoogleAccountAndChecksInOnSuccess() throws Exception {
		// A com.google account lets init send REGISTER; the server process records the calls the
		// id reply causes.
		shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.google"));
		Host.Server server = new Host.Server();
		try {
			assertEquals(0, new FreeCharge(app).init());
			assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(app).getNextStartedService().getAction());
			// Drops whatever the server logged during init, so the checks below see only what the
			// id reply caused.
			server.lines.clear();
			c2dm(REGISTRATION, "registration_id", "REG-2");
			// On this path the id lands in registID.txt, not in the RregistID.txt that
			// registerPush writes.
			assertEquals("REG-2", data.fileOutput("registID.txt"));
			assertTrue(server.recorded("checkIn"));
			assertTrue(server.recorded("addInstalledGame mbrSeq=1"));
		} finally {
			// Stopping in finally kills the child process even when an assertion fails.
			server.stop();
		}
	}

	@Test
	public void aMessageIsNotifiedAndShownOnlyOnceDecided() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Before "decided" is set, a message posts notification 1 with a prefixed ticker and shows
		// no toast.
		c2dm(RECEIVE, "msg", "hello");
		Notification one = shadowOf(nm).getNotification(1);
		assertEquals("New Message! : hello", one.tickerText.toString());
		assertEquals(Rasa.class.getName(), shadowOf(one.contentIntent).getSavedIntent().getComponent().getClassName());
		assertNull(ShadowToast.getLatestToast());

		// With decided at 1, a message shows a toast and posts a notification whose tag is the
		// text and whose id is 0.
		app.getSharedPreferences("PUSHNOTI_S_v0", Context.MODE_PRIVATE).edit().putInt("decided", 1).commit();
		c2dm(RECEIVE, "msg", "hello");
		assertEquals("Rasa: hello", ShadowToast.getTextOfLatestToast());
		Notification shown = shadowOf(nm).getNotification("Rasa: hello", 0);
		assertEquals(Rasa.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

		// Sent without the category; a url extra becomes the data of the notification's content
		// intent.
		Intent withUrl = new Intent(RECEIVE).putExtra("msg", "sale").putExtra("url", "http://localhost/sale");
		app.sendBroadcast(withUrl);
		shadowOf(Looper.getMainLooper()).idle();
		Notification link = shadowOf(nm).getNotification("Rasa: sale", 0);
		assertEquals("http://localhost/sale", shadowOf(link.contentIntent).getSavedIntent().getDataString());
	}

	@Test
	public void theGameRegistersAtStartAndStoresWhetherPushIsOn() throws Exception {
		Rasa rasa = Robolectric.buildActivity(Rasa.class).setup().get();
		// Activity setup sends its REGISTER from elsewhere, so the looper is pumped until a start
		// is recorded.
		Host.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		assertEquals("push-sender@mail.example", shadowOf(app).getNextStartedService().getStringExtra("sender"));
		android.content.SharedPreferences pref = app.getSharedPreferences("PUSHNOTI_S_v0", Context.MODE_PRIVATE);
		c2dm(REGISTRATION, "registration_id", "REG-3");
		// The -5 default tells an unset value apart: an id reply stores 1 and an unregistered
		// reply stores 0.
		assertEquals(1, pref.getInt("decided", -5));
		c2dm(REGISTRATION, "unregistered", "com.fenreren.rasa");
		assertEquals(0, pref.getInt("decided", -5));

		// Maps replies for the delegate: an id goes to onRegister, ACCOUNT_MISSING and
		// AUTHENTICATION_FAILED give -1, and TOO_MANY_REGISTRATIONS and a bare reply give 0.
		C2DMManager.sharedInstance().register(new C2DMManager.C2DMRegisterDelegate() {
			public void onRegister(boolean isYes, String registId) { heard.add("register " + registId); }
			public void onDeregister(boolean isYes) { heard.add("deregister"); }
			public void onError(int type) { heard.add("error " + type); }
		}, rasa);
		c2dm(REGISTRATION, "registration_id", "REG-4");
		c2dm(REGISTRATION, "error", "ACCOUNT_MISSING");
		c2dm(REGISTRATION, "error", "AUTHENTICATION_FAILED");
		c2dm(REGISTRATION, "error", "TOO_MANY_REGISTRATIONS");
		c2dm(REGISTRATION, null, null);
		assertEquals(List.of("register REG-4", "error -1", "error -1", "error 0", "error 0"), heard);
	}
}
