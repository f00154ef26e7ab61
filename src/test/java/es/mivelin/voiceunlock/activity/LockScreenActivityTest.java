/*
 * Drives locking and unlocking under Robolectric. Each test starts the app's services, grants
 * permissions and makes a new VUSettings, then reaches the lock screen in one of two ways:
 * pressing lock in MainActivity, or broadcasting screen-off so the lock manager starts
 * LockScreenActivity. Voice attempts go through say, which puts samples at the microphone, taps
 * the control button and waits for one outcome. The asserts read the shared VUSettings counters
 * and dates and the visibility of the voice and password views. The calls therefore run in the
 * order setUp, voiceprintAndPassword, lockedByScreenOff, then say.
 */
package es.mivelin.voiceunlock.activity;

import static es.mivelin.voiceunlock.AppHost.app;
import static es.mivelin.voiceunlock.AppHost.speech;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import es.mivelin.voiceunlock.AppHost;
import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.model.Constants;
import es.mivelin.voiceunlock.model.VUSettings;

/** Lock now from MainActivity, and unlocking LockScreenActivity by voice or by password. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenActivityTest {

	static final String OWNER = "en-us";
	static final String PASSWORD = "open sesame";

	/**
	 * Read and written by both the tests and the app, so the values set here are the state the
	 * activities see.
	 */
	VUSettings settings;

	@Before
	public void setUp() {
		AppHost.startServices();
		AppHost.grantPermissions();
		settings = new VUSettings(app());
	}

	/**
	 * Both are needed before the lock screen will open: the owner's voiceprint for voice unlock
	 * and a non-empty fallback password.
	 */
	private void voiceprintAndPassword() {
		AppHost.ownerVoiceprint();
		settings.setFallbackPassword(PASSWORD);
	}

	/** From the launcher past the tutorial to MainActivity, as after the setup. */
	private MainActivity main() {
		// Steps the tutorial state until DONE, so LoadingActivity goes on to MainActivity and not
		// into the tutorial.
		while (settings.initStep() != VUSettings.TutorialStates.DONE) {
			settings.nextInitStep();
		}
		Activity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		// Two seconds of main-looper time let LoadingActivity's delayed start of the next screen
		// run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(loading).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// MainActivity binds its keyguard service asynchronously, and pressing lock before the
		// binding lands would find it null.
		AppHost.waitFor(() -> main.keyguardService != null);
		return main;
	}

	private Intent lockNow(MainActivity main) {
		main.findViewById(R.id.btn_lock).performClick();
		// Returns whatever the lock button started: a confirm screen, a permission request,
		// LockScreenActivity, or null when only a toast was shown.
		return shadowOf(main).getNextStartedActivity();
	}

	/** Screen off with the lock manager on: the automatic lock opens the screen. */
	private LockScreenActivity lockedByScreenOff() {
		main();
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// The condition is already true, so this call only gives AppHost.waitFor's waiting step a
		// turn before the lock state is read.
		AppHost.waitFor(() -> true);
		assertTrue(settings.deviceIsVULocked());
		// The lock screen is started from the application context, not from an activity, so it is
		// read from the application shadow.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(LockScreenActivity.class.getName(), intent.getComponent().getClassName());
		LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class, intent).setup().get();
		AppHost.waitFor(() -> lock.keyguardService != null);
		return lock;
	}

	private void say(LockScreenActivity lock, short[] samples) {
		// Taken before speaking, so the wait below can tell a new failure from the ones already
		// counted.
		int failures = settings.nFallos();
		AppHost.speak(samples);
		lock.findViewById(R.id.btn_control).performClick();
		// Returns on either outcome: the screen finishing means the unlock worked, and a higher
		// failure count means the attempt was rejected.
		AppHost.waitFor(() -> lock.isFinishing() || settings.nFallos() > failures);
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void lockNowOpensTheLockScreenOnlyWithVoiceprintPasswordAndPermissions() {
		MainActivity main = main();
		// No voiceprint exists yet, so lock asks to confirm, with type 2, and accepting the
		// confirm opens NewSignActivity to record one.
		Intent confirm = lockNow(main);
		assertEquals(ConfirmActivity.class.getName(), confirm.getComponent().getClassName());
		assertEquals(2, confirm.getIntExtra("CONFIRM_TYPE", 0));
		shadowOf(main).receiveResult(confirm, Activity.RESULT_OK, null);
		assertEquals(NewSignActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		voiceprintAndPassword();
		// An empty password counts as no password: nothing is started and the needs-password toast
		// is shown.
		settings.setFallbackPassword("");
		assertNull(lockNow(main));
		assertEquals(app().getString(R.string.txt_lock_needs_password), ShadowToast.getTextOfLatestToast());

		settings.setFallbackPassword(PASSWORD);
		shadowOf(app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
		// With RECORD_AUDIO denied, lock asks for the full permission set under
		// MY_FULL_PERMISSIONS_REQUEST.
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", lockNow(main).getAction());
		assertEquals(Constants.MY_FULL_PERMISSIONS_REQUEST, shadowOf(main).getLastRequestedPermission().requestCode);
		// Four results, the first denied and the rest 0, which is
		// PackageManager.PERMISSION_GRANTED; one denial is enough for the permissions toast.
		main.onRequestPermissionsResult(Constants.MY_FULL_PERMISSIONS_REQUEST, Constants.FULL_PERMISSIONS,
				new int[]{PackageManager.PERMISSION_DENIED, 0, 0, 0});
		assertEquals(app().getString(R.string.txt_toast_lock_permissions_needs_to_be_granted), ShadowToast.getTextOfLatestToast());

		AppHost.grantPermissions();
		Intent lock = lockNow(main);
		assertEquals(LockScreenActivity.class.getName(), lock.getComponent().getClassName());
		LockScreenActivity screen = Robolectric.buildActivity(LockScreenActivity.class, lock).setup().get();
		assertTrue(shown(screen, R.id.div_lock));
		assertFalse(text(screen, R.id.txt_message).isEmpty());
		assertNotNull(screen.findViewById(R.id.lock_screen_background).getBackground());
		// Back must not dismiss the lock screen.
		screen.onBackPressed();
		assertFalse(screen.isFinishing());
	}

	@Test
	public void ownerVoiceUnlocksAndKeepsTheVerificationFeatures() {
		voiceprintAndPassword();
		LockScreenActivity lock = lockedByScreenOff();
		// Sets up one earlier failure, 9 unlocks and a last-unlock date, so the success below can
		// be checked against each of them.
		settings.incrementarFallos();
		settings.setNUnlocks(9);
		settings.updateUnlockDate();
		String before = settings.lastUnlockDate();
		say(lock, speech(OWNER, "The weather is lovely in the garden today"));

		assertTrue(lock.isFinishing());
		assertFalse(settings.deviceIsVULocked());
		assertFalse(settings.deviceIsVUKeyguardLocked());
		// A successful unlock clears the failure count, takes unlocks from 9 to 10 and moves the
		// old last date into previousUnlockDate.
		assertEquals(0, settings.nFallos());
		assertEquals(10, settings.nUnlocks());
		assertEquals(before, settings.previousUnlockDate());
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The tenth unlock posts notification 1327, the one the feedback tests open as the rating
		// prompt.
		assertNotNull(shadowOf(nm).getNotification(1327));
		assertFalse(settings.lockManagerIsTemporaryDisabled());
		// The voiceprint update list is written asynchronously after the unlock, so its name is
		// waited for before the file under VoiceUnlock/Effective is checked.
		AppHost.waitFor(() -> settings.voiceprintUpdatesList() != null);
		assertTrue(new File(app().getFilesDir(), "VoiceUnlock/Effective/" + settings.voiceprintUpdatesList()).exists());
	}

	@Test
	public void otherVoiceOrSilenceFailsAndThePasswordViewTakesOver() {
		voiceprintAndPassword();
		LockScreenActivity lock = lockedByScreenOff();
		String firstText = text(lock, R.id.txt_message);
		// A different voice preset saying the same sentence must fail verification and count as
		// failure 1.
		say(lock, speech("en-us+f3", "The weather is lovely in the garden today"));
		assertEquals(1, settings.nFallos());
		assertTrue(shown(lock, R.id.txt_mensaje_error));
		assertEquals(app().getString(R.string.txt_problems_during_sign_verification), text(lock, R.id.txt_mensaje_error));
		assertNotEquals(firstText, text(lock, R.id.txt_message));
		// After LOCK_SCREEN_ERROR_MESSAGE_DURATION of looper time the error label is hidden again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.LOCK_SCREEN_ERROR_MESSAGE_DURATION));
		assertFalse(shown(lock, R.id.txt_mensaje_error));

		// No samples at all give the not-enough-audio message and failure 2, while the voice view
		// stays up.
		say(lock, new short[0]);
		assertEquals(2, settings.nFallos());
		assertEquals(app().getString(R.string.txt_not_enought_audio_to_verify_vu), text(lock, R.id.txt_mensaje_error));
		assertTrue(shown(lock, R.id.div_lock));
		short[] low = speech(OWNER, "The weather is lovely in the garden today");
		for (int i = 0; i < low.length; i++) {
			// Dividing every sample by 8 scales the owner's speech to one eighth of its amplitude,
			// about 18 dB down, which is rejected as too low.
			low[i] /= 8;
		}
		say(lock, low);
		assertEquals(3, settings.nFallos());
		assertEquals(app().getString(R.string.txt_low_level_to_verify), text(lock, R.id.txt_mensaje_error));
		// The third failure does not unlock; it swaps the voice view for the password view.
		assertFalse(lock.isFinishing());
		assertTrue(shown(lock, R.id.div_pwdLock));
		assertFalse(shown(lock, R.id.div_lock));

		// Back to the voice: too little voice for the engine counts too.
		lock.findViewById(R.id.txt_to_voice).performClick();
		// A single word is too little for the engine; its message differs from the no-audio one,
		// and the screen stays on the password view and locked.
		say(lock, speech(OWNER, "yes"));
		assertEquals(app().getString(R.string.txt_not_enought_audio_to_verify_bv), text(lock, R.id.txt_mensaje_error));
		assertTrue(shown(lock, R.id.div_pwdLock));
		assertTrue(settings.deviceIsVULocked());
	}

	@Test
	public void passwordUnlocksAndAWrongOneStays() {
		voiceprintAndPassword();
		LockScreenActivity lock = lockedByScreenOff();
		lock.findViewById(R.id.txt_to_password).performClick();
		assertTrue(shown(lock, R.id.div_pwdLock));
		((EditText) lock.findViewById(R.id.edit_unlockPwd)).setText("open sesam");
		lock.findViewById(R.id.btn_unlockPwd).performClick();
		assertTrue(shown(lock, R.id.txt_pwd_error));
		assertFalse(lock.isFinishing());
		assertTrue(settings.deviceIsVULocked());

		// Switching to voice and back shows that the two views can be swapped in both directions.
		lock.findViewById(R.id.txt_to_voice).performClick();
		assertTrue(shown(lock, R.id.div_lock));
		lock.findViewById(R.id.txt_to_password).performClick();
		((EditText) lock.findViewById(R.id.edit_unlockPwd)).setText(PASSWORD);
		lock.findViewById(R.id.btn_unlockPwd).performClick();
		assertTrue(lock.isFinishing());
		assertFalse(settings.deviceIsVULocked());
		// Unlocks start from zero in each test, so a single password unlock makes 1.
		assertEquals(1, settings.nUnlocks());
		assertFalse(settings.lastUnlockDate().isEmpty());
	}
}
