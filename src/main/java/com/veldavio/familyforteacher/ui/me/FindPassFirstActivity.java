/*
 * First step of password recovery: the user types a phone number, and the header's operator button
 * is enabled only while that field is non-empty. Tapping the button checks the number's format and
 * asks the server to send a verification code. Edits to the phone field go through a TextWatcher
 * that posts what-codes 2 or 3 to a main-thread Handler, which switches the button's enabled state
 * and color. When the server accepts the request, the activity opens FindPassSecondActivity with
 * the typed number and finishes itself. A server-reported failure is shown as a toast of the
 * returned errorMessage.
 */
package com.veldavio.familyforteacher.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找回密码第一步
 */
public class FindPassFirstActivity extends BaseActivity{
    private static final String TAG = FindPassFirstActivity.class.getSimpleName();
    private boolean isModify;
    private TextView tvOperator;
    private EditText etPhone;

    /** 2: 启用“下一步”按钮, 3: 禁用“下一步”按钮 */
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
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_password_first);
        setStatusBarTintColor(R.color.status_bar_white_color);
        // Must run after setContentView, because initViews looks up tvOperator and etPhone by id
        // in the inflated layout; called earlier, those lookups would find nothing.
        initViews();
    }

    private void initViews() {
        showBack(true);
        setBackImageResouce(R.drawable.icon_back_grey);
        showClassText(false);
        showOperatorText(true);
        setHeadTitle("忘记密码");
        setHeadBackgroudColor(R.color.white);
        setHeadTitleColor(R.color.forget_pass_headtext);
        tvOperator = (TextView) findViewById(R.id.tvOperator);
        tvOperator.setText("下一步");
        // Starts in the same disabled grey state that case 3 of the handler sets, because the
        // phone field is empty and no text change has fired yet.
        tvOperator.setTextColor(getResources().getColor(R.color.z4));
        tvOperator.setEnabled(false);
        // Routes taps on the header operator text to onClick below.
        setOperatorOnClickListener(this);
        etPhone = (EditText) findViewById(R.id.etPhoneNumber);
        // Registered only after etPhone is assigned, because the watcher reads the etPhone field
        // rather than its CharSequence argument.
        etPhone.addTextChangedListener(textWatcher);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tvOperator:
                // An enabled button only means the field is non-empty, so the format check happens
                // here. An invalid number shows a toast and sends no request.
                if (CommonUtils.isPhoneNumber(etPhone.getText().toString())){
                    sendValidateCode(etPhone.getText().toString());
                }else{
                    CommonUtils.showToast(this, "请输入有效手机号码");
                }

                break;
        }
    }
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Rereads the whole field on every change. Any non-empty text, even a single digit,
            // posts 2 (enable), and clearing the field posts 3 (disable).
            if (!StringUtils.isEmpty(etPhone.getText().toString())){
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
        // The typed number is substituted into the query string through %s exactly as entered.
        String requestUrl = String.format("https://api.teacher-app.example:21410/v1/teacher/validatecode?phoneNumber=%s", phoneNumber);
        Log.e(TAG, "SendValidate requestUrl:" + requestUrl);
        // GET with a null body. Volley delivers both listeners on the main thread, so they can
        // show toasts and start activities directly.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, requestUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                Log.e(TAG, "SendValidate result:" + jsonObj.toString());
                boolean resultStatus = false;
                String errorMessage = "";
                // Both keys are read inside one try. If either key is missing or has the wrong
                // type, the JSONException is logged and the method returns without any toast or
                // navigation.
                try {
                    resultStatus = jsonObj.getBoolean("resultStatus");
                    errorMessage = jsonObj.getString("errorMessage");
                } catch (JSONException e) {
                    Log.e(TAG, "Send validate code failed.", e);
                    return;
                }
                if (!resultStatus) {
                    CommonUtils.showToast(FindPassFirstActivity.this, errorMessage);
                } else {
                    // Passes the number under the key "phone", which FindPassSecondActivity reads
                    // in its onCreate. The finish() call below removes this step from the back
                    // stack, so finishing step two returns to the screen before this one.
                    Intent intent = new Intent(FindPassFirstActivity.this,FindPassSecondActivity.class);
                    intent.putExtra("phone", etPhone.getText().toString());
                    intent.putExtra("isModify", true);
                    startActivity(intent);
                    finish();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Send validate code failed.", error);
                CommonUtils.showToast(FindPassFirstActivity.this, "发送验证码失败");
            }
        });
        // requestQueue comes from BaseActivity. Adding the request only enqueues it, so the click
        // handler returns immediately and the result arrives later in a listener.
        requestQueue.add(jsonObjectRequest);
    }

}
