package es.mivelin.voiceunlock.model;

import android.Manifest;
import android.media.AudioFormat;

public class Constants {
	
	//Flags para debug
	public static final boolean DEBUG_MODE = false; //Siempre está a false en producción, habilita en desarrollo cualquier función que no deba estar disponible
	public static final boolean LOG_DEBUG = false; //Siempre está a false en producción, habilita los Logs en desarrollo
		
	public static final boolean TRIAL_MODE = true; //Si es false genera la versión full
	
	public static final String LOG = "VOICE_UNLOCK";
	
	public static final boolean TRIM_INTERNAL_SILS = false;

	public static final String ACTION_REQUEST_VU_PARAMS = "es.drarerel.dtec.voiceunlock.free.REQUEST_VU_PARAMS";
	public static final String ACTION_RESULT_VU_PARAMS = "es.drarerel.dtec.voiceunlock.premium.RESULT_VU_PARAMS";

	/**
	 * 300 s × 16000 samples/s = 4,800,000, matching MAX_SECONDS_TO_CREATE_SIGN.
	 */
	public static final double MAX_SAMPLES_TO_CREATE_SIGN =  300*16000;
	/**
	 * 5 s × 16000 = 80,000. The fast-CPU value is a fifth of that, 16,000, and the slow-CPU value
	 * is the full 80,000.
	 */
	public static final double N_SAMPLES_TO_VERIF =  5*16000;
	public static final double N_BYTES_PREPROCESS_FAST_CPU =  N_SAMPLES_TO_VERIF/5;
	public static final double N_BYTES_PREPROCESS_SLOW_CPU =  N_SAMPLES_TO_VERIF;
	public static final double BYTES_AT_THE_END =  320.00000000000006; //20 ms
	/**
	 * At 16 kHz there are 16 samples per millisecond: 200 ms = 3200, 250 ms = 4000, 100 ms = 1600,
	 * 800 ms = 12800, 350 ms = 5600, 150 ms = 2400.
	 */
	public static final int N_BYTES_INTERNAL_SIL = 16*200; //200 ms
	/**
	 * 250 × 32 = 8000. This changes with TIMEOUT_BIP_TO_CREATION.
	 */
	public static final double N_SAMPLES_INIT_SILENCE_CREACION = Constants.TIMEOUT_BIP_TO_CREATION * 32;
	public static final double N_SAMPLES_INIT_SILENCE = 16*250; //250 ms
	public static final double N_SAMPLES_INTERNAL_SILENCE = 16*100; //100 ms
	public static final double N_SAMPLES_FINAL_SILENCE = 16*800; //800 ms
	/**
	 * 48000 samples are 3 s at 16 kHz.
	 */
	public static final double N_SAMPLES_INICIAL_SILENCE = 48000;
	public static final double N_SAMPLES_TO_INIT =  350*16;
	public static final double N_SAMPLES_MIN_VOZ = 150*16;
	public static final double N_SAMPLES_TO_GET_AVERAGE_VOLUME =  250*16;
	public static final double FACTOR_ESCALA_VOZ_BAJA = 0.5;
	
	public static final double FACTOR_ESCALA_VOZ_SILENCIO_CREACION = 4;
	public static final int MAX_SECONDS_TO_CREATE_SIGN = 300;
	public static final double FACTOR_ESCALA_VOZ_SILENCIO = 2.0;
	public static final double FACTOR_ESCALA_UMBRAL_SILENCIO = 0.7;
	public static final double FACTOR_ESCALA_MIN_VOL_VOZ = 0.3;
	
	public static final int GUARDAR_WAV = 0; //0 = false, 1 = true;
	
	public static final int LOCK_SCREEN_ERROR_MESSAGE_DURATION = 3000; //3 segundos
	
	//Porcentaje máximo del rango del BaseSecurityLevel para (re)calcular el SecurityLevel
	public static final double maxBSLAutomatico = 1.05; //No puede ser superior o igual a 2
	public static final double minBSLAutomatico = 0.95;//No puede ser inferior o igual a 0
	public static final int minSLAutomatico = 20;
	public static final int maxSLAutomatico = 80;
	public static final int stepSLAutomatico = 10;
	public static final double incrAutoBaseSecurityLevel  = 0.01;
	
	public static final int SecurityBoostRangeWidth = 10; 
	public static final int decrSLSobreMaxEncontrado = 30; //Valor de reducción del SL automático tras el último uso
	
