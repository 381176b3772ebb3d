/*
 * Shows, for the class passed in the intent extra "class", each family member's completed tasks on
 * one day, fetched from the server with the stored access token. onResume triggers the load, and a
 * calendar button opens a dialog with year, month and day wheels. The wheel listeners write the
 * chosen parts into shared fields. Committing the dialog turns those fields into queryDate,
 * retitles the screen and reloads. Because onResume always reuses queryDate, returning to the
 * screen repeats the last chosen day.
 */
package com.veldavio.familyforteacher.ui.clazz.circle;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.utils.UnitConvertUtils;
import com.veldavio.common.widgets.datewheelview.adapter.ArrayWheelAdapter;
import com.veldavio.common.widgets.datewheelview.widget.WheelView;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.Clazz;
import com.veldavio.familyforteacher.bean.LoveTask;
import com.veldavio.familyforteacher.bean.TodayFinishTask;
import com.veldavio.familyforteacher.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 今日完成Activity。
 */
public class TodayTaskDetailActivity extends BaseActivity {
    private final static String TAG = TodayTaskDetailActivity.class.getSimpleName();

    private ListView lvTask;
    private TextView tvNoRecord;
    private View dateTimePicker;

    private List<TodayFinishTask> todayFinishTaskList = new ArrayList<>();

    private CommonAdapter<TodayFinishTask> taskAdapter;

    /**
     * Read from the intent in onCreate; its class id goes into every query URL.
     */
    private Clazz clazz;
    /**
     * Loaded from preferences in onCreate and sent as the accessToken request header.
     */
    private String accessToken;
    private Dialog chooseDateDialog, dateDialog;
    private WheelView wvYear, wvMonth, wvDay;
    //记录今天
    private DateTime curDate = DateTime.now();
    private DateTime curTime = DateTime.now();
    private List<String> yearList = new ArrayList<>();
    private List<String> monthList = new ArrayList<>();
    private List<String> dateList = new ArrayList<>();
    /**
     * The day chosen on each wheel, as numbers: year, month 1–12 and day of month starting at 1.
     * These are not wheel indices.
     */
    private int chooseYear, chooseMonth, chooseDate;
    //查询的日期，为空时为今天
    private String queryDate = "";

