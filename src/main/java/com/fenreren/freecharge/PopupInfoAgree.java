/*
 * Presents the personal-data consent form with a toggle checkbox and agree and decline buttons.
 * Agreeing while the box is unticked first asks for confirmation in an AlertDialog, and confirming
 * ticks it and proceeds. goPopupFreeCharge records consent, shows a loading dialog, queues
 * registration through FreeCharge.init and finishes this activity. The queued work then opens
 * PopupFreeCharge or shows a toast for the code init returned.
 */
package com.fenreren.freecharge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.fenreren.rasa.R;

/**
 * Consent screen. Agreeing stores "Y" in infoAgree.txt and runs fc.init(); declining stores "N"
 * and sets the result to RESULT_CANCELED.
 */
public class PopupInfoAgree extends Activity {
	
	private IODatas data = null;

	private boolean checked = false;
	private ImageButton btn_check = null;
	private Button btn_ok = null;
	private Button btn_cancle = null;

	private Handler mhandler;
	private FreeCharge fc;
	private ProgressDialog loadingDialog;
	/**
	 * Holds the last code returned by fc.init(); it is -1 until that call has run.
	 */
	private int result;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        requestWindowFeature(Window.FEATURE_NO_TITLE); //타이틀바 없이 생성
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        setContentView(R.layout.fenreren_fc_popinfoagree);

        checked = false;

        btn_check = (ImageButton)findViewById(R.id.fenreren_fc_btn_agreeCheck);
        btn_check.setOnClickListener(mOnCheckListener);
		btn_ok = (Button)findViewById(R.id.fenreren_fc_btn_infoAgreeOK);
		btn_ok.setOnClickListener(mOnAgreeListener);
		btn_cancle = (Button)findViewById(R.id.fenreren_fc_btn_infoAgreeCancle);
		btn_cancle.setOnClickListener(mOnDisagreeListener);
		
		data = new IODatas(this);		

		mhandler = new Handler();
		result = -1;
		fc = new FreeCharge(this);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
        data = new IODatas(this);
        // Resets the result on every resume. Leaving by back therefore reports RESULT_CANCELED,
        // and only goPopupFreeCharge() sets RESULT_OK.
        setResult(RESULT_CANCELED);
	}

    @Override
    public void onPause() {
    	super.onPause();
		}
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
		}
    
    @Override
    public void finish() {
    	super.finish();
		}
    
	private View.OnClickListener mOnCheckListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Each tap flips the flag, and refreshUI swaps the checkbox drawable between the
			// pressed and normal images to match.
			checked = !checked;
			refreshUI();
		}
	};

	private View.OnClickListener mOnAgreeListener = new View.OnClickListener() {
		public void onClick(View v) {
			//동의 체크가 안 되어 있으면 확인 대화상자를 띄운다.
			if(!checked) {
				// The dialog cannot be dismissed with back because of setCancelable(false); the
				// null negative button just closes it and leaves the box unticked.
				AlertDialog.Builder builder = new AlertDialog.Builder(PopupInfoAgree.this);
				builder.setTitle("개인정보 수집 및 이용 안내")
				.setMessage("모두 동의 하셔야 진행할 수 있습니다. 동의하시겠습니까?")
				.setIcon(R.drawable.ic_launcher)
				.setCancelable(false)
				.setPositiveButton("확인",					
					new DialogInterface.OnClickListener() {					
						public void onClick(DialogInterface dialog, int whichButton) {	
							checked = true;
							refreshUI();
							goPopupFreeCharge();
						}					
					})
				.setNegativeButton("취소", null);
				builder.show();
			} else {
				goPopupFreeCharge();
			}
		}
	};
	
	private View.OnClickListener mOnDisagreeListener = new View.OnClickListener() {
		public void onClick(View v) {
			setResult(RESULT_CANCELED);
			// finish() only schedules closing, so the fileInput call after it still runs and
			// stores "N".
			finish();
			data.fileInput("infoAgree.txt", "N");
		}
	};

	private void refreshUI() {
		if (checked) {
			btn_check.setBackgroundResource(R.drawable.fenreren_fc_btn_infoagree_check_p);
		} else {
			btn_check.setBackgroundResource(R.drawable.fenreren_fc_btn_infoagree_check_n);

		}
	}
	
	public void goPopupFreeCharge() {
		loadingDialog = ProgressDialog.show(this, null, "Loading...", true, true);
		loadingDialog.setOnCancelListener(
				new DialogInterface.OnCancelListener() {		
					public void onCancel(DialogInterface dialog) {
						loadingDialog.dismiss();
					}
				});
		
		// RESULT_OK is set before finish() so the caller receives it. doWork only posts to the
		// handler, so init runs after this method returns and after finish() has been requested.
		setResult(RESULT_OK);
		data.fileInput("infoAgree.txt", "Y");
		doWork();
		finish();
	}
	
	private void doWork() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				mhandler.post(new Runnable() {
					public void run() {
						// The switch maps init's codes to outcomes: 0 opens PopupFreeCharge, 1
						// reports a server connection problem, 2 asks for a Google account, 3 says
						// the device is on a 3G network, 99 asks to turn off airplane mode, and
						// any other value shows a generic toast.
						result = fc.init();
						
						switch(result) {
							case 0:
								Intent intent = new Intent(PopupInfoAgree.this, PopupFreeCharge.class);
								startActivity(intent);
								break;
							case 1:
								Toast.makeText(PopupInfoAgree.this, "서버와의 연결이 원활하지 않습니다.\n잠시 후 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
								break;
							case 2:
								Toast.makeText(PopupInfoAgree.this, "구글 계정을 등록해주세요.", Toast.LENGTH_LONG).show();
								break;
							case 3:
								Toast.makeText(PopupInfoAgree.this, "3G망에 접속하였습니다.", Toast.LENGTH_LONG).show();
								break;
							case 99:
								Toast.makeText(PopupInfoAgree.this, "비행기 모드를 해지해주세요.", Toast.LENGTH_LONG).show();
								break;
							default:
								Toast.makeText(PopupInfoAgree.this, "???", Toast.LENGTH_LONG).show();
								break;
						}
						
						// The loading dialog is dismissed after every outcome, including the
						// success case that starts PopupFreeCharge.
						loadingDialog.dismiss();
					}
				});
			}
		});
		t.start();
	}
}
