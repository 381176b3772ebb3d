/*
 * Scroll view that moves a header view down by half of each scroll offset, so the header scrolls
 * up at half speed. It also reports how far the scroll has gone as a percentage of the header's
 * height. While the view is at its top, drags report how far the finger has moved since it went
 * down, and lifting or cancelling the touch reports the end. Both callbacks are optional and are
 * set from outside, along with the header.
 */
package com.veldavio.familyforteacher.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * 头部视差滚动的ScrollView：滚动时头部以一半速度移动，并报告滚过头部的百分比；下拉时报告拉动距离
 */
public class ParallaxScrollView extends ScrollView {
    private View parallaxView;
    private OnTranslateListener onTranslateListener;
    private OnSwipeListener onSwipeListener;
    /**
     * Y of the last ACTION_DOWN, or -1 when no touch is under way.
     */
    private float lastY = -1;

    public ParallaxScrollView(Context context) {
        super(context);
    }

    public ParallaxScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setParallaxView(View parallaxView) {
        this.parallaxView = parallaxView;
    }

    public void setOnTranslateListener(OnTranslateListener onTranslateListener) {
        this.onTranslateListener = onTranslateListener;
    }

    public void setOnSwipeListener(OnSwipeListener onSwipeListener) {
        this.onSwipeListener = onSwipeListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (parallaxView != null) {
            // Half of the scroll offset: at t = 200 the header sits 100 px below its place, so it
            // appears to move up by only 100.
            parallaxView.setTranslationY(t / 2f);
            // Checking the height avoids dividing by zero before the header is laid out.
            if (onTranslateListener != null && parallaxView.getHeight() > 0) {
                // An integer percentage with no cap at 100: t = 150 with a 300 px header gives 50,
                // and t = 600 gives 200.
                onTranslateListener.onTranslate(t * 100 / parallaxView.getHeight());
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (onSwipeListener != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastY = ev.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Only a pull while already at the top counts. The delta is measured from the
                    // down point rather than the previous move, so it grows over one drag.
                    if (lastY >= 0 && getScrollY() == 0) {
                        onSwipeListener.onSwiping(ev.getY() - lastY);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    lastY = -1;
                    // Called on every up or cancel, even when no pull was reported.
                    onSwipeListener.onSwipeUp();
                    break;
            }
        }
        // The scroll view still handles every event, so reporting never consumes the touch.
        return super.onTouchEvent(ev);
    }

    public interface OnTranslateListener {
        void onTranslate(int percent);
    }

    public interface OnSwipeListener {
        void onSwiping(float deltaY);

        void onSwipeUp();
    }
}
