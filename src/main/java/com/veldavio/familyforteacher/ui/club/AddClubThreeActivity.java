/*
 * Final step (3/3) of creating a club. It takes the description typed here, merges it with the
 * ClubRequestParam passed in the intent extra "clubRequestParam", and POSTs the whole set as a
 * JSON body. onCreate reads the cached teacher profile and access token; addClub later uses them
 * for schoolId and for the request header. The operator button stays disabled until the text
 * watcher sees a non-empty description, and onClick checks again before calling addClub. On a
 * successful response the activity finishes and sends empty messages to the static handlers of the
 * two earlier steps and of ClubMainFragment.
 */
package com.veldavio.familyforteacher.ui.club;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.ClubRequestParam;
import com.veldavio.familyforteacher.bean.Teacher;
import com.veldavio.familyforteacher.ui.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddClubThreeActivity extends BaseActivity {
	private static final String TAG = AddClubThreeActivity.class.getSimpleName();
	
	private TextView tvOperator;
	private EditText etClubDes;
	
	private String accessToken;
	
	/**
	 * Filled in by the earlier steps. It supplies every request field except clubId, schoolId and
	 * desc.
	 */
	private ClubRequestParam clubRequestParam;
	
	private Teacher teacher;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_club_three);
		// Both values come from preferences. Without either one the request can't be built, so the
		// user gets a toast and the activity is finished.
		teacher = PreferenceManager.getInstance().get("teacherProfile", Teacher.class);
		clubRequestParam = (ClubRequestParam) getIntent().getSerializableExtra("clubRequestParam");
		accessToken = PreferenceManager.getInstance().getString("accessToken", "");
		if(teacher==null || StringUtils.isEmpty(accessToken)) {
			CommonUtils.showToast(this, "请重新登录");
			finish();
		}
		initViews();
	}
	
	private void initViews() {
		showBack(true);
		setBackImageResouce(R.drawable.icon_back);
		showClassText(true);
		setClassName("(3/3)");
		setClassNameColor(R.color.z4);
		showOperatorText(true);
		setHeadTitle("新建社团");
		tvOperator = (TextView) findViewById(R.id.tvOperator);
		tvOperator.setText("完成");
		tvOperator.setTextColor(getResources().getColor(R.color.z4));
		// Starts disabled because the description starts empty; only textWatcher enables it.
		tvOperator.setEnabled(false);
		setOperatorOnClickListener(this);
		etClubDes = (EditText) findViewById(R.id.etClubDes);
		etClubDes.addTextChangedListener(textWatcher);
	}
	
	/**
	 * Recomputes the button state on every edit from the whole field text rather than the changed
	 * span, so deleting back to empty disables the button again.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if(!StringUtils.isEmpty(etClubDes.getText().toString())) {
				tvOperator.setTextColor(getResources().getColor(R.color.white));
				tvOperator.setEnabled(true);
			} else {
				tvOperator.setTextColor(getResources().getColor(R.color.z4));
				tvOperator.setEnabled(false);
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvOperator:
			// Repeats the watcher's emptiness check, so addClub never runs with an empty
			// description.
			if(StringUtils.isEmpty(etClubDes.getText().toString())) {
				CommonUtils.showToast(this, "社团描述为必填项");
				return;
			}
			addClub();
			break;
		default:
			break;
		}
	}
	
	private void addClub() {
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		// This screen always sends clubId 0.
		paramsMap.put("clubId", 0);
		paramsMap.put("schoolId", teacher.getSchoolId());
		Log.e(TAG, "teacher.getSchoolId()"+teacher.getSchoolId());
		paramsMap.put("clubName", clubRequestParam.getClubName());
		Log.e(TAG, clubRequestParam.getClubName());
		paramsMap.put("clubIcon", clubRequestParam.getClubIcon());
		Log.e(TAG, clubRequestParam.getClubIcon());
		// Copies the weekday list into a String[] in iteration order; for example, a list of three
		// weekdays gives a three-element array. When the list is empty, week stays null and
		// weekdayList is put as null.
		String[] week = null;
		if(!CollectionUtils.isEmpty(clubRequestParam.getWeekdayList())) {
			week = new String[clubRequestParam.getWeekdayList().size()];
			int i = 0;
			for(String s : clubRequestParam.getWeekdayList()) {
				week[i] = s;
				Log.e(TAG, "week[i]"+week[i]);
				i++;
			}
		}
		paramsMap.put("weekdayList", week);
		Log.e(TAG, "weekdayList:"+week);
		String[] grade = null;
		if(!CollectionUtils.isEmpty(clubRequestParam.getGradeList())) {
			grade = new String[clubRequestParam.getGradeList().size()];
			int i = 0;
			for(String s : clubRequestParam.getGradeList()) {
				grade[i] = s;
				Log.e(TAG, "grade[i]"+grade[i]);
				i++;
			}
		}
		paramsMap.put("gradeList", grade);
		paramsMap.put("beginTime", clubRequestParam.getBeginTime());
		paramsMap.put("endTime", clubRequestParam.getEndTime());
		Log.e(TAG, clubRequestParam.getBeginTime());
		Log.e(TAG, clubRequestParam.getEndTime());
		paramsMap.put("place", clubRequestParam.getPlace());
		Log.e(TAG, clubRequestParam.getPlace());
		paramsMap.put("desc", etClubDes.getText().toString());
		// Contact ids are unboxed into an int[] the same way, and an empty list leaves contact
		// null.
		int[] contact = null;
		if(!CollectionUtils.isEmpty(clubRequestParam.getContact())) {
			contact = new int[clubRequestParam.getContact().size()];
			int i = 0;
			for(Integer id : clubRequestParam.getContact()) {
				contact[i] = id;
				i++;
			}
		}
		paramsMap.put("contact", contact);
		
		JSONObject jsonObj = new JSONObject(paramsMap);
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://family.example:21410/v1/teach/club/edit", jsonObj,
			new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					boolean resultStatus;
					String errorMessage;
					try {
						// errorCode and resultData are read only so that a response missing either
						// key falls into the catch and shows the server-error toast rather than
						// being treated as a result.
						response.getString("errorCode");
						resultStatus = response.getBoolean("resultStatus");
						response.getString("resultData");
						errorMessage = response.getString("errorMessage");
					} catch (JSONException e) {
						Log.e(TAG, "publish announce failed.", e);
						CommonUtils.showToast(AddClubThreeActivity.this, "服务器异常");
						return;
					}
					// 处理结果
					if(!resultStatus){
						// A false resultStatus shows the server's errorMessage and keeps the
						// screen open so the user can retry.
						CommonUtils.showToast(AddClubThreeActivity.this, errorMessage);
					}else{
						CommonUtils.showToast(AddClubThreeActivity.this, "开通社团成功");
						// After finishing, the two earlier creation steps and ClubMainFragment are
						// notified through their static handlers with fixed message codes.
						finish();
						AddClubSecondActivity.handler.sendEmptyMessage(1);
						AddClubFirstActivity.handler.sendEmptyMessage(4);
						ClubMainFragment.handler.sendEmptyMessage(1);
						ClubMainFragment.handler.sendEmptyMessage(666);
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError e) {
					Log.e(TAG, "pushish club failed.", e);
					CommonUtils.showToast(AddClubThreeActivity.this, "网络异常");
				}
			}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("accessToken", accessToken);
				return map;
			}
		};
		requestQueue.add(request);
	}
}
