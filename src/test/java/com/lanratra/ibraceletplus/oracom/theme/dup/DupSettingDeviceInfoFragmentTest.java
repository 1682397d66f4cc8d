/*
 * Exercises the BLE devices screen (menu 2) against the band simulated by StandInBand and the test
 * server. setUp obtains the band from AppHost.start(), open() navigates to the screen, and
 * scanAndConnect() scans, checks the single advertised row and taps connect. The tests then check
 * the connected panel, the stored device address, the scan timer, the frames the band received and
 * receiver cleanup. tearDown calls unbindBand(), which is also shared with the bound-devices test,
 * so the server binding never carries over to another test.
 */
package com.lanratra.ibraceletplus.oracom.theme.dup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.oracom.AppHost;
import com.lanratra.ibraceletplus.oracom.R;
import com.lanratra.ibraceletplus.oracom.standin.StandInBand;
import com.lanratra.ibraceletplus.oracom.utils.IBraceletplusSQLiteHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

/** BLE devices (menu 2): scan and connect, find the band, disconnect and forget it. */
@RunWith(RobolectricTestRunner.class)
public class DupSettingDeviceInfoFragmentTest {
    static final String OWNER = "band.owner@example.com";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Simulated band returned by AppHost.start(); its frames list records every frame the app
     * wrote to it.
     */
    private StandInBand band;
    private DupMainActivity main;

    @Before
    public void setUp() {
        band = AppHost.start();
    }

    @After
    public void tearDown() throws Exception {
        unbindBand();
    }

    /** The server keeps bindings for the whole run and other tests bind the band too: unbind it with the session in use. */
    static void unbindBand() throws Exception {
        // The tid is read at call time, so a test that swapped the session must put it back before
        // this runs.
        AppHost.post("gear_unbind", new JSONObject().put("tid", IBraceletplusSQLiteHelper.getRunningData(AppHost.db(), "", ""))
                .put("mac_id", StandInBand.ADDRESS));
    }

    /** How many receivers of the given screen are still registered. */
    static long receivers(Class<?> screen) {
        // Receivers are matched by the enclosing class of their own class, so a receiver counts
        // when it is an inner or anonymous class declared in the screen.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver.getClass().getEnclosingClass() == screen).count();
    }

