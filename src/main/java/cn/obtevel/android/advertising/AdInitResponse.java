package cn.obtevel.android.advertising;

import org.json.JSONObject;

/**
 * The ad server's answer to the init handshake.
 */
public final class AdInitResponse {
    private final int requestInterval;
    private final boolean disabled;

    AdInitResponse(JSONObject json) {
        requestInterval = json.optInt("interval", -1);
        disabled = json.optInt("dis_flag", 0) != 0;
    }

    /**
     * Seconds between requests; -1 means the interval configured in the app.
     */
    public int getRequestInterval() {
        return requestInterval;
    }

    public boolean isDisabled() {
        return disabled;
    }
}
