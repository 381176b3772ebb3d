/*
 * Tests the roll-call history screen of a club against stub server state. openHistory opens the
 * screen from the club row and waits until its list is laid out; the other roll-call tests reuse
 * it. One test checks the header for the coming session and that a past, uncalled session opens
 * read-only; the other clears the club's members and checks that no call can be made.
 */
package com.veldavio.familyforteacher.ui.club.named;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.ListView;

import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.ui.club.ClubTest;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stubserver.StubServer;

public class NamedHistoryActivityTest extends ClubTest {

    /** The roll-call history of the club in the 社团 tab, once loaded. */
    static ActivityController<NamedHistoryActivity> openHistory() {
        // The roll-call history is reached from the row with id llNamed on the club screen.
        ActivityController<NamedHistoryActivity> history = openFromClubRow(R.id.llNamed, NamedHistoryActivity.class);
        ListView rows = (ListView) history.get().findViewById(R.id.lvClubNamed);
        // Both conditions are needed: the adapter can report its 4 entries before the ListView has
        // laid out more than one child, and later clicks use the children.
        waitUntil(() -> rows.getAdapter().getCount() == 4 && rows.getChildCount() > 1);
        return history;
    }

    @Test
    public void comingSessionIsOnTopAndAPastOneOpensReadOnly() {
        NamedHistoryActivity history = openHistory().get();
        // The header row lists the coming session's date, weekday and time, its state and a hint;
        // while the hint reads "未到活动时间" the row is disabled.
        assertEquals(Arrays.asList("99/06/01", "周一 15:30", "未点名", "未到活动时间"), texts(history.findViewById(R.id.llState)));
        assertFalse(history.findViewById(R.id.llState).isEnabled());
        ListView rows = (ListView) history.findViewById(R.id.lvClubNamed);
        // The list starts with its title row, and the called 09/17 session also shows its absent
        // and present counts.
        assertEquals(Arrays.asList("历史点名", "25/10/13", "周一 15:30", "未点名", "25/09/17", "周三 15:30", "已点名", "未到 1", "已到 1"),
                texts(rows));
        rows.performItemClick(rows.getChildAt(0), 0, 0);  // 10/13, not called

        StartNamedActivity call = next(history, StartNamedActivity.class);
        ListView members = (ListView) call.findViewById(R.id.lvNamedMember);
        waitUntil(() -> members.getChildCount() == 2);
        assertEquals(Arrays.asList("王小明", "赵一诺"), texts(members));
        // For this past session the present mark ivRearched is hidden on the first member row.
        assertEquals(View.GONE, members.getChildAt(0).findViewById(R.id.ivRearched).getVisibility());
    }

    @Test
    public void clubWithoutMembersCannotBeCalled() {
        // Clearing the first club's members while moving roll call 4 to a start time makes the
        // header startable in every way except having members.
        StubServer.state().clubs.get(0).members.clear();
        StubServer.state().rollCalls.get(4).date = "2025-10-15 15:30:00";
        NamedHistoryActivity history = openHistory().get();
        assertEquals("社团还没有成员", text(history, R.id.tvNoRearched));
        // With that date and members, StartNamedActivityTest sees the header enabled as "开始点名";
        // here the missing members keep it disabled and show tvNoRearched.
        assertFalse(history.findViewById(R.id.llState).isEnabled());
        ListView rows = (ListView) history.findViewById(R.id.lvClubNamed);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        // Tapping a past session then shows a toast instead of opening the roll call.
        assertEquals("当时还没有社团成员", ShadowToast.getTextOfLatestToast());
    }
}
