/*
 * Stand-in for Google Pay's AutoResolveHelper: when a task needs the user, opens its screen (the
 * stand-in payment sheet) for result; the answer comes back to the activity's onActivityResult
 * (the Play services app is not on this machine; see README "Stand-ins").
 */
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class AutoResolveHelper {
    public static final int RESULT_ERROR = 1;
    static final String EXTRA_STATUS = "com.google.android.gms.wallet.AutoResolveHelper.status";

    /** A task failure that the user can resolve in the screen the intent opens. */
    static final class ResolutionRequired extends Exception {
        final Intent resolution;

        ResolutionRequired(Intent resolution) {
            super("payment sheet required");
            this.resolution = resolution;
        }
    }

    public static <T> void resolveTask(Task<T> task, final Activity activity, final int requestCode) {
        task.addOnCompleteListener(activity, new OnCompleteListener<T>() {
            @Override
            public void onComplete(Task<T> done) {
                Exception e = done.getException();
                if (e instanceof ResolutionRequired) {
                    activity.startActivityForResult(((ResolutionRequired) e).resolution, requestCode);
                } else {
                    // nothing for the user to do: the sheet ends at once with the error
                    activity.startActivityForResult(PaymentSheetActivity.errorIntent(activity,
                            WalletConstants.ERROR_CODE_DEVELOPER_ERROR), requestCode);
                }
            }
        });
    }

    /** The status of a RESULT_ERROR, or null when the intent has none. */
    public static Status getStatusFromIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_STATUS)) {
            return null;
        }
        return new Status(data.getIntExtra(EXTRA_STATUS, 0));
    }
}
