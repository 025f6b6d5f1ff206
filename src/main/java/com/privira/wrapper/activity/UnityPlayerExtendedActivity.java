/*
 * Hosts the Unity player and adds a timeout on return from the background. onStop writes the
 * current time to shared preferences, and onRestart reads it back in checkForTimeOutOption. After
 * 30 or more minutes away, a CANCELED envelope goes out through NativeBridge and the player closes
 * with RESULT_OK. The back key is swallowed, and onMessage only logs.
 */
package com.privira.wrapper.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import au.com.bralenor.PizzaChef.UnityPlayerActivity;
import au.com.bralenor.olo.android.app.util.SharedPrefUtil;

import com.privira.wrapper.utility.NativeBridge;
import com.privira.wrapper.utility.UnityMessageListener;
import com.unity3d.player.UnityPlayer;

import java.util.Date;

/**
 * Unity player activity with a 30-minute background timeout. onStop stores a timestamp and
 * onRestart, the return from the background, compares against it.
 */
public class UnityPlayerExtendedActivity extends UnityPlayerActivity implements UnityMessageListener{
    private void Logging(String methodname, String msg){}

    private void ShowToastMessage(String message) {}


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logging("onCreate","");
    }

    @Override
    public void onMessage(String message) {
        Logging("onMessage",message);
    }

    /**
     * Posts the finish to the UI thread of UnityPlayer.currentActivity, so this can be called from
     * a thread other than the UI thread.
     */
    private void QuitUnityActivity() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logging("QuitUnityActivity","Unity Activity Exited!");
                UnityPlayer.currentActivity.finish();
            }
        });
    }
    private void checkForTimeOutOption(){
        Long timeSavedInSharedPref = SharedPrefUtil.getBackgroundTimeFromSharedPref(UnityPlayerExtendedActivity.this);
        Long currentTimeMillis = new Date().getTime();
        // Integer division truncates to whole minutes: 1,799,999 ms away gives 29 and no timeout,
        // while 1,800,000 ms gives 30 and closes the player.
        Long diffInMin = (currentTimeMillis-timeSavedInSharedPref)/60000;
        Logging("checkForTimeOutOption","diffInMin: "+diffInMin);
        if (diffInMin >= 30) {
            // Uses the contentType/content envelope that PizzaChefARActivity parses; the CANCELED
            // type matches the cancel branch there.
            String message = "{\"contentType\":\"CANCELED\",\"content\":\"User caneled pizza chef\"}";
            NativeBridge.NativeSendMessage(message);
            // finish() is also called directly below, so the activity ends even before the posted
            // finish runs.
            QuitUnityActivity();
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Not calling super keeps the back key from finishing the player.
     */
    @Override
    public void onBackPressed() {
        // do nothing or custom actions
    }
    // Override
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logging("onNewIntent","");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logging("onStop","");
        // The time is overwritten on every stop, so the timeout counts from the latest time the
        // activity left the screen.
        SharedPrefUtil.saveBackgroundTimeInToSharedPref(this, new Date().getTime());
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logging("onResume","");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logging("onStart","");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Logging("onRestart","checkForTimeOutOption");
        checkForTimeOutOption();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logging("onPause","");
    }
    @Override
    protected void onSaveInstanceState(Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);
        Logging("onSaveInstanceState","");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Logging("onRestoreInstanceState","");
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        Logging("onKeyDown","");
        return super.onKeyDown(keyCode, msg);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ShowToastMessage("onActivityResult requestCode: "+requestCode+" resultCode: "+resultCode);
        Logging("onActivityResult","requestCode: "+requestCode+" resultCode: "+resultCode);
    }
    public static final String[] myArray = { "PRODUCT_DETAILS", "ERROR", "CANCELED"  };
    public static final int AR_REQUEST_CODE = 1300;
    public static final String PRODUCT_DETAILS = "productDetails";
    private static final String TAG = UnityPlayerExtendedActivity.class.getSimpleName();
    /**
     * Shows a titled error dialog whose ok button only closes it.
     */
    private void AlertMessage(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayerExtendedActivity.this);
        builder.setTitle("Error");
        builder.setMessage(message);
        builder.setPositiveButton("ok", null);
        builder.show();
    }
}
