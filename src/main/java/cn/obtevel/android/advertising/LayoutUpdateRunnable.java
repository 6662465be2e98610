/*
 * Resizes the ad view's placeholder layout to the given width and height and gives it a new
 * background built for those dimensions.
 */
package cn.obtevel.android.advertising;

import android.graphics.drawable.Drawable;
import android.widget.RelativeLayout;

final class LayoutUpdateRunnable implements Runnable {
    private UMOBAdView adView;
    private final int width;
    private final int height;

    LayoutUpdateRunnable(UMOBAdView adView, int width, int height) {
        this.adView = adView;
        this.width = width;
        this.height = height;
    }

    public final void run() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);

        adView.placeholderLayout.setLayoutParams(params);
        // The background is built from the same width and height passed to the layout params. A
        // size change therefore also produces a matching background.
        Drawable background = UMOBAdView.createBackground(adView, width, height);
        adView.placeholderLayout.setBackgroundDrawable(background);
    }
}
