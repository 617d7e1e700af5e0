/*
 * Receives C2DM broadcasts and picks the handler by action: registration results or pushed
 * messages, with any other action only logged. A message becomes a notification built from the
 * "msg" and "title" extras that opens Rasa when tapped. A registration result is checked for an
 * error, then for unregistration, then for a registration id, in that order. Each case is reported
 * to the freecharge C2DMManager through fireResult, and on success the id is first stored through
 * FreeCharge.
 */
package com.fenreren.rasa;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fenreren.freecharge.FreeCharge;

public class C2DMReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			Log.d("aa","C2DMReceiver: REGISTRATION");
			handleRegistration(context, intent);
		} else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			Log.d("aa","C2DMReceiver: RECEIVE");
			handleMessage(context, intent);
		} else {
			Log.d("aa","C2DMReceiver: ????");
		}
	}
	
	private void handleMessage(Context context, Intent intent) {
		String c2dm_msg = intent.getExtras().getString("msg");
		String title = intent.getStringExtra("title");

		Log.d("aa","C2DMReceiver: handleMessage is Start(c2dm_msg="+c2dm_msg+")");
		
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The ticker text prefixes the pushed text, e.g. "hi" shows as "New Message! : hi".
		Notification noti = new Notification(android.R.drawable.stat_notify_error, "New Message! : "+c2dm_msg, System.currentTimeMillis());
		Intent activityIntent = new Intent(context, Rasa.class);
		activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent content = PendingIntent.getActivity(context, 0 , activityIntent, 0);
		
		// Auto-cancel removes the notification once tapped; DEFAULT_ALL adds the default sound,
		// vibration and lights.
		noti.flags |= Notification.FLAG_AUTO_CANCEL;
		noti.defaults |= Notification.DEFAULT_ALL;		
		noti.setLatestEventInfo(context, title, c2dm_msg, content);
		// A fixed id of 1 means each new message replaces the previous notification instead of
		// adding another.
		nm.notify(1, noti);
		
		noti.defaults |= Notification.DEFAULT_ALL;
		noti.defaults |= Notification.DEFAULT_LIGHTS;
		noti.defaults |= Notification.DEFAULT_SOUND;
		noti.defaults |= Notification.DEFAULT_VIBRATE;
	}
	private void handleRegistration(Context context, Intent intent) {
		String registID = intent.getStringExtra("registration_id");
		Log.d("aa","C2DMReceiver: handleRegistration is Start(registID="+registID+")");
		// The error is checked first, so an error intent is never treated as a successful
		// registration.
		if (intent.getStringExtra("error") != null) {
			Log.d("aa","C2DMReceiver: Error is registration failed");
			String error = intent.getStringExtra("error");
			// These branches only choose the log text; any error string, listed or not, ends in
			// fireResult(false, false).
			if (error.equals("SERVICE_NOT_AVAILABLE")) {
				Log.d("aa","C2DMReceiver: Error is SERVICE_NOT_AVAILABLE");
			} else if (error.equals("ACCOUNT_MISSING")) {
				Log.d("aa","C2DMReceiver: Error is ACCOUNT_MISSING");
			} else if (error.equals("AUTHENTICATION_FAILED")) {
				Log.d("aa","C2DMReceiver: Error is AUTHENTICATION_FAILED");
			} else if (error.equals("TOO_MANY_REGISTRATIONS")) {
				Log.d("aa","C2DMReceiver: Error is TOO_MANY_REGISTRATIONS");
			} else if (error.equals("INVALID_SENDER")) {
				Log.d("aa","C2DMReceiver: Error is INVALID_SENDER");
			} else if (error.equals("PHONE_REGISTRATION_ERROR")) {
				Log.d("aa","C2DMReceiver: Error is PHONE_REGISTRATION_ERROR");
			}
			// Results go to com.fenreren.freecharge.C2DMManager. The fire* methods of this package's
			// C2DMManager are not called here.
			com.fenreren.freecharge.C2DMManager.sharedManager().fireResult(false, false);
		} else if (intent.getStringExtra("unregistered") != null) {
			Log.d("aa","C2DMReceiver: unregistered");
			// Unregistration is reported as (false, true), distinct from the error case (false,
			// false) and success (true, true).
			com.fenreren.freecharge.C2DMManager.sharedManager().fireResult(false, true);
		} else if (registID != null) {
			String id = new String(registID.getBytes());
			FreeCharge fc = new FreeCharge(context);
			// The id is handed to FreeCharge before success is reported below.
			fc.inputPreRegistID(id);
			Log.d("aa","C2DMReceiver: registID complete!![registID.getBytes()="+new String(registID.getBytes())+"]");
			com.fenreren.freecharge.C2DMManager.sharedManager().fireResult(true, true);
		}
	}
}
