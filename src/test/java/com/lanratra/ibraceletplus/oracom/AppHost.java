package com.lanratra.ibraceletplus.oracom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.lanratra.ibraceletplus.oracom.standin.StandInBand;
import com.lanratra.ibraceletplus.oracom.standin.StandInServer;
import com.lanratra.ibraceletplus.oracom.theme.dup.DupMainActivity;
import com.lanratra.ibraceletplus.oracom.utils.IBraceletplusSQLiteHelper;

/** What the app's host gives every test: the stand-in server and band, and ways to reach a screen. */
public class AppHost {

    /**
     * Holds once any toast has shown since the last ShadowToast.reset, whether it reports success
     * or an error.
     */
    public static final Callable<Boolean> TOAST = new Callable<Boolean>() {
        public Boolean call() {
            return ShadowToast.getLatestToast() != null;
        }
    };

    private static ServiceController<BluetoothLeService> service;

    public static StandInBand start() {
        // Drops the previous test's service, so the next run() builds a fresh one.
        service = null;
        StandInServer.start();
        return new StandInBand(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until the condition holds; the app's HTTP calls run on real threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // A 10-second limit; the failed assertion ends the test instead of letting it hang.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep gives worker threads time to post their results before the looper runs
            // them.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the main looper and the app's worker threads run for a while. */
    public static void settle() throws Exception {
        // 25 rounds of 20 ms, about half a second in all.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Lets ms pass on the main looper, handing the app's startService intents to one BluetoothLeService,
     * as Android would (Robolectric starts no service by itself).
     */
    public static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // Takes every queued start and idles after each one, so work it posts runs before the next
        // start is handled.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;
                shadowOf(Looper.getMainLooper()).idle()) {
            // Starts for any other service are taken off the queue and ignored.
            if (BluetoothLeService.class.getName().equals(i.getComponent().getClassName())) {
                // One instance serves every start until the next start(), so its state carries
                // over between calls.
                if (service == null) {
                    service = Robolectric.buildService(BluetoothLeService.class).create();
                }
                service.get().onStartCommand(i, 0, 1);
            }
        }
    }

    /** Posts a request to the stand-in server the way the app does; returns the whole reply. */
    public static JSONObject post(String cmd, JSONObject body) throws Exception {
        // Uses the same envelope as the app. vid is put into body itself, so the caller's object
        // is changed.
        String req = new JSONObject().put("action_cmd", cmd).put("seq_id", "1").put("version", "1.0")
                .put("body", body.put("vid", "000004001001")).toString();
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.vendor.example:8081/ronaldo-member").openConnection();
        c.setDoOutput(true);
        // The request goes out as ISO-8859-1; the reply is read as UTF-8.
        c.getOutputStream().write(req.getBytes("ISO-8859-1"));
        return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
    }

    public static IBraceletplusSQLiteHelper db() {
        return new IBraceletplusSQLiteHelper(RuntimeEnvironment.getApplication(), "dup_bong.db", null, 3);
    }

    /** Fills the login screen and taps Log in; returns it once its toast shows. */
    public static Activity login(String email, String password) throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etName)).setText(email);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.llLogin).performClick();
        // Returns after the first toast, success or error; callers check its text.
        waitFor(TOAST);
        return login;
    }

    /** The main screen as the login screen opens it: logged in when email is given, else in "try" mode. */
    public static DupMainActivity openMain(String email) throws Exception {
        Intent next;
        if (email != null) {
            StandInServer.register(email, "secret12");
            Activity login = login(email, "secret12");
            assertEquals(login.getString(R.string.app_login_success), ShadowToast.getTextOfLatestToast());
            next = shadowOf(login).getNextStartedActivity();
            // Clears the login toast, so later TOAST waits see only new toasts.
            ShadowToast.reset();
        } else {
            Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            login.findViewById(R.id.llTry).performClick();
            next = shadowOf(login).getNextStartedActivity();
        }
        DupMainActivity main = Robolectric.buildActivity(DupMainActivity.class, next).setup().get();
        // Lets the main screen's start-up requests finish before the test goes on.
        settle();
        return main;
    }

    /** Opens the main screen's menu (llMenu) and taps item position (0 Personal data … 8 About). */
    public static void menu(DupMainActivity main, int position) {
        main.findViewById(R.id.llMenu).performClick();
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.lv_dialog);
        // position serves as both position and id; no item view is passed.
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
