package cn.obtevel.android.advertising;

/**
 * The kind of an ad item, as the ad server names it. The ordinals are what AdResourceLoader switches
 * on: 0 banner image, 1 image with colours, 2 colours only (text), 3 web page.
 */
public enum ResourceType {
    BANNER, IMAGE, TEXT, WEB;

    /**
     * "banner" gives BANNER, and so on, ignoring case. An unknown or null name throws.
     */
    public static ResourceType fromString(String name) {
        return valueOf(name.toUpperCase());
    }
}
