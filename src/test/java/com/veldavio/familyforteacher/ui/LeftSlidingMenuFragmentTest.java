/*
 * Tests the main screen's left menu against the test server. It covers the logged-in teacher's
 * name, phone and identity, and switching classes in the grid to change the identity. It also
 * covers each menu row replacing the content fragment, the exit dialog clearing the stored login,
 * and the camera-then-crop flow that uploads an avatar. startMain and content are shared helpers,
 * and other tests import startMain to reach a logged-in main screen. Waits are polled because the
 * identity, fragment swaps and upload finish on later looper turns or network threads.
 */
package com.veldavio.familyforteacher.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.TextView;

import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.familyforteacher.AppTest;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.Teacher;
import com.veldavio.familyforteacher.ui.me.AnnounceFragment;
import com.veldavio.familyforteacher.ui.me.MySchoolFragment;
import com.veldavio.familyforteacher.ui.me.SettingFragment;
import com.veldavio.familyforteacher.ui.question.QuestionMainFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import stubserver.StubServer;

public class LeftSlidingMenuFragmentTest extends AppTest {

    /** 张丽 logged in, on the main screen. */
    public static MainActivity startMain() {
        // The login is stored before the activity is built, so the screen finds it when it starts.
        logIn("13800000001");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The fragment shown in the main screen's content. */
    public static Fragment content(MainActivity main) {
        // Returns the visible fragment in the content frame; hidden fragments may stay added after
        // a switch, so isHidden picks out the current one.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.getId() == R.id.content_frame && !f.isHidden()) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void menuShowsTheTeacherAndSwitchesTheContent() {
        MainActivity main = startMain();
        assertEquals("张丽老师", text(main, R.id.tvNickName));
        assertEquals("手机 13800000001", text(main, R.id.tvPhone));
        TextView identity = (TextView) main.findViewById(R.id.tvIdentity);
        // The identity text arrives later than setup, so it is polled rather than read at once.
        waitUntil(() -> "班主任".contentEquals(identity.getText()));
        GridView classes = (GridView) main.findViewById(R.id.lvClass);
        // Clicks the second class in the grid, whose identity differs from the first one's.
        classes.performItemClick(null, 1, 1);
        waitUntil(() -> "任课老师".contentEquals(identity.getText()));

        int[] rows = {R.id.llMySchool, R.id.llAnnounce, R.id.llQuestion, R.id.llSetting, R.id.llMyHome};
        Class<?>[] screens = {MySchoolFragment.class, AnnounceFragment.class, QuestionMainFragment.class,
                SettingFragment.class, FragmentDefaultMain.class};
        // Rows and expected fragment classes are paired by index; each row's click must put a
        // fragment of its paired class in the content frame.
        for (int i = 0; i < rows.length; i++) {
            Fragment before = content(main);
            main.findViewById(rows[i]).performClick();
            Class<?> screen = screens[i];
            // Requiring a different instance keeps the last step from passing on a home fragment
            // that may already be shown.
            waitUntil(() -> content(main) != before && screen.isInstance(content(main)));
        }
    }

    @Test
    public void exitAsksThenLogsOut() {
        MainActivity main = startMain();
        main.findViewById(R.id.llExit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("您确定要退出程序吗？"));
        dialog.findViewById(R.id.llSave).performClick();
        // The empty default tells a cleared token apart from one still stored.
        assertEquals("", PreferenceManager.getInstance().getString("accessToken", ""));
        assertNull(PreferenceManager.getInstance().get("teacherProfile", Teacher.class));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void photographedAvatarIsUploadedAndStored() throws Exception {
        MainActivity main = startMain();
        // Robolectric has no media provider to turn the photo's file Uri into a content Uri, as targets before R do
        main.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.R;
        Fragment menu = main.getSupportFragmentManager().findFragmentById(R.id.main_left_fragment);
        menu.onContextItemSelected(new RoboMenuItem(1));  // 拍照上传
        // The camera intent carries the file Uri it should write to; the test writes three bytes
        // to that file as the captured photo.
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        // Returning OK from the camera makes the screen start a crop activity.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // Returning OK from the crop starts the upload, with the file's name as the object key in
        // avatar-bucket.
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, null);
        assertNull(StubServer.state().objects.get("avatar-bucket/" + photo.getName()));  // not waited for on the main thread
        // This toast marks the end of both the upload and the profile update.
        waitForToast("修改头像成功");
        assertNotNull(StubServer.state().objects.get("avatar-bucket/" + photo.getName()));
        // The avatar stored on the server is the bucket's image URL for the uploaded file name.
        String url = "http://avatar-bucket.img.example/" + photo.getName();
        assertEquals(url, StubServer.state().teacherByPhone("13800000001").avatar);
        // The locally stored profile must carry the new avatar too, not only the server's record.
        assertEquals(url, PreferenceManager.getInstance().get("teacherProfile", Teacher.class).getAvatar());
    }
}
