/*
 * Checks the voiceprint test. Each test synthesizes samples with AppHost.speech, starts
 * TestSignActivity from ManageSignActivity's test button with those samples at the microphone,
 * waits until it finishes, and inspects what it started or toasted. The owner's voiceprint from
 * setUp should accept one voice and reject another speaking the same words. Empty or attenuated
 * audio gives a toast and no result screen.
 */
package es.mivelin.voiceunlock.activity;

import static es.mivelin.voiceunlock.AppHost.speech;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import es.mivelin.voiceunlock.AppHost;
import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.model.VUSettings;
import es.mivelin.voiceunlock.service.BioVoxService;

/** Job 4: test the voiceprint from ManageSignActivity's test button. */
@RunWith(RobolectricTestRunner.class)
public class TestSignActivityTest {

	/**
	 * Spoken in every sample, so the accepted and rejected cases differ only in the voice string
	 * passed to speech.
	 */
	static final String OTHER_WORDS = "The weather is lovely in the garden today";

	VUSettings settings;

	@Before
	public void setUp() {
		AppHost.grantPermissions();
		AppHost.startServices();
		settings = new VUSettings(AppHost.app());
		// Stores the owner's voiceprint before each test; the "en-us" voice below is the one
		// expected to be accepted.
		AppHost.ownerVoiceprint();
	}

	/** Taps test with the given speech at the microphone; returns the finished test screen. */
	private TestSignActivity test(short[] samples) {
		// Reuses ManageSignActivityTest's launcher, then blocks until the activity finishes,
		// whether it verified the audio or gave up.
		TestSignActivity a = ManageSignActivityTest.startFrom(R.id.btn_test, TestSignActivity.class, samples);
		AppHost.waitFor(a::isFinishing);
		return a;
	}

	private TestSignResultActivity result(TestSignActivity a) {
		// Fails unless the finished test screen started TestSignResultActivity; the result screen
		// is built from that intent.
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(TestSignResultActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(TestSignResultActivity.class, intent).setup().get();
	}

	private static String percentage(TestSignResultActivity r) {
		return ((TextView) r.findViewById(R.id.txt_matchingscore_percentage)).getText().toString();
	}

	@Test
	public void ownerIsAcceptedWithTheScoreAndClosingHandsOnTheFeatures() {
		TestSignResultActivity r = result(test(speech("en-us", OTHER_WORDS)));
		assertEquals(View.VISIBLE, r.findViewById(R.id.img_accepted).getVisibility());
		// The shown percentage is the score times 100, truncated by the int cast: for example,
		// 0.734 shows "73%".
		assertEquals((int) (r.matchingScore * 100) + "%", percentage(r));
		// The owner's score is expected above 0.5, and the other voice's score below it.
		assertTrue(r.matchingScore > 0.5f);

		// A temporary features file left by the verification; it exists until the result screen is
		// closed.
		File feats = new File(AppHost.app().getFilesDir(), "VoiceUnlock/VU.acum.feat.temp");
		assertTrue(feats.exists());
		r.findViewById(R.id.btn_close).performClick();
		assertTrue(r.isFinishing());
		// The 300 ms idle gives the close handling time to delete the file.
		AppHost.idleFor(300);
		// Trial: improvement is locked, so the features join no improvement list and are deleted.
		assertFalse(feats.exists());
		assertNull(settings.voiceprintUpdatesList());
		assertNull(settings.supervisedVoiceprintUpdatesList());
	}

	@Test
	public void anotherVoiceIsRejected() {
		// Same words with the voice string "en-us+f3" instead of "en-us".
		TestSignResultActivity r = result(test(speech("en-us+f3", OTHER_WORDS)));
		assertEquals(View.VISIBLE, r.findViewById(R.id.img_rejected).getVisibility());
		assertEquals(View.GONE, r.findViewById(R.id.img_accepted).getVisibility());
		assertTrue(r.matchingScore < 0.5f);
	}

	@Test
	public void silenceAndLowVoiceGiveTheirToasts() {
		// An empty sample array gives the not-enough-audio toast.
		test(new short[0]);
		assertEquals(AppHost.app().getString(R.string.txt_not_enought_audio_to_verify_vu), ShadowToast.getTextOfLatestToast());

		TestSignActivity a = test(lowVoice());
		assertTrue(a.lowVoice);
		assertEquals(AppHost.app().getString(R.string.txt_low_level_to_verify), ShadowToast.getTextOfLatestToast());
		// A low voice ends the test screen without starting a result screen.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	private static short[] lowVoice() {
		short[] low = speech("en-us", OTHER_WORDS);
		for (int i = 0; i < low.length; i++) {
			// Dividing every sample by 20 (integer division, truncating toward zero) keeps the
			// speech shape but lowers its level by about 26 dB, since 20·log10(20) ≈ 26.
			low[i] /= 20;
		}
		return low;
	}

	@Test
	public void lowVoiceBeforeTheServiceIsBoundGivesItsToast() {
		// With BioVoxService unbindable, the low-level toast still appears, so the level check
		// does not wait for the service.
		shadowOf(AppHost.app()).declareComponentUnbindable(new ComponentName(AppHost.app(), BioVoxService.class));
		// The audio is queued before the activity is built, because the activity is built directly
		// here rather than through ManageSignActivity's button.
		AppHost.speak(lowVoice());
		TestSignActivity a = Robolectric.buildActivity(TestSignActivity.class).setup().get();
		AppHost.waitFor(a::isFinishing);
		assertEquals(AppHost.app().getString(R.string.txt_low_level_to_verify), ShadowToast.getTextOfLatestToast());
	}
}
