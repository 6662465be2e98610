package start;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the web view's page engine, which Robolectric does not have: loadUrl fetches the
 * page over HTTP on a thread of its own, then tells the web view's client on the UI thread, as the
 * engine does: an error when no server answered, then the page finished. Nothing is rendered.
 */
@Implements(WebView.class)
public class PageLoader extends ShadowWebView {
    @RealObject
    private WebView webView;

    @Implementation
    @Override
    protected void loadUrl(final String url) {
        super.loadUrl(url);
        new Thread() {
            @Override
            public void run() {
                boolean answered;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.getResponseCode();
                    connection.disconnect();
                    answered = true;
                } catch (Exception e) {
                    answered = false;
                }
                final boolean failed = !answered;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        WebViewClient client = getWebViewClient();
                        if (client == null || !url.equals(getLastLoadedUrl())) {
                            return;
                        }
                        client.onPageStarted(webView, url, null);
                        if (failed) {
                            client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "no answer", url);
                        }
                        client.onPageFinished(webView, url);
                    }
                });
            }
        }.start();
    }
}
