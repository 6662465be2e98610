package cn.obtevel.android.advertising;

import cn.obtevel.android.ad.net.HttpTask;

/**
 * Told when an HttpTask has finished, whether it succeeded or not.
 */
public interface RequestCallback {
    void onRequestComplete(HttpTask request);
}
