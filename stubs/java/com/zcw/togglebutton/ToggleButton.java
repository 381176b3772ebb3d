// Stand-in for com.zcw.togglebutton.ToggleButton (not served by any registry): a drawn on/off switch.
// A click flips it and reports onToggle; setToggleOn/setToggleOff set it without reporting. The state is also the
// view's selected state.
package com.zcw.togglebutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Drawn in fixed colours and a fixed default size with no animation; the AttributeSet goes only to
 * View, so the library's XML colour attributes have no effect.
 */
public class ToggleButton extends View {

    public interface OnToggleChanged {
        void onToggle(boolean on);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private OnToggleChanged listener;

    public ToggleButton(Context context) {
        this(context, null);
    }

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelected(!isSelected());
                if (listener != null) {
                    listener.onToggle(isSelected());
                }
            }
        });
    }

    public void setOnToggleChanged(OnToggleChanged listener) {
        this.listener = listener;
    }

    public void setToggleOn() {
        setSelected(true);
    }

    public void setToggleOff() {
        setSelected(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
                resolveSize((int) (30 * density), heightMeasureSpec));
    }

    // 开：绿色底、圆钮在右；关：灰色底、圆钮在左
    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f;
        paint.setColor(isSelected() ? Color.parseColor("#4EBB7F") : Color.parseColor("#DADBDA"));
        rect.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(isSelected() ? getWidth() - radius : radius, radius, radius - 2, paint);
    }
}
