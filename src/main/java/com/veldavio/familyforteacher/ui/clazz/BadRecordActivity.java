/*
 * Shows a class's misconduct records as a paged list, with pull-down to reload and pull-up to
 * fetch the next page. onCreate needs a "class" extra, a stored teacher profile and a non-empty
 * stored access token. onResume repeats the same check and reloads page 1 each time the screen
 * becomes visible, which picks up records added in AddRecordActivity. startIndex is the page
 * number shared by onRefresh, the delayed load and queryEventList. The response handler either
 * replaces or extends listBadRecord, and refreshUI hands it to the adapter. The add button is
 * shown only to the class's head teacher.
 */
package com.veldavio.familyforteacher.ui.clazz;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.DateTimeUtils;
import com.veldavio.common.utils.DisplayUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.BadRecord;
import com.veldavio.familyforteacher.bean.Clazz;
import com.veldavio.familyforteacher.bean.Teacher;
import com.veldavio.familyforteacher.bean.TeacherClazz;
import com.veldavio.familyforteacher.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 不良记录列表
 */
public class BadRecordActivity extends BaseActivity implements SwipyRefreshLayout.OnRefreshListener {

    private static final String TAG = BadRecordActivity.class.getSimpleName();

    private ListView lvBadRecord;
    private SwipyRefreshLayout mSwipyRefreshLayout;
    private TextView tvEmptyData;
    /**
     * The records shown so far, across all loaded pages.
     */
    private List<BadRecord> listBadRecord = new ArrayList<BadRecord>();
    /**
     * Holds the page most recently parsed from the server before it is merged into listBadRecord.
     */
    private List<BadRecord> temp_listBadRecord = new ArrayList<BadRecord>();
    private CommonAdapter<BadRecord> adapterBadRecord;
    /** 顶部刷新 */
    private final int TOP_REFRESH = 1;
    /** 底部刷新 */
    private final int BOTTOM_REFRESH = 2;

