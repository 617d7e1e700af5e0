/*
 * Shows the how-to-use layout as a plain activity that closes itself when its OK image button is
 * tapped.
 */
package com.fenreren.freecharge;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.fenreren.rasa.R;

public class PopupFCHowToUsePage extends Activity {
	private ImageButton btn_ok; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.fenreren_fc_howtousepage);
		
		btn_ok = (ImageButton)findViewById(R.id.fenreren_fc_btn_howtouse_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Closing returns to whichever activity started this one; no result is set.
				finish();
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
}
