/*
 * Turns accelerometer readings into shake events by comparing each reading with the one before it.
 * start registers for game-rate updates. stop unregisters and forgets the last reading, so the
 * first reading after a restart only primes the comparison. The listener must be set before
 * readings arrive, because onSensorChanged calls it with no null check.
 */
package com.calraro.alger;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer between start() and stop() and calls OnShakeListener.onShake when
 * the acceleration changes by more than SHAKE_THRESHOLD (m/s²) from one reading to the next.
 */
public class ShakeListener implements SensorEventListener {

	private static final double SHAKE_THRESHOLD = 15;
	private SensorManager sensorManager;
	private OnShakeListener onShakeListener;
	private float lastX, lastY, lastZ;
	private boolean hasLast = false;

	public ShakeListener(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void setOnShakeListener(OnShakeListener listener) {
		onShakeListener = listener;
	}

	public void start() {
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
	}

	public void stop() {
		sensorManager.unregisterListener(this);
		// Clearing hasLast means a jump between the last reading before stop and the first one
		// after start can never count as a shake.
		hasLast = false;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		float dx = x - lastX, dy = y - lastY, dz = z - lastZ;
		// This is the length of the change vector between two readings. Going from (0,0,9.8) to
		// (20,0,9.8) gives 20, which is above 15, so it counts as a shake. On the very first
		// reading hasLast is false, so the values are only stored.
		boolean shaken = hasLast && Math.sqrt(dx * dx + dy * dy + dz * dz) > SHAKE_THRESHOLD;
		lastX = x;
		lastY = y;
		lastZ = z;
		hasLast = true;
		if (shaken) {
			onShakeListener.onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public interface OnShakeListener {
		void onShake();
	}
}
