package com.calraro.alger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeListTest {

	@Test
	public void tappingATagsRowOpensItsDetails() {
		AppRun run = new AppRun().start();
		run.pair(AppRun.TAG1, 1, R.id.ys_layout);
		AppRun.tap(run.row(1));
		Intent details = shadowOf(run.main).getNextStartedActivity();
		assertEquals(DetailSettingsActivity.class.getName(), details.getComponent().getClassName());
		assertSame(run.service.device1, MainActivity.device);
	}

	@Test
	public void swipingATagsRowAndPressingDeleteRemovesIt() {
		AppRun run = new AppRun().start();
		BluetoothGatt gatt = run.pair(AppRun.TAG1, 1, R.id.xj_layout);
		View row = run.row(1);
		View delete = row.findViewById(R.id.btnDelete);
		AppRun.swipe(row, 200, 50);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		AppRun.idle(0);
		assertEquals("0300", AppRun.written(gatt));
		assertEquals("", SharefMgr.getExistsSerialNumber(run.app, "device1"));
		assertFalse(SharefMgr.getDevice(run.app, "000000001", null).init);
		assertEquals(View.INVISIBLE, delete.getVisibility());
		assertEquals("Keys", PairingTest.name(run, 1));
		assertEquals("Wallet", PairingTest.name(run, 2));

		View placeholder = run.row(1);
		AppRun.swipe(placeholder, 200, 50);
		assertEquals(View.INVISIBLE, placeholder.findViewById(R.id.btnDelete).getVisibility());
	}
}
