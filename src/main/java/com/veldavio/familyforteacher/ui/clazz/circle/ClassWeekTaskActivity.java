/*
 * Shows one class's weekly task. On every resume it fetches the task for the class id passed in
 * the intent, fills the header image and title, and lists each completion record with its avatar,
 * text, photo grid, likes and comments. Likes and comments are posted through the inherited
 * requestQueue with the stored access token. On success the activity patches the record in memory
 * and refreshes the list instead of refetching. A parallax scroll view tints the header as it
 * scrolls, a layout listener resizes the root while the soft keyboard is open, and a ViewPager
 * overlay of PhotoView pages can zoom photos and animate them back.
 */
package com.veldavio.familyforteacher.ui.clazz.circle;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.DisplayUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.common.utils.UnitConvertUtils;
import com.veldavio.common.widgets.FullListView;
import com.veldavio.common.widgets.photoview.Info;
import com.veldavio.common.widgets.photoview.PhotoView;
import com.veldavio.familyforteacher.FamilyApplication;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.ClassWeekTask;
import com.veldavio.familyforteacher.bean.ClassWeekTaskDetail;
import com.veldavio.familyforteacher.bean.Clazz;
import com.veldavio.familyforteacher.bean.Teacher;
import com.veldavio.familyforteacher.bean.UserProfile;
import com.veldavio.familyforteacher.bean.WeekTaskComment;
import com.veldavio.familyforteacher.ui.BaseActivity;
import com.veldavio.familyforteacher.ui.PreviewAlbumCommonActivity;
import com.veldavio.familyforteacher.widgets.ParallaxScrollView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 班级周任务
 */
public class ClassWeekTaskActivity extends BaseActivity {

