/*
 * Runs the ad rotation under Robolectric and checks when each ad network is asked and how often it
 * has failed. Each test starts the main activity through Meter and takes the AdRotation from the
 * banner fragment. It pins the rotation's random draw, then moves the main looper's clock forward
 * in whole-test seconds. Rotation state that outlives a start lives in fc.data. A test can seed it
 * with writeData between Meter.leave and the next start. The fields rotation and clock are set by
 * start and read by at and fails, so start must run first.
 */
package com.pelveria.emffree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pelveria.emffree.ads.AdFragment;
import com.pelveria.emffree.ads.AdRotation;
import com.pelveria.emffree.util.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	/**
	 * Replaced at every start by the rotation of the fragment at R.id.adFrag. fails reads its
	 * googleFails and amazonFails counters.
	 */
	private AdRotation rotation;
	/**
	 * Seconds already idled since the last start. at only idles the gap, so within one start its
	 * arguments must rise.
	 */
	private double clock;

	/** Starts the app with the house ad's random draw fixed at the given value. */
	private EMFMain start(double draw) throws Exception {
		EMFMain main = Meter.start(true);
		rotation = ((AdFragment) main.getSupportFragmentManager().findFragmentById(R.id.adFrag)).getAdRotation();
		// Swaps the private random field for a Random whose nextDouble always returns draw, so
		// every house-ad decision sees the same value. With 0.02 the house ad comes up with
		// neither network asked, while 0.5 lets google be asked first.
		java.lang.reflect.Field random = AdRotation.class.getDeclaredField("random");
		random.setAccessible(true);
		random.set(rotation, new Random() {
			@Override
			public double nextDouble() {
				return draw;
			}
		});
		// Resets the clock, so the next at counts from this start and not from the one before.
		clock = 0;
		return main;
	}

	/** Moves the main looper's clock on to the given number of seconds after the start. */
	private void at(double seconds) {
		// Only the difference is idled. For example, a clock of 2.1 and a call of at(56.5) idle
		// 54400 ms, and the cast to long drops any fraction of a millisecond.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) ((seconds - clock) * 1000)));
		clock = seconds;
	}

	private String fails() {
		// Puts both counters in one string, so a failed assertion shows both at once.
		return "google " + rotation.googleFails + ", amazon " + rotation.amazonFails;
	}

	private static ViewGroup adView() {
		// Looks up the banner container in whichever activity the controller holds now. The house
		// ad is added to it as a child.
		return (ViewGroup) Meter.controller.get().findViewById(R.id.adView);
	}

	private static File dataFile() {
		// The file whose "[Doubles]" and "[Integers]" sections writeData imitates.
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "fc.data");
	}

	private static void writeData(String text) throws IOException {
		// FileWriter without append replaces the whole file, so any key left out of text is absent
		// at the next start.
		try (FileWriter out = new FileWriter(dataFile())) {
			out.write(text);
		}
	}

	@Test
	public void twoSecondsAfterTheStartGoogleIsAskedAndTheHouseAdSlidesInAtTheBottom() throws Exception {
		EMFMain main = start(0.5);
		// At 1.9 s nothing is in the banner yet. By 2.1 s google has failed once and the house ad
		// is loaded. At 3 s the ad's window y plus its height equals the decor view's height, so
		// its bottom edge is the window's bottom.
		at(1.9);
		assertEquals(0, adView().getChildCount());
		at(2.1);
		assertEquals("google 1, amazon 0", fails());
		assertEquals(1, adView().getChildCount());
		assertEquals(AdRotation.houseAdType, rotation.getLoadedType());
		at(3);
		View houseAd = adView().getChildAt(0);
		int[] at = new int[2];
		houseAd.getLocationInWindow(at);
		assertEquals(main.getWindow().getDecorView().getHeight(), at[1] + houseAd.getHeight());
	}

	@Test
	public void eachNetworkIsTriedUntilItFailsTwiceSkippingOneAskedWithin30Seconds() throws Exception {
		start(0.5);
		at(2.1);
		assertEquals("google 1, amazon 0", fails());
		// After google's first try at 2.1 s, nothing happens until amazon is tried between 56.5
		// and 58 s. Google follows at 59 s and amazon at 60 s. With two failures each, no network
		// is tried again up to 200 s and the house ad stays.
		at(56.5);
		assertEquals("google 1, amazon 0", fails());
		at(58);
		assertEquals("google 1, amazon 1", fails());
		at(59);
		assertEquals("google 2, amazon 1", fails());
		at(60);
		assertEquals("google 2, amazon 2", fails());
		at(200);
		assertEquals("google 2, amazon 2", fails());
		assertEquals(AdRotation.houseAdType, rotation.getLoadedType());

		Meter.leave();
		// A stored ad of type 0 from ten seconds ago makes the next start ask amazon instead of
		// google. The same record forty seconds back lets google be asked again.
		writeData("[Doubles]\nLastAdTime = " + (System.currentTimeMillis() - 10000) + "\n[Integers]\nLastAdType = 0\n");
		start(0.5);
		at(2.1);
		assertEquals("google 0, amazon 1", fails());
		Meter.leave();
		writeData("[Doubles]\nLastAdTime = " + (System.currentTimeMillis() - 40000) + "\n[Integers]\nLastAdType = 0\n");
		start(0.5);
		at(2.1);
		assertEquals("google 1, amazon 0", fails());
	}

	@Test
	public void offlineTheHouseAdShowsAtOnceAndTheNextTriesCome15AndThen55SecondsLater() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the device looks offline. Only networkFails counts the tries, and
		// the google and amazon counters stay at 0.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		start(0.5);
		at(2.1);
		assertEquals(1, rotation.networkFails);
		assertEquals(AdRotation.houseAdType, rotation.getLoadedType());
		assertEquals(1, adView().getChildCount());
		// The second offline try comes between 16.5 and 18 s and the third between 72 and 74 s.
		// That is roughly 15 and then 55 seconds after the one before.
		at(16.5);
		assertEquals(1, rotation.networkFails);
		at(18);
		assertEquals(2, rotation.networkFails);
		at(72);
		assertEquals(2, rotation.networkFails);
		at(74);
		assertEquals(3, rotation.networkFails);
		assertEquals("google 0, amazon 0", fails());
	}

	@Test
	public void tappingTheHouseAdOpensTheStoreAndLowersItsChanceFromTheNextStart() throws Exception {
		EMFMain main = start(0.02);
		at(3);
		assertEquals("google 0, amazon 0", fails());
		View houseAd = adView().getChildAt(0);
		int[] at = new int[2];
		houseAd.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		// Sends a touch 20 px in from the house ad's top-left corner, as seen in window
		// coordinates.
		main.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 20, at[1] + 20, 0));
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.example.otherapp", store.getDataString());
		// The tap is recorded in fc.data as houseAdClick = true. The next start, with the same
		// 0.02 draw, asks google instead of showing the house ad straight away.
		assertTrue(new String(Files.readAllBytes(dataFile().toPath())).contains("houseAdClick = true"));

		Meter.leave();
		start(0.02);
		at(2.1);
		assertEquals("google 1, amazon 0", fails());
	}

	@Test
	public void tenNetworkAdClicksInADaySkipBothNetworks() throws Exception {
		start(0.5);
		// Nine clicks before the first request still leave google asked at 2.1 s. The tenth stores
		// DailyAdClicks = 10, and from the next start neither network is asked.
		for (int i = 0; i < 9; i++) rotation.adClick(0);
		at(2.1);
		assertEquals("google 1, amazon 0", fails());
		rotation.adClick(0);
		assertTrue(new String(Files.readAllBytes(dataFile().toPath())).contains("DailyAdClicks = 10"));

		Meter.leave();
		start(0.5);
		at(2.1);
		assertEquals("google 0, amazon 0", fails());
		assertEquals(AdRotation.houseAdType, rotation.getLoadedType());

		Meter.leave();
		// A DailyTime of 25 h back, that is 90,000,000 ms, with the same ten clicks lets google be
		// asked again.
		writeData("[Doubles]\nDailyTime = " + (System.currentTimeMillis() - 25 * 3600 * 1000L) + "\n[Integers]\nDailyAdClicks = 10\n");
		start(0.5);
		at(2.1);
		assertEquals("google 1, amazon 0", fails());
	}

	@Test
	public void aResumeSchedulesTheNextAdFromTheShownTimeAndFinishingStopsTheBanner() throws Exception {
		EMFMain main = start(0.5);
		at(10);
		Meter.controller.pause();
		String data = new String(Files.readAllBytes(dataFile().toPath()));
		// Pausing writes fc.data. The regex then rewrites the value of every key ending in AdTime,
		// in plain or exponent form, before the resume reads it back. The next network ask then
		// comes between 29.5 and 30.5 s.
		writeData(data.replaceAll("AdTime = [0-9.E]+", "AdTime = 40000.0"));
		Meter.controller.resume();
		Meter.waitForMeter();
		at(29.5);
		assertEquals("google 1, amazon 0", fails());
		at(30.5);
		assertEquals("google 1, amazon 1", fails());

		// Finishing and pausing empties the banner. No further network is tried through 300 s.
		main.finish();
		Meter.controller.pause();
		assertEquals(0, adView().getChildCount());
		at(300);
		assertEquals("google 1, amazon 1", fails());
	}

	@Test
	public void aRebuiltBannerGetsTheAdsAndOneRemovedBeforeItShowsGoesQuietly() throws Exception {
		EMFMain main = start(0.5);
		at(3);
		FragmentManager fragments = main.getSupportFragmentManager();
		Fragment banner = fragments.findFragmentById(R.id.adFrag);
		// Detaching and reattaching the banner rebuilds its view. By 6 s the rebuilt view again
		// holds one ad.
		fragments.beginTransaction().detach(banner).commit();
		fragments.executePendingTransactions();
		fragments.beginTransaction().attach(banner).commit();
		fragments.executePendingTransactions();
		at(6);
		assertEquals(1, adView().getChildCount());

		// Once the activity is stopped its state may be saved, and a plain commit would throw
		// there. That is why commitAllowingStateLoss is used. The test passes if adding and
		// removing a fresh AdFragment before it shows throws nothing.
		Meter.controller.pause().stop();
		AdFragment late = new AdFragment();
		fragments.beginTransaction().add(R.id.adFrag, late).commitAllowingStateLoss();
		fragments.executePendingTransactions();
		fragments.beginTransaction().remove(late).commitAllowingStateLoss();
		fragments.executePendingTransactions();
	}

	@Test
	public void theAdStoreGivesBackEmptyTextsLongArraysAndItsEncryptedCopy() {
		Context app = RuntimeEnvironment.getApplication();
		AppContext.saveContext(app);
		// The values cover three cases: an empty string, a 200-element float array whose last
		// element is 1.5, and an int. Each must come back intact from the plain file and from the
		// encrypted copy, each read into a new SaveData.
		float[] points = new float[200];
		points[199] = 1.5f;
		SaveData data = new SaveData(app);
		data.saveData("text", "");
		data.saveData("points", points);
		data.saveData("clicks", 3);
		data.saveDataToFile(null);
		SaveData plain = new SaveData(app);
		plain.restoreDataFromFile(null);
		data.saveEncryptedData(null);
		SaveData encrypted = new SaveData(app);
		encrypted.restoreEncryptedData(null);
		for (SaveData back : new SaveData[] {plain, encrypted}) {
			assertEquals("", back.getData("text", "none"));
			assertEquals(1.5f, back.getData("points", new float[200])[199], 0);
			assertEquals(3, back.getData("clicks", 0));
		}
	}
}
