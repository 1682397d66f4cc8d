/*
 * Shows the devices bound to the account, read from the local SQLite helper, under a label for the
 * current BLE connection state, and lets the user rename or unbind each device through an HTTP
 * service. onCreateView builds the list and adapter, then init reads the stored state, loads the
 * devices and registers a broadcast receiver that refreshes the label or reloads the list;
 * onDestroy unregisters it. Tapping a row opens a nickname dialog, and tapping a row's icon asks
 * to unbind. Either confirmation stores its target in the shared mac and alias fields, then starts
 * a worker thread. The thread posts JSON to the server and passes the reply to a Handler, which
 * edits the list on success or shows a toast.
 */
package com.lanratra.ibraceletplus.oracom.theme.dup;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanratra.ibraceletplus.oracom.BleFragmentActivity;
import com.lanratra.ibraceletplus.oracom.R;
import com.lanratra.ibraceletplus.oracom.utils.BleDeviceItem;
import com.lanratra.ibraceletplus.oracom.utils.BleDeviceItems;
import com.lanratra.ibraceletplus.oracom.utils.CommonAttributes;
import com.lanratra.ibraceletplus.oracom.utils.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.oracom.utils.SysUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DupManageBindedDeviceInfoFragment extends Fragment {
	/**
	 * Tag used for every log line written here.
	 */
	private String TAG = "DupManageBindedDeviceInfoFragment";
	private View fragView;
	private DupMainActivity mainActivity;

	/**
	 * Backing list shared by reference with the adapter; reloadBindedDevices, getConnectedListData
	 * and both handlers change it in place.
	 */
	private List<BleDeviceItem> BindedDeviceItemList;
	private ListView bindedDeviceListView;
	private listDeviceViewAdapter bindedDeviceListAdapter = null;
	private IBraceletplusSQLiteHelper iBraceletplusHelper;
	private TextView tvConnectState;

	/**
	 * Hand the target of a pending request from the dialog callback to the worker runnable; each
	 * confirmation overwrites them, so a runnable reads whatever was set last.
	 */
	private String mac, alias;
	/**
	 * Only the most recently started thread of each kind is referenced; nothing reads these after
	 * start.
	 */
	private Thread deviceUnbindThread, deviceAlaisThread;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragView = inflater.inflate(R.layout.fragment_binded_device, container, false);
		mainActivity = (DupMainActivity) getActivity();
		// With no attached activity the method returns before the database helper, listeners or
		// receiver are set up.
		if (mainActivity == null) {
			return null;
		}

		initDb();

		LinearLayout llBack = (LinearLayout) fragView.findViewById(R.id.llBack);
		llBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back area leaves the screen through the activity's exit method.
				mainActivity.exit();
			}
		});

		BindedDeviceItemList = new ArrayList<BleDeviceItem>();
		bindedDeviceListView = (ListView) fragView.findViewById(R.id.binded_device_listView);
		bindedDeviceListAdapter = new listDeviceViewAdapter(mainActivity,
				BindedDeviceItemList);
		// The type is only stored and returned by getType; getView does not read it.
		bindedDeviceListAdapter.setType(listDeviceViewAdapter.DEVICE_NEARBY);
		bindedDeviceListView.setAdapter(bindedDeviceListAdapter);

		// A row click asks for a new nickname for the device at that position.
		bindedDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
            @Override  
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {  

            	LayoutInflater inflater =(LayoutInflater)mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
            	View outerView = inflater.inflate(R.layout.popup_window_change_alais, null); 
        		final EditText etAlais = (EditText) outerView.findViewById(R.id.etAlais);  
                new AlertDialog.Builder(mainActivity) 
	      	        .setView(outerView)  
	      	        .setTitle(R.string.setting_manage_banded_device_nickname)  
	      	        .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String newAlais = etAlais.getText().toString();
							// The position was captured at click time but the list is read when OK
							// is pressed, so a reload in between makes it index the reloaded
							// contents.
							BleDeviceItem item = BindedDeviceItemList.get(position);
							setMac(item.getBleDeviceAddress());
							setAlias(newAlais);
		    				// The HTTP call runs on its own thread; the result comes back through
		    				// deviceAlaisHandler.
		    				deviceAlaisThread = new Thread(deviceAlaisRunnable);
		    				deviceAlaisThread.start(); 
						}
					})  
					.setNegativeButton(R.string.action_cancel, null)
					.show();  
            }
        });
		
		// Runs after the adapter is attached because reloadBindedDevices calls
		// notifyDataSetChanged on it.
		init(fragView);

		mainActivity.startGetDeviceInfoThread();

		return fragView;
	}

	/**
	 * Opens the app database with the shared name and version from CommonAttributes.
	 */
	private void initDb() {
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(mainActivity,
				CommonAttributes.APP_DBNAME, null, CommonAttributes.APP_DBVER);
	}

	@Override
	public void onDestroy() {
		// Pairs with the registerReceiver call in init.
		mainActivity.unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void init(View v) {
		tvConnectState = (TextView) v.findViewById(R.id.tvConnectState);
		// The state is stored as text; the fallback is ble_disconnected as a string, and
		// Integer.valueOf turns either back into an int, throwing NumberFormatException on
		// non-numeric text.
		int state = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "cur_ble_state",
				String.valueOf(CommonAttributes.ble_disconnected)));
		onNotifyBleState(state);

		// reload my binded devices and browse
		reloadBindedDevices();

		// register as a broadcast receiver
		IntentFilter intentFilter = new IntentFilter();
		// BLE state changes, GATT stack errors and bound-device updates are handled by receiver
		// below.
		intentFilter.addAction("com.lanratra.ibraceletplus.oracom.BLESTATECHANGED_BROADCAST");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_STACK_ERROR");
		intentFilter.addAction("com.lanratra.smartband.ACTION_NOTIFY_UPDATED_BINDED_DEVICE");
		mainActivity.registerReceiver(receiver, intentFilter);
	}

	/**
	 * Rebuilds the list from the database: clears it, then copies every value of the returned map,
	 * so rows follow HashMap iteration order rather than key order.
	 */
	private void reloadBindedDevices() {
		BindedDeviceItemList.clear();
		BleDeviceItems items = IBraceletplusSQLiteHelper
				.getBindedDevices(iBraceletplusHelper);
		HashMap<Integer, BleDeviceItem> hmapItems = items.getAllItems();
		Iterator<Map.Entry<Integer, BleDeviceItem>> iter = hmapItems.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<Integer, BleDeviceItem> entry = iter
					.next();
			BleDeviceItem val = entry.getValue();
			BindedDeviceItemList.add(val);
		}
		bindedDeviceListAdapter.notifyDataSetChanged();
	}

	/**
	 * Maps a connection-state constant to its label; an unknown value keeps the disconnected text
	 * set before the switch.
	 */
	public void onNotifyBleState(int state) {
		// Local variable shadows the field and is used only to reach resources.
		BleFragmentActivity mainActivity = (BleFragmentActivity) getActivity();
		if (mainActivity == null) {
			return;
		}

		Resources res = mainActivity.getResources();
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
		default:
			break;
		}
		tvConnectState.setText(stateText);
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.lanratra.ibraceletplus.oracom.BLESTATECHANGED_BROADCAST")) {
				// A broadcast without a state extra defaults to 0 and goes through the same
				// switch.
				int state = intent.getIntExtra("state", 0);
				onNotifyBleState(state);
			} else if (action.equals("com.example.bluetooth.le.ACTION_GATT_STACK_ERROR")) {
				// A stack error replaces the label text directly, bypassing onNotifyBleState.
				BleFragmentActivity mainActivity = (BleFragmentActivity) getActivity();
				if (mainActivity == null) {
					return;
				}
				String stateText = mainActivity.getResources().getString(
						R.string.state_ble_stack_error);
				tvConnectState.setText(stateText);
			} else if (action.equals("com.lanratra.smartband.ACTION_NOTIFY_UPDATED_BINDED_DEVICE")) {
				// Rereads the bound devices from the database.
				onNotifyUpdatedBindedDevice();
			}
		}
	};

	protected void onNotifyUpdatedBindedDevice() {
		// reload my binded devices and browse
		reloadBindedDevices();
	}

	/**
	 * Adapter for the list of binded devices.
	 */
	class listDeviceViewAdapter extends BaseAdapter implements
			AdapterView.OnItemSelectedListener {
		/**
		 * Same list object as BindedDeviceItemList, so changes there show after
		 * notifyDataSetChanged.
		 */
		private List<BleDeviceItem> itemList;
		private LayoutInflater layoutInflater;
		private int type;
		private static final int DEVICE_NEARBY = 0;

		public listDeviceViewAdapter(Context context,
				List<BleDeviceItem> list) {
			this.layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			local_context = context;
			itemList = list;
		}

		Context local_context;

		protected AnimationDrawable adCallBand;
		int count = 0;
		float xDown = 0, yDown = 0, xUp = 0, yUp = 0;

		/**
		 * Besides the row's views, the holder keeps the device address so the icon's click
		 * listener knows which device it belongs to.
		 */
		private class ViewHolder {
			TextView name;
			TextView address;
			TextView rssi;
			ImageView signal;
			String mac;
		}

		@Override
		public int getCount() {
			return itemList.size();
		}

		@Override
		public Object getItem(int pos) {
			// Returns the position itself boxed as an Integer, not the device item.
			return pos;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View v, ViewGroup p) {
			BleDeviceItem item = itemList.get(pos);
			// A new row view is inflated on every call; the recycled view passed in is ignored.
			v = layoutInflater.inflate(R.layout.fragment_device_listitem_text,
					null);
			ViewHolder viewHolder = new ViewHolder();
			v.setTag(viewHolder);
			viewHolder.name = (TextView) v.findViewById(R.id.ItemTitle);
			viewHolder.address = (TextView) v.findViewById(R.id.ItemDate);
			viewHolder.rssi = (TextView) v.findViewById(R.id.ItemRssi);
			viewHolder.signal = (ImageView) v.findViewById(R.id.ivSignal);
			// Signal strength is hidden on this screen, although the text and icon are still
			// filled in below.
			viewHolder.rssi.setVisibility(View.GONE);
			viewHolder.signal.setVisibility(View.GONE);

			ImageView ivConnect = (ImageView) v.findViewById(R.id.btConnect);
			ivConnect.setImageResource(R.drawable.band_disconnected);
			// The holder is tagged on the icon so the listener can read holder.mac, which is
			// assigned at the end of this method before any click can happen.
			ivConnect.setTag(viewHolder);
			ivConnect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						ViewHolder holder = (ViewHolder) v.getTag();
						final String mac = holder.mac;
						
						new AlertDialog.Builder(mainActivity)  
		      	          .setTitle(R.string.setting_manage_banded_device_unbind_confirm)  
		      	           .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
		      					@Override
		      					public void onClick(DialogInterface dialog, int which) {
		    						// Stores the address for unbindRunnable to read on the worker
		    						// thread.
		    						setMac(mac);
		    						deviceUnbindThread = new Thread(unbindRunnable);
		    						deviceUnbindThread.start(); 
		      					}
		      			   })  
		      			   .setNegativeButton(R.string.action_cancel, null)
		      			   .show();  
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			viewHolder.name.setText(item.getNickname());
			viewHolder.address.setText(item.getBleDeviceAddress());
			int rssi = item.getRssi();
			viewHolder.rssi.setText(String.valueOf(rssi));
			// Buckets RSSI in dBm by strict greater-than checks: -70 fails -50 and -65 but passes
			// -80, giving icon_signal2; exactly -50 gives icon_signal3; -95 or lower gives
			// icon_signal0.
			int signalImg = R.drawable.icon_signal4;
			if (rssi > -50) {
				signalImg = R.drawable.icon_signal4;
			} else if (rssi > -65) {
				signalImg = R.drawable.icon_signal3;
			} else if (rssi > -80) {
				signalImg = R.drawable.icon_signal2;
			} else if (rssi > -95) {
				signalImg = R.drawable.icon_signal1;
			} else {
				signalImg = R.drawable.icon_signal0;
			}
			viewHolder.signal.setImageResource(signalImg);

			viewHolder.mac = item.getBleDeviceAddress();
			return v;
		}

		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}
	}

	/**
	 * Created in a field initializer, so it is bound to the looper of the thread that constructs
	 * the fragment and handleMessage runs there, not on the worker thread.
	 */
	Handler unbindHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Bundle b = msg.getData();
			// An empty result, as returned by unbind on any failure, makes the JSONObject
			// constructor throw and shows the error toast.
			String result = b.getString("result");
			final String mac = b.getString("mac");

			Log.i(TAG, "result:" + result);
			try {
				JSONObject json = new JSONObject(result);
				// error_code is cast to String; a numeric JSON value throws ClassCastException,
				// which the generic catch only logs without a toast.
				int errorCode = Integer.valueOf((String) json.get("error_code"));

				Log.w(TAG, "ble device unbind result : " + errorCode);

				switch (errorCode) {
				case 200: // success
					// On 200 the first entry whose address matches case-insensitively is removed
					// and the list refreshed; the database is not touched here.
					for (Iterator<BleDeviceItem> iter = BindedDeviceItemList.iterator(); iter.hasNext();) {
						BleDeviceItem item = iter.next();
						if (item.getBleDeviceAddress().equalsIgnoreCase(mac)) {
							iter.remove();
							bindedDeviceListAdapter.notifyDataSetChanged();
							break;
						}
					}
					break;
				default:
					Toast.makeText(mainActivity, R.string.app_auth_error_499,
							Toast.LENGTH_LONG).show();
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(mainActivity, R.string.app_auth_error_499,
						Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return true;
		}
	});

	Runnable unbindRunnable = new Runnable() {
		public void run() {
			// The address is read once and sent along in the message, since the field may change
			// before the handler runs.
			final String mac = getMac();
			String result = unbind(mac);

			Message msg = new Message();
			Bundle b = new Bundle();
			b.putString("result", result);
			b.putString("mac", mac);
			msg.setData(b);
			// Hands the reply to unbindHandler so list changes happen on its looper thread.
			unbindHandler.sendMessage(msg);
		}
	};

	/**
	 * Blocking HTTP POST of a gear_unbind command; returns the response body, or an empty string
	 * when any exception is raised.
	 */
	private String unbind(String mac) {
		String url = "http://api.vendor.example:8081/ronaldo-gearcenter";
		HttpPost request = new HttpPost(url);
		JSONObject param = new JSONObject();
		try {
			param.put("action_cmd",	"gear_unbind");
			// The current time in milliseconds, as a string, serves as the request sequence id.
			param.put("seq_id", String.valueOf(System.currentTimeMillis()));
			param.put("version", SysUtils.getApiVersion());

			String passport = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "", "");
			JSONObject bodyInfo = new JSONObject();
			bodyInfo.put("tid", passport);
			bodyInfo.put("mac_id", mac);
			bodyInfo.put("vid", SysUtils.getVID());
			
			param.put("body", bodyInfo);

			Log.w(TAG, "ble device unbind request : " + mac);
			StringEntity se = new StringEntity(param.toString());
			request.setEntity(se);
			// A new DefaultHttpClient is created for each request.
			HttpResponse httpResponse = new DefaultHttpClient().execute(request);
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

	/**
	 * Same pattern as unbindHandler, but on success renames the entry and asks the activity to
	 * refresh device info.
	 */
	Handler deviceAlaisHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Bundle b = msg.getData();
			String result = b.getString("result");
			final String mac = b.getString("mac");
			String alias = b.getString("alias");
			try {
				// The alias arrives URL-encoded from deviceAlaisRunnable and is decoded back for
				// display; on failure the encoded text is kept.
				alias = URLDecoder.decode(alias, "utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			Log.i(TAG, "result:" + result);
			try {
				JSONObject json = new JSONObject(result);
				int errorCode = Integer.valueOf((String) json.get("error_code"));

				Log.w(TAG, "ble device alias result : " + errorCode);

				switch (errorCode) {
				case 200: // success
					for (Iterator<BleDeviceItem> iter = BindedDeviceItemList.iterator(); iter.hasNext();) {
						BleDeviceItem item = iter.next();
						if (item.getBleDeviceAddress().equalsIgnoreCase(mac)) {
							// Only the in-memory item is renamed; startGetDeviceInfoThread is then
							// called to refresh from the activity side.
							item.setNickname(alias);
							bindedDeviceListAdapter.notifyDataSetChanged();
							break;
						}
					}
					// Runs once per success, whether or not a matching entry was found.
					mainActivity.startGetDeviceInfoThread();
					break;
				default:
					Toast.makeText(mainActivity, R.string.app_auth_error_499,
							Toast.LENGTH_LONG).show();
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(mainActivity, R.string.app_auth_error_499,
						Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return true;
		}
	});

	Runnable deviceAlaisRunnable = new Runnable() {
		public void run() {
			// Both values are read before the request so the message reports the target actually
			// sent.
			String nickname = getAlias();
			final String mac = getMac();
			String result = deviceAlias(mac, nickname);

			Message msg = new Message();
			Bundle b = new Bundle();
			b.putString("result", result);
			b.putString("mac", mac);
			try {
				// The alias is URL-encoded into the bundle and decoded again in
				// deviceAlaisHandler.
				b.putString("alias", URLEncoder.encode(nickname, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			msg.setData(b);
			deviceAlaisHandler.sendMessage(msg);
		}
	};

	/**
	 * Blocking HTTP POST of a device_alias command; returns the response body, or an empty string
	 * on any exception.
	 */
	private String deviceAlias(String mac, String nickname) {
		String url = "http://api.vendor.example:8081/ronaldo-member";
		HttpPost request = new HttpPost(url);
		JSONObject param = new JSONObject();
		try {
			param.put("action_cmd",	"device_alias");
			param.put("seq_id", String.valueOf(System.currentTimeMillis()));
			param.put("version", SysUtils.getApiVersion());

			String passport = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "", "");
			JSONObject bodyInfo = new JSONObject();
			bodyInfo.put("tid", passport);
			bodyInfo.put("mac_id", mac);
			bodyInfo.put("vid", SysUtils.getVID());
			// The nickname goes into the JSON URL-encoded as UTF-8, so "My Band" is sent as
			// "My+Band".
			bodyInfo.put("alias", URLEncoder.encode(nickname, "utf-8"));
			param.put("body", bodyInfo);

			Log.w(TAG, "ble device alias request : " + mac);
			StringEntity se = new StringEntity(param.toString());
			request.setEntity(se);
			HttpResponse httpResponse = new DefaultHttpClient().execute(request);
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

	protected String getMac() {
		return mac;
	}

	protected void setMac(String mac) {
		this.mac = mac;
	}

	protected String getAlias() {
		return alias;
	}

	protected void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * Replaces the list with the single stored device, read through DupMainActivity's static
	 * helper, and returns true only if it has an address; it does not notify the adapter.
	 */
	public boolean getConnectedListData() {
		boolean result = false;
		BindedDeviceItemList.clear();
		
		// restore previous ble device information on running
		BleDeviceItem infoItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(DupMainActivity.iBraceletplusHelper);
		if (infoItem.getBleDeviceAddress() != null) {
			BindedDeviceItemList.add(infoItem);
			result = true;
		}

		return result;
	}
}
