package com.fenreren.freecharge;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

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
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers the device with the server, fetches the server's package list and reports which of
 * those packages have launcher activities. State carries between calls: pkgList() sets jArr, and
 * getInstalledPkg() appends to installedPkg.
 */
public class Initialization {
	//TelephonyManager : 디바이스와 관련된 모든 정보를 가지고 있다.
	private TelephonyManager tm = null; // Device Manager 선언
	private PackageManager pkgMgr = null; // 발견한 Activity 정보를 가져올 패키지매니저
	private IODatas data = null;
	private JSONArray jArr = null;
	private List<ResolveInfo> mApps = null;
	private String installedPkg = null;
	private String[] arrayPkgName = null;
	
	/**
	 * Endpoint paths are appended to this with no separator, so the resource value has to end
	 * where a path can follow.
	 */
	private String fenreren_uri = "";
	
	public Initialization(Context cntx) {
		data = new IODatas(cntx);
		tm = (TelephonyManager)cntx.getSystemService(Context.TELEPHONY_SERVICE);
        pkgMgr = cntx.getPackageManager();
        fenreren_uri = cntx.getResources().getString(R.string.fenreren_fc_uri);
	}
	
	/**
	 * Returns true only if a response entity arrived and its JSON held "seq". That value goes to
	 * mbrSeq.txt, which addInstalledGame() and PopupFreeCharge later read. Any exception,
	 * including a missing "seq", leaves it false.
	 */
	public boolean checkIn() {
        boolean result = false;

        try {
            //request 생성
            //HttpClient: 서버와의 요청/응답을 처리하는 부분이다.
            HttpClient client = new DefaultHttpClient();
            //HttpPost : POST 방식으로 데이터를 전달할때 사용한다. HttpPost 생성시 생성인자로 전송할 URL을 입력한다.
            HttpPost post = new HttpPost(fenreren_uri+"user/checkIn.do");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            
            //String parameter 전달
            //UrlEncodedFormEntity : HttpPost.setEntity 메소드의 인자로 전송할 데이터를 실어주는 역할을 하는 객체이다.
            // UrlEncodedFormEntity 는 전송할 URL 에 데이터를 추가하는 객체로 Content-MimeType 을 application/x-www-form-urlencoded 형태로 하는 것이다.
            // UrlEncodeFormEntity 의 생성인자는 NameValuePair 를 구현하는 클래스인 BasicNameValuePair 의 객체를 이용해서 데이터를 전달한다. 첫번째 인자가 key값이고 두번째 인자가 필드값이다.
            // 네트워크를 통해서 전달하는 데이터는 모두 String 형태로 변경해 전달한다.
            params.add(new BasicNameValuePair("deviceUuid",tm.getDeviceId()));
            params.add(new BasicNameValuePair("manuf",Build.BRAND)); //제조회사
            params.add(new BasicNameValuePair("os", "android "+Build.DISPLAY)); //빌드 표시 ID
            params.add(new BasicNameValuePair("osVsion", Build.VERSION.RELEASE)); //os 버전
            params.add(new BasicNameValuePair("cpu", Build.CPU_ABI)); //프로세서 타입
            params.add(new BasicNameValuePair("modelnm", Build.MODEL)); //디바이스 이름
            params.add(new BasicNameValuePair("telcom", tm.getNetworkOperatorName())); //이동통신사 이름
            params.add(new BasicNameValuePair("cphno", tm.getLine1Number())); //전화번호
            params.add(new BasicNameValuePair("pkg", data.fileOutput("pkg.txt"))); //패키지 이름
            params.add(new BasicNameValuePair("c2dmRgstId", data.fileOutput("RregistID.txt"))); //푸시 등록 ID
            
            //전달한 데이터를 HttpPost 의 엔티티로 설정한다.
            //UrlEncodedFormEntity : HttpPost에 데이터를 전송하기위한 엔티티객체
            UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, HTTP.UTF_8);
            //전송할 데이터가 저장된 UrlEncodedFormEntity 를 HttpPost 객체에 셋팅한다.
            post.setEntity(ent);
            
            HttpParams param = client.getParams();
            param.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            
            // Both waits are 10 s: 10 s to connect, then up to 10 s per socket read.
            HttpConnectionParams.setConnectionTimeout(param, 10000);
            HttpConnectionParams.setSoTimeout(param, 10000);
            
            //Post 방식으로 서버와 데이터를 주고받는 메소드는 HttpClient.execute()메소드임.
            //HttpResponse execute(HttpPost post) : 이 메소드는 인자로 들어온 URL 로 요청한다. 응답 데이터를 HttpResponse 객체로 리턴한다.
            
            //request를 전달하고 결과를 받는다.
            HttpResponse responsePOST = client.execute(post); //서버에 전송하고 결과를 가져오는 부분
            HttpEntity resEntity = responsePOST.getEntity();
            if (resEntity != null) {	//받은 JSON데이터를 읽기 위한 부분
                InputStream is = resEntity.getContent();
                //응답 데이터는 EUC-KR로 읽는다.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "EUC-KR"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                
                while ((line = reader.readLine()) != null) {
                    //line들이 전달된 데이터를 모두 담고 있다.
                    sb.append(line).append("\n");
                }
                is.close();
                
                //sb로 전달받은 데이터를 하나의 문자열로.
                String json = sb.toString();
                
                JSONObject jObject = new JSONObject(json); // 서버 응답 JSONObject 생성
                String mbrSeq = jObject.getString("seq");
                
                data.fileInput("mbrSeq.txt", mbrSeq);   
                result = true;
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
	
	/**
	 * Success here means only that a response entity came back; neither the status nor the body is
	 * checked.
	 */
	public boolean addInstalledGame() {
		boolean result = false;
		// getInstalledPkg() appends with +=, so without this reset a second call would repeat
		// every entry.
		installedPkg = "";
		
		// pkgList() must run first to fill jArr. If it has never succeeded, jArr is null and
		// getInstalledPkg() throws inside its try, leaving installedPkg empty. If a later refresh
		// fails, the previous list is reused.
		pkgList();
		getInstalledPkg();
        try {
            // request 생성
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(fenreren_uri+"game/addInstalledGame.do");

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            
            params.add(new BasicNameValuePair("installedPkg", installedPkg));
            params.add(new BasicNameValuePair("pkg", data.fileOutput("pkg.txt")));
            params.add(new BasicNameValuePair("mbrSeq", data.fileOutput("mbrSeq.txt")));
            
            //전달한 데이터를 HttpPost 의 엔티티로 설정한다.
            //UrlEncodedFormEntity : HttpPost에 데이터를 전송하기위한 엔티티객체
            UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, HTTP.UTF_8);
            post.setEntity(ent);
            
            HttpParams param = client.getParams();
            param.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            
            HttpConnectionParams.setConnectionTimeout(param, 10000);
            HttpConnectionParams.setSoTimeout(param, 10000);

            HttpResponse responsePOST = client.execute(post);
            HttpEntity resEntity = responsePOST.getEntity();
            if (resEntity != null) {      
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

		return result;
	}
	
	// 런처 앱 중 서버 패키지 목록(jArr)에 있는 패키지를 installedPkg에 덧붙인다.
	public String getInstalledPkg() {

		Intent pkgMgrIntent = new Intent(Intent.ACTION_MAIN, null);
		pkgMgrIntent.addCategory(Intent.CATEGORY_LAUNCHER); // 런처에 표시되는 Activity만 조회하도록 카테고리를 추가한다.
		mApps = pkgMgr.queryIntentActivities(pkgMgrIntent, 0); //pkgMgrIntent를 조건으로 패키지매니저에 질의한다.
	
		arrayPkgName = new String[mApps.size()];
		try {
			for(int i = 0; i < mApps.size(); i++) {
				arrayPkgName[i] = mApps.get(i).activityInfo.packageName;   //for문으로 돌면서 정보를 배열에 넣음.
				for(int j = 0; j < jArr.length(); j++) {					
					// jArr.get(j) returns an Object, so only String entries can match.
					if(arrayPkgName[i].equals(jArr.get(j))) {
						installedPkg += arrayPkgName[i] + ",";
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 설치된 게임 목록을 파일에 저장한다.
		data.fileInput("installedGame.txt", installedPkg);
		
		return installedPkg;
	}
	
	/**
	 * Posts an empty form. On success it replaces jArr with the "pkgList" array; on any failure
	 * jArr keeps its previous value.
	 */
	public void pkgList() {
        try {
            // request 생성
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(fenreren_uri + "game/pkgList.do");

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            
            // create body
            //UrlEncodedFormEntity : HttpPost에 데이터를 전송하기위한 엔티티객체
            UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, HTTP.UTF_8);
            post.setEntity(ent);
            
            HttpParams param = client.getParams();
                    param.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
                    
            HttpConnectionParams.setConnectionTimeout(param, 10000);
            HttpConnectionParams.setSoTimeout(param, 10000);

            HttpResponse responsePOST = client.execute(post);
            HttpEntity resEntity = responsePOST.getEntity();
            if (resEntity != null) { //받은 JSON데이터를 읽기 위한 부분
                InputStream is = resEntity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                is.close();
                String result = sb.toString();           
                JSONObject jObject = new JSONObject(result); // 서버가 보낸 패키지 목록 JSONObject 생성
                jArr = jObject.getJSONArray("pkgList");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }      
    }
	
	/**
	 * True when every game installed now was in installedGame.txt as last stored. That file is read
	 * before getInstalledPkg() rewrites it with the current list.
	 */
	public boolean validInstalledGame() {
		boolean result = true;
		boolean firstCheck = false;
		installedPkg = "";
		// split(",") drops the trailing empty piece: "a,b," gives [a, b], while "" gives [""].
		String[] installedGame = data.fileOutput("installedGame.txt").split(",");
		pkgList();
		getInstalledPkg();
		
		String[] getStr = installedPkg.split(",");
		
		for (int i = 0; i < getStr.length; i++) {
			firstCheck = false;
			for (int j = 0; j < (installedGame.length); j++) {
				if (getStr[i].equals(installedGame[j])) {
					firstCheck = true;
				}
			}
			if (result && firstCheck) {
				result = true;
			} else {
				result = false;
			}
		}
		
		return result;
	}
}
