package com.pelveria.emffree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowSensor;

/**
 * The host's part for the tests and the start: a device with a magnetometer and the compass
 * feature, the activity run as a phone runs it, and readings and touches handed to the app.
 */
class Meter {
	static ActivityController<EMFMain> controller;
	static Sensor sensor;

	static EMFMain start(boolean withSensor) {
		Application app = RuntimeEnvironment.getApplication();
		if (withSensor && sensorManager().getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) == null) {
			sensor = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
			shadowOf(sensorManager()).addSensor(sensor);
			shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
		}
		controller = Robolectric.buildActivity(EMFMain.class).setup();
		waitForMeter();
		return controller.get();
	}

	/** Starts with the given settings stored, as after an earlier first start. */
	static EMFMain start(Object... settings) {
		start(true);
		leave();
		SharedPreferences.Editor editor = prefs().edit();
		for (int i = 0; i < settings.length; i += 2) {
			if (settings[i + 1] instanceof Boolean) editor.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
			else editor.putString((String) settings[i], (String) settings[i + 1]);
		}
		editor.commit();
		return start(true);
	}

	/** Leaves the app and starts it again. */
	static EMFMain restart() {
		leave();
		return start(true);
	}

	static void leave() {
		controller.pause().stop().destroy();
		idle();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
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
			idle();
		}
	}

	static void reading(float x, float y, float z) {
		shadowOf(sensorManager()).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {x, y, z}).setTimestamp(System.nanoTime()).build());
		idle();
	}

	/** A touch at (x, y) on the meter, given in the meter's own coordinates. */
	static void touch(int action, float x, float y) {
		int[] at = new int[2];
		fragment().getSurface().getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x + at[0], y + at[1], 0);
		controller.get().dispatchTouchEvent(event);
		event.recycle();
		idle();
	}

	static void drag(float x, float fromY, float toY) {
		touch(MotionEvent.ACTION_DOWN, x, fromY);
		touch(MotionEvent.ACTION_MOVE, x, toY);
		touch(MotionEvent.ACTION_UP, x, toY);
	}

	static void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** What the meter draws: each lamp bitmap, then each text, in drawing order. */
	static String screen() {
		ShadowLegacyCanvas shadow = draw();
		StringBuilder screen = new StringBuilder(shadow.getDescription());
		for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
			screen.append("\n").append(shadow.getDrawnTextEvent(i).text);
		}
		return screen.toString();
	}

	/** The paint of the first text on the meter that starts with the given words. */
	static android.graphics.Paint textPaint(String start) {
		return find(start).paint;
	}

	/** The middle of the first text on the meter that starts with the given words, as x and y. */
	static float[] text(String start) {
		ShadowCanvas.TextHistoryEvent text = find(start);
		return new float[] {text.x, text.y + (text.paint.ascent() + text.paint.descent()) / 2};
	}

	private static ShadowCanvas.TextHistoryEvent find(String start) {
		ShadowLegacyCanvas shadow = draw();
		for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
			if (shadow.getDrawnTextEvent(i).text.startsWith(start)) return shadow.getDrawnTextEvent(i);
		}
		throw new AssertionError("no text " + start + " in " + screen());
	}

	private static ShadowLegacyCanvas draw() {
		Surface surface = fragment().getSurface();
		Canvas canvas = new Canvas(Bitmap.createBitmap(surface.getWidth(), surface.getHeight(), Bitmap.Config.ARGB_8888));
		surface.draw(canvas);
		return (ShadowLegacyCanvas) shadowOf(canvas);
	}

	/** Which LED lamps the screen shows lit, left to right, as a string of 0 and 1. */
	static String lamps() {
		StringBuilder lamps = new StringBuilder();
		for (String line : screen().split("\n")) {
			if (line.contains("_on transformed")) lamps.append('1');
			else if (line.contains("_off transformed")) lamps.append('0');
		}
		return lamps.toString();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
