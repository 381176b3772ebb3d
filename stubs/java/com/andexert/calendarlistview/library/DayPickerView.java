// Stand-in for CalendarListView's com.andexert.calendarlistview.library.DayPickerView (not served by any registry):
// a list of months, from this month to December of the controller's getMaxYear(); see SimpleMonthAdapter.
package com.andexert.calendarlistview.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class DayPickerView extends ListView {

    private SimpleMonthAdapter monthAdapter;

    public DayPickerView(Context context) {
        this(context, null);
    }

    public DayPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setController(DatePickerController controller) {
        monthAdapter = new SimpleMonthAdapter(getContext(), controller);
        setAdapter(monthAdapter);
    }

    public SimpleMonthAdapter getMonthAdapter() {
        return monthAdapter;
    }
}
