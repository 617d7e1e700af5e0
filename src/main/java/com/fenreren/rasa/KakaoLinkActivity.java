/*
 * A full-screen, landscape, untitled screen with two buttons that shares a message and link
 * through KakaoLink. The texts come from the launching intent's extras in onResume, which also
 * sets the result to canceled, so leaving without a button reports RESULT_CANCELED. Recommend
 * builds a KakaoLink and starts its intent, or shows an alert when KakaoLink is unavailable. Both
 * buttons otherwise finish with RESULT_OK.
 */
package com.fenreren.rasa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

public class KakaoLinkActivity extends Activity {
	private Button buttonRecommend;
	private Button buttonClose;
	private String appName;
	private String appId;
	private String version;
	private String kakaoMsg;
	private String kakaoLink;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.kakaolink);
		
		buttonRecommend = (Button)getWindow().findViewById(R.id.kakaoRecommend);
		buttonRecommend.setOnClickListener(mOnRecommendListener);
		
		buttonClose = (Button)getWindow().findViewById(R.id.kakaoClose);
		buttonClose.setOnClickListener(mOnCloseListener);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The extras are read again from the launching intent on every resume.
		appName = getIntent().getStringExtra("appName");
		appId = getIntent().getStringExtra("appId");
		kakaoMsg = getIntent().getStringExtra("msg");
		kakaoLink = getIntent().getStringExtra("link");
		version = getIntent().getStringExtra("version");
		// Set on every resume, so the result stays canceled unless a button sets OK afterwards.
		setResult(Activity.RESULT_CANCELED);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private View.OnClickListener mOnRecommendListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// An empty message or link skips sharing, but the code still falls through to finish
			// with RESULT_OK.
			if (kakaoMsg.length() <= 0 || kakaoLink.length() <= 0) {
			} else {				
				String strMessage = kakaoMsg;
				String strURL = kakaoLink;
				String strAppName = appName;
				Intent intent;
				
				try {
					Log.v("Kakao", "Url:"+strURL);
					Log.v("Kakao", "AppId:"+appId);
					Log.v("Kakao", "Message:"+strMessage);
					Log.v("Kakao", "AppName:"+strAppName);
					KakaoLink kakaoLink = new KakaoLink(RasaApplication.sharedApplication(), strURL, appId, version, strMessage, strAppName, "UTF-8"); 
				 	// When KakaoLink is unavailable, the alert is shown and the return skips
				 	// finish, so the screen stays open with its result still canceled.
				 	if (!kakaoLink.isAvailable()) {
				 		AlertDialog.Builder builder = new AlertDialog.Builder(KakaoLinkActivity.this);
				        builder.setTitle(R.string.app_name)
				        	.setIcon(R.drawable.icon)
				        	.setMessage("\uce74\uce74\uc624 \ub9c1\ud06c\ub97c \ud1b5\ud574 \ucd94\ucc9c\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.\n\uce74\uce74\uc624\ud1a1\uc774 \uc815\uc0c1\uc801\uc73c\ub85c \uc124\uce58\ub418\uc5b4 \uc788\ub294 \uc9c0 \ud655\uc778\ud558\uc2ed\uc2dc\uc624.")
				        	.setPositiveButton("확인",null);
				        builder.show();
				        return;
				 	}
					 intent = kakaoLink.getIntent();
					 // The activity finishes right after this, and the class has no
					 // onActivityResult, so the share screen's result is not handled here.
					 startActivityForResult(intent, 100);
				 } catch (Exception e) {
				     // Errors from building or launching are only logged, and the code still
				     // finishes with RESULT_OK.
				     Log.v("Kakao",""+e);
				 }
			}
			
			setResult(Activity.RESULT_OK);
			finish();
		}
	};
	
	private View.OnClickListener mOnCloseListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Closing reports RESULT_OK, the same result as recommending.
			setResult(Activity.RESULT_OK);
			finish();
		}
	};
}
