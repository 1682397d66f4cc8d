/*
 * Tests the main screen's four tabs (main, goal, history and chart) and its header, using a
 * StandInBand and data stored in the database before the screen opens. Helpers open the screen in
 * try mode or logged in, tap views and run queued work, and read private widget fields by
 * reflection. Another helper records what the chart draws on a Canvas subclass. Checks cover
 * figures left to goal, ring progress, miles, the sleep ring, connection, battery, signal, the
 * authorisation warning, goal rows, the history calendar and the hourly and monthly charts.
 */
package com.lanratra.ibraceletplus.oracom.theme.dup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lanratra.ibraceletplus.oracom.AppHost;
import com.lanratra.ibraceletplus.oracom.R;
import com.lanratra.ibraceletplus.oracom.standin.StandInBand;
import com.lanratra.ibraceletplus.oracom.standin.StandInServer;
import com.lanratra.ibraceletplus.oracom.utils.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.oracom.utils.SleepItem;
import com.lanratra.ibraceletplus.oracom.utils.SysUtils;
import com.lanratra.ibraceletplus.oracom.widget.Record;
import com.lanratra.ibraceletplus.oracom.widget.SportScheduleSeekbar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The main screen's tabs (main, goal, history, chart) and its header. */
@RunWith(RobolectricTestRunner.class)
public class DupMainFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInBand band;
    private IBraceletplusSQLiteHelper db;
    private DupMainActivity main;

    @Before
    public void setUp() {
        band = AppHost.start();
        db = AppHost.db();
    }

    /** The main screen in "try" mode, or logged in; with the band stored as the last device when paired. */
    private void open(String email, boolean paired) throws Exception {
        if (paired) {
            IBraceletplusSQLiteHelper.insertDeviceInfoData(db, StandInBand.NAME, StandInBand.ADDRESS);
        }
        main = AppHost.openMain(email);
        // Running queued work right after opening lets the first assertion see the stored data on
        // screen.
        AppHost.run(0);
    }

    private View view(int id) {
        return main.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void tap(int id) {
        view(id).performClick();
        // Every tap runs queued work, so the tab or page it changes is shown before the next
        // check.
        AppHost.run(0);
    }

    private String data(String key) {
        return IBraceletplusSQLiteHelper.getRunningData(db, key, "");
    }

    /**
     * Formats today shifted by offset days as yyyy-MM-dd, the date form the history rows are
     * stored with; day(1) is tomorrow and holds the part of a night after midnight.
     */
    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    private static int resId(Drawable d) {
        // Robolectric records the resource id a drawable was created from, so icons are compared
        // by id.
        return shadowOf(d).getCreatedFromResId();
    }

    /** Progress, count and goal of the step/distance/calorie ring. */
    private String ring() {
        // The three fields are private, so reflection reads them; the result reads as progress,
        // count and goal, for example 30 1234 4000.
        Object v = view(R.id.sport_tasks_view);
        return ReflectionHelpers.getField(v, "mProgress") + " " + ReflectionHelpers.getField(v, "mCount") + " "
                + ReflectionHelpers.getField(v, "mPurposeCount");
    }

    /** Each goal row as "data | goal". */
    private String rows(int listId) {
        ListView list = (ListView) view(listId);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row comes from getView with no view to reuse, so rows are built fresh and need
            // not be on screen.
            View row = list.getAdapter().getView(i, null, list);
            s.append(((TextView) row.findViewById(R.id.tvTitleData)).getText()).append(" | ")
                    .append(((TextView) row.findViewById(R.id.tvGoalData)).getText()).append("\n");
        }
        return s.toString();
    }

    /** The chart as drawn: each bar's height in % of the chart's upper half (x axis to the 100 % grid line). */
    private int[] bars() {
        final List<RectF> rects = new ArrayList<RectF>();
        final List<Float> lines = new ArrayList<Float>();
        ((ViewGroup) view(R.id.lay_chart)).getChildAt(0).draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(RectF r, Paint p) {
                rects.add(new RectF(r));
            }

            @Override
            public void drawLine(float x0, float y0, float x1, float y1, Paint p) {
                lines.add(y0);
            }
        });
        int[] bars = new int[rects.size()];
        for (int i = 0; i < bars.length; i++) {
            // The first two lines are the x axis and the 100 % grid line, so their gap is the full
            // scale; a 130 px bar with lines at y 500 and 300 gives 130 x 100 / 200 = 65.
            bars[i] = Math.round(rects.get(i).height() * 100 / (lines.get(0) - lines.get(1)));
        }
        return bars;
    }

    @Test
    public void bandStepsFillTheRingAndWhatIsLeft() throws Exception {
        band.steps = 1234;
        open(null, true);
        AppHost.run(3000); // the service asks the band for today's steps
        // default goals 4000 steps, 2000 m, 300 kcal; 1234 steps at a 70 cm stride and 70 kg: 863 m, 47 kcal
        assertEquals("2766 1.14 253", text(R.id.tv_running_step_data) + " " + text(R.id.tv_running_distance_data) + " "
                + text(R.id.tv_running_calorie_data));
        // The figures above are what is left: 4000 - 1234 = 2766 steps, 2000 - 863 = 1137 m shown
        // as 1.14 km, and 300 - 47 = 253 kcal. Ring progress is cut, not rounded, so 1234 of 4000
        // is 30.85 % and shows as 30.
        assertEquals("30 1234 4000", ring());
        tap(R.id.llRunningDistance);
        // The distance ring counts in km: 863 m is 0.86 of a 2.0 km goal, which is 43.15 % and
        // shows as 43.
        assertEquals("43 0.86 2.0", ring());
        tap(R.id.llRunningCalorie);
        // 47 of 300 kcal is 15.67 % and shows as 15.
        assertEquals("15 47 300", ring());
        band.steps = 2000;
        // Raising the band's count to 2000 and running 3 s updates the calorie ring in place to 76
        // kcal, or 25 %, without leaving the tab.
        AppHost.run(3000);
        assertEquals("25 76 300", ring());
        tap(R.id.llRunningStep);
        assertEquals("50 2000 4000", ring());
    }

    @Test
    public void distancesInMilesWhenTheUnitIsMiles() throws Exception {
        // A distanceUnit of 1 selects miles, and the step count is stored directly, so no band is
        // needed.
        IBraceletplusSQLiteHelper.addRunningData(db, "distanceUnit", "1");
        IBraceletplusSQLiteHelper.addRunningData(db, "temp_running_data_step", "1234");
        open(null, false);
        // The 1.137 km left is 0.71 mi.
        assertEquals("mi 0.71", text(R.id.tv_running_distance_title) + " " + text(R.id.tv_running_distance_data));
        tap(R.id.llRunningDistance);
        // 863 m is 0.54 mi and the 2 km goal is 1.24 mi; progress stays at 43 because the unit
        // cancels out.
        assertEquals("43 0.54 1.24", ring());
    }

    private void sleep(String time, int moves) {
        // Stores a sport_history record at the given time with the given move count; the other
        // arguments are the same for every record.
        IBraceletplusSQLiteHelper.addSportHistory(db, "sport_history", 1024, time, moves, 0, 0);
    }

    @Test
    public void sleepRingShowsTheNightFrom21To09() throws Exception {
        sleep(day(0) + " 15:00:00", 50); // before the window (slip S5)
        sleep(day(0) + " 20:50:00", 50);
        sleep(day(0) + " 22:00:00", 41); // slot 6, restless
        sleep(day(0) + " 23:35:00", 40); // slot 15, light
        sleep(day(1) + " 03:00:00", 15); // slot 36, deep
        sleep(day(1) + " 09:00:00", 0);  // slot 72, the window's end
        sleep(day(1) + " 09:10:00", 0);
        IBraceletplusSQLiteHelper.addSportHistory(db, "sport_history", 1, day(0) + " 23:00:00", 99, 0, 0);
        open(null, false);
        tap(R.id.llSleep);
        View sleepView = view(R.id.sleep_tasks_view);
        assertEquals(View.VISIBLE, sleepView.getVisibility());
        assertEquals(View.GONE, view(R.id.sport_tasks_view).getVisibility());
        // 4 records of 10 minutes, against 8 hours
        assertEquals("8 00:40", ReflectionHelpers.getField(sleepView, "mProgress") + " " + ReflectionHelpers.getField(sleepView, "mCount"));
        // Above, 40 of 480 minutes gives progress 8, from 8.33 cut. Slots are 10 minutes from
        // 21:00, so 22:00 is 60 minutes in and falls in slot 6, 23:35 in slot 15, 03:00 in slot 36
        // and 09:00 in slot 72. The 20:50 and 09:10 records fall outside the window. Slot 12 stays
        // empty, so the 23:00 record stored with 1 instead of 1024 is not shown.
        SleepItem[] slots = ReflectionHelpers.getField(sleepView, "mSleepItem");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null) {
                s.append(i).append(':').append(slots[i].getmType()).append(' ');
            }
        }
        assertEquals("6:1 15:2 36:3 72:3 ", s.toString());
        tap(R.id.llSport);
        // Switching back to the sport tab hides the sleep ring again.
        assertEquals(View.GONE, sleepView.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.sport_tasks_view).getVisibility());
    }

    @Test
    public void headerShowsStateBatterySignalAndTheAuthWarning() throws Exception {
        // the band is bound to another account on the server
        StandInServer.register("main-owner@example.com", "secret12");
        // Logs in as the owner and binds the band to that account with gear_auth; the finally
        // block unbinds it so later tests find the band free.
        String tid = AppHost.post("login", new JSONObject().put("username", URLEncoder.encode("main-owner@example.com", "utf-8"))
                .put("pwd", SysUtils.calcPasswordMd5("secret12"))).getJSONObject("body").getString("tid");
        AppHost.post("gear_auth", new JSONObject().put("tid", tid).put("mac_id", StandInBand.ADDRESS).put("device_name", StandInBand.NAME));
        try {
            // The battery level must reach the header; it is read as the last text drawn on the
            // battery canvas that the content fragment holds.
            band.battery = 80;
            open("main-user@example.com", true);
            RadioButton home = (RadioButton) view(R.id.radio_main);
            assertEquals(main.getString(R.string.state_connected_completed), text(R.id.tvConnectState));
            assertEquals(R.drawable.home_highlight_connected, resId(home.getCompoundDrawables()[1]));
            ShadowCanvas battery = shadowOf((Canvas) ReflectionHelpers.getField(ReflectionHelpers.getField(
                    main.getFragmentManager().findFragmentById(R.id.content_pane), "mBatteryDrawCG"), "canv"));
            assertEquals("80%", battery.getDrawnTextEvent(battery.getTextHistoryCount() - 1).text);

            // Each reading maps to its own icon; -49 and -50 are one unit apart yet give signal4
            // and signal3.
            int[] rssi = {-49, -50, -65, -80, -95};
            int[] icons = {R.drawable.icon_signal4, R.drawable.icon_signal3, R.drawable.icon_signal2, R.drawable.icon_signal1,
                    R.drawable.icon_signal0};
            for (int i = 0; i < rssi.length; i++) {
                band.rssi = rssi[i];
                AppHost.run(1000);
                assertEquals(String.valueOf(rssi[i]), text(R.id.tvRssi));
                assertEquals(icons[i], resId(((ImageView) view(R.id.ivSignal)).getDrawable()));
            }

            // Being bound elsewhere shows the auth notice, turns off history sync in running data
            // and opens a dialog.
            AppHost.waitFor(() -> view(R.id.tv_auth).getVisibility() == View.VISIBLE);
            assertEquals("false", data("Enable_Sync_History_data"));
            assertTrue(((TextView) ((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.text)).getText()
                    .toString().contains("***")); // the owner's masked e-mail

            // Dropping the link must reset both the state text and the home tab icon.
            band.drop();
            AppHost.run(0);
            assertEquals(main.getString(R.string.state_disconnected), text(R.id.tvConnectState));
            assertEquals(R.drawable.home_highlight, resId(home.getCompoundDrawables()[1]));
        } finally {
            AppHost.post("gear_unbind", new JSONObject().put("tid", tid).put("mac_id", StandInBand.ADDRESS));
        }
    }

    @Test
    public void goalListShowsTodaysFiveRows() throws Exception {
        // Stored for today are 3000 steps and two hourly sleep rows, one at 23 today and one at 01
        // tomorrow.
        IBraceletplusSQLiteHelper.addRunningData(db, "temp_running_data_step", "3000");
        IBraceletplusSQLiteHelper.addSleepHistory(db, "sleep_history_statistic_hour", 1, day(0) + " 23", 1800, 5400, 14400);
        IBraceletplusSQLiteHelper.addSleepHistory(db, "sleep_history_statistic_hour", 1, day(1) + " 01", 0, 0, 3600);
        open(null, false);
        tap(R.id.radio_goal);
        // The first row is the mean of the three goal rates, 218 / 3 = 72.67 cut to 72, and has no
        // goal text.
        assertEquals(View.VISIBLE, view(R.id.lv_goal).getVisibility());
        // 3000 steps: 2100 m, 114 kcal; activity (75 + 105 + 38) / 3; sleep 6 h of 8
        assertEquals("72% | \n3000 | 75% of 4000 steps\n2.1km | 105% of 2.0km\n114 | 38% of 300 kcal\n6 h 0 min | 75% of 8 h\n",
                rows(R.id.lv_goal));
    }

    /**
     * Scans the calendar card's rows for the child whose tag equals the day number as an Integer,
     * and returns null if no cell has that tag.
     */
    private static TextView cell(View card, int dayOfMonth) {
        for (int r = 0; r < ((ViewGroup) card).getChildCount(); r++) {
            ViewGroup row = (ViewGroup) ((ViewGroup) card).getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                if (Integer.valueOf(dayOfMonth).equals(row.getChildAt(c).getTag())) {
                    return (TextView) row.getChildAt(c);
                }
            }
        }
        return null;
    }

    @Test
    public void historyCalendarOpensADayAndPagesThroughDays() throws Exception {
        Calendar c = Calendar.getInstance();
        int d = c.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : c.get(Calendar.DAY_OF_MONTH) - 1; // this month, not today
        c.set(Calendar.DAY_OF_MONTH, d);
        String date = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
        // The day's totals are 2000 steps, 1400 m and 76 kcal; last month's record on the same day
        // must not show.
        IBraceletplusSQLiteHelper.addSportHistory(db, "sport_history_statistic_day", 1, date, 2000, 1400, 76);
        c.add(Calendar.MONTH, -1);
        IBraceletplusSQLiteHelper.addSportHistory(db, "sport_history_statistic_day", 1,
                new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()), 4000, 2800, 152);
        open(null, false);
        // Opening history fills the static DupMainActivity.activitys map from day to activity
        // percent: 50 + 70 + 25 = 145, and 145 / 3 = 48.33 cut to 48.
        tap(R.id.radio_history);
        // (50 + 70 + 25) / 3 for this month's day; last month's is not shown
        assertEquals("{" + d + "=48}", DupMainActivity.activitys.toString());

        // Clicking a day swaps the calendar for that day's detail, shows the back control and
        // titles the detail with the date.
        cell(view(R.id.historyCalendarCard), d).performClick();
        AppHost.run(0);
        assertEquals(View.GONE, view(R.id.ll_history_calendar).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.ll_history_calendar_detail).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.llBack).getVisibility());
        assertEquals(date, text(R.id.historyDetailTitle));
        assertTrue(rows(R.id.lv_goal_history), rows(R.id.lv_goal_history).startsWith("48% | \n2000 | 50% of 4000 steps\n"));

        // The day before has no record, so its rows read 0; the next page returns to the stored
        // day.
        tap(R.id.llHistoryDetailPrePage);
        assertEquals(dayBefore(date), text(R.id.historyDetailTitle));
        assertTrue(rows(R.id.lv_goal_history).startsWith("0% | \n0 | 0% of 4000 steps\n"));
        tap(R.id.llHistoryDetailNextPage);
        assertEquals(date, text(R.id.historyDetailTitle));
        assertTrue(rows(R.id.lv_goal_history).startsWith("48% | "));

        // Back restores the calendar and makes the back control INVISIBLE, not GONE.
        tap(R.id.llBack);
        assertEquals(View.VISIBLE, view(R.id.ll_history_calendar).getVisibility());
        assertEquals(View.GONE, view(R.id.ll_history_calendar_detail).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.llBack).getVisibility());
    }

    /**
     * Parses a yyyy-MM-dd date and steps one day back through Calendar, so month and year
     * boundaries roll over.
     */
    private static String dayBefore(String date) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        c.setTime(f.parse(date));
        c.add(Calendar.DATE, -1);
        return f.format(c.getTime());
    }

    @Test
    public void chartsShowActivityAsTheMeanOfGoalRatesAndSleepByMonth() throws Exception {
        // A calorie goal of 100 replaces the default of 300, so 76 kcal is 76 %.
        IBraceletplusSQLiteHelper.addRunningData(db, "goal_calorie", "100");
        IBraceletplusSQLiteHelper.addSportHistory(db, "sport_history_statistic_hour", 1, day(0) + " 10", 2000, 1400, 76);
        Calendar c = Calendar.getInstance();
        // other is a different day of this month: the 1st, or the 2nd when today is the 1st.
        int today = c.get(Calendar.DAY_OF_MONTH), other = today == 1 ? 2 : 1;
        IBraceletplusSQLiteHelper.addSleepHistory(db, "sleep_history_statistic_day", 1, day(0), 3600, 7200, 10800);
        c.set(Calendar.DAY_OF_MONTH, other);
        IBraceletplusSQLiteHelper.addSleepHistory(db, "sleep_history_statistic_day", 1,
                new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()), 0, 0, 10800);
        open(null, false);
        tap(R.id.radio_chart);
        // hour 10: 2000 steps are 50 % of 4000 steps, 70 % of 2000 m and 76 % of 100 kcal
        int[] bars = bars();
        // The hourly chart has 25 bars. Bar 10 is (50 + 70 + 76) / 3 = 65.33, drawn as 65, and
        // hour 9, which has no data, is 0.
        assertEquals(25, bars.length);
        assertEquals(65, bars[10]);
        assertEquals(0, bars[9]);

        // The sleep tab charts the month by day, with bar index day - 1. Today's 3600 + 7200 +
        // 10800 = 21600 s is twice the other day's 10800 s, and the two bars are drawn as 100 and
        // 50.
        tap(R.id.ll_history_sleep);
        bars = bars();
        assertEquals(100, bars[today - 1]);
        assertEquals(50, bars[other - 1]);
        assertEquals(day(0).substring(0, 7), text(R.id.tv_history_date));
        // The previous page is last month; its title moves back a month and today's bar there is 0
        // because no sleep is stored for it.
        tap(R.id.ivHistoryPrePage);
        c.add(Calendar.MONTH, -1);
        assertEquals(new SimpleDateFormat("yyyy-MM").format(c.getTime()), text(R.id.tv_history_date));
        assertEquals(0, bars()[today - 1]);
    }

    @Test
    public void widgetsDrawBeforeTheirDataAndTakePressesOnTheThumb() {
        // the sleep ring laid out and drawn before its first data draws nothing
        DupSleepTasksView ring = new DupSleepTasksView(app, Robolectric.buildAttributeSet().build());
        // Laying out and drawing must not throw while the ring has no data; reaching the next line
        // is the check.
        ring.layout(0, 0, 200, 200);
        ring.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));

        // a press on the thumb where it is drawn starts a drag: 100 px of a 400 px bar is 25 %
        SportScheduleSeekbar bar = new SportScheduleSeekbar(app, Robolectric.buildAttributeSet().build());
        bar.layout(0, 0, 480, 100);
        final float[] thumb = new float[1];
        // The centre of the drawn thumb bitmap is recorded so the press lands exactly on it.
        bar.draw(new Canvas(Bitmap.createBitmap(480, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap b, float left, float top, Paint p) {
                thumb[0] = left + b.getWidth() / 2f;
            }
        });
        // A value of -1 means the listener never ran.
        final int[] progress = {-1};
        bar.setOnProgressChangedListener(p -> progress[0] = p);
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, thumb[0], 50, 0));
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, thumb[0] + 100, 50, 0));
        assertEquals(25, progress[0]);

        // half of the maximum lies far from both ends: the lowest level
        assertEquals(2, new Record().getDegrees(200, 400));
    }
}