    /**
     * A 1-based page number. Page 1 replaces the list, and higher pages append to it.
     */
    private int startIndex = 1;// 翻页索引
    private String accessToken;
    private Teacher teacher;
    private Clazz clazz;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bad_record);

        // 接收班级类实体
        clazz = (Clazz) getIntent().getSerializableExtra("class");

        // 获取当前老师类
        teacher = PreferenceManager.getInstance().get("teacherProfile", Teacher.class);

        // 获取accessToken
        accessToken = PreferenceManager.getInstance().getString("accessToken", "");

        if (teacher != null && clazz != null && !StringUtils.isEmpty(accessToken)) {
            initViews();
            initAdapter();
        } else {
            CommonUtils.showToast(this, "请重新登录");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 初始化数据（未登录时界面未初始化，不加载）
        if (teacher != null && clazz != null && !StringUtils.isEmpty(accessToken)) {
            initData();
        }
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        showBack(true);
        showClassText(true);
        setClassName(clazz.getClassName());
        setClassNameColor(R.color.z4);
        setBackImageResouce(R.drawable.icon_back);
        setHeadTitle("不良记录");
        // Only a head teacher gets the add button and its click listener, so the ivOperator case
        // in onClick is reachable only for them.
        if (isHeadTeacher()) {
            showOperatorImage(true);
            setOperatorImage(R.drawable.icon_addition);
            setOperatorImageOnClickListener(this);
        }
        lvBadRecord = (ListView) findViewById(R.id.lvBadRecord);
        Log.e(TAG, "initViews");
        tvEmptyData = (TextView) findViewById(R.id.tvEmptyData);
        mSwipyRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.main_SwipyRefreshLayout);
        mSwipyRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.deepblue));
        mSwipyRefreshLayout.setOnRefreshListener(this);
    }

    /**
     * 判断当前登录的老师在这个班级是否为班主任（按第一个匹配的班级判断）
     */
    private boolean isHeadTeacher() {
        Log.e(TAG, "setTeacherRole()");
        if (teacher != null) {
            if (teacher.getClassList() != null) {
                for (TeacherClazz teacherClazz : teacher.getClassList()) {
                    if (clazz.getClassId() == teacherClazz.getClassId()) {
                        return teacherClazz.getRole().equals("HEADTEACHER");
                    }
                }
            }
        }
        return false;
    }

    /**
     * 初始化adapter
     */
    private void initAdapter() {
        Log.e(TAG, "initAdapter");
        // The adapter starts with an empty list and receives listBadRecord later through setData
        // in refreshUI.
        adapterBadRecord = new CommonAdapter<BadRecord>(BadRecordActivity.this, new ArrayList<BadRecord>(),
            R.layout.listview_item_bad_record) {
            @Override
            public void convert(ViewHolder holder, final BadRecord badRecord) {
                holder.setText(R.id.tvRecordName, badRecord.getEventTitle());
                holder.setText(R.id.tvAddress, badRecord.getEventAddr());
                // The stored event time is shown relative to the moment the row is bound.
                holder.setText(R.id.tvRecordTime, DateTimeUtils.getInstance().getUpdateDateString(
                    DateTimeUtils.toDate(badRecord.getEventTime()), new Date()));
                holder.setText(R.id.tvPerson, badRecord.getAllegedPersonal());
                holder.setText(R.id.tvDes, DisplayUtils.stringFilter(badRecord.getDetail()));
                // 得到当前view
                final TextView tvTop = holder.getView(R.id.tvTop);
                // The tvTop view shows only on the first row.
                if (holder.getPosition() == 0) {
                    tvTop.setVisibility(View.VISIBLE);
                } else {
                    tvTop.setVisibility(View.GONE);
                }
            }
        };
        lvBadRecord.setAdapter(adapterBadRecord);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivOperator:
                Intent intent = new Intent(this, AddRecordActivity.class);
                intent.putExtra("class", clazz);
                startActivity(intent);
                break;
        }
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Every resume restarts at page 1.
        startIndex = 1;
        createListData();
    }

    /**
     * 清空列表并延迟加载当前页数据
     */
    private void createListData() {
        if (listBadRecord != null)
            listBadRecord.clear();
        // The list is cleared at once, but the page request is posted 300 ms later on a Handler
        // tied to this (main) thread, and the adapter is only notified when the response arrives.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                queryEventList(startIndex);
            }
        }, 300);
    }

    /**
     * 加载指定页数据
     *
     * @param badList 列表数据
     */
    private void addListData(List<BadRecord> badList, final int startIndex) {
        // The list argument is not used; this only forwards the page number to queryEventList.
        queryEventList(startIndex);
    }

    /**
     * 对数据进行处理
     *
     * @param option 刷新类型
     * @param startIndex 翻页索引
     */
    private void dataOption(int option, final int startIndex) {
        // A top refresh clears the list, while a bottom refresh keeps it so that the next page
        // appends.
        switch (option) {
            case TOP_REFRESH:
                if (listBadRecord != null)
                    listBadRecord.clear();
                break;
        }
        addListData(listBadRecord, startIndex);
        // The spinner stops as soon as the request is queued, not when the response arrives,
        // because queryEventList returns before the network call completes.
        mSwipyRefreshLayout.setRefreshing(false);
    }

    /**
     * 查询班级内不良记录列表接口
     *
     * @param startIndex 翻页索引
     */
    private void queryEventList(final int startIndex) {
        // 准备请求参数
        String url = String.format(
            "https://family.app.example:21410/v1/teach/event/list?schoolId=%s&gradeId=%s&classId=%s&pageNo=%s&pageSize=%s",
            teacher.getSchoolId(), clazz.getGradeId(), clazz.getClassId(), startIndex, 20);
        // 使用JsonObjectRequest类，请求返回结果为JSONObject
        Log.e(TAG, "url" + url);
        // Pages are 20 records each, filtered by the teacher's school and the class's grade and
        // class ids.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObj) {
                    boolean resultStatus;
                    String result;
                    String errorMessage;
                    try {
                        resultStatus = jsonObj.getBoolean("resultStatus");
                        result = jsonObj.getString("resultData");
                        errorMessage = jsonObj.getString("errorMessage");
                    } catch (JSONException e) {
                        CommonUtils.showToast(BadRecordActivity.this, "服务器异常");
                        return;
                    }
                    if (!resultStatus) {
                        CommonUtils.showToast(BadRecordActivity.this, errorMessage);
                    } else {
                        if (!StringUtils.isEmpty(result)) {
                            temp_listBadRecord = JsonUtils
                                .json2list(result, BadRecord.class);
                        }
                        if (!CollectionUtils.isEmpty(temp_listBadRecord)) {
                            // Page 1 replaces the list and later pages append to it. For example,
                            // page 1 gives 20 rows; a bottom pull then gives startIndex 2 and 5
                            // more rows, for 25 in total.
                            if (startIndex == 1) {
                                if (listBadRecord != null)
                                    listBadRecord.clear();
                                else
                                    listBadRecord = new ArrayList<BadRecord>();
                                listBadRecord.addAll(temp_listBadRecord);
                            } else {
                                if (listBadRecord == null)
                                    listBadRecord = new ArrayList<BadRecord>();
                                listBadRecord.addAll(temp_listBadRecord);
                            }
                        } else {
                            // An empty later page shows a "no more records" toast and returns,
                            // leaving the list and the empty-state view as they were. An empty
                            // page 1 clears the list.
                            if (startIndex != 1){
                                CommonUtils.showToast(BadRecordActivity.this, "没有更多不良记录了");
                                return;
                            } else {
                                if (listBadRecord != null)
                                    listBadRecord.clear();
                            }
                        }
                        // With no records, the empty-state text is shown. Otherwise it is hidden
                        // and refreshUI rebinds the adapter.
                        if (CollectionUtils.isEmpty(listBadRecord)) {
                            adapterBadRecord.notifyDataSetChanged();
                            tvEmptyData.setVisibility(View.VISIBLE);
                        } else {
                            tvEmptyData.setVisibility(View.GONE);
                            Log.e(TAG, "listBadRecord not null");
                            refreshUI();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError e) {
                    CommonUtils.showToast(BadRecordActivity.this, "网络异常");

                }
            }) {
            // Sends the access token that onCreate read from preferences as the "accessToken"
            // header.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };

        requestQueue.add(request);
    }

    /**
     * 刷新UI
     */
    private void refreshUI() {
        Log.e(TAG, "refreshUI");
        if (!CollectionUtils.isEmpty(listBadRecord)) {
            // The adapter receives the listBadRecord object itself, so later appends change the
            // adapter's data once it is notified.
            adapterBadRecord.setData(listBadRecord);
            adapterBadRecord.notifyDataSetChanged();
        }
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // A top pull resets to page 1. Any other direction moves to the next page before fetching.
        if (direction.equals(SwipyRefreshLayoutDirection.TOP)) {
            startIndex = 1;
            dataOption(TOP_REFRESH, startIndex);
        } else {
            startIndex++;
            dataOption(BOTTOM_REFRESH, startIndex);
        }
    }
}