    /**
     * Used only by initDays to parse the first day of the chosen month.
     */
    private DateTimeFormatter dateTimeFormat = DateTimeFormat.forPattern("yyyy-MM-dd");

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_today_task_detail);

        // The Clazz must be present, because queryTaskList dereferences it for the class id.
        clazz = (Clazz) getIntent().getSerializableExtra("class");

        showBack(true);
        setHeadTitle("今日完成");
        setBackImageResouce(R.drawable.icon_toparrow);
        showOperatorImage(true);
        setOperatorImage(R.drawable.icon_calenda);
        setOperatorImageOnClickListener(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在查询");
        progressDialog.setCanceledOnTouchOutside(false);

        // The wheels and the commit and close buttons all live in dateDialog, the second dialog
        // below, not in this one.
        chooseDateDialog = new Dialog(this, R.style.customDialog);
        chooseDateDialog.setCanceledOnTouchOutside(false);
        dateTimePicker = LayoutInflater.from(this).inflate(R.layout.dialog_datetime_picker, null);
        chooseDateDialog.setContentView(dateTimePicker);

        tvNoRecord=(TextView)findViewById(R.id.tvNoRecord);

        dateDialog = new Dialog(this, R.style.customDialog);
        dateDialog.setContentView(R.layout.dialog_datetime_picker);
        dateDialog.setCanceledOnTouchOutside(false);
        // The close and commit views route to this activity's onClick, which tells them apart by
        // id.
        View ivClose = dateDialog.findViewById(R.id.ivClose);
        View lyCommit = dateDialog.findViewById(R.id.lyCommit);
        ivClose.setOnClickListener(this);
        lyCommit.setOnClickListener(this);

        //设置滚轮样式
        WheelView.WheelViewStyle style = new WheelView.WheelViewStyle();
        style.selectedTextColor = Color.parseColor("#1cc5d8");
        style.selectedTextSize = 20;
        style.holoBorderColor = getResources().getColor(R.color.linegrey);
        style.textColor = getResources().getColor(R.color.z2);

        wvYear = (WheelView) dateDialog.findViewById(R.id.wvYear);
        wvYear.setWheelAdapter(new ArrayWheelAdapter(this));
        wvYear.setSkin(WheelView.Skin.Holo);
        wvYear.setStyle(style);

        wvMonth = (WheelView) dateDialog.findViewById(R.id.wvMonth);
        wvMonth.setWheelAdapter(new ArrayWheelAdapter(this));
        wvMonth.setSkin(WheelView.Skin.Holo);
        wvMonth.setStyle(style);

        wvDay = (WheelView) dateDialog.findViewById(R.id.wvDay);
        wvDay.setWheelAdapter(new ArrayWheelAdapter(this));
        wvDay.setSkin(WheelView.Skin.Holo);
        wvDay.setStyle(style);

        Window dialogWindow = dateDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        lp.width = UnitConvertUtils.dip2px(this, 300);

        // A new year can change February's length, so the day list is rebuilt. If the remembered
        // day number is at least the new day count, the day wheel is reset to its first item. For
        // example, day 30 against a 29-day February gives 30 >= 29.
        wvYear.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
            @Override
            public void onItemSelected(int position, Object o) {
                chooseYear = Integer.parseInt(yearList.get(position));
                initDays();
                wvDay.setWheelData(dateList);
                Log.e(TAG, "chooseDate:" + chooseDate + ", dateList size:" + dateList.size());
                if (chooseDate >= dateList.size()) {
                    wvDay.setSelection(0);
                }
            }
        });

        // Same rebuild as for the year wheel, because months have different lengths. For example,
        // moving from month 1 to month 4 shrinks the list from 31 to 30 days.
        wvMonth.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
            @Override
            public void onItemSelected(int position, Object o) {
                chooseMonth = Integer.parseInt(monthList.get(position));
                Log.e(TAG, "chooseDate:" + chooseDate + ", dateList size:" + dateList.size());
                initDays();
                wvDay.setWheelData(dateList);
                if (chooseDate >= dateList.size()) {
                    wvDay.setSelection(0);
                }
            }
        });

        wvDay.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
            @Override
            public void onItemSelected(int position, Object o) {
                // The day text is its 1-based number, so it is parsed back to get the day.
                chooseDate = Integer.parseInt(dateList.get(position));
            }
        });

        lvTask = (ListView) findViewById(R.id.lvTask);
        TextView tvNoRecord=new TextView(this);
        tvNoRecord.setTextColor(getResources().getColor(R.color.z2));
        tvNoRecord.setText("暂无记录");
        lvTask.setEmptyView(tvNoRecord);
        // Each row shows the avatar, the nickname and at most the first two tasks. For each task
        // the name goes in the task slot and getIndex in the status slot. Both branches set every
        // visibility, so a reused row view does not keep the previous member's layout.
        taskAdapter = new CommonAdapter<TodayFinishTask>(this, todayFinishTaskList, R.layout.listview_item_today_task) {
            @Override
            public void convert(ViewHolder holder, TodayFinishTask todayFinishTask) {
                ImageLoader.getInstance().displayImage(todayFinishTask.getAvatar(),
                        (ImageView) holder.getView(R.id.ivAvatar));
                holder.setText(R.id.tvNickname, todayFinishTask.getNickname());
                List<LoveTask> taskList = todayFinishTask.getFamilyTask();
                // With no tasks the task block is hidden and the no-task label is shown instead.
                if (!CollectionUtils.isEmpty(taskList)) {
                    holder.getView(R.id.lyTask).setVisibility(View.VISIBLE);
                    holder.getView(R.id.tvNoTask).setVisibility(View.GONE);
                    LoveTask loveTask = taskList.get(0);
                    holder.setText(R.id.tvTask1, loveTask.getName());
                    holder.setText(R.id.tvTaskStatus1, loveTask.getIndex());
                    // The second slot appears only when a second task exists. Any further tasks
                    // are not shown.
                    if (taskList.size() > 1) {
                        LoveTask secondLoveTask = taskList.get(1);
                        holder.getView(R.id.tvTask2).setVisibility(View.VISIBLE);
                        holder.getView(R.id.tvTaskStatus2).setVisibility(View.VISIBLE);
                        holder.setText(R.id.tvTask2, secondLoveTask.getName());
                        holder.setText(R.id.tvTaskStatus2, secondLoveTask.getIndex());
                    } else {
                        holder.getView(R.id.tvTask2).setVisibility(View.GONE);
                        holder.getView(R.id.tvTaskStatus2).setVisibility(View.GONE);
                    }
                } else {
                    holder.getView(R.id.lyTask).setVisibility(View.GONE);
                    holder.getView(R.id.tvNoTask).setVisibility(View.VISIBLE);
                }
            }
        };
        lvTask.setAdapter(taskAdapter);

        accessToken = PreferenceManager.getInstance().getString("accessToken", "");
        // Starts the wheels on the current day.
        chooseYear = curTime.getYear();
        chooseMonth = curTime.getMonthOfYear();
        chooseDate = curTime.getDayOfMonth();
        initYears();
        initMonths();
        initDays();
        wvYear.setWheelData(yearList);
        wvMonth.setWheelData(monthList);
        wvDay.setWheelData(dateList);
        // Entries are unpadded number strings, so indexOf with the plain number finds the matching
        // position. For example, month 3 matches "3" at index 2.
        int yearIndex = yearList.indexOf("" + chooseYear);
        int monthIndex = monthList.indexOf("" + chooseMonth);
        int dateIndex = dateList.indexOf("" + chooseDate);
        wvYear.setSelection(yearIndex);
        wvMonth.setSelection(monthIndex);
        wvDay.setSelection(dateIndex);
    }

    /**
     * 查询班级家庭任务列表
     *
     * @param date 查询日期，为空时查询今天
     */
    private void queryTaskList(String date) {
        // The dialog is dismissed in both the success and the error listener.
        progressDialog.show();
        String requestUrl = String.format("https://family.example:21410/v1/teach/today/task?classId=%s&today=%s",
                clazz.getClassId(), date);
        Log.e(TAG,"query today task param:"+requestUrl);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, requestUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                progressDialog.dismiss();
                Log.e(TAG, "Query task list result:" + jsonObj.toString());
                boolean resultStatus;
                String result, errorMessage;
                // All three keys are read before resultStatus is checked, so a reply missing
                // errorMessage fails with "查询失败" even when it succeeded.
                try {
                    resultStatus = jsonObj.getBoolean("resultStatus");
                    result = jsonObj.getString("resultData");
                    errorMessage = jsonObj.getString("errorMessage");
                } catch (JSONException e) {
                    Log.e(TAG, "Query task list falied.", e);
                    CommonUtils.showToast(TodayTaskDetailActivity.this, "查询失败");
                    return;
                }
                if (!resultStatus) {
                    CommonUtils.showToast(TodayTaskDetailActivity.this, errorMessage);
                } else {
                    // The field is replaced, not filled. An empty or missing result becomes an
                    // empty list and shows the no-record label from the layout.
                    todayFinishTaskList = JsonUtils.json2list(result, TodayFinishTask.class);
                    if(CollectionUtils.isEmpty(todayFinishTaskList)){
                        todayFinishTaskList=Collections.emptyList();
                        tvNoRecord.setVisibility(View.VISIBLE);
                    }
                    else {
                        tvNoRecord.setVisibility(View.INVISIBLE);
                    }
                    // The adapter is handed the new list, because the list it was built with is no
                    // longer the field's list.
                    taskAdapter.setData(todayFinishTaskList);
                    taskAdapter.notifyDataSetChanged();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                progressDialog.dismiss();
                Log.e(TAG, "Query task list falied.", e);
                CommonUtils.showToast(TodayTaskDetailActivity.this, "查询失败");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley calls this when it sends the request, so it sends the token read in
                // onCreate.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };
        requestQueue.add(request);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first after onCreate, with a 200 ms delay. It uses
        // the last committed queryDate, so an empty value until a date is chosen.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                queryTaskList(queryDate);
            }
        }, 200);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivOperator:
                // Month and day lists start at "1" at index 0, so number minus one is the index.
                // For example, day 15 is at index 14.
                wvYear.setSelection(yearList.indexOf("" + chooseYear));
                wvMonth.setSelection(chooseMonth - 1);
                wvDay.setSelection(chooseDate - 1);
                dateDialog.show();

                break;

            case R.id.lyCommit:
                // The parts are not zero-padded. For example, year 2015, month 3 and day 7 give
                // "2015-3-7".
                queryDate = "" + chooseYear + "-" + chooseMonth + "-" + chooseDate;
                // Only the current day keeps the "今日完成" title. Any other day shows the date string
                // as the title.
                if (curDate.getYear() == chooseYear && curDate.getMonthOfYear() == chooseMonth && curDate.getDayOfMonth() == chooseDate) {
                    setHeadTitle("今日完成");
                } else {
                    setHeadTitle(queryDate);
                }
                queryTaskList(queryDate);
                dateDialog.dismiss();
                break;

            case R.id.ivClose:
                dateDialog.dismiss();
        }
    }

    /**
     * Builds "00" to "23", padding single digits with a leading zero.
     */
    private ArrayList<String> createHours() {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < 24; ++i) {
            if (i < 10) {
                list.add("0" + i);
            } else {
                list.add("" + i);
            }
        }
        return list;
    }

    /**
     * Runs from 2014 up to and including curTime's year, so the list holds (year − 2013) entries.
     */
    private void initYears() {
        yearList.clear();
        int year = curTime.getYear();
        for (int i = 2014; i <= year; i++) {
            yearList.add("" + i);
        }
    }

    private void initMonths() {
        monthList.clear();
        for (int i = 1; i <= 12; i++) {
            monthList.add("" + i);
        }
    }

    /**
     * Parses the first of the chosen month and takes that month's largest day-of-month. For
     * example, month 2 of a leap year gives 29, so the list is "1" to "29". It clears the list
     * first, so it is safe to call repeatedly from the wheel listeners.
     */
    private void initDays() {
        dateList.clear();
        DateTime dateTime = DateTime.parse(chooseYear + "-" + chooseMonth + "-1", dateTimeFormat);
        int maxDay = dateTime.dayOfMonth().getMaximumValue();
        for (int i = 1; i <= maxDay; i++)
            dateList.add("" + i);
    }
}
