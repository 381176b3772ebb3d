/*
 * Tests the settings screen reached from the main menu. openSettings starts MainActivity, switches
 * to SettingFragment and keeps the activity for nextStarted, which reports which screen a row
 * started; press clicks a dialog button and drains the main looper. The tests cover cache size and
 * clearing, the push toggle and its confirmation, the version check and update dialog, a version
 * reply arriving after the fragment is gone, password change and feedback, each checked against
 * stub server state.
 */
package com.veldavio.familyforteacher.ui.me;

import static com.veldavio.familyforteacher.ui.LeftSlidingMenuFragmentTest.content;
import static com.veldavio.familyforteacher.ui.LeftSlidingMenuFragmentTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.umeng.message.PushAgent;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.familyforteacher.AppTest;
import com.veldavio.familyforteacher.FamilyApplication;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubserver.StubServer;

public class SettingFragmentTest extends AppTest {

    /**
     * Set by openSettings; nextStarted and the notification test read it, so openSettings must run
     * first.
     */
    private MainActivity main;

    private View openSettings() {
        main = startMain();
        main.findViewById(R.id.llSetting).performClick();
        waitUntil(() -> content(main) instanceof SettingFragment);
        return content(main).getView();
    }

    private String nextStarted() {
        // getNextStartedActivity removes the intent it returns, so each call reports the next
        // screen started.
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    /** Presses a button of the latest AlertDialog; its listener runs from the main looper. */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling runs the listener posted to the main looper, so its effects can be asserted right
        // after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cacheIsMeasuredAndCleared() throws Exception {
        File cached = new File(FamilyApplication.CACHE_DIR, "photo.jpg");
        // 3 * 1024 bytes is 3072 bytes, which the screen shows as "3.00KB".
        Files.write(cached.toPath(), new byte[3 * 1024]);
        View settings = openSettings();
        TextView size = (TextView) settings.findViewById(R.id.tvSDSize);
        waitUntil(() -> "3.00KB".contentEquals(size.getText()));
        settings.findViewById(R.id.lyClearCache).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("清除缓存成功", ShadowToast.getTextOfLatestToast());
        // The size label is reset synchronously on confirm, while the file is deleted
        // asynchronously, hence the waitUntil that follows.
        assertEquals("0KB", size.getText().toString());
        waitUntil(() -> !cached.exists());
        assertTrue(new File(FamilyApplication.CACHE_DIR, "family").isDirectory());  // where pictures are saved next
    }

    @Test
    public void notificationsAreTurnedOffOnlyWhenConfirmed() {
        View toggle = openSettings().findViewById(R.id.toggleNotifiction);
        PushAgent push = PushAgent.getInstance(main);
        assertTrue(push.isEnabled());
        toggle.performClick();
        // A back press does not dismiss this dialog; it stays showing until a button is chosen.
        ShadowDialog.getLatestDialog().onBackPressed();  // the switch already shows off: a choice is needed
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        press(AlertDialog.BUTTON_NEGATIVE);  // 不关闭
        // Declining keeps the toggle selected and push enabled.
        assertTrue(toggle.isSelected() && push.isEnabled());
        toggle.performClick();
        press(AlertDialog.BUTTON_POSITIVE);  // 关闭
        assertFalse(push.isEnabled());
        // The default of true makes the assertion fail if the flag was never written.
        assertFalse(PreferenceManager.getInstance().getBoolean("notifition_flag", true));
    }

    @Test
    public void newVersionIsCheckedAndRowsOpenTheirScreens() {
        View settings = openSettings();
        settings.findViewById(R.id.lyCheckNewVersion).performClick();
        waitForToast("当前已经是最新版本");
        // Raising versionName in the stub state makes the next check find a newer version.
        StubServer.state().version.versionName = "1.1";
        settings.findViewById(R.id.lyCheckNewVersion).performClick();
        // The update dialog appears only when the reply arrives, so the test waits for its
        // tvUpdateLog view.
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tvUpdateLog) != null);
        Dialog update = ShadowDialog.getLatestDialog();
        assertEquals("1.新增问答收藏\n2.修复已知问题", ((TextView) update.findViewById(R.id.tvUpdateLog)).getText().toString());
        update.findViewById(R.id.llSave).performClick();  // no market app: the download link
        Intent download = shadowOf(main).getNextStartedActivity();
        assertEquals("http://web.example/family/teacher.apk", download.getDataString());

        settings.findViewById(R.id.lyAbout).performClick();
        // Each row starts its own screen; nextStarted reads one intent per click.
        assertEquals(AboutActivity.class.getName(), nextStarted());
        settings.findViewById(R.id.lyModifyPassword).performClick();
        assertEquals(ModifyPasswordActivity.class.getName(), nextStarted());
        settings.findViewById(R.id.lyFeedback).performClick();
        assertEquals(FeedbackActivity.class.getName(), nextStarted());
    }

    @Test
    public void aVersionReplyAfterTheSettingsAreGoneIsDropped() throws InterruptedException {
        View settings = openSettings();
        settings.findViewById(R.id.lyCheckNewVersion).performClick();
        // Sleeping off the looper leaves the reply queued, so the fragment is removed before the
        // reply is handled.
        Thread.sleep(1000);  // the reply waits on the main looper
        main.getSupportFragmentManager().beginTransaction().remove(content(main)).commitNow();
        long end = System.currentTimeMillis() + 2000;
        // Polling for two seconds lets the queued reply run with the fragment gone; the test
        // passes if nothing throws.
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void passwordIsChangedWhenTheOldOneIsRight() {
        logIn("13800000001");
        ModifyPasswordActivity activity = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
        EditText old = (EditText) activity.findViewById(R.id.etOldPwd);
        // A wrong old password is sent first; the server rejects it with "原密码错误" before the right
        // one is tried.
        old.setText("654321");
        ((EditText) activity.findViewById(R.id.etNewPwd)).setText("abc123");
        activity.findViewById(R.id.tvOperator).performClick();
        waitForToast("原密码错误");
        old.setText("123456");
        activity.findViewById(R.id.tvOperator).performClick();
        waitForToast("修改密码成功");
        // A successful change finishes the activity.
        assertTrue(activity.isFinishing());
        // login compares the stored MD5 with the one it sends, case aside
        assertTrue(CommonUtils.getMD5("abc123").equalsIgnoreCase(StubServer.state().teacherByPhone("13800000001").password));
    }

    @Test
    public void feedbackArrivesDecoded() {
        logIn("13800000001");
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        activity.findViewById(R.id.tvOperator).performClick();
        assertEquals("请填写您想说的", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.tvFeedback)).setText("希望增加作业提醒 & 100%");
        activity.findViewById(R.id.tvOperator).performClick();
        waitForToast("提交成功");
        assertEquals("希望增加作业提醒 & 100%", StubServer.state().feedbacks.get(0).suggestion);
        // The activity finishes after the success toast, so the test waits for isFinishing.
        waitUntil(activity::isFinishing);
    }
}
