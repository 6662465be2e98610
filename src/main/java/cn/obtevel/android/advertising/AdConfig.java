/*
 * Holds the SDK's process-wide ad settings in one lazily created instance: refresh intervals,
 * display options, location and carrier strings, server URLs, and pause and enable flags, mostly
 * as plain getters and setters. Identity values are loaded on first request and then cached. The
 * app key, channel id and language come from the application's manifest meta-data, the app id from
 * the first row of the stats store's config table, and the admaster URL from umob_conf.ini in
 * assets. Interval setters pass through clampInterval, and setNoAdInterval compares against
 * requestInterval, so the request interval must be set first. Only getInstance is synchronized.
 */
package cn.obtevel.android.advertising;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.util.Log;

import cn.obtevel.android.ad.net.NetUtils;

import java.io.InputStream;
import java.util.Properties;

public final class AdConfig {
    /**
     * Created on the first getInstance call and shared by every caller after that.
     */
    private static AdConfig instance = null;

    private String admasterUrl = null; // admaster链接
    private String bannerUrl = null;
    private String statUrl = null;
    private String appKey = null;
    private String aid = null; // app id
    private String channelId = null;
    private String language = null;
    private int showThreshold = 20; // 上传阈值(次数)
    private int watermarkOpen = 1; // 是否打开水印
    private String content = null; // 广告内容
    /**
     * Lets callers tell an explicitly set content, even null, from one that was never set.
     * descriptionSet and transparentSet work the same way for their fields.
     */
    private boolean contentSet = false;
    private String description = null;
    private boolean descriptionSet = false;
    private int transparent = 100; // 透明度
    private boolean transparentSet = false;
    private String province = null; // 省份
    private String city = null; // 城市
    private String isp = null; // 运营商
    private String adSource = null;
    private String adExtra = null;

    /**
     * -1 stands for no request or refresh recorded yet. The Long is only read and written here;
     * callers compare it themselves.
     */
    private Long lastRefreshTime = -1L; // 上一次请求/刷新广告的时间
    private boolean paused = false; // 是否暂停广告
    private int configuredInterval = 20; // 配置的广告刷新间隔时间（秒）
    private int requestInterval = 0; // 实际广告刷新间隔时间（秒）
    /**
     * Field initializers run in declaration order, so this copies requestInterval's value of 0 and
     * starts at 0 seconds.
     */
    private int noAdInterval = requestInterval; // 无广告时的刷新间隔（秒）
    private int intervalBuffer = 0;
    private boolean enabled = true; // 是否启用广告
    private int mode = 0;
    private int preloadType = 1;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized AdConfig getInstance() {
        if (instance == null) {
            instance = new AdConfig();
        }
        return instance;
    }

    /**
     * Any value outside 20..200 seconds, including negatives, is replaced by 20 instead of being
     * moved to the nearest bound. For example, 300 becomes 20, 10 becomes 20 and 150 stays 150.
     * The first debug line logs the value before replacement.
     */
    private int clampInterval(int interval) {
        NetUtils.logDebug(this, "limitedInterval: " + interval + " s");
        if (interval < 20 || interval > 200)
            interval = 20;
        else
            NetUtils.logDebug(this, "Set request interval to: " + interval + " s");
        return interval;
    }

    /**
     * @return 获取模式
     */
    protected final int getMode() {
        return mode;
    }

    /**
     * @return 获取请求广告的间隔(s)
     */
    protected final int getRequestInterval() {
        return requestInterval;
    }

    /**
     * 是否已配置
     */
    protected final boolean isContentSet() {
        return contentSet;
    }

    protected final boolean isDescriptionSet() {
        return descriptionSet;
    }

    /**
     * 是否已设置透明度
     */
    protected final boolean isTransparentSet() {
        return transparentSet;
    }

    protected final Long getLastRefreshTime() {
        return lastRefreshTime;
    }

    protected final void setLastRefreshTime(Long refreshTime) {
        lastRefreshTime = refreshTime;
    }

    /**
     * 获取无广告时的刷新时间
     */
    protected final int getNoAdInterval() {
        return noAdInterval;
    }

    /**
     * 获取预读类型
     */
    public final int getPreloadType() {
        return preloadType;
    }

    /**
     * 获取配置刷新时间缓冲
     */
    protected final int getIntervalBuffer() {
        return intervalBuffer;
    }

    /**
     * 获取广告内容
     */
    protected final String getContent() {
        return content;
    }

    /**
     * 获取透明度
     */
    protected final int getTransparent() {
        return transparent;
    }

    protected final String getDescription() {
        return description;
    }

    /**
     * @return 获取配置的请求广告的间隔(s)
     */
    protected final int getConfiguredInterval() {
        return configuredInterval;
    }

    protected final boolean isEnabled() {
        return enabled;
    }

    protected final String getBannerUrl() {
        return bannerUrl;
    }

