/*
 * Fetches the images and watermark an ad response lists, either from the cache or by download, and
 * loads any web-page item into a WebView. Once nothing is outstanding, it merges the fetched data
 * and display overrides into the response items and hands the AdInfo back to the controller. start
 * stores the controller and info, then calls loadImages to fill urlMap, dataCache and
 * pendingRequests, then starts each queued HttpTask. Each finished download (onRequestComplete)
 * and the page callback (onWebViewLoaded) clear their own pending mark and call isAllLoaded. The
 * first caller to find nothing pending runs applyResources, which the applied flag limits to one
 * run per start.
 */
package cn.obtevel.android.advertising;

import android.content.Context;

import cn.obtevel.android.ad.net.HttpTask;
import cn.obtevel.android.ad.net.NetUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * 广告资源加载类 用于异步下载相关资源
 */
public class AdResourceLoader implements RequestCallback {

    /**
     * 缓存管理器
     */
    private CacheManager cacheManager = null;

    /**
     * 已发出的下载请求清单
     */
    private HashSet pendingRequests = null;

    /**
     * 已下载资源的数据缓存，value为byte[]
     */
    private Hashtable dataCache = null;

    /**
     * 资源标签名到资源url及文件名的映射
     */
    private Hashtable urlMap = null;

    /**
     * 当前请求的广告资源
     */
    private AdInfo adInfo = null;

    /**
     * 控制触发广告资源加载和回调的AdController
     */
    private AdController adController = null;

    /**
     * Web浏览器
     */
    private AdWebView webView = null;

    /**
     * web浏览器加载挂起
     */
    private boolean webViewPending = false;

    /**
     * applyResources has run for this start: the callers that finish together may each find
     * everything loaded, and only the first applies.
     */
    private boolean applied = false;

    // 上下文对象
    private Context context = null;

    /**
     * 构造函数
     */
    public AdResourceLoader() {
        // 创建缓存管理器
        this.cacheManager = new CacheManager();
        // 请求同步集合
        this.pendingRequests = new HashSet();
        // 缓存数据集合
        this.dataCache = new Hashtable();
        // urlMap maps each tag name to a two-element array: index 0 is the full resource url and
        // index 1 the text after its last slash. getTagName and applyResources read those indexes.
        this.urlMap = new Hashtable();
    }

