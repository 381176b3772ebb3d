/*
 * Builds the settings screen. It wires each row to onClick, applies the stored push-notification
 * choice, shows the installed version name and works out the cache size shortly after the view
 * appears. A version check posts the current version and package name. A non-null VersionInfo in
 * the reply goes to processNewVersion, which fills the app-store grid and sets up the update
 * dialog. Its update button then opens either the download URL or the store grid, whose items send
 * a market intent to the chosen store. versionInfo, listAppInfo and isForceUpdate are written by
 * the response path and read later by the click handler.
 */
package com.veldavio.familyforteacher.ui.me;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.FileUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.familyforteacher.FamilyApplication;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.AppInfo;
import com.veldavio.familyforteacher.bean.VersionInfo;
import com.veldavio.familyforteacher.ui.BaseFragment;
import com.veldavio.familyforteacher.ui.MainActivity;
import com.veldavio.familyforteacher.utils.GetAppInfo;
import com.umeng.message.PushAgent;
import com.zcw.togglebutton.ToggleButton;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment registers itself as the click listener for every row and both update-dialog
 * buttons, and onClick tells them apart by view id.
 */
public class SettingFragment extends BaseFragment {
    private final static String TAG = SettingFragment.class.getSimpleName();
    private boolean hasReviewed = false;

    private View lyBack;//返回
    private View lyModify;//修改密码

    private View lyClearCache;
    private TextView tvSDSize;

    private View lyCheckNewVersion;
    private View lyMsgNotifition;
    private View lyFeedback;
    private View lyAbout;

    /**
     * Created once in initViews and reused by every version check; processNewVersion only changes
     * its text, button visibility and cancel behaviour before showing it.
     */
    private Dialog updateDialog;//版本更新
    private TextView tvUpdateLog;//更新日志
    private TextView tvUpdate;//去更新
    private TextView tvVersionName;
    private ScrollView svUpdateLog;
    private LinearLayout llUnUplate;
    private LinearLayout llUplate;
    private ToggleButton toggleNotifiction;
    private PushAgent mPushAgent;
    /**
     * Set from the last successful check, and null when the server reports no newer version; the
     * update button reads its download URL.
     */
    private VersionInfo versionInfo;//版本信息

    /**
     * Copied from the last VersionInfo; when true, processNewVersion hides the cancel button and
     * blocks back-key cancel.
     */
    private boolean isForceUpdate = false;//是否强制更新

    private ProgressDialog progressDialog;

    /**
     * Read once when the view is created, defaulting to an empty string, and sent as a header on
     * the version request.
     */
    private String accessToken;

