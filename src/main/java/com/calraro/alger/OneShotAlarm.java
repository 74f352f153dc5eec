/*
 * Turns every broadcast it receives into a new broadcast with the action handle_remider.
 */
package com.calraro.alger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OneShotAlarm extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent reminderIntent = new Intent();
		reminderIntent.setAction("handle_remider");
		context.sendBroadcast(reminderIntent);
	}

}
