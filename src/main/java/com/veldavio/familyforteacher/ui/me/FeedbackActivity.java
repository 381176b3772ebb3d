/*
 * Collects free-text feedback and posts it to the server as JSON through Volley. onCreate sets up
 * the title bar with a send button wired to onClick, a progress dialog and the stored access
 * token. onClick rejects empty text, hides the keyboard and calls commitFeedback, which
 * URL-encodes the text and sends it with the token in an "accessToken" header. A resultStatus of
 * true toasts success and closes the screen 800 ms later; otherwise the server's errorMessage, a
 * server-error toast for an unreadable reply, or a submit-failed toast for network errors is
 * shown.
 */
package com.veldavio.familyforteacher.ui.me;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.ui.BaseActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈页
 */
public class FeedbackActivity extends BaseActivity {

    private InputMethodManager inputManager;

    private String accessToken;

    private EditText tvFeedback;

    private static final String TAG = FeedbackActivity.class.getSimpleName();

    /**
     * Shown for the whole request and dismissed in both the response and error callbacks; touching
     * outside does not close it.
     */
    private ProgressDialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        setHeadTitle("意见反馈");
        setOperatorText("发送");
        setOperatorOnClickListener(this);
        showBack(true);
        showOperatorText(true);
        setBackImageResouce(R.drawable.icon_toparrow);
        setTvOperatorTextColor(R.color.white);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在提交");
        progressDialog.setCanceledOnTouchOutside(false);

        tvFeedback = (EditText) findViewById(R.id.tvFeedback);

        // An empty string when no token is stored; it is still sent as the header value.
        accessToken = PreferenceManager.getInstance().getString("accessToken", "");

        inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvOperator:
                // Only a zero-length text is rejected; text made of spaces passes the check and is
                // sent.
                String feedback = tvFeedback.getText().toString();
                if (TextUtils.isEmpty(feedback)) {
                    CommonUtils.showToast(this, "请填写您想说的");
                } else {
                    // The keyboard is hidden only when some view holds focus, since the window
                    // token comes from that view.
                    View view = getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0); //隐藏键盘
                    }
                    commitFeedback(feedback);
                }
            default:
                break;
        }
    }

    private void commitFeedback(String feedback) {
        progressDialog.show();

        Map<String, Object> paramsMap = new HashMap<>();
        try {
            // The text is percent-encoded in form style before going into JSON, e.g. "a b" becomes
            // "a+b". UTF-8 is required on every Java platform, so the catch is not reached.
            paramsMap.put("suggestion", URLEncoder.encode(feedback, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }
        JSONObject jsonObj = new JSONObject(paramsMap);
        Log.e(TAG, "request params:" + jsonObj.toString());

        final String commitMessageUrl = "https://family.example:21410/v1/teach/feedback";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, commitMessageUrl, jsonObj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        progressDialog.dismiss();
                        Log.d(TAG, "Commit feedback :" + jsonObj.toString());
                        boolean resultStatus;
                        String errorMessage;
                        try {
                            // Both fields must be present; a reply lacking either one, even a
                            // successful one, takes the server-error path.
                            resultStatus = jsonObj.getBoolean("resultStatus");
                            errorMessage = jsonObj.getString("errorMessage");
                        } catch (JSONException e) {
                            Log.e(TAG, "Commit feedback failed.", e);
                            CommonUtils.showToast(FeedbackActivity.this, "服务器异常");
                            return;
                        }
                        if (!resultStatus) {
                            CommonUtils.showToast(FeedbackActivity.this, errorMessage);
                        } else {
                            CommonUtils.showToast(FeedbackActivity.this, "提交成功");
                            // The screen closes 800 ms after the success toast rather than at
                            // once.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            }, 800);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                progressDialog.dismiss();
                Log.e(TAG, "Commit feedback failed.", e);
                CommonUtils.showToast(FeedbackActivity.this, "提交信息失败");
            }
        }) {
            // The returned map becomes the request headers, carrying only the access token.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> headMap = new HashMap<>();
                headMap.put("accessToken", accessToken);
                return headMap;
            }
        };
        // The request is queued on the inherited requestQueue; the callbacks above run once it
        // completes.
        requestQueue.add(request);
    }

}
