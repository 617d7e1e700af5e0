/*
 * Hosts the native game core: onCreate hands the core the screen size and its listeners, shows
 * jcrun's GL view and registers for push messages, storing the outcome in preferences. Lifecycle
 * calls go on to jcrun and its view, and each resume also delivers stored free-charge rewards to
 * the core and reports the end of free charge once after the core has opened it. The core's
 * requests open the consent or free-charge screens, run a purchase and log it on a background
 * thread, or open a screen carrying the app's name, version and market link.
 */
package com.fenreren.rasa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.fenreren.freecharge.FreeCharge;
import com.fenreren.freecharge.PopupFreeCharge;
import com.fenreren.freecharge.PopupInfoAgree;
import com.fenreren.freecharge.info.Reward;
import com.fenreren.network.ENSRequest;
import com.fenreren.network.ENSRequestPurchaseLog;
import com.fenreren.utils.Utilities;
import com.jc.jccvt;
import com.jc.jcrun;

/**
 * The game's main activity: starts the native core through jcrun, shows its GL view and answers
 * the core's requests for free charge, purchase, KakaoLink and store feedback.
 */
public class Rasa extends Activity implements jccvt.Event1Listener, jccvt.Event3Listener {
	private jcrun mRun = null;
	// Set when the core opens free charge; the next resume tells the core it has ended.
	private boolean mFreeCharge = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which comes later in this
		// method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		jccvt.nDeviceWidth = dm.widthPixels;
		jccvt.nDeviceHeight = dm.heightPixels;

		mRun = new jcrun();
		// This activity answers two of the core's listener slots and jcrun answers the other.
		jccvt.setListener1(this);
		jccvt.setListener2(mRun);
		jccvt.setListener3(this);
		mRun.setContext(this);
		setContentView(mRun.mGLView);

		C2DMManager.sharedInstance().register(new C2DMManager.C2DMRegisterDelegate() {
			public void onRegister(boolean isYes, String registId) {
				if (isYes)
					storeDecided(1);
			}

			public void onDeregister(boolean isYes) {
				// Any deregistration result stores 0, while a failed registration or an error
				// leaves the stored value as it was.
				storeDecided(0);
			}

			public void onError(int type) {
				Log.v("C2DM", "register error " + type);
			}
		}, this);
	}

	// RasaBroadcastReceiver shows pushed messages only while decided is 1.
	private void storeDecided(int decided) {
		SharedPreferences.Editor editor = getSharedPreferences("PUSHNOTI_S_v0", Context.MODE_PRIVATE).edit();
		editor.putInt("decided", decided);
		editor.commit();
	}

	@Override
	public void onResume() {
		super.onResume();
		mRun.onResume();
		mRun.mGLView.onResume();

		FreeCharge fc = new FreeCharge(this);
		// Rewards are sent before the end-of-charge call and then all removed, so each reaches the
		// core once even across repeated resumes.
		for (Reward reward : fc.getRewards()) {
			jccvt.jcOnFreeCharge(reward.getItemSeq());
		}
		fc.removeRewardsAll();
		if (mFreeCharge) {
			mFreeCharge = false;
			jccvt.jcOnEndFreeCharge();
		}
	}

	@Override
	public void onPause() {
		mRun.mGLView.onPause();
		mRun.onPause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		mRun.onDestroy();
		super.onDestroy();
	}

	public void freeCharge() {
		mFreeCharge = true;
		// Without stored consent the consent popup opens instead of the free-charge menu.
		boolean agreed = new FreeCharge(this).isInfoAgree();
		startActivity(new Intent(this, agreed ? PopupFreeCharge.class : PopupInfoAgree.class));
	}

	public void userPurchase(String productID, int price, int num) {
		boolean paid = Billing.purchase(productID, price);
		// The core learns the outcome, 1 or 0, before any logging, and only a paid purchase goes
		// on to be logged.
		jccvt.jcOnPurchase(num, paid ? 1 : 0);
		if (!paid)
			return;

		final ENSRequestPurchaseLog log = new ENSRequestPurchaseLog(Utilities.getUDID(this), Utilities.getEncryptedMDN(this),
				Integer.parseInt(getString(R.string.ens_app_id)), versionName(), productID, num,
				new ENSRequest.Delegate() {
					public void requestCompleted(ENSRequest request) {
						Log.v("ENS", "purchase logged: " + ((ENSRequestPurchaseLog)request).getResult());
					}

					public void requestFailed(ENSRequest request, Exception e) {
						Log.v("ENS", "purchase log failed: " + e);
					}
				});
		// execute blocks on the network, so the log is sent from its own thread and the delegate's
		// callbacks run on that thread.
		new Thread(new Runnable() {
			public void run() {
				log.execute();
			}
		}).start();
	}

	public void openKakaolink() {
		Intent intent = new Intent(this, KakaoLinkActivity.class);
		intent.putExtra("appName", getString(R.string.app_name));
		intent.putExtra("appId", getPackageName());
		intent.putExtra("version", versionName());
		intent.putExtra("msg", getString(R.string.app_name));
		intent.putExtra("link", "market://details?id=" + getPackageName());
		startActivity(intent);
	}

	public void openStoreFeedback(int id) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
		jccvt.jcOnFeedback(id);
	}

	private String versionName() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An empty version then goes into the purchase log and the link screen's extras.
			return "";
		}
	}
}
