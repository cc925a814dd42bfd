/*
 * Checks dragging on the meter to change its range. A drag at x = LEFT moves the lower bound and a
 * drag at x = RIGHT moves the upper bound. Upward moves raise a bound by 0.3 mG, or 0.1 µT, per
 * pixel. The drawn labels are read back by range(), and the stored strings are checked in the
 * default shared preferences. Baseline mode and the range lock are covered too. Touches go through
 * Meter.touch, which turns meter coordinates into window coordinates.
 */
package com.pelveria.emffree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RangeTest {
	/**
	 * Meter x positions for the lower-bound and upper-bound drag bands. A drag at 160 moves
	 * neither bound.
	 */
	private static final float LEFT = 40, RIGHT = 280;

	private static String range() {
		// The drawn list starts with the lamp bitmap lines. The first line after them is the lower
		// label and the next one is the upper label.
		String[] lines = Meter.screen().split("\n");
		for (int i = 0; i < lines.length; i++) {
			if (!lines[i].startsWith("Bitmap")) return lines[i] + ".." + lines[i + 1];
		}
		throw new AssertionError("no range labels");
	}

	@Test
	public void aDragMovesTheRangeAtOnceTheLampsFromTheNextReadingAndIsStoredOnRelease() {
		Meter.start(true);
		Meter.reading(18, 24, 0);
		assertEquals("111000000", Meter.lamps());
		// A move 2000 px down on the right lowers max by 600, from 1000 to 400. The labels change
		// at once, but the lamps and the stored "max" keep their old state. The new max is stored
		// only on ACTION_UP, and the lamps update at the next reading. That reading of 300 mG
		// lights 7 lamps where it lit 3 before.
		Meter.touch(MotionEvent.ACTION_DOWN, RIGHT, 50);
		Meter.touch(MotionEvent.ACTION_MOVE, RIGHT, 2050);
		assertEquals("0..400", range());
		assertEquals("111000000", Meter.lamps());
		assertEquals("1000", Meter.prefs().getString("max", null));
		Meter.touch(MotionEvent.ACTION_UP, RIGHT, 2050);
		assertEquals("400", Meter.prefs().getString("max", null));
		Meter.reading(18, 24, 0);
		assertEquals("111111100", Meter.lamps());

		// A move 300 px up on the left raises min from 0 to 90.
		Meter.drag(LEFT, 350, 50);
		assertEquals("90..400", range());
		assertEquals("90", Meter.prefs().getString("min", null));
		Meter.drag(160, 350, 50);
		assertEquals("90..400", range());
	}

	@Test
	public void dragsStopAtZeroAndAtTheOtherEndAndStepByATenthInMicrotesla() {
		Meter.start(true);
		// Min stays at 0 when dragged down and stops at max (1000..1000). Max rises freely, 5000
		// px giving +1500, but when dragged down it stops at min. Two large downward drags give
		// 0..0.
		Meter.drag(LEFT, 50, 350);
		assertEquals("0..1000", range());
		Meter.drag(LEFT, 350, -4650);
		assertEquals("1000..1000", range());
		Meter.drag(RIGHT, 350, -4650);
		assertEquals("1000..2500", range());
		Meter.drag(RIGHT, 50, 5050);
		assertEquals("1000..1000", range());
		Meter.drag(LEFT, 50, 10050);
		Meter.drag(RIGHT, 50, 10050);
		assertEquals("0..0", range());

		// In microtesla the range starts at 0..100, and a 300 px upward move raises min to 30,
		// which is stored under "mint".
		Meter.start("unit", "1");
		Meter.drag(LEFT, 350, 50);
		assertEquals("30..100", range());
		assertEquals("30", Meter.prefs().getString("mint", null));
	}

	@Test
	public void aSlowDragAddsUpItsSmallMovesAlikeUpAndDown() {
		Meter.start("unit", "1");
		Meter.drag(LEFT, 350, 50);
		// Ten moves of 3 px, 30 px in all, raise min by 3 instead of each move being lost to
		// rounding. Ten moves of 3 px back down restore 30.
		Meter.touch(MotionEvent.ACTION_DOWN, LEFT, 350);
		for (int y = 347; y >= 320; y -= 3) Meter.touch(MotionEvent.ACTION_MOVE, LEFT, y);
		assertEquals("33..100", range());
		for (int y = 323; y <= 350; y += 3) Meter.touch(MotionEvent.ACTION_MOVE, LEFT, y);
		Meter.touch(MotionEvent.ACTION_UP, LEFT, 350);
		assertEquals("30..100", range());
	}

	@Test
	public void theLockMenuItemTogglesLockingAndALockedRangeDoesNotMove() {
		EMFMain main = Meter.start(true);
		// Menu item 3 toggles "locked" and shows a toast. The menu is invalidated and idled so its
		// title is rebuilt. While locked, both drags leave 0..1000, and after unlocking a left
		// drag works again.
		assertTrue(shadowOf(main).clickMenuItem(3));
		assertEquals("Range Adjustment Locked", ShadowToast.getTextOfLatestToast());
		assertTrue(Meter.prefs().getBoolean("locked", false));
		main.invalidateOptionsMenu();
		Meter.idle();
		assertEquals("Unlock Range\nAdjustment", shadowOf(main).getOptionsMenu().findItem(3).getTitle().toString());
		Meter.drag(LEFT, 350, 50);
		Meter.drag(RIGHT, 50, 350);
		assertEquals("0..1000", range());

		assertTrue(shadowOf(main).clickMenuItem(3));
		assertEquals("Range Adjustment Unlocked", ShadowToast.getTextOfLatestToast());
		assertEquals(false, Meter.prefs().getBoolean("locked", true));
		main.invalidateOptionsMenu();
		Meter.idle();
		assertEquals("Lock Range\nAdjustment", shadowOf(main).getOptionsMenu().findItem(3).getTitle().toString());
		Meter.drag(LEFT, 350, 50);
		assertEquals("90..1000", range());
	}

	@Test
	public void inBaselineModeTheReadingAndRangeAreRelativeAndTheMiddleBandMovesTheBaseline() {
		// In baseline mode the stored min of 200 is rewritten to 0 and the labels read -500..+500.
		// The reading 48, 64, 0 (800 mG) shows as 300, which is relative to a baseline of 500.
		EMFMain main = Meter.start("baseLineMode", true, "min", "200");
		assertEquals("-500..+500", range());
		assertEquals("0", Meter.prefs().getString("min", null));
		Meter.reading(48, 64, 0);
		assertTrue(Meter.screen().contains("\n300 mG\n"));
		assertEquals("000011110", Meter.lamps());

		// Takes the vertical centre of the first text starting with "500", which is the middle
		// band. A 100 px upward drag there raises the baseline by 30, leaving the range labels as
		// they were.
		float middle = Meter.text("500")[1];
		Meter.drag(RIGHT, middle, middle - 100);
		assertEquals("530", Meter.prefs().getString("baseLineValue", null));
		assertEquals("-500..+500", range());
		Meter.reading(48, 64, 0);
		assertTrue(Meter.screen().contains("\n270 mG\n"));

		// After the lock item is clicked, the middle band still moves the baseline, to 580, but a
		// drag at the top no longer changes the range.
		shadowOf(main).clickMenuItem(3);
		Meter.drag(RIGHT, middle, middle - 100);
		assertEquals("580", Meter.prefs().getString("baseLineValue", null));
		Meter.drag(LEFT, 10, 110);
		assertEquals("-500..+500", range());
	}

	@Test
	public void withoutTheGraphTheBaselineShowsAsText() {
		Meter.start("baseLineMode", true, "show_graph", false);
		// Without the graph the baseline is drawn as text. A 100 px upward drag at that text's
		// height raises it from 500 to 530. Outside baseline mode the text is not drawn.
		assertTrue(Meter.screen().contains("\nBaseline: 500 mG"));
		float[] baseline = Meter.text("Baseline:");
		Meter.drag(RIGHT, baseline[1], baseline[1] - 100);
		assertTrue(Meter.screen().contains("\nBaseline: 530 mG"));
		Meter.start("baseLineMode", false, "show_graph", false);
		assertFalse(Meter.screen().contains("Baseline:"));
	}

	@Test
	public void inBaselineModeMinAndMaxMirrorAboutTheBaseline() {
		Meter.start("baseLineMode", true);
		// In baseline mode a 300 px upward move of min shrinks both halves by 90, to ±410. Max
		// dragged 100 px down shrinks them by 30, to ±380, and a long drag collapses the range to
		// 0..+0. The stored min and max are absolute, so after leaving both equal the baseline,
		// 500.
		Meter.drag(LEFT, 10, -290);
		assertEquals("-410..+410", range());
		Meter.drag(RIGHT, 10, 110);
		assertEquals("-380..+380", range());
		Meter.drag(RIGHT, 10, 5010);
		assertEquals("0..+0", range());
		Meter.leave();
		assertEquals("500", Meter.prefs().getString("min", null));
		assertEquals("500", Meter.prefs().getString("max", null));
	}
}
