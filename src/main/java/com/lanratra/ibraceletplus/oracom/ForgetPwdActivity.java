/*
 * Password-recovery screen: once the entered email passes a format check, a worker thread posts a
 * JSON getback_password request and hands the raw response to a main-thread handler. The handler
 * parses error_code; on 200 it saves the username and returns to LoginActivity, and any other code
 * or a parse failure shows an error toast. The operating flag, operateThread and operatingDialog
 * are shared by the click handler, the back key and the handler, whose finally block clears them
 * and closes the dialog.
 */
package com.lanratra.ibraceletplus.oracom;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lanratra.ibraceletplus.oracom.utils.CommonAttributes;
import com.lanratra.ibraceletplus.oracom.utils.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.oracom.utils.LoadingDialog;
import com.lanratra.ibraceletplus.oracom.utils.SysUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPwdActivity extends Activity {

	private String TAG = "Register activity";

	private LinearLayout llForgetPwd;
	private IBraceletplusSQLiteHelper iBraceletplusHelper;
	/**
	 * True while a request is in flight; the back key uses it to decide between cancelling and
	 * leaving.
	 */
	private boolean operating = false;
	protected LoadingDialog operatingDialog;
	protected Thread operateThread = null;
	protected String username;

	/**
	 * Created on the main thread, so messages posted from operateRunnable are handled there and
	 * can show toasts and change screens.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			String result = msg.getData().getString("result");
			Log.i(TAG, "result:" + result);
			try {
				JSONObject json = new JSONObject(result);
				// error_code is expected as a JSON string; a numeric value fails the String cast
				// and lands in the generic catch. An empty result from a failed request fails JSON
				// parsing. Both cases show the error toast.
				int status = Integer.valueOf((String) json.get("error_code"));
				Log.w(TAG, "ble forget password result : " + status);
				switch (status) {
				case 200:
					IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "username", username);
					Toast.makeText(ForgetPwdActivity.this, R.string.app_getback_pwd_success, Toast.LENGTH_LONG).show();
					backToLogin();
					break;
				default:
					Toast.makeText(ForgetPwdActivity.this, R.string.app_getback_pwd_error, Toast.LENGTH_LONG).show();
				}

			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(ForgetPwdActivity.this, R.string.app_getback_pwd_error, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(ForgetPwdActivity.this, R.string.app_getback_pwd_error, Toast.LENGTH_LONG).show();
			} finally {
				// Runs for every outcome, so the dialog closes and a new request can be started.
				operating = false;
				operateThread = null;
				operatingDialog.hide();
				operatingDialog.dismiss();
			}

			return true;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_pwd);
		init();
	}

	private void init() {
		initDb();
		LinearLayout llBack = (LinearLayout) findViewById(R.id.llBack);
		llBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				backToLogin();
			}
		});
		llForgetPwd = (LinearLayout) findViewById(R.id.llForgetPwd);
		llForgetPwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				EditText etName = (EditText) findViewById(R.id.etName);
				etName.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

				username = etName.getText().toString();
				// Empty or whitespace-only input stops here with an error shown on the field.
				if (username == null || username.trim().equals("")) {
					etName.setError(getResources().getString(R.string.app_login_username_missed));
					return;
				}
				boolean userNameValid = username.matches("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$");
				if (!userNameValid) {
					etName.setError(getResources().getString(R.string.app_login_username_format_invalid));
				} else {
					// Sets the busy state read by resetLoginState, then starts the request thread
					// and shows a dialog that touches outside it cannot dismiss.
					operating = true;
					operateThread = new Thread(operateRunnable);
					operateThread.start();
					operatingDialog = new LoadingDialog(ForgetPwdActivity.this);
					operatingDialog.setTips(getResources().getString(R.string.action_getback_pwd_progress));
					operatingDialog.setCanceledOnTouchOutside(false);
					operatingDialog.show();
				}
			}

		});
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			resetLoginState();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * While a request runs, back interrupts the thread and closes the dialog but stays on this
	 * screen; otherwise it returns to login.
	 */
	private void resetLoginState() {
		if (operating) {
			operating = false;
			operateThread.interrupt();
			operateThread = null;
			operatingDialog.hide();
			operatingDialog.dismiss();
		} else {
			backToLogin();
		}
	}

	private void backToLogin() {
		Intent intent = new Intent(ForgetPwdActivity.this, LoginActivity.class);
		// CLEAR_TOP with SINGLE_TOP brings back an existing LoginActivity in the task instead of
		// stacking a new one, and this activity then finishes itself.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		this.finish();
	}
	
	private void initDb() {
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(ForgetPwdActivity.this, CommonAttributes.APP_DBNAME, null, CommonAttributes.APP_DBVER);
	}
	
    /**
     * Builds an envelope with action_cmd, a millisecond seq_id, the API version and a body of
     * URL-encoded username, vid and language. It posts the envelope as the request entity and
     * returns the raw response text. Every exception is caught and logged, so a failure before the
     * response is read returns the empty string.
     */
    private String forgetPwd(String username) {
		String result = "";
		String sForgetPwdUrl = "http://api.service.example:8081/ronaldo-member";
		HttpPost request = new HttpPost(sForgetPwdUrl);
		JSONObject param = new JSONObject();
		try {
			param.put("action_cmd", "getback_password");
			param.put("seq_id", String.valueOf(System.currentTimeMillis()));
			param.put("version", SysUtils.getApiVersion());
			JSONObject bodyInfo = new JSONObject();
			bodyInfo.put("username", URLEncoder.encode(username, "utf-8"));
			bodyInfo.put("vid", SysUtils.getVID());
			String sLang = URLEncoder.encode(getResources().getString(R.string.app_lang), "utf-8");
			bodyInfo.put("lang", sLang);
			param.put("body", bodyInfo);
			Log.w(TAG, "ble forget password request : " + param.toString());
			StringEntity se = new StringEntity(param.toString());
			request.setEntity(se);

			// 发送请求
			HttpResponse httpResponse = new DefaultHttpClient().execute(request);
			// 得到应答的字符串，这也是一个 JSON 格式保存的数据
			result = EntityUtils.toString(httpResponse.getEntity());
			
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
		return result;
	}
	Runnable operateRunnable = new Runnable() {

		@Override
		public void run() {
			// Runs off the main thread because the HTTP call blocks; the result goes back in a
			// Bundle under "result", the key handleMessage reads.
			String result = forgetPwd(username);
			// 返回到UI界面进行数据处理
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("result", result);
			msg.setData(data);
			handler.sendMessage(msg);
		}
	};

}
