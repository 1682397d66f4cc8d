/*
 * Tests the forgot-password screen end to end, starting from the login screen's forget link into
 * ForgetPwdActivity. An address is submitted to the server that AppHost.start brings up, and the
 * outcome is read from the toast and the next started activity. A registered address gets the
 * success toast and a return to LoginActivity, while an unknown one gets the error toast and no
 * navigation.
 */
package com.lanratra.ibraceletplus.oracom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.widget.EditText;

import com.lanratra.ibraceletplus.oracom.standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ForgetPwdActivityTest {

    @Before
    public void setUp() {
        AppHost.start();
    }

    private static Activity ask(String email) throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.llForgetPassword).performClick();
        // The forget screen is built from the intent that the login click started, so it receives
        // whatever extras the login screen puts on it.
        Activity forget = Robolectric.buildActivity(ForgetPwdActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        ((EditText) forget.findViewById(R.id.etName)).setText(email);
        forget.findViewById(R.id.llForgetPwd).performClick();
        // The reply arrives over HTTP on a real thread, so the test idles the looper until a toast
        // appears.
        AppHost.waitFor(AppHost.TOAST);
        return forget;
    }

    @Test
    public void knownAddressGetsPasswordAndReturnsToLogin() throws Exception {
        StandInServer.register("forgetful@example.com", "secret12");
        Activity forget = ask("forgetful@example.com");
        assertEquals(forget.getString(R.string.app_getback_pwd_success), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(forget).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unknownAddressShowsErrorAndStays() throws Exception {
        Activity forget = ask("nobody@example.com");
        assertEquals(forget.getString(R.string.app_getback_pwd_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(forget).getNextStartedActivity());
    }
}
