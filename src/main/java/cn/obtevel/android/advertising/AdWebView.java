package cn.obtevel.android.advertising;

import android.content.Context;
import android.webkit.WebView;

/**
 * The web view a web ad is loaded into. Each ad view keeps two: one shown, one free to load the
 * next ad.
 */
public final class AdWebView extends WebView {
    public AdWebView(Context context) {
        super(context);
    }
}
