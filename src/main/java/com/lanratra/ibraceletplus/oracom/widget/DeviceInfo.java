/*
 * Scales dip by display density, adding 0.5 so positive results round to nearest.
 */
package com.lanratra.ibraceletplus.oracom.widget;

import android.content.Context;

public class DeviceInfo {
    public static int DipToPixels(Context context, int dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
