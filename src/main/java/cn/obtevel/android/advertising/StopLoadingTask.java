/*
 * Runnable that TimeoutWatcher posts to the UI thread to stop the loader's WebView from loading
 * further.
 */
package cn.obtevel.android.advertising;

/**
 * 线程处理，停止Web浏览器继续加载
 */
final class StopLoadingTask implements Runnable {

    private TimeoutWatcher owner = null;

    StopLoadingTask(TimeoutWatcher timeoutWatcher) {

        owner = timeoutWatcher;
    }

    @Override
    public final void run() {
        // 获取广告资源加载控制类当前的Web浏览器
        WebViewLoader.getWebView(owner.owner).stopLoading();
    }
}