    private static final String TAG = ClassWeekTaskActivity.class.getSimpleName();
    private ImageView ivTaskPhoto;
    private FullListView lvTaskDetail;
    /**
     * Backing data of taskAdapter. Each successful query replaces it wholesale with the parsed
     * task logs or an immutable empty list. postFavor removes an entry and reinserts it at the
     * same index to refresh a single row.
     */
    private List<ClassWeekTaskDetail> taskDetailList = new ArrayList<>();
    private String accessToken;
    private CommonAdapter<ClassWeekTaskDetail> taskAdapter;
    private DisplayImageOptions displayImageOptions;
    /**
     * Side length in dp of one grid thumbnail. It stays zero until it is computed near the end of
     * onCreate, and both the cell size and mImageSize are derived from it.
     */
    private int ivPhotoDP = 0;
    private Teacher teacher;
    private Clazz clazz;
    private ProgressDialog progressDialog;
    public static final String TITLE = "title";
    private String title;
    private RelativeLayout lyContent;
    private RelativeLayout lyTitle, rlComment;
    private View lyHeader, lyParent;
    private DisplayMetrics metrics = new DisplayMetrics();
    private FrameLayout.LayoutParams lp;
    /**
     * Normal pixel height of the root content layout. The keyboard listener restores it when the
     * keyboard is small or closed.
     */
    private int contentViewHeight = 0;
    /**
     * Pixel offset subtracted in every keyboard-height comparison and resize. It is nonzero for
     * only one device brand.
     */
    private int headerHeight = 0;
    private View decorView;
    /**
     * Record that the comment bar currently targets. Tapping a row's comment icon sets it, and the
     * send button passes it to postComment.
     */
    private ClassWeekTaskDetail weekTaskDetail;
    private TextView tvSend, tvGradient, tvIndicator, tvTitle;
    private EditText etComment;
    /**
     * Decode target size for the grid thumbnails. It is the same square as the cells, in pixels.
     */
    private ImageSize mImageSize;
    private ViewPager vpPhoto;
    private PhotoPagerAdapter photoPagerAdapter;
    /**
     * Fade animations for the photo viewer background. Their durations, 300 ms and 500 ms, are set
     * in onCreate.
     */
    private AlphaAnimation in = new AlphaAnimation(0, 1);
    private AlphaAnimation out = new AlphaAnimation(1, 0);
    private ImageView ivBackground;
    /**
     * Geometry of the thumbnail that the viewer page maps to. Closing the viewer animates the
     * current page back to it.
     */
    private Info curInfo;
    /**
     * Format of the viewer page indicator. It takes a 1-based page number and a total, so page
     * index 1 of 5 reads "2/5".
     */
    private String indicatorText = "%s/%s";
    /**
     * Full-size zoomable pages for the viewer. setPhotoViewList hands them to the pager adapter,
     * and the close handlers reset every one of them.
     */
    private List<PhotoView> photoViewList = new ArrayList<>();
    /**
     * Thumbnail views keyed by cell position within a grid. The pager reads the entry at the
     * selected index as the return-animation target, and the map's size serves as the indicator's
     * total.
     */
    private Map<Integer, PhotoView> gvPhotoViewMap = new HashMap<>();
    /**
     * Set back to -1 on each successful query, together with clearing the viewer lists.
     */
    private int curPhotoViewIndex = -1;
    private InputMethodManager inputMethodManager;
    private ParallaxScrollView scrollView;
    private ClassWeekTask weekTask;
    private UserProfile userProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_week_task);
        // 获得上级页面数据
        clazz = (Clazz) getIntent().getSerializableExtra("class");
        // 获得访问Token
        accessToken = PreferenceManager.getInstance().getString("accessToken", "");
        // 获得教师信息
        teacher = PreferenceManager.getInstance().get("teacherProfile", Teacher.class);
        // Kept so the keyboard can be hidden when the comment bar closes after a touch on the
        // scroll view or after a comment is sent.
        inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // 绑定控件
        ivTaskPhoto = (ImageView) findViewById(R.id.ivTaskPhoto);
        lvTaskDetail = (FullListView) findViewById(R.id.lvTaskDetail);
        lyHeader = findViewById(R.id.lyHeader);
        lyTitle = (RelativeLayout) findViewById(R.id.lyTitle);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        etComment = (EditText) findViewById(R.id.etComment);
        rlComment = (RelativeLayout) findViewById(R.id.rlComment);
        tvSend = (TextView) findViewById(R.id.tvSend);
        // Sending requires non-empty text. postComment reads the text again itself and comments on
        // whichever record the comment icon last selected.
        tvSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //发送评论
                String comment = etComment.getText().toString();

                if (StringUtils.isEmpty(comment)) {
                    CommonUtils.showToast(ClassWeekTaskActivity.this, "评论内容不能为空");
                } else {
                    postComment(weekTaskDetail);
                }
            }
        });
        lyContent = (RelativeLayout) findViewById(R.id.lyRootView);
        // 获得屏幕宽度信息
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The root's layout params are kept so the keyboard listener can change their height in
        // place and then request a new layout.
        lp = (FrameLayout.LayoutParams) lyContent.getLayoutParams();
        decorView = getWindow().getDecorView();
        // FamilyApplication.height is converted from dp to pixels to give the normal content
        // height used by the keyboard listener.
        contentViewHeight = UnitConvertUtils.dip2px(this, FamilyApplication.height);
        Log.e(TAG, "android.os.Build.MODEL:" + android.os.Build.MODEL + android.os.Build.BRAND);
        // For this brand the offset is negative, which raises the threshold of
        // metrics.heightPixels - contentViewHeight - headerHeight that a keyboard must exceed
        // before the root is shrunk.
        if (Build.BRAND.equals("HUAWEI")) {
            headerHeight = UnitConvertUtils.dip2px(this, -66);
        } else {
            headerHeight = 0;
        }
        // Shown by the detail query. Every response and error callback in this class dismisses it.
        progressDialog = new ProgressDialog(ClassWeekTaskActivity.this);
        progressDialog.setMessage("正在查询");
        progressDialog.setCanceledOnTouchOutside(false);
        scrollView = (ParallaxScrollView) findViewById(R.id.scrollView);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setVerticalFadingEdgeEnabled(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        View lyPhotoHeader = findViewById(R.id.lyPhotoHeader);
        // Registers the photo header as the view the scroll view moves while scrolling, which
        // produces the parallax effect.
        scrollView.setParallaxView(lyPhotoHeader);
        scrollView.requestChildFocus(null, null);
        tvGradient = (TextView) findViewById(R.id.tvGradient);

        in.setDuration(300);
        out.setDuration(500);
        lyParent = findViewById(R.id.lyParent);

        ivBackground = (ImageView) findViewById(R.id.ivBackground);
        tvIndicator = (TextView) findViewById(R.id.tvIndicator);
        vpPhoto = (ViewPager) findViewById(R.id.vpPhoto);
        photoPagerAdapter = new PhotoPagerAdapter(photoViewList);
        vpPhoto.setAdapter(photoPagerAdapter);

        // The scroll percent is clamped to 0..100 and mapped linearly to an alpha of 0..255 on a
        // blue background, so the header goes from clear to solid as content scrolls. For example,
        // 40 gives (int)(0.4*255) = 102. A fresh drawable is built on every call.
        scrollView.setOnTranslateListener(new ParallaxScrollView.OnTranslateListener() {
            @Override
            public void onTranslate(int percent) {
                Log.e(TAG, "percent:" + percent);
                if (percent < 0) {
                    percent = 0;
                }

                if (percent > 100) {
                    percent = 100;
                }

                ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.blue));
                int alpha = (int) ((percent / 100f) * 255);
                colorDrawable.setAlpha(alpha);
                lyHeader.setBackgroundDrawable(null);
                lyHeader.setBackgroundDrawable(colorDrawable);
            }
        });


        scrollView.setOnSwipeListener(new ParallaxScrollView.OnSwipeListener() {
            @Override
            public void onSwiping(float deltaY) {

            }

            @Override
            public void onSwipeUp() {

            }
        });

        // Any touch on the scroll view closes an open comment bar along with its keyboard.
        // Returning false leaves the touch to the scroll view, so scrolling still works.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (rlComment.getVisibility() == View.VISIBLE) {
                    inputMethodManager.hideSoftInputFromWindow(etComment.getWindowToken(), 0);
                    rlComment.setVisibility(View.GONE);
                }

                return false;
            }
        });


        // Binds one completion record per row. Each bind builds new nested adapters for the photo
        // grid and the comment list from that record's data, so notifyDataSetChanged on this
        // adapter is enough to show changed photos, likes or comments.
        taskAdapter = new CommonAdapter<ClassWeekTaskDetail>(ClassWeekTaskActivity.this, taskDetailList, R.layout.listview_item_discovery_week_task_detail) {
            @Override
            public void convert(final ViewHolder holder, final ClassWeekTaskDetail classWeekTaskDetail) {
                ImageLoader.getInstance().displayImage(classWeekTaskDetail.getAvatar(), (ImageView) holder.getView(R.id.ivAvatar));
                holder.setText(R.id.tvNickname, classWeekTaskDetail.getNickname());
                holder.setText(R.id.tvTaskDesc, classWeekTaskDetail.getDetail());
                holder.setText(R.id.tvTaskTime, classWeekTaskDetail.getFinishDate());
                holder.setText(R.id.tvFavCount, classWeekTaskDetail.getFavor() + "");
                //提示语并且显示点赞的名字
                TextView tvFavName = holder.getView(R.id.tvFavNickName);
                LinearLayout llNickname = holder.getView(R.id.llNickName);
                // The liker row is hidden when there are no names.
                if (CollectionUtils.isEmpty(classWeekTaskDetail.getFavorNames())) {
                    llNickname.setVisibility(View.GONE);
                } else {
                    llNickname.setVisibility(View.VISIBLE);
                    // Names are joined with " , " and no separator follows the last name. For
                    // example, ["A","B","C"] becomes "A , B , C", which is then trimmed and shown
                    // after two leading spaces.
                    String nickName = "";
                    for (int i = 0; i < classWeekTaskDetail.getFavorNames().size(); i++) {
                        nickName += classWeekTaskDetail.getFavorNames().get(i);
                        if (i != classWeekTaskDetail.getFavorNames().size() - 1) {
                            nickName += " , ";
                        }
                    }
                    tvFavName.setText("  " + nickName.trim());
                }
                // The icon shows whether the current user has already liked this record.
                final ImageView ivLike = holder.getView(R.id.ivLike);
                if (classWeekTaskDetail.isFavorStatus()) {
                    ivLike.setImageResource(R.drawable.icon_ilike);
                } else {
                    ivLike.setImageResource(R.drawable.icon_like);
                }
                ivLike.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends the opposite of the current like state along with the row
                        // position. postFavor reinserts the updated record at that position.
                        postFavor(classWeekTaskDetail, !classWeekTaskDetail.isFavorStatus(), holder.getPosition());
                    }
                });

                holder.getView(R.id.ivComment).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Scrolls the outer list to this row and the row's comment list to its
                        // last entry, so the newest comment is in view while typing.
                        lvTaskDetail.setSelection(holder.getPosition());
                        holder.<FullListView>getView(R.id.lvComment).setSelection(classWeekTaskDetail.getComments().size());
                        InputMethodManager inputManager = (InputMethodManager) etComment.getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        // The input is made focusable and focused before showSoftInput is called,
                        // so the keyboard attaches to the comment field.
                        etComment.setFocusable(true);
                        etComment.setFocusableInTouchMode(true);
                        etComment.requestFocus();
                        etComment.findFocus();
                        inputManager.showSoftInput(etComment, 0);

                        // The comment bar is made visible 200 ms after the keyboard request rather
                        // than at once.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                //显示评论栏
                                rlComment.setVisibility(View.VISIBLE);

                            }
                        }, 200);


                        // Stores the row so the send button comments on this record.
                        weekTaskDetail = classWeekTaskDetail;


                    }
                });

                // getSplendid() holds the record's photo URLs joined by ';'. Each part becomes one
                // grid cell, and the same array is passed to the preview screen on a tap.
                String[] photos = classWeekTaskDetail.getSplendid().split(";");
                GridView gvPhoto = holder.getView(R.id.gvPhoto);
                CommonAdapter<String> photoAdapter = new CommonAdapter<String>(ClassWeekTaskActivity.this,
                        Arrays.asList(photos), R.layout.gv_class_circle_item) {
                    @Override
                    public void convert(final ViewHolder holder, final String s) {
                        final PhotoView ivAvatar = holder.getView(R.id.ivAvatar);
                        ivAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);

                        // Each cell is set to a square of ivPhotoDP converted to pixels, which is
                        // one third of the screen width minus 84 dp.
                        ViewGroup.LayoutParams lp = ivAvatar.getLayoutParams();
                        if (lp != null) {
                            lp.width = UnitConvertUtils.dip2px(ClassWeekTaskActivity.this, ivPhotoDP);
                            lp.height = UnitConvertUtils.dip2px(ClassWeekTaskActivity.this, ivPhotoDP);
                        }

                        // Uses loadImage instead of displayImage, so the listener places the
                        // result on the view itself: the decoded bitmap on success, or the
                        // no-picture drawable on failure.
                        ImageLoader.getInstance().loadImage(s + "@300w_300h", mImageSize, displayImageOptions, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                Drawable drawable = new BitmapDrawable(loadedImage);
                                ivAvatar.setImageDrawable(drawable);
                                super.onLoadingComplete(imageUri, view, loadedImage);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                ivAvatar.setImageDrawable(getResources().getDrawable(R.drawable.icon_nopicture));
                                super.onLoadingFailed(imageUri, view, failReason);
                            }
                        });
                        // Zoom is disabled on thumbnails. Only the full-size viewer pages call
                        // enable().
                        ivAvatar.disenable();
                        // Keys are cell positions within one grid, so all rows share the same
                        // keys. The first view bound at each position is kept until the next query
                        // clears the map.
                        if (gvPhotoViewMap.get(holder.getPosition()) == null) {
                            gvPhotoViewMap.put(holder.getPosition(), ivAvatar);
                        }
                    }
                };
                gvPhoto.setAdapter(photoAdapter);
                // Tapping a photo opens the album preview with every photo URL of this record and
                // the tapped index.
                gvPhoto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent(ClassWeekTaskActivity.this, PreviewAlbumCommonActivity.class);
                        intent.putExtra("imagePaths", (Serializable) Arrays.asList(photos));
                        intent.putExtra("position", position);
                        intent.putExtra("isFromGrowAlbum", false);
                        startActivity(intent);
                    }
                });
                photoAdapter.notifyDataSetChanged();
                // 评论
                FullListView lvComment = holder.getView(R.id.lvComment);
                // The comment list is hidden when the record has no comments.
                lvComment.setVisibility(CollectionUtils.isEmpty(classWeekTaskDetail.getComments()) ? View.GONE : View.VISIBLE);
                CommonAdapter<WeekTaskComment> commentAdapter = new CommonAdapter<WeekTaskComment>(ClassWeekTaskActivity.this, new ArrayList<WeekTaskComment>(), R.layout.lv_item_week_task_comment) {
                    @Override
                    public void convert(ViewHolder holder, WeekTaskComment weekTaskComment) {
                        // The nickname plus ": " gets a clickable span whose only visible effect
                        // is the z5 color. The comment body is HTML-escaped before it is wrapped
                        // in a font tag colored z1, so any markup typed in a comment shows as
                        // plain text.
                        SpannableString spannableString = new SpannableString(weekTaskComment.getNickname() + ": ");
                        ClickableSpan clickableSpan = new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {

                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                ds.setColor(getResources().getColor(R.color.z5));
                            }
                        };

                        spannableString.setSpan(clickableSpan, 0, (weekTaskComment.getNickname() + ": ").length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        // 评论内容转义后再放入HTML
                        Spanned message = Html.fromHtml("<font color=" + getResources().getColor(R.color.z1) + ">"
                                + TextUtils.htmlEncode(String.valueOf(weekTaskComment.getComment())) + "</font>");
                        Spanned spanned = (Spanned) TextUtils.concat(spannableString, message);
                        TextView textView = holder.getView(R.id.tvComment);
                        textView.setText(spanned);
                        // LinkMovementMethod lets the clickable span receive touches.
                        textView.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                };
                // Binds the record's own comment list, so a comment added to it locally appears on
                // the next rebind.
                commentAdapter.setData(classWeekTaskDetail.getComments());
                lvComment.setAdapter(commentAdapter);
                commentAdapter.notifyDataSetChanged();
            }
        };

        // 加载图片参数
        displayImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.icon_nopicture)
                .showImageForEmptyUri(R.drawable.icon_nopicture)
                .showImageOnFail(R.drawable.icon_nopicture)
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // Page changes update the viewer's return target and indicator.
        vpPhoto.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.e(TAG, "onPageScrolled:" + position);
            }

            @Override
            public void onPageSelected(final int position) {
                // The thumbnail at the same index supplies curInfo. The indicator shows position+1
                // over the map size, so page 1 with four mapped thumbnails reads "2/4".
                curInfo = gvPhotoViewMap.get(position).getInfo();
                tvIndicator.setText(String.format(indicatorText, position + 1, gvPhotoViewMap.size()));
                Log.e(TAG, "onPageSelected:" + position);
                photoViewList.get(position).invalidate();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Keeps two pages on each side of the current page attached, so nearby zoomable pages are
        // not rebuilt while swiping.
        vpPhoto.setOffscreenPageLimit(2);


        lvTaskDetail.setAdapter(taskAdapter);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Thumbnail size is the screen width minus 84 dp, divided by three and converted back to
        // dp. For example, on a 1080 px screen at density 3, (1080 - 252) / 3 = 276 px, which is
        // about 92 dp.
        ivPhotoDP = UnitConvertUtils.px2dip(ClassWeekTaskActivity.this, (dm.widthPixels - 84 * dm.density) / 3);

        // The status bar height is added as top padding so the title sits below the transparent
        // status bar set at the end of onCreate.
        lyTitle.setPadding(0, DisplayUtils.getStatusBarHeight(ClassWeekTaskActivity.this), 0, 0);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) lyPhotoHeader.getLayoutParams();
        // The photo header is 0.67 of the screen width tall. For example, a 1080 px wide screen
        // gives (int)723.6 = 723 px.
        layoutParams.height = (int) (dm.widthPixels * 0.67);

        // The decode size uses the same pixel square as the grid cells.
        mImageSize = new ImageSize(UnitConvertUtils.dip2px(ClassWeekTaskActivity.this, ivPhotoDP), UnitConvertUtils.dip2px(ClassWeekTaskActivity.this, ivPhotoDP));

        setStatusBarTintColor(android.R.color.transparent);
    }

    /**
     * Posts the input text as a comment on the given record. On success it clears the input, hides
     * the keyboard and the comment bar, and appends a local comment signed with the teacher's
     * nickname plus " 老师" to the record, then refreshes the list without refetching.
     */
    private synchronized void postComment(final ClassWeekTaskDetail classWeekTaskDetail) {

        // 发请求
        final Map<String, Object> paramsMap = new HashMap<String, Object>();
        // The body is a JSON object with the record's taskLogId and the comment text.
        paramsMap.put("taskLogId", classWeekTaskDetail.getTaskLogId());
        // The text is read here and captured, so the success callback appends exactly the text
        // that was sent.
        final String comment = etComment.getText().toString();
        paramsMap.put("comment", comment);
        JSONObject jsonObj = new JSONObject(paramsMap);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://api.example:21410/v1/teach/week/comment", jsonObj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {
                progressDialog.dismiss();
                Log.e(TAG, "post comment result:" + result.toString());
                boolean resultStatus = false;
                String resultData = "";
                String errorMessage = "";
                // A response missing resultStatus or resultData is only logged, and the input and
                // comment bar stay unchanged.
                try {
                    resultStatus = result.getBoolean("resultStatus");
                    resultData = result.getString("resultData");
                } catch (JSONException e) {
                    Log.e(TAG, "Query class week task detail failed.", e);
                    return;
                }
                if (!resultStatus) {
                    CommonUtils.showToast(ClassWeekTaskActivity.this, errorMessage);
                } else {
                    etComment.setText("");
                    inputMethodManager.hideSoftInputFromWindow(etComment.getWindowToken(), 0);
                    rlComment.setVisibility(View.GONE);
                    //将返回信息添加到列表中
                    WeekTaskComment weekTaskComment = new WeekTaskComment();
                    weekTaskComment.setComment(comment);
                    weekTaskComment.setNickname(teacher.getNickname() + " 老师");
                    // Adding to the record's own comment list and notifying the outer adapter
                    // rebinds that row, which rebuilds its comment adapter with the new entry.
                    classWeekTaskDetail.getComments().add(weekTaskComment);
                    taskAdapter.notifyDataSetChanged();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Log.e(TAG, "Query class week task detail falied.", error);
                CommonUtils.showToast(ClassWeekTaskActivity.this, "网络异常");
            }
        }) {
            // Every request in this class carries the stored access token in an accessToken
            // header.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };
        // The request runs asynchronously on the shared queue, and its callbacks run later.
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * 点赞
     *
     * @param classWeekTaskDetail
     * @param favorStatus         状态，true为点赞，false为取消点赞
     */
    private synchronized void postFavor(final ClassWeekTaskDetail classWeekTaskDetail, final boolean favorStatus, final int position) {

        // 发请求
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        // The body is a JSON object with taskLogId and favorStatus, the requested new state: true
        // to like, false to unlike.
        paramsMap.put("taskLogId", classWeekTaskDetail.getTaskLogId());
        paramsMap.put("favorStatus", favorStatus);
        JSONObject jsonObj = new JSONObject(paramsMap);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://api.example:21410/v1/teach/week/favor", jsonObj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {
                progressDialog.dismiss();
                Log.e(TAG, "post comment result:" + result.toString());
                boolean resultStatus = false;
                String resultData = "";
                String errorMessage = "";
                try {
                    resultStatus = result.getBoolean("resultStatus");
                    resultData = result.getString("resultData");
                } catch (JSONException e) {
                    Log.e(TAG, "Query class week task detail failed.", e);
                    return;
                }
                if (!resultStatus) {
                    CommonUtils.showToast(ClassWeekTaskActivity.this, errorMessage);
                } else {
                    // The record is removed and later reinserted at the given position after its
                    // fields are updated, so it keeps its place in the list. The position comes
                    // from the row holder at the time the icon was tapped.
                    taskDetailList.remove(classWeekTaskDetail);
                    //更新点赞数量
                    if (favorStatus) {
                        // A like increments the count, marks the record as liked, and appends the
                        // teacher's signed nickname, creating the name list first if it is absent.
                        classWeekTaskDetail.setFavor(classWeekTaskDetail.getFavor() + 1);
                        classWeekTaskDetail.setFavorStatus(true);
                        if (classWeekTaskDetail.getFavorNames() == null) {
                            classWeekTaskDetail.setFavorNames(new ArrayList<String>());
                        }
                        classWeekTaskDetail.getFavorNames().add(teacher.getNickname() + " 老师");
                        taskDetailList.add(position, classWeekTaskDetail);
                        taskAdapter.notifyDataSetChanged();
                        CommonUtils.showToast(ClassWeekTaskActivity.this, "点赞成功");
                    } else {
                        // An unlike decrements the count but not below zero: 1 becomes 0, and 0
                        // stays 0.
                        classWeekTaskDetail.setFavor(classWeekTaskDetail.getFavor() - 1 <= 0 ? 0 : classWeekTaskDetail.getFavor() - 1);
                        classWeekTaskDetail.setFavorStatus(false);
                        if (classWeekTaskDetail.getFavorNames() != null) {
                            // Only the first name equal to the teacher's signed nickname is
                            // removed. The loop stops right after that removal.
                            for (String s : classWeekTaskDetail.getFavorNames()) {
                                if (s.equals(teacher.getNickname() + " 老师")) {
                                    classWeekTaskDetail.getFavorNames().remove(s);
                                    break;
                                }
                            }
                        }
                        taskDetailList.add(position, classWeekTaskDetail);
                        taskAdapter.notifyDataSetChanged();
                        CommonUtils.showToast(ClassWeekTaskActivity.this, "取消点赞成功");
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Log.e(TAG, "Query class week task detail falied.", error);
                CommonUtils.showToast(ClassWeekTaskActivity.this, "网络异常");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Back hides an open comment bar, and otherwise finishes the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (rlComment.getVisibility() == View.VISIBLE) {
                Log.e(TAG, "onKeyDown-------------");
                rlComment.setVisibility(View.GONE);
            } else {
                finish();
            }
        }
        return false;
    }

    /**
     * 查询周任务详细信息
     */
    private void queryClassWeekTaskDetail() {
        // The progress dialog stays up until the response or error callback dismisses it.
        progressDialog.show();
        // The class id from the launching intent selects the class in the query string.
        String requestUrl = String.format("https://api.example:21410/v1/teach/week/finish?classId=%s", clazz.getClassId());
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, requestUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {
                progressDialog.dismiss();
                Log.e(TAG, "Query class week task detail result:" + result.toString());
                boolean resultStatus = false;
                String resultData = "";
                String errorMessage = "";
                try {
                    resultStatus = result.getBoolean("resultStatus");
                    resultData = result.getString("resultData");
                    // This callback also reads errorMessage. A response without it counts as a
                    // parse failure, so nothing is updated.
                    errorMessage = result.getString("errorMessage");
                } catch (JSONException e) {
                    Log.e(TAG, "Query class week task detail failed.", e);
                    return;
                }

                if (!resultStatus) {
                    CommonUtils.showToast(ClassWeekTaskActivity.this, errorMessage);
                } else {
                    // A null parse result or an empty log list both become an immutable empty
                    // list, so the adapter shows no rows. The header image and title are set only
                    // when a task was parsed.
                    weekTask = JsonUtils.json2obj(resultData, ClassWeekTask.class);
                    if (weekTask == null) {
                        taskDetailList = Collections.emptyList();
                    } else {
                        // 更新界面
                        ImageLoader.getInstance().displayImage(weekTask.getTaskIcon(), ivTaskPhoto);
                        taskDetailList = weekTask.getTaskLogs();
                        if (CollectionUtils.isEmpty(taskDetailList)) {
                            taskDetailList = Collections.emptyList();
                        }
                        tvTitle.setText(weekTask.getTaskName());
                    }
                    // Viewer state is reset on each successful load, because the thumbnails kept
                    // by position belong to the previous list.
                    curPhotoViewIndex = -1;
                    photoViewList.clear();
                    gvPhotoViewMap.clear();
                    if (photoPagerAdapter != null) {
                        photoPagerAdapter.notifyDataSetChanged();
                    }
                    // The adapter is given the new list object, because the field was reassigned
                    // rather than filled in place.
                    taskAdapter.setData(taskDetailList);
                    taskAdapter.notifyDataSetChanged();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Log.e(TAG, "Query class week task detail falied.", error);
                CommonUtils.showToast(ClassWeekTaskActivity.this, "网络异常");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Rebuilds the viewer for one record. It maps the grid's current child views by index as
     * return targets, creates one zoomable, fit-center PhotoView per photo URL, sets the indicator
     * to 1 of the photo count, and hands the new pages to the pager adapter.
     */
    private void refreshCurPhotoView(GridView gvPhoto, ClassWeekTaskDetail taskDetail) {
        photoViewList.clear();
        gvPhotoViewMap.clear();

        int childCount = gvPhoto.getChildCount();
        for (int i = 0; i < childCount; i++) {
            gvPhotoViewMap.put(i, (PhotoView) gvPhoto.getChildAt(i));
        }
        String[] images = taskDetail.getSplendid().split(";");
        tvIndicator.setText(String.format(indicatorText, 1, images.length));
        for (int i = 0; i < images.length; i++) {
            final PhotoView photoView = new PhotoView(ClassWeekTaskActivity.this);
            photoView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
            photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // Full-size pages load the plain URL, without the thumbnail suffix, and set the bitmap
            // or the no-picture drawable themselves.
            ImageLoader.getInstance().loadImage(images[i], new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    Drawable drawable = new BitmapDrawable(loadedImage);
                    photoView.setImageDrawable(drawable);
                    super.onLoadingComplete(imageUri, view, loadedImage);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    photoView.setImageDrawable(getResources().getDrawable(R.drawable.icon_nopicture));
                    super.onLoadingFailed(imageUri, view, failReason);
                }
            });
            // Viewer pages are zoomable and start from a reset state.
            photoView.enable();

            photoView.reset();
            photoView.invalidate();

            photoViewList.add(photoView);
            // Tapping a page fades the background and animates the current page back to curInfo.
            // When the animation ends, the overlay is hidden and every page is reset.
            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PhotoView pv = (PhotoView) v;
                    ivBackground.startAnimation(out);
                    photoViewList.get(vpPhoto.getCurrentItem()).animaTo(curInfo, new Runnable() {
                        @Override
                        public void run() {
                            lyParent.setVisibility(View.GONE);
                            for (PhotoView pv : photoViewList) {
                                pv.reset();
                                pv.invalidate();
                            }
                        }
                    });
                }
            });
        }
        // setPhotoViewList does not notify by itself, so the notify call must follow it.
        photoPagerAdapter.setPhotoViewList(photoViewList);
        photoPagerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Querying here reloads the list each time the screen comes back to the foreground, for
        // example after the album preview closes.
        queryClassWeekTaskDetail();
    }

    /**
     * Pages the viewer's PhotoViews. Each page object is the view itself, so isViewFromObject is
     * an identity check and destroyItem simply removes that view.
     */
    private class PhotoPagerAdapter extends PagerAdapter {
        private List<PhotoView> photoViewList = new ArrayList<>();

        public PhotoPagerAdapter(List<PhotoView> photoViewList) {
            this.photoViewList = photoViewList;
            // A list that CollectionUtils counts as empty is replaced with an immutable empty
            // list, so getCount returns 0 until setPhotoViewList supplies pages.
            if (CollectionUtils.isEmpty(photoViewList)) {
                photoViewList = Collections.emptyList();
                this.photoViewList = photoViewList;
            }
        }

        @Override
        public int getCount() {
            return photoViewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // When there are no pages, nothing is added and null is returned.
            if (photoViewList.size() == 0) {
                return null;
            }
            container.addView(photoViewList.get(position));
            return photoViewList.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged destroy and re-instantiate all pages.
            // This is needed because the page list is replaced wholesale, not edited.
            return POSITION_NONE;
        }

        /**
         * Only swaps the list. The caller must call notifyDataSetChanged afterwards for the pager
         * to see the new pages.
         */
        public void setPhotoViewList(List<PhotoView> photoViewList) {
            this.photoViewList = photoViewList;
        }
    }

    @Override
    public void onBackPressed() {
        // While the photo overlay is visible, back animates the current page to curInfo and hides
        // the overlay when the animation ends, instead of leaving the screen.
        if (lyParent.getVisibility() == View.VISIBLE) {
            PhotoView photoView = photoViewList.get(vpPhoto.getCurrentItem());

            ivBackground.startAnimation(out);
            photoViewList.get(vpPhoto.getCurrentItem()).animaTo(curInfo, new Runnable() {
                @Override
                public void run() {
                    lyParent.setVisibility(View.GONE);
                    for (PhotoView pv : photoViewList) {
                        pv.reset();
                        pv.invalidate();
                    }
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The keyboard listener is added here and removed in onStop, so it only resizes the layout
        // while the activity is visible.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    /**
     * Detects the soft keyboard from layout changes and resizes the root content so the comment
     * bar stays above the keyboard.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        // Last measured keyboard height. It starts at -1 so that the first nonnegative measurement
        // counts as a change.
        int previousKeyboardHeight = -1;

        @Override
        public void onGlobalLayout() {
            Rect rect = new Rect();
            decorView.getWindowVisibleDisplayFrame(rect);
            // The keyboard height is the decor height minus the visible frame height. For example,
            // a 2000 px decor with a 1200 px visible frame gives 800.
            int displayHeight = rect.bottom - rect.top;
            int height = decorView.getHeight();
            int keyboardHeight = height - displayHeight;
            // Work is done only when the height has changed, because this callback fires on every
            // layout pass, including the ones the resize itself triggers.
            if (previousKeyboardHeight != keyboardHeight) {
                // The keyboard counts as hidden when more than 80% of the decor is visible. For
                // example, 1700/2000 = 0.85 hides the bar, while 1200/2000 = 0.6 does not.
                boolean hide = (double) displayHeight / height > 0.8;
                Log.e(TAG, "keyboardHeight:" + keyboardHeight);
                Log.e(TAG, "displayHeight:" + (metrics.heightPixels - contentViewHeight - headerHeight));
                // If the keyboard is taller than the space below the normal content, the root
                // shrinks to the screen height minus the offset minus the keyboard height;
                // otherwise it goes back to contentViewHeight. For example, with a 2000 px screen,
                // 1500 px content, zero offset and an 800 px keyboard, 800 > 500, so the height
                // becomes 1200.
                if (keyboardHeight > metrics.heightPixels - contentViewHeight - headerHeight) {
                    // On API 23 and later, the shrunken height gets an extra 22 dp.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        lp.height = metrics.heightPixels - headerHeight - keyboardHeight + UnitConvertUtils.dip2px(ClassWeekTaskActivity.this, 22);
                    } else {
                        lp.height = metrics.heightPixels - headerHeight - keyboardHeight;
                    }
                    Log.e(TAG, "lp.height:" + lp.height);
                } else {
                    lp.height = contentViewHeight;
                }
                // The comment bar closes together with the keyboard.
                if (hide) {
                    rlComment.setVisibility(View.GONE);
                }
                // requestLayout applies the changed height from the shared layout params.
                lyContent.requestLayout();
                lyContent.invalidate();
            }
            previousKeyboardHeight = keyboardHeight;
        }
    };

    @Override
    protected void onStop() {
        Log.e(TAG, "onStop");
        super.onStop();
        // Removing the listener here keeps it from running while the activity is stopped, and
        // pairs with the registration in onStart.
        decorView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
    }
}
