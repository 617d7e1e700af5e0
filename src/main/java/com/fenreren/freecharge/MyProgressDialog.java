/*
 * Builds and shows a dialog in the fenreren_fc_NewDialog style whose only content is a
 * ProgressBar; show() does all the setup and returns the dialog already on screen, so a caller
 * keeps it only to dismiss it later.
 */
package com.fenreren.freecharge;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup.LayoutParams;
import android.widget.ProgressBar;

import com.fenreren.rasa.R;

/**
 * Progress dialog in the fenreren_fc_NewDialog style: a spinning bar on a transparent window.
 */
public class MyProgressDialog extends Dialog {

	public MyProgressDialog(Context context) {
		super(context, R.style.fenreren_fc_NewDialog);
	}

	public static MyProgressDialog show(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		MyProgressDialog dialog = new MyProgressDialog(context);
		dialog.setTitle(title);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		ProgressBar bar = new ProgressBar(context);
		bar.setIndeterminate(indeterminate);
		// The bar is added at its own wrap-content size rather than stretched to fill the dialog
		// window.
		dialog.addContentView(bar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		dialog.show();
		return dialog;
	}
}
