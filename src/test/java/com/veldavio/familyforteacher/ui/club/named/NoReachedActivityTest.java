/*
 * Checks that marking an absent member present from the absent list updates the stub server and
 * moves that member into the present list and the roll-call totals. It opens the called 09/17
 * session from the history, opens its absent list, marks the only absent member present, then
 * returns to the roll call and opens its present list.
 */
package com.veldavio.familyforteacher.ui.club.named;

import static com.veldavio.familyforteacher.ui.club.named.NamedHistoryActivityTest.openHistory;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.ui.club.ClubTest;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import stubserver.StubServer;

public class NoReachedActivityTest extends ClubTest {

    @Test
    public void absentMemberMarkedPresentJoinsThePresentList() {
        NamedHistoryActivity history = openHistory().get();
        ListView rows = (ListView) history.findViewById(R.id.lvClubNamed);
        rows.performItemClick(rows.getChildAt(1), 1, 1);  // 09/17: 王小明 present, 赵一诺 absent
        // start() is used here, since the controller is needed later to pause and resume the
        // roll-call screen.
        ActivityController<StartNamedActivity> call = start(history, StartNamedActivity.class);
        View totals = call.get().findViewById(R.id.llFinishedNamed);
        // The totals view appears once the called session's data has loaded.
        waitUntil(() -> totals.getVisibility() == View.VISIBLE);
        call.get().findViewById(R.id.llNoRearched).performClick();

        NoReachedActivity absent = next(call.get(), NoReachedActivity.class);
        ListView list = (ListView) absent.findViewById(R.id.lvNoRearchMember);
        waitUntil(() -> list.getChildCount() == 1);
        assertEquals(Arrays.asList("赵一诺"), texts(list));
        // Clicking ivRearched marks the member present; the row leaves the list only after the
        // server accepts, hence the toast and list waits.
        list.getChildAt(0).findViewById(R.id.ivRearched).performClick();
        waitForToast("点名成功");
        waitUntil(() -> list.getChildCount() == 0);
        // The stub records the change as PRESENT under key 4 of roll call 2.
        assertEquals("PRESENT", StubServer.state().rollCalls.get(2).calls.get(4));

        // Pausing and resuming reloads the roll call, so the totals move from 1 absent and 1
        // present to 0 and 2.
        call.pause().resume();  // back to the roll call
        assertEquals(Arrays.asList("点名完成", "  未到 0", "  已到 2"), texts(totals));
        call.get().findViewById(R.id.llRearched).performClick();
        ReachedMemberActivity present = next(call.get(), ReachedMemberActivity.class);
        ListView presentList = (ListView) present.findViewById(R.id.lvNoRearchMember);
        waitUntil(() -> presentList.getChildCount() == 2);
        assertEquals(Arrays.asList("王小明", "赵一诺"), texts(presentList));
    }
}
