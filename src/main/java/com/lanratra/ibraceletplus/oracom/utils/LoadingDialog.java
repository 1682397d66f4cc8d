/*
 * A title-less dialog that shows a spinner next to one line of text. The layout is built in code
 * in the constructor; setTips only replaces the text and can be called while the dialog is
 * showing.
 */
package com.lanratra.ibraceletplus.oracom.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanratra.ibraceletplus.oracom.widget.DeviceInfo;

/** Busy dialog: a spinner and the text given to setTips. */
public class LoadingDialog extends Dialog {
    private TextView tvTips;

    public LoadingDialog(Context context) {
        super(context);
        // Window features must be requested before setContentView adds content, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 16 dp converted to pixels, used on all four sides of the layout and as the text's left
        // gap from the spinner.
        int pad = DeviceInfo.DipToPixels(context, 16);
        // LinearLayout is horizontal by default, so the spinner and the text sit side by side.
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        layout.addView(new ProgressBar(context));
        tvTips = new TextView(context);
        tvTips.setPadding(pad, 0, 0, 0);
        layout.addView(tvTips);
        setContentView(layout);
    }

    public void setTips(String tips) {
        tvTips.setText(tips);
    }
}
