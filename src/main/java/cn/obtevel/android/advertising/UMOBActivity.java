/*
 * Opens an ad's landing page in a web view taken from the session registered under the intent's
 * key. It shows a dialog instead when that session is gone, another when the page fails to load,
 * and a confirmation before leaving.
 */
package cn.obtevel.android.advertising;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.obtevel.android.ad.net.NetUtils;
import cn.obtevel.android.session.AdSession;

/**
 * Shows an ad's landing page, the AdSession it is started with. Back asks whether to leave it.
 */
public class UMOBActivity extends Activity {

    static String getSessionKey(UMOBActivity activity) {
        return activity.getIntent().getStringExtra(AdSession.KEY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdSession session = (AdSession) AdSession.sessions.get(getSessionKey(this));
        // An intent without the key, or a session no longer in the map, ends here before any
        // content view is set.
        if (session == null) {
            NetUtils.newDialogBuilder(this).setTitle("广告")
                    .setMessage("广告链接已失效")
                    .setPositiveButton("确定", new FinishOnClickListener(this)).show();
            return;
        }
        WebView page = session.createPage(this);
        page.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                NetUtils.newDialogBuilder(UMOBActivity.this).setTitle("广告")
                        .setMessage("页面加载失败: " + description)
                        .setPositiveButton("关闭", new CloseOnClickListener(UMOBActivity.this)).show();
            }
        });
        setContentView(page);
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so back never finishes the activity directly; a null negative
        // listener just dismisses the dialog.
        NetUtils.newDialogBuilder(this).setTitle("广告")
                .setMessage("离开广告页面？")
                .setPositiveButton("离开", new ExitOnClickListener(this))
                .setNegativeButton("取消", null).show();
    }
}
