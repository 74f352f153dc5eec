/*
 * Robolectric tests of what follows a tag paired through AppRun. A dropped link is expected to
 * ring the tag's tune at its volume unless the quiet window covers the moment. A weak signal is
 * expected to ring after a delay. The alarm state is written to the tag only when it changes. A
 * daily alarm reads the battery, and turning Bluetooth off and on closes links and restarts
 * scanning. Each test edits service.device1 directly after pairing and before the event it checks.
 */
package com.calraro.alger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

	/** No quiet window today. */
	static void noQuietWindow(Device device) {
		// Only the day flags are cleared; the hour fields keep whatever values pairing left in
		// them.
		Arrays.fill(device.day, false);
	}

	/** The quiet window covers the whole of every day. */
	static void quietAllDay(Device device) {
		Arrays.fill(device.day, true);
		// With every day flag set, the window runs from 0:00 to 23:59, covering any time the test
		// runs.
		device.fromHour = 0;
		device.fromMin = 0;
		device.toHour = 23;
		device.toMin = 59;
	}

	@Test
	public void aLostTagRingsItsTuneAtItsVolumeAndKeepsWhereItWasLost() throws Exception {
		AppRun run = new AppRun().start();
		BluetoothGatt gatt = run.pair(AppRun.TAG1, 1, R.id.ys_layout);
		Device device = run.service.device1;
		noQuietWindow(device);
		// music 2 is expected to play R.raw.qx. sound 40 is expected to become 40 percent of the
		// music stream's maximum, computed with integer division: a maximum of 15 gives 600 / 100
		// = 6.
		device.music = 2;
		device.sound = 40;
		AppRun.drop(gatt, AppRun.TAG1);
		assertTrue(shadowOf(run.soundPool()).wasResourcePlayed(R.raw.qx));
		AudioManager audio = (AudioManager) run.app.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(40 * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100,
				audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// After the drop, the row's icon is expected to become type_ys_no.
		assertEquals(R.drawable.type_ys_no, PairingTest.icon(run, 1));

		// A GPS fix that arrives after the drop is expected to be stored on the device as strings,
		// so 31.25 becomes "31.25".
		run.fix(31.25, 121.5);
		assertEquals("31.25", device.lat);
		assertEquals("121.5", device.lon);
	}

	@Test
	public void aTagLostInItsQuietWindowDoesNotRing() throws Exception {
		AppRun run = new AppRun().start();
		BluetoothGatt gatt = run.pair(AppRun.TAG1, 1, R.id.ys_layout);
		quietAllDay(run.service.device1);
		AppRun.drop(gatt, AppRun.TAG1);
		assertFalse(shadowOf(run.soundPool()).wasResourcePlayed(R.raw.mlbq));
	}

	@Test
	public void aTagBeyondItsDistanceRingsTwoSecondsLater() throws Exception {
		AppRun run = new AppRun().start();
		BluetoothGatt gatt = run.pair(AppRun.TAG1, 1, R.id.ys_layout);
		noQuietWindow(run.service.device1);
		run.service.device1.distanceContent = 20;
		shadowOf(gatt).setRssi(-50);
		AppRun.idle(4100);
		assertFalse(shadowOf(run.soundPool()).wasResourcePlayed(R.raw.mlbq));
		// From this point nothing may play within 2000 ms, but the tune must have played by 4100
		// ms. That brackets the two-second delay after the signal falls below the 20 m setting.
		shadowOf(gatt).setRssi(-80);
		AppRun.idle(2000);
		assertFalse(shadowOf(run.soundPool()).wasResourcePlayed(R.raw.mlbq));
		AppRun.idle(2100);
		assertTrue(shadowOf(run.soundPool()).wasResourcePlayed(R.raw.mlbq));
	}

	@Test
	public void theAlarmStateIsPushedToTheTagWhenItChanges() {
		AppRun run = new AppRun().start();
		BluetoothGatt gatt = run.pair(AppRun.TAG1, 1, R.id.ys_layout);
		noQuietWindow(run.service.device1);
		// The first 2.1 s after pairing must write 0100 and the next 2.1 s must not write it
		// again. Setting a quiet window must then produce 0101, so writes are expected only when
		// the state changes.
		assertTrue(AppRun.writesDuring(gatt, 2100).contains("0100"));
		assertFalse(AppRun.writesDuring(gatt, 2100).contains("0100"));
		quietAllDay(run.service.device1);
		assertTrue(AppRun.writesDuring(gatt, 2100).contains("0101"));
	}

	@Test
	public void theDailyCheckReadsTheBatteryAndMarksALowOne() throws Exception {
		AppRun run = new AppRun().start();
		// This is set before pairing because connect copies batteryLevel into the battery
		// characteristic when the link comes up.
		run.batteryLevel = 10;
		BluetoothGatt gatt = run.pair(AppRun.TAG1, 1, R.id.ys_layout);
		View battery = run.row(1).findViewById(R.id.battery);
		assertEquals(View.INVISIBLE, battery.getVisibility());
		AlarmManager alarms = (AlarmManager) run.app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		// The next scheduled alarm must fire at hour 6 local time and repeat once a day.
		assertEquals(6, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		// Sending the alarm's PendingIntent runs the daily check at once. Within 3 s, 60 must be
		// written to the tag, and a level of 10 must set the device's battery flag and show the
		// row's battery mark.
		alarm.operation.send();
		assertTrue(AppRun.writesDuring(gatt, 3000).contains("60"));
		assertTrue(run.service.device1.battery);
		assertEquals(View.VISIBLE, run.row(1).findViewById(R.id.battery).getVisibility());
	}

	@Test
	public void bluetoothOffClosesTheLinksAndOnScansAgain() {
		AppRun run = new AppRun().start();
		BluetoothGatt gatt = run.pair(AppRun.TAG1, 1, R.id.ys_layout);
		run.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		// idle(0) runs the work queued by the broadcast before the checks read the results.
		AppRun.idle(0);
		assertTrue(shadowOf(gatt).isClosed());
		assertEquals(0, run.service.device1.connectedState);
		assertTrue(shadowOf(run.adapter).getLeScanCallbacks().isEmpty());
		run.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		AppRun.idle(0);
		assertFalse(shadowOf(run.adapter).getLeScanCallbacks().isEmpty());
		// An advertisement of the already known tag, with pairing flag 0 and RSSI -90, is expected
		// to bring device1 back to connectedState 3.
		run.connect(AppRun.TAG1, "Born", -90, 0, 1);
		assertEquals(3, run.service.device1.connectedState);
	}
}
