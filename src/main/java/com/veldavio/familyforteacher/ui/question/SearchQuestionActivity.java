/*
 * Searches questions by keyword and lists the matches with the same row layout and tap handling as
 * OtherQuestionFragment. onCreate closes the screen with a toast if no access token is stored;
 * otherwise it binds views and an adapter over questionList. Pressing the keyboard's search action
 * with non-empty text sends one GET for the first 20 matches. The response replaces questionList,
 * and refreshUI then shows either the list or the no-result layout. The cancel text hides the
 * keyboard and closes the screen.
 */
package com.veldavio.familyforteacher.ui.question;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.QuestionAck;
import com.veldavio.familyforteacher.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索问题
 */
public class SearchQuestionActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = SearchQuestionActivity.class.getSimpleName();
    private ListView lvOrg;
    private EditText tvKeyword;
    private ImageView ivBack;
    private TextView tvCancle;
    private LinearLayout lySearch;
    private RelativeLayout ryNoResult;
    private CommonAdapter<QuestionAck> questionAdapter;
    /**
     * Replaced by reference on each successful search, so refreshUI must hand the new list to the
     * adapter. It can end up as the immutable Collections.emptyList().
     */
    private List<QuestionAck> questionList = new ArrayList<>();
    private String accessToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_question);
        setStatusBarTintColor(R.color.status_bar_white_color);
        accessToken = PreferenceManager.getInstance().getString("accessToken", "");
        // An empty token, which is also the default when none is stored, ends the screen before
        // views or adapter are created, so no search can be sent.
        if(StringUtils.isEmpty(accessToken)){
            CommonUtils.showToast(this,"请先登录后再进行操作");
            finish();
        }else{
            initView();
            // Starts over the initial questionList. The row binding matches
            // OtherQuestionFragment's, except isFrom carries this activity's name.
            questionAdapter = new CommonAdapter<QuestionAck>(SearchQuestionActivity.this, questionList, R.layout.listview_item_question) {
                @Override
                public void convert(ViewHolder holder, final QuestionAck questionAck) {

                    ImageLoader.getInstance().displayImage(questionAck.getAvatar(), (ImageView) holder.getView(R.id.cvAvatar));
                    holder.setText(R.id.tvQuestion, questionAck.getTitle());
                    LinearLayout llLike = holder.getView(R.id.llLike);
                    if (questionAck.getAnswer() != null) {
                        if (!StringUtils.isEmpty(questionAck.getAnswer().getContent())) {
                            holder.setText(R.id.tvAnswer, "答:" + questionAck.getAnswer().getContent());
                        }
                        llLike.setVisibility(View.VISIBLE);
                        holder.setText(R.id.tvLikeNum, "" + questionAck.getAnswer().getApprovalCount());
                        holder.setText(R.id.tvCollectNum, "" + questionAck.getAnswer().getFavorCount());
                    } else {
                        holder.setText(R.id.tvAnswer, "等待回答");
                        llLike.setVisibility(View.GONE);
                    }

                    holder.setText(R.id.tvCommentNum, "" + questionAck.getCommentCount());
                    holder.getView(R.id.llAll).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(SearchQuestionActivity.this, AnswerActivity.class);
                            intent.putExtra("question", questionAck);
                            intent.putExtra("isFrom", "SearchQuestionActivity");
                            startActivity(intent);
                        }
                    });
                }
            };
            lvOrg.setAdapter(questionAdapter);
        }
    }

    private void initView() {
        lvOrg = (ListView) findViewById(R.id.lvOrg);
        tvKeyword = (EditText) findViewById(R.id.tvKeyword);
        ivBack = (ImageView) findViewById(R.id.ivBack);
        ryNoResult = (RelativeLayout) findViewById(R.id.lyNoResult);
        lySearch = (LinearLayout) findViewById(R.id.lySearch);
        tvKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only IME_ACTION_SEARCH is handled, and blank text toasts instead of querying.
                // Returning false lets the editor's default handling of the action continue.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        if (StringUtils.isEmpty(tvKeyword.getText().toString())) {
                            CommonUtils.showToast(SearchQuestionActivity.this, "请输入搜索内容");
                        } else {
                            queryQuestionList(tvKeyword.getText().toString());
                        }
                        break;
                }
                return false;
            }
        });
        tvCancle = (TextView) findViewById(R.id.tvCancle);
        tvCancle.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvCancle:
                // Hides the keyboard before finishing so it does not linger over the previous
                // screen.
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(tvKeyword.getWindowToken(), 0);
                finish();
                break;
            default:
                break;
        }
    }


    /**
     * 按关键字查询问题列表
     */
    private void queryQuestionList(String keywork) {
        // Only page 1 with 20 rows is requested, so a keyword with more matches shows at most 20
        // of them.
        int PAGE_SIZE = 20;
        // Uri.encode keeps spaces and Chinese text inside the keyword parameter; for example, a
        // space becomes %20.
        String url = String.format("https://family.example:21410/v1/teach/qa/list?pageNo=%s&pageSize=%s&keyword=%s", 1, PAGE_SIZE, Uri.encode(keywork));
        Log.e(TAG, "url" + url);
        JsonObjectRequest request = new JsonObjectRequest(com.android.volley.Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        // Runs for every response the server sends, before parsing: the keyboard
                        // is hidden and focus moves to lySearch so the EditText gives it up.
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(tvKeyword.getWindowToken(), 0);
                        lySearch.setEnabled(true);
                        lySearch.setFocusable(true);
                        lySearch.setFocusableInTouchMode(true);
                        lySearch.requestFocus();
                        boolean resultStatus;
                        String result;
                        String errorMessage;
                        // Missing keys abort with 服务器异常 and leave the previous results showing.
                        try {
                            resultStatus = jsonObj.getBoolean("resultStatus");
                            result = jsonObj.getString("resultData");
                            errorMessage = jsonObj.getString("errorMessage");
                        } catch (JSONException e) {
                            CommonUtils.showToast(SearchQuestionActivity.this, "服务器异常");
                            return;
                        }
                        if (!resultStatus) {
                            CommonUtils.showToast(SearchQuestionActivity.this, errorMessage);
                        } else {
                            // Because of the isEmpty guard, clear is only called on a non-empty
                            // list and never on the immutable empty list a previous search may
                            // have left.
                            if (!CollectionUtils.isEmpty(questionList)) {
                                questionList.clear();
                            }
                            // An empty resultData leaves the just-cleared list, which the next
                            // check swaps for the empty list.
                            if (!StringUtils.isEmpty(result))
                                questionList = JsonUtils.json2list(result, QuestionAck.class);
                            // Covers a null or empty parse so refreshUI always receives a non-null
                            // list.
                            if (CollectionUtils.isEmpty(questionList)) {
                                questionList = Collections.emptyList();
                            }
                            refreshUI();
                        }
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Failures only toast: the keyboard stays up and earlier results remain on
                        // screen.
                        CommonUtils.showToast(SearchQuestionActivity.this, "网络异常");
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The token read in onCreate is sent as the accessToken header.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };
        requestQueue.add(request);
    }


    private void refreshUI() {
        // With no matches, the list is swapped for ryNoResult without touching the adapter. With
        // matches, the adapter receives the new list reference and is notified.
        if (CollectionUtils.isEmpty(questionList)) {
            lvOrg.setVisibility(View.GONE);
            ryNoResult.setVisibility(View.VISIBLE);
        } else {
            lvOrg.setVisibility(View.VISIBLE);
            ryNoResult.setVisibility(View.GONE);
            questionAdapter.setData(questionList);
            questionAdapter.notifyDataSetChanged();
        }
    }
}
