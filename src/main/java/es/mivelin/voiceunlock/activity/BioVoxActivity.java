package es.mivelin.voiceunlock.activity;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.component.SoundWaveView;
import es.mivelin.voiceunlock.model.Constants;
import es.mivelin.voiceunlock.util.Util;

import java.io.ByteArrayOutputStream;

/**
 * Base de las actividades que graban voz (creación, mejora y verificación). Graba con AudioRecord
 * en un hilo aparte, muestra la onda, guarda la voz en preprocessByteArrayOutputStream y, al
 * terminar, llama a recordDidStop en el hilo de la interfaz.
 */
public class BioVoxActivity extends BaseActivity {

	public enum TipoBioVox { CREACION, MEJORA_SUPERVISADA, VERIFICACION }

	public enum EstadosGrabacion { PARADO, GRABANDO, FIN_CON_VOZ, FIN_SIN_VOZ }

	/** Muestras por trama analizada (20 ms). */
	protected static final int SAMPLES_PER_FRAME = Constants.RECORDER_SAMPLERATE / 50;
	/** Nivel de fondo mínimo, para que el silencio digital no convierta cualquier ruido en voz. */
	protected static final float MIN_BACKGROUND_LEVEL = 50.f;

	protected TipoBioVox tipo = TipoBioVox.VERIFICACION;
	protected volatile EstadosGrabacion EG = EstadosGrabacion.PARADO;
	protected String title = "";
	protected String action = "";

	protected TextView titleText;
	protected TextView instructionsText;
	protected TextView messageText;
	protected View spinner;
	protected TextView spinnerText;
	protected ProgressBar progressBar;
	protected Button controlButton;
	protected SoundWaveView soundWave;

	protected volatile boolean lowVoice = false;
	protected volatile float maxSilVolume = 0.f;
	protected ByteArrayOutputStream preprocessByteArrayOutputStream = new ByteArrayOutputStream();

