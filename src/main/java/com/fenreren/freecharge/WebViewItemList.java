/*
 * Shows a list of games and their items fetched from a server, plus an image telling whether any
 * hearts were received. onCreate reads the base URI from a string resource. getRewards then posts
 * to it synchronously, using member and package values read through IODatas. It fills mItemList,
 * sets the heart image, and has saveData append the received hearts to reward.json. Only after
 * that does onCreate bind the list to its adapter and size it.
 */
package com.fenreren.freecharge;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;

import com.fenreren.freecharge.info.ItemListAdapter;
import com.fenreren.freecharge.info.ItemListInfo;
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

public class WebViewItemList extends Activity {
	
	/**
	 * Shared with the adapter created in onCreate; getRewards must fill it first, since the list
	 * height is computed once from its size.
	 */
	private ArrayList<ItemListInfo> mItemList = null;
	
	private ImageView iv = null;
	private IODatas data = null;
	/**
	 * Base server address from a string resource; request and image URLs append paths to it
	 * directly, with no separator added.
	 */
	private String fenreren_uri = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fenreren_fc_itemlist);
		
		// xml
		ListView itemListView = (ListView) findViewById(R.id.fenreren_fc_lv_itemList);
		ScrollView itemlistScroll = (ScrollView) findViewById(R.id.fenreren_fc_sv_itemlist);
		iv = (ImageView) findViewById(R.id.fenreren_fc_img_getheart);
		
		// 환경설정 파일을 읽어 주소를 파악
		fenreren_uri = this.getResources().getString(R.string.fenreren_fc_uri);
		
		mItemList = new ArrayList<ItemListInfo>();
		data = new IODatas(this);
		// Must run after fenreren_uri and data are set, because the request URL and the reward
		// file use both. It must also run before the adapter and height below read mItemList.
		getRewards();
		
		//화면에 돌릴 값
		ItemListAdapter mAdapter = new ItemListAdapter(this, R.layout.fenreren_fc_itemlist_view_row, mItemList);
		itemListView.setAdapter(mAdapter);
		
		//dp, px 변환
		float scale = getResources().getDisplayMetrics().density;
		// Sizes the ListView to show every row at once inside the ScrollView: the row count times
		// 68.5 dp, turned into pixels by the density. For example, 4 rows at density 2.0 give 548
		// px.
		itemListView.getLayoutParams().height = (int) (mItemList.size() * 68.5*scale);
		
		// Returns the scroll position to the top after the list was resized.
		itemlistScroll.smoothScrollTo(0, 0);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		data = new IODatas(this);
	}
	
	public void getRewards() {
		try{
			HttpClient httpClient = new DefaultHttpClient();
			// The member number and package come from files kept by IODatas and travel in the
			// query string; the form body set below is empty.
			HttpPost httpPost = new HttpPost(fenreren_uri+"game/heartRecv.do?"
					+"mbrSeq="+data.fileOutput("mbrSeq.txt")
					+"&pkg="+data.fileOutput("pkg.txt")
					+"&type=json");
			
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(param, HTTP.UTF_8);
			httpPost.setEntity(ent);
			
			HttpParams httpParams = httpClient.getParams();
			httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			// Both connecting and waiting for data give up after 10 seconds; a timeout lands in
			// the catch below before any item is added.
			HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
			HttpConnectionParams.setSoTimeout(httpParams, 10000);
			
			HttpResponse response = httpClient.execute(httpPost);
			// entity is the return data.
			HttpEntity resEntity = response.getEntity();
			if (resEntity != null) {
				InputStream is = resEntity.getContent();
				
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while((line = reader.readLine()) != null) {
					// Lines are joined back with newlines, which JSON parsing treats as
					// whitespace.
					sb.append(line).append("\n");
				}
				
				is.close();
				
				String result = sb.toString();
				JSONObject jObject = new JSONObject(result);
				
				// Both arrays are required; a missing key throws before the image, the list or
				// reward.json is touched.
				JSONArray arrGameList = jObject.getJSONArray("gameList");
				JSONArray arrRewards = jObject.getJSONArray("heartList");
				
				if (arrRewards.length() > 0){
					Drawable img = getResources().getDrawable(R.drawable.fenreren_fc_img_getheart);
					iv.setImageDrawable(img);
				} else {
					Drawable img = getResources().getDrawable(R.drawable.fenreren_fc_img_nogetheart);
					iv.setImageDrawable(img);
				}
				
				if(arrGameList.length()>0) {
					for (int i=0; i<arrGameList.length(); i++){
						JSONObject jo = arrGameList.getJSONObject(i);
						// Each game image path is made into a full URL under upload/game/ on the
						// same server.
						mItemList.add(new ItemListInfo(fenreren_uri+"upload/game/"+jo.getString("img"),
														jo.getString("gameNm"),
														jo.getString("itemNm")));
					}
				}
				
				// 리워드 정보를 저장
				saveData(arrRewards);
			}
		} catch (Exception e){
			// Any failure, network or JSON, is only printed; the screen then shows whatever items
			// were added before it.
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends the received hearts to the heartList array stored in reward.json, rebuilding the
	 * JSON text by string edits rather than by parsing it.
	 */
	public void saveData(JSONArray arrRewards) {
		
		String newData = "";
		
		try{
			String pastData = data.fileOutput("reward.json");

			//데이터 이어붙이기
			// An empty stored list ("[]}") starts over too, or the first entry would follow a
			// comma and read back as null.
			if (pastData.equals("") || pastData.endsWith("[]}")){
				newData += "{\"heartList\":[";
				
				// The break on the last element keeps a trailing comma out, so rewards [A,B] give
				// {"heartList":[A,B]} and no rewards give {"heartList":[]}.
				for (int i=0;i<arrRewards.length();i++){
					newData += arrRewards.getString(i);
					
					if (i==arrRewards.length()-1){
						break;
					} else {
						newData += ",";
					}
				}
				newData += "]}";
			} else {
				// Cuts the closing ]} off the stored text and adds each new element after a comma.
				// For example, stored {"heartList":[A]} with new [B] becomes {"heartList":[A,B]}.
				newData += pastData.substring(0,pastData.length()-2);
				
				for (int i=0;i<arrRewards.length();i++){
					newData += ",";
					newData += arrRewards.getString(i);
				}
				newData += "]}";
			}
		} catch (JSONException e){
			
		}
		
		// Writes the rebuilt text back under the same name it was read from.
		data.fileInput("reward.json", newData);
	}
}
