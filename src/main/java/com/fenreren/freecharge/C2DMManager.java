/*
 * Holds one process-wide instance with two listener slots, and turns a registration outcome into a
 * call on whichever slot is set. register sends the C2DM REGISTER request to the platform service.
 */
package com.fenreren.freecharge;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class C2DMManager {
	private Callback callback;
	private RegisterCallback registerCallback;
	
	public void setCallback(Callback c)
	{
		callback = c;
	}
	
	public void setCallback(RegisterCallback c)
	{
		registerCallback = c;
	}
	
	public interface Callback {
		public void onRegister();
		public void onDeregister();
		public void onError();
	}
	
	public interface RegisterCallback {
		public void onSuccess();
		public void onUnregister();
		public void onError();
	}
	
	private static C2DMManager gMgr;
	
	/**
	 * Creates the instance on first use, and the private constructor leaves this as the only way
	 * to get one.
	 */
	public static C2DMManager sharedManager() {
		if (gMgr == null) {
			gMgr = new C2DMManager();
		}
		return gMgr;
	}
	
	/**
	 * A set Callback takes precedence, and the RegisterCallback is then never reached. A false
	 * success always means onError, so (true, false) calls onError, not a register method.
	 */
	public void fireResult(boolean register, boolean success) {
		if (callback != null) {
			if (success) {
				if (register) {
					callback.onRegister();
				} else {
					callback.onDeregister();
				}
			} else {
				callback.onError();
			}
		} else if (registerCallback != null) {
			if (success) {
				if (register) {
					registerCallback.onSuccess();
				} else {
					registerCallback.onUnregister();
				}
			} else {
				registerCallback.onError();
			}
		}
	}
	
	public void register(Context mContext) {
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(mContext, 0, new Intent(), 0));
		registrationIntent.putExtra("sender", "c2dm-sender@mail.example");
		mContext.startService(registrationIntent);		
	}

	private C2DMManager() {
	}
}