	protected AudioRecord recorder;
	protected volatile boolean stopRequested;
	protected volatile boolean userStopped;
	protected volatile boolean wavePending;

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		titleText = (TextView) findViewById(R.id.txt_title);
		// El título del layout se mantiene salvo que la subclase ponga otro.
		title = titleText.getText().toString();
		instructionsText = (TextView) findViewById(R.id.txt_instructions);
		messageText = (TextView) findViewById(R.id.txt_message);
		spinner = findViewById(R.id.div_spinner);
		spinnerText = (TextView) findViewById(R.id.txt_spinner);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		controlButton = (Button) findViewById(R.id.btn_control);
		soundWave = (SoundWaveView) findViewById(R.id.div_visualizer);
		if (!controlButton.hasOnClickListeners()) {
			controlButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					accion();
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		titleText.setText(title);
		titleText.setTypeface(bariolRegular);
		if (EG != EstadosGrabacion.GRABANDO) {
			controlButton.setText(action);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Salir de la pantalla detiene la grabación sin resultado.
		cancelRecording();
	}

	/** Detiene la grabación en curso sin resultado. */
	protected void cancelRecording() {
		if (EG == EstadosGrabacion.GRABANDO) {
			stopRecorder();
			recordDidStop(false, false);
		}
	}

	/** El botón de control: empieza a grabar, o para si ya se está grabando. */
	protected void accion() {
		if (EG == EstadosGrabacion.GRABANDO) {
			userStopped = true;
			stopRequested = true;
		} else {
			startRecording();
		}
	}

	protected void startRecording() {
		if (EG == EstadosGrabacion.GRABANDO) {
			return;
		}
		liberarBuffers();
		lowVoice = false;
		stopRequested = false;
		userStopped = false;
		int minBuffer = AudioRecord.getMinBufferSize(Constants.RECORDER_SAMPLERATE,
				AudioFormat.CHANNEL_IN_MONO, Constants.RECORDER_AUDIO_ENCODING);
		try {
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, Constants.RECORDER_SAMPLERATE,
					AudioFormat.CHANNEL_IN_MONO, Constants.RECORDER_AUDIO_ENCODING,
					Math.max(minBuffer, Constants.N_BYTES_PER_SECOND));
			recorder.startRecording();
			if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
				throw new IllegalStateException("AudioRecord did not start");
			}
		} catch (Exception e) {
			Util.log("No se puede grabar: " + e);
			stopRecorder();
			EG = EstadosGrabacion.PARADO;
			Toast.makeText(context, getString(R.string.txt_toast_problems_during_audio_recording), Toast.LENGTH_LONG).show();
			recordDidStop(false, true);
			return;
		}
		EG = EstadosGrabacion.GRABANDO;
		controlButton.setText(R.string.btn_stop);
		controlButton.setEnabled(true);
		final AudioRecord rec = recorder;
		Thread recordingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				record(rec);
			}
		}, "BioVoxRecorder");
		recordingThread.start();
	}

	/**
	 * Lee el micrófono hasta que se pide parar o hasta que la verificación termina sola. Mide el
	 * nivel de fondo con las primeras muestras y cuenta como voz las tramas que lo superan.
	 */
	protected void record(AudioRecord rec) {
		final boolean verificacion = tipo == TipoBioVox.VERIFICACION;
		final int nInitSilence = (int) (verificacion ? Constants.N_SAMPLES_INIT_SILENCE : Constants.N_SAMPLES_INIT_SILENCE_CREACION);
		final double factorVoz = verificacion ? Constants.FACTOR_ESCALA_VOZ_SILENCIO : Constants.FACTOR_ESCALA_VOZ_SILENCIO_CREACION;
		final long maxSamples = (long) Constants.MAX_SECONDS_TO_CREATE_SIGN * Constants.RECORDER_SAMPLERATE;
		short[] frame = new short[SAMPLES_PER_FRAME];
		byte[] bytes = new byte[SAMPLES_PER_FRAME * 2];
		long total = 0, voiceSamples = 0, silenceAfterVoice = 0;
		double backgroundSum = 0;
		int backgroundSamples = 0, peak = 0;
		float background = MIN_BACKGROUND_LEVEL;
		boolean selfEnded = false;

		while (!stopRequested) {
			int read = rec.read(frame, 0, frame.length);
			if (read <= 0) {
				if (read < 0) {
					break;
				}
				continue;
			}
			total += read;
			double energy = 0;
			int framePeak = 0;
			for (int i = 0; i < read; i++) {
				energy += (double) frame[i] * frame[i];
				framePeak = Math.max(framePeak, Math.abs(frame[i]));
				bytes[2 * i] = (byte) (frame[i] & 0xff);
				bytes[2 * i + 1] = (byte) ((frame[i] >> 8) & 0xff);
			}
			float rms = (float) Math.sqrt(energy / read);
			showWave(bytes, read * 2);

			if (backgroundSamples < nInitSilence) {
				backgroundSum += energy;
				backgroundSamples += read;
				background = Math.max(MIN_BACKGROUND_LEVEL, (float) Math.sqrt(backgroundSum / backgroundSamples));
				maxSilVolume = background;
				continue;
			}
			synchronized (preprocessByteArrayOutputStream) {
				preprocessByteArrayOutputStream.write(bytes, 0, read * 2);
			}
			if (rms > background * factorVoz) {
				voiceSamples += read;
				silenceAfterVoice = 0;
				peak = Math.max(peak, framePeak);
			} else if (voiceSamples > 0) {
				silenceAfterVoice += read;
			}

			if (verificacion) {
				if (voiceSamples >= Constants.N_SAMPLES_MIN_VOZ && silenceAfterVoice >= Constants.N_SAMPLES_FINAL_SILENCE) {
					selfEnded = true;
				} else if (voiceSamples >= Constants.N_SAMPLES_TO_VERIF) {
					selfEnded = true;
				} else if (voiceSamples < Constants.N_SAMPLES_MIN_VOZ && total - backgroundSamples >= Constants.N_SAMPLES_INICIAL_SILENCE) {
					selfEnded = true;
				}
			} else if (total >= maxSamples) {
				selfEnded = true;
			}
			if (selfEnded) {
				break;
			}
		}
		stopRecorder();

		if (!selfEnded && !userStopped) {
			return; // Parada sin resultado (onPause).
		}
		lowVoice = voiceSamples >= Constants.N_SAMPLES_MIN_VOZ
				&& peak < Constants.FACTOR_ESCALA_MIN_VOL_VOZ * Constants.FACTOR_ESCALA_VOZ_BAJA * Short.MAX_VALUE;
		EG = voiceSamples < Constants.N_SAMPLES_MIN_VOZ ? EstadosGrabacion.FIN_SIN_VOZ : EstadosGrabacion.FIN_CON_VOZ;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				recordDidStop(true, false);
			}
		});
	}

	protected void showWave(byte[] bytes, int length) {
		// Una sola actualización pendiente a la vez: la onda muestra la trama más reciente.
		if (soundWave == null || wavePending) {
			return;
		}
		wavePending = true;
		final byte[] copy = new byte[length];
		System.arraycopy(bytes, 0, copy, 0, length);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				soundWave.update(copy);
				wavePending = false;
			}
		});
	}

	protected synchronized void stopRecorder() {
		stopRequested = true;
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (IllegalStateException e) {
				Util.log("AudioRecord.stop: " + e);
			}
			recorder.release();
			recorder = null;
		}
	}

	/**
	 * Fin de la grabación. userAsked es true cuando hay muestras que procesar (parada pedida o fin
	 * de la verificación); recorderIsLocked, cuando el micrófono no pudo usarse.
	 */
	protected void recordDidStop(boolean userAsked, boolean recorderIsLocked) {
		controlButton.setText(action);
		// Mientras se procesan las muestras el botón queda desactivado; las subclases lo reactivan.
		controlButton.setEnabled(!userAsked);
		if (!userAsked) {
			EG = EstadosGrabacion.PARADO;
		}
	}

	/** Convierte PCM de 16 bits little-endian en muestras. */
	protected short[] getAudioSamples(ByteArrayOutputStream stream) {
		byte[] bytes;
		synchronized (stream) {
			bytes = stream.toByteArray();
		}
		short[] samples = new short[bytes.length / 2];
		for (int i = 0; i < samples.length; i++) {
			samples[i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
		}
		return samples;
	}

	protected void liberarBuffers() {
		synchronized (preprocessByteArrayOutputStream) {
			preprocessByteArrayOutputStream.reset();
		}
	}
}
