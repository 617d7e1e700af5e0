/*
 * Posts runnables through one shared static Handler, which initializeHandler must create before
 * executeInUIThread is called.
 */
package com.fenreren.freecharge.encryption;

import android.os.Handler;

public class UIThread {
    private static Handler gHandler = null;

	
	public static void executeInUIThread(Runnable r)
	{
		gHandler.post(r);
	}
	
	
	public static void initializeHandler(Handler uiHandler)
	{
		if (gHandler == null)
		{
			gHandler = new Handler();
		}
	}
}
