/*
 * Signs up a new account: validates the entered email and password, posts a JSON register request
 * on a worker thread, and handles the reply on the main thread. A click on the register button
 * runs the checks and then starts a thread with operateRunnable. That thread calls register and
 * hands its response text, or an empty string on failure, to handler. handler reads error_code:
 * 200 stores the username and returns to LoginActivity, and anything else shows an error. Either
 * way it clears the operating state and closes the progress dialog. Pressing back during a request
 * interrupts the thread and closes the dialog at once.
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

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class RegisterActivity extends Activity {

	private String TAG = "Register activity";

	private IBraceletplusSQLiteHelper iBraceletplusHelper;
	/**
	 * True from the start of a request until the reply is handled or back is pressed; it decides
	 * what back does.
	 */
	private boolean operating = false;
	protected LoadingDialog operatingDialog;
	protected Thread operateThread = null;
	protected String username;
	protected String password;

	/**
	 * Created with the activity on the main thread, so replies are handled there. An empty result
	 * fails JSON parsing and shows the error toast, and so does an error_code that is missing or
	 * not a string.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			String result = msg.getData().getString("result");
			Log.i(TAG, "result:" + result);
			try {
				JSONObject json = new JSONObject(result);
				int status = Integer.valueOf((String) json.get("error_code"));
				Log.w(TAG, "register result : " + status);
				if (status == 200) {
					// The username is kept in running data after a successful sign-up.
					IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "username", username);
					Toast.makeText(RegisterActivity.this, R.string.app_register_success, Toast.LENGTH_LONG).show();
					backToLogin();
				} else {
					Toast.makeText(RegisterActivity.this, R.string.app_register_error, Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(RegisterActivity.this, R.string.app_register_error, Toast.LENGTH_LONG).show();
			} finally {
				// Runs for success, error and parse failure alike, so the dialog always closes and
				// a new request can start.
				operating = false;
				operateThread = null;
				operatingDialog.hide();
				operatingDialog.dismiss();
			}
			return true;
		}
	});

	Runnable operateRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs on the worker thread, since register does network I/O.
			String result = register(username, password);
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("result", result);
			msg.setData(data);
			handler.sendMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, CommonAttributes.APP_DBNAME, null, CommonAttributes.APP_DBVER);

		LinearLayout llBack = (LinearLayout) findViewById(R.id.llBack);
		llBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				backToLogin();
			}
		});
		LinearLayout llRegister = (LinearLayout) findViewById(R.id.llRegister);
		llRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				EditText etName = (EditText) findViewById(R.id.etName);
				etName.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				EditText etPassword = (EditText) findViewById(R.id.etPassword);
				EditText etPassword2 = (EditText) findViewById(R.id.etPassword2);

				username = etName.getText().toString();
				password = etPassword.getText().toString();
				if (username.trim().equals("")) {
					etName.setError(getResources().getString(R.string.app_login_username_missed));
					return;
				}
				if (!username.matches("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$")) {
					etName.setError(getResources().getString(R.string.app_login_username_format_invalid));
					return;
				}
				// Both length bounds are inclusive.
				if (password.length() < CommonAttributes.PWD_LEN_MIN || password.length() > CommonAttributes.PWD_LEN_MAX) {
					etPassword.setError(String.format(getResources().getString(R.string.app_login_password_len_invalid),
							CommonAttributes.PWD_LEN_MIN, CommonAttributes.PWD_LEN_MAX));
					return;
				}
				if (!password.equals(etPassword2.getText().toString())) {
					etPassword2.setError(getResources().getString(R.string.app_change_password_error_new_pwd_unmatch));
					return;
				}

				operating = true;
				operateThread = new Thread(operateRunnable);
				operateThread.start();
				operatingDialog = new LoadingDialog(RegisterActivity.this);
				operatingDialog.setTips(getResources().getString(R.string.action_register_progress));
				operatingDialog.setCanceledOnTouchOutside(false);
				operatingDialog.show();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (operating) {
				operating = false;
				// Frees the screen at once; a reply that still arrives later is handled by handler
				// as usual.
				operateThread.interrupt();
				operateThread = null;
				operatingDialog.hide();
				operatingDialog.dismiss();
			} else {
				backToLogin();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void backToLogin() {
		// Returns to LoginActivity and finishes this screen.
		Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		this.finish();
	}

	private String register(String username, String password) {
		// The request carries action_cmd, a seq_id from the current time in ms and the API
		// version, plus a body with the URL-encoded username, the password passed through
		// calcPasswordMd5, and device and app details. It returns the response body, or "" after
		// any exception, which handler treats as an error.
		HttpPost request = new HttpPost("http://api.vendor.example:8081/ronaldo-member");
		JSONObject param = new JSONObject();
		try {
			param.put("action_cmd", "register");
			param.put("seq_id", String.valueOf(System.currentTimeMillis()));
			param.put("version", SysUtils.getApiVersion());
			JSONObject bodyInfo = new JSONObject();
			bodyInfo.put("username", URLEncoder.encode(username, "utf-8"));
			bodyInfo.put("pwd", SysUtils.calcPasswordMd5(password));
			bodyInfo.put("vid", SysUtils.getVID());
			bodyInfo.put("phone_id", SysUtils.getPhoneId(RegisterActivity.this));
			bodyInfo.put("phone_name", SysUtils.getPhoneName());
			bodyInfo.put("phone_os", SysUtils.getPhoneOS(RegisterActivity.this));
			bodyInfo.put("app_version", SysUtils.getAppVersion(RegisterActivity.this));
			param.put("body", bodyInfo);
			request.setEntity(new StringEntity(param.toString()));

			HttpResponse httpResponse = new DefaultHttpClient().execute(request);
			return EntityUtils.toString(httpResponse.getEntity());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
