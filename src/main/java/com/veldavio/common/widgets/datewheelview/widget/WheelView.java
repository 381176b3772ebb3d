package com.veldavio.common.widgets.datewheelview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavio.common.widgets.datewheelview.adapter.ArrayWheelAdapter;

import java.util.List;

/**
 * 滚轮选择控件：显示选中项及其上下各一项，上下拖动、甩动或点击某行来选择，选中项变化时通知监听者
 */
public class WheelView extends LinearLayout {

    public enum Skin {
        Holo
    }

    public static class WheelViewStyle {
        public int selectedTextColor = Color.BLACK;
        public int selectedTextSize = 18;// sp
        public int holoBorderColor = Color.LTGRAY;
        public int textColor = Color.GRAY;
    }

    public interface OnWheelItemSelectedListener {
        void onItemSelected(int position, Object o);
    }

    private static final int WHEEL_SIZE = 3;// 可见行数
    private static final int TEXT_SIZE = 16;// sp
    private final int itemHeight;
    private final Paint borderPaint = new Paint();
    private final GestureDetector detector;
    private ArrayWheelAdapter adapter;
    private Skin skin;
    private WheelViewStyle style = new WheelViewStyle();
    private OnWheelItemSelectedListener listener;
    private int selection;
    private float scrollY;
    private boolean dragged;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        itemHeight = (int) (40 * getResources().getDisplayMetrics().density);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                dragged = true;
                scrollY += distanceY;
                int steps = (int) (scrollY / itemHeight);
                if (steps != 0) {
                    scrollY -= steps * itemHeight;
                    setSelection(selection + steps);
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                setSelection(selection - (int) (velocityY / (itemHeight * 5)));
                return true;
            }
        });
    }

    public void setWheelAdapter(ArrayWheelAdapter adapter) {
        this.adapter = adapter;
        refresh();
    }

    public void setSkin(Skin skin) {
        this.skin = skin;
        invalidate();
    }

    public void setStyle(WheelViewStyle style) {
        this.style = style;
        refresh();
    }

    public void setOnWheelItemSelectedListener(OnWheelItemSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * 换数据，选中位置超出新数据时落到最后一项
     */
    public void setWheelData(List<String> list) {
        adapter.setData(list);
        selection = Math.max(0, Math.min(selection, list.size() - 1));
        refresh();
    }

    /**
     * 选中 position（超出范围时取最近的一项），选中项变化时通知监听者
     */
    public void setSelection(int position) {
        int count = adapter.getCount();
        if (count == 0) {
            return;
        }
        position = Math.max(0, Math.min(count - 1, position));
        boolean changed = position != selection;
        selection = position;
        refresh();
        if (changed && listener != null) {
            listener.onItemSelected(position, adapter.getItem(position));
        }
    }

    private void refresh() {
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < WHEEL_SIZE; i++) {
            final int position = selection - WHEEL_SIZE / 2 + i;
            View old = i < getChildCount() ? getChildAt(i) : null;
            View row;
            if (position >= 0 && position < count) {
                row = adapter.getView(position, old, this);
                row.setVisibility(VISIBLE);
                row.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setSelection(position);
                    }
                });
            } else {
                row = old != null ? old : new TextView(getContext());
                row.setVisibility(INVISIBLE);
            }
            if (row instanceof TextView) {
                boolean selected = i == WHEEL_SIZE / 2;
                ((TextView) row).setTextColor(selected ? style.selectedTextColor : style.textColor);
                ((TextView) row).setTextSize(selected ? style.selectedTextSize : TEXT_SIZE);
            }
            if (row != old) {
                if (old != null) {
                    removeViewAt(i);
                }
                addView(row, i, new LayoutParams(LayoutParams.MATCH_PARENT, itemHeight));
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            dragged = false;
            scrollY = 0;
        }
        detector.onTouchEvent(ev);
        if (dragged) {
            // 拖动时不触发条目点击
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (skin == Skin.Holo) {
            // 选中行上下两条线
            borderPaint.setColor(style.holoBorderColor);
            float stroke = getResources().getDisplayMetrics().density;
            float top = itemHeight * (WHEEL_SIZE / 2);
            canvas.drawRect(0, top, getWidth(), top + stroke, borderPaint);
            canvas.drawRect(0, top + itemHeight - stroke, getWidth(), top + itemHeight, borderPaint);
        }
    }
}
