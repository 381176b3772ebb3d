/*
 * Tests creating a club in three steps: from the club tab, through picture upload, grade, weekday,
 * times, place and principals, to the description, along with the checks each step makes. pickTime
 * and collect drive the time dialog by finding its NumberPicker wheels in the decor view.
 * secondStep builds the second step directly from a filled request, so its validation can be
 * tested without the first step. The upload test swaps StubServer's object store for a map that
 * blocks on a latch, so the screen can be inspected while the upload is still running. The Config
 * annotation fixes the screen at 360 by 640 dp.
 */
package com.veldavio.familyforteacher.ui.club;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.veldavio.familyforteacher.FamilyApplication;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.ClubRequestParam;
import com.veldavio.familyforteacher.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.State;
import stubserver.StubServer;

@Config(qualifiers = "w360dp-h640dp")
public class AddClubTest extends ClubTest {

    /** Picks the time in the picker that the row opens. */
    private static void pickTime(Activity activity, int row, int hour, int minute) {
        // Wheels are collected depth-first in view order, so the first one is taken as hours and
        // the second as minutes. The confirm button is found by its text.
        click(activity, row);
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        List<NumberPicker> wheels = new ArrayList<>();
        collect(picker, wheels);
        wheels.get(0).setValue(hour);
        wheels.get(1).setValue(minute);
        withText(picker, "确定").performClick();
    }

