/*
 * Lets a teacher write an announcement for a class, pick a future publish time and POST it with
 * Volley as JSON. onCreate needs both the "class" extra and the stored teacher profile; only then
 * are the views and picker built, the access token kept and the listeners attached. The picker
 * writes the chosen time into tvTime as text, and addAnnounce reads that text back and reformats
 * it for the request. A successful response closes the screen, while failures keep it open with a
 * toast.
 */
package com.veldavio.familyforteacher.ui.clazz;

import android.content.Context;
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
import com.veldavio.familyforteacher.bean.Teacher;
import com.veldavio.familyforteacher.ui.BaseActivity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishAnnounceActivity extends BaseActivity {
	private static final String TAG = PublishAnnounceActivity.class.getSimpleName();
	private EditText etMessage;
	private LinearLayout llTime;
	private TextView tvTime;
	private TimePickerView pvTime;

	private Clazz clazz;
	private Teacher teacher;
	private String accessToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish_announce);
		clazz = (Clazz) getIntent().getSerializableExtra("class");
		teacher = PreferenceManager.getInstance().get("teacherProfile", Teacher.class);
		// Without both objects the screen only shows a re-login toast and builds no views or
		// listeners, so nothing on it can be submitted.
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
		showTvBackText(true);
		setTvBackText("取消");
		showOperatorText(true);
		setHeadTitle("发布公告");
		setOperatorText("提交");

		etMessage = (EditText) findViewById(R.id.etMessage);
		llTime = (LinearLayout) findViewById(R.id.llTime);
		tvTime = (TextView) findViewById(R.id.tvTime);

		llTime.setOnClickListener(this);
		setOperatorOnClickListener(this);
	}

	private void initTimePickerView() {
		pvTime = new TimePickerView(this, TimePickerView.Type.MONTH_DAY_HOUR_MIN);
		pvTime.setTime(new Date());
		pvTime.setCyclic(false);
		pvTime.setCancelable(true);

		pvTime.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
			@Override
			public void onTimeSelect(Date date) {
				// Only a time strictly after now is accepted and closes the picker; an earlier or
				// equal time shows a toast and leaves the picker open. The shown text is yy/MM/dd
				// HH:mm followed by two spaces.
				Date nowDate = new Date();
				if (nowDate.before(date)) {
					tvTime.setText(DateTimeUtils.getInstance().DateToString(date, "yy/MM/dd HH:mm") + "  ");
					pvTime.dismiss();
				} else {
					CommonUtils.showToast(PublishAnnounceActivity.this, "不能选择当前时间之前的时间");
				}

			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tvOperator:
				// Checks run in order, message then time, so only the first empty field is
				// reported.
				if (StringUtils.isEmpty(etMessage.getText().toString()))
					CommonUtils.showToast(this, "公告内容不能为空");
				else if (StringUtils.isEmpty(tvTime.getText().toString()))
					CommonUtils.showToast(this, "发布时间不能为空");
				else {
					addAnnounce();
				}
				break;
			case R.id.llTime:
				// Hides the soft keyboard opened by etMessage before the picker is shown.
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context
						.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(etMessage.getWindowToken(), 0);

				pvTime.show();
				break;
			default:
				break;
		}
	}

	private void addAnnounce() {
		Map<String, Object> paramsMap = new HashMap<>();
		// announceId is always sent as 0, next to the school, grade and class ids.
		paramsMap.put("announceId", 0);
		paramsMap.put("schoolId", teacher.getSchoolId());
		paramsMap.put("gradeId", clazz.getGradeId());
		paramsMap.put("classId", clazz.getClassId());
		paramsMap.put("message", etMessage.getText().toString());
		// trim lets the comparison ignore surrounding spaces such as the two the picker appends.
		// The text "即刻" sends the current time; any other text is converted from yy/MM/dd HH:mm to
		// yyyy-MM-dd HH:mm:ss.
		if (tvTime.getText().toString().trim().equals("即刻"))
			paramsMap.put("announceTime", DateTimeUtils.getInstance().DateToString(new Date(), "yyyy-MM-dd HH:mm:ss"));
		else
			paramsMap.put("announceTime", DateTimeUtils.getInstance().stringDateToStringData("yy/MM/dd HH:mm",
					"yyyy-MM-dd HH:mm:ss", tvTime.getText().toString()));
		// Logs the converted tvTime text even when the current time was sent instead.
		Log.e(TAG, "announceTime:" + DateTimeUtils.getInstance().stringDateToStringData("yy/MM/dd HH:mm",
				"yyyy-MM-dd HH:mm:ss", tvTime.getText().toString()));
		JSONObject jsonObj = new JSONObject(paramsMap);

		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
				"https://api.example:21410/v1/teach/announcement/edit",
				jsonObj, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				boolean resultStatus;
				String errorMessage;
				// errorCode and resultData are read only to require their presence: if any of the
				// four keys is missing, a JSONException reports a server error and stops. This
				// happens even on success, where errorMessage is not shown.
				try {
					jsonObject.getString("errorCode");
					resultStatus = jsonObject.getBoolean("resultStatus");
					jsonObject.getString("resultData");
					errorMessage = jsonObject.getString("errorMessage");
				} catch (JSONException e) {
					Log.e(TAG, "publish announce failed.", e);
					CommonUtils.showToast(PublishAnnounceActivity.this, "服务器异常");
					return;
				}
				// A false resultStatus shows the server's errorMessage and keeps the form open for
				// another try.
				if (!resultStatus) {
					CommonUtils.showToast(PublishAnnounceActivity.this, errorMessage);
				} else {
					CommonUtils.showToast(PublishAnnounceActivity.this, "发布公告成功");
					finish();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				// Network and HTTP failures land here and leave the screen open.
				Log.e(TAG, "pushish announce failed.", volleyError);
				CommonUtils.showToast(PublishAnnounceActivity.this, "网络异常");
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> header = new HashMap<>();
				header.put("accessToken", accessToken);
				return header;
			}
		};
		// Queues the request; Volley delivers the response or error later on the main thread.
		requestQueue.add(request);
	}
}