    /**
     * 根据资源清单构造下载内容的HttpTask
     */
    private boolean loadImages(AdResponse response, ArrayList resList) {

        try {

            // 防止当前待请求清单非空
            if (!pendingRequests.isEmpty()) {
                // Clearing here drops requests left from an earlier start, so isAllLoaded counts
                // only this response's downloads.
                pendingRequests.clear();
            }

            // 同步请求清单
            synchronized (pendingRequests) {
                Iterator iterator = resList.iterator();
                // The same store is passed to every loadFromCache call below, for items and
                // watermark alike.
                AdStatsStore store = AdStatsStore.getInstance(context);
                // 遍历，获取各个资源url
                while (iterator.hasNext()) {
                    AdItem item = (AdItem) iterator.next();
                    String resStr = item.getResourceType();
                    String tagName = item.getTagName();

                    // 获取资源路径url
                    String resourceUrl = item.getResourceUrl();
                    // 加载类型（按资源类型的序号区分）
                    switch (ResourceType.fromString(resStr).ordinal()) {
                        // banner、pause,有图片加载的队列中
                        case 0:
                        case 1:
                            // Items lacking a tag or url are skipped without failing the load;
                            // they get no urlMap entry and no request.
                            if (tagName == null || resourceUrl == null) {
                                break;
                            }
                            // 取出图片名称放在name中
                            String name = resourceUrl
                                    .substring(resourceUrl.lastIndexOf("/") + 1);
                            // 将资源的 URL 放到 urlMap 中
                            urlMap.put(tagName, new String[]{resourceUrl,
                                    name});
                            NetUtils.logVerbose(this,"Image name = " + name);
                            // 获得资源url的 md5
                            String key = NetUtils.md5(resourceUrl);
                            // The cache key is the MD5 of the full url, the same key
                            // onRequestComplete uses when saving, so a later start finds the
                            // downloaded bytes.
                            NetUtils.logVerbose(this,"dbKey(uri)"+key);
                            // 尝试从缓存库中读取该图片
                            if (cacheManager.loadFromCache(store, tagName, key, dataCache)) {
                                // A true result means this item needs no download; continue skips
                                // queueing a request.
                                NetUtils.logVerbose(this,
                                        "从缓存库读取图片 " + resourceUrl);
                                // 如果存在图片,进入下次循环
                                continue;
                            }
                            NetUtils.logVerbose(this,"即将下载资源:" + resourceUrl);
                            // 如果不存在图片资源,执行如下代码下载该图片
                            HttpTask request = NetUtils.createRequest(resourceUrl,
                                    tagName,
                                    AdHelper.getInstance().getRequestParams(context), this);
                            // A request without a url fails the whole load: start then cancels
                            // through the controller, and tasks already queued are never started.
                            if (request.getUrl() == null) {
                                return false;
                            }
                            // The proxy is applied before queueing; the task only starts later,
                            // when start walks pendingRequests.
                            request.applyProxy(context);
                            pendingRequests.add(request);
                            break;
                        // web页面
                        case 3:
                            // Web-page items need the controller's WebView; the page loads
                            // asynchronously through WebViewLoader, which reports back via
                            // onWebViewLoaded or abort.
                            AdWebView resultweb = this.adController.getWebView();
                            if (resultweb != null) {
                                WebViewLoader loader = new WebViewLoader(this,
                                        context);
                                loader.loadUrl(resultweb, resourceUrl);
                                // While this flag is set isAllLoaded stays false, so
                                // applyResources waits for the page even after every download
                                // ends; on a page error or timeout it is never cleared and nothing
                                // is applied.
                                webViewPending = true;
                            } else {
                                NetUtils.logError(this,
                                        "There is no available webview.");
                                return false;
                            }
                            break;
                        // Any other ordinal, including 2, queues nothing here; applyResources
                        // still configures it.
                        default:
                            break;
                    }
                }
                // 水印是否加载成功
                boolean watermarkLoaded = true;

                // 获取水印资源
                // The watermark goes through the same cache-or-download path as the images, keyed
                // by its own name.
                String name = response.getWatermarkName();
                String watermark = response.getWatermarkUrl();
                // Both watermark name and url are needed; the name serves as the tag key in urlMap
                // and dataCache, so the finished download is stored under it.
                if(name!=null&&watermark!=null){
                    //截取字符串
                    String fileName = watermark.substring(watermark
                            .lastIndexOf("/") + 1);
                    // 将资源的 URL 放到 urlMap 中
                    urlMap.put(name, new String[]{watermark,
                            fileName});
                    NetUtils.logVerbose(this,"Image name = " + fileName);
                    // 获得水印url的 md5
                    String key = NetUtils.md5(watermark);
                    NetUtils.logVerbose(this,"dbKey(uri)"+key);
                    // 尝试从缓存库中读取该水印
                    if (cacheManager.loadFromCache(store, name, key, dataCache)) {
                        NetUtils.logVerbose(this,
                                "从缓存库读取水印 " + watermark);
                        watermarkLoaded = true;
                    }else{
                        NetUtils.logVerbose(this,"即将下载水印:" + watermark);
                        // 如果不存在水印资源,执行如下代码下载该水印
                        HttpTask request = NetUtils.createRequest(watermark, name,
                                AdHelper.getInstance().getRequestParams(context), this);
                        // Unlike an item, a watermark request without a url only marks the
                        // watermark as missing instead of failing the load.
                        if (request.getUrl() == null) {
                            watermarkLoaded = false;
                        }else{
                            request.applyProxy(context);
                            pendingRequests.add(request);
                            watermarkLoaded = true;
                        }
                    }

                }else{
                    NetUtils.logError(this,"slot下发的watermark_url为空");
                    watermarkLoaded = false;
                }

                // watermarkLoaded only chooses this log line; a missing watermark never changes
                // the result.
                if (!watermarkLoaded) {
                    NetUtils.logError(this,"Load remote watermark failed, use default.");
                }
                // true means every resource was queued or served from cache; no task has been
                // started yet.
                return true;
            }
        } catch (Exception e) {
            // Any exception while building the lists ends in returning false, which makes start
            // cancel the request.
            NetUtils.printStackTrace(e);
        }
        return false;
    }

