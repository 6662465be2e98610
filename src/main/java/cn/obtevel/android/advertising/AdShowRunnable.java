/*
 * Puts a prepared ad content view on screen. It sizes the ad view, attaches the content and tells
 * the controller the request is finished. It then either shows the content at once or plays a
 * randomly chosen entry animation. Finally it records one show in the stats store and starts an
 * upload once the show count reaches the configured threshold. If the view or content is null, or
 * any step throws, the content is detached and recycled instead.
 */
package cn.obtevel.android.advertising;

import android.util.Log;
import android.view.View;

import cn.obtevel.android.ad.net.NetUtils;

import java.util.ArrayList;
import java.util.Random;

/**
 * 执行广告的展示
 *
 */
final class AdShowRunnable implements Runnable {
    private AdContentView adContent = null; // 保存待显示的广告视图组件
    private boolean instantShow = false; // 立即显示
    private UMOBAdView adViewRef; // 用于显示广告的视图

    /**
     * The index argument is not stored or used.
     */
    public AdShowRunnable(UMOBAdView adView, AdContentView adContent, int index,
            boolean instantShow) {
        adViewRef = adView;
        this.adContent = adContent;
        this.instantShow = instantShow;
    }

    public final void run() {
        try {
            if (adViewRef != null && adContent != null) {
                NetUtils.logDebug(this, "show ad!");
                // The content starts hidden; the instant-show path or the animation's end listener
                // makes it visible later.
                adContent.setVisibility(View.INVISIBLE);
                UMOBAdView.setShowing(adViewRef, false);

                // 更新广告视图的尺寸，并将广告内容加入到广告视图中
                UMOBAdView.setAdSize(adViewRef, adContent.getAdWidth(), adContent.getAdHeight());
                adViewRef.addView(adContent);
                adViewRef.onAdAttached();
                UMOBAdView.getController(adViewRef).clearRequesting(false);
                UMOBAdView.getController(adViewRef).updateView(true);

                // 播放广告动画
                if (instantShow) {
                    UMOBAdView.showAdContent(adViewRef, adContent);
                } else {
                    // 随机选取一个奇数动画编号，直到它在允许的动画列表中
                    Random random = new Random();
                    // nextInt(5) gives 0..4, so shifting left and adding one yields only 1, 3, 5,
                    // 7 or 9. The loop redraws until the number is in the view's allowed list. An
                    // empty list accepts the first draw.
                    int animIndex = (random.nextInt(5) << 1) + 1;
                    ArrayList animList = adViewRef.getAnimList();
                    while (animList.size() > 0 && !animList.contains(animIndex)) {
                        animIndex = (random.nextInt(5) << 1) + 1;
                    }
                    // A draw of 9 is played as 7, so the animation actually used is 1, 3, 5 or 7.
                    UMOBAdView.playAnimation(adViewRef, adContent, animIndex == 9 ? 7 : animIndex);
                }

                // 统计广告的展示次数
                AdStatsStore statsStore = AdStatsStore.getInstance(adViewRef.context);
                // Records one show of type 1 for this ad id and position. The count read just
                // below uses the same type 1.
                statsStore.recordShow(adContent.getAdData().getAdId(),
                        adContent.getAdData().getAdPosition(), 1);

                // 如果当前展示的次数达到阈值则进行统计信息上传
                if (statsStore.getShowCount(1) >= AdConfig.getInstance()
                        .getShowThreshold()) {
                    NetUtils.logDebug(this, "展示次数到达上传阀值..");
                    AdUploader uploader = new AdUploader(adViewRef.adKey);
                    uploader.upload(adViewRef.context, -1, -1, 1);
                }
                // Returning here skips the cleanup below, which only runs after a null view or
                // content or an exception.
                return;
            }
        } catch (Exception e) {
            Log.e("UMOBSDK", "出现问题: " + e.getMessage());
            e.printStackTrace();
        }

        // 清除广告内容
        if (adContent != null) {
            NetUtils.logDebug(this, "广告展示过程中出现问题(有可能是view没被显示)，清除广告内容..");
            UMOBAdView.getController(adViewRef).clearRequesting(false);
            adViewRef.removeView(adContent);
            adContent.recycle();
            adContent = null;
            if (instantShow) {
                // For an instant show, marks the view loaded, so a LoadWaitRunnable polling
                // isLoaded stops waiting.
                UMOBAdView.setLoaded(adViewRef, true);
            }
        }
    }
}
