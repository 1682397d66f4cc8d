/*
 * Tests the history sync started from item 3 of the main screen's menu, using a StandInBand that
 * holds history records. open binds the band or leaves it unbound, opens DupMainActivity, picks
 * the menu item and builds SyncDataActivity from the intent it started for result. Tests then read
 * the last sync time, the progress bar, the state text and the close row. The cases are a full
 * sync, the warning when sync is disabled, cancelling with back while connected, and a sync with
 * no band that ends cancelled.
 */
package com.lanratra.ibraceletplus.oracom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanratra.ibraceletplus.oracom.standin.StandInBand;
import com.lanratra.ibraceletplus.oracom.theme.dup.DupMainActivity;
import com.lanratra.ibraceletplus.oracom.utils.IBraceletplusSQLiteHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Menu 3 syncs the band's history on SyncDataActivity. */
@RunWith(RobolectricTestRunner.class)
public class SyncDataActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Uses the same pattern as the last-sync time on screen, so epoch values can be compared with
     * the displayed text in the default time zone.
     */
    private final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private StandInBand band;
    private DupMainActivity main;
    private SyncDataActivity sync;

    @Before
    public void setUp() {
        // The band from AppHost.start is kept so that tests can put history records on it before
        // opening the screen.
        band = AppHost.start();
    }

    /** The main screen with the band bound (or not), then menu 3. */
    private void open(boolean bound) throws Exception {
        if (bound) {
            IBraceletplusSQLiteHelper.insertDeviceInfoData(AppHost.db(), StandInBand.NAME, StandInBand.ADDRESS);
        }
        main = AppHost.openMain(null);
        AppHost.run(0);
        AppHost.menu(main, 3);
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(6, started.requestCode);
        sync = Robolectric.buildActivity(SyncDataActivity.class, started.intent).setup().get();
    }

    private String text(int id) {
        return ((TextView) sync.findViewById(id)).getText().toString();
    }

    private void back() {
        // A down event and an up event make one full back press, as the hardware key delivers it.
        sync.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        sync.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void syncShowsProgressLastRecordAndCloseRow() throws Exception {
        // Times here are in seconds. The last read time is four hours back and is stored in
        // milliseconds, matching how it is later formatted with Date.
        long now = System.currentTimeMillis() / 1000;
        long from = now - 4 * 3600;
        IBraceletplusSQLiteHelper.addRunningData(AppHost.db(), "Last_Read_Band_Data_Time", String.valueOf(from * 1000));
        // The sync reads back two records, placed one and two hours after the last read time.
        band.history.put(from + 3600, new int[] {0, 120});
        band.history.put(from + 2 * 3600, new int[] {0, 300});
        open(true);
        // Before the queued sync runs, the screen shows the stored last read time and hides the
        // close row.
        assertEquals(fmt.format(new Date(from * 1000)), text(R.id.tvLastSyncDatetime));
        assertEquals(View.INVISIBLE, sync.findViewById(R.id.llClose).getVisibility());

        AppHost.run(0);
        // After the sync, the shown time moves to the later record, the newest-data state appears
        // and the close row becomes visible.
        assertEquals(fmt.format(new Date((from + 2 * 3600) * 1000)), text(R.id.tvLastSyncDatetime));
        assertEquals(50, ((ProgressBar) sync.findViewById(R.id.pbSyncState)).getProgress());
        assertEquals(sync.getString(R.string.app_history_data_reach_newest), text(R.id.tvState));
        assertEquals(View.VISIBLE, sync.findViewById(R.id.llClose).getVisibility());
        sync.findViewById(R.id.llClose).performClick();
        assertTrue(sync.isFinishing());
    }

    @Test
    public void syncRefusedForABandBoundElsewhereShowsWarning() throws Exception {
        // With history sync disabled, menu 3 must not start the sync screen and shows the
        // authorisation warning dialog instead.
        IBraceletplusSQLiteHelper.addRunningData(AppHost.db(), "Enable_Sync_History_data", "false");
        main = AppHost.openMain(null);
        AppHost.menu(main, 3);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.app_auth_error_499),
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void backWhileConnectedCancelsTheSyncAndStaysUntilConfirmed() throws Exception {
        open(true);
        // While connected, the first back press only asks for cancellation. The state reads as
        // cancelling and the screen stays until queued work completes the cancel; the second back
        // press then leaves.
        back();
        assertEquals(sync.getString(R.string.app_history_data_cancel_proceeding), text(R.id.tvState));
        assertFalse(sync.isFinishing());
        AppHost.run(0);
        assertEquals(sync.getString(R.string.app_history_data_canceled), text(R.id.tvState));
        assertEquals(View.VISIBLE, sync.findViewById(R.id.llClose).getVisibility());
        back();
        assertTrue(sync.isFinishing());
    }

    @Test
    public void withoutTheBandSyncEndsCanceledAndBackLeaves() throws Exception {
        open(false);
        // Without a band, the first back press finishes the screen at once, and the sync still
        // ends in the cancelled state with the close row shown.
        back();
        assertTrue(sync.isFinishing());
        AppHost.run(0);
        assertEquals(sync.getString(R.string.app_history_data_canceled), text(R.id.tvState));
        assertEquals(View.VISIBLE, sync.findViewById(R.id.llClose).getVisibility());
    }
}
