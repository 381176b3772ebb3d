/*
 * Tests the club album: its day tiles grouped by year, uploading a camera or gallery photo to a
 * chosen activity day, and stoppable uploads that a day's tile offers as 继续上传. Stopped uploads are
 * seeded as UploadBean lists under the uploadBeanList preference before the album opens.
 * continueUpload restarts one and then runs UploadService by hand, because Robolectric records
 * started services without running them. ShadowPausedAsyncTask.overrideExecutor decides when
 * upload tasks run: queued for later, run inline, or on a thread of their own. The stub's uploads
 * map is swapped to make parts fail or block, and its objects and clubPictures show what was
 * stored.
 */
package com.veldavio.familyforteacher.ui.club.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.UploadBean;
import com.veldavio.familyforteacher.ui.club.ClubTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import stubserver.State;
import stubserver.StubServer;

public class ClubAlbumMainActivityTest extends ClubTest {

    /** The album of the club in the 社团 tab, once loaded. */
    static ClubAlbumMainActivity openAlbum() {
        // 11/18 is the last tile in the seeded album, so waiting for it waits for the days of both
        // years.
        ClubAlbumMainActivity album = openFromClubRow(R.id.llUploadPicture, ClubAlbumMainActivity.class).get();
        waitUntil(() -> tile(album, "11/18") != null);
        return album;
    }

    /** The album's tile of the day MM/dd, or null. */
    static View tile(ClubAlbumMainActivity album, String day) {
        // Tiles sit in a GridView inside each year row. Both levels are searched, and only
        // laid-out children are seen.
        ListView years = (ListView) album.findViewById(R.id.lvClubAlbum);
        for (int i = 0; i < years.getChildCount(); i++) {
            ViewGroup grid = (ViewGroup) years.getChildAt(i).findViewById(R.id.gvPhoto);
            for (int j = 0; j < grid.getChildCount(); j++) {
                View tile = grid.getChildAt(j);
                // A tile matches on its tvTime text, for example "09/15".
                if (day.equals(((TextView) tile.findViewById(R.id.tvTime)).getText().toString())) return tile;
            }
        }
        return null;
    }

    static void tapTile(ClubAlbumMainActivity album, String day) {
        View tile = tile(album, day);
        GridView days = (GridView) tile.getParent();
        // Goes through the grid's item listener with the tile's index in its own grid, as a tap
        // would.
        days.performItemClick(tile, days.indexOfChild(tile), 0);
    }

    static List<String> tileTexts(ClubAlbumMainActivity album, String day) {
        View tile = tile(album, day);
        // An absent tile gives an empty list, so a waitUntil condition on it stays false instead
        // of throwing.
        return tile == null ? Collections.<String>emptyList() : texts(tile);
    }

