/*
 * Dialog-themed screen that sets or replaces the fallback password. Three fields unlock in
 * sequence: the current password (only when one is stored), the new password, and its repetition.
 * Each needs at least 4 characters, and OK is enabled only when the new password and its
 * repetition match. SetPwd stores the password, while Cancel returns RESULT_CANCELED, and
 * KeyguardService stays bound between onStart and onStop.
 */
package es.mivelin.voiceunlock.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.service.KeyguardService;
import es.mivelin.voiceunlock.util.Util;

public class SetPasswordActivity extends BaseActivity {

	EditText pwdCheckEdit, newPwdEdit, newPwdCheckEdit;
	TextView pwdTxt, okBtn, cancelBtn;

	protected KeyguardService keyguardService;
	protected ServiceConnection keyguardServiceConnection;

	/**
	 * These mirror a field only while its content is valid; an empty string means the field is not
	 * yet accepted.
	 */
	String pwd = "", newPwd = "", newPwdCheck = "";

	public SetPasswordActivity() {
		keyguardServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className,
					IBinder service) {

				KeyguardService.KeyguardServiceBinder binder = (KeyguardService.KeyguardServiceBinder) service;
				keyguardService = binder.getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				keyguardService = null;
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// settings and context are inherited from BaseActivity; the theme is set before
		// setContentView so the layout inflates with it.
		setTheme(settings.currentDialogTheme());
		setContentView(R.layout.activity_set_password);

		pwdTxt = (TextView) findViewById(R.id.txt_checkPwd);

		pwdCheckEdit = (EditText) findViewById(R.id.edit_checkPwd);
		newPwdEdit = (EditText) findViewById(R.id.edit_newPwd);
		newPwdCheckEdit = (EditText) findViewById(R.id.edit_checkNewPwd);

		okBtn = (TextView) findViewById(R.id.btn_ok);
		cancelBtn = (TextView) findViewById(R.id.btn_cancel);

		// Everything after the first field starts locked, and the watchers unlock each step as the
		// previous one becomes valid.
		newPwdEdit.setEnabled(false);
		newPwdCheckEdit.setEnabled(false);
		okBtn.setEnabled(false);

		if (settings.getFallbackPassword().length() > 0) {
			pwdCheckEdit.addTextChangedListener(new TextWatcher() {

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				public void afterTextChanged(Editable s) {

					String cadena = s.toString();

					// compareTo returning 0 means an exact, case-sensitive match with the stored
					// password, which must also be at least 4 characters long.
					if ((cadena.length() >= 4)
							&& cadena.compareTo(settings.getFallbackPassword()) == 0) {
						pwdCheckEdit
								.setCompoundDrawablesWithIntrinsicBounds(0, 0,
										R.drawable.icon_text_check, 0);
						newPwdEdit.setEnabled(true);
						pwd = cadena;
					} else {
						pwdCheckEdit
								.setCompoundDrawablesWithIntrinsicBounds(0, 0,
										0, 0);
						newPwdEdit.setEnabled(false);
						// Clearing the new password also clears the repeated one and disables OK.
						newPwdEdit.setText("");
						pwd = "";
					}

				}
			});
		} else {
			// With no stored password there is nothing to verify, so the first field is hidden and
			// input starts at the new password.
			pwdCheckEdit.setEnabled(false);
			pwd = "";
			pwdTxt.setVisibility(View.GONE);
			pwdCheckEdit.setVisibility(View.GONE);
			newPwdEdit.setEnabled(true);
		}

		newPwdEdit.addTextChangedListener(new TextWatcher() {

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void afterTextChanged(Editable s) {

				boolean enableOk = true;
				// Example: typing "abc" keeps the repetition field disabled and empty, while
				// "abcd" enables it and records newPwd.
				if (s.length() >= 4) {
					newPwdEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.icon_text_check, 0);
					newPwdCheckEdit.setEnabled(true);
					newPwd = s.toString();
				} else {
					newPwdEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
							0);
					newPwdCheckEdit.setEnabled(false);
					newPwdCheckEdit.setText("");
					newPwdCheckEdit.setCompoundDrawablesWithIntrinsicBounds(0,
							0, 0, 0);
					newPwd = "";
					newPwdCheck = "";
				}

				// OK is re-evaluated here as well, so changing the new password after a matching
				// repetition turns OK off again: "abcde" against "abcd" fails compareTo.
				if ((newPwd.length() < 4)
						|| (newPwd.compareTo(newPwdCheck) != 0)) {
					enableOk = false;
				}

				okBtn.setEnabled(enableOk);
			}
		});

		newPwdCheckEdit.addTextChangedListener(new TextWatcher() {

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void afterTextChanged(Editable s) {
				boolean enableOk = false;
				String cadena = s.toString();

				// The repetition counts only if it has at least 4 characters and equals the
				// currently accepted new password.
				if ((cadena.length() >= 4)
						&& (cadena.compareTo(newPwd) == 0)) {
					newPwdCheckEdit
							.setCompoundDrawablesWithIntrinsicBounds(0, 0,
									R.drawable.icon_text_check, 0);
					newPwdCheck = s.toString();
				} else {
					newPwdCheckEdit.setCompoundDrawablesWithIntrinsicBounds(0,
							0, 0, 0);
					newPwdCheck = "";
				}

				if ((newPwd.length() >= 4)
						&& newPwd.compareTo(newPwdCheck) == 0) {
					enableOk = true;
				}

				okBtn.setEnabled(enableOk);
			}
		});

		pwdCheckEdit.requestFocus();
		// The keyboard is forced visible so the user can start typing in the focused field at
		// once.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

	}

	@Override
	public void onStart() {
		super.onStart();

		// Services binding here...
		// BindService KeyguardService
		Intent bindIntent = new Intent(context, KeyguardService.class);
		// Bound here and unbound in onStop, so the binding lasts only while the activity is
		// started.
		context.bindService(bindIntent, keyguardServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onStop() {
		super.onStop();
		context.unbindService(keyguardServiceConnection);
	}

	public void SetPwd(View v) {

		// Saving a password also stores the lock manager as user-disabled, so PrefsFragment's
		// refresh shows the switch off and it has to be enabled again.
		settings.setLockManagerIsUserEnabled(false);
		settings.setFallbackPassword(this.newPwd);
		this.setResult(RESULT_OK, null);
		Util.log("Contraseña de respaldo de VU establecida");
		finish();

	}

	public void Cancel(View v) {

		// The result carries no data; only the result code tells the caller that nothing was
		// saved.
		this.setResult(RESULT_CANCELED, null);
		Util.log("Cancelo sin establecer la contraseña");
		finish();

	}
}
