/*
 * Tests the student page, reached from the last contact row, and the growth album it opens. The
 * student helper waits for the student's name before returning, so each test starts on loaded
 * data. The first test ends by deleting the student through the confirm dialog and checks that the
 * stored class id is cleared. The second checks that the preview intent carries the whole album
 * list and a position that points back to the tapped photo.
 */
package com.veldavio.familyforteacher.ui.clazz.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.Album;
import com.veldavio.familyforteacher.ui.PreviewAlbumCommonActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

public class StudentInfoActivityTest extends CircleTest {

    /** 王小明's page, from his father's row (王建国, the last) in the teacher's contacts. */
    private static StudentInfoActivity student(String teacherPhone) {
        ClassContactsActivity contacts = contacts(dashboard(teacherPhone));
        ListView rows = contacts.findViewById(R.id.lvParent);
        // Index 2 is the last of the three rows shown before any request is approved.
        StudentInfoActivity student = open(contacts, rows.getChildAt(2).findViewById(R.id.llParentContact),
                StudentInfoActivity.class);
        waitUntil(() -> text(student, R.id.tvContactsName).equals("王小明"));
        return student;
    }

    /**
     * Deletion goes through the confirm dialog's save button. The caller waits for the toast
     * before checking that the page finishes and the student's class id is 0.
     */
    private static void delete(StudentInfoActivity student) {
        student.findViewById(R.id.lyDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.llSave).performClick();
    }

    @Test
    public void studentPageShowsPhoneAlbumAndCircleAndHeadTeacherDeletes() {
        StudentInfoActivity student = student("13800000001");
        assertEquals(Arrays.asList("13900000001", "2张"),
                Arrays.asList(text(student, R.id.tvTelephone), text(student, R.id.tvPictureNum)));
        assertEquals(2, ((GridView) student.findViewById(R.id.gvPicture)).getAdapter().getCount());
        student.findViewById(R.id.ivTelephone).performClick();
        assertEquals("tel:13900000001", shadowOf(student).getNextStartedActivity().getDataString());
        open(student, R.id.lyClassCircle, ClassCircleActivity.class);
        delete(student);
        waitForToast("删除成功");
        assertTrue(student.isFinishing());
        assertEquals(0, StubServer.state().student(1).classId);
    }

    @Test
    public void growthAlbumPhotoOpensThePreview() {
        GrowAlbumActivity album = open(student("13800000001"), R.id.lyPicture, GrowAlbumActivity.class);
        ListView semesters = album.findViewById(R.id.ivGrowAlbum);
        // Three texts (the semester title and two dates) appear once the rows are bound. The
        // second photo is then found again through the passed list and position.
        waitUntil(() -> texts(semesters).size() == 3);
        assertEquals(Arrays.asList("一年级上学期", "2025-09-10", "2025-10-01"), texts(semesters));
        ((GridView) semesters.getChildAt(0).findViewById(R.id.gvPhoto)).performItemClick(null, 1, 1);
        Intent preview = shadowOf(album).getNextStartedActivity();
        assertEquals(PreviewAlbumCommonActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("http://img.example/album/1b.jpg",
                ((List<Album>) preview.getSerializableExtra("imagePaths")).get(preview.getIntExtra("position", 0)).getPhoto());
        assertTrue(preview.getBooleanExtra("isFromGrowAlbum", false));
    }
}