    /**
     * 判断是否全部已下载 item资源 与 水印资源是否完备
     */
    private synchronized boolean isAllLoaded() {
        // 待处理request队列以及webViewPending为空才算结束。
        if (pendingRequests.isEmpty() && !webViewPending) {
            NetUtils.logVerbose(this, "全部资源下载完成!");
            return true;
        }
        // The count logged covers only downloads; a page still loading also returns false with a
        // count of 0.
        NetUtils.logVerbose(this, "还剩" + pendingRequests.size() + "个连接未完成 ");
        return false;
    }


    // 下载图片,完成资源加载进行配置
    private void applyResources() {
        // The check-and-set of applied runs under the lock, so when the last download callback and
        // the page callback both find everything loaded, only one proceeds; the merge itself runs
        // outside the lock.
        synchronized (this) {
            if (applied) {
                return;
            }
            applied = true;
        }
        // 对水印的配置
        String tname;
        String resourceType;
        AdResponse response = adInfo.getResponse();
        // Watermark bytes are looked up by the watermark name; when no download or cache read
        // stored them, the response gets null data.
        response.setWatermarkData((byte[]) dataCache.get(response.getWatermarkName()));

        // 对于各资源项的配置
        ArrayList items = response.getItems();
        Iterator tmpIterator = items.iterator();
        while (tmpIterator.hasNext()) {
            AdItem item = (AdItem) tmpIterator.next();
            tname = item.getTagName();
            resourceType = item.getResourceType();
            // The ordinal picks the same branches as in loadImages: 0 sets image bytes and type, 1
            // merges colors and transparency and sets image bytes, 2 merges colors and
            // transparency only, 3 attaches the loaded WebView.
            int type = ResourceType.fromString(resourceType).ordinal();

            String contentColor;
            String description;
            int transparent;
            switch (type) {
                // 完成banner广告的配置
                case 0:
                    NetUtils.logVerbose(this, "完成banner广告配置:" + tname);
                    // A failed or skipped download leaves no dataCache entry, so the item receives
                    // null image data.
                    item.setImageData((byte[]) dataCache.get(tname));
                    // 获取资源路径
                    String urls[] = (String[]) urlMap.get(tname);
                    // urls[1] is the file name stored by loadImages: banner.gif gives type 1,
                    // banner.png gives 0.
                    item.setImageType(urls[1].endsWith(".gif") ? 1 : 0);
                    break;
                case 1:
                    // Content color precedence: a valid AdConfig content value first, else the
                    // slot's content color when it has one; anything still null or not a valid
                    // color is replaced by the item's own color. E.g. config unset and slot color
                    // invalid, so the item color wins.
                    contentColor = null;
                    // 高优先级覆写字段
                    if (AdConfig.getInstance().isContentSet()
                            && NetUtils
                            .isValidColor(AdConfig.getInstance().getContent())) {
                        contentColor = AdConfig.getInstance().getContent();
                        // 低优先级覆写字段，并且已设定
                    } else if (!NetUtils.isValidColor(contentColor)) {
                        if (adController.getAdSlot().hasContentColor()) {
                            contentColor = adController.getAdSlot().getContentColor();
                        } else {
                            contentColor = null;
                        }
                    }
                    if (contentColor == null || !NetUtils.isValidColor(contentColor)) {
                        contentColor = item.getContentColor();
                    }

                    // 高优先级覆写字段
                    description = null;
                    // The description color goes through the same three levels as the content
                    // color.
                    if (AdConfig.getInstance().isDescriptionSet()
                            && NetUtils.isValidColor(AdConfig.getInstance().getDescription())) {
                        description = AdConfig.getInstance().getDescription();
                        // 低优先级覆写字段，并且已设定
                    } else if (!NetUtils.isValidColor(description)) {
                        if (adController.getAdSlot().hasDescriptionColor()) {
                            description = adController.getAdSlot()
                                    .getDescriptionColor();
                        } else {
                            description = null;
                        }
                    }
                    if (description == null
                            || !NetUtils.isValidColor(description)) {
                        description = item.getDescriptionColor();
                    }

                    // 高优先级覆写字段
                    transparent = -1;
                    // Transparency uses -1 as unset: AdConfig's value if set, else the slot's if
                    // hasTransparent, and a value still -1 falls back to the item's. E.g. config
                    // unset and slot without transparency gives -1, then the item value.
                    if (AdConfig.getInstance().isTransparentSet()) {
                        transparent = AdConfig.getInstance().getTransparent();
                        // 低优先级覆写字段
                    } else {
                        if (adController.getAdSlot().hasTransparent()) {
                            transparent = adController.getAdSlot().getTransparent();
                        } else {
                            transparent = -1;
                        }
                    }
                    if (transparent == -1) {
                        transparent = item.getTransparent();
                    }

                    item.setTransparent(transparent);
                    item.setContentColor(contentColor);
                    item.setDescriptionColor(description);
                    item.setImageData((byte[]) dataCache.get(tname));
                    // Ordinal 1 always gets image type 0, whatever the file name.
                    item.setImageType(0);
                    break;
                case 2:
                    // Ordinal 2 repeats the ordinal 1 color merge but sets no image data or image
                    // type.
                    contentColor = null;
                    // 高优先级覆写字段
                    if (AdConfig.getInstance().isContentSet()
                            && NetUtils
                            .isValidColor(AdConfig.getInstance().getContent())) {
                        contentColor = AdConfig.getInstance().getContent();
                        // 低优先级覆写字段，并且已设定
                    } else if (!NetUtils.isValidColor(contentColor)) {
                        if (adController.getAdSlot().hasContentColor()) {
                            contentColor = adController.getAdSlot().getContentColor();
                        } else {
                            contentColor = null;
                        }
                    }
                    if (contentColor == null || !NetUtils.isValidColor(contentColor)) {
                        contentColor = item.getContentColor();
                    }

                    // 高优先级覆写字段
                    description = null;
                    if (AdConfig.getInstance().isDescriptionSet()
                            && NetUtils.isValidColor(AdConfig.getInstance().getDescription())) {
                        description = AdConfig.getInstance().getDescription();
                        // 低优先级覆写字段，并且已设定
                    } else if (!NetUtils.isValidColor(description)) {
                        if (adController.getAdSlot().hasDescriptionColor()) {
                            description = adController.getAdSlot()
                                    .getDescriptionColor();
                        } else {
                            description = null;
                        }
                    }
                    if (description == null
                            || !NetUtils.isValidColor(description)) {
                        description = item.getDescriptionColor();
                    }

                    // 高优先级覆写字段
                    transparent = -1;
                    if (AdConfig.getInstance().isTransparentSet()) {
                        transparent = AdConfig.getInstance().getTransparent();
                        // 低优先级覆写字段
                    } else {
                        // Here the slot value is taken without a hasTransparent check; if the slot
                        // returns -1, the item's own value is used below.
                        transparent = adController.getAdSlot().getTransparent();
                    }
                    if (transparent == -1) {
                        transparent = item.getTransparent();
                    }

                    item.setTransparent(transparent);
                    item.setContentColor(contentColor);
                    item.setDescriptionColor(description);
                    break;
                // 完成网页的配置
                case 3:
                    NetUtils.logVerbose(this,"完成webwiew的配置:" + tname);
                    // 使用webView
                    if (webView != null) {
                        NetUtils.logVerbose(this,"WebView[" + item.getTagName()
                                + "]加载完成，传给viewDescription");
                        // 将webView放到vote中
                        item.setWebView(webView);
                        // Clearing the field hands the view to one item only; a further web item
                        // would find it null and cancel the request.
                        webView = null;
                    } else {
                        // The loop continues after the cancel, and setAdData still runs once it
                        // ends.
                        adController.cancelRequest();
                    }
                    break;
                default:
                    break;
            }

        }
        // 完成清单队列加载后，进行adController中adData的更新工作
        adController.setAdData(adInfo);
    }

