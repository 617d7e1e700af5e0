/*
 * Device helpers: an AES-encrypted phone number, a hex digit formatter and a device ID. getUDID
 * hashes the package-derived prefix together with the device ID through MD5 and spells the digest
 * with toHexChar. It caches the result in a static field for the rest of the process.
 */
package com.fenreren.freecharge.encryption;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class Utilities {

	private final static String APPLICATION_PREFIX_PACKAGE = "com.fenreren.";
	private static String udid = null;

	public static String getEncryptedMDN(Context context) {
		String encryptedMDNNumber = null;
		TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			if (mTelephonyMgr != null) {
				String mdnNumber = mTelephonyMgr.getLine1Number();
				if (mdnNumber != null) {
					AES256Crypto aesCipher = new AES256Crypto("YOUR_AES_KEY");
					encryptedMDNNumber = aesCipher.encrypt(mdnNumber);
				}
			}
		} catch (Exception e) {

		}
		// Null when there is no telephony service, no line number, or when encryption throws.
		return encryptedMDNNumber;
	}

	public static final char toHexChar(int i) {
		// The mask keeps only the low 4 bits, so sign-extended input still maps to 0-9 or A-F. For
		// example, byte 0xAB gives 'A' from digest>>4 and 'B' from the byte itself.
		if ((0 <= (i &= 0xF)) && (i <= 9))
			return (char) ('0' + i);
		else if ((10 <= i) && (i <= 15))
			return (char) ('A' + (i - 10));
		else
			return '?';

	}

    protected static String createMachineIdAppPrefix(Context context) {
        String appPackage = context.getPackageName();
        // For example, package "com.fenreren.rasa" gives "rasa". Any other package gives an empty
        // prefix.
        if (appPackage.startsWith(APPLICATION_PREFIX_PACKAGE)) {
            return appPackage.substring(APPLICATION_PREFIX_PACKAGE.length());
        } else {
            return "";
        }
    }
    
	public static String getUDID(Context context) {
		// The first result, hashed or random, is reused for the rest of the process.
		if (udid != null) 
			return udid;
		
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {

			// Set up the UDID.
			try {
				String imei = telephonyManager.getDeviceId();
				if (imei != null) {

					String udidSource = String.format("%sIMEI#:%s", createMachineIdAppPrefix(context), imei);
					MessageDigest digester = MessageDigest.getInstance("MD5");
					digester.update(udidSource.getBytes());

					StringBuffer sbuffer = new StringBuffer();
					byte[] digest = digester.digest();
					for (int i = 0; i < digest.length; i++) {
						// Each of the 16 MD5 bytes becomes two hex digits, high nibble first, so
						// the ID is 32 characters long.
						sbuffer.append(toHexChar(digest[i] >> 4)).append(toHexChar(digest[i]));
					}
					udid = sbuffer.toString();
				}
			} catch (UnsupportedOperationException e) {
				Log.w("Fenreren", "Unable to generate UUID from device ID", e);
			} catch (NoSuchAlgorithmException e) {
				Log.w("Fenreren", "Unable to generate UUID with MD5", e);
			}
		}

		// UUID is not available. Generate a random UUID to use this session instead.
		if (udid == null) {
			// Fallback when there is no device ID or hashing fails; it is random, so it changes
			// each time the process starts.
			udid = UUID.randomUUID().toString();
		}
		return udid;
	}

	
}
