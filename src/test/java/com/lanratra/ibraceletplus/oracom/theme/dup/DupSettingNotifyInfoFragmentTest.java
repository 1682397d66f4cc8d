/*
 * Checks the five band function switches on the settings screen (menu 6). Each switch's state is
 * stored in running data under its key in KEYS, whose order matches the row order on screen. Among
 * the switches, only anti-lost is expected to tell the band service anything, which the tests read
 * from the queue of started service intents through rssiModeCommands(). That helper drains the
 * queue on each call, so tests call it once beforehand to discard commands sent at startup. A last
 * test checks that both the fragment and the stand-alone activity unregister their receivers.
 */
package com.lanratra.ibraceletplus.oracom.theme.dup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.lanratra.ibraceletplus.oracom.AppHost;
import com.lanratra.ibraceletplus.oracom.R;
import com.lanratra.ibraceletplus.oracom.utils.IBraceletplusSQLiteHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings (menu 6): the band function switches. */
@RunWith(RobolectricTestRunner.class)
public class DupSettingNotifyInfoFragmentTest {
    /**
     * Order must match the switch rows: open() pairs KEYS[i] with the i-th row.
     */
    private static final String[] KEYS = {"Enable_Anti_Lost", "Enable_Remote_Control_Music",
            "Enable_Remote_Control_Camera", "Enable_New_Call", "Enable_New_Sms"};
    private DupMainActivity main;

    private CompoundButton[] open() {
        AppHost.menu(main, 6);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content_pane) instanceof DupSettingNotifyInfoFragment);
        // The switch rows are children of the first child of the function_setting container, not
        // of the container itself.
        ViewGroup rows = (ViewGroup) ((ViewGroup) main.findViewById(R.id.function_setting)).getChildAt(0);
        assertEquals(KEYS.length, rows.getChildCount());
        CompoundButton[] switches = new CompoundButton[KEYS.length];
        for (int i = 0; i < KEYS.length; i++) {
            switches[i] = (CompoundButton) rows.getChildAt(i).findViewById(R.id.switch_id);
        }
        return switches;
    }

    private static String data(String key) {
        // A null default makes a key that was never stored read as null instead of a value.
        return IBraceletplusSQLiteHelper.getRunningData(AppHost.db(), key, null);
    }

    /** The startRssiMode commands sent to the band service since the last call: their "enable" values. */
    private static String rssiModeCommands() {
        String sent = "";
        // Each call consumes the started-service queue, so a second call only sees services
        // started after the first.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if ("startRssiMode".equals(i.getStringExtra("cmd"))) {
                // A missing enable extra is read as true; each command adds its value and a space,
                // so one disabling command yields "false ".
                sent += i.getBooleanExtra("enable", true) + " ";
            }
        }
        return sent;
    }

    @Test
    public void switchesStoreTheirStateAndAntiLostTellsTheService() throws Exception {
        AppHost.start();
        main = AppHost.openMain(null);
        CompoundButton[] switches = open();
        // Discards service starts made while the app opened.
        rssiModeCommands();
        for (int i = 0; i < KEYS.length; i++) {
            assertTrue(switches[i].isChecked());
            switches[i].performClick();
            assertEquals(KEYS[i], "false", data(KEYS[i]));
        }
        // Five switches were turned off, yet exactly one startRssiMode command was sent, from the
        // anti-lost switch.
        assertEquals("false ", rssiModeCommands());
        switches[0].performClick();
        assertEquals("true", data(KEYS[0]));
        assertEquals("true ", rssiModeCommands());
    }

    @Test
    public void reopenedScreenShowsStoredStatesWithoutSendingCommands() throws Exception {
        AppHost.start();
        // Stored before the main activity opens, so the screen reads these values when it is
        // built.
        IBraceletplusSQLiteHelper.addRunningData(AppHost.db(), KEYS[0], "false");
        IBraceletplusSQLiteHelper.addRunningData(AppHost.db(), KEYS[3], "false");
        main = AppHost.openMain(null);
        rssiModeCommands();
        CompoundButton[] switches = open();
        for (int i = 0; i < KEYS.length; i++) {
            // Expected states: index 0 and 3 were stored as false and all other switches default
            // to on.
            assertEquals(KEYS[i], i != 0 && i != 3, switches[i].isChecked());
        }
        // Showing stored states must not resend commands to the service.
        assertEquals("", rssiModeCommands());
    }

    @Test
    public void closedSettingsScreensStopListening() throws Exception {
        AppHost.start();
        main = AppHost.openMain(null);
        open();
        main.findViewById(R.id.llBack).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, DupSettingDeviceInfoFragmentTest.receivers(DupSettingNotifyInfoFragment.class));
        // The stand-alone settings activity is built, set up and destroyed to check that it also
        // unregisters its receivers.
        Robolectric.buildActivity(DupSettingNotifyInfoActivity.class).setup().destroy();
        assertEquals(0, DupSettingDeviceInfoFragmentTest.receivers(DupSettingNotifyInfoActivity.class));
    }
}
