package com.calraro.alger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startShowsPlaceholdersGreyHeaderAndForegroundService() {
		AppRun run = new AppRun().start();
		ListView list = (ListView) run.main.findViewById(R.id.listview);
		assertEquals(3, list.getAdapter().getCount());
		ImageView dog = (ImageView) list.findViewById(R.id.dog);
		assertEquals(R.drawable.alger_no, shadowOf(dog.getDrawable()).getCreatedFromResId());
		TextView first = (TextView) list.getChildAt(1).findViewById(R.id.text);
		TextView second = (TextView) list.getChildAt(2).findViewById(R.id.text);
		assertEquals("Keys", first.getText().toString());
		assertEquals("Wallet", second.getText().toString());
		Notification notification = shadowOf(run.service).getLastForegroundNotification();
		assertEquals(273, shadowOf(run.service).getLastForegroundNotificationId());
		assertTrue(run.adapter.isEnabled());
		assertTrue(shadowOf(run.adapter).getLeScanCallbacks().size() > 0);
	}
}
