/*
 * Starts the app through AppRun, prints the home screen as text and saves it as an image. It reads
 * which drawable the header image came from to report whether Alpha counts as connected. It then
 * walks the rows from position 1 until row returns null, and reports the service's foreground and
 * scanning state. GraphicsMode NATIVE makes Robolectric draw real pixels, so the decor view
 * renders into the bitmap.
 */
package com.calraro.alger;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Opens the app as Android does (README: the start), prints what the home screen shows and
 * writes a screenshot of it to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void open() throws Exception {
		AppRun run = new AppRun().start();
		ImageView dog = (ImageView) run.row(0).findViewById(R.id.dog);
		boolean alpha = shadowOf(dog.getDrawable()).getCreatedFromResId() == R.drawable.alger;
		System.out.println("Alger home screen");
		System.out.println("  header: Alpha unit, " + (alpha ? "connected" : "grey, not connected"));
		// row returns null once the position is past the last laid-out child, which ends the loop.
		// Rows outside the visible list are not printed.
		for (int position = 1; run.row(position) != null; position++) {
			TextView text = (TextView) run.row(position).findViewById(R.id.text);
			System.out.println("  row " + position + ": " + text.getText());
		}
		boolean foreground = shadowOf(run.service).getLastForegroundNotification() != null;
		System.out.println("  service: " + (foreground ? "in the foreground" : "not in the foreground")
				+ (shadowOf(run.adapter).getLeScanCallbacks().isEmpty() ? ", not scanning" : ", scanning"));
		View screen = run.main.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size. A zero width or height would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The relative path is resolved against the working directory, so a target folder must
		// exist there. try-with-resources closes the stream even if compress throws.
		try (OutputStream out = new FileOutputStream("target/home.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  screenshot: target/home.png");
	}
}
