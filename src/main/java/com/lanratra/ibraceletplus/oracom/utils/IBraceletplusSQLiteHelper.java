/*
 * Creates and upgrades the schema, and exposes every read and write as a static method. Each of
 * those methods goes through open, then query or exec, on the shared db. Table names for the
 * history methods pass through the table whitelist before they are joined into SQL; all values are
 * bound as arguments. The add*History methods accumulate totals into one row per (date, type). The
 * read methods return defaults or empty containers when no database is available.
 */
package com.lanratra.ibraceletplus.oracom.utils;

import java.util.Arrays;
import java.util.List;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * dup_bong.db. Every access goes through the synchronized static methods, which share one
 * SQLiteDatabase opened from the first helper passed in, so helpers of several activities and
 * threads never lock each other out. A null helper uses that database if open, else reads give
 * the default and writes do nothing.
 */
public class IBraceletplusSQLiteHelper extends SQLiteOpenHelper {
    /**
     * The whitelist checked by table(); onCreate gives each of these tables the same step,
     * distance and calorie columns.
     */
    private static final List<String> SPORT_TABLES = Arrays.asList("sport_history",
            "sport_history_statistic_hour", "sport_history_statistic_day", "sport_history_statistic_month");
    private static final List<String> SLEEP_TABLES = Arrays.asList("sleep_history_statistic_hour",
            "sleep_history_statistic_day", "sleep_history_statistic_month");

    /**
     * Shared by every instance and guarded by the class lock, since every public method is static
     * synchronized; open, query and exec are not synchronized, so they must be reached only from
     * those methods.
     */
    private static SQLiteDatabase db;
    /**
     * Compared in open to tell whether the shared database belongs to this helper's file.
     */
    private final String path;

    public IBraceletplusSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        path = context.getDatabasePath(name).getPath();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // key is the primary key, so addRunningData's INSERT OR REPLACE keeps one value per key.
        db.execSQL("CREATE TABLE running_data (key TEXT PRIMARY KEY NOT NULL, value TEXT NOT NULL)");
        // This table has no key; insertDeviceInfoData clears it before inserting, so writes made
        // through it leave a single row.
        db.execSQL("CREATE TABLE device_info (name TEXT, address TEXT)");
        // Because mac is UNIQUE, INSERT OR REPLACE with a known mac deletes the old row and
        // inserts a new one under a new _id. A null alias is stored as '' there, because REPLACE
        // substitutes the column default when a NOT NULL constraint fails.
        db.execSQL("CREATE TABLE binded_device_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                + " mac TEXT UNIQUE, alias TEXT NOT NULL DEFAULT '', timestamp TEXT)");
        for (String t : SPORT_TABLES) {
            // PRIMARY KEY(date, type) makes the INSERT OR IGNORE in addSportHistory a no-op once
            // the row exists.
            db.execSQL("CREATE TABLE " + t + " (date TEXT, type INTEGER, step INTEGER, distance INTEGER,"
                    + " calorie INTEGER, PRIMARY KEY(date, type))");
        }
        for (String t : SLEEP_TABLES) {
            db.execSQL("CREATE TABLE " + t + " (date TEXT, type INTEGER, awake INTEGER, light INTEGER,"
                    + " deep INTEGER, PRIMARY KEY(date, type))");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // sqlite_ tables, such as sqlite_sequence from AUTOINCREMENT, are internal and cannot be
        // dropped, so they are excluded.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%'", null);
        while (c.moveToNext()) {
            db.execSQL("DROP TABLE \"" + c.getString(0) + "\"");
        }
        c.close();
        // Every version increase therefore discards all stored data and starts from an empty
        // schema.
        onCreate(db);
    }

