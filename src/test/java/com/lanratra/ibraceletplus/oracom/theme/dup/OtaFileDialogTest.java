/*
 * Checks that DupMainActivity's dialog 0 lists only the .bin files in the app's external files
 * directory. Picking one must start OtaUpdateBandActivity with that file's absolute path under
 * "bin" and the value set by setOtaSpeed under "speed". Both band.bin and notes.txt are created so
 * that the filter is exercised, and the loop skips any other activities the main screen started
 * until it reaches the OTA one.
 */
package com.lanratra.ibraceletplus.oracom.theme.dup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lanratra.ibraceletplus.oracom.OtaUpdateBandActivity;
import com.lanratra.ibraceletplus.oracom.standin.StandInBand;
import com.lanratra.ibraceletplus.oracom.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class OtaFileDialogTest {

    @Test
    public void dialogListsBinFilesAndStartsOtaWithPathAndSpeed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInServer.start();
        new StandInBand(app);
        File bin = new File(app.getExternalFilesDir(null), "band.bin");
        bin.createNewFile();
        new File(app.getExternalFilesDir(null), "notes.txt").createNewFile();
        DupMainActivity a = Robolectric.buildActivity(DupMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Any speed value would do here; 250 only needs to come back unchanged in the intent
        // extra.
        a.setOtaSpeed(250);
        a.showDialog(0);

        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new CharSequence[]{"band.bin"}, dialog.getItems());
        dialog.clickOnItem(0);
        Intent ota = shadowOf(a).getNextStartedActivity();
        while (!OtaUpdateBandActivity.class.getName().equals(ota.getComponent().getClassName())) {
            ota = shadowOf(a).getNextStartedActivity();
        }
        assertEquals(bin.getAbsolutePath(), ota.getStringExtra("bin"));
        assertEquals(250, ota.getIntExtra("speed", 0));
    }
}
