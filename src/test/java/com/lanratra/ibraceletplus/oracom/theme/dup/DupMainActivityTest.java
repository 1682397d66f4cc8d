/*
 * Tests the main screen's start-up work and leaving, against StandInServer. After login the app
 * pulls the server's profile, avatar and bound devices into local storage. It uploads a default
 * profile when the server has none and asks for a new login when the session has expired. It
 * uploads a southern and western position and shows an update banner only for a newer server
 * version. Leaving takes two back presses within a window, unless a pending profile edit is
 * uploaded instead. AppHost.post sets and reads server state, and the running-data table holds
 * local state.
 */
package com.lanratra.ibraceletplus.oracom.theme.dup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanratra.ibraceletplus.oracom.AppHost;
import com.lanratra.ibraceletplus.oracom.LoginActivity;
import com.lanratra.ibraceletplus.oracom.R;
import com.lanratra.ibraceletplus.oracom.standin.StandInServer;
import com.lanratra.ibraceletplus.oracom.utils.BleDeviceItem;
import com.lanratra.ibraceletplus.oracom.utils.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.oracom.utils.SysUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.security.Permission;
import java.time.Duration;
import java.util.concurrent.Callable;

/** The main screen's start-up sync, update check and leaving the app. */
@RunWith(RobolectricTestRunner.class)
public class DupMainActivityTest {

    @Before
    public void setUp() {
        AppHost.start();
    }

