package cn.obtevel.android.ad.anim;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import cn.obtevel.android.advertising.UMOBAdView;

/**
 * The ad switch animations. An odd index takes the old ad out; the even one after it (2 after 1, 4
 * after 3) brings the new ad in. 5 and 7 have none after them.
 */
public final class AnimationFactory {
    private AnimationFactory() {
    }

    public static Animation create(int index, UMOBAdView adView) {
        int width = adView.getWidth();
        int height = adView.getHeight();
        Animation animation;
        switch (index) {
            case 1:
                // out through the top
                animation = new TranslateAnimation(0, 0, 0, -height);
                break;
            case 2:
                // in from the bottom
                animation = new TranslateAnimation(0, 0, height, 0);
                break;
            case 3:
                animation = new AlphaAnimation(1, 0);
                break;
            case 4:
                animation = new AlphaAnimation(0, 1);
                break;
            case 5:
                // folds to its middle line
                animation = new ScaleAnimation(1, 1, 1, 0, width / 2f, height / 2f);
                break;
            default:
                // 7: out to the left
                animation = new TranslateAnimation(0, -width, 0, 0);
                break;
        }
        animation.setDuration(500);
        return animation;
    }
}