    /**
     * The tag name whose urlMap entry holds url; the request itself does not keep its tag name.
     */
    private String getTagName(String url) {
        // Linear scan comparing each stored url at index 0 with the request's url; when two tags
        // share a url the first in Hashtable iteration order wins, and null comes back when none
        // matches.
        Iterator iterator = urlMap.keySet().iterator();
        while (iterator.hasNext()) {
            String tagName = (String) iterator.next();
            if (((String[]) urlMap.get(tagName))[0].equals(url)) {
                return tagName;
            }
        }
        return null;
    }

    // 回调
    @Override
    public void onRequestComplete(HttpTask request) {
        //取出url
        String urlString = request.getUrlString();
        //资源数据
        byte[] asset = request.getResponseData();

        AdStatsStore store = AdStatsStore.getInstance(context);
        // Only a non-null body with a 2xx status is kept: 200 or 204 pass, 304 or 404 do not. A
        // failed request stores nothing but is still removed from pending below, so the load ends
        // and that item later gets null data.
        if (asset != null && request.getResponseCode() >= 200
                && request.getResponseCode() < 300) {
            String tagName = getTagName(urlString);
            dataCache.put(tagName, asset);
            String uri = ((String[]) urlMap.get(tagName))[0];
            if (uri != null) {
                // 缓存资源
                try {
                    // Hashing the stored url as loadImages does means the next start for the same
                    // url finds this entry through loadFromCache.
                    String key = NetUtils.md5(uri);
                    NetUtils.logVerbose(this, "保存图片到缓存" + key);
                    cacheManager.saveToCache(store, key, asset);
                } catch (Exception e) {
                    // A cache write failure is only logged; the bytes already in dataCache still
                    // reach applyResources.
                    NetUtils.logError(this, "资源存储失败，缓存图片错误：" + uri);
                }
            }
        }
        // Removal takes the set's lock, so it cannot run while start is still walking
        // pendingRequests to start tasks.
        synchronized (pendingRequests) {
            pendingRequests.remove(request);
        }
        // Whichever callback clears the last pending item triggers applyResources, which runs once.
        if (isAllLoaded()) {
            applyResources();
        }

    }

