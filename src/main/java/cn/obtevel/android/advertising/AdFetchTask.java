/*
 * A Runnable for AdController's fetch path that hands the controller and the fetched AdInfo to a
 * new AdResourceLoader.
 */
package cn.obtevel.android.advertising;

final class AdFetchTask implements Runnable {
    private final AdInfo adInfo;
    private AdController controller;

    AdFetchTask(AdController adController, AdInfo adInfo) {
        this.controller = adController;
        this.adInfo = adInfo;
    }

    @Override
    public final void run() {
        new AdResourceLoader().start(this.controller, this.adInfo);
    }
}
