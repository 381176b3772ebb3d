/*
 * Second step of password recovery: it receives the phone number from step one, runs a 60-second
 * resend countdown, and submits the verification code together with a new password. A single
 * Handler does two jobs. It switches the button state on codes 2 and 3, which the shared
 * TextWatcher posts from both fields. It also acts as a countdown timer on code 4, which reposts
 * itself every 1000 ms while time stays above zero. The time field is shared: the handler
 * decrements it, and a successful resend resets it to 60, which starts a new chain. The reset
 * itself sends a PUT with an MD5-hashed password behind a progress dialog and finishes the
 * activity on success.
 */
package com.veldavio.familyforteacher.ui.me;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.ui.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找回密码第二步
 */
public class FindPassSecondActivity extends BaseActivity{
    private static final String TAG = FindPassSecondActivity.class.getSimpleName();
    private boolean isModify;
    private TextView tvOperator, tvTime;
    private EditText etValidateCode, etNewPwd;
    private ProgressDialog progressDialog;

    /**手机号*/
    private String phoneNumber;

    /**
     * Remaining seconds before a resend is allowed. It starts at 60 because step one has just sent
     * a code, so the countdown begins as soon as onCreate runs.
     */
    private int time = 60;

    /** 2: 启用“完成”按钮, 3: 禁用“完成”按钮, 4: 验证码倒计时每秒刷新 */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 2:
                    tvOperator.setEnabled(true);
                    tvOperator.setTextColor(getResources().getColor(R.color.deepblue));
                    break;
                case 3:
                    tvOperator.setEnabled(false);
                    tvOperator.setTextColor(getResources().getColor(R.color.z4));
                    break;
                case 4:
                    // Each code-4 message decrements once and schedules the next message one
                    // second later. Starting from 60, the label reads 59S after one second and 1S
                    // after 59 seconds. The following tick reaches 0, posts nothing further, and
                    // makes tvTime clickable.
                    time--;
                    // Using <= stops the chain at zero. Because no new message is posted, the
                    // countdown stays stopped until a successful resend restarts it.
                    if (time<=0){
                        tvTime.setText("再次获取");
                        tvTime.setTextColor(getResources().getColor(R.color.white));
                        tvTime.setEnabled(true);
                    }else {
                        tvTime.setText(time + "S");
                        handler.sendEmptyMessageDelayed(4,1000);
                    }
                    break;

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_password_second);
        setStatusBarTintColor(R.color.status_bar_white_color);
        // Key "phone" matches the extra set by FindPassFirstActivity. If the extra is absent this
        // is null, and it is passed as is to sendValidateCode and resetPwd.
        phoneNumber = getIntent().getStringExtra("phone");
        initViews();
        // The first tick is scheduled only after initViews, because handling code 4 writes to
        // tvTime.
        handler.sendEmptyMessageDelayed(4, 1000);
    }

    private void initViews() {
        showBack(true);
        setBackImageResouce(R.drawable.icon_back_grey);
        showClassText(false);
        showOperatorText(true);
        // Created once and reused for every reset attempt. resetPwd shows it, and both response
        // listeners dismiss it.
        progressDialog = new ProgressDialog(this);
        setHeadTitle("忘记密码");
        progressDialog.setMessage("正在重置密码");
        setHeadBackgroudColor(R.color.white);
        setHeadTitleColor(R.color.forget_pass_headtext);
        tvOperator = (TextView) findViewById(R.id.tvOperator);
        tvOperator.setText("完成");
        tvOperator.setTextColor(getResources().getColor(R.color.z4));
        tvOperator.setEnabled(false);
        setOperatorOnClickListener(this);
        tvTime = (TextView) findViewById(R.id.tvTime);
        tvTime.setOnClickListener(this);
        // Starts disabled, so a resend cannot be requested until the countdown has reached zero
        // and re-enabled the label.
        tvTime.setEnabled(false);
        etNewPwd = (EditText) findViewById(R.id.etNewPwd);
        etNewPwd.addTextChangedListener(textWatcher);
        etValidateCode = (EditText) findViewById(R.id.etValidateCode);
        etValidateCode.addTextChangedListener(textWatcher);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tvTime:
                sendValidateCode(phoneNumber);
                break;
            case R.id.tvOperator:
                String validatecode = etValidateCode.getText().toString();
                // The code is checked before the password, so only the first failing rule is
                // reported.
                if (TextUtils.isEmpty(validatecode)){
                    CommonUtils.showToast(this, "请输入验证码");
                    return;
                }
                String password = etNewPwd.getText().toString();
                // The length limit is inclusive and counts UTF-16 chars: "12345" (5) is rejected,
                // "123456" (6) passes, and a 15-character password is rejected.
                if (StringUtils.isEmpty(password) || password.length() < 6 || password.length() > 14){
                    CommonUtils.showToast(this, "请输入6-14位密码");
                    return;
                }
                resetPwd(phoneNumber, password, validatecode);
                break;
        }
    }

    private void resetPwd(String phoneNumber, String password, final String validateCode) {
        progressDialog.show();
        final String url = "https://api.teacher-app.example:21410/v1/teacher/resetpwd";
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("phoneNumber", phoneNumber);
        // The password leaves the device as CommonUtils.getMD5 of the typed text, the same hashing
        // ModifyPasswordActivity applies. The verification code is sent as typed.
        String encodePwd = CommonUtils.getMD5(password);
        paramsMap.put("password", encodePwd);
        paramsMap.put("validateCode",validateCode);
        // JSONObject(Map) turns the three entries into the PUT body with keys phoneNumber,
        // password and validateCode.
        JSONObject jsonObj = new JSONObject(paramsMap);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT, url, jsonObj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Dismissed before parsing, so the dialog closes on every branch, including a
                // parse failure.
                progressDialog.dismiss();
                String errorCode = "";
                boolean resultStatus = false;
                String resultData = "";
                String errorMessage = "";
                // All four keys must be present. A missing key, for example errorCode, throws
                // JSONException and shows the generic server-error toast, even when resultStatus
                // is true.
                try {
                    errorCode = response.getString("errorCode");
                    resultStatus = response.getBoolean("resultStatus");
                    resultData = response.getString("resultData");
                    errorMessage = response.getString("errorMessage");
                } catch (JSONException e) {
                    Log.e(TAG, "Regist user failed.", e);
                    CommonUtils.showToast(FindPassSecondActivity.this, "服务器异常");
                    return;
                }
                if (!resultStatus) {
                    CommonUtils.showToast(FindPassSecondActivity.this, errorMessage);
                } else {
                    // After the toast, finish() returns past both recovery steps, because step one
                    // already finished itself.
                    CommonUtils.showToast(FindPassSecondActivity.this, "重置密码成功");
                    finish();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Log.e(TAG, "Regist user failed.", error);
                CommonUtils.showToast(FindPassSecondActivity.this, "重置密码失败");
            }
        });
        requestQueue.add(jsonObjectRequest);
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // One watcher instance serves both fields and rereads both on every change. The button
            // is enabled only when the code and the new password are both non-empty.
            if (!StringUtils.isEmpty(etNewPwd.getText().toString()) && !StringUtils.isEmpty(etValidateCode.getText().toString())){
                handler.sendEmptyMessage(2);
            }else{
                handler.sendEmptyMessage(3);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * 发送验证码
     * @param phoneNumber 手机号码
     */
    private void sendValidateCode(final String phoneNumber) {
        String requestUrl = String.format("https://api.teacher-app.example:21410/v1/teacher/validatecode?phoneNumber=%s", phoneNumber);
        Log.e(TAG, "SendValidate requestUrl:" + requestUrl);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, requestUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                Log.e(TAG, "SendValidate result:" + jsonObj.toString());
                boolean resultStatus = false;
                String errorMessage = "";
                try {
                    resultStatus = jsonObj.getBoolean("resultStatus");
                    errorMessage = jsonObj.getString("errorMessage");
                } catch (JSONException e) {
                    // A parse failure returns without restarting the countdown, so tvTime stays
                    // enabled and the user can tap it again.
                    Log.e(TAG, "Send validate code failed.", e);
                    return;
                }
                if (!resultStatus) {
                    CommonUtils.showToast(FindPassSecondActivity.this, errorMessage);
                } else {
                    // Restarts the countdown: time goes back to 60, the label updates at once, and
                    // tvTime is disabled. A new code-4 chain then starts; the previous chain had
                    // already stopped at zero, since tvTime is only clickable then.
                    time = 60;
                    tvTime.setText( time + "S");
                    tvTime.setEnabled(false);
                    handler.sendEmptyMessageDelayed(4, 1000);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Send validate code failed.", error);
                // A network or HTTP error leaves tvTime enabled, so a resend can be retried
                // straight away.
                CommonUtils.showToast(FindPassSecondActivity.this, "发送验证码失败");
            }
        });
        requestQueue.add(jsonObjectRequest);
    }

}
