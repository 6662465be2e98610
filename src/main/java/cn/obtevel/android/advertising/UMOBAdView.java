package cn.obtevel.android.advertising;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.obtevel.android.ad.anim.AnimationFactory;
import cn.obtevel.android.ad.net.NetUtils;

import java.util.ArrayList;

/**
 * The banner ad view. It builds its AdController, which fetches ads and hands them back to be
 * shown; a tap opens the shown ad's link. Without the permissions or UMOBActivity the controller
 * is not built and the view stays empty.
 */
public class UMOBAdView extends RelativeLayout {
    /**
     * Posts to the UI thread; set by the first view.
     */
    static Handler uiHandler = null;
    private static int viewCount = 0;

    final Context context;
    final int viewId;
    final String adKey;
    final Handler handler;
    final RelativeLayout placeholderLayout;
    final TextView placeholderView;
    final View overlayView;
    final TextView labelView;
    final AdWebView primaryWebView;
    final AdWebView secondaryWebView;
    /**
     * The ad shown now.
     */
    AdContentView currentAd = null;
    /**
     * True once an ad has been shown; the next ad then comes in through an animation.
     */
    boolean adShown = false;
    boolean retrying = false;

    private final AdSlot adSlot = new AdSlot();
    private final ArrayList animList = new ArrayList();
    private AdController controller = null;
    private UMOBAdListener adListener = null;
    private RefreshRunnable refreshRunnable = null;
    private volatile boolean showing = false;
    private volatile boolean attached = false;
    private volatile boolean loaded = false;
    private volatile boolean animating = false;
    private volatile int waitCount = 0;
    private long refreshTime = 0;

    public UMOBAdView(Context context) {
        super(context);
        this.context = context;
        synchronized (UMOBAdView.class) {
            viewId = ++viewCount;
        }
        handler = new Handler();
        if (uiHandler == null) {
            uiHandler = handler;
        }
        adKey = AdConfig.getInstance().getAppKey(context);

        placeholderLayout = new RelativeLayout(context);
        placeholderView = new TextView(context);
        placeholderView.setText("UMOB");
        placeholderLayout.addView(placeholderView);
        addView(placeholderLayout);
        overlayView = new View(context);
        overlayView.setBackgroundColor(0x80000000);
        overlayView.setVisibility(GONE);
        addView(overlayView);
        labelView = new TextView(context);
        labelView.setText("正在加载...");
        labelView.setTextColor(Color.WHITE);
        labelView.setVisibility(GONE);
        LayoutParams labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        labelParams.addRule(CENTER_IN_PARENT);
        addView(labelView, labelParams);
        primaryWebView = new AdWebView(context);
        secondaryWebView = new AdWebView(context);
        setOnClickListener(new RetryClickListener(this));
        // Taps are taken only once the view holds an ad.
        setClickable(false);

        try {
            controller = new AdController(context, adSlot, this);
        } catch (Exception e) {
            Log.e("UMOBSDK", e.getMessage());
        }
    }

    public static String getVersion() {
        return "1.0.0";
    }

    public void setAdListener(UMOBAdListener listener) {
        adListener = listener;
    }

    public UMOBAdListener getAdListener() {
        return adListener;
    }

    /**
     * The ads' background colour, as "#aarrggbb".
     */
    public void setBackgroundColor(String color) {
        adSlot.setContentColor(color);
    }

    public void setTextColor(String color) {
        adSlot.setDescriptionColor(color);
    }

    /**
     * The ads' background alpha, 0 (clear) to 255 (opaque).
     */
    public void setTransparent(int transparent) {
        adSlot.setTransparent(transparent);
    }

    /**
     * Seconds between ads (20 to 200); the server may set its own.
     */
    public void setRequestInterval(int seconds) {
        AdConfig.getInstance().setConfiguredInterval(seconds);
        AdConfig.getInstance().setRequestInterval(-1);
    }

    /**
     * A tap tells the listener, then goes to the click listener (RetryClickListener).
     */
    @Override
    public boolean performClick() {
        handler.post(new AdClickRunnable(this));
        return super.performClick();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        super.onDetachedFromWindow();
    }

    boolean isAttached() {
        return attached;
    }

    /**
     * The view is on screen: it and its parents are visible and attached.
     */
    static boolean isShowing(UMOBAdView adView) {
        return adView.isShown();
    }

    static void setShowing(UMOBAdView adView, boolean showing) {
        adView.showing = showing;
    }

    static AdController getController(UMOBAdView adView) {
        return adView.controller;
    }

    /**
     * Posts a RefreshRunnable after the request interval, stopping the one before. An interval of 0
     * means no refresh.
     */
    static void scheduleRefresh(UMOBAdView adView, boolean restart) {
        synchronized (adView) {
            adView.stopRefresh();
            int interval = AdConfig.getInstance().getRequestInterval();
            if (interval > 0) {
                adView.refreshRunnable = new RefreshRunnable(adView);
                setRefreshTime(adView, SystemClock.uptimeMillis() + interval * 1000L);
                adView.handler.postDelayed(adView.refreshRunnable, interval * 1000L);
            }
        }
    }

    private synchronized void stopRefresh() {
        if (refreshRunnable != null) {
            refreshRunnable.isStop = true;
            handler.removeCallbacks(refreshRunnable);
            refreshRunnable = null;
        }
    }

