/*
 * Drives registration under Robolectric. Each test reaches RegisterActivity from the login
 * screen's register button, fills in the e-mail, password and confirmation, and presses register.
 * A new address toasts success, returns to LoginActivity and can then log in. An address already
 * on StandInServer toasts the register error and stays on the screen. Passwords outside 6 to 16
 * characters, or a confirmation that does not match, set field errors and show no toast.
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
public class RegisterActivityTest {

    @Before
    public void setUp() {
        AppHost.start();
    }

    /**
     * Builds RegisterActivity from the intent the login screen actually started, so the screen
     * gets the extras the app sends, then fills the three fields and presses register. It does not
     * wait, so callers that expect a server reply call AppHost.waitFor themselves.
     */
    private static Activity fill(String email, String password, String confirm) {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.llRegister).performClick();
        Activity register = Robolectric.buildActivity(RegisterActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        ((EditText) register.findViewById(R.id.etName)).setText(email);
        ((EditText) register.findViewById(R.id.etPassword)).setText(password);
        ((EditText) register.findViewById(R.id.etPassword2)).setText(confirm);
        register.findViewById(R.id.llRegister).performClick();
        return register;
    }

    @Test
    public void registeredAccountLogsIn() throws Exception {
        Activity register = fill("newcomer@example.com", "secret12", "secret12");
        // The result toast comes after the click returns, so the test waits with AppHost.TOAST
        // before reading it.
        AppHost.waitFor(AppHost.TOAST);
        assertEquals(register.getString(R.string.app_register_success), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(register).getNextStartedActivity().getComponent().getClassName());

        // Clearing the register toast makes the next assertion read the login result rather than
        // the earlier success message.
        ShadowToast.reset();
        Activity login = AppHost.login("newcomer@example.com", "secret12");
        assertEquals(login.getString(R.string.app_login_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void takenAddressShowsErrorAndStays() throws Exception {
        StandInServer.register("taken@example.com", "secret12");
        Activity register = fill("taken@example.com", "secret12", "secret12");
        AppHost.waitFor(AppHost.TOAST);
        assertEquals(register.getString(R.string.app_register_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    @Test
    public void passwordLengthAndConfirmationAreChecked() {
        // Five characters is one below the minimum of 6, and seventeen is one above the maximum of
        // 16; both put the formatted length error on the password field.
        Activity register = fill("short@example.com", "12345", "12345");
        EditText etPassword = (EditText) register.findViewById(R.id.etPassword);
        assertEquals(String.format(register.getString(R.string.app_login_password_len_invalid), 6, 16),
                etPassword.getError().toString());
        register = fill("short@example.com", "12345678901234567", "12345678901234567");
        assertEquals(String.format(register.getString(R.string.app_login_password_len_invalid), 6, 16),
                ((EditText) register.findViewById(R.id.etPassword)).getError().toString());
        // The two entries differ only in their last character, and the mismatch error lands on the
        // confirmation field, not on the password field.
        register = fill("short@example.com", "secret12", "secret13");
        assertEquals(register.getString(R.string.app_change_password_error_new_pwd_unmatch),
                ((EditText) register.findViewById(R.id.etPassword2)).getError().toString());
        // None of the three attempts shows a toast, so the field checks stopped each one before
        // any request.
        assertNull(ShadowToast.getLatestToast());
    }
}
