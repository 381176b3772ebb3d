// Stand-in for CalendarListView's com.andexert.calendarlistview.library.DatePickerController (not served by any registry).
package com.andexert.calendarlistview.library;

public interface DatePickerController {
    int getMaxYear();

    // month 从 0 开始
    void onDayOfMonthSelected(int year, int month, int day);

    void onDateRangeSelected(SimpleMonthAdapter.SelectedDays<SimpleMonthAdapter.CalendarDay> selectedDays);
}
