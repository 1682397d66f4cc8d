/*
 * Vibrates the device through the system Vibrator service, either once for a duration or with a
 * timing pattern, with matching overloads for an Activity or a Service context.
 */
package com.lanratra.ibraceletplus.oracom.utils;

import android.app.Activity;
import android.app.Service;
import android.os.Vibrator;

public class VibratorUtil {
	public static void Vibrate(final Activity activity,long milliseconds){
		Vibrator vib=(Vibrator) activity.getSystemService(Service.VIBRATOR_SERVICE);
		vib.vibrate(milliseconds);
	}
    
	public static void Vibrate(final Activity activity,long[] pattern,boolean isRepeat){
		Vibrator vib=(Vibrator) activity.getSystemService(Service.VIBRATOR_SERVICE);
		// Repeat index 1 makes the pattern loop from its second entry until cancelled; -1 plays it
		// once.
		vib.vibrate(pattern, isRepeat ? 1 : -1);
	}
	
	public static void Vibrate(final Service service,long milliseconds){
		Vibrator vib=(Vibrator) service.getSystemService(Service.VIBRATOR_SERVICE);
		vib.vibrate(milliseconds);
	}
    
	public static void Vibrate(final Service service,long[] pattern,boolean isRepeat){
		Vibrator vib=(Vibrator) service.getSystemService(Service.VIBRATOR_SERVICE);
		vib.vibrate(pattern, isRepeat ? 1 : -1);
	}
}
