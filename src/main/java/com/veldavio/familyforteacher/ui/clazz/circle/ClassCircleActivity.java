/*
 * Shows a class's home page: a parallax header photo, the announcement, the top scorer, and two
 * avatar grids of members who finished the weekly task and today's family task. onCreate binds
 * views, sizes the header and both task rows from the screen width, and attaches two adapters to
 * empty lists. Each onResume sends a GET for the class. On success the response is parsed into a
 * ClassCircle and passed to refreshUI, which fills the texts and swaps new user lists into the
 * adapters. Taps on the ranking and task areas open detail pages, always passing the same Clazz as
 * "class".
 */
package com.veldavio.familyforteacher.ui.clazz.circle;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.DisplayUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.utils.UnitConvertUtils;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.ClassCircle;
import com.veldavio.familyforteacher.bean.Clazz;
import com.veldavio.familyforteacher.bean.UserProfile;
import com.veldavio.familyforteacher.ui.BaseActivity;
import com.veldavio.familyforteacher.widgets.ParallaxScrollView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 班级
 */
public class ClassCircleActivity extends BaseActivity {
    private static final String TAG = ClassCircleActivity.class.getSimpleName();

    private RelativeLayout lyHeader;
    private RelativeLayout lyRootView;
    private ParallaxScrollView scrollView;
    private ImageView ivClassPhoto;
    private TextView tvNotice;