	/**
	 * Both assets are copied into files/VoiceUnlock by BioVoxWrapper. The configuration asset must
	 * contain the text "signatures_file_path", which is replaced with the copied signatures path.
	 */
	public static final String cfgFileName = "demo.mp3";
	public static final String signFileName = "demosig.mp3";
	
	public static final String VOICEUNLOCK_FOLDER = "VoiceUnlock";
	
	public static final String VOICEUNLOCK_TEMP_FILE = "record__temp.raw";
	public static final String signFeatsFileName = "VU.sign.feat";
	public static final String acumFeatsFileName = "VU.acum.feat";
	public static final String consSignFileName = "VU.sign.cons";
	public static final String consSignFeatsFileName = "VU.sign.feat.cons";
	public static final String tempSignFeatsFileName = "VU.sign.feat.temp";
	public static final String tempAcumFeatsFileName = "VU.acum.feat.temp";
	public static final String effectiveFeatsDir = "Effective";
	public static final String supervisedFeatsDir = "Supervised";
	public static final String consolidatedFeatsDir = "Consolidated";
	
	//Umbral de auto-calibración
	public static final long N_BYTES_AUTO_CALIBRATION = 3000; 

	/**
	 * At 32000 bytes per second these are about 15.6 s and 3.1 s of audio.
	 */
	public static final long MAX_N_BYTES_MEJORA_CONTINUA = 500000;
	public static final long N_BYTES_INCR_MEJORA_CONTINUA = 100000;
	
	//Nombre del archivo que contiene los loggings de los audios
	public static final String autoImprovementFileids = "VU.autoimprovement.fileids";
	
	/**
	 * All four permissions are requested together, and the two request codes differ so their
	 * results can be told apart.
	 */
	public static final String[] FULL_PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE };
	public static final int MY_FULL_PERMISSIONS_REQUEST = 1234570;
	public static final int MY_PERMISSIONS_REQUEST_TO_ENABLE = 1234591;
	
	public static final int RECORDER_CHANNELS = 16; //AudioFormat.CHANNEL_CONFIGURATION_MONO = 16
	/**
	 * RECORDER_BPP is used as bits per sample in N_BYTES_PER_SECOND: 16000 × 16 / 8 = 32000.
	 * Changing it changes every byte-rate figure derived from it.
	 */
	public static final int RECORDER_BPP = 16; 
	public static final int RECORDER_SAMPLERATE = 16000;
	public static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	public static final int N_BYTES_PER_SECOND = RECORDER_SAMPLERATE*RECORDER_BPP/8; //32000
	/**
	 * At 32000 bytes per second these are 10 s and 60 s of audio.
	 */
	public static final int N_BYTES_SMALL_INIT_BUFFER = 320000;
	public static final int N_BYTES_BIG_INIT_BUFFER = 1920000;
	
	public static final long TIMEOUT_BIP_TO_CREATION = 250; //en ms
	public static final int TEXT_TO_UNLOCK_MODE = 1;	
	public final static String EXTRA_SPEAKER_ID = "EXTRA_SPEAKER_ID";
	public static final String EXTRA_QUALITY = "EXTRA_QUALITY";
	/**
	 * Sender and TestSignResultActivity must use these same keys. The value "MAX_SIL_VOLUME" is
	 * the key, not the constant's name.
	 */
	public final static String EXTRA_MATCHING_SCORE = "EXTRA_MATCHING_SCORE";
	public final static String EXTRA_ACCEPTED = "EXTRA_ACCEPTED";
	public final static String EXTRA_MAX_SIL_VOLUME = "MAX_SIL_VOLUME";
	
	public final static int default_semaphore_duration = 750;//Duración del semáforo en milisegundos
	public final static int NSuccessfullUnlocksToRateApp = 10;
	
	//Notificaciones
	public static final int VU_PROGRESS_NOTIFICATION_ID = 1325;
	/**
	 * Notification IDs must stay distinct, or posting one notification replaces another with the
	 * same ID.
	 */
	public static final int VU_RESULT_NOTIFICATION_ID = 1326;
	public static final int VU_RATE_NOTIFICATION_ID = 1327;
	public static final int VU_DISABLED_NOTIFICATION = 1328;
	public static final int MaxNotificationIconStates = 26;
	public static final int MaxNotificationProgress = 100;
	
	public static final String baseSecurityLevel = "BASE_SECURITY=";
	public final static int scroll_step_offset = 60;
	
	
	public static final String lockBackgroundImg = "lockBg.png";
	
}
