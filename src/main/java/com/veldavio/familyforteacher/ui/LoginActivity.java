/*
 * Teacher sign-in screen: it checks the typed account and password, posts a login request through
 * requestQueue, and stores the returned access token. It then fetches the teacher profile, sending
 * that token as an accessToken header. With a profile in hand it logs into the chat server, and on
 * either outcome a message to handler completes sign-in: it saves the profile, registers the push
 * id and opens MainActivity. The progressDialog shown when login starts stays up across these
 * chained requests, and each failure branch dismisses it.
 */
package com.veldavio.familyforteacher.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Selection;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.Teacher;
import com.veldavio.familyforteacher.ui.me.FindPassFirstActivity;
import com.umeng.message.UmengRegistrar;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面
 */
public class LoginActivity extends BaseActivity {

	private static final String TAG = LoginActivity.class.getSimpleName();
	private EditText etPhoneNumber;
	private EditText etPassword;
	private TextView tvLogin;
	private TextView tvForgetPass;
	/**
	 * Starts as the profile saved by an earlier sign-in, is replaced by the parsed profile
	 * response, and is written back to preferences in handler.
	 */
	private Teacher teacher;
	private ProgressDialog progressDialog;
	/**
	 * Account saved from the last profile's contact field, used to prefill the account box.
	 */
	private String loginAccount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// If the profile response carries empty data, queryTeacher carries on with whatever this
		// loads.
		teacher = PreferenceManager.getInstance().get("teacherProfile", Teacher.class);
		loginAccount = PreferenceManager.getInstance().getString("loginAccount", "");
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在登录");
		progressDialog.setCancelable(false);// 登录中不可取消，以免再次登录
		initViews();

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	private void initViews() {
		etPassword = (EditText) findViewById(R.id.etPassword);
		etPhoneNumber = (EditText) findViewById(R.id.etPhoneNumber);

		tvLogin = (TextView) findViewById(R.id.tvLogin);
		tvLogin.setOnClickListener(this);
		tvForgetPass = (TextView) findViewById(R.id.tvForgetPwd);
		tvForgetPass.setOnClickListener(this);
		if(!StringUtils.isEmpty(loginAccount)){
			etPhoneNumber.setText(loginAccount);
		}
		// Puts the cursor after any prefilled account so the user can edit its end at once.
		Selection.setSelection(etPhoneNumber.getText(), etPhoneNumber.getText().length());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tvLogin:
				// The empty checks run on the raw text, so a value of only spaces passes and is
				// sent as typed.
				if (StringUtils.isEmpty(etPhoneNumber.getText().toString())) {
					CommonUtils.showToast(this, "手机号或工号不能为空");
				} else if (StringUtils.isEmpty(etPassword.getText().toString())) {
					CommonUtils.showToast(this, "密码不能为空");
				} else {
					login(etPhoneNumber.getText().toString(), etPassword.getText().toString());

				}
				break;
			case R.id.tvForgetPwd:
				Intent intent = new Intent(this, FindPassFirstActivity.class);
				startActivity(intent);
				break;
		}
	}

	/**
	 * 登录
	 *
	 * @param phoneNumber
	 * @param password
	 */
	private void login(String phoneNumber, String password) {
		progressDialog.show();
		Map<String, Object> paramsMap = new HashMap<>();
		// One input field takes either a phone number or a staff number, so the same value fills
		// both keys.
		paramsMap.put("teacherNumber", phoneNumber);
		paramsMap.put("phoneNumber", phoneNumber);
		// The password is sent as the uppercased result of CommonUtils.getMD5 rather than as
		// typed.
		paramsMap.put("password", CommonUtils.getMD5(password).toUpperCase());
		String pkName = this.getPackageName();
		String versionName = "";
		try {
			versionName = this.getPackageManager()
					.getPackageInfo(pkName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Get versionName or versionCode failed.", e);
		}
		// The key says versionCode but carries versionName, which stays an empty string if the
		// package lookup fails.
		paramsMap.put("versionCode", versionName);
		paramsMap.put("channel", "");
		paramsMap.put("clientType", "ANDROID");
		paramsMap.put("osVersion", Build.VERSION.RELEASE);
		paramsMap.put("deviceType", Build.MODEL);
		// A fresh random UUID is made for each attempt, so it differs between logins on the same
		// device.
		paramsMap.put("uuid", UUID.randomUUID().toString());
		paramsMap.put("gpsLatitude", 0.0d);
		paramsMap.put("gpsLangitude", 0.0d);
		paramsMap.put("pushId", UmengRegistrar.getRegistrationId(this));
		paramsMap.put("pushChannel", "UMENG");
		JSONObject jsonObj = new JSONObject(paramsMap);
		Log.e(TAG, "login params sent for account:" + phoneNumber);
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://api.example:21410/v1/teacher/login",
				jsonObj, new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObj) {
				Log.d(TAG, "login user result received");
				boolean resultStatus = false;
				String resultData = null;
				String errorMessage = null;
				try {
					// All three keys must be present, even on success, or getString throws and the
					// user sees a server error.
					resultStatus = jsonObj.getBoolean("resultStatus");
					resultData = jsonObj.getString("resultData");
					errorMessage = jsonObj.getString("errorMessage");
				} catch (JSONException e) {
					Log.e(TAG, "User login failed.", e);
					CommonUtils.showToast(LoginActivity.this, "服务器异常");
					progressDialog.dismiss();
					return;
				}
				if (!resultStatus) {
					CommonUtils.showToast(LoginActivity.this, errorMessage);
					progressDialog.dismiss();
				} else {
					if (!StringUtils.isEmpty(resultData)) {
						// resultData is the access token, saved before the profile query so later
						// screens can read it.
						PreferenceManager.getInstance().putString("accessToken", resultData);
						queryTeacher(resultData);

					} else {
						CommonUtils.showToast(LoginActivity.this, "服务器异常");
						progressDialog.dismiss();
					}
				}

			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError e) {
				progressDialog.dismiss();
				Log.e(TAG, "user login failed." + e.toString(), e);
				CommonUtils.showToast(LoginActivity.this, "登录失败");
			}
		});
		// The queue runs the request off the UI thread and delivers the listeners back on it.
		requestQueue.add(request);
	}

	/**
	 * 查询个人信息
	 *
	 * @param accessToken
	 */
	private void queryTeacher(final String accessToken) {
		// GET with no body; the token travels only in the header set by getHeaders below.
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, "https://api.example:21410/v1/teacher/profile",
				null, new Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject jsonObj) {
				Log.e(TAG, "Query teacher list result:" + jsonObj.toString());
				boolean resultStatus = false;
				String result;
				String errorMessage;
				try {
					resultStatus = jsonObj.getBoolean("resultStatus");
					result = jsonObj.getString("resultData");
					errorMessage = jsonObj.getString("errorMessage");
				} catch (JSONException e) {
					CommonUtils.showToast(LoginActivity.this, "服务器异常");
					progressDialog.dismiss();
					return;
				}
				if (!resultStatus) {
					CommonUtils.showToast(LoginActivity.this, errorMessage);
					progressDialog.dismiss();
				} else {
					if (!StringUtils.isEmpty(result)) {
						teacher = JsonUtils.json2obj(result, Teacher.class);

					}
					// teacher can still be non-null here when the response held no data, because
					// it keeps the profile loaded in onCreate.
					if (teacher != null) {
						// The next prefill is the profile's contact value, not the text the user
						// typed.
						PreferenceManager.getInstance().putString("loginAccount", teacher.getContact());
						EMClient.getInstance().login(teacher.getAccount(), "CHAT_PASSWORD_PLACEHOLDER", new EMCallBack() {

							@Override
							public void onSuccess() {

								// Both this callback and onError send message 1 with the token, so
								// a chat login failure still lets the user in.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Message msg = handler.obtainMessage();
										msg.what = 1;
										msg.obj = accessToken;
										handler.sendMessage(msg);
									}
								});

							}

							@Override
							public void onProgress(int progress, String status) {


							}

							@Override
							public void onError(int code, String message) {
								// Handler.sendMessage may be called from any thread, so no
								// runOnUiThread is needed here.
								Message msg = handler.obtainMessage();
								msg.what = 1;
								msg.obj = accessToken;
								handler.sendMessage(msg);
								Log.e("main", "登录聊天服务器失败！" + message);
							}
						});
					} else {
						progressDialog.dismiss();
					}


				}
			}
		}, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError e) {
				CommonUtils.showToast(LoginActivity.this, "网络异常");
				progressDialog.dismiss();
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
	 * Created during field initialization on the main thread, so handleMessage runs on the UI
	 * thread. It ignores msg.what and only reads the token from msg.obj.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			String accessToken = (String) msg.obj;
			// Loads locally stored chat groups and conversations so MainActivity can show them
			// straight away.
			EMClient.getInstance().groupManager().loadAllGroups();
			EMClient.getInstance().chatManager().loadAllConversations();
			PreferenceManager.getInstance().put("teacherProfile", teacher);
			postUmengPushId(accessToken);
			// The nickname sync runs on a separate thread so the UI thread goes on to start
			// MainActivity without waiting for it.
			new Thread(new Runnable() {
				@Override
				public void run() {
					if(teacher != null && !StringUtils.isEmpty(teacher.getNickname()))	{
						EMClient.getInstance().updateCurrentUserNick(teacher.getNickname());
						//同步昵称
						Log.e(TAG, "updateCurrentUserNick(userProfile.getNickname());"+EMClient.getInstance().updateCurrentUserNick(teacher.getNickname()));
					}
				}
			}).start();
			// finish removes this screen from the back stack, so Back from MainActivity does not
			// return to login.
			Intent intent = new Intent(LoginActivity.this, MainActivity.class);
			startActivity(intent);
			LoginActivity.this.finish();
		}
	};

	/**
	 * 更新PushId
	 */
	private void postUmengPushId(final String accessToken) {

		// Registers this device's push id with the server; the handler does not wait for the
		// result.
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		Log.e(TAG, "pushId" + UmengRegistrar.getRegistrationId(this));
		paramsMap.put("pushId", UmengRegistrar.getRegistrationId(this));
		paramsMap.put("pushChannel", "UMENG");
		paramsMap.put("clientType", "ANDROID");
		paramsMap.put("uuid", UUID.randomUUID().toString());
		JSONObject jsonObj = new JSONObject(paramsMap);
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://api.example:21410/v1/teach/pushpost", jsonObj, new Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject jsonObj) {
				// The response is only logged; its status is not checked.
				Log.e(TAG, "onResponse" + jsonObj.toString());
			}
		}, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError e) {
				CommonUtils.showToast(LoginActivity.this, "网络异常");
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
}
