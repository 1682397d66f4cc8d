/*
 * Shows and edits the user's profile: avatar, nickname, gender, birthday, height, weight, stride
 * and distance unit. It also offers password change, login or logout and links to other screens.
 * Each edit is written straight into the running-data store through IBraceletplusSQLiteHelper and
 * sets infoChanged, and in US units the shown height, weight and stride are converted from the
 * stored metric figures. Server calls (profile update, avatar upload, password change) each run on
 * a new Thread, and the response body goes in a Message to a Handler that parses error_code on the
 * thread that built the fragment. A BroadcastReceiver registered at the end of init and
 * unregistered in onDestroyView follows Bluetooth state and logout broadcasts. bInit must be true
 * around initHeight, initWeight and initStride so that their own setText calls do not trigger
 * store writes.
 */
package com.lanratra.ibraceletplus.oracom.theme.dup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanratra.ibraceletplus.oracom.LoginActivity;
import com.lanratra.ibraceletplus.oracom.R;
import com.lanratra.ibraceletplus.oracom.utils.CommonAttributes;
import com.lanratra.ibraceletplus.oracom.utils.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.oracom.utils.SysUtils;
import com.wangjie.wheelview.WheelView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import net.simonvt.numberpicker.NumberPicker;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DupSettingUserInfoFragment extends Fragment {
	/**
	 * Log tag for every Log call in this fragment, including the logged request JSON and result
	 * strings.
	 */
	private static final String TAG = "DupSettingUserInfoFragment";

	/**
	 * Host activity, taken in onCreateView. Later code uses it for resources, dialogs, the shared
	 * helper, receiver registration and logout.
	 */
	private DupMainActivity mainActivity;
	private View fragView;
	/**
	 * These three request codes let onActivityResult tell the album pick, the camera capture and
	 * the crop result apart; they must stay distinct.
	 */
	private static final int REQUEST_CODE_PICK_IMAGE = 0;
	private static final int REQUEST_CODE_CAPTURE_CAMEIA = 1;
	private static final int REQUEST_CODE_CAPTURE_CROP = 2;
	/**
	 * Inflater and container kept from onCreateView so the birthday click handler can inflate its
	 * wheel layout against the same parent later.
	 */
	private LayoutInflater mInflater;  
    private ViewGroup mContainer;  
	private CircleImageView civUserIcon;
	private TextView tvUserName;
	private TextView tvLogin;
	private EditText etNickName;
	private ImageView ivMale;
	private ImageView ivFemale;
	private LinearLayout llLogin;
	private LinearLayout llDownloadPersonalInfo;
	private LinearLayout llBindedDevices;
	private LinearLayout llChangePwd;
	private LinearLayout llBirthday;
	private TextView tvBirthday;
	private LinearLayout llUnit;
	private TextView tvUnit;
	private LinearLayout llHeight;
	private EditText tvHeight;
	private LinearLayout llWeight;
	private EditText tvWeight;
	private LinearLayout llStepStride;
	private EditText tvStepStride;
	private TextView tvConnectState;

	/**
	 * Shown user name; resetUI replaces it with the demo-user string when no passport is stored.
	 */
	private String username;
	/**
	 * Password fields are filled by the change-password dialog before changePwdThread starts, and
	 * changePwdRunnable reads oldPwd and newPwd from here.
	 */
	private String oldPwd;
	private String newPwd;
	private String newPwd2;
	/**
	 * Path of the saved cropped avatar; setPicToView sets it before starting the upload thread,
	 * and updateUserAvatarRunnable reads it on that thread.
	 */
	private String curAvatarFilename;
	private Thread changePwdThread;

	/**
	 * Each click that starts a request creates a new thread here; the field only keeps the
	 * reference to the latest one.
	 */
	protected Thread  updateUserInfoThread;
	protected Thread updateUserAvatarThread;
	protected Thread logoutThread;

	/**
	 * Static copy of the activity's helper, set by initDb before init runs; every running-data
	 * read and write in this class goes through it.
	 */
	public static IBraceletplusSQLiteHelper iBraceletplusHelper;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with attachToRoot false, because the fragment manager adds the returned view to
		// the container itself.
		fragView = inflater.inflate(R.layout.activity_setting_userinfo, container,
				false);
		
		// The cast assumes the host is DupMainActivity; when the fragment is not attached
		// getActivity gives null and no view is returned.
		mainActivity = (DupMainActivity) getActivity();
        if(mainActivity == null)
            return null;
        
        // initDb has to run before init, because init reads the store through iBraceletplusHelper
        // straight away.
        initDb();
		init(fragView);
		
		// Saved after init, which is fine because only the later birthday click reads them.
		this.mInflater = inflater;  
		this.mContainer = container;  
		return fragView;
	}

	@Override
	public void onDestroyView() {
		// Pairs with registerReceiver at the end of init, so the receiver stops updating views
		// that are being torn down.
		mainActivity.unregisterReceiver(receiver);
		super.onDestroyView();
	}

	private void initDb() {
		// Copies the helper reference from the activity into the static field used by all store
		// calls here.
		iBraceletplusHelper = mainActivity.iBraceletplusHelper;
	}

	private void backToLogin() {
		// SINGLE_TOP together with CLEAR_TOP reuses a LoginActivity already in the task and drops
		// the activities above it, instead of stacking a new one.
		Intent intent = new Intent(mainActivity, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		// The main activity is finished as well, so Back from the login screen does not return
		// here.
		mainActivity.finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An album pick carries the picked image's Uri in data; it goes straight on to cropping. A
		// null data (for example a cancelled pick) does nothing.
		if (requestCode == REQUEST_CODE_PICK_IMAGE) {
			if (data != null) {
				Uri uri = data.getData();
				startPhotoZoom(uri);

			}
		} else if (requestCode == REQUEST_CODE_CAPTURE_CAMEIA && resultCode == Activity.RESULT_OK) {
			// The camera wrote its photo to the EXTRA_OUTPUT file set in getImageFromCamera, so
			// this builds the same path to crop it. An empty directory path skips the crop.
			String imgPath = SysUtils.createSDCardDir("/oracom/imgs");
			if(imgPath.length() != 0) {
				File temp = new File(imgPath + "/headimg_temp.jpg");
				startPhotoZoom(Uri.fromFile(temp));
			}
		} else if (requestCode == REQUEST_CODE_CAPTURE_CROP) {
			// The crop result holds the bitmap in its extras because startPhotoZoom asked for
			// return-data.
			if (data != null) {
				setPicToView(data);
			}
		}
	}

	public void startPhotoZoom(Uri uri) {
		// Sends the image to a crop activity for a square (1:1) result of 160 by 160 pixels,
		// scaled up if smaller. With return-data true the bitmap comes back in the result Intent,
		// not as a file.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 160);
		intent.putExtra("outputY", 160);
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		// The result arrives in onActivityResult under REQUEST_CODE_CAPTURE_CROP and is handled by
		// setPicToView.
		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQUEST_CODE_CAPTURE_CROP);
	}

	private void setPicToView(Intent picdata) {
		// Without extras nothing is saved, uploaded or shown.
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			// "data" is the extras key where the crop activity puts the returned bitmap.
			Bitmap photo = extras.getParcelable("data");
			String imgPath = SysUtils.createSDCardDir("/oracom/imgs");
			if(imgPath.length() != 0) {
				// The cropped avatar replaces headimg.jpg in the image directory; resetUI reloads
				// from this same file and resetLocalUserInfo deletes it.
				curAvatarFilename = imgPath + "/" + "headimg.jpg";
				saveMyBitmap(photo, curAvatarFilename);
			}
			
			// The upload runs off the UI thread and reads curAvatarFilename, so the save above
			// must happen first.
			updateUserAvatarThread = new Thread(updateUserAvatarRunnable);  
			updateUserAvatarThread.start();  
			
			 // The new avatar is shown right away, without waiting for the upload result.
			 if(civUserIcon != null) { 
				 civUserIcon.setImageBitmap(photo);
			 }
		}
	}

	/**
	 * Writes the bitmap as JPEG at quality 100. If the file can't be opened it returns early, and
	 * flush or close failures are only printed, so the caller never learns that writing failed.
	 */
	public void saveMyBitmap(Bitmap mBitmap, String filename) {
		File f = new File(filename);
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		// Quality 100 is the maximum JPEG setting.
		mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
		try {
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected void getImageFromAlbum() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");// 相片类型
		startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
	}

	protected void getImageFromCamera() {
		// When the image directory can't be created the capture is never started, so tapping the
		// camera option then does nothing.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		String imgPath = SysUtils.createSDCardDir("/oracom/imgs");
		if(imgPath.length() != 0) {
			// EXTRA_OUTPUT makes the camera write a full-size photo to headimg_temp.jpg, which
			// onActivityResult reads back for cropping.
			intent.putExtra(
					android.provider.MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(imgPath, "headimg_temp.jpg")));
			startActivityForResult(intent, REQUEST_CODE_CAPTURE_CAMEIA);
		}
		
	}
	
	/**
	 * Static helper that JPEG-encodes a bitmap to a path, overwriting any existing file (append
	 * false). Any exception is printed and turned into a false return.
	 */
	public static boolean saveImage(Bitmap photo, String spath) {
        try {
        	BufferedOutputStream bos = new BufferedOutputStream( 
        			new FileOutputStream(spath, false));
            // The stream is flushed and closed only on the success path; when an exception is
            // thrown here, false is returned without closing it.
            photo.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
            return true;
        } catch (Exception e) {  
            e.printStackTrace();  
            return false;
        }  
    }

	/**
	 * bInit is true only while the init methods set field text, so the TextWatchers skip storing.
	 * infoChanged records whether any profile field was edited since the last reset.
	 */
	protected boolean bInit = false;
	protected boolean infoChanged = false;
	/**
	 * Built without an explicit Looper, this Handler runs handleMessage on the looper of the
	 * thread that built the fragment, so it can show toasts and touch views.
	 */
	Handler updateUserInfoHandler = new Handler() { 
    	@Override  
        public void handleMessage(Message msg) {  
            super.handleMessage(msg);  
            
            // result is the raw response body from updateUserInfo, or empty when the request
            // failed.
            final String result = msg.getData().getString("result"); 
            Log.i(TAG, "result:"+result); 
            
            try {  
				JSONObject resultObj = new JSONObject(result);  
				// error_code is expected as a JSON string and parsed to int. An empty result
				// throws JSONException (handled below with a toast); a non-string value fails the
				// cast and lands in the last catch with no toast and no logout.
				int errorCode = Integer.valueOf((String) resultObj.get("error_code"));
				Log.w(TAG, "ble login result : " + errorCode);
				
				// 200 means success. Any other code goes to the activity's shared error handling
				// with the whole response object.
				switch(errorCode) {
					case 200 :
						break;
					default : 
						mainActivity.process_errorcode(errorCode, resultObj);
						break;
				}
				// Logout starts after a parsed reply whatever the code, because this upload is
				// only started from the logout button when there were unsaved edits.
				mainActivity.startLogouThread();
			} catch (JSONException e) {
				e.printStackTrace();
				// Reached when the response isn't JSON, for example the empty string returned on a
				// network failure; logout is not started then.
				Toast.makeText(mainActivity, R.string.error_40001, Toast.LENGTH_SHORT).show();
			}  catch(Exception e) {
				e.printStackTrace();
			}
    	}
	};
	
    /**
     * Runs the blocking HTTP request on the worker thread and hands the body string to
     * updateUserInfoHandler, which touches the UI.
     */
    Runnable  updateUserInfoRunnable = new  Runnable(){  
 
    	@Override  
    	public void run() {  
    		String result = updateUserInfo();    		  			
    		Message msg = new Message();  
    		Bundle data = new Bundle();  
    		data.putString("result", result);  
    		msg.setData(data);  
    		// The result travels under the key "result", the same key the handler reads.
    		updateUserInfoHandler.sendMessage(msg); 
    	}  
    };
    
    /**
     * Same parse and dispatch as updateUserInfoHandler, but without a logout afterwards; success
     * only logs.
     */
    Handler updateUserAvatarHandler = new Handler() { 
    	@Override  
        public void handleMessage(Message msg) {  
            super.handleMessage(msg);  
            
            final String result = msg.getData().getString("result"); 
            Log.i(TAG, "result:"+result); 
            
            try {  
				JSONObject resultObj = new JSONObject(result);  
				int errorCode = Integer.valueOf((String) resultObj.get("error_code"));
				Log.w(TAG, "ble update user avatar result : " + errorCode);
				
				// Only non-200 codes lead to visible action, through the activity's error
				// handling.
				switch(errorCode) {
					case 200 :
						break;
					default : 
						mainActivity.process_errorcode(errorCode, resultObj);
						break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(mainActivity, R.string.error_40001, Toast.LENGTH_SHORT).show();
			}  catch(Exception e) {
				e.printStackTrace();
			}
    	}
	};
	
    /**
     * Reads curAvatarFilename when run, so it uploads whatever file setPicToView pointed it at
     * just before starting the thread.
     */
    Runnable  updateUserAvatarRunnable = new  Runnable(){  
 
    	@Override  
    	public void run() {  
    		// updateUserAvatar reads the file and sends it; its "" on failure ends in the
    		// handler's JSONException branch.
    		String result = updateUserAvatar(curAvatarFilename);
    		Message msg = new Message();  
    		Bundle data = new Bundle();  
    		data.putString("result", result);  
    		msg.setData(data);  
    		updateUserAvatarHandler.sendMessage(msg); 
    	}  
    };

	/**
	 * Listens for the three actions registered at the end of init: Bluetooth state change, a
	 * stack-error notice and app logout.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Action strings must match the ones added to intentFilter in init, or the branch is
			// never reached.
			if (action
					.equals("com.lanratra.ibraceletplus.oracom.BLESTATECHANGED_BROADCAST")) {
				// A missing "state" extra gives 0, which onNotifyBleState maps to the matching
				// CommonAttributes case, or else to the disconnected text.
				int state = intent.getIntExtra("state", 0);
				onNotifyBleState(state);
			} else if (action.equals("com.example.bluetooth.le.ACTION_GATT_STACK_ERROR")) {
				String stateText = mainActivity.getResources().getString(
						R.string.state_ble_stack_error);
				tvConnectState.setText(stateText);
			} else if (action.equals("com.lanratra.smartband.ACTION_APP_LOGOUT")){
				// 接收到登出广播
				setUserInfoChanged(false);
				// On logout the changed flag is cleared first, then every field is redrawn from
				// the store, which by then may have been cleared.
				resetUI();
			}
		}
	};

	/**
	 * Finds every view, attaches its listener and fills it from the store; it finishes by drawing
	 * the connection state, calling resetUI and registering the receiver. Views must be found
	 * before resetUI, which uses them all.
	 */
	private void init(View v) {
		LinearLayout llBack = (LinearLayout) v.findViewById(R.id.llBack);
		llBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The back row exits through the activity, not through the fragment back stack.
				mainActivity.exit();
			}
		});

		// The avatar view may be absent from the layout, so its dialog is only wired when found;
		// setPicToView checks it too.
		civUserIcon = (CircleImageView) v.findViewById(R.id.civUserIcon);
		if (civUserIcon != null) {
			civUserIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Resources res = mainActivity.getResources();
					// Two-item chooser: index 0 opens the album, index 1 the camera, in the order
					// of the string array.
					new AlertDialog.Builder(mainActivity)
							.setTitle(R.string.change_avata)
							.setItems(
									new String[] {
											res.getString(R.string.change_avata_from_album),
											res.getString(R.string.change_avata_from_camera) },
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											// which is the position in the items array above.
											switch (which) {
											case 0:
												getImageFromAlbum();
												break;
											case 1:
												getImageFromCamera();
												break;
											default:
												break;
											}
										}
									})
							.setNegativeButton(R.string.action_cancel, null)
							.show();
				}
			});
		}

		IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
				"", "");
		
		tvUserName = (TextView) v.findViewById(R.id.tvUserName);
		tvLogin = (TextView) v.findViewById(R.id.tvLogin);

		etNickName = (EditText) v.findViewById(R.id.etNickName);
		// Every keystroke in the nickname stores the whole current text and marks the profile
		// changed, so the store always holds the latest text.
		etNickName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				setUserInfoChanged(true);

				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "nickname", s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		llLogin = (LinearLayout) v.findViewById(R.id.llLogin);
		// Single row for both login and logout; its action depends on whether a passport is stored
		// and whether edits are unsaved.
		llLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// A non-empty passport string counts as logged in for this screen.
				String passport = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
						"", "");
				if (passport.length() > 0) {
					// With unsaved edits the profile is uploaded first; updateUserInfoHandler then
					// starts the logout once the reply is parsed.
					if (infoChanged) { 
						updateUserInfoThread = new Thread(updateUserInfoRunnable);  
						updateUserInfoThread.start(); 
					} else {
						// With nothing to upload, logout starts at once.
						mainActivity.startLogouThread();
					}
				} else {
					// Not logged in, so the row acts as a login link and leaves this activity.
					backToLogin();
				}
			}
		});
		llDownloadPersonalInfo = (LinearLayout) v.findViewById(R.id.llDownloadPersonalInfo);
		// Opens SetPersonalInfoActivity as a separate screen.
		llDownloadPersonalInfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mainActivity, SetPersonalInfoActivity.class);
				startActivity(intent);
			}
		});

		llBindedDevices = (LinearLayout) v.findViewById(R.id.llBindedDevices);
		llBindedDevices.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Replaces this fragment in content_pane. onDestroyView then runs for this one and
				// unregisters the receiver.
				DupManageBindedDeviceInfoFragment fragment = new DupManageBindedDeviceInfoFragment();
				mainActivity.getFragmentManager().beginTransaction()
						.replace(R.id.content_pane, fragment).commit();

				// The activity keeps its own record of the current fragment and its name, so both
				// are updated next to the transaction.
				mainActivity.setFragment(fragment);
				mainActivity.setmCurFragmentName("PremierManageBindedDeviceInfoFragment");
			}
		});

		llChangePwd = (LinearLayout) v.findViewById(R.id.llChangePwd);
		llChangePwd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Password change needs a stored passport; without one only a toast is shown.
				String passport = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
						"", "");
				if (passport.length() == 0) {
					Toast.makeText(mainActivity,
							R.string.app_change_password_error_need_login,
							Toast.LENGTH_SHORT).show();
				} else {

					LayoutInflater inflater = (LayoutInflater) mainActivity
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// Inflated with a null parent because the AlertDialog supplies the container
					// through setView.
					View outerView = inflater.inflate(
							R.layout.popup_window_change_pwd, null);
					final EditText etOldPwd = (EditText) outerView
							.findViewById(R.id.etOldPwd);
					final EditText etNewPwd = (EditText) outerView
							.findViewById(R.id.etNewPwd);
					final EditText etNewPwd2 = (EditText) outerView
							.findViewById(R.id.etNewPwd2);
					new AlertDialog.Builder(mainActivity)
							.setView(outerView)
							.setTitle(R.string.setting_change_pwd)
							.setPositiveButton(
									R.string.action_ok,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Copied into fields because the runnable reads them
											// on the worker thread after the dialog is gone.
											oldPwd = etOldPwd.getText()
													.toString();
											newPwd = etNewPwd.getText()
													.toString();
											newPwd2 = etNewPwd2.getText()
													.toString();
											
											// newPwd must be non-blank and its length within
											// PWD_LEN_MIN..PWD_LEN_MAX inclusive; the toast puts
											// the two bounds into the format string. The old
											// password is not checked here.
											if (newPwd == null || newPwd.trim().equals("") || 
													newPwd.length() < CommonAttributes.PWD_LEN_MIN || newPwd.length() > CommonAttributes.PWD_LEN_MAX) {
													Toast.makeText(mainActivity,
															String.format(getResources().getString(R.string.app_login_password_len_invalid), CommonAttributes.PWD_LEN_MIN, CommonAttributes.PWD_LEN_MAX),
															Toast.LENGTH_SHORT).show();
											} else {
												// The confirmation must match exactly; a mismatch
												// shows a toast and no request is sent.
												if (!newPwd.equals(newPwd2)) {
													Toast.makeText(
															mainActivity,
															R.string.app_change_password_error_new_pwd_unmatch,
															Toast.LENGTH_SHORT)
															.show();
												} else {
													// Only here, after both checks pass, is the request
													// thread started; changePwdHandler reports the
													// outcome.
													changePwdThread = new Thread(
															changePwdRunnable);
													changePwdThread.start();
												}
											}
										}
									})
							.setNegativeButton(R.string.action_cancel, null)
							.show();
				}
			}
		});

		ivMale = (ImageView) v.findViewById(R.id.ivMale);
		ivFemale = (ImageView) v.findViewById(R.id.ivFemale);

		// Gender is stored as 1 for male and 2 for female; the click swaps both icons and marks
		// the profile changed.
		ivMale.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ivMale.setImageResource(R.drawable.male_selected);
				ivFemale.setImageResource(R.drawable.female_unselected);
				
				setUserInfoChanged(true);

				// The value is saved as the string "1"; readers parse it back with
				// Integer.valueOf.
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Gender", String.valueOf(1));
			}
		});
		ivFemale.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ivMale.setImageResource(R.drawable.male_unselected);
				ivFemale.setImageResource(R.drawable.female_selected);
				
				setUserInfoChanged(true);

				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Gender", String.valueOf(2));
			}
		});
		
		// Missing Gender defaults to 1. Any stored value other than 1 shows female as selected.
		int Gender = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
				"Gender", String.valueOf(1)));
		if (Gender == 1) {
			ivMale.setImageResource(R.drawable.male_selected);
			ivFemale.setImageResource(R.drawable.female_unselected);
		} else {
			ivMale.setImageResource(R.drawable.male_unselected);
			ivFemale.setImageResource(R.drawable.female_selected);
		}

		llBirthday = (LinearLayout) v.findViewById(R.id.llBirthday);
		tvBirthday = (TextView) v.findViewById(R.id.tvBirthday);
		
		// Birthday is stored as zero-padded yyyy-MM-dd with default 1980-01-01; splitting on "-"
		// gives year, month and day as three numbers.
		String birthday = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Birthday",
				String.valueOf("1980-01-01"));
		// Relies on three numeric parts, which the birthday OK handler always writes.
		String birthdayEle[] = birthday.split("-");
		int year = Integer.valueOf(birthdayEle[0]);
		int month = Integer.valueOf(birthdayEle[1]);
		int day = Integer.valueOf(birthdayEle[2]);
		// Re-formatted with padding so a stored "1980-1-5" would still show as 1980-01-05.
		tvBirthday.setText(String.format("%1$04d-%2$02d-%3$02d", year, month, day));
		llBirthday.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String birthday = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Birthday",
						String.valueOf("1980-01-01"));
				String birthdayEle[] = birthday.split("-");
				int year = Integer.valueOf(birthdayEle[0]);
				int month = Integer.valueOf(birthdayEle[1]);
				int day = Integer.valueOf(birthdayEle[2]);
				
				// Re-reads the stored date on each click, so the pickers start at the last saved
				// value and not at the one loaded in init.
				View outerView = mInflater.inflate(R.layout.wheel_birthday_view, mContainer, false);

				final NumberPicker npYear = (NumberPicker) outerView.findViewById(R.id.wheel_view_wv_year);
				// Max is set before min and before setValue, so the value has its final range; the
				// year range is 1900 to 2014.
				npYear.setMaxValue(2014);
				npYear.setMinValue(1900);
				npYear.setValue(year);
				npYear.setFocusable(true);
				npYear.setFocusableInTouchMode(true);
				
				// Month and day pickers allow 1..12 and 1..31 without regard to each other; the OK
				// handler corrects the day.
				final NumberPicker npMonth = (NumberPicker) outerView.findViewById(R.id.wheel_view_wv_month);
				npMonth.setMaxValue(12);
				npMonth.setMinValue(1);
				npMonth.setValue(month);
				npMonth.setFocusable(true);
				npMonth.setFocusableInTouchMode(true);
				
				final NumberPicker npDay = (NumberPicker) outerView.findViewById(R.id.wheel_view_wv_day);
				npDay.setMaxValue(31);
				npDay.setMinValue(1);
				npDay.setValue(day);
				npDay.setFocusable(true);
				npDay.setFocusableInTouchMode(true);
				
				new AlertDialog.Builder(mainActivity)  
		           .setView(outerView)  
		           .setTitle(R.string.user_profile_birthday_title)  
		           .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								int year = npYear.getValue();
								int month = npMonth.getValue();
								// Clamps the day to the real month length. Calendar months are
								// zero-based, hence month - 1. For example 2001, 2, 31 gives
								// GregorianCalendar(2001, 1, 1), whose maximum day is 28, so day
								// becomes 28.
								int day = Math.min(npDay.getValue(), new GregorianCalendar(year, month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH));
								
								// Saves and shows the same padded string, which keeps the format
								// init and resetUI split on.
								String birthday = String.format("%1$04d-%2$02d-%3$02d", year, month, day);
								tvBirthday.setText(birthday);
								
								setUserInfoChanged(true);

								IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Birthday", String.valueOf(birthday));
							}
						})  
		          .setNegativeButton(R.string.action_cancel, null)
	              .show();  
			}
		});

		// bInit true stops the field watchers from writing back while these methods fill the
		// fields; it must be reset to false afterwards or later typing is never stored.
		bInit = true;
		initHeight(fragView);
		initWeight(fragView);
		initStride(fragView);
		bInit = false;

		llUnit = (LinearLayout) v.findViewById(R.id.llUnit);
		tvUnit = (TextView) v.findViewById(R.id.tvUnit);
		
		// distanceUnit 0 means metric and 1 means US; no other value sets the label.
		int distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "distanceUnit",
				String.valueOf(0)));
		switch (distanceUnit) {
			case 0 : 
				tvUnit.setText(getResources().getString(R.string.setting_user_info_unit_metric));
				break;
			case 1 : 
				tvUnit.setText(getResources().getString(R.string.setting_user_info_unit_us));
				break;
		}
		// Unit chooser: a wheel of the two unit names, starting at the stored index, and applied
		// only on OK.
		llUnit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String[] itemsType = {getResources().getString(R.string.setting_user_info_unit_metric), 
						getResources().getString(R.string.setting_user_info_unit_us)};
				
				LayoutInflater inflater = LayoutInflater.from(mainActivity);
				View outerView = inflater.inflate(R.layout.wheel_view, null);
				// The wheel's index matches distanceUnit: item 0 metric, item 1 US, in itemsType
				// order.
				final WheelView wv = (WheelView) outerView.findViewById(R.id.wheel_view_wv);
				wv.setItems(Arrays.asList(itemsType));
				int unitType = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "distanceUnit",
						String.valueOf(0)));
				// Pre-selects the current unit so OK without scrolling keeps it.
				wv.setSeletion(unitType);
				wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
					@Override
		            public void onSelected(int selectedIndex, String item) {
		            }
				});
				
				new AlertDialog.Builder(mainActivity)  
		           .setView(outerView)  
		           .setTitle(R.string.user_profile_unit_type_title)  
		           .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
		        	   
	                    @Override  
	                    public void onClick(DialogInterface dialog, int which) {  
	                    	// The chosen index is what gets stored as distanceUnit below.
	                    	int distanceUnit = wv.getSeletedIndex();
	                    	switch (distanceUnit) {
	                    		case 0 : 
	                    			tvUnit.setText(getResources().getString(R.string.setting_user_info_unit_metric));
	                    			break;
	                    		case 1 : 
	                    			tvUnit.setText(getResources().getString(R.string.setting_user_info_unit_us));
	                    			break;
	                    	}
	                    	
	                    	// A unit change marks the profile changed, though the stored metric
	                    	// values stay the same.
	                    	setUserInfoChanged(true);
	                    	
							// This first pass still reads the old distanceUnit, because the new
							// one is saved only afterwards.
							bInit = true;
	                    	initHeight(fragView);
	                		initWeight(fragView);
	                		initStride(fragView);
	                		bInit = false;

	                		// Stored as "0" or "1"; every init and update method reads it back to
	                		// choose the format.
	                		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "distanceUnit", String.valueOf(distanceUnit));
	                		
	                		// This second pass, after the store write, redraws height, weight and
	                		// stride in the new unit.
	                		bInit = true;
	    					initHeight(fragView);
	    					initWeight(fragView);
	    					initStride(fragView);
	    					bInit = false;
	    					
	    		        	// Broadcasts a weather refresh so other screens can redraw in the new
	    		        	// unit.
	    		        	Intent intent = new Intent("com.lanratra.ibraceletplus.elisung.ACTION_NOTIFY_REFRESH_WEATHER");  
			        		mainActivity.sendBroadcast(intent); 
	                    }  
	                })  
		          .setNegativeButton(R.string.action_cancel, null)
	              .show();
			}
		});

		// The current connection state is read from the store (default disconnected) so the label
		// is right before the first broadcast comes in.
		tvConnectState = (TextView) v.findViewById(R.id.tvConnectState);
		int state = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(DupMainActivity.iBraceletplusHelper,
				"cur_ble_state", String.valueOf(CommonAttributes.ble_disconnected)));
		onNotifyBleState(state);

		resetUI();
		
		// Registered last, after all views exist, since onReceive writes to tvConnectState and
		// resetUI touches every field.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.lanratra.ibraceletplus.oracom.BLESTATECHANGED_BROADCAST");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_STACK_ERROR");
		intentFilter.addAction("com.lanratra.smartband.ACTION_APP_LOGOUT");
		// Must be balanced by the unregisterReceiver call in onDestroyView.
		mainActivity.registerReceiver(receiver, intentFilter);
	}
	
	/**
	 * Maps a CommonAttributes connection state to its label. The text starts as disconnected, so
	 * any state not listed also shows disconnected.
	 */
	public void onNotifyBleState(int state) {
		String stateText;
		Resources res = mainActivity.getResources();
		stateText = res.getString(R.string.state_disconnected);
		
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
		}
		// Called from init, from the receiver, or by other code, after tvConnectState has been
		// found.
		tvConnectState.setText(stateText);
	}
	
	/**
	 * Finds the height field and formats it for the stored unit. Height is kept in centimetres
	 * (default 170). Metric shows the number plus a cm label and edits as text; US shows feet and
	 * inches and edits through pickers.
	 */
	private void initHeight(View v) {
		tvHeight = (EditText) v.findViewById(R.id.tvHeight);
		// Cleared so the first focus change comes only from the user.
		tvHeight.clearFocus();
		
		String height = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Height",
				String.valueOf(170));

		int distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "distanceUnit",
				String.valueOf(0)));
		switch (distanceUnit) {
			case 0 : {
				String unit = getResources().getString(R.string.height_unit_cm);
				tvHeight.setText(String.format("%1$s %2$s", height, unit));
				// A new watcher is added on every call; while bInit is false each text change runs
				// updateHeight, which stores the first word as the height.
				tvHeight.addTextChangedListener(new TextWatcher() {
	
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						// Guards against storing while init or resetUI set the text.
						if (!bInit) {
							updateHeight();
						}
					}
	
					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
	
					}
	
					@Override
					public void afterTextChanged(Editable s) {
	
					}
					
				});
				
				// Edit round trip: focus strips the unit so the user types only the number, and
				// losing focus stores it and puts the unit back.
				tvHeight.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Toggles the soft keyboard when the field gains focus.
						if (hasFocus) {
							InputMethodManager inputMethodManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);  
					        inputMethodManager.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);  
					        
					        int distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "distanceUnit",
									String.valueOf(0)));
					        String unit = "";
					        switch (distanceUnit) {
								case 0 : 
									unit = getResources().getString(R.string.height_unit_cm);
									break;
							}
	
					        // The shown text is "<number> <unit>", so the first space-separated
					        // word is the number; setting it also runs the watcher, which stores
					        // it.
					        String[] items = tvHeight.getText().toString().split(" ");
							tvHeight.setText(items[0]);
							// The cursor goes to the end so typing adds to the number.
							tvHeight.setSelection(tvHeight.getText().length());
						} else {
							// updateHeight stores the typed value and returns "<number> <unit>"
							// for display.
							String content = updateHeight();
							tvHeight.setText(content);
						}
					}
				});
				break;
			}
			// US display: the stored centimetres are turned into whole inches and split into feet
			// and inches. A stored value that isn't a number falls back to 0.
			case 1 : {
				final String unitFeet = getResources().getString(R.string.height_unit_feet);
				final String unitInch = getResources().getString(R.string.height_unit_inch);
				
				float fHeight = 0f;
				try {
					fHeight = Float.valueOf(height);
				} catch(Exception e) {
					e.printStackTrace();
				}
				// Rounded to whole inches before splitting, so the inch part has no fraction.
				float totalHeightInch = Math.round(fHeight * CommonAttributes.CM2INCH);
				// Example: a rounded total of 67 inches gives 67 / 12 = 5 feet, and 67 % 12 = 7
				// inches below.
				final int heightFeet = (int)(totalHeightInch / 12);
				float floatHeightInch = totalHeightInch % 12;
				// The remainder is already a whole number, so this HALF_UP rounding leaves it as
				// is (7.0 becomes 7).
				int heightInch = (int)(new BigDecimal(floatHeightInch).setScale(0, BigDecimal.ROUND_HALF_UP).doubleValue());
				String heightInchString = String.valueOf(heightInch);
				
				// Shown as "5 <feet label> 7 <inch label>", four space-separated parts.
				tvHeight.setText(String.format("%1$d %2$s %3$s %4$s", heightFeet, unitFeet, heightInchString, unitInch));
				// In US units focus opens picker dialogs instead of free typing, and the picked
				// value is stored in centimetres.
				tvHeight.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							LayoutInflater inflater = (LayoutInflater) v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View outerView = inflater.inflate(R.layout.wheel_height_us_view, null);

							final NumberPicker npFeet = (NumberPicker) outerView.findViewById(R.id.wheel_view_wv_feet);
							// Feet range 3..8 and inches 0..11; the pickers start from the values
							// computed when this field was last initialised.
							npFeet.setMaxValue(8);
							npFeet.setMinValue(3);
							npFeet.setValue(heightFeet);
							npFeet.setFocusable(true);
							npFeet.setFocusableInTouchMode(true);
							
							final NumberPicker npInch = (NumberPicker) outerView.findViewById(R.id.wheel_view_wv_inch);
							// Eleven is the top inch value, since 12 inches would roll over into a
							// foot.
							npInch.setMaxValue(11);
							npInch.setMinValue(0);
							npInch.setValue(heightInch);
							npInch.setFocusable(true);
							npInch.setFocusableInTouchMode(true);
							
							new AlertDialog.Builder(mainActivity)  
					           .setView(outerView)  
					           .setTitle(R.string.user_profile_height_title)  
					           .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// The total inches go back to centimetres by dividing
											// by CM2INCH. For example 5 ft 7 in gives 5 * 12 + 7 =
											// 67 inches.
											int feet = npFeet.getValue();
											int inch = npInch.getValue();
											// The division is done in float because CM2INCH is a
											// float.
											float cmHeight = (feet * 12 + inch) / CommonAttributes.CM2INCH;
											BigDecimal b = new BigDecimal(cmHeight);    
											// Rounded HALF_UP to one decimal and stored as a
											// string, so Height may hold "170.2" where the metric
											// path stores the typed text.
											String heightCmString = String.valueOf(b.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());    
											
											setUserInfoChanged(true);
											IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Height",
													heightCmString);
											// Shows the picked feet and inches directly instead of
											// converting the stored centimetres back.
											tvHeight.setText(String.format("%1$d %2$s %3$s %4$s", feet, unitFeet, inch, unitInch));
										}
									})  
					          .setNegativeButton(R.string.action_cancel, null)
				              .show();
						}
						
					}
				});
				break;
			}
		}
	}

	/**
	 * Takes the first word of the height text; in metric it stores it as Height and marks the
	 * profile changed. It returns "<word> <unit>"; for other units the unit is empty and nothing
	 * is stored.
	 */
	private String updateHeight() {
		String unit = "";
		// A field holding only "172" or "172 cm" gives items[0] "172" either way.
		String[] items = tvHeight.getText().toString().split(" ");
		int distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "distanceUnit",
				String.valueOf(0)));
		// Only metric is handled here; US height is saved by the picker dialog in initHeight.
		switch (distanceUnit) {
			case 0 : 
				unit = getResources().getString(R.string.height_unit_cm);
				setUserInfoChanged(true);
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Height", items[0]);
				break;
		}
		
		// Also used to rebuild the shown text when focus is lost.
		return String.format("%1$s %2$s", items[0], unit);
	}

	/**
	 * Formats weight for the stored unit; weight is kept in kilograms (default 70). The watcher
	 * and focus logic match the metric height field, but here they apply to both units.
	 */
	private void initWeight(View v) {
		tvWeight = (EditText) v.findViewById(R.id.tvWeight);
		tvWeight.clearFocus();
		
		String weight = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Weight",
				String.valueOf(70));
		String unit;
		int distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "distanceUnit",
				String.valueOf(0)));
		switch (distanceUnit) {
			case 0 : 
				unit = getResources().getString(R.string.weight_unit_kg);
				tvWeight.setText(String.format("%1$s %2$s", weight, unit));
				break;
			case 1 :
				unit = getResources().getString(R.string.weight_unit_lb);
				// US display multiplies the stored kilograms by KG2LB; a non-numeric stored weight
				// shows 0.0.
				float lbWeight = 0f;
				try {
					lbWeight = Float.valueOf(weight) * CommonAttributes.KG2LB;
				} catch(Exception e) {
					e.printStackTrace();
				}
				// new BigDecimal(float) holds the float's exact binary value, then HALF_UP to one
				// decimal gives the shown pounds.
				String lbWeightString = String.valueOf(new BigDecimal(lbWeight).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());
				tvWeight.setText(String.format("%1$s %2$s", lbWeightString, unit));
				break;
		}
		

		// Added on each call; while bInit is false every edit runs updateWeight, which converts
		// and stores.
		tvWeight.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Skipped during init and resetUI so setting the formatted text does not rewrite
				// the stored kilograms.
				if (!bInit) {
					updateWeight();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		
		// Gaining focus strips the unit for editing; losing focus stores the value and puts the
		// unit back through updateWeight.
		tvWeight.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					InputMethodManager inputMethodManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);  
			        inputMethodManager.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);  
			        
			        int distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "distanceUnit",
							String.valueOf(0)));
			        String unit = "";
			        switch (distanceUnit) {
						case 0 : 
							unit = getResources().getString(R.string.weight_unit_kg);
							break;
						case 1 :
							unit = getResources().getString(R.string.weight_unit_lb);
							break;
					}

			        // Keeps only the number before the first space, for example "154.3" from
			        // "154.3 lb".
			        String[] items = tvWeight.getText().toString().split(" ");
					tvWeight.setText(items[0]);
					tvWeight.setSelection(tvWeight.getText().length());
				} else {
					// Restoring the text also runs the watcher, which stores the same value again.
					String content = updateWeight();
					tvWeight.setText(content);
				}
			}
		});
	}

	/**
	 * Stores the first word of the weight text as kilograms and returns "<word> <unit>". Metric
	 * saves the text as typed; US parses pounds and converts.
	 */
	private String updateWeight() {
		String unit = "";
		String[] items = tvWeight.getText().toString().split(" ");
		int distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "distanceUnit",
				String.valueOf(0)));
		switch (distanceUnit) {
			// Metric stores the typed word without checking that it is a number.
			case 0 :
				unit = getResources().getString(R.string.weight_unit_kg);
				setUserInfoChanged(true);
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Weight", items[0]);
				break;
			// Pounds are divided by KG2LB and rounded HALF_UP to one decimal before storing, so
			// kilograms stay the stored unit.
			case 1 : 
				unit = getResources().getString(R.string.weight_unit_lb);
				float lbWeight = 0f;
				try {
					// Partial input that is not a number (for example "." mid-typing) fails here.
					lbWeight = Float.valueOf(items[0]);
				} catch(Exception e) {
					e.printStackTrace();
					// On a parse failure nothing is stored, but unit is already set, so the return
					// still shows "<word> lb".
					break;
				}
				// Inverse of the multiplication in initWeight.
				float kgWeight = lbWeight / CommonAttributes.KG2LB;
				String weightKgString = String.valueOf(new BigDecimal(kgWeight).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue()); 
				setUserInfoChanged(true);
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Weight",
						weightKgString);
				break;
		}
		
		// The typed word is echoed back, not the converted kilograms.
		return String.format("%1$s %2$s", items[0], unit);
	}

	/**
	 * Formats step stride for the stored unit; stride is kept in centimetres (default 70) and
	 * shown in inches when the unit is US. The edit round trip is the same as for weight.
	 */
	private void initStride(View v) {
		tvStepStride = (EditText) v.findViewById(R.id.tvStepStride);
		tvStepStride.clearFocus();
		
		// The default 70 is in centimetres, the same unit as the metric path stores.
		String stride = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "StepStride",
				String.valueOf(70));
		String unit;
		int distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "distanceUnit",
				String.valueOf(0)));
		switch (distanceUnit) {
			case 0 : 
				unit = getResources().getString(R.string.stride_unit_cm);
				tvStepStride.setText(String.format("%1$s %2$s", stride, unit));
				break;
			case 1 :
				unit = getResources().getString(R.string.stride_unit_inch);
				float inchStride = 0f;
				// Centimetres times CM2INCH gives inches; a stored value that isn't a number
				// leaves inchStride at 0 and shows 0.0.
				try {
					inchStride = Float.valueOf(stride) * CommonAttributes.CM2INCH;
				} catch(Exception e) {
					e.printStackTrace();
				}
				// Rounded HALF_UP to one decimal for display only; the stored centimetres are not
				// changed.
				String inchStrideString = String.valueOf(new BigDecimal(inchStride).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());
				tvStepStride.setText(String.format("%1$s %2$s", inchStrideString, unit));
				break;
		}
		

		// While bInit is false every edit converts and stores through updateStride.
		tvStepStride.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (!bInit) {
					updateStride();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		
		// Same focus behaviour as weight: the unit is stripped on focus and restored with the
		// stored value on blur.
		tvStepStride.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					InputMethodManager inputMethodManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);  
			        inputMethodManager.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);  
			        
			        int distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "distanceUnit",
							String.valueOf(0)));
			        String unit = "";
			        switch (distanceUnit) {
						case 0 : 
							unit = getResources().getString(R.string.stride_unit_cm);
							break;
						case 1 :
							unit = getResources().getString(R.string.stride_unit_inch);
							break;
					}

			        String[] items = tvStepStride.getText().toString().split(" ");
					tvStepStride.setText(items[0]);
					tvStepStride.setSelection(tvStepStride.getText().length());
				} else {
					String content = updateStride();
					tvStepStride.setText(content);
				}
			}
		});
	}

	/**
	 * Stores the first word of the stride text in centimetres and returns "<word> <unit>". data
	 * holds the value written to the store; in US units it is the converted figure.
	 */
	private String updateStride() {
		String unit = "";
		String[] items = tvStepStride.getText().toString().split(" ");
		// Stays empty if parsing fails; the break then skips the store write.
		String data = "";
		int distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "distanceUnit",
				String.valueOf(0)));
		switch (distanceUnit) {
			case 0 : 
				unit = getResources().getString(R.string.stride_unit_cm);
				data = items[0];
				setUserInfoChanged(true);
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "StepStride", items[0]);
				break;
			// Inches are divided by CM2INCH and rounded to one decimal; a parse failure stores
			// nothing but still returns "<word> inch".
			case 1 : 
				unit = getResources().getString(R.string.stride_unit_inch);
				float inchStride = 0f;
				try {
					inchStride = Float.valueOf(items[0]);
				} catch(Exception e) {
					e.printStackTrace();
					break;
				}
				// The inverse of the multiplication in initStride.
				float cmStride = inchStride / CommonAttributes.CM2INCH;
				data = String.valueOf(new BigDecimal(cmStride).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());
				setUserInfoChanged(true);
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "StepStride",
						data);
				break;
		}
		
		// Returns the typed word, not data, so the field keeps showing what the user typed.
		return String.format("%1$s %2$s", items[0], unit);
	}

	/**
	 * Keeps the in-memory flag and the stored copy the same; callers should change infoChanged
	 * through here.
	 */
	private void setUserInfoChanged(boolean bChanged) {
		infoChanged = bChanged;
		// Stored as "true" or "false", the string form of the boolean.
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "update_userinfo_state", String.valueOf(bChanged));
	}
	
	/**
	 * Deletes the stored session and profile entries and the saved avatar file, so a later resetUI
	 * falls back to defaults and the demo user.
	 */
	public void resetLocalUserInfo() {
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "userid");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "username");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "nickname");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "Gender");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "Height");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "Weight");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "StepStride");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "Birthday");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "update_userinfo_state");
		
		// createSDCardDir gives the directory path or an empty string; with an empty path the
		// avatar file is left alone.
		String imgPath = SysUtils.createSDCardDir("/oracom/imgs");
		if(imgPath.length() != 0) {
			String headImgFilename = imgPath + "/" + "headimg.jpg";
			SysUtils.deleteFile(headImgFilename);
		}
	}
	
	/**
	 * Redraws every field from the store. Any exception is caught at the end, so an error stops
	 * the redraw where it occurred and later fields keep their old values.
	 */
	protected void resetUI() {
		try {
			// The avatar comes from headimg.jpg if it exists, else the default male drawable. If
			// the directory can't be created, neither branch runs and the current image stays.
			String imgPath = SysUtils.createSDCardDir("/oracom/imgs");
			if(imgPath.length() != 0) {
				String headImgFilename = imgPath + "/" + "headimg.jpg";
				// A decode error is printed and leaves the previous avatar showing.
				if (SysUtils.fileIsExists(headImgFilename)) {
					File temp = new File(headImgFilename);
					try {
						Bitmap bm = MediaStore.Images.Media.getBitmap(mainActivity.getContentResolver(),  
	                            Uri.fromFile(temp));
						civUserIcon.setImageBitmap(bm);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} 
				}  else {
					civUserIcon.setImageResource(R.drawable.male);
				}
			}
			
			// A non-empty passport selects the logged-in layout with the stored name, nickname and
			// logout label; otherwise the demo user and login label are shown.
			String passport = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
					"", "");
			username = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
					"username", "");
			String nickname = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
					"nickname", "");
			tvUserName.setText(username);
			
			// The nickname field is only filled when logged in; for the demo user it keeps its
			// current text.
			if (passport.length() == 0) {
				username = mainActivity.getResources().getString(R.string.demo_user);
				tvUserName.setText(R.string.demo_user);
				tvLogin.setText(R.string.setting_user_info_login);
			} else {
				tvUserName.setText(username);
				etNickName.setText(nickname);
				tvLogin.setText(R.string.setting_user_info_logout);
			}
			
			// Same gender rule as in init: 1 or missing selects male, anything else female.
			int Gender = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
					"Gender", String.valueOf(1)));
			if (Gender == 1) {
				ivMale.setImageResource(R.drawable.male_selected);
				ivFemale.setImageResource(R.drawable.female_unselected);
			} else {
				ivMale.setImageResource(R.drawable.male_unselected);
				ivFemale.setImageResource(R.drawable.female_selected);
			}
			
			String birthday = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Birthday",
					String.valueOf("1980-01-01"));
			String birthdayEle[] = birthday.split("-");
			int year = Integer.valueOf(birthdayEle[0]);
			int month = Integer.valueOf(birthdayEle[1]);
			int day = Integer.valueOf(birthdayEle[2]);
			tvBirthday.setText(String.format("%1$04d-%2$02d-%3$02d", year, month, day));
			
			// The flag must wrap these calls so the watchers do not re-store the values while they
			// are being shown.
			bInit = true;
			initHeight(fragView);
			initWeight(fragView);
			initStride(fragView);
			bInit = false;
			int distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "distanceUnit",
					String.valueOf(0)));
			switch (distanceUnit) {
				case 0 : 
					tvUnit.setText(R.string.setting_user_info_unit_metric);
					break;
				case 1 : 
					tvUnit.setText(R.string.setting_user_info_unit_us);
					break;
			}
		} catch(Exception e) {
			// Swallows any failure from parsing or view access so a logout broadcast never throws
			// out of onReceive.
			e.printStackTrace();
		}
		
		
	}
	
    /**
     * Sends the stored profile as a user_update command and returns the response body. It blocks
     * on the network, so it runs only on updateUserInfoThread. Any failure returns "", which the
     * handler treats as a parse error.
     */
    private String updateUserInfo() {
    	String url = "http://api.member-server.example:8081/member";
		HttpPost request = new HttpPost(url);
		org.json.JSONObject param = new org.json.JSONObject();  
		try {  
			// Envelope fields shared by all three requests: command name, a sequence id and the
			// API version, with the payload under "body".
			param.put("action_cmd", "user_update");     
			// The current time in milliseconds serves as the sequence id, so requests sent in the
			// same millisecond share it.
			param.put("seq_id", String.valueOf(System.currentTimeMillis()));  
			param.put("version", SysUtils.getApiVersion()); 
			
			JSONObject bodyInfo = new JSONObject();
			String passport = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
					"", "");
			// tid carries the stored passport and uid the stored user id; both are sent even when
			// empty.
			bodyInfo.put("tid", passport);
			String uid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
					"userid", "");
			bodyInfo.put("uid", uid);
			bodyInfo.put("vid", SysUtils.getVID());
			String nickname = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
					"nickname", "");
			// The nickname is URL-encoded as UTF-8 before going into the JSON, so a space is sent
			// as "+".
			nickname = URLEncoder.encode(nickname, "utf-8");
			bodyInfo.put("name", nickname);
			int nGender = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
					"Gender", String.valueOf(1)));
			// Gender is sent as a number, while height, weight and stride go as the stored strings
			// in centimetres and kilograms.
			bodyInfo.put("gender", nGender);
			String height = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Height",
					String.valueOf(170));
			bodyInfo.put("height", height);
			String weight = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Weight",
					String.valueOf(70));
			bodyInfo.put("weight", weight);
			String stride = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "StepStride",
					String.valueOf(70));
			bodyInfo.put("stride", stride);
			String birthday = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Birthday",
					String.valueOf("1980-01-01"));
			// Birthday goes in the stored yyyy-MM-dd form.
			bodyInfo.put("birth", birthday);
			param.put("body", bodyInfo);  
			
			Log.i(TAG, "updateUserInfo request:" + param.toString());
			StringEntity se = new StringEntity(param.toString());  
			request.setEntity(se);  
			
			// A new DefaultHttpClient is made per call; execute blocks until the response arrives.
			HttpResponse httpResponse = new DefaultHttpClient().execute(request);  
			// The body is read as a string whatever the HTTP status; the handler reads error_code
			// from it.
			return EntityUtils.toString(httpResponse.getEntity());
		} catch (UnsupportedEncodingException e) {  
			e.printStackTrace();  
		} catch (ClientProtocolException e) {  
			e.printStackTrace();  
		} catch (IOException e) {  
			e.printStackTrace();  
		} catch (JSONException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Reached after any caught exception; the empty string makes the handler's JSON parse
		// fail.
		return "";
    }
    
    /**
     * Uploads the avatar file as Base64 in a user_headimg_upload command and returns the response
     * body, or "" on any failure. Runs on updateUserAvatarThread.
     */
    private String updateUserAvatar(String filename) {
    	String url = "http://api.member-server.example:8081/member";
		HttpPost request = new HttpPost(url);
		org.json.JSONObject param = new org.json.JSONObject();  
		try {  
			param.put("action_cmd", "user_headimg_upload");     
			param.put("seq_id", String.valueOf(System.currentTimeMillis()));  
			param.put("version", SysUtils.getApiVersion()); 
			
			JSONObject bodyInfo = new JSONObject();
			String passport = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
					"", "");
			bodyInfo.put("tid", passport);
			String uid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
					"userid", "");
			bodyInfo.put("uid", uid);
			
			bodyInfo.put("vid", SysUtils.getVID());
			// Base64.DEFAULT inserts line breaks in the encoded text; a null filename or
			// unreadable file ends in one of the catches below.
			bodyInfo.put("img", Base64.encodeToString(SysUtils.readFileSdcardFileBuffer(filename), Base64.DEFAULT));  
			// The format is fixed to jpg to match the JPEG that saveMyBitmap writes.
			bodyInfo.put("format", "jpg");
			param.put("body", bodyInfo);  
			
			Log.i(TAG, "updateUserAvatar request:" + param.toString());
			StringEntity se = new StringEntity(param.toString());  
			request.setEntity(se);  
			
			HttpResponse httpResponse = new DefaultHttpClient().execute(request);  
			// Returned to updateUserAvatarRunnable, which posts it to updateUserAvatarHandler.
			return EntityUtils.toString(httpResponse.getEntity());
		} catch (UnsupportedEncodingException e) {  
			e.printStackTrace();  
		} catch (ClientProtocolException e) {  
			e.printStackTrace();  
		} catch (IOException e) {  
			e.printStackTrace();  
		} catch (JSONException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
		// The empty result shows the handler's error toast.
		return "";
    }

	/**
	 * Reports the password change result. Only error_code 200 shows success; every other code, and
	 * a reply that is not JSON, shows the same failure toast.
	 */
	Handler changePwdHandler = new Handler() { 
    	@Override  
        public void handleMessage(Message msg) {  
            super.handleMessage(msg);  
            
            final String result = msg.getData().getString("result"); 
            Log.i(TAG, "result:"+result); 
            
            try {  
				JSONObject resultObj = new JSONObject(result);  
				int errorCode = Integer.valueOf((String) resultObj.get("error_code"));
				Log.w(TAG, "ble change password result : " + errorCode);
				
				// The 41004 and 42001 to 42004 cases show the same message as the default, so they
				// act as one failure path.
				switch(errorCode) {
					case 200 :
						Toast.makeText(mainActivity,
								R.string.app_change_password_success,
								Toast.LENGTH_SHORT).show();
						break;
					// Separate cases give each code its own place, though all of them show
					// app_change_password_error_499 today.
					case 41004 :
						Toast.makeText(mainActivity,
								R.string.app_change_password_error_499,
								Toast.LENGTH_SHORT).show();
						break;
					case 42001 :
					case 42002 :
					case 42003 :
					case 42004 :
						Toast.makeText(mainActivity,
								R.string.app_change_password_error_499,
								Toast.LENGTH_SHORT).show();
						break;
					default : 
						Toast.makeText(mainActivity,
								R.string.app_change_password_error_499,
								Toast.LENGTH_SHORT).show();
						break;
				}
			} catch (JSONException e) {
				// Covers the empty string from a failed request, so a network error also shows the
				// failure toast.
				e.printStackTrace();
				Toast.makeText(mainActivity,
						R.string.app_change_password_error_499,
						Toast.LENGTH_SHORT).show();
			}  catch(Exception e) {
				e.printStackTrace();
			}
    	}
	};
	
    /**
     * Reads oldPwd and newPwd set by the dialog just before the thread started, and posts the
     * reply to changePwdHandler.
     */
    Runnable  changePwdRunnable = new  Runnable(){  
 
    	@Override  
    	public void run() {  
    		// Blocks on the network, which is why this runs on changePwdThread and not on the UI
    		// thread.
    		String result = changePwd(oldPwd, newPwd);  
    		
    		Message msg = new Message();  
    		Bundle data = new Bundle();  
    		data.putString("result", result);  
    		msg.setData(data);  
    		changePwdHandler.sendMessage(msg); 
    	}  
    };
    
    /**
     * Sends a change_password command with the passport and both passwords hashed by
     * SysUtils.calcPasswordMd5, and returns the response body or "" on any failure. No uid is
     * sent, unlike the other two requests.
     */
    private String changePwd(String oldPwd, String newPwd) {
    	String url = "http://api.member-server.example:8081/member";
		HttpPost request = new HttpPost(url);
		org.json.JSONObject param = new org.json.JSONObject();  
		try {  
			param.put("action_cmd", "change_password");     
			param.put("seq_id", String.valueOf(System.currentTimeMillis()));  
			param.put("version", SysUtils.getApiVersion()); 

			String passport = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
					"", "");
			
			JSONObject bodyInfo = new JSONObject();
			bodyInfo.put("tid", passport);
			bodyInfo.put("vid", SysUtils.getVID());
			// Hashes are computed here on the worker thread from the plain values kept in the
			// fields.
			bodyInfo.put("old_password", SysUtils.calcPasswordMd5(oldPwd));
			bodyInfo.put("new_password", SysUtils.calcPasswordMd5(newPwd));
			param.put("body", bodyInfo);  
			
			// the request carries password hashes and the session token, so it is not logged
			Log.w(TAG, "ble change password request");
			// The same JSON envelope as the profile and avatar requests, posted as the request
			// entity.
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
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Returned after any caught exception; changePwdHandler turns it into the failure toast.
		return "";
	}
}
