package com.veldavio.familyforteacher.ui;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.veldavio.familyforteacher.AppTest;
import com.veldavio.familyforteacher.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTest {

    @Test
    public void emptyPhoneAsksForIt() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etPassword)).setText("123456");
        activity.findViewById(R.id.tvLogin).performClick();
        assertEquals("手机号或工号不能为空", ShadowToast.getTextOfLatestToast());
    }
}
