/*
 * Shows a class's weekly duty rota and lets the teacher assign a student to weeks that are current
 * or still ahead. onCreate reads the class from the intent and the teacher profile and access
 * token from preferences, then builds the list and fetches the rota with an authenticated GET.
 * Tapping an open row launches CheckDutyActivity with request code 0; onActivityResult takes the
 * returned participant and posts the assignment, whose success callback patches the matching week
 * in listDuty in place. Leaving through the back control or the back key hands the last selected
 * duty back to the caller.
 */
package com.veldavio.familyforteacher.ui.clazz;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import com.veldavio.common.utils.DateTimeUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.Clazz;
import com.veldavio.familyforteacher.bean.Duty;
import com.veldavio.familyforteacher.bean.Participant;
import com.veldavio.familyforteacher.bean.Teacher;
import com.veldavio.familyforteacher.constant.RequestCode;
import com.veldavio.familyforteacher.ui.BaseActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 值日安排
 */
public class DutyActivity extends BaseActivity {

    private static final String TAG = DutyActivity.class.getSimpleName();

    private ListView lvDuty;//值日安排列表
    private TextView tvName;
    private CommonAdapter<Duty> adapterDuty;//值日列表适配器
    /**
     * Backing list for adapterDuty; queryDutyList replaces it wholesale while planDuty's callback
     * edits its elements in place, so both paths push it to the adapter again with setData.
     */
    private List<Duty> listDuty = new ArrayList<Duty>();//班级值日列表
    private Teacher teacher;// 教师基本资料
    private Clazz clazz;// 当前班级
    /**
     * Last participant returned by the picker; planDuty and its success callback both read it, so
     * it must be set before planDuty runs.
     */
    private Participant participant;// 选择的值日生
    /**
     * First row found by refreshUI whose date range contains today, used only for the delayed
     * scroll.
     */
    private Duty cur_duty;//本周的值日分组
    /**
     * Set when an open row is tapped, before the picker starts, so it still holds that row even if
     * the later assignment request fails; it is also what the back handlers return.
     */
    private Duty select_duty;//当前选择安排的值日分组
    private String accessToken;//教师登录令牌

    /**
     * Rows carry beginDate and endDate as yyyy-MM-dd strings; parsing with this pattern throws if
     * the server sends another shape.
     */
    private DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd");

