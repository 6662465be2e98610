package cn.obtevel.android.advertising;

import android.content.ContentValues;
import android.content.Context;

import cn.obtevel.android.ad.net.HttpTask;
import cn.obtevel.android.ad.net.NetUtils;

import org.json.JSONObject;

/**
 * The init handshake with the ad server (ADMASTER_URL in assets/umob_conf.ini): sends the app's
 * key, channel and language, stores the answer in the config row and in AdConfig, and ends in
 * onInitResponse, with null on any failure.
 */
final class AdMasterConnector extends Thread {
    /**
     * The config row's columns; the answer names each without its leading underscore.
     */
    private static final String[] TEXT_COLUMNS = {"_aid", "_slot_host", "_stat_host", "_prov", "_city",
            "_isp", "_ac", "_ic", "_bg_color", "_text_color"};
    private static final String[] INT_COLUMNS = {"_dis_flag", "_interval", "_mode", "_transparent",
            "_img_max_age", "_show_threshold", "_open_watermark", "_preload", "_noad_interval"};

    private final AdController controller;
    private final int delay;

    AdMasterConnector(AdController controller, int delay) {
        this.controller = controller;
        this.delay = delay;
    }

    @Override
    public void run() {
        AdInitResponse response = null;
        try {
            Thread.sleep(delay);
            controller.setWaiting(true);
            Context context = controller.getContext();
            AdConfig config = AdConfig.getInstance();
            String form = "appkey=" + AdHelper.encode(config.getAppKey(context))
                    + "&chid=" + AdHelper.encode(config.getChannelId(context))
                    + "&lang=" + AdHelper.encode(config.getLanguage(context));
            HttpTask request = AdHelper.getInstance().post(context, config.getAdmasterUrl(context), form);
            // Only a 2xx answer leaves response data.
            if (request.getResponseData() != null) {
                JSONObject json = new JSONObject(new String(request.getResponseData(), "UTF-8"));
                store(context, json);
                response = new AdInitResponse(json);
            } else {
                NetUtils.logError(this, "ADMaster响应码: " + request.getResponseCode());
            }
        } catch (Exception e) {
            NetUtils.printStackTrace(e);
        }
        controller.onInitResponse(response);
    }

    /**
     * Saves the answer in the config row and loads the row into AdConfig as at start-up, all but
     * the paused flag: onInitResponse compares that with the answer's and has the view take it.
     */
    private void store(Context context, JSONObject json) throws Exception {
        ContentValues values = new ContentValues();
        for (String column : TEXT_COLUMNS) {
            if (json.has(column.substring(1))) {
                values.put(column, json.getString(column.substring(1)));
            }
        }
        for (String column : INT_COLUMNS) {
            if (json.has(column.substring(1))) {
                values.put(column, json.getInt(column.substring(1)));
            }
        }
        AdStatsStore.getInstance(context).saveConfig(values);
        boolean paused = AdConfig.getInstance().isPaused();
        controller.loadConfig(context);
        AdConfig.getInstance().setPaused(paused);
    }
}
