/*
 * Starts recording each time the activity resumes and, once the user stops the recording, runs
 * speaker verification on the samples in an AsyncTask. The recording state, buffers, widgets and
 * bioVoxService all come from BioVoxActivity. An out-of-range code in result0 shows a toast and
 * closes the activity. An in-range code opens TestSignResultActivity with the score and an
 * accepted flag.
 */
package es.mivelin.voiceunlock.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.model.BioVoxResult;
import es.mivelin.voiceunlock.model.Constants;
import es.mivelin.voiceunlock.util.Util;

/**
 *	Actividad que testea el desbloqueo por voz.
 *
 */
public class TestSignActivity extends BioVoxActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		tipo = TipoBioVox.VERIFICACION;
		setContentView(R.layout.activity_biovox);
		title = getString(R.string.txt_title_test);	
		action = getString(R.string.txt_record);
	}
		
	@Override
	protected void onResume() 
	{
		super.onResume();
		messageText.setText(Util.getRandomText(context,2));
		messageText.setVisibility(View.VISIBLE);
		spinnerText.setText(getString(R.string.txt_unlocking));
		spinner.setVisibility(View.GONE);				
		// Recording restarts on every resume, not only the first.
		startRecording();
	}
	
	/**
	 * Método que cierra la Actividad activa y recupera la anterior
	 * @param v Ambito de la interfaz GUI.
	 */
	public void close(View v)
	{
		finish();
	}
	
	@Override
	protected void recordDidStop(final boolean userAsked, final boolean recorderIsLocked) 
	{
		super.recordDidStop(userAsked, recorderIsLocked);
		// Only a stop the user asked for starts verification.
		if (userAsked)
		{
			spinner.setVisibility(View.VISIBLE);
			// The samples are copied out on the UI thread before the task starts; the buffers are
			// freed later, in onPostExecute, by liberarBuffers.
			final short[] samples = (preprocessByteArrayOutputStream.size() >= 0 ? getAudioSamples(preprocessByteArrayOutputStream):null);
			AsyncTask<Void, Void, BioVoxResult> tarea = new AsyncTask<Void, Void, BioVoxResult>() 
			{	
				@Override
				protected BioVoxResult doInBackground(Void... params) 
				{
					BioVoxResult result;
					// -1 marks no voice or low voice, and -2 marks a missing service. Both fall
					// into the out-of-range branch below. A low voice is still verified here, off
					// the UI thread, when the service is bound; its result is not shown.
					if (EG == EstadosGrabacion.FIN_SIN_VOZ || lowVoice)
					{
						if (lowVoice && bioVoxService != null)
							bioVoxService.verifySpeaker(samples,Constants.RECORDER_SAMPLERATE);
						result = new BioVoxResult(-1.0F, 0.0F);
					}
					else
					{
						if(bioVoxService == null)
							result = new BioVoxResult(-2.0F, 0.0F);
						else
						{
							float[] scores = bioVoxService.verifySpeaker(samples,Constants.RECORDER_SAMPLERATE);
							result = new BioVoxResult(scores);
						}
					}
					return result;
				}
	
				@Override
				protected void onPostExecute(BioVoxResult result) 
				{
					super.onPostExecute(result);
					liberarBuffers();
					spinner.setVisibility(View.GONE);
					controlButton.setEnabled(true);
				
					Util.log("Estado Grabación: "+ EG +" Codigo de retorno: "+result.result0);
					int maxResultado;
					// The largest valid code depends on ultra-short mode; for example, with it off
					// a result0 of 2 is above 1 and so gets the generic toast.
					if (settings.ultraShortEnabled())
						maxResultado = 3;
					else
						maxResultado = 1;
					// Un código fuera de rango indica que la verificación no pudo completarse
					if (result.result0 < 0 ||  result.result0 > maxResultado)
					{
						switch ((int)result.result0) 
						{
							case -1:
								if (lowVoice)
								{
									Toast.makeText(context, getResources().getString(R.string.txt_low_level_to_verify), Toast.LENGTH_LONG).show();
								}
								else
									Toast.makeText(context, getResources().getString(R.string.txt_not_enought_audio_to_verify_vu), Toast.LENGTH_LONG).show();
								break;
							// Codes -210 and -211 share their own message; every other
							// out-of-range code, -2 included, gets the generic one.
							case -210: case -211:
								Toast.makeText(context, getResources().getString(R.string.txt_not_enought_audio_to_verify_bv), Toast.LENGTH_LONG).show();
								break;
							default:
								Toast.makeText(context, getResources().getString(R.string.txt_toast_problems_during_sign_verification), Toast.LENGTH_LONG).show();
								break;
						}
						finish();
					}
					else if (bioVoxService != null)
					{
						messageText.setVisibility(View.GONE);
						Intent intent = new Intent(context, TestSignResultActivity.class);
						intent.putExtra("EXTRA_MATCHING_SCORE", result.result1);
						intent.putExtra("EXTRA_ACCEPTED",
								(result.result0 == 1.0F || (settings.ultraShortEnabled() && result.result0 == 3.0F)));
						context.startActivity(intent); 
						finish();
					}
				}
			};	
			Util.log("Voy a verificar");
			try
			{
				// On newer platforms the thread-pool executor is used, so this task does not queue
				// behind other AsyncTasks.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
					tarea.execute();
				else
					tarea.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // Ejecución paralela de futuras tareas
				Util.log("Ejecutando tarea asincrona para verificar.");
			} 
			catch (IllegalStateException e) 
			{
				
				// If starting the task throws, the UI is reset as in onPostExecute, the service is
				// told to update without verifying, and the activity closes.
				Util.log("Cancelo las tareas pendientes");
				tarea.cancel(true);
				liberarBuffers();
				spinner.setVisibility(View.GONE);
				controlButton.setEnabled(true);
				if (bioVoxService != null)
					bioVoxService.updateFeatsOnNewThread(false,false);
				Toast.makeText(context, getResources().getString(R.string.txt_toast_problems_during_sign_verification), Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}
}
