/*
 * Runs the app's main screen: a sliding pane whose menu list fragment picks what the content pane
 * shows, a settings popup that swaps content fragments or opens other screens, and a picker for
 * firmware .bin files. Account and band data are synced with a remote JSON-over-HTTP service. Each
 * request runs on a new background thread and posts its reply string in a Bundle to a Handler
 * built on the main thread. That Handler parses the reply, stores fields in
 * IBraceletplusSQLiteHelper running data and broadcasts intents for other screens. Most handlers
 * pass a reply whose error_code isn't 200 to process_authflag, which may disconnect the band, turn
 * off history sync or show a dialog through process_errorcode; keys such as update_userinfo_state
 * and Enable_Sync_History_data tie these handlers to the exit and menu logic.
 */
package com.lanratra.ibraceletplus.oracom.theme.dup;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lanratra.ibraceletplus.oracom.BleFragmentActivity;
import com.lanratra.ibraceletplus.oracom.BluetoothLeService;
import com.lanratra.ibraceletplus.oracom.LoginActivity;
import com.lanratra.ibraceletplus.oracom.OtaUpdateBandActivity;
import com.lanratra.ibraceletplus.oracom.R;
import com.lanratra.ibraceletplus.oracom.SyncDataActivity;
import com.lanratra.ibraceletplus.oracom.utils.BleDeviceItem;
import com.lanratra.ibraceletplus.oracom.utils.CommonAttributes;
import com.lanratra.ibraceletplus.oracom.utils.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.oracom.utils.ScreenShot;
import com.lanratra.ibraceletplus.oracom.utils.SportHistoryItem;
import com.lanratra.ibraceletplus.oracom.utils.SportHistory;
import com.lanratra.ibraceletplus.oracom.utils.SysUtils;
import com.lanratra.ibraceletplus.oracom.widget.SlideMenuItem;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main activity and the callback target for DupSlideListFragment selections. It uses members
 * inherited from BleFragmentActivity, such as iBraceletplusHelper, mCurMenuItem, mCurFragmentName,
 * setFragment, disconnect, finishService, reconnectBleDevice and syncHistoryDataManual.
 */
