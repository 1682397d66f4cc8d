/*
 * Keeps one Bluetooth LE link to a band and runs every band feature over it, driven by the "cmd"
 * extra of each start intent. GATT callbacks are reposted to the main thread through onMain and
 * then advance the link: onLink, then discover and onDiscovered, then the descriptor write, then
 * onReady, which queues the first commands and starts the polling timers. All commands share one
 * queue: send appends a frame, next makes one frame mPending and writes it chunk by chunk with a
 * timeout, and onFrame checks each notified frame, frees the slot when the command byte matches
 * and dispatches on that byte. Profile, history sync and firmware update are chains in which each
 * answer queues the next command, and close or failPending route unfinished commands to onFailed
 * so each flow ends with a broadcast. Link state is stored and broadcast through setState.
 */
package com.lanratra.ibraceletplus.oracom;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.lanratra.ibraceletplus.oracom.utils.CommonAttributes;
import com.lanratra.ibraceletplus.oracom.utils.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.oracom.utils.VibratorUtil;

import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.UUID;

/**
 * The link to the band, driven by startService intents with a "cmd" extra: scan, GATT connection
 * (states 0-5), commands, live data, anti-lost, alerts, band keys, history sync, personal info, OTA.
 *
 * Band protocol: one GATT service; the phone writes frames to WRITE_UUID (split at ble_maxCmdLen),
 * the band notifies on NOTIFY_UUID. Frame: command, payload length, payload, XOR of the payload.
 * The band answers each command with a frame of the same command byte (values big-endian):
 *   A0 battery                                  -> A0 01 percent
 *   A1 today's steps                            -> A1 04 steps
 *   A2 set time: 04 epoch seconds               -> A2 00
 *   A3 profile: 06 gender age cm kg stride unit -> A3 01 status (0 = accepted)
 *   A4 next record after: 04 epoch seconds      -> A4 07 seconds kind(0 steps, 1 sleep) value(2),
 *                                                  or A4 00 when there is none
 *   A5 alert: 01 BIT_OF_ALARM_*                 -> A5 00
 *   A6 firmware start: 04 image size            -> A6 00
 *   A7 firmware piece: block piece data(<=16)   -> A7 02 block piece
 *   F3, F4 (find band, band mode) come as they are from "send".
 *   B0 01 key: sent by the band: 1 shutter, 2 play/pause, 3 next, 4 previous, 5/6 sleep mode on/off.
 */
public class BluetoothLeService extends Service {

    /**
     * The phone writes to the fff2 characteristic and the band notifies on fff1; 2902 is the
     * standard Client Characteristic Configuration descriptor, which must be written before
     * notifications arrive.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * onFrame matches an answer to the pending command by this first byte alone.
     */
    private static final int BATTERY = 0xA0, STEPS = 0xA1, TIME = 0xA2, PROFILE = 0xA3, HISTORY = 0xA4,
            ALERT = 0xA5, OTA_START = 0xA6, OTA_PIECE = 0xA7, EVENT = 0xB0;
    /**
     * STAT and STAT_FMT are parallel: index i gives the statistic table suffix and the date
     * pattern that buckets a record into its hour, day or month.
     */
    private static final String[] STAT = {"_hour", "_day", "_month"};
    private static final String[] STAT_FMT = {"yyyy-MM-dd HH", "yyyy-MM-dd", "yyyy-MM"};
    /**
     * Indexed by key - 2, so band keys 2, 3 and 4 map to play/pause, next and previous.
     */
    private static final int[] MEDIA_KEYS = {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT,
            KeyEvent.KEYCODE_MEDIA_PREVIOUS};
    /**
     * Vibration pattern in ms: no delay, 1000 on, 1000 off, handed to VibratorUtil.Vibrate with
     * repeat set.
     */
    private static final long[] ALARM = {0, 1000, 1000};

