/*
 * Drives the teacher app's side navigation menu. It shows the cached teacher profile, highlights
 * the picked row, asks the hosting MainActivity to show the matching content fragment, and handles
 * logout. Tapping the avatar offers camera or gallery; the image is cropped by the system into a
 * cache file, put to an OSS bucket, and the resulting URL is sent to the server with a PUT and
 * saved in preferences. A static handler lets other code and the upload callback reach the static
 * teacher, role label and unread badge on the handler's thread. Each onResume refetches the
 * profile over Volley with the stored access token.
 */
package com.veldavio.familyforteacher.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldavio.common.helper.BitmapHelper;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.common.utils.UriUtil;
import com.veldavio.familyforteacher.FamilyApplication;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.Teacher;
import com.veldavio.familyforteacher.bean.TeacherClazz;
import com.veldavio.familyforteacher.constant.RequestCode;
import com.veldavio.familyforteacher.ui.me.AnnounceFragment;
import com.veldavio.familyforteacher.ui.me.MySchoolFragment;
import com.veldavio.familyforteacher.ui.me.SettingFragment;
import com.veldavio.familyforteacher.ui.question.QuestionMainFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row clicks, the avatar tap and the quit dialog's two buttons all pass this fragment as their
 * listener, so onClick handles ids from both the menu layout and the dialog layout. requestQueue
 * is not declared here and comes from BaseFragment.
 */
public class LeftSlidingMenuFragment extends BaseFragment {

    private static final String TAG = LeftSlidingMenuFragment.class.getSimpleName();


    private LinearLayout llMyHome;
    private LinearLayout llMySchool;
    private LinearLayout llSetting;
    private LinearLayout llExit;
    private LinearLayout llAnnounce;
    private LinearLayout llQuestion;
    private ImageView ivMyHome;
    private ImageView ivMySchool;
    private ImageView ivSetting;
    private ImageView ivAvatar;
    private ImageView ivQuestion;
    private ImageView ivAnnounce;
    private ImageView ivMyHomeRight;
    private ImageView ivMySchoolRight;
    private TextView tvMySchool;
    private ImageView ivSettingRight;
    private ImageView ivAnnounceRight;
    private ImageView ivQuestionRight;
    private TextView tvMyHome;
    private TextView tvSetting;
    /**
     * Shared by the instance methods and the static setTeacherRole. It is first read from the
     * teacherProfile preference in onCreateView and replaced only by a successful server fetch, so
     * it stays null when neither source has a profile.
     */
    private static Teacher teacher;
    private Dialog quitDialog;
    /**
     * Static so the static setTeacherRole can write to it. It points at the view inflated by the
     * most recent onCreateView.
     */
    private static TextView tvIdentity;
    private TextView tvNickName;
    private TextView tvPhone;
    /**
     * Static so the static handler can show or hide the unread-announcement badge.
     */
    private static TextView tvUnReadNum;
    private TextView tvAnnounce;
    private TextView tvQuestion;


    /**
     * Class picked elsewhere, reread from the classId preference when message 1 arrives; 0 when
     * the key is absent.
     */
    private static int class_id;
    /**
     * Public and static so other classes can post message codes 1, 2 and 4 to this menu; it is
     * replaced each time onCreate runs.
     */
    public static Handler handler;
    private static int unReadedNum;
    private String picturePath;
    private ProgressDialog progressDialog;
    /**
     * Object key and cache file name for the current avatar, regenerated on every context-menu
     * choice. Both the upload request and the URL built for message 4 use it, so they always name
     * the same object.
     */
    private static String pictureName;

