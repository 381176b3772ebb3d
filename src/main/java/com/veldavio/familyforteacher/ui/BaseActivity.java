/*
 * Base class for the app's screens. It sets up tinted translucent system bars, a per-activity
 * Volley request queue, a chat-connection listener and an optional shared header bar.
 * setContentView looks up the header views, and each header setter then checks hasHead, so on
 * layouts without a lyHeader view those calls do nothing. onCreate registers the activity with
 * ActivityController and with the chat client, and onDestroy undoes both and stops the queue, so
 * subclasses that override these must call super. When the account logs in on another device, the
 * listener shows a dialog that cannot be dismissed and offers re-login or exit.
 */
package com.veldavio.familyforteacher.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMError;
import com.hyphenate.chat.EMClient;
import com.hyphenate.util.NetUtils;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.receiver.NetworkReceiver;
import com.veldavio.familyforteacher.FamilyApplication;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.constant.CacheKey;
import com.veldavio.familyforteacher.constant.NetWorkAction;
import com.umeng.analytics.MobclickAgent;

/**
 * @Title: BaseActivity.java
 * @Description: Activity的父类
 * 1）设置沉浸式
 * 2）添加头部以及头部相关操作
 * 3）网络连接广播的初步实现
 * 4）Activity关闭，关闭特定的Activity
 * 5）添加环信下线监听
 */
public class BaseActivity extends AppCompatActivity implements OnClickListener {

    private static final String TAG = BaseActivity.class.getSimpleName();
    /**
     * 沉浸式的值
     */
    private SystemBarTintManager tintManager;
    private Dialog dialogNetWork;
    /**
     * One queue per activity instance. It is created in onCreate and stopped in onDestroy, and it
     * is null before onCreate runs.
     */
    public RequestQueue requestQueue;
    /**
     * Set only by initHeader when the layout contains lyHeader. While it is false every header
     * setter returns without effect, which also keeps them from touching header fields that are
     * still null.
     */
    private boolean hasHead = false;//是否有头部
    private boolean isShowStateTint = true;// 是否显示沉浸式
    /**
     * Kept in a field so onDestroy removes the same instance that onCreate registered; a new
     * instance would not match and would not be removed.
     */
    private MyConnectionListener connectionListener;// 环信连接状态监听

    // 点击返回按钮
    private View lyBack;
    private TextView tvTitle;//标题
    private TextView tvTips;// 右侧提示
    private TextView tvClassName;//班级
    private ImageView ivBack;// 向左的箭头
    private TextView tvBack;// 返回文字
    private TextView tvOperator;//右侧操作
    private ImageView ivOperator;//右侧操作图标
    private View lyHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here and removing in onDestroy keeps ActivityController's list limited to
        // activities that have been created and not yet destroyed.
        ActivityController.addActivity(this);
        // requestWindowFeature must run before any content is set, which is why it comes before a
        // subclass's setContentView call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题
        // Translucent status and navigation flags exist from KitKat (API 19) on. On older versions
        // the flags are skipped, but the tint manager is still created and configured.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);//将Window的状态栏标记为透明状态
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        // Draws coloured views behind the translucent bars. The status bar starts deep blue and
        // the navigation bar black; setStatusBarTintColor changes only the status colour later.
        tintManager = new SystemBarTintManager(this);

        tintManager.setStatusBarTintEnabled(true);//需要沉浸式显示
        tintManager.setNavigationBarTintEnabled(true);//需要沉浸式显示
        tintManager.setNavigationBarTintColor(getResources().getColor(R.color.black));//设置导航栏颜色
        tintManager.setStatusBarTintColor(getResources().getColor(R.color.deepblue));//根据项目需要设置状态栏颜色

