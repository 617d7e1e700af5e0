/*
 * Handles two kinds of push broadcast: registration results, which go to handleRegistration, and
 * incoming messages, which show a toast and post a notification. handleRegistration stores the
 * delivered ID in the static registration_id field and reports one outcome to C2DMManager: a
 * deregistration, a registration with that ID, or an error code. Incoming messages are shown only
 * after the user's choice has been stored as 1 under "decided" in the "PUSHNOTI_S_v0" preferences.
 */
package com.fenreren.rasa;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

public class RasaBroadcastReceiver extends BroadcastReceiver {
	
	static String registration_id = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
            handleRegistration(context, intent);
        } else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {	        
	        SharedPreferences pref = RasaApplication.sharedApplication().getSharedPreferences("PUSHNOTI_S_v0", Context.MODE_PRIVATE);
	        // The default of 0 means no toast or notification appears until the value 1 has been
	        // stored.
	        int decided = pref.getInt("decided", 0);
	        
	        if (decided == 1) {
	        	String title = context.getString(R.string.app_name);
		        String text = intent.getExtras().getString("msg");
		        String uri = intent.getExtras().getString("url");
		        
		        // toast
		        String tickerText = String.format(context.getString(R.string.push_ticker), title, text);
		        Toast toast = Toast.makeText(context, tickerText, Toast.LENGTH_LONG);
		        // The toast is centred horizontally at the top of the screen, pushed 150 pixels
		        // down by the y offset.
		        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 150);
		        toast.show();
		        
		        // notification manager
		        NotificationManager nmgr = (NotificationManager) RasaApplication.sharedApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		        Notification notification = new Notification(R.drawable.icon, tickerText, 0);
		        
		        PendingIntent contentIntent = null;
		        
		        // A null or empty "url" extra falls through to opening the Rasa activity instead
		        // of a VIEW intent.
		        if (uri != null && uri.length() > 0) {
		        	Intent intentAlert = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
				    // The context here is a receiver context, not an activity, so starting an
				    // activity from it needs a new task.
				    intentAlert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
				    contentIntent = PendingIntent.getActivity(context, 0, intentAlert, 0);
		        } else {
		        	Intent intentAlert = new Intent(context, Rasa.class);
					
				    contentIntent = PendingIntent.getActivity(context, 0, intentAlert, 0);
		        }
		        
		        notification.setLatestEventInfo(context, title, text, contentIntent);
		        
		        // The notification is keyed by the ticker text with id 0, so a message whose text
		        // repeats replaces the earlier one, while different texts stack.
		        nmgr.notify(tickerText, 0, notification);
	        }
        }
	}
	
	/*
     * Handle a registration message from the C2DM server
     */
    private void handleRegistration(Context context, Intent intent) {

        // Every registration broadcast overwrites the shared field, so error and unregistration
        // replies leave it null.
        registration_id = intent.getStringExtra("registration_id");
        Log.v("C2DM", "registration_id====>" + registration_id);
        
        String error = intent.getStringExtra("error");

        if (error != null) {
        	Log.v("C2DM", "Registration failed, should try again later. :" + error);
            // Only ACCOUNT_MISSING and AUTHENTICATION_FAILED report -1 and return; every other
            // error is just logged and then reaches the generic error report of 0 at the end.
            if ("SERVICE_NOT_AVAILABLE".equalsIgnoreCase(error)) {
                Log.d("C2DM", "SERVICE_NOT_AVAILABLE");
            } else if ("ACCOUNT_MISSING".equalsIgnoreCase(error)) {
            	Log.d("C2DM", "ACCOUNT_MISSING");
            	C2DMManager.fireErrorResult(-1);
            	return;
            } else if ("AUTHENTICATION_FAILED".equalsIgnoreCase(error)) {
            	Log.d("C2DM", "AUTHENTICATION_FAILED");
            	C2DMManager.fireErrorResult(-1);
            	return;
            } else if ("TOO_MANY_REGISTRATIONS".equalsIgnoreCase(error)) {
            	Log.d("C2DM", "TOO_MANY_REGISTRATIONS");
            } else if ("INVALID_SENDER".equalsIgnoreCase(error)) {
            	Log.d("C2DM", "INVALID_SENDER");
            } else if ("PHONE_REGISTRATION_ERROR".equalsIgnoreCase(error)) {
            	Log.d("C2DM", "PHONE_REGISTRATION_ERROR");
            }
            
        } else {
            // Let server register with the ID on server
            String unregistered = intent.getStringExtra("unregistered");
            // The unregistration check comes before the ID check, so a reply carrying
            // "unregistered" is always reported as a deregistration.
            if (unregistered != null) {
            	Log.v("C2DM", "unregistration done, new messages from the authorized sender will be rejected<<<<<");
            	C2DMManager.fireDeregisterResult(true);
            	return;
            }
            if (registration_id != null) {
            	Log.v("C2DM", "registration_id complete!!");
            	C2DMManager.fireRegisterResult(true, registration_id);
            	return;
            }

        }
        // Reached by errors that did not return and by a reply that carries neither an error,
        // "unregistered" nor an ID.
        C2DMManager.fireErrorResult(0);
    }
    
}
