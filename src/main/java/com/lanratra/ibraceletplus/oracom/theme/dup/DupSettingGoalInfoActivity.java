/*
 * Shows and edits four activity goals (steps, distance, calories, sleep) kept as key/value running
 * data through the SQLite helper, and shows the bracelet's Bluetooth connection state. onCreate
 * builds the helper into a static field, then init reads each stored goal into its view and
 * attaches click listeners that open a wheel picker dialog whose OK button writes the chosen value
 * back. Distance is edited inline in an EditText: it is stored in metres, shown in km or miles
 * according to the stored distanceUnit, and converted back by updateDistance on each text change
 * and on focus loss. A broadcast receiver registered at the end of init and unregistered in
 * onDestroy keeps the connection-state label current.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanratra.ibraceletplus.oracom.R;
import com.lanratra.ibraceletplus.oracom.utils.CommonAttributes;
import com.lanratra.ibraceletplus.oracom.utils.IBraceletplusSQLiteHelper;
import com.wangjie.wheelview.WheelView;

import java.math.BigDecimal;
import java.util.Arrays;

public class DupSettingGoalInfoActivity extends Activity{

	private String PREFERENCES_NAME ="userinfo";
	/**
	 * Static helper, replaced on every onCreate; all goal reads and writes pass through its
	 * getRunningData and addRunningData with a string key, and each read passes a default value's
	 * text as its last argument.
	 */
	public static IBraceletplusSQLiteHelper iBraceletplusHelper;
	
	private TextView tvConnectState;
	/**
	 * Read by the distance TextWatcher: while true, text changes do not call updateDistance. It is
	 * set only around the initDistance call in init.
	 */
	private boolean bInit = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.activity_setting_goalinfo);
		// initDb must run before init, because every block in init reads stored values through
		// iBraceletplusHelper.
		initDb();
		init();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call at the end of init, so the receiver is live for the
		// activity's whole lifetime.
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	private void initDb() {
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, CommonAttributes.APP_DBNAME, null, CommonAttributes.APP_DBVER);
	}
	
	/**
	 * Each brace block wires one row of the screen. tvConnectState is assigned before
	 * onNotifyBleState is first called, and the receiver is registered last, so onReceive only
	 * runs once the label field is set.
	 */
	private void init() {
		getSharedPreferences(
				CommonAttributes.PREFERENCES_NOTIFYINFO_NAME, Context.MODE_PRIVATE); 
		
		LinearLayout llBack = (LinearLayout)findViewById(R.id.llBack);
		llBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		{
			LinearLayout llStep = (LinearLayout)findViewById(R.id.llStep);
			final TextView tvStep = (TextView)findViewById(R.id.tvStep);
			// The stored goal is a string and is shown as is, without a unit suffix.
			String goalStep = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "goal_step", String.valueOf(CommonAttributes.goal_step_default));
			tvStep.setText(goalStep);
			
			llStep.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Items run from 2000 (i=0) to 70000 (i=68) in steps of 1000.
					final int ITEM_COUNT = 69;
					String[] itemsType = new String[ITEM_COUNT];
					
					for(int i=0;i<ITEM_COUNT;i++) {
						int value = 2000+1000*i;
						itemsType[i]= String.valueOf(value);
					}
					
					// Re-read on every click, so the wheel opens at the last saved value, not at
					// the value read when the screen opened.
					int goalStep = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "goal_step", String.valueOf(CommonAttributes.goal_step_default)));
					
					LayoutInflater factory = LayoutInflater.from(v.getContext());  
					final View outerView = factory.inflate(R.layout.wheel_view, null);
					final WheelView wv = (WheelView)outerView.findViewById(R.id.wheel_view_wv);
					wv.setItems(Arrays.asList(itemsType));
					// Inverts the item formula: 10000 steps gives (10000-2000)/1000 = 8; integer
					// division floors values off the 1000 grid, so 10500 also gives 8.
					wv.setSeletion(((goalStep-2000)/1000));
					// The listener does nothing; the choice is read only when OK is pressed.
					wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
						
						@Override
						public void onSelected(int selectedIndex, String item) {
						}
					});
					new AlertDialog.Builder(DupSettingGoalInfoActivity.this).setView(outerView).setTitle(getResources().getString(R.string.goal_step_title))
	    			.setPositiveButton(getResources().getString(R.string.action_ok), 
	    			new DialogInterface.OnClickListener() {  
	    				public void onClick(DialogInterface dialog, int which) {
	    					// Index 8 gives 2000+8*1000 = 10000. Label and stored value are
	    					// updated together; Cancel has a null listener, so it leaves both
	    					// untouched.
	    					int steps = 2000+wv.getSeletedIndex()*1000;
	    					tvStep.setText(String.valueOf(steps));
	    					IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "goal_step", String.valueOf(steps));
	    				}  
	    			}).setNegativeButton(getResources().getString(R.string.action_cancel), null).show();
				}
			});
		}
		
		{
			bInit = true;
			initDistance();
			// Reset right away, so later edits, including the setText calls in the focus listener,
			// do reach updateDistance and save.
			bInit = false;
		}
		
		{
			LinearLayout llCalorie = (LinearLayout)findViewById(R.id.llCalorie);
			final TextView tvCalorie = (TextView)findViewById(R.id.tvCalorie);
			String goalCalorie = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "goal_calorie", String.valueOf(CommonAttributes.goal_calorie_default));
			tvCalorie.setText(goalCalorie);
			
			llCalorie.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int goalCalorie = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "goal_calorie", String.valueOf(CommonAttributes.goal_calorie_default)));
					
					final int ITEM_COUNT = 69;
					String[] itemsType = new String[ITEM_COUNT];
					
					for(int i=0;i<ITEM_COUNT;i++) {
						// Items run from 50 (i=0) to 730 (i=68) in steps of 10.
						int value = 50+10*i;
						itemsType[i]= String.valueOf(value);
					}
					
					LayoutInflater factory = LayoutInflater.from(v.getContext());  
					final View outerView = factory.inflate(R.layout.wheel_view, null);
					final WheelView wv = (WheelView)outerView.findViewById(R.id.wheel_view_wv);
					wv.setItems(Arrays.asList(itemsType));
					// A stored 300 gives (300-50)/10 = 25.
					wv.setSeletion((goalCalorie-50)/10);
					wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
						
						@Override
						public void onSelected(int selectedIndex, String item) {
						}
					});
					new AlertDialog.Builder(DupSettingGoalInfoActivity.this).setView(outerView).setTitle(getResources().getString(R.string.goal_calorie_title))
	    			.setPositiveButton(getResources().getString(R.string.action_ok), 
	    			new DialogInterface.OnClickListener() {  
	    				public void onClick(DialogInterface dialog, int which) {
	    					// Index 25 gives 50+25*10 = 300.
	    					int calorie = 50+wv.getSeletedIndex()*10;
	    					tvCalorie.setText(String.valueOf(calorie));
	    					IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "goal_calorie", String.valueOf(calorie));
	    				}  
	    			}).setNegativeButton(getResources().getString(R.string.action_cancel), null).show();
				}
			});
		}
		
		{
			LinearLayout llSleep = (LinearLayout)findViewById(R.id.llSleep);
			final TextView tvSleep = (TextView)findViewById(R.id.tvSleep);
			String goalSleep = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "goal_sleep", String.valueOf(CommonAttributes.goal_sleep_default));
			// The sleep_hour string is only a display suffix; the stored value holds just the
			// number.
			tvSleep.setText(goalSleep+getResources().getString(R.string.sleep_hour));
			
			llSleep.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final int ITEM_COUNT = 24;
					String[] itemsType = new String[ITEM_COUNT];
					
					for(int i=0;i<ITEM_COUNT;i++) {
						// Items are the hours 1 to 24.
						int value = i+1;
						itemsType[i]= String.valueOf(value);
					}
					
					int goalSleep = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "goal_sleep", String.valueOf(CommonAttributes.goal_sleep_default)));
					
					LayoutInflater factory = LayoutInflater.from(v.getContext());  
					final View outerView = factory.inflate(R.layout.wheel_view, null);
					final WheelView wv = (WheelView)outerView.findViewById(R.id.wheel_view_wv);
					wv.setItems(Arrays.asList(itemsType));
					// A stored 8 selects index 7, the item "8".
					wv.setSeletion(goalSleep-1);
					wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
						
						@Override
						public void onSelected(int selectedIndex, String item) {
						}
					});
					new AlertDialog.Builder(DupSettingGoalInfoActivity.this).setView(outerView).setTitle(getResources().getString(R.string.goal_sleep_title))
	    			.setPositiveButton(getResources().getString(R.string.action_ok), 
	    			new DialogInterface.OnClickListener() {  
	    				public void onClick(DialogInterface dialog, int which) {
	    					// Index 7 gives 8 hours.
	    					int sleep = 1+wv.getSeletedIndex();
	    					tvSleep.setText(String.valueOf(sleep)+getResources().getString(R.string.sleep_hour));
	    					IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "goal_sleep", String.valueOf(sleep));
	    				}  
	    			}).setNegativeButton(getResources().getString(R.string.action_cancel), null).show();
				}
			});
		}
		
		{
			tvConnectState = (TextView)findViewById(R.id.tvConnectState);
			// Sets the label from the last stored state before any broadcast arrives;
			// ble_disconnected is passed as the default.
			int state = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "cur_ble_state", String.valueOf(CommonAttributes.ble_disconnected)));
			onNotifyBleState(state);
		}
		
		{
			IntentFilter intentFilter = new IntentFilter(); // 创建IntentFilter对象
			// Both actions are the only ones onReceive handles.
			intentFilter.addAction("com.lanratra.ibraceletplus.oracom.BLESTATECHANGED_BROADCAST");
			intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_STACK_ERROR");

			// Registers the receiver with the new filter
			registerReceiver(receiver, intentFilter);
		}
	}

	
	/**
	 * Fills the distance field from the stored metres, then attaches the watcher and focus
	 * listener that convert user input back to metres.
	 */
	private void initDistance() {
		final EditText tvDistance = (EditText)findViewById(R.id.tvDistance);
		tvDistance.clearFocus();
		String goalDistance = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "goal_distance", String.valueOf(CommonAttributes.goal_distance_default));
		String unit;
		// 0 selects km and 1 miles; any other value leaves the field text unchanged.
		int distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "distanceUnit", String.valueOf(0)));
		switch(distanceUnit) {
		case 0:
			unit = getResources().getString(R.string.distance_unit_km);
			// The stored value is metres: 8000 becomes 8.0, rounded half up to two places and
			// printed through doubleValue, giving "8.0 km". The single space before the unit is
			// what the focus handler and updateDistance split on.
			float kmDistance = Float.valueOf(goalDistance)/1000;
			BigDecimal b = new BigDecimal(kmDistance);
			String kmDistanceString = String.valueOf(b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
			
			tvDistance.setText(String.format("%1$s %2$s", kmDistanceString, unit));
						
			break;
		case 1:
			unit = getResources().getString(R.string.distance_unit_mile);
			float mileDistance = Float.valueOf(goalDistance);
			// Metres are multiplied by KM2MILE and divided by 1000, then rounded to two places as
			// in the km case.
			mileDistance = mileDistance*CommonAttributes.KM2MILE/1000;
			BigDecimal b1 = new BigDecimal(mileDistance);
			String mileDistanceString = String.valueOf(b1.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
			tvDistance.setText(String.format("%1$s %2$s", mileDistanceString, unit));
			
			break;
		default:
			break;
		}
		
		// Added after the initial setText, so every later change, keystroke or programmatic, calls
		// updateDistance and saves.
		tvDistance.addTextChangedListener(new TextWatcher() {

		     public void onTextChanged(CharSequence s, int start, int before, int count) {
		          // user typed: start is the beginning of the sequence
		          // before is the length of the replaced text
		          // count is the length of the inserted text
		    	 	if (!bInit) {
			    	 	updateDistance();
		    	 	}
		        }

		        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		         // user is about to replace a sequence of length 'count' starting at 'start', with one of length 'after'
		        }
		        
		        public void afterTextChanged(Editable s) {
		        }
		});
			
		// Gaining focus strips the unit for editing and shows the keyboard; losing focus re-adds
		// the unit using the text returned by updateDistance.
		tvDistance.setOnFocusChangeListener(new View.OnFocusChangeListener() {

		        public void onFocusChange(View v, boolean hasFocus) {
		             if(hasFocus) {
		            	 InputMethodManager inputMethodManager=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		         	    // toggleSoftInput flips the current keyboard visibility rather than
		         	    // forcing it shown.
		         	    inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		         	    
		         	    int distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "distanceUnit", String.valueOf(0)));
		         	    switch(distanceUnit) {
		         	    case 0:
		         	    	getResources().getString(R.string.distance_unit_km);
		         	    	break;
		         	    case 1:
		         	    	getResources().getString(R.string.distance_unit_mile);
		         	    	break;
		         	    default:
		         	    	break;
		         	    }
		         	    // strip the unit so only the number is edited
		         	    String[] items = tvDistance.getText().toString().split(" ");
		         	    // This setText fires onTextChanged, so updateDistance runs and saves the
		         	    // bare number.
		         	    tvDistance.setText(items[0]);
		         	    tvDistance.setSelection(tvDistance.getText().length());
		             } else {
		            	 // updateDistance saves the value and returns "number unit"; the following
		            	 // setText fires the watcher again, which splits off the same number and
		            	 // saves it once more.
		            	 String content = updateDistance();
		           
		            	 tvDistance.setText(content);
		             }  
		        }
		});
		
	}
	
	/**
	 * Converts the first space-separated token of the field from km or miles into whole metres,
	 * stores it under goal_distance, and returns the token joined with the unit for display.
	 */
	private String updateDistance() {
		String unit="";
		EditText tvDistance = (EditText)findViewById(R.id.tvDistance); 
		// "8.0 km" gives "8.0". An empty field gives the single token "", which fails to parse, so
		// data keeps the stored goal and that value is written back unchanged.
		String[] items = tvDistance.getText().toString().split(" ");
		
		String data = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "goal_distance", String.valueOf(CommonAttributes.goal_distance_default)), displayData="0";
		int distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "distanceUnit", String.valueOf(0)));
 	    switch(distanceUnit) {
 	    case 0:
 	    	unit = getResources().getString(R.string.distance_unit_km);
 	    	// KM -> M
 	    	try{
 	    		displayData = items[0];
 	    		// indexOf(".")>0 picks float parsing only when a dot follows at least one digit;
 	    		// input like ".5" goes to Integer.valueOf, throws, and leaves data at the stored goal.
 	    		if (displayData.indexOf(".")>0) {
 	    			float kmValue = Float.valueOf(displayData);
 	    			// "8.5" gives 8.5*1000 = 8500; the int cast truncates toward zero.
 	    			data = String.valueOf((int)(kmValue*1000));
 	    		}else {
 	    			int kmValue = Integer.valueOf(displayData);
 	    			// "8" gives 8000.
 	    			data = String.valueOf(kmValue*1000);
 	    		}
 	    	} catch (Exception e) {
 	    	}
 	    	IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "goal_distance", data);
	    	break;
 	    case 1:
 	    	unit = getResources().getString(R.string.distance_unit_mile);
 	    	// MILE -> M
 	    	try{
 	    		displayData = items[0];
 	    		float mileDistance;
 	    		if (displayData.indexOf(".")>0) {
 	    			mileDistance = Float.valueOf(displayData);
 	    		}else {
 	    			mileDistance = Integer.valueOf(displayData);
 	    		}
 	    		// Dividing by KM2MILE turns miles into km; the km value is rounded to two places,
 	    		// times 1000, and truncated to int metres.
 	    		mileDistance = mileDistance/CommonAttributes.KM2MILE;
 	    		data = String.valueOf((int)(new BigDecimal(mileDistance).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()*1000));
 	    	} catch (Exception e) {
 	    	}
 	    	IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "goal_distance", data);
	    	break;
 	    default:
 	    	break;
 	    }
 	    
 	    // With an unknown unit nothing is saved, and the result is "0" plus a space and an empty
 	    // unit.
 	    return String.format("%1$s %2$s", displayData, unit);
	}
	
	/**
	 * Created with the activity instance; registered in init and unregistered in onDestroy.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver(){

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction(); // 获得发生变化的动作
	        if (action.equals("com.lanratra.ibraceletplus.oracom.BLESTATECHANGED_BROADCAST")) {
				// When the extra is missing, 0 is passed on.
				int state = intent.getIntExtra("state", 0);
				onNotifyBleState(state);
	        } else if (action.equals("com.example.bluetooth.le.ACTION_GATT_STACK_ERROR")) {
	        	// A stack error sets its own text directly instead of going through
	        	// onNotifyBleState.
	        	String stateText = getResources().getString(R.string.state_ble_stack_error);
				tvConnectState.setText(stateText);
	        }
	    }
	};

	/**
	 * Maps a connection-state code to its label text; any code not listed is shown as
	 * disconnected. It writes to tvConnectState, so it needs that field assigned first, as init
	 * and the receiver both ensure.
	 */
	public void onNotifyBleState(int state) {
		String stateText;
		Resources res = getResources();
		switch(state) {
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
			stateText = res.getString(R.string.state_disconnected);
			break;
		}
		tvConnectState.setText(stateText);
	}
}
