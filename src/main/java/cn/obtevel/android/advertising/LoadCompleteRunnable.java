/*
 * Posted by LoadWaitRunnable when its wait reaches the limit; it asks the ad view's controller to
 * reset the view.
 */
package cn.obtevel.android.advertising;

final class LoadCompleteRunnable implements Runnable {
    private LoadWaitRunnable waitTask;

    LoadCompleteRunnable(LoadWaitRunnable waitTask) {
        this.waitTask = waitTask;
    }

    public final void run() {
        UMOBAdView.getController(waitTask.adView).resetView();
    }
}
