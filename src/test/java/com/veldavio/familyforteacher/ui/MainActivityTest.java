/*
 * Drives MainActivity under Robolectric against the StubServer state, after AppTest's logIn has
 * stored a teacher. Each test builds the activity and then polls with waitUntil until the screen
 * has applied the replies it asked for. What it checks are the tab strip, the unread badge, the
 * update dialog and the local ClubPrincipal table. The tabs follow the teacher: the account with
 * classes gets three tabs, and the account without classes gets two. Without logIn the activity
 * gives up in onCreate with a toast, and the last test checks that replies arriving after destroy
 * cause no failure.
 */
package com.veldavio.familyforteacher.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.flyco.tablayout.SlidingTabLayout;
import com.veldavio.familyforteacher.AppTest;
import com.veldavio.familyforteacher.FamilyApplication;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.ClubPrincipal;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import stubserver.StubServer;

public class MainActivityTest extends AppTest {

    @Test
    public void tabsAndUnreadBadgeComeFromTheServer() {
        logIn("13800000001");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SlidingTabLayout tabs = (SlidingTabLayout) activity.findViewById(R.id.tabLayout);
        View badge = activity.findViewById(R.id.tvReadedState);
        // The test waits on both conditions so that neither assertion below runs before both the
        // tabs and the badge have been filled in.
        waitUntil(() -> !texts(tabs).isEmpty() && badge.getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("班级", "社团", "聊天"), texts(tabs));
        // the school's other teachers are cached for picking club principals and chat
        waitUntil(() -> FamilyApplication.liteOrm.query(ClubPrincipal.class).size() == 2);
    }

    @Test
    public void teacherWithoutClassesHasNoClassTabAndANewVersionIsOffered() {
        logIn("13800000003");
        // Raising the version name in the server state is what brings up the update dialog that is
        // checked at the end of this test.
        StubServer.state().version.versionName = "1.1";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SlidingTabLayout tabs = (SlidingTabLayout) activity.findViewById(R.id.tabLayout);
        waitUntil(() -> !texts(tabs).isEmpty());
        assertEquals(Arrays.asList("社团", "聊天"), texts(tabs));
        // The dialog is opened later than the tabs, so the test polls for it rather than expecting
        // it right after setup.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        // The update log keeps its line break and is the first text found under the dialog's
        // tvUpdateLog view.
        assertEquals("1.新增问答收藏\n2.修复已知问题", texts(ShadowDialog.getLatestDialog().findViewById(R.id.tvUpdateLog)).get(0));
    }

    @Test
    public void withNoStoredTeacherItAsksToLogInAgainAndCloses() {
        // Only create() is run, because with no stored teacher the activity finishes within
        // onCreate and later lifecycle steps have nothing to do.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals("请重新登录", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());  // its pages, 我的学校 among them, need the teacher
    }

    @Test
    public void repliesThatComeAfterTheMainScreenClosedAreDropped() throws InterruptedException {
        logIn("13800000001");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Idling the main looper lets the page's delayed requests go out, and the real sleep on
        // the next line gives the server time to answer while the screen is still alive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));  // its page asks for the classes and notices
        Thread.sleep(300);
        // The screen is torn down while those answers may still be in flight, which is the case
        // under test.
        main.pause().stop().destroy();
        // There is no assertion: the test passes if two seconds of waiting after destroy raise
        // nothing from the late replies.
        long end = System.currentTimeMillis() + 2000;
        waitUntil(() -> System.currentTimeMillis() > end);
    }
}
