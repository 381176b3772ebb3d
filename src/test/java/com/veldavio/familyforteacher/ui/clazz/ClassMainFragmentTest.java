/*
 * Tests the class dashboard inside MainActivity: a grid of the teacher's classes above a pager
 * with one dashboard page per class. The first test seeds a term start, a duty student and a
 * homework due today before logIn. It then checks the tiles, switches to the second class to check
 * the role text and the stored classId, and makes ClassMainFragment.handler reload the class list.
 * The other tests check that the pages return after recreate, and that a refused class-list reply
 * arriving after destroy causes no failure.
 */
package com.veldavio.familyforteacher.ui.clazz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.familyforteacher.AppTest;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;

import stubserver.State;
import stubserver.StubServer;

public class ClassMainFragmentTest extends AppTest {

    @Test
    public void dashboardShowsTheClassAndSwitchingClassesSetsTheRole() {
        State s = StubServer.state();
        // Starting the term on last week's Monday makes this week the second week. The duty added
        // below begins on this Monday, so it is the current duty tile.
        s.dutyTerm.beginDate = LocalDate.now().with(DayOfWeek.MONDAY).minusWeeks(1).toString();
        State.DutyStudent duty = new State.DutyStudent();
        duty.classId = 1;
        duty.studentId = 2;
        duty.beginDate = LocalDate.now().with(DayOfWeek.MONDAY).toString();
        s.duties.add(duty);
        // The first homework ends today, which makes the homework tile report that homework was
        // set today.
        s.homework.get(0).hwEndDate = LocalDate.now().toString();
        logIn("13800000001");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> activity.findViewById(R.id.lvClass) != null);
        GridView classes = (GridView) activity.findViewById(R.id.lvClass);
        // The pager has no id here, so it is reached as the second child of the grid's parent.
        ViewGroup pager = (ViewGroup) ((ViewGroup) classes.getParent()).getChildAt(1);
        // Dashboard tiles are read only once both class pages exist.
        waitUntil(() -> pager.getChildCount() == 2);
        List<String> tiles = texts(pager.getChildAt(0));
        assertTrue(tiles.toString(), tiles.containsAll(List.of("今日有布置", "刘思思", "没有新公告", "刘思思完成了和爸爸妈妈一起做一顿晚饭", "3人", "+1")));
        assertEquals(List.of("一年级(1)班", "二年级(1)班"), texts(classes));

        // Selecting the second class (id 3) should switch the role text and write classId 3 to the
        // preferences.
        classes.performItemClick(classes.getChildAt(1), 1, 1);
        TextView role = (TextView) activity.findViewById(R.id.tvIdentity);
        waitUntil(() -> role.getText().toString().equals("任课老师"));
        assertEquals(3, PreferenceManager.getInstance().getInt("classId", 0));
        assertTrue(texts(pager.getChildAt(1)).containsAll(List.of("今日未布置", "未设置", "1人")));

        // the class list queried again: still one page per class
        s.clazz(1).className = "一年级(一)班";
        // Message 0 makes the fragment query the class list again. The renamed class must show up
        // while the page count stays at two rather than growing.
        ClassMainFragment.handler.sendEmptyMessage(0);
        waitUntil(() -> texts(classes).contains("一年级(一)班"));
        assertEquals(2, ((ViewPager) pager).getAdapter().getCount());
    }

    @Test
    public void theClassPagesComeBackWhenTheScreenIsRecreated() {
        logIn("13800000001");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> main.get().findViewById(R.id.lvClass) != null
                && ((GridView) main.get().findViewById(R.id.lvClass)).getCount() == 2);
        // recreate destroys and rebuilds the activity, so the grid and pager below are new views
        // and have to be looked up again.
        main.recreate();
        waitUntil(() -> main.get().findViewById(R.id.lvClass) != null);
        ViewGroup pager = (ViewGroup) ((ViewGroup) main.get().findViewById(R.id.lvClass).getParent()).getChildAt(1);
        waitUntil(() -> pager.getChildCount() == 2);
        assertTrue(texts(pager.getChildAt(0)).containsAll(List.of("没有新公告", "3人")));
    }

    @Test
    public void aClassListRefusalThatComesAfterTheMainScreenClosedIsDropped() throws InterruptedException {
        logIn("13800000001");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> main.get().findViewById(R.id.lvClass) != null);
        StubServer.state().tokens.clear();  // the login has run out: the answer is a refusal to toast
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));  // the class page asks for its classes
        Thread.sleep(300);
        // The screen closes while the refusal may still be on its way; the two-second wait below
        // passes if nothing is raised.
        main.pause().stop().destroy();
        long end = System.currentTimeMillis() + 2000;
        waitUntil(() -> System.currentTimeMillis() > end);
    }
}
