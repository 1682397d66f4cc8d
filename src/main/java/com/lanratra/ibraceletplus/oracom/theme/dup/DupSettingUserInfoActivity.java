/*
 * Shows and edits the signed-in user's profile (avatar, nickname, gender, birthday, height,
 * weight, stride and unit system), and handles password change and logout. Profile edits are
 * written at once as key/value running data through IBraceletplusSQLiteHelper and mark the profile
 * as changed. The profile itself is sent to the server only from the logout button, and only when
 * changes are pending. Each network call runs on a new Thread whose Runnable posts the raw reply
 * string to a Handler on the UI thread, which parses error_code. A broadcast receiver keeps the
 * BLE connection label current and resets the screen after logout.
 */
package com.lanratra.ibraceletplus.oracom.theme.dup;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothProfile;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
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
import java.net.URLDecoder;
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

public class DupSettingUserInfoActivity extends Activity {

	private static final String TAG = "DupSettingUserInfoActivity";
	/**
	 * Request codes passed to startActivityForResult and routed on in onActivityResult. An album
	 * pick and a camera capture both lead into the crop step, and the crop result carries the
	 * final avatar bitmap.
	 */
	private static final int REQUEST_CODE_PICK_IMAGE = 0;
	private static final int REQUEST_CODE_CAPTURE_CAMEIA = 1;
	private static final int REQUEST_CODE_CAPTURE_CROP = 2;

	private CircleImageView civUserIcon;
	private TextView tvUserName;
	private LinearLayout llDownloadPersonalInfo;
	private LinearLayout llLogin;
	protected TextView tvLogin;
	private ImageView ivMale;
	private ImageView ivFemale;
	private String username;
	private LinearLayout llBirthday;
	private TextView tvBirthday;
	private LinearLayout llUnit;
	private TextView tvUnit;
	private EditText etNickName;

	/**
	 * Set true while initHeight, initWeight and initStride rewrite the fields. The TextWatchers
	 * then skip updateHeight, updateWeight and updateStride, so reformatted display text (with a
	 * unit suffix or a converted value) is not saved back as if the user had typed it.
	 */
	protected boolean bInit = false;
	/**
	 * Mirrors the stored update_userinfo_state flag through setUserInfoChanged. It decides whether
	 * the logout button uploads the profile first, and it is handed back to the caller as the
	 * infoChanged extra.
	 */
	protected boolean infoChanged = false;
	private LinearLayout llChangePwd;

	private TextView tvConnectState;

	/**
	 * Shared database helper, recreated in each onCreate and closed in onDestroy. Every profile
	 * read and write in this class goes through it as running data keyed by name.
	 */
	public static IBraceletplusSQLiteHelper iBraceletplusHelper = null;

