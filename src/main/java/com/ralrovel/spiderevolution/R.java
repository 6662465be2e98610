package com.ralrovel.spiderevolution;

public final class R {
    public static final class attr {
        public static final int backgroundColor=0x7f010000;
        public static final int TextColor=0x7f010001;
        public static final int Transparent=0x7f010003;
        public static final int refreshInterval=0x7f010002;
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
    }
    public static final class string {
        public static final int app_name=0x7f030000;
    }
    public static final class styleable {
        public static final int[] cn_obtevel_android_ads_UMOBAdView = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003
        };
        public static final int cn_obtevel_android_ads_UMOBAdView_backgroundColor = 0;
        public static final int cn_obtevel_android_ads_UMOBAdView_TextColor = 1;
        public static final int cn_obtevel_android_ads_UMOBAdView_refreshInterval = 2;
        public static final int cn_obtevel_android_ads_UMOBAdView_Transparent = 3;
    };
}
