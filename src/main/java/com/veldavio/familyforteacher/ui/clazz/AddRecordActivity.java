/*
 * Collects a misconduct record for one class and posts it to the server. onCreate needs a "class"
 * extra and a stored teacher profile, and only then sets up the views and the time picker;
 * otherwise it only shows a re-login toast. Tapping the participant row opens
 * CheckParticipantActivity with the current selection map. onActivityResult rebuilds both
 * participantList and that map from the returned list. The finish button checks the form in a
 * fixed order and then calls addBadRecord, which builds a JSON body, sends it with the teacher's
 * access token as a header, and closes the screen on success.
 */
package com.veldavio.familyforteacher.ui.clazz;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.DateTimeUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.common.widgets.pickerview.TimePickerView;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.Clazz;
import com.veldavio.familyforteacher.bean.Participant;
import com.veldavio.familyforteacher.bean.Teacher;
import com.veldavio.familyforteacher.ui.BaseActivity;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddRecordActivity extends BaseActivity {

    private static final String TAG = AddRecordActivity.class.getSimpleName();

    private TimePickerView pvTime;
    private TextView tvParticipant;
    private TextView tvTime;
    private EditText etEvent;
    private EditText etEventDes;
    private EditText etAddress;
    private LinearLayout llParticipant;
    private LinearLayout llTime;

    private String accessToken;

    private Clazz clazz;
    private Teacher teacher;
    /**
     * Selection state keyed by student id, with true for each chosen participant; the
     * LinkedHashMap keeps the order of the returned list, and the map is handed to
     * CheckParticipantActivity under the "linkedHashMap" extra.
     */
    private HashMap<Integer, Boolean> mSelectMap = new LinkedHashMap<Integer, Boolean>();
    /**
     * Null until CheckParticipantActivity returns a result; submitting requires it to be non-null
     * and non-empty, and addBadRecord reads the student ids from it.
     */
    List<Participant> participantList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_record);

        // 接收班级类实体
        clazz = (Clazz) getIntent().getSerializableExtra("class");
        // The access token here comes from the stored teacher profile, not from the separate
        // "accessToken" preference that BadRecordActivity reads.
        teacher = PreferenceManager.getInstance().get("teacherProfile", Teacher.class);
        if (teacher != null && clazz != null) {
            accessToken = teacher.getAccessToken();
            initViews();
            initTimePickerView();
        } else {
            CommonUtils.showToast(this, "请重新登录");
        }
    }

    private void initViews() {
        showBack(true);
        setHeadTitle("不良记录");
        setBackImageResouce(R.drawable.icon_back);
        showOperatorText(true);
        setOperatorText("完成");
        setOperatorOnClickListener(this);

        tvParticipant = (TextView) findViewById(R.id.tvParticipant);
        tvTime = (TextView) findViewById(R.id.tvTime);
        etEvent = (EditText) findViewById(R.id.etEvent);
        etEventDes = (EditText) findViewById(R.id.etEventDes);
        etAddress = (EditText) findViewById(R.id.etAddress);
        llParticipant = (LinearLayout) findViewById(R.id.llParticipant);
        llTime = (LinearLayout) findViewById(R.id.llTime);
        llTime.setOnClickListener(this);
        llParticipant.setOnClickListener(this);
    }

    /**
     * 初始化时间控件
     */
    private void initTimePickerView() {
        // The picker offers month, day, hour and minute, and it starts at the current moment.
        pvTime = new TimePickerView(this, TimePickerView.Type.MONTH_DAY_HOUR_MIN);
        pvTime.setTime(new Date());
        pvTime.setCyclic(false);
        pvTime.setCancelable(false);
        pvTime.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                Log.e(TAG, "new Date().before(date)" + new Date().before(date));
                // Date.before is true only for a moment after now, so present and past times are
                // accepted. For example, at 10:05 choosing 10:00 fills tvTime and closes the
                // picker, while choosing 10:10 shows the toast and leaves the picker open.
                if (!new Date().before(date)) {// 事件时间不能晚于当前时间
                    // This "yy/MM/dd HH:mm" pattern must match the source pattern that
                    // addBadRecord uses to reformat tvTime, or the submitted eventTime will not
                    // parse.
                    tvTime.setText(DateTimeUtils.getInstance().DateToString(date, "yy/MM/dd HH:mm") + "  ");
                    pvTime.dismiss();
                } else {
                    CommonUtils.showToast(AddRecordActivity.this, "不能选择当前时间以后的时间");
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The soft keyboard for the title and detail fields is hidden first, so it does not sit
        // over the picker.
        switch (v.getId()) {
            case R.id.llTime:
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(etEvent
                    .getWindowToken(), 0);
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(etEventDes
                    .getWindowToken(), 0);
                pvTime.show();
                break;
            case R.id.llParticipant:
                Intent intent = new Intent(this, CheckParticipantActivity.class);
                // Request code 0 is the only case that onActivityResult handles.
                intent.putExtra("linkedHashMap", mSelectMap);
                intent.putExtra("class", clazz);
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.umeng_socialize_slide_in_from_bottom,
                    R.anim.umeng_socialize_slide_in_from_bottom);
                break;
            // Fields are checked in this order: title, address, time, participants, detail. The
            // first failure shows its toast and nothing is sent.
            case R.id.tvOperator:
                if (StringUtils.isEmpty(etEvent.getText().toString())) {
                    CommonUtils.showToast(this, "事件内容不能为空");
                } else {
                    if (StringUtils.isEmpty(etAddress.getText().toString())) {
                        CommonUtils.showToast(this, "事件发生地址不能为空");
                    } else {
                        if (StringUtils.isEmpty(tvTime.getText().toString())) {
                            CommonUtils.showToast(this, "事件发生时间不能为空");
                        } else {
                            if (participantList != null && participantList.size() > 0) {
                                if (StringUtils.isEmpty(etEventDes.getText().toString())) {
                                    CommonUtils.showToast(this, "事件详情不能为空");
                                } else {
                                    addBadRecord();
                                }

                            } else
                                CommonUtils.showToast(this, "事件参与人不能不选");
                        }

                    }
                }

                break;
            default:
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked, so any non-null data returned for request 0 replaces the
        // current selection.
        switch (requestCode) {
            case 0:
                if (data != null) {
                    StringBuilder name = new StringBuilder("");
                    // An unchecked cast of the serializable extra. If the extra is absent,
                    // participantList becomes null, the map is left as it was, and the label is
                    // cleared below.
                    participantList = (List<Participant>) data.getSerializableExtra("participantList");
                    if (participantList != null) {
                        if (mSelectMap != null) {
                            mSelectMap.clear();
                        } else {
                            mSelectMap = new LinkedHashMap<Integer, Boolean>();
                        }
                        // Builds a comma-joined label and refills the map in list order. For
                        // example, Ann (7) and Bo (9) give "Ann,Bo" and {7=true, 9=true}.
                        for (int i = 0; i < participantList.size(); i++) {
                            name.append(participantList.get(i).getName());
                            if (i != participantList.size() - 1) {
                                name.append(",");

                            }
                            mSelectMap.put(participantList.get(i).getStudentId(), true);
                        }
                    }
                    tvParticipant.setText(name.toString());
                }
                break;
        }
    }

    /**
     * eventId 0 is sent with every request from this screen. eventTime is the tvTime text
     * reformatted from "yy/MM/dd HH:mm" to "yyyy-MM-dd HH:mm:ss". involvedPerson lists the student
     * ids in selection order.
     */
    private void addBadRecord() {
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("eventId", 0);
        paramsMap.put("eventTitle", etEvent.getText().toString());
        paramsMap.put("eventAddr", etAddress.getText().toString());
        paramsMap.put("eventTime", DateTimeUtils.getInstance().stringDateToStringData("yy/MM/dd HH:mm","yyyy-MM-dd HH:mm:ss",tvTime.getText().toString()));
        int[] involvedPerson = new int[participantList.size()];
        for (int i =0;i<participantList.size();i++){
            involvedPerson[i] = participantList.get(i).getStudentId();
        }
        paramsMap.put("involvedPerson", involvedPerson);
        paramsMap.put("detail", etEventDes.getText().toString());
        JSONObject jsonObj = new JSONObject(paramsMap);

        // 使用JsonObjectRequest类，请求返回结果为JSONObject
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
            "https://family.app.example:21410/v1/teach/event/edit", jsonObj,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // errorCode and resultData are read only so that a missing key raises
                    // JSONException. Any missing field is reported as a server error and the
                    // screen stays open.
                    boolean resultStatus;
                    String errorMessage;
                    try {
                        response.getString("errorCode");
                        resultStatus = response.getBoolean("resultStatus");
                        response.getString("resultData");
                        errorMessage = response.getString("errorMessage");
                    } catch (JSONException e) {
                        Log.e(TAG, "publish announce failed.", e);
                        CommonUtils.showToast(AddRecordActivity.this, "服务器异常");
                        return;
                    }

                    if (!resultStatus) {
                        CommonUtils.showToast(AddRecordActivity.this, errorMessage);
                    } else {
                        CommonUtils.showToast(AddRecordActivity.this, "添加不良记录成功");
                        // Closing returns to BadRecordActivity, whose onResume reloads page 1 and
                        // so shows the new record.
                        finish();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError e) {
                    Log.e(TAG, "pushish announce failed.", e);
                    CommonUtils.showToast(AddRecordActivity.this, "网络异常");
                }
            }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };

        // requestQueue comes from BaseActivity; the request runs asynchronously and the listeners
        // above handle the outcome.
        requestQueue.add(request);
    }
}
