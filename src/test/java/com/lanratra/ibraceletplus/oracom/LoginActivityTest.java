/*
 * Drives the login screen under Robolectric against StandInServer and checks what the user would
 * see. A good login toasts success, stores a session token and starts DupMainActivity. A wrong
 * password toasts the login error, starts nothing and stores no token. The try button opens the
 * main screen with no account, and bad e-mail input becomes a field error. Each test begins with
 * AppHost.start and reads its results from the latest toast, the next started intent and the
 * running-data table.
 */
package com.lanratra.ibraceletplus.oracom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.lanratra.ibraceletplus.oracom.standin.StandInServer;
import com.lanratra.ibraceletplus.oracom.theme.dup.DupMainActivity;
import com.lanratra.ibraceletplus.oracom.utils.IBraceletplusSQLiteHelper;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() {
        AppHost.start();
    }

    /**
     * Reads the running-data entry that the tests treat as the session token; the tests take an
     * empty result to mean that no token was stored.
     */
    private static String token() {
        return IBraceletplusSQLiteHelper.getRunningData(AppHost.db(), "", "");
    }

    @Test
    public void loginOpensMainScreenAndStoresToken() throws Exception {
        // The account is registered on StandInServer first, so the same address and password then
        // succeed.
        StandInServer.register("walker@example.com", "secret12");
        Activity login = AppHost.login("walker@example.com", "secret12");
        assertEquals(login.getString(R.string.app_login_success), ShadowToast.getTextOfLatestToast());
        assertTrue(token().length() > 0);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(DupMainActivity.class.getName(), next.getComponent().getClassName());
        // Building DupMainActivity from the started intent shows that the main screen can start
        // from exactly what login passed to it.
        assertNotNull(Robolectric.buildActivity(DupMainActivity.class, next).setup().get());
    }

    @Test
    public void wrongPasswordShowsErrorAndStaysOnLogin() throws Exception {
        StandInServer.register("runner@example.com", "secret12");
        Activity login = AppHost.login("runner@example.com", "wrong-one");
        assertEquals(login.getString(R.string.app_login_error_499), ShadowToast.getTextOfLatestToast());
        // No started activity means the user stays on the login screen.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", token());
    }

    @Test
    public void tryOpensMainScreenWithoutAccount() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.llTry).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(DupMainActivity.class.getName(), next.getComponent().getClassName());
        // The try path finishes the login screen as it leaves.
        assertTrue(login.isFinishing());
        assertEquals("", token());
    }

    @Test
    public void emptyOrMalformedEmailIsRefusedBeforeAnyRequest() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText etName = (EditText) login.findViewById(R.id.etName);
        // The first press has an empty e-mail field and must give the missing-name error; the
        // second press uses text that is not an address and must give the format error.
        login.findViewById(R.id.llLogin).performClick();
        assertEquals(login.getString(R.string.app_login_username_missed), etName.getError().toString());
        etName.setText("not-an-address");
        login.findViewById(R.id.llLogin).performClick();
        assertEquals(login.getString(R.string.app_login_username_format_invalid), etName.getError().toString());
        // No toast appears in either case, which shows that validation stopped both presses before
        // any server reply could arrive.
        assertNull(ShadowToast.getLatestToast());
    }
}
