// Stand-in for CalendarListView's com.andexert.calendarlistview.library.SimpleMonthAdapter (not served by any registry).
// One item per month (views made in code: no resources). Tapping a day reports it to the controller; with a first day
// and no last one, it becomes the last day and the range is reported; after a range, it starts a new one.
package com.andexert.calendarlistview.library;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class SimpleMonthAdapter extends BaseAdapter {

    private static final String[] WEEK_DAYS = {"日", "一", "二", "三", "四", "五", "六"};

    private final Context context;
    private final DatePickerController controller;
    private final int firstYear;
    private final int firstMonth;
    private SelectedDays<CalendarDay> selectedDays = new SelectedDays<>();

    public SimpleMonthAdapter(Context context, DatePickerController controller) {
        this.context = context;
        this.controller = controller;
        Calendar today = Calendar.getInstance();
        firstYear = today.get(Calendar.YEAR);
        firstMonth = today.get(Calendar.MONTH);
    }

    @Override
    public int getCount() {
        return (controller.getMaxYear() - firstYear) * 12 + 12 - firstMonth;
    }

    // 该月1日
    @Override
    public CalendarDay getItem(int position) {
        int months = firstMonth + position;
        return new CalendarDay(firstYear + months / 12, months % 12, 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CalendarDay month = getItem(position);
        LinearLayout monthView = new LinearLayout(context);
        monthView.setOrientation(LinearLayout.VERTICAL);

        TextView tvTitle = new TextView(context);
        tvTitle.setText(month.year + "年" + (month.month + 1) + "月");
        tvTitle.setGravity(Gravity.CENTER);
        monthView.addView(tvTitle);

        LinearLayout row = newRow(monthView);
        for (String weekDay : WEEK_DAYS) {
            addCell(row, weekDay);
        }

        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(month.year, month.month, 1);
        int blank = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        row = newRow(monthView);
        for (int i = 0; i < blank; i++) {
            addCell(row, "");
        }
        for (int day = 1; day <= days; day++) {
            if (row.getChildCount() == 7) {
                row = newRow(monthView);
            }
            final CalendarDay calendarDay = new CalendarDay(month.year, month.month, day);
            TextView tvDay = addCell(row, String.valueOf(day));
            if (isSelected(calendarDay)) {
                tvDay.setBackgroundColor(Color.parseColor("#3F9FE0"));
                tvDay.setTextColor(Color.WHITE);
            }
            tvDay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDayTapped(calendarDay);
                }
            });
        }
        while (row.getChildCount() < 7) {
            addCell(row, "");
        }
        return monthView;
    }

    private LinearLayout newRow(LinearLayout monthView) {
        LinearLayout row = new LinearLayout(context);
        monthView.addView(row);
        return row;
    }

    private TextView addCell(LinearLayout row, String text) {
        TextView cell = new TextView(context);
        cell.setText(text);
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(0, 12, 0, 12);
        row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return cell;
    }

    // 起止日之间（含）的日子标为选中
    private boolean isSelected(CalendarDay day) {
        CalendarDay first = selectedDays.getFirst();
        CalendarDay last = selectedDays.getLast();
        if (first == null) {
            return false;
        }
        if (last == null) {
            return day.key() == first.key();
        }
        return day.key() >= Math.min(first.key(), last.key()) && day.key() <= Math.max(first.key(), last.key());
    }

    private void onDayTapped(CalendarDay day) {
        controller.onDayOfMonthSelected(day.year, day.month, day.day);
        if (selectedDays.getFirst() != null && selectedDays.getLast() == null) {
            selectedDays.setLast(day);
            controller.onDateRangeSelected(selectedDays);
        } else if (selectedDays.getLast() != null) {
            selectedDays.setFirst(day);
            selectedDays.setLast(null);
        } else {
            selectedDays.setFirst(day);
        }
        notifyDataSetChanged();
    }

    public SelectedDays<CalendarDay> getSelectedDays() {
        return selectedDays;
    }

    public void setSelectedDays(SelectedDays<CalendarDay> selectedDays) {
        this.selectedDays = selectedDays;
        notifyDataSetChanged();
    }

    public static class CalendarDay implements Serializable {

        private final int year;
        private final int month;
        private final int day;

        public CalendarDay() {
            this(System.currentTimeMillis());
        }

        public CalendarDay(long timeInMillis) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timeInMillis);
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
        }

        public CalendarDay(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }

        public Date getDate() {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(year, month, day);
            return calendar.getTime();
        }

        private int key() {
            return year * 10000 + month * 100 + day;
        }

        @Override
        public String toString() {
            return "{ year: " + year + ", month: " + month + ", day: " + day + " }";
        }
    }

    public static class SelectedDays<K> implements Serializable {

        private K first;
        private K last;

        public K getFirst() {
            return first;
        }

        public void setFirst(K first) {
            this.first = first;
        }

        public K getLast() {
            return last;
        }

        public void setLast(K last) {
            this.last = last;
        }
    }
}