    protected final String getStatUrl() {
        return statUrl;
    }

    /**
     * 获取上传阈值
     */
    protected final int getShowThreshold() {
        return showThreshold;
    }

    /**
     * 获取是否打开水印
     */
    protected final int getWatermarkOpen() {
        return watermarkOpen;
    }

    protected final String getProvince() {
        return province;
    }

    /**
     * 获取城市
     */
    protected final String getCity() {
        return city;
    }

    /**
     * 获取运营商
     */
    protected final String getIsp() {
        return isp;
    }

    protected final String getAdSource() {
        return adSource;
    }

    protected final String getAdExtra() {
        return adExtra;
    }

    protected final void setBannerMode(int bannerMode) {

    }

    protected final void setBannerUrl(String url) {
        bannerUrl = url;
    }

    protected final void setClickMode(int clickMode) {

    }

    protected final void setStatUrl(String statUrl) {
        this.statUrl = statUrl;
    }

    protected final void setAid(String aid) {
        this.aid = aid;
    }

    protected final void setContent(String content) {
        this.content = content;
        // Marks the content as configured even when the value passed is null.
        contentSet = true;
    }

    protected final void setDescription(String description) {
        this.description = description;
        descriptionSet = true;
    }

    /**
     * 设置刷新广告的间隔(s)
     */
    protected final void setConfiguredInterval(int interval) {
        // Zero is stored as-is and bypasses clampInterval. Any other value is clamped, so 5 or 500
        // become 20 and 60 stays 60.
        if (interval == 0)
            configuredInterval = 0;
        else
            configuredInterval = clampInterval(interval);
    }

    /**
     * 设置请求广告的间隔(s)，-1 表示使用配置的间隔
     */
    protected final void setRequestInterval(int interval) {
        // -1 copies configuredInterval without clamping again; that value is either its default of
        // 20, 0, or an already clamped value. 0 is kept. Anything else is clamped: 10 becomes 20,
        // and 120 stays 120.
        if (interval == -1)
            requestInterval = configuredInterval;
        else if (interval == 0)
            requestInterval = 0;
        else
            requestInterval = clampInterval(interval);
        NetUtils.logDebug(this, "Set request interval:" + requestInterval);
    }

    protected final void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * 是否暂停广告
     */
    protected final boolean isPaused() {
        return paused;
    }

    protected final void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * 设置透明度
     */
    protected final void setTransparent(int transparent) {
        this.transparent = transparent;
        // Flags that a transparency was given, so callers can keep the default of 100 otherwise.
        transparentSet = true;
    }

    /**
     * 设置是否打开水印
     */
    protected final void setWatermarkOpen(int watermarkOpen) {
        this.watermarkOpen = watermarkOpen;
    }

    /**
     * 设置上传阈值
     */
    protected final void setShowThreshold(int showThreshold) {
        this.showThreshold = showThreshold;
    }

    /**
     * 设置省份
     */
    protected final void setProvince(String province) {
        this.province = province;
    }

    /**
     * 设置城市
     */
    protected final void setCity(String city) {
        this.city = city;
    }

    /**
     * 设置运营商
     */
    protected final void setIsp(String isp) {
        this.isp = isp;
    }

    protected final void setNoAdInterval(int noAdInterval) {
        // Never stores less than the current requestInterval. With requestInterval at 30, passing
        // 10 stores 30 and passing 60 stores 60. The comparison uses requestInterval at call time,
        // so call setRequestInterval first.
        this.noAdInterval = noAdInterval >= requestInterval ? noAdInterval : requestInterval;
    }

    protected final void setAdSource(String source) {
        adSource = source;
    }

    public final void setPreloadType(int preloadType) {
        this.preloadType = preloadType;
    }

    protected final void setAdExtra(String adExtra) {
        this.adExtra = adExtra;
    }

    /**
     * 设置配置的刷新时间(s)的缓冲值
     */
    protected final void setIntervalBuffer(int intervalBuffer) {
        this.intervalBuffer = intervalBuffer;
        NetUtils.logDebug(this, "set interval buffer: " + intervalBuffer);
    }

