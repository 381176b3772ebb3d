/*
 * Builds a dialog in code: a cancel/confirm bar above four NumberPickers. Only hour and minute are
 * attached unless the type is MONTH_DAY_HOUR_MIN, but all four exist and always hold values. One
 * Calendar is shared: setTime loads it and the pickers, and confirm writes the picker values back
 * and passes calendar.getTime() to the listener. The year is never edited and stays whatever
 * setTime left. Confirm does not close the dialog; only the cancel button calls dismiss().
 */
package com.veldavio.common.widgets.pickerview;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

/**
 * 时间选择对话框（时、分，或月、日、时、分），点“确定”后把选中的时间交给 OnTimeSelectListener
 */
public class TimePickerView {

    /**
     * Decides which pickers are added to the layout; it is read only in the constructor.
     */
    public enum Type {
        HOURS_MINS, MONTH_DAY_HOUR_MIN
    }

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date);
    }

    private final Dialog dialog;
    private final NumberPicker npMonth;
    private final NumberPicker npDay;
    private final NumberPicker npHour;
    private final NumberPicker npMinute;
    /**
     * Holds the year, and in HOURS_MINS mode also the date; setTime and the confirm handler both
     * work on it.
     */
    private final Calendar calendar = Calendar.getInstance();
    /**
     * May be null; confirm then only updates the calendar.
     */
    private OnTimeSelectListener listener;

    public TimePickerView(Context context, Type type) {
        // The month picker shows 1–12, while Calendar months start at 0, hence the +1 in setTime
        // and the −1 on confirm.
        npMonth = newPicker(context, 1, 12);
        // The day range is 1–31 for every month; confirm clamps it to the chosen month's length.
        npDay = newPicker(context, 1, 31);
        npHour = newPicker(context, 0, 23);
        npMinute = newPicker(context, 0, 59);

        TextView tvCancel = newButton(context, "取消");
        TextView tvSubmit = newButton(context, "确定");
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The month picker has a parent only when it was added to the layout, that is in
                // MONTH_DAY_HOUR_MIN mode; otherwise the date in the calendar is kept.
                if (npMonth.getParent() != null) {
                    // Day 1 first, so that changing the month cannot overflow into the next month
                    // and getActualMaximum measures the chosen month. For example, February with
                    // day 31 in a non-leap year becomes the 28th.
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    calendar.set(Calendar.MONTH, npMonth.getValue() - 1);
                    calendar.set(Calendar.DAY_OF_MONTH, Math.min(npDay.getValue(), calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
                }
                calendar.set(Calendar.HOUR_OF_DAY, npHour.getValue());
                calendar.set(Calendar.MINUTE, npMinute.getValue());
                // Seconds and milliseconds are zeroed so the result is exactly the chosen minute.
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                if (listener != null) {
                    listener.onTimeSelect(calendar.getTime());
                }
            }
        });

        LinearLayout bar = new LinearLayout(context);
        // Width 0 with weight 1 on both buttons splits the bar in half; −2 is WRAP_CONTENT for the
        // height.
        bar.addView(tvCancel, new LinearLayout.LayoutParams(0, -2, 1));
        bar.addView(tvSubmit, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout pickers = new LinearLayout(context);
        pickers.setGravity(Gravity.CENTER);
        if (type == Type.MONTH_DAY_HOUR_MIN) {
            pickers.addView(npMonth);
            pickers.addView(npDay);
        }
        pickers.addView(npHour);
        pickers.addView(npMinute);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(bar);
        root.addView(pickers);

        dialog = new Dialog(context);
        dialog.setContentView(root);
        // Starts the pickers at the current time.
        setTime(null);
    }

    private static NumberPicker newPicker(Context context, int min, int max) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // Pads to two digits, so 5 is shown as "05"; String.format uses the default
                // locale.
                return String.format("%02d", value);
            }
        });
        return picker;
    }

    private static TextView newButton(Context context, String text) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        // 12 dp converted to pixels; at density 3 this is 36 px.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        tv.setPadding(padding, padding, padding, padding);
        return tv;
    }

    /**
     * 选择器打开时显示的时间，null 为当前时间
     */
    public void setTime(Date date) {
        // Sets all four pickers, including those that are not shown in HOURS_MINS mode.
        calendar.setTime(date == null ? new Date() : date);
        npMonth.setValue(calendar.get(Calendar.MONTH) + 1);
        npDay.setValue(calendar.get(Calendar.DAY_OF_MONTH));
        npHour.setValue(calendar.get(Calendar.HOUR_OF_DAY));
        npMinute.setValue(calendar.get(Calendar.MINUTE));
    }

    public void setCyclic(boolean cyclic) {
        // When true, scrolling past an end wraps around, for example from 59 minutes back to 00.
        npMonth.setWrapSelectorWheel(cyclic);
        npDay.setWrapSelectorWheel(cyclic);
        npHour.setWrapSelectorWheel(cyclic);
        npMinute.setWrapSelectorWheel(cyclic);
    }

    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
    }

    public void setOnTimeSelectListener(OnTimeSelectListener listener) {
        this.listener = listener;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
