/*
 * Tests the bad-record list of a class and its add form, both opened with ClassTest.classIntent.
 * One test opens a class the teacher does not head, and checks that the add button has no icon and
 * starts nothing. The other test walks the add form's checks in order, one submit per empty field.
 * It then picks two participants through CheckParticipantActivity, submits, and checks both the
 * server's event list and the reloaded list. The picker's result is handed back by hand with
 * receiveResult, because activities built separately with Robolectric do not pass results to each
 * other.
 */
package com.veldavio.familyforteacher.ui.clazz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.veldavio.familyforteacher.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.State;
import stubserver.StubServer;

public class BadRecordActivityTest extends ClassTest {

    /**
     * Clicks submit and asserts the latest toast, so each call shows which check fired. This
     * relies on the form checking content, place, time, participants and details in that order.
     */
    private static void submit(AddRecordActivity add, String message) {
        add.findViewById(R.id.tvOperator).performClick();
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyTheHeadTeacherAddsRecords() {
        // Class 3 is one where the logged-in teacher is a subject teacher rather than head
        // teacher, as the role shown in ClassMainFragmentTest confirms.
        BadRecordActivity other = Robolectric.buildActivity(BadRecordActivity.class,
                classIntent(BadRecordActivity.class, 3)).setup().get();
        ImageView add = (ImageView) other.findViewById(R.id.ivOperator);
        add.performClick();
        // A null drawable means the add icon was never set for this role, and the null started
        // activity shows that the click did nothing.
        assertNull(add.getDrawable());
        assertNull(shadowOf(other).getNextStartedActivity());
    }

    @Test
    public void anAddedRecordIsListedWithItsParticipants() {
        ActivityController<BadRecordActivity> list = Robolectric.buildActivity(BadRecordActivity.class,
                classIntent(BadRecordActivity.class, 1)).setup();
        ListView records = (ListView) list.get().findViewById(R.id.lvBadRecord);
        // The server state begins with one record for class 1, which is the row checked before
        // anything is added.
        waitUntil(() -> records.getAdapter().getCount() == 1);
        assertTrue(texts(records.getAdapter().getView(0, null, records)).containsAll(List.of("上课讲话", "王小明")));

        list.get().findViewById(R.id.ivOperator).performClick();
        AddRecordActivity add = Robolectric.buildActivity(AddRecordActivity.class,
                shadowOf(list.get()).getNextStartedActivity()).setup().get();
        submit(add, "事件内容不能为空");
        ((EditText) add.findViewById(R.id.etEvent)).setText("课间追跑");
        submit(add, "事件发生地址不能为空");
        ((EditText) add.findViewById(R.id.etAddress)).setText("走廊");
        submit(add, "事件发生时间不能为空");
        add.findViewById(R.id.llTime).performClick();
        // Confirming the time dialog with its default value fills in the time without choosing a
        // particular one.
        assertTrue(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定").performClick());
        submit(add, "事件参与人不能不选");

        add.findViewById(R.id.llParticipant).performClick();
        Intent pick = shadowOf(add).getNextStartedActivity();
        CheckParticipantActivity check = Robolectric.buildActivity(CheckParticipantActivity.class, pick).setup().get();
        ListView students = (ListView) check.findViewById(R.id.lvParticipant);
        waitUntil(() -> students.getAdapter().getCount() == 2);
        // Each of the two rows is a letter group holding one student, so clicking the first grid
        // cell of each row selects both students.
        for (int row = 0; row < 2; row++) {
            GridView grid = (GridView) students.getAdapter().getView(row, null, students).findViewById(R.id.gvParticipant);
            grid.performItemClick(null, 0, 0);
        }
        check.findViewById(R.id.tvOperator).performClick();
        // The picker's result intent is delivered to the form by hand, and the form then shows the
        // picked names comma-joined in row order.
        shadowOf(add).receiveResult(pick, 0, shadowOf(check).getResultIntent());
        assertEquals("刘思思,王小明", text(add, R.id.tvParticipant));
        submit(add, "事件详情不能为空");
        ((EditText) add.findViewById(R.id.etEventDes)).setText("课间在走廊追跑，险些撞到同学。");
        add.findViewById(R.id.tvOperator).performClick();
        waitForToast("添加不良记录成功");
        // Index 1 is the new event, placed after the single record the state started with, and it
        // must carry the class id from the intent.
        State.Event sent = StubServer.state().events.get(1);
        assertEquals(1, sent.classId);

        // Pausing and resuming makes the list load again, with the newly added record appearing
        // first.
        list.pause().resume();
        waitUntil(() -> records.getAdapter().getCount() == 2);
        assertTrue(texts(records.getAdapter().getView(0, null, records)).containsAll(List.of("课间追跑", "走廊", "刘思思,王小明")));
    }
}
