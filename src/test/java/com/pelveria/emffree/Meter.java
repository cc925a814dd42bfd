package com.pelveria.emffree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * The host's part for the tests and the start: a device with a magnetometer and the compass
 * feature, the activity run as a phone runs it, and readings handed to the app.
 */
class Meter {
	static ActivityController<EMFMain> controller;
	static Sensor sensor;

	static EMFMain start(boolean withSensor) {
		Application app = RuntimeEnvironment.getApplication();
		if (withSensor) {
			sensor = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
			shadowOf(sensorManager()).addSensor(sensor);
			shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
		}
		controller = Robolectric.buildActivity(EMFMain.class).setup();
		waitForMeter();
		return controller.get();
	}

	static SensorManager sensorManager() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Application.SENSOR_SERVICE);
	}

	static EMFFragment fragment() {
		return (EMFFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.mainFrag);
	}

	/** The meter is built on the main thread once a helper thread has seen the window's size. */
	static void waitForMeter() {
		long end = System.currentTimeMillis() + 10000;
		while (fragment() == null || fragment().getSurface() == null) {
			if (System.currentTimeMillis() > end) throw new AssertionError("the meter never came up");
			sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static void reading(float x, float y, float z) {
		shadowOf(sensorManager()).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {x, y, z}).setTimestamp(System.nanoTime()).build());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What the meter draws: each text and each lamp bitmap, in drawing order. */
	static String screen() {
		Surface surface = fragment().getSurface();
		Canvas canvas = new Canvas(Bitmap.createBitmap(surface.getWidth(), surface.getHeight(), Bitmap.Config.ARGB_8888));
		surface.draw(canvas);
		ShadowLegacyCanvas shadow = (ShadowLegacyCanvas) shadowOf(canvas);
		StringBuilder screen = new StringBuilder(shadow.getDescription());
		for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
			screen.append("\n").append(shadow.getDrawnTextEvent(i).text);
		}
		return screen.toString();
	}

	/** How many LED lamps the screen shows lit. */
	static int lit(String screen) {
		return screen.split("_on transformed").length - 1;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
