/*
 * Shows a popup menu over a blurred background from which a registered user opens the game list or
 * item list web views. It reads mbrSeq.txt through IODatas, where checkIn stores the member
 * sequence; when that read gives an empty string it toasts an error and closes. The game-list
 * button shows a cancelable loading dialog, fetches data through FreeCharge.getGameListData and
 * opens WebViewGameList only on success, otherwise it toasts a connection error.
 */
package com.fenreren.freecharge;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.fenreren.rasa.R;

public class PopupFreeCharge  extends Activity {
	
	private ImageButton btn_gameList = null;
	private ImageButton btn_itemList = null;
	private ImageButton btn_cancle = null;

	private Handler mhandler;
	private FreeCharge fc;
	private ProgressDialog loadingDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        requestWindowFeature(Window.FEATURE_NO_TITLE); //타이틀바 없이 생성
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        setContentView(R.layout.fenreren_fc_popfreecharge);

		btn_gameList = (ImageButton)findViewById(R.id.fenreren_fc_btn_webGameList);
		btn_itemList = (ImageButton)findViewById(R.id.fenreren_fc_btn_webItemList);
		btn_cancle = (ImageButton)findViewById(R.id.fenreren_fc_btn_popCancle);

		mhandler = new Handler();
		fc = new FreeCharge(this);
		
		IODatas data = new IODatas(this);
		String chkMbrSeq = data.fileOutput("mbrSeq.txt");
		// The two list buttons get listeners only in this branch. In the else branch they stay
		// inert, and the cancel listener below is still attached because finish() only requests
		// closing and onCreate keeps running.
		if(!chkMbrSeq.equals("")) {
		
			btn_gameList.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doWork();
				}
			});
		
			btn_itemList.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PopupFreeCharge.this, WebViewItemList.class);
					startActivity(intent);
				}
			});
		} else {
			Toast.makeText(PopupFreeCharge.this, "사용자 등록 작업이 제대로 진행되지 않았습니다.\n잠시 후 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
			finish();
		}
		
		btn_cancle.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    }
    
    @Override
    public void onResume() {
    	super.onResume();
	}
    
    private void doWork() {
		loadingDialog = ProgressDialog.show(this, null, "Loading...", true, true);
		// Cancelling the loading dialog closes the whole popup, not just the dialog.
		loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {		
			@Override
			public void onCancel(DialogInterface dialog) {
				loadingDialog.dismiss();
				finish();
			}
		});		

		Thread t = new Thread(new Runnable() {
			public void run() {
				// The worker thread only posts this Runnable to mhandler, which was created on the
				// UI thread in onCreate, so getGameListData and the startActivity call both run on
				// the UI thread.
				mhandler.post(new Runnable() {
					public void run() {
						if(fc.getGameListData()) {
							Intent intent = new Intent(PopupFreeCharge.this, WebViewGameList.class);
							startActivity(intent);
						}
						else 
							Toast.makeText(PopupFreeCharge.this, "서버와의 연결이 원활하지 않습니다.\n잠시 후 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
						loadingDialog.dismiss();
					}
				});
			}
		});
		t.start();
	}
}
