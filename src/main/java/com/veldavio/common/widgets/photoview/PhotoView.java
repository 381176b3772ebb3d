/*
 * Extends ImageView with optional pinch zoom and an animation that shrinks the view onto another
 * view's rectangle. Zoom changes the view's own scaleX and scaleY properties, not the image
 * matrix, and is clamped between 1 and MAX_SCALE. Touches reach the gesture detector only after
 * enable(); once a pinch starts, the ImageView gets a cancel event instead, so the gesture cannot
 * fire a click. getInfo records this view's screen rectangle in an Info, and another PhotoView's
 * animaTo moves its displayed image onto that rectangle.
 */
package com.veldavio.common.widgets.photoview;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可双指缩放的 ImageView（enable 后生效），并能以动画缩放到另一个 PhotoView 的位置
 */
public class PhotoView extends ImageView {
    /**
     * Upper zoom bound; the lower bound of 1 is fixed in onScale, so the view never shrinks below
     * its layout size.
     */
    private static final float MAX_SCALE = 3f;
    private final ScaleGestureDetector scaleDetector;
    private boolean zoomEnabled;
    /**
     * Set once the detector reports a pinch and kept until the next ACTION_DOWN, so the rest of
     * that touch sequence, including the final finger lift, is swallowed.
     */
    private boolean scaling;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is relative to the previous event, so it multiplies the current
                // scale; for example 2.5 × 1.5 = 3.75 is clamped to 3, and 2 × 0.3 = 0.6 is raised
                // to 1.
                float scale = Math.max(1f, Math.min(MAX_SCALE, getScaleX() * detector.getScaleFactor()));
                setScaleX(scale);
                setScaleY(scale);
                return true;
            }
        });
    }

    public void enable() {
        zoomEnabled = true;
    }

    public void disenable() {
        zoomEnabled = false;
    }

    /**
     * 还原缩放和位移
     */
    public void reset() {
        // Stops a running animaTo animation first; otherwise it would keep animating and overwrite
        // the values set below.
        animate().cancel();
        setScaleX(1f);
        setScaleY(1f);
        setTranslationX(0f);
        setTranslationY(0f);
    }

    public Info getInfo() {
        int[] loc = new int[2];
        getLocationOnScreen(loc);
        // Width and height are the layout size, not multiplied by the current scaleX or scaleY.
        return new Info(new RectF(loc[0], loc[1], loc[0] + getWidth(), loc[1] + getHeight()));
    }

    /**
     * 把图片动画缩放、平移到 info 的位置，结束后执行 completeCallBack
     */
    public void animaTo(Info info, Runnable completeCallBack) {
        // A missing target or an unmeasured view would give a zero-width source rectangle and
        // divide by zero below, so the callback runs at once; completeCallBack must therefore be
        // non-null.
        if (info == null || getWidth() == 0 || getHeight() == 0) {
            completeCallBack.run();
            return;
        }
        // Clears any earlier zoom so that the location and the scale below are measured from the
        // identity transform.
        reset();
        int[] loc = new int[2];
        getLocationOnScreen(loc);
        // 图片实际显示的区域
        RectF from = new RectF(0, 0, getWidth(), getHeight());
        Drawable d = getDrawable();
        // With a sized drawable, the source rectangle is the drawn image: the intrinsic bounds
        // mapped through the image matrix, which works in content coordinates, then shifted by the
        // padding.
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            from.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            getImageMatrix().mapRect(from);
            from.offset(getPaddingLeft(), getPaddingTop());
        }
        from.offset(loc[0], loc[1]);
        // The larger ratio makes the image cover the target in both directions; for example a
        // 1000×500 image on a 200×200 target gives max(0.2, 0.4) = 0.4, which makes it 400×200.
        float scale = Math.max(info.rect.width() / from.width(), info.rect.height() / from.height());
        // 缩放中心为控件中心
        float cx = loc[0] + getWidth() / 2f;
        float cy = loc[1] + getHeight() / 2f;
        // Scaling about the centre (cx, cy) moves a point p to cx + (p − cx)·scale; the
        // translation is the gap from there to the target centre. The end action runs only if the
        // animation is not cancelled, for example by reset().
        animate().scaleX(scale).scaleY(scale)
                .translationX(info.rect.centerX() - (cx + (from.centerX() - cx) * scale))
                .translationY(info.rect.centerY() - (cy + (from.centerY() - cy) * scale))
                .setDuration(300)
                .withEndAction(completeCallBack)
                .start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (zoomEnabled) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                scaling = false;
            }
            // Every event goes to the detector while zoom is enabled so that it can track both
            // pointers from the start.
            scaleDetector.onTouchEvent(event);
            scaling |= scaleDetector.isInProgress();
            if (scaling) {
                // 缩放手势不算点击
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
