/*
 * Tests the broadcast hand-over between this app and the Premium package. setUp gives this app and
 * PREMIUM the same signature and a third package another one, and sets a fallback password and
 * recording mode 6. request() broadcasts REQUEST_VU_PARAMS, lets time pass and collects the
 * RESULT_VU_PARAMS broadcasts addressed to PREMIUM, failing if any is addressed to the other
 * package. The tests check that answer's extras, file copies and toasts, and that DISABLE_DEFAULT
 * turns the lock manager off only when it comes from a package signed like this one.
 */
package es.mivelin.voiceunlock.service;

import static es.mivelin.voiceunlock.AppHost.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import es.mivelin.voiceunlock.AppHost;
import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.model.VUSettings;

/** The hand-over to the Premium version: REQUEST_VU_PARAMS answered, DISABLE_DEFAULT obeyed. */
@RunWith(RobolectricTestRunner.class)
public class KeyguardServiceHandOverTest {

	static final String PREMIUM = "es.mivelin.voiceunlock.premium";

	VUSettings settings;

	@Before
	public void setUp() {
		AppHost.startServices();
		settings = new VUSettings(app());
		settings.setFallbackPassword("abcd");
		settings.setModoGrabacion(6);
		// The Premium version, signed as this app, and another app signed otherwise.
		Signature ours = new Signature("0102030405");
		// This app is already installed, so its package info is edited in place; installPackage
		// adds the other two.
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).signatures = new Signature[]{ours};
		install(PREMIUM, ours);
		install("org.other.app", new Signature("0909"));
	}

	private static void install(String name, Signature signature) {
		PackageInfo p = new PackageInfo();
		p.packageName = name;
		p.signatures = new Signature[]{signature};
		shadowOf(app().getPackageManager()).installPackage(p);
	}

	/** The Premium's request, and the answers sent back, by package. */
	private static List<Intent> request() {
		app().sendBroadcast(new Intent("es.drarerel.dtec.voiceunlock.free.REQUEST_VU_PARAMS"));
		// Time is advanced so the receiver can send its answer before the recorded broadcasts are
		// read.
		AppHost.idleFor(20);
		List<Intent> answers = new ArrayList<>();
		for (Intent i : shadowOf(app()).getBroadcastIntents()) {
			if ("es.drarerel.dtec.voiceunlock.premium.RESULT_VU_PARAMS".equals(i.getAction())) {
				// No answer may ever be addressed to the package signed otherwise.
				assertFalse("org.other.app".equals(i.getPackage()));
				if (PREMIUM.equals(i.getPackage())) answers.add(i);
			}
		}
		return answers;
	}

	@Test
	public void premiumRequestGetsVoiceprintFilesSettingsAndPassword() throws Exception {
		AppHost.ownerVoiceprint();
		List<Intent> answers = request();
		assertEquals(1, answers.size());
		Intent result = answers.get(0);
		File dir = new File(app().getFilesDir(), "VoiceUnlock");
		// Each pair names an extra and the file it must copy byte for byte, and the copy must live
		// outside the VoiceUnlock folder.
		for (String[] f : new String[][]{{"SIG_FILE", "demosig.mp3"}, {"SIGN_FEATS_FILE", "VU.sign.feat"}}) {
			File copy = new File(result.getStringExtra(f[0]));
			assertFalse(copy.getParentFile().equals(dir));
			assertArrayEquals(Files.readAllBytes(new File(dir, f[1]).toPath()), Files.readAllBytes(copy.toPath()));
		}
		assertEquals(settings.signCreationDate(), result.getLongExtra("SIGN_CREATION_DATE", 0));
		// 50 and 120 are what a fresh owner voiceprint stores; mode 6 and the password come from
		// setUp.
		assertEquals(50, result.getIntExtra("SECURITY_LEVEL", 0));
		assertEquals(120f, result.getFloatExtra("MAX_SIL_VOLUME", 0), 0f);
		assertEquals(6, result.getIntExtra("REC_MODE", 0));
		assertEquals("abcd", result.getStringExtra("FALLBACK_PASSWORD"));
		assertEquals(app().getString(R.string.txt_toast_exporting_voiceprint_from_free), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutVoiceprintOrCopyTheAnswerCarriesNoFiles() throws Exception {
		// Without a voiceprint an answer still comes, carrying the password but no signature file.
		Intent result = request().get(0);
		assertNull(result.getStringExtra("SIG_FILE"));
		assertEquals("abcd", result.getStringExtra("FALLBACK_PASSWORD"));
		assertEquals(app().getString(R.string.txt_toast_no_signature_detected_in_free_version), ShadowToast.getTextOfLatestToast());

		// External storage that can't hold the copies: the answer goes without them.
		AppHost.ownerVoiceprint();
		// A plain file set as external storage, so no folder can be made under it to hold the
		// copies.
		File notADir = File.createTempFile("storage", ".txt");
		ShadowEnvironment.setExternalStorageDirectory(notADir.toPath());
		// Earlier broadcasts are cleared so get(0) reads only the new answer.
		shadowOf(app()).clearBroadcastIntents();
		result = request().get(0);
		assertNull(result.getStringExtra("SIG_FILE"));
		assertNull(result.getStringExtra("SIGN_FEATS_FILE"));
		assertEquals(6, result.getIntExtra("REC_MODE", 0));
		assertEquals("abcd", result.getStringExtra("FALLBACK_PASSWORD"));

		// A feature file that can't be read: no files in the answer, no copies left behind.
		File storage = Files.createTempDirectory("storage").toFile();
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		// The deleted feature file makes reading it fail while the storage folder itself is
		// usable.
		new File(app().getFilesDir(), "VoiceUnlock/VU.sign.feat").delete();
		shadowOf(app()).clearBroadcastIntents();
		result = request().get(0);
		assertNull(result.getStringExtra("SIGN_FEATS_FILE"));
		// The VoiceUnlock folder must exist under the new storage yet be empty, so no copy
		// survives the failure.
		assertEquals(0, new File(storage, "VoiceUnlock").list().length);
	}

	@Test
	public void premiumDisableDefaultTurnsTheLockManagerOff() throws Exception {
		AppHost.keyguard.enableLockManager();
		assertTrue(settings.lockManagerIsUserEnabled());
		// An app signed otherwise lacks the signature permission: neither request reaches the service.
		for (String action : new String[]{KeyguardService.ACTION_DISABLE_VU_FREE_DEFAULT, "es.drarerel.dtec.voiceunlock.free.REQUEST_VU_PARAMS"}) {
			// A context for org.other.app sends each broadcast as that package.
			app().createPackageContext("org.other.app", 0).sendBroadcast(new Intent(action));
		}
		AppHost.idleFor(20);
		assertTrue(settings.lockManagerIsUserEnabled());
		// Exactly one answer shows the other package's earlier request produced none.
		assertEquals(1, request().size());
		app().sendBroadcast(new Intent(KeyguardService.ACTION_DISABLE_VU_FREE_DEFAULT));
		AppHost.idleFor(20);
		assertFalse(settings.lockManagerIsUserEnabled());
		assertEquals(app().getString(R.string.txt_toast_voiceunlock_disabled), ShadowToast.getTextOfLatestToast());
	}
}
