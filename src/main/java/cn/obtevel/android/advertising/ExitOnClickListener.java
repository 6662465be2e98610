/*
 * Dialog button handler that stops and releases the activity's ad session, if one is registered,
 * and then finishes the activity.
 */
package cn.obtevel.android.advertising;

import android.content.DialogInterface;

import cn.obtevel.android.session.AdSession;

final class ExitOnClickListener implements DialogInterface.OnClickListener {
    private UMOBActivity activity;

    ExitOnClickListener(UMOBActivity activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        // 关闭会话
        AdSession session = (AdSession) AdSession.sessions.get(UMOBActivity.getSessionKey(activity));
        if (session != null) {
            session.stop();
            session.release();
        }

        activity.finish();
    }

}
