/*
 * Exercises IBraceletplusSQLiteHelper's static table helpers against a Robolectric database. The
 * tests cover key-value running data, sport and sleep history keyed by date text with summing and
 * inclusive ranges, table-name checks, bound and current device rows, sharing data across helpers
 * on several threads, and the password MD5. Each test works through its own helper h, and history
 * queries return maps keyed by each row's date text.
 */
package com.lanratra.ibraceletplus.oracom.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IBraceletplusSQLiteHelperTest {
    private static IBraceletplusSQLiteHelper newHelper() {
        // Every helper here opens the same database name and version, so helpers made on other
        // threads see the rows written through h.
        return new IBraceletplusSQLiteHelper(RuntimeEnvironment.getApplication(), "dup_bong.db", null, 3);
    }

    private final IBraceletplusSQLiteHelper h = newHelper();

    @Test
    public void runningDataDefaultsOverwriteAndDelete() {
        // A missing key returns the supplied default, and a second add for the same key overwrites
        // the first. The empty string works as an ordinary key and can be deleted without touching
        // goal_step.
        assertEquals("4000", IBraceletplusSQLiteHelper.getRunningData(h, "goal_step", "4000"));
        IBraceletplusSQLiteHelper.addRunningData(h, "goal_step", "5000");
        IBraceletplusSQLiteHelper.addRunningData(h, "goal_step", "6000");
        IBraceletplusSQLiteHelper.addRunningData(h, "", "tid-1");
        assertEquals("6000", IBraceletplusSQLiteHelper.getRunningData(h, "goal_step", "4000"));
        assertEquals("tid-1", IBraceletplusSQLiteHelper.getRunningData(h, "", ""));
        IBraceletplusSQLiteHelper.delRunningData(h, "");
        assertEquals("", IBraceletplusSQLiteHelper.getRunningData(h, "", ""));
        assertEquals("6000", IBraceletplusSQLiteHelper.getRunningData(h, "goal_step", "4000"));
    }

    @Test
    public void historyRangeIsInclusiveTextAndFiltersType() {
        String t = "sport_history_statistic_hour";
        // The queried range must leave out three rows: the earlier day's 23 hour, the next day's
        // 00 hour and the type 1024 row.
        IBraceletplusSQLiteHelper.addSportHistory(h, t, 1, "2015-03-17 23", 9, 9, 9);
        IBraceletplusSQLiteHelper.addSportHistory(h, t, 1, "2015-03-18 00", 100, 70, 5);
        IBraceletplusSQLiteHelper.addSportHistory(h, t, 1, "2015-03-18 00", 20, 14, 1);
        IBraceletplusSQLiteHelper.addSportHistory(h, t, 1024, "2015-03-18 01", 7, 0, 0);
        IBraceletplusSQLiteHelper.addSportHistory(h, t, 1, "2015-03-18 23", 300, 0, 0);
        IBraceletplusSQLiteHelper.addSportHistory(h, t, 1, "2015-03-19 00", 1, 0, 0);
        // Both bounds compare as text, so "2015-03-18 23" falls within "2015-03-18" to
        // "2015-03-19", while "2015-03-19 00" sorts after "2015-03-19" and is excluded. TreeMap
        // orders the keys so the string check is stable.
        Map<String, SportHistoryItem> day = new TreeMap<String, SportHistoryItem>(
                IBraceletplusSQLiteHelper.getSportHistory(h, t, 1, "2015-03-18", "2015-03-19").getAlHistoryItem());
        assertEquals("[2015-03-18 00, 2015-03-18 23]", day.keySet().toString());
        // The two rows at "2015-03-18 00" are summed: steps 100 + 20 = 120 and distance 70 + 14 =
        // 84.
        assertEquals(120, day.get("2015-03-18 00").getStep());
        assertEquals(84, day.get("2015-03-18 00").getDistance());

        String m = "sleep_history_statistic_month";
        IBraceletplusSQLiteHelper.addSleepHistory(h, m, 1, "2015-01", 60, 600, 1200);
        IBraceletplusSQLiteHelper.addSleepHistory(h, m, 1, "2015-12", 1, 2, 3);
        // The duplicate 2015-12 rows are summed, so the field read by getmDeep is 3 + 3 = 6.
        // 2015-01 counts because the lower bound is inclusive, 2016-01 does not, and type 1024
        // finds nothing.
        IBraceletplusSQLiteHelper.addSleepHistory(h, m, 1, "2015-12", 1, 2, 3);
        IBraceletplusSQLiteHelper.addSleepHistory(h, m, 1, "2016-01", 5, 5, 5);
        HashMap<String, SleepHistoryItem> year =
                IBraceletplusSQLiteHelper.getSleepHistory(h, m, 1, "2015-01", "2015-12").getAlHistoryItem();
        assertEquals(2, year.size());
        assertEquals(6, year.get("2015-12").getmDeep());
        assertEquals(0, IBraceletplusSQLiteHelper.getSleepHistory(h, m, 1024, "2015-01", "2015-12").getAlHistoryItem().size());
    }

    @Test
    public void sportHistoryByDateIsZeroWhenAbsent() {
        IBraceletplusSQLiteHelper.addSportHistory(h, "sport_history_statistic_day", 1, "2015-03-18", 5000, 3500, 200);
        assertEquals(5000, IBraceletplusSQLiteHelper.getSportHistoryByDate(h, "2015-03-18", 1).getStep());
        // A date with no row gives an item whose step, distance and calorie are all zero rather
        // than null.
        SportHistoryItem none = IBraceletplusSQLiteHelper.getSportHistoryByDate(h, "2015-03-19", 1);
        assertEquals(0, none.getStep() + none.getDistance() + none.getCalorie());
    }

    @Test
    public void tableOutsideTheSevenIsRejected() {
        // Table names outside the accepted history tables throw IllegalArgumentException,
        // including running_data and a valid name followed by a second SQL statement.
        // sport_history is accepted for sport rows in the thread test but rejected here for sleep
        // rows.
        String[] bad = {"running_data", "sleep_history_statistic_day; DROP TABLE running_data"};
        for (String t : bad) {
            try {
                IBraceletplusSQLiteHelper.getSportHistory(h, t, 1, "", "z");
                fail(t);
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            IBraceletplusSQLiteHelper.addSleepHistory(h, "sport_history", 1, "2015-03-18", 1, 1, 1);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void boundDevicesReplaceByMacAndClear() {
        // Inserting address AA:01 again replaces its row instead of adding one, so two items
        // remain and AA:01 carries the later nickname "mine".
        IBraceletplusSQLiteHelper.insertBindedDeviceInfoData(h, "Band", "AA:01", "", "1");
        IBraceletplusSQLiteHelper.insertBindedDeviceInfoData(h, "Band", "AA:02", "", "2");
        IBraceletplusSQLiteHelper.insertBindedDeviceInfoData(h, "Band", "AA:01", "mine", "3");
        Map<Integer, BleDeviceItem> items = IBraceletplusSQLiteHelper.getBindedDevices(h).getAllItems();
        assertEquals(2, items.size());
        for (BleDeviceItem item : items.values()) {
            assertEquals(item.getBleDeviceAddress().equals("AA:01") ? "mine" : "", item.getNickname());
        }
        IBraceletplusSQLiteHelper.deleteBindedDeviceInfoData(h);
        assertEquals(0, IBraceletplusSQLiteHelper.getBindedDevices(h).getAllItems().size());
    }

    @Test
    public void currentDeviceKeptForOtherAddressClearedByEmpty() {
        // With no current device, the returned item is not null but has a null address. Deleting
        // with an address other than the current one keeps the current row, while an empty address
        // clears it.
        assertNull(IBraceletplusSQLiteHelper.getBleDeviceInfo(h).getBleDeviceAddress());
        IBraceletplusSQLiteHelper.insertDeviceInfoData(h, "Old", "AA:01");
        IBraceletplusSQLiteHelper.insertDeviceInfoData(h, "Band", "AA:02");
        IBraceletplusSQLiteHelper.deleteDeviceInfoData(h, "AA:01");
        assertEquals("Band", IBraceletplusSQLiteHelper.getBleDeviceInfo(h).getBleDeviceName());
        IBraceletplusSQLiteHelper.deleteDeviceInfoData(h, "");
        assertNull(IBraceletplusSQLiteHelper.getBleDeviceInfo(h).getBleDeviceAddress());
    }

    @Test
    public void helpersOnOtherThreadsShareTheData() throws Exception {
        IBraceletplusSQLiteHelper.addRunningData(h, "userid", "u1");
        final String[] seen = new String[1];
        Thread[] threads = new Thread[4];
        for (int i = 0; i < threads.length; i++) {
            final int n = i;
            threads[i] = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each thread makes its own helper. Thread 0 reads the userid written on the
                    // test thread, and every thread adds 50 one-step rows at the same hour.
                    IBraceletplusSQLiteHelper other = newHelper();
                    if (n == 0) {
                        seen[0] = IBraceletplusSQLiteHelper.getRunningData(other, "userid", "");
                    }
                    for (int k = 0; k < 50; k++) {
                        IBraceletplusSQLiteHelper.addSportHistory(other, "sport_history", 1024, "2015-03-18 22:00:00", 1, 0, 0);
                    }
                }
            });
            threads[i].start();
        }
        for (Thread t : threads) {
            t.join();
        }
        assertEquals("u1", seen[0]);
        // Four threads times 50 rows of one step sum to 200 at "2015-03-18 22:00:00", so no insert
        // was lost while the threads wrote at once.
        assertEquals(200, IBraceletplusSQLiteHelper.getSportHistory(null, "sport_history", 1024,
                "2015-03-18 21:00:00", "2015-03-19 09:00:00").getAlHistoryItem().get("2015-03-18 22:00:00").getStep());
    }

    @Test
    public void passwordMd5() {
        // calcPasswordMd5 returns the lowercase hex MD5 digest, and this is the known digest of
        // "123456".
        assertEquals("e14fcd72fc01736928c70c08a0328de5", SysUtils.calcPasswordMd5("123456"));
    }
}
