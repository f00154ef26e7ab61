/*
 * Drives the fallback-password screens under Robolectric. Each test stores a password through
 * VUSettings or leaves none, opens SetPasswordActivity or CheckPasswordActivity, types into their
 * fields, and then asserts which controls are enabled, what result the screen returns and what
 * ends up stored. The first two tests cover the set screen's rules: the old password comes first,
 * the new one needs four characters, and the repeat must match it. The third covers the check
 * screen, and the last follows the keyguard service binding through the activity lifecycle.
 */
package es.mivelin.voiceunlock.activity;

import static es.mivelin.voiceunlock.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.List;

import es.mivelin.voiceunlock.AppHost;
import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.model.VUSettings;

/** The fallback password: set or changed in SetPasswordActivity, checked in CheckPasswordActivity. */
@RunWith(RobolectricTestRunner.class)
public class SetPasswordActivityTest {

	/**
	 * Rebuilt for each test over the application context; the screens read what is written through
	 * it here, and reads through it check what they saved.
	 */
	VUSettings settings;

	@Before
	public void setUp() {
		// Started before any screen is built, so the services the screens bind to, such as the
		// keyguard connection checked in the last test, can be bound.
		AppHost.startServices();
		settings = new VUSettings(app());
	}

	/**
	 * setText fires the field's text watchers, so the enabled state of dependent controls can be
	 * asserted right after this call.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Opened as the settings' password entry opens it, by its action. */
	private static SetPasswordActivity openSetPassword() {
		// Resolving the action first makes the test fail if the manifest stops mapping it to
		// SetPasswordActivity; setup then runs the activity to the resumed state with that intent.
		Intent i = new Intent(app().getString(R.string.set_password_action));
		assertEquals(SetPasswordActivity.class.getName(), app().getPackageManager().resolveActivity(i, 0).activityInfo.name);
		return Robolectric.buildActivity(SetPasswordActivity.class, i).setup().get();
	}

	@Test
	public void passwordIsChangedOnlyAfterTheOldOneAndStoredEncrypted() {
		// With a password stored, the screen asks for it first: the check field is shown, and the
		// new-password field stays disabled until the typed text equals the stored one.
		settings.setFallbackPassword("abcd");
		SetPasswordActivity set = openSetPassword();
		View newPwd = set.findViewById(R.id.edit_newPwd);
		assertEquals(View.VISIBLE, set.findViewById(R.id.edit_checkPwd).getVisibility());
		assertFalse(newPwd.isEnabled());
		// One character off keeps the new field disabled, so only an exact match unlocks it.
		type(set, R.id.edit_checkPwd, "abce");
		assertFalse(newPwd.isEnabled());
		type(set, R.id.edit_checkPwd, "abcd");
		assertTrue(newPwd.isEnabled());
		type(set, R.id.edit_newPwd, "secret");
		// A repeat that differs only in case keeps OK disabled, so the match is case-sensitive.
		type(set, R.id.edit_checkNewPwd, "secreT");
		assertFalse(set.findViewById(R.id.btn_ok).isEnabled());
		type(set, R.id.edit_checkNewPwd, "secret");
		assertTrue(set.findViewById(R.id.btn_ok).isEnabled());
		set.findViewById(R.id.btn_ok).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
		assertTrue(set.isFinishing());
		assertEquals("secret", settings.getFallbackPassword());
		// Reads the raw preference under the password key to show that it is not plain text: it is
		// non-empty and does not contain "secret", while VUSettings still returns "secret".
		String stored = app().getSharedPreferences(app().getPackageName(), Context.MODE_PRIVATE)
				.getString(app().getString(R.string.KEY_LOCK_MANAGER_PASSWORD), "");
		assertFalse(stored.isEmpty());
		assertFalse(stored.contains("secret"));
	}

	@Test
	public void firstPasswordNeedsFourCharactersTypedTwice() {
		SetPasswordActivity set = openSetPassword();
		// With no stored password, the old-password field is GONE and the new-password field is
		// usable at once.
		assertEquals(View.GONE, set.findViewById(R.id.edit_checkPwd).getVisibility());
		View ok = set.findViewById(R.id.btn_ok);
		// Three characters leave the repeat field disabled; "abcd" below enables it, so four is
		// the minimum.
		type(set, R.id.edit_newPwd, "abc");
		assertFalse(set.findViewById(R.id.edit_checkNewPwd).isEnabled());
		type(set, R.id.edit_newPwd, "abcd");
		type(set, R.id.edit_checkNewPwd, "abcd");
		assertTrue(ok.isEnabled());
		// Shortening the new password clears the repeated one.
		type(set, R.id.edit_newPwd, "abc");
		assertFalse(ok.isEnabled());
		assertEquals("", ((EditText) set.findViewById(R.id.edit_checkNewPwd)).getText().toString());

		// Cancel returns RESULT_CANCELED and stores nothing, so the password stays the empty
		// default.
		set.findViewById(R.id.btn_cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(set).getResultCode());
		assertEquals("", settings.getFallbackPassword());
	}

	@Test
	public void checkPasswordClosesWithoutAStoredPasswordAndNeedsFourCharacters() {
		// With no stored password, the check screen finishes at once without RESULT_OK, so a
		// caller never sees a pass.
		CheckPasswordActivity check = Robolectric.buildActivity(CheckPasswordActivity.class).setup().get();
		assertTrue(check.isFinishing());
		assertNotEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());

		settings.setFallbackPassword("abcd");
		check = Robolectric.buildActivity(CheckPasswordActivity.class).setup().get();
		assertFalse(check.isFinishing());
		// Three characters keep OK disabled. "ABCD" enables it but differs in case from "abcd", so
		// the click keeps the screen open and shows the wrong-password text.
		type(check, R.id.edit_checkPwd, "abc");
		assertFalse(check.findViewById(R.id.btn_ok).isEnabled());
		type(check, R.id.edit_checkPwd, "ABCD");
		assertTrue(check.findViewById(R.id.btn_ok).isEnabled());
		check.findViewById(R.id.btn_ok).performClick();
		assertFalse(check.isFinishing());
		assertEquals(View.VISIBLE, check.findViewById(R.id.txt_checkPwdWrongPwd).getVisibility());
	}

	@Test
	public void keyguardBindingEndsOnStopAndComesBackOnRestart() {
		// Built with no intent; only the connection object and its entries in the application's
		// bound list are checked.
		ActivityController<SetPasswordActivity> c = Robolectric.buildActivity(SetPasswordActivity.class).setup();
		ServiceConnection keyguard = c.get().keyguardServiceConnection;
		// Stop alone drops the binding. Restart binds it exactly once, hence a frequency of 1
		// rather than a plain contains, and destroy after pause and stop leaves nothing bound.
		c.stop();
		assertFalse(bound().contains(keyguard));
		c.restart();
		assertEquals(1, Collections.frequency(bound(), keyguard));
		c.pause().stop().destroy();
		assertFalse(bound().contains(keyguard));
	}

	/**
	 * Connections the shadow application currently holds as bound; an unbind removes the
	 * connection from this list.
	 */
	private static List<ServiceConnection> bound() {
		return shadowOf(app()).getBoundServiceConnections();
	}
}
