/*
 * Dialog button listener that finishes the activity it was built with when clicked;
 * NetUtils.showAlert attaches it to its alert's only button.
 */
package cn.obtevel.android.ad.net;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

final class FinishActivityListener implements DialogInterface.OnClickListener {
    /**
     * Must be an Activity, since onClick casts it.
     */
    private final Context context;

    FinishActivityListener(Context context) {
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialog,
                              int which) {
        ((Activity) this.context).finish();
    }
}
