/*
 * Checks lifecycle and stored settings. The meter comes back after a pause, and no sensor listener
 * outlives an early exit. Orientation and keep-screen-on follow the settings, and the first start
 * writes the defaults only once. Out-of-range or empty stored values are corrected when the app
 * starts.
 */
package com.pelveria.emffree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Test
	public void afterAPauseTheMeterIsShownAgainAndTakesReadings() {
		Meter.start(true);
		EMFFragment before = Meter.fragment();
		// Going through stop and restart gives a new EMFFragment. waitForMeter must finish before
		// the new one can take a reading.
		Meter.controller.pause().stop().restart().start().resume();
		Meter.waitForMeter();
		assertNotSame(before, Meter.fragment());
		Meter.reading(30, 40, 0);
		assertTrue(Meter.screen().contains("\n500 mG\n"));
	}

	@Test
	public void leavingBeforeTheMeterIsUpLeavesNoSensorListener() {
		Meter.start(true);
		Meter.leave();
		// The second activity is set up and destroyed before its meter comes up. The sleep gives
		// background work time to finish, and idle then runs whatever that work posted, before the
		// listener list is checked.
		Meter.controller = Robolectric.buildActivity(EMFMain.class).setup();
		Meter.leave();
		Meter.sleep(1200);
		Meter.idle();
		assertTrue(shadowOf(Meter.sensorManager()).getListeners().isEmpty());
	}

	@Test
	public void orientationAndKeepScreenOnFollowTheSettings() {
		EMFMain main = Meter.start("orientation", "1", "keep_screen_on", true);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
		Meter.reading(30, 40, 0);
		// Landscape ("1") puts the x: text more than 20 px right of the window's centre. Portrait
		// ("0") centres it to within 1 px. Keep-screen-on is checked on the view R.id.back.
		assertTrue(Meter.text("x:")[0] > main.getWindow().getDecorView().getWidth() / 2 + 20);
		assertTrue(Meter.fragment().getView().findViewById(R.id.back).getKeepScreenOn());

		main = Meter.start("orientation", "0", "keep_screen_on", false);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
		Meter.reading(30, 40, 0);
		assertEquals(main.getWindow().getDecorView().getWidth() / 2, Meter.text("x:")[0], 1);
		assertFalse(Meter.fragment().getView().findViewById(R.id.back).getKeepScreenOn());
	}

	@Test
	public void theFirstStartWritesTheDefaultsOnce() {
		// The first start sets "settings" to false and writes defaults such as max 1000. A later
		// stored max of 800 is not overwritten.
		Meter.start(true);
		assertFalse(Meter.prefs().getBoolean("settings", true));
		assertEquals("1000", Meter.prefs().getString("max", null));
		assertTrue(Meter.prefs().getBoolean("show_graph", false));
		Meter.start("max", "800");
		assertEquals("800", Meter.prefs().getString("max", null));
	}

	@Test
	public void storedValuesAreCleanedAndTheCustomColourIsUsed() {
		Meter.start("min", "", "max", "123456789", "mint", "50", "maxt", "20", "baseLineValue", "-5",
				"soundThreshold", "150", "output_color", "10", "emf_red", "300", "emf_green", "",
				"baseline_color", "10", "baselineBlue", "");
		// The stored values are corrected at start. Empty becomes 0, max is capped at 100000, and
		// mint 50 with maxt 20 are swapped. The baseline goes from -5 up to 0, soundThreshold from
		// 150 to 100, and emf_red from 300 to 255. Colour choice "10" then draws the value in the
		// custom colour asserted below.
		assertEquals("0", Meter.prefs().getString("min", null));
		assertEquals("100000", Meter.prefs().getString("max", null));
		assertEquals("20", Meter.prefs().getString("mint", null));
		assertEquals("50", Meter.prefs().getString("maxt", null));
		assertEquals("0", Meter.prefs().getString("baseLineValue", null));
		assertEquals("100", Meter.prefs().getString("soundThreshold", null));
		assertEquals("255", Meter.prefs().getString("emf_red", null));
		assertEquals("0", Meter.prefs().getString("emf_green", null));
		assertEquals("0", Meter.prefs().getString("baselineBlue", null));
		Meter.reading(30, 40, 0);
		assertEquals(Color.argb(255, 255, 0, 255), Meter.textPaint("500 mG").getColor());
	}
}
