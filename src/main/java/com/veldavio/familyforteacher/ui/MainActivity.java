/*
 * Runs the teacher app's main screen: a sliding left menu beside a content frame whose fragments
 * are swapped by hiding and showing them. On creation it needs a stored teacher profile and access
 * token, and it finishes at once if either is missing. Otherwise it builds an update dialog and a
 * market-chooser dialog, posts a version check, and fetches the school's teacher list into the
 * local database. The version reply fills the market list shared by the grid adapter and the click
 * handler, and it sets isForceUpdate, which the button and back-key handlers read. The update
 * prompt shows at most once a day unless the update is forced.
 */
package com.veldavio.familyforteacher.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.familyforteacher.FamilyApplication;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.AppInfo;
import com.veldavio.familyforteacher.bean.ClubPrincipal;
import com.veldavio.familyforteacher.bean.Teacher;
import com.veldavio.familyforteacher.bean.VersionInfo;
import com.veldavio.familyforteacher.utils.GetAppInfo;
import com.veldavio.familyforteacher.widgets.SlidingFragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passing this to setOnClickListener means the base class already acts as the click listener, so
 * onClick below handles both update-dialog buttons.
 */
public class MainActivity extends SlidingFragmentActivity {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * The fragment now shown in content_frame; it is saved under "mContent" so a recreated
     * activity restores it instead of the default.
     */
    private Fragment mContent;
    private boolean hasWait = false;
    /**
     * Time of the last back press, where 0 means none yet; two presses less than 2000 ms apart
     * close the app.
     */
    private long lastExitTime = 0;
    private Teacher teacher;
    public static SlidingMenu leftRightSlidingMenu;
    private NumberProgressBar bnp;
    private FragmentTransaction transaction;

    private Dialog updateDialog;
    private TextView tvUpdateLog,tvUpdate;
    private ScrollView svUpdateLog;
    private LinearLayout llUnUplate,llUplate;

    private ProgressDialog progressDialog;
    private VersionInfo versionInfo;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, the shortest gap between two prompts for an update that
     * is not forced.
     */
    private static long SHOW_UPDATE_INTERVAL = 24 * 60 * 60 * 1000;
    private boolean isShowUpdate = true;
    /**
     * Set from each version reply, and read later by the cancel button and the dialog's back-key
     * listener.
     */
    private boolean isForceUpdate = false;


    /**
     * Starts empty so the adapter has a list to bind; processNewVersion replaces it, but hands it
     * to the adapter only when it is non-empty.
     */
    private List<AppInfo> listAppInfo = new ArrayList<>();
    private CommonAdapter<AppInfo> adapterAppInfo;
    private String[] marketStrList;
    private Dialog marketDialog;
    private GridView gvMarket;
    /**
     * Sent as the "accessToken" header on both requests; onCreate finishes before any request if
     * it is empty.
     */
    private String accessToken;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        initLeftRightSlidingMenu(savedInstanceState);
        setContentView(R.layout.activity_main);

