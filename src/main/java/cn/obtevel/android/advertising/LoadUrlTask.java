package cn.obtevel.android.advertising;

/**
 *  在主线程中执行的HTML资源加载任务
 */
final class LoadUrlTask implements Runnable {

    /**
     * HTML资源加载控制类
     */
    WebViewLoader owner = null;

    /**
     * 用于加载Web资源
     */
    private final AdWebView webView;

    /**
     * 已请求的HTML资源地址
     */
    private final String url;

    /**
     * 构造函数
     * @param loader HTML资源加载控制类
     * @param webView Web浏览器
     * @param resourceUrl HTML资源地址
     */
    LoadUrlTask(WebViewLoader loader, AdWebView webView, String resourceUrl) {
        this.owner = loader;
        this.webView = webView;
        this.url = resourceUrl;
    }

    /**
     * 加载HTML资源
     */
    @Override
    public final void run() {
        //为WebView设置一个LoadWebViewClient进行回调处理
        webView.setWebViewClient(new LoadWebViewClient(this));
        // The client is set before loading so no callback is missed. The watcher starts here, so
        // the 10-second limit counts from just before loadUrl.
        new TimeoutWatcher(owner).start();
        // 用于加载Web资源
        webView.loadUrl(url);
    }
}
