/*
 * Shows a member's downloadable games and a paged notice list, both read from JSON files kept
 * through IODatas. onCreate fills the lists with showData, sizes each ListView to fit every row so
 * the enclosing ScrollView does the scrolling, and wires the listeners. The more button raises pg
 * and runs getMoreView on a worker thread, which fetches the next notice page, appends it to
 * bbsList.json and signals handler to merge it into the adapter list. Tapping a game reads its
 * store ids from gameList.json, then, by the market type resource, either reports the click
 * through setDownClick and opens a store app, or opens PopupSelectDownPage.
 */
package com.fenreren.freecharge;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenreren.freecharge.info.GameListAdapter;
import com.fenreren.freecharge.info.GameListInfo;
import com.fenreren.freecharge.info.NoticeListAdapter;
import com.fenreren.freecharge.info.NoticeListInfo;
import com.fenreren.rasa.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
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

public class WebViewGameList extends Activity{
	private IODatas data = null;
	private ArrayList<GameListInfo> mGameList = null;
	private ArrayList<NoticeListInfo> mNoticeList = null;
	// The next page's notices, fetched by the worker thread; the handler adds them to mNoticeList.
	private ArrayList<NoticeListInfo> mMoreNotices = new ArrayList<NoticeListInfo>();
	private ImageButton btn_moreView = null;
	private TextView txt_noDownList = null;
	/**
	 * Page number for the next notice request. Starts at 1 because showData's stored list is the
	 * first page, and the more button increments it before each fetch, so the first fetch asks for
	 * page 2.
	 */
	private int pg = 1;
	private NoticeListAdapter mNoticeAdapter = null;
	private GameListAdapter mAdapter = null;
	private ListView noticeListView = null;
	private ListView gameListView = null;
	/**
	 * Row positions, as decimal strings, of games whose dlSeq is above zero; taps on these rows do
	 * nothing. The click listener parses them back with Integer.parseInt.
	 */
	private List<String> arrNoClickGame = null;
	private MyProgressDialog progressDialog = null;
	private ProgressDialog loadingDialog;
	/**
	 * Total notice count from the last page response; the handler hides the more button once
	 * mNoticeList reaches it. Stays 0 until a response has been parsed.
	 */
	private int totalSize = 0;
	/**
	 * Joined directly with relative paths such as upload/game/ and game/gameList.do, so its own
	 * trailing separator shapes every URL built here.
	 */
	private String fenreren_uri = "";
	private ImageButton btn_popFCHowToUsePage;
	/**
	 * Ids of the most recently tapped game, set by mGameListClickListener and read by setDownClick
	 * through the go methods; a failed lookup leaves the previous game's values.
	 */
	String gameSeq = "";
	String refGameSeq = "";
	String relGameSeq = "";
	String uplus = "";
	String pid = "";
	String olleh = "";
	String ollehNid = "";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fenreren_fc_gamelist);

		gameListView = (ListView) findViewById(R.id.fenreren_fc_lv_gameList);
		noticeListView = (ListView) findViewById(R.id.fenreren_fc_lv_noticeList);
		ScrollView gamelistScroll = (ScrollView) findViewById(R.id.fenreren_fc_sv_gamelist);
		btn_moreView = (ImageButton) findViewById(R.id.fenreren_fc_btn_noticeMoreView);
		txt_noDownList = (TextView) findViewById(R.id.fenreren_fc_txt_gameListNoList);
		btn_popFCHowToUsePage = (ImageButton) findViewById(R.id.fenreren_fc_btn_popFCHowToUsePage);

		pg = 1;
		arrNoClickGame = new ArrayList<String>();
		fenreren_uri = getResources().getString(R.string.fenreren_fc_uri);
		data = new IODatas(WebViewGameList.this);
		mGameList = new ArrayList<GameListInfo>();
		mNoticeList = new ArrayList<NoticeListInfo>();
		// Must run before the adapters and the heights below, since both use the lists it fills.
		showData();

		mAdapter = new GameListAdapter(WebViewGameList.this, R.layout.fenreren_fc_gamelist_view_row, mGameList);
		gameListView.setAdapter(mAdapter);

		mNoticeAdapter = new NoticeListAdapter(WebViewGameList.this, R.layout.fenreren_fc_noticelist_view_row, mNoticeList);
		noticeListView.setAdapter(mNoticeAdapter);

		// Each ListView is sized to hold all its rows (68.5 dp per game, 61 dp per notice, times
		// density) so it never scrolls by itself inside the ScrollView. E.g. 4 games at density
		// 2.0 give (4*68.5)*2 = 548 px.
		float scale = this.getResources().getDisplayMetrics().density;
		gameListView.getLayoutParams().height = (int)((mGameList.size()*68.5)*scale);
		noticeListView.getLayoutParams().height = (int)((mNoticeList.size()*61)*scale);
		gamelistScroll.smoothScrollTo(0, 0);

		gameListView.setOnItemClickListener(mGameListClickListener);
		noticeListView.setOnItemClickListener(mNoticeListClickListener);

		btn_moreView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Raised before the fetch, so getMoreView asks for the page after those already
				// shown.
				pg++;
				doWork();
			}
		});

		btn_popFCHowToUsePage.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(WebViewGameList.this, PopupFCHowToUsePage.class);
				startActivity(intent);
			}
		});
	}

	public void onResume() {
		super.onResume();

		// A new IODatas is made on each resume; the later file reads in the listeners and
		// getMoreView go through it.
		data = new IODatas(WebViewGameList.this);
	}

	AdapterView.OnItemClickListener mGameListClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The tapped position indexes the gameList array directly, which works because
			// showData built the rows from the same array in the same order.
			String getGameList = data.fileOutput("gameList.json");
			if(!getGameList.equals("")){
				try {
					JSONArray gameList = new JSONObject(getGameList).getJSONArray("gameList");
					if(gameList.length() > 0){
						JSONObject jo = gameList.getJSONObject(position);
						uplus = jo.getString("uplusPid");
						pid = jo.getString("pid");
						olleh = jo.getString("ollehPid");
						ollehNid = jo.getString("ollehNid");
						gameSeq = jo.getString("gameSeq");
						refGameSeq = jo.getString("refGameSeq");
						relGameSeq = jo.getString("relGameSeq");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			String _getMarketType = getResources().getString(R.string.fenreren_fc_market_type);
			// Rows found in arrNoClickGame are ignored. E.g. with "0" and "2" stored, a tap on row
			// 2 sets r and nothing happens, while row 1 goes on to the market switch.
			if(arrNoClickGame.size() != 0){
				boolean r = false;
				for(int i = 0;i < arrNoClickGame.size();i++){
					int num = Integer.parseInt(arrNoClickGame.get(i));
					if(position == num){
						r = true;
					}
				}
				if(!r){
					// Types 1, 2 and 3 go to the matching store launcher and 4 opens
					// PopupSelectDownPage with the position; an empty resource or any other number
					// does nothing.
					if(!_getMarketType.equals("")){
						int getMarketType = Integer.parseInt(_getMarketType);
						switch(getMarketType){
							case 1 : 
								goTStore(position, pid);
								break;
							case 2 : 
								goOlleh(position, olleh, ollehNid);
								break;
							case 3 : 
								goUPlus(position, uplus);
								break;
							case 4 :
								Intent intent = new Intent(WebViewGameList.this, PopupSelectDownPage.class);
								intent.putExtra("position", position);
								startActivity(intent);
								break;
						}
					}
				}
			}else{
				// Same dispatch as above, used when no row is blocked.
				if(!_getMarketType.equals("")){
					int getMarketType = Integer.parseInt(_getMarketType);
					switch(getMarketType){
						case 1 : 
							goTStore(position, pid);
							break;
						case 2 : 
							goOlleh(position, olleh, ollehNid);
							break;
						case 3 : 
							goUPlus(position, uplus);
							break;
						case 4 :
							Intent intent = new Intent(WebViewGameList.this, PopupSelectDownPage.class);
							intent.putExtra("position", position);
							startActivity(intent);
							break;
					}
				}
			}
		}
	};
	
	AdapterView.OnItemClickListener mNoticeListClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(WebViewGameList.this, WebViewNoticeView.class);
			// Only the row index is passed, so it matches a stored notice only while mNoticeList
			// and bbsList.json keep the same order.
			intent.putExtra("position", position);
			startActivity(intent);			
		}
	};
	
	public void showData(){
		// An empty result for either file skips that section, leaving its list empty.
		String gameListJson = data.fileOutput("gameList.json");
		String bbsListJson = data.fileOutput("bbsList.json");

		if(!gameListJson.equals("")){
			try {
				JSONArray gameList = new JSONObject(gameListJson).getJSONArray("gameList");
				if(gameList.length() > 0){
					for(int i = 0;i < gameList.length();i++){
						JSONObject jo = gameList.getJSONObject(i);

						// A positive dlSeq blocks taps on the row; its index i is then recorded as
						// a string in arrNoClickGame.
						int dlSeq = Integer.parseInt(jo.getString("dlSeq"));
						String itemNm = jo.getString("itemNm");
						// The image URL is the server base plus upload/game/ plus the stored file
						// name.
						mGameList.add(new GameListInfo(fenreren_uri+"upload/game/"+jo.getString("img"), jo.getString("gameNm"), itemNm, dlSeq));
						if(dlSeq > 0){
							arrNoClickGame.add(""+i);
						}
					}
				}else{
					// The message shows only for an empty gameList array; a missing file or a
					// parse error leaves it hidden.
					txt_noDownList.setVisibility(View.VISIBLE);
					txt_noDownList.setText("다운로드 가능한 게임이 없습니다.\n추후 다시 이용해주세요. 감사합니다.");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if(!bbsListJson.equals("")){
			try {
				JSONArray bbsList = new JSONObject(bbsListJson).getJSONArray("bbsList");
				if(bbsList.length() > 0){
					for(int i = 0;i < bbsList.length();i++){
						JSONObject jo = bbsList.getJSONObject(i);
						// Only the title is used; the second NoticeListInfo argument is always
						// empty in this class.
						mNoticeList.add(new NoticeListInfo(jo.getString("ttl"), ""));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// With fewer than five notices (one page) the more button is hidden; a full first page may
		// have more behind it. Later pages only hide it once the total is reached.
		if(mNoticeList.size() < 5){
			btn_moreView.setVisibility(View.GONE);
		}
	}

	/////////// 프로그래스 및 핸들러 관련 ///////////
	private void doWork(){
		// The dialog is cancellable, and cancelling it finishes the whole activity, not just the
		// fetch.
		loadingDialog = ProgressDialog.show(this, null, "Loading...", true, true);
		loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog){
				loadingDialog.dismiss();
				finish();
			}
		});
		
		// getMoreView catches its own exceptions, so the empty message always follows and handler
		// always dismisses the dialog, whether or not the fetch succeeded.
		Thread thread = new Thread(new Runnable(){
			public void run(){
				getMoreView();
				handler.sendEmptyMessage(0);
			}
		});
		thread.start();
	}

	/**
	 * Created with no Looper while the activity is constructed, so its messages run on the UI
	 * thread.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			loadingDialog.dismiss();
			
			// The adapter's list changes only here, on the UI thread, right before it is told.
			mNoticeList.addAll(mMoreNotices);
			mMoreNotices.clear();
			mNoticeAdapter.notifyDataSetChanged();
	        float scale = getResources().getDisplayMetrics().density;  
			// Recomputed with the same 61 dp per row as onCreate so the new rows fit inside the
			// ScrollView.
			noticeListView.getLayoutParams().height = (int)((mNoticeList.size()*61)*scale);
			// E.g. with totalSize 12, the button stays after pages bring 5 and then 10 notices,
			// and goes once the third page reaches 12.
			if(mNoticeList.size() >= totalSize){
				btn_moreView.setVisibility(View.GONE);
			}
		}
	};

	public void getMoreView(){
		String pastData = data.fileOutput("bbsList.json");
		// The response nests items under bbsList.list beside totalSize, unlike the stored file's
		// flat bbsList array, so only the items are copied across.
		String nextData = pastData.substring(0, pastData.length()-2);	//다음 데이터를 넣기 위해 끝의 ]} 를 잠시 제거한다.
		
		try {
			HttpClient client = new DefaultHttpClient();
			// Member sequence and package come from stored text files and go in the query string
			// along with pg; the form entity below carries no fields.
			HttpPost post = new HttpPost(fenreren_uri+"game/gameList.do?mbrSeq="+data.fileOutput("mbrSeq.txt")+"&pkg="+data.fileOutput("pkg.txt")+"&type=json&pg="+pg);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			post.setEntity(ent);
			HttpParams param = client.getParams();
			param.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			// Ten-second connect and read timeouts; a timeout throws before any item is added, so
			// the file is left unchanged.
			HttpConnectionParams.setConnectionTimeout(param, 10000);
			HttpConnectionParams.setSoTimeout(param, 10000);
			HttpResponse responsePOST = client.execute(post);
			HttpEntity resEntity = responsePOST.getEntity();  
			if (resEntity != null) {
				InputStream is = resEntity.getContent();        
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				is.close();
				String result = sb.toString();

				JSONObject jObject = new JSONObject(result);
				JSONObject bbsList = jObject.getJSONObject("bbsList");
				JSONArray list = bbsList.getJSONArray("list");
				totalSize = bbsList.getInt("totalSize");
				if(list.length() > 0){
					for(int i = 0;i < list.length();i++){
						JSONObject jo = list.getJSONObject(i);
						mMoreNotices.add(new NoticeListInfo(jo.getString("ttl"), ""));
						// Each fetched item is kept both for the adapter list and in the stored
						// file, so WebViewNoticeView positions stay aligned with bbsList.json.
						nextData+=","+jo;
					}
				}
				// Brackets are restored even when the page is empty, in which case the file is
				// rewritten as it was.
				nextData+="]}";
				data.fileInput("bbsList.json", nextData);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void goUPlus(int position, String uplus){
		// The click is reported synchronously first, and the store opens only when setDownClick
		// returns true.
		if(setDownClick(gameSeq, refGameSeq, relGameSeq)){
			// Store presence is judged only by whether this data directory exists.
			File f=new File("/data/data/android.lgt.appstore");
			boolean isExist = f.isDirectory();
			if(isExist){
				Intent intent = new Intent();
				intent.setClassName("android.lgt.appstore","android.lgt.appstore.Store");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("payload", "PID="+uplus);
				startActivity(intent);
			}else{
				Toast.makeText(this, "U+ 앱마켓이 없습니다.", Toast.LENGTH_SHORT).show();
			}
		}else{
			Toast.makeText(this, "서버와의 연결이 원활하지 않습니다.\n잠시 후 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
		}
	}

	public void goTStore(int position, String pid){
		if(setDownClick(gameSeq, refGameSeq, relGameSeq)){
			// With the directory missing, the user is asked to install the store and sent to a
			// market page for its launcher.
			File f=new File("/data/data/com.skt.skaf.A000Z00040");
			boolean isExist = f.isDirectory();
			if(isExist){
				Intent intent = getPackageManager().getLaunchIntentForPackage("com.skt.skaf.A000Z00040");
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); 
				intent.setAction("COLLAB_ACTION");

				// The product id travels as the bytes of PRODUCT_VIEW/pid/0 in the store's
				// collaboration extras.
				String uri = "PRODUCT_VIEW/" + pid + "/0";
				intent.putExtra("com.skt.skaf.COL.URI",uri.getBytes());
				intent.putExtra("com.skt.skaf.COL.REQUESTER","A000Z00040");  
				this.startActivity(intent);                
			}else{
				Toast.makeText(this, "티스토어를 설치해주세요.", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.skt.skaf.TSLAUNCHER"));
				startActivity(intent);
			}
		}else{
			Toast.makeText(this, "서버와의 연결이 원활하지 않습니다.\n잠시 후 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
		}
	}

	public void goOlleh(int position, String olleh, String ollehNid){
		if(setDownClick(gameSeq, refGameSeq, relGameSeq)){
			File f=new File("/data/data/com.kt.olleh.storefront");
			boolean isExist = f.isDirectory();
			if(isExist){
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The store is addressed by MIME type alone; product and N ids go in extras.
				intent.setType("vnd.kt.olleh.storefront/detail.kt.olleh.storefront");
				intent.putExtra("CONTENT_TYPE", "APPLICATION");
				intent.putExtra("P_TYPE", "c");
				intent.putExtra("P_ID", olleh);
				intent.putExtra("N_ID", ollehNid);
				startActivity(intent);
			}else{
				Toast.makeText(this, "올레 마켓을 설치해주세요.", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri u = Uri.parse("http://olleh.kr/m");
				intent.setData(u);
				startActivity(intent);
			}
		}else{
			Toast.makeText(this, "서버와의 연결이 원활하지 않습니다.\n잠시 후 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reports the download click for the last selected game. The result is true when the server
	 * accepted it (status 200 with a body). Any exception yields false.
	 */
	public boolean setDownClick(String gameSeq, String refGameSeq, String relGameSeq)
	{
		// Stays false unless every step below completes.
		boolean result = false;
		try {
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(fenreren_uri+"game/gameDown.do");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("mbrSeq", data.fileOutput("mbrSeq.txt")));
			params.add(new BasicNameValuePair("pkg", data.fileOutput("pkg.txt")));
			params.add(new BasicNameValuePair("gameSeq", gameSeq));
			params.add(new BasicNameValuePair("refGameSeq", refGameSeq));
			params.add(new BasicNameValuePair("relGameSeq", relGameSeq));
			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			post.setEntity(ent);
			HttpParams param = client.getParams();
			param.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			HttpConnectionParams.setConnectionTimeout(param, 10000);
			HttpConnectionParams.setSoTimeout(param, 10000);
			HttpResponse responsePOST = client.execute(post);
			HttpEntity resEntity = responsePOST.getEntity();    
			if(progressDialog != null)
				progressDialog.dismiss();
			// Needs both a body and status 200: a 500 with a body, or a 200 without one, gives
			// false. The body content itself is never read.
			if(resEntity != null && responsePOST.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				result = true;
		}catch(Exception e){
			e.printStackTrace();
		}

		return result;
	}

}
