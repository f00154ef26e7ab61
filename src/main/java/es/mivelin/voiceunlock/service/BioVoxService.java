package es.mivelin.voiceunlock.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.activity.MicCalibrationActivity;
import es.mivelin.voiceunlock.activity.NewSignActivity;
import es.mivelin.voiceunlock.jni.BioVoxWrapper;
import es.mivelin.voiceunlock.model.Constants;
import es.mivelin.voiceunlock.model.VUSettings;
import es.mivelin.voiceunlock.util.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.util.Date;

public class BioVoxService extends Service 
{
	VUSettings settings;
	
	public class BioVoxServiceBinder extends Binder
	{
		public BioVoxService getService()
		{			
			// Devolvemos la clase BioVoxService de tipo Service para que se pueda acceder a todos
			// los métodos que provee BioVox.
			return BioVoxService.this;
		}
	}

	private final IBinder binder = new BioVoxServiceBinder();
	protected Context context = this;
	protected int contadorFaltaArchivoCalibracion = 0; 
	
	public static final String MSG_VOICEPRINT_PROGRESS = "VOICEPRINT_PROGRESS";
	public static final String MSG_VOICEPRINT_PROGRESS_END = "VOICEPRINT_PROGRESS_END";
	public static final String MSG_TO_UPDATE_SIGN = "TO_UPDATE_SIGN";
	public static final String MSG_DISCARD_SIGNATURE = "DISCARD_SIGNATURE";
	public static final String MSG_CONFIRM_SIGNATURE = "CONFIRM_SIGNATURE";
	public static final String MSG_CONFIRM_SIGNATURE_AND_CALIBRATE = "CONFIRM_SIGNATURE_AND_CALIBRATE";
	
	protected boolean inicializado = false;
	protected int contadorEsperaArchivoTemporal = 0;
	PowerManager.WakeLock wakeLock;

	@Override
	public IBinder onBind(Intent intent) 
	{
		Util.log("BioVoxService::onBind");
		return binder;
	}
	
	/**
	 * Both actions come from the buttons of the results notification, which is cancelled
	 * first.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Un servicio sticky puede reiniciarse con un intent nulo
		String action = intent != null ? intent.getAction() : null;
		
		if(MSG_CONFIRM_SIGNATURE.equals(action))
		{			
			// Remove results notification
			NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			mNotifyMgr.cancel(Constants.VU_RESULT_NOTIFICATION_ID);
			
			saveSignatures(true, 0);
			sendBroadcast(new Intent(BioVoxService.MSG_VOICEPRINT_PROGRESS_END));
			// The engine is recreated only if the config rewrite did not fail.
			int resBSL = cambiarBaseSecurityLevel(settings.baseSecurityLevel(), true);
			if(resBSL>=0)
				recreateBioVox();
		}
		else if(MSG_DISCARD_SIGNATURE.equals(action))
		{
			// Remove results notification
			NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			mNotifyMgr.cancel(Constants.VU_RESULT_NOTIFICATION_ID);
			
			restoreSignature();
			sendBroadcast(new Intent(BioVoxService.MSG_VOICEPRINT_PROGRESS_END));
			cambiarBaseSecurityLevel(settings.baseSecurityLevel(), true);
		}
		
		return START_STICKY;
	}
	
	/**
	 * The progress notification is redrawn every 100 ms on its own thread until both the creating
	 * and updating flags are cleared. It is then cancelled.
	 */
	protected void showProgressNotification()
	{
		final Thread progressThread = new Thread(new Runnable()
		{
			public void run()
			{
				NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

				// Find component to trigger when press on the notification
				PendingIntent contentIntent;
				contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, NewSignActivity.class), 0);
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
				.setTicker(getResources().getString(R.string.app_name))
				.setContentTitle(getResources().getString(R.string.app_name))
				.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_progress))
				.setAutoCancel(false)
				.setOngoing(true)
				.setContentIntent(contentIntent);
				if(settings.isCreating())
					mBuilder.setContentText(getResources().getString(R.string.txt_creating_voiceprint));
				else
					mBuilder.setContentText(getResources().getString(R.string.txt_updating_voiceprint));
				
				int progress=0;
				int iconLevel=1;
				while(settings.isCreating() || settings.isUpdating())
				{
					// The bar wraps from 100 back to 0, and the icon level cycles through 1 to 26.
					if(progress>Constants.MaxNotificationProgress) progress=0;
					if(iconLevel>Constants.MaxNotificationIconStates) iconLevel=1;
					mBuilder.setSmallIcon(R.drawable.notification_icon_states,iconLevel).setProgress(Constants.MaxNotificationProgress, progress, false);
					
					mNotifyMgr.notify(Constants.VU_PROGRESS_NOTIFICATION_ID, mBuilder.build());

					try
					{
					    Thread.sleep(100);
					}
					catch(InterruptedException ex)
					{
					}
					
					progress++;
					iconLevel++;
				}
				
