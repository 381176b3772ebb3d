package com.veldavio.familyforteacher.ui.club;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.veldavio.familyforteacher.AppTest;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * Club screens: 张丽's 社团 tab, and the screens it leads to, started with the intents their callers start; on a
 * phone-sized screen, where the club detail has room for its contacts.
 */
@Config(qualifiers = "w360dp-h640dp")
abstract class ClubTest extends AppTest {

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

    /** Starts the activity that the given one started last, with its intent. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the finished activity's result back to the one that started it. */
    static void returnResult(Activity from, Activity to) {
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** The shown view under root whose text is text, or null. */
    static View withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }
}
