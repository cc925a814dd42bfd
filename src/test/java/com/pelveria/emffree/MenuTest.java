/*
 * Checks the main activity's options menu and dialogs: the EULA shown at start, the settings
 * screen, the instructions, the paid-version alerts, and that a new dialog closes the one before.
 * Each test starts with Meter.start(true) and clicks menu items by id through the activity's
 * shadow. It then runs Meter.idle so posted dialog work is done before the latest dialog is read.
 */
package com.pelveria.emffree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.CheckBoxPreference;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	private static AlertDialog alert() {
		// Returns the most recently shown dialog. The cast fails if that dialog is not an
		// AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog) {
		// The text dialogs show their body in R.id.TextView01.
		return ((TextView) dialog.findViewById(R.id.TextView01)).getText().toString();
	}

	@Test
	public void theEulaShowsUntilItIsAccepted() {
		EMFMain main = Meter.start(true);
		AlertDialog eula = alert();
		assertEquals("EMF Meter v1.0", shadowOf(eula).getTitle().toString());
		assertTrue(shadowOf(eula).getMessage().toString().endsWith(main.getString(R.string.eula)));
		// Declining only hides the EULA and stores nothing, so it shows again after a restart.
		// Accepting writes eula_1 as false. After that, a third start has no fragment tagged
		// "dialog".
		eula.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Meter.idle();
		assertFalse(eula.isShowing());

		Meter.restart();
		eula = alert();
		assertTrue(eula.isShowing());
		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Meter.idle();
		assertFalse(eula.isShowing());
		assertFalse(Meter.prefs().getBoolean("eula_1", true));

		Meter.restart();
		assertNull(Meter.controller.get().getSupportFragmentManager().findFragmentByTag("dialog"));
	}

	@Test
	public void aSettingChangedInPreferencesShowsOnTheWayBack() {
		EMFMain main = Meter.start(true);
		// Menu item 1 starts the Preferences activity. The main activity is paused and stopped as
		// it would be when covered by another screen.
		assertTrue(shadowOf(main).clickMenuItem(1));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), intent.getComponent().getClassName());
		Meter.controller.pause().stop();

		// Builds the settings screen from the captured intent. It sets unit to "1" and turns
		// show_maxmin on, then destroys the screen before the main activity comes back.
		ActivityController<Preferences> settings = Robolectric.buildActivity(Preferences.class, intent).setup();
		((ListPreference) settings.get().findPreference("unit")).setValue("1");
		((CheckBoxPreference) settings.get().findPreference("show_maxmin")).setChecked(true);
		settings.pause().stop().destroy();

		// The restart builds the meter again, so waitForMeter must finish before a reading is
		// sent. The reading 30, 40, 0 has magnitude 50, shown as 50.0 µT here.
		Meter.controller.restart().start().resume();
		Meter.waitForMeter();
		Meter.reading(30, 40, 0);
		String screen = Meter.screen();
		assertTrue(screen, screen.contains("\n50.0 µT\n"));
		assertTrue(screen, screen.contains("\nMax: 50.0 µT"));
	}

	@Test
	public void instructionsOpenInTheTextDialog() {
		EMFMain main = Meter.start(true);
		assertTrue(shadowOf(main).clickMenuItem(4));
		Meter.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Instructions:", shadowOf(dialog).getTitle().toString());
		assertEquals(main.getString(R.string.instructions), text(dialog));
	}

	@Test
	public void thePaidVersionAlertsLeadToMoreInfoAndTheStore() {
		EMFMain main = Meter.start(true);
		// Menu item 2 brings up the paid-version alert, and its negative button opens the store
		// page.
		assertTrue(shadowOf(main).clickMenuItem(2));
		Meter.idle();
		assertEquals("Paid Version Required", shadowOf(alert()).getTitle().toString());
		assertEquals("Auto Range options available in Paid Version.", shadowOf(alert()).getMessage().toString());
		alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Meter.idle();
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("http://market.android.com/details?id=com.pelveria.emf", store.getDataString());

		// Menu item 5 asks about the paid version. Its positive button opens the text dialog
		// listing the paid features.
		assertTrue(shadowOf(main).clickMenuItem(5));
		Meter.idle();
		assertEquals("Purchase Paid Version?", shadowOf(alert()).getTitle().toString());
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Meter.idle();
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Added Features in Paid Version:", shadowOf(info).getTitle().toString());
		assertEquals(main.getString(R.string.paid_version_info), text(info));
	}

	@Test
	public void thePaidFeaturesStayOffWhateverIsStored() {
		// Every paid option is stored as on, yet the reading 120, 160, 0 (2000 mG) still shows the
		// plain labels 0, 1000 and 2000 mG. No "X" text appears, and exactly two lines are bare
		// numbers.
		Meter.start("autoRange", "1", "show_xyz_on_graph", true, "showKey", true, "showRangeOnGraph", true);
		Meter.reading(120, 160, 0);
		Meter.reading(120, 160, 0);
		String screen = Meter.screen();
		assertTrue(screen, screen.contains("\n0\n1000\n2000 mG\n"));
		assertFalse(screen, screen.contains("\nX\n"));
		int numbers = 0;
		for (String line : screen.split("\n")) {
			if (line.matches("\\d+")) numbers++;
		}
		assertEquals(screen, 2, numbers);
	}

	@Test
	public void openingADialogClosesTheOneBefore() {
		EMFMain main = Meter.start(true);
		// Instructions close the EULA, and the paid-version alert then closes the instructions.
		// Only the newest dialog is still showing.
		Dialog eula = ShadowDialog.getLatestDialog();
		shadowOf(main).clickMenuItem(4);
		Meter.idle();
		Dialog instructions = ShadowDialog.getLatestDialog();
		assertFalse(eula.isShowing());
		shadowOf(main).clickMenuItem(5);
		Meter.idle();
		assertFalse(instructions.isShowing());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