    /**
     * Keyed by student id; after each successful assignment it is cleared and holds just the
     * student last assigned, mapped to true.
     */
    private Map<Integer, Boolean> mSelectMap = new HashMap<Integer, Boolean>();//已被安排值日生的map
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duty);
        setStatusBarTintColor(R.color.status_bar_white_color);
        clazz = (Clazz) getIntent().getSerializableExtra("class");
        teacher = PreferenceManager.getInstance().get("teacherProfile", Teacher.class);
        accessToken = PreferenceManager.getInstance().getString("accessToken", "");
        // When any of the three is missing, only a toast is shown and the views, adapter and
        // request are never set up, so the screen stays empty.
        if (teacher == null || clazz == null || StringUtils.isEmpty(accessToken)) {
            CommonUtils.showToast(DutyActivity.this, "请重新登录");
        } else {
            initViews();
            initAdapter();
            queryDutyList();
        }
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        showBack(true);
        setBackListener(this);
        showClassText(false);
        setHeadBackgroudColor(R.color.white);
        setBackImageResouce(R.drawable.icon_back_grey);
        setHeadTitle("值日");
        setHeadTitleColor(R.color.textmiddleGreyColor);
        lvDuty = (ListView) findViewById(R.id.lvDuty);
    }

    /**
     * 初始化adapter
     */
    private void initAdapter() {

        // convert runs for every visible row and decides from today's date how the row looks and
        // whether tapping it opens the picker.
        adapterDuty = new CommonAdapter<Duty>(this, listDuty, R.layout.listview_item_duty) {
            @Override
            public void convert(final ViewHolder holder, final Duty duty) {
                RelativeLayout llItem = holder.getView(R.id.llItem);
                final ImageView ivSelect = holder.getView(R.id.ivSelect);
                final TextView tvName = holder.getView(R.id.tvName);
                holder.setText(R.id.tvWeek, "第" + duty.getWeek() + "周");
                //日期
                 String beginTime = DateTimeUtils.getInstance().stringDateToStringData("yyyy-MM-dd", "MM/dd", duty.getBeginDate());
                // Both dates are reformatted from yyyy-MM-dd to MM/dd for the range label, e.g. a
                // begin of the third of a month shows as its two-digit month, a slash and 03.
                String endTime = DateTimeUtils.getInstance().stringDateToStringData("yyyy-MM-dd", "MM/dd", duty.getEndDate());
                holder.setText(R.id.tvTime, beginTime + "~" + endTime);
                //值日生
                tvName.setText(duty.getName());
                //安排图片
                ImageView ivAvatar = holder.getView(R.id.ivAvatar);

                DateTime endTimedata = DateTime.parse(duty.getEndDate(), dateTimeFormatter);
                DateTime beginTimedata = DateTime.parse(duty.getBeginDate(), dateTimeFormatter);
                DateTime time = DateTime.now();
                // Dates are compared as whole days via LocalDate, ignoring time of day. A row is
                // current when today is on or after begin and on or before end: with begin three
                // days ago and end four days ahead, daysBetween(end, today) is -4 and
                // daysBetween(begin, today) is 3, so the first branch runs.
                boolean isCheckDuty = false;
                //本周
                if (Days.daysBetween(new LocalDate(endTimedata), new LocalDate(time)).getDays() <= 0 && Days.daysBetween(new LocalDate(beginTimedata), new LocalDate(time)).getDays() >= 0) {
                    Log.e(TAG, "setSelection" + endTimedata.toString() + "----------" + beginTimedata.toString() + "====" + time.toString());
                    // A current week that already has a student gets no select icon and stays
                    // closed; an unassigned current week stays open for picking.
                    if (duty.getStudentId() > 0) {
                        isCheckDuty = false;
                        ivSelect.setVisibility(View.GONE);
                    } else {
                        isCheckDuty = true;
                        ivSelect.setVisibility(View.VISIBLE);
                    }
                    tvName.setTextSize(22);
                    llItem.setBackgroundColor(getResources().getColor(R.color.bg1));
                    holder.getView(R.id.tvCurWeeek).setVisibility(View.VISIBLE);
                } else {
                    //endTimedata - time > 0 已经过去的
                    if (Days.daysBetween(new LocalDate(endTimedata), new LocalDate(time)).getDays() > 0) {
                        // Reached when end is before today, e.g. an end two days ago gives
                        // daysBetween 2; past weeks are always closed.
                        llItem.setBackgroundColor(getResources().getColor(R.color.bg2));
                        ivSelect.setVisibility(View.GONE);
                        isCheckDuty = false;
                        tvName.setTextSize(22);

                    }
                    //beginTimedata - time < 0  还未开始的
                    if (Days.daysBetween(new LocalDate(beginTimedata), new LocalDate(time)).getDays() < 0) {
                        // Reached when begin is after today; future weeks are always open for
                        // picking and use the smaller name size.
                        llItem.setBackgroundColor(getResources().getColor(R.color.bg3));
                        ivSelect.setVisibility(View.VISIBLE);
                        isCheckDuty = true;
                        tvName.setTextSize(14);
                    }
                    // The current-week marker must be hidden explicitly here because recycled row
                    // views may still show it from an earlier row.
                    holder.getView(R.id.tvCurWeeek).setVisibility(View.GONE);
                }
                // The avatar URL comes from the row, so after an assignment it reflects the
                // participant's avatar copied in by planDuty's callback.
                ImageLoader.getInstance().displayImage(duty.getAvatar(), ivAvatar);

                // Copied into a final local so both anonymous click listeners can read it.
                final boolean finalIsCheckDuty = isCheckDuty;
                tvName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (finalIsCheckDuty) {
                            select_duty = duty;
                            Intent intent = new Intent(DutyActivity.this, CheckDutyActivity.class);
                            // The full assignment map is passed only when this row's student is
                            // the one last assigned; every other row sends an empty map to the
                            // picker.
                            if (mSelectMap.get(duty.getStudentId()) != null) {
                                intent.putExtra("mSelectMap", (Serializable) mSelectMap);
                            } else {
                                intent.putExtra("mSelectMap", new HashMap<Integer, Boolean>());
                            }
                            intent.putExtra("class", clazz);
                            // Request code 0 is the case onActivityResult handles.
                            startActivityForResult(intent, 0);
                            overridePendingTransition(R.anim.umeng_socialize_slide_in_from_bottom,
                                    R.anim.umeng_socialize_slide_in_from_bottom);
                        }
                    }
                });
                // The select icon opens the picker under the same rule as the name text.
                ivSelect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (finalIsCheckDuty) {
                            select_duty = duty;
                            Intent intent = new Intent(DutyActivity.this, CheckDutyActivity.class);
                            if (mSelectMap.get(duty.getStudentId()) != null) {
                                intent.putExtra("mSelectMap", (Serializable) mSelectMap);
                            } else {
                                intent.putExtra("mSelectMap", new HashMap<Integer, Boolean>());
                            }
                            intent.putExtra("class", clazz);
                            startActivityForResult(intent, 0);
                            overridePendingTransition(R.anim.umeng_socialize_slide_in_from_bottom,
                                    R.anim.umeng_socialize_slide_in_from_bottom);
                        }
                    }
                });
            }
        };
        lvDuty.setAdapter(adapterDuty);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not examined; any returned intent carrying a participant under
        // request code 0 triggers an assignment for select_duty.
        switch (requestCode) {
            case 0:
                if (null != data) {
                    participant = (Participant) data.getSerializableExtra("participant");
                    if (participant != null) {
                        // The name is written to the selected row immediately, before the server
                        // confirms the assignment.
                        select_duty.setName(participant.getName());
                        planDuty(select_duty);
                    }
                }
                break;
        }
    }

    /**
     * 获取班级值日列表
     */
    private void queryDutyList() {
        // The query is scoped by the teacher's school id and the class's grade and class ids.
        String url = String.format(
                "https://api.example:21410/v1/teach/duty/history?schoolId=%s&gradeId=%s&classId=%s",
                teacher.getSchoolId(),
                clazz.getGradeId(),
                clazz.getClassId());
        Log.e(TAG, "url" + url);
        // A GET with no body; the accessToken header is added through the getHeaders override
        // below.
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        Log.e(TAG, "Query duty list result:" + jsonObj.toString());
                        boolean resultStatus;
                        String result;
                        String errorMessage;
                        String dutyListStr = "";
                        try {
                            // getBoolean and getString throw when a key is absent, so a response
                            // lacking errorMessage lands in the catch and shows the server-error
                            // toast even if resultStatus is true.
                            resultStatus = jsonObj.getBoolean("resultStatus");
                            result = jsonObj.getString("resultData");
                            errorMessage = jsonObj.getString("errorMessage");

                            // resultData arrives as a string holding a JSON object whose
                            // onDutyList field is itself a JSON array string.
                            if (!StringUtils.isEmpty(result)) {
                                JSONObject jsonObject = new JSONObject(result);
                                if (jsonObject != null) {
                                    dutyListStr = jsonObject.getString("onDutyList");
                                }
                            }
                        } catch (JSONException e) {
                            CommonUtils.showToast(DutyActivity.this, "服务器异常");
                            return;
                        }
                        if (!resultStatus) {
                            CommonUtils.showToast(DutyActivity.this, errorMessage);
                        } else {
                            if (!StringUtils.isEmpty(dutyListStr)) {
                                // When onDutyList is empty, listDuty is left as it was, initially
                                // the empty ArrayList from the field.
                                listDuty = JsonUtils.json2list(dutyListStr, Duty.class);
                            }
                            if (CollectionUtils.isEmpty(listDuty)) {
                                // An empty or null result becomes an empty list, which refreshUI
                                // then skips entirely.
                                listDuty = Collections.emptyList();
                            } else {
                                Log.e(TAG, "listBadRecord not null");
                            }
                            // Runs only after a successful status; error and failure paths leave
                            // the list untouched.
                            refreshUI();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CommonUtils.showToast(DutyActivity.this, "网络异常");
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Each request carries the stored login token in an accessToken header.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };
        requestQueue.add(request);
    }

    /**
     * 值日生安排
     *
     * @param duty
     */
    private void planDuty(final Duty duty) {
        // The body pairs the class with the chosen participant's id and name and the selected
        // week's date range, serialized through a map into a JSONObject.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("classId", clazz.getClassId());
        params.put("studentId", participant.getStudentId());
        params.put("name", participant.getName());
        params.put("beginDate", duty.getBeginDate());
        params.put("endDate", duty.getEndDate());
        JSONObject jsonObj = new JSONObject(params);
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                "https://api.example:21410/v1/teach/duty/student",
                jsonObj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        Log.e(TAG, "post duty " + jsonObject.toString());
                        boolean resultStatus;
                        String errorCode;
                        String result;
                        String errorMessage;
                        try {
                            // The keys are read together, so a missing key in any of the four
                            // aborts the whole handler with the server-error toast.
                            errorCode = jsonObject.getString("errorCode");
                            resultStatus = jsonObject.getBoolean("resultStatus");
                            result = jsonObject.getString("resultData");
                            errorMessage = jsonObject.getString("errorMessage");
                        } catch (JSONException e) {
                            Log.e(TAG, "publish duty failed.", e);
                            CommonUtils.showToast(DutyActivity.this, "服务器异常");
                            return;
                        }
                        if (!resultStatus) {
                            CommonUtils.showToast(DutyActivity.this, errorMessage);
                        } else {
                            CommonUtils.showToast(DutyActivity.this, "安排值日生成功");
                            // Clearing before the put leaves the map with exactly one entry, the
                            // student just assigned.
                            if (mSelectMap != null) {
                                mSelectMap.clear();
                            }
                            mSelectMap.put(participant.getStudentId(), true);
                            if (listDuty != null && select_duty != null) {
                                // Rows are matched by week number, not by reference, so every row
                                // sharing the selected week receives the participant's name, id
                                // and avatar.
                                for (int i = 0; i < listDuty.size(); i++) {
                                    if (listDuty.get(i).getWeek() == select_duty.getWeek()) {
                                        listDuty.get(i).setName(participant.getName());
                                        listDuty.get(i).setStudentId(participant.getStudentId());
                                        listDuty.get(i).setAvatar(participant.getAvatar());
                                    }
                                }
                            }
                            // Resetting the data and notifying redraws the rows, so the patched
                            // week now shows the student and, if current, closes for further
                            // picking.
                            adapterDuty.setData(listDuty);
                            adapterDuty.notifyDataSetChanged();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e(TAG, "pushish duty failed.", volleyError);
                CommonUtils.showToast(DutyActivity.this, "网络异常");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };
        requestQueue.add(request);

    }

    /**
     * 显示列表
     */
    private void refreshUI() {
        // An empty result never reaches the adapter, so whatever it last showed stays on screen.
        if (!CollectionUtils.isEmpty(listDuty)) {
            adapterDuty.setData(listDuty);
            adapterDuty.notifyDataSetChanged();
        }
        if (!CollectionUtils.isEmpty(listDuty)) {
            // Finds the first row whose range contains today, using the same whole-day test as
            // convert, and stops there.
            for (final Duty duty : listDuty) {
                DateTime endTimedata = DateTime.parse(duty.getEndDate(), dateTimeFormatter);
                DateTime beginTimedata = DateTime.parse(duty.getBeginDate(), dateTimeFormatter);
                DateTime time = DateTime.now();
                //已经过去的或还未开始的跳过，滚动到本周
                if (Days.daysBetween(new LocalDate(endTimedata), new LocalDate(time)).getDays() > 0
                        || Days.daysBetween(new LocalDate(beginTimedata), new LocalDate(time)).getDays() < 0
                        ) {
                } else {
                    cur_duty = duty;
                    // Posting with a 300 ms delay lets the scroll run after this callback finishes
                    // and the list has taken the new data.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (cur_duty != null) {
                                // The target position comes from the week number, not the row
                                // index, e.g. week 5 scrolls toward position 7.
                                lvDuty.smoothScrollToPosition(cur_duty.getWeek() + 2);
                            }
                        }
                    }, 300);
                    break;
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.lyBack:
                // The selected duty goes back under the key duty with result code DUTY_FORRESULT;
                // it is null when no row was ever tapped.
                Intent mIntent = new Intent();
                mIntent.putExtra("duty", select_duty);
                setResult(RequestCode.DUTY_FORRESULT, mIntent);
                this.finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is handled, ignoring key repeats, and it returns the same
        // result as the back control.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            Intent mIntent = new Intent();
            mIntent.putExtra("duty", select_duty);
            setResult(RequestCode.DUTY_FORRESULT, mIntent);
            this.finish();
        }
        // false is returned for every key, including a handled back press, so the event also
        // continues to default handling.
        return false;
    }
}
