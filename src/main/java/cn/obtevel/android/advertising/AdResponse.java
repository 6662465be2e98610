package cn.obtevel.android.advertising;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One ad as the slot host describes it: its id and position, the link it opens, its items and the
 * watermark drawn over it.
 */
public final class AdResponse {
    private final String adId;
    private final int adPosition;
    private final String link;
    private final String watermarkName;
    private final String watermarkUrl;
    private byte[] watermarkData = null;
    private final ArrayList items = new ArrayList();

    AdResponse(JSONObject json) throws Exception {
        adId = json.getString("ad_id");
        adPosition = json.optInt("position", 0);
        link = json.optString("link", null);
        // An ad without a watermark has an empty name, under which no image is ever stored.
        watermarkName = json.optString("watermark_name", "");
        watermarkUrl = json.optString("watermark_url", null);
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            items.add(new AdItem(array.getJSONObject(i)));
        }
    }

    public String getAdId() {
        return adId;
    }

    public int getAdPosition() {
        return adPosition;
    }

    public String getLink() {
        return link;
    }

    public ArrayList getItems() {
        return items;
    }

    public String getWatermarkName() {
        return watermarkName;
    }

    public String getWatermarkUrl() {
        return watermarkUrl;
    }

    public byte[] getWatermarkData() {
        return watermarkData;
    }

    public void setWatermarkData(byte[] data) {
        watermarkData = data;
    }
}
