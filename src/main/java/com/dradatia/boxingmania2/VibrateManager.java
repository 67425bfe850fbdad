/*
 * Gets the system Vibrator once from the given context and vibrates it for the given number of
 * milliseconds.
 */
package com.dradatia.boxingmania2;

import android.content.Context;
import android.os.Vibrator;

public class VibrateManager {

	Context ctx;
	Vibrator vib;
	
	public VibrateManager(Context context){
		ctx=context;
		vib=(Vibrator)ctx.getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	public void Vibrate(long milliseconds){
		vib.vibrate(milliseconds);
	}
}
