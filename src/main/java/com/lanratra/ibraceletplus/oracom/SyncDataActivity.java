/*
 * Shows the progress of a history sync from the band. On creation it reads the last read time from
 * the running-data table, limits the start to at most seven calendar days back and displays it;
 * after that, broadcasts drive the screen. Each sync-datetime broadcast turns the timestamp the
 * sync has reached into a percentage of the span from that start to the moment the screen opened.
 * Finish, cancel and personal-info error broadcasts reveal the close row. Pressing back while the
 * band is connected and the sync is unfinished asks BluetoothLeService to cancel instead of
 * leaving the screen.
 */
package com.lanratra.ibraceletplus.oracom;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanratra.ibraceletplus.oracom.utils.CommonAttributes;
import com.lanratra.ibraceletplus.oracom.utils.IBraceletplusSQLiteHelper;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SyncDataActivity extends Activity {
	private final static String TAG = "SyncDataActivity";
	private final static String TAG_CONTENT = "ble ";

	/** Database helper for iBraceletplus app. */
	public static IBraceletplusSQLiteHelper iBraceletplusHelper = null;

	private TextView tvLastSyncDatetime;
	private ProgressBar pbSyncState;
	private LinearLayout llClose;

	private TextView tvState;

	/**
	 * Whole hours, truncated, between the sync start and the creation of the screen; this is the
	 * denominator of the progress rate.
	 */
	private long expiredHours;
	/**
	 * Epoch millis that progress is measured from: either the stored last read time or the clamped
	 * midnight six days back.
	 */
	private long startSyncDatetime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.syncdata);
		init();
	}

	private void init() {
		// Must run before the running-data read below, which goes through the helper created here.
		initDb();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction("com.lanratra.ibraceletplus.oracom.ACTION_NOTIFY_BLE_SYNC_DATETIME");
		intentFilter
				.addAction("com.lanratra.ibraceletplus.oracom.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH");
		intentFilter
				.addAction("com.lanratra.ibraceletplus.obangle.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_CANCELING");
		intentFilter
				.addAction("com.lanratra.ibraceletplus.obangle.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_CANCEL");
		intentFilter
				.addAction("com.lanratra.ibraceletplus.premier.ACTION_NOTIFY_BLE_SYNC_DATA_UPDATE_PERSONAL_ERROR");
		intentFilter
				.addAction("com.lanratra.ibraceletplus.premier.ACTION_NOTIFY_BLE_SYNC_DATA_ERROR");
		intentFilter
				.addAction("com.lanratra.ibraceletplus.premier.ACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR");
		intentFilter
				.addAction("com.lanratra.ibraceletplus.premier.ACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT");
		intentFilter
				.addAction("com.lanratra.ibraceletplus.oracom.BLESTATECHANGED_BROADCAST");
		// Broadcasts reach this receiver on the main thread, so none is handled before init
		// returns and the views below are assigned; the receiver stays registered until onDestroy.
		registerReceiver(receiver, intentFilter);

		tvLastSyncDatetime = (TextView) this
				.findViewById(R.id.tvLastSyncDatetime);
		pbSyncState = (ProgressBar) this.findViewById(R.id.pbSyncState);
		tvState = (TextView) this.findViewById(R.id.tvState);
		llClose = (LinearLayout) this.findViewById(R.id.llClose);
		// Stays hidden until a finish, cancel or personal-info error broadcast arrives; onKeyDown
		// reads this visibility to tell whether the sync is still running.
		llClose.setVisibility(View.INVISIBLE);

		llClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		// get last sync time
		long lastReadTimeMillis = Long
				.valueOf(IBraceletplusSQLiteHelper.getRunningData(
						iBraceletplusHelper,
						"Last_Read_Band_Data_Time",
						String.valueOf(0)));
		// The stored value is a millisecond string; a missing key gives 0, the epoch, which the
		// week limit below then replaces.
		Date lastReadDatetime = new Date(lastReadTimeMillis);

		Calendar c = Calendar.getInstance();
		long curTimeMillis = c.getTimeInMillis();
		// Example: a last read 10 days ago gives 240 hours, which is over the 168-hour limit, so
		// the clamp applies.
		expiredHours = (curTimeMillis - lastReadTimeMillis) / (3600 * 1000);

		// sync at most the last week of history
		if (expiredHours > 24 * 7) {
			Log.e(TAG,
					TAG_CONTENT
							+ String.format(
									"SyncDataActivity init : lastReadTimeMillis[%1$d] ",
									lastReadTimeMillis));
			// Six days back at 00:00 plus today makes a seven-day window; if the screen opens at
			// 15:00, the start is 159 hours ago.
			c.add(Calendar.DAY_OF_MONTH, -6);
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			lastReadTimeMillis = c.getTimeInMillis();
			lastReadDatetime = new Date(lastReadTimeMillis);
		}

		// set the start sync datetime
		startSyncDatetime = lastReadTimeMillis;

		// Recomputed because the start may have moved: the clamp example gives 159, and a read 30
		// minutes ago gives 0 through integer division.
		expiredHours = (curTimeMillis - lastReadTimeMillis) / (3600 * 1000);

		// set last sync time to TextView
		SimpleDateFormat sdfaLast = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String recordDate = sdfaLast.format(lastReadDatetime);
		tvLastSyncDatetime.setText(recordDate);

		Log.i("BLE service", TAG_CONTENT + "SyncDataActivity init finish.");
	}

	private void initDb() {
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this,
				CommonAttributes.APP_DBNAME, null, CommonAttributes.APP_DBVER);
	}

	/**
	 * Dispatches on the action string; the three error actions at the end, and any action matched
	 * by no branch, leave the screen unchanged.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (action.equals("com.lanratra.ibraceletplus.oracom.BLESTATECHANGED_BROADCAST")) {
				// A missing extra reads as state 0.
				int state = intent.getIntExtra("state", 0);
				onNotifyBleState(state);
			} else if (action
					.equals("com.lanratra.ibraceletplus.oracom.ACTION_NOTIFY_BLE_SYNC_DATETIME")) {
				// show the datetime reached by the sync and the progress
				tvState.setText(getResources().getString(
						R.string.app_history_data_title));
				// Expected in yyyy-MM-dd HH:mm:ss form, which matches the formatter below.
				String lastSyncDatetime = intent.getStringExtra("datetime");

				long deltaSyncDatetime = 0;
				int rate = 0;

				// Reads the start and span that init fixed, so every broadcast measures against
				// the same window.
				long curStartSyncHistoryDatetime = startSyncDatetime;
				long expiredSyncHistoryDataHours = expiredHours;

				// compute differential time
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				ParsePosition pos = new ParsePosition(0);
				// Parses in the default time zone, the same one Calendar used for the start, so
				// the difference is in real milliseconds.
				Date strtodate = formatter.parse(lastSyncDatetime, pos);

				Calendar c = Calendar.getInstance();
				c.setTime(strtodate);
				long curSyncHistoryDatetime = c.getTimeInMillis();
				deltaSyncDatetime = curSyncHistoryDatetime
						- curStartSyncHistoryDatetime;

				Log.d("BLE service", TAG_CONTENT + "SyncDataActivity expired : "
						+ expiredHours);

				if (expiredSyncHistoryDataHours != 0) {
					// Computed in long before the int cast. Example: with a 159-hour span and a
					// reached time 79.5 hours after the start, 100*286200000/572400000 = 50.
					rate = (int) ((100 * deltaSyncDatetime) / (expiredSyncHistoryDataHours * (3600 * 1000)));
				} else {
					// A span under one hour counts as complete, which also avoids dividing by
					// zero.
					rate = 100;
				}

				pbSyncState.setProgress(rate);
				tvLastSyncDatetime.setText(lastSyncDatetime);
			} else if (action
					.equals("com.lanratra.ibraceletplus.oracom.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH")) {
				// sync finished
				tvState.setText(getResources().getString(
						R.string.app_history_data_reach_newest));

				// Once the close row shows, onKeyDown passes back through to the superclass, so
				// the screen can be left.
				llClose.setVisibility(View.VISIBLE);
			} else if (action
					.equals("com.lanratra.ibraceletplus.obangle.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_CANCEL")) {
				// sync canceled
				tvState.setText(getResources().getString(
						R.string.app_history_data_canceled));

				llClose.setVisibility(View.VISIBLE);
			} else if (action
					.equals("com.lanratra.ibraceletplus.premier.ACTION_NOTIFY_BLE_SYNC_DATA_UPDATE_PERSONAL_ERROR")) {
				tvState.setText(getResources().getString(
						R.string.app_history_data_update_personal_info_error));

				llClose.setVisibility(View.VISIBLE);
			} else if (action
					.equals("com.lanratra.ibraceletplus.premier.ACTION_NOTIFY_BLE_SYNC_DATA_ERROR")) {
				// ignored
			} else if (action
					.equals("com.lanratra.ibraceletplus.premier.ACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR")) {
				// ignored
			} else if (action
					.equals("com.lanratra.ibraceletplus.premier.ACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT")) {
				// ignored
			}
		}
	};

	/**
	 * Maps a connection state to the status text; a state outside the six cases leaves the text as
	 * it was.
	 */
	public void onNotifyBleState(int state) {
		Resources res = getResources();

		switch (state) {
		case CommonAttributes.ble_disconnected:
			if (tvState != null)
				tvState.setText(res.getString(R.string.state_disconnected));
			break;
		case CommonAttributes.ble_connecting:
			if (tvState != null)
				tvState.setText(res.getString(R.string.state_connecting));
			break;
		case CommonAttributes.ble_connected:
			if (tvState != null)
				tvState.setText(res.getString(R.string.state_connected));
			break;
		case CommonAttributes.ble_connected_completed:
			if (tvState != null)
				tvState.setText(res
						.getString(R.string.state_connected_completed));
			break;
		case CommonAttributes.ble_connected_failed:
			if (tvState != null)
				tvState.setText(res.getString(R.string.state_connected_failed));
			break;
		case CommonAttributes.ble_send_data_failed:
			if (tvState != null)
				tvState.setText(res
						.getString(R.string.state_send_data_failed));
			break;
		}
	}

	/**
	 * The back key cancels a running sync (close row hidden) while the band counts as connected,
	 * and the screen stays until the service confirms the cancel. Otherwise the key goes to the
	 * superclass's handling, so back leaves the screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bProcess = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && this.isBleStateConnected()
				&& llClose.getVisibility() != View.VISIBLE) {
			tvState.setText(getResources().getString(
					R.string.app_history_data_cancel_proceeding));
			llClose.setVisibility(View.INVISIBLE);

			// cancel the sync process through service
			Intent gattServiceIntent = new Intent(this,
					BluetoothLeService.class);
			Bundle bundle = new Bundle();
			bundle.putString("cmd", "cancelsynchistory");
			gattServiceIntent.putExtras(bundle);
			gattServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ComponentName name = startService(gattServiceIntent);

			Log.d(TAG, "cancelsynchistory request result="
					+ name.toString());
			bProcess = true;
		}

		if (bProcess) {
			return bProcess;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onDestroy() {
		// Matches the registration in init and closes the static helper that initDb assigned.
		unregisterReceiver(receiver);
		iBraceletplusHelper.close();
		super.onDestroy();
	}

	/**
	 * Reads the state stored as a string under cur_ble_state; with no stored value it defaults to
	 * disconnected and returns false. Every value other than disconnected and connecting,
	 * including the failed states, counts as connected.
	 */
	public boolean isBleStateConnected() {
		boolean state = false;
		int nState = Integer
				.valueOf(IBraceletplusSQLiteHelper.getRunningData(
						iBraceletplusHelper,
						"cur_ble_state",
						String.valueOf(CommonAttributes.ble_disconnected)));

		// neither disconnected (0) nor connecting (1)
		if ((nState != CommonAttributes.ble_disconnected)
				&& (nState != CommonAttributes.ble_connecting)) {
			state = true;
		}

		return state;
	}

}