	private EditText tvHeight;
	private EditText tvWeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_setting_userinfo);

		// The helper must exist before init, because init reads stored values to fill the views.
		initDb();
		init();
	}

	private void initDb() {
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, CommonAttributes.APP_DBNAME,
				null, CommonAttributes.APP_DBVER);
	}

	/**
	 * SINGLE_TOP together with CLEAR_TOP brings an existing LoginActivity forward and drops the
	 * activities above it, rather than stacking a new instance. This screen then finishes.
	 */
	private void backToLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(intent);
		finish();
	}

	/*
	 * 头像 Data
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The album result is handled whenever an Intent comes back, whatever the resultCode, and
		// its Uri goes straight to the crop step.
		if (requestCode == REQUEST_CODE_PICK_IMAGE) {
			if (data != null) {
				Uri uri = data.getData();
				// 开始对图片进行裁剪处理
				startPhotoZoom(uri);
			}
		} else if (requestCode == REQUEST_CODE_CAPTURE_CAMEIA && resultCode == Activity.RESULT_OK) {
			// The camera wrote to headimg_temp.jpg in this directory because getImageFromCamera
			// passed that file as EXTRA_OUTPUT. Only RESULT_OK starts the crop.
			String imgPath = SysUtils.createSDCardDir("/oracom/imgs");
			if (imgPath.length() != 0) {
				File temp = new File(imgPath + "/headimg_temp.jpg");
				startPhotoZoom(Uri.fromFile(temp));
			}
		} else if (requestCode == REQUEST_CODE_CAPTURE_CROP) {
			// With return-data set in startPhotoZoom, the cropped bitmap arrives inside the Intent
			// extras rather than as a file.
			if (data != null) {
				setPicToView(data);
			}
		}
	}

	/**
	 * Launches the system crop activity with a 1:1 aspect ratio and a 160 x 160 output, and asks
	 * for the bitmap to be returned in the result Intent. The result comes back under
	 * REQUEST_CODE_CAPTURE_CROP.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 160);
		intent.putExtra("outputY", 160);
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQUEST_CODE_CAPTURE_CROP);
	}

	/**
	 * Path of the saved avatar JPEG. setPicToView writes it on the UI thread, and
	 * updateUserAvatarRunnable reads it on the upload thread.
	 */
	private String curAvatarFilename;

	/**
	 * Saves the cropped bitmap as headimg.jpg, starts the upload and shows the bitmap in the
	 * avatar view. The save is synchronous and comes before the thread start because the upload
	 * reads the file named in curAvatarFilename. resetUI loads the same file name to show the
	 * avatar on later visits.
	 */
	private void setPicToView(Intent picdata) {
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			String imgPath = SysUtils.createSDCardDir("/oracom/imgs");
			if (imgPath.length() != 0) {
				curAvatarFilename = imgPath + "/" + "headimg.jpg";
				saveMyBitmap(photo, curAvatarFilename);
			}
			
			updateUserAvatarThread = new Thread(updateUserAvatarRunnable);
			updateUserAvatarThread.start();

			if (civUserIcon != null) {
				civUserIcon.setImageBitmap(photo);
			}
		}
	}

	/**
	 * Writes the bitmap as a JPEG at quality 100, replacing any existing file. If the file cannot
	 * be opened it returns without writing anything; failures in flush or close are only logged.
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

	/**
	 * Opens an image picker. The chosen Uri returns to onActivityResult under
	 * REQUEST_CODE_PICK_IMAGE.
	 */
	protected void getImageFromAlbum() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
	}

	/**
	 * Asks the camera to store its picture as headimg_temp.jpg in the app's image directory. When
	 * createSDCardDir returns an empty path, the camera is not launched at all.
	 */
	protected void getImageFromCamera() {
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");

		String imgPath = SysUtils.createSDCardDir("/oracom/imgs");
		if (imgPath.length() != 0) {
			intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(imgPath, "headimg_temp.jpg")));
			startActivityForResult(intent, REQUEST_CODE_CAPTURE_CAMEIA);
		}
	}

	/**
	 * Static variant that writes through a buffered stream and reports the outcome: true once the
	 * stream is closed, false if any exception is thrown along the way.
	 */
	public static boolean saveImage(Bitmap photo, String spath) {
		try {
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(spath, false));
			photo.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();
			bos.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	protected Thread updateUserInfoThread;
	/**
	 * Runs on the UI thread with the profile-update reply. Once error_code parses, the logout
	 * thread starts whatever the code was. An empty or non-JSON reply raises JSONException, shows
	 * error_40001 and starts no logout. An error_code that is not a JSON string fails the cast and
	 * is only logged.
	 */
	Handler updateUserInfoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String result = msg.getData().getString("result");
			Log.i(TAG, "result:" + result);

			try {
				JSONObject resultObj = new JSONObject(result);
				int errorCode = Integer.valueOf((String) resultObj
						.get("error_code"));

				Log.w(TAG, "ble login result : " + errorCode);
				switch (errorCode) {
				case 200: {
					break;
				}

				}
				// The logout starts after every parsed reply, failures included, so pressing
				// logout with pending changes always ends in a logout attempt once the update
				// answer parses.
				logoutThread = new Thread(logoutRunnable);
				logoutThread.start();
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(DupSettingUserInfoActivity.this, R.string.error_40001,
						Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Worker-thread body. It makes the blocking HTTP call and hands the reply string to the
	 * UI-thread handler in a Message bundle under the key result.
	 */
	Runnable updateUserInfoRunnable = new Runnable() {

		@Override
		public void run() {
			String result = updateUserInfo();
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("result", result);
			msg.setData(data);
			updateUserInfoHandler.sendMessage(msg);
		}
	};

	protected Thread updateUserAvatarThread;

	/**
	 * Code 200 needs no action, because the avatar view was already updated before the upload
	 * began. Any other parsed code goes to process_errorcode for a dialog. An empty reply, which
	 * is what a failed request returns, fails JSON parsing and shows error_40001.
	 */
	Handler updateUserAvatarHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String result = msg.getData().getString("result");
			Log.i(TAG, "result:" + result);

			try {
				JSONObject resultObj = new JSONObject(result);
				int errorCode = Integer.valueOf((String) resultObj.get("error_code"));
				Log.w(TAG, "ble update user avatar result : " + errorCode);
				switch (errorCode) {
				case 200: {
					break;
				}
				default: {
					process_errorcode(errorCode, resultObj);
					break;
				}

				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(DupSettingUserInfoActivity.this, R.string.error_40001,
						Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Reads curAvatarFilename at run time, so it uploads whichever file setPicToView saved just
	 * before starting this thread.
	 */
	Runnable updateUserAvatarRunnable = new Runnable() {

		@Override
		public void run() {
			String result = updateUserAvatar(curAvatarFilename);
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("result", result);
			msg.setData(data);
			updateUserAvatarHandler.sendMessage(msg);
		}
	};
	protected Thread logoutThread;
	/**
	 * Uses a Handler.Callback that returns true. The server's error_code is only logged. The
	 * finally block clears local user data and broadcasts ACTION_APP_LOGOUT even when the reply is
	 * empty or unparsable, so the local logout happens whether or not the server call succeeded.
	 */
	Handler logoutHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			String result = msg.getData().getString("result");
			Log.i(TAG, "result:" + result);

			try {
				JSONObject resultObj = new JSONObject(result);
				int errorCode = Integer.valueOf((String) resultObj
						.get("error_code"));

				Log.w(TAG, "ble login result : " + errorCode);
				switch (errorCode) {
				case 200:

					break;
				default:
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				resetLocalUserInfo();

				// This activity's own receiver catches this action and calls resetUI, which
				// switches the screen to the demo-user state.
				Intent intent = new Intent(
						"com.lanratra.smartband.ACTION_APP_LOGOUT");
				sendBroadcast(intent);
			}
			return true;
		}
	});

	Runnable logoutRunnable = new Runnable() {

		@Override
		public void run() {
			String result = logout();
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("result", result);
			msg.setData(data);
			logoutHandler.sendMessage(msg);
		}
	};

	/**
	 * Registered at the end of init and unregistered in onDestroy. Being registered on the
	 * activity, it runs on the main thread, so it can update views directly.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.lanratra.ibraceletplus.oracom.BLESTATECHANGED_BROADCAST")) {
				// A missing state extra defaults to 0, which is
				// BluetoothProfile.STATE_DISCONNECTED.
				int state = intent.getIntExtra("state", 0);
				onNotifyBleState(state);
			} else if (action
					.equals("com.example.bluetooth.le.ACTION_GATT_STACK_ERROR")) {
				Resources res = getResources();
				String stateText = res.getString(R.string.state_ble_stack_error);
				tvConnectState.setText(stateText);
			} else if (action
					.equals("com.lanratra.smartband.ACTION_APP_LOGOUT")) {
				// The pending-change flag is cleared before resetUI because the local profile has
				// just been deleted, leaving nothing to upload.
				setUserInfoChanged(false);
				resetUI();
			}
		}
	};

	/**
	 * Filled by the password dialog on the UI thread. changePwdRunnable reads them on the worker
	 * thread started right after they are set.
	 */
	private String newPwd;
	private String newPwd2;
	private String oldPwd;
	
	/**
	 * Only code 200 shows the success text. The listed codes, any other code and an unparsable
	 * reply all show the same error_499 text, so no code reaches process_errorcode from here.
	 */
	Handler changePwdHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String result = msg.getData().getString("result");
			Log.i(TAG, "result:" + result);
			try {
				JSONObject resultObj = new JSONObject(result);
				int errorCode = Integer
						.valueOf((String) resultObj.get("error_code"));

				Log.w(TAG, "ble change password result : " + errorCode);
				switch (errorCode) {
				case 200: {
					Toast.makeText(DupSettingUserInfoActivity.this,
							R.string.app_change_password_success,
							Toast.LENGTH_SHORT).show();
					break;
				}
				case 41004:
				case 42001:
				case 42002:
				case 42003:
				case 42004:
				{
					Toast.makeText(DupSettingUserInfoActivity.this,
							R.string.app_change_password_error_499,
							Toast.LENGTH_SHORT).show();
					break;
				}
				default: {
					Toast.makeText(DupSettingUserInfoActivity.this,
							R.string.app_change_password_error_499,
							Toast.LENGTH_SHORT).show();
					break;
				}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(DupSettingUserInfoActivity.this,
						R.string.app_change_password_error_499,
						Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private Thread changePwdThread;

	Runnable changePwdRunnable = new Runnable() {

		@Override
		public void run() {
			String result = changePwd(oldPwd, newPwd);
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("result", result);
			msg.setData(data);
			changePwdHandler.sendMessage(msg);
		}
	};
	
	/**
	 * Wires every control, fills the views from stored running data, then calls resetUI, sets the
	 * BLE label from the stored cur_ble_state and registers the receiver. resetUI comes near the
	 * end because it uses views found earlier here: the avatar, name, nickname, login label,
	 * gender, birthday and unit views.
	 */
	private void init() {
		// 返回
		LinearLayout llBack = (LinearLayout) this.findViewById(R.id.llBack);
		llBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Always returns RESULT_CANCELED, even after edits; callers learn about changes
				// only from the infoChanged extra.
				Intent data = new Intent();
				data.putExtra("infoChanged", infoChanged);
				setResult(Activity.RESULT_CANCELED, data);
				finish();
			}
		});

		civUserIcon = (CircleImageView) this.findViewById(R.id.civUserIcon);
		if (civUserIcon != null) {

			civUserIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Resources res = getResources();
					new AlertDialog.Builder(DupSettingUserInfoActivity.this)
							.setTitle(R.string.change_avata)
							.setItems(
									new String[] {
											res.getString(R.string.change_avata_from_album),
											res.getString(R.string.change_avata_from_camera) },
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											dialog.dismiss();
											// The item index follows the order of the string
											// array: 0 opens the album, 1 opens the camera.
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
									}).setNegativeButton(R.string.action_cancel, null)
							.show();
				}
			});
		}

		// 读取个人信息
		IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "", "");
		
		tvUserName = (TextView) findViewById(R.id.tvUserName);
		etNickName = (EditText) findViewById(R.id.etNickName);
		// Saves the nickname on every text change and marks the profile changed. Nothing is sent
		// to the server until logout uploads the profile.
		etNickName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				setUserInfoChanged(true);

				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "nickname",
						s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		// 登录(退出)
		tvLogin = (TextView) findViewById(R.id.tvLogin);
		llLogin = (LinearLayout) findViewById(R.id.llLogin);
		llLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty passport means no one is signed in, so the button goes to the login
				// screen. Otherwise it logs out, uploading the profile first when infoChanged is
				// set; updateUserInfoHandler then starts the logout thread.
				String passport = IBraceletplusSQLiteHelper.getRunningData(
						iBraceletplusHelper, "", "");
				if (passport.length() > 0) {
					if (infoChanged){
						updateUserInfoThread = new Thread(updateUserInfoRunnable);
						updateUserInfoThread.start();
					}else{
						logoutThread = new Thread(logoutRunnable);
						logoutThread.start();
					}
				} else {
					backToLogin();
				}
			}
		});

		llDownloadPersonalInfo = (LinearLayout) findViewById(R.id.llDownloadPersonalInfo);
		llDownloadPersonalInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(DupSettingUserInfoActivity.this,
						SetPersonalInfoActivity.class);
				startActivity(intent);
			}
		});
		
		// 修改密码
		llChangePwd = (LinearLayout) findViewById(R.id.llChangePwd);
		llChangePwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A password change needs a stored passport. Without one, a toast asks the user to
				// log in and no dialog opens.
				String passport = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "", "");
				if (passport.length() == 0) {
					Toast.makeText(DupSettingUserInfoActivity.this, 
							R.string.app_change_password_error_need_login, Toast.LENGTH_SHORT).show();
				}else{
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View outerView = inflater.inflate(R.layout.popup_window_change_pwd, null);
					final EditText etOldPwd = (EditText) outerView.findViewById(R.id.etOldPwd);
					final EditText etNewPwd = (EditText) outerView.findViewById(R.id.etNewPwd);
					final EditText etNewPwd2 = (EditText) outerView.findViewById(R.id.etNewPwd2);
					new AlertDialog.Builder(DupSettingUserInfoActivity.this)
					.setView(outerView)
					.setTitle(R.string.setting_change_pwd)
					.setPositiveButton(R.string.action_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									oldPwd = etOldPwd.getText().toString();
									// 密码6~16位
									newPwd = etNewPwd.getText().toString();
									newPwd2 = etNewPwd2.getText().toString();
									// The checks run in order: first the length (blank, or outside
									// PWD_LEN_MIN to PWD_LEN_MAX), then whether the two new
									// entries match. A too-short entry therefore shows the length
									// toast even when both fields agree. The old password is not
									// checked locally.
									if (newPwd == null || newPwd.trim().equals("") ||
											newPwd.length() < CommonAttributes.PWD_LEN_MIN || 
											newPwd.length() > CommonAttributes.PWD_LEN_MAX){
										String info = String.format(
												getResources().getString(R.string.app_login_password_len_invalid), 
												CommonAttributes.PWD_LEN_MIN, CommonAttributes.PWD_LEN_MAX);
										Toast.makeText(DupSettingUserInfoActivity.this, 
												info, Toast.LENGTH_SHORT)
										.show();
										
									}else if (!newPwd.equals(newPwd2)){
										Toast.makeText(DupSettingUserInfoActivity.this, 
												R.string.app_change_password_error_new_pwd_unmatch, 
												Toast.LENGTH_SHORT).show();
									}else{
										// The network thread starts only when both checks pass.
										// oldPwd and newPwd were set above for the runnable to
										// read.
										changePwdThread = new Thread(changePwdRunnable);
										changePwdThread.start();
									}
								}
							})
					.setNegativeButton(R.string.action_cancel, null).show();
				}
			}
		});
		
		/*
		 * 性别 Gender
		 */
		ivMale = (ImageView) findViewById(R.id.ivMale);
		ivFemale = (ImageView) findViewById(R.id.ivFemale);
		// Gender is stored as 1 for male and 2 for female.
		ivMale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ivMale.setImageResource(R.drawable.male_selected);
				ivFemale.setImageResource(R.drawable.female_unselected);

				setUserInfoChanged(true);

				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Gender",
						String.valueOf(1));
			}
		});

		ivFemale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ivMale.setImageResource(R.drawable.male_unselected);
				ivFemale.setImageResource(R.drawable.female_selected);

				setUserInfoChanged(true);

				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Gender",
						String.valueOf(2));
			}
		});

		// Any stored value other than 1 shows female as selected. When nothing is stored, the
		// default of 1 shows male.
		if (Integer.valueOf(IBraceletplusSQLiteHelper
				.getRunningData(iBraceletplusHelper, "Gender", String.valueOf(1))) == 1) {
			ivMale.setImageResource(R.drawable.male_selected);
			ivFemale.setImageResource(R.drawable.female_unselected);
		} else {
			ivMale.setImageResource(R.drawable.male_unselected);
			ivFemale.setImageResource(R.drawable.female_selected);
		}

		/*
		 * 生日 Birthday
		 */
		llBirthday = (LinearLayout) findViewById(R.id.llBirthday);
		tvBirthday = (TextView) findViewById(R.id.tvBirthday);

		// The birthday is stored as year-month-day joined by hyphens, and the split expects three
		// numeric parts. For example, 1980-01-01 yields 1980, 1 and 1, which are shown zero-padded
		// again.
		String[] birthdayEle = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
				"Birthday", String.valueOf("1980-01-01")).split("-");
		int year = Integer.valueOf(birthdayEle[0]);
		int month = Integer.valueOf(birthdayEle[1]);
		int day = Integer.valueOf(birthdayEle[2]);
		tvBirthday.setText(String.format("%1$04d-%2$02d-%3$02d", year, month,
				day));

		llBirthday.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Re-reads the stored birthday on each click, so the picker starts at the latest
				// saved value rather than the one read when init ran.
				String[] birthdayEle = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
						"Birthday", String.valueOf("1980-01-01")).split("-");
				final int year = Integer.valueOf(birthdayEle[0]);
				final int month = Integer.valueOf(birthdayEle[1]);
				final int day = Integer.valueOf(birthdayEle[2]);

				LayoutInflater inflater = (LayoutInflater) v.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View outerView = inflater.inflate(R.layout.wheel_birthday_view,
						null);

						final NumberPicker npYear = (NumberPicker) outerView.findViewById(R.id.wheel_view_wv_year);
						// The year runs from 1900 to 2014, the month from 1 to 12 and the day from
						// 1 to 31. The day range does not follow the chosen month; impossible
						// dates are corrected when OK is pressed.
						npYear.setMaxValue(2014);
						npYear.setMinValue(1900);
						npYear.setValue(year);
						npYear.setFocusable(true);
				        npYear.setFocusableInTouchMode(true);
				        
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

						new AlertDialog.Builder(DupSettingUserInfoActivity.this)
								.setView(outerView)
								.setTitle(
										getResources().getString(
												R.string.user_profile_birthday_title))
								.setPositiveButton(
										getResources().getString(
												R.string.action_ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												int year = npYear.getValue();
												int month = npMonth.getValue();
												// Clamps the day to the month's real length.
												// GregorianCalendar months are 0-based, hence month
												// - 1. Choosing 2001, 2, 31 gives a maximum of 28,
												// so 2001-02-28 is saved; in 2000, a leap year, the
												// maximum is 29.
												int day = Math.min(npDay.getValue(), new GregorianCalendar(year, month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH));
												String birthday = String.format(
														"%1$04d-%2$02d-%3$02d",
														year, month, day);
												tvBirthday.setText(birthday);

												setUserInfoChanged(true);

												IBraceletplusSQLiteHelper
														.addRunningData(iBraceletplusHelper,
																"Birthday",
																String.valueOf(birthday));
											}
										})
								.setNegativeButton(
										getResources().getString(
												R.string.action_cancel), null)
								.show();
			}
		});

		// bInit is raised so the setText calls inside the three init methods do not trigger the
		// text watchers and write formatted text back to storage.
		bInit = true;
		initHeight();
		initWeight();
		initStride();
		bInit = false;

		/*
		 * 单位 Unit
		 */
		llUnit = (LinearLayout) findViewById(R.id.llUnit);
		tvUnit = (TextView) findViewById(R.id.tvUnit);

		// A distanceUnit of 0 means metric and 1 means US; any other value leaves tvUnit's text
		// unchanged.
		switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
				"distanceUnit", String.valueOf(0)))) {
		case 0: {
			tvUnit.setText(getResources().getString(
					R.string.setting_user_info_unit_metric));
			break;
		}
		case 1: {
			tvUnit.setText(getResources().getString(
					R.string.setting_user_info_unit_us));
			break;
		}
		}

		llUnit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String[] itemsType = new String[] {
						getResources().getString(
								R.string.setting_user_info_unit_metric),
						getResources().getString(
								R.string.setting_user_info_unit_us) };
				LayoutInflater inflater = (LayoutInflater) v.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View outerView = inflater.inflate(R.layout.wheel_view,
						null);
				final WheelView wv = (WheelView) outerView
						.findViewById(R.id.wheel_view_wv);
				wv.setItems(Arrays.asList(itemsType));
				
				int unitType = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"distanceUnit",String.valueOf(0)));
				// The wheel's item index equals the stored distanceUnit value, so this pre-selects
				// the current choice.
				wv.setSeletion(unitType);
				wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
					@Override
					public void onSelected(int selectedIndex, String item) {
					}
				});

				new AlertDialog.Builder(DupSettingUserInfoActivity.this)
						.setView(outerView)
						.setTitle(
								getResources()
										.getString(
												R.string.user_profile_unit_type_title))
						.setPositiveButton(
								getResources().getString(R.string.action_ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// The selected index is saved as the new distanceUnit. The
										// stored height, weight and stride stay in cm and kg, so
										// only their display is rebuilt below.
										int distanceUnit = wv.getSeletedIndex();
										switch (distanceUnit) {
										case 0: {
											tvUnit.setText(getResources()
													.getString(
															R.string.setting_user_info_unit_metric));
											break;
										}
										case 1: {
											tvUnit.setText(getResources()
													.getString(
															R.string.setting_user_info_unit_us));
											break;
										}
										}

										setUserInfoChanged(true);

										IBraceletplusSQLiteHelper
												.addRunningData(iBraceletplusHelper,
														"distanceUnit",
														String.valueOf(distanceUnit));

										// Rebuilding under bInit converts the displayed numbers
										// into the new unit without writing the converted text
										// back into storage.
										bInit = true;
										initHeight();
										initWeight();
										initStride();
										bInit = false;
									}
								})
						.setNegativeButton(
								getResources().getString(R.string.action_cancel),
								null).show();
			}
		});

		resetUI();

		tvConnectState = (TextView) findViewById(R.id.tvConnectState);
		// The last BLE state stored elsewhere in the app. It defaults to ble_disconnected, so the
		// label has a value before any broadcast arrives.
		int state = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
				"cur_ble_state", String.valueOf(CommonAttributes.ble_disconnected)));
		this.onNotifyBleState(state);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction("com.lanratra.ibraceletplus.oracom.BLESTATECHANGED_BROADCAST");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_STACK_ERROR");
		intentFilter.addAction("com.lanratra.smartband.ACTION_APP_LOGOUT");
		this.registerReceiver(receiver, intentFilter);
	}

	/**
	 * Shows the stored height (cm, default 170) in the current unit and sets up editing. In metric
	 * mode the field shows the number followed by the cm label; editing strips the label, and each
	 * change is saved through updateHeight. In US mode the field shows feet and inches, and
	 * gaining focus opens a picker dialog instead of the keyboard; OK converts the choice back to
	 * cm.
	 */
	private void initHeight() {
		tvHeight = (EditText) findViewById(R.id.tvHeight);
		tvHeight.clearFocus();
		String height = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Height",
				String.valueOf(170));
	
		switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
				"distanceUnit", String.valueOf(0)))) {
		case 0: {
			String unit = getResources().getString(R.string.height_unit_cm);
			tvHeight.setText(String.format("%1$s %2$s", height, unit));
			tvHeight.addTextChangedListener(new TextWatcher() {
	
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
	
					// Skipped while bInit is set, so text changes made by the code itself are not
					// saved.
					if(!bInit){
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
			tvHeight.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// On gaining focus, the unit suffix is dropped so only the number is edited;
					// for example, "170 cm" becomes "170" with the cursor at the end. On losing
					// focus, updateHeight saves the number and the unit is put back.
					if (hasFocus) {
						InputMethodManager inputManager = (InputMethodManager) DupSettingUserInfoActivity.this
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.toggleSoftInput(0,
								InputMethodManager.HIDE_NOT_ALWAYS);
	
						String unit = "";
						switch (Integer.valueOf(IBraceletplusSQLiteHelper
								.getRunningData(iBraceletplusHelper, "distanceUnit",
										String.valueOf(0)))) {
						case 0: {
							unit = getResources().getString(
									R.string.height_unit_cm);
							break;
						}
						}
	
						String[] items = tvHeight.getText().toString()
								.split(" ");
						tvHeight.setText(items[0]);
						tvHeight.setSelection(tvHeight.getText().length());
					} else {
						String content = updateHeight();
						tvHeight.setText(content);
					}
				}
			});
			break;
		}
		case 1: {
			final String unitFeet = getResources().getString(R.string.height_unit_feet);
			final String unitInch = getResources().getString(R.string.height_unit_inch);
			float fHeight = 0f;
			try {
				fHeight = Float.valueOf(height);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Converts cm to whole inches, then splits the total into feet and remaining inches. A
			// rounded total of 70 inches gives 70 / 12 = 5 feet and 70 % 12 = 10 inches. A stored
			// height that does not parse leaves 0, shown as 0 feet 0 inches.
			float totalHeightInch = Math.round(fHeight * CommonAttributes.CM2INCH);
			final int heightFeet = (int) (totalHeightInch / 12.0f);
			float floatHeightInch = totalHeightInch % 12.0f;
			// The remainder is already a whole number after Math.round, so the HALF_UP step only
			// turns it into an int.
			final int heightInch = (int) (new BigDecimal(floatHeightInch).setScale(0,BigDecimal.ROUND_HALF_UP).doubleValue());
			String heightInchString = String.valueOf(heightInch);
			tvHeight.setText(String.format("%1$d %2$s %3$s %4$s", 
					heightFeet, unitFeet, heightInchString, unitInch));
			tvHeight.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(final View v, boolean hasFocus) {
					if (hasFocus) {
						LayoutInflater inflater = (LayoutInflater) v.getContext()
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View outerView = inflater.inflate(R.layout.wheel_height_us_view,
								null);
						
						final NumberPicker npFeet = (NumberPicker) outerView.findViewById(R.id.wheel_view_wv_feet);
						npFeet.setMaxValue(8);
						npFeet.setMinValue(3);
						npFeet.setValue(heightFeet);
						npFeet.setFocusable(true);
				        npFeet.setFocusableInTouchMode(true);
				        
				        final NumberPicker npInch = (NumberPicker) outerView.findViewById(R.id.wheel_view_wv_inch);
				        npInch.setMaxValue(11);
				        npInch.setMinValue(0);
				        npInch.setValue(heightInch);
				        npInch.setFocusable(true);
				        npInch.setFocusableInTouchMode(true);
				        
						new AlertDialog.Builder(
								DupSettingUserInfoActivity.this)
								.setView(outerView)
								.setTitle(
										getResources()
												.getString(
														R.string.user_profile_height_title))
								.setPositiveButton(
										getResources()
												.getString(
														R.string.action_ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
											    int feet = npFeet.getValue();
											    int inch = npInch.getValue();
												// Converts the choice back: total inches divided by
												// CM2INCH, rounded HALF_UP to one decimal. For
												// example, 5 feet 10 inches gives 70 inches before
												// the division. The stored value is in cm, while the
												// field shows the chosen feet and inches.
												float cmHeight = (float)(feet*12+inch)/CommonAttributes.CM2INCH;
												BigDecimal b = new BigDecimal(cmHeight);
												String heightCmString = String.valueOf(b.setScale(1,BigDecimal.ROUND_HALF_UP).doubleValue());

												setUserInfoChanged(true);
	
												IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
														"Height", heightCmString);
												tvHeight.setText(String.format("%1$d %2$s %3$s %4$s", feet, unitFeet, inch, unitInch));
											}
										})
								.setNegativeButton(
										getResources().getString(
												R.string.action_cancel),
										null).show();
					}
				}
			});
			break;
		}
		}
	}

	/**
	 * Takes the first space-separated token of the field as the number. In metric mode it saves
	 * that token as Height and marks the profile changed. No other unit has a case here, so
	 * nothing is saved. It returns the token followed by the unit, for example "172 cm", which the
	 * focus-loss handler writes back into the field.
	 */
	private String updateHeight() {
		String unit = "";
		String[] items = tvHeight.getText().toString().split(" ");

		switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
				"distanceUnit", String.valueOf(0)))) {
		case 0: {
			unit = getResources().getString(R.string.height_unit_cm);

			setUserInfoChanged(true);

			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
					"Height", items[0]);
			break;
		}
		}
		return String.format("%1$s %2$s", items[0], unit);

	}

	/**
	 * Shows the stored weight (kg, default 70), either as kg or, in US mode, converted to pounds
	 * to one decimal. It then attaches the text watcher and focus handler, which apply in both
	 * modes.
	 */
	private void initWeight() {
		tvWeight = (EditText) findViewById(R.id.tvWeight);
		tvWeight.clearFocus();
		String weight = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Weight",
				String.valueOf(70));
		String unit;
		switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
				"distanceUnit", String.valueOf(0)))) {
		case 0: {
			unit = getResources().getString(R.string.weight_unit_kg);
			tvWeight.setText(String.format("%1$s %2$s", weight, unit));
			break;
		}
		case 1: {
			unit = getResources().getString(R.string.weight_unit_lb);

			float lbWeight = 0f;
			try {
				// A stored weight that does not parse leaves 0, shown as 0.0 lb. For 70 kg the
				// field shows 70 times KG2LB, rounded HALF_UP to one decimal.
				lbWeight = Float.valueOf(weight)*CommonAttributes.KG2LB;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// new BigDecimal(float) takes the float's exact binary value, so the rounding works on
			// that value rather than on its printed form.
			String lbWeightString = String.valueOf(new BigDecimal(lbWeight).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());
			tvWeight.setText(String.format("%1$s %2$s", lbWeightString, unit));
			break;
		}
		}

		tvWeight.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				if(!bInit){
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
		tvWeight.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					InputMethodManager inputManager = (InputMethodManager) DupSettingUserInfoActivity.this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.toggleSoftInput(0,
							InputMethodManager.HIDE_NOT_ALWAYS);

					String unit = "";
					switch (Integer.valueOf(IBraceletplusSQLiteHelper
							.getRunningData(iBraceletplusHelper, "distanceUnit",
									String.valueOf(0)))) {
					case 0: {
						unit = getResources().getString(
								R.string.weight_unit_kg);
						break;
					}
					case 1: {
						unit = getResources().getString(
								R.string.weight_unit_lb);
						break;
					}
					}

					String[] items = tvWeight.getText().toString()
							.split(" ");
					// Drops the unit suffix so only the number is edited; for example, "154.3 lb"
					// becomes "154.3".
					tvWeight.setText(items[0]);
					tvWeight.setSelection(tvWeight.getText().length());
				} else {
					String content = updateWeight();
					tvWeight.setText(content);
				}
			}
		});
	}

	/**
	 * In metric mode it saves the typed token as kg. In US mode it parses the token as pounds and
	 * saves kg = lb / KG2LB, rounded HALF_UP to one decimal. Both modes return the typed token
	 * plus the current unit label, so the field keeps what the user typed rather than the
	 * converted number.
	 */
	private String updateWeight() {
		String unit = "";
		String[] items = tvWeight.getText().toString().split(" ");
		switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
				"distanceUnit", String.valueOf(0)))) {
		case 0: {
			unit = getResources().getString(R.string.weight_unit_kg);

			setUserInfoChanged(true);

			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
					"Weight", items[0]);
			break;
		}
		case 1: {
			unit = getResources().getString(R.string.weight_unit_lb);

			float lbWeight;
			try {
				lbWeight = Float.valueOf(items[0]);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				// An unparsable token, such as an empty field, leaves the switch here, so the
				// stored weight and the changed flag stay as they were.
				break;
			}
			float kgWeight = lbWeight/CommonAttributes.KG2LB;
			String weightKgString = String.valueOf(new BigDecimal(kgWeight).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());

			setUserInfoChanged(true);

			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
					"Weight", weightKgString);
			break;
		}
		}
		return String.format("%1$s %2$s", items[0], unit);

	}

	/**
	 * Follows the same pattern as initWeight. The stored StepStride is in cm (default 70) and is
	 * shown either as cm or, in US mode, converted to inches with one decimal; the watcher and
	 * focus handler apply in both modes.
	 */
	private void initStride() {
		tvStepStride = (EditText) findViewById(R.id.tvStepStride);
		tvStepStride.clearFocus();
		String stride = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
				"StepStride", String.valueOf(70));
		String unit;
		switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
				"distanceUnit", String.valueOf(0)))) {
		case 0: {
			unit = getResources().getString(R.string.stride_unit_cm);
			tvStepStride.setText(String.format("%1$s %2$s", stride, unit));

			break;
		}
		case 1: {
			unit = getResources().getString(R.string.stride_unit_inch);

			float inchStride = 0f;
			try {
				inchStride = Float.valueOf(stride)*CommonAttributes.CM2INCH;
			} catch (Exception e) {
				e.printStackTrace();
			}
			String inchStrideString = String.valueOf(new BigDecimal(inchStride).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());
			tvStepStride.setText(String.format("%1$s %2$s", inchStrideString, unit));

			break;
		}
		}

		tvStepStride.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				if(!bInit){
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
		tvStepStride.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					InputMethodManager inputManager = (InputMethodManager) DupSettingUserInfoActivity.this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.toggleSoftInput(0,
							InputMethodManager.HIDE_NOT_ALWAYS);

					String unit = "";
					switch (Integer.valueOf(IBraceletplusSQLiteHelper
							.getRunningData(iBraceletplusHelper, "distanceUnit",
									String.valueOf(0)))) {
					case 0: {
						unit = getResources().getString(
								R.string.stride_unit_cm);
						break;
					}
					case 1: {
						unit = getResources().getString(
								R.string.stride_unit_inch);
						break;
					}
					}

					String[] items = tvStepStride.getText().toString()
							.split(" ");
					tvStepStride.setText(items[0]);
					tvStepStride
							.setSelection(tvStepStride.getText().length());
				} else {
					String content = updateStride();
					tvStepStride.setText(content);
				}
			}
		});
	}

	/**
	 * Metric input is stored as typed. US input in inches is stored as cm = in / CM2INCH, rounded
	 * to one decimal, and an unparsable US token skips the save. The returned text carries the
	 * typed token, not the converted value held in data.
	 */
	private String updateStride() {
		String unit = "";
		String[] items = tvStepStride.getText().toString().split(" ");
		String data = "";
		switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
				"distanceUnit", String.valueOf(0)))) {
		case 0: {
			unit = getResources().getString(R.string.stride_unit_cm);
			data = items[0];

			setUserInfoChanged(true);

			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
					"StepStride", items[0]);
			break;
		}
		case 1: {
			unit = getResources().getString(R.string.stride_unit_inch);

			float inchStride;
			try {
				inchStride = Float.valueOf(items[0]);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				break;
			}
			float cmStride = inchStride/CommonAttributes.CM2INCH;
			data = String.valueOf(new BigDecimal(cmStride).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());

			setUserInfoChanged(true);

			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
					"StepStride", data);
			break;
		}
		}
		return String.format("%1$s %2$s", items[0], unit);

	}

	/**
	 * Maps a connection state to its label: the three BluetoothProfile states, plus the app's own
	 * completed, failed and send-failed codes. Any other value keeps the disconnected text set
	 * before the switch.
	 */
	public void onNotifyBleState(int state) {
		Resources res = getResources();
		String stateText = res.getString(R.string.state_disconnected);
		switch (state) {
		case BluetoothProfile.STATE_DISCONNECTED:
			stateText = res.getString(R.string.state_disconnected);
			break;
		case BluetoothProfile.STATE_CONNECTING:
			stateText = res.getString(R.string.state_connecting);
			break;
		case BluetoothProfile.STATE_CONNECTED:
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

	@Override
	protected void onDestroy() {
		// The receiver is removed before the shared helper is closed, since its callbacks read the
		// database through resetUI.
		this.unregisterReceiver(receiver);
		iBraceletplusHelper.close();

		super.onDestroy();
	}

	/**
	 * Keeps the in-memory flag and the stored update_userinfo_state in step; the stored value is
	 * the text "true" or "false".
	 */
	private void setUserInfoChanged(boolean bChanged){
		infoChanged = bChanged;
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "update_userinfo_state", String.valueOf(bChanged));
	}
	
	/**
	 * Deletes the sign-in entries and the profile values from running data, then deletes
	 * headimg.jpg so resetUI shows the default avatar. distanceUnit and cur_ble_state are kept.
	 * After logout the unit choice therefore survives, and the defaults (170 cm, 70 kg, 70 cm
	 * stride, 1980-01-01, male) are shown in that unit.
	 */
	public void resetLocalUserInfo() {
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "");// passport
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "userid");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "username");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "nickname");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "Gender");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "Height");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "Weight");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "StepStride");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "Birthday");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "update_userinfo_state");

		// 更新头像，头像去默认头像
		String imgPath = SysUtils.createSDCardDir("/oracom/imgs");
		if (imgPath.length() != 0) {
			String headImgFilename = imgPath + "/" + "headimg.jpg";
			SysUtils.deleteFile(headImgFilename);
		}
	}
	
	/**
	 * Rebuilds the screen from stored data: the avatar file or the default drawable, the user name
	 * or the demo-user text, the login or logout label, gender, birthday, the three measurement
	 * fields (under bInit) and the unit label. Any exception is caught and logged, so a malformed
	 * stored value stops the refresh part-way without closing the screen.
	 */
	protected void resetUI() {
		try {
			// 读取头像
			String imgPath = SysUtils.createSDCardDir("/oracom/imgs");
			if (imgPath.length() != 0) {
				String headImgFilename = imgPath + "/" + "headimg.jpg";
				boolean exists = SysUtils.fileIsExists(headImgFilename);
				if (exists){
					File temp = new File(headImgFilename);
					try {
						Bitmap bm = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(temp));
						civUserIcon.setImageBitmap(bm);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}else{
					// With no saved avatar file, the male drawable is shown.
					civUserIcon.setImageResource(R.drawable.male);
				}
			}
			String passport = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "",
					"");
			username = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "username", "");
			String nickname = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "nickname", "");
			tvUserName.setText(username);
			// No passport: the screen shows the demo-user name and a login label, and the nickname
			// field keeps whatever text it already has.
			if (passport.length() == 0) {
				username = getResources().getString(R.string.demo_user);
				tvUserName.setText(username);
				tvLogin.setText(getResources().getString(
						R.string.setting_user_info_login));
			} else {
				tvUserName.setText(username);
				etNickName.setText(nickname);
				tvLogin.setText(getResources().getString(
						R.string.setting_user_info_logout));
			}

			/*
			 * 性别 Gender
			 */
			if (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
					"Gender", String.valueOf(1))) == 1) {
				ivMale.setImageResource(R.drawable.male_selected);
				ivFemale.setImageResource(R.drawable.female_unselected);
			} else {
				ivMale.setImageResource(R.drawable.male_unselected);
				ivFemale.setImageResource(R.drawable.female_selected);
			}

			/*
			 * 生日 Birthday
			 */
			String[] birthdayEle = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
					"Birthday", String.valueOf("1980-01-01")).split("-");
			int year = Integer.valueOf(birthdayEle[0]);
			int month = Integer.valueOf(birthdayEle[1]);
			int day = Integer.valueOf(birthdayEle[2]);
			tvBirthday.setText(String.format("%1$04d-%2$02d-%3$02d", year,
					month, day));

			// The same bInit guard as in init keeps the rebuilt field text from being saved as
			// user edits.
			bInit = true;
			initHeight();
			initWeight();
			initStride();
			bInit = false;

			/*
			 * 单位 Unit
			 */
			switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
					"distanceUnit", String.valueOf(0)))) {
			case 0: {
				tvUnit.setText(getResources().getString(
						R.string.setting_user_info_unit_metric));
				break;
			}
			case 1: {
				tvUnit.setText(getResources().getString(
						R.string.setting_user_info_unit_us));
				break;
			}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns the same infoChanged result as the on-screen back control. super.onKeyDown
		// is still called after finish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent data = new Intent();
			data.putExtra("infoChanged", infoChanged);
			setResult(Activity.RESULT_CANCELED, data);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private EditText tvStepStride;

	/**
	 * Shows a dialog for each known error_code, using the wheel_text_centered layout as its
	 * content; unknown codes get an error_499 toast instead. Codes 41004, 42002, 42003 and 42005
	 * go to the login screen when OK is pressed, while 42001 and 42004 stay here. Every OK handler
	 * then reads body.auth_flag, if present, and passes it to process_authflag.
	 */
	protected void process_errorcode(int errorCode, final JSONObject resultObj) 
	{
		try {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View outerView = inflater.inflate(R.layout.wheel_text_centered,
					null);
			final TextView tvText = (TextView) outerView.findViewById(R.id.text);

			String errorMsg = "";
			switch (errorCode) {
			case 41004: {
				if (tvText != null) {
					tvText.setText(R.string.error_41004);
				}
				new AlertDialog.Builder(this)
						.setView(outerView)
						.setTitle(R.string.app_info)
						.setPositiveButton(R.string.action_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// backToLogin finishes this activity, but the rest of this
										// handler still runs, so auth_flag is processed
										// afterwards.
										backToLogin();

										try {
											JSONObject jsonBody = resultObj.getJSONObject("body");
											// isNull is true for both a missing key and a JSON
											// null, so auth_flag is optional. A value that is not
											// a numeric string is only logged.
											if (!jsonBody.isNull("auth_flag")) {
												int auth_flag = Integer.valueOf((String) resultObj
														.getJSONObject("body")
														.get("auth_flag"));
												process_authflag(auth_flag);
											}
										}catch (NumberFormatException e) {
											e.printStackTrace();
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}).show();
				break;
			}
			case 42001: {
				if (tvText != null) {
					tvText.setText(R.string.error_42001);
				}
				new AlertDialog.Builder(this)
						.setView(outerView)
						.setTitle(R.string.app_info)
						.setPositiveButton(R.string.action_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										try {
											JSONObject jsonBody = resultObj.getJSONObject("body");
											if (!jsonBody.isNull("auth_flag")) {
												int auth_flag = Integer.valueOf((String) resultObj
														.getJSONObject("body")
														.get("auth_flag"));
												process_authflag(auth_flag);
											}
										} catch (NumberFormatException e) {
											e.printStackTrace();
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}).show();
				break;
			}
			case 42002: {
				if (tvText != null) {
					tvText.setText(R.string.error_42002);
				}
				new AlertDialog.Builder(this)
						.setView(outerView)
						.setTitle(R.string.app_info)
						.setPositiveButton(R.string.action_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										backToLogin();

										try {
											JSONObject jsonBody = resultObj.getJSONObject("body");
											if (!jsonBody.isNull("auth_flag")) {
												int auth_flag = Integer.valueOf((String) resultObj
														.getJSONObject("body")
														.get("auth_flag"));
												process_authflag(auth_flag);
											}
										}catch (NumberFormatException e) {
											e.printStackTrace();
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}).setNegativeButton(R.string.action_cancel, null).show();
				break;
			}
			case 42003: {
				if (tvText != null) {
					errorMsg = getString(R.string.error_42003);
					// The server's bind_username is URL-decoded and, if longer than 6 characters,
					// masked down to its first and last three: "abcdefghij" becomes "abc***hij". A
					// name of 6 characters or fewer is shown in full. A missing body throws
					// JSONException, which the outer catch takes, and then no dialog appears.
					JSONObject jsonBody = resultObj.getJSONObject("body");
					if (!jsonBody.isNull("bind_username")) {
						String bind_username = (String) resultObj
								.getJSONObject("body").get("bind_username");

						try {
							bind_username = URLDecoder.decode(
									bind_username, "utf-8");
							int len = bind_username.length();
							if(len>6){
								String a1 = bind_username.substring(0, 3);
								String a2 = bind_username.substring(len-3);
								bind_username = a1+"***"+a2;
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						errorMsg = String.format(errorMsg,
								bind_username);
					}
					tvText.setText(errorMsg);
				}
				new AlertDialog.Builder(this)
						.setView(outerView)
						.setTitle(R.string.app_info)
						.setPositiveButton(R.string.action_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										backToLogin();

										try {
											JSONObject jsonBody = resultObj.getJSONObject("body");
											if (!jsonBody.isNull("auth_flag")) {
												int auth_flag = Integer.valueOf((String) resultObj
														.getJSONObject("body")
														.get("auth_flag"));
												process_authflag(auth_flag);
											}
										}catch (NumberFormatException e) {
											e.printStackTrace();
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}).setNegativeButton(R.string.action_cancel, null).show();
				break;
			}
			// Shown under the warning title with only an OK button, and it does not leave this
			// screen.
			case 42004: {
				if (tvText != null) {
					tvText.setText(R.string.error_42004);
				}
				new AlertDialog.Builder(this)
						.setView(outerView)
						.setTitle(R.string.app_warning)
						.setPositiveButton(R.string.action_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										try {
											JSONObject jsonBody = resultObj.getJSONObject("body");
											if (!jsonBody.isNull("auth_flag")) {
												int auth_flag = Integer.valueOf((String) resultObj
														.getJSONObject("body")
														.get("auth_flag"));
												process_authflag(auth_flag);
											}
										} catch (NumberFormatException e) {
											e.printStackTrace();
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}).show();
				break;
			}
			case 42005: {
				if (tvText != null) {
					errorMsg = getString(R.string.error_42005);
					// The same decoding and masking as in 42003, applied to the error_42005 text.
					JSONObject jsonBody = resultObj.getJSONObject("body");
					if (!jsonBody.isNull("bind_username")) {
						String bind_username = (String) resultObj
								.getJSONObject("body").get("bind_username");

						try {
							bind_username = URLDecoder.decode(
									bind_username, "utf-8");
							int len = bind_username.length();
							if(len>6){
								String a1 = bind_username.substring(0, 3);
								String a2 = bind_username.substring(len-3);
								bind_username = a1+"***"+a2;
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						errorMsg = String.format(errorMsg,
								bind_username);
					}
					tvText.setText(errorMsg);
				}
				new AlertDialog.Builder(this)
						.setView(outerView)
						.setTitle(R.string.app_info)
						.setPositiveButton(R.string.action_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										backToLogin();

										try {
											JSONObject jsonBody = resultObj.getJSONObject("body");
											if (!jsonBody.isNull("auth_flag")) {
												int auth_flag = Integer.valueOf((String) resultObj
														.getJSONObject("body")
														.get("auth_flag"));
												process_authflag(auth_flag);
											}
										}catch (NumberFormatException e) {
											e.printStackTrace();
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}).setNegativeButton(R.string.action_cancel, null).show();
				break;
			}

			default: {
				Toast.makeText(this, R.string.app_auth_error_499,
						Toast.LENGTH_SHORT).show();
			}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The body is empty here, so the auth_flag values read in process_errorcode have an effect
	 * only in a subclass that overrides this.
	 */
	protected void process_authflag(int auth_flag) {
	}

	/**
	 * Blocking POST, run only from updateUserAvatarRunnable. The JSON envelope carries action_cmd,
	 * a seq_id taken from the current milliseconds, the API version, and a body holding the
	 * passport as tid, the user id, vid and the image. It returns the response body, or an empty
	 * string on any exception, which the handler then fails to parse.
	 */
	private String updateUserAvatar(String filename) {

		String url = "http://api.service.example:8081/ronaldo-member";
		HttpPost request = new HttpPost(url);
		JSONObject param = new JSONObject();
		try {
			param.put("action_cmd", "user_headimg_upload");
			param.put("seq_id", String.valueOf(System.currentTimeMillis()));
			param.put("version", SysUtils.getApiVersion());
			JSONObject bodyInfo = new JSONObject();
			String passport = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "", "");
			bodyInfo.put("tid", passport);
			String uid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
			bodyInfo.put("uid", uid);
			bodyInfo.put("vid", SysUtils.getVID());
			
			// The whole file is read into memory and encoded; Base64.DEFAULT inserts line breaks
			// into the encoded text.
			bodyInfo.put("img", Base64.encodeToString(SysUtils.readFileSdcardFileBuffer(filename), Base64.DEFAULT));
			
			bodyInfo.put("format", "jpg");
			
			param.put("body", bodyInfo);
			Log.i(TAG, "updateUserAvatar request:" + param.toString());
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

	/**
	 * Sends the logout command with only tid and vid in the body. logoutHandler only logs the
	 * reply, and local data is cleared either way.
	 */
	private String logout() {

		String url = "http://api.service.example:8081/ronaldo-member";
		HttpPost request = new HttpPost(url);
		JSONObject param = new JSONObject();
		try {
			param.put("action_cmd", "logout");
			param.put("seq_id", String.valueOf(System.currentTimeMillis()));
			param.put("version", SysUtils.getApiVersion());
			JSONObject bodyInfo = new JSONObject();
			String passport = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "", "");
			bodyInfo.put("tid", passport);
			bodyInfo.put("vid", SysUtils.getVID());
			param.put("body", bodyInfo);
			Log.i(TAG, "updateUserInfo request:" + param.toString());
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
	
	/**
	 * Uploads the stored profile. The nickname is URL-encoded as UTF-8, gender is sent as an
	 * integer, and height, weight and stride are sent as the stored strings in cm and kg. The
	 * birthday goes under birth in its stored form, and missing values fall back to the same
	 * defaults the screen shows.
	 */
	private String updateUserInfo() {

		String url = "http://api.service.example:8081/ronaldo-member";
		HttpPost request = new HttpPost(url);
		JSONObject param = new JSONObject();
		try {
			param.put("action_cmd", "user_update");
			param.put("seq_id", String.valueOf(System.currentTimeMillis()));
			param.put("version", SysUtils.getApiVersion());
			JSONObject bodyInfo = new JSONObject();
			String passport = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "", "");
			bodyInfo.put("tid", passport);
			String uid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
			bodyInfo.put("uid", uid);
			bodyInfo.put("vid", SysUtils.getVID());
			// 个人信息提交给服务器
			String nickname = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "nickname", "");
			nickname = URLEncoder.encode(nickname, "utf-8");
			bodyInfo.put("name", nickname);
			
			int nGender = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "Gender", String.valueOf(1)));
			bodyInfo.put("gender", nGender);
			
			String height = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Height",
					String.valueOf(170));
			bodyInfo.put("height", height);
			
			String weight = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Weight",
					String.valueOf(70));
			bodyInfo.put("weight", weight);
			
			String stride = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
					"StepStride", String.valueOf(70));
			bodyInfo.put("stride", stride);
			String birthday = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
					"Birthday", String.valueOf("1980-01-01"));
			bodyInfo.put("birth", birthday);

			param.put("body", bodyInfo);
			Log.i(TAG, "updateUserInfo request:" + param.toString());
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
	
	/**
	 * Both passwords pass through SysUtils.calcPasswordMd5 before sending, never as typed. The
	 * reply goes to changePwdHandler; any exception returns an empty string, which shows the
	 * error_499 toast.
	 */
	private String changePwd(String oldPwd,
			String newPwd) {

		String url = "http://api.service.example:8081/ronaldo-member";
		HttpPost request = new HttpPost(url);
		JSONObject param = new JSONObject();
		try {
			param.put("action_cmd", "change_password");
			param.put("seq_id", String.valueOf(System.currentTimeMillis()));
			param.put("version", SysUtils.getApiVersion());
			String passport = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "", "");
			JSONObject bodyInfo = new JSONObject();
			bodyInfo.put("tid", passport);
			bodyInfo.put("vid", SysUtils.getVID());
			bodyInfo.put("old_password", SysUtils.calcPasswordMd5(oldPwd));
			bodyInfo.put("new_password", SysUtils.calcPasswordMd5(newPwd));
			param.put("body", bodyInfo);
			// the request body carries password hashes, so only the command is logged
			Log.w(TAG, "ble change password request : " + param.getString("action_cmd"));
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
}
