/*
 * Walks the settings screen as a user reaches it from MainActivity, checking what each entry
 * starts and what VUSettings holds afterwards. The helpers open the screen, tap a list entry by
 * position, and play a CheckPasswordActivity that was started for a result, feeding its result
 * code back to the caller. Each click or result is followed by idling the looper so queued work
 * runs. The tests cover the lock switch's prerequisites (voiceprint, password, service binding,
 * permissions), the trial-locked entries with the last-unlock line, and the uninstall flow of
 * confirm, reasons dialog, mail and uninstall.
 */
package es.mivelin.voiceunlock.activity;

import static es.mivelin.voiceunlock.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import es.mivelin.voiceunlock.AppHost;
import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.model.VUSettings;
import es.mivelin.voiceunlock.service.KeyguardService;

/** Settings (lock switch, password entry, trial entries, promote) and uninstall, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	/**
	 * Reads and writes the same stored settings the screens use; it arranges state before a flow
	 * and checks it afterwards.
	 */
	VUSettings settings;

	@Before
	public void setUp() {
		// Runtime permissions are granted up front; WRITE_SETTINGS is granted separately on the
		// shadow application.
		AppHost.startServices();
		AppHost.grantPermissions();
		shadowOf(app()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
		settings = new VUSettings(app());
		// Past the tutorial: MainActivity does not enable the lock manager on its own.
		for (int i = 0; i < 10; i++) settings.nextInitStep();
	}

	private ActivityController<SettingsActivity> openSettings() {
		// Going through MainActivity's settings button also checks that button's target; the idle
		// lets MainActivity's queued work run before the click.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppHost.idleFor(50);
		main.findViewById(R.id.btn_settings).performClick();
		// Building SettingsActivity from the captured intent keeps any extras MainActivity put on
		// it.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
		ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, next).setup();
		AppHost.idleFor(50);
		return c;
	}

	private static PreferenceFragment prefs(Activity a) {
		// The preferences live in the fragment with id prefsFrag; tests reach the entries through
		// it by key.
		return (PreferenceFragment) a.getFragmentManager().findFragmentById(R.id.prefsFrag);
	}

	/** Taps the settings list's entry at the position (1: lock switch, 2: password). */
	private static Intent tapEntry(Activity a, int position) {
		((ListView) prefs(a).getView().findViewById(android.R.id.list)).performItemClick(null, position, 0);
		// Idling lets the tapped preference's handler run; the next started activity is returned,
		// or null if the tap started none.
		AppHost.idleFor(50);
		return shadowOf(a).getNextStartedActivity();
	}

	/** Types the password into CheckPasswordActivity started for a result, and hands its result back. */
	private static CheckPasswordActivity checkPassword(Activity caller, String... typed) {
		// Takes the pending for-result start and fails unless it targets CheckPasswordActivity.
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(CheckPasswordActivity.class.getName(), started.intent.getComponent().getClassName());
		CheckPasswordActivity check = Robolectric.buildActivity(CheckPasswordActivity.class, started.intent).setup().get();
		// Each string is typed and submitted in order, so wrong tries can precede the right one on
		// the same screen.
		for (String pwd : typed) {
			((EditText) check.findViewById(R.id.edit_checkPwd)).setText(pwd);
			check.findViewById(R.id.btn_ok).performClick();
		}
		// A screen still open after the typing (no strings, or only wrong ones) is cancelled, so a
		// result code always exists to pass back.
		if (!check.isFinishing()) {
			check.findViewById(R.id.btn_cancel).performClick();
		}
		// Delivers the check's result code to the caller's onActivityResult for the original
		// intent, with null data; this delivery is what switches the lock manager.
		shadowOf(caller).receiveResult(started.intent, shadowOf(check).getResultCode(), null);
		AppHost.idleFor(50);
		return check;
	}

	private static boolean switchOn(Activity a) {
		// The tests pause and resume the screen before calling this, so the switch has been
		// refreshed from the stored setting.
		return ((SwitchPreference) prefs(a).findPreference("LOCK_MANAGER_USER_ENABLED_PREFERENCE")).isChecked();
	}

	@Test
	public void lockSwitchAsksForVoiceprintPasswordAndThePasswordCheck() {
		ActivityController<SettingsActivity> c = openSettings();
		SettingsActivity s = c.get();
		// Without a voiceprint, the lock switch leads to NewSignActivity; ownerVoiceprint then
		// supplies one.
		assertEquals(NewSignActivity.class.getName(), tapEntry(s, 1).getComponent().getClassName());
		AppHost.ownerVoiceprint();

		// No password yet: the switch sends to SetPasswordActivity, where the first one is set.
		assertEquals(SetPasswordActivity.class.getName(), tapEntry(s, 1).getComponent().getClassName());
		assertEquals("No password set", prefs(s).findPreference("FALLBACK_PWD").getSummary());
		// Entry 2 opens the password screen, where the first password is set as in
		// SetPasswordActivityTest.
		Intent setPwd = tapEntry(s, 2);
		SetPasswordActivity set = Robolectric.buildActivity(SetPasswordActivity.class, setPwd).setup().get();
		((EditText) set.findViewById(R.id.edit_newPwd)).setText("abcd");
		((EditText) set.findViewById(R.id.edit_checkNewPwd)).setText("abcd");
		set.findViewById(R.id.btn_ok).performClick();
		assertEquals("abcd", settings.getFallbackPassword());
		// Pausing and resuming makes the screen re-read the stored state, so the summary changes.
		c.pause().resume();
		assertEquals("Password set", prefs(s).findPreference("FALLBACK_PWD").getSummary());

		// On: the password check enables the lock manager only with the right password.
		tapEntry(s, 1);
		// Nothing typed: the helper cancels the check, and the lock manager stays off.
		checkPassword(s);
		assertFalse(settings.lockManagerIsUserEnabled());
		tapEntry(s, 1);
		// A wrong try followed by the right one on the same check screen ends in RESULT_OK and
		// turns the lock on.
		CheckPasswordActivity check = checkPassword(s, "abce", "abcd");
		assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
		assertTrue(settings.lockManagerIsUserEnabled());
		c.pause().resume();
		assertTrue(switchOn(s));

		// Off: a wrong password shows the error and, cancelled, leaves the lock on.
		tapEntry(s, 1);
		// A wrong password shows the error and keeps the screen open; the helper then cancels it,
		// so the result is RESULT_CANCELED.
		check = checkPassword(s, "wxyz");
		assertEquals(View.VISIBLE, check.findViewById(R.id.txt_checkPwdWrongPwd).getVisibility());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(check).getResultCode());
		assertTrue(settings.lockManagerIsUserEnabled());
		tapEntry(s, 1);
		// Turning the switch off also passes through the password check.
		checkPassword(s, "abcd");
		assertFalse(settings.lockManagerIsUserEnabled());
		c.pause().resume();
		assertFalse(switchOn(s));
	}

	@Test
	public void lockSwitchTappedBeforeTheServiceBindsStaysOff() {
		// KeyguardService not bound (yet): the switch stays off.
		shadowOf(app()).declareComponentUnbindable(new ComponentName(app(), KeyguardService.class));
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		tapEntry(s, 1);
		assertFalse(settings.lockManagerIsUserEnabled());
	}

	@Test
	public void lockSwitchAsksForMissingPermissionsAndWarnsWhenRefused() {
		AppHost.ownerVoiceprint();
		settings.setFallbackPassword("abcd");
		// Only RECORD_AUDIO is denied, so the switch has to request it.
		shadowOf(app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
		SettingsActivity s = openSettings().get();
		tapEntry(s, 1);
		// The system's answer: refused.
		ShadowActivity.IntentForResult request = shadowOf(s).getNextStartedActivityForResult();
		// A runtime permission request shows up as an activity started for a result, with the
		// permission names in this platform extra; the test answers it as the system would.
		String[] asked = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
		assertTrue(Arrays.asList(asked).contains(Manifest.permission.RECORD_AUDIO));
		// Every requested permission is answered PERMISSION_DENIED, in an array the same length as
		// the names.
		int[] refused = new int[asked.length];
		Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
		shadowOf(s).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", refused));
		assertEquals(s.getString(R.string.txt_toast_lock_permissions_needs_to_be_granted), ShadowToast.getTextOfLatestToast());
		assertFalse(settings.lockManagerIsUserEnabled());
	}

	@Test
	public void trialEntriesAreLockedAndScreenShowsLastUnlockAndPromotes() {
		// The value captured between the two updates is what the last-unlock line shows
		// afterwards, followed by a trailing space.
		settings.updateUnlockDate();
		String previous = settings.lastUnlockDate();
		settings.updateUnlockDate();
		SettingsActivity s = openSettings().get();
		// Each premium-only preference must be disabled and carry the same summary; the key is
		// passed as the assertion message to show which one failed.
		for (String key : new String[]{"THEME_SELECTION_PREFERENCE", "N_INTENTOS", "CURRENT_LOCK_TIME",
				"DISABLE_AUTOLOCK_TIME", "ONE_STEP_UNLOCK", "ULTRA_SHORT_PREFERENCE"}) {
			assertFalse(key, prefs(s).findPreference(key).isEnabled());
			assertEquals(key, "Available in the Premium version only", prefs(s).findPreference(key).getSummary());
		}
		assertEquals(previous + " ", ((TextView) s.findViewById(R.id.txt_lastUnlockTime)).getText().toString());

		// The promote button opens ACTION_VIEW with the upgrade URL string resource as its data.
		s.findViewById(R.id.btn_promote_to_premium).performClick();
		Intent promote = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, promote.getAction());
		assertEquals(s.getString(R.string.txt_premium_upgrade_url), promote.getDataString());
	}

	@Test
	@Config(qualifiers = "w320dp-h240dp") // a small screen: the reasons list does not fit
	public void uninstallConfirmsAsksReasonsMailsThenUninstalls() {
		AppHost.ownerVoiceprint();
		settings.setFallbackPassword("abcd");
		settings.setLockManagerIsUserEnabled(true);
		// The system's uninstaller, as a device has one.
		Intent uninstall = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, android.net.Uri.parse("package:" + app().getPackageName()));
		// Gives ACTION_UNINSTALL_PACKAGE for this package a resolvable activity on the test
		// package manager, as a device's installer would provide.
		ResolveInfo installer = new ResolveInfo();
		installer.activityInfo = new ActivityInfo();
		installer.activityInfo.packageName = "com.android.packageinstaller";
		installer.activityInfo.name = "UninstallerActivity";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(uninstall, installer);

		SettingsActivity s = openSettings().get();
		s.findViewById(R.id.btn_uninstall).performClick();
		// Uninstall first starts ConfirmActivity for a result with CONFIRM_TYPE 6; the default of
		// 0 would show up if the extra were missing.
		ShadowActivity.IntentForResult confirm = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(6, confirm.intent.getIntExtra("CONFIRM_TYPE", 0));
		ConfirmActivity c = Robolectric.buildActivity(ConfirmActivity.class, confirm.intent).setup().get();
		assertEquals(s.getString(R.string.txt_uninstall_confirm_message), ((TextView) c.findViewById(R.id.txt_message)).getText().toString());
		c.findViewById(R.id.btn_confirm).performClick();
		// Passing the confirm result back to the settings screen makes it show the reasons dialog.
		shadowOf(s).receiveResult(confirm.intent, shadowOf(c).getResultCode(), null);
		AppHost.idleFor(50);

		AlertDialog reasons = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(reasons.isShowing());
		// The positive button stays disabled until at least one reason is checked: checking item 1
		// enables it, and unchecking it disables it again.
		View uninstallBtn = reasons.getButton(AlertDialog.BUTTON_POSITIVE);
		assertFalse(uninstallBtn.isEnabled());
		ListView list = reasons.getListView();
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertTrue(uninstallBtn.isEnabled());
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertFalse(uninstallBtn.isEnabled());
		// Item 5 shows a free-text field in the dialog's custom view; its text follows that reason
		// in the mail body after a newline and a tab.
		list.performItemClick(list.getChildAt(5), 5, 5);
		EditText other = (EditText) ((android.view.ViewGroup) reasons.findViewById(android.R.id.custom)).getChildAt(0);
		assertEquals(View.VISIBLE, other.getVisibility());
		other.setText("Too many steps");
		uninstallBtn.performClick();
		AppHost.idleFor(50);

		// The mail goes out through a chooser started for a result. The real send intent is the
		// chooser's EXTRA_INTENT, and the support mail string is the scheme-specific part of its
		// data URI.
		ShadowActivity.IntentForResult chooser = shadowOf(s).getNextStartedActivityForResult();
		Intent mail = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(s.getString(R.string.txt_dtec_support_mail), mail.getData().getSchemeSpecificPart());
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.contains(" - Another reason (write it below)\n\tToo many steps"));
		assertFalse(text.contains("too slow"));
		// Besides the reasons, the body carries the device model and the voiceprint quality.
		assertTrue(text.contains("Model: ") && text.contains("Voiceprint Quality: "));
		// Nothing is cleared while the chooser is still open.
		assertEquals("abcd", settings.getFallbackPassword());

		// Only the chooser's result starts the uninstall intent; by then the password is empty and
		// the lock manager is off.
		shadowOf(s).receiveResult(chooser.intent, Activity.RESULT_OK, null);
		Intent started = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, started.getAction());
		assertEquals("package:" + app().getPackageName(), started.getDataString());
		assertEquals("", settings.getFallbackPassword());
		assertFalse(settings.lockManagerIsUserEnabled());
	}
}
