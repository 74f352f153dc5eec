/*
 * Checks Device's quiet-window and alarm rules and SharefMgr's storage on their own, without
 * AppRun. It also checks that the number picker library's resource ids equal the app's R ids. The
 * storage tests expect empty preferences at the start, since Robolectric gives each test a fresh
 * application.
 */
package com.calraro.alger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/** A tag whose quiet window runs from fromHour:fromMin to toHour:toMin on every day. */
	static Device window(int fromHour, int fromMin, int toHour, int toMin) {
		Device device = new Device(null);
		Arrays.fill(device.day, true);
		device.fromHour = fromHour;
		device.fromMin = fromMin;
		device.toHour = toHour;
		device.toMin = toMin;
		return device;
	}

	@Test
	public void theQuietWindowIncludesBothEndsOnADayThatIsOn() throws InterruptedException {
		// Waits out second 59 so the minute read below can't roll over before isAlarm reads the
		// clock, which would move every case by a minute.
		while (Calendar.getInstance().get(Calendar.SECOND) == 59) {
			Thread.sleep(100);
		}
		Calendar now = Calendar.getInstance();
		int h = now.get(Calendar.HOUR_OF_DAY), m = now.get(Calendar.MINUTE);
		// Both ends count: a window that starts or ends on the current minute includes it, as does
		// one spanning the hour around it.
		assertTrue(window(h, m, h, m).isAlarm());
		assertTrue(window(h - 1, 59, h + 1, 0).isAlarm());
		assertTrue(window(h, m, h + 1, 0).isAlarm());
		assertTrue(window(h - 1, 0, h, m).isAlarm());
		// A window that starts one minute later, or ends one minute earlier, leaves now out.
		assertFalse(window(h, m + 1, h, m + 1).isAlarm());
		assertFalse(window(h, m + 1, h + 1, 0).isAlarm());
		assertFalse(window(h - 1, 0, h, m - 1).isAlarm());
		Device dayOff = window(h, m, h, m);
		// day is indexed from Sunday: DAY_OF_WEEK 1 (Sunday) maps to day[0], so this turns off
		// today only.
		dayOff.day[now.get(Calendar.DAY_OF_WEEK) - 1] = false;
		assertFalse(dayOff.isAlarm());

		// The asserts expect updatAlarm to give 1 outside the window (here a day that is off), 2
		// inside it, and 0 once techSwitch is off, even inside the window.
		dayOff.updatAlarm();
		assertEquals(1, dayOff.alarm);
		Device quiet = window(h, m, h, m);
		quiet.updatAlarm();
		assertEquals(2, quiet.alarm);
		quiet.techSwitch = false;
		quiet.updatAlarm();
		assertEquals(0, quiet.alarm);
	}

	@Test
	public void aTagIsSavedReadBackAndRemoved() {
		Application app = RuntimeEnvironment.getApplication();
		Device device = window(8, 35, 9, 40);
		device.serialNumber = "000000007";
		device.macAddr = "AA:BB:CC:DD:EE:07";
		device.name = "Bike";
		device.icon = 7;
		device.lat = "1.5";
		device.lon = "2.5";
		device.sound = 60;
		device.music = 4;
		device.distance = 5;
		device.distanceContent = 25;
		device.techSwitch = false;
		device.init = true;
		// Saved under its serial; reading that serial back must return every field, the day array
		// included.
		SharefMgr.saveDevice(app, device, device.serialNumber);
		Device read = SharefMgr.getDevice(app, "000000007", null);
		assertEquals(Arrays.asList("000000007", "AA:BB:CC:DD:EE:07", "Bike", "1.5", "2.5"),
				Arrays.asList(read.serialNumber, read.macAddr, read.name, read.lat, read.lon));
		assertEquals(Arrays.asList(7, 60, 4, 5, 25, 8, 35, 9, 40), Arrays.asList(read.icon, read.sound,
				read.music, read.distance, read.distanceContent, read.fromHour, read.fromMin, read.toHour, read.toMin));
		assertFalse(read.techSwitch);
		assertTrue(read.init);
		assertTrue(Arrays.equals(device.day, read.day));

		// After removal, reading the same serial still returns a Device, filled with defaults:
		// init false, zero numbers, empty name.
		SharefMgr.removeDeviceData(app, "000000007");
		Device removed = SharefMgr.getDevice(app, "000000007", null);
		assertFalse(removed.init);
		assertEquals(0, removed.icon);
		assertEquals(0, removed.fromMin);
		assertEquals("", removed.name);
	}

	@Test
	public void theMacListAndTimeAreKept() {
		Application app = RuntimeEnvironment.getApplication();
		// A slot with no mapping reads as the empty string, and so does an unset time.
		assertEquals("", SharefMgr.getExistsSerialNumber(app, "device1"));
		SharefMgr.saveMacAddr(app, "device1", "000000001");
		assertEquals("000000001", SharefMgr.getExistsSerialNumber(app, "device1"));
		SharefMgr.removeExistsSerialNumber(app, "device1");
		assertEquals("", SharefMgr.getExistsSerialNumber(app, "device1"));
		assertEquals("", SharefMgr.getTime(app));
		SharefMgr.saveTime(app, "06:00");
		assertEquals("06:00", SharefMgr.getTime(app));
	}

	@Test
	public void everyShippedResourceHasTheIdThatRJavaGivesIt() throws Exception {
		int checked = 0;
		// For each nested resource class of the number picker library, looks up the class of the
		// same name in the app's R. Class.forName and getField throw when the app lacks one, which
		// fails the test.
		for (Class<?> type : net.simonvt.numberpicker.R.class.getClasses()) {
			Class<?> app = Class.forName(R.class.getName() + "$" + type.getSimpleName());
			for (Field field : type.getFields()) {
				// styleable is skipped because its int fields are indices into attribute arrays,
				// not resource ids.
				if (field.getType() == int.class && !type.getSimpleName().equals("styleable")) {
					assertEquals(type.getSimpleName() + "." + field.getName(), field.getInt(null),
							app.getField(field.getName()).getInt(null));
					checked++;
				}
			}
		}
		// Makes sure the loop checked something, so it can't pass with no fields compared.
		assertTrue(checked > 100);
	}
}
