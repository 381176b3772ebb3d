package com.veldavio.familyforteacher.ui.clazz.circle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.veldavio.familyforteacher.AppTest;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.ui.MainActivity;

import org.robolectric.Robolectric;

/** Area C's tests start at a teacher's main screen, on the first class's dashboard (MyClassFragment). */
public abstract class CircleTest extends AppTest {

    protected static MainActivity dashboard(String phone) {
        logIn(phone);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> main.findViewById(R.id.llClassCircle) != null);
        return main;
    }

    /** The dashboard's parent contacts, once their rows show. */
    protected static ClassContactsActivity contacts(MainActivity main) {
        ClassContactsActivity contacts = open(main, R.id.llParentContact, ClassContactsActivity.class);
        ListView rows = contacts.findViewById(R.id.lvParent);
        waitUntil(() -> rows.getChildCount() > 0);
        return contacts;
    }

    protected static <T extends Activity> T open(Activity from, int viewId, Class<T> type) {
        return open(from, from.findViewById(viewId), type);
    }

    /** A click on the view starts an activity of the type, which is then started with that intent. */
    protected static <T extends Activity> T open(Activity from, View view, Class<T> type) {
        view.performClick();
        return open(from, type);
    }

    protected static <T extends Activity> T open(Activity from, Class<T> type) {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