    /**
     * Depth-first walk that appends each NumberPicker it meets and does not search inside a
     * picker.
     */
    private static void collect(View view, List<NumberPicker> wheels) {
        if (view instanceof NumberPicker) {
            wheels.add((NumberPicker) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), wheels);
            }
        }
    }

    private static AddClubSecondActivity secondStep() {
        ClubRequestParam param = new ClubRequestParam();
        param.setClubName("合唱团");
        param.setClubIcon("http://img.example/choir.jpg");
        // The second step reads the first step's data from this extra, so only the name and icon
        // are set and every later field starts empty.
        Intent intent = new Intent().putExtra("clubRequestParam", param);
        return Robolectric.buildActivity(AddClubSecondActivity.class, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void aNewClubInThreeStepsIsListed() throws Exception {
        MainActivity main = clubTab();
        AddClubFirstActivity first = open(main, R.id.llAddClub, AddClubFirstActivity.class);
        type(first, R.id.etClubName, "合唱团");
        // Menu item 2 chooses local upload, which starts a gallery request whose intent is
        // answered below through receiveResult.
        first.onContextItemSelected(new RoboMenuItem(2));          // 本地上传
        Intent gallery = shadowOf(first).getNextStartedActivity();
        File picture = new File(FamilyApplication.CACHE_DIR, "choir.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Each put blocks until the latch opens or five seconds pass, and then stores anyway. This
        // lets the assertions after receiveResult see an empty store and the progress dialog. Once
        // the latch is counted down, the put completes and the next button becomes enabled.
        CountDownLatch answer = new CountDownLatch(1);                  // the upload is stored once the test has looked
        StubServer.state().objects = new HashMap<String, byte[]>() {
            @Override
            public byte[] put(String key, byte[] value) {
                try {
                    answer.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return super.put(key, value);
            }
        };
        shadowOf(first).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertTrue(StubServer.state().objects.isEmpty());                // the screen is back while the upload runs
        assertTrue(ShadowDialog.getLatestDialog().isShowing());          // 正在上传图片
        answer.countDown();
        waitUntil(() -> first.findViewById(R.id.tvOperator).isEnabled());
        // The store then holds exactly one object. Its key is compared later with the club icon,
        // whose path is the key after its first slash.
        String key = StubServer.state().objects.keySet().iterator().next();

        AddClubSecondActivity second = open(first, R.id.tvOperator, AddClubSecondActivity.class);
        // Grade index 2 and weekday index 4 are ticked, and the final checks show them stored as
        // the third grade and FRI.
        tick(second, R.id.lyGrade, 2);
        tick(second, R.id.lyWeek, 4);
        pickTime(second, R.id.lyBeginTime, 15, 0);
        pickTime(second, R.id.lyEndTime, 16, 0);
        type(second, R.id.etAddress, "音乐教室");
        SelectPrincipalActivity select = open(second, R.id.lyAddTeacher, SelectPrincipalActivity.class);
        ListView teachers = (ListView) select.findViewById(R.id.lvParent);
        waitUntil(() -> teachers.getChildCount() == 2);
        // Only the first teacher is chosen. Clicking the tips text confirms the choice, and the
        // result is fed back to the second step.
        teachers.getChildAt(0).findViewById(R.id.llTeacher).performClick();
        click(select, R.id.tvTips);
        returnResult(select, second);
        assertEquals(Arrays.asList("李强", "移除"), rows((ListView) second.findViewById(R.id.lvTeacher)));

        AddClubThreeActivity three = open(second, R.id.tvOperator, AddClubThreeActivity.class);
        type(three, R.id.etClubDes, "一起唱歌。");
        click(three, R.id.tvOperator);
        waitForToast("开通社团成功");
        ListView clubs = (ListView) main.findViewById(R.id.lvTeacherClub);
        // The new club shows as the second row once both earlier steps have finished. The record
        // at index 2 in the server's list must carry the chosen values, with times stored with
        // seconds and the contact ids as listed.
        waitUntil(() -> clubs.getChildCount() == 2 && first.isFinishing() && second.isFinishing());
        assertEquals(Arrays.asList("合唱团", "周五"), texts(clubs.getChildAt(1)).subList(0, 2));
        State.Club club = StubServer.state().clubs.get(2);
        assertEquals("http://img.example/" + key.substring(key.indexOf('/') + 1), club.clubIcon);
        assertEquals(Arrays.asList("三年级", "FRI", "音乐教室", "一起唱歌。"),
                Arrays.asList(club.gradeList.get(0), club.weekdayList.get(0), club.place, club.desc));
        assertEquals(Arrays.asList("15:00:00", "16:00:00"), Arrays.asList(club.beginTime, club.endTime));
        assertEquals(Arrays.asList(1, 2), club.contact);
    }

    @Test
    public void aPictureChosenWhileTheScreenWasRecreatedIsUploaded() throws Exception {
        logIn("13800000001");
        ActivityController<AddClubFirstActivity> first = Robolectric.buildActivity(AddClubFirstActivity.class).setup();
        first.get().onContextItemSelected(new RoboMenuItem(2));          // 本地上传
        Intent gallery = shadowOf(first.get()).getNextStartedActivity();
        File picture = new File(FamilyApplication.CACHE_DIR, "choir.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The activity is recreated after the gallery opened, and the result delivered to the new
        // instance must still start the upload.
        first.recreate();                                                 // while the gallery was open
        shadowOf(first.get()).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        waitUntil(() -> !StubServer.state().objects.isEmpty());
    }

    @Test
    public void missingChoicesAreAskedFor() {
        logIn("13800000001");
        AddClubSecondActivity second = secondStep();
        // Each press of next shows a toast for the first missing or wrong field, in this order:
        // grade, weekday, begin time, end time, end not before begin, and place. Ticking the same
        // grade twice unticks it, so the grade message comes back.
        click(second, R.id.tvOperator);
        assertEquals("年级为必选项", ShadowToast.getTextOfLatestToast());
        tick(second, R.id.lyGrade, 0);
        click(second, R.id.tvOperator);
        assertEquals("日期为必选项", ShadowToast.getTextOfLatestToast());
        tick(second, R.id.lyGrade, 0);                                   // 一年级 ticked off again
        click(second, R.id.tvOperator);
        assertEquals("年级为必选项", ShadowToast.getTextOfLatestToast());
        tick(second, R.id.lyGrade, 0);
        tick(second, R.id.lyWeek, 0);
        click(second, R.id.tvOperator);
        assertEquals("开始时间为必选项", ShadowToast.getTextOfLatestToast());
        pickTime(second, R.id.lyBeginTime, 16, 0);
        click(second, R.id.tvOperator);
        assertEquals("结束时间为必选项", ShadowToast.getTextOfLatestToast());
        // An end of 15:00 before a begin of 16:00 is refused, and 17:00 is then accepted.
        pickTime(second, R.id.lyEndTime, 15, 0);
        click(second, R.id.tvOperator);
        assertEquals("结束时间不能在开始时间之前", ShadowToast.getTextOfLatestToast());
        pickTime(second, R.id.lyEndTime, 17, 0);
        click(second, R.id.tvOperator);
        assertEquals("地点为必填项", ShadowToast.getTextOfLatestToast());
        type(second, R.id.etAddress, "音乐教室");
        AddClubThreeActivity three = open(second, R.id.tvOperator, AddClubThreeActivity.class);
        // On the third step the next button is disabled while the description is empty, and
        // clicking it must show a toast that the description is required.
        assertFalse(three.findViewById(R.id.tvOperator).isEnabled());
        click(three, R.id.tvOperator);
        assertEquals("社团描述为必填项", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void principalsWithoutALetterKeepTheirOrderUnderHash() {
        // Two teachers whose names start with digits are added with consecutive ids and empty
        // login fields. They must be grouped under '#' after the lettered groups, in the order
        // they were added.
        for (String name : new String[] {"3班陈老师", "5班周老师"}) {
            State.Teacher teacher = new State.Teacher();
            teacher.teacherId = StubServer.state().teachers.size() + 1;
            teacher.schoolId = 1;
            teacher.nickname = name;
            teacher.teacherNumber = teacher.phoneNumber = teacher.account = teacher.password = "";
            StubServer.state().teachers.add(teacher);
        }
        clubTab();
        ListView list = (ListView) open(secondStep(), R.id.lyAddTeacher, SelectPrincipalActivity.class).findViewById(R.id.lvParent);
        waitUntil(() -> list.getChildCount() == 4);
        assertEquals(Arrays.asList("L", "李强", "W", "王芳", "#", "3班陈老师", "5班周老师"), texts(list));
    }

    @Test
    public void principalsAreSortedAtMostTwoAndFoundBySearch() {
        State.Teacher chen = new State.Teacher();
        chen.teacherId = 4;
        chen.schoolId = 1;
        chen.nickname = "陈明";
        chen.teacherNumber = chen.phoneNumber = chen.account = chen.password = "";
        StubServer.state().teachers.add(chen);
        clubTab();
        AddClubSecondActivity second = secondStep();
        SelectPrincipalActivity select = open(second, R.id.lyAddTeacher, SelectPrincipalActivity.class);
        ListView list = (ListView) select.findViewById(R.id.lvParent);
        // With a third teacher the list shows three rows sorted by pinyin. Choosing all three
        // shows the toast that at most two others are allowed. Unticking the second row then
        // leaves one chosen, which the search screen receives as selectNum.
        waitUntil(() -> list.getChildCount() == 3);
        assertEquals(Arrays.asList("C", "陈明", "L", "李强", "W", "王芳"), texts(list));
        for (int i : new int[] {0, 1, 2}) {
            list.getChildAt(i).findViewById(R.id.llTeacher).performClick();
        }
        assertEquals("其他负责人不能超过两位", ShadowToast.getTextOfLatestToast());
        list.getChildAt(1).findViewById(R.id.llTeacher).performClick();      // 李强 no more

        select.findViewById(R.id.etSearchKey).requestFocus();
        SearchTeacherActivity search = next(select, SearchTeacherActivity.class);
        assertEquals(1, search.getIntent().getIntExtra("selectNum", 0));
        type(search, R.id.tvKeyword, "王");
        ListView found = (ListView) search.findViewById(R.id.lvOrg);
        // The keyword has one match, which is chosen and returned. The selection list then
        // smooth-scrolls to that teacher's row at position 2.
        waitUntil(() -> found.getChildCount() > 0);
        assertEquals(1, found.getCount());
        found.getChildAt(0).findViewById(R.id.llTeacher).performClick();
        returnResult(search, select);
        assertEquals(2, shadowOf(list).getSmoothScrolledPosition());        // 王芳's row
        click(select, R.id.tvTips);
        returnResult(select, second);
        // The second step lists the choice made through search before the earlier choice, each
        // with its remove action.
        assertEquals(Arrays.asList("王芳", "移除", "陈明", "移除"), rows((ListView) second.findViewById(R.id.lvTeacher)));
    }
}
