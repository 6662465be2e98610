package cn.obtevel.android.advertising;

import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import start.Host;

/**
 * Shows the game's ad view as the game does, with a listener that records what the game's
 * listener is told.
 */
final class Ads implements UMOBAdListener {
    final List<String> events = new ArrayList<>();
    private UMOBAdListener game;

    /**
     * showUmobAds, then, once the game has built the view, lets the ad come.
     */
    UMOBAdView show(Host host) {
        host.game.showUmobAds();
        shadowOf(Looper.getMainLooper()).idle();
        UMOBAdView view = host.find(UMOBAdView.class);
        game = view.getAdListener();
        view.setAdListener(this);
        host.settle();
        return view;
    }

    /**
     * The stand-in's data file with its ads replaced by these (JSON), or by the data file's own
     * ads at these indexes (Integer).
     */
    static AdServer serveAds(Object... ads) throws Exception {
        JSONObject data = AdServer.defaultData();
        JSONArray chosen = new JSONArray();
        for (Object ad : ads) {
            chosen.put(ad instanceof Integer ? data.getJSONArray("ads").get((Integer) ad) : new JSONObject((String) ad));
        }
        return Host.serve(data.put("ads", chosen));
    }

    static AdServer serveConfig(String key, Object value) throws Exception {
        JSONObject data = AdServer.defaultData();
        data.getJSONObject("config").put(key, value);
        return Host.serve(data);
    }

    static int count(AdServer server, String request) {
        return Collections.frequency(server.getRequests(), request);
    }

    public void onADClick(UMOBAdView ad) {
        events.add("click");
        game.onADClick(ad);
    }

    public void onFailedToReceiveFreshAd(UMOBAdView ad) {
        events.add("failed");
        game.onFailedToReceiveFreshAd(ad);
    }

    public void onReceivedAd(UMOBAdView ad) {
        events.add("received");
        game.onReceivedAd(ad);
    }
}
