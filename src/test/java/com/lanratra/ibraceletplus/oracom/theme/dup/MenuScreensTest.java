/*
 * Drives the main screen's menu entries under Robolectric and checks what each one opens or
 * changes: the goals screen and its stored goals, sending personal info to the band object, the
 * screenshot share chooser, the raw HTML manual, and the about screen with its connection state
 * and update check. Most tests open DupMainActivity through AppHost, pick a menu entry by index,
 * then use screen to build the activity that the main screen started, from that same intent.
 * Stored values are read back from the running-data table, and the band object returned in setUp
 * records what was written to it.
 */
package com.lanratra.ibraceletplus.oracom.theme.dup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.lanratra.ibraceletplus.oracom.AppHost;
import com.lanratra.ibraceletplus.oracom.R;
import com.lanratra.ibraceletplus.oracom.standin.StandInBand;
import com.lanratra.ibraceletplus.oracom.standin.StandInServer;
import com.lanratra.ibraceletplus.oracom.utils.IBraceletplusSQLiteHelper;
import com.wangjie.wheelview.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.Callable;

/** The menu's goals, personal info to the band, share, manual, about and its update check. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {
    /**
     * Robolectric's application, used only to read the raw manual resource.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Returned by AppHost.start in setUp; tests read personalInfo from it, switch its answering
     * flag and call drop to cut the connection.
     */
    private StandInBand band;
    private DupMainActivity main;

    @Before
    public void setUp() {
        band = AppHost.start();
    }

    @After
    public void tearDown() {
        // Restores version code 1 after each test, undoing the 2 set by aboutChecksForUpdates.
        StandInServer.start().setVersionCode(1);
    }

    /** The main screen in try mode with the band bound and connected. */
    private void openWithBand() throws Exception {
        // The device row is written before the main screen opens, so it is already in the database
        // when the screen starts.
        IBraceletplusSQLiteHelper.insertDeviceInfoData(AppHost.db(), StandInBand.NAME, StandInBand.ADDRESS);
        main = AppHost.openMain(null);
        AppHost.run(0);
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T screen(Class<T> type, Activity from) {
        // Takes the next intent the source activity started and fails unless it names the expected
        // class. It then builds that class from the same intent so its extras reach the new
        // activity, and setup runs it through to resumed.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return (T) Robolectric.buildActivity(type, i).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String data(String key) {
        return IBraceletplusSQLiteHelper.getRunningData(AppHost.db(), key, "");
    }

    /** Taps a goal row, spins its wheel to the item at index and taps OK. */
    private static void pick(Activity goals, int row, int index) {
        goals.findViewById(row).performClick();
        // Idling after the row click lets the dialog show, so getLatestAlertDialog returns it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        WheelView wv = (WheelView) d.findViewById(R.id.wheel_view_wv);
        // Scrolls the wheel by index times a third of its height. The ACTION_UP event ends the
        // gesture, and 200 ms of looper time lets any work the wheel posts after the touch run
        // before OK is clicked.
        wv.scrollTo(0, index * wv.getHeight() / 3);
        wv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setGoalsThenTheMainScreenShowsTheNewGoal() throws Exception {
        main = AppHost.openMain(null);
        AppHost.menu(main, 1);
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Menu entry 1 starts the goals screen for a result with request code 3, and that result
        // is delivered back to main further down.
        assertEquals(3, started.requestCode);
        Activity goals = Robolectric.buildActivity(DupSettingGoalInfoActivity.class, started.intent).setup().get();
        // With nothing stored, the step goal shows 4000. Wheel index 8 is expected to select
        // 10000, which is shown at once and also stored under goal_step.
        assertEquals("4000", text(goals, R.id.tvStep));
        pick(goals, R.id.llStep, 8);
        assertEquals("10000", text(goals, R.id.tvStep));
        assertEquals("10000", data("goal_step"));

        goals.findViewById(R.id.llBack).performClick();
        assertTrue(goals.isFinishing());
        // Delivers RESULT_CANCELED with no data. The main screen still shows 10000, so it rereads
        // the stored goal whatever the result code.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("10000", text(main, R.id.tv_running_step_data));
    }

    @Test
    public void calorieSleepAndDistanceGoalsStoreTheirOwnUnits() throws Exception {
        Activity goals = Robolectric.buildActivity(DupSettingGoalInfoActivity.class).setup().get();
        // Wheel indices 5 and 6 are expected to store 100 for calories and 7 for sleep, and the
        // sleep value is shown with the sleep_hour string appended.
        pick(goals, R.id.llCalorie, 5);
        pick(goals, R.id.llSleep, 6);
        assertEquals("100 7", data("goal_calorie") + " " + data("goal_sleep"));
        assertEquals("7" + goals.getString(R.string.sleep_hour), text(goals, R.id.tvSleep));

        EditText distance = (EditText) goals.findViewById(R.id.tvDistance);
        // The distance field shows kilometres with a " km" suffix while unfocused and the bare
        // number while focused. Leaving it with 2.5 stores metres, 2.5 × 1000 = 2500, and puts the
        // suffix back.
        assertEquals("2.0 km", distance.getText().toString());
        distance.requestFocus();
        assertEquals("2.0", distance.getText().toString());
        distance.setText("2.5");
        distance.clearFocus();
        assertEquals("2500", data("goal_distance"));
        assertEquals("2.5 km", distance.getText().toString());
    }

    @Test
    public void closedGoalsScreenStopsListening() throws Exception {
        // Builds the goals screen through setup and then destroy, and expects the receivers helper
        // from DupSettingDeviceInfoFragmentTest to report zero for that class.
        Robolectric.buildActivity(DupSettingGoalInfoActivity.class).setup().destroy();
        assertEquals(0, DupSettingDeviceInfoFragmentTest.receivers(DupSettingGoalInfoActivity.class));
    }

    @Test
    public void personalInfoIsWrittenToTheBand() throws Exception {
        // Height 182 is stored before the main screen opens and arrives as the third byte the band
        // records.
        IBraceletplusSQLiteHelper.addRunningData(AppHost.db(), "Height", "182");
        openWithBand();
        AppHost.menu(main, 0);
        main.findViewById(R.id.llDownloadPersonalInfo).performClick();
        Activity set = screen(SetPersonalInfoActivity.class, main);
        // Until the band answers, the screen shows the starting text and keeps the close row
        // invisible.
        assertEquals(set.getString(R.string.app_set_personal_info_starting), text(set, R.id.tvState));
        assertEquals(View.INVISIBLE, set.findViewById(R.id.llClose).getVisibility());
        AppHost.run(0);
        assertEquals(set.getString(R.string.app_set_personal_info_suceess), text(set, R.id.tvState));
        // The second byte is the age, computed as the current year minus 1980.
        int age = Calendar.getInstance().get(Calendar.YEAR) - 1980;
        assertArrayEquals(new byte[] {1, (byte) age, (byte) 182, 70, 70, 0}, band.personalInfo);
        assertEquals(View.VISIBLE, set.findViewById(R.id.llClose).getVisibility());
        set.findViewById(R.id.llClose).performClick();
        assertTrue(set.isFinishing());
    }

    @Test
    public void personalInfoShowsAnErrorWhenTheBandDoesNotAnswer() throws Exception {
        openWithBand();
        // With answering off the band never replies. The loop advances the looper in 5 s steps, at
        // most 10 times or 50 s, until the close row appears; the test then expects the error text
        // and nothing recorded on the band.
        band.answering = false;
        AppHost.menu(main, 0);
        main.findViewById(R.id.llDownloadPersonalInfo).performClick();
        Activity set = screen(SetPersonalInfoActivity.class, main);
        AppHost.run(0);
        for (int i = 0; i < 10 && set.findViewById(R.id.llClose).getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        assertEquals(set.getString(R.string.app_set_personal_info_error), text(set, R.id.tvState));
        assertNull(band.personalInfo);
    }

    @Test
    public void shareOffersAPngScreenshot() throws Exception {
        // With external storage unmounted, share entry 5 starts no activity; once storage is
        // mounted, it starts a chooser wrapping an ACTION_SEND of image/png.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        main = AppHost.openMain(null);
        AppHost.menu(main, 5);
        assertNull(shadowOf(main).getNextStartedActivity()); // no external storage, no screenshot
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHost.menu(main, 5);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " image/png", send.getAction() + " " + send.getType());
        // The stream URI's path is read as a file. Bytes 1 to 3 of a PNG signature spell "PNG", so
        // this checks that the file holds a PNG image.
        byte[] png = Files.readAllBytes(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath());
        assertEquals("PNG", new String(png, 1, 3, "ISO-8859-1"));
    }

    @Test
    public void userManualShowsTheRawHtml() throws Exception {
        main = AppHost.openMain(null);
        // Entry 7 opens HtmlContentActivity titled with the user_manual string. Its WebView gets
        // the raw usermanual resource, decoded as UTF-8, through loadDataWithBaseURL as text/html.
        AppHost.menu(main, 7);
        Activity manual = screen(HtmlContentActivity.class, main);
        assertEquals(main.getString(R.string.user_manual), text(manual, R.id.tvTitle));
        byte[] raw = app.getResources().openRawResource(R.raw.usermanual).readAllBytes();
        WebView wv = (WebView) manual.findViewById(R.id.wvContent);
        assertEquals(new String(raw, "UTF-8"), shadowOf(wv).getLastLoadDataWithBaseURL().data);
        assertEquals("text/html", shadowOf(wv).getLastLoadDataWithBaseURL().mimeType);
        manual.findViewById(R.id.llBack).performClick();
        assertTrue(manual.isFinishing());
    }

    @Test
    public void aboutShowsVersionAndTheLiveBandState() throws Exception {
        openWithBand();
        AppHost.menu(main, 8);
        Activity about = screen(DupAboutActivity.class, main);
        // Entry 8 opens the about screen, and its version line is compared as fixed text. After
        // band.drop, idling the main looper is enough for the screen to show the disconnected
        // text, so it follows the live connection rather than a value read at start.
        assertEquals("Version 1.0 (build 150318.1)", text(about, R.id.tvAppVer));
        assertEquals(about.getString(R.string.state_connected_completed), text(about, R.id.tvConnectState));
        band.drop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(about.getString(R.string.state_disconnected), text(about, R.id.tvConnectState));
    }

    @Test
    public void aboutChecksForUpdates() throws Exception {
        StandInServer.start().setVersionCode(2);
        main = AppHost.openMain(null);
        AppHost.menu(main, 8);
        Activity about = screen(DupAboutActivity.class, main);
        about.findViewById(R.id.llCheckForUpdates).performClick();
        // The test waits through AppHost.waitFor until an alert dialog exists rather than idling
        // once. With version code 2 on the server, the dialog's title ends with 1.1.
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().endsWith("1.1"));
    }
}