    private GridView gvWeekTask;
    private GridView gvLoveTask;
    private ProgressDialog progressDialog;
    private TextView tvNickname;
    private TextView tvIntegral;
    private TextView tvWeekTaskProgress;
    private TextView tvLoveTaskProgress;
    private View lyIntegral;
    private View lyLoveTask;
    private View lyWeekTask;
    private TextView tvNoWeekTask;
    private TextView tvNoLoveTask;
    /**
     * Class from the "class" extra; its ID builds the query URL and it is forwarded to every
     * detail page.
     */
    private Clazz clazz;
    /**
     * Last successfully parsed response, replaced on each successful query.
     */
    private ClassCircle classCircle;
    /**
     * Both lists start empty for the adapters; refreshUI replaces the references with the lists
     * from the response.
     */
    private List<UserProfile> weekTaskUserList = new ArrayList<UserProfile>();
    private List<UserProfile> loveTaskUserList = new ArrayList<UserProfile>();
    private ViewHolerAdapter weekTaskAdapter;
    private ViewHolerAdapter loveTaskAdapter;
    /**
     * Read once in onCreate from preferences (default ""); it is sent as a header with every
     * query.
     */
    private String accessToken;
    /**
     * Side length of one avatar cell, computed in onCreate from the screen width; the adapter uses
     * the pixel value.
     */
    private int imageViewDP = 0;
    private int imageViewPx = 0;
    /**
     * Base height in dp of each task row; onCreate adds the avatar size to it once.
     */
    private int weekTaskHeightDP = 68;
    private TextView tvWeekTask;
    private ImageView ivWeekTask;
    private TextView tvLoveTask;
    private ImageView ivLoveTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dismissed in both request callbacks.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在查询");
        progressDialog.setCanceledOnTouchOutside(false);
        setContentView(R.layout.activity_class_circle);
        // Must be non-null, because queryClassCircle reads its class ID.
        clazz = (Clazz) getIntent().getSerializableExtra("class");
        lyHeader = (RelativeLayout) findViewById(R.id.lyHeader);
        lyRootView = (RelativeLayout) findViewById(R.id.lyRootView);
        scrollView = (ParallaxScrollView) findViewById(R.id.scrollView);
        ivClassPhoto = (ImageView) findViewById(R.id.ivClassPhoto);
        tvNotice = (TextView) findViewById(R.id.tvNotice);
        ivClassPhoto = (ImageView) findViewById(R.id.ivClassPhoto);
        gvWeekTask = (GridView) findViewById(R.id.gvWeekTask);
        gvLoveTask = (GridView) findViewById(R.id.gvLoveTask);
        tvNickname = (TextView) findViewById(R.id.tvNickname);
        tvIntegral = (TextView) findViewById(R.id.tvIntegral);
        tvWeekTaskProgress = (TextView) findViewById(R.id.tvWeekTaskProgress);
        tvLoveTaskProgress = (TextView) findViewById(R.id.tvLoveTaskProgress);
        lyIntegral = findViewById(R.id.lyIntegral);
        lyLoveTask = findViewById(R.id.lyLoveTask);
        lyWeekTask = findViewById(R.id.lyWeekTask);
        tvNoWeekTask = (TextView) findViewById(R.id.tvNoWeekTask);
        tvNoLoveTask = (TextView) findViewById(R.id.tvNoLoveTask);
        tvWeekTask = (TextView) findViewById(R.id.tvTaskDetailMark);
        ivWeekTask = (ImageView) findViewById(R.id.ivTaskDetail);
        tvLoveTask = (TextView) findViewById(R.id.tvTaskDetailMark1);
        ivLoveTask = (ImageView) findViewById(R.id.ivTaskDetail1);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setVerticalFadingEdgeEnabled(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        View view = findViewById(R.id.lyClassPhoto);
        // The header container lyClassPhoto becomes the scroll view's parallax view; its height is
        // set below.
        scrollView.setParallaxView(view);
        scrollView.requestChildFocus(null, null);

        // All five listeners route to onClick. The "nobody finished" texts open the same pages as
        // their rows.
        lyIntegral.setOnClickListener(this);
        lyLoveTask.setOnClickListener(this);
        lyWeekTask.setOnClickListener(this);
        tvNoWeekTask.setOnClickListener(this);
        tvNoLoveTask.setOnClickListener(this);
        // Pads the title bar down by the status bar height so its content sits below the status
        // bar, which is tinted transparent at the end of onCreate.
        findViewById(R.id.lyTitle).setPadding(0, DisplayUtils.getStatusBarHeight(this), 0, 0);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Header height is 0.67 of the screen width, truncated; for example, 1080 px wide gives
        // 723 px.
        layoutParams.height = (int) (metrics.widthPixels * 0.67);
        // Both adapters start on empty lists, so the grids stay blank until the first response
        // arrives.
        weekTaskAdapter = new ViewHolerAdapter(this, weekTaskUserList);
        loveTaskAdapter = new ViewHolerAdapter(this, loveTaskUserList);
        tvNotice.setFocusable(true);
        tvNotice.setFocusableInTouchMode(true);
        tvNotice.requestFocusFromTouch();
        tvNotice.requestFocus();
        accessToken = PreferenceManager.getInstance().getString("accessToken","");
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;

        // The height is only logged.
        int height = dm.heightPixels;
        // 每行显示5个头像，左右共留80dp边距
        int allWidth = (width - UnitConvertUtils.dip2px(this, 80)) / 5;

        // Example: 1080 px wide at density 3 gives 80 dp = 240 px, so (1080 - 240) / 5 = 168 px
        // per cell, about 56 dp, and each row becomes about 68 + 56 = 124 dp.
        imageViewDP = UnitConvertUtils.px2dip(this, allWidth);
        imageViewPx = allWidth;
        // Added once per onCreate; a recreated activity starts again from the initial 68.
        weekTaskHeightDP += imageViewDP;
        // Both task rows get the same height, computed from the week value.
        ViewGroup.LayoutParams lp = lyWeekTask.getLayoutParams();
        if (lp != null) {
            Log.e(TAG, "weekTaskHeightDP:" + weekTaskHeightDP);
            lp.height = UnitConvertUtils.dip2px(this, weekTaskHeightDP);
        }
        lp = lyLoveTask.getLayoutParams();
        if (lp != null) {
            Log.e(TAG, "weekTaskHeightDP:" + weekTaskHeightDP);
            lp.height = UnitConvertUtils.dip2px(this, weekTaskHeightDP);
        }

        Log.e(TAG, "imageViewDP:" + imageViewDP);
        Log.e(TAG, "width:" + width);
        Log.e(TAG, "height:" + height);
        gvWeekTask.setAdapter(weekTaskAdapter);
        weekTaskAdapter.notifyDataSetChanged();
        gvLoveTask.setAdapter(loveTaskAdapter);
        // Status bar tint is transparent so the header photo shows through.
        setStatusBarTintColor(android.R.color.transparent);
    }

