/*
 * Initializes the Baidu map SDK at app startup and installs the application as the default handler
 * for uncaught exceptions.
 */
package com.calraro.alger;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.baidu.mapapi.SDKInitializer;

public class MyApplication extends Application implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "MyApplication";

	@Override
	public void onCreate() {
		super.onCreate();
		
		SDKInitializer.initialize(this);
		// A crash anywhere reaches uncaughtException, which asks RebootReceiver to restart the app.
		Thread.setDefaultUncaughtExceptionHandler(this);
		
	}
	
	@Override   
    public void uncaughtException(Thread thread, Throwable ex) {   
        // The broadcast is sent before System.exit ends the crashed process, so the restart
        // request goes out while the process still exists.
        Intent intent = new Intent("reboot.broadcast");
        sendBroadcast(intent);
        Log.i("anqi", "catch an exception");
        System.out.println("uncaughtException");
        System.exit(0); // 关闭已奔溃的app进程   
    }   
	
	private void finishActivity() {
	}
	
}
