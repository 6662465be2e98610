package cn.obtevel.android.advertising;

/**
 * Builds the view of a loaded ad and has it shown: at once when the ad view shows nothing yet,
 * otherwise through a switch animation.
 */
final class AdRenderer {
    void render(AdController controller, AdInfo adInfo) {
        UMOBAdView adView = controller.getAdView();
        AdContentView content = new AdContentView(adView, adInfo.getResponse());
        adView.handler.post(new AdShowRunnable(adView, content, 0, !adView.adShown));
    }
}
