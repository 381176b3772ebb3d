/*
 * Runs a live roll call end to end. The coming session's date is moved so it can start, the call
 * is opened from the history header, one member is marked present and the other absent, and the
 * test checks the counters, the stub server's records and the totals the history shows afterwards.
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

import stubserver.State.RollCall;
import stubserver.StubServer;

public class StartNamedActivityTest extends ClubTest {

    @Test
    public void eachMemberCalledMovesTheCountsAndTheHistoryShowsTheTotals() {
        RollCall coming = StubServer.state().rollCalls.get(4);
        // With this date the header offers "开始点名" and accepts a click, unlike the far-off date
        // checked in NamedHistoryActivityTest.
        coming.date = "2025-10-15 15:30:00";  // the coming session has begun
        ActivityController<NamedHistoryActivity> controller = openHistory();
        NamedHistoryActivity history = controller.get();
        assertEquals(Arrays.asList("25/10/15", "周三 15:30", "未点名", "开始点名"), texts(history.findViewById(R.id.llState)));
        history.findViewById(R.id.llState).performClick();

        ActivityController<StartNamedActivity> call = start(history, StartNamedActivity.class);
        ListView members = (ListView) call.get().findViewById(R.id.lvNamedMember);
        waitUntil(() -> members.getChildCount() == 2);
        assertEquals(Arrays.asList("王小明", "赵一诺"), texts(members));
        View counts = call.get().findViewById(R.id.llState);
        // Both counters start at zero; each member marked leaves the list and raises one counter.
        assertEquals(Arrays.asList("  未到 0", "  已到 0"), texts(counts));
        members.getChildAt(0).findViewById(R.id.ivRearched).performClick();
        waitForToast("点名成功");
        waitUntil(() -> members.getChildCount() == 1);
        assertEquals(Arrays.asList("  未到 0", "  已到 1"), texts(counts));
        // After the first member leaves, the remaining member is child 0 again.
        members.getChildAt(0).findViewById(R.id.ivNoRearched).performClick();
        // When no member is left, the finished summary llFinishedNamed shows the final counts.
        waitUntil(() -> texts(call.get().findViewById(R.id.llFinishedNamed)).equals(Arrays.asList("点名完成", "  未到 1", "  已到 1")));
        // The stub records each call by key: key 1 as PRESENT and key 4 as ABSENT.
        assertEquals("PRESENT", coming.calls.get(1));
        assertEquals("ABSENT", coming.calls.get(4));

        // Destroying the roll-call controller and pausing and resuming the history reloads its
        // header, which then shows the totals instead of the start button.
        call.pause().stop().destroy();  // back to the history
        controller.pause().resume();
        waitUntil(() -> texts(history.findViewById(R.id.llState)).contains("已点名"));
        assertEquals(Arrays.asList("25/10/15", "周三 15:30", "已点名", "未到 1", "已到 1"), texts(history.findViewById(R.id.llState)));
    }
}
