package cn.obtevel.android.advertising;

import android.content.Context;

/**
 * One fetched ad: the server's response and the context it is shown in.
 */
public final class AdInfo {
    private final Context context;
    private final AdResponse response;

    AdInfo(Context context, AdResponse response) {
        this.context = context;
        this.response = response;
    }

    public Context getContext() {
        return context;
    }

    public AdResponse getResponse() {
        return response;
    }
}