    static void setRefreshTime(UMOBAdView adView, long time) {
        adView.refreshTime = time;
    }

    /**
     * Before a forced refresh: the scheduled one is stopped.
     */
    void prepareRefresh() {
        stopRefresh();
    }

    /**
     * A request that brought no ad: the listener is told.
     */
    static void stopLoading(UMOBAdView adView) {
        adView.handler.post(new AdFailRunnable(adView));
    }

    /**
     * Called with a loaded ad, from any thread: it is rendered on the UI thread.
     */
    void setAdInfo(final AdInfo adInfo) {
        handler.post(new Runnable() {
            public void run() {
                controller.showAd(adInfo);
            }
        });
    }

    /**
     * Called, on the UI thread, once a new ad's view has been added.
     */
    void onAdAttached() {
        placeholderLayout.setVisibility(VISIBLE);
        placeholderView.setVisibility(VISIBLE);
        try {
            adListener.onReceivedAd(this);
        } catch (Exception e) {
            Log.e("UMOBSDK", "广告接收回调时出现未知错误");
            e.printStackTrace();
        }
    }

    static void setAdSize(UMOBAdView adView, int width, int height) {
        adView.handler.post(new LayoutUpdateRunnable(adView, width, height));
    }

    /**
     * The placeholder's background: the ads' background colour, or grey.
     */
    static Drawable createBackground(UMOBAdView adView, int width, int height) {
        GradientDrawable background = new GradientDrawable();
        String color = adView.adSlot.getContentColor();
        background.setColor(NetUtils.isValidColor(color) ? Color.parseColor(color) : Color.LTGRAY);
        background.setSize(width, height);
        return background;
    }

    static void setCurrentAd(UMOBAdView adView, AdContentView ad) {
        adView.currentAd = ad;
    }

    /**
     * Shows the ad at once, in place of the one before.
     */
    static void showAdContent(UMOBAdView adView, AdContentView ad) {
        AdContentView previous = adView.currentAd;
        setCurrentAd(adView, ad);
        if (previous != null && previous != ad) {
            adView.removeView(previous);
            previous.recycle();
        }
        ad.setVisibility(VISIBLE);
        adView.setClickable(true);
        adView.adShown = true;
        adView.loaded = true;
    }

    /**
     * Switches to the ad through the animation at index; SwitchAnimationListener makes the switch
     * when it ends.
     */
    static void playAnimation(UMOBAdView adView, AdContentView ad, int index) {
        Animation animation = AnimationFactory.create(index, adView);
        animation.setAnimationListener(new SwitchAnimationListener(adView, adView, ad, index));
        if (!adView.isAnimationEnabled()) {
            animation.setDuration(0);
        }
        adView.loaded = true;
        adView.startAnimation(animation);
    }

    static void setAnimating(UMOBAdView adView, boolean animating) {
        adView.animating = animating;
    }

    boolean isAnimationEnabled() {
        return true;
    }

    /**
     * The animation indexes AdShowRunnable may pick from; empty: any.
     */
    ArrayList getAnimList() {
        return animList;
    }

    static boolean isLoaded(UMOBAdView adView) {
        return adView.loaded;
    }

    static void setLoaded(UMOBAdView adView, boolean loaded) {
        adView.loaded = loaded;
    }

    static int getWaitCount(UMOBAdView adView) {
        return adView.waitCount;
    }

    static void incrementWaitCount(UMOBAdView adView) {
        adView.waitCount++;
    }

    static void setWaitCount(UMOBAdView adView, int count) {
        adView.waitCount = count;
    }

    /**
     * Loading shows the overlay and its label over the ad and starts a LoadWaitRunnable, which
     * waits for the next ad to be loaded; the end of loading hides them.
     */
    static void setLoadingState(final UMOBAdView adView, final boolean loading) {
        adView.handler.post(new Runnable() {
            public void run() {
                adView.overlayView.setLayoutParams(new LayoutParams(adView.getWidth(), adView.getHeight()));
                adView.overlayView.setVisibility(loading ? VISIBLE : GONE);
                adView.labelView.setVisibility(loading ? VISIBLE : GONE);
                adView.overlayView.bringToFront();
                adView.labelView.bringToFront();
            }
        });
        if (loading) {
            adView.loaded = false;
            new Thread(new LoadWaitRunnable(adView)).start();
        }
    }

    /**
     * A request for this view: a fresh ad is fetched at once.
     */
    static void setRequesting(UMOBAdView adView, boolean requesting) {
        if (requesting) {
            adView.controller.forceRefresh();
        }
    }

    /**
     * Shows or hides the current ad.
     */
    void setAdVisible(boolean visible) {
        if (currentAd != null) {
            currentAd.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    Button getActionButton() {
        return currentAd == null ? null : currentAd.getActionButton();
    }

    void clearAd() {
        if (currentAd != null) {
            removeView(currentAd);
            currentAd.recycle();
            currentAd = null;
        }
        adShown = false;
    }

    /**
     * The server's disabled flag differs from the paused state: the view takes the server's, and
     * the returned runnable hides or shows it to match.
     */
    VisibilityRunnable createStateUpdater() {
        AdConfig.getInstance().setPaused(!AdController.isPaused());
        return new VisibilityRunnable(this);
    }
}
