/*
 * Periodic refresh task. Unless it has been stopped or has no view, it zeroes the view's refresh
 * time and asks the controller to refresh if it is ready. Exceptions are logged and never
 * propagate.
 */
package cn.obtevel.android.advertising;

import android.util.Log;

import cn.obtevel.android.ad.net.NetUtils;

final class RefreshRunnable implements Runnable {
    private UMOBAdView adViewRef;
    /**
     * Checked once, at the start of run. Setting it later does not stop a refresh already in
     * progress.
     */
    boolean isStop;

    RefreshRunnable(UMOBAdView adView) {
        adViewRef = adView;
    }

    public final void run() {
        try {
            NetUtils.logVerbose(this, "广告刷新线程启动......");
            if (isStop || null == adViewRef) {
                return;
            }

            NetUtils.logDebug(this, "到达广告刷新时间，开始刷新广广告" + AdConfig.getInstance().getRequestInterval() + " seconds).");
            // The refresh time is zeroed before the controller is asked to refresh, so
            // refreshIfReady sees the reset value.
            UMOBAdView.setRefreshTime(adViewRef, 0L);
            UMOBAdView.getController(adViewRef).refreshIfReady();
        } catch (Exception e) {
            Log.e("UMOBSDK", "exception caught in RefreshThread.run()!");
            e.printStackTrace();
        }
    }
}
