/*
 * Fills an About screen: a version line built from the package's version name and a fixed build
 * string, an update check started on tap, and a connection status line. The status is first read
 * from the stored cur_ble_state value. It is then updated by state-change broadcasts, and a
 * stack-error broadcast replaces it with an error message. onCreate creates the database helper
 * before init, which reads the stored state through it; the receiver is removed in onDestroy.
 */
package com.lanratra.ibraceletplus.oracom.theme.dup;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.snowdream.android.app.updater.UpdateFormat;
import com.github.snowdream.android.app.updater.UpdateManager;
import com.github.snowdream.android.app.updater.UpdateOptions;
import com.github.snowdream.android.app.updater.UpdatePeriod;
import com.lanratra.ibraceletplus.oracom.R;
import com.lanratra.ibraceletplus.oracom.utils.CommonAttributes;
import com.lanratra.ibraceletplus.oracom.utils.IBraceletplusSQLiteHelper;

public class DupAboutActivity extends Activity {

	/** Database helper for iBraceletplus app. */
	public static IBraceletplusSQLiteHelper iBraceletplusHelper = null;

	private TextView tvConnectState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, otherwise the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_about);

		initDb();
		init();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void init() {
		try {
			// 获取packagemanager的实例
			PackageManager pm = getPackageManager();
			// Looks up this app's own package; versionName fills the first placeholder of the
			// app_ver template.
			PackageInfo info = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_CONFIGURATIONS);
			String app_version = info.versionName;

			TextView tvAppVer = (TextView) this.findViewById(R.id.tvAppVer);
			String verText = getResources().getString(R.string.app_ver);
			// The second argument is a fixed build string and is not read from the package.
			verText = String.format(verText, app_version, "150318.1");
			tvAppVer.setText(verText);
		} catch (PackageManager.NameNotFoundException e) {
			// On failure the version line keeps its text from the layout, and setup continues.
			e.printStackTrace();
		}

		LinearLayout llBack = (LinearLayout) this.findViewById(R.id.llBack);
		llBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		LinearLayout llCheckForUpdates = (LinearLayout) this
				.findViewById(R.id.llCheckForUpdates);
		llCheckForUpdates.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap builds a new manager and new options, so the settings are read at tap
				// time rather than at screen creation.
				UpdateManager manager = new UpdateManager(DupAboutActivity.this);

				String updateUrl = getResources().getString(
						R.string.auto_update_xml);

				// Checks the XML feed whose address is the auto_update_xml string resource, with
				// package-name checking turned on.
				UpdateOptions options = new UpdateOptions.Builder(
						DupAboutActivity.this).checkUrl(updateUrl)
						.updateFormat(UpdateFormat.XML)
						.updatePeriod(new UpdatePeriod(0))
						.checkPackageName(true).build();
				manager.check(DupAboutActivity.this, options);
			}
		});

		tvConnectState = (TextView) this.findViewById(R.id.tvConnectState);
		int state = Integer
				.valueOf(IBraceletplusSQLiteHelper.getRunningData(
						iBraceletplusHelper,
						"cur_ble_state",
						String.valueOf(CommonAttributes.ble_disconnected)));
		// Shows the stored state right away, before the receiver is registered, so the line is
		// filled even if no broadcast arrives.
		onNotifyBleState(state);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction("com.lanratra.ibraceletplus.oracom.BLESTATECHANGED_BROADCAST");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_STACK_ERROR");
		registerReceiver(receiver, intentFilter);
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			
			if (action.equals("com.lanratra.ibraceletplus.oracom.BLESTATECHANGED_BROADCAST")) {
				// A missing extra reads as state 0.
				int state = intent.getIntExtra("state", 0);
				onNotifyBleState(state);
			} else if (action
					.equals("com.example.bluetooth.le.ACTION_GATT_STACK_ERROR")) {
				Resources res = getResources();
				String stateText = res.getString(R.string.state_ble_stack_error);
				// This text stays until the next state broadcast overwrites it.
				tvConnectState.setText(stateText);
			}
		}
	};

	public void onNotifyBleState(int state) {
		Resources res = getResources();
		// Unknown states fall back to the disconnected text, so every call rewrites the line.
		String stateText = res.getString(R.string.state_disconnected);

		switch (state) {
		case CommonAttributes.ble_disconnected:
			stateText = res.getString(R.string.state_disconnected);
			break;
		case CommonAttributes.ble_connecting:
			stateText = res.getString(R.string.state_connecting);
			break;
		case CommonAttributes.ble_connected:
			stateText = res.getString(R.string.state_connected);
			break;
		case CommonAttributes.ble_connected_completed:
			stateText = res.getString(R.string.state_connected_completed);
			break;
		case CommonAttributes.ble_connected_failed:
			stateText = res.getString(R.string.state_connected_failed);
			break;
		case CommonAttributes.ble_send_data_failed:
			stateText = res.getString(R.string.state_send_data_failed);
			break;
		}

		tvConnectState.setText(stateText);
	}

	private void initDb() {
		// Must run before init, which reads cur_ble_state through this helper.
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this,
				CommonAttributes.APP_DBNAME, null, CommonAttributes.APP_DBVER);
	}
}
