/*
 * Thread started with each page load that checks the loader's page-loaded flag once a second, for
 * up to ten seconds. If the page is still unloaded and no error was recorded, it marks an error
 * and reports it through WebViewLoader's first-wins callback. It then posts a StopLoadingTask to
 * the UI thread.
 */
package cn.obtevel.android.advertising;

import android.app.Activity;

/**
 * WebView加载超时监控
 */
final class TimeoutWatcher extends Thread {
    WebViewLoader owner = null;
    /**
     * 已等待的秒数
     */
    private int waitedSeconds = 0;

    TimeoutWatcher(WebViewLoader loader) {
        this.owner = loader;
    }

    @Override
    public final void run() {
        // 最多等待10秒
        while (this.waitedSeconds < 10 && !WebViewLoader.isPageLoaded(owner)) {
            try {
                // 每次休眠1秒
                Thread.sleep(1000L);
                // An interrupted sleep skips this increment, so interruptions lengthen the total
                // wait.
                this.waitedSeconds += 1;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if ((waitedSeconds == 10) && !WebViewLoader.isPageLoaded(owner)
                && !WebViewLoader.hasError(owner)) {
            // 设置视图异常
            WebViewLoader.setError(owner, true);
            WebViewLoader.callbackError(owner);
            // 在主线程中停止加载
            ((Activity) WebViewLoader.getContext(owner))
                    .runOnUiThread(new StopLoadingTask(this));
        }
    }
}
