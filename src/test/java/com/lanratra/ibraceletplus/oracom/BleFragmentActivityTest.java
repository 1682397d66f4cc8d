/*
 * Checks that opening the main screen asks for Bluetooth to be enabled only when the adapter is
 * off. It first opens the screen with the adapter as Robolectric leaves it and expects no request,
 * then switches the adapter off and opens the screen again.
 */
package com.lanratra.ibraceletplus.oracom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** With Bluetooth off, entering the main screen asks the system to turn it on. */
@RunWith(RobolectricTestRunner.class)
public class BleFragmentActivityTest {

    private static IntentForResult enableRequest(android.app.Activity a) {
        // Drains every activity started for result and returns the first one whose action is
        // ACTION_REQUEST_ENABLE, or null if there is none.
        for (IntentForResult r; (r = shadowOf(a).getNextStartedActivityForResult()) != null; ) {
            if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(r.intent.getAction())) {
                return r;
            }
        }
        return null;
    }

    @Test
    public void bluetoothOffStartsTheEnableRequest() throws Exception {
        AppHost.start();
        assertNull(enableRequest(AppHost.openMain(null)));
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(manager.getAdapter()).setEnabled(false);
        IntentForResult request = enableRequest(AppHost.openMain(null));
        // The expected request code 1 is the one the main screen passes with its enable request.
        assertEquals(1, request.requestCode);
    }
}
