/*
 * Starts this package's MainActivity whenever it receives a broadcast.
 */
package com.calraro.alger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RebootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("anqi", "receive broadcast");
		Intent mainIntent= new Intent();
		mainIntent.setClassName("com.calraro.alger", "com.calraro.alger.MainActivity"); 
		// NEW_TASK is needed to start an activity from a receiver's context. CLEAR_TOP drops any
		// activities above an existing MainActivity.
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		context.startActivity(mainIntent);
	}

}