        requestQueue = Volley.newRequestQueue(this);//网络请求队列
        //注册一个监听连接状态的listener
        connectionListener = new MyConnectionListener();
        // Registered per instance and removed in onDestroy, so every activity that is created and
        // not yet destroyed receives disconnect callbacks.
        EMClient.getInstance().addConnectionListener(connectionListener);
    }

    /**
     * Empty default for the OnClickListener interface; subclasses override it to handle their own
     * views.
     */
    @Override
    public void onClick(View v) {
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        // Runs after the layout is inflated so findViewById can see the header. Setting content
        // through another setContentView overload skips this, and the header setters then stay
        // inactive.
        initHeader();
    }

    /**
     * 初始化头部
     */
    protected void initHeader() {
        // 头标题
        lyHeader = findViewById(R.id.lyHeader);
        // A layout without lyHeader leaves hasHead false and the header fields null. A header that
        // is present must contain lyBack, because it is used without a null check.
        if (null != lyHeader) {
            lyBack = lyHeader.findViewById(R.id.lyBack);
            // The default back behaviour finishes the activity; setBackListener replaces this
            // listener.
            lyBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            tvTitle = (TextView) lyHeader.findViewById(R.id.tvHeaderTitle);
            tvTips = (TextView) lyHeader.findViewById(R.id.tvTips);
            tvOperator = (TextView) lyHeader.findViewById(R.id.tvOperator);
            ivOperator = (ImageView) lyHeader.findViewById(R.id.ivOperator);
            ivBack = (ImageView) lyHeader.findViewById(R.id.ivBack);
            tvBack = (TextView) lyHeader.findViewById(R.id.tvBack);
            tvClassName = (TextView) lyHeader.findViewById(R.id.tvClassName);
            // Set only after every header field is assigned, so the setters run only against a
            // fully looked-up header.
            hasHead = true;
        }
    }

    /**
     * 设置沉浸式颜色
     *
     * @param res
     */
    protected void setStatusBarTintColor(int res) {
        // Takes a colour resource id, not a colour value, and resolves it through getResources. It
        // needs tintManager, so it only works after onCreate.
        tintManager.setStatusBarTintColor(getResources().getColor(res));
    }

    /**
     * 网络状态变化回调，由子类按需实现
     */
    protected void onNetworkStatChanged(Context context, NetworkReceiver.NetState state) {
    }

    /**
     * 设置返回键侦听
     *
     * @param listener
     */
    protected void setBackListener(OnClickListener listener) {
        // Replaces the default finish() listener that initHeader attached to lyBack.
        if (hasHead)
            lyBack.setOnClickListener(listener);
    }

    /**
     * 设置返回按钮可见性
     *
     * @param isShow true 显示 false 隐藏
     */
    protected void showBack(boolean isShow) {
        if (hasHead)
            lyBack.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    /**
     * 显示班级
     *
     * @param isShow
     */
    protected void showClassText(boolean isShow) {
        if (hasHead)
            tvClassName.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    /**
     * 设置班级的名字
     *
     * @param str
     */
    protected void setClassName(String str) {
        // Null or empty text is ignored and leaves the current text in place. setHeadTitle,
        // setTipsText, setOperatorText and setTvBackText follow the same rule.
        if (hasHead && !TextUtils.isEmpty(str))
            tvClassName.setText(str);
    }

    /**
     * 设置班级颜色
     *
     */
    protected void setClassNameColor(int res) {
        // Colour setters here take a resource id, resolved with getResources().getColor, not a
        // packed ARGB value.
        if (hasHead)
            tvClassName.setTextColor(getResources().getColor(res));
    }

    /**
     * 设置头部文字
     *
     * @param title
     */
    protected void setHeadTitle(String title) {
        if (hasHead && !TextUtils.isEmpty(title))
            tvTitle.setText(title);
    }

    /**
     * 设置头部文字颜色
     *
     */
    protected void setHeadTitleColor(int res) {
        if (hasHead)
            tvTitle.setTextColor(getResources().getColor(res));
    }

    /**
     * 设置右侧Tips
     *
     * @param tips
     */
    protected void setTipsText(String tips) {
        if (hasHead && !TextUtils.isEmpty(tips))
            tvTips.setText(tips);
    }

    /**
     * 设置右侧Tips颜色
     *
     */
    protected void setTipsTextColor(int res) {
        if (hasHead)
            tvTips.setTextColor(getResources().getColor(res));
    }

    /**
     * 设置是否显示头部右侧提示文字
     *
     */
    protected void showTips(boolean isShow) {
        if (hasHead)
            tvTips.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    /**
     * 设置右侧点击的文字
     *
     * @param tips
     */
    protected void setOperatorText(String tips) {
        if (hasHead && !TextUtils.isEmpty(tips))
            tvOperator.setText(tips);
    }

    /**
     * 设置右侧点击的文字颜色
     *
     * @param res
     */
    protected void setTvOperatorTextColor(int res) {
        if (hasHead)
            tvOperator.setTextColor(getResources().getColor(res));
    }

    /**
     * 设置文字下划线
     */
    protected void setTvOperatorUnderLine(boolean isUnderLine) {
        // Sets the underline flag on the operator text's Paint, so it applies to the whole text
        // rather than to a span.
        if (hasHead) {
            if (isUnderLine) {
                tvOperator.getPaint().setUnderlineText(true); // 下划线
            } else {
                tvOperator.getPaint().setUnderlineText(false); // 取消下划线
            }
        }
    }

    /**
     * 设置是否显示右侧提示
     *
     */
    protected void showOperatorText(boolean isShow) {
        if (hasHead)
            tvOperator.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    /**
     * 设置右侧文字监听
     *
     * @param listener
     */
    protected void setOperatorOnClickListener(OnClickListener listener) {
        if (hasHead)
            tvOperator.setOnClickListener(listener);
    }

    /**
     * 设置右侧图标图片
     *
     * @param res
     */
    protected void setOperatorImage(int res) {
        if (hasHead)
            ivOperator.setImageResource(res);
    }

    /**
     * 显示右侧的图标
     *
     */
    protected void showOperatorImage(boolean isShow) {
        if (hasHead)
            ivOperator.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    /**
     * 设置右侧图标点击
     *
     * @param listener
     */
    protected void setOperatorImageOnClickListener(OnClickListener listener) {
        if (hasHead)
            ivOperator.setOnClickListener(listener);
    }

    /**
     * 设置头部颜色
     *
     */
    protected void setHeadBackgroudColor(int res) {
        if (hasHead)
            lyHeader.setBackgroundColor(getResources().getColor(res));
    }

    /**
     * 设置返回的图标
     *
     * @param res
     */
    protected void setBackImageResouce(int res) {
        if (hasHead)
            ivBack.setImageResource(res);
    }

    /**
     * 设置返回的提示
     *
     * @param tips
     */
    protected void setTvBackText(String tips) {
        if (hasHead && !TextUtils.isEmpty(tips))
            tvBack.setText(tips);
    }

    /**
     * 设置返回的提示的颜色
     *
     * @param res
     */
    protected void setTvBackTextColor(int res) {
        if (hasHead)
            tvBack.setTextColor(getResources().getColor(res));
    }

    /**
     * 显示返回的提示
     *
     */
    protected void showTvBackText(boolean isShow) {
        if (hasHead)
            tvBack.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    /**
     * 是否沉浸式
     *
     * @param isShowStateTint
     */
    public void setIsShowStateTint(boolean isShowStateTint) {
        this.isShowStateTint = isShowStateTint;
    }



    @Override
    protected void onResume() {
        super.onResume();
        // Paired with MobclickAgent.onPause in onPause so the analytics library can track how long
        // this screen is shown.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NetWorkAction.NETWORKCHANGE);
    }

    //接受网络监听广播
    private BroadcastReceiver uploadReceiver = new BroadcastReceiver() {//广播接收者

        @Override
        public void onReceive(Context context, Intent intent) {
            // Dispatches on the broadcast's action string; only NETWORKCHANGE has its own case.
            switch (intent.getAction()) {
                case NetWorkAction.NETWORKCHANGE://网络连接
                    if (FamilyApplication.hasNetwork && !FamilyApplication.isWifi && FamilyApplication.isUploadAlbum) {
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes this instance so a later ActivityController.finishAll does not reach a destroyed
        // activity.
        ActivityController.removeActivity(this);
        // Removing the registered instance stops a destroyed activity from getting disconnect
        // callbacks and trying to build a dialog.
        EMClient.getInstance().removeConnectionListener(connectionListener);// 注销一个监听连接状态的listener
        // Stops the queue's dispatcher threads, so requests still waiting in this activity's queue
        // are not sent.
        requestQueue.stop();// 停止网络请求队列的线程
    }

    /**
     * Reacts to chat-server disconnects; connecting needs no action, so onConnected is empty.
     */
    private class MyConnectionListener implements EMConnectionListener {
        @Override
        public void onConnected() {
        }

        @Override
        public void onDisconnected(final int error) {
            Log.e("BaseActivity", "onDisconnected");
            // The callback may arrive off the main thread, so all view and dialog work is posted
            // to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only CONNECTION_CONFLICT, which the dialog text describes as a login on
                    // another device, builds a dialog.
                    if (error == EMError.USER_REMOVED) {
                        // 帐号已经被移除
                    } else if (error == EMError.CONNECTION_CONFLICT) {
                        //添加弹窗提示
                        final View dialogView = LayoutInflater.from(BaseActivity.this).inflate(R.layout.dialog_delete, null);
                        TextView tvTitle = (TextView) dialogView.findViewById(R.id.tvTitle);
                        TextView tv_org_apply = (TextView) dialogView.findViewById(R.id.tv_org_apply);
                        TextView tv_org_canle = (TextView) dialogView.findViewById(R.id.tv_org_protocol);
                        TextView tvTips = (TextView) dialogView.findViewById(R.id.tvTips);
                        final AlertDialog quitDialog = new AlertDialog.Builder(BaseActivity.this).create();
                        // Together with the next line this blocks both the back key and outside
                        // touches, so the user must pick re-login or exit.
                        quitDialog.setCancelable(false);
                        quitDialog.setCanceledOnTouchOutside(false);
                        quitDialog.setView(dialogView);
                        tvTitle.setText("下线通知");
                        tvTips.setText("你的账号在其他设备登录。如非本人操作，则密码可能泄露，请修改密码");
                        tv_org_apply.setText("重新登录");
                        tv_org_canle.setText("退出");
                        // llSave carries the re-login action and llCancle the exit action,
                        // matching the labels set above.
                        LinearLayout llOrgApplySave = (LinearLayout) dialogView.findViewById(R.id.llSave);
                        LinearLayout llOrgApplyCancle = (LinearLayout) dialogView.findViewById(R.id.llCancle);
                        llOrgApplySave.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // 重新登录
                                EMClient.getInstance().logout(false);
                                // startActivity returns before the new screen is created, so
                                // LoginActivity is not yet in ActivityController's list when
                                // finishAll runs, even if it registers itself. finishAll then
                                // closes this and every other tracked activity.
                                Intent intent_login = new Intent(BaseActivity.this, LoginActivity.class);
                                startActivity(intent_login);
                                finish();
                                ActivityController.finishAll();
                            }
                        });
                        llOrgApplyCancle.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                EMClient.getInstance().logout(false);
                                // The exit path also clears the cached teacher profile, while the
                                // re-login path leaves it in place.
                                PreferenceManager.getInstance().remove(CacheKey.TEACHER_PROFILE);


                                // 关闭本页面
                                finish();
                                // 结束所有activity
                                ActivityController.finishAll();
                            }
                        });
                        // Showing a dialog on an activity that is already finishing can fail with
                        // a window token error, so the dialog is shown only while the activity is
                        // still active.
                        if (!isFinishing()) {
                            quitDialog.show();

                        }
                    } else {
                        if (NetUtils.hasNetwork(BaseActivity.this)) ;
                        //连接不到聊天服务器
                        else;
                        //当前网络不可用，请检查网络设置
                    }
                }
            });
        }
    }
}
