/*
 * Tests voiceprint creation in NewSignActivity. record binds the service, puts speech at the
 * microphone, starts and stops recording with the control button and waits until processing ends.
 * While it waits it samples the progress notification 1325 into progressSeen. A finished recording
 * leaves result notification 1326, whose save and discard actions are delivered straight to the
 * service's onStartCommand, while the activity's own ok and cancel buttons keep or drop the new
 * voiceprint. A separate test checks that the page buttons scroll the message on the main thread.
 */
package es.mivelin.voiceunlock.activity;

import static es.mivelin.voiceunlock.AppHost.bioVox;
import static es.mivelin.voiceunlock.AppHost.speech;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import es.mivelin.voiceunlock.AppHost;
import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.model.VUSettings;

/** Job 2: create a voiceprint in NewSignActivity, save or discard it. */
@RunWith(RobolectricTestRunner.class)
public class NewSignActivityTest {


	VUSettings settings;

	@Before
	public void setUp() {
		AppHost.grantPermissions();
		AppHost.startServices();
		settings = new VUSettings(AppHost.app());
	}

	/**
	 * Static so the lambda in record can set it; each test that reads it must first reset it to
	 * false.
	 */
	static boolean progressSeen;

	static NotificationManager nm() {
		return (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Records the speech until the control button stops it; returns once the result is shown. */
	static NewSignActivity record(short[] samples) {
		NewSignActivity a = Robolectric.buildActivity(NewSignActivity.class).setup().get();
		AppHost.waitFor(() -> a.bioVoxService != null);
		AppHost.speak(samples);
		a.controlButton.performClick();
		// Each 16-bit sample is two bytes, so stopping only once the buffer holds more than
		// samples.length × 2 bytes makes sure the whole speech was captured.
		AppHost.waitFor(() -> a.preprocessByteArrayOutputStream.size() > samples.length * 2);
		a.controlButton.performClick();
		AppHost.waitFor(() -> {
			// The progress notification may be gone by the time processing ends, so it is sampled
			// on every poll.
			progressSeen |= shadowOf(nm()).getNotification(1325) != null;
			// Processing is over when the buffer has been emptied and the cancel button is
			// visible.
			return a.preprocessByteArrayOutputStream.size() == 0 && a.cancelButton.getVisibility() == View.VISIBLE;
		});
		return a;
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/** Delivers the result notification's action with the given title as the system would. */
	private static void tapNotificationAction(int title) {
		Notification n = shadowOf(nm()).getNotification(1326);
		for (Notification.Action action : n.actions) {
			if (action.title.toString().equals(AppHost.app().getString(title))) {
				// Hands the action's saved intent to the service as a delivered start command,
				// with flags 0 and start id 1.
				bioVox.onStartCommand(shadowOf(action.actionIntent).getSavedIntent(), 0, 1);
				return;
			}
		}
		// Fails the test when the notification has no action with that title.
		throw new AssertionError("no action");
	}

	@Test
	public void recordedVoiceprintIsShownAndSaved() {
		progressSeen = false;
		// 14 s of voice, so the engine works long enough (over 0.1 s) for the progress notification to be seen.
		NewSignActivity a = record(speech("en-us", "Count with me: one, two, three, four, five, six, seven, eight, nine, ten, eleven, twelve, thirteen, fourteen, fifteen, sixteen, seventeen, eighteen, nineteen, twenty"));
		assertTrue(progressSeen);
		assertNotNull(shadowOf(nm()).getNotification(1326));
		int quality = (int) (bioVox.signatureQuality() * 100);
		// The quality label is the truncated percentage followed by " - ".
		assertEquals(quality + "% - ", text(a.percentageText));
		// On a first voiceprint there is no previous quality to show.
		assertEquals(View.GONE, a.findViewById(R.id.txt_last_quality_text).getVisibility());
		a.okButton.performClick();
		assertTrue(a.isFinishing());
		assertTrue(new File(AppHost.app().getFilesDir(), "VoiceUnlock/VU.sign.feat").exists());
		assertTrue(settings.signCreationDate() > 0);
		assertEquals(quality / 100f, settings.lastVoiceprintQuality(), 0.01f);
		assertEquals(a.maxSilVolume, settings.maxSilenceVolume(), 0f);
		assertTrue(settings.maxSilenceVolume() > 0);
		assertFalse(settings.isCreated());
		assertEquals(1, bioVox.numOfSignatures());
	}

	@Test
	public void closeDiscardsTheNewVoiceprintAndThePreviousComesBack() {
		// Saving a first voiceprint lets the second recording be compared with it.
		record(speech("en-us", AppHost.OWNER_SENTENCE)).okButton.performClick();
		float previous = bioVox.signatureQuality();
		long date = settings.signCreationDate();

		NewSignActivity a = record(speech("en-us", AppHost.OWNER_SENTENCE + ", and then tell me the weather in the garden today"));
		// The longer speech gives a higher quality, and the label shows the previous quality as a
		// truncated percentage.
		assertTrue(bioVox.signatureQuality() > previous);
		assertEquals(View.VISIBLE, a.findViewById(R.id.txt_last_quality_text).getVisibility());
		assertTrue(text(a.findViewById(R.id.txt_last_quality_text)).endsWith(": " + (int) (previous * 100) + "%"));
		// Cancel drops the new voiceprint, and the earlier quality and creation date come back.
		a.cancelButton.performClick();
		assertTrue(a.isFinishing());
		assertEquals(previous, bioVox.signatureQuality(), 0f);
		assertEquals(date, settings.signCreationDate());
		assertFalse(settings.isCreated());
	}

	@Test
	public void notificationSaveAndDiscardReachTheService() {
		NewSignActivity a = record(speech("en-us", AppHost.OWNER_SENTENCE));
		// Discard from the notification closes the screen, removes notification 1326 and leaves no
		// voiceprint.
		tapNotificationAction(R.string.txt_discard);
		AppHost.idleFor(50);
		assertTrue(a.isFinishing());
		assertNull(shadowOf(nm()).getNotification(1326));
		assertFalse(bioVox.signExist());
		assertFalse(settings.isCreated());

		a = record(speech("en-us", AppHost.OWNER_SENTENCE));
		// Save from the notification stores the voiceprint and its files.
		tapNotificationAction(R.string.txt_save);
		AppHost.idleFor(50);
		assertTrue(a.isFinishing());
		assertNull(shadowOf(nm()).getNotification(1326));
		assertTrue(bioVox.signExist());
		assertTrue(settings.signCreationDate() > 0);
		assertTrue(new File(AppHost.app().getFilesDir(), "VoiceUnlock/VU.sign.cons").exists());
	}

	@Test
	public void tooLittleVoiceShowsTheRetryMessage() {
		// One word is too little speech: the spinner shows the retry text, the result view and ok
		// stay hidden, and nothing is saved or notified.
		NewSignActivity a = record(speech("en-us", "Yes"));
		assertEquals(AppHost.app().getString(R.string.txt_problems_during_sign_creation_try_again), text(a.spinnerText));
		assertEquals(View.VISIBLE, a.spinner.getVisibility());
		assertEquals(View.GONE, a.mainView.getVisibility());
		assertEquals(View.GONE, a.okButton.getVisibility());
		assertFalse(bioVox.signExist());
		assertFalse(settings.isCreated());
		assertNull(shadowOf(nm()).getNotification(1326));
	}

	@Test
	public void pageButtonsScrollTheMessageOnTheUiThread() {
		NewSignActivity a = Robolectric.buildActivity(NewSignActivity.class).setup().get();
		// Forty NUL characters are each replaced by the sentence and a newline, which makes 40
		// lines, enough text to scroll by pages.
		a.messageText.setText(new String(new char[40]).replace("\0", AppHost.OWNER_SENTENCE + "\n"));
		AppHost.idleFor(100);
		List<Thread> threads = new ArrayList<>();
		// Records the thread of every scroll callback, so all of them can be checked against the
		// main looper's thread.
		a.messageScroll.setOnScrollChangedListener((scroll, l, t, oldl, oldt) -> threads.add(Thread.currentThread()));
		a.nextPageButton.performClick();
		AppHost.waitFor(() -> a.messageScroll.getScrollY() > 100);
		a.prevPageButton.performClick();
		AppHost.waitFor(() -> a.messageScroll.getScrollY() < 100);
		for (Thread t : threads) {
			assertEquals(Looper.getMainLooper().getThread(), t);
		}
	}
}
