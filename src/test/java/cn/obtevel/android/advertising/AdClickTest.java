/*
 * Drives taps on the banner through a Robolectric host. A tap on a shown ad tells the listener and
 * opens UMOBActivity with the ad's AdSession, whose page loads the ad's link; leaving the page
 * releases that session and destroys its WebView. Further tests cover a tap before any ad, the
 * action button's pressed colour, the reset when the request after a tap brings no ad, and the
 * dialogs that finish the landing page.
 */
package cn.obtevel.android.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import cn.obtevel.android.session.AdSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import start.Host;
import start.PageLoader;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageLoader.class)
public class AdClickTest {
    /**
     * Collects the listener's events as strings such as "received", "click" and "failed".
     */
    private final Ads ads = new Ads();
    private Host host;

    @Before
    public void launch() throws Exception {
        host = new Host();
    }

    @Test
    public void aTapOpensTheAdsLinkAndLeavingReleasesItsSession() throws Exception {
        host.launch();
        UMOBAdView view = ads.show(host);
        // The link session is taken before the tap, so the test can check that the very same
        // object is what the activity finds in sessions.
        AdSession link = view.currentAd.getAdLink();
        host.tap(view);
        assertTrue(ads.events.contains("click"));
        UMOBActivity page = (UMOBActivity) host.top();
        String key = UMOBActivity.getSessionKey(page);
        assertSame(link, AdSession.sessions.get(key));
        WebView web = host.find(WebView.class);
        assertEquals("http://127.0.0.1:18090/page/banner-blue", shadowOf(web).getLastLoadedUrl());
        // Back is followed by the dialog's "离开" button; only after both are the session gone, the
        // WebView destroyed and the page finishing.
        page.onBackPressed();
        host.press("离开");
        assertFalse(AdSession.sessions.containsKey(key));
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertTrue(page.isFinishing());
    }

    @Test
    public void aTapBeforeAnyAdDoesNothing() throws Exception {
        // Here the first request brings no ad, as the "failed" event shows, so the view never
        // became clickable: no "click" reaches the listener and the game stays on top.
        Ads.serveAds();
        host.launch();
        host.tap(ads.show(host));
        assertTrue(ads.events.contains("failed"));
        assertFalse(ads.events.contains("click"));
        assertSame(host.game, host.top());
    }

    @Test
    public void theActionButtonShowsWhenItIsPressed() throws Exception {
        host.launch();
        Button button = ads.show(host).getActionButton();
        // Both events share one timestamp and the point (1, 1) inside the button, so the button
        // sees a press and then a release.
        long time = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(Color.BLACK, button.getCurrentTextColor());
        button.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(Color.WHITE, button.getCurrentTextColor());
    }

    @Test
    public void withoutANewAdWithin5sAfterATapTheViewIsReset() throws Exception {
        // Ad 0 is served first, then a 500 answer, so the request a tap sets off brings nothing
        // and the view resets: adShown cleared, the old ad hidden and the loading overlay gone.
        Ads.serveAds(0, "{\"status\": 500}");
        host.launch();
        UMOBAdView view = ads.show(host);
        host.tap(view);
        assertFalse(view.adShown);
        assertEquals(View.GONE, view.currentAd.getVisibility());
        assertEquals(View.GONE, view.overlayView.getVisibility());
    }

    @Test
    public void theLandingPagesDialogsCloseIt() throws Exception {
        // A key with no session behind it: the activity shows a dialog whose "确定" button finishes
        // it.
        UMOBActivity lost = Robolectric.buildActivity(UMOBActivity.class, new Intent().putExtra(AdSession.KEY, "none")).setup().get();
        host.press("确定");
        assertTrue(lost.isFinishing());

        AdSession session = new AdSession(host.app, "http://127.0.0.1:1/");
        session.open();
        // open() only records the start; the activity is built from that recorded intent so it
        // gets the session's key, and after settling its page shows a "关闭" dialog that finishes
        // it.
        UMOBActivity page = (UMOBActivity) Robolectric.buildActivity(UMOBActivity.class,
                shadowOf(host.app).getNextStartedActivity()).setup().get();
        host.settle();
        host.press("关闭");
        assertTrue(page.isFinishing());
    }
}
