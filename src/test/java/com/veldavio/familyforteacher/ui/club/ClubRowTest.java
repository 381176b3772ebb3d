package com.veldavio.familyforteacher.ui.club;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.veldavio.familyforteacher.AppTest;
import com.veldavio.familyforteacher.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the tests of a club's jobs: 张丽 logged in, the 社团 tab lists her club 小小书法社.
 */
public abstract class ClubRowTest extends AppTest {

    /** Taps the view of the club's row in the 社团 tab, and shows the activity it starts. */
    public static <T extends Activity> ActivityController<T> openFromClubRow(int viewId, Class<T> type) {
        logIn("13800000001");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ClubMainFragment()).commitNow();
        ListView clubs = (ListView) host.findViewById(R.id.lvTeacherClub);
        waitUntil(() -> clubs.getChildCount() == 1);
        clubs.getChildAt(0).findViewById(viewId).performClick();
        return start(shadowOf(host).getNextStartedActivity(), type);
    }

    /** Shows the activity of the intent, which must be of this type. */
    public static <T extends Activity> ActivityController<T> start(Intent intent, Class<T> type) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }
}
