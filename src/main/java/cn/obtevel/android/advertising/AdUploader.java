package cn.obtevel.android.advertising;

import android.content.Context;
import android.os.SystemClock;

import cn.obtevel.android.ad.net.NetUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the recorded show counts to the stat host and clears what was sent.
 */
public final class AdUploader {
    private static long totalTime = 0;
    private static int uploadCount = 0;

    private final String adKey;

    public AdUploader(String adKey) {
        this.adKey = adKey;
    }

    /**
     * The average time in ms of the uploads sent so far, or -1 before any.
     */
    public static synchronized long getAverageTime() {
        return uploadCount == 0 ? -1 : totalTime / uploadCount;
    }

    private static synchronized void addTime(long time) {
        totalTime += time;
        uploadCount++;
    }

    /**
     * Takes the recorded shows of the type out of the store and sends them on a thread of their
     * own; a failed upload puts them back. adId and adPosition are -1: all ads at all positions.
     */
    public void upload(final Context context, int adId, int adPosition, final int type) {
        final AdStatsStore store = AdStatsStore.getInstance(context);
        final JSONArray shows;
        try {
            shows = store.takeShows(type);
        } catch (Exception e) {
            NetUtils.printStackTrace(e);
            return;
        }
        new Thread() {
            @Override
            public void run() {
                boolean sent = false;
                try {
                    long start = SystemClock.elapsedRealtime();
                    String form = "appkey=" + AdHelper.encode(adKey)
                            + "&aid=" + AdHelper.encode(AdConfig.getInstance().getAid(context))
                            + "&type=" + type + "&shows=" + AdHelper.encode(shows);
                    // Only a 2xx answer leaves response data.
                    sent = AdHelper.getInstance().post(context, AdConfig.getInstance().getStatUrl(), form)
                            .getResponseData() != null;
                    addTime(SystemClock.elapsedRealtime() - start);
                    for (int i = 0; !sent && i < shows.length(); i++) {
                        JSONObject show = shows.getJSONObject(i);
                        store.recordShows(show.getString("ad_id"), show.getInt("position"), type,
                                show.getInt("count"));
                    }
                } catch (Exception e) {
                    NetUtils.printStackTrace(e);
                }
                NetUtils.logDebug(AdUploader.this, "统计上传" + (sent ? "成功" : "失败"));
            }
        }.start();
    }
}
