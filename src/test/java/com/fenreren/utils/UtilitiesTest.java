/*
 * Exercises the utility classes of com.fenreren.utils and com.fenreren.freecharge.encryption side
 * by side on a plain Activity, using Robolectric's telephony, connectivity, toast and looper
 * shadows. Both classes cache the udid, and com.fenreren.utils also caches the mdn, in static
 * fields that live as long as the process. setUp therefore nulls them by reflection before every
 * test, because a value cached by an earlier test would otherwise be returned. Besides identifiers
 * and network checks, it covers length-prefixed stream helpers, tee streams, handing work to the
 * main thread and ProgressManager's callbacks.
 */
package com.fenreren.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.fenreren.freecharge.ProgressManager;
import com.fenreren.freecharge.encryption.AES256Crypto;
import com.fenreren.freecharge.encryption.FileSupport;
import com.fenreren.freecharge.encryption.UIThread;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
	private Activity activity;
	private TelephonyManager phone;

	@Before
	public void setUp() {
		// A bare Activity gives a Context whose system services are Robolectric shadows the tests
		// can set.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// Both udid caches are reset, since each class keeps its own; only com.fenreren.utils has
		// its mdn field reset here.
		for (Class<?> utilities : new Class<?>[] {Utilities.class, com.fenreren.freecharge.encryption.Utilities.class}) {
			ReflectionHelpers.setStaticField(utilities, "udid", null);
		}
		ReflectionHelpers.setStaticField(Utilities.class, "mdn", null);
	}

	@Test
	public void theUdidHashesThePrefixAndImeiOnceForTheProcess() throws Exception {
		shadowOf(phone).setDeviceId("356938035643809");
		// The expected udid is the MD5 of "rasaIMEI#:" followed by the IMEI, printed as 32
		// uppercase hex digits; %032X keeps leading zero digits.
		byte[] md5 = MessageDigest.getInstance("MD5").digest("rasaIMEI#:356938035643809".getBytes());
		String expected = String.format("%032X", new BigInteger(1, md5));
		assertEquals(expected, Utilities.getUDID(activity));
		assertEquals(expected, com.fenreren.freecharge.encryption.Utilities.getUDID(activity));
		// Once cached, a changed IMEI leaves the udid unchanged.
		shadowOf(phone).setDeviceId("111");
		assertEquals(expected, Utilities.getUDID(activity));
	}

	@Test
	public void withoutAnImeiTheUdidIsARandomUuid() {
		// With no IMEI each class draws its own lowercase UUID, so the two differ, and each
		// returns its cached one on later calls.
		shadowOf(phone).setDeviceId(null);
		String udid = Utilities.getUDID(activity);
		assertTrue(udid, udid.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
		assertNotEquals(udid, com.fenreren.freecharge.encryption.Utilities.getUDID(activity));
		assertEquals(udid, Utilities.getUDID(activity));
	}

	@Test
	public void theMdnIsTheEncryptedLineNumberOrNull() {
		// Without a line number both classes return null.
		assertNull(Utilities.getEncryptedMDN(activity));
		assertNull(com.fenreren.freecharge.encryption.Utilities.getEncryptedMDN(activity));
		shadowOf(phone).setLine1Number("01012345678");
		// Each class encrypts with its own key; decrypting with the matching AES256Crypto gives
		// back the number.
		assertEquals("01012345678", new AES256Crypto("MDN_AES256_KEY_PLACEHOLDER").decrypt(Utilities.getEncryptedMDN(activity)));
		assertEquals("01012345678", new AES256Crypto("YOUR_AES_KEY").decrypt(com.fenreren.freecharge.encryption.Utilities.getEncryptedMDN(activity)));
	}

	/**
	 * Replaces the NetworkInfo for one network type with a connected or disconnected one, leaving
	 * other types as they were.
	 */
	private void network(int type, boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected));
	}

	@Test
	public void theNetworkTellsItsKindAndSaysWhatIsWrong() {
		// Each step disconnects the previous type before connecting the next, so one network is up
		// at a time; WIMAX is reported as LTE.
		network(ConnectivityManager.TYPE_MOBILE, true);
		assertEquals(Utilities.NETWORK_ON_MOBILE, Utilities.checkNetworkAccessibility(true, activity));
		assertEquals("3G망에 접속하였습니다.", ShadowToast.getTextOfLatestToast());
		network(ConnectivityManager.TYPE_MOBILE, false);
		network(ConnectivityManager.TYPE_WIMAX, true);
		assertEquals(Utilities.NETWORK_ON_MOBILE_LTE, Utilities.checkNetworkAccessibility(false, activity));
		network(ConnectivityManager.TYPE_WIMAX, false);
		network(ConnectivityManager.TYPE_WIFI, true);
		// Clears earlier toasts, so the null check sees only this call; on Wi-Fi no toast appears
		// even when one is asked for.
		ShadowToast.reset();
		assertEquals(Utilities.NETWORK_ON_WIFI, Utilities.checkNetworkAccessibility(true, activity));
		assertNull(ShadowToast.getLatestToast());
		network(ConnectivityManager.TYPE_WIFI, false);
		assertEquals(Utilities.NETWORK_OFFLINE, Utilities.checkNetworkAccessibility(true, activity));
		assertEquals("네트워크에 연결되어 있지 않습니다.", ShadowToast.getTextOfLatestToast());
		// With airplane mode on, the result is NETWORK_AIRPLANE with its own toast rather than the
		// offline one.
		Settings.System.putInt(activity.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
		assertEquals(Utilities.NETWORK_AIRPLANE, Utilities.checkNetworkAccessibility(true, activity));
		assertEquals("비행기 모드를 해지해주세요.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fileSupportKeepsLengthPrefixedDataAndBitmaps() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// A null bitmap is written and read back as null, between a byte array and a real bitmap
		// that both round-trip.
		FileSupport.writeData(out, new byte[] {5, 6});
		FileSupport.writeBitmap(out, null);
		FileSupport.writeBitmap(out, Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888));
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		assertArrayEquals(new byte[] {5, 6}, FileSupport.readData(in));
		assertNull(FileSupport.readBitmap(in));
		assertNotNull(FileSupport.readBitmap(in));

		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		// copyFileStream copies all 600 bytes to the output.
		FileSupport.copyFileStream(new ByteArrayInputStream(new byte[600]), copy);
		assertEquals(600, copy.size());
	}

	@Test
	public void bothTeeStreamsCopyWhatIsRead() throws Exception {
		byte[] data = {(byte) 0xFF, 1, 2, 3};
		ByteArrayOutputStream first = new ByteArrayOutputStream(), second = new ByteArrayOutputStream();
		InputStream[] tees = {new TeeInputStream(new ByteArrayInputStream(data), first),
				new com.fenreren.freecharge.encryption.TeeInputStream(new ByteArrayInputStream(data), second)};
		for (InputStream tee : tees) {
			// 0xFF comes back as 255, so read() returns the byte unsigned.
			assertEquals(255, tee.read());
			assertEquals(1, tee.read());
			// A bulk read after single ones gets the bytes that read() buffered.
			byte[] rest = new byte[8];
			assertEquals(2, tee.read(rest));
			assertArrayEquals(new byte[] {2, 3}, Arrays.copyOf(rest, 2));
			assertEquals(-1, tee.read());
			tee.close();
		}
		// Each side stream ends with all four bytes, whether they were read singly or in bulk.
		assertArrayEquals(data, first.toByteArray());
		assertArrayEquals(data, second.toByteArray());
	}

	@Test
	public void uiThreadAndProgressManagerHandOnTheirWork() throws Exception {
		// The worker posts through UIThread; idling the main looper runs the task there, so it
		// records "ui".
		UIThread.initializeHandler(null);
		List<String> heard = new ArrayList<String>();
		Thread worker = new Thread(() -> UIThread.executeInUIThread(() -> heard.add(Looper.myLooper() == Looper.getMainLooper() ? "ui" : "other")));
		worker.start();
		worker.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("ui"), heard);

		ProgressManager pm = ProgressManager.sharedManager();
		pm.setItemCallback(new ProgressManager.goItemListCallback() {
			public void onSuccess() { heard.add("item ok"); }
			public void onFail() { heard.add("item fail"); }
		});
		// With only the item callback set, a failed result reaches item onFail.
		pm.fireResult(false);
		pm.setGameCallback(new ProgressManager.goGameListCallback() {
			public void onSuccess() { heard.add("game ok"); }
			public void onFail() { heard.add("game fail"); }
		});
		// A success after the game callback is set reaches only the game callback, as the list
		// shows.
		pm.fireResult(true);
		assertEquals(List.of("ui", "item fail", "game ok"), heard);
	}
}
