package com.veldavio.familyforteacher.ui.club;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.veldavio.familyforteacher.AppTest;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Club screens: 张丽's 社团 tab, and the screens it leads to, started with the intents their callers start. */
public abstract class ClubTest extends AppTest {

    /** 张丽's main screen on the 社团 tab, once her clubs are listed (this also caches the school's teachers). */
    static MainActivity clubTab() {
        logIn("13800000001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View tabs = main.findViewById(R.id.tabLayout);
        waitUntil(() -> withText(tabs, "社团") != null);
        withText(tabs, "社团").performClick();
        ListView clubs = (ListView) main.findViewById(R.id.lvTeacherClub);
        waitUntil(() -> clubs.getChildCount() > 0);
        return main;
    }

    /** Taps the view of the club's row in the 社团 tab (hosted alone), and shows the activity it starts. */
    public static <T extends Activity> ActivityController<T> openFromClubRow(int viewId, Class<T> type) {
        logIn("13800000001");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ClubMainFragment()).commitNow();
        ListView clubs = (ListView) host.findViewById(R.id.lvTeacherClub);
        waitUntil(() -> clubs.getChildCount() == 1);
        clubs.getChildAt(0).findViewById(viewId).performClick();
        return start(host, type);
    }

    /** Hands the finished activity's result back to the one that started it. */
    static void returnResult(Activity from, Activity to) {
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** The detail of 张丽's first club, opened from its row in the tab. */
    static OrgDetailsActivity firstClubDetail(MainActivity main) {
        ListView clubs = (ListView) main.findViewById(R.id.lvTeacherClub);
        clubs.performItemClick(clubs.getChildAt(0), 0, 0);
        OrgDetailsActivity detail = next(main, OrgDetailsActivity.class);
        ListView contacts = (ListView) detail.findViewById(R.id.lvContact);
        waitUntil(() -> contacts.getChildCount() > 0);
        return detail;
    }

    /** The texts of a list's rows, once it has laid some out. */
    static List<String> rows(ListView list) {
        waitUntil(() -> list.getChildCount() > 0);
        return texts(list);
    }

    /** Ticks the rows at these positions in the dialog that the row opens, and saves. */
    static void tick(Activity activity, int row, int... positions) {
        click(activity, row);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.lvGrade);
        for (int position : positions) {
            list.performItemClick(null, position, position);
        }
        dialog.findViewById(R.id.tvSave).performClick();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }
}
