/*
 * Shows one notice from a list cached in bbsList.json. The entry chosen by the position extra of
 * the starting intent supplies the title, time and body text, and the back button closes the
 * screen. Nothing is fetched here; the file must already hold the list.
 */
package com.fenreren.freecharge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenreren.rasa.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewNoticeView extends Activity {

	private Intent intent;
	private int position;
	private IODatas data = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.fenreren_fc_noticeview);
	    
	    ImageButton btn_prePage = (ImageButton) findViewById(R.id.fenreren_fc_btn_noticeViewPre);
	    TextView txt_title = (TextView) findViewById(R.id.fenreren_fc_txt_noticeviewTitle);
	    TextView txt_time = (TextView) findViewById(R.id.fenreren_fc_txt_noticeviewTime);
	    TextView txt_cont = (TextView) findViewById(R.id.fenreren_fc_txt_noticeviewCont);
	    
	    intent = getIntent();
	    // Defaults to the first notice when the caller passes no position.
	    position = intent.getIntExtra("position",0);
		
		// 데이터.
		data = new IODatas(this);
		
		String bbsJson = data.fileOutput("bbsList.json");
		// An empty cache string leaves the three text views as the layout defines them.
		if (!bbsJson.equals("")){
			try {
				JSONObject jObject = new JSONObject(bbsJson);
				JSONArray bbsList = jObject.getJSONArray("bbsList");
				
				if(bbsList.length() > 0){
					JSONObject jo = bbsList.getJSONObject(position);
					
					txt_title.setText(jo.getString("ttl"));
					txt_time.setText(jo.getString("rgstYmdt"));
					txt_cont.setText(jo.getString("cont"));
				}

			} catch (JSONException e) {
				// A missing key or malformed JSON is only printed, and the screen stays partly or
				// wholly blank.
				e.printStackTrace();
			}
		}
	    
	    
	    // 버튼에 리스너 달기
	    btn_prePage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing returns to whichever screen started this one.
				finish();
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		data = new IODatas(this);
		intent = getIntent();
	    position = intent.getIntExtra("position",0);
	}
}
