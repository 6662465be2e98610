/*
 * Shows the ad view when the controller is not paused and sets it to GONE when paused. A null view
 * is skipped.
 */
package cn.obtevel.android.advertising;

import android.view.View;

public final class VisibilityRunnable implements Runnable {
    private UMOBAdView adViewRef;

    protected VisibilityRunnable(UMOBAdView adView) {
        adViewRef = adView;
    }

    public final void run() {
        if (adViewRef != null) {
            if (UMOBAdView.getController(adViewRef).isPaused())
                adViewRef.setVisibility(View.GONE);
            else
                adViewRef.setVisibility(View.VISIBLE);
        }
    }
}