public class DupMainActivity extends BleFragmentActivity implements
		DupSlideListFragment.Callbacks {
	private static final String TAG = "DupMainActivity";
	/**
	 * Flag for the press-twice-to-quit check in exit(). The first press sets it and mHandler
	 * clears it 2 seconds later, so a second press only quits inside that window. Because it is
	 * static, every instance of this activity shares it.
	 */
	private static boolean isExit = false;

	private SlidingPaneLayout mSlidingLayout;

	/**
	 * Avatar decoded by connectNet on a worker thread. saveFileRunnable reads it on another thread
	 * to write the file, so these fields are shared between the download and save threads.
	 */
	protected Bitmap mBitmap;
	protected String mSaveMessage;
	/**
	 * Avatar URL copied from the img_url field of a member_info reply just before connectNet is
	 * started.
	 */
	protected String imgUrl;
	/**
	 * Full path of the saved avatar, built by connectNet from the storage directory plus
	 * headimg.jpg. resetLocalUserInfo builds and deletes the same path.
	 */
	protected String curAvatarFilename;
	protected Thread logoutThread;

	private Thread addUserInfoThread;
	private Thread getUserInfoThread;
	private Thread getDeviceInfoThread;
	private Thread updateUserInfoThread;
	private Thread authDeviceThread;

	/**
	 * Maps day of month (1 to 31) to the combined activity percentage for the month last loaded by
	 * reloadHistoryActivityData. The map is cleared and refilled on each load, so it never holds
	 * days from two months.
	 */
	public static HashMap<Integer, Integer> activitys =  new HashMap<Integer, Integer>();

	private View vActionBar = null;
	/**
	 * Sent as the speed extra to OtaUpdateBandActivity when a firmware file is picked in
	 * onCreateDialog. It is 300 unless setOtaSpeed changes it.
	 */
	private int otaSpeed = 300;
	/**
	 * Id passed to removeDialog after a pick, so the managed dialog is discarded and
	 * onCreateDialog lists the files again the next time it is shown.
	 */
	private static int openfileDialogId = 0;

	/**
	 * Millisecond time of the latest startAuthDeviceThread call, used for its 10-second throttle.
	 * The starting value 0 lets the first call through.
	 */
	private long last_auth_timestamp = 0;
	
	// pop_up window
    private PopupWindow popupWindow;
    /**
     * The popup's views are rebuilt on every showPopupWindow call and dropped when an item is
     * clicked.
     */
    private LinearLayout layout;
    private ListView listView;
	/**
	 * Nine labels for the popup list. The digits are placeholders that showPopupWindow overwrites
	 * with localized strings before building the adapter. Their order must match the positions
	 * handled in the click switch.
	 */
	private String[] title = {"1", "2", "3", "4", "5", "6", "7", "8", "9"};
	
	/**
	 * Error dialog currently on screen, if any. process_errorcode dismisses it before showing a
	 * new one, so at most one of its dialogs is open at a time.
	 */
	private AlertDialog showingDialog = null;

	/**
	 * Created with the activity on the main thread. Any message it receives clears isExit; exit()
	 * posts one with a 2000 ms delay to close the quit window.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isExit = false;
		}
	};

	/**
	 * Starts the login screen, wipes locally stored account data and the cached avatar, then
	 * finishes this activity so Back can't return to it. Used by the logout handler and by OK
	 * buttons in process_errorcode.
	 */
	private void backToLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);

		resetLocalUserInfo();

		finish();
	}

	/**
	 * Runs on its own thread. It writes mBitmap to curAvatarFilename and sets mSaveMessage to the
	 * first text on success or the second on IOException. It then posts to messageHandler, which
	 * logs the text on the main thread.
	 */
	private Runnable saveFileRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				saveFile(mBitmap, curAvatarFilename);
				mSaveMessage = "图片保存成功！";
			} catch (IOException e) {
				mSaveMessage = "图片保存失败！";
				e.printStackTrace();
			}
			messageHandler.sendMessage(messageHandler.obtainMessage());
		}

	};
	private Handler messageHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			Log.d(TAG, mSaveMessage);
			return true;
		}
	});

	/**
	 * Downloads the avatar at imgUrl into mBitmap on a worker thread. It does nothing unless
	 * createSDCardDir returns a non-empty storage path. Any exception, such as a failed connection
	 * or a malformed URL, is caught and reported with a toast posted to the UI thread, because
	 * this code runs off the main thread.
	 */
	private Runnable connectNet = new Runnable() {

		@Override
		public void run() {
			try {
				String imgPath = SysUtils.createSDCardDir("/oracom/imgs");
				if (imgPath.length() != 0) {
					curAvatarFilename = new StringBuilder(imgPath).append("/")
							.append("headimg.jpg").toString();
					byte[] data = getImage(imgUrl);
					// getImage returns null for any status other than 200. The toast is posted
					// through runOnUiThread because a Toast can't be shown from this worker
					// thread.
					if (data != null) {
						mBitmap = BitmapFactory.decodeByteArray(data, 0,
								data.length);
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(DupMainActivity.this, "Image error!",
										Toast.LENGTH_SHORT).show();
							}
						});
					}
					InputStream imageStream = getImageStream(imgUrl);
					mBitmap = BitmapFactory.decodeStream(imageStream);
					if (imageStream != null)
						imageStream.close();
					// Hands off to connectHanlder on the main thread. It starts the file save only
					// when mBitmap is non-null, so a failed decode writes no file.
					connectHanlder.sendEmptyMessage(0);
					Log.d(TAG, "set image ...");
				}
			} catch (Exception e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(DupMainActivity.this, "无法链接网络！",
								Toast.LENGTH_SHORT).show();
					}
				});
				e.printStackTrace();
			}
		}
	};

	private Handler connectHanlder = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			Log.d(TAG, "display image");
			if (mBitmap != null) {

				// Saving runs on a new thread so the disk write stays off the main thread.
				new Thread(saveFileRunnable).start();

			}
			return true;
		}
	});

	/**
	 * Blocking GET with a 5-second connect timeout. It returns the whole body as bytes for status
	 * 200 and null for any other status. Because Android rejects network calls on the main thread,
	 * it must be called from a worker thread, as connectNet does.
	 */
	public byte[] getImage(String path) throws Exception {
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5 * 1000);
		conn.setRequestMethod("GET");
		InputStream inStream = conn.getInputStream();
		if (conn.getResponseCode() == 200) {
			return readStream(inStream);
		}
		return null;
	}

	/**
	 * Same request as getImage, but it hands back the open response stream for status 200 and
	 * leaves closing it to the caller; connectNet closes it after decoding. Any other status
	 * returns null.
	 */
	public InputStream getImageStream(String path) throws Exception {
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5 * 1000);
		conn.setRequestMethod("GET");

		if (conn.getResponseCode() == 200) {
			return conn.getInputStream();
		}
		return null;
	}

	/**
	 * Copies the stream into memory in chunks of up to 1024 bytes until read returns -1, closes
	 * both streams and returns the bytes. For example, a 2500-byte body needs at least three
	 * reads, at most 1024, 1024 and 452 bytes.
	 */
	public static byte[] readStream(InputStream inStream) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		outStream.close();
		inStream.close();
		return outStream.toByteArray();
	}

	/**
	 * Writes bm as a JPEG at quality 100 and replaces any file already at fileName. The finally
	 * block closes the stream even if compress or flush throws, and the IOException still reaches
	 * the caller, so saveFileRunnable can report the failure.
	 */
	public void saveFile(Bitmap bm, String fileName) throws IOException {
		File myCaptureFile = new File(fileName);
		BufferedOutputStream bos = new BufferedOutputStream(
				new FileOutputStream(myCaptureFile));
		try {
			bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();
		} finally {
			bos.close();
		}
	}

	/**
	 * Blocking POST with action_cmd member_info. The envelope that the other requests here share
	 * has action_cmd, a seq_id taken from the current millisecond clock, the API version, and a
	 * body with tid (the stored passport) and vid. It returns the raw response text, or an empty
	 * string if anything throws; the handler then fails to parse that and ignores the reply.
	 */
	private String getUserInfo() {
		String url = "http://api.band-service.example:8081/ronaldo-member";
		HttpPost request = new HttpPost(url);
		JSONObject param = new JSONObject();
		try {
			param.put("action_cmd", "member_info");
			param.put("seq_id", String.valueOf(System.currentTimeMillis()));
			param.put("version", SysUtils.getApiVersion());

			JSONObject bodyInfo = new JSONObject();
			String passport = IBraceletplusSQLiteHelper
					.getRunningData(iBraceletplusHelper,
							"",
							"");
			bodyInfo.put("tid", passport);
			bodyInfo.put("vid", SysUtils.getVID());
			param.put("body", bodyInfo);

			Log.i(TAG, "getUserInfo request:" + param.optString("action_cmd"));

			StringEntity se = new StringEntity(param.toString());
			request.setEntity(se);

			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(request);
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
	 * Same envelope as getUserInfo with action_cmd member_device_info. The handler expects the
	 * account's bound devices under body.deviceinfo. It returns an empty string on any exception.
	 */
	private String getDeviceInfo() {
		String url = "http://api.band-service.example:8081/ronaldo-member";
		HttpPost request = new HttpPost(url);
		JSONObject param = new JSONObject();
		try {
			param.put("action_cmd", "member_device_info");
			param.put("seq_id", String.valueOf(System.currentTimeMillis()));
			param.put("version", SysUtils.getApiVersion());

			JSONObject bodyInfo = new JSONObject();
			String passport = IBraceletplusSQLiteHelper
					.getRunningData(iBraceletplusHelper,
							"",
							"");
			bodyInfo.put("tid", passport);
			bodyInfo.put("vid", SysUtils.getVID());
			param.put("body", bodyInfo);

			Log.i(TAG, "getDeviceInfo request:" + param.optString("action_cmd"));

			StringEntity se = new StringEntity(param.toString());
			request.setEntity(se);

			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(request);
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
	 * Main-thread half of the member_info request; it parses the reply posted by
	 * getUserInfoRunnable. error_code must be a JSON string holding an integer. A numeric value
	 * throws ClassCastException and an empty reply throws JSONException, and the catch blocks
	 * below absorb both, so nothing is stored.
	 */
	Handler getUserInfoHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(android.os.Message msg) {

			String result = msg.getData().getString("result");
			Log.i(TAG, "getUserInfo result:" + result);

			try {
				JSONObject resultObj = new JSONObject(result);
				int errorCode = Integer.valueOf((String) resultObj
						.get("error_code"));
				Log.w(TAG, "getUserInfo result : " + errorCode);

				switch (errorCode) {
				case 200: {
					// A null or missing userinfo leaves local data unchanged. A missing body
					// throws JSONException, which is caught below.
					if (!resultObj.getJSONObject("body").isNull("userinfo")) {
						JSONArray userinfo = resultObj.getJSONObject("body")
								.getJSONArray("userinfo");
						Log.i(TAG, "get userinfo length :" + userinfo.length());

                        // When the array is empty, addUserInfoRunnable uploads the local profile
                        // to create one on the server. The break leaves the switch, so nothing
                        // below runs.
                        if (userinfo.length() == 0) {
                            addUserInfoThread = new Thread(addUserInfoRunnable);
                            addUserInfoThread.start();
                            break;
                        }

						// Only the first entry is used. Each field that is present and non-null
						// overwrites its running-data key, and absent fields keep their previous
						// local values.
						JSONObject userinfoObj = (JSONObject) userinfo.get(0);
						if (userinfoObj.isNull("uid") == false) {
							IBraceletplusSQLiteHelper
									.addRunningData(
											iBraceletplusHelper,
											"userid",
											userinfoObj.getString("uid"));
						}
						if (userinfoObj.isNull("name") == false) {
							// Names travel URL-encoded, as addUserInfo and updateUserInfo send
							// them, so the name is decoded as UTF-8 before it is stored as
							// nickname.
							String nickname = URLDecoder.decode(
									userinfoObj.getString("name"), "utf-8");
							IBraceletplusSQLiteHelper
									.addRunningData(
											iBraceletplusHelper,
											"nickname",
											nickname);
						}
						if (userinfoObj.isNull("gender") == false) {
							IBraceletplusSQLiteHelper
									.addRunningData(
											iBraceletplusHelper,
											"Gender",
											userinfoObj.getString("gender"));
						}
						if (userinfoObj.isNull("height") == false) {
							IBraceletplusSQLiteHelper
									.addRunningData(
											iBraceletplusHelper,
											"Height",
											userinfoObj.getString("height"));
						}
						if (userinfoObj.isNull("weight") == false) {
							IBraceletplusSQLiteHelper
									.addRunningData(
											iBraceletplusHelper,
											"Weight",
											userinfoObj.getString("weight"));
						}
						if (userinfoObj.isNull("stride") == false) {
							IBraceletplusSQLiteHelper
									.addRunningData(
											iBraceletplusHelper,
											"StepStride",
											userinfoObj.getString("stride"));
						}
						if (userinfoObj.isNull("birth") == false) {
							IBraceletplusSQLiteHelper
									.addRunningData(
											iBraceletplusHelper,
											"Birthday",
											userinfoObj.getString("birth"));
						}
						// A new avatar URL starts the download chain connectNet, connectHanlder,
						// saveFileRunnable, which ends with the file saved as headimg.jpg in the
						// storage directory.
						if (userinfoObj.isNull("img_url") == false) {
							imgUrl = userinfoObj.getString("img_url");
							new Thread(connectNet).start();
						}
					}
					break;
				}
				default: {
					// Every non-200 code goes to process_authflag, which acts only when the body
					// carries auth_flag.
					process_authflag(resultObj);
					break;
				}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return true;
		}
	});

	/**
	 * Worker-thread half. It performs the blocking request and posts the reply string under the
	 * key result. The handler runs on the main thread because it was created there together with
	 * the activity.
	 */
	Runnable getUserInfoRunnable = new Runnable() {

		@Override
		public void run() {
			String result = getUserInfo();
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("result", result);
			msg.setData(data);
			getUserInfoHandler.sendMessage(msg);
		}
	};

	/**
	 * Parses the member_device_info reply and inserts every listed device into the bound-device
	 * table, which startGetDeviceInfoThread emptied before the request. Missing or null fields are
	 * stored as empty strings, and alias is URL-decoded as UTF-8.
	 */
	Handler getDeviceInfoHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(android.os.Message msg) {

			String result = msg.getData().getString("result");
			Log.i(TAG, "getDeviceInfo result:" + result);

			try {
				JSONObject resultObj = new JSONObject(result);
				int errorCode = Integer.valueOf((String) resultObj
						.get("error_code"));
				Log.w(TAG, "getDeviceInfo result : " + errorCode);

				switch (errorCode) {
				case 200: {
					if (!resultObj.getJSONObject("body").isNull("deviceinfo")) {
						JSONArray deviceinfo = resultObj.getJSONObject("body")
								.getJSONArray("deviceinfo");
						Log.i(TAG, "get deviceinfo length :"
								+ deviceinfo.length());

                        // With an empty list the table stays empty and no broadcast is sent.
                        if (deviceinfo.length() == 0) {
                            break;
                        }

                        for (int i = 0; i < deviceinfo.length(); ++i) {
                            JSONObject deviceinfoObj = (JSONObject) deviceinfo.get(i);
                            String name = "";
                            String alias = "";
                            String macAddress = "";
                            String timestamp = "";
                            if (deviceinfoObj.isNull("device_name") == false) {
                                name = deviceinfoObj.getString("device_name");
                            }
                            if (deviceinfoObj.isNull("mac_id") == false) {
                                macAddress = deviceinfoObj.getString("mac_id");
                            }
                            if (deviceinfoObj.isNull("alias") == false) {
                                alias = URLDecoder.decode(
                                        deviceinfoObj.getString("alias"), "utf-8");
                            }
                            if (deviceinfoObj.isNull("timestamp") == false) {
                                timestamp = deviceinfoObj.getString("timestamp");
                            }

                            IBraceletplusSQLiteHelper.insertBindedDeviceInfoData(
                                    iBraceletplusHelper, name, macAddress, alias,
                                    timestamp);
                        }

                        // Sent once after all rows are written, so listeners can reload the whole
                        // device list in one pass.
                        Intent intent = new Intent(
                                "com.lanratra.smartband.ACTION_NOTIFY_UPDATED_BINDED_DEVICE");
                        sendBroadcast(intent);

					}
					break;
				}
				default: {
					process_authflag(resultObj);
					break;
				}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return true;
		}
	});

	Runnable getDeviceInfoRunnable = new Runnable() {

		@Override
		public void run() {
			String result = getDeviceInfo();
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("result", result);
			msg.setData(data);
			getDeviceInfoHandler.sendMessage(msg);
		}
	};

	/**
	 * Deletes the account keys from running data, including the pending-update flag, and removes
	 * the cached avatar, so the next sign-in starts without the previous account's data.
	 * backToLogin and the logout handler both call it.
	 */
	public void resetLocalUserInfo() {
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper,
				"");

		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper,
				"userid");

		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper,
				"username");

		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper,
				"nickname");

		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper,
				"Gender");

		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper,
				"Height");

		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper,
				"Weight");

		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper,
				"StepStride");

		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper,
				"Birthday");

		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper,
				"update_userinfo_state");

		// An empty path from createSDCardDir skips the file delete.
		String imgPath = SysUtils.createSDCardDir("/oracom/imgs");
		if (imgPath.length() != 0) {
			String headImgFilename = new StringBuilder(imgPath).append("/")
					.append("headimg.jpg").toString();
			SysUtils.deleteFile(headImgFilename);
		}
	}

	/**
	 * Creates the server profile with action_cmd user_add. A fresh UID is generated and stored
	 * locally before sending, so the local userid changes even if the request then fails. Missing
	 * local values fall back to gender 1, height 170, weight 70, stride 70 and birth 1980-01-01.
	 */
	private String addUserInfo() {
		String url = "http://api.band-service.example:8081/ronaldo-member";
		HttpPost request = new HttpPost(url);
		JSONObject param = new JSONObject();
		try {
			param.put("action_cmd", "user_add");
			param.put("seq_id", String.valueOf(System.currentTimeMillis()));
			param.put("version", SysUtils.getApiVersion());

			JSONObject bodyInfo = new JSONObject();
			String passport = IBraceletplusSQLiteHelper
					.getRunningData(iBraceletplusHelper,
							"",
							"");
			bodyInfo.put("tid", passport);

			String newUID = SysUtils.createUID();
			IBraceletplusSQLiteHelper
					.addRunningData(iBraceletplusHelper,
							"userid",
							newUID);
			bodyInfo.put("uid", newUID);

			bodyInfo.put("vid", SysUtils.getVID());

			String nickname = IBraceletplusSQLiteHelper
					.getRunningData(iBraceletplusHelper,
							"nickname",
							"");
			// URL-encoded as UTF-8, the same format that getUserInfoHandler decodes when it reads
			// the name back.
			nickname = URLEncoder.encode(nickname, "utf-8");
			bodyInfo.put("name", nickname);

			// Gender is sent as a JSON number while the other profile values stay strings. A
			// stored value that isn't an integer throws NumberFormatException, which the final
			// catch turns into an empty-string result.
			int nGender = Integer.valueOf(IBraceletplusSQLiteHelper
					.getRunningData(iBraceletplusHelper,
							"Gender",
							String.valueOf(1)));
			bodyInfo.put("gender", nGender);

			String height = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper,
					"Height",
					String.valueOf(170));
			bodyInfo.put("height", height);

			String weight = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper,
					"Weight",
					String.valueOf(70));
			bodyInfo.put("weight", weight);

			String stride = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper,
					"StepStride",
					String.valueOf(70));
			bodyInfo.put("stride", stride);

			String birthday = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper,
					"Birthday",
					String.valueOf("1980-01-01"));
			bodyInfo.put("birth", birthday);

			param.put("body", bodyInfo);

			Log.i(TAG, "addUserInfo request:" + param.optString("action_cmd"));

			StringEntity se = new StringEntity(param.toString());
			request.setEntity(se);

			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(request);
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
	 * A 200 reply is only logged. Any other code is handed to process_authflag, which may
	 * disconnect the band or show a dialog.
	 */
	Handler addUserInfoHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(android.os.Message msg) {
			String result = msg.getData().getString("result");
			Log.i(TAG, "addUserInfo result:" + result);

			try {
				JSONObject resultObj = new JSONObject(result);
				int errorCode = Integer.valueOf((String) resultObj
						.get("error_code"));
				Log.w(TAG, "addUserInfo result : " + errorCode);
				switch (errorCode) {
				case 200: {
					break;
				}
				default: {
					process_authflag(resultObj);
				}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
	});

	Runnable addUserInfoRunnable = new Runnable() {

		@Override
		public void run() {
			String result = addUserInfo();
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("result", result);
			msg.setData(data);
			addUserInfoHandler.sendMessage(msg);
		}
	};

	/**
	 * Uploads the locally edited profile with action_cmd user_update. It reuses the stored userid
	 * instead of generating one; apart from that the body matches addUserInfo, with the same
	 * encoding of name and the same defaults for missing values.
	 */
	private String updateUserInfo() {
		String url = "http://api.band-service.example:8081/ronaldo-member";
		HttpPost request = new HttpPost(url);
		JSONObject param = new JSONObject();
		try {
			param.put("action_cmd", "user_update");
			param.put("seq_id", String.valueOf(System.currentTimeMillis()));
			param.put("version", SysUtils.getApiVersion());

			JSONObject bodyInfo = new JSONObject();
			String passport = IBraceletplusSQLiteHelper
					.getRunningData(iBraceletplusHelper,
							"",
							"");
			bodyInfo.put("tid", passport);

			String uid = IBraceletplusSQLiteHelper
					.getRunningData(iBraceletplusHelper,
							"userid",
							"");
			bodyInfo.put("uid", uid);

			bodyInfo.put("vid", SysUtils.getVID());

			String nickname = IBraceletplusSQLiteHelper
					.getRunningData(iBraceletplusHelper,
							"nickname",
							"");
			nickname = URLEncoder.encode(nickname, "utf-8");
			bodyInfo.put("name", nickname);

			int nGender = Integer.valueOf(IBraceletplusSQLiteHelper
					.getRunningData(iBraceletplusHelper,
							"Gender",
							String.valueOf(1)));
			bodyInfo.put("gender", nGender);

			String height = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper,
					"Height",
					String.valueOf(170));
			bodyInfo.put("height", height);

			String weight = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper,
					"Weight",
					String.valueOf(70));
			bodyInfo.put("weight", weight);

			String stride = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper,
					"StepStride",
					String.valueOf(70));
			bodyInfo.put("stride", stride);

			String birthday = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper,
					"Birthday",
					String.valueOf("1980-01-01"));
			bodyInfo.put("birth", birthday);

			param.put("body", bodyInfo);

			Log.i(TAG, "updateUserInfo request:" + param.optString("action_cmd"));

			StringEntity se = new StringEntity(param.toString());
			request.setEntity(se);

			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(request);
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
	 * Only acts on non-200 codes, through process_authflag. The finally block clears
	 * update_userinfo_state whatever the reply, so exit() stops starting this upload and the next
	 * double Back press quits.
	 */
	Handler updateUserInfoHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(android.os.Message msg) {
			String result = msg.getData().getString("result");
			Log.i(TAG, "updateUserInfo result:" + result);

			try {
				JSONObject resultObj = new JSONObject(result);
				int errorCode = Integer.valueOf((String) resultObj
						.get("error_code"));
				Log.w(TAG, "updateUserInfo result : " + errorCode);

				switch (errorCode) {
				case 200: {
					break;
				}
				default: {
					process_authflag(resultObj);
				}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				IBraceletplusSQLiteHelper
						.addRunningData(
								iBraceletplusHelper,
								"update_userinfo_state",
								String.valueOf(false));
			}
			return true;
		}
	});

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

	/**
	 * Ends the server session with action_cmd logout and the stored passport as tid. It returns an
	 * empty string on any exception.
	 */
	private String logout() {
		String url = "http://api.band-service.example:8081/ronaldo-member";
		HttpPost request = new HttpPost(url);
		JSONObject param = new JSONObject();
		try {
			param.put("action_cmd", "logout");
			param.put("seq_id", String.valueOf(System.currentTimeMillis()));
			param.put("version", SysUtils.getApiVersion());

			JSONObject bodyInfo = new JSONObject();
			String passport = IBraceletplusSQLiteHelper
					.getRunningData(iBraceletplusHelper,
							"",
							"");
			bodyInfo.put("tid", passport);
			bodyInfo.put("vid", SysUtils.getVID());
			param.put("body", bodyInfo);

			Log.i(TAG, "updateUserInfo request:" + param.optString("action_cmd"));

			StringEntity se = new StringEntity(param.toString());
			request.setEntity(se);

			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(request);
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
	 * The result code is only logged. The finally block always wipes local account data,
	 * broadcasts ACTION_APP_LOGOUT and returns to the login screen, so the logout finishes locally
	 * even when the request failed or the reply didn't parse.
	 */
	Handler logoutHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(android.os.Message msg) {
			String result = msg.getData().getString("result");
			Log.i(TAG, "logout result:" + result);

			try {
				JSONObject resultObj = new JSONObject(result);
				int errorCode = Integer.valueOf((String) resultObj
						.get("error_code"));
				Log.w(TAG, "ble logout result : " + errorCode);

				switch (errorCode) {
				case 200: {
					break;
				}
				default: {
					break;
				}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				resetLocalUserInfo();

				Intent intent = new Intent(
						"com.lanratra.smartband.ACTION_APP_LOGOUT");
				sendBroadcast(intent);

				backToLogin();
			}

			return true;
		}
	});

	/**
	 * Started by startLogouThread; it posts the reply to logoutHandler on the main thread.
	 */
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
	 * Registers the band with action_cmd gear_auth at the gear-center endpoint. The body carries
	 * the band's MAC address and URL-encoded name plus the phone id, name, OS and app version. It
	 * returns the raw reply, or an empty string on any exception.
	 */
	private String auth(String deviceName, String macAddr) {
		String url = "http://api.band-service.example:8081/ronaldo-gearcenter";
		HttpPost request = new HttpPost(url);
		JSONObject param = new JSONObject();
		try {
			param.put("action_cmd", "gear_auth");
			param.put("seq_id", String.valueOf(System.currentTimeMillis()));
			param.put("version", SysUtils.getApiVersion());

			String passport = IBraceletplusSQLiteHelper
					.getRunningData(iBraceletplusHelper,
							"",
							"");
			JSONObject bodyInfo = new JSONObject();
			bodyInfo.put("tid", passport);
			bodyInfo.put("mac_id", macAddr);
			bodyInfo.put("device_name", URLEncoder.encode(deviceName, "utf-8"));
			bodyInfo.put("vid", SysUtils.getVID());
			bodyInfo.put("phone_id", SysUtils.getPhoneId(DupMainActivity.this));
			bodyInfo.put("phone_name", SysUtils.getPhoneName());
			bodyInfo.put("phone_os", SysUtils.getPhoneOS(DupMainActivity.this));
			bodyInfo.put("app_version",
					SysUtils.getAppVersion(DupMainActivity.this));
			param.put("body", bodyInfo);

			Log.i(TAG, "auth request:" + param.optString("action_cmd"));

			StringEntity se = new StringEntity(param.toString());
			request.setEntity(se);

			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(request);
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
	 * Broadcasts the parsed error_code in ACTION_NOTIFY_AUTH_DEVICE before acting on it, so
	 * listeners hear every reply that parses, failures included; a reply that doesn't parse sends
	 * nothing. A 200 reply turns history sync back on, and other codes go to process_authflag,
	 * whose flag 3 turns it off.
	 */
	Handler authHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(android.os.Message msg) {
			String result = msg.getData().getString("result");
			Log.i(TAG, "auth result:" + result);

			try {
				JSONObject resultObj = new JSONObject(result);
				int errorCode = Integer.valueOf((String) resultObj
						.get("error_code"));
				Log.w(TAG, "ble auth result : " + errorCode);

				Intent intent = new Intent(
						"com.lanratra.smartband.ACTION_NOTIFY_AUTH_DEVICE");
				intent.putExtra("error_code", errorCode);
				sendBroadcast(intent);

				switch (errorCode) {
				case 200: {
					IBraceletplusSQLiteHelper
							.addRunningData(
									iBraceletplusHelper,
									"Enable_Sync_History_data",
									String.valueOf(true));
					break;
				}
				default: {
					process_authflag(resultObj);
					break;
				}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
	});

	/**
	 * Reads the stored band first. With no saved address no request is made and authHandler is
	 * never called.
	 */
	Runnable authRunnable = new Runnable() {

		@Override
		public void run() {
			BleDeviceItem infoItem = IBraceletplusSQLiteHelper
					.getBleDeviceInfo(iBraceletplusHelper);
			if (infoItem.getBleDeviceAddress() != null) {
				String deviceName = infoItem.getBleDeviceName();
				String deviceAddress = infoItem.getBleDeviceAddress();
				String result = auth(deviceName, deviceAddress);
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putString("result", result);
				data.putString("mac", deviceAddress);
				msg.setData(data);
				authHandler.sendMessage(msg);
			}
		}
	};

	/**
	 * Posts the stored coordinates with action_cmd gps_upload, together with the phone and app
	 * details, to a third endpoint. Note the argument order: longitude comes first, and it fills
	 * the long field. It returns an empty string on any exception.
	 */
	private String gps_upload(String longitude, String latitude) {
		String url = "http://api.band-service.example:8081/ronaldo-dc";
		HttpPost request = new HttpPost(url);
		JSONObject param = new JSONObject();
		try {
			param.put("action_cmd", "gps_upload");
			param.put("seq_id", String.valueOf(System.currentTimeMillis()));
			param.put("version", SysUtils.getApiVersion());

			String passport = IBraceletplusSQLiteHelper
					.getRunningData(iBraceletplusHelper,
							"",
							"");
			JSONObject bodyInfo = new JSONObject();
			bodyInfo.put("tid", passport);
			bodyInfo.put("vid", SysUtils.getVID());
			bodyInfo.put("long", longitude);
			bodyInfo.put("lat", latitude);
			bodyInfo.put("phone_id", SysUtils.getPhoneId(DupMainActivity.this));
			bodyInfo.put("phone_name", SysUtils.getPhoneName());
			bodyInfo.put("phone_os", SysUtils.getPhoneOS(DupMainActivity.this));
			bodyInfo.put("app_version",
					SysUtils.getAppVersion(DupMainActivity.this));

			param.put("body", bodyInfo);

			Log.i(TAG, "gps_upload request:" + param.optString("action_cmd"));

			StringEntity se = new StringEntity(param.toString());
			request.setEntity(se);

			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(request);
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
	 * Only logs the reply; no error code is checked.
	 */
	Handler gpsUploadHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(android.os.Message msg) {
			String result = msg.getData().getString("result");
			Log.i(TAG, "gps_upload result:" + result);

			return true;
		}
	});

	/**
	 * Reads latitude and longitude from running data, which default to 0.0. It uploads only when
	 * both are non-zero, so an unset position sends nothing; for example, latitude 31.2 with
	 * longitude 0.0 is skipped. A stored value that isn't a number throws NumberFormatException,
	 * which nothing in this runnable catches.
	 */
	Runnable gpsUploadRunnable = new Runnable() {

		@Override
		public void run() {
			Double latitude = Double.valueOf(IBraceletplusSQLiteHelper
					.getRunningData(iBraceletplusHelper,
							"latitude",
							"0.0"));
			Double longitude = Double
					.valueOf(IBraceletplusSQLiteHelper
							.getRunningData(
									iBraceletplusHelper,
									"longitude",
									"0.0"));

			if (latitude != 0.0
					&& longitude != 0.0) {
				String sLatitude = String.valueOf(latitude);
				String sLongitude = String.valueOf(longitude);

				String result = gps_upload(sLongitude, sLatitude);

				Message msg = new Message();
				Bundle data = new Bundle();
				data.putString("result", result);
				msg.setData(data);
				gpsUploadHandler.sendMessage(msg);
			}

		}
	};

	private Thread gpsUploadThread = null;

	/**
	 * Shows the message for a server error code. Codes 41004 and 42001 to 42005 get a modal dialog
	 * with the text from getErrorCodeDesc in a centered text layout. For 41004, 42002, 42003 and
	 * 42005 the OK button returns to the login screen. For 42001 and 42004 both buttons only close
	 * the dialog, and 42004 uses the warning title. Any other code shows a short toast.
	 */
	protected void process_errorcode(int errorCode, JSONObject resultObj) {
		try {
			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(LAYOUT_INFLATER_SERVICE);
			View outerView = inflater.inflate(R.layout.wheel_text_centered,
					null);
			TextView tvText = (TextView) outerView.findViewById(R.id.text);

			switch (errorCode) {
			case 41004: {
				if (tvText != null) {
					tvText.setText(getErrorCodeDesc(errorCode));
				}
				// Replacing showingDialog keeps a single error dialog on screen when several
				// replies fail close together.
				if (showingDialog != null) {
					showingDialog.dismiss();
					showingDialog = null;
				}
				showingDialog = new AlertDialog.Builder(this)
						.setView(outerView)
						.setTitle(R.string.app_info)
						.setPositiveButton(R.string.action_ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										backToLogin();
									}
								})
						.setNegativeButton(R.string.action_cancel,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
				break;
			}
			case 42001: {
				if (tvText != null) {
					tvText.setText(getErrorCodeDesc(errorCode));
				}
				if (showingDialog != null) {
					showingDialog.dismiss();
					showingDialog = null;
				}
				showingDialog = new AlertDialog.Builder(this)
						.setView(outerView)
						.setTitle(R.string.app_info)
						.setPositiveButton(R.string.action_ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								})
						.setNegativeButton(R.string.action_cancel,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
				break;
			}
			case 42002: {
				if (tvText != null) {
					tvText.setText(getErrorCodeDesc(errorCode));
				}
				if (showingDialog != null) {
					showingDialog.dismiss();
					showingDialog = null;
				}
				showingDialog = new AlertDialog.Builder(this)
						.setView(outerView)
						.setTitle(R.string.app_info)
						.setPositiveButton(R.string.action_ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										backToLogin();
									}
								})
						.setNegativeButton(R.string.action_cancel,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
				break;
			}
			// The 42003 text is a format string filled with body.bind_username, URL-decoded and
			// masked. A name longer than 6 characters keeps its first and last 3, so abcdefghij
			// becomes abc***hij, while a name of 6 or fewer is shown whole. Without bind_username
			// the unformatted text is shown. A reply without body throws JSONException before the
			// dialog is built, so nothing appears.
			case 42003: {
				if (tvText != null) {
					String errorMsg = getErrorCodeDesc(errorCode);
                    if (!resultObj.getJSONObject("body").isNull("bind_username")) {
						String bind_username = (String) resultObj
								.getJSONObject("body").get("bind_username");
						try {
							bind_username = URLDecoder
									.decode(bind_username, "utf-8");
							int len = bind_username.length();
							if (len > 6) {
								String a1 = bind_username.substring(0, 3);
								String a2 = bind_username.substring(len - 3);
								bind_username = new StringBuilder(a1)
										.append("***").append(a2).toString();
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

						errorMsg = String.format(errorMsg, bind_username);
					}
					tvText.setText(errorMsg);
				}
				if (showingDialog != null) {
					showingDialog.dismiss();
					showingDialog = null;
				}
				showingDialog = new AlertDialog.Builder(this)
						.setView(outerView)
						.setTitle(R.string.app_info)
						.setPositiveButton(R.string.action_ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										backToLogin();
									}
								})
						.setNegativeButton(R.string.action_cancel,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();

				break;
			}
			case 42004: {
				if (tvText != null) {
					tvText.setText(getErrorCodeDesc(errorCode));
				}
				if (showingDialog != null) {
					showingDialog.dismiss();
					showingDialog = null;
				}
				showingDialog = new AlertDialog.Builder(this)
						.setView(outerView)
						.setTitle(R.string.app_warning)
						.setPositiveButton(R.string.action_ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								})
						.setNegativeButton(R.string.action_cancel,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
				break;
			}
			// Same masking and formatting as for 42003, with the info title and an OK button that
			// leads back to login.
			case 42005: {
				if (tvText != null) {
					String errorMsg = getErrorCodeDesc(errorCode);
					if (!resultObj.getJSONObject("body")
							.isNull("bind_username")) {
						String bind_username = (String) resultObj
								.getJSONObject("body").get("bind_username");
						try {
							bind_username = URLDecoder
									.decode(bind_username, "utf-8");
							int len = bind_username.length();
							if (len > 6) {
								String a1 = bind_username.substring(0, 3);
								String a2 = bind_username.substring(len - 3);
								bind_username = new StringBuilder(a1)
										.append("***").append(a2).toString();
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						errorMsg = String.format(errorMsg, bind_username);
					}
					tvText.setText(errorMsg);
				}
				if (showingDialog != null) {
					showingDialog.dismiss();
					showingDialog = null;
				}
				showingDialog = new AlertDialog.Builder(this)
						.setView(outerView)
						.setTitle(R.string.app_info)
						.setPositiveButton(R.string.action_ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										backToLogin();
									}
								})
						.setNegativeButton(R.string.action_cancel,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
				break;
			}
			// Codes without a dialog, including those missing from errorCodeMap, show the
			// looked-up text as a toast.
			default: {
				Toast.makeText(DupMainActivity.this,
						getErrorCodeDesc(errorCode), Toast.LENGTH_SHORT).show();
				break;
			}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acts on body.auth_flag, which must be a JSON integer; when it is absent or null, nothing
	 * happens. Flag 1 disconnects the band and calls exit() twice before showing the error. Flag 2
	 * disconnects and shows it. Flag 3 sets Enable_Sync_History_data to false and shows it. Other
	 * values are ignored. A non-integer flag throws ClassCastException, which the calling
	 * handlers' catch-all blocks absorb.
	 */
	protected void process_authflag(JSONObject resultObj) {
		try {
			if (resultObj.getJSONObject("body").isNull("auth_flag") == false) {
				int auth_flag = (Integer) resultObj.getJSONObject("body").get(
						"auth_flag");
				int errorCode = Integer.valueOf((String) resultObj
						.get("error_code"));
				Log.w(TAG, "addUserInfo result : " + errorCode);
				switch (auth_flag) {
				case 1:
					// exit() runs twice here. On the main fragment the first call arms isExit and
					// the second takes the quit path, or starts the pending profile upload. On any
					// other fragment the first call switches to the main fragment and the second
					// arms isExit.
					disconnect();
					exit();
					exit();
					process_errorcode(errorCode, resultObj);
					break;
				case 2:
					disconnect();
					process_errorcode(errorCode, resultObj);
					break;
				case 3:
					IBraceletplusSQLiteHelper
							.addRunningData(
									iBraceletplusHelper,
									"Enable_Sync_History_data",
									String.valueOf(false));
					process_errorcode(errorCode, resultObj);
					break;
				default: 
					break;
				}
			} 
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_main_dup);

		((DupSlideListFragment) getSupportFragmentManager().findFragmentById(
				R.id.slide_list)).setActivateOnItemClick(true);

		// The slide listener updates the fragments' options-menu state on each open and close. The
		// global-layout listener below does the same once after the first layout, when the pane's
		// initial state is known.
		mSlidingLayout = (SlidingPaneLayout) findViewById(R.id.sliding_pane_layout);
		mSlidingLayout.setPanelSlideListener(new SliderListener());
		// The screen starts with the menu pane open.
		mSlidingLayout.openPane();

		mSlidingLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new DupSlideLayoutListener());

		// init error code desc
		initErrorCodeMap();

		// Each account request starts only when a passport is stored, as checked inside the start
		// methods. The GPS upload starts in every case and checks its own coordinates instead.
		startGetUserInfoThread();
		startGetDeviceInfoThread();
		startGpsUploadThread();
		// Selects menu entry 0 to fill the content pane with the main fragment.
		onItemSelected("0");
	}

	/**
	 * Maps server error codes to localized text. It is static and filled by initErrorCodeMap in
	 * onCreate; getErrorCodeDesc uses the 40001 text for any code not listed.
	 */
	public static HashMap<Integer, String> errorCodeMap = new HashMap<Integer, String>();

	private void initErrorCodeMap() {
		errorCodeMap
				.put(40000,
						getResources().getString(R.string.error_40000));
		errorCodeMap
				.put(40001,
						getResources().getString(R.string.error_40001));
		errorCodeMap
				.put(40002,
						getResources().getString(R.string.error_40002));
		errorCodeMap
				.put(40003,
						getResources().getString(R.string.error_40003));
		errorCodeMap
				.put(41001,
						getResources().getString(R.string.error_41001));
		errorCodeMap
				.put(41002,
						getResources().getString(R.string.error_41002));
		errorCodeMap
				.put(41003,
						getResources().getString(R.string.error_41003));
		errorCodeMap
				.put(41004,
						getResources().getString(R.string.error_41004));
		errorCodeMap
				.put(41005,
						getResources().getString(R.string.error_41005));
		errorCodeMap
				.put(41006,
						getResources().getString(R.string.error_41006));
		errorCodeMap
				.put(41007,
						getResources().getString(R.string.error_41007));
		errorCodeMap
				.put(42001,
						getResources().getString(R.string.error_42001));
		errorCodeMap
				.put(42002,
						getResources().getString(R.string.error_42002));
		errorCodeMap
				.put(42003,
						getResources().getString(R.string.error_42003));
		errorCodeMap
				.put(42004,
						getResources().getString(R.string.error_42004));
		errorCodeMap
				.put(42005,
						getResources().getString(R.string.error_42005));
	}

	/**
	 * Looks up the text for a code. For example, 42004 returns its own string, while 50000 is not
	 * in the map and returns the 40001 string.
	 */
	private String getErrorCodeDesc(int error_code) {
		String desc = getResources().getString(R.string.error_40001);
		if (errorCodeMap.containsKey(error_code)) {
			desc = errorCodeMap.get(error_code);
		}
		return desc;
	}

	/**
	 * Skipped when no passport is stored, because every request body sends the passport as tid.
	 */
	public void startGetUserInfoThread() {
		String passport = IBraceletplusSQLiteHelper
				.getRunningData(iBraceletplusHelper,
						"", "");
		if (passport.length() != 0) {
			getUserInfoThread = new Thread(getUserInfoRunnable);
			getUserInfoThread.start();
		}
	}

	/**
	 * Clears the local bound-device table before fetching, so the list is rebuilt from the reply.
	 * Without a passport no request runs and the table stays empty.
	 */
	public void startGetDeviceInfoThread() {
		// delete history device info
		IBraceletplusSQLiteHelper.deleteBindedDeviceInfoData(iBraceletplusHelper);
		String passport = IBraceletplusSQLiteHelper
				.getRunningData(iBraceletplusHelper,
						"", "");
		if (passport.length() != 0) {
			getDeviceInfoThread = new Thread(getDeviceInfoRunnable);
			getDeviceInfoThread.start();
		}
	}

	/**
	 * Sends the logout on a new thread. logoutHandler then resets local data and opens the login
	 * screen whatever the outcome.
	 */
	public void startLogouThread() {
		logoutThread = new Thread(logoutRunnable);
		logoutThread.start();
	}

	/**
	 * Allows one auth request per 10 seconds. The timestamp moves forward on every call, skipped
	 * ones included, so each gap is measured from the previous call. Calls at 0 s, 6 s and 12 s
	 * therefore start only the first request, because each later call is under 10 s after the one
	 * before it.
	 */
	public void startAuthDeviceThread() {
		long now = System.currentTimeMillis();
		if ((now - last_auth_timestamp) < (1000 * 10)) {
			last_auth_timestamp = now;
			return;
		}

		authDeviceThread = new Thread(authRunnable);
		authDeviceThread.start();

		last_auth_timestamp = now;
	}

	public void startGpsUploadThread() {
		gpsUploadThread = new Thread(gpsUploadRunnable);
		gpsUploadThread.start();
	}

	public void openPane() {
		mSlidingLayout.openPane();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Handles a tap in the menu list, where id is the item's position as a string. It acts only
	 * while the pane is open or can't slide, and only for items of type 2. A new selection makes
	 * that item the only one with state 1, refreshes the list, loads the fragment for its tag
	 * (only tag 0, the main fragment, is handled) and closes the pane. Tapping the current item
	 * only closes the pane.
	 */
	@Override
	public void onItemSelected(String id) {
		if (!mSlidingLayout.isSlideable() || mSlidingLayout.isOpen()) {
			SlideMenuItem item = ((DupSlideListFragment) getSupportFragmentManager()
					.findFragmentById(R.id.slide_list)).mListData.get(Integer
					.valueOf(id));
			if (item.getmType() == 2) {
				if (mCurMenuItem != Integer.valueOf(id)) {
					mCurMenuItem = Integer.valueOf(id);

					int nSize = ((DupSlideListFragment) getSupportFragmentManager()
									.findFragmentById(R.id.slide_list)).mListData
									.size();
					// Resets every item to state 0 first, so only the newly chosen entry is shown
					// as selected.
					for (int i = 0; i < nSize; i++) {
						((DupSlideListFragment) getSupportFragmentManager()
								.findFragmentById(R.id.slide_list)).mListData
								.get(i).setmState(0);
					}

					item.setmState(1);
					((DupSlideListFragment) getSupportFragmentManager()
							.findFragmentById(R.id.slide_list)).getmAdapter()
							.notifyDataSetChanged();

					switch (item.getmTag()) {
					case 0: {
						DupMainFragment mainFragment = new DupMainFragment();
						setFragment(mainFragment);
						getFragmentManager()
								.beginTransaction()
								.replace(R.id.content_pane, mainFragment)
								.commit();
						setmCurFragmentName("DupMainFragment");
						break;
					}
					default:
						break;
					}

					// Closes the pane after the switch unless the selected id was -1.
					if (mCurMenuItem != -1) {
						mSlidingLayout.closePane();
					}
				} else {
					mSlidingLayout.closePane();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
	}

	/**
	 * Routes results from screens started for a result. Request 0 with resultCode 0 and non-null
	 * data reconnects to the chosen band's MAC address. Each settings request broadcasts
	 * SETTINGUPDATE_BROADCAST so open screens reload. Other request codes, such as the sync
	 * screen's, are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 0: {
			if (data != null && resultCode == 0) {
				String deviceName = data.getStringExtra("deviceName");
				String deviceMacAddress = data
						.getStringExtra("deviceMacAddress");

				reconnectBleDevice(deviceMacAddress);
			}
			break;
		}
		case CommonAttributes.RESULT_SETTING_USERINFO: {
			Intent intent = new Intent(
					"com.lanratra.ibraceletplus.oracom.SETTINGUPDATE_BROADCAST");
			sendBroadcast(intent);

			if (data != null) {
				boolean infoChanged = data.getBooleanExtra("infoChanged", false);
				// Marks the profile as pending before uploading it. The flag stays set until
				// updateUserInfoHandler clears it, and until then exit() retries the upload
				// instead of quitting.
				if (resultCode == 0 && infoChanged) {
					IBraceletplusSQLiteHelper
							.addRunningData(
									iBraceletplusHelper,
									"update_userinfo_state",
									String.valueOf(true));

					updateUserInfoThread = new Thread(updateUserInfoRunnable);
					updateUserInfoThread.start();
				}
			}
			break;
		}
		case CommonAttributes.RESULT_SETTING_GOALINFO: {
			Intent intent = new Intent(
					"com.lanratra.ibraceletplus.oracom.SETTINGUPDATE_BROADCAST");
			sendBroadcast(intent);

			break;
		}
		case CommonAttributes.RESULT_SETTING_NORIFYINFO: {
			Intent intent = new Intent(
					"com.lanratra.ibraceletplus.oracom.SETTINGUPDATE_BROADCAST");
			sendBroadcast(intent);
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * Builds and shows the settings popup on every call: nine localized entries in a list, half
	 * the screen wide, at the top right of the sliding layout and offset by x and y. It takes
	 * focus and closes when touched outside. The click listener is attached after showing and
	 * handles each position.
	 */
	public void showPopupWindow(int x, int y) {
		title[0] = getString(R.string.action_personal_data);
		title[1] = getString(R.string.action_set_goals);		
		title[2] = getString(R.string.action_ble_devices);
		title[3] = getString(R.string.action_sync_data);
		title[4] = getString(R.string.action_camera);
		title[5] = getString(R.string.action_share);
		title[6] = getString(R.string.action_settings);		
		title[7] = getString(R.string.user_manual);
		title[8] = getString(R.string.action_about);

		layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.popup_window_dialog, null);
		
		listView = (ListView) (layout.findViewById(R.id.lv_dialog));
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.popup_window_text_item, R.id.tv_text, title));
		
		popupWindow = new PopupWindow(this);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setWidth(getWindowManager().getDefaultDisplay().getWidth()/2);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popupWindow.setAnimationStyle(R.style.AnimationPreview);
		popupWindow.update();
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setContentView(layout);
		popupWindow.showAtLocation(mSlidingLayout, Gravity.TOP | Gravity.RIGHT, x, y);

        // add click listener
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The popup is dismissed and its reference dropped before the item acts, so the
				// next open builds a fresh one.
				popupWindow.dismiss();
				popupWindow = null;

				// Positions follow the title order. 0 (profile), 2 (devices), 4 (camera) and 6
				// (notifications) replace the content fragment. 1 opens the goals screen for a
				// result. 3 starts a sync, 5 shares a screenshot, 7 opens the bundled manual and 8
				// opens the about screen.
				switch (position) {
				case 0: {
					DupSettingUserInfoFragment fragment = new DupSettingUserInfoFragment();
					setFragment(fragment);
					getFragmentManager().beginTransaction().replace(R.id.content_pane, fragment).commit();
					setmCurFragmentName("DupSettingUserInfoFragment");
					break;
				}
				case 1: {
					Intent i = new Intent(DupMainActivity.this, DupSettingGoalInfoActivity.class);
					startActivityForResult(i, CommonAttributes.RESULT_SETTING_GOALINFO);
					break;
				}
				case 2: {
					DupSettingDeviceInfoFragment deviceInfoFragment = new DupSettingDeviceInfoFragment();
					setFragment(deviceInfoFragment);
					getFragmentManager().beginTransaction().replace (R.id.content_pane, deviceInfoFragment).commit ();
					setmCurFragmentName("DupSettingDeviceInfoFragment");
					break;
				}
				// Sync is allowed unless Enable_Sync_History_data was set to false;
				// process_authflag does that for flag 3 and authHandler undoes it on a 200 reply.
				// The default is true. When sync is blocked, a warning dialog explains instead.
				case 3: {
					boolean bEnable = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
									"Enable_Sync_History_data", String.valueOf(true)));
					if (bEnable) {
						Intent intent = new Intent();
						intent.setClass(DupMainActivity.this, SyncDataActivity.class);
						startActivityForResult(intent, CommonAttributes.RESULT_SYNC_BAND_DATA);
						syncHistoryDataManual(true);
					} else {
						LayoutInflater inflater = (LayoutInflater) DupMainActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
						View outerView = inflater.inflate(R.layout.wheel_text_centered, null);
						TextView tvText = (TextView) outerView.findViewById(R.id.text);
						tvText.setText(getResources().getString(R.string.app_auth_error_499));
						new AlertDialog.Builder(DupMainActivity.this)
								.setView(outerView)
								.setTitle(getResources().getString(R.string.app_warning))
								.setPositiveButton(getResources().getString(R.string.action_ok),
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {}
												}).show();
					}
					break;
				}
				case 4: {
					CameraFragment fragment = new CameraFragment();
					setFragment(fragment);
					getFragmentManager().beginTransaction().replace(R.id.content_pane, fragment).commit();
					setmCurFragmentName("CameraFragment");
					break;
				}
				case 5: {
					ScreenShot.share(DupMainActivity.this, "");
					break;
				}
				case 6: {
					DupSettingNotifyInfoFragment fragment = new DupSettingNotifyInfoFragment();
					setFragment(fragment);
					getFragmentManager().beginTransaction().replace(R.id.content_pane, fragment).commit();
					setmCurFragmentName("DupSettingNotifyInfoFragment");
                    break;
				}
				case 7: {

					Intent intent = new Intent(DupMainActivity.this,
							HtmlContentActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("title_name",
							getResources().getString(R.string.user_manual));
					bundle.putInt("raw_id", R.raw.usermanual);
					intent.putExtras(bundle);
					startActivity(intent);
					break;
				}
				case 8: {
					Intent i = new Intent(DupMainActivity.this, DupAboutActivity.class);
					startActivity(i);
					break;
				}
				default:
					break;
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuId = item.getItemId();

		// Menu id 4 broadcasts HISTORY_GOAL_BACK for whichever screen listens for it, then falls
		// through to the default handling.
		if (menuId == 4) {
			Intent intentBack = new Intent(
					"com.lanratra.ibraceletplus.oracom.HISTORY_GOAL_BACK");
			sendBroadcast(intentBack);
		} else if (menuId == R.id.action_settings) {
			// The settings item closes the menu pane and opens the popup at x 0. Its y offset ends
			// up as the status bar height, which is the top of the visible display frame.
			mSlidingLayout.closePane();

			Rect frame = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			int statusBarHeight = frame.top;
			int contentTop = getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();
			int x = 0;
			int y = contentTop - statusBarHeight;
			y = statusBarHeight;
			showPopupWindow(x, y);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Turns off options-menu contributions from both the content fragment and the menu fragment,
	 * when each exists.
	 */
	private void panelClosed() {
		Fragment f = getSupportFragmentManager().findFragmentById(
				R.id.content_pane);
		if (f != null) {
			f.setHasOptionsMenu(false);
		}
		f = getSupportFragmentManager().findFragmentById(R.id.slide_list);
		if (f != null) {
			f.setHasOptionsMenu(false);
		}
	}

	/**
	 * Also turns off the options menus of both fragments, whether or not the pane can slide.
	 */
	private void panelOpened() {
		if (mSlidingLayout.isSlideable()) {
			Fragment f = getSupportFragmentManager().findFragmentById(
					R.id.content_pane);
			if (f != null) {
				f.setHasOptionsMenu(false);
			}
			f = getSupportFragmentManager().findFragmentById(R.id.slide_list);
			if (f != null) {
				f.setHasOptionsMenu(false);
			}
		} else {
			Fragment f = getSupportFragmentManager().findFragmentById(
					R.id.content_pane);
			if (f != null) {
				f.setHasOptionsMenu(false);
			}
			f = getSupportFragmentManager().findFragmentById(R.id.slide_list);
			if (f != null) {
				f.setHasOptionsMenu(false);
			}
		}
	}

	/**
	 * Back with an empty support back stack goes to exit() and returns false without calling
	 * super. Any other key, or Back with entries on the stack, gets the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			FragmentManager manager = getSupportFragmentManager();
			int backStackCount = manager.getBackStackEntryCount();
			if (backStackCount == 0) {
				exit();
				handled = false;
			} else {
				handled = super.onKeyDown(keyCode, event);
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Two-stage quit. Away from the main fragment, the first call returns to DupMainFragment and
	 * sets mCurMenuItem to 1. On the main fragment the first press arms isExit and shows a
	 * confirmation toast. A second press within 2 seconds either uploads a pending profile change
	 * (when signed in with update_userinfo_state true) or stores ble_disconnect_mode, stops the
	 * service and ends the process.
	 */
	public void exit() {
		if (!mCurFragmentName.equalsIgnoreCase("DupMainFragment")) {
			DupMainFragment metroMainFragment = new DupMainFragment();
			setFragment(metroMainFragment);
			getFragmentManager().beginTransaction()
					.replace(R.id.content_pane, metroMainFragment).commit();
			setmCurFragmentName("DupMainFragment");
            mCurMenuItem = 1;
		} else {
			if (!isExit) {
				isExit = true;
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.app_exit_confirm),
						Toast.LENGTH_SHORT).show();
				mHandler.sendEmptyMessageDelayed(0, 2000);
			} else {
                String passport = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "", "");
                boolean bUpdate = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "update_userinfo_state", String.valueOf(false)));
                // Quitting is held back while a profile change is pending. The upload's handler
                // clears the flag in every case, so the next double press can quit.
                if (passport.length() > 0 && bUpdate) {
                    updateUserInfoThread = new Thread(updateUserInfoRunnable);
                    updateUserInfoThread.start();
                } else {

                    IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "ble_disconnect_mode", String.valueOf(true));

                    finishService();
                    finish();
                    System.exit(0);
                }
			}
		}
	}

	/**
	 * Rebuilds activitys for the month of cal. It loads daily statistics from that month's yyyy-MM
	 * up to the next month's yyyy-MM and maps each day of month to the average of the step,
	 * distance and calorie percentages of their goals. It is static and uses the shared helper, so
	 * it can run without an activity instance.
	 */
	public static void reloadHistoryActivityData(Calendar cal) {
		activitys.clear();

		int goalStep = Integer.valueOf(IBraceletplusSQLiteHelper
				.getRunningData(BleFragmentActivity.iBraceletplusHelper,
						"goal_step",
						String.valueOf(CommonAttributes.goal_step_default)));

		int goalDistance = Integer.valueOf(IBraceletplusSQLiteHelper
				.getRunningData(BleFragmentActivity.iBraceletplusHelper,
						"goal_distance",
						String.valueOf(CommonAttributes.goal_distance_default)));

		int goalCalorie = Integer.valueOf(IBraceletplusSQLiteHelper
				.getRunningData(BleFragmentActivity.iBraceletplusHelper,
						"goal_calorie",
						String.valueOf(CommonAttributes.goal_calorie_default)));

		// Only year and month are formatted, so the day inside cal doesn't matter. Calendar.add
		// rolls December into January of the following year for the end bound.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM");
		Date beginDateObj = cal.getTime();
		String beginDate = formatter.format(beginDateObj);
		Calendar endCal = Calendar.getInstance();
		endCal.setTimeInMillis(cal.getTimeInMillis());
		endCal.add(Calendar.MONTH, 1);
		Date endDateObj = endCal.getTime();
		String endDate = formatter.format(endDateObj);

		SportHistory historyItem = IBraceletplusSQLiteHelper.getSportHistory(
							iBraceletplusHelper, "sport_history_statistic_day", 1, beginDate, endDate);
		Iterator<Entry<String, SportHistoryItem>> iter = historyItem.getAlHistoryItem().entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, SportHistoryItem> entry = iter.next();
			String key = entry.getKey();

			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			int dayOfMonth = 0;
			try {
				Date dateObj = df.parse(key);
				Calendar calHistory = Calendar.getInstance();
				calHistory.setTime(dateObj);
				dayOfMonth = calHistory.get(Calendar.DAY_OF_MONTH);
			} catch (ParseException e) {
				// Keys that don't parse as yyyy-MM-dd are skipped.
				e.printStackTrace();
				continue;
			}

			int step = entry.getValue().getStep();
			int distance = calcDistance(step);
			int calorie = calcCalorie(step);
			// Integer arithmetic, with each ratio truncated before averaging, and every goal must
			// be non-zero. For example, goals of 10000, 8000 and 400 with 5000 steps, distance
			// 4000 and calorie 150 give (50 + 50 + 37) / 3 = 45.
			int activityVal = (step * 100 / goalStep + distance * 100 / goalDistance + calorie * 100 / goalCalorie) / 3;
			activitys.put(dayOfMonth, activityVal);
		}
	}

	public int getOtaSpeed() {
		return otaSpeed;
	}

	public void setOtaSpeed(int otaSpeed) {
		this.otaSpeed = otaSpeed;
	}

	/**
	 * Builds the firmware picker for any dialog id. It lists files ending in .bin in the app's
	 * external files directory, and the list is empty when that directory is unavailable. Choosing
	 * a file removes the dialog, so the list is rebuilt next time, then opens
	 * OtaUpdateBandActivity with the file's absolute path and the current otaSpeed.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		File dir = getExternalFilesDir(null);
		final File[] bins = dir == null ? new File[0] : dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File d, String name) {
				return name.endsWith(".bin");
			}
		});
		String[] names = new String[bins.length];
		for (int i = 0; i < bins.length; i++) {
			names[i] = bins[i].getName();
		}
		return new AlertDialog.Builder(this).setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				removeDialog(openfileDialogId);
				startActivity(new Intent(DupMainActivity.this, OtaUpdateBandActivity.class)
						.putExtra("bin", bins[which].getAbsolutePath()).putExtra("speed", getOtaSpeed()));
			}
		}).create();
	}

	/**
	 * Commands reach BluetoothLeService as the cmd extra of a startService intent; this one is
	 * readBattery.
	 */
	public void readBattery() {
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "readBattery");
		gattServiceIntent.putExtras(bundle);
		gattServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(gattServiceIntent);
	}

	/**
	 * Same command channel with cmd entersilencemode, plus an enable extra set to bSilence.
	 */
	public void changeSilenceMode(boolean bSilence) {
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "entersilencemode");
		bundle.putBoolean("enable", bSilence);
		gattServiceIntent.putExtras(bundle);
		gattServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(gattServiceIntent);
	}

	/**
	 * Runs once: after the first layout it applies the closed-pane or open-pane menu state, then
	 * removes itself. removeOnGlobalLayoutListener exists from API 16; older versions use the
	 * deprecated removeGlobalOnLayoutListener.
	 */
	@SuppressLint("NewApi")
	private class DupSlideLayoutListener implements
			ViewTreeObserver.OnGlobalLayoutListener {
		@Override
		public void onGlobalLayout() {
			if (mSlidingLayout.isSlideable() && !mSlidingLayout.isOpen()) {
				panelClosed();
			} else {
				panelOpened();
			}
			if (Build.VERSION.SDK_INT >= 16) {
				mSlidingLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			} else {
				mSlidingLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		}
	}

	/**
	 * Keeps the fragments' options-menu state in step with each pane open and close. Slide
	 * progress is ignored.
	 */
	private class SliderListener extends
			SlidingPaneLayout.SimplePanelSlideListener {
		@Override
		public void onPanelOpened(View panel) {
			panelOpened();
		}

		@Override
		public void onPanelClosed(View panel) {
			panelClosed();
		}

		@Override
		public void onPanelSlide(View panel, float slideOffset) {
		}
	}
}
