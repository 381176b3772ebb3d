/*
 * Checks the announcement screen reached from the main menu. The unread badge shows at start and
 * is hidden once the list opens, and the announcements are shown with their author. All three
 * stored under "announceList" in preferences are marked read, and the shared unread counter is
 * back to zero.
 */
package com.veldavio.familyforteacher.ui.me;

import static com.veldavio.familyforteacher.ui.LeftSlidingMenuFragmentTest.content;
import static com.veldavio.familyforteacher.ui.LeftSlidingMenuFragmentTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.familyforteacher.AppTest;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.Announce;
import com.veldavio.familyforteacher.ui.FragmentDefaultMain;
import com.veldavio.familyforteacher.ui.MainActivity;

import org.junit.Test;

import java.util.List;

public class AnnounceFragmentTest extends AppTest {

    @Test
    public void storedAnnouncementsAreShownAndMarkedRead() {
        MainActivity main = startMain();
        View badge = main.findViewById(R.id.tvUnReadNum);
        // The badge becomes visible only after unread announcements have loaded.
        waitUntil(() -> badge.getVisibility() == View.VISIBLE);
        main.findViewById(R.id.llAnnounce).performClick();
        waitUntil(() -> content(main) instanceof AnnounceFragment);
        // The badge is already hidden as soon as the fragment is switched in, before the list
        // content is waited on.
        assertEquals(View.GONE, badge.getVisibility());
        View list = content(main).getView().findViewById(R.id.lvAnnounce);
        waitUntil(() -> texts(list).contains("秋季运动会将于10月20日举行，请班主任组织学生报名。"));
        assertTrue(texts(list).contains("王芳"));
        List<Announce> stored = PreferenceManager.getInstance().getList("announceList", Announce.class);
        assertEquals(3, stored.size());
        for (Announce announce : stored) {
            assertTrue(announce.isReadState());
        }
        // unReadAnnounceCount is a static field read by other screens, so it must be reset along
        // with the stored read flags.
        assertEquals(0, FragmentDefaultMain.unReadAnnounceCount);
    }
}
