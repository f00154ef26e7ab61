/*
 * Tests ManageSignActivity, opened from MainActivity's sign button, against the BioVoxService it
 * binds. Two static helpers, open and startFrom, are also used by other tests to reach the screens
 * this one starts. The tests cover showing the voiceprint's date and quality, storing the security
 * level on pause, and the confirm screens that guard delete and overwrite. They also cover the
 * trial-version toasts, the toasts shown when there is no voiceprint, and taps that land before
 * the service is bound. Confirm results pass back through the confirm helper, which builds the
 * ConfirmActivity, presses one of its buttons and feeds its result code to the manage screen.
 */
package es.mivelin.voiceunlock.activity;

import static es.mivelin.voiceunlock.AppHost.bioVox;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import es.mivelin.voiceunlock.AppHost;
import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.model.VUSettings;
import es.mivelin.voiceunlock.service.BioVoxService;

/** Job 5: manage the voiceprint from MainActivity's sign button. */
@RunWith(RobolectricTestRunner.class)
public class ManageSignActivityTest {

	VUSettings settings;
	/**
	 * Kept so a test can drive lifecycle steps such as pause, which stores the chosen security
	 * level.
	 */
	ActivityController<ManageSignActivity> controller;
	ManageSignActivity manage;

	@Before
	public void setUp() {
		AppHost.grantPermissions();
		AppHost.startServices();
		settings = new VUSettings(AppHost.app());
	}

