package cn.obtevel.android.session;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import cn.obtevel.android.advertising.UMOBActivity;

import java.util.Hashtable;

/**
 * An ad's landing page: open() shows it in UMOBActivity, which finds the session in sessions under
 * the key it is started with.
 */
public class AdSession {
    public static final String KEY = "cn.obtevel.android.session.KEY";
    public static final Hashtable sessions = new Hashtable();
    private static int sessionCount = 0;

    private final Context context;
    private final String url;
    private final String key;
    private WebView page = null;

    public AdSession(Context context, String url) {
        this.context = context;
        this.url = url;
        synchronized (AdSession.class) {
            this.key = "session" + (++sessionCount);
        }
    }

    public void open() {
        sessions.put(key, this);
        Intent intent = new Intent(context, UMOBActivity.class);
        intent.putExtra(KEY, key);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The page's view, loading the link, for the activity that shows it.
     */
    public WebView createPage(Activity activity) {
        page = new WebView(activity);
        page.loadUrl(url);
        return page;
    }

    /**
     * Stops the page loading.
     */
    public void stop() {
        if (page != null) {
            page.stopLoading();
        }
    }

    /**
     * Lets the page go and takes the session out of sessions.
     */
    public void release() {
        sessions.remove(key);
        if (page != null) {
            page.destroy();
            page = null;
        }
    }
}
