package com.lanratra.ibraceletplus.oracom.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stand-in for the fitness band, the BLE peripheral BluetoothLeService talks to, on Robolectric's
 * Bluetooth shadows. It makes the phone BLE-capable with Bluetooth on, advertises a name and address
 * to LE scans, accepts GATT connections, and answers the frames the service writes (protocol in
 * BluetoothLeService's top comment) from the values a test gives it.
 */
public class StandInBand {
    public static final String NAME = "Band";
    public static final String ADDRESS = "C0:FF:EE:00:11:22";
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");

    public int steps;
    public int battery = 80;
    public int rssi = -60;
    /** False: out of reach, connections are never accepted. */
    public boolean present = true;
    /** False: frames are received but never answered. */
    public boolean answering = true;
    /** Records by epoch second: {kind (0 steps, 1 sleep), value}. */
    public final TreeMap<Long, int[]> history = new TreeMap<Long, int[]>();
    public byte[] personalInfo;
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    public int pieces;
    /** Every frame received, and the number of writes they came in. */
    public final List<byte[]> frames = new ArrayList<byte[]>();
    public int writes;

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private BluetoothGattCharacteristic notify;

    public StandInBand(Context context) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** One advertisement, seen by the LE scans running now. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(device, rssi, new byte[0]);
        }
    }

    /** The link breaks (band out of reach or switched off). */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(ADDRESS);
    }

    /** A key of the band: 1 shutter, 2 play/pause, 3 next, 4 previous. */
    public void press(int key) {
        send(frame(0xB0, key));
    }

    private void accept(BluetoothGatt g) {
        gatt = g;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadowOf(g).addDiscoverableService(service);
        shadowOf(g).allowCharacteristicNotification(notify);
        phone = shadowOf(g).getGattCallback();
        shadowOf(g).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                phone.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                phone.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                phone.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                receive(c.getValue());
                phone.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt g, int ignored, int status) {
                phone.onReadRemoteRssi(g, rssi, status);
            }
        });
        if (present) {
            handler.post(() -> shadowOf(g).notifyConnection(ADDRESS));
        }
    }

    private static byte[] frame(int cmd, int... payload) {
        byte[] f = new byte[payload.length + 3];
        f[0] = (byte) cmd;
        f[1] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            f[i + 2] = (byte) payload[i];
            f[f.length - 1] ^= (byte) payload[i];
        }
        return f;
    }

    private void receive(byte[] chunk) {
        writes++;
        received.write(chunk, 0, chunk.length);
        final byte[] f = received.toByteArray();
        if (f.length < 3 || f.length < (f[1] & 0xff) + 3) {
            return;
        }
        received.reset();
        frames.add(f);
        byte check = 0;
        for (int i = 2; i < f.length - 1; i++) {
            check ^= f[i];
        }
        if (answering && check == f[f.length - 1]) {
            handler.post(() -> answer(f));
        }
    }

    private static long u32(byte[] f) {
        return ((f[2] & 0xffL) << 24) | ((f[3] & 0xff) << 16) | ((f[4] & 0xff) << 8) | (f[5] & 0xff);
    }

    private void answer(byte[] f) {
        int cmd = f[0] & 0xff;
        if (cmd == 0xA0) {
            send(frame(cmd, battery));
        } else if (cmd == 0xA1) {
            send(frame(cmd, steps >> 24, steps >> 16, steps >> 8, steps));
        } else if (cmd == 0xA3) {
            personalInfo = java.util.Arrays.copyOfRange(f, 2, f.length - 1);
            send(frame(cmd, 0));
        } else if (cmd == 0xA4) {
            Map.Entry<Long, int[]> r = history.higherEntry(u32(f));
            long t = r == null ? 0 : r.getKey();
            send(r == null ? frame(cmd) : frame(cmd, (int) (t >> 24), (int) (t >> 16), (int) (t >> 8), (int) t,
                    r.getValue()[0], r.getValue()[1] >> 8, r.getValue()[1]));
        } else if (cmd == 0xA7) {
            firmware.write(f, 4, f.length - 5);
            pieces++;
            send(frame(cmd, f[2], f[3]));
        } else {
            send(frame(cmd));
        }
    }

    private void send(byte[] f) {
        notify.setValue(f);
        phone.onCharacteristicChanged(gatt, notify);
    }
}
