/*
 * Drives the local-upload path of the club album under Robolectric. Two pictures are inserted into
 * the device media store, then the test walks the folder list, the photo grid and the date step,
 * and runs the upload service against the stub server. Assertions check the counts shown at each
 * screen, that every picker closes once a day is picked, and how the album tile changes before and
 * after the upload.
 */
package com.veldavio.familyforteacher.ui.club.album;

import static com.veldavio.familyforteacher.ui.club.album.ClubAlbumMainActivityTest.openAlbum;
import static com.veldavio.familyforteacher.ui.club.album.ClubAlbumMainActivityTest.photo;
import static com.veldavio.familyforteacher.ui.club.album.ClubAlbumMainActivityTest.pickDayAndFinish;
import static com.veldavio.familyforteacher.ui.club.album.ClubAlbumMainActivityTest.runUploadService;
import static com.veldavio.familyforteacher.ui.club.album.ClubAlbumMainActivityTest.tileTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ListView;

import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.ui.club.ClubTest;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import stubserver.StubServer;

public class LocalAlbumUploadActivityTest extends ClubTest {

    @Test
    public void pickedDevicePicturesAreUploadedAndThePickersClose() throws IOException {
        ClubAlbumMainActivity album = openAlbum();
        // Both names get the same DCIM/Camera relative path, so they land in one folder; the DATA
        // column of each new row gives the file path that photo() receives.
        for (String name : Arrays.asList("a.jpg", "b.jpg")) {  // the device's pictures
            ContentValues picture = new ContentValues();
            picture.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            picture.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            picture.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera");
            Uri uri = album.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture);
            // The cursor starts before its first row, so moveToFirst must run before getString can
            // read the path of the row just inserted.
            try (Cursor c = album.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
                c.moveToFirst();
                photo(new File(c.getString(0)));
            }
        }
        // Item id 2 is the context-menu entry named by the trailing note, which opens the folder
        // picker.
        album.onContextItemSelected(new RoboMenuItem(2));  // 本地上传

        LocalAlbumUploadActivity folders = next(album, LocalAlbumUploadActivity.class);
        ListView list = (ListView) folders.findViewById(R.id.lvAlbum);
        // The folder list fills asynchronously, hence the wait; both pictures share one folder, so
        // it shows one row with "Camera" and a count of 2.
        waitUntil(() -> list.getChildCount() == 1);
        assertEquals(Arrays.asList("Camera", "2张"), texts(list));
        list.performItemClick(list.getChildAt(0), 0, 0);
        PhotoAlbumActivity photos = next(folders, PhotoAlbumActivity.class);
        GridView grid = (GridView) photos.findViewById(R.id.gvPhoto);
        // The grid also loads asynchronously; both cells are clicked to select both pictures
        // before the next-step button is pressed.
        waitUntil(() -> grid.getChildCount() == 2);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        photos.findViewById(R.id.tvOperator).performClick();  // 下一步

        UploadAlbumSecondActivity dates = next(photos, UploadAlbumSecondActivity.class);
        pickDayAndFinish(dates, 0);
        // Finishing the date step must close all three picker screens, not only the last one.
        assertTrue(folders.isFinishing() && photos.isFinishing() && dates.isFinishing());
        // Before the service runs, the 10/13 tile shows "0/2", zero of the two pictures done.
        waitUntil(() -> tileTexts(album, "10/13").contains("0/2"));
        runUploadService(album);
        // Once runUploadService has run, the tile drops the progress text and shows only the date
        // and the picture count.
        waitUntil(() -> tileTexts(album, "10/13").equals(Arrays.asList("10/13", "2张")));
        // The total of 6 includes the pictures the stub state already held before this upload.
        assertEquals(6, StubServer.state().clubPictures.size());
    }
}
