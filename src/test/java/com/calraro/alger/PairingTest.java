/*
 * Drives the main screen through AppRun to check how BLE tags are paired, relinked and listed.
 * Each test starts the app and feeds advertisements or links for TAG1 and TAG2. It then reads back
 * the service's device1 and device2 slots, the list rows and what SharefMgr stored. The helpers
 * read a row's label and icon resource. save writes a tag into storage before start so the app
 * finds it at launch; both the serial and the slot mapping must be saved for that.
 */
package com.calraro.alger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {

	/**
	 * Reads the label of the list row at position; row 0 is the header, so tag rows sit at
	 * positions 1 and 2.
	 */
	static String name(AppRun run, int position) {
		return ((TextView) run.row(position).findViewById(R.id.text)).getText().toString();
	}

	/**
	 * Returns the drawable resource the row's icon was built from, through Robolectric's shadow,
	 * so tests can compare it with R.drawable ids.
	 */
	static int icon(AppRun run, int position) {
		ImageView icon = (ImageView) run.row(position).findViewById(R.id.icon);
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	/**
	 * Stores the tag under its serial, then maps the slot ("device1" or "device2") to that serial.
	 * init is set so the stored tag reads back as set up, and the name is always "Saved" so its
	 * row can be told from the placeholders.
	 */
	static void save(AppRun run, String slot, String serial, int icon) {
		Device device = new Device(null);
		device.serialNumber = serial;
		device.name = "Saved";
		device.icon = icon;
		device.init = true;
		SharefMgr.saveDevice(run.app, device, serial);
		SharefMgr.saveMacAddr(run.app, slot, serial);
	}

	@Test
	public void pairingTakesThePickedTypeAndSavesTheTag() {
		AppRun run = new AppRun().start();
		// The value 0x012AFF becomes the serial "001042255": each of its bytes 0x01, 0x2A and 0xFF
		// is written as three decimal digits. Picking qb_layout gives icon 1, the name Wallet and
		// the type_qb drawable.
		run.pair(AppRun.TAG1, 0x012AFF, R.id.qb_layout);
		Device device = run.service.device1;
		assertEquals("001042255", device.serialNumber);
		assertTrue(device.init);
		assertEquals(1, device.icon);
		assertEquals("Wallet", name(run, 1));
		assertEquals(R.drawable.type_qb, icon(run, 1));
		assertEquals("001042255", SharefMgr.getExistsSerialNumber(run.app, "device1"));
		assertEquals("Wallet", SharefMgr.getDevice(run.app, "001042255", null).name);

		// The second tag fills slot device2 and row 2; std_layout shows as Handbag.
		run.pair(AppRun.TAG2, 2, R.id.std_layout);
		assertEquals("000000002", run.service.device2.serialNumber);
		assertEquals("Handbag", name(run, 2));
		assertEquals("000000002", SharefMgr.getExistsSerialNumber(run.app, "device2"));
	}

	@Test
	public void aPopupAskedForWhileOneShowsComesBackAfterIt() {
		AppRun run = new AppRun().start();
		// Both tags ask for a pairing popup, and the second request comes while the first popup is
		// still showing.
		run.connect(AppRun.TAG1, "Born", -50, 1, 1);
		run.connect(AppRun.TAG2, "Born", -50, 1, 2);
		// Dismissing the first popup pairs nothing, so row 1 keeps its Keys placeholder. Once the
		// looper runs, the queued popup for TAG2 shows.
		shadowOf(run.app).getLatestPopupWindow().dismiss();
		AppRun.idle(0);
		assertTrue(shadowOf(run.app).getLatestPopupWindow().isShowing());
		// Choosing cw_layout in that popup makes device2 a Pet with icon 7.
		shadowOf(run.app).getLatestPopupWindow().getContentView().findViewById(R.id.cw_layout).performClick();
		AppRun.idle(0);
		assertEquals("Keys", name(run, 1));
		assertEquals("Pet", name(run, 2));
		assertEquals(7, run.service.device2.icon);
	}

	@Test
	public void aSavedTagReconnectsAtAnyDistanceAndItsRowFollowsTheLink() {
		AppRun first = new AppRun();
		save(first, "device1", "000000001", 5);
		// The saved tag is listed at launch, before any link, with type_xj_no for icon 5.
		AppRun run = first.start();
		assertEquals("Saved", name(run, 1));
		assertEquals(R.drawable.type_xj_no, icon(run, 1));
		// RSSI -90 with 0 as the fourth argument still links, because the serial is already saved.
		// connectedState 3 and type_xj mark the live link, and dropping the GATT link brings back
		// type_xj_no.
		BluetoothGatt gatt = run.connect(AppRun.TAG1, "Born", -90, 0, 1);
		assertEquals(3, run.service.device1.connectedState);
		assertEquals(R.drawable.type_xj, icon(run, 1));
		AppRun.drop(gatt, AppRun.TAG1);
		assertEquals(R.drawable.type_xj_no, icon(run, 1));
	}

	@Test
	public void aSavedSecondTagReconnectsWhileTheFirstSlotIsEmpty() {
		AppRun first = new AppRun();
		save(first, "device2", "000000002", 1);
		AppRun run = first.start();
		run.connect(AppRun.TAG2, "Born", -70, 0, 2);
		assertEquals(3, run.service.device2.connectedState);
		// With device1 empty, row 1 shows type_qb. That is the drawable icon 1 maps to in the
		// first test, and icon 1 is the icon saved for the device2 tag.
		assertEquals("", run.service.device1.serialNumber);
		assertEquals(R.drawable.type_qb, icon(run, 1));
	}

	@Test
	public void aNewTagLinkedBeforeTheListIsFilledIsListedBesideTheSavedOne() {
		AppRun run = new AppRun();
		save(run, "device1", "000000001", 5);
		// begin is used here in place of start, so TAG2 links before the list is filled. That
		// first link is dropped, and TAG2 then links again.
		BluetoothGatt gatt = run.begin().connect(AppRun.TAG2, "Born", -50, 1, 2);
		AppRun.drop(gatt, AppRun.TAG2);
		run.connect(AppRun.TAG2, "Born", -50, 1, 2);
		// The 1000 ms wait lets TAG2's pairing popup show before it is answered.
		AppRun.idle(1000);
		shadowOf(run.app).getLatestPopupWindow().getContentView().findViewById(R.id.cw_layout).performClick();
		assertEquals("Saved", name(run, 1));
		assertEquals("Pet", name(run, 2));
		// Three entries: the header plus one row for each tag, with no second row for the relinked
		// TAG2.
		assertEquals(3, ((ListView) run.main.findViewById(R.id.listview)).getCount());
	}

	@Test
	public void advertisementsTooShortFarOrNotPairingAreTurnedAwayForAnEmptySlot() {
		AppRun run = new AppRun().start();
		BluetoothAdapter.LeScanCallback scan = shadowOf(run.adapter).getLeScanCallbacks().iterator().next();
		// An advertisement of 15 zero bytes is too short and must be ignored.
		scan.onLeScan(run.adapter.getRemoteDevice(AppRun.TAG1), -40, new byte[15]);
		// Each call changes one thing from the advertisement accepted elsewhere ("Born", -50, 1):
		// RSSI -56, a 0 flag or another name. Each must give null.
		assertNull(run.advertise(AppRun.TAG1, "Born", -56, 1, 1));
		assertNull(run.advertise(AppRun.TAG1, "Born", -50, 0, 1));
		assertNull(run.advertise(AppRun.TAG1, "Other", -50, 1, 1));
		// connectedState 0 in both slots confirms that nothing linked.
		assertEquals(0, run.service.device1.connectedState);
		assertEquals(0, run.service.device2.connectedState);
	}
}
