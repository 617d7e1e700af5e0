package com.fenreren.rasa;

import android.app.Application;

/**
 * The app's Application; sharedApplication() is the running instance.
 */
public class RasaApplication extends Application {
	private static RasaApplication gApp = null;

	@Override
	public void onCreate() {
		super.onCreate();
		gApp = this;
	}

	public static RasaApplication sharedApplication() {
		return gApp;
	}
}
