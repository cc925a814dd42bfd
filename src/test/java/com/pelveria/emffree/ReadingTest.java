/*
 * Checks how a magnetometer reading reaches the screen: the magnitude and its x, y, z parts as
 * text, the nine lamps, the graph, peak and minimum, and the case with no sensor. Text checks read
 * the drawn-text list from Meter.screen. Tests in NATIVE graphics mode render the surface into a
 * real bitmap and count pixels by colour instead.
 */
package com.pelveria.emffree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;

import com.pelveria.emffree.gauges.Needle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
	@Test
	public void aReadingShowsInMilligaussWithItsPartsAndLightsTheLamps() {
		Meter.start(true);
		// The reading 30, 40, 0 has magnitude 50, shown as 500 mG with its parts also scaled by
		// ten. In the default 0..1000 range it lights the first 5 of 9 lamps.
		Meter.reading(30, 40, 0);
		String screen = Meter.screen();
		assertTrue(screen, screen.contains("\n500 mG\n"));
		assertTrue(screen, screen.contains("\nx: 300   y: 400   z: 0"));
		assertEquals("111110000", Meter.lamps());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theGraphTakesTheReading() {
		Meter.start(true);
		// Before any reading the lower half has no green pixels, and after one reading it has
		// some.
		assertEquals(0, greenInLowerHalf());
		Meter.reading(30, 40, 0);
		assertTrue(greenInLowerHalf() > 0);
	}

	private static int greenInLowerHalf() {
		Bitmap bitmap = render();
		int green = 0;
		for (int y = bitmap.getHeight() / 2; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				int pixel = bitmap.getPixel(x, y);
				// A pixel counts as green when its green channel is above 100 while red and blue
				// are both below 50.
				if (Color.green(pixel) > 100 && Color.red(pixel) < 50 && Color.blue(pixel) < 50) green++;
			}
		}
		return green;
	}

	@Test
	public void inMicroteslaTheReadingAndRangeUseTheMicroteslaPair() {
		// With unit "1" the labels become 0 and 100 and the value reads 50.0 µT. The lamps match
		// the milligauss case because the range is scaled too.
		Meter.start("unit", "1");
		Meter.reading(30, 40, 0);
		String screen = Meter.screen();
		assertTrue(screen, screen.contains("\n0\n100\n50.0 µT\n"));
		assertEquals("111110000", Meter.lamps());
	}

	@Test
	public void peakAndMinimumFollowTheExtremes() {
		Meter.start("show_maxmin", true);
		// The readings give 1000 mG and then 50 mG. Both extremes are shown and stored as the
		// floats max_value and min_value.
		Meter.reading(60, 80, 0);
		Meter.reading(3, 4, 0);
		String screen = Meter.screen();
		assertTrue(screen, screen.contains("\nMin: 50 mG\nMax: 1000 mG"));
		assertEquals(1000f, Meter.prefs().getFloat("max_value", -1), 0);
		assertEquals(50f, Meter.prefs().getFloat("min_value", -1), 0);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aTapReleasedOnMinOrMaxResetsItAndAPressThatLeavesResetsNothing() {
		// Colour choice "9" makes the Min and Max text cyan enough for cyanLine to find. A press
		// that moves 60 px away and comes back resets nothing. A tap on Min stores 5000 in
		// min_value, and a tap on Max stores 0 in max_value, each leaving the other value alone.
		Meter.start("show_maxmin", true, "maxmin_color", "9");
		Meter.reading(60, 80, 0);
		Meter.reading(3, 4, 0);
		Bitmap screen = render();
		int[] max = cyanLine(screen, true);
		int[] min = cyanLine(screen, false);

		Meter.touch(MotionEvent.ACTION_DOWN, max[0], max[1]);
		Meter.touch(MotionEvent.ACTION_MOVE, max[0], max[1] + 60);
		Meter.touch(MotionEvent.ACTION_UP, max[0], max[1]);
		assertEquals(1000f, Meter.prefs().getFloat("max_value", -1), 0);

		Meter.tap(min[0], min[1]);
		assertEquals(5000f, Meter.prefs().getFloat("min_value", -1), 0);
		assertEquals(1000f, Meter.prefs().getFloat("max_value", -1), 0);
		Meter.tap(max[0], max[1]);
		assertEquals(0f, Meter.prefs().getFloat("max_value", -1), 0);
	}

	/** The middle of the top or the bottom line of cyan text, where Max and Min are shown. */
	private static int[] cyanLine(Bitmap screen, boolean top) {
		int step = top ? 1 : -1;
		int y = top ? 0 : screen.getHeight() - 1;
		while (cyanIn(screen, y) == 0) y += step;
		int first = y;
		long xs = 0;
		int count = 0;
		while (cyanIn(screen, y) > 0) {
			for (int x = 0; x < screen.getWidth(); x++) {
				if (isCyan(screen.getPixel(x, y))) {
					xs += x;
					count++;
				}
			}
			y += step;
		}
		return new int[] {(int) (xs / count), (first + y) / 2};
	}

	private static int cyanIn(Bitmap screen, int y) {
		int count = 0;
		for (int x = 0; x < screen.getWidth(); x++) {
			if (isCyan(screen.getPixel(x, y))) count++;
		}
		return count;
	}

	private static boolean isCyan(int pixel) {
		// Cyan here means red below 60 with green and blue both above 160.
		return Color.red(pixel) < 60 && Color.green(pixel) > 160 && Color.blue(pixel) > 160;
	}

	private static Bitmap render() {
		Surface surface = Meter.fragment().getSurface();
		// The bitmap matches the surface's size, so bitmap pixels are meter coordinates as
		// Meter.touch takes them.
		Bitmap bitmap = Bitmap.createBitmap(surface.getWidth(), surface.getHeight(), Bitmap.Config.ARGB_8888);
		surface.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void withoutTheCompassFeatureTheMeterShowsNoSensor() {
		// start(false) adds no magnetometer or compass feature. The meter draws "No Sensor" and
		// leaves no listener registered.
		Meter.start(false);
		assertTrue(Meter.screen().contains("\nNo Sensor"));
		assertTrue(shadowOf(Meter.sensorManager()).getListeners().isEmpty());
	}

	@Test
	public void theLampsFillFromTheLeftOrFromTheCentreInBaselineMode() {
		Meter.start(true);
		// In the default range a zero reading lights only the first lamp and 1000 mG lights all
		// nine. After min is stored as 100, a reading of 50 mG lights none.
		Meter.reading(0, 0, 0);
		assertEquals("100000000", Meter.lamps());
		Meter.reading(60, 80, 0);
		assertEquals("111111111", Meter.lamps());
		Meter.leave();
		Meter.prefs().edit().putString("min", "100").commit();
		Meter.start(true);
		Meter.reading(3, 4, 0);
		assertEquals("000000000", Meter.lamps());

		// In baseline mode the lamps grow from the centre lamp. 500 mG lights only the centre, 800
		// mG adds three to the right, 0 fills the left half, and 1000 mG fills the right half.
		Meter.start("baseLineMode", true, "min", "0");
		Meter.reading(30, 40, 0);
		assertEquals("000010000", Meter.lamps());
		Meter.reading(48, 64, 0);
		assertEquals("000011110", Meter.lamps());
		Meter.reading(0, 0, 0);
		assertEquals("111110000", Meter.lamps());
		Meter.reading(60, 80, 0);
		assertEquals("000011111", Meter.lamps());
		assertFalse(Meter.screen().contains("No Sensor"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theNeedleGaugeDrawsOnItsBackground() {
		Bitmap bitmap = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
		// Only checks that the pixel at (20, 190) is pure blue after the Needle draws into the
		// bitmap.
		new Needle(null, 160, 100, 300, 200).draw(new Canvas(bitmap));
		assertEquals(Color.BLUE, bitmap.getPixel(20, 190));
	}
}
