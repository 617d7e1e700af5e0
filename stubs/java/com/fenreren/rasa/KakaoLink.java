package com.fenreren.rasa;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Replacement for Kakao's link helper, written from its one caller (KakaoLinkActivity): it builds
 * the ACTION_VIEW intent on a kakaolink:// URI that carries the link, the app and the message,
 * and tells whether an installed app handles it.
 */
public class KakaoLink {
	private Context context;
	private Intent intent;

	public KakaoLink(Context context, String url, String appId, String appVer, String msg, String appName,
			String encoding) throws UnsupportedEncodingException {
		this.context = context;
		String uri = "kakaolink://sendurl?msg=" + URLEncoder.encode(msg, encoding)
				+ "&url=" + URLEncoder.encode(url, encoding)
				+ "&appid=" + URLEncoder.encode(appId, encoding)
				+ "&appver=" + URLEncoder.encode(appVer, encoding)
				+ "&appname=" + URLEncoder.encode(appName, encoding);
		intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	}

	public boolean isAvailable() {
		return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	public Intent getIntent() {
		return intent;
	}
}
