/*
 * Tests the duty roster and its student picker, CheckDutyActivity. The roster lists the weeks
 * counted from the term's beginDate. Tapping a week's name opens the picker, whose choice comes
 * back as a result intent and is saved to the server with that week's Monday. On back the roster
 * returns the chosen Duty with result code 600. The second test checks that names with no letter
 * group land in the hash group and keep the order they were added in.
 */
package com.veldavio.familyforteacher.ui.clazz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.Duty;
import com.veldavio.familyforteacher.bean.Participant;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;

import stubserver.State;
import stubserver.StubServer;

public class DutyActivityTest extends ClassTest {

    @Test
    public void aFutureWeeksStudentIsPickedAndReturned() {
        // week 1 was last week, week 2 is this one
        LocalDate week1 = LocalDate.now().with(DayOfWeek.MONDAY).minusWeeks(1);
        StubServer.state().dutyTerm.beginDate = week1.toString();
        DutyActivity activity = Robolectric.buildActivity(DutyActivity.class, classIntent(DutyActivity.class, 1)).setup().get();
        ListView weeks = (ListView) activity.findViewById(R.id.lvDuty);
        // Twenty rows, one per week, indexed from 0, so row 2 is labelled week 3.
        waitUntil(() -> weeks.getAdapter().getCount() == 20);
        assertEquals("第3周", ((TextView) weeks.getAdapter().getView(2, null, weeks).findViewById(R.id.tvWeek)).getText());

        // Row 2 is next week, with this week being week 2, so the test assigns a week that is
        // still ahead.
        weeks.getAdapter().getView(2, null, weeks).findViewById(R.id.tvName).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        CheckDutyActivity check = Robolectric.buildActivity(CheckDutyActivity.class, pick).setup().get();
        ListView students = (ListView) check.findViewById(R.id.lvParticipant);
        waitUntil(() -> students.getAdapter().getCount() == 2);
        // rows by pinyin: 刘思思 (L), 王小明 (W)
        GridView w = (GridView) students.getAdapter().getView(1, null, students).findViewById(R.id.gvParticipant);
        w.performItemClick(null, 0, 0);
        // Picking a single student closes the picker by itself, with no confirm button.
        waitUntil(check::isFinishing);

        shadowOf(activity).receiveResult(pick, 0, shadowOf(check).getResultIntent());
        waitForToast("安排值日生成功");
        assertEquals("王小明", ((TextView) weeks.getAdapter().getView(2, null, weeks).findViewById(R.id.tvName)).getText());
        // The saved duty begins on week 3's Monday, two weeks after the term's start.
        assertEquals(week1.plusWeeks(2).toString(), StubServer.state().duties.get(2).beginDate);

        activity.findViewById(R.id.lyBack).performClick();
        assertEquals(600, shadowOf(activity).getResultCode());
        // The back press returns the picked student's Duty to the caller along with the result
        // code checked above.
        assertEquals("王小明", ((Duty) shadowOf(activity).getResultIntent().getSerializableExtra("duty")).getName());
    }

    @Test
    public void studentsWithoutALetterKeepTheirOrderUnderHash() {
        for (String name : List.of("Émilie", "Ólafur")) {
            State.Student student = new State.Student();
            // The ids come from the growing list size, so the two added students get distinct ids.
            student.studentId = 10 + StubServer.state().students.size();
            student.classId = 1;
            student.nickname = name;
            StubServer.state().students.add(student);
        }
        // The picker is started directly with an empty mSelectMap extra instead of being opened
        // from the roster.
        Intent pick = classIntent(CheckDutyActivity.class, 1).putExtra("mSelectMap", new HashMap<Integer, Boolean>());
        ListView students = (ListView) Robolectric.buildActivity(CheckDutyActivity.class, pick).setup().get()
                .findViewById(R.id.lvParticipant);
        waitUntil(() -> students.getAdapter().getCount() == 4);
        // Row 2, after the lettered rows, is the hash group, and its grid lists both names in the
        // order they were added.
        GridView hash = (GridView) students.getAdapter().getView(2, null, students).findViewById(R.id.gvParticipant);
        assertEquals("Émilie", ((Participant) hash.getAdapter().getItem(0)).getName());
        assertEquals("Ólafur", ((Participant) hash.getAdapter().getItem(1)).getName());
    }
}