    @After
    public void tearDown() {
        // A test that raises the server's version code would otherwise leave the update banner on
        // for later tests, so the version code is reset to 1.
        StandInServer.start().setVersionCode(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // Back's 2 s window closes
    }

    /**
     * Returns the stored running-data value for the key, or the empty string when there is none.
     */
    private static String data(String key) {
        return IBraceletplusSQLiteHelper.getRunningData(AppHost.db(), key, "");
    }

    /**
     * Asks the server for the profile of session tid; optJSONObject gives null when userinfo is
     * empty, so null means the server has no profile yet.
     */
    private static JSONObject profile(String tid) throws Exception {
        return AppHost.post("member_info", new JSONObject().put("tid", tid)).getJSONObject("body").getJSONArray("userinfo").optJSONObject(0);
    }

    private static void back(DupMainActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Idling runs the toasts and timers that the back press posts before the caller checks
        // them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogText() {
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void startUpSyncStoresProfileAvatarAndBoundDevices() throws Exception {
        // External storage is marked as mounted because the avatar is expected in a file there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String email = "menu-ann@example.com";
        StandInServer.register(email, "secret12");
        // Logging in directly on the server gives a tid for the set-up posts. The user name is
        // URL-encoded, and the password is sent as the MD5 from SysUtils.calcPasswordMd5.
        String tid = AppHost.post("login", new JSONObject().put("username", URLEncoder.encode(email, "utf-8"))
                .put("pwd", SysUtils.calcPasswordMd5("secret12"))).getJSONObject("body").getString("tid");
        AppHost.post("user_update", new JSONObject().put("tid", tid).put("uid", "u42").put("name", URLEncoder.encode("Ann Lee", "utf-8"))
                .put("gender", 2).put("height", "165").put("weight", "55").put("stride", "60").put("birth", "1990-05-06"));
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        // A 4 by 4 bitmap, compressed to JPEG at quality 90 and Base64-encoded, gives a small real
        // image for the avatar upload.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpg);
        AppHost.post("user_headimg_upload", new JSONObject().put("tid", tid).put("uid", "u42").put("format", "jpg")
                .put("img", Base64.encodeToString(jpg.toByteArray(), Base64.DEFAULT)));
        AppHost.post("gear_auth", new JSONObject().put("tid", tid).put("mac_id", "0A:0B:0C:0D:0E:24").put("device_name", "Band"));
        // This local bound device is unknown to the server. The final count of 1 shows that
        // start-up sync replaces the local list with the server's.
        IBraceletplusSQLiteHelper.insertBindedDeviceInfoData(AppHost.db(), "Old", "00:00:00:00:00:01", "", "");

        AppHost.openMain(email);
        final File avatar = new File(Environment.getExternalStorageDirectory(), "oracom/imgs/headimg.jpg");
        // The test waits until the avatar file has bytes and exactly one bound device remains,
        // because start-up sync finishes after openMain returns.
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return avatar.length() > 0 && IBraceletplusSQLiteHelper.getBindedDevices(AppHost.db()).getAllItems().size() == 1;
            }
        });
        // Gender 2 and every other uploaded value must come back into running data exactly as
        // posted.
        assertEquals("u42 Ann Lee 2 165 55 60 1990-05-06", data("userid") + " " + data("nickname") + " " + data("Gender") + " "
                + data("Height") + " " + data("Weight") + " " + data("StepStride") + " " + data("Birthday"));
        BleDeviceItem bound = IBraceletplusSQLiteHelper.getBindedDevices(AppHost.db()).getAllItems().values().iterator().next();
        assertEquals("0A:0B:0C:0D:0E:24", bound.getBleDeviceAddress());
    }

    @Test
    public void emptyProfileIsAddedWithTheDefaults() throws Exception {
        AppHost.openMain("menu-new@example.com");
        // openMain with an address logs in, so the session tid is now in the entry read with the
        // empty key.
        final String tid = data("");
        // The profile exists on the server only once the app has uploaded its default, so the test
        // waits for it.
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return profile(tid) != null;
            }
        });
        JSONObject p = profile(tid);
        assertEquals(data("userid"), p.getString("uid"));
        // With no profile on the server, the app uploads gender 1, height 170, weight 70, stride
        // 70 and birth 1980-01-01.
        assertEquals("1 170 70 70 1980-01-01", p.getInt("gender") + " " + p.getString("height") + " " + p.getString("weight")
                + " " + p.getString("stride") + " " + p.getString("birth"));
    }

    @Test
    public void expiredSessionAsksToLogInAgain() throws Exception {
        DupMainActivity main = AppHost.openMain("menu-old@example.com");
        // Logging out on the server makes the stored tid stale, so a new DupMainActivity runs
        // start-up with an expired session.
        AppHost.post("logout", new JSONObject().put("tid", data("")));
        main = Robolectric.buildActivity(DupMainActivity.class).setup().get();
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        // Settling lets pending work finish, so the dialog being checked is the final one.
        AppHost.settle();
        assertEquals(main.getString(R.string.error_41004), dialogText());
        // Confirming the dialog must open LoginActivity and clear both the stored session and the
        // user id.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", data("") + data("userid"));
    }

    @Test
    public void southernAndWesternPositionIsUploaded() throws Exception {
        // Negative latitude and longitude are the southern and western cases; success is a line
        // starting with gps_upload result: logged under the DupMainActivity tag.
        IBraceletplusSQLiteHelper.addRunningData(AppHost.db(), "latitude", "-33.9");
        IBraceletplusSQLiteHelper.addRunningData(AppHost.db(), "longitude", "-58.4");
        AppHost.openMain("menu-south@example.com");
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowLog.getLogsForTag("DupMainActivity").stream().anyMatch(l -> l.msg.startsWith("gps_upload result:"));
            }
        });
    }

    @Test
    public void newerVersionShowsBannerThatOffersTheUpdate() throws Exception {
        // A server version code of 2 makes the banner appear, and tearDown sets the code back.
        StandInServer.start().setVersionCode(2);
        DupMainActivity main = AppHost.openMain(null);
        final View pane = main.findViewById(R.id.llUpdatePane);
        // The banner appears only after the version check returns, so the test waits for it before
        // clicking.
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return pane.getVisibility() == View.VISIBLE;
            }
        });
        pane.performClick();
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().endsWith("1.1"));
    }

    @Test
    public void sameVersionShowsNoBanner() throws Exception {
        DupMainActivity main = AppHost.openMain(null);
        // Settling first means GONE reflects the finished version check, not only the initial
        // layout.
        AppHost.settle();
        assertEquals(View.GONE, main.findViewById(R.id.llUpdatePane).getVisibility());
    }

    /** Back twice: the app calls System.exit, which this stops so the test's JVM lives on. */
    private static boolean quits(DupMainActivity main) {
        // Allows every permission so the test runs as usual, but turns System.exit into a
        // SecurityException that unwinds back(). A return of true means an exit was attempted, and
        // the finally block removes the manager so that later code is unaffected.
        SecurityManager none = new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(none);
        try {
            back(main);
            return false;
        } catch (SecurityException e) {
            return true;
        } finally {
            System.setSecurityManager(null);
        }
    }

    @Test
    public void backTwiceWithin2sQuits() throws Exception {
        DupMainActivity main = AppHost.openMain(null);
        // The first press only toasts the exit prompt and keeps the screen open.
        back(main);
        assertEquals(main.getString(R.string.app_exit_confirm), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // Waiting 2.1 s lets the 2 s window lapse, so the next press is a first press again and
        // toasts again; the press inside quits is then the second within the window and exits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        ShadowToast.reset();
        back(main);
        assertEquals(main.getString(R.string.app_exit_confirm), ShadowToast.getTextOfLatestToast());
        assertTrue(quits(main));
        assertTrue(main.isFinishing());
        // Exiting also sets ble_disconnect_mode to true.
        assertEquals("true", data("ble_disconnect_mode"));
    }

    @Test
    public void backTwiceWithAPendingProfileChangeUploadsIt() throws Exception {
        DupMainActivity main = AppHost.openMain("menu-edit@example.com");
        // Menu 0 holds the profile editor, and changing the nickname leaves a profile change
        // pending.
        AppHost.menu(main, 0);
        ((EditText) main.findViewById(R.id.etNickName)).setText("Bo");
        back(main);
        back(main);
        // With the change pending, neither the two presses nor the one inside quits exit; instead
        // the edit is uploaded and update_userinfo_state becomes false.
        assertFalse(quits(main));
        assertFalse(main.isFinishing());
        final String tid = data("");
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return profile(tid) != null && profile(tid).getString("name").equals("Bo") && data("update_userinfo_state").equals("false");
            }
        });
    }
}
