/*
 * Tests the homework screens of a class. HomeWorkActivity lists the homework of the current date
 * range and can delete items or rename and re-time the range in a dialog. AddHomeWorkActivity
 * checks its input, uploads the picked pictures and posts the homework. HistoryHomeWorkActivity
 * pages older homework when pulled. Homework and stored picture objects are seeded into the
 * StubServer state, and results are read back from it. A picture is picked through context item 2
 * and a gallery result delivered with receiveResult. The screen keeps its own copy in
 * FamilyApplication.CACHE_DIR.
 */
package com.veldavio.familyforteacher.ui.clazz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.andexert.calendarlistview.library.DayPickerView;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.veldavio.familyforteacher.FamilyApplication;
import com.veldavio.familyforteacher.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;

import stubserver.State;
import stubserver.StubServer;

public class HomeWorkActivityTest extends ClassTest {

    /**
     * Adds a class-1 homework covering the single given day to the server state and returns it.
     * Tests can then change its fields or read back what the screens wrote into it.
     */
    private static State.Homework homework(int id, String text, String alias, String day) {
        State.Homework h = new State.Homework();
        h.homeworkId = id;
        h.classId = 1;
        h.question = text;
        h.dateAlias = alias;
        h.hwBeginDate = h.hwEndDate = day;
        StubServer.state().homework.add(h);
        return h;
    }

    /**
     * Encodes a real JPEG of the given width and a height of 30, so that pictures can be told
     * apart by width once they are decoded.
     */
    private static byte[] jpeg(int width) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Picks a picture with 本地上传 and returns the copy that the screen keeps and uploads. */
    private static File pickPicture(AddHomeWorkActivity activity) throws Exception {
        File source = File.createTempFile("photo", ".jpg", activity.getCacheDir());
        Files.write(source.toPath(), jpeg(40));
        // Snapshot of the cache directory, taken so that the copy the screen makes is the one file
        // not in this list.
        List<File> before = List.of(new File(FamilyApplication.CACHE_DIR).listFiles());
        activity.onContextItemSelected(new RoboMenuItem(2));
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The gallery result is delivered by hand with the source file's uri, which is when the
        // screen makes its copy.
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
        for (File copy : new File(FamilyApplication.CACHE_DIR).listFiles()) {
            if (!before.contains(copy)) {
                return copy;
            }
        }
        // No new file in the cache directory means the screen did not keep the picked picture.
        throw new AssertionError("no copy kept");
    }

    private static int pictureWidth(GridView pictures, int position) {
        BitmapDrawable d = (BitmapDrawable) ((ImageView) pictures.getAdapter().getView(position, null, pictures)
                .findViewById(R.id.ivImage)).getDrawable();
        // A missing drawable or bitmap counts as width 0, which separates an empty tile from a
        // loaded one.
        return d == null || d.getBitmap() == null ? 0 : d.getBitmap().getWidth();
    }

    @Test
    public void todaysHomeworkIsDeletedAndRetimed() {
        String today = LocalDate.now().toString();
        homework(10, "朗读课文三遍", "今天", today);
        State.Homework kept = homework(11, "预习第四课", "今天", today);
        HomeWorkActivity activity = Robolectric.buildActivity(HomeWorkActivity.class,
                classIntent(HomeWorkActivity.class, 1)).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.ivHomeWork);
        waitUntil(() -> list.getAdapter().getCount() == 2);
        // Homework covering today makes the header show its date alias.
        assertEquals("今天", text(activity, R.id.tvWeek));

        list.getAdapter().getView(0, null, list).findViewById(R.id.tvDelete).performClick();
        // llSave confirms the delete dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.llSave).performClick();
        waitForToast("删除作业成功");
        assertEquals(1, list.getAdapter().getCount());
        // The homework is removed from the server state, not only from the list.
        assertTrue(StubServer.state().homework.stream().noneMatch(h -> h.homeworkId == 10));

