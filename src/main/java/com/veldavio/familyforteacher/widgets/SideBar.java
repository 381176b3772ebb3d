/*
 * Draws the 27 index entries, A to Z and then #, top to bottom in equal slots, and turns touches
 * into the entry under the finger. Each touch that lands on an entry tells the listener and shows
 * the letter in an optional text view. That view is hidden again when the touch ends. Drawing and
 * touch handling both divide the view's height by the entry count, so the two stay in step.
 */
package com.veldavio.familyforteacher.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 通讯录右侧A-Z字母索引条
 */
public class SideBar extends View {
    public static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
            "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
    private TextView textDialog;// 中间显示当前字母
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SideBar(Context context) {
        super(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextView(TextView textDialog) {
        this.textDialog = textDialog;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.onTouchingLetterChangedListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each entry gets an equal slice of the height: a 540 px bar gives 20 px per entry.
        float singleHeight = getHeight() / (float) LETTERS.length;
        paint.setColor(Color.GRAY);
        // The text is 80% of the slot, with a floor of 1, so a very short view still gets a
        // positive text size.
        paint.setTextSize(Math.max(1, singleHeight * 0.8f));
        for (int i = 0; i < LETTERS.length; i++) {
            float x = (getWidth() - paint.measureText(LETTERS[i])) / 2;
            // The baseline sits at the bottom of slot i, so entry 0 is drawn within the first
            // singleHeight pixels.
            canvas.drawText(LETTERS[i], x, singleHeight * (i + 1), paint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Maps the touch Y to a slot. With a 540 px bar, y = 45 gives 45 / 540 * 27 = 2.25, which
        // is cut to index 2, C. Indexes outside the array, such as from touches below the bar, are
        // ignored below.
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        // Ending the touch only hides the letter; the listener gets no call for it.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (textDialog != null) {
                textDialog.setVisibility(View.INVISIBLE);
            }
            return true;
        }
        if (index >= 0 && index < LETTERS.length) {
            if (onTouchingLetterChangedListener != null) {
                // Sent on every down and move inside the bar, including repeats of the same
                // letter.
                onTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[index]);
            }
            if (textDialog != null) {
                textDialog.setText(LETTERS[index]);
                textDialog.setVisibility(View.VISIBLE);
            }
        }
        // Returning true without calling the superclass handles every event here. The view's own
        // touch listeners and onTouchEvent are never reached.
        return true;
    }

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }
}
