/*
 * Starts KeyguardService once the device has booted, passing the lock-now extra so the service
 * arms the keyguard and shows the voice lock screen if the lock manager is enabled.
 */
package es.mivelin.voiceunlock.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import es.mivelin.voiceunlock.service.KeyguardService;
import es.mivelin.voiceunlock.util.Util;

public class BootReceiver extends BroadcastReceiver{
	@Override
	public final void onReceive(Context context, Intent intent){
		String action = intent.getAction();
		Util.log("BootReceiver: "+action);
		
		// Any other action that reaches this receiver is only logged.
		if(action.equals(Intent.ACTION_BOOT_COMPLETED)){
			Util.log("Inicio del sistema concluído -> Inicio el servicio.");
			Intent lanzar = new Intent(context, KeyguardService.class);
            lanzar.putExtra(KeyguardService.EXTRA_LOCK_NOW, true);
            context.startService(lanzar);
		}
	}
}
