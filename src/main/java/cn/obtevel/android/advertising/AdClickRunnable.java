/*
 * Reports an ad click by calling the view's listener onADClick with that view. A null view is
 * skipped, and any exception, including a missing listener, is only logged.
 */
package cn.obtevel.android.advertising;

import android.util.Log;

/**
 * 回调广告点击
 *
 */
final class AdClickRunnable implements Runnable {
    private UMOBAdView adViewRef;

    AdClickRunnable(UMOBAdView adView) {
        adViewRef = adView;
    }

    public final void run() {
        if (adViewRef != null) {
            try {
                adViewRef.getAdListener().onADClick(adViewRef);
            } catch (Exception e) {
                Log.e("UMOBSDK", "广告点击回调时出现未知错误");
                e.printStackTrace();
            }
        }
    }
}
