/*
 * Shows the teacher's school profile: the first time the fragment is visible, it waits 500 ms,
 * fetches the school record with a GET request that carries the stored access token, and fills the
 * name, sections, image count and teacher list from the reply. Both setUserVisibleHint and
 * onResume can start the load, but the isInit flag lets only the first call schedule a query. The
 * school record fetched in queryMySchool is kept in a field, so onClick can build the gallery list
 * from its semicolon-separated image paths. The back row and the hardware back key both open the
 * main activity's sliding menu instead of leaving the screen.
 */
package com.veldavio.familyforteacher.ui.me;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.widgets.FullListView;
import com.veldavio.common.widgets.photoview.PhotoView;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.School;
import com.veldavio.familyforteacher.bean.SchoolTeacher;
import com.veldavio.familyforteacher.bean.Teacher;
import com.veldavio.familyforteacher.ui.BaseFragment;
import com.veldavio.familyforteacher.ui.MainActivity;
import com.veldavio.familyforteacher.ui.PreviewAlbumCommonActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 学校信息
 */
public class MySchoolFragment extends BaseFragment {

    private static final String TAG = MySchoolFragment.class.getSimpleName();

    private ProgressDialog progressDialog;

    private ScrollView scrollView;
    private ImageView ivBackground;
    private ImageView ivFrontImage;
    private TextView tvImageCount;
    private TextView tvIndicator;
    private TextView tvSchoolName;
    private TextView tvSchoolScore;
    private TextView tvSchoolLevel;
    private TextView tvSchoolHistory;
    private TextView tvSchoolLocation;
    private TextView tvSchoolTeacher;
    private TextView tvNoTeacher;
    private LinearLayout lyHistory;
    private LinearLayout lyTeacher;
    private LinearLayout lyLocation;
    private LinearLayout lyTeacherList;
    private ImageView ivStar1;
    private ImageView ivStar2;
    private ImageView ivStar3;
    private ImageView ivStar4;
    private ImageView ivStar5;
    private View lySchoolLevel;                 // 评级
    private FullListView lvTeacher;
    private ViewPager vpPhoto;

    // 数据
    private String accessToken;                 // 用户令牌
    private Teacher teacher;
    private School school;
    /**
     * Rows the adapter starts with; refreshUI declares a local list of the same name and passes
     * the school's teachers to the adapter through setData, so this field itself is not refilled.
     */
    private List<SchoolTeacher> teacherList = new ArrayList<>();
    private CommonAdapter<SchoolTeacher> teacherAdapter;
    // 图片信息
    private List<PhotoView> photoViewList = new ArrayList<>();
    private AlphaAnimation out = new AlphaAnimation(1.0f, 0.0f);
    private AlphaAnimation in = new AlphaAnimation(0.0f, 1.0f);
    private String indicatorText = "%s/%s";
    private int totalImageCount = 0;

    private LinearLayout lyBack;                // 左侧菜单
    private View lyParent;

    /**
     * Starts true and is only ever set to false, in showData, so each fragment instance queries
     * the school once; a newly created instance loads again.
     */
    private boolean isInit = true;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with a null parent, so the layout's root layout parameters are not resolved
        // against the container.
        View rootView = inflater.inflate(R.layout.activity_mine_school, null);
        initViews(rootView);

        // Each teacher row shows the avatar through ImageLoader, the name and position joined by a
        // single space, and the introduction text.
        teacherAdapter = new CommonAdapter<SchoolTeacher>(getActivity(), teacherList, R.layout.listview_item_school_teacher) {

            @Override
            public void convert(ViewHolder holder, SchoolTeacher schoolTeacher) {
                ImageLoader.getInstance().displayImage(schoolTeacher.getAvatar(), (RoundedImageView)holder.getView(R.id.ivAvatar));
                holder.setText(R.id.tvTeacher, schoolTeacher.getTeacher() + " " + schoolTeacher.getPosition());
                holder.setText(R.id.tvTeacherIntro, schoolTeacher.getIntroduce());
            }
        };
        lvTeacher.setAdapter(teacherAdapter);

        // Falls back to an empty string when no token is stored; the value is sent unchanged as
        // the request header in queryMySchool.
        accessToken = PreferenceManager.getInstance().getString("accessToken", "");
        // The saved profile supplies the school id for the query; when no profile is stored, the
        // school name stays empty until the server reply arrives.
        teacher = PreferenceManager.getInstance().get("teacherProfile", Teacher.class);
        if (teacher != null) {
            tvSchoolName.setText(teacher.getSchool());
        }