    private void queryClassCircle() {

        // GET with the class ID filled into the query string.
        String url = String.format("https://family.example:21410/v1/teach/class/index?classId=%s",clazz.getClassId());

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                // The dialog is dismissed first on every success path, including parse failures.
                progressDialog.dismiss();
                Log.e(TAG, "Query student behavior result:" + jsonObj.toString());
                boolean resultStatus = false;
                String result = null;
                String errorMessage = null;
                // getString and getBoolean throw when a key is missing, so all three keys,
                // errorMessage included, must be present; otherwise the failure toast shows and
                // the page is left unchanged.
                try {
                    resultStatus = jsonObj.getBoolean("resultStatus");
                    result = jsonObj.getString("resultData");
                    errorMessage = jsonObj.getString("errorMessage");

                } catch (JSONException e) {
                    Log.e(TAG, "Query student behavior falied.", e);
                    CommonUtils.showToast(ClassCircleActivity.this, "查询失败");
                    return;
                }
                // A false status shows the server's errorMessage and leaves the UI as it was.
                if (!resultStatus) {
                    CommonUtils.showToast(ClassCircleActivity.this, errorMessage);
                } else {
                    // resultData is itself JSON text mapped to ClassCircle; if mapping yields
                    // null, the page closes.
                    classCircle = JsonUtils.json2obj(result, ClassCircle.class);
                    if (classCircle == null) {
                        CommonUtils.showToast(ClassCircleActivity.this, "查询失败");
                        finish();
                    } else {
                        refreshUI(classCircle);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP failure: dismiss, log and toast, keeping whatever was shown
                // before.
                progressDialog.dismiss();
                Log.e(TAG, "Query student behavior falied.", error);
                CommonUtils.showToast(ClassCircleActivity.this, "查询失败");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The only header sent is accessToken, read in onCreate.
                HashMap<String, String> headers = new HashMap<>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };
        // Volley delivers the callbacks later on the main thread, so refreshUI runs after onResume
        // has returned.
        requestQueue.add(request);
    }

    private void refreshUI(ClassCircle classCircle){
        // A missing announcement shows placeholder text instead.
        if (classCircle.getAnnouncement() == null) {
            tvNotice.setText("暂无公告");
        }else {
            tvNotice.setText(classCircle.getAnnouncement().getName());
        }
        ImageLoader.getInstance().displayImage(classCircle.getClassPhoto(), ivClassPhoto);
        // The top scorer is optional; when it is absent, the nickname and score keep their
        // previous text.
        if (classCircle.getTop() != null) {
            tvNickname.setText(classCircle.getTop().getNickname());
            tvIntegral.setText("" + classCircle.getTop().getScore());
        }
        // Both weekTask and familyTask must be present in the response; they are read without null
        // checks.
        tvWeekTaskProgress.setText(String.format("已完成(%s)", classCircle.getWeekTask().getFinishCount()));
        tvLoveTaskProgress.setText(String.format("今日已完成(%s)", classCircle.getFamilyTask().getFinishCount()));
        weekTaskUserList = classCircle.getWeekTask().getUserInfo();
        loveTaskUserList = classCircle.getFamilyTask().getUserInfo();
        // A null or empty list becomes an empty list. The grid is made INVISIBLE rather than GONE,
        // so the row keeps its height; a placeholder appears and the detail marker is hidden.
        if (CollectionUtils.isEmpty(weekTaskUserList)) {
            weekTaskUserList = Collections.emptyList();
            gvWeekTask.setVisibility(View.INVISIBLE);
            tvNoWeekTask.setText("本周暂无人完成任务");
            // The week row and its placeholder are disabled while nobody has finished; the love
            // row below stays clickable in both states.
            lyWeekTask.setEnabled(false);
            tvNoWeekTask.setEnabled(false);
            tvWeekTask.setVisibility(View.GONE);
            ivWeekTask.setVisibility(View.GONE);
        }else{
            gvWeekTask.setVisibility(View.VISIBLE);
            tvNoWeekTask.setText("");
            lyWeekTask.setEnabled(true);
            tvNoWeekTask.setEnabled(true);
            tvWeekTask.setVisibility(View.VISIBLE);
            ivWeekTask.setVisibility(View.VISIBLE);
        }
        // Same handling as the week row, except that the row and placeholder keep their enabled
        // state.
        if (CollectionUtils.isEmpty(loveTaskUserList)) {
            loveTaskUserList = Collections.emptyList();
            gvLoveTask.setVisibility(View.INVISIBLE);
            tvNoLoveTask.setText("今日暂无人完成任务");
            tvLoveTask.setVisibility(View.GONE);
            ivLoveTask.setVisibility(View.GONE);
        }else{
            gvLoveTask.setVisibility(View.VISIBLE);
            tvNoLoveTask.setText("");
            tvLoveTask.setVisibility(View.VISIBLE);
            ivLoveTask.setVisibility(View.VISIBLE);
        }
        // setUserList recomputes needDisplayMore before notifyDataSetChanged redraws, so the
        // composite cell matches the new list size.
        weekTaskAdapter.setUserList(weekTaskUserList);
        weekTaskAdapter.notifyDataSetChanged();
        loveTaskAdapter.setUserList(loveTaskUserList);
        loveTaskAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Every branch passes the same Clazz under "class".
        switch (v.getId()) {
            case R.id.lyIntegral:
                Intent intent = new Intent(this, RedFlowerRankActivity.class);
                intent.putExtra("class", clazz);
                startActivity(intent);
                break;
            // Both the row and its placeholder text open the week task page.
            case R.id.lyWeekTask:
            case R.id.tvNoWeekTask:
                intent = new Intent(this, ClassWeekTaskActivity.class);
                intent.putExtra("class", clazz);
                startActivity(intent);
                break;
            case R.id.lyLoveTask:
            case R.id.tvNoLoveTask:
                intent = new Intent(this, TodayTaskDetailActivity.class);
                intent.putExtra("class", clazz);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The query runs on every resume, so returning from a detail page reloads the data.
        queryClassCircle();
    }

    /**
     * Shows at most five cells sized imageViewPx. With more than five users, the fifth cell is a
     * composite of up to four avatars, starting from the fifth user.
     */
    private class ViewHolerAdapter extends BaseAdapter {

        private List<UserProfile> userList = new ArrayList<UserProfile>();
        private LayoutInflater layoutInflater;
        /**
         * True only when the list holds more than five users; it selects the composite layout for
         * position 4.
         */
        private boolean needDisplayMore;

        public ViewHolerAdapter(Context context, List<UserProfile> userList) {
            super();
            this.userList = userList;
            if (CollectionUtils.isEmpty(this.userList)) {
                this.userList = Collections.emptyList();
            }
            // For example, 3 users give false and 6 users give true.
            this.needDisplayMore = this.userList.size() > 5;
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Capped at five cells; for example, 12 users still give 5 cells.
            return userList.size() <= 5 ? userList.size() : 5;
        }

        @Override
        public Object getItem(int position) {
            return userList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Since the count is at most 5, only position 4 can be type 1, and only when
            // needDisplayMore is true.
            return needDisplayMore && position > 3 ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.e(TAG, "getView :" + position);
            ViewHolerAdapter.ViewHolder viewHolder = null;
            // For the composite cell, this is the fifth user.
            UserProfile userProfile = userList.get(position);
            // A recycled view always carries the holder for its own type, because getItemViewType
            // separates the layouts.
            if (convertView != null) {
                viewHolder = (ViewHolerAdapter.ViewHolder) convertView.getTag();
            } else {
                viewHolder = new ViewHolerAdapter.ViewHolder();
                // 超过5人时，第5格显示多人头像的组合格子
                if (needDisplayMore && position > 3) {
                    convertView = layoutInflater.inflate(R.layout.gv_class_circle_more_task, null);
                    viewHolder.rtvAvatar1 = (RoundedImageView) convertView.findViewById(R.id.ivImage1);
                    viewHolder.rtvAvatar2 = (RoundedImageView) convertView.findViewById(R.id.ivImage2);
                    viewHolder.rtvAvatar3 = (RoundedImageView) convertView.findViewById(R.id.ivImage3);
                    viewHolder.rtvAvatar4 = (RoundedImageView) convertView.findViewById(R.id.ivImage4);
                    // The composite layout sizes the whole cell, while the single layout sizes
                    // only its avatar image.
                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(imageViewPx, imageViewPx);
                    convertView.setLayoutParams(params);
                } else {
                    convertView = layoutInflater.inflate(R.layout.gv_class_circle_item_for_corner, null);
                    viewHolder.rtvAvatar = (RoundedImageView) convertView.findViewById(R.id.ivAvatar);
                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(imageViewPx, imageViewPx);
                    viewHolder.rtvAvatar.setLayoutParams(params);
                }
                convertView.setTag(viewHolder);
            }

            // The composite cell always shows users 5 and 6. With 8 or more users it also shows 7
            // and 8; with exactly 7 it shows user 7 and hides the fourth slot; otherwise the third
            // and fourth slots are hidden.
            if (position >= 4 && needDisplayMore) {
                ImageLoader.getInstance().displayImage(userProfile.getAvatar(), viewHolder.rtvAvatar1);
                ImageLoader.getInstance().displayImage(userList.get(position + 1).getAvatar(), viewHolder.rtvAvatar2);
                // Both slots are made visible again first, because a recycled view may have hidden
                // them.
                viewHolder.rtvAvatar3.setVisibility(View.VISIBLE);
                viewHolder.rtvAvatar4.setVisibility(View.VISIBLE);

                if (userList.size() >= 8) {
                    ImageLoader.getInstance().displayImage(userList.get(position + 2).getAvatar(), viewHolder.rtvAvatar3);
                    ImageLoader.getInstance().displayImage(userList.get(position + 3).getAvatar(), viewHolder.rtvAvatar4);
                } else if (userList.size() == 7) {
                    ImageLoader.getInstance().displayImage(userList.get(position + 2).getAvatar(), viewHolder.rtvAvatar3);
                    viewHolder.rtvAvatar4.setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.rtvAvatar3.setVisibility(View.INVISIBLE);
                    viewHolder.rtvAvatar4.setVisibility(View.INVISIBLE);
                }
            } else {
                ImageLoader.getInstance().displayImage(userProfile.getAvatar(), viewHolder.rtvAvatar);
            }
            return convertView;
        }

        public void setUserList(List<UserProfile> userList) {
            // Replaces the list, turns null or empty into an empty list and recomputes
            // needDisplayMore; the caller must call notifyDataSetChanged.
            this.userList = userList;
            if (CollectionUtils.isEmpty(this.userList)) {
                this.userList = Collections.emptyList();
            }
            this.needDisplayMore = this.userList.size() > 5;
        }

        /**
         * Holds either rtvAvatar for a single cell or rtvAvatar1 to rtvAvatar4 for the composite
         * cell, depending on the view type.
         */
        public final class ViewHolder {
            private RoundedImageView rtvAvatar;

            private RoundedImageView rtvAvatar1;
            private RoundedImageView rtvAvatar2;
            private RoundedImageView rtvAvatar3;
            private RoundedImageView rtvAvatar4;
        }

    }
}