    /**
     * Public URL of the last uploaded avatar. It is set when message 4 arrives and read by
     * updateTeacherProfile and its success listener.
     */
    private static String uploadImageUrls;
    private boolean isNeedUpload = false;
    /**
     * Reread in every onResume and sent as the accessToken header by both Volley requests; it is
     * an empty string when the preference is missing.
     */
    private String accessToken;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs handleMessage on the thread that built it, so callbacks from other threads, such as
        // the OSS completion callback, reach the views safely. Codes: 1 refreshes the role label,
        // 2 refreshes the unread badge, 4 finishes an avatar upload. Any other code is ignored.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        // The class id must be reloaded before setTeacherRole runs, because that
                        // method matches it against the teacher's class list.
                        class_id = PreferenceManager.getInstance().getInt("classId", 0);
                        setTeacherRole();
                        break;
                    case 2:
                        // The count is copied from FragmentDefaultMain's static field. For
                        // example, 3 shows the badge with text "3", while 0 or a negative value
                        // hides it and frees its space.
                        unReadedNum = FragmentDefaultMain.unReadAnnounceCount;
                        if (unReadedNum > 0) {
                            tvUnReadNum.setVisibility(View.VISIBLE);
                            tvUnReadNum.setText("" + unReadedNum);
                        } else {
                            tvUnReadNum.setVisibility(View.GONE);
                        }
                        break;
                    case 4:
                        // Avatar upload finished, save its public URL to the profile
                        uploadImageUrls = "http://avatar-bucket.img.example/" + pictureName;
                        updateTeacherProfile();
                        break;
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_left_fragment, null);

        // The cached profile is loaded before initViews and initData, so initData can fill the
        // header without waiting for the network.
        teacher = PreferenceManager.getInstance().get("teacherProfile", Teacher.class);

        initViews(view);
        initData();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        accessToken = PreferenceManager.getInstance().getString("accessToken", "");

        // Refetching on every resume picks up profile changes made while the menu was hidden. The
        // token is read first because queryTeacher captures it for the header.
        queryTeacher(accessToken);
    }

    private void queryTeacher(final String accessToken) {
        // GETs the profile. The server wraps replies as resultStatus, resultData and errorMessage,
        // and all three keys are required.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, "https://api.school.example:21410/v1/teacher/profile", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                Log.e(TAG, "Query teacher list result:" + jsonObj.toString());

                boolean resultStatus;
                String result;
                String errorMessage;
                try {
                    // If any of the three keys is missing, getBoolean or getString throws
                    // JSONException; a generic server-error toast is shown and nothing changes.
                    resultStatus = jsonObj.getBoolean("resultStatus");
                    result = jsonObj.getString("resultData");
                    errorMessage = jsonObj.getString("errorMessage");
                } catch (JSONException e) {
                    CommonUtils.showToast(getActivity(), "服务器异常");
                    return;
                }

                // A false status shows the server's own errorMessage text to the user.
                if (!resultStatus) {
                    CommonUtils.showToast(getActivity(), errorMessage);
                } else {
                    // An empty resultData keeps the previous teacher instead of clearing it.
                    if (StringUtils.isEmpty(result)) {
                        return;
                    }

                    // Only the shared field is replaced here. The header views keep what initData
                    // drew, while setTeacherRole and updateTeacherProfile use the new object the
                    // next time they run.
                    teacher = JsonUtils.json2obj(result, Teacher.class);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CommonUtils.showToast(getActivity(), "网络异常");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headMap = new HashMap<String, String>();
                // The server expects the token in a custom header named accessToken rather than a
                // standard Authorization header.
                headMap.put("accessToken", accessToken);
                return headMap;
            }
        };

        requestQueue.add(jsonRequest);
    }

    private void initViews(View v) {
        // One progress dialog covers both the OSS upload and the profile PUT. It is shown in
        // asyncPutObjectFromLocalFile and dismissed by whichever step ends the chain.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("正在提交");
        progressDialog.setCanceledOnTouchOutside(false);

        ivAvatar = (ImageView) v.findViewById(R.id.ivAvatar);
        ivAvatar.setOnClickListener(this);
        // Registering the avatar lets a long press open the upload menu. onClick also calls
        // showContextMenu, so a plain tap does the same.
        registerForContextMenu(ivAvatar);
        tvNickName = (TextView) v.findViewById(R.id.tvNickName);
        tvIdentity = (TextView) v.findViewById(R.id.tvIdentity);
        llMyHome = (LinearLayout) v.findViewById(R.id.llMyHome);
        llMySchool = (LinearLayout) v.findViewById(R.id.llMySchool);
        llSetting = (LinearLayout) v.findViewById(R.id.llSetting);
        llExit = (LinearLayout) v.findViewById(R.id.llExit);
        llAnnounce = (LinearLayout) v.findViewById(R.id.llAnnounce);
        llQuestion = (LinearLayout) v.findViewById(R.id.llQuestion);

        llExit.setOnClickListener(this);
        llSetting.setOnClickListener(this);
        llMySchool.setOnClickListener(this);
        llMyHome.setOnClickListener(this);
        llAnnounce.setOnClickListener(this);
        llQuestion.setOnClickListener(this);


        tvPhone = (TextView) v.findViewById(R.id.tvPhone);
        tvMyHome = (TextView) v.findViewById(R.id.tvMyHome);
        tvMySchool = (TextView) v.findViewById(R.id.tvMySchool);
        tvQuestion = (TextView) v.findViewById(R.id.tvQuestion);
        tvAnnounce = (TextView) v.findViewById(R.id.tvAnnounce);
        tvSetting = (TextView) v.findViewById(R.id.tvSetting);
        tvUnReadNum = (TextView) v.findViewById(R.id.tvUnReadNum);

        ivMyHome = (ImageView) v.findViewById(R.id.ivMyHome);
        ivMySchool = (ImageView) v.findViewById(R.id.ivMySchool);
        ivSetting = (ImageView) v.findViewById(R.id.ivSetting);
        ivQuestion = (ImageView) v.findViewById(R.id.ivQuestion);
        ivAnnounce = (ImageView) v.findViewById(R.id.ivAnnounce);
        ivMyHomeRight = (ImageView) v.findViewById(R.id.ivMyHomeRight);
        ivMySchoolRight = (ImageView) v.findViewById(R.id.ivMySchoolRight);
        ivSettingRight = (ImageView) v.findViewById(R.id.ivSettingRight);
        ivAnnounceRight = (ImageView) v.findViewById(R.id.ivAnnounceRight);
        ivQuestionRight = (ImageView) v.findViewById(R.id.ivQuestionRight);

        // Built once and reused: llExit shows it, llCancle dismisses it, and llSave dismisses it
        // and logs out.
        quitDialog = new Dialog(getActivity(), R.style.customDialog);
        quitDialog.setContentView(R.layout.dialog_delete);
        TextView tvTips = (TextView) quitDialog.findViewById(R.id.tvTips);
        tvTips.setText("您确定要退出程序吗？");
        LinearLayout llSave = (LinearLayout) quitDialog.findViewById(R.id.llSave);
        LinearLayout llCancle = (LinearLayout) quitDialog.findViewById(R.id.llCancle);
        llCancle.setOnClickListener(this);
        llSave.setOnClickListener(this);


    }

    /**
     * With a null teacher the avatar, name and phone views keep their layout defaults.
     */
    private void initData() {
        if (teacher != null) {
            ImageLoader.getInstance().displayImage(teacher.getAvatar(), ivAvatar);
            tvNickName.setText(teacher.getNickname() + "老师");
            tvPhone.setText("手机 " + teacher.getContact());
        }

    }

    /**
     * Walks the class list until the first entry whose id equals class_id, then stops. For
     * example, with class_id 12 and a class 12 whose role is HEADTEACHER, the head-teacher label
     * is shown; any other role gets the subject-teacher label. If no class matches, the label
     * keeps its previous text.
     */
    private static void setTeacherRole() {
        Log.e(TAG, "setTeacherRole()");
        if (teacher != null && teacher.getClassList() != null) {
            for (TeacherClazz clazz : teacher.getClassList()) {
                if (class_id == clazz.getClassId()) {
                    if (clazz.getRole().equals("HEADTEACHER")) {
                        tvIdentity.setText("班主任");
                    } else {
                        tvIdentity.setText("任课老师");
                    }
                    break;
                }
            }
        }
    }


    @Override
    public void onClick(View v) {
        // Stays null for the avatar, exit and dialog cases, so only the five navigation rows
        // trigger a content switch.
        Fragment newContent = null;
        switch (v.getId()) {
            case R.id.ivAvatar:
                ivAvatar.showContextMenu();
                break;
            // Each navigation case applies the same pattern: the chosen row gets its _select icon,
            // the others get plain icons, and the helpers receive the chosen row's views first.
            case R.id.llSetting:
                ivMyHome.setImageResource(R.drawable.icon_home);
                ivMySchool.setImageResource(R.drawable.icon_school);
                ivSetting.setImageResource(R.drawable.icon_setting_select);
                ivAnnounce.setImageResource(R.drawable.icon_massege);
                ivQuestion.setImageResource(R.drawable.icon_question);
                setImageViewVisibility(ivSettingRight, ivMyHomeRight, ivMySchoolRight, ivAnnounceRight, ivQuestionRight);
                setTextColor(tvSetting, tvMyHome, tvMySchool, tvAnnounce, tvQuestion);
                newContent = new SettingFragment();
                break;
            case R.id.llMyHome:
                setTextColor(tvMyHome, tvMySchool, tvSetting, tvAnnounce, tvQuestion);
                setImageViewVisibility(ivMyHomeRight, ivMySchoolRight, ivSettingRight, ivAnnounceRight, ivQuestionRight);
                ivMyHome.setImageResource(R.drawable.icon_home_select);
                ivMySchool.setImageResource(R.drawable.icon_school);
                ivSetting.setImageResource(R.drawable.icon_setting);
                ivAnnounce.setImageResource(R.drawable.icon_massege);
                ivQuestion.setImageResource(R.drawable.icon_question);
                newContent = new FragmentDefaultMain();
                break;
            case R.id.llMySchool:
                ivMyHome.setImageResource(R.drawable.icon_home);
                ivMySchool.setImageResource(R.drawable.icon_school_select);
                ivSetting.setImageResource(R.drawable.icon_setting);
                ivAnnounce.setImageResource(R.drawable.icon_massege);
                ivQuestion.setImageResource(R.drawable.icon_question);
                setImageViewVisibility(ivMySchoolRight, ivMyHomeRight, ivSettingRight, ivAnnounceRight, ivQuestionRight);
                setTextColor(tvMySchool, tvMyHome, tvSetting, tvAnnounce, tvQuestion);
                newContent = new MySchoolFragment();
                break;
            case R.id.llAnnounce:
                // Opening announcements hides the unread badge straight away, without waiting for
                // a new count through message 2.
                tvUnReadNum.setVisibility(View.GONE);
                ivMyHome.setImageResource(R.drawable.icon_home);
                ivMySchool.setImageResource(R.drawable.icon_school);
                ivSetting.setImageResource(R.drawable.icon_setting);
                ivAnnounce.setImageResource(R.drawable.icon_massege_select);
                ivQuestion.setImageResource(R.drawable.icon_question);
                setImageViewVisibility(ivAnnounceRight, ivSettingRight, ivMyHomeRight, ivMySchoolRight, ivQuestionRight);
                setTextColor(tvAnnounce, tvSetting, tvMyHome, tvMySchool, tvQuestion);
                newContent = new AnnounceFragment();
                break;
            case R.id.llQuestion:
                ivMyHome.setImageResource(R.drawable.icon_home);
                ivMySchool.setImageResource(R.drawable.icon_school);
                ivSetting.setImageResource(R.drawable.icon_setting);
                ivAnnounce.setImageResource(R.drawable.icon_massege);
                ivQuestion.setImageResource(R.drawable.icon_question_select);
                setImageViewVisibility(ivQuestionRight, ivSettingRight, ivMyHomeRight, ivMySchoolRight, ivAnnounceRight);
                setTextColor(tvQuestion, tvSetting, tvMyHome, tvMySchool, tvAnnounce);
                newContent = new QuestionMainFragment();
                break;
            case R.id.llExit:
                quitDialog.show();
                break;
            case R.id.llCancle:
                quitDialog.dismiss();
                break;
            case R.id.llSave:
                quitDialog.dismiss();
                // logout(false, ...) runs asynchronously and its callbacks do nothing, so teardown
                // below continues without waiting for the chat session to close.
                EMClient.getInstance().logout(false, new EMCallBack() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(int i, String s) {

                    }

                    @Override
                    public void onProgress(int i, String s) {

                    }
                });
                // Finishes this activity and every tracked activity, clears the five stored
                // session keys, and then starts LoginActivity as the only screen.
                getActivity().finish();
                ActivityController.finishAll();
                PreferenceManager.getInstance().remove("accessToken");
                PreferenceManager.getInstance().remove("teacherProfile");
                PreferenceManager.getInstance().remove("unverifiedNum");
                PreferenceManager.getInstance().remove("classId");
                PreferenceManager.getInstance().remove("waitOrgMember");
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
                break;
        }

        // Navigation cases create a new fragment instance on every tap and hand it to
        // switchFragment.
        if (newContent != null)
            switchFragment(newContent);
    }


    /**
     * Returns quietly when the fragment is detached or hosted by an activity other than
     * MainActivity, so the content only changes inside MainActivity.
     */
    private void switchFragment(Fragment fragment) {
        if (getActivity() == null) {
            return;
        }

        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.switchContent(fragment);
        }
    }

    /**
     * The first argument becomes the highlighted deep-blue row and the other four are reset to the
     * normal menu color. Callers must pass all five labels so no stale highlight is left.
     */
    private void setTextColor(TextView tvCheck, TextView tvUnCheckOne, TextView tvUnCheckTwo, TextView tvUnCheckThree, TextView tvUnCheckFour) {
        tvCheck.setTextColor(getResources().getColor(R.color.deepblue));
        tvUnCheckOne.setTextColor(getResources().getColor(R.color.leftTextColor));
        tvUnCheckTwo.setTextColor(getResources().getColor(R.color.leftTextColor));
        tvUnCheckThree.setTextColor(getResources().getColor(R.color.leftTextColor));
        tvUnCheckFour.setTextColor(getResources().getColor(R.color.leftTextColor));
    }


    /**
     * Shows the arrow of the chosen row and hides the other four with INVISIBLE rather than GONE,
     * so they keep their space and the rows do not shift.
     */
    private void setImageViewVisibility(ImageView ivCheck, ImageView ivUnCheckOne, ImageView ivUnCheckTwo, ImageView ivUnCheckThree, ImageView ivUnCheckFour) {
        ivCheck.setVisibility(View.VISIBLE);
        ivUnCheckOne.setVisibility(View.INVISIBLE);
        ivUnCheckTwo.setVisibility(View.INVISIBLE);
        ivUnCheckThree.setVisibility(View.INVISIBLE);
        ivUnCheckFour.setVisibility(View.INVISIBLE);
    }

    /**
     * Item ids 1 (camera) and 2 (gallery) are the values onContextItemSelected switches on.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("上传图片");
        menu.add(0, 1, 1, "拍照上传");
        menu.add(0, 2, 2, "本地上传");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // A fresh random name is made before either branch, so every capture or pick gets its own
        // cache file and object key. A UUID's 36 characters minus 4 hyphens give 32 hex
        // characters, plus ".jpg", for a 36-character name.
        pictureName = UUID.randomUUID().toString().replace("-", "") + ".jpg";
        picturePath = FamilyApplication.CACHE_DIR + File.separator + pictureName;
        switch (item.getItemId()) {
            case 1:
                PackageManager pm = getActivity().getPackageManager();
                // The permission is checked through PackageManager. When it is not granted, a
                // toast is shown and the camera is never launched.
                boolean permission = (pm.checkPermission("android.permission.CAMERA", getActivity().getPackageName()) == PackageManager.PERMISSION_GRANTED);
                if (!permission) {
                    CommonUtils.showToast(getActivity(), "没有拍照权限,请先在系统应用消息打开拍照权限再使用");
                    return super.onContextItemSelected(item);
                }
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes the full-size photo straight into picturePath, which
                // PHOTO_UPLOAD then hands to the crop step.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(picturePath)));
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

                startActivityForResult(intent, RequestCode.PHOTO_UPLOAD);

                break;
            case 2:
                Intent gallery = new Intent();
                gallery.setType("image/*");
                gallery.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(gallery, RequestCode.LOCAL_UPLOAD);
                break;
        }
        // Both branches return the superclass result after launching the activity.
        return super.onContextItemSelected(item);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Three steps chain here: PHOTO_UPLOAD or LOCAL_UPLOAD starts a crop, and IMAGE_CUT
        // uploads the crop. Cancelled results (anything other than RESULT_OK) end the chain
        // silently.
        switch (requestCode) {
            case RequestCode.PHOTO_UPLOAD:
                if (resultCode == Activity.RESULT_OK) {

                    Intent intent = new Intent("com.android.camera.action.CROP");
                    File file = new File(picturePath);
                    // The camera can report success without writing the file. In that case the
                    // chain stops with a toast and no crop is attempted.
                    if (!file.exists()) {
                        CommonUtils.showToast(getActivity(), "图片不存在");
                        return;
                    }

                    Uri uri = Uri.fromFile(file);

                    intent.setDataAndType(uri, "image/*");
                    setIntentParams(intent);
                    startActivityForResult(intent, RequestCode.IMAGE_CUT);

                }
                break;
            case RequestCode.LOCAL_UPLOAD:
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    // The picker's Uri is turned into an absolute file path. A path that
                    // BitmapHelper does not accept as an image stops the chain with an error
                    // dialog.
                    String imagePath = UriUtil.getImageAbsolutePath(getActivity(), uri);
                    if (!BitmapHelper.isImage(imagePath)) {
                        showError();
                        Log.e(TAG, "The selected file is not a valid image.");
                        return;
                    }

                    // The crop reads the gallery file but, through setIntentParams, writes its
                    // result to picturePath. From here on both sources use the same file.
                    Intent intent = new Intent("com.android.camera.action.CROP");
                    File file = new File(imagePath);
                    Uri fileUri = Uri.fromFile(file);

                    intent.setDataAndType(fileUri, "image/*");
                    setIntentParams(intent);
                    startActivityForResult(intent, RequestCode.IMAGE_CUT);
                }
                break;
            case RequestCode.IMAGE_CUT:
                if (Activity.RESULT_OK == resultCode) {
                    Log.e(TAG, "response...");
                    // Reads back the cropped file at picturePath. Opening the stream throws
                    // FileNotFoundException when the crop wrote nothing, which skips the upload
                    // and only logs.
                    Uri photoUri = Uri.fromFile(new File(picturePath));
                    ContentResolver cr = getActivity().getContentResolver();
                    try {
                        BitmapFactory.decodeStream(cr.openInputStream(photoUri));
                        isNeedUpload = true;
                        asyncPutObjectFromLocalFile();

                    } catch (FileNotFoundException e) {
                        Log.e(TAG, "Can not find file:" + picturePath, e);
                    }

                }
                break;
        }
    }


    /**
     * Sets up the system crop intent for a square crop (aspect 2:2, so 1:1) scaled to 150 by 150
     * pixels and saved as JPEG into picturePath, the file IMAGE_CUT later reads.
     */
    private void setIntentParams(Intent intent) {
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 2);
        intent.putExtra("aspectY", 2);
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", true);

        File picFile = new File(picturePath);
        Uri photoUri = Uri.fromFile(picFile);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
    }

    /**
     * Modal notice with a single confirm button whose handler does nothing beyond the default
     * dismiss.
     */
    private void showError() {
        Dialog alertDialog = new AlertDialog.Builder(getActivity()).
                setTitle("提示").
                setMessage("您选择的不是有效的图片").
                setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).
                create();
        alertDialog.show();
    }

    /**
     * Puts the cached file into the avatar-bucket bucket under the key pictureName, so picturePath
     * must already hold the cropped image. Progress is only logged.
     */
    public void asyncPutObjectFromLocalFile() {
        progressDialog.show();
        PutObjectRequest put = new PutObjectRequest("avatar-bucket",
                pictureName, picturePath);
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                Log.d("PutObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
            }
        });
        OSSAsyncTask<PutObjectResult> task = FamilyApplication.oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                // The OSS callback may run off the main thread, so the URL build and profile PUT
                // are handed to the handler as message 4.
                handler.sendEmptyMessage(4);
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                // 请求异常
                progressDialog.dismiss();

                // On failure the progress dialog is closed and a thread-safe toast is used. No
                // retry happens; the user has to pick again.
                CommonUtils.showToastInThread(getActivity(), "上传图片失败");
            }
        });
    }


    /**
     * 更新老师信息
     */
    private void updateTeacherProfile() {
        // The request body is a single field, {"avatar": <uploaded URL>}, built from the map as a
        // JSONObject.
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("avatar", uploadImageUrls);

        JSONObject jsonObj = new JSONObject(paramsMap);
        Log.e(TAG, "request params:" + jsonObj.toString());

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.PUT, "https://api.school.example:21410/v1/teacher/avatar",
                jsonObj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // Reached only after a successful upload, so this dismiss, or the one in the error
                // listener, ends the progress dialog opened for the upload.
                progressDialog.dismiss();

                Log.d(TAG, "Modify user info:" + jsonObject.toString());
                boolean resultStatus;
                String errorMessage;
                try {
                    resultStatus = jsonObject.getBoolean("resultStatus");
                    // resultData is read only so that a reply without it fails the same way as
                    // other malformed replies.
                    jsonObject.getString("resultData");
                    errorMessage = jsonObject.getString("errorMessage");
                } catch (JSONException e) {
                    Log.e(TAG, "Modify user info failed.", e);
                    CommonUtils.showToast(getActivity(), "服务器异常");
                    return;
                }

                if (!resultStatus) {
                    CommonUtils.showToast(getActivity(), errorMessage);
                } else {
                    // On success the in-memory profile, the cached teacherProfile preference and
                    // the header image are all updated to the new URL, so the next onCreateView
                    // shows it without a fetch.
                    teacher.setAvatar(uploadImageUrls);
                    PreferenceManager.getInstance().put("teacherProfile", teacher);

                    ImageLoader.getInstance().displayImage(uploadImageUrls, ivAvatar);
                    CommonUtils.showToast(getActivity(), "修改头像成功");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progressDialog.dismiss();

                Log.e(TAG, "Modify user info failed.", volleyError);
                CommonUtils.showToast(getActivity(), "网络异常");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headMap = new HashMap<String, String>();
                headMap.put("accessToken", accessToken);
                return headMap;
            }
        };

        // Uses the same inherited queue and token header as queryTeacher.
        requestQueue.add(jsonRequest);

    }

}
