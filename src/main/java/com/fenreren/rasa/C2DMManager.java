/*
 * Process-wide singleton that starts C2DM registration or unregistration and passes the outcome to
 * one delegate. register and deregister store the delegate and start a daemon thread that sends
 * the REGISTER or UNREGISTER service intent. Outcomes are relayed through the static fire methods,
 * which do nothing when no instance or no delegate exists. Each call replaces the stored delegate,
 * so only the latest caller is notified.
 */
package com.fenreren.rasa;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

public class C2DMManager {
	public interface C2DMRegisterDelegate {
		public void onRegister(boolean isYes, String registId);
		public void onDeregister(boolean isYes);
		public void onError(int type);
	}
	
	private C2DMRegisterHandler registerHandler;
	private C2DMDeregisterHandler deregisterHandler;
	private C2DMRegisterDelegate callback;
	
	private static C2DMManager gMgr = null;
	/**
	 * Created on the first call; every later call returns the same instance.
	 */
	public static C2DMManager sharedInstance() {
		if (gMgr == null) {
			gMgr = new C2DMManager();
		}
		return gMgr;
	}
	private C2DMManager() {
		
	}
	
	/**
	 * Static so a caller can report without holding the instance; the result is dropped if
	 * sharedInstance was never called.
	 */
	public static void fireRegisterResult(boolean isSuccess, String registId) {
		if (gMgr == null)
			return;
		if (gMgr.callback != null)
			gMgr.callback.onRegister(isSuccess, registId);
	}	
	public static void fireDeregisterResult(boolean isYes) {
		if (gMgr == null)
			return;
		if (gMgr.callback != null)
			gMgr.callback.onDeregister(isYes);
	}
	public static void fireErrorResult(int type) {
		if (gMgr == null)
			return;
		if (gMgr.callback != null)
			gMgr.callback.onError(type);
	}
	
	public void register(C2DMRegisterDelegate _callback, Activity _activity) {
		// Locks the instance so that setting the delegate and starting the handler do not
		// interleave with a concurrent deregister.
		synchronized (this) {
			this.callback = _callback;
			
				Log.v("C2DM", "try register C2DM");
				registerHandler = new C2DMRegisterHandler(_activity);
				registerHandler.setDaemon(true);
				registerHandler.start();
		}
	}
	public void deregister(C2DMRegisterDelegate _callback) {
		synchronized (this) {
			this.callback = _callback;
			deregisterHandler = new C2DMDeregisterHandler();
			deregisterHandler.setDaemon(true);
			deregisterHandler.start();
		}
	}

	private class C2DMRegisterHandler extends Thread {
		Activity activity = null;
		public C2DMRegisterHandler(Activity _activity) {
			activity = _activity;
		}
		
		public void run() {
			Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
			// The broadcast PendingIntent in the "app" extra identifies the requesting application
			// to the C2DM service.
			registrationIntent.putExtra("app", PendingIntent.getBroadcast(activity, 0, new Intent(), 0));
			// The sender account that will be allowed to push messages to this registration.
			registrationIntent.putExtra("sender", "push-sender@mail.example");
			RasaApplication.sharedApplication().startService(registrationIntent);
		}
	}
	private class C2DMDeregisterHandler extends Thread {
		public void run() {
			Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
			// No activity is passed for unregistration, so the application context builds the
			// PendingIntent.
			unregIntent.putExtra("app", PendingIntent.getBroadcast(RasaApplication.sharedApplication(), 0, new Intent(), 0));
			RasaApplication.sharedApplication().startService(unregIntent); 			
		}
	}
}
