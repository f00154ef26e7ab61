/*
 * Runs after this app's own package is replaced by an update and migrates its stored preferences
 * to the current format. It logs every stored entry, deletes keys no longer read, converts two
 * time settings from int to String, and folds old microphone flags into the recording-mode keys.
 * It then deletes an old log file and clears the suspension flag before restarting
 * KeyguardService. If the stored version number is below a threshold on Android 6 or later, it
 * also turns the lock manager off and sends the user back through the setup tutorial via
 * LoadingActivity.
 */
package es.mivelin.voiceunlock.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.activity.LoadingActivity;
import es.mivelin.voiceunlock.model.VUSettings;
import es.mivelin.voiceunlock.service.KeyguardService;
import es.mivelin.voiceunlock.util.Util;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

public class UpgradeReceiver extends BroadcastReceiver {
	private SharedPreferences	preferences;

	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context aContext, Intent aIntent) {
		// MY_PACKAGE_REPLACED no trae datos
		Uri lData = aIntent.getData();
		// For PACKAGE_REPLACED the data URI has the form package:<name>, so the scheme-specific
		// part is the package name, and a null URI leaves lPackage null.
		String lPackage = lData != null ? lData.getSchemeSpecificPart() : null;
		Util.log("Recibido: " + aIntent.getAction() + " sobre el paquete: " + lPackage);

		// PACKAGE_REPLACED fires for any updated package, so it counts only when it names this
		// app, while MY_PACKAGE_REPLACED is sent only to the updated app itself.
		if ((Intent.ACTION_PACKAGE_REPLACED.equals(aIntent.getAction()) && aContext.getPackageName().equals(
				lPackage)) || (Intent.ACTION_MY_PACKAGE_REPLACED.equals(aIntent.getAction()))) {
			Util.log("Packete actualizado");

			preferences = aContext.getSharedPreferences(aContext.getPackageName(), Context.MODE_PRIVATE);

			Map<String, ?> preferencias = preferences.getAll();
			if(preferencias != null) {
				// Each entry is logged with its key, value and value class, so the log shows which
				// stored types the migration found.
				Iterator<?> preferenceIterator = preferencias.entrySet().iterator();
				while(preferenceIterator.hasNext()) {
					@SuppressWarnings("unchecked")
					Map.Entry<String, ?> element = (Map.Entry<String, ?>)preferenceIterator.next();
					String entrada = "Pref: ";
					if(element != null) {
						entrada += element.getKey();
					}
					if(element.getValue() != null) {
						entrada += ": " + element.getValue().toString();
						entrada += ": " + element.getValue().getClass().toString();
					}
					Util.log(entrada);
				}
			}

			if (preferences.contains("N_INTENTOS_POS")) {
				Util.log("Detectado N_INTENTOS_POS: Lo borro");
				preferences.edit().remove("N_INTENTOS_POS").commit();
			}

			// The lock time used to be stored as an int, and reading an int with getString throws
			// ClassCastException. So the int is read, removed and written back as its decimal
			// String, for example 5 becomes "5". A value of 0 or less is removed and not
			// rewritten, which leaves the key unset.
			if(preferencias.get(aContext.getString(R.string.KEY_CURRENT_LOCK_TIME)) instanceof Integer) {
				int val = preferences.getInt(aContext.getString(R.string.KEY_CURRENT_LOCK_TIME), 0);
				Util.log("Detectado KEY_CURRENT_LOCK_TIME (int): " + val + " -> Lo paso a String.");
				preferences.edit().remove(aContext.getString(R.string.KEY_CURRENT_LOCK_TIME)).commit();
				if(val > 0) {
					preferences.edit().putString(aContext.getString(R.string.KEY_CURRENT_LOCK_TIME), Integer.toString(val)).commit();
				}
			}

			// Same int-to-String conversion as above, applied to the auto-lock disable time.
			if(preferencias.get(aContext.getString(R.string.KEY_DISABLE_AUTOLOCK_TIME)) instanceof Integer) {
				int val = preferences.getInt(aContext.getString(R.string.KEY_DISABLE_AUTOLOCK_TIME), 0);
				Util.log("Detectado KEY_LONG_LOCK_TIME (int): " + val + " -> Lo paso a String.");
				preferences.edit().remove(aContext.getString(R.string.KEY_DISABLE_AUTOLOCK_TIME)).commit();
				if(val > 0) {
					preferences.edit().putString(aContext.getString(R.string.KEY_DISABLE_AUTOLOCK_TIME), Integer.toString(val)).commit();
				}
			}

			if (preferences.contains("OPAQUE_THEME_SELECTION_VALUE")) {
				Util.log("Detectado OPAQUE_THEME_SELECTION_VALUE: Lo borro");
				preferences.edit().remove("OPAQUE_THEME_SELECTION_VALUE").commit();
			}

			if (preferences.contains("MIC_CALIBRATED")) {
				Util.log("Detectado MIC_CALIBRATED: Lo borro");
				preferences.edit().remove("MIC_CALIBRATED").commit();
			}

			// A true ATENUAR_MIC becomes recording mode 6 under KEY_REC_MODE. A false one is just
			// removed and leaves the mode untouched.
			if (preferences.contains("ATENUAR_MIC")) {
				if(preferences.getBoolean("ATENUAR_MIC", false)) {
					preferences.edit().putInt(aContext.getString(R.string.KEY_REC_MODE), 6).commit();
				}
				Util.log("Detectado ATENUAR_MIC: Lo borro");
				preferences.edit().remove("ATENUAR_MIC").commit();
			}

			// Same migration as above, but into the auxiliary recording-mode key.
			if (preferences.contains("ATENUAR_MIC_TEMP")) {
				if(preferences.getBoolean("ATENUAR_MIC_TEMP", false)) {
					preferences.edit().putInt(aContext.getString(R.string.KEY_REC_MODE_AUX), 6).commit();
				}
				Util.log("Detectado ATENUAR_MIC_TEMP: Lo borro");
				preferences.edit().remove("ATENUAR_MIC_TEMP").commit();
			}

			// Only the value 6 carries over: a literal REC_MODE of 6 goes to the auxiliary key,
			// and a TEMP_REC_MODE of 6 goes to the main key.
			if (preferences.contains("TEMP_REC_MODE")) {
				if(preferences.getInt("REC_MODE", 0) == 6) {
					preferences.edit().putInt(aContext.getString(R.string.KEY_REC_MODE_AUX), 6).commit();
				}
				if(preferences.getInt("TEMP_REC_MODE", 0) == 6) {
					preferences.edit().putInt(aContext.getString(R.string.KEY_REC_MODE), 6).commit();
				}
				Util.log("Detectado TEMP_REC_MODE: Lo borro");
				preferences.edit().remove("TEMP_REC_MODE").commit();
			}

			if (preferences.contains("THEME_SELECTION_VALUE")) {
				Util.log("Detectado THEME_SELECTION_VALUE: Lo borro");
				preferences.edit().remove("THEME_SELECTION_VALUE").commit();
			}

			if (preferences.contains("DIALOG_THEME_SELECTION_VALUE")) {
				Util.log("Detectado DIALOG_THEME_SELECTION_VALUE: Lo borro");
				preferences.edit().remove("DIALOG_THEME_SELECTION_VALUE").commit();
			}

			if (preferences.contains("SETTINGS_THEME_SELECTION_VALUE")) {
				Util.log("Detectado SETTINGS_THEME_SELECTION_VALUE: Lo borro");
				preferences.edit().remove("SETTINGS_THEME_SELECTION_VALUE").commit();
			}

			// Deletes the old log file under files/VoiceUnlock; if the file is missing, delete
			// returns false and nothing is logged.
			String lFicLogExt = aContext.getFilesDir() + File.separator + "VoiceUnlock" + File.separator + "VU_Log.txt";
			File lFicLogExtF = new File(lFicLogExt);
			if(lFicLogExtF != null) {
				if(lFicLogExtF.delete()) {
					Util.log("Archivo de Log: " + lFicLogExt + " eliminado.");
				}
			}
			
			// Clears any pending suspension so the restarted service is not left suspended, since
			// otherwise only AlarmReceiver clears this flag.
			if(preferences.getBoolean(aContext.getString(R.string.KEY_LOCK_MANAGER_TEMPORARILY_DISABLED), false)) {
				preferences.edit().putBoolean(aContext.getString(R.string.KEY_LOCK_MANAGER_TEMPORARILY_DISABLED), false).commit();
			}

			// Arranco el servicio con la nueva aplicación
			aContext.startService(new Intent(aContext, KeyguardService.class));

			// With no stored version number, oldvnum stays 0, which is below the threshold, so on
			// Android 6 or later that install is also reset to the tutorial.
			int oldvnum = 0;
			if (preferences.contains(aContext.getString(R.string.KEY_VERSION_NUMBER))) {
				oldvnum = preferences.getInt(aContext.getString(R.string.KEY_VERSION_NUMBER), 0);
			}
			
			Util.log("Número de versión guardado: " + oldvnum);
			
			// Si la versión guardada es anterior y se ha instalado en
			// Android 6 o superior
			if (oldvnum < 556470680 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Desactivo VU
				preferences.edit().putBoolean(aContext.getString(R.string.KEY_LOCK_MANAGER_USER_ENABLED), false).commit();
				// Both enabled keys are cleared so that neither one still reports the lock manager
				// as on.
				preferences.edit().putBoolean(aContext.getString(R.string.KEY_LOCK_MANAGER_USER_ENABLED_PREFERENCE), false).commit();

				// En Android 6 hay que volver a hacer el tutorial
				preferences.edit().putInt(aContext.getString(R.string.KEY_VU_INITIALIZATION_STEP), VUSettings.TutorialStates.ANDROID6.getValue()).commit();
				// FLAG_ACTIVITY_NEW_TASK is required because a receiver's Context is not an
				// Activity.
				Intent i = new Intent(aContext, LoadingActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				aContext.startActivity(i);
			}
		}
	}

}
