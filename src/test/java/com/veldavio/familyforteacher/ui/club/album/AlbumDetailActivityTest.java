/*
 * Opens the 09/15 day of the club album, previews one of its two pictures, then deletes the other
 * in edit mode. It checks the preview intent's extras, the album's tile for that day and the stub
 * server's pictures. The preview intent carries the tapped position and every picture path of the
 * day, so position 1 with a list of 2 paths is expected.
 */
package com.veldavio.familyforteacher.ui.club.album;

import static com.veldavio.familyforteacher.ui.club.album.ClubAlbumMainActivityTest.openAlbum;
import static com.veldavio.familyforteacher.ui.club.album.ClubAlbumMainActivityTest.tapTile;
import static com.veldavio.familyforteacher.ui.club.album.ClubAlbumMainActivityTest.tileTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.ui.PreviewAlbumCommonActivity;
import com.veldavio.familyforteacher.ui.club.ClubTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

public class AlbumDetailActivityTest extends ClubTest {

    @Test
    public void aDaysPicturesPreviewAndSelectedOnesAreDeleted() {
        ClubAlbumMainActivity album = openAlbum();
        tapTile(album, "09/15");
        AlbumDetailActivity detail = next(album, AlbumDetailActivity.class);
        assertEquals("09月15日", text(detail, R.id.tvHeaderTitle));
        GridView pictures = (GridView) detail.findViewById(R.id.gvPictureDetail);
        waitUntil(() -> pictures.getChildCount() == 2);

        pictures.performItemClick(pictures.getChildAt(1), 1, 1);
        Intent preview = shadowOf(detail).getNextStartedActivity();
        assertEquals(PreviewAlbumCommonActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(1, preview.getIntExtra("position", -1));
        assertEquals(2, ((List<?>) preview.getSerializableExtra("imagePaths")).size());

        detail.findViewById(R.id.tvOperator).performClick();  // 编辑
        detail.findViewById(R.id.tvDelete).performClick();
        // Delete with nothing selected only shows a toast; picture 0 is then selected and deleted.
        assertEquals("请选择需要删除的图片", ShadowToast.getTextOfLatestToast());
        pictures.performItemClick(pictures.getChildAt(0), 0, 0);
        detail.findViewById(R.id.tvDelete).performClick();
        waitForToast("图片删除成功");
        assertTrue(detail.isFinishing());
        // Once the detail finishes, the album's 09/15 tile drops from 2张 to 1张.
        waitUntil(() -> tileTexts(album, "09/15").equals(Arrays.asList("09/15", "1张")));
        // The stub's four pictures become three, and the one now at index 1 has pictureId 3.
        assertEquals(3, StubServer.state().clubPictures.size());
        assertEquals(3, StubServer.state().clubPictures.get(1).pictureId);
    }
}
