/*
 * Shows a class's past homework in a pull-to-refresh list loaded over HTTP with the teacher's
 * access token. onCreate reads the class from the intent and the teacher profile and token from
 * preferences, then builds the views, the adapter and the first query, in that order. Each
 * response replaces listHomeWork with the parsed rows and hands them to the adapter. A top swipe
 * resets startIndex to 1 and a bottom swipe raises it, and the query turns startIndex into a page
 * size of startIndex*20, so every load fetches again all rows shown so far. Each homework row
 * nests a question list, and each question nests a picture grid that opens a preview screen.
 */
package com.veldavio.familyforteacher.ui.clazz;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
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
import com.veldavio.common.utils.DateTimeUtils;
import com.veldavio.common.utils.DisplayUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.Clazz;
import com.veldavio.familyforteacher.bean.HomeWork;
import com.veldavio.familyforteacher.bean.Question;
import com.veldavio.familyforteacher.bean.Teacher;
import com.veldavio.familyforteacher.ui.BaseActivity;
import com.veldavio.familyforteacher.ui.PreviewPictureActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the SwipyRefreshLayout listener itself, so onRefresh receives both pull directions.
 */
public class HistoryHomeWorkActivity extends BaseActivity implements SwipyRefreshLayout.OnRefreshListener {

    private static final String TAG = HistoryHomeWorkActivity.class.getSimpleName();
    private ListView lvHomeWork;
    private TextView tvEmptyData;
    private SwipyRefreshLayout mSwipyRefreshLayout;

