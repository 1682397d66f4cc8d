/*
 * Drives BluetoothLeService directly through onStartCommand, using Bundles shaped like the
 * screens' own, against a StandInBand on Robolectric's paused main looper. Results are checked
 * through broadcasts, running data in the app database, frames the band received, and system
 * effects such as vibration and dispatched media keys. setUp builds a fresh band, database helper
 * and service for each test. Time moves only inside run, so periodic reads and timeouts fire
 * exactly when a test idles the looper for their period. Broadcasts are read back from the
 * application's broadcast log, and running data is read and written through
 * IBraceletplusSQLiteHelper.
 */
package com.lanratra.ibraceletplus.oracom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.lanratra.ibraceletplus.oracom.standin.StandInBand;
import com.lanratra.ibraceletplus.oracom.utils.CommonAttributes;
import com.lanratra.ibraceletplus.oracom.utils.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.oracom.utils.SleepHistoryItem;
import com.lanratra.ibraceletplus.oracom.utils.SportHistoryItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInBand band;
    private IBraceletplusSQLiteHelper helper;
    /**
     * It is kept as a controller so connectDropTimeoutAndStop can destroy the service as well as
     * reach it.
     */
    private ServiceController<BluetoothLeService> service;

    @Before
    public void setUp() {
        band = new StandInBand(app);
        // The helper opens the app's own database name and version, so data and set see the same
        // running data that the service reads and writes.
        helper = new IBraceletplusSQLiteHelper(app, CommonAttributes.APP_DBNAME, null, CommonAttributes.APP_DBVER);
        BleFragmentActivity.iBraceletplusHelper = helper; // calcDistance/calcCalorie read through it
        service = Robolectric.buildService(BluetoothLeService.class).create();
    }

    /** Starts the service as the screens do: "cmd" and the extras in a Bundle. */
    private void cmd(String cmd, Object... extras) {
        Bundle b = new Bundle();
        b.putString("cmd", cmd);
        // Extras alternate between key and value, and the value's runtime type picks the Bundle
        // putter; anything that is not a Boolean, Integer or byte[] is cast to String, so any
        // other type throws ClassCastException.
        for (int i = 0; i < extras.length; i += 2) {
            String key = (String) extras[i];
            Object value = extras[i + 1];
            if (value instanceof Boolean) b.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer) b.putInt(key, (Integer) value);
            else if (value instanceof byte[]) b.putByteArray(key, (byte[]) value);
            else b.putString(key, (String) value);
        }
        service.get().onStartCommand(new Intent(app, BluetoothLeService.class).putExtras(b), 0, 1);
    }

    private void run(long ms) {
        // idleFor advances the main looper's clock by ms and runs every task due by then, so
        // run(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<Intent> sent(String action) {
        List<Intent> list = new ArrayList<Intent>();
        // The broadcast log holds everything sent since the test began, so counts build up across
        // the steps of one test.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) list.add(i);
        }
        return list;
    }

    private Intent last(String action) {
        List<Intent> list = sent(action);
        // If nothing with that action was sent, get(-1) throws and the test fails.
        return list.get(list.size() - 1);
    }

    private String data(String key) {
        return IBraceletplusSQLiteHelper.getRunningData(helper, key, "");
    }

    private void set(String key, String value) {
        IBraceletplusSQLiteHelper.addRunningData(helper, key, value);
    }

    private boolean bandGot(int... frame) {
        byte[] f = new byte[frame.length];
        // Frames are given as ints so values like 0xA5 need no cast, and each is truncated to a
        // byte.
        for (int i = 0; i < f.length; i++) f[i] = (byte) frame[i];
        // A frame matches only when one recorded frame has the same length and content.
        for (byte[] g : band.frames) if (Arrays.equals(f, g)) return true;
        return false;
    }

    private void connect() {
        cmd("connect", "address", StandInBand.ADDRESS);
        run(0);
    }

    private boolean vibrating() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    @Test
    public void connectDropTimeoutAndStop() {
        // each state as broadcast, with cur_ble_state as the receiver reads it
        final List<String> seen = new ArrayList<String>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Entries look like "2/2", the broadcast state followed by the stored one, so
                // equal halves show cur_ble_state was written before the broadcast went out.
                seen.add(i.getIntExtra("state", -1) + "/" + data(CommonAttributes.P_CUR_BLE_STATE));
            }
        }, new IntentFilter(CommonAttributes.ACTION_NOTIFY_BLE_STATE_CHANGED));
        connect();
        // A connect walks through states 1, 2 and 3 in order, all within run(0).
        assertEquals(Arrays.asList("1/1", "2/2", "3/3"), seen);

        band.drop();
        run(0);
        // A drop is reported as state 0 without waiting for any period.
        assertEquals("0/0", seen.get(3));
        // After reconnectBleDevicePeriod the service reconnects by itself, repeating 1, 2, 3
        // without a new connect command.
        run(CommonAttributes.reconnectBleDevicePeriod);
        assertEquals(Arrays.asList("1/1", "2/2", "3/3"), seen.subList(4, 7));

        // An explicit disconnect reports state 0.
        cmd("disconnect");
        run(0);
        band.present = false;
        connect();
        // With the band absent, the connect reaches only state 1, and after
        // connectBleDeviceTimeout it reports 4.
        run(CommonAttributes.connectBleDeviceTimeout);
        assertEquals(Arrays.asList("0/0", "1/1", "4/4"), seen.subList(7, 10));

        set(CommonAttributes.P_BLE_DISCONNECT_MODE, "true");
        band.present = true;
        // With P_BLE_DISCONNECT_MODE set to true, destroying the service reports 0 once, and no
        // reconnect follows even though the band is back and both periods pass.
        service.destroy();
        run(CommonAttributes.reconnectBleDevicePeriod + CommonAttributes.connectBleDeviceTimeout);
        assertEquals(Arrays.asList("0/0"), seen.subList(10, seen.size()));
    }

    @Test
    public void scanReportsDevicesUntilTimeout() {
        cmd("scanLeDevice", "enable", true);
        band.advertise();
        run(0);
        Intent found = last(CommonAttributes.ACTION_NOTIFY_SCAN_DEVICE_DATA);
        assertEquals(StandInBand.NAME, found.getStringExtra("device_name"));
        assertEquals(StandInBand.ADDRESS, found.getStringExtra("device_mac_address"));
        assertEquals(band.rssi, found.getIntExtra("device_rssi", 0));
        // After searchingBandTimeOutPeriod the scan stops, which shows up as no scan callbacks
        // left on the adapter.
        run(CommonAttributes.searchingBandTimeOutPeriod);
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        assertTrue(shadowOf(manager.getAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void sendWritesFramesSplitAtMaxLen() {
        connect();
        // Silence mode stops the periodic step reads (see liveStepsAndBattery), so the writes
        // counted from here come only from the two sends.
        cmd("entersilencemode", "enable", true);
        int writes = band.writes;
        cmd("send", "params", new byte[]{(byte) 0xF3, 1, 1, 1});
        // The 24-byte frame needs two writes, and the 4-byte frame needs one, which makes writes +
        // 3.
        byte[] longFrame = new byte[24];
        longFrame[0] = (byte) 0xF2;
        longFrame[1] = 21;
        cmd("send", "params", longFrame);
        run(CommonAttributes.detectBleCmdTimeout);
        assertTrue(bandGot(0xF3, 1, 1, 1));
        assertArrayEquals(longFrame, band.frames.get(band.frames.size() - 1));
        assertEquals(writes + 3, band.writes);
        assertTrue(sent(CommonAttributes.ACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT).isEmpty());
    }

    @Test
    public void liveStepsAndBattery() {
        set(CommonAttributes.P_USER_STEPSTRIDE, "80");
        set(CommonAttributes.P_USER_WEIGHT, "60");
        band.steps = 1234;
        band.battery = 77;
        connect();
        // Battery is read and broadcast as part of connecting, and it is also kept in running data
        // as text.
        assertEquals(77, last(CommonAttributes.ACTION_NOTIFY_BATTERY_DATA).getIntExtra("battery", 0));
        assertEquals("77", data(CommonAttributes.P_TEMP_BATTERY_VALUE));
        run(CommonAttributes.syncBandCurDataPeriod);
        Intent steps = last(CommonAttributes.ACTION_NOTIFY_RUNNING_DATA);
        assertEquals(1234, steps.getIntExtra("stepCount", 0));
        // Distance is steps times stride: 1234 × 80 / 100 = 987.2, truncated to 987; the calorie
        // count of 46 comes from calcCalorie with weight 60, read through the helper set in setUp.
        assertEquals(987, steps.getIntExtra("distanceCount", 0));
        assertEquals(46, steps.getIntExtra("calorieCount", 0));
        assertEquals("1234", data(CommonAttributes.P_TEMP_RUNNING_DATA_STEP));

        band.battery = 50;
        cmd("readBattery");
        run(0);
        assertEquals(50, last(CommonAttributes.ACTION_NOTIFY_BATTERY_DATA).getIntExtra("battery", 0));

        // In silence mode no further running-data broadcasts appear, even across three sync
        // periods.
        cmd("entersilencemode", "enable", true);
        int broadcasts = sent(CommonAttributes.ACTION_NOTIFY_RUNNING_DATA).size();
        run(3 * CommonAttributes.syncBandCurDataPeriod);
        assertEquals(broadcasts, sent(CommonAttributes.ACTION_NOTIFY_RUNNING_DATA).size());
    }

    @Test
    public void antiLostAlarmsOutOfRangeAndStopsBackInRange() {
        connect();
        cmd("startRssiMode", "enable", true);
        // The first read reports -60, the rssi the band starts with.
        run(CommonAttributes.readRssiPeriod);
        assertEquals(-60, last(CommonAttributes.ACTION_NOTIFY_RSSI_DATA).getIntExtra("rssi", 0));
        band.rssi = CommonAttributes.outOfDistanceRssi;
        run(CommonAttributes.readRssiPeriod);
        assertTrue(vibrating());
        // Out-of-range alarming has hysteresis: a reading just below intOfDistanceRssi keeps
        // vibrating, and only a reading of intOfDistanceRssi or stronger stops it.
        band.rssi = CommonAttributes.intOfDistanceRssi - 1;
        run(CommonAttributes.readRssiPeriod);
        assertTrue(vibrating());
        band.rssi = CommonAttributes.intOfDistanceRssi;
        run(CommonAttributes.readRssiPeriod);
        assertFalse(vibrating());

        set(CommonAttributes.P_ENABLE_ANTI_LOST, "false");
        band.rssi = CommonAttributes.outOfDistanceRssi;
        run(CommonAttributes.readRssiPeriod);
        assertFalse(vibrating());
    }

    @Test
    public void callAndSmsAlertsOnlyWhenEnabled() {
        connect();
        set(CommonAttributes.P_ENABLE_NEW_SMS, "false");
        // With SMS alerts off, the ringing call still sends A5 01 80 80 to the band, while the SMS
        // frame A5 01 20 20 is never sent.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
        run(0);
        assertTrue(bandGot(0xA5, 1, 0x80, 0x80));
        assertFalse(bandGot(0xA5, 1, 0x20, 0x20));
    }

    @Test
    public void bandKeysTakePictureAndControlMusicWhenEnabled() {
        connect();
        // Key 1 takes a picture and key 2 dispatches play/pause while both features are on; after
        // both are switched off, the picture count stays at 1.
        band.press(1);
        band.press(2);
        run(0);
        set(CommonAttributes.P_ENABLE_REMOTE_CONTROL_CAMERA, "false");
        set(CommonAttributes.P_ENABLE_REMOTE_CONTROL_MUSIC, "false");
        band.press(1);
        band.press(3);
        run(0);
        assertEquals(1, sent(CommonAttributes.ACTION_TAKE_PICTURE).size());
        List<KeyEvent> keys = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getDispatchedMediaKeyEvents();
        assertEquals(2, keys.size());
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, keys.get(0).getKeyCode());
    }

    @Test
    public void syncWritesRowsAndStatisticsOfTheLastWeek() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -1);
        c.set(Calendar.HOUR_OF_DAY, 10);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        // t is yesterday at 10:00:00 local time in epoch seconds; history maps epoch seconds to
        // {kind, amount}, where kind 0 feeds the step statistics and kind 1 the sleep statistics
        // read below.
        long t = c.getTimeInMillis() / 1000;
        // This step entry lies eight days before t, and the test expects only five sync-datetime
        // broadcasts for the six entries.
        band.history.put(t - 8 * 24 * 3600, new int[]{0, 999});
        band.history.put(t, new int[]{0, 100});
        band.history.put(t + 600, new int[]{0, 50});
        // The three sleep entries start 13 hours after t, at 23:00 the same day, 600 seconds
        // apart.
        band.history.put(t + 13 * 3600, new int[]{1, 10});
        band.history.put(t + 13 * 3600 + 600, new int[]{1, 20});
        band.history.put(t + 13 * 3600 + 1200, new int[]{1, 50});
        connect();
        cmd("synchistory", "enable", true);
        run(0);

        assertEquals(5, sent(CommonAttributes.ACTION_NOTIFY_BLE_SYNC_DATETIME).size());
        assertEquals(1, sent(CommonAttributes.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH).size());
        // The stored last read time is the newest entry in milliseconds: (t + 13 × 3600 + 1200) ×
        // 1000.
        assertEquals(String.valueOf((t + 13 * 3600 + 1200) * 1000), data(CommonAttributes.P_LAST_READ_BAND_DATA_TIME));
        String day = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
        String month = day.substring(0, 7);
        // Hour keys look like "yyyy-MM-dd HH", so day + " 99" bounds the range above every hour of
        // that day.
        SportHistoryItem hour = IBraceletplusSQLiteHelper.getSportHistory(helper, "sport_history_statistic_hour", 1,
                day, day + " 99").getAlHistoryItem().get(day + " 10");
        // The 10 o'clock hour sums its two step entries, 100 + 50 = 150.
        assertEquals(150, hour.getStep());
        // Distance is summed per entry as calcDistance(100) + calcDistance(50), not computed as
        // calcDistance(150), so rounding per entry carries through.
        assertEquals(BleFragmentActivity.calcDistance(100) + BleFragmentActivity.calcDistance(50), hour.getDistance());
        assertEquals(150, IBraceletplusSQLiteHelper.getSportHistory(helper, "sport_history_statistic_month", 1,
                month, month).getAlHistoryItem().get(month).getStep());
        // The three sleep entries are also kept as raw sport_history rows of type
        // history_date_sleep.
        assertEquals(3, IBraceletplusSQLiteHelper.getSportHistory(helper, "sport_history",
                CommonAttributes.history_date_sleep, day, day + " 99").getAlHistoryItem().size());
        // The day's sleep statistic is keyed by the date the sleep began, here yesterday at 23:00.
        SleepHistoryItem night = IBraceletplusSQLiteHelper.getSleepHistory(helper, "sleep_history_statistic_day", 1,
                day, day).getAlHistoryItem().get(day);
        assertEquals(Arrays.asList(600, 600, 600), Arrays.asList(night.getmAwake(), night.getmLight(), night.getmDeep()));

        // A second sync finds nothing newer than the stored last read time, so it adds no datetime
        // broadcasts but still broadcasts finish.
        cmd("synchistory", "enable", true);
        run(0);
        assertEquals(5, sent(CommonAttributes.ACTION_NOTIFY_BLE_SYNC_DATETIME).size());
        assertEquals(2, sent(CommonAttributes.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH).size());
    }

    @Test
    public void cancelledSyncEndsWithFinishByCancel() {
        band.history.put(System.currentTimeMillis() / 1000 - 3600, new int[]{0, 100});
        connect();
        cmd("synchistory", "enable", true);
        // The cancel arrives before the looper runs, so the sync ends by cancel: one canceling and
        // one by-cancel broadcast, no normal finish, and no last read time stored.
        cmd("cancelsynchistory");
        run(0);
        assertEquals(1, sent(CommonAttributes.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_CANCELING).size());
        assertEquals(1, sent(CommonAttributes.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_CANCEL).size());
        assertTrue(sent(CommonAttributes.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH).isEmpty());
        assertEquals("", data(CommonAttributes.P_LAST_READ_BAND_DATA_TIME));
    }

    @Test
    public void personalInfoReachesTheBandOrEndsWithError() {
        set(CommonAttributes.P_USER_GENDER, "2");
        set(CommonAttributes.P_USER_BIRTHDAY, "1990-05-01");
        set(CommonAttributes.P_USER_HEIGHT, "165.5");
        set(CommonAttributes.P_USER_WEIGHT, "heavy");
        set(CommonAttributes.P_USER_STEPSTRIDE, "60");
        set("distanceUnit", "1");
        connect();
        cmd("setpersonalinfo");
        run(0);
        int age = Calendar.getInstance().get(Calendar.YEAR) - 1990;
        // Gender 2 passes through; age is the year difference alone, current year minus 1990;
        // height 165.5 rounds to 166; the unparsable weight "heavy" is sent as 70; then come
        // stride 60 and distance unit 1.
        assertArrayEquals(new byte[]{2, (byte) age, (byte) 166, 70, 60, 1}, band.personalInfo);
        assertEquals(1, sent(CommonAttributes.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS).size());

        // With the band not answering, the command ends after detectBleCmdTimeout with both a
        // timeout and an error broadcast.
        band.answering = false;
        cmd("setpersonalinfo");
        run(CommonAttributes.detectBleCmdTimeout);
        assertEquals(1, sent(CommonAttributes.ACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT).size());
        assertEquals(1, sent(CommonAttributes.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_ERROR).size());
    }

    @Test
    public void otaSendsTheFileInPiecesAndBlocksAndAborts() throws Exception {
        byte[] image = new byte[1600];
        // Each byte equals its index mod 256, so any piece's content can be checked by its offset.
        for (int i = 0; i < image.length; i++) image[i] = (byte) i;
        File bin = new File(app.getFilesDir(), "band.bin");
        FileOutputStream out = new FileOutputStream(bin);
        out.write(image);
        out.close();
        connect();
        cmd("otaupdateband", "enable", true, "bin", bin.getAbsolutePath(), "speed", 10);
        run(10000);
        List<Intent> changes = sent(CommonAttributes.ACTION_NOTIFY_BLE_OTA_UPDATE_BAND_CHANGE);
        // At 16 bytes per piece, 1600 bytes make 100 pieces: the first block carries pieces 1 to
        // 96 (1536 bytes), and block 2 carries pieces 1 to 4, the last holding bytes 1584 to 1599.
        assertEquals(100, changes.size());
        assertEquals(96, changes.get(95).getIntExtra("piece", 0));
        assertEquals(2, changes.get(99).getIntExtra("block", 0));
        assertEquals(4, changes.get(99).getIntExtra("piece", 0));
        assertArrayEquals(Arrays.copyOfRange(image, 1584, 1600), changes.get(99).getByteArrayExtra("bin_data"));
        assertEquals(1, sent(CommonAttributes.ACTION_NOTIFY_BLE_OTA_UPDATE_BAND_START).size());
        assertEquals(1, sent(CommonAttributes.ACTION_NOTIFY_BLE_OTA_UPDATE_BAND_FINISH).size());
        assertArrayEquals(image, band.firmware.toByteArray());

        cmd("otaupdateband", "enable", true, "bin", bin.getAbsolutePath(), "speed", 10);
        run(100);
        // Disabling 100 ms into a second transfer stops it early.
        cmd("otaupdateband", "enable", false, "bin", bin.getAbsolutePath(), "speed", 10);
        int pieces = band.pieces;
        run(10000);
        // band.pieces counts both runs, so a value below 200 shows the second run never sent its
        // 100 pieces; the unchanged count and the single finish show nothing resumed.
        assertTrue(pieces < 200);
        assertEquals(pieces, band.pieces);
        assertEquals(1, sent(CommonAttributes.ACTION_NOTIFY_BLE_OTA_UPDATE_BAND_FINISH).size());
    }
}
