/*
 * Locks the phone until the owner is verified by voice or types the backup password. The base
 * class records the voice; recordDidStop then sends the samples to the speaker-verification engine
 * on a background task. onPostExecute either unlocks or counts a failure. Once the failure count
 * reaches the allowed number of attempts, the voice view is swapped for the password view.
 * KeyguardService is bound only after the base services connect, so password checks and unlocking
 * do nothing or skip the keyguard calls until it arrives.
 */
package es.mivelin.voiceunlock.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.model.BioVoxResult;
import es.mivelin.voiceunlock.model.Constants;
import es.mivelin.voiceunlock.service.KeyguardService;
import es.mivelin.voiceunlock.util.Util;

/**
 * Pantalla de bloqueo: se desbloquea con la voz del propietario o, tras nIntentos() fallos o a
 * petición, con la contraseña de respaldo.
 */
public class LockScreenActivity extends BioVoxActivity {

	/**
	 * Null until the binding callback arrives and again after a disconnect; every use checks for
	 * null first.
	 */
	protected KeyguardService keyguardService;

	protected ServiceConnection keyguardServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			keyguardService = ((KeyguardService.KeyguardServiceBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			keyguardService = null;
		}
	};

	protected View voiceView;
	protected View passwordView;
	protected TextView errorText;
	protected TextView pwdErrorText;
	protected EditText passwordEdit;
	protected CheckBox longUnlockCheck;
	protected final Handler errorHandler = new Handler();

