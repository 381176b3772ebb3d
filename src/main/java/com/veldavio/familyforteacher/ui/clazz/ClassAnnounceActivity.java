/*
 * Shows one class's announcements grouped by month and reports on exit whether a recent one
 * exists. onCreate reads the class from the intent extra "class" and the teacher profile from
 * preferences. Only when both exist are the views and adapter built. onResume then fetches the
 * list on every resume, so returning from the publish screen reloads it. Each month row hosts its
 * own inner list, and leaving by the back button or the back key sets a result whose
 * hasNewAnnounce flag is computed from the loaded data.
 */
package com.veldavio.familyforteacher.ui.clazz;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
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
import com.veldavio.familyforteacher.bean.Announce;
import com.veldavio.familyforteacher.bean.Clazz;
import com.veldavio.familyforteacher.bean.MonthAnnounce;
import com.veldavio.familyforteacher.bean.Teacher;
import com.veldavio.familyforteacher.constant.RequestCode;
import com.veldavio.familyforteacher.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description:班级公告Activity
 */
public class ClassAnnounceActivity extends BaseActivity {
    private static final String TAG = AddRecordActivity.class.getSimpleName();
    /**
     * Replaced as a whole by each successful response rather than mutated; the exit paths read
     * whatever it holds at that moment, which is still this empty list if no load has finished.
     */
    private List<MonthAnnounce> listAnnounce = new ArrayList<MonthAnnounce>();//班级公告列表
    private ListView lvAnnounce;//公告listview
    private CommonAdapter<MonthAnnounce> adapterAnnounce;//公告adapter
    private Clazz clazz;//班级
    private Teacher teacher;
    private TextView tvEmptyData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_announce);
        clazz = (Clazz) getIntent().getSerializableExtra("class");
        teacher = PreferenceManager.getInstance().get("teacherProfile", Teacher.class);
        // When either value is null a toast is shown and nothing is built; the matching check in
        // onResume keeps queryAnnounceList from touching views that were never looked up.
        if (teacher != null && clazz != null) {
            initViews();
            initAdapter();
        } else {
            CommonUtils.showToast(this, "\u8bf7\u91cd\u65b0\u767b\u5f55");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 未登录或缺少班级时不查询
        if (teacher != null && clazz != null) {
            // Runs on every resume, including the first one right after onCreate, so the list is
            // fetched again after the publish screen closes.
            queryAnnounceList();
        }
    }

    private void initViews() {
        showBack(true);
        showClassText(true);
        setClassName(clazz.getClassName());
        setClassNameColor(R.color.z4);
        setBackImageResouce(R.drawable.icon_back);
        setBackListener(this);
        setHeadTitle("班级公告");
        showOperatorImage(true);
        setOperatorImage(R.drawable.icon_addition);
        // This activity listens to both header controls, and onClick routes them by view id.
        setOperatorImageOnClickListener(this);
        lvAnnounce = (ListView) findViewById(R.id.lvClassAnnounce);
        tvEmptyData = (TextView) findViewById(R.id.tvEmptyData);
    }

    private void initAdapter() {
        // Outer adapter, one row per month group. The month field is expected in yyyy-MM form and
        // is reformatted to the two-digit month plus the month character; for example, a value
        // ending in -03 shows 03月.
        adapterAnnounce = new CommonAdapter<MonthAnnounce>(this, listAnnounce, R.layout.listview_item_announce) {
            @Override
            public void convert(ViewHolder holder, MonthAnnounce monthAnnounce) {
                holder.setText(R.id.tvMonth, DateTimeUtils.getInstance().stringDateToStringData("yyyy-MM", "MM月", monthAnnounce.getMonth()));
                TextView tvTop = holder.getView(R.id.tvTop);
                // The top marker appears on the first row only; it is set in both directions
                // because row views are recycled.
                if (holder.getPosition() == 0) {
                    tvTop.setVisibility(View.VISIBLE);
                } else {
                    tvTop.setVisibility(View.GONE);
                }
                ListView lv = holder.getView(R.id.lvMonthAnnounce);
                // A new inner adapter over the group's own announcement list is built every time
                // this row is bound.
                if (monthAnnounce.getAnnounceList() != null) {
                    CommonAdapter<Announce> commonAdapter = new CommonAdapter<Announce>(ClassAnnounceActivity.this, monthAnnounce.getAnnounceList(), R.layout.listview_item_month_announce) {
                        @Override
                        public void convert(ViewHolder holder, Announce announce) {
                            Log.e(TAG, "announce.getAnnounceTime()" + announce.getAnnounceTime());
                            // The announcement time string is parsed to a Date and shown relative
                            // to the current time through getUpdateDateString; the message is
                            // passed through DisplayUtils.stringFilter before display.
                            holder.setText(R.id.tvTime, DateTimeUtils.getInstance().getUpdateDateString(DateTimeUtils.toDate(announce.getAnnounceTime()), new Date()));
                            holder.setText(R.id.tvAnnounce, DisplayUtils.stringFilter(announce.getMessage()));
                        }
                    };
                    lv.setAdapter(commonAdapter);
                }
            }
        };
        lvAnnounce.setAdapter(adapterAnnounce);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lyBack:
                // Same result as the back-key path: the result code is
                // RequestCode.ANNOUNCE_FORRESULT and the caller reads the boolean extra
                // hasNewAnnounce.
                boolean hasNewAnnounce = checkHasNewAnnounce(listAnnounce);
                Intent mIntent = new Intent();
                mIntent.putExtra("hasNewAnnounce", hasNewAnnounce);
                setResult(RequestCode.ANNOUNCE_FORRESULT, mIntent);
                finish();
                break;
            case R.id.ivOperator:
                // The class goes under the same "class" key that onCreate reads, so the publish
                // screen receives the class shown here.
                Intent intent = new Intent(this, PublishAnnounceActivity.class);
                intent.putExtra("class", clazz);
                startActivity(intent);
                break;
        }
    }

    /**
     * @Description:查询班级公告列表
     */
    private void queryAnnounceList() {
        // The type is fixed to CLASS; schoolId comes from the teacher profile, while gradeId and
        // classId come from the class.
        String url = String.format("https://api.school-notice.example:21410/v1/teach/announcement?type=%s&schoolId=%s&gradeId=%s&classId=%s", "CLASS", teacher.getSchoolId(), clazz.getGradeId(), clazz.getClassId());
        Log.e(TAG, "url" + url);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                Log.e(TAG, "Query announce list result:" + jsonObj.toString());
                boolean resultStatus;
                String result;
                String errorMessage;
                // All three keys must be present. A missing one, even errorMessage on success,
                // throws JSONException, so only the server-error toast is shown and the current
                // list and views stay as they were.
                try {
                    resultStatus = jsonObj.getBoolean("resultStatus");
                    result = jsonObj.getString("resultData");
                    errorMessage = jsonObj.getString("errorMessage");
                } catch (JSONException e) {
                    CommonUtils.showToast(ClassAnnounceActivity.this, "\u670d\u52a1\u5668\u5f02\u5e38");
                    return;
                }
                if (!resultStatus) {
                    CommonUtils.showToast(ClassAnnounceActivity.this, errorMessage);
                } else {
                    // resultData is read as a string and parsed into month groups.
                    listAnnounce = JsonUtils.json2list(result, MonthAnnounce.class);
                    // A null or empty parse hides the list and shows the empty-data text; the
                    // field becomes an immutable empty list, so checkHasNewAnnounce then returns
                    // false.
                    if (CollectionUtils.isEmpty(listAnnounce)) {
                        listAnnounce = Collections.emptyList();
                        lvAnnounce.setVisibility(View.GONE);
                        tvEmptyData.setVisibility(View.VISIBLE);
                    } else {
                        lvAnnounce.setVisibility(View.VISIBLE);
                        tvEmptyData.setVisibility(View.GONE);
                        Log.e(TAG, "listBadRecord not null");
                        refreshUI();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                CommonUtils.showToast(ClassAnnounceActivity.this, "\u7f51\u7edc\u5f02\u5e38");
            }
        });
        requestQueue.add(request);
    }

    private void refreshUI() {
        // An empty list is skipped and the adapter keeps its last data; the empty case is handled
        // by the view swap in queryAnnounceList.
        if (!CollectionUtils.isEmpty(listAnnounce)) {
            adapterAnnounce.setData(listAnnounce);
            adapterAnnounce.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The repeat count of zero limits this to the initial press, not auto-repeats from a held
        // key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            boolean hasNewAnnounce = checkHasNewAnnounce(listAnnounce);
            Intent mIntent = new Intent();
            mIntent.putExtra("hasNewAnnounce", hasNewAnnounce);
            setResult(RequestCode.ANNOUNCE_FORRESULT, mIntent);
            finish();
        }
        // Returns false even after finishing, so the event is not reported as consumed.
        return false;
    }

    /**
     * Looks only at the first announcement of the first month group. Both dates are formatted as
     * zero-padded yyyy-MM-dd strings, so string order matches date order. An entry from earlier
     * today gives compareTo 0 and counts as new, while any earlier day gives a negative value. A
     * null or empty list, a null first entry, an empty time or an unparsable time all give false.
     */
    private boolean checkHasNewAnnounce(List<MonthAnnounce> listAnnounce) {
        boolean hasNewAnnounce = false;
        if (!CollectionUtils.isEmpty(listAnnounce) && !CollectionUtils.isEmpty(listAnnounce.get(0).getAnnounceList()) && listAnnounce.get(0).getAnnounceList().get(0) != null) {
            if (!StringUtils.isEmpty(listAnnounce.get(0).getAnnounceList().get(0).getAnnounceTime())) {
                Date date = DateTimeUtils.toDate(listAnnounce.get(0).getAnnounceList().get(0).getAnnounceTime());
                String today = DateTimeUtils.getInstance().DateToString(new Date(), "yyyy-MM-dd");
                if (date != null && DateTimeUtils.getInstance().DateToString(date, "yyyy-MM-dd").compareTo(today) >= 0) {// 今天及以后的公告算新公告
                    hasNewAnnounce = true;
                }
            }
        }
        return hasNewAnnounce;
    }
}