    /**
     * A null email opens the app without an account, as the demo user.
     */
    private void open(String email) throws Exception {
        main = AppHost.openMain(email);
        AppHost.run(0);
        AppHost.menu(main, 2);
        AppHost.run(0);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content_pane) instanceof DupSettingDeviceInfoFragment);
    }

    private View view(int id) {
        return main.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private ListView nearby() {
        return (ListView) view(R.id.nearby_device_listView);
    }

    private void scanAndConnect() {
        view(R.id.ivBleScan).performClick();
        AppHost.run(0);
        band.advertise();
        AppHost.run(0);
        // Only one device advertises, so exactly one nearby row is expected.
        assertEquals(1, nearby().getCount());
        View row = nearby().getAdapter().getView(0, null, nearby());
        assertEquals(StandInBand.NAME, ((TextView) row.findViewById(R.id.ItemTitle)).getText().toString());
        assertEquals(StandInBand.ADDRESS, ((TextView) row.findViewById(R.id.ItemDate)).getText().toString());
        // Connecting is started from the row's button, not from a click on the whole item.
        row.findViewById(R.id.btConnect).performClick();
        AppHost.run(0);
    }

    private boolean bandGot(int... frame) {
        byte[] f = new byte[frame.length];
        // Casting each int keeps only its low byte, so 0xF3 becomes the byte -13 and equals what
        // the band recorded.
        for (int i = 0; i < f.length; i++) f[i] = (byte) frame[i];
        // True if any recorded frame matches byte for byte; order and repetition among the frames
        // do not matter.
        for (byte[] g : band.frames) if (Arrays.equals(f, g)) return true;
        return false;
    }

    @Test
    public void scanShowsBandAndConnectBindsIt() throws Exception {
        open(OWNER);
        assertEquals(View.INVISIBLE, view(R.id.llConnected).getVisibility());
        scanAndConnect();
        // Once connected, the band leaves the nearby list and is shown in the connected panel
        // instead.
        assertEquals(0, nearby().getCount());
        assertEquals(View.VISIBLE, view(R.id.llConnected).getVisibility());
        assertEquals(StandInBand.NAME, text(R.id.tvConnectedName));
        assertEquals(StandInBand.ADDRESS, text(R.id.tvConnectedMac));
        assertEquals(main.getString(R.string.state_connected_completed), text(R.id.tvConnectState));
        // The connected address is also saved to the database, which is where disconnect later
        // clears it.
        assertEquals(StandInBand.ADDRESS, IBraceletplusSQLiteHelper.getBleDeviceInfo(AppHost.db()).getBleDeviceAddress());
        // gear_auth: the server binds the band to the account
        AppHost.waitFor(() -> "true".equals(IBraceletplusSQLiteHelper.getRunningData(AppHost.db(), "Enable_Sync_History_data", "")));
    }

    @Test
    public void scanButtonTogglesAndScanEndsAfterTenSeconds() throws Exception {
        open(null);
        view(R.id.ivBleScan).performClick();
        AppHost.run(0);
        // A second click while scanning stops the scan, a third starts it again.
        assertTrue(scanning());
        view(R.id.ivBleScan).performClick();
        AppHost.run(0);
        assertFalse(scanning());
        view(R.id.ivBleScan).performClick();
        AppHost.run(0);
        // Advancing the main looper ten seconds lets the scan end by itself without a click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        AppHost.run(0);
        assertFalse(scanning());
        // After a scan has timed out, the same button must start a new scan, not try to stop the
        // old one.
        view(R.id.ivBleScan).performClick(); // starts a new scan
        AppHost.run(0);
        assertTrue(scanning());
    }

    private boolean scanning() {
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        // A scan counts as running while the shadow adapter still holds at least one LE scan
        // callback.
        return !shadowOf(manager.getAdapter()).getLeScanCallbacks().isEmpty();
    }

    @Test
    public void callBandRingsAndStopsOnlyWhenConnected() throws Exception {
        open(OWNER);
        // The call button is not clickable until a band is connected.
        assertFalse(view(R.id.btCallBand).isClickable());
        scanAndConnect();
        assertTrue(view(R.id.btCallBand).isClickable());
        view(R.id.btCallBand).performClick();
        AppHost.run(0);
        // The first click sends one frame to the band, and the second click on the same button
        // sends a different frame.
        assertTrue(bandGot(0xF3, 0x01, 0x01, 0x01));
        view(R.id.btCallBand).performClick();
        AppHost.run(0);
        assertTrue(bandGot(0xF3, 0x01, 0xA1, 0xA1));
    }

    @Test
    public void disconnectHidesAndForgetsTheBand() throws Exception {
        open(OWNER);
        scanAndConnect();
        view(R.id.btDisconnect).performClick();
        AppHost.run(0);
        assertEquals(View.INVISIBLE, view(R.id.llConnected).getVisibility());
        // Disconnecting also forgets the band: the stored address becomes null, not just hidden on
        // screen.
        assertNull(IBraceletplusSQLiteHelper.getBleDeviceInfo(AppHost.db()).getBleDeviceAddress());
        assertEquals(main.getString(R.string.state_disconnected), text(R.id.tvConnectState));
        assertFalse(view(R.id.btCallBand).isClickable());
    }

    @Test
    public void leftScreenStopsListening() throws Exception {
        open(null);
        view(R.id.llBack).performClick();
        AppHost.run(0);
        // After going back, no receiver declared in the fragment may stay registered.
        assertEquals(0, receivers(DupSettingDeviceInfoFragment.class));
    }
}
