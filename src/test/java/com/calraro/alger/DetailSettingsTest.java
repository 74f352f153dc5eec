/*
 * Tests the per-tag details screen that opens from a tap on a home row. open() taps row 1, takes
 * the activity MainActivity started for a result, and builds DetailSettingsActivity from that
 * intent. back() presses back and hands the result to MainActivity by hand, which has to happen
 * before saved settings or row marks are read. The fields run and started tie both helpers to one
 * test, so run must be set and open must be called before back.
 */
package com.calraro.alger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetailSettingsTest {

	AppRun run;
	ShadowActivity.IntentForResult started;

	DetailSettingsActivity open() {
		AppRun.tap(run.row(1));
		started = shadowOf(run.main).getNextStartedActivityForResult();
		return Robolectric.buildActivity(DetailSettingsActivity.class, started.intent).setup().get();
	}

	void back(DetailSettingsActivity details) {
		details.findViewById(R.id.back_layout).performClick();
		// Robolectric does not deliver an activity's result on its own, so the result code and
		// intent are passed to MainActivity here.
		shadowOf(run.main).receiveResult(started.intent, shadowOf(details).getResultCode(),
				shadowOf(details).getResultIntent());
		AppRun.idle(0);
	}

	static View popup(AppRun run, int id) {
		return shadowOf(run.app).getLatestPopupWindow().getContentView().findViewById(id);
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void theDetailsControlAndSaveTheTag() {
		run = new AppRun().start();
		BluetoothGatt gatt = run.pair(AppRun.TAG1, 1, R.id.ys_layout);
		Device device = run.service.device1;
		device.music = 3;
		DetailSettingsActivity details = open();
		details.findViewById(R.id.search).performClick();
		// The search button is expected to write 0201 to the tag.
		assertEquals("0201", AppRun.written(gatt));
		((SeekBar) details.findViewById(R.id.seekbar)).setProgress(30);
		assertEquals(30, device.sound);
		((SeekBar) details.findViewById(R.id.seekbar2)).setProgress(10);
		// A progress of 10 on seekbar2 is expected to mean 30 m, so this bar's progress is not the
		// distance itself.
		assertEquals(30, device.distanceContent);
		assertEquals("30 m", text(details, R.id.unit));

		details.findViewById(R.id.music).performClick();
		// Confirming the music picker without changing anything must keep music 3, which is shown
		// as Siren.
		popup(run, R.id.ok).performClick();
		assertEquals(3, device.music);
		assertEquals("Siren", text(details, R.id.music));

		details.findViewById(R.id.time1).performClick();
		popup(run, R.id.ok).performClick();
		details.findViewById(R.id.time2).performClick();
		popup(run, R.id.ok).performClick();
		// Confirming each time picker without changes is expected to show 05:00 and 07:00.
		assertEquals("05:00", text(details, R.id.time1));
		assertEquals("07:00", text(details, R.id.time2));
		details.findViewById(R.id.time1).performClick();
		EditText hour = (EditText) popup(run, R.id.hour_picker).findViewById(R.id.np__numberpicker_input);
		hour.setText("08");
		// The typed hour is committed by calling the input's focus listener as if focus were lost.
		hour.getOnFocusChangeListener().onFocusChange(hour, false);
		popup(run, R.id.ok).performClick();
		assertEquals("08:00", text(details, R.id.time1));
		// The end time, 07:00 before, is expected to move to 08:00 along with the start.
		assertEquals("08:00", text(details, R.id.time2));

		details.findViewById(R.id.day7).performClick();
		details.findViewById(R.id.day1).performClick();
		// Clicking day7 and then day1 is expected to leave day[0] set and day[1] clear.
		assertTrue(device.day[0]);
		assertFalse(device.day[1]);

		details.findViewById(R.id.switch1).performClick();
		// switch1 is expected to write 0300 to the tag.
		assertEquals("0300", AppRun.written(gatt));
		back(details);
		// The device paired with serial 1 is looked up in storage under the nine-digit key
		// 000000001.
		Device saved = SharefMgr.getDevice(run.app, "000000001", null);
		assertEquals(30, saved.sound);
		assertEquals(3, saved.music);
		assertEquals(30, saved.distanceContent);
		assertEquals(8, saved.fromHour);
		assertEquals(8, saved.toHour);
		assertTrue(saved.day[0]);
		assertFalse(saved.day[1]);
	}

	@Test
	public void theAlarmSwitchTurnsTheRowsAlarmMarkOffAndOn() {
		run = new AppRun().start();
		run.pair(AppRun.TAG1, 1, R.id.ys_layout);
		// The first pass expects the click to clear techSwitch and hide the row's alarm mark, and
		// the second expects both back on. This means the switch must start on after pairing.
		for (boolean on : new boolean[] {false, true}) {
			DetailSettingsActivity details = open();
			details.findViewById(R.id.switch_view).performClick();
			assertEquals(on, run.service.device1.techSwitch);
			back(details);
			assertEquals(on ? View.VISIBLE : View.INVISIBLE, run.row(1).findViewById(R.id.alarm).getVisibility());
		}
	}

	@Test
	public void theMapShowsWhereTheTagWasLostOrSaysThereIsNone() {
		run = new AppRun();
		// Saving the device and the device1 slot before start lets the app load a tag that is
		// paired but not connected and has a stored location.
		Device device = new Device(null);
		device.serialNumber = "000000001";
		device.init = true;
		device.lat = "31.25";
		device.lon = "121.5";
		SharefMgr.saveDevice(run.app, device, device.serialNumber);
		SharefMgr.saveMacAddr(run.app, "device1", device.serialNumber);
		run.start();
		DetailSettingsActivity details = open();
		details.findViewById(R.id.location).performClick();
		Intent intent = shadowOf(details).getNextStartedActivity();
		MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
		// MapActivity is expected to show the latitude and longitude joined by ", " as bmapView's
		// text.
		assertEquals("31.25, 121.5", text(map, R.id.bmapView));

		// With lat empty, the location button is expected to show the empty_map toast.
		run.service.device1.lat = "";
		details.findViewById(R.id.location).performClick();
		assertEquals(run.app.getString(R.string.empty_map), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theMapShowsThePhonesPositionWhileTheTagIsConnected() {
		run = new AppRun().start();
		run.pair(AppRun.TAG1, 1, R.id.ys_layout);
		DetailSettingsActivity details = open();
		details.findViewById(R.id.location).performClick();
		MapActivity map = Robolectric.buildActivity(MapActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
		// While the tag is connected, the map is expected to follow the phone's fix and
		// Utils.ifCanLoc is expected to be set.
		run.fix(22.5, 114.0);
		assertEquals("22.5, 114.0", text(map, R.id.bmapView));
		assertTrue(Utils.ifCanLoc);
	}
}
