/*
 * Shows a voucher-unavailable alert over its layout; the dialog's OK button is the only way out,
 * and it finishes the activity.
 */
package com.privira.wrapper.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import au.com.bralenor.olo.android.app.R;

public class VoucherUnavailableActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voucher_unavailable_layout);
		showAlert();
	}

	public void showAlert() {
		try {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

			// Setting Dialog Message
			alertDialog.setMessage(getString(R.string.voucher_unavailable_message_eu));
			// Not cancelable, so the back key and taps outside leave the dialog open.
			alertDialog.setCancelable(false);
			// Setting OK Button
			alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			// Showing Alert Message
			alertDialog.show();
		} catch (Exception e) {
			// errors while showing the dialog are ignored
		}

	}
}
