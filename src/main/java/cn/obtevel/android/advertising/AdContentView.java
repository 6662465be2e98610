/*
 * Turns one ad response into a horizontal row of 320x50 dp: one child per item, chosen by resource
 * type, then an optional watermark and an action button whose tap is forwarded to the ad view. The
 * getters hand back the size, response, link session and button, and recycle detaches the
 * children.
 */
package cn.obtevel.android.advertising;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.obtevel.android.ad.net.NetUtils;
import cn.obtevel.android.session.AdSession;

/**
 * One ad as it is shown, 320x50 dp: its items side by side as AdResourceLoader prepared them (a
 * banner image, an image or a text in their colours and transparency, a loaded web page), then
 * the watermark and the action button.
 */
public final class AdContentView extends LinearLayout {
    private final AdResponse adData;
    private final AdSession adLink;
    private final Button actionButton;
    private final int adWidth;
    private final int adHeight;

    AdContentView(final UMOBAdView adView, AdResponse response) {
        super(adView.getContext());
        adData = response;
        adLink = response.getLink() == null ? null : new AdSession(adView.getContext(), response.getLink());
        // Pixels from dp: at density 1.5 the row is 480x75 px, and the int casts drop any
        // fraction.
        float density = getResources().getDisplayMetrics().density;
        adWidth = (int) (320 * density);
        adHeight = (int) (50 * density);
        setOrientation(HORIZONTAL);
        setLayoutParams(new RelativeLayout.LayoutParams(adWidth, adHeight));

        for (Object o : response.getItems()) {
            AdItem item = (AdItem) o;
            // fromString throws on a null or unknown type, so one such item aborts the whole
            // constructor; the cases follow ResourceType's declaration order, so reordering that
            // enum changes which branch runs.
            switch (ResourceType.fromString(item.getResourceType()).ordinal()) {
                case 0:
                    // Width 0 with weight 1: banner, text and web items share equally the width
                    // left after the fixed-size children.
                    addView(image(item.getImageData()), new LayoutParams(0, adHeight, 1));
                    break;
                case 1:
                    ImageView icon = image(item.getImageData());
                    icon.setBackgroundColor(color(item.getContentColor(), item.getTransparent()));
                    // A square of the row's height, for example 75x75 px at density 1.5, with the
                    // item's colour behind the image.
                    addView(icon, new LayoutParams(adHeight, adHeight));
                    break;
                case 2:
                    TextView text = new TextView(getContext());
                    text.setText(item.getText());
                    // -1 keeps the description colour's own alpha, so the item's transparency
                    // applies to the background only.
                    text.setTextColor(color(item.getDescriptionColor(), -1));
                    text.setBackgroundColor(color(item.getContentColor(), item.getTransparent()));
                    addView(text, new LayoutParams(0, adHeight, 1));
                    break;
                case 3:
                    if (item.getWebView() != null) {
                        addView(item.getWebView(), new LayoutParams(0, adHeight, 1));
                    }
                    break;
                default:
                    break;
            }
        }
        if (response.getWatermarkData() != null) {
            // A third of the row's height on each side: 75 / 3 gives 25 px, and integer division
            // drops any remainder.
            addView(image(response.getWatermarkData()), new LayoutParams(adHeight / 3, adHeight / 3));
        }

        GradientDrawable down = new GradientDrawable();
        down.setColor(Color.LTGRAY);
        GradientDrawable up = new GradientDrawable();
        up.setColor(Color.rgb(30, 90, 200));
        actionButton = new Button(getContext());
        actionButton.setText("查看");
        actionButton.setTextColor(Color.WHITE);
        actionButton.setBackgroundDrawable(up);
        actionButton.setOnTouchListener(new ButtonTouchListener(adView, up, down));
        actionButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Forwarding the tap makes the button act as a click on the ad view itself.
                adView.performClick();
            }
        });
        // Wrap-content width sizes the button by its text; the weighted items take what remains.
        addView(actionButton, new LayoutParams(LayoutParams.WRAP_CONTENT, adHeight));
    }

    private ImageView image(byte[] data) {
        ImageView image = new ImageView(getContext());
        // Null data leaves an empty image view; bytes that BitmapFactory cannot decode give a null
        // bitmap, which also shows nothing.
        if (data != null) {
            image.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
        }
        return image;
    }

    /**
     * The colour with the transparency as its alpha (0-255); -1 keeps the colour's own alpha. An
     * invalid colour gives none.
     */
    private static int color(String color, int transparent) {
        if (!NetUtils.isValidColor(color)) {
            return Color.TRANSPARENT;
        }
        int value = Color.parseColor(color);
        // Keeps the RGB bits and puts the transparency in the top byte: "#FF0000" with 128 gives
        // 0x80FF0000, half-transparent red.
        return transparent == -1 ? value : (value & 0xFFFFFF) | (transparent << 24);
    }

    int getAdWidth() {
        return adWidth;
    }

    int getAdHeight() {
        return adHeight;
    }

    AdResponse getAdData() {
        return adData;
    }

    /**
     * The ad's landing page, or null for an ad without a link.
     */
    AdSession getAdLink() {
        return adLink;
    }

    Button getActionButton() {
        return actionButton;
    }

    /**
     * Lets go of the parts, which frees the web view for the next web ad.
     */
    void recycle() {
        removeAllViews();
    }
}