    // Opened again only when a helper names another file (each Robolectric test has its own).
    private static SQLiteDatabase open(IBraceletplusSQLiteHelper h) {
        // Reopens when nothing is open, the database was closed, or the helper names a different
        // file. For example, a helper for file A followed by one for file B closes A and opens B,
        // and later null-helper calls then use B.
        if (h != null && (db == null || !db.isOpen() || !db.getPath().equals(h.path))) {
            if (db != null) {
                db.close();
            }
            db = h.getWritableDatabase();
        }
        // A null return tells query and exec that no database is available, so reads fall back to
        // defaults and writes are skipped.
        return db != null && db.isOpen() ? db : null;
    }

    private static Cursor query(IBraceletplusSQLiteHelper h, String sql, String... args) {
        SQLiteDatabase d = open(h);
        // The caller owns the returned cursor and must close it.
        return d == null ? null : d.rawQuery(sql, args);
    }

    private static void exec(IBraceletplusSQLiteHelper h, String sql, Object... args) {
        SQLiteDatabase d = open(h);
        if (d != null) {
            d.execSQL(sql, args);
        }
    }

    // Table names cannot be bound: only the literal history names pass.
    private static String table(List<String> tables, String name) {
        // An unknown name throws before any SQL runs, so a typo fails at once instead of touching
        // another table.
        if (!tables.contains(name)) {
            throw new IllegalArgumentException("not a history table: " + name);
        }
        return name;
    }

    public static synchronized String getRunningData(IBraceletplusSQLiteHelper h, String key, String defaultValue) {
        Cursor c = query(h, "SELECT value FROM running_data WHERE key = ?", key);
        if (c == null) {
            return defaultValue;
        }
        // Returns the default both when no row has the key and when no database is available.
        String value = c.moveToFirst() ? c.getString(0) : defaultValue;
        c.close();
        return value;
    }

    public static synchronized void addRunningData(IBraceletplusSQLiteHelper h, String key, String value) {
        exec(h, "INSERT OR REPLACE INTO running_data (key, value) VALUES (?, ?)", key, value);
    }

    public static synchronized void delRunningData(IBraceletplusSQLiteHelper h, String key) {
        exec(h, "DELETE FROM running_data WHERE key = ?", key);
    }

    /** Never null: with no device stored the item's address is null. */
    public static synchronized BleDeviceItem getBleDeviceInfo(IBraceletplusSQLiteHelper h) {
        BleDeviceItem item = new BleDeviceItem(null, null, "", "", 0);
        Cursor c = query(h, "SELECT name, address FROM device_info");
        if (c != null) {
            if (c.moveToFirst()) {
                // Only the first row is read.
                item = new BleDeviceItem(c.getString(0), c.getString(1), "", "", 0);
            }
            c.close();
        }
        return item;
    }

    public static synchronized void insertDeviceInfoData(IBraceletplusSQLiteHelper h, String name, String address) {
        exec(h, "DELETE FROM device_info");
        exec(h, "INSERT INTO device_info (name, address) VALUES (?, ?)", name, address);
    }

    /** "" forgets the current device; another address forgets it only if it matches. */
    public static synchronized void deleteDeviceInfoData(IBraceletplusSQLiteHelper h, String address) {
        // The address is bound twice, once for each placeholder.
        exec(h, "DELETE FROM device_info WHERE ? = '' OR address = ?", address, address);
    }

    public static synchronized BleDeviceItems getBindedDevices(IBraceletplusSQLiteHelper h) {
        BleDeviceItems items = new BleDeviceItems();
        Cursor c = query(h, "SELECT _id, name, mac, alias, timestamp FROM binded_device_info");
        if (c != null) {
            while (c.moveToNext()) {
                // Items are keyed by the row's _id, and rssi is 0 because it is not stored.
                items.addItem(c.getInt(0), new BleDeviceItem(c.getString(1), c.getString(2), c.getString(3), c.getString(4), 0));
            }
            c.close();
        }
        return items;
    }

    public static synchronized void insertBindedDeviceInfoData(IBraceletplusSQLiteHelper h, String name,
            String macAddress, String alias, String timestamp) {
        exec(h, "INSERT OR REPLACE INTO binded_device_info (name, mac, alias, timestamp) VALUES (?, ?, ?, ?)",
                name, macAddress, alias, timestamp);
    }

