/*
 * Tests the member list of 张丽's first club and the screens reached from it: member detail, the
 * check of waiting members, and search. members() stores the waiting count from the stub server's
 * members as the club row does, then builds the screen for clubId 1 and waits for rows. Tests that
 * change the stub's members must do so before calling it. Changes made in other screens reach the
 * list only after the member screen is paused and resumed, which the tests use to see it reload.
 */
package com.veldavio.familyforteacher.ui.club;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.familyforteacher.FamilyApplication;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.ClubMember;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import stubserver.State;
import stubserver.StubServer;

@Config(qualifiers = "w360dp-h640dp")
public class OrgMemberActivityTest extends ClubTest {

    /** The members of 张丽's first club, opened as its row in the 社团 tab opens them, with its count of waiting ones. */
    private static ActivityController<OrgMemberActivity> members() {
        logIn("13800000001");
        // Counts members whose checkStatus is WAIT: one in the seed, as the +1 badge shows, and
        // two after the approval test adds one.
        long waiting = StubServer.state().clubs.get(0).members.stream().filter(m -> m.checkStatus.equals("WAIT")).count();
        // Stores the count under the key the member screen reads its badge from, as opening from
        // the club row does.
        PreferenceManager.getInstance().putInt("waitOrgMember1", (int) waiting);
        Intent intent = new Intent().putExtra("clubId", 1);
        ActivityController<OrgMemberActivity> members = Robolectric.buildActivity(OrgMemberActivity.class, intent).setup();
        // rows() is called only to wait until the list has laid out rows; its result is not
        // needed.
        rows(list(members.get()));
        return members;
    }

    private static ListView list(OrgMemberActivity members) {
        return (ListView) members.findViewById(R.id.lvParent);
    }

    private static MemberDetailActivity detailOfFirst(OrgMemberActivity members) {
        // The first row's contact area opens the detail, and the name is awaited because the
        // detail fills it asynchronously.
        View contact = list(members).getChildAt(0).findViewById(R.id.llParentContact);
        MemberDetailActivity detail = open(members, contact, MemberDetailActivity.class);
        waitUntil(() -> !text(detail, R.id.tvName).isEmpty());
        return detail;
    }

    @Test
    public void membersAreSortedAndOpenTheirDetailAndTheWaitingOnes() {
        OrgMemberActivity members = members().get();
        // Rows are grouped under the first letter of each name's pinyin, with W before 王小明 and Z
        // before 赵一诺, and each member is followed by their class.
        assertEquals(Arrays.asList("W", "王小明", "一年级(1)班", "Z", "赵一诺", "二年级(1)班"), texts(list(members)));
        assertEquals("王小明", text(detailOfFirst(members), R.id.tvName));
        // The waiting count shows on tvOperator as +1, and tapping it opens the check screen for
        // club 1.
        assertEquals("+1", text(members, R.id.tvOperator));
        assertEquals(1, open(members, R.id.tvOperator, OrgMemberCheckActivity.class).getIntent().getIntExtra("clubId", 0));
    }

    @Test
    public void anApprovedMemberJoinsTheListAndARejectedOneLeaves() {
        // A second waiting member, student 2, is added to the stub before members() runs, so the
        // badge must read +2.
        State.ClubMember liu = new State.ClubMember();
        liu.studentId = 2;
        liu.checkStatus = "WAIT";
        List<State.ClubMember> seeded = StubServer.state().clubs.get(0).members;
        seeded.add(liu);
        ActivityController<OrgMemberActivity> members = members();
        assertEquals("+2", text(members.get(), R.id.tvOperator));
        OrgMemberCheckActivity check = open(members.get(), R.id.tvOperator, OrgMemberCheckActivity.class);
        ListView waiting = (ListView) check.findViewById(R.id.lvParentCheck);
        // Each waiting row shows a name followed by 拒绝 and 通过. Row 1, 刘思思, is rejected first,
        // which leaves 陈浩 alone at row 0 to be approved.
        assertEquals(Arrays.asList("陈浩", "拒绝", "通过", "刘思思", "拒绝", "通过"), rows(waiting));
        waiting.getChildAt(1).findViewById(R.id.ivUnPass).performClick();
        waitForToast("审核成功");
        waitUntil(() -> waiting.getCount() == 1);
        waiting.getChildAt(0).findViewById(R.id.tvPass).performClick();
        waitUntil(() -> waiting.getCount() == 0);
        // The stub had four members after the added one. Rejecting removes 刘思思 and approving keeps
        // 陈浩, so three remain.
        assertEquals(3, seeded.size());
        // Pause and resume make the list reload, so the newly approved 陈浩 appears first, under C.
        members.pause().resume();
        waitUntil(() -> texts(list(members.get())).contains("陈浩"));
        assertEquals(Arrays.asList("C", "陈浩", "一年级(2)班"), texts(list(members.get()).getChildAt(0)));
        // With nobody waiting, the +N badge is hidden.
        assertEquals(View.GONE, members.get().findViewById(R.id.tvOperator).getVisibility());
    }

    @Test
    public void aMemberFoundBySearchOpensTheirDetail() {
        ClubMember other = new ClubMember();    // kept from another club's members, opened before
        other.setNickname("赵六");
        // This locally saved member also contains 赵 but belongs to another club, so the search
        // must still find only 赵一诺.
        FamilyApplication.liteOrm.save(Arrays.asList(other));
        OrgMemberActivity members = members().get();
        // Focusing the search box opens a separate search screen rather than filtering this list
        // in place.
        members.findViewById(R.id.etSearchKey).requestFocus();
        SearchOrgMemberActivity search = next(members, SearchOrgMemberActivity.class);
        ((EditText) search.findViewById(R.id.tvKeyword)).setText("赵");
        ListView found = (ListView) search.findViewById(R.id.lvOrg);
        assertEquals(Arrays.asList("赵一诺", "二年级(1)班"), rows(found));
        found.performItemClick(found.getChildAt(0), 0, 0);
        MemberDetailActivity detail = next(search, MemberDetailActivity.class);
        waitUntil(() -> text(detail, R.id.tvName).equals("赵一诺"));
    }

    @Test
    public void memberDetailShowsAttendanceAndPhoneAndDeletes() {
        ActivityController<OrgMemberActivity> members = members();
        MemberDetailActivity detail = detailOfFirst(members.get());
        // The detail shows the name, class, attendance counts of 3 attended and 0 absent, and the
        // phone number.
        assertEquals(Arrays.asList("王小明", "一年级(1)班", "社团活动参与 3次", "社团活动未到 0次", "13900000001"),
                Arrays.asList(text(detail, R.id.tvName), text(detail, R.id.tvGradeClass), text(detail, R.id.tvRearched),
                        text(detail, R.id.tvNoRearched), text(detail, R.id.tvTelephone)));
        click(detail, R.id.llTelephone);
        assertEquals("tel:13900000001", shadowOf(detail).getNextStartedActivity().getDataString());
        // tvDelete asks for confirmation, and the dialog's llSave confirms the removal.
        click(detail, R.id.tvDelete);
        ShadowDialog.getLatestDialog().findViewById(R.id.llSave).performClick();
        waitForToast("删除社团成员成功");
        assertTrue(detail.isFinishing());
        // After the delete, one ClubMember row is left in the local database.
        assertEquals(1, FamilyApplication.liteOrm.query(ClubMember.class).size());
        members.pause().resume();
        waitUntil(() -> !texts(list(members.get())).contains("王小明"));
    }
}