    /** A picture file as the camera or the gallery leaves it. */
    static File photo(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a real 60×40 JPEG at quality 90, so code that reads the file can decode it.
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Picks the activity day at this position, then 完成 and, off wifi, 继续上传 in the dialog. */
    static void pickDayAndFinish(UploadAlbumSecondActivity dates, int position) {
        GridView grid = (GridView) dates.findViewById(R.id.gvDate);
        // Four activity days are offered, in the order the camera test asserts: position 1 is
        // 09月17日 and position 3 is 11月18日.
        waitUntil(() -> grid.getChildCount() == 4);
        grid.getChildAt(position).findViewById(R.id.llClubTime).performClick();
        dates.findViewById(R.id.tvOperator).performClick();
        // The dialog's llSave is the 继续上传 choice. Idling the main looper then delivers the work
        // that finishing the screen posts.
        ShadowDialog.getLatestDialog().findViewById(R.id.llSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the upload service as the system does when the album starts it. */
    static void runUploadService(ClubAlbumMainActivity album) {
        Intent service = shadowOf(album).getNextStartedService();
        // startCommand(0, 1) passes no flags and start id 1, running the service with the intent
        // the album sent.
        Robolectric.buildService(UploadService.class, service).create().startCommand(0, 1);
    }

    /** A day's upload of this many photos, stopped, as UploadTask leaves it. */
    static UploadBean stoppedUpload(String date, int photos) throws IOException {
        UploadBean bean = new UploadBean();
        // The date is in yyyy-MM-dd form; for example, 2025-09-15 shows on the 09/15 tile.
        bean.setClubId(1);
        bean.setDate(date);
        bean.setPathList(new ArrayList<String>());
        for (int i = 0; i < photos; i++) {
            // Each photo is a real file in the cache directory named after the date and index,
            // such as 2025-09-15-0.jpg.
            bean.getPathList().add(photo(new File(RuntimeEnvironment.getApplication().getCacheDir(), date + "-" + i + ".jpg")).getPath());
        }
        bean.setTotalNum(photos);
        // totalNum equals the photo count, and the stop flag makes the album show the day as 继续上传.
        bean.setStop(true);
        return bean;
    }

    /** 继续上传 on the day's tile of this many photos, 继续上传 in the dialog, and the upload service that this starts. */
    static void continueUpload(ClubAlbumMainActivity album, String day, int photos) {
        tile(album, day).findViewById(R.id.tvContinue).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.llSave).performClick();
        // The tile shows 0/N once the upload has restarted and before anything is sent. Only then
        // is the service run.
        waitUntil(() -> tileTexts(album, day).contains("0/" + photos));
        runUploadService(album);
    }

    /** The stand-in forgets the next uploads that it begins, so their parts fail as when an upload id has expired. */
    static void loseUploads(int count) {
        // put stores nothing for the first count calls. With count 3, the first three uploads
        // begun are dropped and the fourth is kept, so parts sent under a dropped id find no
        // upload.
        StubServer.state().uploads = new HashMap<String, State.Upload>() {
            int lost;

            @Override
            public State.Upload put(String id, State.Upload upload) {
                // lost++ counts every put, so once count is passed, each later put stores
                // normally.
                return lost++ < count ? null : super.put(id, upload);
            }
        };
    }

    @Test
    public void albumShowsEachYearsDaysWithCountAndDate() {
        // Years come newest first, each followed by its days newest first with their picture
        // counts.
        ClubAlbumMainActivity album = openAlbum();
        assertEquals(Arrays.asList("2025", "09/17", "1张", "09/15", "2张", "2024", "11/18", "1张"),
                texts(album.findViewById(R.id.lvClubAlbum)));
    }

    @Test
    public void cameraPhotoIsUploadedToTheChosenActivityDay() throws IOException {
        ClubAlbumMainActivity album = openAlbum();
        album.findViewById(R.id.ivOperator).performClick();
        // Robolectric has no media provider to turn the photo's file Uri into a content Uri, as targets before R do
        album.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.R;
        album.onContextItemSelected(new RoboMenuItem(1));  // 拍照上传
        // The camera intent names its output file in EXTRA_OUTPUT. The test writes the photo there
        // itself and returns RESULT_OK, as a camera app would.
        Intent camera = shadowOf(album).getNextStartedActivityForResult().intent;
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertTrue(shot.getParentFile().isDirectory());    // the camera app writes into an existing folder
        photo(shot);
        shadowOf(album).receiveResult(camera, Activity.RESULT_OK, null);

        UploadAlbumSecondActivity dates = next(album, UploadAlbumSecondActivity.class);
        GridView grid = (GridView) dates.findViewById(R.id.gvDate);
        waitUntil(() -> grid.getChildCount() == 4);
        assertEquals(Arrays.asList("10月13日", "09月17日", "09月15日", "11月18日"), texts(grid));
        dates.findViewById(R.id.tvOperator).performClick();
        // 完成 without a chosen day is refused with a toast.
        assertEquals("请先选择活动时间", ShadowToast.getTextOfLatestToast());
        pickDayAndFinish(dates, 1);
        assertTrue(dates.isFinishing());
        // Choosing 09月17日 puts an in-progress 0/1 on that tile, and tapping the tile then only
        // shows a toast that an upload is running.
        waitUntil(() -> tileTexts(album, "09/17").contains("0/1"));
        tapTile(album, "09/17");
        assertEquals("正在上传图片", ShadowToast.getTextOfLatestToast());

        runUploadService(album);
        // The tile goes from 1张 to 2张 when the service finishes, and the progress text disappears.
        waitUntil(() -> tileTexts(album, "09/17").contains("2张") && !tileTexts(album, "09/17").contains("0/1"));
        // The new picture comes fifth and is dated 2025-09-17. Its file is in sample-bucket under
        // the last path segment of its URL.
        assertEquals(5, StubServer.state().clubPictures.size());
        String url = StubServer.state().clubPictures.get(4).pictureUrl;
        assertEquals("2025-09-17", StubServer.state().clubPictures.get(4).actDate);
        assertTrue(StubServer.state().objects.containsKey("sample-bucket/" + url.substring(url.lastIndexOf('/') + 1)));
    }

    @Test
    public void stoppedUploadContinuesAndARunningOneIsCancelled() throws IOException {
        PreferenceManager.getInstance().put("uploadBeanList", Arrays.asList(stoppedUpload("2025-09-15", 1), stoppedUpload("2025-09-17", 1)));
        ClubAlbumMainActivity album = openAlbum();
        waitUntil(() -> tileTexts(album, "09/15").contains("继续上传"));

        // With the default executor, continuing 09/15 runs to its end: the tile reaches 3张, while
        // 09/17 stays stopped.
        continueUpload(album, "09/15", 1);
        waitUntil(() -> tileTexts(album, "09/15").contains("3张") && tileTexts(album, "09/17").contains("继续上传"));
        assertFalse(tileTexts(album, "09/15").contains("继续上传"));

        // the next upload is cancelled before its task gets a thread
        List<Runnable> queued = new ArrayList<>();
        // Tasks are only queued, so the close below comes first. Running them afterwards must
        // neither store an object nor add a picture.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        continueUpload(album, "09/17", 1);
        tile(album, "09/17").findViewById(R.id.ivClose).performClick();
        waitUntil(() -> tileTexts(album, "09/17").equals(Arrays.asList("09/17", "1张")));
        queued.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the 09/15 photo reached storage, pictures stay at five, and both saved uploads are
        // gone from the preference.
        assertEquals(1, StubServer.state().objects.size());
        assertEquals(5, StubServer.state().clubPictures.size());
        assertTrue(PreferenceManager.getInstance().getList("uploadBeanList", UploadBean.class).isEmpty());
    }

    @Test
    public void aFailedPhotoIsSentAgainAndTheThirdFailureStopsTheDay() throws IOException {
        PreferenceManager.getInstance().put("uploadBeanList", Arrays.asList(stoppedUpload("2025-09-15", 1), stoppedUpload("2025-09-17", 2)));
        ClubAlbumMainActivity album = openAlbum();
        waitUntil(() -> tileTexts(album, "09/17").contains("继续上传"));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);  // the service's upload runs to its end

        // The first upload begun is dropped, so the photo fails once and is sent again. Inline
        // tasks finish inside continueUpload, so the count is checked at once.
        loseUploads(1);
        continueUpload(album, "09/15", 1);
        assertEquals(1, StubServer.state().objects.size());
        waitUntil(() -> tileTexts(album, "09/15").equals(Arrays.asList("09/15", "3张")));

        // Three dropped uploads make the first 09/17 photo fail three times. The day stops with
        // nothing stored, and both its paths are kept in the saved bean.
        loseUploads(3);
        continueUpload(album, "09/17", 2);
        assertEquals(1, StubServer.state().objects.size());
        waitUntil(() -> tileTexts(album, "09/17").contains("继续上传"));
        UploadBean stopped = PreferenceManager.getInstance().getList("uploadBeanList", UploadBean.class).get(0);
        assertTrue(stopped.isStop());
        assertEquals(2, stopped.getPathList().size());
    }

    @Test
    public void aNetworkChangeStopsTheWholeRunningUploadOnly() throws Exception {
        PreferenceManager.getInstance().put("uploadBeanList", Arrays.asList(stoppedUpload("2025-09-15", 1), stoppedUpload("2025-09-17", 2)));
        ClubAlbumMainActivity album = openAlbum();
        waitUntil(() -> tileTexts(album, "09/17").contains("继续上传"));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        continueUpload(album, "09/15", 1);
        waitUntil(() -> tileTexts(album, "09/15").equals(Arrays.asList("09/15", "3张")));
        CountDownLatch answer = new CountDownLatch(1);  // the stand-in holds the first photo's parts till then
        // get blocks until the latch opens, holding the upload thread inside its part upload while
        // the network change is delivered.
        StubServer.state().uploads = new HashMap<String, State.Upload>() {
            @Override
            public State.Upload get(Object id) {
                try {
                    answer.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return super.get(id);
            }
        };
        List<Runnable> queued = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        continueUpload(album, "09/17", 2);
        // The 09/17 task runs on its own thread, so the main looper stays free to deliver the
        // broadcast.
        Thread upload = new Thread(queued.get(0));
        upload.start();
        // A non-empty map shows the upload has begun and is now blocked in get.
        waitUntil(() -> !StubServer.state().uploads.isEmpty());

        // networkChange arrives while 09/17 is running. Idling for five seconds lets delayed
        // reactions run before the latch is released.
        album.sendBroadcast(new Intent("networkChange"));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        answer.countDown();
        upload.join();
        waitUntil(() -> tileTexts(album, "09/17").contains("继续上传"));
        assertEquals(1, StubServer.state().objects.size());
        List<String> stopped = new ArrayList<>();  // the days that the uploads report stopped
        // Only 2025-09-17 is reported in a stop broadcast; the 09/15 upload, already finished, is
        // not.
        for (Intent sent : shadowOf(album.getApplication()).getBroadcastIntents()) {
            if ("stop".equals(sent.getAction())) stopped.add(sent.getStringExtra("date"));
        }
        assertEquals(Arrays.asList("2025-09-17"), stopped);
    }

    @Test
    public void closingAnUploadStopsEveryOneAndAWaitingOneCanBeContinued() throws IOException {
        PreferenceManager.getInstance().put("uploadBeanList", Arrays.asList(stoppedUpload("2025-09-15", 1)));
        ClubAlbumMainActivity album = openAlbum();
        waitUntil(() -> tileTexts(album, "09/15").contains("继续上传"));
        List<Runnable> queued = new ArrayList<>();  // neither upload gets a thread before the close
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        continueUpload(album, "09/15", 1);
        // A gallery pick of one photo for 09月17日 is sent to UploadAlbumSecondActivity while the
        // 09/15 upload is still queued.
        File shot = photo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.jpg"));
        Intent picked = new Intent(album, UploadAlbumSecondActivity.class).putExtra("clubId", 1)
                .putStringArrayListExtra("paths", new ArrayList<>(Arrays.asList(shot.getPath())));
        pickDayAndFinish(Robolectric.buildActivity(UploadAlbumSecondActivity.class, picked).setup().get(), 1);
        waitUntil(() -> tileTexts(album, "09/17").contains("0/1"));
        runUploadService(album);

        // Closing the 09/15 upload stops both uploads, and its tile falls back to the stored 2张.
        tile(album, "09/15").findViewById(R.id.ivClose).performClick();
        waitUntil(() -> tileTexts(album, "09/15").equals(Arrays.asList("09/15", "2张")));
        // the close's own refresh may come before the waiting upload is saved as stopped: the album shows it when opened
        waitUntil(() -> PreferenceManager.getInstance().getList("uploadBeanList", UploadBean.class).get(0).isStop());
        // The queued tasks run only after the close and must store nothing.
        queued.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(StubServer.state().objects.isEmpty());
        // A fresh album shows the 09/17 upload as stopped, so it can be continued.
        ClubAlbumMainActivity again = openAlbum();
        waitUntil(() -> tileTexts(again, "09/17").contains("继续上传"));
    }

    @Test
    public void stoppedUploadsShowInAnAlbumWithoutPictures() throws IOException {
        // With no pictures left, the album is built from stopped uploads alone, and the 2025 year
        // row comes first.
        StubServer.state().clubPictures.clear();
        PreferenceManager.getInstance().put("uploadBeanList", Arrays.asList(stoppedUpload("2025-09-15", 1), stoppedUpload("2025-10-13", 1)));
        ClubAlbumMainActivity album = openFromClubRow(R.id.llUploadPicture, ClubAlbumMainActivity.class).get();
        waitUntil(() -> tileTexts(album, "09/15").contains("继续上传") && tileTexts(album, "10/13").contains("继续上传"));
        assertEquals("2025", texts(album.findViewById(R.id.lvClubAlbum)).get(0));
    }

    @Test
    public void anUploadToAYearWithoutAlbumShowsInANewYear() throws IOException {
        // With 2024's pictures removed there is no 2024 row. Uploading to 11月18日 must add one
        // while the upload is still at 0/1.
        StubServer.state().clubPictures.removeIf(p -> p.actDate.startsWith("2024"));
        ClubAlbumMainActivity album = openFromClubRow(R.id.llUploadPicture, ClubAlbumMainActivity.class).get();
        waitUntil(() -> tile(album, "09/17") != null);
        File shot = photo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.jpg"));
        Intent picked = new Intent(album, UploadAlbumSecondActivity.class).putExtra("clubId", 1)
                .putStringArrayListExtra("paths", new ArrayList<>(Arrays.asList(shot.getPath())));
        pickDayAndFinish(Robolectric.buildActivity(UploadAlbumSecondActivity.class, picked).setup().get(), 3);  // 11月18日
        waitUntil(() -> tileTexts(album, "11/18").contains("0/1"));
        assertTrue(texts(album.findViewById(R.id.lvClubAlbum)).contains("2024"));
    }
}
