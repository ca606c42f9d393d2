/*
 * Attached as a touch listener, it tints ImageButton and ImageView instances through a colour
 * filter and changes other views through alpha.
 */
package com.welbeno.manga_german.download;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

/**
 * Dims image views with a grey tint and other views through alpha while pressed, and restores them
 * on release, or when the gesture is cancelled.
 */
public final class PressHighlightListener implements View.OnTouchListener {
    private static final int DIM_COLOR = Color.argb(155, 185, 185, 185);
    /**
     * A colour filter with zero alpha leaves the image looking as it did before the press.
     */
    private static final int TRANSPARENT_COLOR = Color.argb(0, 185, 185, 185);

    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // ImageButton is tested first even though it is an ImageView subclass; both branches act
        // the same.
        if (view instanceof ImageButton) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                ((ImageButton) view).setColorFilter(DIM_COLOR);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                ((ImageButton) view).setColorFilter(TRANSPARENT_COLOR);
            }
        } else if (view instanceof ImageView) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                ((ImageView) view).setColorFilter(DIM_COLOR);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                ((ImageView) view).setColorFilter(TRANSPARENT_COLOR);
            }
        } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            view.setAlpha(0.7f);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            view.setAlpha(1.0f);
        }
        // Returning false leaves the event unconsumed, so the view's own click and long-click
        // handling still run.
        return false;
    }
}
