/*
 * Tests the login screen: it is the launcher activity, and empty fields are refused with toasts. A
 * teacher number with the right password opens the main screen and stores the profile and token. A
 * wrong password shows the server's message, and a failing profile request closes the progress
 * dialog. logInWith fills both fields and clicks login, either on a fresh activity or on a given
 * one.
 */
package com.veldavio.familyforteacher.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.familyforteacher.AppTest;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.Teacher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class LoginActivityTest extends AppTest {

    private LoginActivity logInWith(String account, String password) {
        // Builds a fresh login screen for each call.
        return logInWith(Robolectric.buildActivity(LoginActivity.class).setup().get(), account, password);
    }

    private static LoginActivity logInWith(LoginActivity activity, String account, String password) {
        ((EditText) activity.findViewById(R.id.etPhoneNumber)).setText(account);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        activity.findViewById(R.id.tvLogin).performClick();
        return activity;
    }

    @Test
    public void emptyFieldsAreAskedFor() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        // Starting from the launcher intent checks the manifest's launch entry as well as the
        // empty-account toast.
        logInWith(Robolectric.buildActivity(LoginActivity.class, launcher).setup().get(), "", "123456");
        assertEquals("手机号或工号不能为空", ShadowToast.getTextOfLatestToast());
        // The second check uses a new screen with a phone number and no password.
        logInWith("13800000001", "");
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void teacherNumberAndPasswordOpenTheMainScreen() {
        LoginActivity login = logInWith("T1001", "123456");
        ShadowDialog.getLatestDialog().onBackPressed();  // the login under way can't be dropped and started again
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // next waits until the login screen starts the main screen, then builds it from the
        // started intent.
        MainActivity main = next(login, MainActivity.class);
        // Polled, since the tab label may only appear on a later looper turn.
        waitUntil(() -> withText(main.findViewById(R.id.tabLayout), "班级") != null);
        Teacher teacher = PreferenceManager.getInstance().get("teacherProfile", Teacher.class);
        assertEquals("张丽", teacher.getNickname());
        // The token saved on its own must match the one inside the stored profile.
        assertEquals(teacher.getAccessToken(), PreferenceManager.getInstance().getString("accessToken", ""));
        waitUntil(() -> StubServer.state().pushes.size() == 1);  // LoginActivity posts the push id as it opens the main screen
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        logInWith("13800000001", "654321");
        // Waits for any toast, then checks that its text is the one the server's response carries.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aProfileThatFailsEndsTheProgress() throws InterruptedException {
        logInWith("T1001", "123456");
        // Polls up to 2000 times 5 ms, about 10 s, for the server to hand out a token. The main
        // looper is not run meanwhile, so the profile request has not yet been sent.
        for (int i = 0; i < 2000 && StubServer.state().tokens.isEmpty(); i++) {
            Thread.sleep(5);  // logged in; the app asks for the profile when the main looper runs
        }
        // Dropping all tokens makes the profile request that follows fail as an expired login.
        StubServer.state().tokens.clear();
        waitForToast("登录已失效，请重新登录");
        // The progress dialog opened by the click must be closed after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
