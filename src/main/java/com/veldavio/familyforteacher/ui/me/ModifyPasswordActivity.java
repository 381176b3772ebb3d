/*
 * Lets a logged-in user change their password. Both the old and new password fields must be
 * non-empty before the header's done button is enabled, and tapping it POSTs MD5 hashes of both
 * passwords to the change endpoint. The access token is read once from PreferenceManager in
 * onCreate and attached as an "accessToken" header through an overridden getHeaders. Two
 * TextWatchers, one per field, apply the same both-non-empty check and post code 2 or 3 to the
 * Handler that switches the button. On success the activity shows a toast and finishes; a
 * server-reported failure shows the returned errorMessage.
 */
package com.veldavio.familyforteacher.ui.me;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.ui.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码
 */
public class ModifyPasswordActivity extends BaseActivity {
    private static final String TAG = ModifyPasswordActivity.class.getSimpleName();
    private boolean isModify;
    private TextView tvOperator;
    private EditText etNewsPwd, etOldPwd;

    /**
     * Read once in onCreate, with "" as the default when nothing is stored. Later changes to the
     * stored token are not seen by this screen.
     */
    private String accessToken;
    /** 2: 启用“完成”按钮, 3: 禁用“完成”按钮 */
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
        setContentView(R.layout.activity_modify_pwd);
        // Loaded before any request can be built, so getHeaders always has a non-null value to
        // send.
        accessToken = PreferenceManager.getInstance().getString("accessToken","");
        setStatusBarTintColor(R.color.status_bar_white_color);
        initViews();
    }

    private void initViews() {
        showBack(true);
        setBackImageResouce(R.drawable.icon_back_grey);
        showClassText(false);
        showOperatorText(true);
        setHeadTitle("修改密码");
        setHeadBackgroudColor(R.color.white);
        setHeadTitleColor(R.color.forget_pass_headtext);
        tvOperator = (TextView) findViewById(R.id.tvOperator);
        tvOperator.setText("完成");
        tvOperator.setTextColor(getResources().getColor(R.color.z4));
        tvOperator.setEnabled(false);
        setOperatorOnClickListener(this);
        etOldPwd = (EditText) findViewById(R.id.etOldPwd);
        etNewsPwd = (EditText) findViewById(R.id.etNewPwd);
        etNewsPwd.addTextChangedListener(textWatcher);
        // Each field has its own watcher, but both watchers evaluate the same condition, so an
        // edit in either field re-evaluates the button.
        etOldPwd.addTextChangedListener(textWatcher2);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tvOperator:
                // Checks the old password first, then the new one, and tests only for
                // non-emptiness. Unlike the reset step, no 6–14 length rule is applied here.
                if (StringUtils.isEmpty(etOldPwd.getText().toString())){
                    CommonUtils.showToast(this, "请输入旧密码");
                }else if (StringUtils.isEmpty(etNewsPwd.getText().toString())){
                    CommonUtils.showToast(this, "请输入新密码");
                }else{
                    modifyPwd(etOldPwd.getText().toString(),etNewsPwd.getText().toString());
                }
                break;
        }
    }
    private void modifyPwd(String oldPwd, String newsPwd) {
        final String url = "https://api.teacher-app.example:21410/v1/teacher/changepwd";
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        // Both passwords are hashed with the same CommonUtils.getMD5 used in the reset flow. The
        // body carries only the two hashes; the user's identity travels in the accessToken header.
        String encodePwd = CommonUtils.getMD5(oldPwd);
        String newsEncodePwd = CommonUtils.getMD5(newsPwd);
        paramsMap.put("oldPassword", encodePwd);
        paramsMap.put("newPassword", newsEncodePwd);
        JSONObject jsonObj = new JSONObject(paramsMap);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                Log.e(TAG, "SendValidate result:" + jsonObj.toString());
                boolean resultStatus = false;
                String errorMessage = "";
                // A missing or mistyped key is logged and the method returns, so the user sees no
                // toast and the screen stays open.
                try {
                    resultStatus = jsonObj.getBoolean("resultStatus");
                    errorMessage = jsonObj.getString("errorMessage");
                } catch (JSONException e) {
                    Log.e(TAG, "Send validate code failed.", e);
                    return;
                }
                // A false resultStatus shows the server's errorMessage and keeps the screen open
                // so the user can correct the input.
                if (!resultStatus) {
                    CommonUtils.showToast(ModifyPasswordActivity.this, errorMessage);
                } else {
                    CommonUtils.showToast(ModifyPasswordActivity.this, "修改密码成功");
                    finish();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Send validate code failed.", error);
                // Any Volley error, such as a timeout or a non-2xx status, ends up here with a
                // generic toast; the screen stays open.
                CommonUtils.showToast(ModifyPasswordActivity.this, "网络异常");
            }
        }){
            // Volley calls this when it performs the request. The returned map holds only the
            // accessToken entry taken from the field set in onCreate.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();

                headers.put("accessToken", accessToken);

                return headers;
            }
        };
        requestQueue.add(jsonObjectRequest);
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Requires both fields to be non-empty; a non-empty new password alone posts 3 and
            // keeps the button disabled.
            if (!StringUtils.isEmpty(etNewsPwd.getText().toString()) && !StringUtils.isEmpty(etOldPwd.getText().toString())){
                handler.sendEmptyMessage(2);
            }else{
                handler.sendEmptyMessage(3);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private TextWatcher textWatcher2 = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Same condition as the first watcher, so either field's edits lead to the same
            // enable/disable decision.
            if (!StringUtils.isEmpty(etNewsPwd.getText().toString()) && !StringUtils.isEmpty(etOldPwd.getText().toString())){
                handler.sendEmptyMessage(2);
            }else{
                handler.sendEmptyMessage(3);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
