/*
 * Handles a tap on the retry area. It marks the ad view as loading and requesting, hides the
 * placeholder views, tells the controller the view is not shown, and opens the current ad's link
 * when it has one.
 */
package cn.obtevel.android.advertising;

import android.view.View;

final class RetryClickListener implements View.OnClickListener {
    private UMOBAdView adView;

    RetryClickListener(UMOBAdView adView) {
        this.adView = adView;
    }

    public final void onClick(View v) {
        UMOBAdView.setLoadingState(adView, true);

        adView.retrying = false;
        adView.placeholderLayout.setVisibility(View.GONE);
        adView.placeholderView.setVisibility(View.GONE);
        UMOBAdView.getController(adView).setViewShown(false);
        UMOBAdView.setRequesting(adView, true);

        // A null link skips opening, but the state changes above have already been made.
        if (adView.currentAd.getAdLink() != null)
            adView.currentAd.getAdLink().open();
    }
}
