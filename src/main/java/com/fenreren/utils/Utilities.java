/*
 * Static helpers for device identity, network state and on-screen messages. getEncryptedMDN and
 * getUDID compute a value once and cache it in a static field for the life of the process.
 * showMessage keeps at most one of its own toasts on screen, and checkNetworkAccessibility uses it
 * to tell the user about the connection type it finds.
 */
package com.fenreren.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.fenreren.freecharge.encryption.AES256Crypto;
import com.fenreren.rasa.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/*
 * Fenreren Utilities
 */

public class Utilities {
	
	/* variables */
	private static final String APPLICATION_PREFIX_PACKAGE = "com.fenreren.";
	
	/**
	 * Holds the toast last shown by showMessage, so the next call can cancel it first.
	 */
	private static Toast singletonToast;
	
	/**
	 * Cached result of getUDID, kept in memory only, so it is rebuilt in each new process.
	 */
	private static String udid = null;
	/**
	 * Holds the encrypted phone number, never the raw one.
	 */
	private static String mdn = null;
	
	/* network status */
	public final static int NETWORK_OFFLINE = 0;
	public final static int NETWORK_AIRPLANE = 1;
	public final static int NETWORK_ON_WIFI = 2;
	public final static int NETWORK_ON_MOBILE = 3;
	public final static int NETWORK_ON_MOBILE_LTE = 4;
	
	/**
	 * Key passed to AES256Crypto when encrypting the phone number.
	 */
	private static String mdn_aes256_key = "MDN_AES256_KEY_PLACEHOLDER";
	
	public static String getEncryptedMDN(Context context) {
		String encryptedMdn = null;
		
		// Only a successful encryption is cached, so a null result is retried on the next call.
		if(mdn != null) {
			encryptedMdn = mdn;
		} else {
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (manager != null) {				
				// Any failure while reading or encrypting the number is swallowed, and the method
				// returns null.
				try {
					String MDN = manager.getLine1Number();
					if(MDN != null) {
						AES256Crypto cryp = new AES256Crypto(mdn_aes256_key);
						encryptedMdn = cryp.encrypt(MDN);
						mdn = encryptedMdn;
					}
				} catch (Exception e) {
				}
			}
		}
		
		return encryptedMdn;
	}
	
	/**
	 * Example: 0x3C gives 'C'; only the low four bits count, so any int maps to '0'-'9' or
	 * 'A'-'F'.
	 */
	public static final char toHexChar(int i) {
        // only the low nibble is converted
        int nibble = i & 0xF;
        if ((0 <= nibble) && (nibble <= 9)) {
            return (char) ('0' + nibble);
        } else if ((10 <= nibble) && (nibble <= 15)) {
            return (char) ('A' + (nibble - 10));
        } else {
            return '?';
        }
    }
	
	protected static String createMachineIdAppPrefix(Context context) {
        String applicationPackage = context.getPackageName();
        // For example "com.fenreren.rasa" yields "rasa", and a package outside that prefix yields
        // "".
        return applicationPackage.startsWith(APPLICATION_PREFIX_PACKAGE) ? applicationPackage.substring(APPLICATION_PREFIX_PACKAGE.length()) :  "";
    }
	
	public static String getUDID(Context context) {
		if(udid == null) {			
			
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			
			if (manager != null) {				
				try {
					String imei = manager.getDeviceId(); 
					
					if(imei != null) {						
						// For the package "com.fenreren.rasa" this hashes "rasaIMEI#:" followed by
						// the IMEI.
						String encode_str = String.format("%sIMEI#:%s", createMachineIdAppPrefix(context), imei);
						
						MessageDigest md = MessageDigest.getInstance("MD5");
						md.update(encode_str.getBytes());
						
						// calc digest md5 sum
						StringBuffer sb = new StringBuffer();
						
						byte[] digest = md.digest();
						for (int i = 0, len = digest.length; i < len ; ++i) {
							// The byte 0xBE is -66 as a Java byte: shifting right by 4 gives -5,
							// whose low nibble 11 prints 'B', and its own low nibble 14 prints
							// 'E'. A 16-byte MD5 digest therefore becomes 32 uppercase hex
							// characters.
							sb.append(toHexChar(digest[i] >> 4)).append(toHexChar(digest[i]));
		                }
						
						udid = sb.toString();
					}
				} catch (UnsupportedOperationException eUe) {
					Log.w("Fenreren", "Unable to generate UUID from device ID", eUe);
				} catch (NoSuchAlgorithmException eNsae) {
					Log.w("Fenreren", "Unable to generate UUID with MD5", eNsae);
				}				
			}
			
			// device ID unavailable: fall back to a random UUID
			if(udid == null) {
				// Also reached when the IMEI is null or one of the caught exceptions was thrown.
				udid = UUID.randomUUID().toString();
			}
		}
		
		return udid;
	}
	
	public static void showMessage(Activity activity, String message) {
		// Cancelling the old toast makes rapid calls replace the message instead of queuing toasts
		// behind each other.
		if (singletonToast != null) {
			singletonToast.cancel();
			singletonToast = null;
		}
		
		singletonToast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
		singletonToast.show();
	}
	
	public static int checkNetworkAccessibility(boolean isShowMessage, Activity activity) {
		int networkStatus = Utilities.NETWORK_ON_MOBILE;
		
		// Airplane mode is checked first and wins over any connection that is still reported.
		boolean isAirplane = Settings.System.getInt(activity.getContentResolver(), android.provider.Settings.System.AIRPLANE_MODE_ON, 0) == 1;
		
		if(isAirplane) {
			networkStatus = Utilities.NETWORK_AIRPLANE;
			
			if(isShowMessage) {
				Utilities.showMessage(activity, activity.getString(R.string.network_airplane));
			}
		} else {
			ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		
			NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			// A network that is only connecting already counts as available.
			if((info != null) && info.isConnectedOrConnecting()) {
				networkStatus = Utilities.NETWORK_ON_MOBILE;
				
				if(isShowMessage) {
					Utilities.showMessage(activity, activity.getString(R.string.network_3g));
				}
			} else {
				// WiMAX is reported as NETWORK_ON_MOBILE_LTE but shows the same message as a
				// mobile connection.
				info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
				if((info != null) && info.isConnectedOrConnecting()) {
					networkStatus = Utilities.NETWORK_ON_MOBILE_LTE;
					
					if(isShowMessage) {
						Utilities.showMessage(activity, activity.getString(R.string.network_3g));
					}
				} else {
					info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					if((info != null) && info.isConnectedOrConnecting()) {
						// Wi-Fi is the only state that shows no message, even when isShowMessage
						// is true.
						networkStatus = Utilities.NETWORK_ON_WIFI;
					} else {
						networkStatus = Utilities.NETWORK_OFFLINE;
						
						if(isShowMessage) {
							Utilities.showMessage(activity, activity.getString(R.string.network_offline));
						}
					}
				}
			}
		}	
		
		return networkStatus;
	}
}
