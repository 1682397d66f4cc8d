/*
 * Tests the camera screen inside DupMainActivity, run in try mode with no login and with the
 * remote camera setting stored beforehand. A TAKE_PICTURE broadcast acts as the shutter. When
 * remote camera is on, the first broadcast switches the content pane to CameraFragment and the
 * next one saves a .jpg under the public Pictures/oracom directory, which the trash button
 * deletes. When remote camera is off, broadcasts change nothing. Picture counts are read straight
 * from that directory.
 */
package com.lanratra.ibraceletplus.oracom.theme.dup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.lanratra.ibraceletplus.oracom.R;
import com.lanratra.ibraceletplus.oracom.standin.StandInServer;
import com.lanratra.ibraceletplus.oracom.utils.IBraceletplusSQLiteHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CameraFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StandInServer.start();
        // The package manager reports Bluetooth LE, and one camera is registered at index 0 for
        // the fragment to open.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    }

    // the app in "try" mode (no login), with the remote camera setting as given
    private DupMainActivity start(boolean remoteCamera) {
        // Opens the app database directly by file name and version, so the remote camera setting
        // is stored before the activity reads it at start.
        IBraceletplusSQLiteHelper h = new IBraceletplusSQLiteHelper(app, "dup_bong.db", null, 3);
        IBraceletplusSQLiteHelper.addRunningData(h, "Enable_Remote_Control_Camera", String.valueOf(remoteCamera));
        DupMainActivity a = Robolectric.buildActivity(DupMainActivity.class).setup().get();
        // Runs the work that start-up posted to the main looper before the test continues.
        idle();
        return a;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void shutter() {
        // Receivers run on the main looper, so it is idled before the test checks the result.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.lanratra.ibraceletplus.metro.metro.TAKE_PICTURE"));
        idle();
    }

    private static String[] pictures() {
        String[] names = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "oracom").list();
        // list() returns null while the directory does not exist, and that counts as no pictures.
        return names == null ? new String[0] : names;
    }

    private static android.app.Fragment content(DupMainActivity a) {
        return a.getFragmentManager().findFragmentById(R.id.content_pane);
    }

    @Test
    public void menuOpensCameraAndTrashDeletesTheShutterPicture() {
        DupMainActivity a = start(true);
        // The settings action opens a popup list, and its entry at position 4 opens the camera.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lv_dialog);
        list.performItemClick(null, 4, 4);
        idle();
        assertTrue(content(a) instanceof CameraFragment);

        shutter();
        assertEquals(1, pictures().length);
        assertTrue(pictures()[0].endsWith(".jpg"));

        ArrayList<View> trash = new ArrayList<View>();
        // The trash button is found by its visible text inside the camera fragment's view.
        content(a).getView().findViewsWithText(trash, a.getString(R.string.camera_trash), View.FIND_VIEWS_WITH_TEXT);
        trash.get(0).performClick();
        assertEquals(0, pictures().length);
    }

    @Test
    public void bandShutterOpensCameraThenTakesPicture() {
        DupMainActivity a = start(true);
        // The first shutter only brings up the camera, and no picture is saved until the second.
        shutter();
        assertTrue(content(a) instanceof CameraFragment);
        assertEquals(0, pictures().length);
        shutter();
        assertEquals(1, pictures().length);
    }

    @Test
    public void bandShutterDoesNothingWhenRemoteCameraIsOff() {
        DupMainActivity a = start(false);
        // These two shutters would open the camera and take a picture with the setting on; here
        // they leave both the screen and the directory unchanged.
        shutter();
        shutter();
        assertFalse(content(a) instanceof CameraFragment);
        assertEquals(0, pictures().length);
    }
}
