/*
 * Shows an HTML page stored as a raw resource inside a WebView under a titled header. The
 * launching intent supplies the title and the raw resource id. onCreate reads both before setting
 * up the layout, then init wires the back button and loads the page that readRawFile returns.
 */
package com.lanratra.ibraceletplus.oracom.theme.dup;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanratra.ibraceletplus.oracom.R;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.EncodingUtils;

public class HtmlContentActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// Throws if the intent has no extras. A missing raw_id reads as 0.
		title_name = extras.getString("title_name");
		raw_id = extras.getInt("raw_id");
		setContentView(R.layout.activity_html_content);
		init();
	}

	private void init() {
		LinearLayout llBack = (LinearLayout) findViewById(R.id.llBack);

		llBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back control simply closes this screen.
				finish();
			}
		});

		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(title_name);
		WebView wvContent = (WebView) findViewById(R.id.wvContent);
		wvContent.getSettings().setDefaultTextEncodingName("UTF-8");
		String data = null;
		String mimeType = "text/html";
		String encoding = "UTF-8";
		// If reading fails, data is an empty string and the WebView shows a blank page.
		data = readRawFile(raw_id);
		// A null base URL means no base is used to resolve relative links in the page.
		wvContent.loadDataWithBaseURL(null, data, mimeType, encoding, null);
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////
	// field

	private String TAG = "User manual activity";
	private String title_name;
	private int raw_id;
	
	/**
	 * Reads the resource into a buffer sized by available() with a single read, decodes it as
	 * UTF-8, and logs the whole text. It returns an empty string on an IOException. The stream is
	 * closed in finally on both paths.
	 */
	String readRawFile(int rawId) {
		String str = "";
		Resources r = getResources();

		InputStream is = null;
		try {
			is = r.openRawResource(rawId);

			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			str = EncodingUtils.getString(buffer, "UTF-8");
			Log.i(TAG, "read:" + str);

		} catch (IOException e) {
			Log.e(TAG, "write file", e);
		} finally {
			if (null != is) {
				try {
					is.close();
				} catch (IOException e) {
					Log.e(TAG, "close file", e);
				}
			}

		}
		return str;
	}
}
