/*
 * Hosts a chat screen for one person or group, named by the "userId" extra, inside an
 * EaseChatFragment under translucent, tinted system bars. onCreate sets up the bars, stores the
 * static instance, adds the fragment with the intent's extras and registers a connection listener;
 * onDestroy clears the instance and unregisters that same listener. When the chat client reports
 * that the account logged in on another device, a dialog appears on the UI thread. Both of its
 * buttons log out, delete the stored profile and token and close the tracked activities, and one
 * of them also opens the login screen.
 */
package com.veldavio.familyforteacher.ui.clazz.circle;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMError;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.ui.EaseBaseActivity;
import com.hyphenate.easeui.ui.EaseChatFragment;
import com.hyphenate.util.NetUtils;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.ui.ActivityController;
import com.veldavio.familyforteacher.ui.LoginActivity;

/**
 * 环信聊天页面
 *
 */
public class ChatActivity extends EaseBaseActivity {

    /**
     * Static handle to the live chat page: set in onCreate and reset to null in onDestroy, so it
     * is null whenever no chat page exists.
     */
    public static ChatActivity activityInstance;
	private EaseChatFragment chatFragment;
	/**
	 * Chat target ID from the "userId" extra; onNewIntent compares incoming intents against it.
	 */
	String toChatUsername;
	/**
	 * Kept as a field so onDestroy can unregister the exact instance that onCreate registered;
	 * otherwise the listener would outlive the activity.
	 */
	private MyConnectionListener connectionListener;

    private SystemBarTintManager tintManager;
    @SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);

        //透明状态栏和导航栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On API 19+ the window draws under both bars; the tint manager below then fills them
            // with deepblue for the status bar and black for the navigation bar.
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }


        tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(true);
        tintManager.setNavigationBarTintColor(getResources().getColor(R.color.black));
        tintManager.setStatusBarTintColor(getResources().getColor(R.color.deepblue));


        activityInstance = this;

		// 聊天人或群id
		toChatUsername = getIntent().getExtras().getString("userId");
		// The intent must carry extras including "userId"; the whole bundle is passed on unchanged
		// as the fragment's arguments.
		chatFragment = new EaseChatFragment();
		//传入参数
		chatFragment.setArguments(getIntent().getExtras());
		getSupportFragmentManager().beginTransaction().add(R.id.container, chatFragment).commit();
        connectionListener = new MyConnectionListener();
        // Registered once per onCreate; it must be paired with the removal in onDestroy.
        EMClient.getInstance().addConnectionListener(connectionListener);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
        activityInstance = null;
        EMClient.getInstance().removeConnectionListener(connectionListener);
    }
	
	/**
	 * 新消息到来
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// 点击notification bar进入聊天页面，保证只有一个聊天页面
		String username = intent.getStringExtra("userId");
		// Same target: default handling. Different target: this page finishes and a new one starts
		// with the new intent, so only one chat page exists. For example, with "a" open, a
		// notification for "b" replaces the page.
		if (toChatUsername.equals(username))
			super.onNewIntent(intent);
		else {
			finish();
			startActivity(intent);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back is handed entirely to the fragment; super is not called, so the fragment decides
		// whether the page closes.
		chatFragment.onBackPressed();
	}

	public String getToChatUsername() {
		return toChatUsername;
	}

    /**
     * Only disconnects trigger work here; onConnected is empty.
     */
    private class MyConnectionListener implements EMConnectionListener {
        @Override
        public void onConnected() {
        }

        @Override
        public void onDisconnected(final int error) {
            Log.e("BaseActivity", "onDisconnected");
            // The callback may not arrive on the main thread, so view and dialog work is posted to
            // the UI thread.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Removed account: nothing happens. Login on another device: the dialog
                    // appears. Any other error: only a network check with an empty body runs, so
                    // nothing is visible.
                    if (error == EMError.USER_REMOVED) {
                        // 账号已被移除，不做处理
                    } else if (error == EMError.CONNECTION_CONFLICT) {
                        // 账号在其他设备登录
                        View dialogView = LayoutInflater.from(ChatActivity.this).inflate(R.layout.dialog_delete, null);
                        TextView tvTitle = (TextView) dialogView.findViewById(R.id.tvTitle);
                        TextView tv_org_apply = (TextView) dialogView.findViewById(R.id.tv_org_apply);
                        // The view with ID tv_org_protocol serves as the label of the exit button.
                        TextView tv_org_canle = (TextView) dialogView.findViewById(R.id.tv_org_protocol);
                        TextView tvTips = (TextView) dialogView.findViewById(R.id.tvTips);
                        // The dialog reuses the dialog_delete layout with new texts and cannot be
                        // dismissed by touching outside it.
                        final AlertDialog quitDialog = new AlertDialog.Builder(ChatActivity.this).create();
                        quitDialog.setCanceledOnTouchOutside(false);
                        quitDialog.setView(dialogView);
                        tvTitle.setText("下线通知");
                        tvTips.setText("你的账号在其他设备登录。如非本人操作，则密码可能泄露，请修改密码");
                        tv_org_apply.setText("重新登录");
                        tv_org_canle.setText("退出");

                        LinearLayout llOrgApplySave = (LinearLayout) dialogView.findViewById(R.id.llSave);
                        LinearLayout llOrgApplyCancle = (LinearLayout) dialogView.findViewById(R.id.llCancle);

                        llOrgApplySave.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Logs out, deletes the stored "teacherProfile" and "accessToken",
                                // starts LoginActivity and only then asks ActivityController to
                                // finish the tracked activities.
                                EMClient.getInstance().logout(true);

                                PreferenceManager.getInstance().remove("teacherProfile");
                                PreferenceManager.getInstance().remove("accessToken");

                                Intent intent_login = new Intent(ChatActivity.this, LoginActivity.class);
                                startActivity(intent_login);

                                ActivityController.finishAll();

                            }
                        });
                        llOrgApplyCancle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Same logout and cleanup as re-login, but no login screen opens;
                                // this page finishes itself before the rest are finished.
                                EMClient.getInstance().logout(true);//退出环信登录

                                PreferenceManager.getInstance().remove("teacherProfile");
                                PreferenceManager.getInstance().remove("accessToken");
                                ChatActivity.this.finish();

                                ActivityController.finishAll();

                            }
                        });

                        // The dialog is shown only while the activity is not finishing, because
                        // showing it on a closing window can fail.
                        if (!isFinishing()) {
                            quitDialog.show();
                        }
                    } else {
                        if (NetUtils.hasNetwork(ChatActivity.this)) {
                        }
                    }
                }
            });
        }
    }
}