				// Remove progress notification
				mNotifyMgr.cancel(Constants.VU_PROGRESS_NOTIFICATION_ID);
			}
		});
		
		progressThread.start();
	}
	
	/**
	 * When calibrated, Save sends the confirm action back to this service. Otherwise it opens
	 * microphone calibration with the confirm-and-calibrate extra. The two service PendingIntents
	 * stay distinct because their actions differ.
	 */
	protected void showResultsNotification(boolean calibrado)
	{
		NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Find component to trigger when press on the notification
		PendingIntent contentIntent;
		contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, NewSignActivity.class), 0);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
		.setTicker(getResources().getString(R.string.app_name))
		.setContentTitle(getResources().getString(R.string.app_name))
		.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_progress))
		.setAutoCancel(false)
		.setOngoing(true)
		.setContentIntent(contentIntent);			
		
		// Crea los contentIntent para los botones de "Guardar" y "Descartar"
		Intent saveIntent;
		PendingIntent pendingIntentSave;		
		if(calibrado)
		{
			saveIntent = new Intent(context, BioVoxService.class).setAction(BioVoxService.MSG_CONFIRM_SIGNATURE);
			pendingIntentSave = PendingIntent.getService(context, 0, saveIntent, 0);
		}
		else
		{
			saveIntent = new Intent(context, MicCalibrationActivity.class).putExtra(BioVoxService.MSG_CONFIRM_SIGNATURE_AND_CALIBRATE, true);
			pendingIntentSave = PendingIntent.getActivity(context, 0, saveIntent, 0);
		}
		Intent discardIntent = new Intent(context, BioVoxService.class).setAction(BioVoxService.MSG_DISCARD_SIGNATURE);
		PendingIntent pendingIntentDiscard = PendingIntent.getService(context, 0, discardIntent, 0);
		
		mBuilder
		.setSmallIcon(R.drawable.grafic_white)
		.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_created))
		.setProgress(0, 0, false)
		.addAction(R.drawable.small_icon_check, getResources().getString(R.string.txt_save), pendingIntentSave)
		.addAction(R.drawable.small_icon_close, getResources().getString(R.string.txt_discard), pendingIntentDiscard);
		
		// The 0 to 1 quality is truncated to a percentage, so 0.876 shows as 87%.
		int currentQ = (int)(signatureQuality()*100.0F);
		String qText;
		if(settings.isCreated())
			qText = getResources().getString(R.string.txt_voiceprint_created) +
			" " + getResources().getString(R.string.txt_quality) + " " + currentQ + "%";
		else
			qText = getResources().getString(R.string.txt_voiceprint_updated) +
			" " + getResources().getString(R.string.txt_quality) + " " + currentQ + "%";
		mBuilder.setContentText(qText);
		int lastQ = (int)(settings.lastVoiceprintQuality()*100.0F);
		if(lastQ>=0)
			mBuilder.setSubText(getResources().getString(R.string.txt_last_voiceprint_quality) + ": " + lastQ + "%");
		
		mNotifyMgr.notify(Constants.VU_RESULT_NOTIFICATION_ID, mBuilder.build());
	}	
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		Util.log("BioVoxService::onCreate");
		
		settings = new VUSettings(this);
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VoiceUnlockProgressWakeLock");
		
		// Uncaught exceptions in any thread are logged and then handed on to the handler this one
		// replaces (ACRA's), so crash reporting still covers them.
		final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() 
		{

			@Override
			public void uncaughtException(Thread thread, Throwable ex) 
			{
				Util.log("Excepcion no controlada: " + ex.toString());
				if (previousHandler != null)
					previousHandler.uncaughtException(thread, ex);
			}
		});
		
		// Crea el motor BioVox.
		if(createBioVox())
		{			
			// Registrarse para escuchar las notificaciones del estado de actualización de la firma.
			IntentFilter intentFilter = new IntentFilter();    
			intentFilter.addAction(BioVoxService.MSG_TO_UPDATE_SIGN);
			registerReceiver(receiver, intentFilter);
		}
		else
		{
			// Without an engine the receiver is never registered, which is why onDestroy's
			// unregister sits in a try.
			stopSelf();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The engine and receiver are kept while a voiceprint is being built or awaits save or
		// discard.
		if (!settings.isUpdating() && !settings.isCreating() && !settings.isUpdated() && !settings.isCreated())
		{
			// Destruir el motor BioVox.
			destroyBioVox();
			
			// Desregistrarse de la escucha de las notificaciones del estado de actualización de la firma.
			try
			{
				unregisterReceiver(receiver);
			}
			catch(Exception e)
			{
				//Do nothing
			}
		}
	}
	
	/**
	 * 0 means the engine failed, and 1 means the license must still be initialised. Any other
	 * non-zero value counts as success without the license step or the state reset.
	 */
	protected boolean createBioVox()
	{
		boolean result = true;
		
		// Inicialización completa de BioVox.
		int err = BioVoxWrapper.createBioVox(getApplicationContext());
		if(err==0)
		{
			Toast.makeText(this, getResources().getString(R.string.txt_toast_problems_during_biovox_init), Toast.LENGTH_SHORT).show();
			result = false;
		}
		else
		{
			if(err==1)
			{
				err = BioVoxWrapper.initLicense(this);
				if(err!=1)
				{
					Toast.makeText(this, getResources().getString(R.string.txt_toast_problems_during_biovox_init), Toast.LENGTH_SHORT).show();
					BioVoxWrapper.destroyBioVox();
					result = false;
				}
				else
				{
					// Cargar el nivel de seguridad guardado.
					changeSecurityLevel(settings.securityLevel());
					// Sin firma: reiniciar la fecha de creación
					if (numOfSignatures()==0)
						settings.setSignCreationDate(0);
					// At startup no operation can be pending, so all four voiceprint state flags
					// are cleared.
					settings.setCreated(false);
					settings.setCreating(false);
					settings.setUpdated(false);
					settings.setUpdating(false);
				}
			}
		}
		
		return result;
	}
	
	public boolean signExist()
	{
		return numOfSignatures()>0;
	}
	
	/**
	 * Deriv&oacute; en nuestro motor 
	 */
	public float[] calculateSignatureFromBuffer(short[] samples, int samplingFrequency)
	{
		// Notificar inicio de creación de la voiceprint
		settings.setCreating(true);
		// The creating flag set just above must come before showProgressNotification, since its
		// thread loops only while that flag is set. Nothing is saved here. Saving happens through
		// the notification's confirm action.
		sendBroadcast(new Intent(BioVoxService.MSG_VOICEPRINT_PROGRESS));
		showProgressNotification();
		
		wakeLock.acquire();
		
		float resCalc[] = BioVoxWrapper.calculateSignatureFromBuffer(samples , samplingFrequency, BioVoxWrapper.numOfSignatures());
		// The engine returns its status code as a float in [0]. A value of 0 means success.
		boolean success = (int)resCalc[0]==0;
		
		// Notifica fin de creación de la voiceprint
		settings.setCreating(false);
		// On failure the saved signatures are reloaded, which drops whatever the engine computed.
		if(success)
		{
			settings.setCreated(true);
			sendBroadcast(new Intent(BioVoxService.MSG_VOICEPRINT_PROGRESS));
			showResultsNotification(true);
		}
		else
			loadSignatures();

		wakeLock.release();
		
		return resCalc;
	}
	
	/**
	 * Deriv&oacute; en nuestro motor 
	 */
	public float[] verifySpeaker(short[] samples, int samplingFrequency)
	{
		return BioVoxWrapper.verifySpeaker(samples, samplingFrequency, BioVoxWrapper.numOfSignatures(), 0);
	}
	
	/**
	 * A partir del audio del buffer intenta ajustar el SL y el BSL.
	 */
	public int calibrateSecurityLevelFromBuffer(short[] samples, int samplingFrequency)
	{
		Util.log("BioVoxService::calibrateSecurityLevelFromBuffer");
		
		// A frequency of 0 skips this pre-check and goes straight to calibration.
		if (samplingFrequency!=0)
		{
			// Verificar que el audio es válido para calibrar
			float resVer[] = BioVoxWrapper.verifySpeaker(samples, samplingFrequency, BioVoxWrapper.numOfSignatures(), 0);
			Util.log("Verificación inicial: SL:" + Constants.minSLAutomatico + "; MS:" + resVer[1] + "; RET:" + resVer[0]);
			int maxResultado = 1;
			if (settings.ultraShortEnabled())
				maxResultado = 3;
			if (resVer[0]<0 || resVer[0]>maxResultado)
			{
				Util.log("Error al verificar o el audio es corto");
				File fTempAcumFeatsFile = new File(getFilesDir() + File.separator + "VoiceUnlock" + File.separator + "VU.acum.feat.temp");
				fTempAcumFeatsFile.delete();
				return (int)resVer[0];
			}
			Util.log("Audio aceptado para calibrar");
		}
		else
			Util.log("samplingFrequency = 0");
		
		// The retry counter and the base level preset are reset so that each run starts from base
		// level 1.0.
		contadorFaltaArchivoCalibracion = 0;
		inicializado = false;
		return calibrateSecurityLevel(samples, samplingFrequency);
	}
	
	/**
	 * Intenta ajustar el SL y el BSL a partir del fichero con las Características 
	 * del nuevo audio de verificación. Si las características aún no están disponibles
	 * espera para cuando estén disponibles.
	 */
	public int calibrateSecurityLevel(short[] samples, int samplingFrequency)
	{
		// Returns 1 when calibration ends with saved levels and 0 on failure. It can also return
		// the engine's own code when the audio is rejected as invalid or too short. With
		// samplingFrequency 0 it verifies against the stored calibration file instead of samples.
		// It recurses both while waiting for the feature file and after each base level step.
		int resultado = 1;
		
		Util.log("BioVoxService::calibrateSecurityLevel");
		
		File fTempAcumFeatsFile = new File(getFilesDir() + File.separator + "VoiceUnlock" + File.separator + "VU.acum.feat.temp");

		// With live audio the feature file is written asynchronously, so wait up to 8 attempts of
		// 20 ms (about 160 ms) before giving up with 0.
		if(!fTempAcumFeatsFile.exists() && samplingFrequency!=0)
		{
			// Notifica falta de archivo de calibración.
			Util.log("BioVoxService::calibrateSecurityLevel -> Archivo aún no disponible.");
			try
			{
				contadorFaltaArchivoCalibracion++;
				Thread.sleep(20);
				if(contadorFaltaArchivoCalibracion<8)
					resultado = calibrateSecurityLevel(samples, samplingFrequency);
				else
				{
					Util.log("BioVoxService::calibrateSecurityLevel -> He esperado demasiado a que se cree el archivo, salgo con error de calibración.");
					resultado = 0;
				}
			}
			catch(InterruptedException ex)
			{
				Util.log("BioVoxService::calibrateSecurityLevel -> exception: " + ex.toString() + ". Return 0");
				resultado = 0;
			}
		}
		else
		{
			// The counter also grows on this path, so recursive base level steps count toward the
			// same limit of 8.
			contadorFaltaArchivoCalibracion++;
			
			// Al inicio de la calibración preajustamos el BSL a 1 para poder ajustarlo a la baja.
			if(!inicializado)
			{
				// Only on the first pass of a run is the base level preset to 1.0. Later passes
				// move it in steps of 0.01 from there, so inicializado must be reset before each
				// new run.
				int resBSL = cambiarBaseSecurityLevel(1.0, true);
				if(resBSL>=0)
					recreateBioVox();
				inicializado = true;
			}
			
			// Ordena verificar la lista de firmas contra la voz recibida.
			Util.log("BioVoxService::calibrateSecurityLevel(" + samplingFrequency + ")");
			// The first check always runs at security level 20. The outcome decides whether the
			// base level goes up or down.
			changeSecurityLevel(Constants.minSLAutomatico);
			Util.log("Verificación: BSL:" + settings.getBaseSecurityLevel());
					
			float resVer[] = {0,0};
			if (samplingFrequency!=0)
				resVer = BioVoxWrapper.verifySpeaker(samples, samplingFrequency, BioVoxWrapper.numOfSignatures(), 1);
			else
				resVer = BioVoxWrapper.verifySpeakerFromFile(settings.voiceprintCalibrationFile(), BioVoxWrapper.numOfSignatures());
			Util.log(" --> SL:" + Constants.minSLAutomatico + "; MS:" + resVer[1] + "; RET:" + resVer[0]);		
			
			int maxResultado = 1;
			if (settings.ultraShortEnabled())
				maxResultado = 3;
			// With ultra short audio enabled the engine may also return 3, which counts as valid
			// here, as 1 does.
			if(resVer[0]<0 || resVer[0]>maxResultado)
			{
				// error al verificar o el audio es corto
				fTempAcumFeatsFile.delete();
				Util.log("BioVoxService::calibrateSecurityLevel -> return resVer" + resVer[0]);
				resultado = (int)resVer[0];
			}
			else
			{
				// Aceptado con SL 20: buscar el SL máximo que sigue aceptando
				if(resVer[0]==1.0f || (settings.ultraShortEnabled() && resVer[0]==3.0f))
				{
					// buscaMaxSecurityLevel returns the first rejecting level among 30, 40 … 80,
					// or 90 if every one accepted.
					int sl = buscaMaxSecurityLevel(samples, samplingFrequency);
					
					// The stored level is 30 below the first rejection, floored at 0. A first
					// rejection at 50 stores 20, and one at 30 stores 0.
					if(sl<=Constants.maxSLAutomatico)
					{
						Util.log("Primer rechazo con SL = " + sl);
						sl-= Constants.decrSLSobreMaxEncontrado;
						if (sl<0)
							sl = 0;
						int resBSL = cambiarBaseSecurityLevel(-Constants.incrAutoBaseSecurityLevel, false);
						if(resBSL>=0)
							recreateBioVox();
						
						// Salvar los parámetros del Security Level
						guardarParametrosSL(sl, samplingFrequency);
						
						fTempAcumFeatsFile.delete();
						Util.log("BioVoxService::calibrateSecurityLevel -> return 1");
						resultado = 1;
					}
					else
					{
						// Accepted all the way to 80 means even high levels let this voice
						// through. The base level is raised by 0.01 and calibration repeats.
						Util.log("El sistema es demasiado inseguro. Es necesario aumentar el Base Security Level");
						int resBSL = cambiarBaseSecurityLevel(Constants.incrAutoBaseSecurityLevel, false);
						if(resBSL>=0 && recreateBioVox())
						{
							// 0 means the step fit inside [0.95, 1.05], so retry. 1 or 2 means the
							// clamp was hit, which ends the recursion with level 0 or 100.
							if(resBSL==0)
							{
								return calibrateSecurityLevel(samples, samplingFrequency);
							}
							if(resBSL==1)
							{
								// Salvar los parámetros del Security Level
								guardarParametrosSL(0, samplingFrequency);
								
								fTempAcumFeatsFile.delete();
								Util.log("BioVoxService::calibrateSecurityLevel -> resBSL=1: return 1");
								return 1;
							}
							if(resBSL==2)
							{
								// Salvar los parámetros del Security Level
								guardarParametrosSL(100, samplingFrequency);
								
								fTempAcumFeatsFile.delete();
								Util.log("BioVoxService::calibrateSecurityLevel -> resBSL=2: return 1");
								return 1;
							}
						}
						fTempAcumFeatsFile.delete();
						resultado = 0;
					}
				}
				else
				{
					// Valid audio that was still rejected at level 20 lowers the base level. Once
					// the lower clamp is hit, level 50 is stored and the result stays 1.
					Util.log("El sistema es demasiado seguro. Es necesario bajar el Base Security Level");
					int resBSL = cambiarBaseSecurityLevel(-Constants.incrAutoBaseSecurityLevel, false);
					if(resBSL>=0 && recreateBioVox())
					{
						if(resBSL==0)
						{
							resultado = calibrateSecurityLevel(samples, samplingFrequency);
						}
						else
						{
							// Salvar los parámetros del Security Level
							guardarParametrosSL(50, samplingFrequency);
							
							fTempAcumFeatsFile.delete();
							Util.log("BioVoxService::calibrateSecurityLevel -> resBSL!=0: return 1");
						}
					}
					else
					{
						fTempAcumFeatsFile.delete();
						Util.log("BioVoxService::calibrateSecurityLevel -> resBSL<0: return 0");
						resultado = 0;
					}
				}
			}
		}
		
		return resultado;
	}
	
	protected void guardarParametrosSL(int sl, int samplingFrequency)
	{
		Util.log("BioVoxService::guardarParámetrosSL");
		changeSecurityLevel(sl);
		// Guardar los parámetros así calculados.
		settings.setSecurityLevel(sl);
		// With samplingFrequency 0, meaning calibration from the stored file, the base level
		// setting is left untouched.
		if (samplingFrequency!=0)
			settings.setBaseSecurityLevel(settings.getBaseSecurityLevel());
		settings.setSecurityBoostFromSL();
		Util.log("Se aplica un Security Level óptimo: " + sl);
	}
	
	/**
	 * Searches levels upward from 30 in steps of 10 and stops at the first rejection. Unlike
	 * calibrateSecurityLevel, it keeps no retry count while waiting 10 ms at a time for the
	 * feature file. If interrupted, it returns 30.
	 */
	private int buscaMaxSecurityLevel(short[] samples, int samplingFrequency)
	{
		Util.log("BioVoxService::buscaMaxSecurityLevel");
		int sl = 30;
		
		String caracFile = getFilesDir() + File.separator + "VoiceUnlock" + File.separator + "VU.acum.feat.temp";
		File fTempAcumFeatsFile = new File(caracFile);
		if (fTempAcumFeatsFile.exists() || samplingFrequency==0)
		{
			// Buscar el SL máximo		
			while(sl<=Constants.maxSLAutomatico)
			{
				changeSecurityLevel(sl);
			
				float resVer[] = {0.0f,0.0f};
				if (samplingFrequency!=0)
					resVer = BioVoxWrapper.verifySpeaker(samples, samplingFrequency, BioVoxWrapper.numOfSignatures(), 1);
				else
					resVer = BioVoxWrapper.verifySpeakerFromFile(settings.voiceprintCalibrationFile(), BioVoxWrapper.numOfSignatures());
				Util.log(" --> SL:" + sl + "; MS:" + resVer[1] + "; RET:" + resVer[0]);
				
				// Parar en el primer rechazo
				if(resVer[0]!=1.0f && (!settings.ultraShortEnabled() || resVer[0]!=3.0f))
					break;
				sl+= Constants.stepSLAutomatico;
			}
		}
		else
		{
			try
			{
			    Thread.sleep(10);
			    return buscaMaxSecurityLevel(samples, samplingFrequency);
			}
			catch(InterruptedException ex)
			{
			}
		}
		
		Util.log("BioVoxService::buscaMaxSecurityLevel -> return " + sl);
		return sl;
	}
	
	/**
	 * Rewrites the BASE_SECURITY= line of the text config through a temporary copy. An absolute
	 * value is written as given. A relative change is added to the current value and clamped to
	 * [0.95, 1.05]. Returns 0 on success, 1 or 2 when clamped low or high, and -1 on any exception
	 * such as a missing file or an unparsable value. If no line matches, the file is copied
	 * unchanged and 0 is returned.
	 */
	public int cambiarBaseSecurityLevel(double magnitud, boolean absoluto)
	{
		Util.log("BioVoxService::cambiarBaseSecurityLevel");
		
		int err = 0;
		
		String basePath = getFilesDir() + File.separator + "VoiceUnlock" + File.separator;
		String cfgFileName = basePath + "demo.mp3";
		String cfgTempFileName = basePath + "demo.mp3" + ".tmp";

		BufferedReader br = null;
		BufferedWriter bw = null;
        try
        {
            br = new BufferedReader(new FileReader(cfgFileName));
            bw = new BufferedWriter(new FileWriter(cfgTempFileName));
            String line;
            
            while ((line = br.readLine()) != null)
            {
                // contains() matches anywhere in the line, and the whole line is then replaced by
                // the new key and value.
                if(line.contains("BASE_SECURITY="))
                {
                	float bsl = 0;
                	if (absoluto)
                		bsl = (float)magnitud;
                	else
                	{
                		Util.log("Leido BSL: " + line);
                        bsl = Float.parseFloat(line.replace("BASE_SECURITY=", ""));
                        bsl+= magnitud;
                        // For example, 0.95 - 0.01 gives 0.94, which is stored as 0.95 with code
                        // 1. With several matching lines, the code reflects the last clamp.
                        if(bsl<Constants.minBSLAutomatico)
                        {
                        	bsl = 0.95f;
                        	err = 1;
                        }
                        else if(bsl>Constants.maxBSLAutomatico)
                        {
                        	bsl = 1.05f;
	                        err = 2;
                        }
                	}
                	
                    line = "BASE_SECURITY=" + String.valueOf(bsl);
                    Util.log("Escrito BSL: " + line);
                }
                bw.write(line + "\n");
            }
        }
        catch (Exception ex)
        {
		    Util.log("Excepción al modificar el cfg: " + ex.toString());
		    return -1;
        }
		finally
		{
		    if (br != null)
		    {
		        try {br.close();} catch (IOException ex) {}
		    }
		    if (bw != null)
		    {
		        try {bw.close();} catch (IOException ex) {}
		    }
		}
        
        // The copy replaces the original only after finally has closed both streams, so the
        // written lines are flushed first.
        File oldFile = new File(cfgFileName);
        oldFile.delete();
        File newFile = new File(cfgTempFileName);
        newFile.renameTo(oldFile);
        
        Util.log("BioVoxService::cambiarBaseSecurityLevel -> return err " + err);
        return err;
	}
	
	/**
	 * Uses the same return codes as createBioVox. Unlike that method, it does not reapply the
	 * saved security level or reset the state flags. Callers set a level afterwards, as
	 * calibrateSecurityLevel does with 20.
	 */
	public boolean recreateBioVox()
	{		
		Util.log("BioVoxService::recreateBioVox");
		
		boolean success = true;
		
		BioVoxWrapper.destroyBioVox();
		
		int err = BioVoxWrapper.createBioVox(getApplicationContext());
		if(err==0)
		{
			Util.log("Error al volver a crear BioVox: Err = " + err);
			Toast.makeText(this, getResources().getString(R.string.txt_toast_problems_during_biovox_init), Toast.LENGTH_SHORT).show();
			success = false;
		}
		else
		{
			if(err==1)
			{
				err = BioVoxWrapper.initLicense(this);
				if(err!=1)
				{
					Util.log("Error al inicializar licencia: Err = " + err);
					// Callers include worker threads (calibration, improvement): the toast goes to the main thread.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(BioVoxService.this, getResources().getString(R.string.txt_toast_problems_during_biovox_init), Toast.LENGTH_SHORT).show();
						}
					});
					return false;
				}
			}
			
			Util.log("BioVoxService::recreateBioVox -> return success");
		}
		
		return success;
	}
	
	public void cleanPreprocess()
	{
		BioVoxWrapper.cleanPreprocess();
	}
	
    /**
     * A missing source is a silent no-op. An existing destination is truncated and overwritten.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException
    {
        if(sourceFile.exists())
        {
        	FileChannel source = null;
            FileChannel destination = null;
            try
            {
	            source = new FileInputStream(sourceFile).getChannel();
	            destination = new FileOutputStream(destFile).getChannel();
	            destination.transferFrom(source, 0, source.size());	            
        	}
	        finally
            {
	            if(source != null)
                {
	                source.close();
	            }
	            if(destination != null)
                {
	                destination.close();
	            }

	        }
        }
    }
	
	public int preprocess(short[] samples, int samplingFrequency)
	{
		return BioVoxWrapper.preprocess(samples, samplingFrequency);
	}
	
	/**
	 * Obtiene la ruta al fichero donde se almacenará la voiceprint.
	 * @return Ruta al fichero donde se almacenará la voiceprint.
	 * @see BioVoxWrapper#signaturesFilePath
	 */
	protected String getSignaturesFilePath()
	{
		return BioVoxWrapper.signaturesFilePath;
	}
	
	/**
	 * Devuelve la calidad de la voiceprint.
	 * @return Un valor de tipo float con un rango de valores que abarca desde 0 (peor calidad) hasta 1 (mejor calidad). 
	 */
	public float signatureQuality()
	{
		return BioVoxWrapper.signatureQuality(BioVoxWrapper.numOfSignatures());
	}
	
	/**
	 * Guarda la voiceprint. Al crear una nueva voiceprint también guarda el volumen máximo de silencio indicado.
	 * @return 0 si se guarda correctamente o un código de error negativo.
	 * @see BioVoxWrapper#saveSignatures
	 */
	public int saveSignatures(boolean consolidar, float maxSilVolume)
	{
		// Returns 0, or -1 or -2 when a copy fails in the created or the updated branch. It
		// returns -3 when the engine cannot save, which also clears both pending flags.
		int resultado = 0;
		if (BioVoxWrapper.saveSignatures(getSignaturesFilePath()) >=0)
		{
			String basePath = getFilesDir() + File.separator + "VoiceUnlock" + File.separator;
			File fSignFeatsFileName = new File(basePath + "VU.sign.feat");
			File fConsSignFeatsFileName = new File(basePath + "VU.sign.feat.cons");
			File fSignFileName = new File(BioVoxWrapper.signaturesFilePath);
			File fConsSignFileName = new File(basePath + "VU.sign.cons");
			// A newly created voiceprint becomes the consolidated copy, and all earlier
			// improvement, supervised included, is discarded. maxSilVolume is used only here.
			if(settings.isCreated())
			{
				settings.setCreated(false);
				File fTempSignFeatsFileName = new File(basePath + "VU.sign.feat.temp");
				try
				{
					copyFile(fSignFileName, fConsSignFileName);
					copyFile(fTempSignFeatsFileName, fSignFeatsFileName);
					copyFile(fTempSignFeatsFileName, fConsSignFeatsFileName);
					settings.setMaxSilenceVolume(maxSilVolume);
				}
				catch (IOException e)
				{
					return -1;
				}
				
				// The temporary features are removed only when the VM exits.
				fTempSignFeatsFileName.deleteOnExit();
				
				// Eliminar mejora
        	    eliminarMejora(true);

        	    // Borrar número de actualizaciones
        	    settings.resetVoiceprintUpdatesSize();
        	    settings.resetTotalVoiceprintUpdatesSize(0);
        	    settings.setLastUpdateProgress(0);
				
				settings.setVoiceprintHasBeenUpdated(false);
				
				// Restablecer el Base Security Level
				settings.setBaseSecurityLevel(1.0f);
			}
			else if(settings.isUpdated())
			{
				try
				{
					settings.setEffectiveVoiceprintUpdate(settings.voiceprintUpdatesList());
					settings.setLastUpdateProgress(0);
					// Without consolidation, only the effective list and progress change. The
					// updated flag stays set and VU.sign.cons is left as it was.
					if(consolidar)
					{
						settings.setUpdated(false);
						settings.setVoiceprintHasBeenUpdated(true);
						copyFile(fSignFileName, fConsSignFileName);
						
						if(settings.deleteAutoImprovementFiles())
				    	{
							// Eliminar mejora
				    		Util.log("Eliminar mejora no supervisada");
				    		eliminarMejora(false);
        	    
				    		// Borrar número de actualizaciones
				    		settings.resetVoiceprintUpdatesSize();
				    		settings.resetTotalVoiceprintUpdatesSize(0);
				    		settings.setLastUpdateProgress(0);
				    	}
				    	else
				    	{
				    		// Consolidar mejora no supervisada
				    		Util.log("Consolidar mejora no supervisada");
				    		consolidarMejora();
				    	}
            	    
				    	settings.setDeleteAutoImprovementFiles(false);
					}
				}
				catch (IOException e)
				{
					return -2;
				}
			}
			// The creation date and last quality are recorded only on a consolidating save.
			if (consolidar)
			{
				settings.setSignCreationDate(new Date().getTime());
				settings.setLastVoiceprintQuality(signatureQuality());
			}
		}
		else
		{
			settings.setCreated(false);
			settings.setUpdated(false);
			resultado = -3;
		}
		return resultado;
	}
	
	/**
	 * Rolls back to VU.sign.cons and the consolidated improvement, or deletes the voiceprint when
	 * no consolidated copy exists. Copy failures are ignored, and the engine is always reloaded
	 * afterwards.
	 */
	public void restoreSignature()
	{
		String basePath = getFilesDir() + File.separator + "VoiceUnlock" + File.separator;
		File fSignFeatsFileName = new File(basePath + "VU.sign.feat");
		File fConsSignFeatsFileName = new File(basePath + "VU.sign.feat.cons");
		File fSignFileName = new File(BioVoxWrapper.signaturesFilePath);
		File fConsSignFileName = new File(basePath + "VU.sign.cons");
		
		if (fConsSignFileName.exists())
		{
			try
			{
				copyFile(fConsSignFileName, fSignFileName);
				copyFile(fConsSignFeatsFileName, fSignFeatsFileName);
			}
			catch (IOException e)
			{
				
			}
			
			// Restaurar mejora
			restaurarMejora();
		}
		else
			deleteSignature();
    	
		loadSignatures();

		settings.setCreated(false);
		settings.setUpdated(false);
		settings.setDeleteAutoImprovementFiles(false);
		
		// The config is rewritten with the stored base level, and the engine is recreated only
		// when that rewrite did not fail.
		int resBSL = cambiarBaseSecurityLevel(settings.baseSecurityLevel(), true);
		if(resBSL>=0)
			recreateBioVox();
	}
	
	public int loadSignatures()
	{
		settings.setCreated(false);
		settings.setUpdated(false);
		return BioVoxWrapper.loadSignatures(getSignaturesFilePath());
	}
		
	public int numOfSignatures()
	{
		return BioVoxWrapper.numOfSignatures();
	}
	
	/**
	 * Removes the current signature from the engine and saves the now shorter set, and deletes the
	 * feature and consolidated files.
	 */
	public void deleteSignature()
	{
		Util.log("Borrar firma de voz");
		BioVoxWrapper.deleteSignature(BioVoxWrapper.numOfSignatures());
		BioVoxWrapper.saveSignatures(getSignaturesFilePath());
		
		String basePath = getFilesDir() + File.separator + "VoiceUnlock" + File.separator;
		Util.log("Borrar características de la firma y el archivo de firmas consolidado");
		File fSignFeatsFileName = new File(basePath + "VU.sign.feat");
		File fConsSignFeatsFileName = new File(basePath + "VU.sign.feat.cons");
		File fConsSignFileName = new File(basePath + "VU.sign.cons");
		if (fSignFeatsFileName.exists())
			fSignFeatsFileName.delete();
		if (fConsSignFeatsFileName.exists())
			fConsSignFeatsFileName.delete();
		if (fConsSignFileName.exists())
			fConsSignFileName.delete();
		
		// Eliminar mejora
		eliminarMejora(true);

		Util.log("Borrar la calidad y la fecha de creación de la firma borrada.");
		// A quality of -1 gives -100 in showResultsNotification, which then omits the previous
		// quality line.
		settings.setSignCreationDate(0);
		settings.setLastVoiceprintQuality(-1.0f);
	}
	
	/**
	 * Replaces the Consolidated folder's files with copies of the files named in the comma
	 * separated effective list. copyFile skips missing sources, so absent names leave no error.
	 */
	public void consolidarMejora()
	{
		String basePath = getFilesDir() + File.separator + "VoiceUnlock" + File.separator;
    	String improvementEffecDir = basePath + "Effective";
    	String improvementConsDir = basePath + "Consolidated";
    	String improvementEffecPath = improvementEffecDir + File.separator;
    	String improvementConsPath = improvementConsDir + File.separator;
    	
		// Borrar mejora consolidada anterior
		File consolidatedFolder = new File(improvementConsDir);
		if(consolidatedFolder.exists())
		{
	    	File dir = new File(improvementConsDir); 
	    	if (dir.isDirectory()) 
	    	{ 
	    	    String[] children = dir.list(); 
	    	    for (int i=0; i<children.length; i++) 
	    	    { 
	    	    	new File(dir, children[i]).delete();
	    	    }
	    	}
		}
		else
		{
			consolidatedFolder.mkdir();
		}
		
		if (settings.effectiveVoiceprintUpdatesList()!=null)
		{
			// Actualizar la mejora consolidada
			settings.setConsolidatedVoiceprintUpdate(settings.effectiveVoiceprintUpdatesList());
			
			// Copiar las características de mejora efectivas a consolidadas
			String sListaEfectiva = settings.effectiveVoiceprintUpdatesList();
			String[] listaEfectiva = sListaEfectiva.split(",");
			for(int i=0; i<listaEfectiva.length; i++)
			{
				String f = listaEfectiva[i];
				try
				{
					File oldFile = new File(improvementEffecPath + f);
					File newFile = new File(improvementConsPath + f);
					copyFile(oldFile, newFile);
				}
				catch (IOException e)
				{
					
				}
			}
		}
	}
	
	/**
	 * The mirror of consolidarMejora: Effective is emptied and refilled from the files named in
	 * the consolidated list.
	 */
	public void restaurarMejora()
	{
		String basePath = getFilesDir() + File.separator + "VoiceUnlock" + File.separator;
    	String improvementEffecDir = basePath + "Effective";
    	String improvementConsDir = basePath + "Consolidated";
    	String improvementEffecPath = improvementEffecDir + File.separator;
    	String improvementConsPath = improvementConsDir + File.separator;
    	
		// Borrar mejora efectiva
    	File dir = new File(improvementEffecDir); 
    	if (dir.isDirectory()) 
    	{ 
    	    String[] children = dir.list(); 
    	    for (int i=0; i<children.length; i++) 
    	    { 
    	    	new File(dir, children[i]).delete();
    	    }
    	}
    	
		if (settings.consolidatedVoiceprintUpdatesList()!=null)
		{
			// Actualizar la lista de efectivas con las consolidadas
			settings.setEffectiveVoiceprintUpdate(settings.consolidatedVoiceprintUpdatesList());
			
			// Copiar las características de mejora consolidadas a efectivas
			String sListaConsolidada = settings.consolidatedVoiceprintUpdatesList();
			String[] listaConsolidada = sListaConsolidada.split(",");
			for(int i=0; i<listaConsolidada.length; i++)
			{
				String f = listaConsolidada[i];
				try
				{
					File oldFile = new File(improvementConsPath + f);
					File newFile = new File(improvementEffecPath + f);
					copyFile(oldFile, newFile);
				}
				catch (IOException e)
				{
					
				}
			}
		}
	}
	
	/**
	 * Passing false keeps the Supervised files and their list. Effective and Consolidated are
	 * always emptied and all other lists cleared.
	 */
	public void eliminarMejora(boolean eliminarMejoraSupervisada)
	{
		String basePath = getFilesDir() + File.separator + "VoiceUnlock" + File.separator;
    	String improvementEffecDir = basePath + "Effective";
    	String improvementConsDir = basePath + "Consolidated";
    	
    	// Borrar mejora automática
    	Util.log("Eliminar mejora automática");
    	if (settings.voiceprintUpdatesList()!=null)
		{
			String sListaArchivos = settings.voiceprintUpdatesList();
			String[] listaArchivosMejoraAutomática = sListaArchivos.split(",");
			for(int i=0; i<listaArchivosMejoraAutomática.length; i++)
			{
				Util.log("-> Elimino: " + improvementEffecDir + File.separator + listaArchivosMejoraAutomática[i]);
				new File(improvementEffecDir + File.separator + listaArchivosMejoraAutomática[i]).delete();
			}
			settings.setVoiceprintUpdate(null);
		}
    	
    	// Borrar mejora supervisada
    	if(eliminarMejoraSupervisada && settings.supervisedVoiceprintUpdatesList()!=null)
    	{
    		Util.log("Eliminar mejora supervisada");
    		String supervisedImprovementDir = basePath + "Supervised";
    		String sListaArchivos = settings.supervisedVoiceprintUpdatesList();
			String[] listaArchivosMejoraSupervisada = sListaArchivos.split(",");
			for(int i=0; i<listaArchivosMejoraSupervisada.length; i++)
			{
				Util.log("-> Elimino: " + supervisedImprovementDir + File.separator + listaArchivosMejoraSupervisada[i]);
				new File(supervisedImprovementDir + File.separator + listaArchivosMejoraSupervisada[i]).delete();
			}
			settings.setSupervisedVoiceprintUpdate(null);
    	}
    	
    	// Borrar mejora efectiva
    	Util.log("Eliminar mejora automática efectiva");
    	File dir = new File(improvementEffecDir); 
    	if (dir.isDirectory()) 
    	{ 
    	    String[] children = dir.list(); 
    	    for (int i=0; i<children.length; i++) 
    	    { 
    	    	Util.log("-> Elimino: " + dir + children[i]);
    	    	new File(dir, children[i]).delete();
    	    }
    	}
    	
    	settings.setEffectiveVoiceprintUpdate(null);
    	
    	// Borrar mejora consolidada
    	Util.log("Eliminar mejora automática consolidada");
    	dir = new File(improvementConsDir); 
    	if (dir.isDirectory()) 
    	{ 
    	    String[] children = dir.list(); 
    	    for (int i=0; i<children.length; i++) 
    	    { 
    	    	Util.log("-> Elimino: " + dir + children[i]);
    	    	new File(dir, children[i]).delete();
    	    }
    	}
    	settings.setConsolidatedVoiceprintUpdate(null);
	}
				
	/**
	 * Cambia el nivel de seguridad actual por el especificado por parámetro. El nivel de seguridad expresa el grado de tolerancia
	 * durante la verificación de una voiceprint previamente guardada ante la cual se desea saber si coincide con la nueva voz retenida.
	 * Para obtener la mejor precisión el usuario debe poder calibrar el sistema de reconocimiento a través de este parámetro.
	 * 
	 * @param newSecurityLevel El valor del nuevo nivel de seguridad. Debe estar entre [0...100], siendo 0 el mínimo nivel de seguridad y 100 el máximo.
	 * @see BioVoxWrapper#changeSecurityLevel
	 */
	public void changeSecurityLevel(int newSecurityLevel)
	{
		BioVoxWrapper.changeSecurityLevel(newSecurityLevel);
	}
	
	/**
	 * Obtiene el valor del nivel de seguridad actual expresado por un número entero en el rango de [0...100].
	 * @return El valor del nivel de seguridad actual.
	 * @see BioVoxWrapper#currentSecurityLevel
	 */
	public int currentSecurityLevel()
	{
		return BioVoxWrapper.currentSecurityLevel();
	}
	
	protected void destroyBioVox()
	{
		BioVoxWrapper.destroyBioVox();
		settings.setCreated(false);
		settings.setCreating(false);
		settings.setUpdated(false);
		settings.setUpdating(false);
	}
	
	/**
	 * updating must be set before the progress thread starts, or its loop exits at once. The wake
	 * lock taken here is released in autoImproveVoiceprint, or here when the improvement never
	 * ran (features rejected or missing, copy failed).
	 */
	public float[] supervisedImproveVoiceprint(short[] samples, int samplingFrequency)
	{
		settings.setUpdating(true);
		sendBroadcast(new Intent(BioVoxService.MSG_VOICEPRINT_PROGRESS));
		showProgressNotification();
		wakeLock.acquire();
		
		// Extraer características
		float[] resVer = BioVoxWrapper.verifySpeaker(samples, samplingFrequency, BioVoxWrapper.numOfSignatures(), 0);
		Util.log("Verificación para extraer características para mejora supervisada: " + resVer[0] + ", " + resVer[1]);
		contadorEsperaArchivoTemporal = 0;
		// Any non-error result, including a rejection, counts as accepted for supervised
		// improvement.
		float[] result = updateFeatsForAutoImprovemnt(resVer[0]>=0, true);
		if(wakeLock.isHeld())
		{
			settings.setUpdating(false);
			wakeLock.release();
		}
		return result;
	}
	
	/**
	 * En un nuevo hilo obtiene el fichero de características hasta ahora acumulado, lo copia en
	 * el directorio de mejora, añade su nombre a la lista de nombres para la mejora automática y lanza el
	 * proceso de mejora
	 */
	public void updateFeatsOnNewThread(boolean accepted, boolean supervisada)
	{
		// Runs the same wait and copy as updateFeatsForAutoImprovemnt off the caller's thread. The
		// retry counter is shared, so overlapping calls reset each other's count.
		Thread updatingThread = new Thread()
		{
			public void run()
			{
				contadorEsperaArchivoTemporal = 0;
				updateFeatsForAutoImprovemnt(accepted, supervisada);
			}
		};
		updatingThread.start();
	}
	
	/**
	 * Result [0] is 0 by default, or comes from autoImproveVoiceprint. It is -1 when the features
	 * are not accepted or another operation blocks them, -2 on a copy failure, and -3 when the
	 * size threshold is reached without a calibration file. If the feature file never appears
	 * after 100 attempts of 10 ms, the default {0, 1} is returned.
	 */
	public float[] updateFeatsForAutoImprovemnt(boolean accepted, boolean supervisada)
	{
		float[] result = {0, 1};
		
		String baseFilePath = getFilesDir() + File.separator + "VoiceUnlock" + File.separator;
		String effectiveFeatFilePath = baseFilePath + "Effective" + File.separator;
		String supervisedFeatFilePath = baseFilePath + "Supervised" + File.separator;
		
		// Comprobar el fichero de características de la nueva verificación
		File fTempAcumFeatsFile = new File(baseFilePath + "VU.acum.feat.temp");
		long tam = 0;
		
		if (fTempAcumFeatsFile.exists())
			tam = fTempAcumFeatsFile.length();
			
		if (tam>0)
		{
			Util.log("Encontrado el archivo temporal: " + accepted);
			// Features are skipped while a voiceprint is being created, while a created one awaits
			// save or discard, and while updating, unless the update is the supervised one that
			// set the flag itself.
			if(accepted && !settings.isCreating() && (!settings.isUpdating() || supervisada) && !settings.isCreated())
			{
				if(supervisada)
				{
					// Crear el directorio de mejora supervisada
					Util.log("Creo el directorio de mejoras supervisadas");
					File supervisedFolder = new File(baseFilePath + "Supervised");
					if(!supervisedFolder.exists())
						supervisedFolder.mkdir();
				}
				else
				{
					// Crear el directorio de mejora automática
					Util.log("Creo el directorio de mejoras automáticas");
					File effectiveFolder = new File(baseFilePath + "Effective");
					if(!effectiveFolder.exists())
						effectiveFolder.mkdir();
					
				}
				
				// Consolida el fichero con el nombre "nombre" en el directorio de mejora
				// es decir, lo copia en el directorio destino
				String nombre = Util.getUniqueFilename() + ".feat";
				String path;
				if(supervisada)
					path = supervisedFeatFilePath;
				else
					path = effectiveFeatFilePath;
				File archivo = new File(path + nombre);
				Util.log("Consolido el fichero de características con tamaño: " + fTempAcumFeatsFile.length());
				try
				{
					copyFile(fTempAcumFeatsFile, archivo);
					if(supervisada)
					{
						// Registrar el nombre de la mejora supervisada para aplicar
						settings.addSupervisedVoiceprintUpdate(nombre);
						// Eliminar el fichero calculado
						fTempAcumFeatsFile.delete();
					}
					else
					{
						// Alcanzado el tamaño de mejora: el fichero se reserva para calibrar
						if(settings.getVoiceprintUpdatesSize()>=Constants.N_BYTES_INCR_MEJORA_CONTINUA)
						{
							if(settings.voiceprintCalibrationFile()==null)
							{
								// Este fichero será para calibrar
								Util.log("Guardo este audio para calibrar: " + effectiveFeatFilePath + nombre);
								settings.setVoiceprintCalibrationFile(effectiveFeatFilePath + nombre);
								// Eliminar el fichero calculado
								fTempAcumFeatsFile.delete();
							}
						}
						else
						{
							// Guardar el fichero para la mejora automática
							settings.addVoiceprintUpdate(nombre);
							// Crecer el tamaño de los ficheros para mejora automática en el tamaño del nuevo fichero.
							settings.addVoiceprintUpdatesSize(archivo.length());
							settings.addTotalVoiceprintUpdatesSize(archivo.length());
							
							// Eliminar el fichero calculado
							fTempAcumFeatsFile.delete();
							
							// Si la cola de efectivos ya es demasiado grande eliminamos el primero
							if(settings.getTotalVoiceprintUpdatesSize()>Constants.MAX_N_BYTES_MEJORA_CONTINUA)
							{			    		
								// Only the first listed file is removed per call, so the total can
								// stay above 500000 until later calls.
								String toRemove = settings.deleteFirstVoiceprintUpdate();
								if(toRemove!=null && toRemove.length()>0)
								{
									File fToRemove = new File(effectiveFeatFilePath + toRemove);
									fToRemove.delete();
								}
							}
						}
					}
				}
				catch (IOException e)
				{
					result[0] = -2;
					return result;
				}
				
				if(supervisada)
				{
					result = autoImproveVoiceprint(true);
				}
				else if( settings.autoLearnActivado())
				{
					// The improvement starts only with both conditions met: enough pending bytes
					// and a calibration file. The pending counter is reset before running it.
					if(settings.getVoiceprintUpdatesSize()>=Constants.N_BYTES_INCR_MEJORA_CONTINUA)
					{
						if(settings.voiceprintCalibrationFile()==null)
						{
							Util.log("Falta el audio para calibrar");
							result[0] = -3;
						}
						else
						{
							// Borrar número de actualizaciones
							settings.resetVoiceprintUpdatesSize();
							
							result = autoImproveVoiceprint(false);
						}
					}
					else if(accepted)
					{
						// Notifica que hay que actualizar la voiceprint
						sendBroadcast(new Intent(BioVoxService.MSG_TO_UPDATE_SIGN));
					}
				}
			}
			else
			{
				// Eliminar el fichero calculado
				Util.log("Elimino el nuevo fichero de características con tamaño: " + fTempAcumFeatsFile.length());
				fTempAcumFeatsFile.delete();
				result[0] = -1;
			}
		}
		else
		{
			contadorEsperaArchivoTemporal++;
			if(numOfSignatures()>=0 && contadorEsperaArchivoTemporal<100)
			{
				Util.log("No se ha encontrado el archivo temporal -> Espero y reintento (" + accepted + ", " + supervisada + ")");
				try
				{
				    Thread.sleep(10);
				    result = updateFeatsForAutoImprovemnt(accepted, supervisada);
				}
				catch(InterruptedException ex)
				{
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Recalcula la firma con las características actuales, incluyendo las características
	 * de la mejora automática existente.
	 */
	protected float[] autoImproveVoiceprint(boolean supervisada)
	{
		// Result [0] is -4 when no update list exists and -5 when the file list cannot be written.
		// Otherwise it is the engine's signature result, where 0 means success.
		float[] result = {0, 1};
		
		if(settings.voiceprintUpdatesList()==null && settings.supervisedVoiceprintUpdatesList()==null)
		{
			result[0] = -4;
		}
		else
		{
			Util.log("Mejorar firma");
			
			if(!supervisada)
			{
				settings.setCreated(false);
				settings.setCreating(false);
				settings.setUpdated(false);
				settings.setUpdating(true);
				// In the supervised path the wake lock and progress notification were already
				// started by supervisedImproveVoiceprint. The release below serves both paths.
				wakeLock.acquire();
			
				sendBroadcast(new Intent(BioVoxService.MSG_VOICEPRINT_PROGRESS));
				showProgressNotification();
			}
		
			// Crear un fichero lista con todos los archivos de características que deben incluirse
			// en el cálculo de la nueva firma
			
			//fileids			
			String baseFilePath = getFilesDir() + File.separator + "VoiceUnlock" + File.separator;
			String effectiveFeatFilePath = baseFilePath + "Effective" + File.separator;
			String supervisedFeatFilePath = baseFilePath + "Supervised" + File.separator;
			// The list names VU.sign.feat first, then the automatic files (only when
			// unsupervised), then the supervised ones. Names whose files no longer exist are
			// pruned from the stored lists as they are written.
			File fileids = new File(baseFilePath + "VU.autoimprovement.fileids");
			if(fileids.exists())
			{
				fileids.delete();
			}
			try
			{
				FileOutputStream fos = new FileOutputStream(fileids, false);
				OutputStreamWriter osw = new OutputStreamWriter(fos);
				Util.log("Añado el archivo de firma: " + "VU.sign.feat");
				osw.append(baseFilePath + "VU.sign.feat" + "\n");
				
				if(!supervisada)
				{
					Util.log("Añado los archivos de mejora no supervisada:");
					settings.setVoiceprintUpdate(appendToFileids(effectiveFeatFilePath, settings.voiceprintUpdatesList(), osw));
				}
				
				Util.log("Añado los archivos de mejora supervisada:");
				settings.setSupervisedVoiceprintUpdate(appendToFileids(supervisedFeatFilePath, settings.supervisedVoiceprintUpdatesList(), osw));
	 
				if (osw!=null) osw.close();
				if (fos!=null) fos.close();
			}
			catch (Exception ex)
			{
				Util.log(ex.toString());
				sendBroadcast(new Intent(BioVoxService.MSG_VOICEPRINT_PROGRESS_END));
				settings.setUpdating(false);
				wakeLock.release();
				result[0] = -5;
				return result;
			}
			
			Util.log("Calculando la nueva firma...");
			result = BioVoxWrapper.calculateSignatureFromFile(fileids.getAbsolutePath(), BioVoxWrapper.numOfSignatures());
			
			final boolean success = (int)result[0]==0;
			
			int calibrado = 0;
			Util.log("Firma mejorada. Archivo de calibración: " + settings.voiceprintCalibrationFile());
			// Calibration runs from the stored file with the base level reset to 1.0. The
			// calibration file is deleted and cleared whether or not the signature succeeded.
			if(settings.voiceprintCalibrationFile()!=null)
			{
				if(success)
				{
					int resBSL = cambiarBaseSecurityLevel(1.0, true);
					if(resBSL>=0)
						recreateBioVox();
					// Calibrar con voiceprintCalibrationFile y guardar el nuevo SL y nuevo BSL
					calibrado = calibrateSecurityLevel(null, 0);
				}
				File f = new File(settings.voiceprintCalibrationFile());
    			f.delete();
    			settings.setVoiceprintCalibrationFile(null);
    			Util.log("Calibración finalizada");
    		}
			
			// Notifica fin de creación de la firma
			settings.setUpdating(false);
			// Only a calibration result of 1 lets the notification's Save button confirm directly.
			// Otherwise Save opens microphone calibration first.
			if(success)
			{
				settings.setUpdated(true);
				sendBroadcast(new Intent(BioVoxService.MSG_VOICEPRINT_PROGRESS));
				showResultsNotification(calibrado == 1);
				if(supervisada)
				{
					// Si la mejora es supervisada sólo se almacenará al guardar
					// hay que eliminar los ficheros de la old para consolidar la supervisada posteriormente
					Util.log("Al guardar se borrará la mejora automática existente");
					// A supervised result is kept only if the user saves it. This flag makes the
					// save step remove the automatic improvement rather than consolidate it.
					settings.setDeleteAutoImprovementFiles(true);
				}
				else
				{
					// An automatic improvement is saved without consolidating. VU.sign.cons and
					// the consolidated folder change only through the confirm action.
					saveSignatures(false, 0);
				}
			}
			else
			{
				Util.log("Error al crear la nueva firma: " + result[0]);
				loadSignatures();
				sendBroadcast(new Intent(BioVoxService.MSG_VOICEPRINT_PROGRESS_END));
			}
			
			wakeLock.release();
		}
		
		return result;
	}
	
	/**
	 * Returns the list with the names of missing files removed, or null for null. For example,
	 * "a,b,c" with b missing gives "a,c", and with a missing gives "b,c".
	 */
	protected String appendToFileids(String filePath, String listaStr, OutputStreamWriter osw) throws IOException
	{
		if(listaStr==null)
		{
			listaStr = null;
		}
		else
		{
			String[] listaArchivos = listaStr.split(",");

			for(int i=0; i<listaArchivos.length; i++)
			{
				File file = new File(filePath + listaArchivos[i]);
				if(file.exists())
				{
					Util.log(" -> " + listaArchivos[i]);
					osw.append(filePath + listaArchivos[i] + "\n");
				}
				else
				{
					// Quitar de la lista los archivos que ya no existen
					if(i==0)
						listaStr = listaStr.replace((listaArchivos[i] + ","),"");
					else
						listaStr = listaStr.replace(("," + listaArchivos[i]),"");
				}
			}
		}
		return listaStr;
	}
	
	/**
	 * Turns the bytes pending for automatic improvement into a percentage of 100000 and shows a
	 * toast when a threshold is crossed.
	 */
	protected BroadcastReceiver receiver = new BroadcastReceiver()
    {
		@Override
        public void onReceive(Context context, Intent intent)
		{
             if(intent.getAction().equals(MSG_TO_UPDATE_SIGN))
            	 // Cuando se recibe la notificación avisa del avance en el proceso de mejora
				{
					long falta = Constants.N_BYTES_INCR_MEJORA_CONTINUA - settings.getVoiceprintUpdatesSize();
					// 100 minus the remaining percentage, which is pending bytes divided by 1000.
					// For example, 60000 pending leaves 40000 remaining, so the result is 100 - 40
					// = 60.
					long llevo = (long)(100.0f - 100L * falta / 100000.0f);
					if(llevo< 100)
					{
						Util.log("Hay " + settings.getVoiceprintUpdatesSize() + " Bytes para mejora continua.");
						long antes = settings.lastUpdateProgress();
	
						// Only the lowest newly crossed threshold is shown per broadcast. A jump
						// from 10 to 60 shows 25%, and 50% waits for the next broadcast.
						if(llevo>=25 && antes<25)
							Toast.makeText(context, getResources().getString(R.string.txt_voiceprint_update_progress) + " 25%.", Toast.LENGTH_SHORT).show();
						else if(llevo>=50 && antes<50)
							Toast.makeText(context, getResources().getString(R.string.txt_voiceprint_update_progress) + " 50%.", Toast.LENGTH_SHORT).show();
						else if(llevo>=75 && antes<75)
							Toast.makeText(context, getResources().getString(R.string.txt_voiceprint_update_progress) + " 75%.", Toast.LENGTH_SHORT).show();
						else if(llevo>=90 && antes<90)
							Toast.makeText(context, getResources().getString(R.string.txt_voiceprint_update_progress) + " 90%.", Toast.LENGTH_SHORT).show();
					}
					else
					{
						// At 100% or more this toast repeats on every broadcast, since no earlier
						// progress value suppresses it.
						Util.log("Mejora contínua lista para aplicar.");
						Toast.makeText(context, getResources().getString(R.string.txt_ready_to_update), Toast.LENGTH_SHORT).show();
					}
					settings.setLastUpdateProgress(llevo);
				}
        }
    };
}
