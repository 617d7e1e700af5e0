/*
 * Drives the host app's startup with the reward server and its push registration, keeping all
 * state in encrypted files through IODatas. init checks airplane mode, records the foreground
 * package, starts C2DM registration when no push ID is stored and a Google account exists, then
 * checks in through Initialization. getGameListData sends the stored mbrSeq.txt and pkg.txt
 * values, so it expects init to have filled them. A push ID reaches registID.txt only after
 * inputPreRegistID stores it and C2DMCallback.onRegister copies it.
 */
package com.fenreren.freecharge;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.fenreren.freecharge.info.Reward;
import com.fenreren.rasa.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FreeCharge {
	private Context cntx = null;
	private IODatas data = null;
	private Initialization init = null;
	
	/**
	 * This is the base server URL from resources. getGameListData appends "game/..." with no
	 * leading slash, so the base needs a trailing one.
	 */
	private String fenreren_uri = "";
	
	/**
	 * Holds the status that init returns: 99 for airplane mode, otherwise the last value from the
	 * check-in step, which is 0 on success and 1 on failure.
	 */
	private int initResult = 0;
	
	public FreeCharge(Context c) {
		cntx = c;
		
		data = new IODatas(cntx);
		
		init = new Initialization(cntx);
		
		fenreren_uri = c.getResources().getString(R.string.fenreren_fc_uri);
	}
	
	/**
	 * fileOutput creates a missing file empty, so an app that never stored the flag gets false.
	 */
	public boolean isInfoAgree(){
		boolean infoAgree = false;
	    
		if(data.fileOutput("infoAgree.txt").equals("Y")){
			infoAgree = true;
		}
		
		return infoAgree;
	}
	
	public int init() {
		ConnectivityManager cm = (ConnectivityManager)cntx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// A device without mobile data, such as a Wi-Fi tablet, has no mobile network info.
		boolean isMobileConn = ni != null && ni.isConnectedOrConnecting();
		
		boolean isAirplaneMode = Settings.System.getInt(cntx.getContentResolver(),
			Settings.System.AIRPLANE_MODE_ON, 0) != 0;
		
		if (isAirplaneMode) {
			initResult = 99;
		} else {
			if (isMobileConn) {
				Toast.makeText(cntx, "3G망에 접속하였습니다.", Toast.LENGTH_LONG).show();
			}
			
			//현재 패키지 정보 확인
			ActivityManager aManager = (ActivityManager)cntx.getSystemService(Context.ACTIVITY_SERVICE);
			// Takes the top activity of the single most recent task, so the stored package is
			// whichever app is in front. It is later sent as the pkg parameter.
			List<ActivityManager.RunningTaskInfo> task = aManager.getRunningTasks(1);
			ComponentName componentInfo = task.get(0).topActivity;
			
			String thisPackageName = componentInfo.getPackageName();
			data.fileInput("pkg.txt", thisPackageName);
			
			// An empty registID means no push ID is stored yet, and registration starts only then.
			// Its result arrives later through C2DMCallback.
			if(data.fileOutput("registID.txt").equals("")){
				boolean isAccess = this.isAccessGoogleMail();
				
				if(isAccess){
					// Uses the first three characters of the release string; for example, "2.3.3"
					// gives 2.3 and "4.0.4" gives 4.0. A shorter one, such as "9", is taken whole.
					double androidV = Double.parseDouble(Build.VERSION.RELEASE.substring(0, Math.min(3, Build.VERSION.RELEASE.length())));
		            
					// Below 2.2, registration is skipped silently and init goes on to the check-in
					// step.
					if(androidV >= 2.2) {
						C2DMManager.sharedManager().setCallback(new C2DMCallback());
						C2DMManager.sharedManager().register(cntx);
					}
				} else {
					initResult = 2;
				}
			}
				
			// No stored member sequence means the device has not checked in, so checkIn must
			// succeed before addInstalledGame runs. A known member goes straight to
			// addInstalledGame.
			if(data.fileOutput("mbrSeq.txt").equals("")){
				if(init.checkIn()){
					if(init.addInstalledGame())
						initResult = 0;
					else
						initResult = 1;
				} else {
					initResult = 1;
				}
			} else {
				if(init.addInstalledGame())
					initResult = 0;
				else
					initResult = 1;
			}
		}
		
		return initResult;
	}
	
	/**
	 * Returns true if any one account has type com.google, and the loop never resets the result
	 * once it is set.
	 */
	public boolean isAccessGoogleMail() {
		boolean result = false;
        AccountManager mAccountManager = AccountManager.get(cntx);
        Account[] mAccounts = mAccountManager.getAccounts();

        int N = mAccounts.length;

        for(int i=0; i<N; i++)
        {
                String type = mAccounts[i].type;
                if (type.equals("com.google"))
                {
                        result = true;
                }
        }
        return result;
	}
	
	/**
	 * Sends mbrSeq, pkg and type=json in the query string with an empty form body, using 10-second
	 * connect and read timeouts. All three JSON parts are parsed before either file is written. A
	 * response lacking any of them writes neither file and returns false, as does any other
	 * exception or a missing entity.
	 */
	public boolean getGameListData(){
		boolean result = true;
		StringBuilder sb = null;
		
		try{
			HttpClient http = new DefaultHttpClient();
		    HttpPost httpPost = new HttpPost(fenreren_uri + "game/gameList.do?" +
		    		"mbrSeq=" + data.fileOutput("mbrSeq.txt") + "&pkg=" + data.fileOutput("pkg.txt") + "&type=json");
		       
		    List<NameValuePair> parm = new ArrayList<NameValuePair>();
		    UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parm,HTTP.UTF_8);
		    
		    httpPost.setEntity(ent);
		    
		    HttpParams param = http.getParams();
		    param.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		    HttpConnectionParams.setConnectionTimeout(param, 10000);
		    HttpConnectionParams.setSoTimeout(param, 10000);
		        
		    HttpResponse responsePOST = http.execute(httpPost);
		    HttpEntity resEntity = responsePOST.getEntity();
		    
		    if(resEntity != null){
		    	InputStream is = resEntity.getContent();
		    	BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
		    	
		    	sb = new StringBuilder();
		    	
		    	String line = null;
				
		    	while ((line = reader.readLine()) != null) {
		    		sb.append(line).append("\n");
		    	}
		    	
		    	is.close();
		    	
		    	String json = sb.toString();
				
				JSONObject jObject = new JSONObject(json);
				
				JSONArray gameList = jObject.getJSONArray("gameList");
				JSONObject bbsList = jObject.getJSONObject("bbsList");
				JSONArray list = bbsList.getJSONArray("list");
				
				// Each part is saved under its own key. bbsList.json keeps only the inner list, so
				// {"bbsList":{"list":[...]}} becomes {"bbsList":[...]}.
				data.fileInput("gameList.json", "{\"gameList\":" + gameList.toString() +"}");
				data.fileInput("bbsList.json", "{\"bbsList\":" + list.toString() +"}");
		    }
		    else{
		    	result = false;
		    }
		} catch (Exception e){
			e.printStackTrace();
			result = false;
		}
		
		return result;
	} 
	
	/**
	 * Reads the heartList array from reward.json, and an empty file gives an empty list. A
	 * JSONException stops parsing and returns the rewards collected so far. A non-numeric itemSeq
	 * throws NumberFormatException, which is not caught here.
	 */
	public List<Reward> getRewards() {
		List<Reward> rList = new ArrayList<Reward>();

		try {
			String str = data.fileOutput("reward.json");
			
			if(!str.equals("")){
				JSONArray ja = new JSONObject(str).getJSONArray("heartList");
	
				for (int i = 0; i < ja.length(); i++) {
					JSONObject jo = ja.getJSONObject(i);
					int itemSeq = Integer.parseInt(jo.getString("itemSeq"));
	
					Reward r = new Reward();
					r.setArg(jo.getString("itemNm"));
					r.setGameNm(jo.getString("gameNm"));
					r.setGamePkg(jo.getString("pkg"));
					r.setItemSeq(itemSeq);
	
					rList.add(r);
				}
			}
		} catch (JSONException e) {
		}

		return rList;
	}
	
	public void removeRewardsAll() {
		data.fileInput("reward.json", "");
	}
	
	/**
	 * Returns a status message, not the outcome, because the real result comes through the
	 * callback once the platform answers. c2dmService.txt is set to Y before any check, even in
	 * airplane mode.
	 */
	public String registerPush(final C2DMManager.RegisterCallback callback) {
		data.fileInput("c2dmService.txt", "Y");
		
		// Ends as one of four messages: airplane mode, waiting for the callback, Android below
		// 2.2, or an ID already received.
		String resultStr;
		
		boolean isAirplaneMode = Settings.System.getInt(cntx.getContentResolver(),
			    Settings.System.AIRPLANE_MODE_ON, 0) != 0;
		
		if (isAirplaneMode) {
			resultStr = "비행기 모드입니다.";
		} else {
			String regID = data.fileOutput("registID.txt");
			
			if(regID.equals("")){
		    	double androidV = Double.parseDouble(Build.VERSION.RELEASE.substring(0, Math.min(3, Build.VERSION.RELEASE.length())));
		        
				if(androidV >= 2.2) {
					Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
				    registrationIntent.putExtra("app", PendingIntent.getBroadcast(cntx, 0, new Intent(), 0));
				    registrationIntent.putExtra("sender", "c2dm-sender@mail.example");
				    cntx.startService(registrationIntent);
				    
				    
				    // Forwards each event to the caller's callback. If init already set a Callback
				    // on the shared manager, fireResult still sends results there instead.
				    C2DMManager.sharedManager().setCallback(new C2DMManager.RegisterCallback() {
						@Override
						public void onSuccess() {
							callback.onSuccess();
						}
						
						@Override
						public void onUnregister() {
							callback.onUnregister();
						}

						@Override
						public void onError() {
							callback.onError();
						} 
					});
				    
				    resultStr = "콜백 메서드 대기중 입니다.";
				} else {
					resultStr = "안드로이드 버전이 낮습니다.";
				}
			} else{
				resultStr = "이미 registID를 받았습니다.";
			}
		}
		
		return resultStr;
	}
	
	/**
	 * Needs a stored registID before sending UNREGISTER. Only the app extra is sent, and
	 * registID.txt is left unchanged here.
	 */
	public String unregisterPush(final C2DMManager.RegisterCallback callback) {
		data.fileInput("c2dmService.txt", "Y");
		
		String resultStr;
		
		boolean isAirplaneMode = Settings.System.getInt(cntx.getContentResolver(),
			    Settings.System.AIRPLANE_MODE_ON, 0) != 0;
		
		if (isAirplaneMode) {
			resultStr = "비행기 모드입니다.";
		} else {
			String regID = data.fileOutput("registID.txt");
			
			if(regID.equals("")){
		    	resultStr = "C2DM 등록부터 해주세요.";
			} else{
		    	double androidV = Double.parseDouble(Build.VERSION.RELEASE.substring(0, Math.min(3, Build.VERSION.RELEASE.length())));
		        
				if(androidV >= 2.2) {
					Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
				    unregIntent.putExtra("app", PendingIntent.getBroadcast(cntx, 0, new Intent(), 0));
					cntx.startService(unregIntent);
					
					C2DMManager.sharedManager().setCallback(new C2DMManager.RegisterCallback() {
						@Override
						public void onSuccess() {
							callback.onSuccess();
						}
						
						@Override
						public void onUnregister() {
							callback.onUnregister();
						}

						@Override
						public void onError() {
							callback.onError();
						}
					});
				    
				    resultStr = "콜백 메서드 대기중 입니다.";
				} else {
					resultStr = "안드로이드 버전이 낮습니다.";
				}
			}
		}
		
		return resultStr;
	}
	
	/**
	 * Stores the ID and then reads it back through the cipher, so the result is true only when a
	 * nonempty value round-trips. Passing an empty ID returns false.
	 */
	public boolean inputPreRegistID(String regiID)
	{
		data.fileInput("RregistID.txt", regiID);
		
		if(!data.fileOutput("RregistID.txt").equals("")){
			return true;
		}else{
			return false;
		}
	}
	
	public boolean outputPreRegistID()
	{
		if(!data.fileOutput("RregistID.txt").equals("")){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Must run after inputPreRegistID has stored the ID. If RregistID.txt is empty, registID.txt
	 * becomes empty, addInstalledGame is skipped, and init starts registration again on its next
	 * run.
	 */
	private class C2DMCallback implements C2DMManager.Callback {
	    @Override
	    public void onRegister() {
	    	if(init.checkIn()){
	    		data.fileInput("registID.txt", data.fileOutput("RregistID.txt"));
	    		
	    		if(!data.fileOutput("registID.txt").equals("")){
	    			init.addInstalledGame();
	    		}
	    	}
	    }
	 
	    @Override
	    public void onDeregister() {
	    }
	 
	    @Override
	    public void onError() {
	    }
	}
}
