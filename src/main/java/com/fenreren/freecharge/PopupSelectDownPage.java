/*
 * Shows a popup that lets the user pick one of several app stores to download one game from.
 * onCreate reads the game entry at the intent's "position" index from the stored gameList.json.
 * Each store button gets an image and a click listener only when that entry holds an id for that
 * store. A click shows a progress dialog, posts a download record to the server through
 * setDownClick, and opens the chosen store only if the server answered with status 200; otherwise
 * a toast asks the user to retry. The cancel button closes the activity.
 */
package com.fenreren.freecharge;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.fenreren.rasa.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 *  게임 다운로드 팝업창
 * 
 */

public class PopupSelectDownPage extends Activity {

	private Intent intent;					// 인탠트
	/**
	 * Each store id below stays empty unless the game entry sets it, and an empty id leaves its
	 * button with no image and no listener.
	 */
	private String pid = "";
	private String AndroidPkg = "";
	private String olleh = "";
	/**
	 * Keeps this default only when no entry is read, for example when the stored list is empty.
	 */
	private String ollehNid = "A001";
	private String uplus = "";			
	private String refGameSeq = "";
	private String relGameSeq = "";
	private String gameSeq = "";	
	/**
	 * Base server address; setDownClick appends "game/gameDown.do" to it.
	 */
	private String fenreren_uri = "";			// 서버uri
	private IODatas data = null;			// 저장된 데이터 파일을 읽을 때 사용하는 변수
	private MyProgressDialog progressDialog = null;
	/**
	 * Index into the stored gameList array, taken from the "position" extra.
	 */
	private int position = -1;				// JSONArray의 인덱스를 담는 변수
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    // Blurs whatever is shown behind the popup window.
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
	    setContentView(R.layout.fenreren_fc_popselectdownpage);
	    
	    // xml decleare
	    ImageButton btn_cancle = (ImageButton) findViewById(R.id.fenreren_fc_btn_popSelectDownPageCancle);
	    ImageButton btn_android = (ImageButton) findViewById(R.id.fenreren_fc_btn_androidMarketDown);
	    ImageButton btn_tstore = (ImageButton) findViewById(R.id.fenreren_fc_btn_tStoreDown);
	    ImageButton btn_uplus = (ImageButton) findViewById(R.id.fenreren_fc_btn_uPlusMarketDown);
	    ImageButton btn_olleh = (ImageButton) findViewById(R.id.fenreren_fc_btn_ollehStoreDown);

	    fenreren_uri = this.getResources().getString(R.string.fenreren_fc_uri);
	    
	    intent = getIntent();
	    // A missing extra selects index 0, the first game.
	    position = intent.getIntExtra("position", 0);
	    
	    data = new IODatas(this);
		String str = data.fileOutput("gameList.json");
  
		// An empty read skips parsing, so every id stays empty and only the cancel button works.
		if (!str.equals("")) {
			 try {
				 JSONArray gameList = new JSONObject(str).getJSONArray("gameList");
				 // An index past the end throws JSONException, which is caught below; with a
				 // length of 3 and a position of 5, every id stays empty.
				 if (gameList.length() > 0) {
					 JSONObject jo = gameList.getJSONObject(position);
					 // getString throws when a key is absent, so reading stops at the first
					 // missing key and the fields after it keep their defaults.
					 pid = jo.getString("pid");
					 AndroidPkg = jo.getString("pkg");
					 olleh = jo.getString("ollehPid");
					 ollehNid = jo.getString("ollehNid");
					 uplus = jo.getString("uplusPid");
					 gameSeq = jo.getString("gameSeq");
					 refGameSeq = jo.getString("refGameSeq");
					 relGameSeq = jo.getString("relGameSeq");
				 }
			 } catch (JSONException e) {
				 e.printStackTrace();
			 }
		}
	    
