package es.mivelin.voiceunlock.jni;

import android.content.Context;
import android.content.res.AssetManager;
import android.widget.Toast;

import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.model.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BioVoxWrapper {

	static
	{
		System.loadLibrary("BioVox_ndk"); //Antes que BioVoxWrapper
		System.loadLibrary("BioVoxWrapper");
	}

	/**
	 * This is set by createBioVox(Context) and stays empty until then, or when copying the
	 * signatures asset fails.
	 */
	public static String signaturesFilePath = "";
	
	public native static int initLicense(Object appContext);
	public native static float[] calculateSignatureFromFile(String wavFile_path, int creationCount);
	public native static float[] calculateSignatureFromBuffer(short[] data, int nDataBytes, int creationCount);
	public native static int identifySpeaker(String wavFile_path, int max_identifications, String outputXMLFile_path);
	public native static float[] verifySpeakerFromFile(String wavFile_path, int speakerId);

	
	public native static float[] verifySpeaker(short[] buffer, int nSamplesSignal, int nDataBytes, int speakerId);
	public native static int preprocess(short[] buffer, int nSamplesSignal);
	public native static void cleanPreprocess();
	
	public native static float signatureQuality(int i);

	/**
	 * Setter del parámetro de nivel de seguridad de BioVox 
	 * 
	 * @param level Nuevo nivel de seguridad
	 */
	public native static void changeSecurityLevel(int level);
	public native static int currentSecurityLevel( );
	public native static int maxSecurityLevel( );

	public native static int loadSignatures(String file_path);
	public native static int saveSignatures(String file_path);
	public native static int deleteSignature (int speaker_id);
	public native static int numOfSignatures();

	public native static int createBioVox(String cfgFile_path);
	public native static void destroyBioVox();


	/**
	 * Replacement works on each 1024-byte read separately, so oldStr is replaced only when it
	 * falls inside one read. The buffer is swapped for the edited bytes, and later reads use that
	 * array's length.
	 */
	private static void copyFile(InputStream in, OutputStream out, String oldStr, String newStr) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while((read = in.read(buffer)) != -1){
			int length = read;
			
			if(oldStr != null && newStr != null){
				byte[] strBuffer = new byte[read];
				for(int i =0; i < read; i++)
					strBuffer[i] = buffer[i];

				String readStr = new String(strBuffer);
				readStr = readStr.replace(oldStr, newStr); //signatures_file_path
			
				buffer = readStr.getBytes();
				length = buffer.length;
			}
			out.write(buffer, 0, length);
		}
	}
	
	/**
	 * Returns the absolute path under files/VoiceUnlock. Returns "" when the folder cannot be
	 * written or created, or when the copy throws.
	 */
	private static String moveAsset(Context context, String assetFileName, String oldStr, String newStr, boolean forceReplace){
		
		String outputPath = ""; 
		
		if(!context.getFilesDir().canWrite()){
			//No se pueden guardar los archivos
			Toast.makeText(context, context.getResources().getString(R.string.txt_toast_problems_during_voice_unlock_init), Toast.LENGTH_SHORT).show();
		}
		else {
			
			//Obtener carpeta de ficheros internos
			String internalFilesPath = context.getFilesDir().getPath();
			File file = new File(internalFilesPath, Constants.VOICEUNLOCK_FOLDER);
			if(!file.exists()){
				boolean created = file.mkdirs();
				
				//No se ha podido crear el directorio
				if(!created){
					Toast.makeText(context, context.getResources().getString(R.string.txt_toast_problems_during_voice_unlock_init), Toast.LENGTH_SHORT).show();
					return "";
				}
			}

			//La ruta de guardado está en la carpeta de ficheros internos
			outputPath = file.getAbsolutePath() + File.separator + assetFileName;
			
			//Comprobar si ya existe el archivo
			if(!forceReplace){
				file = new File(outputPath);
				if(file.exists())
					return outputPath; //No es necesario copiar, ya existe
			}
			
			
			try {
				AssetManager assetManager = context.getAssets();

				InputStream in = null;
				OutputStream out = null;

				in = assetManager.open(assetFileName);
				out = new FileOutputStream(outputPath);

				copyFile(in, out, oldStr, newStr);
				
				in.close();
				in = null;
				out.flush();
				out.close();
				out = null;

			} catch(IOException e) {
				// Callers receive "" and pass it on, for example to the native createBioVox. A
				// partly written file is removed, so the next start copies it again.
				new File(outputPath).delete();
				outputPath = "";
			}
		}
		
		return outputPath;
	}
	
	private static String moveAsset(Context context, String assetFileName, boolean forceReplace){
		return moveAsset(context, assetFileName, null, null, forceReplace);
	}
	
	public static int createBioVox(Context context) {
		// The signatures file must be copied first, because its final path is written into the
		// configuration file.
		signaturesFilePath =  moveAsset(context, Constants.signFileName, false); //No forzar la sustitución de la firma demo
		
		//Copiar archivo de configuración reemplazando "signatures_file_path" con la ruta real
		String cfgFilePath = moveAsset(context, Constants.cfgFileName, "signatures_file_path", signaturesFilePath, false);
		
		return BioVoxWrapper.createBioVox(cfgFilePath);

	}
}
