/*
 * Walks LoadingActivity's setup tutorial and its permission and file-conversion paths. Each test
 * starts the services fresh and waits for LoadingActivity to bind the engine. next() then follows
 * each intent it started, pausing it as the system would, and back() resumes it once the child
 * finishes. The main test records the owner's sentence for the voiceprint, calibrates with another
 * phrase, sets a password and passes the screen-lock and enable steps, checking each stored step.
 * The other tests cover refused permissions and the one-time conversion of the old signature file.
 */
package es.mivelin.voiceunlock.activity;

import static es.mivelin.voiceunlock.AppHost.speech;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import es.mivelin.voiceunlock.AppHost;
import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.model.VUSettings;
import es.mivelin.voiceunlock.model.VUSettings.TutorialStates;

/** Job 1: the setup tutorial from LoadingActivity to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

	VUSettings settings;
	ActivityController<LoadingActivity> controller;
	LoadingActivity loading;

	/**
	 * Services are rebuilt for every test; waiting for bioVoxService keeps steps that need the
	 * engine from racing the binding.
	 */
	@Before
	public void setUp() {
		AppHost.startServices();
		settings = new VUSettings(AppHost.app());
		controller = Robolectric.buildActivity(LoadingActivity.class).setup();
		loading = controller.get();
		AppHost.waitFor(() -> loading.bioVoxService != null);
	}

	/**
	 * Pauses and stops LoadingActivity before building the next screen, as when that screen covers
	 * it, so back() can resume it later.
	 */
	private <T extends Activity> ActivityController<T> next(Class<T> type) {
		Intent intent = shadowOf(loading).getNextStartedActivity();
		assertNotNull(type.getSimpleName(), intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		controller.pause().stop();
		return Robolectric.buildActivity(type, intent).setup();
	}

	/**
	 * The short idle lets LoadingActivity's resume work, which advances the tutorial, run before
	 * the next assertion.
	 */
	private void back() {
		controller.restart().start().resume();
		AppHost.idleFor(50);
	}

	@Test
	public void tutorialWalksAllStepsToMainActivity() {
		AppHost.grantPermissions();
		assertEquals(TutorialStates.PRESENTACION, settings.initStep());
		loading.btnOk.performClick();
		assertEquals(TutorialStates.FIRMA, settings.initStep());

		loading.btnOk.performClick();
		NewSignActivity sign = next(NewSignActivity.class).get();
		// The microphone source is set before recording starts, so the first read already returns
		// the sentence.
		AppHost.speak(speech("en-us", AppHost.OWNER_SENTENCE));
		AppHost.waitFor(() -> sign.bioVoxService != null);
		sign.controlButton.performClick();
		// 16000 samples a second, 2 bytes each, for 4 seconds gives 128000 bytes. Creation
		// recording does not stop on its own until its maximum length, so the second click ends
		// it.
		AppHost.waitFor(() -> sign.preprocessByteArrayOutputStream.size() > 16000 * 2 * 4);
		sign.controlButton.performClick();
		// The emptied buffer shows that processing has finished, not just that the button
		// appeared.
		AppHost.waitFor(() -> sign.okButton.getVisibility() == View.VISIBLE && sign.preprocessByteArrayOutputStream.size() == 0);
		sign.okButton.performClick();
		assertTrue(sign.isFinishing());
		back();

		assertEquals(TutorialStates.CALIBRACION, settings.initStep());
		MicCalibrationActivity calibration = next(MicCalibrationActivity.class).get();
		assertEquals(View.GONE, calibration.findViewById(R.id.btn_back).getVisibility());
		// Calibration is started once and expected to finish by itself after the phrase.
		AppHost.speak(speech("en-us", "Open up, it is me coming home again"));
		calibration.controlButton.performClick();
		AppHost.waitFor(calibration::isFinishing);
		assertTrue(settings.isCalibrated());
		back();

		assertEquals(TutorialStates.PWD, settings.initStep());
		loading.btnOk.performClick();
		SetPasswordActivity pwd = next(SetPasswordActivity.class).get();
		((EditText) pwd.findViewById(R.id.edit_newPwd)).setText("1234");
		((EditText) pwd.findViewById(R.id.edit_checkNewPwd)).setText("1234");
		pwd.okBtn.performClick();
		assertTrue(pwd.isFinishing());
		back();

		assertEquals(TutorialStates.SYSTEM_SCREENLOCK, settings.initStep());
		loading.btnOk.performClick();
		// This step opens the system's password settings and moves straight to ENABLE without
		// waiting for a result.
		assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(loading).getNextStartedActivity().getAction());
		assertEquals(TutorialStates.ENABLE, settings.initStep());
		assertEquals(View.VISIBLE, loading.configText.getVisibility());
		loading.btnOk.performClick();
		assertEquals(TutorialStates.DONE, settings.initStep());
		// One second of looper time covers the delayed finish and the start of MainActivity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(loading.isFinishing());
		MainActivity main = next(MainActivity.class).get();
		AppHost.waitFor(() -> main.keyguardService != null);
		assertTrue(settings.lockManagerIsUserEnabled());
		// Reaching MainActivity moves the step past DONE.
		assertEquals(TutorialStates.MAX, settings.initStep());
	}

	@Test
	public void withoutPermissionsTheAndroid6StepAsksAndStays() {
		// Without granted permissions the first click leads to ANDROID6 instead of FIRMA; the
		// second click asks for them.
		loading.btnOk.performClick();
		assertEquals(TutorialStates.ANDROID6, settings.initStep());
		loading.btnOk.performClick();
		assertEquals(TutorialStates.ANDROID6, settings.initStep());
		assertNotNull(shadowOf(loading).getLastRequestedPermission());
		// A denial for the microphone leaves the tutorial on the same step and keeps the screen
		// open.
		loading.onRequestPermissionsResult(1234570, new String[]{"android.permission.RECORD_AUDIO"}, new int[]{-1});
		assertEquals(TutorialStates.ANDROID6, settings.initStep());
		assertFalse(loading.isFinishing());
	}

	@Test
	public void permissionsRefusedAfterTheTutorialStillOpenMainActivity() {
		while (settings.initStep() != TutorialStates.DONE) settings.nextInitStep();
		controller.pause().resume();
		// The system's answer: refused for good.
		Intent request = shadowOf(loading).getNextStartedActivityForResult().intent;
		String[] asked = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
		int[] refused = new int[asked.length];
		Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
		shadowOf(loading).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", refused));
		// A second resume after the refusal is expected to go on to MainActivity anyway.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(loading.isFinishing());
	}

	@Test
	public void oldVersionSignatureIsConvertedOnceAndNotOverANewerOne() throws Exception {
		File dir = new File(loading.getFilesDir(), "VoiceUnlock");
		dir.mkdirs();
		File old = new File(dir, "VU_firma.feat");
		File sign = new File(dir, "VU.sign.feat");
		Files.write(old.toPath(), "old".getBytes());
		// The first call writes the old file's content under the new name. The second, with a
		// newer file already there, leaves it untouched.
		loading.convertOldVersionFiles();
		assertEquals("old", new String(Files.readAllBytes(sign.toPath())));
		Files.write(sign.toPath(), "new".getBytes());
		loading.convertOldVersionFiles();
		assertEquals("new", new String(Files.readAllBytes(sign.toPath())));
	}
}
