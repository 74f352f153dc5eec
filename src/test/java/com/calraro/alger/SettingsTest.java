/*
 * Opens SettingsActivity from the main screen with the intent the main activity started for a
 * result. After acting on it, hands its result code and intent back to the main activity. The
 * tests check that edits reach the service's device slot, the main list and storage, and that exit
 * closes the main screen. open must run before back, which needs the request open captured.
 */
package com.calraro.alger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Taps the settings button and puts the request the main activity made into started[0], an out
	 * parameter for back. Then builds the settings screen from that intent.
	 */
	static SettingsActivity open(AppRun run, ShadowActivity.IntentForResult[] started) {
		AppRun.tap(run.main.findViewById(R.id.set_layout));
		started[0] = shadowOf(run.main).getNextStartedActivityForResult();
		return Robolectric.buildActivity(SettingsActivity.class, started[0].intent).setup().get();
	}

	/**
	 * Delivers the settings result to the main activity as the system would on return, then runs
	 * the looper so it can apply it.
	 */
	static void back(AppRun run, SettingsActivity settings, ShadowActivity.IntentForResult started) {
		shadowOf(run.main).receiveResult(started.intent, shadowOf(settings).getResultCode(),
				shadowOf(settings).getResultIntent());
		AppRun.idle(0);
	}

	@Test
	public void aRenamedAndRetypedTagIsSavedToTheTagItsRowAndStorage() {
		AppRun run = new AppRun().start();
		run.pair(AppRun.TAG1, 1, R.id.qb_layout);
		// A second tag, ALPHA, sent as "Alpha" with bytes 01 02 03, shows in card 0 as "010203",
		// two digits per byte, unlike the nine-digit serial of a paired tag.
		run.connect(AppRun.ALPHA, "Alpha", -50, 1, 0x010203);
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		SettingsActivity settings = open(run, started);
		ListView cards = (ListView) settings.findViewById(R.id.listview);
		// Runs the looper so the list lays out its children before getChildAt is called.
		AppRun.idle(0);
		assertEquals("010203", ((TextView) cards.getChildAt(0).findViewById(R.id.number)).getText().toString());
		// Card 1 is the paired TAG1; choosing ys_layout in its icon popup sets icon 0 (type_ys).
		cards.getChildAt(1).findViewById(R.id.icon).performClick();
		shadowOf(run.app).getLatestPopupWindow().getContentView().findViewById(R.id.ys_layout).performClick();
		AppRun.idle(0);
		((EditText) cards.getChildAt(1).findViewById(R.id.name)).setText("Car keys");
		// Back finishes settings with the edits as its result; the main activity sees nothing
		// until back delivers it.
		settings.findViewById(R.id.back_layout).performClick();
		assertTrue(settings.isFinishing());
		back(run, settings, started[0]);

		assertEquals("Car keys", run.service.device1.name);
		assertEquals(0, run.service.device1.icon);
		assertEquals("Car keys", PairingTest.name(run, 1));
		assertEquals(R.drawable.type_ys, PairingTest.icon(run, 1));
		Device saved = SharefMgr.getDevice(run.app, "000000001", null);
		assertEquals("Car keys", saved.name);
		assertEquals(0, saved.icon);
	}

	@Test
	public void exitClosesTheApp() {
		AppRun run = new AppRun().start();
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		SettingsActivity settings = open(run, started);
		settings.findViewById(R.id.exit).performClick();
		back(run, settings, started[0]);
		assertTrue(run.main.isFinishing());
	}
}