        activity.findViewById(R.id.ivModify).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = (EditText) dialog.findViewById(R.id.etTimeName);
        // An emptied name must be refused in the dialog before anything is sent.
        name.setText("");
        dialog.findViewById(R.id.tvSave).performClick();
        assertEquals("作业时间名称不能为空", ShadowToast.getTextOfLatestToast());
        name.setText("周三作业");
        dialog.findViewById(R.id.tvSave).performClick();
        waitForToast("修改作业时间成功");
        assertEquals("周三作业", text(activity, R.id.tvWeek));
        // The new alias is written to the homework that is still listed.
        assertEquals("周三作业", kept.dateAlias);
    }

    @Test
    public void addedHomeworkWithAPictureIsListedToday() throws Exception {
        ActivityController<HomeWorkActivity> home = Robolectric.buildActivity(HomeWorkActivity.class,
                classIntent(HomeWorkActivity.class, 1)).setup();
        TextView week = (TextView) home.get().findViewById(R.id.tvWeek);
        // The test waits for the header so that the alias the add screen receives has been set.
        waitUntil(() -> week.getText().length() > 0);
        home.get().findViewById(R.id.llAdd).performClick();
        Intent add = shadowOf(home.get()).getNextStartedActivity();
        AddHomeWorkActivity activity = Robolectric.buildActivity(AddHomeWorkActivity.class, add).setup().get();
        TextView submit = (TextView) activity.findViewById(R.id.tvOperator);
        submit.performClick();
        assertEquals("作业内容不能为空", ShadowToast.getTextOfLatestToast());
        // A failed check leaves the submit button enabled for another try.
        assertTrue(submit.isEnabled());

        File photo = new File(activity.getCacheDir(), "moon.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        activity.onContextItemSelected(new RoboMenuItem(2));
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ((EditText) activity.findViewById(R.id.etHomeWork)).setText("观察月亮并画下来");
        submit.performClick();
        waitForToast("提交成功");
        State.Homework added = StubServer.state().homework.get(StubServer.state().homework.size() - 1);
        // The stored picture address ends in the uploaded object's name, which must also exist
        // under the bucket key, so the posted address and the upload match.
        String name = added.picture.substring("http://media-bucket.img.example/".length());
        assertTrue(StubServer.state().objects.containsKey("media-bucket/" + name));
        // The new homework takes the date alias that the list screen was showing.
        assertEquals(week.getText().toString(), added.dateAlias);

        // Pausing and resuming reloads the list with the added homework.
        home.pause().resume();
        ListView list = (ListView) home.get().findViewById(R.id.ivHomeWork);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("观察月亮并画下来",
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tvQuestion)).getText().toString());

        // 修改 opens it again with its picture, loaded back from the image host
        AddHomeWorkActivity edit = open(home.get(), list.getAdapter().getView(0, null, list).findViewById(R.id.tvModify),
                AddHomeWorkActivity.class);
        GridView pictures = (GridView) edit.findViewById(R.id.gvPicture);
        // The edit screen lists the picture after loading it back by its address.
        waitUntil(() -> pictures.getAdapter().getCount() == 1);
    }

    @Test
    public void withoutAClassTheScreenCloses() {
        logIn("13800000001");
        HomeWorkActivity activity = Robolectric.buildActivity(HomeWorkActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HomeWorkActivity.class)).create().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void todaysHomeworkWithoutABeginDayIsListed() {
        // A homework with a null begin day and today as its end day must still be listed as
        // today's.
        homework(12, "背诵古诗", "今天", LocalDate.now().toString()).hwBeginDate = null;
        HomeWorkActivity activity = Robolectric.buildActivity(HomeWorkActivity.class,
                classIntent(HomeWorkActivity.class, 1)).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.ivHomeWork);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("今天", text(activity, R.id.tvWeek));
    }

    @Test
    public void renamingKeepsTheLoadedDays() {
        LocalDate today = LocalDate.now();
        // The homework runs from yesterday to two days ahead, so the loaded range spans more than
        // one day.
        State.Homework h = homework(13, "每天跳绳", "本周", today.minusDays(1).toString());
        h.hwEndDate = today.plusDays(2).toString();
        HomeWorkActivity activity = Robolectric.buildActivity(HomeWorkActivity.class,
                classIntent(HomeWorkActivity.class, 1)).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.ivHomeWork);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        activity.findViewById(R.id.ivModify).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etTimeName)).setText("本周跳绳");
        dialog.findViewById(R.id.tvSave).performClick();
        waitForToast("修改作业时间成功");
        assertEquals("本周跳绳", h.dateAlias);
        // Renaming changes only the alias; the begin and end days loaded from the server are sent
        // back unchanged.
        assertEquals(today.minusDays(1).toString(), h.hwBeginDate);
        assertEquals(today.plusDays(2).toString(), h.hwEndDate);
    }

    /** Picks the 12th of next month in the 修改 dialog (a range from today) and saves it under a new name. */
    private static void chooseDays(HomeWorkActivity activity) {
        activity.findViewById(R.id.ivModify).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        DayPickerView picker = (DayPickerView) dialog.findViewById(R.id.pickerView);
        // Adapter position 1 is the month after the one shown first, and clicking its "12" cell
        // ends a range that begins today.
        withText(picker.getAdapter().getView(1, null, picker), "12").performClick();
        ((EditText) dialog.findViewById(R.id.etTimeName)).setText("下月作业");
        dialog.findViewById(R.id.tvSave).performClick();
    }

    @Test
    public void chosenDaysReachTheAddScreen() {
        // end is the 12th of next month, matching the cell chooseDays clicks.
        String today = LocalDate.now().toString(), end = LocalDate.now().plusMonths(1).withDayOfMonth(12).toString();
        HomeWorkActivity empty = Robolectric.buildActivity(HomeWorkActivity.class,
                classIntent(HomeWorkActivity.class, 1)).setup().get();
        TextView week = (TextView) empty.findViewById(R.id.tvWeek);
        waitUntil(() -> week.getText().length() > 0);
        chooseDays(empty);
        empty.findViewById(R.id.llAdd).performClick();
        Intent add = shadowOf(empty).getNextStartedActivity();
        // With nothing listed, the chosen alias and days are passed to the add screen as extras.
        assertEquals(List.of("下月作业", today, end),
                List.of(add.getStringExtra("dateAlias"), add.getStringExtra("hwBeginDate"), add.getStringExtra("hwEndDate")));

        // with today's homework listed, the new days are saved to it and reach the add screen too
        homework(14, "读一本书", "今天", today);
        HomeWorkActivity listed = Robolectric.buildActivity(HomeWorkActivity.class,
                classIntent(HomeWorkActivity.class, 1)).setup().get();
        ListView list = (ListView) listed.findViewById(R.id.ivHomeWork);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        chooseDays(listed);
        // With a homework listed, the chosen days are first saved to the server, which is why this
        // test waits for the success toast.
        waitForToast("修改作业时间成功");
        listed.findViewById(R.id.llAdd).performClick();
        add = shadowOf(listed).getNextStartedActivity();
        assertEquals(List.of(today, end), List.of(add.getStringExtra("hwBeginDate"), add.getStringExtra("hwEndDate")));
    }

    @Test
    public void afterAFailedUploadOrPostEachPictureIsSentOnce() throws Exception {
        AddHomeWorkActivity activity = Robolectric.buildActivity(AddHomeWorkActivity.class,
                classIntent(AddHomeWorkActivity.class, 1)).setup().get();
        File first = pickPicture(activity), second = pickPicture(activity);
        ((EditText) activity.findViewById(R.id.etHomeWork)).setText("观察月亮并画下来");
        TextView submit = (TextView) activity.findViewById(R.id.tvOperator);
        List<State.Homework> homework = StubServer.state().homework;
        int count = homework.size();
        byte[] kept = Files.readAllBytes(first.toPath());
        // Deleting the first kept copy makes its upload fail, so the post must not be sent.
        assertTrue(first.delete());
        submit.performClick();
        waitForToast("上传图片失败");
        long settled = System.currentTimeMillis() + 2000;
        waitUntil(() -> System.currentTimeMillis() > settled); // time for a post that the failure let through
        // No homework was added after the failed upload.
        assertEquals(count, homework.size());
        assertTrue(submit.isEnabled());

        // The copy is restored so that only the post fails on the next attempt.
        Files.write(first.toPath(), kept);
        StubServer.state().homework = null; // the stand-in fails the post (HTTP 500)
        submit.performClick();
        // A failed post shows the network error toast and leaves the button usable.
        waitForToast("网络异常");
        assertTrue(submit.isEnabled());

        StubServer.state().homework = homework;
        submit.performClick();
        waitForToast("提交成功");
        assertEquals(count + 1, homework.size());
        // The final picture field lists each kept copy once, in the order picked, joined by
        // semicolons.
        assertEquals("http://media-bucket.img.example/" + first.getName() + ";http://media-bucket.img.example/" + second.getName(),
                homework.get(count).picture);
    }

    @Test
    public void editingKeepsEachPictureInItsPlace() {
        // Widths 60 and 20 let the test tell the two stored pictures apart after decoding.
        StubServer.state().objects.put("media-bucket/wide.jpg", jpeg(60));
        StubServer.state().objects.put("media-bucket/narrow.jpg", jpeg(20));
        State.Homework h = homework(15, "看图写话", "今天", LocalDate.now().toString());
        String img = "http://media-bucket.img.example/";
        // The middle name has no stored object, so its tile can never load an image.
        h.picture = img + "wide.jpg;" + img + "gone.jpg;" + img + "narrow.jpg";
        HomeWorkActivity home = Robolectric.buildActivity(HomeWorkActivity.class,
                classIntent(HomeWorkActivity.class, 1)).setup().get();
        ListView list = (ListView) home.findViewById(R.id.ivHomeWork);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        AddHomeWorkActivity edit = open(home, list.getAdapter().getView(0, null, list).findViewById(R.id.tvModify),
                AddHomeWorkActivity.class);
        GridView pictures = (GridView) edit.findViewById(R.id.gvPicture);
        // The test waits for both real pictures to decode, and the count of 3 shows that the
        // missing one keeps its place.
        waitUntil(() -> pictures.getCount() == 3 && pictureWidth(pictures, 0) > 0 && pictureWidth(pictures, 2) > 0);
        // The wide picture stays at position 0 and the narrow one at position 2, matching their
        // order in the field.
        assertTrue(pictureWidth(pictures, 0) > pictureWidth(pictures, 2));
        assertEquals(0, pictureWidth(pictures, 1));

        // the tile that stayed empty is the one that goes
        pictures.getAdapter().getView(1, null, pictures).findViewById(R.id.ivClose).performClick();
        edit.findViewById(R.id.tvOperator).performClick();
        waitForToast("提交成功");
        // Removing tile 1 drops the missing picture, and the remaining two keep their order.
        assertEquals(img + "wide.jpg;" + img + "narrow.jpg", h.picture);
    }

    @Test
    public void historyPagesOnPull() {
        // Adds 25 homework, one per day of the same month, with ids 101 to 125.
        for (int i = 1; i <= 25; i++) {
            homework(100 + i, "练习" + i, "第" + i + "天", "2026-11-" + String.format("%02d", i));
        }
        HistoryHomeWorkActivity activity = Robolectric.buildActivity(HistoryHomeWorkActivity.class,
                classIntent(HistoryHomeWorkActivity.class, 1)).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.lvHomeWork);
        // The first load shows 20 rows.
        waitUntil(() -> list.getAdapter().getCount() == 20);
        assertTrue(texts(list.getAdapter().getView(0, null, list)).containsAll(java.util.List.of("星期一", "12.07")));
        // A pull from the bottom appends the next page to the rows already shown rather than
        // replacing them.
        activity.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        waitUntil(() -> list.getAdapter().getCount() == 27);

        // emptied on the server, a pull from the top leaves no rows
        StubServer.state().homework.clear();
        // A pull from the top loads again from the start and replaces the rows, so an empty reply
        // clears the list and shows the empty view.
        activity.onRefresh(SwipyRefreshLayoutDirection.TOP);
        waitUntil(() -> activity.findViewById(R.id.tvEmptyData).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getCount());
    }
}