    //应用商店对话框
    private Dialog marketDialog;
    private GridView gvMarket;
    /**
     * Starts empty and is replaced by processNewVersion; the grid click handler indexes this
     * field, so it must stay in step with the adapter's data.
     */
    private List<AppInfo> listAppInfo = new ArrayList<AppInfo>();
    private CommonAdapter<AppInfo> adapterAppInfo;
    /**
     * Stays null until a check returns a non-empty market string, and is not reset on later
     * checks, so an empty market value reuses the previous split.
     */
    private String[] marketStrList = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_settings, null);
        // One progress dialog is reused for every version check.
        progressDialog = new ProgressDialog(getActivity());
        accessToken = PreferenceManager.getInstance().getString("accessToken", "");

        // initViews must run before initAdapter and before the toggle listener, because it assigns
        // gvMarket and toggleNotifiction.
        initViews(view);

        initAdapter();

        // Switching off asks for confirmation before anything is applied; switching on is applied
        // and saved at once.
        toggleNotifiction.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(final boolean on) {
                if (!on) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("关闭消息通知将无法接收学校公告信息,确定关闭?");
                    builder.setTitle("提示");
                    builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Here on is false, so push is disabled and the false flag is saved
                            // for the next time the view is created.
                            toggleNotifiction(on);
                        }
                    });

                    builder.setNegativeButton("不关闭", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Declining only flips the switch back on screen; neither the push
                            // agent nor the saved flag is touched.
                            toggleNotifiction.setToggleOn();
                        }
                    });
                    builder.setCancelable(false);// 开关已显示为关，须选“关闭”或“不关闭”

                    builder.show();
                } else {
                    toggleNotifiction(on);
                }
            }
        });

        //延迟200毫秒计算缓存大小
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The Handler is tied to the main thread's looper, so the folder walk in calcCache
                // also runs on the main thread, 200 ms after creation.
                calcCache();
            }
        }, 200);

        //获取版本号
        try {
            String versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            tvVersionName.setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the label keeps whatever text the layout gives it.
            Log.e(TAG, "Get versionName or versionCode failed.", e);
        }

        //友盟推送
        boolean isReceiveNotifition = PreferenceManager.getInstance().getBoolean("notifition_flag", true);
        // The saved flag, true when never stored, is applied to both the switch and the push agent
        // each time the view is built, so the two start out in agreement.
        mPushAgent = PushAgent.getInstance(getActivity());
        if (isReceiveNotifition) {
            mPushAgent.enable();
            toggleNotifiction.setToggleOn();
            mPushAgent.setNoDisturbMode(0, 0, 0, 0);
        } else {
            toggleNotifiction.setToggleOff();
            mPushAgent.disable();
            mPushAgent.setNoDisturbMode(23, 0, 12, 0);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The key listener and focus are set up again on every resume, so the back-key handling
        // still works after returning from another activity.
        getFocus();
    }

    private void initViews(View view) {
        lyClearCache = view.findViewById(R.id.lyClearCache);
        lyCheckNewVersion = view.findViewById(R.id.lyCheckNewVersion);
        lyMsgNotifition = view.findViewById(R.id.lyMsgNotifition);
        lyFeedback = view.findViewById(R.id.lyFeedback);
        lyAbout = view.findViewById(R.id.lyAbout);

        // These views are looked up inside their own rows rather than the whole layout.
        tvSDSize = (TextView) lyClearCache.findViewById(R.id.tvSDSize);
        tvVersionName = (TextView) lyCheckNewVersion.findViewById(R.id.tvVersionName);
        toggleNotifiction = (ToggleButton) lyMsgNotifition.findViewById(R.id.toggleNotifiction);

        //返回
        lyBack = view.findViewById(R.id.lyBack);
        lyBack.setOnClickListener(this);

        //修改密码
        lyModify = view.findViewById(R.id.lyModifyPassword);
        lyModify.setOnClickListener(this);

        //版本更新对话框
        updateDialog = new Dialog(getActivity(), R.style.customDialog);
        updateDialog.setContentView(R.layout.dialog_update_version);
        // Outside touches never close the dialog; whether the back key can is decided per check in
        // processNewVersion.
        updateDialog.setCanceledOnTouchOutside(false);
        Window window = updateDialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.dialog_style);
        tvUpdateLog = (TextView) updateDialog.findViewById(R.id.tvUpdateLog);
        svUpdateLog = (ScrollView) updateDialog.findViewById(R.id.svUpdateLog);
        llUnUplate = (LinearLayout) updateDialog.findViewById(R.id.llCancle);
        tvUpdate = (TextView) updateDialog.findViewById(R.id.tvUpdate);
        llUplate = (LinearLayout) updateDialog.findViewById(R.id.llSave);
        // Both buttons are handled in onClick, under the ids llCancle and llSave.
        llUnUplate.setOnClickListener(this);
        llUplate.setOnClickListener(this);

        //应用市场
        marketDialog = new Dialog(getActivity(), R.style.customDialog);
        marketDialog.setContentView(R.layout.dialog_update_market);
        marketDialog.setCanceledOnTouchOutside(false);

        gvMarket = (GridView) marketDialog.findViewById(R.id.gvAppMarket);

        //意见反馈
        lyFeedback.setOnClickListener(this);
        //缓存清理
        lyClearCache.setOnClickListener(this);
        //版本检测
        lyCheckNewVersion.setOnClickListener(this);
        //消息通知
        lyMsgNotifition.setOnClickListener(this);
        //关于
        lyAbout.setOnClickListener(this);
    }

    private void initAdapter() {
        // The adapter starts on the empty listAppInfo; each cell sets the store's icon as its
        // background and shows its name.
        adapterAppInfo = new CommonAdapter<AppInfo>(getActivity(), listAppInfo, R.layout.gridview_item_app_market) {
            @Override
            public void convert(ViewHolder holder, AppInfo appInfo) {
                holder.getView(R.id.ivAppIcon).setBackground(appInfo.getAppIcon());
                holder.setText(R.id.tvMarkName, appInfo.getAppName());
            }
        };

        gvMarket.setAdapter(adapterAppInfo);
        gvMarket.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The market URI always names this app's package, and setPackage sends it to the
                // store that was tapped; for example, position 1 opens the second entry of
                // listAppInfo.
                Uri uri = Uri.parse("market://details?id=com.veldavio.familyforteacher");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setPackage(listAppInfo.get(position).getPackageName());
                startActivity(intent);

                // The store dialog closes after the launch; the update dialog stays open beneath
                // it.
                marketDialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lyBack:
                // The static menu reference may be null; back shows the side menu instead of
                // leaving the screen.
                if (MainActivity.leftRightSlidingMenu != null) {
                    MainActivity.leftRightSlidingMenu.showMenu();
                }
                break;
            case R.id.lyClearCache://清理缓存
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("确定清除所有缓存?");
                builder.setTitle("提示");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The deletion is posted to the main thread and runs after this click
                        // handler returns, while the label reset, image-loader cache clearing and
                        // toast happen at once.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                //清除缓存文件
                                FileUtils.deleteFolderFile(FamilyApplication.PKG_PATH, true);
                                new File(FamilyApplication.CACHE_DIR, "family").mkdirs();// 拍照、选图仍存到缓存目录
                            }
                        });
                        tvSDSize.setText("0KB");
                        ImageLoader.getInstance().clearDiscCache();
                        ImageLoader.getInstance().clearMemoryCache();

                        CommonUtils.showToast(getActivity(), "清除缓存成功");
                    }
                });

                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.show();
                break;
            case R.id.lyModifyPassword:
                startActivity(new Intent(getActivity(), ModifyPasswordActivity.class));
                break;
            case R.id.lyCheckNewVersion:
                checkNewVersion();
                break;
            case R.id.lyFeedback:
                startActivity(new Intent(getActivity(), FeedbackActivity.class));
                break;
            case R.id.lyAbout:
                startActivity(new Intent(getActivity(), AboutActivity.class));
                break;
            case R.id.llCancle:
                updateDialog.dismiss();
                break;
            // Whatever the value of isForceUpdate, the action is the same: with no stores found,
            // open the download URL with ACTION_VIEW; otherwise show the store grid. With an empty
            // or missing URL, nothing happens.
            case R.id.llSave:
                //点击后进入应用商店下载
                if (isForceUpdate) {
                    if (CollectionUtils.isEmpty(listAppInfo)) {
                        //没有应用商店，使用默认下载方式
                        if (versionInfo != null && !StringUtils.isEmpty(versionInfo.getDownloadUrl())) {
                            Uri uri = Uri.parse(versionInfo.getDownloadUrl());
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    } else
                        marketDialog.show();
                } else {
                    if (CollectionUtils.isEmpty(listAppInfo)) {
                        //没有应用商店，使用默认下载方式
                        if (versionInfo != null && !StringUtils.isEmpty(versionInfo.getDownloadUrl())) {
                            Uri uri = Uri.parse(versionInfo.getDownloadUrl());
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);

                        }
                    } else
                        marketDialog.show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * calc cache file size
     */
    private void calcCache() {
        // Measures everything under PKG_PATH, the same folder the clear-cache action deletes, and
        // shows it as a formatted size.
        File file = new File(FamilyApplication.PKG_PATH);
        long size = FileUtils.getFolderSize(file);
        String sizeStr = FileUtils.getFormatSize(size);
        tvSDSize.setText(sizeStr);
    }

    /**
     * Applies the choice to the push agent and saves it under notifition_flag, which onCreateView
     * reads on its next run.
     */
    private void toggleNotifiction(boolean isOn) {
        Log.e(TAG, "toogle notifition...");
        if (isOn) {
            mPushAgent.enable();
        } else {
            mPushAgent.disable();
        }
        PreferenceManager.getInstance().putBoolean("notifition_flag", isOn);
    }

    /**
     * 获取焦点
     */
    private void getFocus() {
        //设置可获得焦点
        getView().setFocusableInTouchMode(true);
        // getView is only non-null after onCreateView, which is why this is called from onResume
        // and not earlier.
        getView().requestFocus();
        //注册监听
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                //监听按键
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    //返回
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (MainActivity.leftRightSlidingMenu != null) {
                            MainActivity.leftRightSlidingMenu.showMenu();
                        }
                        return true;
                    }
                }
                // All other keys pass through to the default handling.
                return false;
            }
        });
    }

    /**
     * check new version
     */
    private void checkNewVersion() {
        progressDialog.setMessage("正在检查新版本");
        // The dialog is dismissed by the error listener, by the failure and up-to-date branches,
        // or inside processNewVersion.
        progressDialog.show();
        Map<String, Object> paramsMap = new HashMap<>();

        // If the package lookup fails, an empty string is still sent.
        String versionCode = "";
        try {
            versionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Get versionName or versionCode failed.", e);
        }

        // The value under versionCode is the versionName string read above.
        paramsMap.put("versionCode", versionCode);
        paramsMap.put("packageName", getActivity().getPackageName());

        JSONObject jsonObject = new JSONObject(paramsMap);

        Log.e(TAG, "request params:" + jsonObject.toString());

        // The request body is the parameter JSON; the reply must carry resultStatus, errorMessage
        // and resultData.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://api.example:21410/v1/common/versions/update", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                Log.e(TAG, "Check new result:" + jsonObj.toString());
                boolean isSuccess;
                String errorMesasge;
                String result;
                try {
                    // If any of the three fields is missing, the handler stops here.
                    isSuccess = jsonObj.getBoolean("resultStatus");
                    errorMesasge = jsonObj.getString("errorMessage");
                    result = jsonObj.getString("resultData");
                } catch (JSONException e) {
                    Log.e("TAG", "Parse response failed.", e);
                    return;
                }

                if (!isSuccess) {
                    progressDialog.dismiss();
                    CommonUtils.showToast(getActivity(), errorMesasge);
                } else {//检测完成
                    // resultData is a JSON string parsed into VersionInfo, and a null result is
                    // treated as already up to date.
                    versionInfo = JsonUtils.json2obj(result, VersionInfo.class);
                    if (versionInfo == null) {//已经是最新版本了
                        progressDialog.dismiss();
                        CommonUtils.showToast(getActivity(), "当前已经是最新版本");
                    } else {//开始更新
                        processNewVersion(versionInfo);
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                progressDialog.dismiss();
                CommonUtils.showToast(getActivity(), "网络异常");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Every request carries the stored token under accessToken, even when it is empty.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };

        // requestQueue comes from BaseFragment; Volley delivers both listeners on the main thread,
        // so they can touch the views directly.
        requestQueue.add(request);
    }

    private void processNewVersion(final VersionInfo versionInfo) {

        //获取应用商店列表
        if (!StringUtils.isEmpty(versionInfo.getMarket())) {
            // For example, "a;b" becomes ["a", "b"]; the array is passed to
            // GetAppInfo.getAppInfoList, whose result replaces listAppInfo.
            marketStrList = versionInfo.getMarket().split(";");
        }
        listAppInfo = GetAppInfo.getAppInfoList(getActivity(), marketStrList);

        // The adapter is only updated when stores were found; otherwise it keeps its old rows, but
        // the update button checks listAppInfo and takes the URL path.
        if (!CollectionUtils.isEmpty(listAppInfo)) {
            adapterAppInfo.setData(listAppInfo);
            adapterAppInfo.notifyDataSetChanged();
        }

        progressDialog.dismiss();
        isForceUpdate = versionInfo.isForceUpdate();

        if (!StringUtils.isEmpty(versionInfo.getUpdateLog())) {
            // The server text holds literal backslash-n pairs, and each one becomes a real line
            // break; for example, "1.a\nb" as seven characters becomes two lines. When the log is
            // empty, the previous text stays.
            tvUpdateLog.setText(versionInfo.getUpdateLog().replace("\\n", "\n"));
        }

        if (StringUtils.isEmpty(versionInfo.getDownloadUrl())) {
            tvUpdate.setTag(versionInfo.getDownloadUrl());
        }

        // A forced update hides cancel and makes the dialog ignore the back key; otherwise back
        // can close it, while outside touches never do.
        if (isForceUpdate) {//强制更新
            llUnUplate.setVisibility(View.GONE);
            updateDialog.setCancelable(false);
            updateDialog.setCanceledOnTouchOutside(false);
        } else {
            llUnUplate.setVisibility(View.VISIBLE);
            updateDialog.setCancelable(true);
            updateDialog.setCanceledOnTouchOutside(false);
        }

        // The dialog is shown after the progress dialog has been dismissed above.
        updateDialog.show();
    }
}
