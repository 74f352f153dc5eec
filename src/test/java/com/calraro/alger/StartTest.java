/*
 * Checks how the main screen starts up: the placeholder list and header, the foreground service
 * and its notification, and a service binding that completes late. It also covers Back going home,
 * the help screen for each language and the crash restart path. Most tests start through AppRun.
 * The late-binding test builds the service and activity by hand so the test decides when the
 * binding completes.
 */
package com.calraro.alger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startShowsPlaceholdersGreyHeaderAndForegroundService() {
		AppRun run = new AppRun().start();
		// Row 0 is the header, showing alger_no before any tag links. Rows 1 and 2 hold the Keys
		// and Wallet placeholders.
		ImageView dog = (ImageView) run.row(0).findViewById(R.id.dog);
		assertEquals(R.drawable.alger_no, shadowOf(dog.getDrawable()).getCreatedFromResId());
		assertEquals("Keys", ((TextView) run.row(1).findViewById(R.id.text)).getText().toString());
		assertEquals("Wallet", ((TextView) run.row(2).findViewById(R.id.text)).getText().toString());
		// The service runs in the foreground with notification id 273 titled Alger. The adapter is
		// on and a BLE scan callback is registered.
		assertEquals(273, shadowOf(run.service).getLastForegroundNotificationId());
		Notification notification = shadowOf(run.service).getLastForegroundNotification();
		assertEquals("Alger", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertTrue(run.adapter.isEnabled());
		assertFalse(shadowOf(run.adapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void theListIsFilledOnceASlowServiceBindingCompletes() throws Exception {
		// Clears the static service reference so the activity has no service until the binding
		// below completes.
		MainActivity.mBluetoothLeService = null;
		AppRun run = new AppRun();
		ComponentName component = new ComponentName(run.app, BluetoothLeService.class);
		// Keeps the activity's bindService from connecting, so setup finishes without a service.
		shadowOf(run.app).declareComponentUnbindable(component);
		run.service = Robolectric.buildService(BluetoothLeService.class).create().get();
		run.main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppRun.idle(1000);
		// Reaches the activity's private connection and completes the binding by hand with the
		// service's binder, as a slow bind would.
		Field connection = MainActivity.class.getDeclaredField("mServiceConnection");
		connection.setAccessible(true);
		((ServiceConnection) connection.get(run.main)).onServiceConnected(component, run.service.onBind(null));
		AppRun.idle(1000);
		// Row 1 showing Keys proves the list was filled after the late connection.
		assertEquals("Keys", ((TextView) run.row(1).findViewById(R.id.text)).getText().toString());
	}

	@Test
	public void backGoesToTheLauncherAndKeepsTheApp() {
		AppRun run = new AppRun().start();
		// Back launches the home screen in place of finishing, so the app keeps running.
		run.main.onBackPressed();
		Intent home = shadowOf(run.main).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertFalse(run.main.isFinishing());
	}

	@Test
	public void helpShowsTheManualInEnglishOrChinese() throws Exception {
		AppRun run = new AppRun().start();
		View button = run.main.findViewById(R.id.help_layout);
		// Pressing the help button dims its icon below half alpha; releasing restores full alpha
		// and starts the help screen.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(button.findViewById(R.id.help).getAlpha() < 0.5f);
		button.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals(1.0f, button.findViewById(R.id.help).getAlpha(), 0);
		Intent intent = shadowOf(run.main).getNextStartedActivity();
		Locale locale = Locale.getDefault();
		try {
			// Builds the help screen from the same intent for each language: zh must load index_cn
			// and en index_en.
			for (String language : new String[] {"en", "zh"}) {
				Locale.setDefault(new Locale(language));
				HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
				String url = shadowOf((WebView) help.findViewById(R.id.wv1)).getLastLoadedUrl();
				assertEquals(language.equals("zh") ? "file:///android_asset/html/index_cn.html"
						: "file:///android_asset/html/index_en.html", url);
				// Opening the asset throws if the page isn't packaged, so this proves the URL
				// points at a real file.
				run.app.getAssets().open(url.substring("file:///android_asset/".length())).close();
				help.findViewById(R.id.back_layout).performClick();
				assertTrue(help.isFinishing());
			}
		} finally {
			// Restores the default locale so later tests don't run with the last language set
			// here.
			Locale.setDefault(locale);
		}
	}

	@Test
	public void aCrashRestartsTheApp() {
		AppRun run = new AppRun().start();
		// The application object is the default uncaught-exception handler once the app has
		// started.
		assertSame(run.app, Thread.getDefaultUncaughtExceptionHandler());
		// The reboot.broadcast action makes the application start MainActivity again.
		run.app.sendBroadcast(new Intent("reboot.broadcast"));
		AppRun.idle(0);
		Intent restart = shadowOf(run.app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
	}
}
