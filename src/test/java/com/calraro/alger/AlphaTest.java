/*
 * Tests how the Alpha unit and tags affect each other. alpha() connects ALPHA with serial
 * 0x010203. header() returns the resource the header image was created from, so the header's state
 * is checked by drawable id. The tests expect the header and the tag's writes to follow the Alpha
 * link, and its serial to be stored under deviceA. Scanning is expected to pause while Alpha
 * connects and resume if the link fails. A shake reaches Alpha at most once every three seconds,
 * and tag buttons either ring the phone or are forwarded.
 */
package com.calraro.alger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class AlphaTest {

	static int header(AppRun run) {
		return shadowOf(((ImageView) run.row(0).findViewById(R.id.dog)).getDrawable()).getCreatedFromResId();
	}

	static BluetoothGatt alpha(AppRun run) {
		return run.connect(AppRun.ALPHA, "Alpha", -50, 1, 0x010203);
	}

	@Test
	public void alphaConnectsAndLeaves() {
		AppRun run = new AppRun().start();
		BluetoothGatt tag = run.pair(AppRun.TAG1, 1, R.id.ys_layout);
		BluetoothGatt alpha = alpha(run);
		assertEquals(R.drawable.alger, header(run));
		// While Alpha is linked, the tag's latest write must be 0101; after Alpha leaves it must
		// be 0100.
		assertEquals("0101", AppRun.written(tag));
		assertEquals("010203", SharefMgr.getExistsSerialNumber(run.app, "deviceA"));
		assertTrue(AppRun.writesDuring(alpha, 3000).contains("60"));
		AppRun.drop(alpha, AppRun.ALPHA);
		assertEquals(R.drawable.alger_no, header(run));
		assertEquals("0100", AppRun.written(tag));
	}

	@Test
	public void scanningGoesOnWhenAnAlphaLinkFailsToComeUp() {
		AppRun run = new AppRun().start();
		BluetoothGatt alpha = run.advertise(AppRun.ALPHA, "Alpha", -50, 1, 0x010203);
		// Scanning is expected to stop as soon as the app starts linking to Alpha.
		assertTrue(shadowOf(run.adapter).getLeScanCallbacks().isEmpty());
		AppRun.drop(alpha, AppRun.ALPHA);
		assertFalse(shadowOf(run.adapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void aShakeSendsToAlphaAtMostOnceInThreeSeconds() {
		// The accelerometer is added before the app starts, so any sensor lookup made during start
		// finds it.
		AppRun run = new AppRun();
		SensorManager sensors = (SensorManager) run.app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		run.start().pair(AppRun.TAG1, 1, R.id.ys_layout);
		BluetoothGatt alpha = alpha(run);
		for (int shake = 0; shake < 2; shake++) {
			// Each pass sends two readings whose x differs by 20, which is over ShakeListener's
			// threshold of 15. Only the first pass may write 72, because the second pass comes
			// about 1 s later, inside the three-second window.
			for (float x : new float[] {0, 20}) {
				shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
						.setSensor(accelerometer).setValues(new float[] {x, 0, 9.8f}).build());
			}
			assertEquals(shake == 0, AppRun.writesDuring(alpha, 1000).contains("72"));
		}
	}

	@Test
	public void tagButtonsRingThePhoneOrTellAlpha() throws Exception {
		AppRun run = new AppRun().start();
		BluetoothGatt tag1 = run.pair(AppRun.TAG1, 1, R.id.ys_layout);
		BluetoothGatt tag2 = run.pair(AppRun.TAG2, 2, R.id.qb_layout);
		BluetoothGatt alpha = alpha(run);
		// Button byte 0x50 from a tag is expected to ring the phone.
		AppRun.send(tag2, 0x50);
		assertTrue(shadowOf(run.soundPool()).wasResourcePlayed(R.raw.mlbq));

		AppRun.send(tag1, 0x51);
		// While tag2 is linked, 0x51 from tag1 must not reach Alpha, but 0x51 from tag2 must. Once
		// tag2 drops, tag1's 0x51 is expected to get through.
		assertFalse(AppRun.writesDuring(alpha, 1000).contains("71"));
		AppRun.send(tag2, 0x51);
		assertTrue(AppRun.writesDuring(alpha, 1000).contains("71"));

		AppRun.drop(tag2, AppRun.TAG2);
		AppRun.send(tag1, 0x51);
		assertTrue(AppRun.writesDuring(alpha, 1000).contains("71"));
	}
}
