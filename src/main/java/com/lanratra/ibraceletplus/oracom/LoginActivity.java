/*
 * Signs a user in against a remote member service and moves on to the main screen on success. The
 * login button's listener checks the e-mail and password fields, sets the logining flag, starts a
 * worker thread running the shared runnable and shows a loading dialog. The runnable calls login,
 * which posts a JSON request and returns the raw reply, and hands that reply to the handler on the
 * main thread. The handler parses the reply, stores the username and the returned tid on code 200
 * and shows a toast otherwise. It always clears the flag, the thread and the dialog, and Back
 * during a login cancels through the same flag.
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

import com.lanratra.ibraceletplus.oracom.theme.dup.DupMainActivity;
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

public class LoginActivity extends Activity {

	private String TAG = "Login activity";

	private IBraceletplusSQLiteHelper iBraceletplusHelper;

	private LinearLayout llLogin;
	
	protected LoadingDialog operatingDialog;
	
	protected String username;
	protected String password;
	
	/**
	 * True only between a started login and either its handled reply or a Back cancel; the handler
	 * checks it to drop replies that arrive after a cancel.
	 */
	private boolean logining = false;
	protected Thread loginThread = null;
	
	/**
	 * Created during field initialisation on the main thread, so its callback runs on the UI
	 * thread, where toasts and dialog calls are allowed.
	 */
	Handler handler = new Handler(new Handler.Callback(){
		
		@Override
		public boolean handleMessage(Message msg){
			
			// A reply that arrives after resetLoginState has cleared the flag is ignored, so a
			// cancelled login never forwards to the main screen.
			if(!logining){
				return true;
			}
			String result = msg.getData().getString("result");
			Log.i(TAG, "result:" + result);
			try{
				JSONObject resultObj = new JSONObject(result);
				// error_code must arrive as a JSON string such as "200", which parses to 200; a
				// numeric JSON value fails the String cast and ends in the generic catch with the
				// error toast.
				int errorCode = (Integer.valueOf((String) resultObj.get("error_code")));
				Log.w(TAG, "ble login result : "+ errorCode );
				switch(errorCode){
					case 200:
						// A missing body or tid throws JSONException here, so the error toast is
						// shown instead of forwarding.
						String running_passport = (String) resultObj.getJSONObject("body").get("tid");
						// Saving the username lets init read it back into the username field on
						// the next launch.
						IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "username", username);
						IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "", running_passport);
						Toast.makeText(LoginActivity.this, R.string.app_login_success, Toast.LENGTH_LONG).show();
						forwardToMain();
					break;
					
					case 41001:
					case 41002:
					case 41003:
						if(resultObj.getJSONObject("body").isNull("activate_flag")){
						}else{
							int activate_flag = (Integer) resultObj.getJSONObject("body").get("activate_flag");
							switch(activate_flag){
								case 0:
								break;
								
								case 1:
								break;
								
								case 2:
								break;
							}
						}
						Toast.makeText(LoginActivity.this, R.string.app_login_error_499, Toast.LENGTH_LONG).show();
					break;
					
					default:
						Toast.makeText(LoginActivity.this, R.string.app_login_error_499, Toast.LENGTH_LONG).show();
					break;
				}
			} catch (JSONException e){
				e.printStackTrace();
				Toast.makeText(LoginActivity.this, R.string.app_login_error_499, Toast.LENGTH_LONG).show();
			} catch (Exception e){
				e.printStackTrace();
				Toast.makeText(LoginActivity.this, R.string.app_login_error_499, Toast.LENGTH_LONG).show();
			} finally{
				// Runs on every outcome, so a new login can start and the dialog never stays on
				// screen.
				logining = false;
				loginThread = null;
				operatingDialog.hide();
				operatingDialog.dismiss();
			}
			return true;
		}
	});
	
	Runnable runnable = new Runnable(){
		
		@Override
		public void run(){
			// Runs on the worker thread because Android refuses network I/O on the main thread;
			// the reply travels back in the message bundle under "result".
			String result = login(username, password);
			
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
		setContentView(R.layout.activity_login);
		init();
	}
	
	private void init(){
		initDb();
		
		// Reads the username saved after the last successful login, falling back to an empty
		// string when none is stored.
		username = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "username", "");
		
		LinearLayout llRegister = (LinearLayout)findViewById(R.id.llRegister);
		llRegister.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View arg0){
				Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
				startActivity(intent);
				// Finishing here keeps the login screen off the back stack.
				finish();
			}
		});
		
		final LinearLayout llTry = (LinearLayout)findViewById(R.id.llTry);
		llTry.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View arg0){
				forwardToMain();
			}
		});
		
		LinearLayout llForgetPassword = (LinearLayout)findViewById(R.id.llForgetPassword);
		llForgetPassword.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View arg0){
				forwardToForgetPwd();
			}
		});
		
		llLogin = (LinearLayout)findViewById(R.id.llLogin);
		llLogin.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View arg0){
				EditText etName = (EditText)findViewById(R.id.etName);
				etName.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				EditText etPassword = (EditText)findViewById(R.id.etPassword);
				
				username = etName.getText().toString();
				password = etPassword.getText().toString();
				
				if (username == null || username.trim().equals("")){
					etName.setError(getResources().getString(R.string.app_login_username_missed));
					return ;
				}
				if (!username.matches("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$")){
					
					etName.setError(getResources().getString(R.string.app_login_username_format_invalid));
					return ;
				}
				// Only a blank password is rejected here, yet the message shown is the length hint
				// filled with PWD_LEN_MIN and PWD_LEN_MAX.
				if (password == null || password.trim().equals("")){
					etPassword.setError(
						String.format(
							getResources().getString(R.string.app_login_password_len_invalid), 
							CommonAttributes.PWD_LEN_MIN, 
							CommonAttributes.PWD_LEN_MAX
				  		 )
					);
					return ;
				}
				
				// The dialog is assigned after the thread starts; this works because the handler's
				// message can only be processed once this click callback has returned to the main
				// looper.
				logining = true;
				loginThread = new Thread(runnable);
				loginThread.start();

				operatingDialog = new LoadingDialog(LoginActivity.this);
				operatingDialog.setTips(getResources().getString(R.string.action_login_progress));
				operatingDialog.setCanceledOnTouchOutside(false);
				operatingDialog.show();
			}
		});
	}
	
	/**
	 * CLEAR_TOP with SINGLE_TOP reuses an existing main activity and drops anything above it, and
	 * finish removes the login screen.
	 */
	private void forwardToMain(){
        Intent intent = new Intent(LoginActivity.this, DupMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
	}
	
	private void forwardToForgetPwd(){
        Intent intent = new Intent(LoginActivity.this, ForgetPwdActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
	}

	private void initDb() {
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, CommonAttributes.APP_DBNAME, null, CommonAttributes.APP_DBVER);
	}
	
	/**
	 * Builds an envelope with action_cmd, seq_id and version, plus a body holding the credentials
	 * and device details, posts it and returns the response body as a string, or "" if any step
	 * throws.
	 */
	private String login(String username, String password){
		final String url = "http://api.vendor.example:8081/ronaldo-member";
		HttpPost request = new HttpPost(url);
		JSONObject param = new JSONObject();
		try{
			param.put("action_cmd", "login");
			// The current time in milliseconds, as a string, tags each request.
			param.put("seq_id", String.valueOf(System.currentTimeMillis()));
			param.put("version", SysUtils.getApiVersion());
			JSONObject bodyInfo = new JSONObject();
			bodyInfo.put("username", URLEncoder.encode(username, "utf-8"));
			bodyInfo.put("pwd", SysUtils.calcPasswordMd5(password));
			bodyInfo.put("vid", SysUtils.getVID());
			bodyInfo.put("phone_id", SysUtils.getPhoneId(LoginActivity.this));
			bodyInfo.put("phone_name", SysUtils.getPhoneName());
			bodyInfo.put("phone_os", SysUtils.getPhoneOS(LoginActivity.this));
			bodyInfo.put("app_version", SysUtils.getAppVersion(LoginActivity.this));
			param.put("body", bodyInfo);
			
			StringEntity se = new StringEntity(param.toString());
			request.setEntity(se);
			
			HttpResponse httpResponse = new DefaultHttpClient().execute(request);
			return EntityUtils.toString(httpResponse.getEntity());
		} catch (UnsupportedEncodingException e){
			e.printStackTrace();
		} catch (ClientProtocolException e){
			e.printStackTrace();
		} catch (IOException e){
			e.printStackTrace();
		} catch (JSONException e){
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		}
		return "";
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back during a login only cancels it; otherwise it closes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			resetLoginState();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void resetLoginState(){
		if (logining){
			logining = false;
			// loginThread is non-null here because it is set together with logining when the
			// button starts a login.
			loginThread.interrupt();
			loginThread = null;
			operatingDialog.hide();
			operatingDialog.dismiss();
		}else{
			finish();
		}
	}
}
