/*
 * Checks two BaseActivity behaviours on the main screen. First, a connection conflict reported by
 * the chat client shows an offline dialog whose llSave button leads to login and finishes the
 * screen. Second, destroying the screen lets its request dispatcher threads end. The thread count
 * is taken over all live threads and compared with the count from before the screen was built.
 */
package com.veldavio.familyforteacher.ui;

import static com.veldavio.familyforteacher.ui.LeftSlidingMenuFragmentTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.hyphenate.EMError;
import com.hyphenate.chat.EMClient;
import com.veldavio.familyforteacher.AppTest;
import com.veldavio.familyforteacher.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

public class BaseActivityTest extends AppTest {

    @Test
    public void loginElsewhereShowsTheOfflineNotice() {
        MainActivity main = startMain();
        EMClient.getInstance().reportDisconnected(EMError.CONNECTION_CONFLICT);
        // Runs queued main-thread work so the dialog posted for the disconnect is shown before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).containsAll(Arrays.asList("下线通知", "重新登录", "退出")));
        dialog.findViewById(R.id.llSave).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void aClosedScreenStopsTheRequestThreadsOfItAndItsPages() {
        logIn("13800000001");
        // Counted after logging in and before the screen exists, so dispatcher threads started by
        // the screen or its pages sit above this baseline.
        int before = volleyThreads();
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        // Threads stop asynchronously, so the count is polled until it is back at the baseline.
        waitUntil(() -> volleyThreads() == before);
    }

    private static int volleyThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Volley runs each request queue on these two thread types.
            if (thread instanceof NetworkDispatcher || thread instanceof CacheDispatcher) {
                count++;
            }
        }
        return count;
    }
}