        teacher = PreferenceManager.getInstance().get("teacherProfile",Teacher.class);
        accessToken = PreferenceManager.getInstance().getString("accessToken","");
        // The else branch matters: finish() does not return, and queryClubTeacher would
        // dereference a null teacher.
        if(teacher == null || StringUtils.isEmpty(accessToken)){
            CommonUtils.showToast(MainActivity.this, "请重新登录");
            finish();
        }else{
            setStatusBarTintColor(R.color.status_bar_white_color);

            // Order matters: initViews creates gvMarket, which initAdapter needs, and the version
            // reply uses adapterAppInfo, so both must exist before that reply is handled.
            initViews();
            checkNewVersion();
            queryClubTeacher();
            initAdapter();
        }
    }

    private void initViews(){
        // The update dialog is built once and reused; processNewVersion only changes its text,
        // cancel button and cancelability before showing it.
        updateDialog = new Dialog(MainActivity.this, R.style.customDialog);
        updateDialog.setContentView(R.layout.dialog_update_version);
        updateDialog.setCanceledOnTouchOutside(false);

        Window window = updateDialog.getWindow();
        window.setGravity(Gravity.CENTER);
        //对话框进入和退出的动画
        window.setWindowAnimations(R.style.dialog_style);
        // Gives back-key handling to keyListener, which stores the prompt time only for an update
        // that is not forced.
        updateDialog.setOnKeyListener(keyListener);

        tvUpdateLog = (TextView)updateDialog.findViewById(R.id.tvUpdateLog);

        svUpdateLog= (ScrollView) updateDialog.findViewById(R.id.svUpdateLog);
        llUnUplate = (LinearLayout)updateDialog.findViewById(R.id.llCancle);
        tvUpdate = (TextView)updateDialog.findViewById(R.id.tvUpdate);
        llUplate = (LinearLayout)updateDialog.findViewById(R.id.llSave);

        llUnUplate.setOnClickListener(this);
        llUplate.setOnClickListener(this);

        // Chooser for installed market apps; it is shown only from the update button and only when
        // the market list is non-empty.
        marketDialog = new Dialog(MainActivity.this, R.style.customDialog);
        marketDialog.setContentView(R.layout.dialog_update_market);
        marketDialog.setCanceledOnTouchOutside(false);
        gvMarket = (GridView)marketDialog.findViewById(R.id.gvAppMarket);
    }

    private void initAdapter(){
        // Each grid tile shows one AppInfo's icon and name from listAppInfo.
        adapterAppInfo = new CommonAdapter<AppInfo>(MainActivity.this,listAppInfo,R.layout.gridview_item_app_market) {
            @Override
            public void convert(ViewHolder holder, AppInfo appInfo) {
                holder.getView(R.id.ivAppIcon).setBackground(appInfo.getAppIcon());
                holder.setText(R.id.tvMarkName,appInfo.getAppName());
            }
        };

        gvMarket.setAdapter(adapterAppInfo);

        gvMarket.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every tile opens the same market details URI, and setPackage limits the intent
                // to the chosen market app. For example, tapping position 1 targets
                // listAppInfo.get(1)'s package.
                Uri uri = Uri.parse("market://details?id=com.veldavio.familyforteacher");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setPackage(listAppInfo.get(position).getPackageName());
                startActivity(intent);
                marketDialog.dismiss();
            }
        });
    }

    private void initLeftRightSlidingMenu(Bundle savedInstanceState) {
        // After recreation the fragment manager returns the saved content fragment; on a first
        // start, or if none was saved, the default main fragment is used.
        if (savedInstanceState != null) {
            mContent = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
        }
        if (mContent == null) {
            mContent = new FragmentDefaultMain();
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The content and menu fragments are committed here, before setContentView in onCreate, so
        // they are set up even when onCreate then finishes for a missing login.
        ft.replace(R.id.content_frame, mContent).commit();

        // 设置slidingmenu的layout
        setBehindContentView(R.layout.main_left_layout);
        FragmentTransaction leftTransaction = getSupportFragmentManager().beginTransaction();
        Fragment leftFrag = new LeftSlidingMenuFragment();
        leftTransaction.replace(R.id.main_left_fragment, leftFrag);
        leftTransaction.commit();

        // customize the SlidingMenu
        leftRightSlidingMenu = getSlidingMenu();
        leftRightSlidingMenu.setSlidingEnabled(true);
        // Only a left menu; TOUCHMODE_MARGIN opens it by dragging from the screen edge, and a
        // behind scroll scale of 0.333 moves the menu at a third of the content's speed.
        leftRightSlidingMenu.setMode(SlidingMenu.LEFT);
        // 设置slidingmenu菜单宽度
        leftRightSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        // 设置渐入渐出效果的值
        leftRightSlidingMenu.setFadeDegree(0.35f);
        leftRightSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        leftRightSlidingMenu.setShadowDrawable(R.drawable.shadow);
        leftRightSlidingMenu.setFadeEnabled(true);
        leftRightSlidingMenu.setBehindScrollScale(0.333f);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // putFragment stores a reference to mContent, which has already been added through replace
        // or add.
        getSupportFragmentManager().putFragment(outState, "mContent", mContent);
    }

    /**
     * Hides the current fragment instead of replacing it, so each fragment keeps its instance and
     * state. A fragment that was already added is only shown again, and switching to the current
     * one does nothing.
     */
    public void switchContent(Fragment fragment) {
        if (mContent != fragment) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if(!fragment.isAdded()) { // 先判断是否被add过
                transaction.hide(mContent).add(R.id.content_frame, fragment).commit(); // 隐藏当前的fragment，add下一个到Activity中
            } else {
                transaction.hide(mContent).show(fragment).commit(); // 隐藏当前的fragment，显示下一个
            }
            // Closes the sliding menu after 300 ms, giving the fragment transaction time to start
            // before the content slides back.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    getSlidingMenu().showContent();
                }
            }, 300);
            // Updated so the next switch hides this fragment.
            mContent = fragment;
        }
    }

    private void queryClubTeacher(){
        // Builds a GET URL with schoolId as the only query parameter, taken from the stored
        // teacher profile.
        String requestUrl =  new StringBuffer()
                .append("https://api.example:21410/v1/teacher/list").append("?")
                .append("schoolId").append("=")
                .append(teacher.getSchoolId())
                .toString();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                requestUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {

                        Log.e(TAG,"Query queryContacts result:" + jsonObj.toString());
                        try{

                            // getBoolean and getString throw JSONException when a key is missing,
                            // and the catch below then shows a server-error toast.
                            boolean resultStatus = jsonObj.getBoolean("resultStatus");
                            String result = jsonObj.getString("resultData");
                            String errorMessage = jsonObj.getString("errorMessage");

                            if(!resultStatus){
                                CommonUtils.showToast(MainActivity.this, errorMessage);
                            }else{
                                if(!StringUtils.isEmpty(result)){
                                    List<ClubPrincipal> clubTeacherList = JsonUtils.json2list(result,ClubPrincipal.class);
                                    if(!CollectionUtils.isEmpty(clubTeacherList)){
                                        // Stored rows are replaced only when the reply holds a
                                        // non-empty list, so an empty or missing list keeps the
                                        // old rows.
                                        FamilyApplication.liteOrm.deleteAll(ClubPrincipal.class);

                                        if(null != teacher){
                                            // Entries whose account id equals the logged-in
                                            // teacher's are removed before saving, so the
                                            // teacher's own entry is not stored with the others.
                                            for(int i = 0 ; i<clubTeacherList.size();i++){
                                                if(clubTeacherList.get(i).getAccountId()==teacher.getAccountId()){
                                                    clubTeacherList.remove(i);
                                                }
                                            }
                                        }
                                        FamilyApplication.liteOrm.save(clubTeacherList);
                                    }
                                }

                            }
                        } catch (JSONException e) {
                            Log.e(TAG,"Query student behavior falied.",e);
                            CommonUtils.showToast(MainActivity.this,"服务器异常");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {

                        CommonUtils.showToast(MainActivity.this,"网络异常");
                    }
                }
        ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // A new header map on each call carries only the access token.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };

        requestQueue.add(request);
    }

    private void checkNewVersion(){
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        String versionCode = "";
        try{
            // The app's versionName is sent under the key "versionCode"; if the lookup fails, an
            // empty string is sent.
            versionCode = getPackageManager().getPackageInfo(getPackageName(),0).versionName;
        }catch(PackageManager.NameNotFoundException e){
            Log.e(TAG,"Get versionName or versionCode failed.",e);
        }

        paramsMap.put("versionCode", versionCode );
        paramsMap.put("packageName", getPackageName());
        JSONObject jsonObject = new JSONObject(paramsMap);

        Log.e(TAG,"request params:" + jsonObject.toString());

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                "https://api.example:21410/v1/common/versions/update",jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {

                        Log.e(TAG, "Check new result:" + jsonObj.toString());

                        String result,errorMesasge;
                        boolean isSuccess ;

                        try{
                            isSuccess = jsonObj.getBoolean("resultStatus");
                            errorMesasge = jsonObj.getString("errorMessage");
                            result = jsonObj.getString("resultData");
                        }catch(JSONException e){
                            // A malformed reply is only logged, so no update dialog appears.
                            Log.e("TAG", "Parse response failed.", e);
                            return;
                        }

                        if(!isSuccess){
                            CommonUtils.showToast(MainActivity.this,errorMesasge);
                        }else{
                            // A resultData that does not map to VersionInfo gives null here, and
                            // processing stops.
                            versionInfo = JsonUtils.json2obj(result,VersionInfo.class);
                            if(versionInfo!=null){
                              processNewVersion(versionInfo);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        Log.e(TAG, "Query class info failed.", e);
                    }
                }
        ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };
        requestQueue.add(request);
    }

    private void processNewVersion(final VersionInfo versionInfo){
        // The market field is a ';'-separated list. For example, "a;b" becomes ["a", "b"]. If it
        // is empty, marketStrList keeps its earlier value, which is null on the first check.
        if(!StringUtils.isEmpty(versionInfo.getMarket())){
            marketStrList = versionInfo.getMarket().split(";");
        }

        // Replaces the shared list. An empty result leaves the adapter with its old data, while
        // onClick checks this field and opens the web page instead.
        listAppInfo = GetAppInfo.getAppInfoList(this,marketStrList);

        if(!CollectionUtils.isEmpty(listAppInfo)){
            adapterAppInfo.setData(listAppInfo);
            adapterAppInfo.notifyDataSetChanged();
        }

        //判断是否 提醒更新
        long lastUpdateTime = PreferenceManager.getInstance().getLong("last_check_version_time",0);
        long curTime = DateTime.now().getMillis();
        // Shows the prompt if it was never dismissed or if more than a day has passed. For
        // example, a dismissal at 10:00 yesterday with now at 09:00 gives 23 h, which is below 24
        // h, so no prompt unless forced.
        isShowUpdate = ((lastUpdateTime == 0) || ((curTime - lastUpdateTime) > SHOW_UPDATE_INTERVAL)) ? true : false;

        isForceUpdate = versionInfo.isForceUpdate();
        // A forced update ignores the daily limit.
        if(isForceUpdate || isShowUpdate){

            if(!StringUtils.isEmpty(versionInfo.getUpdateLog())){
                // The server sends literal backslash-n pairs, and this turns them into real line
                // breaks.
                tvUpdateLog.setText(versionInfo.getUpdateLog().replace("\\n", "\n"));
            }

            // For a forced update the cancel button is hidden and the dialog cannot be cancelled,
            // so the user's only action is to update.
            if(isForceUpdate){
                llUnUplate.setVisibility(View.GONE);
                updateDialog.setCancelable(false);
                updateDialog.setCanceledOnTouchOutside(false);
            }else{
                llUnUplate.setVisibility(View.VISIBLE);
                updateDialog.setCancelable(true);
                updateDialog.setCanceledOnTouchOutside(false);
            }
            updateDialog.show();
        }
    }

    @Override
    public void onBackPressed() {
        // Example: presses at 0 ms and 1500 ms close the app. Presses at 0 ms and 2500 ms count
        // the second as a new first press and show the toast again.
        long currentTime = System.currentTimeMillis();
        if(lastExitTime == 0){
            lastExitTime = currentTime;
            CommonUtils.showToast(MainActivity.this,"再按一次退出掌上班级");
        }else{
            if(currentTime - lastExitTime > 2000){
                lastExitTime = currentTime;
                CommonUtils.showToast(MainActivity.this,"再按一次退出掌上班级");
            }else {
                finish();
                // Closes every activity that ActivityController tracks, not just this one.
                ActivityController.finishAll();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Cancelling stores the current time, which turns off non-forced prompts for the next
            // 24 hours.
            case R.id.llCancle:
                updateDialog.dismiss();
                //更新配置项
                PreferenceManager.getInstance().putLong("last_check_version_time", DateTime.now().getMillis());
                break;
            // When no market app was found, the download web page opens in a browser; otherwise
            // the market chooser dialog shows. The update dialog is not dismissed here.
            case R.id.llSave:

                if(isForceUpdate){
                    if (CollectionUtils.isEmpty(listAppInfo)) {
                        Uri uri = Uri.parse("http://a.app.qq.com/o/simple.jsp?pkgname=com.veldavio.familyforteacher");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } else {
                        marketDialog.show();
                    }
                }else{
                    if (CollectionUtils.isEmpty(listAppInfo)) {
                        Uri uri = Uri.parse("http://a.app.qq.com/o/simple.jsp?pkgname=com.veldavio.familyforteacher");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } else {
                        marketDialog.show();
                    }
                }
                break;
        }
    }

    /**
     * The back key is handled once per press on ACTION_DOWN. For a non-forced update it stores the
     * prompt time and dismisses the dialog, like the cancel button. Returning false leaves the
     * event unconsumed, and a forced dialog is non-cancelable, so back does nothing there.
     */
    private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK
                    && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (!isForceUpdate) {
                    //更新配置项
                    PreferenceManager.getInstance().putLong("last_check_version_time", DateTime.now().getMillis());
                    updateDialog.dismiss();
                }
            }
            return false;
        }
    };

    public static final String downloadPath = "/com.veldavio.family.pad/apk";
    private static final int DOWNLOAD_SUCCESS = 0;
    private static final int DOWNLOAD_FAIL = -1;

}
