/*
 * Drives the class circle screen and the three screens it leads to (red-flower ranking, weekly
 * task, family tasks), starting every test from the teacher's dashboard through circle(). Helpers
 * change StubServer's state directly by adding task logs, adding family-task records or renaming
 * the teacher. The tests then reopen a screen, or resume it with comeBackTo, so that the activity
 * reloads and shows the new state. The day helper drives the wheel picker dialog the way a user
 * would. Assertions check both the rendered texts and what StubServer stored.
 */
package com.veldavio.familyforteacher.ui.clazz.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.veldavio.common.widgets.datewheelview.widget.WheelView;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.ui.PreviewAlbumCommonActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubserver.State;
import stubserver.StubServer;

public class ClassCircleActivityTest extends CircleTest {

    /**
     * Waits for the week-task progress text to take its finished prefix, which shows that the
     * screen's data has arrived. Before that, the text assertions in the tests could read empty
     * views.
     */
    private static ClassCircleActivity circle() {
        ClassCircleActivity circle = open(dashboard("13800000001"), R.id.llClassCircle, ClassCircleActivity.class);
        waitUntil(() -> text(circle, R.id.tvWeekTaskProgress).startsWith("已完成"));
        return circle;
    }

    /**
     * Log ids are 1-based and are assumed to match positions in the first week task's list, so
     * taskLog(2) is the second entry. finishWeekTask keeps this match because each new id is the
     * list size plus one.
     */
    private static State.TaskLog taskLog(int id) {
        return StubServer.state().weekTasks.get(0).taskLogs.get(id - 1);
    }

    /** More students finish the week's task. */
    private static void finishWeekTask(int students) {
        List<State.TaskLog> logs = StubServer.state().weekTasks.get(0).taskLogs;
        // Each added log takes the id size+1, so ids stay consecutive. For example, with 2 logs,
        // finishWeekTask(3) adds ids 3, 4 and 5. Every added log is for student 1 with the same
        // finish time, since only the count matters to the tests.
        for (int i = 0; i < students; i++) {
            State.TaskLog log = new State.TaskLog();
            log.taskLogId = logs.size() + 1;
            log.studentId = 1;
            log.finishDate = "2025-10-10 19:00";
            logs.add(log);
        }
    }

    /** The student's family has finished these tasks on the day, days ago. */
    private static void familyTask(int studentId, int daysAgo, String... tasks) {
        // Each call appends a new record, so two calls for the same student and day give two
        // records rather than one merged record. With no task names the record has an empty task
        // list, which the screen shows as a row with no finished task.
        State.FamilyTask f = new State.FamilyTask();
        f.studentId = studentId;
        f.daysAgo = daysAgo;
        for (String name : tasks) {
            State.LoveTask t = new State.LoveTask();
            t.name = name;
            t.index = "已完成";
            f.tasks.add(t);
        }
        StubServer.state().familyTasks.add(f);
    }

    /**
     * Opens the picker from the header icon and sets each wheel. The month and day wheels are
     * zero-based, hence the minus one, and the year index is the year minus the base the wheel
     * starts from. The dialog is fetched as the latest one shown, so no other dialog may open
     * between the click and this read.
     */
    private static void pick(TodayTaskDetailActivity today, LocalDate day) {
        today.findViewById(R.id.ivOperator).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((WheelView) picker.findViewById(R.id.wvYear)).setSelection(day.getYear() - 2014);
        ((WheelView) picker.findViewById(R.id.wvMonth)).setSelection(day.getMonthValue() - 1);
        ((WheelView) picker.findViewById(R.id.wvDay)).setSelection(day.getDayOfMonth() - 1);
        picker.findViewById(R.id.lyCommit).performClick();
    }

    @Test
    public void circleShowsNoticeTopStudentAndFinishers() {
        // The starting state has two finished week-task logs and one family task finished today.
        // The progress texts and the two grids' adapter counts reflect this, and the three open
        // calls check that each area leads to its own screen.
        ClassCircleActivity circle = circle();
        assertEquals(Arrays.asList("明天上午有语文单元测验，请家长督促孩子复习第三单元。", "刘思思", "15", "已完成(2)", "今日已完成(1)"),
                Arrays.asList(text(circle, R.id.tvNotice), text(circle, R.id.tvNickname), text(circle, R.id.tvIntegral),
                        text(circle, R.id.tvWeekTaskProgress), text(circle, R.id.tvLoveTaskProgress)));
        assertEquals(2, ((GridView) circle.findViewById(R.id.gvWeekTask)).getAdapter().getCount());
        assertEquals(1, ((GridView) circle.findViewById(R.id.gvLoveTask)).getAdapter().getCount());
        open(circle, R.id.lyIntegral, RedFlowerRankActivity.class);
        open(circle, R.id.lyWeekTask, ClassWeekTaskActivity.class);
        open(circle, R.id.lyLoveTask, TodayTaskDetailActivity.class);
    }

