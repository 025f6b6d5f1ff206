/*
 * Shows one voucher for a store. The voucher code, store number and service method come from the
 * intent extras. A background task posts them to the voucher view URL saved in shared preferences
 * and builds a Voucher from the reply. The voucher HTML and its disclaimer go into one container
 * as two WebViewFragments. JavaScript commands from those pages come back through executeCommand
 * to claim the voucher or flip between the two pages, and a failed fetch opens
 * VoucherUnavailableActivity and closes this one.
 */
package com.privira.wrapper.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;

import au.com.bralenor.olo.android.app.Configuration;
import au.com.bralenor.olo.android.app.R;
import au.com.bralenor.olo.android.app.model.GetVoucherRequest;
import au.com.bralenor.olo.android.app.model.Voucher;
import au.com.bralenor.olo.android.app.util.SharedPrefUtil;

import com.privira.wrapper.analytics.AnalyticsHelper;
import com.privira.wrapper.utility.DeviceUtil;
import com.privira.wrapper.utility.InternetUtil;
import com.privira.wrapper.webInterface.JavaScriptInterface;

public class VoucherActivity extends BaseActivity implements JavaScriptInterface.JavaScriptAction {

    public static final String VOUCHER_FRAGMENT = "VoucherPagerFragment";
    public static final String DISCLAIMER_FRAGMENT = "BackFragment";

    private String voucherCode;
    private String storeNo;
    private String serviceMethod;
    private Voucher voucher;
    private GetVouchersTask vouchersTask;
    private ProgressDialog progress;

