/*
 * Tests microphone calibration reached from ManageSignActivity's tune button. Each test records
 * the owner's voiceprint first, and tune goes through ManageSignActivityTest.startFrom, so the
 * given speech is at the microphone when the calibration screen starts. Real speech stores a
 * calibrated security level in VUSettings and the engine, and silence leaves the app uncalibrated
 * and opens a confirm screen with only its confirm button.
 */
package es.mivelin.voiceunlock.activity;

import static es.mivelin.voiceunlock.AppHost.speech;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import es.mivelin.voiceunlock.AppHost;
import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.model.VUSettings;

/** Job 3: calibrate from ManageSignActivity's tune. */
@RunWith(RobolectricTestRunner.class)
public class MicCalibrationActivityTest {

	VUSettings settings;

	@Before
	public void setUp() {
		AppHost.grantPermissions();
		AppHost.startServices();
		settings = new VUSettings(AppHost.app());
		// Without a voiceprint, tune only shows a toast, so the calibration screen would never
		// open.
		AppHost.ownerVoiceprint();
	}

	/** Taps tune with the given speech at the microphone; returns once calibration is over. */
	private MicCalibrationActivity tune(short[] samples) {
		MicCalibrationActivity a = ManageSignActivityTest.startFrom(R.id.btn_security_tune, MicCalibrationActivity.class, samples);
		// The extra makes the screen start recording as soon as it is created, with the state
		// already GRABANDO; the helper then waits for it to finish on its own.
		assertTrue(a.getIntent().getBooleanExtra(MicCalibrationActivity.FLAG_START_RECORDING_AT_INIT, false));
		assertEquals(BioVoxActivity.EstadosGrabacion.GRABANDO, a.EG);
		AppHost.waitFor(a::isFinishing);
		return a;
	}

	@Test
	public void tuneRecordsAndStoresACalibratedSecurityLevel() {
		tune(speech("en-us", "Open up, it is me coming home again"));
		assertTrue(settings.isCalibrated());
		assertTrue(settings.securityLevel() <= 50);
		assertEquals(settings.securityLevel(), AppHost.bioVox.currentSecurityLevel());
		// Calibration sets base security to 0.99, against the 1.02 that a manual level change
		// stores.
		assertEquals(0.99f, settings.getBaseSecurityLevel(), 0.0001f);
		assertEquals(settings.securityBoostAuto(), settings.securityBoost());
		// The boost follows 40 + level / 5 − 10 within 1; for a level of 50 that is 40 + 10 − 10 =
		// 40.
		assertEquals(40 + settings.securityLevel() / 5 - 10, settings.securityBoost(), 1);
	}

	@Test
	public void noVoiceAsksToCalibrateAgain() {
		MicCalibrationActivity a = tune(new short[0]);
		assertFalse(settings.isCalibrated());
		Intent confirm = shadowOf(a).getNextStartedActivity();
		assertEquals(ConfirmActivity.class.getName(), confirm.getComponent().getClassName());
		// Type 1 is the calibrate-again confirm, and its close button is hidden, so it can only be
		// accepted.
		assertEquals(1, confirm.getIntExtra(ConfirmActivity.TXT_CONFIRM_TYPE, 0));
		ConfirmActivity c = Robolectric.buildActivity(ConfirmActivity.class, confirm).setup().get();
		assertEquals(View.GONE, c.findViewById(R.id.btn_close).getVisibility());
	}
}
