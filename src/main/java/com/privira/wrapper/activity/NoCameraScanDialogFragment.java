/*
 * Builds a one-button alert whose text and button label come from the fragment's arguments.
 */
package com.privira.wrapper.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class NoCameraScanDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments must be set with "message" and "ok" keys. Without arguments, getArguments
        // returns null and this line throws.
        String message = getArguments().getString("message");
        String okLabel = getArguments().getString("ok");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The empty listener is enough, because the alert dialog dismisses itself after a button
        // click.
        builder.setMessage(message).setCancelable(false).setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        return builder.create();
    }
}