    public static synchronized void deleteBindedDeviceInfoData(IBraceletplusSQLiteHelper h) {
        exec(h, "DELETE FROM binded_device_info");
    }

    /** Rows of the given type with start <= date <= end (text order). */
    public static synchronized SportHistory getSportHistory(IBraceletplusSQLiteHelper h, String tableName, int type,
            String start, String end) {
        SportHistory history = new SportHistory();
        Cursor c = query(h, "SELECT date, step, distance, calorie FROM " + table(SPORT_TABLES, tableName)
                + " WHERE type = ? AND date >= ? AND date <= ?", String.valueOf(type), start, end);
        if (c != null) {
            while (c.moveToNext()) {
                // The query has no ORDER BY, so rows arrive in whatever order SQLite returns them.
                history.addHistoryItem(c.getString(0), new SportHistoryItem(c.getInt(1), c.getInt(2), c.getInt(3)));
            }
            c.close();
        }
        return history;
    }

    /** As getSportHistory; awake, light and deep in seconds. */
    public static synchronized SleepHistory getSleepHistory(IBraceletplusSQLiteHelper h, String tableName, int type,
            String start, String end) {
        SleepHistory history = new SleepHistory();
        Cursor c = query(h, "SELECT date, awake, light, deep FROM " + table(SLEEP_TABLES, tableName)
                + " WHERE type = ? AND date >= ? AND date <= ?", String.valueOf(type), start, end);
        if (c != null) {
            while (c.moveToNext()) {
                history.addHistoryItem(c.getString(0), new SleepHistoryItem(c.getInt(1), c.getInt(2), c.getInt(3)));
            }
            c.close();
        }
        return history;
    }

    /** The day's totals ("yyyy-MM-dd"), zeros when absent. */
    public static synchronized SportHistoryItem getSportHistoryByDate(IBraceletplusSQLiteHelper h, String day, int type) {
        SportHistoryItem item = new SportHistoryItem(0, 0, 0);
        // Always reads the daily table, whatever table the other methods were given.
        Cursor c = query(h, "SELECT step, distance, calorie FROM sport_history_statistic_day WHERE date = ? AND type = ?",
                day, String.valueOf(type));
        if (c != null) {
            if (c.moveToFirst()) {
                item = new SportHistoryItem(c.getInt(0), c.getInt(1), c.getInt(2));
            }
            c.close();
        }
        return item;
    }

    /** Adds to the (date, type) row of a sport table, creating it when absent. */
    public static synchronized void addSportHistory(IBraceletplusSQLiteHelper h, String tableName, int type,
            String date, int step, int distance, int calorie) {
        String t = table(SPORT_TABLES, tableName);
        // A two-step upsert: the insert creates a zero row only if (date, type) is missing, then
        // the update adds the increments. For example, an existing step 100 plus step 50 gives
        // 150; a new row goes from 0 to 50.
        exec(h, "INSERT OR IGNORE INTO " + t + " (date, type, step, distance, calorie) VALUES (?, ?, 0, 0, 0)", date, type);
        exec(h, "UPDATE " + t + " SET step = step + ?, distance = distance + ?, calorie = calorie + ?"
                + " WHERE date = ? AND type = ?", step, distance, calorie, date, type);
    }

    /** Adds to the (date, type) row of a sleep table (seconds), creating it when absent. */
    public static synchronized void addSleepHistory(IBraceletplusSQLiteHelper h, String tableName, int type,
            String date, int awake, int light, int deep) {
        String t = table(SLEEP_TABLES, tableName);
        // Same two-step upsert as addSportHistory, on the sleep columns.
        exec(h, "INSERT OR IGNORE INTO " + t + " (date, type, awake, light, deep) VALUES (?, ?, 0, 0, 0)", date, type);
        exec(h, "UPDATE " + t + " SET awake = awake + ?, light = light + ?, deep = deep + ?"
                + " WHERE date = ? AND type = ?", awake, light, deep, date, type);
    }
}
