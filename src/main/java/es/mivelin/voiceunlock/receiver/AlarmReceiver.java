/*
 * Lifts a timed suspension of the lock manager when its alarm fires. If the suspension flag is
 * still set, it clears it, and if the screen is off at that moment it asks KeyguardService to lock
 * at once.
 */
package es.mivelin.voiceunlock.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import es.mivelin.voiceunlock.model.VUSettings;
import es.mivelin.voiceunlock.service.KeyguardService;
import es.mivelin.voiceunlock.util.Util;

public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		VUSettings settings = new VUSettings(context);
		
		Util.log("Fin del temporizador de VU desactivado.");
		// The flag may already be false, for example after disableLockManager or an app upgrade
		// cleared it, and then nothing is done.
		if(settings.lockManagerIsTemporaryDisabled()) {
			Util.log("Vuelvo a habilitar VU automáticamente");
			settings.setLockManagerTemporarilyDisabled(false);
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // isInteractive exists only from API 20 (KITKAT_WATCH), and older releases offer only
            // isScreenOn, so the check picks one by SDK level.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH && !pm.isInteractive()) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH && !pm.isScreenOn())) {
            	Util.log("La pantalla está apagada -> Bloqueo.");
            	Intent lanzar = new Intent(context, KeyguardService.class);
                lanzar.putExtra(KeyguardService.EXTRA_LOCK_NOW, true);
                context.startService(lanzar);
			}
		}
	}
}
