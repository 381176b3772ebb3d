/*
 * Drives 张丽's 社团 tab and the club screens it leads to, against the stub server's seeded clubs.
 * Each test starts from clubTab() or firstClubDetail() and clicks through rows, headers and
 * dialogs. It then checks one of three things: the started intent's target and extras, the texts a
 * screen lays out, or the stub server's state after a save. Lists and toasts arrive
 * asynchronously, so each test waits with waitUntil or waitForToast before it reads a list or
 * checks a result.
 */
package com.veldavio.familyforteacher.ui.club;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.ui.MainActivity;
import com.veldavio.familyforteacher.ui.club.album.ClubAlbumMainActivity;
import com.veldavio.familyforteacher.ui.club.named.NamedHistoryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stubserver.State;
import stubserver.StubServer;

@Config(qualifiers = "w360dp-h640dp")  // phone-sized: the club detail has room for its contacts
public class ClubMainFragmentTest extends ClubTest {

    /**
     * Reads the first club row's texts in layout order: name, weekdays, time span, the 点名 and 相册
     * labels, the 成员 label, their numbers and the +1 badge. Reordering views in the row layout
     * breaks this list.
     */
    @Test
    public void myClubsShowTheirCountsAndOpenTheirScreens() {
        MainActivity main = clubTab();
        // 张丽 runs two clubs, so the tab's counter reads 2个.
        assertEquals("2个", texts(main.findViewById(R.id.tvClubNum)).get(0));
        View row = ((ListView) main.findViewById(R.id.lvTeacherClub)).getChildAt(0);
        assertEquals(Arrays.asList("小小书法社", "周一 周三", "15:30:00~16:30:00", "点名", "相册", "4", "成员", "2", "+1"), texts(row));

        // 点名 must start the history screen with club id 1 under "ClubId" with a capital C. The
        // member screen below reads "clubId" instead, so each assertion uses the key its own
        // screen reads.
        row.findViewById(R.id.llNamed).performClick();
        Intent named = shadowOf(main).getNextStartedActivity();
        assertEquals(NamedHistoryActivity.class.getName(), named.getComponent().getClassName());
        assertEquals(1, named.getIntExtra("ClubId", 0));
        row.findViewById(R.id.llUploadPicture).performClick();
        assertEquals(ClubAlbumMainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, open(main, row.findViewById(R.id.llMember), OrgMemberActivity.class).getIntent().getIntExtra("clubId", 0));
        // Opening the members from the row also stores waitOrgMember1 as 1, the same number as the
        // row's +1 badge.
        assertEquals(1, PreferenceManager.getInstance().getInt("waitOrgMember1", 0));
        ListView clubs = (ListView) main.findViewById(R.id.lvTeacherClub);
        // A click on the row itself, rather than on one of its inner views, opens the detail
        // flagged as started from the club tab.
        clubs.performItemClick(row, 0, 0);
        assertEquals(true, next(main, OrgDetailsActivity.class).getIntent().getBooleanExtra("isFromClubMain", false));
    }

    /**
     * Each screen gets the extras its callers pass, but no one is logged in, so the screen must
     * already be finishing after create().
     */
    @Test
    public void clubScreensOpenedWithoutALoginClose() {
        for (Class<? extends Activity> screen : Arrays.asList(AllOrgActivity.class, OrgDetailsActivity.class, OrgMemberActivity.class)) {
            Intent intent = new Intent().putExtra("clubId", 1).putExtra("isFromClubMain", true);
            assertTrue(screen.getSimpleName(), Robolectric.buildActivity(screen, intent).create().get().isFinishing());
        }
    }

    @Test
    public void allClubsOfTheSchoolPageAndOpenTheirDetail() {
        MainActivity main = clubTab();
        AllOrgActivity all = open(main, R.id.llAllClub, AllOrgActivity.class);
        ListView list = (ListView) all.findViewById(R.id.lvOrg);
        // The second row is read only once both clubs are laid out.
        waitUntil(() -> list.getChildCount() == 2);
        assertEquals(Arrays.asList("趣味数学社", "1人", "二年级", "周二", "16:00:00~17:00:00"), texts(list.getChildAt(1)));
        // A bottom pull asks for the next page; with every club already listed, the screen answers
        // with the 没有更多社团了 toast.
        all.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        waitForToast("没有更多社团了");
        list.performItemClick(list.getChildAt(1), 1, 1);
        OrgDetailsActivity detail = next(all, OrgDetailsActivity.class);
        assertEquals("趣味数学社", text(detail, R.id.tvOrgName));
        assertNull(withText(detail.findViewById(R.id.lyHeader), "编辑"));   // 张丽 does not run it
    }

