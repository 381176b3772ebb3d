/*
 * Shows a pull-to-refresh list of questions fetched page by page, twenty per page, and opens
 * AnswerActivity for a tapped row. A load can start three ways, and each restarts at page 1 after
 * a 500 ms delay: from onCreateView, from setUserVisibleHint when the page becomes visible, or
 * from the static handler on any message. A top pull reloads page 1 and a bottom pull asks for the
 * next page. queryQuestionList then either replaces listQuestionAck (page 1) or appends to it, and
 * refreshUI pushes that list into the adapter. The access token is read once in onCreateView and
 * sent as a header on every request.
 */
package com.veldavio.familyforteacher.ui.question;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.QuestionAck;
import com.veldavio.familyforteacher.ui.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 其他问题
 */
public class OtherQuestionFragment extends BaseFragment implements SwipyRefreshLayout.OnRefreshListener {
    private static final String TAG = OtherQuestionFragment.class.getSimpleName();
    private ListView lvMyQuestion;
    private SwipyRefreshLayout mSwipyRefreshLayout;
    private CommonAdapter<QuestionAck> adapterQuestion;
    /**
     * 1-based page number last requested. Top pulls and showData reset it to 1 and bottom pulls
     * add one. It is not rolled back when a page comes back empty or fails.
     */
    private int startIndex = 1;
    private String accessToken;
    private static final int PAGE_SIZE = 20;
    /**
     * onRefresh passes these to dataOption, which takes the same path for either value, so they
     * only label the pull direction.
     */
    private final int TOP_REFRESH = 1;
    private final int BOTTOM_REFRESH = 2;
    /**
     * Static, so other code can trigger a reload of page 1 by sending any message. Each
     * onCreateView replaces it with a handler bound to the newest instance.
     */
    public static Handler handler;
    /**
     * Rows gathered across pages: page 1 responses clear it, later pages append to it, and
     * refreshUI hands it to the adapter.
     */
    private List<QuestionAck> listQuestionAck = new ArrayList<>();
    /**
     * Holds the most recently parsed page before it is merged into listQuestionAck.
     */
    private List<QuestionAck> temp_listQuestionAck = new ArrayList<>();
    /**
     * Gates showData. It starts true and nothing in this class clears it, so every call schedules
     * a reload.
     */
    private boolean isInit = true;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_other_question, null);
        // Read once here and sent by getHeaders on each request; an unset preference yields an
        // empty string.
        accessToken = PreferenceManager.getInstance().getString("accessToken", "");
        initViews(view);
        initAdapter();
        // Views and adapter are set up first because the delayed load writes into lvMyQuestion and
        // adapterQuestion when its response arrives.
        showData();
        Log.e(TAG, "accessToken loaded");
        // Created on the thread running onCreateView, so handleMessage runs there; the message
        // content is ignored.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                showData();
            }
        };
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time this fragment is reported visible it reloads from page 1, which discards any
        // pages added by bottom pulls.
        if (isVisibleToUser) {
            showData();
        }
    }

    /**
     * Schedules a reset of startIndex to 1 and a request for page 1, 500 ms later on the calling
     * thread's looper. The page-1 branch of the response then replaces the whole list.
     */
    private void showData() {
        if (isInit) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startIndex = 1;
                    queryQuestionList(1);
                }
            }, 500);
        }
    }

    private void initViews(View view) {
        lvMyQuestion = (ListView) view.findViewById(R.id.lvOtherQuestion);
        mSwipyRefreshLayout = (SwipyRefreshLayout) view.findViewById(R.id.main_SwipyRefreshLayout);
        mSwipyRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.deepblue));
        mSwipyRefreshLayout.setOnRefreshListener(this);
    }

    private void initData() {
        // Restarts paging at page 1 through createListData.
        startIndex = 1;
        createListData();
    }

    private void createListData() {
        queryQuestionList(startIndex);
    }

    private void addListData(int index) {
        queryQuestionList(index);
    }

    /**
     * 加载指定页数据并结束刷新
     */
    private void dataOption(int option, int startIndex) {
        // There is only a default branch, so option never changes the path. The given page is
        // requested and the spinner is stopped at once, before the asynchronous response arrives.
        switch (option) {
            default:
                addListData(startIndex);
                mSwipyRefreshLayout.setRefreshing(false);
                break;
        }
    }

    private void initAdapter() {
        // Starts with an empty list; rows appear only after refreshUI calls setData.
        adapterQuestion = new CommonAdapter<QuestionAck>(getActivity(), new ArrayList<QuestionAck>(), R.layout.listview_item_question) {
            @Override
            public void convert(ViewHolder holder, final QuestionAck questionAck) {
                ImageLoader.getInstance().displayImage(questionAck.getAvatar(), (ImageView) holder.getView(R.id.cvAvatar));
                holder.setText(R.id.tvQuestion, questionAck.getTitle());
                LinearLayout llLike = holder.getView(R.id.llLike);
                // A row with an answer shows its text with a 答: prefix plus like and favourite
                // counts. A row without one shows 等待回答 and hides the like bar.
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
                // llAll is the tap target. Putting the QuestionAck in the intent requires it to be
                // Serializable or Parcelable, and isFrom tags the intent with this fragment's
                // name.
                holder.getView(R.id.llAll).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), AnswerActivity.class);
                        intent.putExtra("question", questionAck);
                        intent.putExtra("isFrom", "OtherQuestionFragment");
                        startActivity(intent);
                    }
                });
            }
        };
        lvMyQuestion.setAdapter(adapterQuestion);
    }


    /**
     * 分页查询问题列表
     */
    private void queryQuestionList(int startIndex) {
        // Copied into a final local so the response callback can tell page 1 (replace) from later
        // pages (append).
        final int pageNo = startIndex;
        // For example, startIndex 3 produces pageNo=3&pageSize=20.
        String url = String.format("https://family.example:21410/v1/teach/qa/list?pageNo=%s&pageSize=%s", pageNo, PAGE_SIZE);
        Log.e(TAG, "url" + url);
        JsonObjectRequest request = new JsonObjectRequest(com.android.volley.Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        boolean resultStatus;
                        String result;
                        String errorMessage;
                        // All three keys are required. A missing or mistyped one aborts with the
                        // 服务器异常 toast and leaves the list unchanged.
                        try {
                            resultStatus = jsonObj.getBoolean("resultStatus");
                            result = jsonObj.getString("resultData");
                            errorMessage = jsonObj.getString("errorMessage");
                        } catch (JSONException e) {
                            CommonUtils.showToast(getActivity(), "服务器异常");
                            return;
                        }
                        // A false status shows the server's errorMessage and leaves the current
                        // rows in place.
                        if (!resultStatus) {
                            CommonUtils.showToast(getActivity().getApplicationContext(), errorMessage);
                        } else {

                            // An empty resultData skips the merge, so the visibility check below
                            // works on the rows already held.
                            if (!StringUtils.isEmpty(result)) {
                                temp_listQuestionAck = JsonUtils.json2list(result, QuestionAck.class);
                                if (temp_listQuestionAck != null) {
                                    // Page 1 replaces the rows. For example, after three bottom
                                    // pulls the list holds 80 rows, and a top pull returning 20
                                    // results leaves 20.
                                    if (pageNo == 1) {
                                        if (listQuestionAck != null) {
                                            listQuestionAck.clear();
                                        } else {
                                            listQuestionAck = new ArrayList<>();
                                        }
                                        listQuestionAck.addAll(temp_listQuestionAck);
                                    } else {
                                        // Later pages append: with pages 1 to 3 loaded (60 rows),
                                        // page 4 returning 20 rows brings the total to 80.
                                        if (listQuestionAck == null) {
                                            listQuestionAck = new ArrayList<>();
                                        }
                                        listQuestionAck.addAll(temp_listQuestionAck);
                                    }
                                } else {
                                    // A null parse ends paging. On a later page it toasts 没有更多数据
                                    // and returns without touching the view; on page 1 it empties
                                    // the list.
                                    if (pageNo != 1) {
                                        CommonUtils.showToast(getActivity(), "没有更多数据");
                                        return;
                                    } else {
                                        if (listQuestionAck != null) {
                                            listQuestionAck.clear();
                                        }
                                    }
                                }
                            }
                            // An empty list hides the ListView rather than calling refreshUI.
                            // refreshUI skips empty lists, so the adapter would keep showing its
                            // old rows.
                            if (CollectionUtils.isEmpty(listQuestionAck)) {
                                lvMyQuestion.setVisibility(View.GONE);
                            } else {
                                lvMyQuestion.setVisibility(View.VISIBLE);
                                refreshUI();
                            }
                        }
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or HTTP failures only toast. Rows stay as they were, and a
                        // failed bottom pull has already moved startIndex forward.
                        CommonUtils.showToast(getActivity(), "网络异常");
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };
        // Queued for asynchronous delivery; Volley runs the listeners on the main thread after
        // this method has returned.
        requestQueue.add(request);
    }


    private void refreshUI() {
        // Empty lists are skipped, so the adapter keeps its previous rows; the response handler
        // hides the ListView in that case.
        if (!CollectionUtils.isEmpty(listQuestionAck)) {
            adapterQuestion.setData(listQuestionAck);
            adapterQuestion.notifyDataSetChanged();
        }
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // A top pull restarts at page 1. Any other direction counts as a bottom pull and asks for
        // the next page, e.g. startIndex 2 becomes 3.
        if (direction.equals(SwipyRefreshLayoutDirection.TOP)) {
            startIndex = 1;
            dataOption(TOP_REFRESH, startIndex);
        } else {//BOTTOM
            startIndex += 1;
            dataOption(BOTTOM_REFRESH, startIndex);
        }
    }
}
