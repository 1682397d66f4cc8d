/*
 * Sends a personal-info command to the Bluetooth LE service as soon as the screen opens, then
 * reports progress from broadcasts. init opens the database helper and registers the receiver for
 * connection-state and result actions. It then shows the starting text, hides the close control
 * and issues the command. A success or error broadcast shows the outcome and reveals the close
 * control. A connected-state broadcast re-sends the command. onDestroy unregisters the receiver
 * and closes the helper.
 */
package com.lanratra.ibraceletplus.oracom.theme.dup;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanratra.ibraceletplus.oracom.BluetoothLeService;
import com.lanratra.ibraceletplus.oracom.R;
import com.lanratra.ibraceletplus.oracom.utils.BleDeviceItem;
import com.lanratra.ibraceletplus.oracom.utils.CommonAttributes;
import com.lanratra.ibraceletplus.oracom.utils.IBraceletplusSQLiteHelper;

public class SetPersonalInfoActivity extends Activity {
    private static final String TAG = "SetPersonalInfoActivity";
    /**
     * Static, so the helper is shared across instances. It is replaced by each initDb call and
     * closed in onDestroy.
     */
    public static IBraceletplusSQLiteHelper iBraceletplusHelper;
    private TextView tvState;
    private LinearLayout llClose;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setpersonalinfo);
        init();
    }

    private void init() {
        initDb();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lanratra.ibraceletplus.oracom.BLESTATECHANGED_BROADCAST");
        intentFilter.addAction("com.lanratra.ibraceletplus.premier.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS");
        intentFilter.addAction("com.lanratra.ibraceletplus.premier.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_ERROR");
        intentFilter.addAction("com.lanratra.ibraceletplus.premier.ACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR");
        intentFilter.addAction("com.lanratra.ibraceletplus.premier.ACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT");
        // The receiver is registered before setPersonalInfo runs, so a quick reply broadcast is
        // not missed.
        registerReceiver(receiver, intentFilter);

        tvState = (TextView) findViewById(R.id.tvState);
        tvState.setText(getResources().getString(R.string.app_set_personal_info_starting));

        llClose = (LinearLayout) findViewById(R.id.llClose);
        // INVISIBLE keeps the control's layout space while hiding it until a result arrives.
        llClose.setVisibility(View.INVISIBLE);
        llClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        setPersonalInfo();
        Log.i(TAG, "init finish.");
    }

    private void initDb() {
        iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, CommonAttributes.APP_DBNAME, null,
                CommonAttributes.APP_DBVER);
    }

    /**
     * Looks up the stored device address. If one exists, it starts the service with a connect
     * command and that address and returns true. It returns false when no address is stored.
     */
    private boolean connectDevice() {
        boolean result = false;
        BleDeviceItem item = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
        if (item.getBleDeviceAddress() != null) {
            String mDeviceAddress = item.getBleDeviceAddress();
            Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
            Bundle bundle = new Bundle();
            bundle.putString("cmd", "connect");
            bundle.putString("address", mDeviceAddress);
            gattServiceIntent.putExtras(bundle);
            gattServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ComponentName name = startService(gattServiceIntent);
            Log.d(TAG, "writeBleCmd result=" + name.toString());
            result = true;
        }
        return result;
    }

    /**
     * The bundle carries only the command name and no device address.
     */
    private void setPersonalInfo() {
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        Bundle bundle = new Bundle();
        bundle.putString("cmd", "setpersonalinfo");
        gattServiceIntent.putExtras(bundle);
        gattServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ComponentName name = startService(gattServiceIntent);
        Log.d(TAG, "writeBleCmd result=" + name.toString());
    }

    /**
     * Maps service state codes to status text. Any state not listed is ignored.
     */
    public void onNotifyBleState(int state) {
        Resources res = getResources();
        switch (state) {
            case CommonAttributes.ble_connected:
                if (tvState != null) {
                    tvState.setText(res.getString(R.string.state_connected));
                    // send cmd
                    setPersonalInfo();
                    tvState.setText(res.getString(R.string.app_set_personal_info_starting));
                }
                break;
            case CommonAttributes.ble_connected_completed:
                if (tvState != null) {
                    tvState.setText(res.getString(R.string.state_connected_completed));
                }
                break;
            case CommonAttributes.ble_connected_failed:
                if (tvState != null) {
                    tvState.setText(res.getString(R.string.state_connected_failed));
                }
                break;
            case CommonAttributes.ble_send_data_failed:
                if (tvState != null) {
                    tvState.setText(res.getString(R.string.state_send_data_failed));
                }
                break;
        }
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.lanratra.ibraceletplus.oracom.BLESTATECHANGED_BROADCAST")) {
                // A state broadcast without a state extra is passed on as 0.
                int state = intent.getIntExtra("state", 0);
                onNotifyBleState(state);
            } else if (action.equals("com.lanratra.ibraceletplus.premier.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS")) {
                tvState.setText(getResources().getString(R.string.app_set_personal_info_suceess));
                // The close control appears only once the outcome is known, on success or on
                // error.
                llClose.setVisibility(View.VISIBLE);

            } else if (action.equals("com.lanratra.ibraceletplus.premier.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_ERROR")) {
                tvState.setText(getResources().getString(R.string.app_set_personal_info_error));
                llClose.setVisibility(View.VISIBLE);
            } else if (action.equals("com.lanratra.ibraceletplus.premier.ACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR")) {

            } else if (action.equals("com.lanratra.ibraceletplus.premier.ACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT")) {

            }
        }
    };

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in init. The shared helper is closed afterwards.
        unregisterReceiver(receiver);
        iBraceletplusHelper.close();
        super.onDestroy();
    }
}
