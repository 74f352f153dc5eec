/*
 * Tests the home list rows. Tapping row 1 must open details with MainActivity.device set to the
 * service's device1. A left swipe must show the delete button, and pressing it must write 0300,
 * clear the slot and mark the stored device as not initialised. After both tags are deleted and
 * dropped, the rows must go back to placeholders named by type that cannot be swiped open. A new
 * close tag must then bring the pairing popup back.
 */
package com.calraro.alger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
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
	public void swipingATagsRowAndPressingDeleteRemovesItAndFreesItsSlot() {
		AppRun run = new AppRun().start();
		BluetoothGatt gatt = run.pair(AppRun.TAG1, 1, R.id.xj_layout);
		BluetoothGatt second = run.pair(AppRun.TAG2, 0x7F0001, R.id.qb_layout);
		View row = run.row(1);
		View delete = row.findViewById(R.id.btnDelete);
		// Moving from 200 to 50 is 150 px to the left, far past the touch slop, so ListItemDelete
		// opens the row.
		AppRun.swipe(row, 200, 50);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		AppRun.idle(0);
		assertEquals("0300", AppRun.written(gatt));
		assertEquals("", SharefMgr.getExistsSerialNumber(run.app, "device1"));
		assertFalse(SharefMgr.getDevice(run.app, "000000001", null).init);
		// The button must be hidden again once the delete has gone through.
		assertEquals(View.INVISIBLE, delete.getVisibility());
		AppRun.drop(gatt, AppRun.TAG1);
		AppRun.swipe(run.row(1), 200, 50);
		run.row(1).findViewById(R.id.btnDelete).performClick();
		AppRun.drop(second, AppRun.TAG2);
		assertEquals("Keys", PairingTest.name(run, 1));
		assertEquals("Wallet", PairingTest.name(run, 2));

		View placeholder = run.row(1);
		AppRun.swipe(placeholder, 200, 50);
		// A swipe on a placeholder row must leave its delete button hidden.
		assertEquals(View.INVISIBLE, placeholder.findViewById(R.id.btnDelete).getVisibility());

		assertFalse(shadowOf(run.app).getLatestPopupWindow().isShowing());
		// Address 03 has not been seen before, so its advertisement with the pairing flag must
		// open the popup again now that slots are free.
		assertNotNull(run.connect("AA:BB:CC:DD:EE:03", "Born", -45, 1, 0x010101));
		assertTrue(shadowOf(run.app).getLatestPopupWindow().isShowing());
	}
}
