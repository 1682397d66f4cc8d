/*
 * Screen that manages the BLE wristband: it shows the stored connected device, lists nearby
 * devices found by scans, and lets the user connect, disconnect, make the band signal, or open an
 * update dialog. Scan results and connection-state changes arrive as broadcasts in receiver, which
 * updates two shared lists, BleDeviceNearbyItemList and BleDeviceConnectedItemList. The nearby
 * adapter and the connected panel render those lists. Scanning and band-calling are toggled
 * through scanDevices and callBand, which keep the scaning and calling flags in step with their
 * animations and with commands sent through the host activity. onCreateView must run first: it
 * sets mainActivity, opens the database helper and creates the lists and adapter. init then wires
 * the views, loads the connected device, applies the stored BLE state and registers the receiver,
 * which onDestroyView unregisters.
 */
package com.lanratra.ibraceletplus.oracom.theme.dup;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.oracom.BleFragmentActivity;
import com.lanratra.ibraceletplus.oracom.R;
import com.lanratra.ibraceletplus.oracom.utils.BleDeviceItem;
import com.lanratra.ibraceletplus.oracom.utils.BleDeviceItems;
import com.lanratra.ibraceletplus.oracom.utils.CommonAttributes;
import com.lanratra.ibraceletplus.oracom.utils.ComparatorBleDeviceItem;
import com.lanratra.ibraceletplus.oracom.utils.IBraceletplusSQLiteHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DupSettingDeviceInfoFragment extends Fragment {
    private View fragView;
    
    /**
     * Host activity cast from getActivity in onCreateView; onNotifyBleState and the connect
     * handler use it directly, so they depend on onCreateView having run.
     */
    private DupMainActivity mainActivity;
    
    ListView listView;
    private TextView tvConnectState;
    private TextView tvibraceletplus;

    private ImageView ivBleScan;
    
    private AnimationDrawable animationDrawable;
    private AnimationDrawable adCallBand;
    private Thread mThread;
    private Thread mScanningThread;
    private LinearLayout llOtaUpdateBand;

    private Handler scanHandler;

    private listDeviceViewAdapter connectedListAdapter= null;
    private listDeviceViewAdapter nearbyListAdapter= null;
    LinearLayout llConnected;

    /**
     * Holds at most one device, the one treated as connected: every code path that adds to it
     * clears it first.
     */
    private List<BleDeviceItem> BleDeviceConnectedItemList;
    /**
     * Devices seen in the current scan, shared by reference with nearbyListAdapter; cleared when a
     * scan starts and re-sorted with ComparatorBleDeviceItem after each new entry.
     */
    private List<BleDeviceItem> BleDeviceNearbyItemList;
    TextView tvConnectedName;

    TextView tvConnectedAddress;
    /**
     * Bound-device snapshot loaded once in onCreateView; getConnectedListData searches it for a
     * nickname.
     */
    private BleDeviceItems items;
    private IBraceletplusSQLiteHelper iBraceletplusHelper;
    /**
     * True while a scan runs; the scaningBand loop on the background thread polls it to decide
     * when to stop.
     */
    protected boolean scaning = false;
    /**
     * True between a start and a stop command in callBand; it makes repeated start or repeated
     * stop requests do nothing.
     */
    protected boolean calling = false;

    /**
     * Carries only the delayed abortSearchingBand, so removing all its callbacks cancels the
     * automatic scan timeout.
     */
    protected Handler scaningBandHandle  = new Handler();

    /**
     * Runs the self-reposting searchingBand animation; removing its callbacks is what ends that
     * loop.
     */
    private Handler searchingBandHandle  = new Handler();

    private  final static int MSG_SCANING = 0;
        
    /**
     * Frames for the band-call button, cycled by searchingBand.
     */
    private int[] searching_band_icon_set= {
        R.drawable.searchband,
        R.drawable.searchband01,
        R.drawable.searchband02,
        R.drawable.searchband03
    };
    /**
     * Frames for the scan button; the indices sent by scaningBand stay within this array's length.
     */
    private int[] scaning_band_icon_set= {
        R.drawable.ble_searching_1,
        R.drawable.ble_searching_2,
        R.drawable.ble_searching_3,
        R.drawable.ble_searching_4
    };
    
    /**
     * Receives frame indices from the scan thread and applies them to ivBleScan; a Handler built
     * with no arguments is bound to the looper of the thread that constructs it, so the image
     * change runs there rather than on the worker thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {   
            switch (msg.what) {
            case MSG_SCANING: {
                    int imgId = ((Integer)msg.obj).intValue();
                    ivBleScan.setImageResource(scaning_band_icon_set[imgId]);
                }
                break;
            }
        }
    };
    
    /**
     * Runs on mScanningThread, posting the current frame index every scaningBandAnimationPeriod
     * until scaning turns false. The counter i belongs to this Runnable, so a later scan resumes
     * from the last frame rather than from zero.
     */
    Runnable scaningBand = new Runnable() {
        private int i=0;
        @Override
        public void run() {
            while (scaning) {
                mHandler.obtainMessage(MSG_SCANING, Integer.valueOf(i)).sendToTarget();

                // Cycles 0, 1, 2, 3 and back to 0: with four frames, once i reaches length - 1 = 3
                // it is reset.
                if (i < scaning_band_icon_set.length - 1) {
                    i++;
                } 
                else {
                    i = 0;
                }

                try {
                    // An interrupt from scanDevices(false) ends this sleep early; the exception is
                    // printed, and the loop then sees scaning false and exits.
                    Thread.sleep(CommonAttributes.scaningBandAnimationPeriod);
                } 
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Advances the call-button frame and schedules itself again, so it keeps looping until
     * searchingBandHandle's callbacks are removed.
     */
    Runnable searchingBand = new Runnable() {
        private int i=0;
        @Override
        public void run() {
            btCallBand.setImageResource(searching_band_icon_set[i]);
            if (i < searching_band_icon_set.length-1) {
                i++;
            }
            else
                i=0;
            searchingBandHandle.postDelayed(this, CommonAttributes.searchingBandAnimationPeriod);
        } 
    };

    /**
     * Posted with a SCAN_PERIOD delay when the scan button starts a scan, so the scan stops on its
     * own after ten seconds unless the timeout is cancelled first.
     */
    Runnable abortSearchingBand = new Runnable() {
        private int i=0;
        @Override
        public void run() {
            scanDevices(false);
        } 
    };

    private ImageView btCallBand;

    private ImageView btDisconnect;

    /**
     * Counts taps on the connected panel; the update entry appears from the tenth tap on.
     */
    protected int clickTimes = 0;

    private String TAG = "DupSettingDeviceInfoFragment";

    /**
     * Scan timeout in milliseconds: 10000 ms is ten seconds.
     */
    private static final long SCAN_PERIOD = 10000;
    
    /**
     * Renders a list of BleDeviceItem rows, each with a connect button that switches the
     * connection to that row's device. It keeps the list reference it is given, so the fragment
     * edits that list and then calls notifyDataSetChanged.
     */
    class listDeviceViewAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener  {
        private static final int DEVICE_NEARBY = 0;
        private LayoutInflater layoutInflater;
        Context local_context;
        int count = 0;

        float xDown = 0;
        float yDown = 0;
        
        float xUp = 0;
        float yUp = 0;
        
        private List<BleDeviceItem> itemList;
        private int type;
        
        protected AnimationDrawable adCallBand;
                
        public listDeviceViewAdapter(Context context, List<BleDeviceItem> list) {
            this.layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            local_context = context;
            itemList = list;
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the BleDeviceItem at that position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            BleDeviceItem item = itemList.get(position);
            // Each call inflates a new row and attaches a new ViewHolder; the connect button gets
            // the same holder as its tag, so its click handler can read that row's mac.
            View view = layoutInflater.inflate(R.layout.fragment_device_listitem_text, null);
            
            final ViewHolder viewHolder = new ViewHolder();
            view.setTag(viewHolder);
            
            viewHolder.name = (TextView) view.findViewById(R.id.ItemTitle);
            viewHolder.address = (TextView) view.findViewById(R.id.ItemDate);
            viewHolder.rssi = (TextView) view.findViewById(R.id.ItemRssi);
            viewHolder.signal = (ImageView) view.findViewById(R.id.ivSignal);

            final ImageView ivConnect = (ImageView) view.findViewById(R.id.btConnect);
            ivConnect.setTag(viewHolder);
            ivConnect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Before the new address is used, the call animation is stopped, scanning is
                    // stopped and the current link is disconnected.
                    try {
                        searchingBandHandle.removeCallbacksAndMessages(null);

                        final ViewHolder holder = (ViewHolder) v.getTag();
                        
                        scanDevices(false);
                        mainActivity.disconnect();
                        
                        String connectAddress = holder.mac;

                        // Puts the currently connected device back into the nearby list so it can
                        // be picked; if the clicked row is that same device, the loop below finds
                        // it there.
                        if (BleDeviceConnectedItemList.size() == 1)
                        {
                            BleDeviceItem connectedItem = BleDeviceConnectedItemList.get(0);
                            BleDeviceNearbyItemList.add(connectedItem);
                        }
                        
                        Iterator<BleDeviceItem> iter = BleDeviceNearbyItemList.iterator();
                        BleDeviceItem connectItem = null;
                        while (iter.hasNext())
                        {
                            BleDeviceItem item = iter.next();
                            // Addresses are compared case-insensitively. The first match becomes
                            // the only connected item and is removed from the nearby list, so
                            // after this step it sits in the connected list only.
                            if (item.getBleDeviceAddress().equalsIgnoreCase(connectAddress)) {
                                connectItem = item;
                                BleDeviceConnectedItemList.clear();
                                BleDeviceConnectedItemList.add(connectItem);
                                iter.remove();
                                break;
                            }
                        }
                        
                        // If no nearby entry matches, the handler stops here, after the disconnect
                        // above has already happened.
                        if (connectItem == null) {
                            Log.w("BLE service", "connect item is null");
                            return ;
                        }
                        
                        // Persists the chosen device's name and address through the main
                        // activity's helper before reconnecting.
                        IBraceletplusSQLiteHelper.insertDeviceInfoData(DupMainActivity.iBraceletplusHelper,
                                                                                    connectItem.getBleDeviceName(),
                                                                                    connectItem.getBleDeviceAddress());
                            
                        // If a band call is running, its stop command is sent before the
                        // reconnect.
                        callBand(false);
                        
                        mainActivity.reconnectBleDevice(connectItem.getBleDeviceAddress());
                        nearbyListAdapter.notifyDataSetChanged();

                        // llConnected stays null until init has run, hence the check before the
                        // connected panel is updated.
                        if (llConnected != null) {
                            llConnected.setVisibility(View.VISIBLE);
                            tvConnectedName.setText(connectItem.getBleDeviceName());
                            tvConnectedAddress.setText(connectItem.getBleDeviceAddress());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("BLE service", "ble connect ble device: excption");
                    }

                    
                }
            });

            viewHolder.name.setText(item.getBleDeviceName());
            viewHolder.address.setText(item.getBleDeviceAddress());
            
            int rssi = item.getRssi();
            viewHolder.rssi.setText(String.valueOf(rssi));
            
            int signalImg;
            // Maps RSSI in dBm to five signal icons using strict thresholds: -49 gives icon 4 and
            // -50 falls to icon 3. -70 gives icon 2, since it is not above -65 but is above -80.
            // -95 or lower gives icon 0.
            if ( rssi > -50 ) {
                signalImg = R.drawable.icon_signal4;
            } else if ( rssi > -65) {
                signalImg = R.drawable.icon_signal3;
            } else if ( rssi > -80) {
                signalImg = R.drawable.icon_signal2;
            } else if ( rssi > -95) {
                signalImg = R.drawable.icon_signal1;
            } else {
                signalImg = R.drawable.icon_signal0;
            }
            viewHolder.signal.setImageResource(signalImg);
            
            viewHolder.mac = item.getBleDeviceAddress();               
            return view;
        }
        
        /**
         * Per-row view references plus the device address; the connect click uses mac to find the
         * device.
         */
        private class ViewHolder {
            TextView name;
            TextView address;
            TextView rssi;
            ImageView signal;
            String mac;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

        public int getType() {
            return type;
        }
        
        public void setType(int type) {
            this.type = type;
        }
    }
    
	// BroadcastReceiver for all communication between BLE and the activity
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// A state change carries the new state in the state extra, which defaults to 0 when
			// absent; onNotifyBleState renders it.
			if (action.equals("com.lanratra.ibraceletplus.oracom.BLESTATECHANGED_BROADCAST")) {
				
				int state = intent.getIntExtra("state", 0);
				onNotifyBleState(state);
				
			} else if (action.equals("com.lanratra.ibraceletplus.oracom.SCANDEVICEDATA_BROADCAST")) {
				final String device_name = intent.getStringExtra("device_name");
				final String device_address = intent.getStringExtra("device_mac_address");
				// RSSI defaults to 0 when the extra is missing.
				final int device_rssi = intent.getIntExtra("device_rssi", 0);
				
				Iterator<BleDeviceItem> iter;
				boolean bExist = false;
				
				// A known address, in either list, only gets its RSSI refreshed. This path does
				// not call notifyDataSetChanged, so the new value shows the next time the list is
				// redrawn.
				iter = BleDeviceNearbyItemList.iterator();
				while (iter.hasNext()) {
					BleDeviceItem item = iter.next();

					if (item.getBleDeviceAddress().equalsIgnoreCase(device_address)) {
						bExist = true;
						item.setRssi(device_rssi);
						
						break;
					}
				}
				
				iter = BleDeviceConnectedItemList.iterator();
				while (iter.hasNext()) {
					BleDeviceItem item = iter.next();

					if (item.getBleDeviceAddress().equalsIgnoreCase(device_address)) {
						bExist = true;
						item.setRssi(device_rssi);
						break;
					}
				}

				// Only unseen addresses are appended; the list is then re-sorted and the adapter
				// refreshed, so new devices appear in comparator order.
				if (bExist ==false) {
					BleDeviceItem item = new BleDeviceItem(device_name, device_address, "", "", device_rssi);
					BleDeviceNearbyItemList.add(item);
					
					Collections.sort(BleDeviceNearbyItemList, new ComparatorBleDeviceItem());
					nearbyListAdapter.notifyDataSetChanged();
				}
				
			} else if (action.equals("com.example.bluetooth.le.ACTION_GATT_STACK_ERROR")) {
				// This local mainActivity shadows the field. When getActivity returns null, the
				// error text is skipped.
				BleFragmentActivity mainActivity = (BleFragmentActivity) getActivity();
				if ( mainActivity != null) {
					final String stateText = mainActivity.getResources().getString(R.string.state_ble_stack_error) ;
					tvConnectState.setText(stateText);
				}
			} else if (action.equals("com.lanratra.smartband.ACTION_NOTIFY_AUTH_DEVICE")) {
				// error_code defaults to 200 when absent and is passed to onNotifyAuthDevice.
				int error_code = intent.getIntExtra("error_code", 200);
				
				onNotifyAuthDevice(error_code);
			} else if (action.equals("com.lanratra.smartband.ACTION_NOTIFY_UPDATED_BINDED_DEVICE")) {
			    
                onNotifyUpdatedBindedDevice();
            }
			
            
		}
	};

    /**
     * Empty here; being protected, it can be overridden to react to authentication results.
     */
    protected void onNotifyAuthDevice(int error_code) {
        
    }

    /**
     * Reloads the connected panel from stored data when the set of bound devices changes; the
     * nickname search still uses the items snapshot from onCreateView.
     */
    protected void onNotifyUpdatedBindedDevice() {
        Log.i(TAG, "onNotifyUpdatedBindedDevice");
        getConnectedListData();
        
    }

    public DupSettingDeviceInfoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        // Without an activity no view is returned, and neither the database nor the layout is
        // touched.
        mainActivity = (DupMainActivity) getActivity();
        if (mainActivity == null)
            return null;
        // The helper must exist before getBindedDevices below reads from it.
        initDb();

        fragView = inflater.inflate(R.layout.fragment_device_dup, container, false);

        LinearLayout llBack = (LinearLayout) fragView.findViewById(R.id.llBack);
        llBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                scanDevices(false);
                callBand(false);
                
                mainActivity.exit();
            }
        });

        llOtaUpdateBand = (LinearLayout) fragView.findViewById(R.id.llOtaUpdateBand);
        llOtaUpdateBand.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                scanDevices(false);
                callBand(false);
                
                mainActivity.setOtaSpeed(300);
                mainActivity.showDialog(CommonAttributes.fileOpenDialogId);
            }
        });

        items = IBraceletplusSQLiteHelper.getBindedDevices(this.iBraceletplusHelper);

        // Both lists are created before the adapter and init, because the adapter keeps this list
        // reference and getConnectedListData in init clears the connected one.
        BleDeviceConnectedItemList = new ArrayList<BleDeviceItem>();
        BleDeviceNearbyItemList = new ArrayList<BleDeviceItem>();
        
		ListView nearbyListView = (ListView)fragView.findViewById(R.id.nearby_device_listView);
		nearbyListAdapter = new listDeviceViewAdapter(mainActivity, BleDeviceNearbyItemList);
		nearbyListAdapter.setType(listDeviceViewAdapter.DEVICE_NEARBY);
		nearbyListView.setAdapter(nearbyListAdapter);
		nearbyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

			}

		});

        /* Set the button and other */
        init(fragView);
        /* Return the fragment view */
        return fragView;
    }
    
    private void initDb() {
        iBraceletplusHelper = new IBraceletplusSQLiteHelper(mainActivity, CommonAttributes.APP_DBNAME, null,
                CommonAttributes.APP_DBVER);
    }

    @Override
    public void onDestroyView() {
        // Undoes the registration of receiver made at the end of init.
        mainActivity.unregisterReceiver(receiver);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Stops scanning and any band call, so the worker thread, pending callbacks and the band
        // signal do not outlive the fragment.
        scanDevices(false);
        callBand(false);

        super.onDestroy();
    }


    /**
     * Starts or stops the activity's BLE scan and the scan-button animation together; it does
     * nothing when the fragment has no activity.
     */
    private void scanDevices(boolean runScaning) {
        BleFragmentActivity mainActivity = (BleFragmentActivity) getActivity();
        if ( mainActivity != null) {
            mainActivity.scanLeDevice(runScaning);

            if (runScaning)
            {
                // Starting clears earlier results, so only devices from this scan are listed.
                BleDeviceNearbyItemList.clear();
                nearbyListAdapter.notifyDataSetChanged();

                scaning = true;
                // Keeps at most one animation thread: a second start while one is running reuses
                // it.
                if ( mScanningThread ==null) {
                    mScanningThread=new Thread(scaningBand);
                    mScanningThread.start();
                }
            }
            else
            {
                // Stopping clears the flag first, then interrupts the thread to wake it from
                // sleep. It also drops the pending timeout and any queued frames, and resets the
                // icon to the first frame.
                scaning = false;
                
                if ( mScanningThread !=null) {
                    mScanningThread.interrupt();
                    mScanningThread = null;
                }
                
                scaningBandHandle.removeCallbacksAndMessages(null);
                mHandler.removeMessages(MSG_SCANING);
                ivBleScan.setImageResource(R.drawable.ble_searching_1);
            }
        }

    }

    /**
     * Sends the band-call command and runs the call animation, acting only when the calling flag
     * changes: a start while calling, or a stop while idle, does nothing.
     */
    private void callBand(boolean bCall) {
        BleFragmentActivity mainActivity = (BleFragmentActivity) getActivity();
        if ( mainActivity != null) {
            //command 0xF3, 0x01, 0x01, 0xA1
            final byte[] msg = new byte[]{(byte)0xF3, 0x01, 0x01, (byte)0xA1};
            if (calling == false) {
                if (bCall) {
                    // A start replaces the last byte, so F3 01 01 01 is sent.
                    msg[3] = 0x01;

                    calling = true;

                    // The first frame change comes after one period; searchingBand then keeps
                    // itself going.
                    searchingBandHandle.postDelayed(searchingBand, CommonAttributes.searchingBandAnimationPeriod);

                    mainActivity.sendBleReq(msg);
                }
            } else {
                if (bCall == false) {
                    calling = false;
                    // A stop sets the third and fourth bytes, so F3 01 A1 A1 is sent.
                    msg[2] = (byte)0xA1;
                    msg[3] = (byte)0xA1;
                    
                    searchingBandHandle.removeCallbacksAndMessages(null);

                    btCallBand.setImageResource(R.drawable.searchband);

                    mainActivity.sendBleReq(msg);
                }
            }
            
        }

    }
    
    /**
     * Wires the views and their listeners, then loads the connected device, applies the stored BLE
     * state and registers for broadcasts; it needs the lists and nearbyListAdapter to exist
     * already.
     */
    private void init(View v) {
        scanHandler = new Handler();

        tvConnectState = (TextView) v.findViewById(R.id.tvConnectState);
        tvibraceletplus = (TextView) v.findViewById(R.id.tvibraceletplus);
        
        ivBleScan = (ImageView) v.findViewById(R.id.ivBleScan);
        ivBleScan.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                // The button toggles. Starting clears the list and schedules the ten-second
                // timeout, and stopping cancels it; either way, scanDevices then applies the new
                // scaning value.
                if (scaning == false)
                {
                    BleDeviceNearbyItemList.clear();
                    nearbyListAdapter.notifyDataSetChanged();
                    scaning = true;

                    scaningBandHandle.postDelayed(abortSearchingBand, SCAN_PERIOD);
                } else {
                    scaning = false;

                    scaningBandHandle.removeCallbacksAndMessages(null);
                    ivBleScan.setImageResource(R.drawable.ble_searching_1);
                }
                
                scanDevices(scaning);
            }
        });
        
		llConnected = (LinearLayout) v.findViewById(R.id.llConnected);
		llConnected.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0)
            {
                // clickTimes counts the taps before this one, so the tenth tap (clickTimes 9) is
                // the first to show the update entry, and later taps keep it visible.
                if (clickTimes >= 9)
                {
                    llOtaUpdateBand.setVisibility(View.VISIBLE);
                }
                
                ++clickTimes;
            }
		});

        tvConnectedName = (TextView) v.findViewById(R.id.tvConnectedName);
        tvConnectedAddress = (TextView) v.findViewById(R.id.tvConnectedMac);
        btCallBand = (ImageView) v.findViewById(R.id.btCallBand);
        btDisconnect = (ImageView) v.findViewById(R.id.btDisconnect);
        
        BleFragmentActivity mainActivity = (BleFragmentActivity) getActivity();
        if ( mainActivity != null) {
            btCallBand.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Passes the opposite of the current calling flag, so each tap flips between
                    // starting and stopping the call.
                    callBand(!calling);
                }
            });

            btDisconnect.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Stops the call animation loop first; callBand(false) below also resets the
                    // icon, and sends the stop command if a call was active.
                    searchingBandHandle.removeCallbacksAndMessages(null);

                    BleFragmentActivity mainActivity = (BleFragmentActivity) getActivity();
                    if (mainActivity != null) {
                        mainActivity.disconnect();
                        
                        BleDeviceConnectedItemList.clear();
						IBraceletplusSQLiteHelper.deleteDeviceInfoData(
										BleFragmentActivity.iBraceletplusHelper,
										"");
						
						llConnected.setVisibility(View.INVISIBLE);
						mainActivity.setDeviceInfo("", "");

                        callBand(false);
                    }
                }
            });
            
	        getConnectedListData();
	        
	        // The stored state is a string parsed as an int, with ble_disconnected as the default
	        // when none is stored; a non-numeric stored value throws NumberFormatException here.
	        final int state = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
	                BleFragmentActivity.iBraceletplusHelper, "cur_ble_state", String
	                .valueOf(CommonAttributes.ble_disconnected)));
	        onNotifyBleState(state);
	        
	        // Subscribes to scan results, state changes, stack errors, authentication results and
	        // bound-device updates, all handled in receiver.
	        IntentFilter intentFilter = new IntentFilter();
	        intentFilter.addAction("com.lanratra.ibraceletplus.oracom.BLESTATECHANGED_BROADCAST");
	        intentFilter.addAction("com.lanratra.ibraceletplus.oracom.SCANDEVICEDATA_BROADCAST");
	        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_STACK_ERROR");
	        intentFilter.addAction("com.lanratra.smartband.ACTION_NOTIFY_AUTH_DEVICE");
            intentFilter.addAction("com.lanratra.smartband.ACTION_NOTIFY_UPDATED_BINDED_DEVICE");
	        
	        mainActivity.registerReceiver(receiver, intentFilter);
        }
    }
    
	/**
	 * Sets the status text and the call-button availability for a BLE state; it reads the
	 * mainActivity field, so onCreateView must have run. The disconnected and connecting states
	 * stop any band call and disable the button, and the connected states enable it.
	 */
	public void onNotifyBleState(int state) {
	    String stateText;
	    Resources res  = mainActivity.getResources();
	    stateText = res.getString(R.string.state_disconnected);
	    
        switch (state)
        {
			case CommonAttributes.ble_disconnected:
	            callBand(false);
	            searchingBandHandle.removeCallbacksAndMessages(null);
			    stateText = res.getString(R.string.state_disconnected);
			    btCallBand.setImageResource(R.drawable.searchband_disable);
			    btCallBand.setClickable(false);
			    break;

			case CommonAttributes.ble_connecting:
	            callBand(false);
			    stateText = res.getString(R.string.state_connecting);
			    btCallBand.setImageResource(R.drawable.searchband_disable);
                btCallBand.setClickable(false);
			    break;

			case CommonAttributes.ble_connected:
	            stateText = res.getString(R.string.state_connected);
                btCallBand.setImageResource(R.drawable.searchband);
                btCallBand.setClickable(true);
                
                // Only the plain connected state starts device authentication on the activity.
                mainActivity.startAuthDeviceThread();
			    break;

			case CommonAttributes.ble_connected_completed:
	            stateText = res.getString(R.string.state_connected_completed);
                btCallBand.setImageResource(R.drawable.searchband);
                btCallBand.setClickable(true);
			    break;

			case CommonAttributes.ble_connected_failed:
	            callBand(false);
			    stateText = res.getString(R.string.state_connected_failed);
                btCallBand.setImageResource(R.drawable.searchband);
                btCallBand.setClickable(true);
			    break;
			    
			case CommonAttributes.ble_send_data_failed:
			    stateText = res.getString(R.string.state_send_data_failed);
                btCallBand.setImageResource(R.drawable.searchband);
                btCallBand.setClickable(true);
			    break;
            // Unknown states show the disconnected text and also hide the connected panel, which
            // the named disconnected case does not do.
            default:
                stateText = res.getString(R.string.state_disconnected);
                llConnected.setVisibility(View.INVISIBLE);

                break;

        }
        
        tvConnectState.setText(stateText);
	}



    /**
     * Rebuilds the connected list from the stored device info and shows or hides the connected
     * panel; it returns true only when a stored address exists.
     */
    public boolean getConnectedListData() {
        Log.i(TAG, "getConnectedListData");
        
        BleDeviceConnectedItemList.clear();

        BleDeviceItem infoItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(DupMainActivity.iBraceletplusHelper);
        // A null address means no device is stored: the panel is hidden and the list stays empty.
        if (infoItem.getBleDeviceAddress() == null) {
            if (llConnected != null) {
                llConnected.setVisibility(View.INVISIBLE);
            }
            return false;
        }
        
        String deviceName = infoItem.getBleDeviceName();
        final String deviceAddress = infoItem.getBleDeviceAddress();

        String nickname = "";
        // Searches the bound devices for a nickname, comparing addresses case-insensitively; the
        // first match is used.
        HashMap <Integer, BleDeviceItem> hmapItems = items.getAllItems();
        Iterator<Map.Entry<Integer, BleDeviceItem>> iterBinded = hmapItems.entrySet().iterator();
        while (iterBinded.hasNext()) {
            Map.Entry<Integer, BleDeviceItem> entry = iterBinded.next();
            BleDeviceItem val = entry.getValue();
            if (val.getBleDeviceAddress().equalsIgnoreCase(deviceAddress)) {
                nickname = val.getNickname();
                break;
            }
        }
        
        // A non-empty nickname replaces the name both on screen and in the list item; an empty one
        // keeps the stored name.
        if (nickname.length() > 0) {
            deviceName = nickname;
            infoItem.setBleDeviceName(deviceName);
        }
        
        BleDeviceConnectedItemList.add(infoItem);

        if (llConnected != null) {
            llConnected.setVisibility(View.VISIBLE);
            tvConnectedName.setText(deviceName);
            tvConnectedAddress.setText(deviceAddress);
        }
        return true;
    }
}
