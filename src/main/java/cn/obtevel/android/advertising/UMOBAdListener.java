package cn.obtevel.android.advertising;

/**
 * Told of the ad view's events, on the UI thread.
 */
public interface UMOBAdListener {
    void onADClick(UMOBAdView ad);

    void onFailedToReceiveFreshAd(UMOBAdView ad);

    void onReceivedAd(UMOBAdView ad);
}
