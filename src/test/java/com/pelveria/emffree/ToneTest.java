/*
 * Checks the tone played for each magnetometer reading by watching which sound sources the
 * Robolectric media player is asked to prepare. The media player hook in mediaPlayer records each
 * known source into a shared list, and notesIn counts the new entries while Meter.sleep lets the
 * app run. The tests either drive the app with readings through Meter, or call handleSound
 * directly and check getNoteDuration.
 */
package com.pelveria.emffree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ToneTest {
	/**
	 * Holds one entry per prepared source, in the order the media player prepared them, and is
	 * shared by all checks in a test.
	 */
	private final List<String> notes = new CopyOnWriteArrayList<>();
	private File noteFile;

	/** The host's media player knows the note file and raw/a, and tells each note it is given. */
	@Before
	public void mediaPlayer() {
		Context app = RuntimeEnvironment.getApplication();
		noteFile = new File(app.getFilesDir(), "note.rtttl");
		DataSource file = DataSource.toDataSource(app, Uri.fromFile(noteFile));
		DataSource rawA = DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.a);
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			// Returning null leaves any other source unknown to the shadow player, so only these
			// two are counted.
			if (!source.equals(file) && !source.equals(rawA)) return null;
			notes.add(source.equals(file) ? "file" : "raw/a");
			// Each note lasts 40 ms and prepares with no delay.
			return new ShadowMediaPlayer.MediaInfo(40, 0);
		});
	}

	/**
	 * The difference in list size is the number of notes started while Meter.sleep(ms) ran.
	 */
	private int notesIn(long ms) {
		int before = notes.size();
		Meter.sleep(ms);
		return notes.size() - before;
	}

	@Test
	public void theToneQuickensWithTheReadingFallsSilentAtTheThresholdAndStopsOnPause() throws Exception {
		Meter.start("sound", true, "soundThreshold", "50");
		assertEquals("<a:d=32,o=5,b=800:a;", new String(Files.readAllBytes(noteFile.toPath())));
		assertEquals("a", Meter.prefs().getString("lastNote", null));
		assertEquals("5", Meter.prefs().getString("lastOctave", null));

		// Magnitude sqrt(60² + 80²) = 100 is above the threshold, so the shortest note of 100 ms
		// is expected.
		Meter.reading(60, 80, 0);
		assertEquals(100, Meter.fragment().getNoteDuration(), 0);
		Meter.sleep(1100);
		assertTrue(notesIn(1000) >= 5);
		assertTrue(notes.contains("file"));

		// Magnitude 5 is below the threshold, and the 300 ms wait keeps a note already started out
		// of the count.
		Meter.reading(3, 4, 0);
		Meter.sleep(300);
		assertEquals(0, notesIn(600));
		Meter.reading(60, 80, 0);
		assertTrue(notesIn(600) >= 2);

		Meter.leave();
		Meter.sleep(300);
		assertEquals(0, notesIn(600));
	}

	@Test
	public void theNoteFileIsWrittenOnlyForANewNoteAndRawAPlaysWithoutIt() throws Exception {
		Meter.start("sound", true, "note", "c", "octave", "6");
		assertEquals("<c:d=32,o=6,b=800:c;", new String(Files.readAllBytes(noteFile.toPath())));
		Meter.leave();
		// The delete must succeed, which shows the file existed before the restart.
		assertTrue(noteFile.delete());
		Meter.start(true);
		Meter.sleep(200);
		assertTrue(!noteFile.exists());
		assertEquals("raw/a", notes.get(notes.size() - 1));
		Meter.leave();
	}

	@Test
	public void theNoteDurationFollowsTheReadingAcrossTheRange() {
		Meter.start("min", "200");
		EMFFragment meter = Meter.fragment();
		// The assertions fit a linear map from 1500 ms at min down to 100 ms at max: (600 − 200) /
		// 800 = 0.5 gives 1500 − 700 = 800, and values outside the range clamp to the ends.
		meter.handleSound(600, 200, 1000);
		assertEquals(800, meter.getNoteDuration(), 0.001);
		meter.handleSound(100, 200, 1000);
		assertEquals(1500, meter.getNoteDuration(), 0.001);
		meter.handleSound(5000, 200, 1000);
		assertEquals(100, meter.getNoteDuration(), 0);
		meter.handleSound(500, 500, 500);
		assertEquals(1500, meter.getNoteDuration(), 0);
		meter.handleSound(501, 500, 500);
		assertEquals(100, meter.getNoteDuration(), 0);

		// With a 50 percent threshold, the range effectively starts at 500, so 750 lies halfway
		// and gives 800.
		Meter.start("soundThreshold", "50");
		meter = Meter.fragment();
		meter.handleSound(750, 0, 1000);
		assertEquals(800, meter.getNoteDuration(), 0.001);
		meter.handleSound(500, 0, 1000);
		assertEquals(1500, meter.getNoteDuration(), 0);
		Meter.start("soundThreshold", "100");
		meter = Meter.fragment();
		meter.handleSound(1000, 0, 1000);
		assertEquals(1500, meter.getNoteDuration(), 0);
		meter.handleSound(1001, 0, 1000);
		assertEquals(100, meter.getNoteDuration(), 0);
	}

	@Test
	public void inBaselineModeTheNoteDurationFollowsTheDistanceFromTheBaseline() {
		// In baseline mode, distance is measured from the middle of the range, here 500. Both 750
		// and 250 lie 250 of a half range of 500 away, so each gives 800.
		Meter.start("baseLineMode", true, "soundThreshold", "0");
		EMFFragment meter = Meter.fragment();
		meter.handleSound(750, 0, 1000);
		assertEquals(800, meter.getNoteDuration(), 0.001);
		meter.handleSound(250, 0, 1000);
		assertEquals(800, meter.getNoteDuration(), 0.001);
		meter.handleSound(50, 100, 900);
		assertEquals(100, meter.getNoteDuration(), 0);
		meter.handleSound(500, 500, 500);
		assertEquals(1500, meter.getNoteDuration(), 0);

		Meter.start("baseLineMode", true, "soundThreshold", "25");
		meter = Meter.fragment();
		meter.handleSound(750, 100, 900);
		assertEquals(800, meter.getNoteDuration(), 0.001);
		meter.handleSound(250, 100, 900);
		assertEquals(800, meter.getNoteDuration(), 0.001);
		meter.handleSound(400, 100, 900);
		assertEquals(1500, meter.getNoteDuration(), 0);
	}
}
