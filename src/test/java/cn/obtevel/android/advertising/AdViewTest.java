/*
 * Runs the banner view end to end against a local ad server: placement and first ad, the next ad
 * after the refresh interval, upload of show counts, failed init or ad requests, the server's
 * disabled flag, a missing permission or activity, web ads, and hiding, preloading and detaching.
 * Each test launches a Host, shows the view through Ads, which records listener events, then moves
 * the clock with advance and counts the server's requests. Seconds matter: 34 leaves the first ad
 * in place, while 35 brings the next request.
 */
package cn.obtevel.android.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import start.Host;
import start.PageLoader;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest {
    private final Ads ads = new Ads();
    private Host host;
    private AdServer server;

    @Before
    public void launch() throws Exception {
        // Each test starts with a new Host and reads requests from the server it runs against.
        host = new Host();
        server = Host.adServer();
    }

    @Test
    public void theFirstAdShowsAtTheTopCentreWithItsImages() throws Exception {
        host.launch();
        UMOBAdView view = ads.show(host);
        // The view is placed at the top of its parent, centred horizontally.
        int[] rules = ((RelativeLayout.LayoutParams) view.getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_TOP]);
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.CENTER_HORIZONTAL]);
        assertEquals(List.of("received"), ads.events);
        AdContentView ad = view.currentAd;
        assertEquals("banner-blue", ad.getAdData().getAdId());
        assertEquals(View.VISIBLE, ad.getVisibility());
        // Child 0 is the 320-wide banner image and child 1 a 16-wide second image.
        assertEquals(320, ((ImageView) ad.getChildAt(0)).getDrawable().getIntrinsicWidth());
        assertEquals(16, ((ImageView) ad.getChildAt(1)).getDrawable().getIntrinsicWidth());
        // The placeholder takes the ad's width, so the empty area matches the ad.
        assertEquals(ad.getAdWidth(), view.placeholderLayout.getLayoutParams().width);
        // The config table keeps the app id and the slot host the server sent.
        Cursor config = AdStatsStore.getInstance(host.app).queryConfig();
        config.moveToFirst();
        assertEquals("spiderevolution-demo", config.getString(config.getColumnIndexOrThrow("_aid")));
        assertEquals("http://127.0.0.1:18090/ad", config.getString(config.getColumnIndexOrThrow("_slot_host")));
        config.close();
    }

    @Test
    public void anAdWithoutAWatermarkShowsAndTheNextFollows() throws Exception {
        // The first answer is an ad with a single text item and no watermark, then ad 0 follows.
        Ads.serveAds("{\"ad_id\": \"sale\", \"items\": [{\"type\": \"text\", \"tag\": \"t\", \"text\": \"Sale\"}]}", 0);
        host.launch();
        UMOBAdView view = ads.show(host);
        assertEquals("sale", view.currentAd.getAdData().getAdId());
        assertNull(view.currentAd.getAdData().getWatermarkData());
        // After 35 seconds the refresh request brings ad 0, banner-blue.
        host.advance(35);
        assertEquals("banner-blue", view.currentAd.getAdData().getAdId());
    }

    @Test
    public void afterTheIntervalTheNextAdReplacesItInTheGamesColours() throws Exception {
        host.launch();
        UMOBAdView view = ads.show(host);
        AdContentView first = view.currentAd;
        // At 34 seconds the first ad is still shown; at 35 the refresh has replaced it.
        host.advance(34);
        assertEquals(first, view.currentAd);
        host.advance(1);
        AdContentView second = view.currentAd;
        assertEquals("icon-text", second.getAdData().getAdId());
        // The replaced ad is taken out of the view and recycled down to no children.
        assertNull(first.getParent());
        assertEquals(0, first.getChildCount());
        TextView title = (TextView) second.getChildAt(1);
        assertEquals(Color.BLACK, title.getCurrentTextColor());
        assertEquals(Color.WHITE, ((ColorDrawable) title.getBackground()).getColor());
        // Across the two ads only one request is made for the watermark image.
        assertEquals(1, Ads.count(server, "GET /img/watermark.png"));
    }

    @Test
    public void showsAreUploadedAtTheThreshold() throws Exception {
        host.launch();
        ads.show(host);
        // After 35 seconds, with two shows, nothing is uploaded; after 70 the third show reaches
        // the threshold, all three go up in one upload, and the store's count read with argument 1
        // is back to 0.
        host.advance(35);
        assertEquals(0, server.getUploads().length());
        host.advance(35);
        JSONArray shows = new JSONArray(server.getUploads().getJSONObject(0).getString("shows"));
        assertEquals(3, shows.length());
        assertEquals(0, AdStatsStore.getInstance(host.app).getShowCount(1));
    }

    @Test
    public void aFailedRequestTellsTheListenerAndARefreshFollows() throws Exception {
        // Every ad request answers 500: the listener gets only "failed" and no ad is set, yet the
        // refresh still runs, so 35 seconds later a second POST /ad is made.
        server = Ads.serveAds("{\"status\": 500}");
        host.launch();
        UMOBAdView view = ads.show(host);
        assertEquals(List.of("failed"), ads.events);
        assertNull(view.currentAd);
        host.advance(35);
        assertEquals(2, Ads.count(server, "POST /ad"));
    }

    @Test
    public void aFailedInitIsRetriedOnce() throws Exception {
        // An init that answers 500 is sent exactly twice and nothing else follows.
        server = Ads.serveConfig("status", 500);
        host.launch();
        ads.show(host);
        assertEquals(List.of("POST /init", "POST /init"), server.getRequests());
    }

    @Test
    public void theServersDisabledFlagHidesTheView() throws Exception {
        // dis_flag 1 hides the view, and no ad is ever requested.
        server = Ads.serveConfig("dis_flag", 1);
        host.launch();
        UMOBAdView view = ads.show(host);
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(0, Ads.count(server, "POST /ad"));
    }

    @Test
    public void withoutAPermissionTheSdkAlertsAndRequestsNothing() throws Exception {
        // This Host is built naming android.permission.INTERNET, which the alert then lists; the
        // game is not finished, and even after 40 seconds the server sees no request.
        host = new Host("android.permission.INTERNET");
        server = Host.adServer();
        host.launch();
        host.call("showUmobAds");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("UMOBSDK 缺少必要权限", shadowOf(alert).getTitle());
        assertTrue(shadowOf(alert).getMessage().toString().contains("android.permission.INTERNET"));
        assertFalse(host.game.isFinishing());
        host.advance(40);
        assertTrue(server.getRequests().isEmpty());
    }

    @Test
    public void withoutUmobActivityTheSdkAlertsAndRequestsNothing() throws Exception {
        // With UMOBActivity disabled, the SDK alerts with its own title and the server sees no
        // request.
        host.app.getPackageManager().setComponentEnabledSetting(new ComponentName(host.app, UMOBActivity.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        host.launch();
        host.call("showUmobAds");
        assertEquals("UMOBSDK缺少必要Activity", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(server.getRequests().isEmpty());
    }

    @Test
    @Config(shadows = PageLoader.class)
    public void aWebAdShowsWhenItsPageHasFinished() throws Exception {
        // Ad 3 is a web ad; with page loads shadowed, its page finishes and the listener gets only
        // "received".
        Ads.serveAds(3);
        host.launch();
        UMOBAdView view = ads.show(host);
        assertEquals(List.of("received"), ads.events);
        AdWebView page = (AdWebView) view.currentAd.getChildAt(0);
        assertEquals("http://127.0.0.1:18090/page/web-ad", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    @Config(shadows = PageLoader.class)
    public void aWebAdWhosePageFailsIsCancelled() throws Exception {
        // A web ad pointing at port 1 on localhost: its page fails, so the ad is cancelled, no ad
        // is set and the listener gets only "failed".
        Ads.serveAds("{\"ad_id\": \"w\", \"items\": [{\"type\": \"web\", \"tag\": \"page\", \"url\": \"http://127.0.0.1:1/\"}]}");
        host.launch();
        UMOBAdView view = ads.show(host);
        assertEquals(List.of("failed"), ads.events);
        assertNull(view.currentAd);
    }

    @Test
    public void aWebAdWhosePageDoesNotFinishIn10sIsCancelled() throws Exception {
        // The same web ad as above but without the PageLoader shadow: its page does not finish
        // within 10 seconds, so it is dropped and only "failed" is reported.
        Ads.serveAds(3);
        host.launch();
        UMOBAdView view = ads.show(host);
        assertEquals(List.of("failed"), ads.events);
        assertNull(view.currentAd);
    }

    @Test
    public void hideAndShowAgainUseTheSameView() throws Exception {
        host.launch();
        UMOBAdView view = ads.show(host);
        // Hiding and showing only toggle one view's visibility; neither adds a second view to the
        // parent or to the content frame.
        host.call("hideUmobAds");
        assertEquals(View.GONE, view.getVisibility());
        host.call("showUmobAds");
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(1, ((ViewGroup) view.getParent()).getChildCount());
        assertEquals(view, host.find(UMOBAdView.class));
        assertEquals(1, ((ViewGroup) host.game.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void aHiddenViewPreloadsOnce() throws Exception {
        host.launch();
        ads.show(host);
        host.call("hideUmobAds");
        // Hidden, the view still fetches once at 35 seconds, making two POST /ad, but not again at
        // 70.
        host.advance(35);
        assertEquals(2, Ads.count(server, "POST /ad"));
        host.advance(35);
        assertEquals(2, Ads.count(server, "POST /ad"));
    }

    @Test
    public void withUnlimitedPreloadAHiddenViewRequestsButADetachedOneDoesNot() throws Exception {
        // With preload set to 2, a hidden view keeps requesting: three POST /ad by 70 seconds.
        // Once the view is removed from its parent, no request follows in the next 35 seconds.
        server = Ads.serveConfig("preload", 2);
        host.launch();
        UMOBAdView view = ads.show(host);
        host.call("hideUmobAds");
        host.advance(70);
        assertEquals(3, Ads.count(server, "POST /ad"));
        ((ViewGroup) view.getParent()).removeView(view);
        host.advance(35);
        assertEquals(3, Ads.count(server, "POST /ad"));
    }
}
