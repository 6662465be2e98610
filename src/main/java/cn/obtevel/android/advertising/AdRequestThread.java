package cn.obtevel.android.advertising;

import android.content.Context;

import cn.obtevel.android.ad.net.HttpTask;
import cn.obtevel.android.ad.net.NetUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One ad request to the slot host. Ends in onFetchResult with the ad, or with null when the
 * answer is empty or the request failed, and the HTTP status either way.
 */
final class AdRequestThread extends Thread {
    private final AdController controller;

    AdRequestThread(AdController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        AdInfo adInfo = null;
        int status = 0;
        try {
            Context context = controller.getContext();
            JSONArray plans = controller.getPlans();
            String form = "aid=" + AdHelper.encode(AdConfig.getInstance().getAid(context))
                    + "&preload=" + (controller.isPreloading() ? 1 : 0)
                    + (plans == null ? "" : "&plans=" + AdHelper.encode(plans));
            HttpTask request = AdHelper.getInstance().post(context, AdConfig.getInstance().getBannerUrl(), form);
            status = request.getResponseCode();
            byte[] data = request.getResponseData();
            if (data != null && data.length > 0) {
                adInfo = new AdInfo(context, new AdResponse(new JSONObject(new String(data, "UTF-8"))));
            }
        } catch (Exception e) {
            NetUtils.printStackTrace(e);
        }
        controller.onFetchResult(adInfo, status);
    }
}