    private CommonAdapter<HomeWork> adapterHomeWork;
    private Teacher teacher;
    private String accessToken, nowTime;
    private Clazz clazz;
    /**
     * The adapter is built on this list, but each successful response assigns a new list here and
     * passes it to the adapter through setData.
     */
    private List<HomeWork> listHomeWork = new ArrayList<>();
    /**
     * Multiplier for the page size: 1 requests 20 rows, 2 requests 40, and so on.
     */
    private int startIndex = 1;
    /**
     * Option codes read by dataOption to decide whether rows are cleared before fetching.
     */
    private final int TOP_REFRESH = 1;
    private final int BOTTOM_REFRESH = 2;
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_homework);

        // The "class" extra must carry a Serializable Clazz; without it, the teacher profile or a
        // non-empty token, the user gets a re-login toast and the screen closes.
        clazz = (Clazz) getIntent().getSerializableExtra("class");
        teacher = PreferenceManager.getInstance().get("teacherProfile", Teacher.class);
        accessToken = PreferenceManager.getInstance().getString("accessToken", "");
        nowTime = DateTimeUtils.getInstance().DateToString(new Date(), "yyyy-MM-dd");

        if ((teacher == null) || (clazz == null) ||
                (StringUtils.isEmpty(accessToken))) {
            CommonUtils.showToast(HistoryHomeWorkActivity.this, "请重新登录");
            finish();
        } else {
            // Order matters: initAdapter attaches to lvHomeWork, which initViews finds, and the
            // query's response calls adapterHomeWork, which initAdapter creates.
            initViews();
            initAdapter();
            initData();
        }
    }

    private void initViews() {
        showBack(true);
        showOperatorImage(true);
        showOperatorText(false);
        setBackImageResouce(R.drawable.icon_back);
        showClassText(false);
        setHeadTitle("历史作业");
        lvHomeWork = (ListView) findViewById(R.id.lvHomeWork);
        tvEmptyData = (TextView) findViewById(R.id.tvEmptyData);
        mSwipyRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.main_SwipyRefreshLayout);
        mSwipyRefreshLayout.setColorSchemeColors(this.getResources().getColor(R.color.blue));
        mSwipyRefreshLayout.setOnRefreshListener(this);
    }

    private void initAdapter() {
        // convert runs for each bound row and builds fresh nested adapters every time, so recycled
        // rows never keep another homework's questions.
        adapterHomeWork = new CommonAdapter<HomeWork>(HistoryHomeWorkActivity.this, listHomeWork, R.layout.listview_item_history_homework) {
            @Override
            public void convert(ViewHolder holder, final HomeWork homeWork) {
                holder.setText(R.id.tvWeek, homeWork.getDateAlias());
                String beginTime = homeWork.getHwBeginDate();
                String endTime = homeWork.getHwEndDate();
                // A homework with no begin date, or one that begins and ends on the same day,
                // shows one MM.dd value; a longer span shows begin~end.
                if (StringUtils.isEmpty(beginTime) || beginTime.equals(endTime)) {
                    holder.setText(R.id.tvTime, DateTimeUtils.getInstance().stringDateToStringData("yyyy-MM-dd", "MM.dd", beginTime));
                } else {
                    holder.setText(R.id.tvTime, DateTimeUtils.getInstance().stringDateToStringData("yyyy-MM-dd", "MM.dd", beginTime) + "~" + DateTimeUtils.getInstance().stringDateToStringData("yyyy-MM-dd", "MM.dd", endTime));
                }
                // Each homework row holds its own ListView of questions.
                ListView lvQuestion = holder.getView(R.id.lvQuestion);
                if(!CollectionUtils.isEmpty(homeWork.getQuestion())){
                    CommonAdapter<Question> adapterQuestion = new CommonAdapter<Question>(HistoryHomeWorkActivity.this,homeWork.getQuestion(),R.layout.lv_item_item_history_homework) {
                        @Override
                        public void convert(ViewHolder holder, Question question) {
                            TextView tvQuestion = holder.getView(R.id.tvQuestion);
                            // Hiding the text when it is empty keeps picture-only questions from
                            // leaving a blank line.
                            if (StringUtils.isEmpty(question.getQuestion())) {
                                tvQuestion.setVisibility(View.GONE);
                            } else {
                                tvQuestion.setVisibility(View.VISIBLE);
                                tvQuestion.setText(DisplayUtils.stringFilter(question.getQuestion()));
                            }
                            final GridView gvPicture = holder.getView(R.id.gvPicture);
                            String[] picture = null;
                            //处理图片
                            if(!StringUtils.isEmpty(question.getPicture())){
                                // The picture field holds URLs separated by semicolons, so "a;b"
                                // yields two grid cells.
                                picture = question.getPicture().split(";");
                            }
                            // A new list for each bound question lets the click listener below
                            // capture exactly this question's URLs.
                            final List<String> pictureUrlList = new ArrayList<>();
                            if(picture != null){
                                if(pictureUrlList != null){
                                    pictureUrlList.clear();
                                }
                                for(int i = 0; i < picture.length;i++){
                                    Log.e(TAG,"picture:"+picture[i]);
                                    pictureUrlList.add(picture[i]);
                                }
                            }
                            if (CollectionUtils.isEmpty(pictureUrlList)) {
                                gvPicture.setVisibility(View.GONE);
                            } else {
                                gvPicture.setVisibility(View.VISIBLE);
                                CommonAdapter<String> adapterPicture = new CommonAdapter<String>(HistoryHomeWorkActivity.this, pictureUrlList, R.layout.gridview_item_homework_picture) {
                                    @Override
                                    public void convert(final ViewHolder holder, String pictureUrl) {
                                        // ImageLoader loads each URL with "@300w_300h" appended
                                        // into the cell's ImageView.
                                        ImageLoader.getInstance().displayImage(pictureUrl + "@300w_300h", (ImageView) holder.getView(R.id.ivPicture));
                                    }
                                };
                                gvPicture.setAdapter(adapterPicture);
                                gvPicture.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view,
                                                            int position, long id) {
                                        // The preview screen gets the whole URL list plus the
                                        // tapped index, so it can open at that picture.
                                        Intent intent = new Intent(HistoryHomeWorkActivity.this, PreviewPictureActivity.class);
                                        // The cast is needed for putExtra; the runtime ArrayList
                                        // is Serializable.
                                        intent.putExtra("imagePaths", (Serializable) pictureUrlList);
                                        intent.putExtra("position", position);
                                        startActivity(intent);
                                    }
                                });
                            }
                        }
                    };
                    lvQuestion.setAdapter(adapterQuestion);
                } else {
                    // Clearing the adapter stops a recycled row from showing questions left over
                    // from a previous homework.
                    lvQuestion.setAdapter(null);
                }
            }
        };
        lvHomeWork.setAdapter(adapterHomeWork);
    }

    private void initData() {
        // A fresh load always starts at the smallest page size.
        startIndex = 1;
        createListData();
    }

    private void createListData() {
        // Empties the current rows before the request goes out; the new rows arrive later in
        // queryHomeWorkList's listener.
        if (listHomeWork != null) {
            listHomeWork.clear();
        }
        queryHomeWorkList(startIndex);
    }

    private void addListData(List<HomeWork> homeWorkList, int startNumber) {
        // Only queues the request; the rows come back asynchronously and replace listHomeWork
        // there.
        queryHomeWorkList(startNumber);
    }

    /**
     * TOP_REFRESH empties and redraws the list before fetching. BOTTOM_REFRESH keeps the current
     * rows on screen until the larger response replaces them.
     */
    private void dataOption(int option, int startNumber) {
        switch (option) {
            case TOP_REFRESH:
                if (listHomeWork != null) {
                    listHomeWork.clear();
                    adapterHomeWork.notifyDataSetChanged();
                }
                break;
            case BOTTOM_REFRESH:
                break;
        }
        addListData(listHomeWork, startNumber);
        // The spinner stops as soon as the request is queued, because addListData returns without
        // waiting for the response.
        mSwipyRefreshLayout.setRefreshing(false);
    }

    private void queryHomeWorkList(int startIndex) {
        // Always the first page; loading more enlarges the page size instead
        int pageNo = 1;
        // With startIndex 3 this asks for pageNo=1 and pageSize=60, which covers the first three
        // screens of 20.
        String url = String.format("https://api.example:21410/v2/teach/homework/list?schoolId=%s&gradeId=%s&classId=%s&pageNo=%s&pageSize=%s",
                teacher.getSchoolId(), clazz.getGradeId(), clazz.getClassId(), pageNo,
                startIndex * 20);
        Log.e(TAG, "url" + url);
        // Volley delivers both listeners on the main thread, so they can touch views directly.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonObj) {
                isLoading = false;
                Log.e(TAG, "Query duty list result:" + jsonObj.toString());
                boolean resultStatus;
                String result;
                String errorMessage;
                // All three keys must be present with the right types; otherwise a server-error
                // toast shows and the rows stay as they were.
                try {
                    resultStatus = jsonObj.getBoolean("resultStatus");
                    result = jsonObj.getString("resultData");
                    errorMessage = jsonObj.getString("errorMessage");
                } catch (JSONException e) {
                    CommonUtils.showToast(HistoryHomeWorkActivity.this, "服务器异常");
                    return;
                }
                // On a failed status the server's own errorMessage is shown to the user.
                if (!resultStatus) {
                    CommonUtils.showToast(HistoryHomeWorkActivity.this, errorMessage);
                } else {
                    // An empty resultData leaves listHomeWork as it was; after a top refresh that
                    // list has been cleared, so the empty label appears.
                    if (!StringUtils.isEmpty(result))
                        listHomeWork = JsonUtils.json2list(result, HomeWork.class);

                    if (CollectionUtils.isEmpty(listHomeWork)) {
                        tvEmptyData.setVisibility(View.VISIBLE);
                    } else {
                        Log.e(TAG, "listBadRecord not null");
                        tvEmptyData.setVisibility(View.GONE);
                        refreshUI();
                    }
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError e) {
                isLoading = false;
                CommonUtils.showToast(HistoryHomeWorkActivity.this, "网络异常");
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };
        // requestQueue comes from BaseActivity.
        requestQueue.add(request);
    }

    private void refreshUI() {
        // An empty list never reaches the adapter; for that case the empty label is the only
        // change on screen.
        if (!CollectionUtils.isEmpty(listHomeWork)) {
            adapterHomeWork.setData(listHomeWork);
            adapterHomeWork.notifyDataSetChanged();
        }
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // Any direction other than TOP is treated as a request to load more.
        if (direction.equals(SwipyRefreshLayoutDirection.TOP)) {
            startIndex = 1;
            dataOption(TOP_REFRESH, startIndex);
        } else {
            // Each bottom swipe adds 20 to the page size: the second one moves startIndex to 3,
            // which asks for 60 rows.
            startIndex++;
            dataOption(BOTTOM_REFRESH, startIndex);
        }
    }
}
