/*
 * Base activity that drives a BLE wristband through BluetoothLeService and hosts a swappable
 * fragment, notably a camera screen the band can trigger. Each device action is a startService
 * intent whose bundle carries a "cmd" string ("connect", "send", "disconnect", "entersilencemode",
 * "synchistory", "scanLeDevice") plus its arguments; stopService is used for finish and for
 * restart. onCreate opens the shared SQLite helper before init reads settings and the last saved
 * device address, reconnects to that device and registers a receiver for picture and restart
 * broadcasts. onResume and onPause toggle the band's silence mode, and the static step helpers
 * read stride and weight through the same helper.
 */
package com.lanratra.ibraceletplus.oracom;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.lanratra.ibraceletplus.oracom.theme.dup.CameraFragment;
import com.lanratra.ibraceletplus.oracom.utils.BleDeviceItem;
import com.lanratra.ibraceletplus.oracom.utils.CommonAttributes;
import com.lanratra.ibraceletplus.oracom.utils.IBraceletplusSQLiteHelper;

import java.util.Locale;

public class BleFragmentActivity extends FragmentActivity {

    private final static String TAG = "BleFragmentActivity";
    /**
     * Public and static so calcDistance and calcCalorie can read settings without an instance; it
     * is only assigned in onCreate, so those helpers need an activity to have been created first.
     */
    public static IBraceletplusSQLiteHelper iBraceletplusHelper;

    private boolean bEnableRemoteControlCamera;
    private boolean bEnableVibrateMode;
    private boolean bEnableRingMode;

    public BluetoothAdapter mBluetoothAdapter;
    /**
     * Address of the band to reconnect to; loaded from the stored device info in init or set by
     * setDeviceInfo, and reused by reconnect and by the restart broadcast.
     */
    private String mDeviceAddress;

    private static final int REQUEST_ENABLE_BT = 1;


    public boolean sendTempToBle = false;

    /**
     * Handles the two actions registered in init: a picture request goes to capturePicture, and a
     * restart request stops the service and then starts it again with a connect command for
     * mDeviceAddress.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("com.lanratra.ibraceletplus.metro.metro.TAKE_PICTURE")) {
                capturePicture();
            }else if (action.equals("com.lanratra.ibraceletplus.metro.metro.RESTART_SERVICE")) {
                Intent gattServiceIntent = new Intent(BleFragmentActivity.this, BluetoothLeService.class);
                Bundle b = new Bundle();
                b.putString("cmd", "disconnect");
                gattServiceIntent.putExtras(b);
                gattServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                boolean result=stopService(gattServiceIntent);
                Log.d(TAG, "restart service request result="+result);
                reconnectBleDevice(mDeviceAddress);
            }
        }

    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The helper is created before super.onCreate and init so that init and the static helpers
        // find iBraceletplusHelper already set.
        initDb();

        super.onCreate(savedInstanceState);
        init();
    }

    /**
     * Current content fragment; capturePicture and the clicked* handlers treat it as a
     * CameraFragment when mCurFragmentName is "CameraFragment".
     */
    protected Fragment fragment;

    protected String mCurFragmentName;

    protected Integer mCurMenuItem;

