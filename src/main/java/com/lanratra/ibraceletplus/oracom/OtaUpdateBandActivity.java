/*
 * Drives a firmware update of the band through BluetoothLeService and shows its progress. onCreate
 * reads the bin file path and speed from the launching intent. init then registers a receiver for
 * five broadcast actions before sending the service an otaupdateband command with enable true. The
 * receiver turns each change broadcast into a percentage, a hex dump of the current data and a
 * block/piece counter, and replaces the counter text on start, finish, error and connection
 * failure. onDestroy sends the same command with enable false, unregisters the receiver and closes
 * the database helper.
 */
package com.lanratra.ibraceletplus.oracom;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanratra.ibraceletplus.oracom.utils.CommonAttributes;
import com.lanratra.ibraceletplus.oracom.utils.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.oracom.utils.SysUtils;

public class OtaUpdateBandActivity extends Activity {

	private final static String TAG = "SyncDataActivity";

	/**
	 * Public and static, so other classes can reach it; each onCreate replaces it, and onDestroy
	 * closes it.
	 */
	public static IBraceletplusSQLiteHelper iBraceletplusHelper;
	private String binFilePath;
	private int otaSpeed;
	
	private TextView tvTitle;
	private ProgressBar pbSyncState;
	private TextView tvSpeed;
	
	private TextView tvBlockPiece;
	private TextView tvBinData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ota_update_band);

		Intent intent = getIntent();
		binFilePath = intent.getStringExtra("bin");
		// Falls back to 300 when the launcher passes no speed; the value goes to the service and
		// into tvSpeed.
		otaSpeed = intent.getIntExtra("speed", 300);
		
		init();
	}

	/**
	 * The bundle carries cmd, the enable switch, the bin path and the speed; onDestroy builds the
	 * same bundle with enable false to stop the update.
	 */
	public void otaUpdateBandManual(boolean b) {
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "otaupdateband");
		bundle.putBoolean("enable", b);
		bundle.putString("bin", binFilePath);
		bundle.putInt("speed", otaSpeed);
		gattServiceIntent.putExtras(bundle);
		gattServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		ComponentName name = startService(gattServiceIntent);
		Log.d(TAG, "otaUpdateBandManual result=" + name.toString());
	}

	private void init() {
		initDb();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction("com.lanratra.ibraceletplus.premier.ACTION_NOTIFY_BLE_OTA_UPDATE_BAND_START");
		intentFilter
				.addAction("com.lanratra.ibraceletplus.premier.ACTION_NOTIFY_BLE_OTA_UPDATE_BAND_CHANGE");
		intentFilter
				.addAction("com.lanratra.ibraceletplus.premier.ACTION_NOTIFY_BLE_OTA_UPDATE_BAND_FINISH");
		intentFilter
				.addAction("com.lanratra.ibraceletplus.premier.ACTION_NOTIFY_BLE_OTA_UPDATE_BAND_ERROR");
		intentFilter
				.addAction("com.lanratra.ibraceletplus.premier.ACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR");
		// Registered before otaUpdateBandManual runs, so the service's first broadcasts reach this
		// receiver.
		registerReceiver(receiver, intentFilter);

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(getResources().getString(R.string.app_ota_update_band_prepaire));
		
		tvSpeed = (TextView) findViewById(R.id.tvSpeed);
		tvSpeed.setText(String.format(getResources().getString(R.string.ota_speed_message_content), String.valueOf(otaSpeed)));

		tvBlockPiece = (TextView) findViewById(R.id.tvBlockPiece);
		tvBlockPiece.setText("");
		
		tvBinData = (TextView) findViewById(R.id.tvBinData);
		tvBinData.setText("");

		pbSyncState = (ProgressBar) findViewById(R.id.pbSyncState);
		
		otaUpdateBandManual(true);
		
		Log.i("BLE service", "ble SyncDataActivity init finish.");
	}

	private void initDb() {
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this,
				CommonAttributes.APP_DBNAME, null,
				CommonAttributes.APP_DBVER);
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.lanratra.ibraceletplus.premier.ACTION_NOTIFY_BLE_OTA_UPDATE_BAND_CHANGE")) {
				// Both counts default to 0 when the extra is missing; blocks count from 1, while
				// pieces count within the current block.
				int curPiece = intent.getIntExtra("piece", 0);
				int curBlock = intent.getIntExtra("block", 0);
				byte[] curBinData = intent.getByteArrayExtra("bin_data");
				// 10 blocks of 96 pieces each
				int total = CommonAttributes.ota_ble_app_max_block * CommonAttributes.ota_ble_app_max_piece;
				// If max_block were 10 and max_piece 96, block 3, piece 48 gives current 2*96+48 =
				// 240 and rate 24000/960 = 25.
				int rate = 0;
				// A zero total would divide by zero, so progress is shown as full instead.
				if (total != 0) {
					int current = (curBlock - 1)
							* CommonAttributes.ota_ble_app_max_piece
							+ curPiece;
					rate = (current * 100) / total;
				} else {
					rate = 100;
				}
				pbSyncState.setProgress(rate);
				
				tvBinData.setText(SysUtils.printHexString(curBinData));
				// Shows, for example, "3/10 (48/96)" as current block over max block and current
				// piece over max piece.
				tvBlockPiece
						.setText(String
								.format("%1$d/%2$d (%3$d/%4$d)",
										curBlock,
										CommonAttributes.ota_ble_app_max_block,
										curPiece,
										CommonAttributes.ota_ble_app_max_piece));
			} else if (action.equals("com.lanratra.ibraceletplus.premier.ACTION_NOTIFY_BLE_OTA_UPDATE_BAND_START")) {
				tvBlockPiece.setText(getResources().getString(R.string.app_ota_update_band_starting));
			} else if (action.equals("com.lanratra.ibraceletplus.premier.ACTION_NOTIFY_BLE_OTA_UPDATE_BAND_FINISH")) {
				tvBlockPiece.setText(getResources().getString(R.string.app_ota_update_band_suceess));
			} else if (action.equals("com.lanratra.ibraceletplus.premier.ACTION_NOTIFY_BLE_OTA_UPDATE_BAND_ERROR")) {
				tvBlockPiece.setText(getResources().getString(R.string.app_ota_update_band_error));
			} else if (action.equals("com.lanratra.ibraceletplus.premier.ACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR")) {
				tvBlockPiece.setText(getResources().getString(R.string.app_need_connect_band_for_ota_update_band_tips));
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "otaupdateband");
		bundle.putBoolean("enable", false);
		bundle.putString("bin", binFilePath);
		bundle.putInt("speed", otaSpeed);
		gattServiceIntent.putExtras(bundle);
		gattServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		ComponentName name = startService(gattServiceIntent);
		Log.d(TAG, "otaUpdateBandManual cancel result=" + name.toString());
		// Pairs with the registerReceiver call in init; it must run once per activity instance.
		unregisterReceiver(receiver);
		iBraceletplusHelper.close();
		super.onDestroy();
	}
}
