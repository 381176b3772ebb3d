/*
 * Opens the school screen from the main menu and checks that the stub server's school profile is
 * shown: name, address, history, staff figures, a teacher line and the picture count. Tapping the
 * picture count must start PreviewAlbumCommonActivity with the three picture paths.
 */
package com.veldavio.familyforteacher.ui.me;

import static com.veldavio.familyforteacher.ui.LeftSlidingMenuFragmentTest.content;
import static com.veldavio.familyforteacher.ui.LeftSlidingMenuFragmentTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.veldavio.familyforteacher.AppTest;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.ui.MainActivity;
import com.veldavio.familyforteacher.ui.PreviewAlbumCommonActivity;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class MySchoolFragmentTest extends AppTest {

    @Test
    public void schoolInfoIsShownAndItsPicturesOpen() {
        MainActivity main = startMain();
        main.findViewById(R.id.llMySchool).performClick();
        waitUntil(() -> content(main) instanceof MySchoolFragment);
        View school = content(main).getView();
        // The profile arrives asynchronously, so the test waits for one line before checking all
        // of them.
        waitUntil(() -> texts(school).contains("李强 数学高级教师"));
        assertTrue(texts(school).containsAll(Arrays.asList("3张", "明德实验小学", "岳麓区麓山路18号",
                "学校始建于1952年，前身为麓山路小学，2003年更名为明德实验小学。",
                "专任教师86人，其中高级教师32人，市级骨干教师15人。", "李强 数学高级教师", "从教十五年，市级优秀班主任。")));

        school.findViewById(R.id.tvImageCount).performClick();
        Intent preview = shadowOf(main).getNextStartedActivity();
        assertEquals(PreviewAlbumCommonActivity.class.getName(), preview.getComponent().getClassName());
        // The "imagePaths" extra is a serializable list whose size matches the "3张" count.
        assertEquals(3, ((List<?>) preview.getSerializableExtra("imagePaths")).size());
    }
}