		// 티스토어 버튼 확인
	    if (!pid.equals("")) {
		    btn_tstore.setBackgroundDrawable(getResources().getDrawable(R.drawable.fenreren_fc_img_tstoredown));
		    btn_tstore.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// setDownClick dismisses this dialog once the request ends, answered or not.
					progressDialog = MyProgressDialog.show(PopupSelectDownPage.this, "", "", true, true, null);
					// The server call runs inside the click handler, so the store opens only after
					// the call returns or reaches its timeouts.
					if (setDownClick()) {
						goTstore(pid);
					} else {
						Toast toast = Toast.makeText(PopupSelectDownPage.this, "서버와의 연결이 원활하지 않습니다.\n잠시 후 다시 시도해 주세요.", Toast.LENGTH_SHORT);
						toast.show();
					}
				}
		    });
	    }	    

	    if (!AndroidPkg.equals("")) {
		    btn_android.setBackgroundDrawable(getResources().getDrawable(R.drawable.fenreren_fc_img_androidmarketdown));
		    btn_android.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					progressDialog = MyProgressDialog.show(PopupSelectDownPage.this, "", "", true, true, null);
					if (setDownClick()) {
						goAndroidMarket(AndroidPkg);
					} else {
						Toast toast = Toast.makeText(PopupSelectDownPage.this, "서버와의 연결이 원활하지 않습니다.\n잠시 후 다시 시도해 주세요.", Toast.LENGTH_SHORT);
						toast.show();
					}
				}
		    });
	    }
	    
	    if (!olleh.equals("")) {
		    btn_olleh.setBackgroundDrawable(getResources().getDrawable(R.drawable.fenreren_fc_img_ollehstoredown));
		    btn_olleh.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					progressDialog = MyProgressDialog.show(PopupSelectDownPage.this, "", "", true, true, null);
					if (setDownClick()) {
						goOlleh(olleh, ollehNid);
					} else {
						Toast toast = Toast.makeText(PopupSelectDownPage.this, "서버와의 연결이 원활하지 않습니다.\n잠시 후 다시 시도해 주세요.", Toast.LENGTH_SHORT);
						toast.show();
					}
				}
		    });	    	
	    }

	    if (!uplus.equals("")) {
		    btn_uplus.setBackgroundDrawable(getResources().getDrawable(R.drawable.fenreren_fc_img_uplusmarketdown));
		    btn_uplus.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					progressDialog = MyProgressDialog.show(PopupSelectDownPage.this, "", "", true, true, null);
					if (setDownClick()) {
						// Calls the method named uplus with the field of the same name as its
						// product id.
						uplus(uplus);
					} else {
						Toast toast = Toast.makeText(PopupSelectDownPage.this, "서버와의 연결이 원활하지 않습니다.\n잠시 후 다시 시도해 주세요.", Toast.LENGTH_SHORT);
						toast.show();
					}	
				}
		    });	    	
	    }
	    
	    // 취소 버튼 눌렀을때
	    btn_cancle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
	    });				
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Only the data reader and position are refreshed here; the ids and button listeners set
		// in onCreate keep their earlier values.
		data = new IODatas(this);
		intent = getIntent();
		position = intent.getIntExtra("position", 0);
	}
	
	// 유플러스 스토어 연결
	public boolean uplus(String pid) {
		boolean result = false;
		// Whether the store is installed is judged by whether its package data directory exists.
		final File dir = new File("/data/data/android.lgt.appstore");
	
		boolean isExist = dir.isDirectory();
		if (isExist) {
			Intent intent = new Intent();
			intent.setClassName("android.lgt.appstore", "android.lgt.appstore.Store");	
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// With pid "123", the payload is "PID=123".
			intent.putExtra("payload", "PID=" + pid);
			startActivity(intent);
			result = true;
		} else {
			Toast.makeText(this, "U+ 앱마켓이 없습니다.", Toast.LENGTH_SHORT).show();
		}
		// True only when the store was launched; the click handler ignores this value.
		return result;
	}

	// 올레마켓 연결
	public boolean goOlleh(String pid, String nid) {
		boolean result = false;
	
		File dir = new File("/data/data/com.kt.olleh.storefront");
		boolean isExist = dir.isDirectory();
		if (isExist) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The store is reached by MIME type, with the product and N ids passed as extras.
			intent.setType("vnd.kt.olleh.storefront/detail.kt.olleh.storefront");
			intent.putExtra("CONTENT_TYPE", "APPLICATION");
			intent.putExtra("P_TYPE", "c");
			intent.putExtra("P_ID", pid);
			intent.putExtra("N_ID", nid);
			startActivity(intent);
			result = true;
		} else {
			Toast.makeText(this, "올레 마켓을 설치해주세요.", Toast.LENGTH_SHORT).show();
			// With no store installed, a web page opens in the browser and the result stays false.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri uri = Uri.parse("http://olleh.kr/m");
			intent.setData(uri);
			startActivity(intent);
		}
		return result;
	}
	
	// 티스토어 연결
	public boolean goTstore(String pid) {
		boolean result = false;
			
		File dir = new File("/data/data/com.skt.skaf.A000Z00040");
				
		boolean isExist = dir.isDirectory();
		if (isExist) {
			// The store's own launch intent, retargeted with COLLAB_ACTION.
			Intent intent = getPackageManager().getLaunchIntentForPackage("com.skt.skaf.A000Z00040");
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.setAction("COLLAB_ACTION");
			// The product path goes as bytes in the platform's default charset; pid "P1" gives the
			// bytes of "PRODUCT_VIEW/P1/0".
			intent.putExtra("com.skt.skaf.COL.URI", ("PRODUCT_VIEW/" + pid + "/0").getBytes());
			intent.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
			startActivity(intent);
			result = true;
		} else {
			Toast.makeText(this, "티스토어를 설치해주세요.", Toast.LENGTH_SHORT).show();
			// Without the store, its launcher's market page opens and the result stays false.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.skt.skaf.TSLAUNCHER"));
			startActivity(intent);
		}
			return result;
	}
	
	// Andoird마켓 연결
	public boolean goAndroidMarket(String pkg) {
		// Unlike the other store methods, there is no directory check, and true is returned once
		// the market intent is started.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
		startActivity(intent);
		return true;
	}
	
	// 게임 다운로드 했을때
	public boolean setDownClick() {
		boolean result = false;
		try {
			// A new client is built for each click, so no connection is reused between requests.
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost( fenreren_uri + "game/gameDown.do" );

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The member and package values come from stored files; the three game sequence values
			// come from the selected entry.
			params.add(new BasicNameValuePair("mbrSeq", data.fileOutput("mbrSeq.txt")));
			params.add(new BasicNameValuePair("pkg", data.fileOutput("pkg.txt")));
			params.add(new BasicNameValuePair("gameSeq", gameSeq));
			params.add(new BasicNameValuePair("refGameSeq", refGameSeq));
			params.add(new BasicNameValuePair("relGameSeq", relGameSeq));

			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			post.setEntity(entity);

			HttpParams httpParams = client.getParams();
			httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			// Allows up to 10000 ms to connect and another 10000 ms between reads.
			HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
			HttpConnectionParams.setSoTimeout(httpParams, 10000);

			HttpResponse responsePOST = client.execute(post);
			HttpEntity resEntity = responsePOST.getEntity();
			// Only a record the server accepted counts; an error page has a body too.
			if (resEntity != null && responsePOST.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				result = true; 
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The dialog goes also when the request fails or times out.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		return result;
	}
}
