/*
 * Drives the bound-devices list through the real main activity and checks renaming and unbinding
 * against the server. Each test opens the list through open(): it stores the band as the connected
 * device, runs the auth thread until the server has bound it, then navigates to the list and waits
 * for its single row. The row(), rename() and unbind() helpers act on that row and its dialogs,
 * and bound() reads back what the server's list left in the database. Server bindings outlast a
 * test, so tearDown always unbinds the band with whatever session value is stored at that moment.
 */
package com.lanratra.ibraceletplus.oracom.theme.dup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.oracom.AppHost;
import com.lanratra.ibraceletplus.oracom.R;
import com.lanratra.ibraceletplus.oracom.standin.StandInBand;
import com.lanratra.ibraceletplus.oracom.utils.BleDeviceItem;
import com.lanratra.ibraceletplus.oracom.utils.IBraceletplusSQLiteHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Personal data → bound devices: list, rename, unbind. */
@RunWith(RobolectricTestRunner.class)
public class DupManageBindedDeviceInfoFragmentTest {
    private DupMainActivity main;
    private ListView list;

    // a logged-in user whose band the server has bound (gear_auth after a connection), on the bound devices screen
    private void open(String email) throws Exception {
        AppHost.start();
        main = AppHost.openMain(email);
        // The band must be stored as the connected device before the auth thread starts, because
        // that thread binds whatever device is stored.
        IBraceletplusSQLiteHelper.insertDeviceInfoData(AppHost.db(), StandInBand.NAME, StandInBand.ADDRESS);
        main.startAuthDeviceThread();
        // Sync history being enabled is the sign that the server accepted the binding; navigating
        // earlier would show an empty list.
        AppHost.waitFor(() -> "true".equals(IBraceletplusSQLiteHelper.getRunningData(AppHost.db(), "Enable_Sync_History_data", "")));
        AppHost.menu(main, 0);
        main.findViewById(R.id.llBindedDevices).performClick();
        // Idling the main looper lets the fragment transaction triggered by the click commit
        // before the pane is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content_pane) instanceof DupManageBindedDeviceInfoFragment);
        list = (ListView) main.findViewById(R.id.binded_device_listView);
        // The list is filled asynchronously from the server, so the test waits for its one row
        // instead of reading it at once.
        AppHost.waitFor(() -> list.getCount() == 1);
    }

    private static BleDeviceItem bound() {
        // Returns null when the table holds no bound device, which the unbind test relies on.
        return IBraceletplusSQLiteHelper.getBindedDevices(AppHost.db()).getAllItems().values().stream().findFirst().orElse(null);
    }

    @After
    public void tearDown() throws Exception {
        DupSettingDeviceInfoFragmentTest.unbindBand();
    }

    private View row() {
        // A fresh view is built from the adapter on every call, so each read reflects the
        // adapter's current data rather than a stale row.
        return list.getAdapter().getView(0, null, list);
    }

    private String rowText(int id) {
        return ((TextView) row().findViewById(id)).getText().toString();
    }

    private static void ok() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private void rename(String alias) {
        list.performItemClick(null, 0, 0);
        ((EditText) ShadowAlertDialog.getLatestDialog().findViewById(R.id.etAlais)).setText(alias);
        ok();
    }

    private void unbind() {
        row().findViewById(R.id.btConnect).performClick();
        ok();
    }

    @Test
    public void renameThenUnbindBoundBand() throws Exception {
        open(DupSettingDeviceInfoFragmentTest.OWNER);
        // The row's date field shows the device address, not a date.
        assertEquals(StandInBand.ADDRESS, rowText(R.id.ItemDate));

        // The alias contains a space, '+' and '%', and the assertions require it to come back
        // unchanged both in the row and from the server.
        rename("Blue+band 100%");
        AppHost.waitFor(() -> "Blue+band 100%".equals(rowText(R.id.ItemTitle)));
        // the server keeps it: the list the app fetches again afterwards (table emptied, then refilled) carries it
        AppHost.waitFor(() -> bound() != null && "Blue+band 100%".equals(bound().getNickname()));

        unbind();
        AppHost.waitFor(() -> list.getCount() == 0);
        // Fetching the list again and settling shows that the unbinding reached the server, not
        // only the screen; no toast means no error was reported.
        main.startGetDeviceInfoThread();
        AppHost.settle();
        assertEquals(null, bound());
        assertEquals(null, ShadowToast.getLatestToast());
    }

    @Test
    public void refusedRenameOrUnbindShowsErrorAndKeepsTheRow() throws Exception {
        open(DupSettingDeviceInfoFragmentTest.OWNER);
        // Saves the stored session value that tearDown later sends as tid, so it can be put back
        // once the refused calls are done.
        String tid = IBraceletplusSQLiteHelper.getRunningData(AppHost.db(), "", "");
        // An unknown session makes the server refuse both calls with the 499 auth error.
        IBraceletplusSQLiteHelper.addRunningData(AppHost.db(), "", "expired-session");
        rename("Red band");
        AppHost.waitFor(AppHost.TOAST);
        assertEquals(main.getString(R.string.app_auth_error_499), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        unbind();
        AppHost.waitFor(AppHost.TOAST);
        assertEquals(main.getString(R.string.app_auth_error_499), ShadowToast.getTextOfLatestToast());
        // After both refusals, the row stays in the list and keeps its empty title.
        assertEquals(1, list.getCount());
        assertEquals("", rowText(R.id.ItemTitle));
        // Restores the real session; without this, tearDown's unbind would also be refused and the
        // binding would leak into later tests.
        IBraceletplusSQLiteHelper.addRunningData(AppHost.db(), "", tid);
    }
}
