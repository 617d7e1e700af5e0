/*
 * Builds Rasa before each test and then deletes the core log, so each log read holds only what the
 * test caused. jccvt's private static entry points are invoked by reflection, as the core would
 * call them, to open the KakaoLink share screen, the store feedback page and a purchase. The
 * store's paid answer is switched with Billing.answerPaidForTest and switched back in tearDown, so
 * a paid answer cannot carry into the next test. Purchase logs are checked as lines recorded by
 * the server process that Host.Server starts.
 */
package com.fenreren.rasa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import com.fenreren.network.ENSRequest;
import com.fenreren.network.ENSRequestPurchaseLog;
import com.fenreren.utils.Utilities;
import com.jc.jccvt;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShareAndPurchaseTest {
	private Rasa rasa;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		rasa = Robolectric.buildActivity(Rasa.class).setup().get();
		Host.CORE_LOG.delete();
	}

	@After
	public void tearDown() {
		Billing.answerPaidForTest(false);
	}

	/**
	 * Opens the share screen as the core does, checks that the started intent names
	 * KakaoLinkActivity, and builds that activity from it; a null msg leaves the extra absent.
	 */
	private KakaoLinkActivity kakao(String msg) {
		ReflectionHelpers.callStaticMethod(jccvt.class, "openKakaolink");
		Intent intent = shadowOf(rasa).getNextStartedActivity();
		assertEquals(KakaoLinkActivity.class.getName(), intent.getComponent().getClassName());
		if (msg != null)
			intent.putExtra("msg", msg);
		return Robolectric.buildActivity(KakaoLinkActivity.class, intent).setup().get();
	}

	@Test
	public void recommendingSharesTheGameThroughKakaoLink() {
		// Registers an activity for VIEW on the kakaolink scheme so the share intent resolves; the
		// next test leaves it out.
		ComponentName talk = new ComponentName("com.example.talk", "com.example.talk.Share");
		shadowOf(rasa.getPackageManager()).addActivityIfNotPresent(talk);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("kakaolink");
		shadowOf(rasa.getPackageManager()).addIntentFilterForActivity(talk, filter);

		KakaoLinkActivity share = kakao(null);
		share.findViewById(R.id.kakaoRecommend).performClick();
		String uri = shadowOf(share).getNextStartedActivityForResult().intent.getDataString();
		// The market address is URL-encoded inside the kakaolink query.
		assertTrue(uri, uri.startsWith("kakaolink://sendurl?msg=Rasa&url=market%3A%2F%2Fdetails%3Fid%3Dcom.fenreren.rasa"
				+ "&appid=com.fenreren.rasa&appver=1.0&appname=Rasa"));
		assertTrue(share.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
	}

	@Test
	public void withoutKakaoTalkOrAMessageNothingIsShared() {
		KakaoLinkActivity share = kakao(null);
		share.findViewById(R.id.kakaoRecommend).performClick();
		// When nothing handles kakaolink, an alert appears, the screen stays open and the result
		// stays canceled.
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(share.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(share).getResultCode());

		// An empty message starts nothing, yet the screen still reports RESULT_OK.
		KakaoLinkActivity empty = kakao("");
		empty.findViewById(R.id.kakaoRecommend).performClick();
		assertNull(shadowOf(empty).getNextStartedActivity());
		assertEquals(Activity.RESULT_OK, shadowOf(empty).getResultCode());

		KakaoLinkActivity closed = kakao(null);
		// The close button finishes with RESULT_OK, while back finishes with RESULT_CANCELED.
		closed.findViewById(R.id.kakaoClose).performClick();
		assertTrue(closed.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(closed).getResultCode());

		KakaoLinkActivity back = kakao(null);
		back.onBackPressed();
		assertTrue(back.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
	}

	@Test
	public void storeFeedbackOpensTheMarketPageThenTellsTheCore() throws Exception {
		// The number given to openStoreFeedback comes back unchanged as jcOnFeedback 7 after the
		// market page starts.
		ReflectionHelpers.callStaticMethod(jccvt.class, "openStoreFeedback", from(int.class, 7));
		assertEquals("market://details?id=com.fenreren.rasa", shadowOf(rasa).getNextStartedActivity().getDataString());
		assertEquals(List.of("jcOnFeedback 7"), Host.coreLog());
	}

	/**
	 * Buys item code gem10 for 1000; the core is answered with the last argument, 3, in
	 * "jcOnPurchase 3 ...".
	 */
	private void purchase() {
		ReflectionHelpers.callStaticMethod(jccvt.class, "userPurchase",
				from(String.class, "gem10"), from(int.class, 1000), from(int.class, 3));
	}

	@Test
	public void aPurchaseIsAnsweredByTheStoreAndLoggedOnlyWhenPaid() throws Exception {
		// A line number makes getEncryptedMDN non-null, so the logged mdn can be compared.
		shadowOf(rasa.getSystemService(TelephonyManager.class)).setLine1Number("01012345678");
		Host.Server server = new Host.Server();
		try {
			purchase();
			// An unpaid answer reports 0 to the core and posts no purchase log, as the single
			// server line below confirms.
			assertEquals(List.of("jcOnPurchase 3 0"), Host.coreLog());

			Billing.answerPaidForTest(true);
			purchase();
			assertEquals("jcOnPurchase 3 1", Host.coreLog().get(1));
			// The log is posted away from the test thread, so the looper is pumped until the
			// server records it.
			Host.waitFor(() -> server.recorded("purchase_log"));
			assertEquals("purchase_log {appId=1, code=gem10, item=3, mdn=" + Utilities.getEncryptedMDN(rasa)
					+ ", status=0, udid=" + Utilities.getUDID(rasa) + ", version=1.0}", server.lines.get(0));
			assertEquals(1, server.lines.size());

			List<String> heard = new ArrayList<String>();
			ENSRequest.Delegate delegate = new ENSRequest.Delegate() {
				public void requestCompleted(ENSRequest request) {
					heard.add("complete " + ((ENSRequestPurchaseLog) request).getResult());
				}

				public void requestFailed(ENSRequest request, Exception e) {
					heard.add("failed");
				}
			};
			// The same request completes with OK while the server runs and reaches requestFailed
			// once it is stopped.
			new ENSRequestPurchaseLog("u", "m", 1, "1.0", "gem10", 3, delegate).execute();
			server.stop();
			new ENSRequestPurchaseLog("u", "m", 1, "1.0", "gem10", 3, delegate).execute();
			assertEquals(List.of("complete OK", "failed"), heard);
		} finally {
			server.stop();
		}
	}
}
