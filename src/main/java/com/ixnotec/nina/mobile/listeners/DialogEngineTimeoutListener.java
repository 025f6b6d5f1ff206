package com.ixnotec.nina.mobile.listeners;

/**
 * Receives a warning before the dialog engine ends an idle dialog.
 */
public interface DialogEngineTimeoutListener {
    void onDialogEngineTimeoutApproaching(DialogEngineTimeout timeout);
}
