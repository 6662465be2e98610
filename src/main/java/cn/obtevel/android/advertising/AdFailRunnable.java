/*
 * Reports a failed ad fetch by calling the view's listener onFailedToReceiveFreshAd with that
 * view. A null view is skipped, and any exception is only logged.
 */
package cn.obtevel.android.advertising;

import android.util.Log;

final class AdFailRunnable implements Runnable {
    private UMOBAdView adViewRef;

    AdFailRunnable(UMOBAdView adView) {
        adViewRef = adView;
    }

    public final void run() {
        if (adViewRef != null) {
            try {
                adViewRef.getAdListener().onFailedToReceiveFreshAd(adViewRef);
            } catch (Exception e) {
                Log.e("UMOBSDK", "广告读取失败回调时出现未知错误");
                e.printStackTrace();
            }
        }
    }
}
