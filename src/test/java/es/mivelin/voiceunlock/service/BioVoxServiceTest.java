/*
 * Drives the shared bioVox engine from AppHost against synthesized speech, and reads the results
 * back through a fresh VUSettings on the same app context. Most tests first enroll the owner with
 * AppHost.ownerVoiceprint, then call verifySpeaker, calibration, improvement or the security-level
 * setter. Verification returns a float array whose first element is the verdict: 1 accepts, 0
 * rejects and a negative value is an error code. Voiceprint and feature files sit in the
 * VoiceUnlock folder under the app's files directory, which several tests inspect directly.
 */
package es.mivelin.voiceunlock.service;

import static es.mivelin.voiceunlock.AppHost.bioVox;
import static es.mivelin.voiceunlock.AppHost.speech;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import es.mivelin.voiceunlock.AppHost;
import es.mivelin.voiceunlock.jni.BioVoxWrapper;
import es.mivelin.voiceunlock.model.VUSettings;

/** The engine through BioVoxService, as the app joins it, behind the refused licence. */
@RunWith(RobolectricTestRunner.class)
public class BioVoxServiceTest {

	/**
	 * Voice name passed to speech for the owner; "en-us+f3" and "de+f2" below stand for other
	 * speakers.
	 */
	static final String OWNER = "en-us";

	VUSettings settings;

	@Before
	public void setUp() {
		// Services start before each test so bioVox exists, and settings is built afterwards over
		// the same app context.
		AppHost.startServices();
		settings = new VUSettings(AppHost.app());
	}

	@Test
	public void voiceprintAcceptsOwnerOnOtherWordsAndRejectsOtherVoices() {
		AppHost.ownerVoiceprint();
		assertTrue(bioVox.signExist());
		// The sentence differs from the enrollment one, so acceptance here does not rest on
		// repeating the enrolled words; the second element is a score, above 0.5 for the owner.
		float[] owner = bioVox.verifySpeaker(speech(OWNER, "The weather is lovely in the garden today"), 16000);
		assertEquals(1f, owner[0], 0f);
		assertTrue(owner[1] > 0.5f);
		for (String other : new String[]{"en-us+f3", "de+f2"}) {
			float[] res = bioVox.verifySpeaker(speech(other, "The weather is lovely in the garden today"), 16000);
			// The voice name is the assertion message, so a failure names the voice that got in.
			assertEquals(other, 0f, res[0], 0f);
		}
	}

	@Test
	public void voiceprintIsSavedReloadedAndDeleted() {
		AppHost.ownerVoiceprint();
		File dir = new File(AppHost.app().getFilesDir(), "VoiceUnlock");
		assertTrue(new File(dir, "VU.sign.feat").exists());
		assertTrue(settings.signCreationDate() > 0);
		assertEquals(120f, settings.maxSilenceVolume(), 0f);

		// Destroying the engine drops the loaded signature from memory, and recreating it must
		// load exactly one back from disk.
		BioVoxWrapper.destroyBioVox();
		assertFalse(bioVox.signExist());
		BioVoxWrapper.createBioVox(AppHost.app());
		assertEquals(1, bioVox.numOfSignatures());

		bioVox.deleteSignature();
		assertEquals(0, bioVox.numOfSignatures());
		assertEquals(0, settings.signCreationDate());
		// With nothing left on disk, loading returns a non-negative value yet no signature exists,
		// so verification gives a negative code instead of a verdict.
		assertTrue(bioVox.loadSignatures() >= 0);
		assertFalse(bioVox.signExist());
		assertTrue(bioVox.verifySpeaker(speech(OWNER, AppHost.OWNER_SENTENCE), 16000)[0] < 0);
		// A new voiceprint discarded after the delete leaves none: the deleted one stays gone.
		bioVox.calculateSignatureFromBuffer(speech(OWNER, AppHost.OWNER_SENTENCE), 16000);
		bioVox.restoreSignature();
		assertEquals(0, bioVox.numOfSignatures());
	}