    private void initDb() {
        iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, CommonAttributes.APP_DBNAME, null, CommonAttributes.APP_DBVER);
    }

    /**
     * Wraps raw command bytes in a "send" request; the service receives them under the "params"
     * key.
     */
    private void writeBleCmd(byte[] paramCmd) {
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        Bundle b = new Bundle();
        b.putString("cmd", "send");
        b.putByteArray("params", paramCmd);
        gattServiceIntent.putExtras(b);
        gattServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ComponentName result = startService(gattServiceIntent);
        Log.d(TAG, "writeBleCmd result=" + result.toString());
    }

    /**
     * Each flag is stored as text and parsed with Boolean.valueOf, so a missing entry becomes true
     * through the default, and any text other than a case-insensitive "true" reads as false.
     */
    public void initSettings() {
        bEnableRemoteControlCamera = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Remote_Control_Camera", String.valueOf(true)));
        bEnableVibrateMode = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Vibrate_Mode", String.valueOf(true)));
        bEnableRingMode = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Ring_Mode", String.valueOf(true)));
    }



    private void init() {
        // Resets to false the ble_disconnect_mode flag that finishService sets to true.
        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "ble_disconnect_mode", String.valueOf(false));
        mCurMenuItem = -1;
        initSettings();
        // 判断是否支持蓝牙4.0
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // finish() only schedules the activity to close, so the rest of init still runs after
            // this toast.
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }
        // 初始化BluetoothAdapter
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // 判断蓝牙是否可用
        if (mBluetoothAdapter == null) {
            // Without an adapter the receiver is never registered; onDestroy checks the same
            // condition before unregistering.
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
        } else {
            //打开蓝牙
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The enable prompt runs asynchronously; the reconnect below is sent without
                // waiting for its answer.
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
            // 获取上次连接的设备地址
            BleDeviceItem tmpBleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);

            // Only a stored address triggers a reconnect; with none saved, mDeviceAddress stays
            // null until setDeviceInfo is called.
            if (tmpBleDeviceItem.getBleDeviceAddress() != null) {
                mDeviceAddress = tmpBleDeviceItem.getBleDeviceAddress();
                reconnectBleDevice(mDeviceAddress);
            }
            // 注册拍照及重启服务广播
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.lanratra.ibraceletplus.metro.metro.TAKE_PICTURE");
            filter.addAction("com.lanratra.ibraceletplus.metro.metro.RESTART_SERVICE");
            registerReceiver(receiver, filter);

        }
    }

    public void setDeviceInfo(String sName, String sAddress) {
        mDeviceAddress = sAddress;
    }

    public void enterSilenceMode(boolean bSilence) {
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        Bundle b = new Bundle();
        b.putString("cmd", "entersilencemode");
        b.putBoolean("enable", bSilence);
        gattServiceIntent.putExtras(b);
        gattServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(gattServiceIntent);
    }

    public void onResume() {
        try {
            super.onResume();
            enterSilenceMode(false);
        }catch (Exception e) {
            Log.e(TAG,"onResume exception: "+e.getMessage());
        }
    }

    protected void onDestroy() {
        if (mBluetoothAdapter != null)
            unregisterReceiver(receiver);
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        stopService(gattServiceIntent);
        super.onDestroy();
    }

    /*
	 *
	 *  Oracom GATT DUP CMD
	 *
	 */
    //Band Mode Update COMMAND
    public void updateBandMode(boolean bEnableSleepMode) {
        // nBandMode packs three flags into one byte: sleep 128, vibrate 64, ring 32. With sleep
        // off and both alerts on it is 64 + 32 = 96 (0x60), sent as f4 01 60 60.
        int nBandMode = 0;
        boolean bSleepMode = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Sleeping_Mode", String.valueOf(false)));

        // Vibrate and ring settings are re-read from storage, so a change saved since initSettings
        // ran is reflected in the command.
        bEnableVibrateMode = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Vibrate_Mode", String.valueOf(true)));
        bEnableRingMode = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Ring_Mode", String.valueOf(true)));

        if (bSleepMode)
            nBandMode += 128;

        if (bEnableVibrateMode)
            nBandMode += 64;

        if (bEnableRingMode)
            nBandMode += 32;

        byte[] alarmParam = new byte[]{(byte) 0xf4, (byte) 1, (byte) nBandMode, (byte) nBandMode};
        sendBleReq(alarmParam);
        Log.d(TAG, "ble updateBandMode : ");
    }

    /**
     * Last temperature sent; starting at Integer.MIN_VALUE makes the first updateTemp call send
     * unless nTemp is itself MIN_VALUE.
     */
    private int lastTemp = Integer.MIN_VALUE;

    //Temperature Update COMMAND
    public void updateTemp(int nTempUnit, int nTemp) {
        // Only the value is compared, so a call that changes nTempUnit but keeps the same nTemp is
        // skipped.
        if (nTemp != lastTemp) {
            int nTempValue = 0;
            // Bit 128 is set only for temperatures above zero, so zero and negatives leave it
            // clear, and bit 64 marks unit 1. Example: unit 1 and 25 give 128 + 64 = 192 (0xC0),
            // sent as f2 03 00 c0 19.
            if (nTemp > 0) {
                nTempValue += 128;
            }
            if (nTempUnit == 1)
                nTempValue += 64;
            else
                nTempValue += 0;

            int nImageCode = 0;
            // The temperature is cast to a byte, so only its low eight bits are sent.
            byte[] alarmParam = new byte[]{(byte) 0xf2, (byte) 3, (byte) nImageCode, (byte) nTempValue, (byte) nTemp};
            sendBleReq(alarmParam);
            Log.i(TAG, "ble updateTemp : finish");

            lastTemp = nTemp;

        }else {

            Log.d(TAG, "ble updateTemp : ignore");
        }
    }

    //Remote Camera
    public void capturePicture() {
        // Does nothing when the remote camera setting is off.
        if (bEnableRemoteControlCamera){
            if (!mCurFragmentName.equalsIgnoreCase("CameraFragment")) {
                CameraFragment fragment = new CameraFragment();
                // The fragment is stored before the transaction so later clicks and takePicture
                // calls reach it; the name is recorded only if commit does not throw.
                setFragment(fragment);
                try {
                    getFragmentManager().beginTransaction().replace(R.id.content_pane, fragment).commit();
                    setmCurFragmentName("CameraFragment");
                } catch (Exception e) {
                    Log.e(TAG, "fragment replace camera error.");
                }
            } else {
                ((CameraFragment) getFragment()).takePicture();
            }
        }
    }

    // 跑步里程计算
    public static int calcDistance(int nStep) {
        // Result is nStep * stride / 100, truncated: 1000 steps with the default stride 70 give
        // 700. If the stored value is not a number, the parse throws, the stride stays 0 and the
        // result is 0.
        float fStepStride = 0;
        try {
            fStepStride = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "StepStride", String.valueOf(70)));//step
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (int) ((nStep * fStepStride) / 100);
    }

    // 热量消耗计算
    public static int calcCalorie(int nStep) {
        // Both values default to 70. If the stride fails to parse, weight is never read and stays
        // 0; if only weight fails, it stays 0. Either way the result is 0.
        float fStepStride = 0;
        float fWeight = 0;
        try {
            fStepStride = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "StepStride", String.valueOf(70)));
            fWeight = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Weight", String.valueOf(70)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With 1000 steps, stride 70 and weight 70, the product is 4,900,000 times CALORIEQUOTE;
        // dividing by 100000 gives 49 times CALORIEQUOTE, truncated to an int.
        return (int) ((nStep * fStepStride * fWeight * CommonAttributes.CALORIEQUOTE) / 100000.0F);
    }

    /*
	 *
	 *  NET
	 *
	 */
    //Get Network Type
    public String getNetType() {
        // Returns "wifi" on Wi-Fi; on other networks it returns the lowercased extra info instead
        // of the type name. Any exception, including a null NetworkInfo when no network is active
        // or null extra info, yields the empty string.
        String nettype = "";
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            nettype = networkInfo.getTypeName().toLowerCase(Locale.getDefault());
            if (!nettype.equalsIgnoreCase("wifi")) {
                nettype = networkInfo.getExtraInfo().toLowerCase(Locale.getDefault());
            }
        } catch (Exception e) {
            nettype = "";
        }

        return nettype;
    }

    /*
	 *
	 *  Bluetooth Access Start
	 *
	 */
    public Fragment getFragment() {
        return fragment;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Single path for raw band commands; updateBandMode and updateTemp build their byte arrays and
     * send them through here.
     */
    public void sendBleReq(byte[] alarmParam) {
        writeBleCmd(alarmParam);
    }

    public String getmCurFragmentName() {
        return mCurFragmentName;
    }

    public void setmCurFragmentName(String mCurFragmentName) {
        this.mCurFragmentName = mCurFragmentName;
    }

    /**
     * Layout onClick handlers; each casts the current fragment to CameraFragment, so they assume
     * the camera screen is showing.
     */
    public void clickedTakePhoto(View v) {
        ((CameraFragment) getFragment()).takePicture();
    }

    public void clickedGallery(View v) {
        ((CameraFragment) getFragment()).clickedGallery(v);
    }

    public void clickedSwitchCamera(View v) {
        ((CameraFragment) getFragment()).clickedSwitchCamera(v);
    }

    public void clickedSwitchVideo(View v) {
        ((CameraFragment) getFragment()).clickedSwitchVideo(v);
    }

    public void clickedFlash(View v) {
        ((CameraFragment) getFragment()).clickedFlash(v);
    }

    public void clickedFocusMode(View v) {
        ((CameraFragment) getFragment()).clickedFocusMode(v);
    }

    public void clickedShare(View v) {
        ((CameraFragment) getFragment()).clickedShare(v);
    }

    public void clickedTrash(View v) {
        ((CameraFragment) getFragment()).clickedTrash(v);
    }

    public void clickedExposure(View v) {
        ((CameraFragment) getFragment()).clickedExposure(v);
    }

    public void clickedExposureLock(View v) {
        ((CameraFragment) getFragment()).clickedExposureLock(v);
    }

    public void clickedSettings(View v) {
        ((CameraFragment) getFragment()).clickedSettings(v);
    }

    /**
     * Sends a disconnect command through startService; unlike finishService, it does not stop the
     * service.
     */
    public void disconnect() {
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        Bundle b = new Bundle();
        b.putString("cmd", "disconnect");
        gattServiceIntent.putExtras(b);
        gattServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ComponentName result=startService(gattServiceIntent);
        Log.d(TAG, "disconnect request result="+result.toString());

    }

    public void finishService() {
        // Sets ble_disconnect_mode to true, the counterpart of the false written in init, before
        // stopping the service.
        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "ble_disconnect_mode", String.valueOf(true));
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        Bundle b = new Bundle();
        b.putString("cmd", "finish");
        gattServiceIntent.putExtras(b);
        gattServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        boolean result=stopService(gattServiceIntent);
        Log.d(TAG, "finish request result="+result);
    }

    public void reconnectBleDevice(String bleDeviceAddress) {
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        Bundle b = new Bundle();
        b.putString("cmd", "connect");
        b.putString("address", bleDeviceAddress);
        gattServiceIntent.putExtras(b);
        gattServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ComponentName result=startService(gattServiceIntent);
        Log.d(TAG, "Connect result="+result.toString());
    }

    /**
     * Always returns true: it only queues the connect request and does not report whether the link
     * comes up.
     */
    public boolean reconnect() {
        reconnectBleDevice(mDeviceAddress);
        return true;
    }

    /**
     * isSync is forwarded to the service under the "enable" key.
     */
    public void syncHistoryDataManual(boolean isSync) {
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        Bundle b = new Bundle();
        b.putString("cmd", "synchistory");
        b.putBoolean("enable", isSync);
        gattServiceIntent.putExtras(b);
        gattServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ComponentName result=startService(gattServiceIntent);
        Log.d(TAG, "syncHistoryDataManual result="+result.toString());
    }

    public void scanLeDevice(boolean enable) {
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        Bundle b = new Bundle();
        b.putString("cmd", "scanLeDevice");
        b.putBoolean("enable", enable);
        gattServiceIntent.putExtras(b);
        gattServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ComponentName result=startService(gattServiceIntent);
        Log.d(TAG, "scanLeDevice result="+result.toString());
    }


    protected void onPause() {
        // Silence mode is turned on when the activity leaves the foreground and turned off again
        // in onResume.
        enterSilenceMode(true);

        super.onPause();
    }

}