    private static final String TAG = VoucherActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voucher);
        initActivity();
        AnalyticsHelper.send(getApplicationContext(), "VoucherDetails", voucherCode);
    }

    private void initActivity() {
        Bundle bundle = getIntent().getExtras();
        // The extras bundle is required, but individual keys may still be missing and are then
        // null.
        if (bundle == null) throw new IllegalArgumentException("Bundle cannot be null.");
        voucherCode = bundle.getString("VoucherCode");
        storeNo = bundle.getString("StoreNumber");
        serviceMethod = bundle.getString("ServiceMethod");
        // voucher is still null on every onCreate, because nothing restores it. A fetch is
        // started unless the pages that show it were restored with the activity.
        if (voucher == null) {
            if (getSupportFragmentManager().findFragmentByTag(VOUCHER_FRAGMENT) == null) {
                getVouchersForStore();
            }
        } else {
            displayVoucher(voucher);
        }
    }

    private void getVouchersForStore() {
        String voucherViewUrl = SharedPrefUtil.getStringFromSharedPref(VoucherActivity.this,
                SharedPrefUtil.VOUCHER_VIEW_URL);
        // With no URL saved there is no fetch, no progress dialog and no fragment, so the screen
        // stays empty.
        if (TextUtils.isEmpty(voucherViewUrl)) {
            return;
        }
        // Cancels a fetch that is still pending, so only the newest one can store its result.
        if (vouchersTask != null && vouchersTask.getStatus() != AsyncTask.Status.FINISHED) {
            vouchersTask.cancel(true);
        }
        vouchersTask = new GetVouchersTask();
        vouchersTask.execute(voucherViewUrl);
    }

    class GetVouchersTask extends AsyncTask<String, Void, Voucher> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is held in the activity field so that onPostExecute and onDestroy can
            // dismiss it.
            progress = ProgressDialog.show(VoucherActivity.this, "", getString(R.string.loading_msg) + "...", true);
        }

        @Override
        protected Voucher doInBackground(String... params) { //params[0] is voucher view url
            // Plain concatenation, so the saved URL must end with its own separator: a base ending
            // in '/' yields '<base>voucher'.
            String url = params[0] + "voucher";
            GetVoucherRequest request = new GetVoucherRequest(Configuration.CURRENT_COUNTRY, storeNo, DeviceUtil.getDeviceId(VoucherActivity.this), voucherCode, serviceMethod);
            Voucher voucher = null;
            try {
                String content = InternetUtil.sendHttpPostRequest(url, request.asJsonObject().toString());
                voucher = Voucher.buildVoucher(content);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return voucher;
        }

        @Override
        protected void onPostExecute(Voucher result) {
            super.onPostExecute(result);
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            // The result is written to the activity field before displayVoucher, because
            // addDisclaimerFragment reads that field rather than the argument.
            voucher = result;
            if (voucher == null) {
                // A null result replaces this screen with the unavailable screen instead of
                // showing an empty one.
                startActivity(new Intent(VoucherActivity.this, VoucherUnavailableActivity.class));
                finish();
                return;
            }
            displayVoucher(voucher);
        }
    }

    public void displayVoucher(Voucher voucher) {

        if (voucher == null) {
            Log.e(TAG, "voucherCode not found" + voucherCode);
        } else {
            // The disclaimer is added before the voucher in the same container, so the voucher is
            // drawn on top. The disclaimer starts hidden.
            addDisclaimerFragment();
            try {
                WebViewFragment fragment = WebViewFragment.getInstance(voucher.getContent(), true);
                // commitAllowingStateLoss lets the commit run even after the activity's state was
                // saved, for example when the fetch ends while the activity is in the background.
                // Such a change can be lost if the activity is later restored.
                getSupportFragmentManager().beginTransaction().add(R.id.voucher_container, fragment, VOUCHER_FRAGMENT).commitAllowingStateLoss();
            } catch (Exception e) {
                Log.e(TAG, "Exception in displayVoucher: " + e.getMessage());
            }
        }

    }

    private void addDisclaimerFragment() {

        try {
            if (voucher != null) {
                WebViewFragment disclaimerFragment = WebViewFragment.getInstance(voucher.getDisclaimer(), true);
                getSupportFragmentManager().beginTransaction().add(R.id.voucher_container, disclaimerFragment, DISCLAIMER_FRAGMENT).hide(disclaimerFragment).commitAllowingStateLoss();
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in addDisclaimerFragment: " + e.getMessage());
        }
    }

    /**
     * Called through WebViewFragment's JavaScript bridge with the command names that the pages
     * send.
     */
    @Override
        public void executeCommand(String command, String data) {
        if (command.equals("ui.voucher.claim")) {
            AnalyticsHelper.send(getApplicationContext(), "OrderNow", voucherCode);
            Intent intent = new Intent(VoucherActivity.this,HomeScreen.class);
            intent.putExtra("voucher_code",voucherCode);
            // CLEAR_TOP brings an existing HomeScreen forward and removes the activities above it,
            // including this one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else if (command.equals("ui.voucher.flip")) {
            try {
            	FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            	Fragment disclaimerFragment = getSupportFragmentManager().findFragmentByTag(DISCLAIMER_FRAGMENT);
            	Fragment voucherFragment = getSupportFragmentManager().findFragmentByTag(VOUCHER_FRAGMENT);

            	// The disclaimer starts hidden, so the first flip shows it and hides the voucher.
            	// After that, each flip swaps which one is shown.
            	if (disclaimerFragment != null && disclaimerFragment.isHidden()) {
            	    transaction.show(disclaimerFragment);
            	    transaction.hide(voucherFragment);
            	} else if (voucherFragment != null) {
            	    transaction.hide(disclaimerFragment);
            	    transaction.show(voucherFragment);
            	}
            	// A plain commit throws IllegalStateException after the state is saved; the catch
            	// below logs it.
            	transaction.commit();
            } catch (Exception e) {
                Log.e(TAG, "Exception in VoucherActivity.executeCommand: " + e.getMessage());
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a pending fetch so its callbacks do not touch a destroyed activity. A cancelled
        // fetch skips onPostExecute, so its progress dialog is dismissed here.
        if (vouchersTask != null && vouchersTask.getStatus() != AsyncTask.Status.FINISHED) {
            vouchersTask.cancel(true);
        }
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }

}