	@Test
	public void verificationFeaturesJoinTheQueueOnlyWhenAcceptedAndAFailedImprovementEnds() {
		AppHost.ownerVoiceprint();
		File dir = new File(AppHost.app().getFilesDir(), "VoiceUnlock");
		File temp = new File(dir, "VU.acum.feat.temp");
		// Accepted with the queue already past its size: the one queued file is dropped again.
		settings.resetTotalVoiceprintUpdatesSize(600000);
		assertEquals(1f, bioVox.verifySpeaker(speech(OWNER, "The weather is lovely in the garden today"), 16000)[0], 0f);
		// Passing true for an accepted result with the size already over the limit leaves no
		// update list and an empty Effective folder.
		bioVox.updateFeatsForAutoImprovemnt(true, false);
		assertEquals(null, settings.voiceprintUpdatesList());
		assertEquals(0, new File(dir, "Effective").list().length);
		// Rejected: the features are deleted.
		assertEquals(0f, bioVox.verifySpeaker(speech("en-us+f3", "The weather is lovely in the garden today"), 16000)[0], 0f);
		// Verification leaves its features in the temp file until updateFeatsForAutoImprovemnt
		// decides; false returns -1 and removes it.
		assertTrue(temp.exists());
		assertEquals(-1f, bioVox.updateFeatsForAutoImprovemnt(false, false)[0], 0f);
		assertFalse(temp.exists());
		// A supervised improvement on silence never runs: it ends, and lets the device sleep.
		bioVox.supervisedImproveVoiceprint(new short[16000 * 2], 16000);
		assertFalse(settings.isUpdating());
		// The wake lock is read from the field directly to check that it was released.
		assertFalse(bioVox.wakeLock.isHeld());
	}

	@Test
	public void tooLittleVoiceMakesNoVoiceprintAndNoVerdict() {
		short[] silence = new short[16000 * 2];
		float[] result = bioVox.calculateSignatureFromBuffer(silence, 16000);
		assertTrue(result[0] < 0);
		assertFalse(settings.isCreated());
		assertFalse(bioVox.signExist());

		AppHost.ownerVoiceprint();
		float code = bioVox.verifySpeaker(silence, 16000)[0];
		// Two seconds of silence may give either -210 or -211, while 4000 samples, a quarter
		// second at 16 kHz, must give -210.
		assertTrue(code == -210f || code == -211f);
		assertTrue(bioVox.verifySpeaker(new short[4000], 16000)[0] == -210f);
	}

	@Test
	public void calibrationFromBufferSavesASecurityLevel() {
		AppHost.ownerVoiceprint();
		int result = bioVox.calibrateSecurityLevelFromBuffer(speech(OWNER, "Open up, it is me coming home again"), 16000);
		// Success returns 1, stores a level of at most 50 and a base of 0.99, and bioVox reports
		// the same level as settings.
		assertEquals(1, result);
		assertTrue(settings.securityLevel() <= 50);
		assertEquals(0.99f, settings.getBaseSecurityLevel(), 0.001f);
		assertEquals(settings.securityLevel(), bioVox.currentSecurityLevel());
		// The calibrated level still lets the owner in and keeps another voice out.
		assertEquals(1f, bioVox.verifySpeaker(speech(OWNER, "The weather is lovely in the garden today"), 16000)[0], 0f);
		assertEquals(0f, bioVox.verifySpeaker(speech("en-us+f3", "The weather is lovely in the garden today"), 16000)[0], 0f);
	}

	@Test
	public void baseSecurityLevelIsRewrittenAndClamped() {
		// With true the value is set outright, 1.04 returning 0; with false it is added: 1.04+0.05
		// is clamped to 1.05 and returns 2, 1.05-0.2 is clamped to 0.95 and returns 1, and
		// 0.95+0.01 gives 0.96 and returns 0.
		assertEquals(0, bioVox.cambiarBaseSecurityLevel(1.04, true));
		assertEquals(1.04f, settings.getBaseSecurityLevel(), 0.0001f);
		assertEquals(2, bioVox.cambiarBaseSecurityLevel(0.05, false));
		assertEquals(1.05f, settings.getBaseSecurityLevel(), 0.0001f);
		assertEquals(1, bioVox.cambiarBaseSecurityLevel(-0.2, false));
		assertEquals(0.95f, settings.getBaseSecurityLevel(), 0.0001f);
		assertEquals(0, bioVox.cambiarBaseSecurityLevel(0.01, false));
		assertEquals(0.96f, settings.getBaseSecurityLevel(), 0.0001f);

		// Without demo.mp3 in the VoiceUnlock folder the same call returns -1.
		new File(AppHost.app().getFilesDir(), "VoiceUnlock/demo.mp3").delete();
		assertEquals(-1, bioVox.cambiarBaseSecurityLevel(0.01, false));
	}

	@Test
	public void uncaughtCrashAfterTheServiceStartsReachesTheCrashReporter() throws Exception {
		// A recording handler in ACRA's place, since ACRA's ends the process after reporting.
		AtomicReference<Throwable> reported = new AtomicReference<>();
		// Kept so it can be put back before the assertion, leaving no recording handler installed
		// for later tests.
		Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> reported.set(ex));
		// The check passes only if the crash still reaches the recording handler after
		// startServices, whether that handler stays installed or is chained to.
		AppHost.startServices();
		RuntimeException crash = new RuntimeException("worker crash");
		Thread worker = new Thread(() -> {
			throw crash;
		});
		worker.start();
		// Joining ensures the handler has run before reported is read.
		worker.join();
		Thread.setDefaultUncaughtExceptionHandler(installed);
		assertSame(crash, reported.get());
	}
}
