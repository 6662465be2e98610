/*
 * Listens to an ad-switch animation. At start it marks the view as animating and blocks clicks
 * while an old ad is showing. At end it makes newAd the current ad of oldAdView and removes and
 * recycles the previous one. For some indices it then starts a second animation. Last, it
 * re-enables clicks, shows the new ad and clears the animating flag.
 */
package cn.obtevel.android.advertising;

import android.view.View;
import android.view.animation.Animation;

import cn.obtevel.android.ad.anim.AnimationFactory;
import cn.obtevel.android.ad.net.NetUtils;

final class SwitchAnimationListener implements Animation.AnimationListener {
    private UMOBAdView adView;
    private AdContentView newAd = null;
    private UMOBAdView oldAdView = null;
    private int animIndex = 0;

    SwitchAnimationListener(UMOBAdView adView, UMOBAdView oldAdView, AdContentView newAd, int animIndex) {
        this.adView = adView;
        this.oldAdView = oldAdView;
        this.newAd = newAd;
        this.animIndex = animIndex;
    }

    public void onAnimationEnd(Animation animation) {
        NetUtils.logDebug(this, "结束播放广告切换动画....");
        // With a null newAd nothing happens at the end, so the animating flag set at start stays
        // on.
        if (newAd != null) {
            // The previous ad is captured before setCurrentAd replaces it, so it can still be
            // detached and recycled.
            AdContentView previousAd = oldAdView.currentAd;
            UMOBAdView.setCurrentAd(oldAdView, newAd);

            if (previousAd != null) {
                oldAdView.removeView(previousAd);
                previousAd.recycle();
            }

            // Indices 5 and 7 are single-step. For others, such as 1 or 3, the animation numbered
            // one higher (2 or 4) is created and started on oldAdView.
            if (animIndex != 5 && animIndex != 7) {
                Animation nextAnim = AnimationFactory.create(animIndex + 1, oldAdView);
                if (oldAdView.isAnimationEnabled() == false) {
                    // With animations disabled, a zero duration makes the follow-up step finish at
                    // once.
                    nextAnim.setDuration(0);
                }
                oldAdView.startAnimation(nextAnim);
            }

            oldAdView.setClickable(true);
            newAd.setVisibility(View.VISIBLE);
            // The flag is cleared on adView, the same view marked as animating at start, which may
            // differ from oldAdView.
            UMOBAdView.setAnimating(adView, false);
        }
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationStart(Animation animation) {
        NetUtils.logDebug(this, "开始播放广告切换动画....");
        // Clicks are blocked only when there is an old ad to cover. The end handler always sets
        // the view clickable again.
        UMOBAdView.setAnimating(adView, true);
        if (oldAdView != null && oldAdView.currentAd != null) {
            oldAdView.setClickable(false);
        }
    }
}
