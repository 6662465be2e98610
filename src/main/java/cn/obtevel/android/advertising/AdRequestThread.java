package cn.obtevel.android.advertising;

import android.content.Context;

import cn.obtevel.android.ad.net.HttpTask;
import cn.obtevel.android.ad.net.NetUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;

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
            String body = "aid=" + URLEncoder.encode(AdConfig.getInstance().getAid(context), "UTF-8")
                    + "&preload=" + (controller.isPreloading() ? 1 : 0)
                    + (plans == null ? "" : "&plans=" + URLEncoder.encode(plans.toString(), "UTF-8"))
                    + "&" + AdHelper.getInstance().getRequestParams(context);
            HttpTask request = NetUtils.createRequest(AdConfig.getInstance().getBannerUrl(), null, null, null,
                    20000, body.getBytes("UTF-8"));
            request.applyProxy(context);
            request.doRequest();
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
