package com.veldavio.familyforteacher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.familyforteacher.bean.Teacher;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Base of the app's tests: the stand-in server runs once per JVM and is reset before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Before
    public void resetServer() {
        StubServer.reset();
    }

    /**
     * Runs the main looper until the condition holds (Volley delivers there), for at most 10 s of real time; the fake
     * clock moves with real time, so that delayed posts run too.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void waitForToast(String text) {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The texts of the TextViews shown under the view, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The shown view under root whose text is text, or null. */
    public static View withText(View root, String text) {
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

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Shows the activity that from starts next (once it does), which must be of this type, with its intent. */
    public static <T extends Activity> ActivityController<T> start(Activity from, Class<T> type) {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    public static <T extends Activity> T next(Activity from, Class<T> type) {
        return start(from, type).get();
    }

    /** Clicks the view and shows the activity of this type that the click starts. */
    public static <T extends Activity> T open(Activity from, View clicked, Class<T> type) {
        clicked.performClick();
        return next(from, type);
    }

    public static <T extends Activity> T open(Activity from, int viewId, Class<T> type) {
        return open(from, from.findViewById(viewId), type);
    }

    /** Stores the teacher with this phone as logged in, as LoginActivity stores it. */
    public static Teacher logIn(String phone) {
        String token = StubServer.state().newToken(StubServer.state().teacherByPhone(phone));
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("https://api.example:21410/v1/teacher/profile").openConnection();
            c.setRequestProperty("accessToken", token);
            try (InputStream in = c.getInputStream()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                Teacher teacher = JsonUtils.json2obj(new JSONObject(body).getString("resultData"), Teacher.class);
                PreferenceManager.getInstance().putString("accessToken", token);
                PreferenceManager.getInstance().putString("loginAccount", teacher.getContact());
                PreferenceManager.getInstance().put("teacherProfile", teacher);
                return teacher;
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
