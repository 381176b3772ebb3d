/*
 * Covers the password-reset flow and its code screen. The first test runs both steps: a short
 * number is rejected on the device, a valid one leads to the second screen, the stub server's code
 * plus a new password resets it, and logging in with that password reaches MainActivity. The other
 * tests check that a wrong code shows the server's message and that the resend button counts down
 * again once used.
 */
package com.veldavio.familyforteacher.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.veldavio.familyforteacher.AppTest;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.ui.LoginActivity;
import com.veldavio.familyforteacher.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.StubServer;

public class FindPassActivityTest extends AppTest {

    @Test
    public void codeAndNewPasswordResetIt() {
        FindPassFirstActivity first = Robolectric.buildActivity(FindPassFirstActivity.class).setup().get();
        EditText phone = (EditText) first.findViewById(R.id.etPhoneNumber);
        // A seven-digit number fails the local phone check; the toast is shown at once and the
        // test reads it without waiting.
        phone.setText("1380000");
        first.findViewById(R.id.tvOperator).performClick();
        assertEquals("请输入有效手机号码", ShadowToast.getTextOfLatestToast());
        phone.setText("13800000002");
        first.findViewById(R.id.tvOperator).performClick();
        // The next screen starts only after the server replies, so the test polls with
        // peekNextStartedActivity, which leaves the intent in place, then takes it with
        // getNextStartedActivity.
        waitUntil(() -> shadowOf(first).peekNextStartedActivity() != null);
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(FindPassSecondActivity.class.getName(), next.getComponent().getClassName());

        // Building the second screen from that intent passes on the first screen's extras.
        FindPassSecondActivity second = Robolectric.buildActivity(FindPassSecondActivity.class, next).setup().get();
        ((EditText) second.findViewById(R.id.etValidateCode)).setText(StubServer.state().validateCodes.get("13800000002"));
        EditText password = (EditText) second.findViewById(R.id.etNewPwd);
        // Five characters fail the 6 to 14 length rule locally; "abc123" has six and is sent.
        password.setText("abc12");
        second.findViewById(R.id.tvOperator).performClick();
        assertEquals("请输入6-14位密码", ShadowToast.getTextOfLatestToast());
        password.setText("abc123");
        second.findViewById(R.id.tvOperator).performClick();
        waitForToast("重置密码成功");

        // A fresh login with the new password shows the stub server stored it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etPhoneNumber)).setText("13800000002");
        ((EditText) login.findViewById(R.id.etPassword)).setText("abc123");
        login.findViewById(R.id.tvLogin).performClick();
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongCodeShowsTheServersMessage() {
        // The second screen is built directly with phone and isModify extras, skipping the first
        // step.
        Intent intent = new Intent().putExtra("phone", "13800000002").putExtra("isModify", true);
        FindPassSecondActivity second = Robolectric.buildActivity(FindPassSecondActivity.class, intent).setup().get();
        ((EditText) second.findViewById(R.id.etValidateCode)).setText("000000");
        ((EditText) second.findViewById(R.id.etNewPwd)).setText("abc123");
        second.findViewById(R.id.tvOperator).performClick();
        waitForToast("验证码错误");
    }

    @Test
    public void aResentCodeCountsDownAgainBeforeTheNextResend() {
        Intent intent = new Intent().putExtra("phone", "13800000002");
        FindPassSecondActivity second = Robolectric.buildActivity(FindPassSecondActivity.class, intent).setup().get();
        TextView resend = (TextView) second.findViewById(R.id.tvTime);
        // Advancing the main looper by 60 seconds runs the first countdown to its end, after which
        // the label reads "再次获取".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("再次获取", resend.getText().toString());
        resend.performClick();
        // After a resend the label restarts at "60S" and the view stays disabled while it counts
        // down.
        waitUntil(() -> "60S".contentEquals(resend.getText()));
        assertFalse(resend.isEnabled());
    }
}
