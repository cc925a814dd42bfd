package com.pelveria.emffree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
	@Test
	public void aReadingReachesTheMeterInMilligauss() {
		Meter.start(true);
		Meter.reading(30, 40, 0);
		String screen = Meter.screen();
		assertTrue(screen, screen.contains("500 mG"));
		assertEquals(5, Meter.lit(screen));
	}
}