    /**
     * 中止广告资源加载处理
     */
    public void abort() {
        // WebViewLoader reports a page error or timeout through here; webViewPending stays set, so
        // later downloads never trigger applyResources.
        adController.cancelRequest();
    }

    /**
     * 触发广告资源加载处理
     *
     * @param adController 用于配置融合的AdController对象
     * @param adInfo       用于配置融合的广告对象
     */
    public void start(AdController adController, AdInfo adInfo) {
        // A null adInfo makes start do nothing.
        if (adInfo != null) {
            // 获取上下文对象
            this.context = adInfo.getContext();

            // 已请求的slot资源
            this.adInfo = adInfo;
            // 控制器
            this.adController = adController;
            // Resetting applied lets the same loader apply again for a new start.
            this.applied = false;

            AdResponse response = adInfo.getResponse();
            ArrayList items = response.getItems();
            // An empty item list cancels at once; loadImages and the watermark are never reached.
            if (items.isEmpty()) {
                // 过滤资源描述或界面绘制描述为空的广告
                if (adController != null) {
                    NetUtils.logError(this, "资源描述或界面绘制描述为空");
                    adController.cancelRequest();
                }
                return;
            }
            // 添加资源
            if (!loadImages(response, items)) {
                // 请求URL错误
                if (adController != null) {
                    NetUtils.logError(this, "添加资源时出现错误");
                    adController.cancelRequest();
                }
            } else {
                // 开始请求资源
                synchronized (pendingRequests) {
                    // Tasks start only after loadImages has queued all of them, so no callback can
                    // find the set empty while others are still to be added.
                    Iterator iterator = pendingRequests.iterator();
                    while (iterator.hasNext()) {
                        ((HttpTask) iterator.next()).start();
                    }
                }
                // 如果已加载完成，则触发配置融合
                if (isAllLoaded()) {
                    // When every resource came from the cache and there is no web page, nothing is
                    // pending and the ad is applied here on the calling thread; otherwise the last
                    // callback applies it.
                    applyResources();
                }
            }
        }
    }

    /**
     * 回调WebView HTML资源已加载完成
     *
     * @param res 已加载的WebView
     */
    public void onWebViewLoaded(AdWebView res) {
        // Called from WebViewLoader's first-wins success callback; storing the view before the
        // check lets applyResources attach it to the web item.
        webViewPending = false;
        this.webView = res;
        if (isAllLoaded()) {
            applyResources();
        }
    }
}