    private IBraceletplusSQLiteHelper mHelper;
    private BluetoothAdapter mAdapter;
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mWrite;
    private String mAddress;
    private int mState;
    /**
     * mLinked means GATT is connected; mReady also needs notifications to be on, and next() writes
     * nothing until then. mInRange holds the anti-lost hysteresis state, and mSyncing/mCancel
     * track one history sync.
     */
    private boolean mLinked, mReady, mScanning, mSilent, mRssiMode, mInRange = true, mSyncing, mCancel;
    /**
     * Failed discovery attempts on the current link; reset to 0 in onLink on each new connection.
     */
    private int mDiscoverTimes;
    // link timers and callbacks, all dropped when the link is closed
    private final Handler mHandler = new Handler();
    /**
     * Kept apart from mHandler so close() does not drop the scan timeout, and so scan() can clear
     * its own posts without touching link timers.
     */
    private final Handler mScanHandler = new Handler();
    /**
     * Frames waiting their turn; mChunks holds the parts of mPending that are not yet written.
     */
    private final LinkedList<byte[]> mQueue = new LinkedList<byte[]>();
    private final LinkedList<byte[]> mChunks = new LinkedList<byte[]>();
    /**
     * The one frame written and awaiting its answer, or null when no command is in flight.
     */
    private byte[] mPending;
    /**
     * History cursor in ms: each HISTORY request asks for the first record after this time.
     */
    private long mSyncFrom;
    /**
     * Firmware image, non-null only while an update runs; mOtaIndex is the piece number counted
     * across blocks, and mOtaSpeed is the delay in ms before each next piece.
     */
    private byte[] mOta;
    private int mOtaIndex, mOtaSpeed;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mHelper = new IBraceletplusSQLiteHelper(this, CommonAttributes.APP_DBNAME, null, CommonAttributes.APP_DBVER);
        mAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        IntentFilter filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.addAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // Stays registered for the service's whole life; onDestroy unregisters it.
        registerReceiver(mPhoneReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY restarts deliver a null intent; it becomes an empty bundle, so no command
        // runs.
        Bundle b = intent == null || intent.getExtras() == null ? new Bundle() : intent.getExtras();
        String cmd = b.getString("cmd");
        switch (cmd == null ? "" : cmd) {
            case "connect": connect(b.getString("address")); break;
            // Clearing mAddress makes reconnectLater schedule nothing, so the band stays
            // disconnected.
            case "disconnect": mAddress = null; close(); setState(CommonAttributes.ble_disconnected); break;
            // Frames are accepted once linked but wait in the queue until notifications are on.
            case "send": if (mLinked && b.getByteArray("params") != null) send(b.getByteArray("params")); break;
            case "scanLeDevice": scan(b.getBoolean("enable")); break;
            case "readBattery": if (mLinked) send(frame(BATTERY)); break;
            case "startRssiMode": rssiMode(b.getBoolean("enable")); break;
            case "entersilencemode": mSilent = b.getBoolean("enable"); break;
            case "synchistory": if (b.getBoolean("enable")) startSync(); break;
            case "cancelsynchistory":
                // mCancel is set only during a sync; nextRecord checks it before the next request,
                // so the record in flight still completes before FINISH_BY_CANCEL.
                mCancel = mSyncing;
                broadcast(mSyncing ? CommonAttributes.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_CANCELING
                        : CommonAttributes.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_CANCEL);
                break;
            case "setpersonalinfo":
                if (mLinked) {
                    sendProfile();
                } else {
                    broadcast(CommonAttributes.ACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR);
                    broadcast(CommonAttributes.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_ERROR);
                }
                break;
            case "otaupdateband":
                ota(b.getBoolean("enable"), b.getString("bin"), b.getInt("speed", CommonAttributes.detectBleCmdOtaUpdateBandPeriod));
                break;
        }
        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // mAddress goes first so that nothing in the teardown that follows schedules a reconnect.
        mAddress = null;
        scan(false);
        close();
        alarm(false);
        unregisterReceiver(mPhoneReceiver);
        setState(CommonAttributes.ble_disconnected);
        super.onDestroy();
    }

    /**
     * Running data is a string key/value store, so every setting is parsed from text.
     */
    private String get(String key, String defaultValue) {
        return IBraceletplusSQLiteHelper.getRunningData(mHelper, key, defaultValue);
    }

    private boolean enabled(String key) {
        // A missing key counts as enabled; a stored value other than "true" (any case) reads as
        // false.
        return Boolean.valueOf(get(key, String.valueOf(true)));
    }

    private void broadcast(String action) {
        sendBroadcast(new Intent(action));
    }

    private void setState(int state) {
        // Persisted under P_CUR_BLE_STATE and broadcast with the "state" extra.
        mState = state;
        IBraceletplusSQLiteHelper.addRunningData(mHelper, CommonAttributes.P_CUR_BLE_STATE, String.valueOf(state));
        sendBroadcast(new Intent(CommonAttributes.ACTION_NOTIFY_BLE_STATE_CHANGED).putExtra("state", state));
    }

    /* scan */

