/*
 * A long-running service that decides when to show the voice lock screen and keeps its state in
 * VUSettings flags. Screen on/off broadcasts and start commands carrying the lock-now extra call
 * activateKeyguard, which arms the keyguard by setting the must-lock flag. They then call lock,
 * which starts LockScreenActivity once no call is active and marks the device locked. A call-state
 * listener holds the lock back during calls and retries it when the line goes idle. Callers reach
 * the service through its binder to enable, disable or suspend the lock manager, and the same
 * receiver answers the free edition's settings-export request.
 */
package es.mivelin.voiceunlock.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.activity.LockScreenActivity;
import es.mivelin.voiceunlock.model.VUSettings;
import es.mivelin.voiceunlock.receiver.AlarmReceiver;
import es.mivelin.voiceunlock.util.Util;

import java.io.File;

public class KeyguardService extends Service {

	/**
	 * On receiving this action, the service switches itself off if the user had enabled it;
	 * enableLockManager sends the other action, ACTION_DISABLE_VU_PREMIUM_DEFAULT.
	 */
	public static final String ACTION_DISABLE_VU_FREE_DEFAULT = "es.drarerel.dtec.voiceunlock.free.DISABLE_DEFAULT";
	public static final String ACTION_DISABLE_VU_PREMIUM_DEFAULT = "es.mivelin.voiceunlock.premium.DISABLE_DEFAULT";
	public static final String EXTRA_ADMIN_ENABLED = "ADMIN_ENABLED";
	public static final String EXTRA_ADMIN_DISABLED = "ADMIN_DISABLED";
	public static final String EXTRA_PASSWORD_CHANGED = "PASSWORD_CHANGED";
	/**
	 * Asks onStartCommand to arm the keyguard and lock at once; BootReceiver and AlarmReceiver set
	 * it.
	 */
	public static final String EXTRA_LOCK_NOW = "LOCK_NOW";
	protected DevicePolicyManager DPM;
	protected VUSettings settings;
	protected AlarmReceiver alarmReceiver;
	private final IBinder binder = new KeyguardServiceBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public class KeyguardServiceBinder extends Binder {
		public KeyguardService getService() {
			return KeyguardService.this;
		}
	}
	
	PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Acts only on a change from the last stored state. Going back to idle retries lock. A
			// call starting while locked drops the locked flag and sets must-lock, so the lock
			// screen is relaunched after the call. Example: RINGING while locked gives
			// locked=false and must=true, and the later IDLE calls lock, which shows
			// LockScreenActivity again.
			if(state != settings.lastCallState()) {
				if(state == TelephonyManager.CALL_STATE_IDLE) {
					lock();
				}
				else if(settings.deviceIsVULocked() && state != TelephonyManager.CALL_STATE_IDLE) {
					settings.setDeviceIsVULocked(false);
					settings.setDeviceMustVULock(true);
				}
				settings.setLastCallState(state);
			}
		}
	};

	/**
	 * Screen on and screen off are handled the same way: when the lock manager is enabled and not
	 * suspended, the keyguard is armed and a lock is attempted.
	 */
	protected BroadcastReceiver keyguardReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context aContext, Intent aIntent) {
			String lAction = aIntent.getAction();
			if (lAction.equals(Intent.ACTION_SCREEN_OFF)) {
				Util.log("Se apaga la pantalla");
				if (lockManagerIsEnabled()) {
					if(!settings.lockManagerIsTemporaryDisabled()) {
						// Habilito el Keyguard de VU
						activateKeyguard();
						// Y también intento el bloqueo normal por si ya se puede bloquear
						lock();
					}
				}
			} else if (lAction.equals(Intent.ACTION_SCREEN_ON)) {
				Util.log("Se enciende la pantalla");
				if (lockManagerIsEnabled()) {
					if(!settings.lockManagerIsTemporaryDisabled()) {
						// Habilito el Keyguard de VU
						activateKeyguard();
						// Y también intento el bloqueo normal por si ya se puede bloquear
						lock();
					}
				}
			} else if (lAction.equals(KeyguardService.ACTION_DISABLE_VU_FREE_DEFAULT)) {
				// Acts only while enabled, so a repeated broadcast shows the toast only once.
				if (settings.lockManagerIsUserEnabled()) {
					// La librería Free desactiva su keyguard
					settings.setLockManagerIsUserEnabled(false);
					stopLockService();
					Util.log("Soy la trial, me desactivo porque se ha activado la premium.");
					Toast.makeText(aContext, R.string.txt_toast_voiceunlock_disabled, Toast.LENGTH_LONG).show();
				}
			} else if (lAction.equals(KeyguardService.ACTION_DISABLE_VU_PREMIUM_DEFAULT)) {
			} else if (lAction.equals("es.drarerel.dtec.voiceunlock.free.REQUEST_VU_PARAMS")) {
				// Builds the reply to a settings-export request with the security level, the
				// recording mode and, when present, the voiceprint files and fallback password. It
				// then sends the reply only to installed packages signed with the same
				// certificate.
				Util.log("FREE: Enviando la configuración desde la versión Free");
				Intent resultIntent = new Intent("es.drarerel.dtec.voiceunlock.premium.RESULT_VU_PARAMS");

				// Copio las características y el sig a un directorio externo
				resultIntent.putExtra("SECURITY_LEVEL", settings.securityLevel());
				// A positive creation date is taken to mean a voiceprint exists. Both files are
				// copied with Util.CopyToTemp, and an empty returned path counts as a failed copy.
				if (settings.signCreationDate() > 0) {
					Util.log("FREE: Hay firma (porque la fecha de creación es: " + settings.signCreationDate());
					String dir = getFilesDir() + File.separator + "VoiceUnlock" + File.separator;
					String sigFile = Util.CopyToTemp(dir + "demosig.mp3","FREE");
					String signFeatsFile = Util.CopyToTemp(dir + "VU.sign.feat","FREE");
					Util.log("FREE: Archivos temporales creados: " + sigFile + ", " + signFeatsFile + ".");
					if (sigFile.length() > 0 && signFeatsFile.length() > 0) {
						Util.log("FREE: Añado la firma y las características.");
						Toast.makeText(aContext, getResources().getString(R.string.txt_toast_exporting_voiceprint_from_free), Toast.LENGTH_LONG).show();
						resultIntent.putExtra("SIG_FILE", sigFile);
						resultIntent.putExtra("SIGN_FEATS_FILE", signFeatsFile);
						resultIntent.putExtra("SIGN_CREATION_DATE", settings.signCreationDate());
						resultIntent.putExtra("BASE_SECURITY_LEVEL", settings.baseSecurityLevel());
						Util.log("FREE: Añado el volumen máximo del silencio.");
						resultIntent.putExtra("MAX_SIL_VOLUME", settings.maxSilenceVolume());
					} else {
						Util.log("FREE: No se han copiado correctamente los archivos al directorio externo.");
						// If only one copy succeeded, that copy is deleted so no half-finished
						// export is left behind.
						if (sigFile.length() > 0) {
							Util.DeleteFile(sigFile);
						}
						if (signFeatsFile.length() > 0) {
							Util.DeleteFile(signFeatsFile);
						}
					}
				} else {
					Util.log("FREE: No se ha encontrado ninguna firma.");
					Toast.makeText(aContext, getResources().getString(R.string.txt_toast_no_signature_detected_in_free_version), Toast.LENGTH_LONG).show();
				}
				Util.log("FREE: Añado la calibración del micrófono.");
				resultIntent.putExtra("REC_MODE", settings.modoGrabacion());
				if(settings.getFallbackPassword().length() > 0) {
					Util.log("FREE: Añado la contraseña de respaldo.");
					resultIntent.putExtra("FALLBACK_PASSWORD", settings.getFallbackPassword());
				}
				Util.log("FREE: Envío el mensaje.");
				sendToSameSignaturePackages(resultIntent);
				Util.log("FREE: Configuración enviada desde la versión Free");
			}
		}
	};

	/**
	 * Sends a separate copy of the broadcast to each installed package whose signature matches
	 * this app's, this app included.
	 */
	private void sendToSameSignaturePackages(Intent aIntent) {
		PackageManager pm = getPackageManager();
		for (PackageInfo info : pm.getInstalledPackages(0)) {
			if (pm.checkSignatures(getPackageName(), info.packageName) == PackageManager.SIGNATURE_MATCH) {
				Intent lIntent = new Intent(aIntent);
				lIntent.setPackage(info.packageName);
				sendBroadcast(lIntent);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		DPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		settings = new VUSettings(this);
		alarmReceiver = new AlarmReceiver();

		// Screen on/off broadcasts reach only receivers registered at run time, never ones
		// declared in the manifest, so they are registered here.
		IntentFilter filtro = new IntentFilter();
		filtro.addAction(Intent.ACTION_SCREEN_ON);
		filtro.addAction(Intent.ACTION_SCREEN_OFF);
		filtro.addAction(Intent.ACTION_USER_PRESENT);
		filtro.addAction(Intent.ACTION_SHUTDOWN);
		filtro.addAction(KeyguardService.ACTION_DISABLE_VU_FREE_DEFAULT);
		filtro.addAction(KeyguardService.ACTION_DISABLE_VU_PREMIUM_DEFAULT);
		filtro.addAction("es.drarerel.dtec.voiceunlock.free.REQUEST_VU_PARAMS");
		// Only senders holding the signature permission (the system, this app and the Premium
		// version, signed alike) reach the receiver.
		registerReceiver(keyguardReceiver, filtro, "es.mivelin.voiceunlock.permission.VU_PARAMS", null);

		TelephonyManager telMan = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		telMan.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		// Starts the stored call state at idle, so the listener reacts only once the state differs
		// from idle.
		settings.setLastCallState(TelephonyManager.CALL_STATE_IDLE);

		// Starts the service on itself, so it stays in the started state and keeps running even
		// when it was created only by a bind.
		startLockService();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(keyguardReceiver);
		TelephonyManager telMan = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		telMan.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		stopForeground(true);
	}

	public void startLockService() {
		startService(new Intent(this, KeyguardService.class));
	}

	public void stopLockService() {
		stopService(new Intent(this, KeyguardService.class));
	}

	/**
	 * Turns the lock manager on and clears any suspension, then broadcasts
	 * ACTION_DISABLE_VU_PREMIUM_DEFAULT so another installed edition can turn its own keyguard
	 * off. It does not arm the keyguard, which waits for the next screen event.
	 */
	public void enableLockManager() {

		settings.setLockManagerIsUserEnabled(true);
		settings.setLockManagerTemporarilyDisabled(false);

		Util.log("Mando un mensaje para deshabilitar la otra versión si está instalada.");

		Intent mensaje = new Intent();
		mensaje.setAction(KeyguardService.ACTION_DISABLE_VU_PREMIUM_DEFAULT);
		sendBroadcast(mensaje);
	}

	public void disableLockManager() {
		settings.setLockManagerIsUserEnabled(false);
		settings.setLockManagerTemporarilyDisabled(false);
		stopLockService();
	}

	/**
	 * Enables the lock manager only if it was off and marks the enabling as temporary. That way
	 * disableDefaultIfTemporary undoes only this enabling and leaves a setting the user made
	 * alone.
	 */
	public void temporaryEnableLockManager() {
		if (!settings.lockManagerIsUserEnabled()) {
			enableLockManager();
			settings.setLockManagerIsTemporaryEnabled(true);
			settings.setLockManagerTemporarilyDisabled(false);
		}
	}

	public void disableDefaultIfTemporary() {
		if (settings.lockManagerIsTemporaryEnabled()) {
			settings.setLockManagerIsUserEnabled(false);
			settings.setLockManagerIsTemporaryEnabled(false);
			settings.setLockManagerTemporarilyDisabled(false);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY below lets the system restart the service after it is killed, and such a
		// restart delivers a null intent.
		if(intent != null) {
			if (intent.getBooleanExtra(KeyguardService.EXTRA_LOCK_NOW, false) && lockManagerIsEnabled()) {
				if(!settings.lockManagerIsTemporaryDisabled()) {
					Util.log("Boot complete -> Do nothing.");
					activateKeyguard();
					lock();
				}
			}
		}
		return Service.START_STICKY;
	}

	public void activateKeyguard() {
		// If already armed, nothing changes. Otherwise an empty fallback password switches the
		// lock manager off instead of arming it, so this call does not set must-lock.
		if (settings.deviceIsVUKeyguardLocked()) {
			Util.log("VU Keyguard ya está habilitado, no lo vuelvo a ejecutar.");
		}
		else {
			if (settings.getFallbackPassword().length() == 0) {
				Util.log("Contraseña de respaldo vacía -> Deshabilito VU.");
				settings.setLockManagerIsUserEnabled(false);
			} else {
				Util.log("Habilito el Keyguarde VoiceUnlock.");
				settings.setDeviceIsVUKeyguardLocked(true);
				settings.setDeviceMustVULock(true);
			}
		}
	}

	public void deactivateKeyguard() {
		if(settings.deviceIsVUKeyguardLocked()) {
			Util.log("Deshabilito el Keyguarde VoiceUnlock.");
			settings.setDeviceIsVUKeyguardLocked(false);
			settings.setDeviceMustVULock(false);
			settings.setDeviceIsVULocked(false);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void lock() {
		// Shows the lock screen only when the keyguard is armed, not already locked, and no call
		// is in progress; otherwise must-lock stays set and the call listener retries on idle. The
		// flags flip before startActivity, so a second screen event does not launch a second lock
		// screen.
		if(!settings.deviceIsVULocked() && settings.deviceMustVULock()) {
			TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			if(telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
				settings.setDeviceIsVULocked(true);
				settings.setDeviceMustVULock(false);
				Util.log("Lanzo VoiceUnlock");
				Intent intent = new Intent(this, LockScreenActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}
	}

	public boolean lockManagerIsEnabled() {
		return settings.lockManagerIsUserEnabled();
	}

	/**
	 * Requires an exact, case-sensitive match with the stored fallback password, and a null
	 * argument throws.
	 */
	public boolean checkPassword(String aPassword) {
		return aPassword.compareTo(settings.getFallbackPassword()) == 0;
	}

	/**
	 * Suspends only when the lock manager is enabled and the configured time is positive. The
	 * alarm fires after that many minutes of elapsed time, counting deep sleep, and wakes the
	 * device; for example, 15 minutes gives 15 * 60 * 1000 = 900000 ms. AlarmReceiver then clears
	 * the flag.
	 */
	public void temporarilyDisableVU() {
		Util.log("KeyguardService::temporarilyDisableVU");
		if(settings.lockManagerIsUserEnabled()) {
			if(settings.temporarilyDisableTime() > 0) {
				settings.setLockManagerTemporarilyDisabled(true);
				AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
				Intent alarmIntent = new Intent(this, AlarmReceiver.class);
				PendingIntent pintent = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
				alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
						SystemClock.elapsedRealtime() +
						settings.temporarilyDisableTime() * 60 * 1000,
						pintent);
			}
		}
	}
}
