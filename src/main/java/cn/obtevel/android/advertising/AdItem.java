/*
 * Holds one item of an ad, first as parsed from the response JSON, then as completed during
 * loading. The type, tag, url and text stay as parsed. The colours, transparency, downloaded image
 * bytes and loaded web view are set afterwards, and AdContentView reads them when it builds the
 * item's view.
 */
package cn.obtevel.android.advertising;

import org.json.JSONObject;

/**
 * One part of an ad: a banner image, an image or a text in colours, or a web page. AdResourceLoader
 * fills in the downloaded data and the colours that apply.
 */
public final class AdItem {
    private final String resourceType;
    private final String tagName;
    private final String resourceUrl;
    private final String text;
    /**
     * Not final, unlike the parsed fields above, so the colour that applies can replace the item's
     * own.
     */
    private String contentColor;
    private String descriptionColor;
    private int transparent;
    private byte[] imageData = null;
    private int imageType = 0;
    private AdWebView webView = null;

    AdItem(JSONObject json) {
        // A missing key gives null; a null or unknown type makes ResourceType.fromString throw
        // when the item is shown.
        resourceType = json.optString("type", null);
        tagName = json.optString("tag", null);
        resourceUrl = json.optString("url", null);
        text = json.optString("text", null);
        contentColor = json.optString("content_color", null);
        descriptionColor = json.optString("description_color", null);
        // -1 when absent, the value that AdContentView.color treats as keeping the colour's own
        // alpha.
        transparent = json.optInt("transparent", -1);
    }

    public String getResourceType() {
        return resourceType;
    }

    public String getTagName() {
        return tagName;
    }

    public String getResourceUrl() {
        return resourceUrl;
    }

    public String getText() {
        return text;
    }

    public byte[] getImageData() {
        return imageData;
    }

    public void setImageData(byte[] data) {
        imageData = data;
    }

    /**
     * 1 for a GIF, 0 for any other image.
     */
    public void setImageType(int type) {
        imageType = type;
    }

    public String getContentColor() {
        return contentColor;
    }

    public void setContentColor(String color) {
        contentColor = color;
    }

    public String getDescriptionColor() {
        return descriptionColor;
    }

    public void setDescriptionColor(String color) {
        descriptionColor = color;
    }

    public int getTransparent() {
        return transparent;
    }

    public void setTransparent(int transparent) {
        this.transparent = transparent;
    }

    public AdWebView getWebView() {
        return webView;
    }

    public void setWebView(AdWebView webView) {
        this.webView = webView;
    }
}
