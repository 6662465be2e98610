/*
 * Polls until the ad view reports loaded or 50 checks 100 ms apart, about five seconds, have
 * passed. On timeout it posts LoadCompleteRunnable to the view's handler. In every case it then
 * clears the loading flag and resets the wait counter to 0.
 */
package cn.obtevel.android.advertising;

import cn.obtevel.android.ad.net.NetUtils;

final class LoadWaitRunnable implements Runnable {
    final UMOBAdView adView;

    LoadWaitRunnable(UMOBAdView adView) {
        this.adView = adView;
    }

    public final void run() {
        while (!UMOBAdView.isLoaded(adView) && UMOBAdView.getWaitCount(adView) < 50) {
            try {
                Thread.sleep(100);
                // If sleep is interrupted, the increment is skipped, so that pass does not count
                // toward the 50 limit.
                UMOBAdView.incrementWaitCount(adView);
            } catch (InterruptedException e) {
                NetUtils.printStackTrace(e);
            }
        }

        // A count of exactly 50 means the limit ended the loop. If loading finished on the same
        // check, the reset is still posted.
        if (UMOBAdView.getWaitCount(adView) == 50) {
            adView.handler.post(new LoadCompleteRunnable(this));
        }
        UMOBAdView.setLoadingState(adView, false);
        UMOBAdView.setWaitCount(adView, 0);
    }
}