	/** Opens ManageSignActivity from MainActivity's sign button. */
	static ActivityController<ManageSignActivity> open() {
		// A static flag that outlives the screens of earlier tests.
		ManageSignActivity.isRunning = false;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btn_sign).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		ActivityController<ManageSignActivity> c = Robolectric.buildActivity(ManageSignActivity.class, intent).setup();
		// Button handlers use bioVoxService, so the helper returns only once the binding has
		// arrived.
		AppHost.waitFor(() -> c.get().bioVoxService != null);
		return c;
	}

	/** Taps a ManageSignActivity button with the speech at the microphone; returns the screen it opens. */
	static <T extends Activity> T startFrom(int button, Class<T> type, short[] samples) {
		ManageSignActivity manage = open().get();
		// The speech has to be at the microphone before the tap, because the opened screen may
		// start recording at once.
		AppHost.speak(samples);
		manage.findViewById(button).performClick();
		return Robolectric.buildActivity(type, shadowOf(manage).getNextStartedActivity()).setup().get();
	}

	private void openManage() {
		controller = open();
		manage = controller.get();
	}

	private String text(int id) {
		return ((TextView) manage.findViewById(id)).getText().toString();
	}

	private String string(int id) {
		return AppHost.app().getString(id);
	}

	private ShadowActivity.IntentForResult confirm(int type, boolean ok) {
		// Checks that the request went to ConfirmActivity with the expected type, builds it,
		// presses confirm or close, and hands its result code back to the manage screen.
		ShadowActivity.IntentForResult request = shadowOf(manage).getNextStartedActivityForResult();
		assertEquals(ConfirmActivity.class.getName(), request.intent.getComponent().getClassName());
		assertEquals(type, request.intent.getIntExtra(ConfirmActivity.TXT_CONFIRM_TYPE, 0));
		ConfirmActivity confirm = Robolectric.buildActivity(ConfirmActivity.class, request.intent).setup().get();
		confirm.findViewById(ok ? R.id.btn_confirm : R.id.btn_close).performClick();
		assertTrue(confirm.isFinishing());
		shadowOf(manage).receiveResult(request.intent, shadowOf(confirm).getResultCode(), null);
		return request;
	}

	@Test
	public void showsTheVoiceprintAndStoresTheBoostOnLeaving() throws Exception {
		AppHost.ownerVoiceprint();
		openManage();
		// The date label is the creation date in the default-locale pattern "MMM dd, yyyy " in
		// upper case, trailing space included.
		String date = new SimpleDateFormat("MMM dd, yyyy ").format(new Date(settings.signCreationDate())).toUpperCase();
		assertEquals(date, text(R.id.txt_date));
		// The quality shows as a truncated percentage followed by a space.
		int quality = (int) (bioVox.signatureQuality() * 100);
		assertTrue(text(R.id.txt_quality).startsWith(quality + "% "));

		// Moving the bar to 75 shows a boost of +2.5 and reveals the out-of-range notice.
		manage.securityLevelBar.setProgress(75);
		assertEquals(string(R.string.txt_security_boost) + " +2.5", text(R.id.txt_security_boost));
		assertEquals(View.VISIBLE, manage.findViewById(R.id.txt_security_level_out_of_range).getVisibility());
		// Pausing writes the level to settings and the engine, and writes base security 1.02 both
		// to settings and as a line of the file at VoiceUnlock/demo.mp3.
		controller.pause();
		assertEquals(75, settings.securityLevel());
		assertEquals(75, bioVox.currentSecurityLevel());
		assertEquals(1.02f, settings.getBaseSecurityLevel(), 0.0001f);
		File cfg = new File(AppHost.app().getFilesDir(), "VoiceUnlock/demo.mp3");
		assertTrue(Files.readAllLines(cfg.toPath()).contains("BASE_SECURITY=1.02"));
	}

	@Test
	public void deleteAsksAndRemovesTheVoiceprintOnlyWhenConfirmed() {
		AppHost.ownerVoiceprint();
		openManage();
		manage.findViewById(R.id.btn_delete).performClick();
		// Delete asks with confirm type 3; closing it keeps the voiceprint.
		confirm(3, false);
		assertTrue(bioVox.signExist());

		manage.findViewById(R.id.btn_delete).performClick();
		confirm(3, true);
		assertFalse(bioVox.signExist());
		// A confirmed delete also resets the stored creation date to 0 and the last quality to -1.
		assertEquals(0, settings.signCreationDate());
		assertEquals(-1f, settings.lastVoiceprintQuality(), 0f);
	}

	@Test
	public void addAsksBeforeOverwritingAndOpensNewSign() {
		openManage();
		// With no voiceprint, add goes straight to NewSignActivity.
		manage.findViewById(R.id.btn_add).performClick();
		assertEquals(NewSignActivity.class.getName(), shadowOf(manage).getNextStartedActivity().getComponent().getClassName());

		AppHost.ownerVoiceprint();
		manage.findViewById(R.id.btn_add).performClick();
		// With a voiceprint present, add first asks with confirm type 4.
		confirm(4, true);
		assertEquals(NewSignActivity.class.getName(), shadowOf(manage).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void improvementAnswersWithTheTrialNotice() {
		AppHost.ownerVoiceprint();
		openManage();
		manage.findViewById(R.id.btn_improve).performClick();
		assertEquals(string(R.string.txt_not_available_in_trial_version), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// Tapping the auto-improvement box toasts the trial notice and leaves the box unchecked.
		manage.autoImprovementChkBx.performClick();
		assertEquals(string(R.string.txt_not_available_in_trial_version), ShadowToast.getTextOfLatestToast());
		assertFalse(manage.autoImprovementChkBx.isChecked());
	}

	@Test
	public void withoutAVoiceprintTestTuneAndDeleteOnlyTellSo() {
		openManage();
		// Each row pairs a button with the toast it must show when there is no voiceprint; none of
		// the buttons may start a screen.
		int[][] cases = {{R.id.btn_test, R.string.txt_toast_no_voiceprint_to_test},
				{R.id.btn_security_tune, R.string.txt_toast_no_voiceprint_to_tune},
				{R.id.btn_delete, R.string.txt_toast_no_voiceprint_to_delete},
				{R.id.btn_improve, R.string.txt_toast_no_voiceprint_to_improve}};
		for (int[] c : cases) {
			manage.findViewById(c[0]).performClick();
			assertEquals(string(c[1]), ShadowToast.getTextOfLatestToast());
			assertEquals(null, shadowOf(manage).getNextStartedActivity());
		}
	}

	@Test
	public void tapsBeforeTheServiceIsBoundDoNothing() {
		// With the service declared unbindable, bioVoxService is never set, so none of the five
		// buttons may start anything.
		shadowOf(AppHost.app()).declareComponentUnbindable(new ComponentName(AppHost.app(), BioVoxService.class));
		ManageSignActivity.isRunning = false;
		manage = Robolectric.buildActivity(ManageSignActivity.class).setup().get();
		for (int id : new int[] {R.id.btn_delete, R.id.btn_test, R.id.btn_security_tune, R.id.btn_improve, R.id.btn_add}) {
			manage.findViewById(id).performClick();
		}
		assertEquals(null, shadowOf(manage).getNextStartedActivity());
	}
}
