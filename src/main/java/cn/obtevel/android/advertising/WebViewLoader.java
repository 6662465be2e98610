package cn.obtevel.android.advertising;

import android.app.Activity;
import android.content.Context;

import cn.obtevel.android.ad.net.NetUtils;

/**
 * HTML广告资源加载处理控制类
 */
final class WebViewLoader {

    /**
     * HTML广告资源加载控制类
     */
    private AdResourceLoader owner = null;

    /**
     * Web页面浏览加载
     */
    private AdWebView webView = null;

    /**
     * 上下文环境对象
     */
    private Context context = null;

    /**
     * 已请求的HTML资源地址
     */
    private String url = null;

    /**
     * WebView加载异常
     */
    private boolean errorOccurred = false;

    /**
     * WebView加载完成
     */
    private boolean pageLoaded = false;

    /**
     * Web资源已加载或异常标志。
     * <p>
     * 如果WebView页面加载完成,则同步信息到主线程 如果WebView发生error,则同步信息到主线程<br>
     * 如果WebView资源加载超时，则停止加载资源，同步信息到主线程<br>
     * 以上三个回调处理，只要一个成立，则另外两个回调不再同步信息到主线程
     */
    private boolean finished = false;

    /**
     * 构造函数
     *
     * @param adResourceLoader 广告资源加载控制对象
     * @param context          上下文对象
     */
    WebViewLoader(AdResourceLoader adResourceLoader, Context context) {
        this.owner = adResourceLoader;
        // context must be an Activity. loadUrl and the timeout watcher cast it to post work to the
        // UI thread.
        this.context = context;
    }

    /**
     * 触发资源加载处理
     *
     * @param webView         Web浏览器
     * @param resourceUrl HTML资源地址
     */
    protected final void loadUrl(AdWebView webView, String resourceUrl) {
        // 已配置的Webview
        this.webView = webView;
        // HTML资源地址
        this.url = resourceUrl;
        // 在主线程中进行资源加载等处理
        ((Activity) context).runOnUiThread(new LoadUrlTask(this, webView,
                resourceUrl));
    }

    /**
     * HTML同步加载完成，传递结果到AdWebView资源加载控制类
     */
    static synchronized void callbackSuccess(WebViewLoader loader) {
        // finished lets only the first of success, error or timeout reach the owner. Later calls
        // do nothing; the lock keeps the page and the timeout watcher from both getting past it.
        if (!loader.finished) {
            loader.finished = true;
            NetUtils.logVerbose(loader, "callback success");
            loader.owner.onWebViewLoaded(loader.webView);
        }
    }

    /**
     * HTML同步加载错误，传递结果到AdWebView资源加载控制类
     */
    static synchronized void callbackError(WebViewLoader loader) {
        if (!loader.finished) {
            loader.finished = true;
            NetUtils.logVerbose(loader, "callback error");
            // An error cancels the whole ad request through the owner.
            loader.owner.abort();
        }
    }

    /**
     * 设置WebView Page页面已加载完成标志为true
     */
    static boolean setPageLoaded(WebViewLoader loader, boolean loaded) {
        // The argument is ignored. The flag is always set to true, and true is returned.
        loader.pageLoaded = true;
        return true;
    }

    /**
     * 设置WebView加载异常标志为true
     */
    static boolean setError(WebViewLoader loader, boolean error) {
        // The argument is ignored. The flag is always set to true, and true is returned.
        loader.errorOccurred = true;
        return true;
    }

    /**
     * WebView加载已完成
     */
    static boolean isPageLoaded(WebViewLoader loader) {
        return loader.pageLoaded;
    }

    /**
     * WebView加载异常
     */
    static boolean hasError(WebViewLoader loader) {
        return loader.errorOccurred;
    }

    /**
     * 获取加载资源的WebView
     */
    static AdWebView getWebView(WebViewLoader loader) {
        return loader.webView;
    }

    /**
     * 获取当前的上下文环境
     */
    static Context getContext(WebViewLoader loader) {
        return loader.context;
    }
}
