/*
 * Shows one question's answer, passed in the launching Intent under "question": the answer page
 * loads in a WebView, and the screen shows the teacher's avatar, name and rank plus approval and
 * favourite counts. onCreate reads the question, the stored access token and the "isFrom" tag,
 * then runs initViews, initWebView and initDatas in that order, because the later two use views
 * found by the first. Tapping the like or collect row animates its icon and count and POSTs the
 * flipped state. On a successful reply the local counts and flags change, setStatus redraws them,
 * and the list screen named by isFrom is told through its static handler to reload. Both back
 * paths return the question, with any changes, to the caller as the activity result.
 */
package com.veldavio.familyforteacher.ui.question;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.Answer;
import com.veldavio.familyforteacher.bean.QuestionAck;
import com.veldavio.familyforteacher.constant.RequestCode;
import com.veldavio.familyforteacher.ui.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnswerDetailActivity extends BaseActivity {
    private static final String TAG = AnswerDetailActivity.class.getSimpleName();

    private LinearLayout llLike, llCollect;
    private WebView webView;

    private SystemBarTintManager tintManager;
    /**
     * Question taken from the Intent; the same object is put back into the result Intent on back,
     * so every change made here must be written into it.
     */
    private QuestionAck questionAck;
    /**
     * Set only by initDatas; stays null when the question has no answer, and then setStatus is
     * never reached from initDatas.
     */
    private Answer answer;

    private TextView tvName, tvGrade, tvLikeNum, tvCollectNum;
    private ImageView ivAvatar, ivLike, ivCollect;

    /**
     * 用于获取Token
     */
    private String accessToken;
    /**
     * 判断是从哪里进入的
     */
    private String isFrom;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer_detail);

        questionAck = (QuestionAck) getIntent().getSerializableExtra("question");
        // Falls back to an empty string when no token is stored; it is sent as the accessToken
        // header on both POSTs.
        accessToken = PreferenceManager.getInstance().getString("accessToken", "");
        // Origin tag that the request callbacks compare with fragment names to choose which list
        // handler to signal.
        isFrom = getIntent().getStringExtra("isFrom");

        // Order matters: initWebView and initDatas both use fields that initViews assigns.
        initViews();
        initWebView();
        initDatas();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        setHeadTitle("回答");
        showBack(true);
        setBackImageResouce(R.drawable.icon_toparrow);

        // Tints the status bar and the navigation bar separately.
        tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true); // 设置状态栏颜色
        tintManager.setNavigationBarTintEnabled(true); // 设置导航栏颜色
        tintManager.setNavigationBarTintColor(getResources().getColor(R.color.black));
        tintManager.setStatusBarTintColor(getResources().getColor(R.color.deepblue));

        webView = (WebView) findViewById(R.id.webView);
        tvName = (TextView) findViewById(R.id.tvName);
        tvGrade = (TextView) findViewById(R.id.tvGrade);
        ivAvatar = (ImageView) findViewById(R.id.cvAvatar);
        ivLike = (ImageView) findViewById(R.id.ivLike);
        ivCollect = (ImageView) findViewById(R.id.ivCollect);
        tvLikeNum = (TextView) findViewById(R.id.tvLikeNum);
        tvCollectNum = (TextView) findViewById(R.id.tvCollectNum);
        llLike = (LinearLayout) findViewById(R.id.llLike);
        llCollect = (LinearLayout) findViewById(R.id.llCollect);

        // Both rows and the back control are routed to this activity's onClick; setBackListener
        // registers it for the view handled as R.id.lyBack.
        llLike.setOnClickListener(this);
        llCollect.setOnClickListener(this);
        setBackListener(this);
    }

    /**
     * 初始化webview
     */
    private void initWebView() {
        // 启用支持javascript  
        webView.getSettings().setJavaScriptEnabled(true);
        // 隐藏竖直滚动条  
        webView.setVerticalScrollBarEnabled(false);
        // 隐藏水平滚动条  
        webView.setHorizontalScrollBarEnabled(false);

        //设置Enable Dom Storage for webview
        webView.getSettings().setDomStorageEnabled(true);
        // Wide viewport plus overview mode zoom the page out so its full width fits on screen.
        webView.getSettings().setUseWideViewPort(true);//html5 的 内容放大缩小 画面看到全部
        webView.getSettings().setLoadWithOverviewMode(true);//html5 的 内容放大缩小 画面看到全部
        webView.getSettings().setSupportZoom(true);
        // Uses a cached copy whenever one exists, even a stale one, and goes to the network only
        // when nothing is cached.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // With no answer the WebView is removed from layout, and initDatas also leaves the header
        // empty.
        if (questionAck.getAnswer() != null) {
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(questionAck.getAnswer().getAnswerUrl());
        } else {
            webView.setVisibility(View.GONE);
        }

        //载入链接
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

    }

    /**
     * 初始化数据
     */
    private void initDatas() {
        // Callbacks later write this object back with setAnswer, so the question returned to the
        // caller carries the updated counts and flags.
        answer = questionAck.getAnswer();
        if (answer != null) {
            ImageLoader.getInstance().displayImage(answer.getTeacherAvatar(), ivAvatar);
            tvName.setText(answer.getTeacherName());
            tvGrade.setText(answer.getTeacherRank());

            setStatus();
        }
    }

    /**
     * 设置状态数据
     */
    private void setStatus() {
        // Count is appended directly to the label, so an approval count of 3 shows as "赞赏3".
        tvLikeNum.setText("赞赏" + answer.getApprovalCount());
        tvCollectNum.setText("收藏" + answer.getFavorCount());

        // The selected icon and highlight colour show that the current user has already approved
        // or favourited; otherwise the plain icon and z5 colour are used.
        if (answer.isHasApproval()) {
            ivLike.setImageResource(R.drawable.icon_smalllike_select_question);
            tvLikeNum.setTextColor(getResources().getColor(R.color.like_color));
        } else {
            ivLike.setImageResource(R.drawable.icon_smalllike_question);
            tvLikeNum.setTextColor(getResources().getColor(R.color.z5));
        }
        if (answer.isHasFavor()) {
            ivCollect.setImageResource(R.drawable.icon_smallcollect_select_question);
            tvCollectNum.setTextColor(getResources().getColor(R.color.collect_color));
        } else {
            ivCollect.setImageResource(R.drawable.icon_smallcollect_question);
            tvCollectNum.setTextColor(getResources().getColor(R.color.z5));
        }
    }

    @Override
    public void onClick(View v) {
        // Each row sends the opposite of its current flag: if hasApproval is true,
        // postFavor(false) asks to remove the approval. The animation plays whether or not the
        // request later succeeds.
        switch (v.getId()) {
            // 赞赏
            case R.id.llLike:
                playWithAfter(ivLike);
                playWithAfter(tvLikeNum);
                postFavor(!answer.isHasApproval());
                break;
            // 收藏
            case R.id.llCollect:
                playWithAfter(ivCollect);
                playWithAfter(tvCollectNum);
                postCollect(!answer.isHasFavor());
                break;
            // 返回
            case R.id.lyBack:
                // Same result as onBackPressed, so callers can read the updated question from
                // either back path.
                Intent intent = new Intent();
                intent.putExtra("question", questionAck);
                setResult(RequestCode.ANSWER_FOR_RESULT, intent);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 动画
     */
    public void playWithAfter(View view) {
        Log.e(TAG, "view:" + view.getId());
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(view, "scaleX", 1f, 2f, 1f);
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(view, "scaleY", 1f, 2f, 1f);
        AnimatorSet animSet = new AnimatorSet();
        animSet.play(anim1).with(anim2);
        animSet.setDuration(1000);
        animSet.setInterpolator(new BounceInterpolator());
        animSet.start();
    }

    /**
     * 提交点赞
     *
     * @param favorStatus
     */
    private void postFavor(final boolean favorStatus) {
        // The row stays disabled until a reply or error arrives, so repeated taps cannot queue
        // overlapping requests.
        llLike.setEnabled(false);
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("questionId", questionAck.getQuestionId());
        // Status goes as the string "true" or "false"; type ANSWER marks the approval as applying
        // to the answer.
        paramsMap.put("status", favorStatus ? "true" : "false");
        paramsMap.put("type", "ANSWER");
        JSONObject jsonObj = new JSONObject(paramsMap);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://family.example:21410/v1/teach/qa/approve", jsonObj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                Log.e(TAG, "post like result:" + jsonObj.toString());
                // Re-enabled before parsing, so the early return on a parse error still leaves the
                // row usable.
                llLike.setEnabled(true);
                boolean resultStatus;
                String errorMessage = "";
                try {
                    resultStatus = jsonObj.getBoolean("resultStatus");
                    // The value is discarded; the call only makes a reply without resultData throw
                    // and end here.
                    jsonObj.getString("resultData");
                } catch (JSONException e) {
                    Log.e(TAG, "Query class week task detail failed.", e);
                    return;
                }

                if (!resultStatus) {
                    CommonUtils.showToast(AnswerDetailActivity.this, errorMessage);
                } else {
                    // The count changes locally by one in the requested direction, not from the
                    // server: 5 with favorStatus true becomes 6. The flag is then flipped to
                    // match.
                    if (favorStatus) {
                        answer.setApprovalCount(answer.getApprovalCount() + 1);
                    } else {
                        answer.setApprovalCount(answer.getApprovalCount() - 1);
                    }
                    answer.setHasApproval(!answer.isHasApproval());
                    questionAck.setAnswer(answer);
                    setStatus();
                    // Signals the originating list so it reloads its first page with the new
                    // counts.
                    if (isFrom.equals("OtherQuestionFragment")) {
                        OtherQuestionFragment.handler.sendEmptyMessage(1);
                    } else if (isFrom.equals("MyCollectFragment")) {
                        MyCollectFragment.handler.sendEmptyMessage(1);
                    }

                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                llLike.setEnabled(true);
                CommonUtils.showToast(AnswerDetailActivity.this, "网络异常");
            }
        }) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Every request carries the stored token in the accessToken header.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };

        // requestQueue comes from BaseActivity; Volley delivers the listener callbacks on the main
        // thread.
        requestQueue.add(request);
    }

    /**
     * 提交收藏
     *
     * @param favorStatus
     */
    private void postCollect(final boolean favorStatus) {
        // Same flow as postFavor, but the body has no type field and it updates favourite count
        // and flag.
        llCollect.setEnabled(false);
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("questionId", questionAck.getQuestionId());
        paramsMap.put("status", favorStatus ? "true" : "false");
        JSONObject jsonObj = new JSONObject(paramsMap);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://family.example:21410/v1/teach/qa/favor", jsonObj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                Log.e(TAG, "post collect result:" + jsonObj.toString());
                llCollect.setEnabled(true);
                boolean resultStatus;
                String errorMessage = "";
                try {
                    resultStatus = jsonObj.getBoolean("resultStatus");
                    jsonObj.getString("resultData");
                } catch (JSONException e) {
                    Log.e(TAG, "Query class week task detail failed.", e);

                    return;
                }

                if (!resultStatus) {
                    CommonUtils.showToast(AnswerDetailActivity.this, errorMessage);
                } else {
                    if (favorStatus) {
                        answer.setFavorCount(answer.getFavorCount() + 1);
                    } else {
                        answer.setFavorCount(answer.getFavorCount() - 1);
                    }
                    answer.setHasFavor(!answer.isHasFavor());
                    questionAck.setAnswer(answer);
                    setStatus();
                    // When opened from OtherQuestionFragment, the favourites list is signalled as
                    // well, because a favourite change also alters that list's contents.
                    if (isFrom.equals("OtherQuestionFragment")) {
                        OtherQuestionFragment.handler.sendEmptyMessage(1);
                        MyCollectFragment.handler.sendEmptyMessage(1);
                    } else if (isFrom.equals("MyCollectFragment")) {
                        MyCollectFragment.handler.sendEmptyMessage(1);
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                llCollect.setEnabled(true);
                CommonUtils.showToast(AnswerDetailActivity.this, "网络异常");
            }
        }) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };

        requestQueue.add(request);
    }

    @Override
    public void onBackPressed() {
        // Does not call super; it finishes explicitly after setting the result, so the caller
        // always gets ANSWER_FOR_RESULT and the question under "question".
        Intent intent = new Intent();
        intent.putExtra("question", questionAck);
        setResult(RequestCode.ANSWER_FOR_RESULT, intent);
        finish();
    }
}
