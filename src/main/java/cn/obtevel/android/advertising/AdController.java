/*
 * Runs one ad view's request cycle. The constructor checks manifest permissions and the
 * UMOBActivity declaration, copies cached config from AdStatsStore into the AdConfig singleton,
 * then starts an AdMasterConnector thread. Worker classes report back through onInitResponse and
 * onFetchResult. refresh decides whether to request, wait, retry init or just reschedule the view,
 * depending on pause, visibility, preload and init flags, and then starts an AdRequestThread. The
 * requesting flag blocks overlapping requests and is cleared by onInitResponse, a null fetch
 * result, cancelRequest and clearRequesting.
 */
package cn.obtevel.android.advertising;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import cn.obtevel.android.ad.net.NetUtils;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdController {
    /**
     * Shared by every controller and created in the static initializer, so it binds to the Looper
     * of the thread that first loads this class; it is used only to post the one-second
     * RefreshTask retries.
     */
    private static Handler handler;
    private AdSlot adSlot;
    private boolean loaded;
    /**
     * True while an init or ad request is in flight; refresh and forceRefresh return early while
     * it is set.
     */
    private boolean requesting;
    /**
     * Stays true until onInitResponse sees a non-null aid; while it is set, refresh may wait for
     * init or retry it.
     */
    private boolean initIncomplete;
    /**
     * Set by setWaiting and cleared by onInitResponse; refresh waits only while this is true.
     */
    private boolean initializing;
    private boolean started;
    private Context context;
    private UMOBAdView adView;
    /**
     * Both counters are reset in refresh once it gets past the init checks.
     */
    private int initRetryCount;
    private int initWaitSeconds;
    /**
     * Counts preload-mode refreshes so that preload type 1 allows only the first one.
     */
    private int preloadCount;
    private int preloadType;
    private boolean initFailed;
    /**
     * Each entry is a "planId,matId" string that getPlans splits on the comma.
     */
    private Vector plans;
    /**
     * Stays true once refresh detects preload mode.
     */
    private boolean preloading;

    static {
        handler = new Handler();
    }

    /**
     * Throws if any required permission is denied or UMOBActivity cannot be resolved; otherwise
     * the init connection starts before the constructor returns.
     */
    protected AdController(Context context, AdSlot adSlot, UMOBAdView adView) throws Exception {
        this.preloadType = 1;
        this.plans = new Vector();
        this.started = true;
        NetUtils.logDebug(this, "AdController初始化...");
        this.adView = adView;
        this.context = context;
        this.adSlot = adSlot;
        Log.i("UMOBSDK", String.format("UMOBSDK版本  %s", UMOBAdView.getVersion()));
        NetUtils.logVerbose(this, "Start check permission.");
        // Collects every missing permission so that a single alert can list them all.
        String permissions = "UMOBSDK 缺少权限：\n";
        boolean permissionOk = true;
        // A missing storage permission counts as a failure only when AdHelper reports storage as
        // not optional.
        if (PackageManager.PERMISSION_DENIED == this.context.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
            AdHelper.checkStorage();
            if (!AdHelper.isStorageOptional()) {
                Log.e("UMOBSDK", "必须配置android.permission.WRITE_EXTERNAL_STORAGE权限，否则广告无法正常获取!");
                permissionOk = false;
                permissions += "android.permission.WRITE_EXTERNAL_STORAGE \n";
            }
        }
        if (PackageManager.PERMISSION_DENIED == this.context.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION")) {
            Log.e("UMOBSDK", "必须配置android.permission.ACCESS_COARSE_LOCATION权限，否则广告无法正常获取!");
            permissionOk = false;
            permissions += "android.permission.ACCESS_COARSE_LOCATION \n";
        }
        if (PackageManager.PERMISSION_DENIED == this.context.checkCallingOrSelfPermission("android.permission.INTERNET")) {
            Log.e("UMOBSDK", "必须配置android.permission.INTERNET权限，否则广告无法正常获取!");
            permissionOk = false;
            permissions += "android.permission.INTERNET \n";
        }
        if (PackageManager.PERMISSION_DENIED == this.context.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE")) {
            Log.e("UMOBSDK", "必须配置android.permission.READ_PHONE_STATE权限，否则广告无法正常获取!");
            permissionOk = false;
            permissions += "android.permission.READ_PHONE_STATE \n";
        }
        if (PackageManager.PERMISSION_DENIED == this.context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE")) {
            Log.e("UMOBSDK", "必须配置android.permission.ACCESS_NETWORK_STATE权限，否则广告无法正常获取!");
            permissionOk = false;
            permissions += "android.permission.ACCESS_NETWORK_STATE \n";
        }
        if (!permissionOk) {
            NetUtils.showAlert(this.context, "UMOBSDK 缺少必要权限", permissions);
        }
        // The activity check runs only after all permissions pass; with a missing permission,
        // control falls through to the final throw.
        if (permissionOk) {
            boolean activityOk = true;
            PackageManager packageManager = this.context.getPackageManager();
            Intent intent = new Intent();
            intent.setClass(this.context, UMOBActivity.class);
            // A null result means UMOBActivity is not declared in the manifest.
            if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
                NetUtils.showAlert(this.context, "UMOBSDK缺少必要Activity", "请在manifest文件中配置UMOBActivity !");
                activityOk = false;
            }
            if (!activityOk) {
                throw new Exception("未设置activity，不进行广告请求和展现！");
            } else if (loadConfig(context)) {
                this.requesting = false;
                this.initIncomplete = true;
                connectAdMaster(0);
                NetUtils.logDebug(this, "ADControllor 初始化完成！！！" + System.currentTimeMillis());
                return;
            } else {
                NetUtils.logVerbose(this, "配置数据库初始化失败, 设置刷新时间为默认时间");
                AdConfig.getInstance().setPaused(false);
                AdConfig.getInstance().setRequestInterval(AdConfig.getInstance().getConfiguredInterval());
                this.requesting = false;
                this.initIncomplete = true;
                connectAdMaster(0);
                NetUtils.logDebug(this, "ADControllor 初始化完成！！！" + System.currentTimeMillis());
                return;
            }
        }
        // Reached only when a permission check failed; the alert has already been shown.
        throw new Exception("未通过权限检查，不进行广告请求和展现");
    }

    /**
     * Returns false when the config table is empty, after seeding it with initConfig, or when
     * reading fails, and true once the first row has been copied into AdConfig.
     * getColumnIndexOrThrow turns a missing column into an exception, so settings read before that
     * column stay applied: a missing _mode still leaves aid through adExtra set.
     */
    boolean loadConfig(Context context) {
        boolean loadConfigSuccess = true;
        Cursor cf = null;
        try {
            AdStatsStore adStatsStore = AdStatsStore.getInstance(context);
            cf = adStatsStore.queryConfig();
            if (cf == null || cf.getCount() == 0) {
                NetUtils.logDebug(this, "初始化ConfigDB....");
                adStatsStore.initConfig();
                loadConfigSuccess = false;
            } else {
                String str;
                cf.moveToFirst();
                str = cf.getString(cf.getColumnIndexOrThrow("_aid"));
                AdConfig.getInstance().setAid(str);
                int dflag = cf.getInt(cf.getColumnIndexOrThrow("_dis_flag"));
                // Any nonzero _dis_flag pauses ads.
                if (dflag == 0) {
                    AdConfig.getInstance().setPaused(false);
                } else {
                    AdConfig.getInstance().setPaused(true);
                }
                int requestInterval = cf.getInt(cf.getColumnIndexOrThrow("_interval"));
                AdConfig.getInstance().setRequestInterval(requestInterval);
                str = cf.getString(cf.getColumnIndexOrThrow("_slot_host"));
                AdConfig.getInstance().setBannerUrl(str);
                str = cf.getString(cf.getColumnIndexOrThrow("_stat_host"));
                AdConfig.getInstance().setStatUrl(str);
                str = cf.getString(cf.getColumnIndexOrThrow("_prov"));
                AdConfig.getInstance().setProvince(str);
                str = cf.getString(cf.getColumnIndexOrThrow("_city"));
                AdConfig.getInstance().setCity(str);
                str = cf.getString(cf.getColumnIndexOrThrow("_isp"));
                AdConfig.getInstance().setIsp(str);
                str = cf.getString(cf.getColumnIndexOrThrow("_ac"));
                AdConfig.getInstance().setAdSource(str);
                str = cf.getString(cf.getColumnIndexOrThrow("_ic"));
                AdConfig.getInstance().setAdExtra(str);
                int imode = cf.getInt(cf.getColumnIndexOrThrow("_mode"));
                AdConfig.getInstance().setMode(imode);
                str = cf.getString(cf.getColumnIndexOrThrow("_bg_color"));
                // A null colour column leaves the current AdConfig value in place.
                if (str != null) {
                    AdConfig.getInstance().setContent(str);
                }
                str = cf.getString(cf.getColumnIndexOrThrow("_text_color"));
                if (str != null) {
                    AdConfig.getInstance().setDescription(str);
                }
                int itransparent = cf.getInt(cf.getColumnIndexOrThrow("_transparent"));
                // -1 marks the transparency as unset, and only a positive image age replaces the
                // cache's max age.
                if (itransparent != -1) {
                    AdConfig.getInstance().setTransparent(itransparent);
                }
                int imgMaxAge = cf.getInt(cf.getColumnIndexOrThrow("_img_max_age"));
                if (imgMaxAge > 0) {
                    adStatsStore.setMaxAge(AdStatsStore.IMAGE_CACHE, imgMaxAge);
                }
                int showThreshold = cf.getInt(cf.getColumnIndexOrThrow("_show_threshold"));
                AdConfig.getInstance().setShowThreshold(showThreshold);
                int watermarkOpen = cf.getInt(cf.getColumnIndexOrThrow("_open_watermark"));
                AdConfig.getInstance().setWatermarkOpen(watermarkOpen);
                int preloadMode = cf.getInt(cf.getColumnIndexOrThrow("_preload"));
                AdConfig.getInstance().setPreloadType(preloadMode);
                int noAdInterval = cf.getInt(cf.getColumnIndexOrThrow("_noad_interval"));
                AdConfig.getInstance().setNoAdInterval(noAdInterval);
            }
        } catch (Exception e) {
            loadConfigSuccess = false;
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path, including when an exception was thrown.
            if (cf != null) {
                cf.close();
            }
        }
        return loadConfigSuccess;
    }

    /**
     * The delay is handed to AdMasterConnector unchanged; the constructor passes 0 and the init
     * retry in refresh passes 1000.
     */
    private void connectAdMaster(int delay) {
        NetUtils.logDebug(this, "连接ADMaster");
        new AdMasterConnector(this, delay).start();
    }

    /**
     * Applies its gates in order: pause, view visibility and preload limits, an in-flight request,
     * then init wait or retry, then a missing aid. Only a call that passes all of them sets
     * requesting and starts an AdRequestThread.
     */
    final void refresh() {
        if (AdConfig.getInstance().isPaused()) {
            Log.w("UMOBSDK", "广告被暂停...");
            return;
        }
        boolean preLoadMode = false;
        // A view that is not showing but is attached is treated as a preload; a detached view only
        // schedules its next refresh.
        if (!UMOBAdView.isShowing(this.adView)) {
            if (this.adView.isAttached()) {
                preLoadMode = true;
                NetUtils.logMessage("判断出预读状态....");
            } else {
                Log.w("UMOBSDK", "广告刷新停止....原因为广告view未被显示");
                updateView(true);
                return;
            }
        }
        if (preLoadMode) {
            this.preloading = true;
            this.preloadType = AdConfig.getInstance().getPreloadType();
            // Type 0 disables preloading, and type 1 allows one preload: with count 0 it proceeds
            // and the count becomes 1, so the next preload stops here. Any other type is
            // unlimited.
            if (this.preloadType == 0 || (this.preloadType == 1 && this.preloadCount > 0)) {
                NetUtils.logMessage("不满足预读条件....");
                NetUtils.logMessage("preload_type：" + this.preloadType);
                NetUtils.logMessage("目前的预读次数为：" + this.preloadCount);
                updateView(true);
                return;
            }
            NetUtils.logMessage("增加预读次数....");
            this.preloadCount++;
            NetUtils.logMessage("目前的预读次数为：" + this.preloadCount);
        }
        // The preload count is already incremented here, so a preload that stops on an in-flight
        // request still uses up its allowance.
        if (this.requesting) {
            NetUtils.logWarn(this, "广告正在获取，本次刷新停止...");
            return;
        }
        if (this.initIncomplete) {
            // Initialization still running: wait up to 10 seconds, one second at a time
            if (this.initializing && this.initWaitSeconds < 10) {
                NetUtils.logDebug(this, "发现还未初始化完，等1秒重试...，此前已经等待了:" + this.initWaitSeconds + "s");
                // With the counter running from 0 to 9, at most ten one-second retries are posted
                // before refresh moves on.
                this.initWaitSeconds++;
                handler.postDelayed(new RefreshTask(this), 1000);
                return;
            }
            // Initialization failed: retry it once
            if (this.initFailed && this.initRetryCount <= 0) {
                NetUtils.logDebug(this, "发现初始化失败，等1秒秒重试...，此为第:" + this.initRetryCount + "次重试");
                this.initRetryCount++;
                // The retry connects after the delay; its onInitResponse then calls
                // refreshIfReady.
                connectAdMaster(1000);
                return;
            }
        }
        // Reached when init is complete, or when the wait or retry allowance is used up, so
        // counters start over for the next cycle.
        this.initWaitSeconds = 0;
        this.initRetryCount = 0;
        // A missing aid marks init as failed, so the next refresh takes the init retry branch
        // instead of requesting.
        if (AdConfig.getInstance().getAid(this.context) == null || AdConfig.getInstance().getAid(this.context).length() <= 0) {
            this.initFailed = true;
            this.initIncomplete = true;
            UMOBAdView.scheduleRefresh(this.adView, true);
            return;
        }
        // Set before the thread starts, so a refresh arriving meanwhile returns at the requesting
        // check.
        this.requesting = true;
        if (this.adView != null) {
            Log.v("UMOBSDK", "GetAd in view:" + String.valueOf(this.adView.viewId));
        }
        new AdRequestThread(this).start();
    }

    protected static boolean isPaused() {
        return AdConfig.getInstance().isPaused();
    }

    /**
     * Stops the view's loading, allows new requests again and schedules the next refresh.
     */
    public final void cancelRequest() {
        UMOBAdView.stopLoading(this.adView);
        this.requesting = false;
        updateView(true);
    }

    protected final boolean isLoaded() {
        return this.loaded;
    }

    /**
     * A null response counts as failure and triggers a refresh attempt. Otherwise the interval
     * decides: 0 means no immediate refresh, and 1 refreshes but leaves the stored interval
     * unchanged. Any other value, for example 30, is stored and also refreshes.
     */
    public final void onInitResponse(AdInitResponse initResponse) {
        boolean needRefresh = false;
        if (initResponse == null) {
            NetUtils.logDebug(this, "广告初始化请求失败...");
            this.initIncomplete = true;
            this.initializing = false;
            needRefresh = true;
            this.initFailed = true;
        } else {
            this.initFailed = false;
            this.initializing = false;
            NetUtils.logDebug(this, "广告初始化请求成功..");
            int requestInterval = initResponse.getRequestInterval();
            if (requestInterval != 0) {
                needRefresh = true;
            }
            if (requestInterval != 1) {
                NetUtils.logDebug(this, "Set request interval: " + requestInterval);
                AdConfig.getInstance().setRequestInterval(requestInterval);
            }
            boolean disFlag = initResponse.isDisabled();
            // When the server's disabled flag differs from the current pause state, the view's
            // state updater is posted to the UI handler. AdConfig's pause flag itself is not
            // changed here.
            if (AdConfig.getInstance().isPaused() != disFlag && this.adView != null) {
                if (UMOBAdView.uiHandler != null) {
                    UMOBAdView.uiHandler.post(this.adView.createStateUpdater());
                }
            }
            // Init counts as complete only once an aid is known; otherwise the next refresh will
            // retry.
            if (AdConfig.getInstance().getAid(this.context) == null) {
                this.initFailed = true;
                this.initIncomplete = true;
            } else {
                this.initIncomplete = false;
            }
        }
        // Cleared before refreshIfReady, because refresh would otherwise return at its requesting
        // check.
        this.requesting = false;
        if (needRefresh) {
            refreshIfReady();
        } else {
            updateView(true);
        }
    }

    /**
     * A null result logs a reason chosen by HTTP status, clears requesting and reschedules. A
     * non-null result is handed to AdFetchTask on a new thread, and requesting stays set on that
     * path.
     */
    public final void onFetchResult(AdInfo adInfo, int status) {
        if (adInfo == null) {
            UMOBAdView.stopLoading(this.adView);
            switch (status) {
                case 200:
                    Log.w("UMOBSDK", "广告请求失败.....响应为空.....");
                    break;
                case 403:
                    Log.w("UMOBSDK", "广告请求失败.....AppKey验证失败...");
                    break;
                case 404:
                    Log.w("UMOBSDK", "广告请求失败.....服务器不正确...");
                    break;
                case 500:
                    Log.w("UMOBSDK", "服务器错误.");
                    break;
                case 502:
                    Log.w("UMOBSDK", "服务器繁忙.");
                    break;
                default:
                    Log.w("UMOBSDK", "广告请求失败......原因未知...");
                    break;
            }
            NetUtils.logError(this, "获取广告为空，重新获取广告");
            this.requesting = false;
            updateView(true);
            return;
        }
        NetUtils.logDebug(this, "开始提取广告信息...");
        new Thread(new AdFetchTask(this, adInfo)).start();
    }

    /**
     * Clears the flag whatever value is passed.
     */
    protected final void clearRequesting(boolean value) {
        this.requesting = false;
    }

    protected final void showAd(AdInfo adInfo) {
        new AdRenderer().render(this, adInfo);
    }

    /**
     * Schedules the view's next refresh whatever value is passed; it does nothing without a view.
     */
    protected final void updateView(boolean now) {
        if (this.adView != null) {
            UMOBAdView.scheduleRefresh(this.adView, true);
        }
    }

    public final void setAdData(AdInfo adInfo) {
        this.adView.setAdInfo(adInfo);
    }

    protected final void setViewShown(boolean value) {
        this.adView.setAdVisible(value);
    }

    /**
     * Marks init as in progress whatever value is passed; onInitResponse clears it.
     */
    protected final void setWaiting(boolean value) {
        this.initializing = true;
    }

    protected final void setLoaded(boolean value) {
        this.loaded = value;
    }

    protected final Context getContext() {
        return this.context;
    }

    protected final AdSlot getAdSlot() {
        return this.adSlot;
    }

    protected final UMOBAdView getAdView() {
        return this.adView;
    }

    /**
     * Returns null when there are no plans, or when any entry lacks a comma and the index lookup
     * throws. An entry "12,34" becomes {"plan_id":"12","mat_id":"34"}.
     */
    protected final JSONArray getPlans() {
        if (this.plans.size() <= 0) {
            return null;
        }
        try {
            JSONArray planJsonArray = new JSONArray();
            for (int i = 0; i < this.plans.size(); i++) {
                JSONObject planJson = new JSONObject();
                planJson.put("plan_id", ((String) this.plans.get(i)).split(",")[0]);
                planJson.put("mat_id", ((String) this.plans.get(i)).split(",")[1]);
                planJsonArray.put(planJson);
            }
            return planJsonArray;
        } catch (Exception e) {
            return null;
        }
    }

    protected final boolean isPreloading() {
        return this.preloading;
    }

    /**
     * prepareRefresh runs even when a request is in flight, and false is returned then. true means
     * refresh was called, though its own gates may still stop it.
     */
    protected final boolean forceRefresh() {
        NetUtils.logMessage("强制刷新开始！！！！！！！");
        this.adView.prepareRefresh();
        if (this.requesting) {
            NetUtils.logWarn(this, "广告正在请求，本次强制刷新请求无效。");
            return false;
        }
        refresh();
        return true;
    }

    protected final void refreshIfReady() {
        // started is set in the constructor and never cleared here, so in practice only a missing
        // view stops the refresh.
        if (this.adView == null || (!this.initIncomplete && !this.started)) {
            return;
        }
        refresh();
    }

    protected final void reportAvgTime() {
        if (this.context != null) {
            long avgTime = AdUploader.getAverageTime();
            // -1 means no average is available, so nothing is written.
            if (avgTime != -1) {
                AdStatsStore statsStore = AdStatsStore.getInstance(this.context);
                ContentValues updateValues = new ContentValues();
                updateValues.put("_avg_time", avgTime);
                statsStore.updateStats(updateValues);
            }
        }
    }

    protected final Button getActionButton() {
        return this.adView.getActionButton();
    }

    /**
     * Hides the overlay and label and marks the ad as not shown before scheduling the next
     * refresh.
     */
    protected final void resetView() {
        this.adView.adShown = false;
        this.adView.overlayView.setVisibility(View.GONE);
        this.adView.labelView.setVisibility(View.GONE);
        setViewShown(false);
        UMOBAdView.scheduleRefresh(this.adView, true);
    }

    protected final void clearView() {
        this.adView.clearAd();
    }

    /**
     * Returns whichever of the two web views has no parent, trying the primary first, or null when
     * both are attached.
     */
    protected final AdWebView getWebView() {
        if (this.adView.primaryWebView.getParent() == null) {
            return this.adView.primaryWebView;
        }
        if (this.adView.secondaryWebView.getParent() == null) {
            return this.adView.secondaryWebView;
        }
        NetUtils.logError(this, "没有可用的webview!");
        return null;
    }
}
