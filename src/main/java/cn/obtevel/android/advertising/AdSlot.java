package cn.obtevel.android.advertising;

/**
 * The ad view's own display settings. They come before an item's own colours and transparency,
 * but after the ones the server sends (AdConfig).
 */
public final class AdSlot {
    private String contentColor = null;
    private String descriptionColor = null;
    private int transparent = -1;

    public boolean hasContentColor() {
        return contentColor != null;
    }

    public String getContentColor() {
        return contentColor;
    }

    void setContentColor(String color) {
        contentColor = color;
    }

    public boolean hasDescriptionColor() {
        return descriptionColor != null;
    }

    public String getDescriptionColor() {
        return descriptionColor;
    }

    void setDescriptionColor(String color) {
        descriptionColor = color;
    }

    /**
     * -1 means unset.
     */
    public boolean hasTransparent() {
        return transparent != -1;
    }

    public int getTransparent() {
        return transparent;
    }

    void setTransparent(int transparent) {
        this.transparent = transparent;
    }
}
