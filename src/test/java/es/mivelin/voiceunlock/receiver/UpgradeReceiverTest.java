/*
 * Checks UpgradeReceiver when this app's own package is replaced. Old keys are removed or
 * converted, both recording modes end at 6, and, depending on the stored VERSION_NUMBER, the lock
 * flags and tutorial step are either reset or kept. setUp turns the lock manager on and marks it
 * temporarily disabled, so each test shows whether the receiver cleared those flags.
 */
package es.mivelin.voiceunlock.receiver;

import static es.mivelin.voiceunlock.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Map;

import es.mivelin.voiceunlock.AppHost;
import es.mivelin.voiceunlock.activity.LoadingActivity;
import es.mivelin.voiceunlock.model.VUSettings;
import es.mivelin.voiceunlock.service.KeyguardService;

/** UpgradeReceiver, as the system calls it after an update: old keys converted, tutorial restarted. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeReceiverTest {

	SharedPreferences prefs;
	VUSettings settings;

	@Before
	public void setUp() {
		// The app's private preferences file, where the old keys are seeded directly rather than
		// through VUSettings.
		prefs = app().getSharedPreferences(app().getPackageName(), Context.MODE_PRIVATE);
		settings = new VUSettings(app());
		settings.setLockManagerIsUserEnabled(true);
		settings.setLockManagerTemporarilyDisabled(true);
	}

	private static void replaced(Intent intent) {
		// Sending a broadcast instead of calling onReceive also checks that the receiver is
		// registered for ACTION_MY_PACKAGE_REPLACED; idling lets the delivery and its work run.
		app().sendBroadcast(intent);
		AppHost.idleFor(20);
	}

	@Test
	public void oldVersionsKeysAreConvertedAndTheTutorialRestartsAtAndroid6() throws Exception {
		// CURRENT_LOCK_TIME is seeded as an int here and is expected back as the string "30000".
		prefs.edit().putInt("N_INTENTOS_POS", 2).putInt("CURRENT_LOCK_TIME", 30000).putInt("DISABLE_AUTOLOCK_TIME", 0)
				.putBoolean("ATENUAR_MIC", true).putBoolean("ATENUAR_MIC_TEMP", true).putBoolean("MIC_CALIBRATED", true)
				.putInt("OPAQUE_THEME_SELECTION_VALUE", 1).putInt("THEME_SELECTION_VALUE", 1)
				.putInt("DIALOG_THEME_SELECTION_VALUE", 1).putInt("SETTINGS_THEME_SELECTION_VALUE", 1)
				.putInt("VERSION_NUMBER", 556470600).commit();
		// An existing log file, created so that its deletion by the receiver can be checked.
		File log = new File(app().getFilesDir(), "VoiceUnlock/VU_Log.txt");
		log.getParentFile().mkdirs();
		log.createNewFile();

		replaced(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));

		Map<String, ?> all = prefs.getAll();
		for (String old : new String[]{"N_INTENTOS_POS", "ATENUAR_MIC", "ATENUAR_MIC_TEMP", "MIC_CALIBRATED", "DISABLE_AUTOLOCK_TIME",
				"OPAQUE_THEME_SELECTION_VALUE", "THEME_SELECTION_VALUE", "DIALOG_THEME_SELECTION_VALUE", "SETTINGS_THEME_SELECTION_VALUE"}) {
			assertFalse(old, all.containsKey(old));
		}
		assertEquals("30000", all.get("CURRENT_LOCK_TIME"));
		// Both recording modes read 6 afterwards, even though neither REC_MODE nor TEMP_REC_MODE
		// was seeded.
		assertEquals(6, settings.modoGrabacion());
		assertEquals(6, settings.modoGrabacionAux());
		assertFalse(log.exists());
		// With this VERSION_NUMBER, both lock flags are cleared and the tutorial restarts at
		// ANDROID6.
		assertFalse(settings.lockManagerIsTemporaryDisabled());
		assertFalse(settings.lockManagerIsUserEnabled());
		assertEquals(VUSettings.TutorialStates.ANDROID6, settings.initStep());
		assertEquals(KeyguardService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		Intent start = shadowOf(app()).getNextStartedActivity();
		assertEquals(LoadingActivity.class.getName(), start.getComponent().getClassName());
		// LoadingActivity is started from a receiver context, which has no task of its own, so
		// FLAG_ACTIVITY_NEW_TASK is required.
		assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void tempRecModeSwapsWithRecModeAndTheCurrentVersionKeepsItsState() {
		// REC_MODE 6 with TEMP_REC_MODE 0; after the update TEMP_REC_MODE is removed and both
		// modes read 6.
		prefs.edit().putInt("REC_MODE", 6).putInt("TEMP_REC_MODE", 0).putInt("VERSION_NUMBER", 556470680).commit();
		// Another package's replacement is none of this app's business.
		new UpgradeReceiver().onReceive(app(), new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:org.other.app")));
		// onReceive is called directly with another package's URI; TEMP_REC_MODE still being
		// present shows the receiver changed nothing.
		assertTrue(prefs.contains("TEMP_REC_MODE"));

		replaced(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		assertFalse(prefs.contains("TEMP_REC_MODE"));
		assertEquals(6, settings.modoGrabacionAux());
		assertEquals(6, settings.modoGrabacion());
		// With this VERSION_NUMBER, the lock stays user-enabled, the tutorial step reads
		// PRESENTACION, and no activity is started.
		assertTrue(settings.lockManagerIsUserEnabled());
		assertEquals(VUSettings.TutorialStates.PRESENTACION, settings.initStep());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}
}
