package cn.obtevel.android.advertising;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

final class ButtonTouchListener implements View.OnTouchListener {
    private final GradientDrawable normalBackground;
    private final GradientDrawable pressedBackground;

    ButtonTouchListener(UMOBAdView adView, GradientDrawable normal, GradientDrawable pressed) {
        this.normalBackground = normal;
        this.pressedBackground = pressed;
    }

    /**
     * Down shows the pressed drawable with black text, and up shows the normal one with white
     * text. The cast means this may only be attached to a Button. Returning false lets the
     * button's own click handling run.
     */
    public final boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            view.setBackgroundDrawable(pressedBackground);
            ((Button) view).setTextColor(Color.BLACK);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            view.setBackgroundDrawable(normalBackground);
            ((Button) view).setTextColor(Color.WHITE);
        }

        return false;
    }
}
