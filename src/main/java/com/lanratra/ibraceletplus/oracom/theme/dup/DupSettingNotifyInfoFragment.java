/*
 * Builds a notification-settings screen inside DupMainActivity. It has five switch rows, each
 * backed by its own key in the SQLite running-data store, plus a label showing the Bluetooth LE
 * connection state. onCreateView casts the host activity and calls init. init copies the
 * activity's static database helper, fills and commits the table views, and seeds the label from
 * the last stored state. It then registers a broadcast receiver on the activity that keeps the
 * label current until onDestroyView removes it, so every init must be matched by an onDestroyView.
 * Only the anti-lost switch also sends a command to BluetoothLeService.
 */
package com.lanratra.ibraceletplus.oracom.theme.dup;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.dina.ui.model.ViewItem;
import br.com.dina.ui.widget.UITableView;

import com.lanratra.ibraceletplus.oracom.BluetoothLeService;
import com.lanratra.ibraceletplus.oracom.R;
import com.lanratra.ibraceletplus.oracom.utils.CommonAttributes;
import com.lanratra.ibraceletplus.oracom.utils.IBraceletplusSQLiteHelper;

import me.imid.view.SwitchButton;

public class DupSettingNotifyInfoFragment extends Fragment {

	private String TAG = "DupSettingNotifyInfoFragment";
	private TextView tvConnectState;
	private DupMainActivity mainActivity;
	/**
	 * Shared static reference to the activity's SQLite helper, set by initDb; every switch reads
	 * its starting state from this helper and writes its changes back to it.
	 */
	public static IBraceletplusSQLiteHelper iBraceletplusHelper;
	/**
	 * Table holding the five switch rows built in createList, in the order they are added, which
	 * is also the index its click listener receives.
	 */
	UITableView functionSetting;
	/**
	 * Committed together with functionSetting, but createList adds no rows to it.
	 */
	UITableView accountSetting;
	private RelativeLayout rlLocalCity;
	private String oldPwd, newPwd, newPwd2;
	private Thread changePwdThread;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragView = inflater.inflate(R.layout.activity_setting_notify_metro,
				container, false);
		// The host must be DupMainActivity or the cast throws ClassCastException; when getActivity
		// returns null, no view is built and init, with its receiver registration, does not run.
		mainActivity = (DupMainActivity) getActivity();
		if (mainActivity == null) {
			return null;
		}
		init(fragView);
		return fragView;
	}
	private void init(View v) {
		functionSetting = (UITableView)v.findViewById(R.id.function_setting);
		accountSetting = (UITableView)v.findViewById(R.id.account_setting);
		// initDb must run before createList, because each switch reads its saved state through the
		// static helper that initDb sets; commit then renders the rows createList added.
		initDb();
		createList();
		// render both lists
		functionSetting.commit();
		accountSetting.commit();
	    LinearLayout llBack = (LinearLayout) v.findViewById(R.id.llBack);
	    llBack.setOnClickListener(new View.OnClickListener() {  
	      @Override  
	      public void onClick(View v) {  
	        mainActivity.exit();  
	      }  
	    });  
	    
	    tvConnectState = (TextView) v.findViewById(R.id.tvConnectState);
	    // Seeds the label with the last value stored under cur_ble_state, because the receiver
	    // only reports later changes. With nothing stored, the default is the ble_disconnected
	    // constant as text. The stored text must parse as an integer, or Integer.valueOf throws
	    // NumberFormatException.
	    int state = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(DupMainActivity.iBraceletplusHelper, "cur_ble_state", String.valueOf(CommonAttributes.ble_disconnected)));
	    onNotifyBleState(state);
	    IntentFilter intentFilter = new IntentFilter();  
	    // These action strings are compared literally in receiver, so renaming one means changing
	    // both places.
	    intentFilter.addAction("com.lanratra.ibraceletplus.oracom.BLESTATECHANGED_BROADCAST");
	    intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_STACK_ERROR");  
	    // The receiver is registered on the activity, not the fragment, so onDestroyView
	    // unregisters it.
	    mainActivity.registerReceiver(receiver, intentFilter); 
	}

	@Override
	public void onDestroyView() {
		// Undoes the registration made in init; each new view from onCreateView registers again,
		// so without this an extra receiver would stay on the activity, updating a label that is
		// no longer shown.
		mainActivity.unregisterReceiver(receiver);
		super.onDestroyView();
	}
	
	private void initDb() {
		iBraceletplusHelper = DupMainActivity.iBraceletplusHelper;
	}
	
	/**
	 * Maps a BLE state code to a string resource and shows it in the label. Any code not listed
	 * keeps the disconnected text chosen first; for example, ble_connecting shows
	 * state_connecting. Called once from init and then from receiver on each state broadcast.
	 */
	public void onNotifyBleState(int state) {
		Resources res = mainActivity.getResources();
		String stateText = res.getString(R.string.state_disconnected);// 默认为未连接状态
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
		default:
			break;
		}
        tvConnectState.setText(stateText);
	}

	/**
	 * Registered without a handler, so onReceive runs on the main thread and may set the label
	 * directly.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {  
        @Override  
        public void onReceive(Context context, Intent intent) {             
           String action = intent.getAction();  
           if(action.equals("com.lanratra.ibraceletplus.oracom.BLESTATECHANGED_BROADCAST"))  
             {  
        	   // A broadcast without the state extra yields 0, which then goes through the same
        	   // mapping as any other code.
        	   int state = intent.getIntExtra("state", 0); //连接，未连接状态变化广播,  
        	   onNotifyBleState(state);
             }  
           else if(action.equals("com.example.bluetooth.le.ACTION_GATT_STACK_ERROR"))
             {  
	           // A stack-error broadcast skips onNotifyBleState and shows its own text until the
	           // next state broadcast replaces it.
	           Resources res = mainActivity.getResources();
        	   String stateText = res
							.getString(R.string.state_ble_stack_error);
        	   tvConnectState.setText(stateText);
            } 
         }          
    };
    
	/**
	 * Builds five rows from one switch layout, each tied to a key: Enable_Anti_Lost,
	 * Enable_Remote_Control_Music, Enable_Remote_Control_Camera, Enable_New_Call and
	 * Enable_New_Sms, added to functionSetting in that order. The layouts are inflated with no
	 * parent and only become part of the screen through ViewItem and commit.
	 */
	private void createList() {
		LayoutInflater mInflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		FunctionSettingClickListener userListener = new FunctionSettingClickListener();
		functionSetting.setClickListener(userListener);

		// anti lost
		RelativeLayout antiLostView = (RelativeLayout) mInflater.inflate(R.layout.setting_function_switch_view, null);
		TextView antiLostTitle = ((TextView) antiLostView.findViewById(R.id.setting_function_title));
		antiLostTitle.setText(getString(R.string.setting_notify_base_function_anti_lost));
		TextView antiLostSubTitle = ((TextView) antiLostView.findViewById(R.id.setting_function_sub_title));

		View checkboxView = antiLostView.findViewById(R.id.switch_id);
		// The test is for Checkable, but the cast needs a SwitchButton, so the view under
		// switch_id in this layout must be one; if there is no such view, the row is still added
		// without a switch.
		if (checkboxView != null && checkboxView instanceof Checkable){
			SwitchButton switchButton = (SwitchButton)checkboxView;
			// With nothing stored, the default "true" makes the switch start on, and any stored
			// text other than "true" (ignoring case) reads as false. setChecked runs before the
			// listener is attached, so loading the saved state neither writes it back nor starts
			// the service.
			switchButton.setChecked( Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Anti_Lost", String.valueOf(true))));
			switchButton.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {	
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Saves the new state first, then sends BluetoothLeService a startRssiMode
					// command carrying the same flag; startService starts the service if needed
					// and delivers the command on every toggle.
					IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Enable_Anti_Lost", String.valueOf(isChecked));
					Intent gattServiceIntent = new Intent(mainActivity, BluetoothLeService.class);     	    	
					Bundle bundle = new Bundle();
					bundle.putString("cmd","startRssiMode");
					bundle.putBoolean("enable", isChecked);
					gattServiceIntent.putExtras(bundle);
					gattServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mainActivity.startService(gattServiceIntent);  
				}
			});
		}

		ViewItem antiLostItem = new ViewItem(antiLostView);
		functionSetting.addViewItem(antiLostItem);
		
		// remote control music
		RelativeLayout musicView = (RelativeLayout) mInflater.inflate(R.layout.setting_function_switch_view, null);
		TextView musicTitle = ((TextView) musicView.findViewById(R.id.setting_function_title));
		musicTitle.setText(getString(R.string.setting_notify_base_function_remote_control_music));
		TextView musicSubTitle = ((TextView) musicView.findViewById(R.id.setting_function_sub_title));

		checkboxView = musicView.findViewById(R.id.switch_id);
		if (checkboxView != null && checkboxView instanceof Checkable){
			SwitchButton switchButton = (SwitchButton)checkboxView;
			switchButton.setChecked( Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Remote_Control_Music", String.valueOf(true))));
			switchButton.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {	
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Unlike the anti-lost switch, this switch and the three after it only store
					// the flag and send no service command.
					IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Enable_Remote_Control_Music", String.valueOf(isChecked));  
				}
			});
		}

		ViewItem musicItem = new ViewItem(musicView);
		functionSetting.addViewItem(musicItem);
		
		
		// remote control camera
		RelativeLayout cameraView = (RelativeLayout) mInflater.inflate(R.layout.setting_function_switch_view, null);
		TextView cameraTitle = ((TextView) cameraView.findViewById(R.id.setting_function_title));
		cameraTitle.setText(getString(R.string.setting_notify_base_function_remote_control_camera));
		TextView cameraSubTitle = ((TextView) cameraView.findViewById(R.id.setting_function_sub_title));

		checkboxView = cameraView.findViewById(R.id.switch_id);
		if (checkboxView != null && checkboxView instanceof Checkable){
			SwitchButton switchButton = (SwitchButton)checkboxView;
			switchButton.setChecked( Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Remote_Control_Camera", String.valueOf(true))));
			switchButton.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {	
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Enable_Remote_Control_Camera", String.valueOf(isChecked));  
				}
			});
		}

		ViewItem cameraItem = new ViewItem(cameraView);
		functionSetting.addViewItem(cameraItem);
		
		// new call
		RelativeLayout callView = (RelativeLayout) mInflater.inflate(R.layout.setting_function_switch_view, null);
		TextView callTitle = ((TextView) callView.findViewById(R.id.setting_function_title));
		callTitle.setText(getString(R.string.setting_notify_base_function_new_call));
		TextView callSubTitle = ((TextView) callView.findViewById(R.id.setting_function_sub_title));

		checkboxView = callView.findViewById(R.id.switch_id);
		if (checkboxView != null && checkboxView instanceof Checkable){
			SwitchButton switchButton = (SwitchButton)checkboxView;
			switchButton.setChecked( Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_New_Call", String.valueOf(true))));
			switchButton.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {	
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Enable_New_Call", String.valueOf(isChecked));  
				}
			});
		}

		ViewItem callItem = new ViewItem(callView);
		functionSetting.addViewItem(callItem);
		
		// new sms
		RelativeLayout smsView = (RelativeLayout) mInflater.inflate(R.layout.setting_function_switch_view, null);
		TextView smsTitle = ((TextView) smsView.findViewById(R.id.setting_function_title));
		smsTitle.setText(getString(R.string.setting_notify_base_function_new_sms));

		checkboxView = smsView.findViewById(R.id.switch_id);
		if (checkboxView != null && checkboxView instanceof Checkable){
			SwitchButton switchButton = (SwitchButton)checkboxView;
			switchButton.setChecked( Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_New_Sms", String.valueOf(true))));
			switchButton.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {	
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Enable_New_Sms", String.valueOf(isChecked));  
				}
			});
		}

		ViewItem smsItem = new ViewItem(smsView);
		functionSetting.addViewItem(smsItem);
	}
	

	/**
	 * Attached to functionSetting; it only logs the tapped row index under the FunctionSetting
	 * tag, so tapping a row has no other effect.
	 */
	private class FunctionSettingClickListener implements UITableView.ClickListener {

		@Override
		public void onClick(int index) {
			Log.d("FunctionSetting", "item clicked: " + index);
		}

	}
	
	/**
	 * Logs a tapped row index under the InfoSetting tag and takes no other action.
	 */
	private class AccountSettingClickListener implements UITableView.ClickListener {

		@Override
		public void onClick(int index) {
			Log.d("InfoSetting", "item clicked: " + index);
		}

	}
	
}