    /**
     * Returns the cached language if it is non-empty. Otherwise it reads APP_LANGUAGE from the
     * manifest meta-data and caches it. Returns null when the key is missing or the package lookup
     * throws. If the package manager or meta-data is null, it returns the still-empty cached
     * field.
     */
    protected final String getLanguage(Context context) {
        PackageManager packageManager;
        ApplicationInfo applicationInfo;
        String language = null;

        if (this.language == null || this.language.length() <= 0) {
            try {
                packageManager = context.getPackageManager();
                if (packageManager != null) {
                    applicationInfo = packageManager.getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
                    if (applicationInfo != null && applicationInfo.metaData != null) {
                        try {
                            // Bundle.get returns null for a missing key, so toString throws and
                            // the catch below returns null. A non-string value, such as a number,
                            // is stored in its string form.
                            language = applicationInfo.metaData.get("APP_LANGUAGE").toString();
                            if (language != null)
                                this.language = language;
                        } catch (Exception e) {
                            Log.e("UMOBSDK", "AndroidManifest.xml中未设置APP_LANGUAGE");
                            return null;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("UMOBSDK", "Failed to get applicationInfo.");
                NetUtils.printStackTrace(e);
                return null;
            }
        }
        return this.language;
    }

    /**
     * 获取渠道id
     */
    protected final String getChannelId(Context context) {
        // Same lookup and caching rules as getLanguage, reading the UMOB_CHID meta-data entry.
        // Null is returned when the entry is missing or the lookup fails.
        PackageManager packageManager;
        ApplicationInfo applicationInfo;
        String chid = null;

        if (this.channelId == null || this.channelId.length() <= 0) {
            try {
                packageManager = context.getPackageManager();
                if (packageManager != null) {
                    applicationInfo = packageManager.getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
                    if (applicationInfo != null && applicationInfo.metaData != null) {
                        try {
                            chid = applicationInfo.metaData.get("UMOB_CHID").toString();
                            if (chid != null)
                                channelId = chid;
                        } catch (Exception e) {
                            Log.e("UMOBSDK", "AndroidManifest.xml中未设置CHID");
                            return null;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("UMOBSDK", "Failed to get applicationInfo.");
                NetUtils.printStackTrace(e);
                return null;
            }
        }
        return channelId;
    }

    /**
     * 获取appkey
     */
    protected final String getAppKey(Context context) {
        // Same lookup and caching rules as getLanguage, reading the UMOB_APPKEY meta-data entry.
        // Every call repeats the manifest lookup until a non-empty key has been cached.
        PackageManager packageManager;
        ApplicationInfo applicationInfo;
        String appKey = null;

        if (this.appKey == null || this.appKey.length() <= 0) {
            try {
                packageManager = context.getPackageManager();
                if (packageManager != null) {
                    applicationInfo = packageManager.getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
                    if (applicationInfo != null && applicationInfo.metaData != null) {
                        try {
                            appKey = applicationInfo.metaData.get("UMOB_APPKEY").toString();
                            if (appKey != null)
                                this.appKey = appKey;
                        } catch (Exception e) {
                            Log.e("UMOBSDK", "AndroidManifest.xml中未设置APPKEY");
                            return null;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("UMOBSDK", "Failed to get applicationInfo.");
                NetUtils.printStackTrace(e);
                return null;
            }
        }
        return this.appKey;
    }

    /**
     * 获取app id
     */
    protected final String getAid(Context context) {
        // A cached non-empty id is returned without touching the database.
        if (aid != null && aid.length() > 0)
            return aid;

        AdStatsStore confDB;
        Cursor itemProc = null;
        try {
            confDB = AdStatsStore.getInstance(context);
            itemProc = confDB.queryConfig();

            // A null or empty result returns the current aid, which may itself be null or empty,
            // and caches nothing. The next call queries again.
            if (itemProc == null || itemProc.getCount() == 0) {
                NetUtils.logDebug(this, "Conf db is empty!");
                return aid;
            }

            itemProc.moveToFirst();
            // Only the first row's _aid column is read. getColumnIndexOrThrow throws if the column
            // is absent; that is logged, and aid keeps its previous value.
            aid = itemProc.getString(itemProc.getColumnIndexOrThrow("_aid"));
        } catch (Exception e) {
            NetUtils.printStackTrace(e);
        } finally {
            // Runs on every path, including the early return for an empty table, so the cursor is
            // always closed once obtained.
            if (itemProc != null)
                itemProc.close();
        }
        return aid;
    }

    /**
     * 获取admaster链接
     */
    protected final String getAdmasterUrl(Context context) {
        // A cached non-empty URL skips reading the asset file.
        if (admasterUrl != null && admasterUrl.length() > 0)
            return admasterUrl;

        AssetManager assetMgr = context.getAssets();
        InputStream inputStream;

        // 利用Properties读取配置文件
        try {
            // umob_conf.ini需要放置在"/assets/"目录下
            inputStream = assetMgr.open("umob_conf.ini");
            Properties properties = new Properties();
            properties.load(inputStream);
            inputStream.close();
            // A missing or empty ADMASTER_URL is only logged, and that null or empty value is
            // returned. Because the cache check needs a non-empty string, the file is read again
            // on the next call.
            admasterUrl = properties.getProperty("ADMASTER_URL");
            if (admasterUrl == null || admasterUrl.length() <= 0)
                Log.e("UMOBSDK", "umob_conf.ini中未设置ADMASTER_URL");
        } catch (Exception e) {
            NetUtils.printStackTrace(e);
            // A missing asset file or a read failure returns null instead of the field's current
            // value.
            return null;
        }
        return admasterUrl;
    }
}