        // Registered before any data exists, so a tap before loading reaches onClick, which finds
        // school null and shows the no-images toast.
        ivFrontImage.setOnClickListener(this);
        return rootView;
    }

    /**
     * 初始化控件
     * @param rootView
     */
    private void initViews(View rootView) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("正在加载");
        // Touching outside the dialog does not dismiss it.
        progressDialog.setCanceledOnTouchOutside(false);

        scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
        ivFrontImage = (ImageView) rootView.findViewById(R.id.ivFrontImage);
        tvImageCount = (TextView) rootView.findViewById(R.id.tvImageCount);
        tvSchoolName = (TextView) rootView.findViewById(R.id.tvSchoolName);
        tvSchoolScore = (TextView) rootView.findViewById(R.id.tvSchoolScore);
        tvSchoolLevel = (TextView) rootView.findViewById(R.id.tvSchoolLevel);
        tvSchoolHistory = (TextView) rootView.findViewById(R.id.tvSchoolHistory);
        tvSchoolLocation = (TextView) rootView.findViewById(R.id.tvSchoolLocation);
        tvSchoolTeacher = (TextView) rootView.findViewById(R.id.tvSchoolTeacher);
        tvNoTeacher = (TextView) rootView.findViewById(R.id.tvNoTeacher);
        lySchoolLevel = rootView.findViewById(R.id.lySchoolLevel);
        lvTeacher = (FullListView) rootView.findViewById(R.id.lvTeacher);
        ivStar1 = (ImageView) rootView.findViewById(R.id.ivStar1);
        ivStar2 = (ImageView) rootView.findViewById(R.id.ivStar2);
        ivStar3 = (ImageView) rootView.findViewById(R.id.ivStar3);
        ivStar4 = (ImageView) rootView.findViewById(R.id.ivStar4);
        ivStar5 = (ImageView) rootView.findViewById(R.id.ivStar5);
        lyHistory = (LinearLayout) rootView.findViewById(R.id.lyHistory);
        lyTeacher = (LinearLayout) rootView.findViewById(R.id.lyTeacher);
        lyLocation = (LinearLayout) rootView.findViewById(R.id.lyLocation);
        lyTeacherList = (LinearLayout) rootView.findViewById(R.id.lyTeacherList);
        lyBack = (LinearLayout) rootView.findViewById(R.id.lyBack);
        lyBack.setOnClickListener(this);
    }

    /**
     * 切换界面显示数据
     * @param isVisibleToUser
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Called by the pager when this page gains or loses focus; only becoming visible triggers
        // a load, and showData ignores every call after the first.
        if (isVisibleToUser) {
            showData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-registers the back-key handling each time the fragment resumes.
        getFocus();

        // Covers the case where the page is already visible when it resumes, since no further
        // setUserVisibleHint(true) may arrive then.
        if(getUserVisibleHint()) {
            showData();
        }
    }

    // 显示数据
    private void showData() {
        // The flag is cleared before the delay, so a second call during the 500 ms wait cannot
        // schedule another query.
        if (isInit) {
            isInit = false;
            // Handler() binds to the calling thread's looper, which is the main thread here, so
            // queryMySchool runs there after about 500 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    queryMySchool();
                }
            }, 500);
        }
    }

    // 查询我的学校
    private void queryMySchool() {
        // 组装URL
        String requestUrl = String.format("https://api.family.example:21410/v1/school/info?schoolId=%s", teacher.getSchoolId());

        // 创建一个请求
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            // queryMySchool builds the URL from the profile's school id and depends on the teacher
            // field loaded in onCreateView. The server wraps the school in an envelope made of
            // resultStatus, resultData and errorMessage.
            @Override
            public void onResponse(JSONObject result) {
                // Logged at error level so the raw reply appears in logcat.
                Log.e(TAG, "Query my school result:" + result.toString());
                boolean resultStatus = false;
                String resultData = "";
                String errorMessage = "";

                // All three keys are required: JSONObject.getBoolean and getString throw when a
                // key is missing, so a reply without errorMessage is treated as a server error
                // even when its status is true.
                try {
                    resultStatus = result.getBoolean("resultStatus");
                    resultData = result.getString("resultData");
                    errorMessage = result.getString("errorMessage");
                } catch (JSONException e) {
                    Log.e(TAG, "Query my school failed.", e);
                    CommonUtils.showToast(getActivity(), "服务器异常");
                    return;
                }

                // A false status shows the server's own errorMessage text and stops there.
                if (!resultStatus) {
                    CommonUtils.showToast(getActivity(), errorMessage);
                }
                else {
                    // resultData holds the school as a nested JSON string; for example, a true
                    // status with resultData "" shows the not-found toast and leaves the screen
                    // untouched.
                    if (TextUtils.isEmpty(resultData)) {
                        CommonUtils.showToast(getActivity(), "查询不到学校信息");
                        return;
                    }
                    // 解析数据
                    school = JsonUtils.json2obj(resultData, School.class);
                    // json2obj yields null when the text cannot be mapped to School; that case is
                    // treated like an empty reply.
                    if (school != null) {
                        refreshUI(school);
                    } else {
                        CommonUtils.showToast(getActivity(), "查询不到学校信息");
                        Log.e(TAG, "School info is null.");
                    }
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Reached for network failures and HTTP error responses, which never reach the
                // success listener.
                Log.e(TAG, "Query my school failed.", error);
                CommonUtils.showToast(getActivity(), "查询学校信息失败");
            }
        };

        // The token travels in a custom header named accessToken rather than as a query parameter.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, requestUrl, null, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };
        // requestQueue comes from BaseFragment; Volley delivers both listeners on the main thread,
        // so they may update views directly.
        requestQueue.add(request);
    }

    /**
     * 刷新界面
     * @param school
     */
    private void refreshUI(School school) {
        ImageLoader.getInstance().displayImage(school.getFrontImage(), ivFrontImage);
        // imageList is a semicolon-separated list of paths. String.split drops trailing empty
        // pieces, so "a.jpg;b.jpg;" counts as 2 and shows "2张".
        if (!TextUtils.isEmpty(school.getImageList())) {
            String[] images = school.getImageList().split(";");
            tvImageCount.setText(images.length + "张");
        }
        tvSchoolName.setText(school.getSchool());

        // 评级
        if (!TextUtils.isEmpty(school.getLevel())) {
            lySchoolLevel.setVisibility(View.GONE);
            tvSchoolLevel.setText(school.getLevel());
        }
        // 历史
        if (!TextUtils.isEmpty(school.getHistory())) {
            // Each optional section below is only switched to VISIBLE when its text is non-empty;
            // nothing here hides a section again, so its initial visibility comes from the layout.
            lyHistory.setVisibility(View.VISIBLE);
            tvSchoolHistory.setText(school.getHistory());
            tvSchoolHistory.setVisibility(View.VISIBLE);
        }
        // 所在位置
        if (!TextUtils.isEmpty(school.getLocation())) {
            lyLocation.setVisibility(View.VISIBLE);
            tvSchoolLocation.setText(school.getLocation());
            tvSchoolLocation.setVisibility(View.VISIBLE);
        }
        // 师资力量
        if (!TextUtils.isEmpty(school.getTeachQuality())) {
            lyTeacher.setVisibility(View.VISIBLE);
            tvSchoolTeacher.setVisibility(View.VISIBLE);
            tvSchoolTeacher.setText(school.getTeachQuality());
        }
        // 教师列表
        List<SchoolTeacher> teacherList = school.getExcellentTeachers();
        // A null or empty teacher list becomes an immutable empty list, so the adapter never
        // receives null; the list and its container are shown only when there are teachers.
        if (!CollectionUtils.isEmpty(teacherList)) {
            lvTeacher.setVisibility(View.VISIBLE);
            lyTeacherList.setVisibility(View.VISIBLE);
        } else {
            teacherList = Collections.emptyList();
        }
        teacherAdapter.setData(teacherList);
        teacherAdapter.notifyDataSetChanged();

        // The same listeners already set in onCreateView are added again only when images exist,
        // plus the count label becomes clickable.
        if (!TextUtils.isEmpty(school.getImageList())) {
            tvImageCount.setOnClickListener(this);
            ivFrontImage.setOnClickListener(this);
        }
    }

    /**
     * 设置学校评级（小数部分≥0.5时加半星）
     * @param score 评级
     */
    private void setSchoolStar(float score) {
        // Full stars come from the integer part and one half star is added when the fraction is at
        // least 0.5. For example, 3.7 gives star 3 with a half, so three full stars and a half on
        // the fourth; 4.2 gives four full stars. The method only sets drawables and never resets
        // stars that were filled earlier. A score below 1 matches no case and changes nothing, and
        // any score from 5 to below 6 shows five full stars with the fraction ignored.
        int star = (int) score;                         // 整数部分，决定是多少个整星
        boolean hasHalf = (score - star >= 0.5f);  // 小数部分，决定整星后面有没有半星
        // Diagnostic output of the computed parts, logged at error level.
        Log.e(TAG, "star:" + star);
        Log.e(TAG, "hasHalf" + hasHalf);
        switch (star) {
            case 1:
                ivStar1.setImageResource(R.drawable.icon_school_star);
                if (hasHalf) {
                    ivStar2.setImageResource(R.drawable.icon_halfstar);
                }
                break;
            case 2:
                ivStar1.setImageResource(R.drawable.icon_school_star);
                ivStar2.setImageResource(R.drawable.icon_school_star);
                if (hasHalf) {
                    ivStar3.setImageResource(R.drawable.icon_halfstar);
                }
                break;
            case 3:
                ivStar1.setImageResource(R.drawable.icon_school_star);
                ivStar2.setImageResource(R.drawable.icon_school_star);
                ivStar3.setImageResource(R.drawable.icon_school_star);
                if (hasHalf) {
                    ivStar4.setImageResource(R.drawable.icon_halfstar);
                }
                break;
            case 4:
                ivStar1.setImageResource(R.drawable.icon_school_star);
                ivStar2.setImageResource(R.drawable.icon_school_star);
                ivStar3.setImageResource(R.drawable.icon_school_star);
                ivStar4.setImageResource(R.drawable.icon_school_star);
                if (hasHalf) {
                    ivStar5.setImageResource(R.drawable.icon_halfstar);
                }
                break;
            case 5:
                ivStar1.setImageResource(R.drawable.icon_school_star);
                ivStar2.setImageResource(R.drawable.icon_school_star);
                ivStar3.setImageResource(R.drawable.icon_school_star);
                ivStar4.setImageResource(R.drawable.icon_school_star);
                ivStar5.setImageResource(R.drawable.icon_school_star);
                break;
            default:
                break;
        }
    }

    // 图片适配器
    private class PhotoPagerAdapter extends PagerAdapter {

        /**
         * Pages are the PhotoView objects held in photoViewList, one page per view.
         */
        @Override
        public int getCount() {
            return photoViewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough here.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // With an empty list getCount is 0, so the pager should not request a page; the null
            // return only guards that case.
            if(photoViewList.size() == 0) {
                return null;
            }
            container.addView(photoViewList.get(position));
            return photoViewList.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // leftRightSlidingMenu is a static field on MainActivity; when it is null the tap does
            // nothing.
            case R.id.lyBack: {
                if (MainActivity.leftRightSlidingMenu != null) {
                    MainActivity.leftRightSlidingMenu.showMenu();   // 打开侧滑菜单
                }
            } break;
            // The front image and the count label share one handler and open the same gallery.
            case R.id.ivFrontImage:
            case R.id.tvImageCount: {
                // 启动图库查看（学校信息未加载或无图片时不可查看）
                String[] images = (school == null || TextUtils.isEmpty(school.getImageList()))
                        ? new String[0] : school.getImageList().split(";");
                // The ternary never yields null, so this check only matters through its length
                // test, which is 0 when school is not loaded or has no images.
                if (images != null && images.length > 0){
                    // 图片信息集合
                    List<String> listPaths = new ArrayList<String>();
                    for (int i = 0; i < images.length; i++) {
                        listPaths.add(images[i]);
                    }
                    Intent intent = new Intent(getActivity(), PreviewAlbumCommonActivity.class);
                    intent.putExtra("imagePaths", (Serializable) listPaths);
                    intent.putExtra("isFromGrowAlbum", false);
                    intent.putExtra("noCanLoad", true);
                    // The gallery opens at index 0, whichever view was tapped.
                    intent.putExtra("position",0);  // 指定默认显示第一张图片
                    startActivity(intent);
                } else {
                    CommonUtils.showToast(getActivity(), "没有图片可查看");
                }
            } break;
            default:
                break;
        }
    }

    /**
     * 按返回键
     */
    private void getFocus() {
        // The root view must be focusable in touch mode and hold focus for its OnKeyListener to
        // receive hardware key events.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(
                new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Only the key-up of BACK is handled; it is consumed even when the menu
                        // reference is null, so back never closes the activity while this view has
                        // focus, and every other key passes through.
                        if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK){
                            if(MainActivity.leftRightSlidingMenu != null){
                                MainActivity.leftRightSlidingMenu.showMenu();
                            }
                            return true;
                        }
                        return false;
                    }
                });
    }
}
