package com.zaltatro.app;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;

/** Job 1 (sign in) and the start: sign in through LoginActivity2, then MainActivity lists dialogs. */
public class SignInTest extends AppTest {
    @Test
    public void signInThenMainActivityListsDialogs() {
        LoginActivity2 login = start(LoginActivity2.class, null);
        ((EditText) login.findViewById(R.id.username)).setText("anna");
        ((EditText) login.findViewById(R.id.password)).setText("anna-pass");
        login.findViewById(R.id.login_btn).performClick();
        waitFor("sign-in", login::isFinishing);
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(login).getResultCode());
        assertEquals("1", KApplication.session.getMid());

        MainActivity main = start(MainActivity.class, null);
        waitFor("dialogs", () -> shows(main, "Weekend trip"));
        assertTrue(shows(main, "Dmitry Sokolov"));
    }
}
