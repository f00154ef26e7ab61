package es.mivelin.voiceunlock;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import es.mivelin.voiceunlock.jni.BioVoxWrapper;
import es.mivelin.voiceunlock.service.BioVoxService;
import es.mivelin.voiceunlock.service.KeyguardService;

/**
 * The tests' host: the part of Android that Robolectric leaves out (services bound, permissions
 * granted, a microphone fed with speech), and the engine created behind its refused licence.
 */
public final class AppHost {

	public static final String OWNER_SENTENCE = "My voice is my password, please open the phone for me now";

	public static BioVoxService bioVox;
	public static KeyguardService keyguard;

	private AppHost() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Creates both services as the system would and registers their binders. BioVoxService asks
	 * for the engine's licence, which the stand-in refuses; the tests then create the engine
	 * themselves and go on behind that check.
	 */
	public static void startServices() {
		Application app = app();
		BioVoxWrapper.destroyBioVox();
		bioVox = Robolectric.buildService(BioVoxService.class).create().get();
		BioVoxWrapper.createBioVox(app);
		keyguard = Robolectric.buildService(KeyguardService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BioVoxService.class),
				new ComponentName(app, BioVoxService.class), bioVox.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, KeyguardService.class),
				new ComponentName(app, KeyguardService.class), keyguard.onBind(null));
	}

	/** The owner's voiceprint, created from speech and saved as NewSignActivity's OK saves it. */
	public static void ownerVoiceprint() {
		float[] result = bioVox.calculateSignatureFromBuffer(speech("en-us", OWNER_SENTENCE), 16000);
		if ((int) result[0] != 0 || (int) result[1] != 1 || bioVox.saveSignatures(true, 120f) != 0) {
			throw new AssertionError("voiceprint not created");
		}
	}

	public static void grantPermissions() {
		shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
		ShadowSettings.setCanDrawOverlays(true);
	}

	/** Runs the main looper until the condition holds, letting background threads work. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the main looper for the given real time, for work that ends on its own. */
	public static void idleFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		waitFor(() -> System.currentTimeMillis() >= end);
	}

	/**
	 * Real speech from espeak-ng as 16 kHz 16-bit samples, with half a second of silence before
	 * (the recorder's background level) and none after. Voices: "en-us", "en-us+f3", ...
	 */
	public static short[] speech(String voice, String text) {
		try {
			File dir = new File(System.getProperty("java.io.tmpdir"), "vu-speech");
			dir.mkdirs();
			File raw = new File(dir, (voice + "_" + text).replaceAll("[^A-Za-z0-9+_-]", "_") + ".raw");
			if (!raw.exists()) {
				File wav = new File(dir, raw.getName() + ".wav");
				run("espeak-ng", "-v", voice, "-w", wav.getPath(), text);
				run("sox", wav.getPath(), "-r", "16000", "-c", "1", "-b", "16", "-e", "signed-integer",
						"-t", "raw", raw.getPath(), "pad", "0.5", "0");
			}
			byte[] bytes = Files.readAllBytes(raw.toPath());
			short[] samples = new short[bytes.length / 2];
			for (int i = 0; i < samples.length; i++) {
				samples[i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
			}
			return samples;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static void run(String... command) throws Exception {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		InputStream out = p.getInputStream();
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		out.transferTo(text);
		if (p.waitFor() != 0) {
			throw new AssertionError(String.join(" ", command) + ": " + text);
		}
	}

	/**
	 * Feeds the microphone: the samples as fast as they are read, then silence at the pace of a
	 * real microphone, as long as the recorder reads.
	 */
	public static void speak(short[] samples) {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int pos = 0;

			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
				for (int i = 0; i < size; i++) {
					buffer[offset + i] = pos < samples.length ? samples[pos] : 0;
					pos++;
				}
				if (pos > samples.length) {
					try {
						Thread.sleep(Math.max(1, size / 16));
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
				return size;
			}
		});
	}
}
