package com.privira.wrapper.activity;

import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

public class BaseActivity extends FragmentActivity {
    private static final String TAG = "BaseActivity";

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        super.onKeyLongPress(keyCode, event);
        // Only the long press of volume down is reported as handled.
        return keyCode == KeyEvent.KEYCODE_VOLUME_DOWN;
    }
}
