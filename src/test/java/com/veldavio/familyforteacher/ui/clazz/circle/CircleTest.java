package com.veldavio.familyforteacher.ui.clazz.circle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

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

    /** The user leaves the screen and comes back to it. */
    protected static void comeBackTo(Activity a) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dashboard's parent contacts, once their rows show. */
    protected static ClassContactsActivity contacts(MainActivity main) {
        ClassContactsActivity contacts = open(main, R.id.llParentContact, ClassContactsActivity.class);
        ListView rows = contacts.findViewById(R.id.lvParent);
        waitUntil(() -> rows.getChildCount() > 0);
        return contacts;
    }
}