    @Test
    public void detailShowsTheClubAndDialsItsContacts() {
        OrgDetailsActivity detail = firstClubDetail(clubTab());
        assertEquals(Arrays.asList("小小书法社", "一年级 二年级", "周一 周三 15:30:00~16:30:00", "2人", "艺术楼201",
                "练习硬笔和毛笔书法，培养良好的书写习惯。"), Arrays.asList(text(detail, R.id.tvOrgName), text(detail, R.id.tvGrade),
                text(detail, R.id.tvOrgTime), text(detail, R.id.tvOrgNum), text(detail, R.id.tvOrgAddress), text(detail, R.id.tvOrgDes)));
        // For her own first club the header does offer 编辑, unlike the other club's detail in the
        // test above.
        assertNotNull(withText(detail.findViewById(R.id.lyHeader), "编辑"));
        ListView contacts = (ListView) detail.findViewById(R.id.lvContact);
        // Contact row 1 is 李强; tapping it starts a dial intent whose data is tel: followed by his
        // number.
        assertEquals(Arrays.asList("李强", "13800000002"), texts(contacts.getChildAt(1)));
        contacts.getChildAt(1).performClick();
        assertEquals("tel:13800000002", shadowOf(detail).getNextStartedActivity().getDataString());
    }

    @Test
    public void anEditShowsInTheDetail() {
        OrgDetailsActivity detail = firstClubDetail(clubTab());
        EditClubActivity edit = open(detail, R.id.tvOperator, EditClubActivity.class);
        // The edit screen fills its pickers from the club. Grade and weekday texts end in a space,
        // one after each chosen item, while the times show the full hh:mm:ss.
        assertEquals(Arrays.asList("一年级 二年级 ", "周一 周三 ", "15:30:00", "16:30:00"), Arrays.asList(text(edit, R.id.tvGrade),
                text(edit, R.id.tvWeek), text(edit, R.id.tvBeginTime), text(edit, R.id.tvEndTime)));
        tick(edit, R.id.lyGrade, 0, 1);                                   // 一年级 and 二年级 ticked off
        // Saving with no grade chosen is refused with the 年级为必选项 toast.
        click(edit, R.id.tvOperator);
        assertEquals("年级为必选项", ShadowToast.getTextOfLatestToast());
        // Ticking the same two rows again restores both grades, so the next save passes the check.
        tick(edit, R.id.lyGrade, 0, 1);
        ((EditText) edit.findViewById(R.id.etAddress)).setText("艺术楼305");
        click(edit, R.id.tvOperator);
        waitForToast("修改社团信息成功");
        // The detail reloads after the save, so the new address is awaited rather than read at
        // once.
        waitUntil(() -> text(detail, R.id.tvOrgAddress).equals("艺术楼305"));
        // The stub's first club still has weekdays MON and WED and contacts 1 and 2, so the save
        // sent the unchanged fields along with the new address.
        State.Club club = StubServer.state().clubs.get(0);
        assertEquals(Arrays.asList("MON", "WED"), club.weekdayList);
        assertEquals(Arrays.asList(1, 2), club.contact);
    }

    @Test
    public void aFrozenClubLeavesTheSchoolsList() {
        MainActivity main = clubTab();
        OrgDetailsActivity detail = firstClubDetail(main);
        EditClubActivity edit = open(detail, R.id.tvOperator, EditClubActivity.class);
        // tvDelete asks for confirmation, and the dialog's llSave confirms the freeze.
        click(edit, R.id.tvDelete);
        ShadowDialog.getLatestDialog().findViewById(R.id.llSave).performClick();
        waitForToast("冻结社团信息成功");
        assertTrue(edit.isFinishing());
        // The edit screen is finishing as soon as the toast shows. The detail closing and the
        // tab's count dropping to 1个 happen later, so both are awaited together.
        waitUntil(() -> detail.isFinishing() && text(main, R.id.tvClubNum).equals("1个"));
        assertEquals(View.GONE, main.findViewById(R.id.lvTeacherClub).getVisibility());
        ListView list = (ListView) open(main, R.id.llAllClub, AllOrgActivity.class).findViewById(R.id.lvOrg);
        waitUntil(() -> list.getChildCount() > 0);
        // getCount rather than getChildCount proves the school's list now holds a single club, the
        // one she does not run.
        assertEquals(1, list.getCount());
        assertEquals("趣味数学社", texts(list.getChildAt(0)).get(0));
    }
}
