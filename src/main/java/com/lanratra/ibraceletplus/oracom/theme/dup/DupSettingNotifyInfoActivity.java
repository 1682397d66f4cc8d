/*
 * Shows a bracelet app's settings screen: a live Bluetooth connection-state label, five on/off
 * switches whose states are read from and written back to running data in the SQLite helper, and
 * an account section whose first row opens a change-password dialog. onCreate opens the database
 * helper first, because the state label and the switches both read stored values through it. It
 * then registers a broadcast receiver that keeps the label current until onDestroy. A password
 * change runs in three stages: the dialog checks the input and stores it in fields, a background
 * thread posts it as JSON over HTTP, and a main-thread Handler turns the server's error_code into
 * a toast.
 */
package com.lanratra.ibraceletplus.oracom.theme.dup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.dina.ui.model.ViewItem;
import br.com.dina.ui.widget.UITableView;

import com.lanratra.ibraceletplus.oracom.R;
import com.lanratra.ibraceletplus.oracom.utils.CommonAttributes;
import com.lanratra.ibraceletplus.oracom.utils.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.oracom.utils.SysUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import me.imid.view.SwitchButton;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DupSettingNotifyInfoActivity extends Activity {
	private String TAG = "DupSettingNotifyInfoActivity";

	UITableView functionSetting;
	UITableView accountSetting;

	/**
	 * Static, so it outlives this instance; every onCreate replaces it with a new helper, and the
	 * click and thread code below read whichever helper was assigned last.
	 */
	public static IBraceletplusSQLiteHelper iBraceletplusHelper;

	private TextView tvConnectState;
	private RelativeLayout rlLocalCity;
	
	
    /**
     * Written by the dialog's OK handler on the main thread and read by changePwdRunnable on the
     * worker thread; Thread.start after the writes makes them visible there.
     */
    private String oldPwd;
    private String newPwd;
    private String newPwd2;
    private Thread changePwdThread;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initDb must run before init and createList, since both read running data through
		// iBraceletplusHelper and would hit a null helper otherwise.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting_notify_metro);

		functionSetting = (UITableView) findViewById(R.id.function_setting);
		accountSetting = (UITableView) findViewById(R.id.account_setting);
		
		initDb();
		
		init();
		
		createList();

		Log.d("MainSettingActivity", "total items: " + functionSetting.getCount());
		// Items are only added to the tables in createList; commit is called after that so the
		// tables build their rows from the full list.
		functionSetting.commit();
		accountSetting.commit();
		
		LinearLayout llBack = (LinearLayout) findViewById(R.id.llBack);
		llBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				DupSettingNotifyInfoActivity.this.finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in init, so the receiver stops updating tvConnectState once
		// the activity is gone.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void init() {

		tvConnectState = (TextView) findViewById(R.id.tvConnectState);
				
		// The stored state must be a decimal integer string, or Integer.valueOf throws and
		// onCreate fails; with no stored value the default is the disconnected constant, so the
		// label starts as disconnected.
		int state = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "cur_ble_state", String.valueOf(CommonAttributes.ble_disconnected)));
		onNotifyBleState(state);

		IntentFilter intentFilter = new IntentFilter();
		// The two actions match the two branches in receiver.onReceive; an action added here needs
		// a branch there too.
		intentFilter.addAction("com.lanratra.ibraceletplus.oracom.BLESTATECHANGED_BROADCAST");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_STACK_ERROR");
		registerReceiver(receiver, intentFilter);
	}
	
	
    public void onNotifyBleState(int state) {
        Resources res = getResources();
        // Preset so that a state matching none of the cases below, including the receiver's
        // default of 0 if 0 is not one of the constants, still shows the disconnected text.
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
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, CommonAttributes.APP_DBNAME, null, CommonAttributes.APP_DBVER);
	}

	/**
	 * Builds five switch rows in functionSetting and two popup rows in accountSetting from the
	 * same two layouts; the row order decides the index that AccountSettingClickListener receives.
	 */
	private void createList() {
		final LayoutInflater mInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		
		FunctionSettingClickListener userListener = new FunctionSettingClickListener();
		functionSetting.setClickListener(userListener);

		// Item 1
		final RelativeLayout antiLostView = (RelativeLayout) mInflater.inflate(R.layout.setting_function_switch_view, null);

        TextView tvAntiLostTitle = (TextView) antiLostView.findViewById(R.id.setting_function_title);
        tvAntiLostTitle.setText(getString(R.string.setting_notify_base_function_anti_lost));
        TextView tvAntiLostSubTitle = (TextView) antiLostView.findViewById(R.id.setting_function_sub_title);

		View checkboxView = antiLostView.findViewById(R.id.switch_id);
		// The instanceof check is against Checkable, but the cast is to SwitchButton; the listener
		// is only attached when the layout's switch_id view passes the check.
		if (checkboxView != null && checkboxView instanceof Checkable) {
		    SwitchButton switchButton = ((SwitchButton) checkboxView);
    	    // The default is the string "true", so a switch with nothing stored starts on;
    	    // Boolean.valueOf gives true only for "true" ignoring case, so any other stored text
    	    // turns it off.
    	    switchButton.setChecked(Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Anti_Lost", String.valueOf(true))));
             
    		switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    			@Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    				// Each toggle is saved right away as "true" or "false" under its own key, and
    				// the next screen load reads that back.
    				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Enable_Anti_Lost", String.valueOf(isChecked));
                }
            });
		}

		ViewItem viewItem = new ViewItem(antiLostView);
		functionSetting.addViewItem(viewItem);
		

		// Item 2
		RelativeLayout remoteMusicView = (RelativeLayout) mInflater.inflate(R.layout.setting_function_switch_view, null);
		
        TextView tvRemoteMusicTitle = (TextView) remoteMusicView.findViewById(R.id.setting_function_title);
        tvRemoteMusicTitle.setText(getString(R.string.setting_notify_base_function_remote_control_music));
        TextView tvRemoteMusicSubTitle = (TextView) remoteMusicView.findViewById(R.id.setting_function_sub_title);

		// The later items reuse checkboxView and viewItem, so each one must be looked up again in
		// its own inflated row before use.
		checkboxView = remoteMusicView.findViewById(R.id.switch_id);
		if (checkboxView != null && checkboxView instanceof Checkable) {
		    SwitchButton switchButton = ((SwitchButton) checkboxView);
    	    switchButton.setChecked(Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Remote_Control_Music", String.valueOf(true))));
             
    		switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    			@Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Enable_Remote_Control_Music", String.valueOf(isChecked));
                }
            });
		}

		viewItem = new ViewItem(remoteMusicView);
		functionSetting.addViewItem(viewItem);
		
		
		// Item 3
		RelativeLayout remoteCameraView = (RelativeLayout) mInflater.inflate(R.layout.setting_function_switch_view, null);
		
        TextView tvRemoteCameraTitle = (TextView) remoteCameraView.findViewById(R.id.setting_function_title);
        tvRemoteCameraTitle.setText(getString(R.string.setting_notify_base_function_remote_control_camera));
        TextView tvRemoteCameraSubTitle = (TextView) remoteCameraView.findViewById(R.id.setting_function_sub_title);

		checkboxView = remoteCameraView.findViewById(R.id.switch_id);
		if (checkboxView != null && checkboxView instanceof Checkable) {
		    SwitchButton switchButton = ((SwitchButton) checkboxView);
    	    switchButton.setChecked(Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Remote_Control_Camera", String.valueOf(true))));
             
    		switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    			@Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Enable_Remote_Control_Camera", String.valueOf(isChecked));
                }
            });
		}

		viewItem = new ViewItem(remoteCameraView);
		functionSetting.addViewItem(viewItem);
		
		
		// Item 4
		RelativeLayout newCallView = (RelativeLayout) mInflater.inflate(R.layout.setting_function_switch_view, null);
		
        TextView tvNewCallTitle = (TextView) newCallView.findViewById(R.id.setting_function_title);
        tvNewCallTitle.setText(getString(R.string.setting_notify_base_function_new_call));
        TextView tvNewCallSubTitle = (TextView) newCallView.findViewById(R.id.setting_function_sub_title);

		checkboxView = newCallView.findViewById(R.id.switch_id);
		if (checkboxView != null && checkboxView instanceof Checkable) {
		    SwitchButton switchButton = ((SwitchButton) checkboxView);
    	    switchButton.setChecked(Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_New_Call", String.valueOf(true))));
             
    		switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    			@Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Enable_New_Call", String.valueOf(isChecked));
                }
            });
		}

		viewItem = new ViewItem(newCallView);
		functionSetting.addViewItem(viewItem);
		
		
		// Item 5
		RelativeLayout newSmsView = (RelativeLayout) mInflater.inflate(R.layout.setting_function_switch_view, null);
		
        TextView tvNewSmsTitle = (TextView) newSmsView.findViewById(R.id.setting_function_title);
        tvNewSmsTitle.setText(getString(R.string.setting_notify_base_function_new_sms));

		checkboxView = newSmsView.findViewById(R.id.switch_id);
		if (checkboxView != null && checkboxView instanceof Checkable) {
		    SwitchButton switchButton = ((SwitchButton) checkboxView);
    	    switchButton.setChecked(Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_New_Sms", String.valueOf(true))));
             
    		switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    			@Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Enable_New_Sms", String.valueOf(isChecked));
                }
            });
		}

		viewItem = new ViewItem(newSmsView);
		functionSetting.addViewItem(viewItem);
		
		// account setting
		AccountSettingClickListener accountListener = new AccountSettingClickListener();
		// Account rows are added in the order change password (index 0) then manage banded device
		// (index 1).
		accountSetting.setClickListener(accountListener);
		
		RelativeLayout view0 = (RelativeLayout) mInflater.inflate(R.layout.setting_function_popup_view, null);

        TextView txt0 = (TextView) view0.findViewById(R.id.setting_function_title);
        txt0.setText(getString(R.string.setting_change_pwd));
        
		viewItem = new ViewItem(view0);
		accountSetting.addViewItem(viewItem);
		
		
		// Manage banded device 
		RelativeLayout view1 = (RelativeLayout) mInflater.inflate(R.layout.setting_function_popup_view, null);
        TextView txt1 = (TextView) view1.findViewById(R.id.setting_function_title);
        txt1.setText(getString(R.string.setting_manage_banded_device));
        
		viewItem = new ViewItem(view1);
		accountSetting.addViewItem(viewItem);
	}
	
	/**
	 * Runs on the main thread, so it can set tvConnectState directly; a stack error replaces the
	 * label text without going through onNotifyBleState.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.lanratra.ibraceletplus.oracom.BLESTATECHANGED_BROADCAST")) {
				// A missing state extra gives 0, which onNotifyBleState maps through the same
				// switch as a stored state.
				int state = intent.getIntExtra("state", 0);
				onNotifyBleState(state);
			} else if (action.equals("com.example.bluetooth.le.ACTION_GATT_STACK_ERROR")) {
	            Resources res = getResources();
	            String stateText = res.getString(R.string.state_ble_stack_error);
	            tvConnectState.setText(stateText);
			}
		}
	};
	
	/**
	 * Logs only; the switch rows save their own state through their checked-change listeners, not
	 * through row clicks.
	 */
	private class FunctionSettingClickListener implements UITableView.ClickListener {
		@Override
		public void onClick(int index) {
			Log.d("FunctionSetting", "item clicked: " + index);
		}
	}

	private class AccountSettingClickListener implements UITableView.ClickListener {
		@Override
		public void onClick(int index) {
			Log.d("AccountSetting", "item clicked: " + index);
			
			// Only index 0 acts; a click on index 1 (manage banded device) is only logged.
			if (index == 0) {
				// change password
				String passport = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "", "");
				// A zero-length stored value shows the need-login toast and opens no dialog.
				if (passport.length() == 0) {
					Toast.makeText(DupSettingNotifyInfoActivity.this, R.string.app_change_password_error_need_login, Toast.LENGTH_SHORT).show();
				} else {

					LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					View layout = inflater.inflate(R.layout.popup_window_change_pwd, null);

					final EditText etOldPwd = (EditText) layout.findViewById(R.id.etOldPwd);
					final EditText etNewPwd = (EditText) layout.findViewById(R.id.etNewPwd);
					final EditText etNewPwd2 = (EditText) layout.findViewById(R.id.etNewPwd2);

					new AlertDialog.Builder(DupSettingNotifyInfoActivity.this)
							.setView(layout)
							.setTitle(R.string.setting_change_pwd)
							.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialoginterface, int i) {
									oldPwd = etOldPwd.getText().toString();
									newPwd = etNewPwd.getText().toString();
									newPwd2 = etNewPwd2.getText().toString();

									// getText().toString() never yields null, so the checks that
									// bite are the blank one and the length range, whose bounds
									// are both inclusive: a password of PWD_LEN_MIN characters
									// passes, one of PWD_LEN_MIN - 1 or PWD_LEN_MAX + 1 is
									// rejected.
									if (newPwd == null || newPwd.trim().equals("") || newPwd.length() < CommonAttributes.PWD_LEN_MIN || newPwd.length() > CommonAttributes.PWD_LEN_MAX) {
										Toast.makeText(DupSettingNotifyInfoActivity.this, String.format(getResources().getString(R.string.app_login_password_len_invalid), CommonAttributes.PWD_LEN_MIN, CommonAttributes.PWD_LEN_MAX), Toast.LENGTH_SHORT).show();
									    return;
									}

									// The match is checked only after the length check, so a
									// too-short pair that matches still gets the length toast.
									if (!newPwd.equals(newPwd2)) {
										Toast.makeText(DupSettingNotifyInfoActivity.this, R.string.app_change_password_error_new_pwd_unmatch, Toast.LENGTH_SHORT).show();
									    return;
									}

									// The network call runs off the main thread; a new Thread is
									// made on each OK, so the old and new passwords must already
									// be in the fields before start.
									changePwdThread = new Thread(changePwdRunnable);
									changePwdThread.start();
								}
							})
							.setNegativeButton(R.string.action_cancel, null)
							.show();
				}
			}
		}
	}

	/**
	 * Made in a field initializer of the activity, so it is bound to the main looper and can show
	 * toasts; changePwdRunnable is the only sender shown.
	 */
	Handler changePwdHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			String result = msg.getData().getString("result");
			Log.i(TAG, "result:" + result);

			try {
				// When changePwd failed it returns "", and new JSONObject("") throws
				// JSONException, so a network failure ends in the error_499 toast in the catch
				// below.
				JSONObject resultJson = new JSONObject(result);

				// error_code is cast to String before parsing, so it must be a JSON string such as
				// "200"; a numeric JSON value makes the cast throw, and the generic catch then
				// only prints the trace without a toast.
				Integer code = Integer.valueOf((String)resultJson.get("error_code"));
				Log.w(TAG, "ble change password result : " + code);

				switch (code) {
					// Only 200 counts as success; every other code, listed or not, shows the same
					// error_499 toast.
					case 200:
						Toast.makeText(DupSettingNotifyInfoActivity.this, R.string.app_change_password_success, Toast.LENGTH_SHORT).show();
						break;
					case 41004:
					    Toast.makeText(DupSettingNotifyInfoActivity.this, R.string.app_change_password_error_499, Toast.LENGTH_SHORT).show();
						break;
					case 42001:
					case 42002:
					case 42003:
					case 42004:
				    	Toast.makeText(DupSettingNotifyInfoActivity.this, R.string.app_change_password_error_499, Toast.LENGTH_SHORT).show();
						break;
					default:
						Toast.makeText(DupSettingNotifyInfoActivity.this, R.string.app_change_password_error_499, Toast.LENGTH_SHORT).show();
						break;
				}



			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(DupSettingNotifyInfoActivity.this, R.string.app_change_password_error_499, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	Runnable changePwdRunnable = new Runnable() {
		@Override
		public void run() {

			// Runs on the worker thread; the reply text, or "" on failure, is put in a Bundle
			// under "result", which is the key changePwdHandler reads.
			String ret = changePwd(oldPwd, newPwd);

			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("result", ret);
			msg.setData(data);

			changePwdHandler.sendMessage(msg);

		}
	};

	/**
	 * Blocks until the server replies, so it must only be called off the main thread. It returns
	 * the response body as text, or "" if building or sending the request throws.
	 */
	private String changePwd(String oldPwd, String newPwd) {
		String url = "http://api.bracelet-service.example:8081/member-center";
		HttpPost request = new HttpPost(url);

		JSONObject param = new JSONObject();
		try {
			param.put("action_cmd", "change_password");
			// seq_id is the current time in milliseconds as a string, so two requests sent in the
			// same millisecond carry the same value.
			param.put("seq_id", String.valueOf(System.currentTimeMillis()));
			param.put("version", SysUtils.getApiVersion());

			String passport = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "", "");

			// The request nests the account fields under "body": tid is the stored passport, vid
			// comes from SysUtils, and both passwords go through SysUtils.calcPasswordMd5 rather
			// than being sent as typed.
			JSONObject body = new JSONObject();
			body.put("tid", passport);
			body.put("vid", SysUtils.getVID());
			body.put("old_password", SysUtils.calcPasswordMd5(oldPwd));
			body.put("new_password", SysUtils.calcPasswordMd5(newPwd));
			param.put("body", body);

			// the request body carries password hashes, so only the command is logged
			Log.w(TAG, "ble change password request : " + param.optString("action_cmd"));

			StringEntity se = new StringEntity(param.toString());
			request.setEntity(se);

			HttpResponse httpResponse = new DefaultHttpClient().execute(request);
			// Any HTTP status is accepted here; the body is read as text whatever the status, and
			// only changePwdHandler interprets error_code.
			return EntityUtils.toString(httpResponse.getEntity());

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
