/*
 * Shows the network failure layout with a modal error alert. Tapping OK closes the activity.
 */
package com.privira.wrapper.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import au.com.bralenor.olo.android.app.R;

public class NetworkFailureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.network_failure_layout);
        // The alert is shown as soon as the layout is set.
        showAlert();
    }

    public void showAlert() {
        try {
            // Because the dialog cannot be cancelled, back presses and outside taps do not close
            // it; only OK finishes the activity. Any exception while building or showing the
            // dialog is dropped.
            new AlertDialog.Builder(this).setMessage(R.string.network_Error_Message_dialog).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    NetworkFailureActivity.this.finish();
                }
            }).show();
        } catch (Exception e) {
        }
    }
}