    private final BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            // Reposted to mScanHandler so the broadcast comes from the main thread, and results
            // not yet delivered are dropped when scan() clears that handler.
            mScanHandler.post(new Runnable() {
                @Override
                public void run() {
                    sendBroadcast(new Intent(CommonAttributes.ACTION_NOTIFY_SCAN_DEVICE_DATA)
                            .putExtra("device_name", device.getName()).putExtra("device_mac_address", device.getAddress())
                            .putExtra("device_rssi", rssi));
                }
            });
        }
    };

    /**
     * Each call stops any running scan and its timeout first; scan(true) then starts a new scan
     * that stops itself after searchingBandTimeOutPeriod. mScanning keeps startLeScan's result, so
     * a scan that failed to start is never stopped.
     */
    private void scan(boolean enable) {
        mScanHandler.removeCallbacksAndMessages(null);
        if (mScanning) {
            mAdapter.stopLeScan(mScanCallback);
            mScanning = false;
        }
        if (enable && mAdapter != null && mAdapter.isEnabled()) {
            mScanning = mAdapter.startLeScan(mScanCallback);
            mScanHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scan(false);
                }
            }, CommonAttributes.searchingBandTimeOutPeriod);
        }
    }

    /* connection: 1 connecting, 2 connected, 3 ready (notifications on), 0 lost, 4 failed */

    private void connect(String address) {
        // Ignores a bad address, and ignores a repeat connect to the current band while a GATT
        // object exists; a different address first tears down the old link.
        if (address == null || !BluetoothAdapter.checkBluetoothAddress(address)
                || (address.equals(mAddress) && mGatt != null)) {
            return;
        }
        // close() fails the old link's commands and nulls mGatt, so onMain drops any late
        // callbacks from it.
        close();
        mAddress = address;
        if (mAdapter == null || !mAdapter.isEnabled()) {
            // Bluetooth off counts as a failed connection and may schedule a retry.
            failed();
            return;
        }
        setState(CommonAttributes.ble_connecting);
        // autoConnect is false; mConnectTimeout calls failed() if no connected state arrives
        // within connectBleDeviceTimeout.
        mGatt = mAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        mHandler.postDelayed(mConnectTimeout, CommonAttributes.connectBleDeviceTimeout);
    }

    /** Drops the link, its timers and the commands under way (their flows end with an error). */
    private void close() {
        // Removes every mHandler post: command and connect timeouts, step, sync and RSSI polls, a
        // pending reconnect and a delayed OTA piece.
        mHandler.removeCallbacksAndMessages(null);
        // mPending is cleared before onFailed runs, so the failure handlers see no command in
        // flight.
        byte[] pending = mPending;
        mPending = null;
        mChunks.clear();
        if (pending != null) {
            onFailed(pending[0] & 0xff);
        }
        // Each waiting command fails too, in queue order.
        while (!mQueue.isEmpty()) {
            onFailed(mQueue.poll()[0] & 0xff);
        }
        // Reached only if no failing OTA command above has already ended the update (otaEnd nulls
        // mOta), for example while the next piece was waiting on its delay, so the error is
        // broadcast once.
        if (mOta != null) {
            otaEnd(CommonAttributes.ACTION_NOTIFY_BLE_OTA_UPDATE_BAND_ERROR);
        }
        if (mGatt != null) {
            // Once mGatt is null, onMain drops any callback from this link that is still queued.
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
        }
        mLinked = mReady = false;
    }

    private final Runnable mConnectTimeout = new Runnable() {
        @Override
        public void run() {
            failed();
        }
    };

    /**
     * Ends with state 4 (failed), then may retry.
     */
    private void failed() {
        close();
        setState(CommonAttributes.ble_connected_failed);
        reconnectLater();
    }

    private void reconnectLater() {
        // Retries only while an address is kept, the connect mode is ble_connect_mode_forever and
        // the user has not set disconnect mode. close() has already nulled mGatt, so the later
        // connect(mAddress) is not skipped as a repeat.
        if (mAddress != null && CommonAttributes.ble_connect_mode == CommonAttributes.ble_connect_mode_forever
                && !Boolean.valueOf(get(CommonAttributes.P_BLE_DISCONNECT_MODE, String.valueOf(false)))) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connect(mAddress);
                }
            }, CommonAttributes.reconnectBleDevicePeriod);
        }
    }

    /**
     * Three cases: a successful connect starts discovery; losing a working link sets state 0,
     * starts the anti-lost alarm and may reconnect; any other change while still connecting counts
     * as a failure (state 4).
     */
    private void onLink(int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            mHandler.removeCallbacks(mConnectTimeout);
            mLinked = true;
            mDiscoverTimes = 0;
            setState(CommonAttributes.ble_connected);
            discover();
        } else if (mLinked) {
            close();
            setState(CommonAttributes.ble_disconnected);
            alarm(true);
            reconnectLater();
        } else {
            failed();
        }
    }

    private void discover() {
        // If discovery cannot start, the current service list is checked at once, which either
        // completes setup or takes the retry path.
        if (!mGatt.discoverServices()) {
            onDiscovered();
        }
    }

    private void onDiscovered() {
        BluetoothGattService service = mGatt.getService(SERVICE_UUID);
        BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(NOTIFY_UUID);
        mWrite = service == null ? null : service.getCharacteristic(WRITE_UUID);
        // Setup finishes only when this descriptor write calls back into onReady.
        if (notify != null && mWrite != null && mGatt.setCharacteristicNotification(notify, true)) {
            BluetoothGattDescriptor ccc = notify.getDescriptor(CCC_UUID);
            ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mGatt.writeDescriptor(ccc);
        } else if (++mDiscoverTimes < CommonAttributes.MAX_DISCOVERY_SERVICE_TIMES) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    discover();
                }
            }, CommonAttributes.reDiscoverServicePeriod);
        } else {
            // On giving up, broadcasts a stack error and a restart request, then fails the link,
            // which may still schedule a reconnect.
            broadcast("com.example.bluetooth.le.ACTION_GATT_STACK_ERROR");
            broadcast(CommonAttributes.ACTION_RESTART_SERVICE);
            failed();
        }
    }

    /**
     * Runs on every descriptor write callback, whatever its status.
     */
    private void onReady() {
        mReady = true;
        mInRange = true;
        alarm(false);
        // Even with no-response writes, the next chunk waits for onCharacteristicWrite.
        mWrite.setWriteType(CommonAttributes.ble_protocol_type == CommonAttributes.ble_protocol_type_no_response
                ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        setState(CommonAttributes.ble_connected_completed);
        // The clock is set first, in epoch seconds, then the battery is read; both wait in the
        // queue, and these send calls start the writes now that mReady is true.
        send(frame(TIME, be(System.currentTimeMillis() / 1000)));
        send(frame(BATTERY));
        // Step polling starts at once; the first history sync runs after syncBandDataPeriod.
        mHandler.post(mStepPoll);
        mHandler.postDelayed(mSyncPoll, CommonAttributes.syncBandDataPeriod);
        // Resumes RSSI polling if it was turned on before this link was ready.
        rssiMode(mRssiMode);
    }

    /** Runs a GATT callback on the main thread, unless it comes from a link closed meanwhile. */
    private void onMain(final BluetoothGatt gatt, final Runnable r) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Compares object identity, so a callback from a GATT object that was closed or
                // replaced after the callback was posted is dropped, such as a late disconnect
                // from the previous band.
                if (gatt == mGatt) {
                    r.run();
                }
            }
        });
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, final int status, final int newState) {
            onMain(gatt, new Runnable() {
                @Override
                public void run() {
                    onLink(status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            onMain(gatt, new Runnable() {
                @Override
                public void run() {
                    onDiscovered();
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            onMain(gatt, new Runnable() {
                @Override
                public void run() {
                    onReady();
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            onMain(gatt, new Runnable() {
                @Override
                public void run() {
                    // Every write callback sends the next chunk, whatever its status; once the
                    // chunks run out, the command waits for its answer or its timeout.
                    writeChunk();
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            // Read here, on the callback thread, rather than in the posted runnable, because the
            // characteristic object holds only its latest value.
            final byte[] value = c.getValue();
            onMain(gatt, new Runnable() {
                @Override
                public void run() {
                    onFrame(value);
                }
            });
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, int status) {
            onMain(gatt, new Runnable() {
                @Override
                public void run() {
                    onRssi(rssi);
                }
            });
        }
    };

    /* commands: one at a time, each answered by the band or timed out */

    static byte[] frame(int cmd, byte... payload) {
        // Layout: command, payload length, payload, then the XOR of the payload bytes in the last
        // slot, which starts at 0. frame(0xA0) gives A0 00 00; frame(0xA2, 01 02 03 04) gives A2
        // 04 01 02 03 04 04, since 1^2^3^4 = 4.
        byte[] f = new byte[payload.length + 3];
        f[0] = (byte) cmd;
        f[1] = (byte) payload.length;
        System.arraycopy(payload, 0, f, 2, payload.length);
        for (byte b : payload) {
            f[f.length - 1] ^= b;
        }
        return f;
    }

    private static byte[] be(long v) {
        // Low 32 bits big-endian: 0x12345678 gives 12 34 56 78.
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    private static long u32(byte[] p, int off) {
        // Four big-endian bytes read as an unsigned value; the first byte is masked as a long so
        // bit 31 does not sign-extend: FF 00 00 01 gives 4278190081.
        return ((p[off] & 0xffL) << 24) | ((p[off + 1] & 0xff) << 16) | ((p[off + 2] & 0xff) << 8) | (p[off + 3] & 0xff);
    }

    private void send(byte[] frame) {
        // Never writes directly; every command goes through the queue.
        mQueue.add(frame);
        next();
    }

    private void next() {
        // Only one command is in flight at a time, and none before notifications are on; the next
        // one starts when the answer, the timeout or a write failure frees mPending.
        if (mPending != null || !mReady || mQueue.isEmpty()) {
            return;
        }
        mPending = mQueue.poll();
        // Splits the frame into ble_maxCmdLen pieces: if that were 20, a 21-byte OTA piece frame
        // would go out as 20 + 1 bytes.
        for (int i = 0; i < mPending.length; i += CommonAttributes.ble_maxCmdLen) {
            mChunks.add(Arrays.copyOfRange(mPending, i, Math.min(i + CommonAttributes.ble_maxCmdLen, mPending.length)));
        }
        // History requests have their own timeout constant.
        mHandler.postDelayed(mCmdTimeout, (mPending[0] & 0xff) == HISTORY
                ? CommonAttributes.detectBleSyncHistoryCmdTimeout : CommonAttributes.detectBleCmdTimeout);
        // Writes the first chunk; the rest follow from onCharacteristicWrite.
        writeChunk();
    }

    private void writeChunk() {
        byte[] chunk = mChunks.poll();
        if (chunk != null) {
            mWrite.setValue(chunk);
            // A refused write marks the state as failed, fails the command as a timeout would, and
            // moves on to the next queued one.
            if (!mGatt.writeCharacteristic(mWrite)) {
                setState(CommonAttributes.ble_send_data_failed);
                failPending();
            }
        }
    }

    private final Runnable mCmdTimeout = new Runnable() {
        @Override
        public void run() {
            // Only the command fails on timeout; the link stays up.
            broadcast(CommonAttributes.ACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT);
            failPending();
        }
    };

    /**
     * Needs mPending to be set; both callers run only while a command is in flight, because the
     * timeout is removed whenever mPending is cleared.
     */
    private void failPending() {
        mHandler.removeCallbacks(mCmdTimeout);
        mChunks.clear();
        int cmd = mPending[0] & 0xff;
        mPending = null;
        onFailed(cmd);
        next();
    }

    /**
     * Only profile, history and OTA have flows waiting on an answer; other commands fail silently.
     */
    private void onFailed(int cmd) {
        if (cmd == PROFILE) {
            onProfile(false);
        } else if (cmd == HISTORY) {
            broadcast(CommonAttributes.ACTION_NOTIFY_BLE_SYNC_DATA_ERROR);
            endSync(CommonAttributes.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_CANCEL);
        } else if (cmd == OTA_START || cmd == OTA_PIECE) {
            otaEnd(CommonAttributes.ACTION_NOTIFY_BLE_OTA_UPDATE_BAND_ERROR);
        }
    }

    private void onFrame(byte[] f) {
        // A frame needs at least a command, a length and a checksum byte. Rebuilding it from its
        // command and payload and comparing the result checks both the length byte and the
        // checksum: A0 01 55 55 passes, A0 02 55 55 is dropped.
        byte[] p = f.length < 3 ? null : Arrays.copyOfRange(f, 2, f.length - 1);
        if (p == null || !Arrays.equals(f, frame(f[0], p))) {
            return;
        }
        int cmd = f[0] & 0xff;
        // Only an answer with the pending command's byte frees the slot; band keys (B0) and stray
        // answers leave it alone.
        if (mPending != null && (mPending[0] & 0xff) == cmd) {
            mHandler.removeCallbacks(mCmdTimeout);
            mPending = null;
        }
        switch (cmd) {
            case BATTERY:
                // The percent is stored and sent as the signed byte value, which holds 0-100 as
                // is.
                IBraceletplusSQLiteHelper.addRunningData(mHelper, CommonAttributes.P_TEMP_BATTERY_VALUE, String.valueOf(p[0]));
                if (!mSilent) {
                    sendBroadcast(new Intent(CommonAttributes.ACTION_NOTIFY_BATTERY_DATA).putExtra("battery", (int) p[0]));
                }
                break;
            case STEPS:
                int steps = (int) u32(p, 0);
                IBraceletplusSQLiteHelper.addRunningData(mHelper, CommonAttributes.P_TEMP_RUNNING_DATA_STEP, String.valueOf(steps));
                if (!mSilent) {
                    sendBroadcast(new Intent(CommonAttributes.ACTION_NOTIFY_RUNNING_DATA).putExtra("stepCount", steps)
                            .putExtra("distanceCount", BleFragmentActivity.calcDistance(steps))
                            .putExtra("calorieCount", BleFragmentActivity.calcCalorie(steps)));
                }
                break;
            // Status 0 means the band accepted the profile.
            case PROFILE: onProfile(p[0] == 0); break;
            case HISTORY:
                // An empty answer means there is no later record: steps are refreshed and the sync
                // ends. Otherwise the record is stored, which moves the cursor, and the record
                // after it is requested.
                if (p.length == 0) {
                    send(frame(STEPS));
                    endSync(CommonAttributes.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH);
                } else {
                    // Seconds become ms; the value is a 16-bit unsigned big-endian number, so 01
                    // 2C gives 300.
                    store(u32(p, 0) * 1000, p[4], ((p[5] & 0xff) << 8) | (p[6] & 0xff));
                    nextRecord();
                }
                break;
            case OTA_START: otaPiece(); break;
            case OTA_PIECE: onOtaPiece(); break;
            case EVENT: onKey(p[0]); break;
        }
        // Starts the following queued command; it does nothing if a handler above has already
        // started one through send.
        next();
    }

    /* live data */

    private final Runnable mStepPoll = new Runnable() {
        @Override
        public void run() {
            // Polls only when idle, so step requests never pile up in the queue; it reschedules
            // itself until close() removes it.
            if (!mSilent && mPending == null && mQueue.isEmpty()) {
                send(frame(STEPS));
            }
            mHandler.postDelayed(this, CommonAttributes.syncBandCurDataPeriod);
        }
    };

    private final Runnable mRssiPoll = new Runnable() {
        @Override
        public void run() {
            // The reading comes back through onReadRemoteRssi and onRssi.
            mGatt.readRemoteRssi();
            mHandler.postDelayed(this, CommonAttributes.readRssiPeriod);
        }
    };

    private void rssiMode(boolean enable) {
        // The setting is kept so onReady can resume polling on the next link; turning it off also
        // stops any anti-lost vibration.
        mRssiMode = enable;
        mHandler.removeCallbacks(mRssiPoll);
        if (enable && mReady) {
            mHandler.post(mRssiPoll);
        } else if (!enable) {
            alarm(false);
        }
    }

    /** Anti-lost with hysteresis: out of range at outOfDistanceRssi, back in range at intOfDistanceRssi. */
    private void onRssi(int rssi) {
        if (!mSilent) {
            sendBroadcast(new Intent(CommonAttributes.ACTION_NOTIFY_RSSI_DATA).putExtra("rssi", rssi));
        }
        // Hysteresis: with outOfDistanceRssi = -90 and intOfDistanceRssi = -80, -92 goes out of
        // range, -85 stays out, and only -78 comes back, so a signal near one threshold does not
        // toggle the alarm.
        if (mInRange && rssi <= CommonAttributes.outOfDistanceRssi) {
            mInRange = false;
            alarm(true);
        } else if (!mInRange && rssi >= CommonAttributes.intOfDistanceRssi) {
            mInRange = true;
            alarm(false);
        }
    }

    private void alarm(boolean on) {
        // Stopping always cancels the vibration; starting needs anti-lost enabled (the default)
        // and disconnect mode off. A dropped link also starts the alarm.
        if (!on) {
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).cancel();
        } else if (enabled(CommonAttributes.P_ENABLE_ANTI_LOST)
                && !Boolean.valueOf(get(CommonAttributes.P_BLE_DISCONNECT_MODE, String.valueOf(false)))) {
            VibratorUtil.Vibrate(this, ALARM, true);
        }
    }

    private void onKey(int key) {
        // Key 1 fires the camera shutter and keys 2-4 send media key down/up pairs, each only if
        // its setting is on; keys 5 and 6 store sleep mode on or off without any setting, and
        // other keys are ignored.
        if (key == 1 && enabled(CommonAttributes.P_ENABLE_REMOTE_CONTROL_CAMERA)) {
            broadcast(CommonAttributes.ACTION_TAKE_PICTURE);
        } else if (key >= 2 && key <= 4 && enabled(CommonAttributes.P_ENABLE_REMOTE_CONTROL_MUSIC)) {
            AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
            audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, MEDIA_KEYS[key - 2]));
            audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, MEDIA_KEYS[key - 2]));
        } else if (key == 5 || key == 6) {
            IBraceletplusSQLiteHelper.addRunningData(mHelper, CommonAttributes.P_SLEEPING_MODE, String.valueOf(key == 5));
        }
    }

    private final BroadcastReceiver mPhoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ringing is read from the phone-state extra and SMS from the action; alert queues the
            // frame only while linked and with that alert enabled.
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
                alert(CommonAttributes.P_ENABLE_NEW_CALL, CommonAttributes.BIT_OF_ALARM_CALL);
            } else if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
                alert(CommonAttributes.P_ENABLE_NEW_SMS, CommonAttributes.BIT_OF_ALARM_SMS);
            }
        }
    };

    private void alert(String key, byte bit) {
        if (mLinked && enabled(key)) {
            send(frame(ALERT, bit));
        }
    }

    /* personal info and history sync */

    private int number(String key, String defaultValue) {
        // Stored numbers may have decimals and are rounded: "70.6" gives 71. A missing or
        // unparsable value falls back to the default.
        try {
            return Math.round(Float.valueOf(get(key, defaultValue)));
        } catch (Exception e) {
            return Integer.valueOf(defaultValue);
        }
    }

    private void sendProfile() {
        // The birth year is the text before the first "-"; 1980 is kept if it does not parse.
        int year = 1980;
        try {
            year = Integer.valueOf(get(CommonAttributes.P_USER_BIRTHDAY, "1980-01-01").split("-")[0]);
        } catch (Exception e) {
            // keep the default
        }
        // Age is the current year minus the birth year. Each value is cast to one byte, so only
        // 0-255 arrive unchanged: a height of 170 goes out as 0xAA.
        send(frame(PROFILE, (byte) number(CommonAttributes.P_USER_GENDER, "1"),
                (byte) (Calendar.getInstance().get(Calendar.YEAR) - year), (byte) number(CommonAttributes.P_USER_HEIGHT, "170"),
                (byte) number(CommonAttributes.P_USER_WEIGHT, "70"), (byte) number(CommonAttributes.P_USER_STEPSTRIDE, "70"),
                (byte) number("distanceUnit", "0")));
    }

    private void onProfile(boolean ok) {
        // The same answer serves two flows: on its own it reports success or error, and within a
        // sync success starts the record requests while failure ends the sync.
        if (!mSyncing) {
            broadcast(ok ? CommonAttributes.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS
                    : CommonAttributes.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_ERROR);
        } else if (ok) {
            nextRecord();
        } else {
            endSync(CommonAttributes.ACTION_NOTIFY_BLE_SYNC_DATA_UPDATE_PERSONAL_ERROR);
        }
    }

    private final Runnable mSyncPoll = new Runnable() {
        @Override
        public void run() {
            // Runs every syncBandDataPeriod while linked if syncing is enabled (the default);
            // startSync ignores the call while a sync runs.
            if (enabled(CommonAttributes.P_ENABLE_SYNC_HISTORY_DATA)) {
                startSync();
            }
            mHandler.postDelayed(this, CommonAttributes.syncBandDataPeriod);
        }
    };

    /** Profile first, then the records after Last_Read_Band_Data_Time, at most the last week. */
    private void startSync() {
        if (!mLinked) {
            broadcast(CommonAttributes.ACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR);
            broadcast(CommonAttributes.ACTION_NOTIFY_BLE_SYNC_DATA_ERROR);
            broadcast(CommonAttributes.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_CANCEL);
        } else if (!mSyncing) {
            mSyncing = true;
            mCancel = false;
            // The time of the last stored record in ms; the default 0 is always more than a week
            // old.
            mSyncFrom = Long.valueOf(get(CommonAttributes.P_LAST_READ_BAND_DATA_TIME, "0"));
            Calendar c = Calendar.getInstance();
            // More than 7 days back, the sync starts at midnight six days ago, covering today and
            // the six days before it. The final /1000*1000 drops the leftover ms, since
            // MILLISECOND is not reset.
            if (c.getTimeInMillis() - mSyncFrom > 7 * 24 * 3600 * 1000L) {
                c.add(Calendar.DAY_OF_MONTH, -6);
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                mSyncFrom = c.getTimeInMillis() / 1000 * 1000;
            }
            // The sync starts with the profile; onProfile then requests the records.
            sendProfile();
        }
    }

    private void nextRecord() {
        if (mCancel) {
            endSync(CommonAttributes.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_CANCEL);
        } else {
            // The cursor goes out in seconds.
            send(frame(HISTORY, be(mSyncFrom / 1000)));
        }
    }

    private void endSync(String action) {
        mSyncing = false;
        broadcast(action);
    }

    /** One 10-minute record: steps (kind 0) or a sleep movement count (kind 1). */
    private void store(long time, int kind, int value) {
        Date date = new Date(time);
        // Formatted in the default locale and time zone; this text is the record's key and is also
        // sent as the sync progress.
        String key = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
        boolean sleep = kind == 1;
        int distance = sleep ? 0 : BleFragmentActivity.calcDistance(value);
        int calorie = sleep ? 0 : BleFragmentActivity.calcCalorie(value);
        // A record covers 600 seconds, all of it in one sleep stage: above sleep_awake it is
        // awake, otherwise above sleep_light it is light, otherwise deep (600 - 0 - 0).
        int awake = value > CommonAttributes.sleep_awake ? 600 : 0;
        int light = awake == 0 && value > CommonAttributes.sleep_light ? 600 : 0;
        IBraceletplusSQLiteHelper.addSportHistory(mHelper, "sport_history", sleep ? CommonAttributes.history_date_sleep
                : CommonAttributes.history_date_daily, key, value, distance, calorie);
        // The record is added with a count of 1 to each of the hour, day and month statistic
        // tables.
        for (int i = 0; i < STAT.length; i++) {
            String period = new SimpleDateFormat(STAT_FMT[i]).format(date);
            if (sleep) {
                IBraceletplusSQLiteHelper.addSleepHistory(mHelper, "sleep_history_statistic" + STAT[i], 1, period,
                        awake, light, 600 - awake - light);
            } else {
                IBraceletplusSQLiteHelper.addSportHistory(mHelper, "sport_history_statistic" + STAT[i], 1, period,
                        value, distance, calorie);
            }
        }
        // The cursor and the stored time move with each record, so an interrupted sync resumes
        // after the last stored one.
        mSyncFrom = time;
        IBraceletplusSQLiteHelper.addRunningData(mHelper, CommonAttributes.P_LAST_READ_BAND_DATA_TIME, String.valueOf(time));
        sendBroadcast(new Intent(CommonAttributes.ACTION_NOTIFY_BLE_SYNC_DATETIME).putExtra("datetime", key));
    }

    /* firmware update: pieces of 16 bytes, 96 pieces a block, at most 10 blocks */

    private void ota(boolean enable, String bin, int speed) {
        // Disabling drops the image; the answer to a piece already sent is then ignored and no
        // further piece goes out.
        if (!enable) {
            mOta = null;
            return;
        }
        if (!mLinked) {
            broadcast(CommonAttributes.ACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR);
            return;
        }
        try {
            RandomAccessFile file = new RandomAccessFile(bin, "r");
            mOta = new byte[(int) file.length()];
            file.readFully(mOta);
            file.close();
        } catch (Exception e) {
            mOta = new byte[0];
        }
        // An empty or unreadable file, or one larger than bytes per piece × pieces × blocks (15360
        // with the heading's 16, 96 and 10), ends the update with an error.
        if (mOta.length == 0 || mOta.length > CommonAttributes.ota_ble_app_max_byte_per_piece
                * CommonAttributes.ota_ble_app_max_piece * CommonAttributes.ota_ble_app_max_block) {
            otaEnd(CommonAttributes.ACTION_NOTIFY_BLE_OTA_UPDATE_BAND_ERROR);
            return;
        }
        mOtaIndex = 0;
        mOtaSpeed = speed;
        broadcast(CommonAttributes.ACTION_NOTIFY_BLE_OTA_UPDATE_BAND_START);
        // The start frame gives the total size; its answer sends piece 0 through otaPiece.
        send(frame(OTA_START, be(mOta.length)));
    }

    private byte[] otaData() {
        int from = mOtaIndex * CommonAttributes.ota_ble_app_max_byte_per_piece;
        // The last piece may be shorter: a 1000-byte image has 63 pieces, and piece 62 holds bytes
        // 992-999.
        return Arrays.copyOfRange(mOta, from, Math.min(mOta.length, from + CommonAttributes.ota_ble_app_max_byte_per_piece));
    }

    private void otaPiece() {
        if (mOta != null) {
            byte[] data = otaData();
            byte[] p = new byte[data.length + 2];
            // Block and piece are 1-based: index 100 with 96 pieces a block gives block 2, piece
            // 5.
            p[0] = (byte) (mOtaIndex / CommonAttributes.ota_ble_app_max_piece + 1);
            p[1] = (byte) (mOtaIndex % CommonAttributes.ota_ble_app_max_piece + 1);
            System.arraycopy(data, 0, p, 2, data.length);
            send(frame(OTA_PIECE, p));
        }
    }

    private void onOtaPiece() {
        if (mOta == null) {
            return;
        }
        // Reports the piece just acknowledged, before the index moves on.
        sendBroadcast(new Intent(CommonAttributes.ACTION_NOTIFY_BLE_OTA_UPDATE_BAND_CHANGE)
                .putExtra("block", mOtaIndex / CommonAttributes.ota_ble_app_max_piece + 1)
                .putExtra("piece", mOtaIndex % CommonAttributes.ota_ble_app_max_piece + 1).putExtra("bin_data", otaData()));
        // Continues while the next piece starts inside the image: for 1000 bytes, index 63 gives
        // 1008 ≥ 1000, so the update finishes. Each piece waits mOtaSpeed ms on mHandler, so
        // close() cancels a waiting piece.
        if (++mOtaIndex * CommonAttributes.ota_ble_app_max_byte_per_piece < mOta.length) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    otaPiece();
                }
            }, mOtaSpeed);
        } else {
            otaEnd(CommonAttributes.ACTION_NOTIFY_BLE_OTA_UPDATE_BAND_FINISH);
        }
    }

    private void otaEnd(String action) {
        // With mOta null, late OTA answers are ignored.
        mOta = null;
        broadcast(action);
    }
}