	/**
	 * Binds only after super has run, so keyguardService cannot be set before the base services
	 * are connected.
	 */
	@Override
	protected void onBioVoxServicesConnected() {
		super.onBioVoxServicesConnected();
		Intent bindIntent = new Intent(getApplicationContext(), KeyguardService.class);
		bindService(bindIntent, keyguardServiceConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before setContentView and any recording, because record() reads tipo to choose the
		// verification thresholds and to end on its own after speech plus silence.
		tipo = TipoBioVox.VERIFICACION;
		setContentView(R.layout.activity_lockscreen);
		// Assigned after setContentView because the base setContentView overwrites title with the
		// layout's own text; onResume then shows this one.
		title = getString(R.string.app_name);
		action = getString(R.string.btn_speak);

		settings.setThemeBackgroundToView(findViewById(R.id.lock_screen_background));
		voiceView = findViewById(R.id.div_lock);
		passwordView = findViewById(R.id.div_pwdLock);
		errorText = (TextView) findViewById(R.id.txt_mensaje_error);
		pwdErrorText = (TextView) findViewById(R.id.txt_pwd_error);
		passwordEdit = (EditText) findViewById(R.id.edit_unlockPwd);
		longUnlockCheck = (CheckBox) findViewById(R.id.chk_long_time_unlock);

		findViewById(R.id.txt_to_password).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPasswordView();
			}
		});
		findViewById(R.id.txt_to_voice).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showVoiceView();
			}
		});
		findViewById(R.id.btn_unlockPwd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkPassword();
			}
		});

		// Reads the stored failure count, so reopening the screen after using up the attempts
		// still starts on the password view.
		if (settings.nFallos() >= settings.nIntentos()) {
			showPasswordView();
		} else {
			showVoiceView();
		}
	}

	@Override
	protected void onResume() {
		// Every return to the screen hides the spinner and shows a new message chosen by the
		// current failure count.
		super.onResume();
		spinner.setVisibility(View.GONE);
		spinnerText.setText(getString(R.string.txt_unlocking));
		showNewText();
		// onPause cancels any recording, so with one-step unlock each resume starts a fresh
		// recording at once, but only while the voice view is showing.
		if (settings.oneStepUnlock() && voiceView.getVisibility() == View.VISIBLE) {
			startRecording();
		}
	}

	@Override
	protected void onDestroy() {
		// Drops a pending hide-error runnable so it cannot run against a destroyed view.
		errorHandler.removeCallbacksAndMessages(null);
		if (keyguardService != null) {
			unbindService(keyguardServiceConnection);
			keyguardService = null;
		}
		super.onDestroy();
	}

	/** El bloqueo no se descarta con el botón atrás. */
	@Override
	public void onBackPressed() {
	}

	protected void showNewText() {
		messageText.setText(Util.getRandomText(context, settings.nFallos()));
		messageText.setVisibility(View.VISIBLE);
	}

	protected void showVoiceView() {
		passwordView.setVisibility(View.GONE);
		voiceView.setVisibility(View.VISIBLE);
	}

	protected void showPasswordView() {
		// Stops the microphone first; cancelRecording ends in recordDidStop(false, false), which
		// returns early here, so no verification result can arrive behind the password view.
		cancelRecording();
		voiceView.setVisibility(View.GONE);
		pwdErrorText.setVisibility(View.GONE);
		passwordView.setVisibility(View.VISIBLE);
	}

	protected void showError(int textId) {
		errorText.setText(textId);
		errorText.setVisibility(View.VISIBLE);
		// Clears the earlier timer so a new error stays for the full duration instead of being
		// hidden by an older post.
		errorHandler.removeCallbacksAndMessages(null);
		errorHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				errorText.setVisibility(View.GONE);
			}
		}, Constants.LOCK_SCREEN_ERROR_MESSAGE_DURATION);
	}

	protected void checkPassword() {
		// A tap made before the service connects is ignored without a message.
		if (keyguardService == null) {
			return;
		}
		if (keyguardService.checkPassword(passwordEdit.getText().toString())) {
			unlock();
		} else {
			passwordEdit.setText("");
			pwdErrorText.setText(R.string.txt_toast_wrong_password);
			pwdErrorText.setVisibility(View.VISIBLE);
		}
	}

	protected void unlock() {
		settings.reiniciaFallos();
		settings.updateUnlockDate();
		settings.addNUnlocks();
		if (keyguardService != null) {
			keyguardService.deactivateKeyguard();
			// The long-unlock choice only takes effect when the service is bound; finish() is
			// called either way.
			if (longUnlockCheck.isChecked()) {
				keyguardService.temporarilyDisableVU();
			}
		}
		finish();
	}

	protected void failed(int textId) {
		// Increments before comparing: with three attempts allowed, the third failure makes the
		// count 3, which is at least 3, so the password view opens.
		settings.incrementarFallos();
		showError(textId);
		showNewText();
		if (settings.nFallos() >= settings.nIntentos()) {
			showPasswordView();
		}
	}

	@Override
	protected void recordDidStop(boolean userAsked, boolean recorderIsLocked) {
		super.recordDidStop(userAsked, recorderIsLocked);
		// No samples to process (cancelled, or the microphone could not be used): the base class
		// has already reset the state.
		if (!userAsked) {
			return;
		}
		spinner.setVisibility(View.VISIBLE);
		// Samples are copied on the UI thread before the task starts; the buffer is only emptied
		// in onPostExecute.
		final short[] samples = getAudioSamples(preprocessByteArrayOutputStream);
		new AsyncTask<Void, Void, BioVoxResult>() {
			@Override
			protected BioVoxResult doInBackground(Void... params) {
				// Without enough voice, or with voice too quiet, the engine is never called and -1
				// stands for that case; -2 marks a missing service and falls through to the
				// generic failure message.
				if (EG == EstadosGrabacion.FIN_SIN_VOZ || lowVoice) {
					return new BioVoxResult(-1.0F, 0.0F);
				}
				if (bioVoxService == null) {
					return new BioVoxResult(-2.0F, 0.0F);
				}
				return new BioVoxResult(bioVoxService.verifySpeaker(samples, Constants.RECORDER_SAMPLERATE));
			}

			@Override
			protected void onPostExecute(BioVoxResult result) {
				liberarBuffers();
				spinner.setVisibility(View.GONE);
				controlButton.setEnabled(true);
				// Result 1 is accepted; result 3 is accepted only when the ultra-short setting is
				// on. Any other value is a failure.
				boolean accepted = result.result0 == 1.0F || (settings.ultraShortEnabled() && result.result0 == 3.0F);
				if (accepted) {
					bioVoxService.updateFeatsOnNewThread(true, false);
					unlock();
				} else if (result.result0 == -1.0F) {
					// Same -1 code for both cases; lowVoice picks which message the user sees.
					failed(lowVoice ? R.string.txt_low_level_to_verify : R.string.txt_not_enought_audio_to_verify_vu);
				} else if (result.result0 == -210.0F || result.result0 == -211.0F) {
					failed(R.string.txt_not_enought_audio_to_verify_bv);
				} else {
					failed(R.string.txt_problems_during_sign_verification);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
