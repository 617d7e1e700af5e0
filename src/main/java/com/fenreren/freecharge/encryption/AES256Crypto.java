package com.fenreren.freecharge.encryption;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256/CBC/PKCS5 with the SHA-256 of the key string as key and its first 16 bytes as IV. The
 * output is Base64 on one line, which IODatas reads back with one readLine. Cipher errors are
 * thrown unchecked.
 */
public class AES256Crypto {
	private SecretKeySpec keySpec;
	private IvParameterSpec ivSpec;

	public AES256Crypto(String key) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
			keySpec = new SecretKeySpec(hash, "AES");
			ivSpec = new IvParameterSpec(Arrays.copyOf(hash, 16));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public String encrypt(String str) {
		try {
			return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, str.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public String decrypt(String str) {
		try {
			return new String(cipher(Cipher.DECRYPT_MODE, Base64.decode(str, Base64.NO_WRAP)), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private byte[] cipher(int mode, byte[] input) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(mode, keySpec, ivSpec);
			return cipher.doFinal(input);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
