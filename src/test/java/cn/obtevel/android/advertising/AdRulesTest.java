/*
 * Checks rules that outlast one request. A second launch whose init fails still uses the banner
 * URL and ad left by the first; colours in the server's config override the game's; and images in
 * the AdStatsStore cache expire once older than their max age. The cache test writes the cache
 * table's _time column directly to age the entry.
 */
package cn.obtevel.android.advertising;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import adserver.AdServer;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Hashtable;

import start.Host;

@RunWith(RobolectricTestRunner.class)
public class AdRulesTest {
    private Host host;

    @Before
    public void launch() throws Exception {
        host = new Host();
    }

    @Test
    public void aSecondLaunchStartsFromTheStoredConfig() throws Exception {
        host.launch();
        new Ads().show(host);
        // A new Host with init answering 500: the banner URL and the shown ad can only come from
        // what the first launch left behind.
        host = new Host();
        Ads.serveConfig("status", 500);
        host.launch();
        UMOBAdView view = new Ads().show(host);
        assertEquals("http://127.0.0.1:18090/ad", AdConfig.getInstance().getBannerUrl());
        assertEquals("banner-blue", view.currentAd.getAdData().getAdId());
    }

    @Test
    public void theServersColoursComeBeforeTheGames() throws Exception {
        JSONObject data = AdServer.defaultData();
        // Only the second default ad is served, with the config's bg_color set to opaque green, so
        // the title's background must be green rather than the game's white.
        data.getJSONObject("config").put("bg_color", "#ff00ff00");
        Host.serve(data.put("ads", new JSONArray().put(data.getJSONArray("ads").get(1))));
        host.launch();
        UMOBAdView view = new Ads().show(host);
        // Child 1 of this ad is its title text.
        TextView title = (TextView) view.currentAd.getChildAt(1);
        assertEquals(Color.GREEN, ((ColorDrawable) title.getBackground()).getColor());
        assertEquals(Color.BLACK, title.getCurrentTextColor());
    }

    @Test
    public void cachedImagesExpireAfterTheMaxAge() {
        AdStatsStore store = AdStatsStore.getInstance(host.app);
        CacheManager cache = new CacheManager();
        Hashtable data = new Hashtable();
        cache.saveToCache(store, "key", new byte[]{1, 2});
        // _time is in milliseconds and the max age in seconds: with a max age of 60, an entry
        // 50000 ms old is still served and one 70000 ms old is not.
        store.setMaxAge(AdStatsStore.IMAGE_CACHE, 60);
        store.getWritableDatabase().execSQL("UPDATE cache SET _time = ?", new Object[]{System.currentTimeMillis() - 50000});
        assertTrue(cache.loadFromCache(store, "tag", "key", data));
        assertArrayEquals(new byte[]{1, 2}, (byte[]) data.get("tag"));
        store.getWritableDatabase().execSQL("UPDATE cache SET _time = ?", new Object[]{System.currentTimeMillis() - 70000});
        // A miss leaves data without the new tag, so callers can test either the return value or
        // the table.
        assertFalse(cache.loadFromCache(store, "tag2", "key", data));
        assertFalse(data.containsKey("tag2"));
    }
}
