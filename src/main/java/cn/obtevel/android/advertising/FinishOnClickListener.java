/*
 * Dialog button handler that finishes the given activity when pressed.
 */
package cn.obtevel.android.advertising;

import android.content.DialogInterface;

final class FinishOnClickListener implements DialogInterface.OnClickListener {
    private UMOBActivity activity;

    FinishOnClickListener(UMOBActivity activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
