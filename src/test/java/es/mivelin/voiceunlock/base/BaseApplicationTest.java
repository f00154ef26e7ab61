/*
 * Checks that the application starts ACRA at launch with no error-level log lines, then reports an
 * exception and expects the crash toast plus an ACTION_SEND intent carrying the configured
 * recipient and the exception text.
 */
package es.mivelin.voiceunlock.base;

import static es.mivelin.voiceunlock.AppHost.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Log;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import es.mivelin.voiceunlock.AppHost;
import es.mivelin.voiceunlock.R;

/** Crash reporting: ACRA started by the app, a crash shown by its toast and mailed. */
@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {

	@Test
	public void crashShowsTheToastAndHandsTheReportToAMailClient() {
		assertTrue(app() instanceof BaseApplication);
		boolean enabled = false;
		// Every line under ACRA's log tag must be below ERROR, and at least one must announce that
		// ACRA is enabled.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ACRA.LOG_TAG)) {
			assertTrue(item.msg, item.type < Log.ERROR);
			enabled |= item.msg.startsWith("ACRA is enabled");
		}
		assertTrue(enabled);

		// Reported without ending the application (this JVM).
		ACRA.getErrorReporter().handleException(new RuntimeException("crash under test"), false);
		// The toast and the mail start are not necessarily done when handleException returns, so
		// the test waits for both.
		AppHost.waitFor(() -> ShadowToast.shownToastCount() > 0 && shadowOf(app()).peekNextStartedActivity() != null);
		assertEquals(app().getString(R.string.txt_toast_crash_text), ShadowToast.getTextOfLatestToast());
		Intent mail = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// Exactly one recipient is expected, and the mail body must contain the exception's class
		// and message.
		assertArrayEquals(new String[]{"support@crashreports.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("java.lang.RuntimeException: crash under test"));
	}
}