    @Test
    public void rankingListsStudentsByRedFlowers() {
        RedFlowerRankActivity rank = open(circle(), R.id.lyIntegral, RedFlowerRankActivity.class);
        ListView list = rank.findViewById(R.id.lvRedFlower);
        // Rows are compared in list order with zero-padded ranks, so the student with more flowers
        // must come first.
        waitUntil(() -> list.getChildCount() == 2);
        assertEquals(Arrays.asList("01", "刘思思", "15", "朵", "02", "王小明", "12", "朵"), texts(list));
    }

    @Test
    public void weeklyTaskIsLikedUnlikedAndItsPhotoPreviewed() {
        ClassWeekTaskActivity week = open(circle(), R.id.lyWeekTask, ClassWeekTaskActivity.class);
        ListView rows = week.findViewById(R.id.lvTaskDetail);
        waitUntil(() -> rows.getChildCount() == 2);
        // The second row is liked and then unliked. The server's favor list is checked after each
        // toast, so the test covers both the request and the liker's name being rendered under the
        // row.
        rows.getChildAt(1).findViewById(R.id.ivLike).performClick();
        waitForToast("点赞成功");
        assertEquals(Collections.singletonList("张丽 老师"), taskLog(2).favorNames);
        waitUntil(() -> texts(rows.getChildAt(1)).contains("  张丽 老师"));
        rows.getChildAt(1).findViewById(R.id.ivLike).performClick();
        waitForToast("取消点赞成功");
        assertEquals(Collections.emptyList(), taskLog(2).favorNames);

        ((GridView) rows.getChildAt(0).findViewById(R.id.gvPhoto)).performItemClick(null, 1, 1);
        Intent preview = shadowOf(week).getNextStartedActivity();
        assertEquals(PreviewAlbumCommonActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(Arrays.asList("http://img.example/task/1a.jpg", "http://img.example/task/1b.jpg"),
                preview.getSerializableExtra("imagePaths"));
        assertEquals(1, preview.getIntExtra("position", 0));
    }

    @Test
    public void fifthFinisherCellFollowsTheCountAcrossFive() {
        // Starting from two logs, three more make five, so the grid shows five cells. Later
        // additions take the count to six and then to eight. The fifth cell hides its third image
        // at six and shows its third and fourth images at eight, so that cell follows the count
        // beyond five. The wait on isLayoutRequested ensures the child views read are the ones
        // laid out for the new count.
        finishWeekTask(3);
        ClassCircleActivity circle = circle();
        GridView grid = circle.findViewById(R.id.gvWeekTask);
        waitUntil(() -> grid.getChildCount() == 5);
        finishWeekTask(1);
        comeBackTo(circle);
        waitUntil(() -> text(circle, R.id.tvWeekTaskProgress).equals("已完成(6)") && !grid.isLayoutRequested());
        assertEquals(View.INVISIBLE, grid.getChildAt(4).findViewById(R.id.ivImage3).getVisibility());
        finishWeekTask(2);
        comeBackTo(circle);
        waitUntil(() -> text(circle, R.id.tvWeekTaskProgress).equals("已完成(8)") && !grid.isLayoutRequested());
        assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE), Arrays.asList(
                grid.getChildAt(4).findViewById(R.id.ivImage3).getVisibility(),
                grid.getChildAt(4).findViewById(R.id.ivImage4).getVisibility()));
    }

    @Test
    public void entryLikedUnderTheTeachersNewNameStaysWhenUnliked() {
        ClassCircleActivity circle = circle();
        // The teacher is renamed on the server, and a like under the new name is put on the second
        // log. Unliking must remove that entry and must not drop the row from the list.
        StubServer.state().teacherByPhone("13800000001").nickname = "张丽丽";    // renamed elsewhere, then liked
        taskLog(2).favorNames.add("张丽丽 老师");
        ClassWeekTaskActivity week = open(circle, R.id.lyWeekTask, ClassWeekTaskActivity.class);
        ListView rows = week.findViewById(R.id.lvTaskDetail);
        waitUntil(() -> rows.getChildCount() == 2);
        rows.getChildAt(1).findViewById(R.id.ivLike).performClick();
        waitForToast("取消点赞成功");
        assertEquals(Collections.emptyList(), taskLog(2).favorNames);
        assertEquals(2, rows.getAdapter().getCount());
    }

    @Test
    public void commentIsAskedForAndShownUnderItsRow() {
        ClassWeekTaskActivity week = open(circle(), R.id.lyWeekTask, ClassWeekTaskActivity.class);
        ListView rows = week.findViewById(R.id.lvTaskDetail);
        waitUntil(() -> rows.getChildCount() == 2);
        // Sending with an empty field must only show a toast and post nothing. After text is
        // entered, the comment must show under the first row only and be stored as that log's
        // second comment, and the input bar must be hidden again.
        rows.getChildAt(0).findViewById(R.id.ivComment).performClick();
        week.findViewById(R.id.tvSend).performClick();
        assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) week.findViewById(R.id.etComment)).setText("做得好");
        week.findViewById(R.id.tvSend).performClick();
        waitUntil(() -> texts(rows.getChildAt(0)).contains("张丽 老师: 做得好"));
        assertEquals("做得好", taskLog(1).comments.get(1).comment);
        assertFalse(texts(rows.getChildAt(1)).contains("张丽 老师: 做得好"));
        assertEquals(View.GONE, week.findViewById(R.id.rlComment).getVisibility());
    }

    @Test
    public void familyTasksOfTodayAndOfAnotherDay() {
        TodayTaskDetailActivity today = open(circle(), R.id.lyLoveTask, TodayTaskDetailActivity.class);
        ListView list = today.findViewById(R.id.lvTask);
        waitUntil(() -> list.getChildCount() == 1);
        assertEquals(Arrays.asList("王小明", "整理书包", "已完成", "阅读二十分钟", "已完成"), texts(list));

        // Yesterday's records hold one task of another student, so both the list and the header
        // title switch to that day. The title is built without zero padding, so a single-digit
        // month prints as one digit.
        today.findViewById(R.id.ivOperator).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        LocalDate day = LocalDate.now().minusDays(1);
        ((WheelView) picker.findViewById(R.id.wvYear)).setSelection(day.getYear() - 2014);
        ((WheelView) picker.findViewById(R.id.wvMonth)).setSelection(day.getMonthValue() - 1);
        ((WheelView) picker.findViewById(R.id.wvDay)).setSelection(day.getDayOfMonth() - 1);
        picker.findViewById(R.id.lyCommit).performClick();
        List<String> expected = Arrays.asList("刘思思", "洗袜子", "已完成");
        waitUntil(() -> expected.equals(texts(list)));
        assertEquals(day.getYear() + "-" + day.getMonthValue() + "-" + day.getDayOfMonth(), text(today, R.id.tvHeaderTitle));

        today.findViewById(R.id.ivOperator).performClick();
        ((WheelView) picker.findViewById(R.id.wvYear)).setSelection(day.getYear() - 2015);   // the year before
        picker.findViewById(R.id.lyCommit).performClick();
        waitUntil(() -> list.getAdapter().getCount() == 0);
        today.findViewById(R.id.ivOperator).performClick();    // reopened, the picker keeps the picked day
        picker.findViewById(R.id.lyCommit).performClick();
        assertEquals((day.getYear() - 1) + "-" + day.getMonthValue() + "-" + day.getDayOfMonth(), text(today, R.id.tvHeaderTitle));
        // The picker must be dismissed after the last confirm.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pickedDayStaysOnComingBackAndReusedRowsShowTheirTasks() {
        TodayTaskDetailActivity today = open(circle(), R.id.lyLoveTask, TodayTaskDetailActivity.class);
        ListView list = today.findViewById(R.id.lvTask);
        waitUntil(() -> list.getChildCount() == 1);
        LocalDate day = LocalDate.now().minusDays(1);
        pick(today, day);
        waitUntil(() -> Arrays.asList("刘思思", "洗袜子", "已完成").equals(texts(list)));

        // A record with no tasks is added for the other student on the picked day. After resuming,
        // the list must reload that picked day rather than today and show the new row with its
        // no-task text.
        familyTask(1, 1);    // meanwhile 王小明 is listed on that day, with no task finished
        comeBackTo(today);
        List<String> expected = Arrays.asList("刘思思", "洗袜子", "已完成", "王小明", "暂无完成任务");
        waitUntil(() -> expected.equals(texts(list)));
        assertEquals(day.getYear() + "-" + day.getMonthValue() + "-" + day.getDayOfMonth(), text(today, R.id.tvHeaderTitle));

        // Picking today shows two rows of two tasks each. The list's row views were last built for
        // a one-task row and a no-task row, so this checks that reused rows are rebuilt for their
        // new task counts.
        familyTask(2, 0, "扫地", "浇花");
        pick(today, LocalDate.now());    // two rows of two tasks each, in the rows of one task and of none
        List<String> todays = Arrays.asList("王小明", "整理书包", "已完成", "阅读二十分钟", "已完成", "刘思思", "扫地", "已完成",
                "浇花", "已完成");
        waitUntil(() -> todays.equals(texts(list)));
    }
}
