/*
 * Records a voice sample and uses it to calibrate the security level through bioVoxService. When
 * the service connects, the activity first cancels the result notification, saves the signatures
 * and broadcasts VOICEPRINT_PROGRESS_END; without a service it finishes. onResume either starts
 * recording at once or shows the calibration instructions, depending on an intent extra. When the
 * user stops recording, recordDidStop converts the preprocessed audio to samples and calibrates on
 * an AsyncTask. A result of 1 marks the app calibrated and closes the screen; any other result
 * opens ConfirmActivity with the not-calibrated message.
 */
package es.mivelin.voiceunlock.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.model.Constants;
import es.mivelin.voiceunlock.util.Util;

public class MicCalibrationActivity extends BioVoxActivity {

	/**
	 * Intent extra keys that callers set and onCreate reads.
	 */
	public static String FLAG_START_RECORDING_AT_INIT = "START_RECORDING_AT_INIT";
	public static String FLAG_NO_BACK_BUTTON = "NO_BACK_BUTTON";

	boolean guardar;
	boolean startAtInit;
	TextView explicacionText;

	@Override
	protected void onBioVoxServicesConnected() {
		super.onBioVoxServicesConnected();
		if (bioVoxService != null) {

        	//Guardo antes de calibrar
			Util.log("MicCalibration -> Guardar antes de calibrar.");

			//Borro la notificación de inicio de actualización
			final NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(Constants.VU_RESULT_NOTIFICATION_ID); //Cancelo
			
	        bioVoxService.saveSignatures(true, 0);
	        
	        //Envío el broadcast de fin de actualización.
            Intent i = new Intent ("VOICEPRINT_PROGRESS_END");	
            sendBroadcast(i);
			
		} else {
			Util.log("MicCalibrationActivity: bioVoxService = null");
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tipo = TipoBioVox.VERIFICACION;
		
        Util.log("MicCalibration::onCreate");
        setContentView(R.layout.activity_mic_calibration);
        
		explicacionText =  (TextView) findViewById(R.id.txt_instructions_top);
        explicacionText.setTypeface(bariolRegular);
        action = getString(R.string.txt_record);
		
		Intent myIntent = getIntent();
		guardar = myIntent.getBooleanExtra("CONFIRM_SIGNATURE_AND_CALIBRATE", false);
		startAtInit = myIntent.getBooleanExtra(FLAG_START_RECORDING_AT_INIT, false);
		
		// Callers can hide the back button so the screen cannot be left that way.
		if (myIntent.getBooleanExtra(FLAG_NO_BACK_BUTTON, false)) {
			findViewById(R.id.btn_back).setVisibility(View.GONE);
		}
		Util.log("Extra: guardar = " + guardar);
		
		Util.coloreView(context, findViewById(R.id.btn_back), false);

	}

	@Override
	protected void onResume() {
	    super.onResume();
	    // With the start flag, recording begins on every resume and the instructions are never
	    // shown.
	    if (startAtInit) {
	    	startRecording();
	    } else {
	        Util.log("MicCalibration::onResume");

	        instructionsText.setText(R.string.txt_instrucciones_calibracion);
	        instructionsText.setVisibility(View.VISIBLE);
	        explicacionText.setVisibility(View.VISIBLE);
	        messageText.setVisibility(View.GONE);
	    }
	}

	@Override
	protected void startRecording() {
		super.startRecording();
        Util.log("MicCalibration::startRecording");
        instructionsText.setVisibility(View.GONE);
        explicacionText.setVisibility(View.GONE);

        messageText.setText(Util.getRandomText(context, 1));
        messageText.setVisibility(View.VISIBLE);
	}

	public void close(View v) {
        Util.log("MicCalibration::close");
		finish();
	}
	
	@Override
	protected void recordDidStop(boolean userAsked, boolean recorderIsLocked) {
		super.recordDidStop(userAsked, recorderIsLocked);
		
        Util.log("MicCalibration::recordDidStop("+userAsked+", "+recorderIsLocked+")");
		
		// Only a stop requested by the user leads to calibration; other stops are handled by the
		// superclass alone.
		if (userAsked) {	
			
			spinner.setVisibility(View.VISIBLE);
			
			//En el caso del audio short[] podemos utilizar el stream de Preprocesado
			short samples[] = null;
			if (preprocessByteArrayOutputStream.size() >= 0 ) {
				samples = getAudioSamples(preprocessByteArrayOutputStream);
			}
			final short[] buffer = samples;
			final AsyncTask<Void, Void, Integer> tarea = new AsyncTask<Void, Void, Integer>() {

				@Override
				protected Integer doInBackground(Void... arg0) {
					Integer resultado;

					// -1 means no voice or too quiet a voice, and -2 means no service; otherwise
					// the service's own result is used. Only 1 counts as success.
					if (EG == EstadosGrabacion.FIN_SIN_VOZ || lowVoice) {
						resultado = -1;
					} else {
						if (bioVoxService == null) {
							resultado = -2;
						} else {
							resultado = bioVoxService.calibrateSecurityLevelFromBuffer(buffer, Constants.RECORDER_SAMPLERATE);
						}	
					}
					return resultado;
				}
				@Override
				protected void onPostExecute(Integer resultado) {
					super.onPostExecute(resultado);
					// Buffers, spinner and control button are reset on every outcome, before the
					// result is examined.
					liberarBuffers();
					spinner.setVisibility(View.GONE);
					controlButton.setEnabled(true);

					Util.log("Resultado calibración: " + resultado);
					
					if (resultado != 1) {
						Util.log("La calibración ha fallado");
						Intent i = new Intent(context, ConfirmActivity.class);
						i.putExtra(ConfirmActivity.TXT_CONFIRM_TYPE, ConfirmActivity.TIPO_NO_CALIBRADO);
						startActivity(i);
						// When started by the flag, a failure closes this screen behind the
						// confirm dialog; otherwise the instructions are shown again so the user
						// can retry.
						if (startAtInit) {
							finish();
						} else {
					        instructionsText.setText(R.string.txt_instrucciones_calibracion);
					        instructionsText.setVisibility(View.VISIBLE);
					        explicacionText.setVisibility(View.VISIBLE);
					        messageText.setVisibility(View.GONE);
						}
					} else {
						Util.log("Calibración correcta");
						settings.setCalibrated(true);
						
						finish();
					}
					
		            
				}
			};
			Util.log("Voy a calibrar");

			try {
				// From Honeycomb on, execute() runs tasks one after another on a shared serial
				// executor, so the thread-pool executor is chosen to run the task in parallel.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
	            {
					tarea.execute();
	            }
	            else
	            {
	                tarea.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	            }
				Util.log("Ejecutando tarea asincrona para calibrar.");
			} catch (IllegalStateException e) {
				Util.log("Excepción al calibrar: Cancelo las tareas pendientes");
				tarea.cancel(true);

                liberarBuffers();
				spinner.setVisibility(View.GONE);
				controlButton.setEnabled(true);
				if (bioVoxService != null) {
					bioVoxService.updateFeatsOnNewThread(false, false);
				}
				Toast.makeText(context, getResources().getString(R.string.txt_problems_during_sign_calibration_try_again), Toast.LENGTH_LONG).show();
			}

		}
	}

}
