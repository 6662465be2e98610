package cn.obtevel.android.advertising;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.obtevel.android.ad.net.NetUtils;

/**
 * 广告Webpage加载状态回调
 */
final class LoadWebViewClient extends WebViewClient {

    /**
     * The loader's state is reached through the task's owner field, as owner.owner.
     */
    private LoadUrlTask owner = null;

    /**
     * 构造函数
     *
     * @param loadUrlTask 所属的加载任务
     */
    LoadWebViewClient(LoadUrlTask loadUrlTask) {

        owner = loadUrlTask;
    }

    /**
     * WebPage页面加载完成
     *
     * @param webView 加载的WebView
     * @param url 加载的页面地址
     */
    @Override
    public final void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        // WebView can still report a finished page after an error. A recorded error therefore
        // takes the error path, and the finished flag keeps the error from being reported twice.
        if (WebViewLoader.hasError(owner.owner)) {
            WebViewLoader.callbackError(owner.owner);
        } else {
            // pageLoaded is set before the success callback, which ends the timeout watcher's
            // polling.
            WebViewLoader.setPageLoaded(owner.owner, true);
            WebViewLoader.callbackSuccess(owner.owner);
        }
    }

    /**
     * WebPage页面开始加载
     *
     * @param webView 加载的WebView
     * @param url 加载的页面地址
     * @param bitmap 页面图标
     */
    @Override
    public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        super.onPageStarted(webView, url, bitmap);
        NetUtils.logVerbose(owner.owner, "onPageStarted");
    }

    /**
     * WebPage加载异常
     *
     * @param webView 加载的WebView
     * @param errorCode 错误码
     * @param description 描述
     * @param failingUrl 加载的页面地址
     */
    @Override
    public final void onReceivedError(WebView webView, int errorCode,
                                      String description, String failingUrl) {
        super.onReceivedError(webView, errorCode, description, failingUrl);
        // The error flag also stops the timeout watcher from reporting this failure again.
        WebViewLoader.setError(owner.owner, true);
        WebViewLoader.callbackError(owner.owner);
    }
}
