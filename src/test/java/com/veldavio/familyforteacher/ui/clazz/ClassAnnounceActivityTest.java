/*
 * Tests the class announcement screen, whose list groups announcements by month, each month row
 * holding a nested list of its announcements. Publishing through PublishAnnounceActivity first
 * rejects empty content and then sends an announcement stamped with today's date. After a reload
 * the new announcement shows up in the first month group. Leaving with back returns a
 * hasNewAnnounce flag to the caller.
 */
package com.veldavio.familyforteacher.ui.clazz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.veldavio.familyforteacher.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.List;

import stubserver.State;
import stubserver.StubServer;

public class ClassAnnounceActivityTest extends ClassTest {

    /**
     * Joins the month row's own texts with those of the first announcement in its nested list, so
     * a single contains check can match either the month label or the newest entry.
     */
    private static List<String> month(ListView months, int position) {
        View row = months.getAdapter().getView(position, null, months);
        ListView items = (ListView) row.findViewById(R.id.lvMonthAnnounce);
        List<String> texts = texts(row);
        texts.addAll(texts(items.getAdapter().getView(0, null, items)));
        return texts;
    }

    @Test
    public void anAnnouncementPublishedAtOnceIsListed() {
        ActivityController<ClassAnnounceActivity> list = Robolectric.buildActivity(ClassAnnounceActivity.class,
                classIntent(ClassAnnounceActivity.class, 1)).setup();
        ListView months = (ListView) list.get().findViewById(R.id.lvClassAnnounce);
        waitUntil(() -> months.getAdapter().getCount() == 1);
        // The state begins with one month group.
        assertTrue(month(months, 0).contains("10月"));

        list.get().findViewById(R.id.ivOperator).performClick();
        PublishAnnounceActivity publish = Robolectric.buildActivity(PublishAnnounceActivity.class,
                shadowOf(list.get()).getNextStartedActivity()).setup().get();
        publish.findViewById(R.id.tvOperator).performClick();
        assertEquals("公告内容不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) publish.findViewById(R.id.etMessage)).setText("周五下午大扫除，请带抹布。");
        publish.findViewById(R.id.tvOperator).performClick();
        waitForToast("发布公告成功");
        State.Announcement sent = StubServer.state().announcements.get(StubServer.state().announcements.size() - 1);
        // The send time is taken when publishing, so the stored time string starts with today's
        // ISO date; the message shows the actual value on failure.
        assertTrue(sent.announceTime, sent.announceTime.startsWith(LocalDate.now().toString()));

        list.pause().resume();
        // Reloading on resume shows a second month group, and the new announcement sits in the
        // first one.
        waitUntil(() -> months.getAdapter().getCount() == 2);
        assertTrue(month(months, 0).contains("周五下午大扫除，请带抹布。"));
        list.get().findViewById(R.id.lyBack).performClick();
        // The flag is set only because something was published while the screen was open.
        assertTrue(shadowOf(list.get()).getResultIntent().getBooleanExtra("hasNewAnnounce", false));
    }
}
