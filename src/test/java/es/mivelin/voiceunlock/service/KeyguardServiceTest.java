/*
 * Tests KeyguardService's automatic lock end to end. setUp sets a password, walks the tutorial to
 * DONE and builds LoadingActivity and then the MainActivity it starts, after which the lock
 * manager must be on. Tests then send system broadcasts, change the call state through the
 * TelephonyManager shadow, and check settings flags, started activities, notifications and alarms.
 * lockScreen() consumes started activities until it finds LockScreenActivity. startedService()
 * hands the shared keyguard the next start intent flagged EXTRA_LOCK_NOW, which the boot and alarm
 * paths need.
 */
package es.mivelin.voiceunlock.service;

import static es.mivelin.voiceunlock.AppHost.app;
import static es.mivelin.voiceunlock.AppHost.keyguard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

import es.mivelin.voiceunlock.AppHost;
import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.activity.LoadingActivity;
import es.mivelin.voiceunlock.activity.LockScreenActivity;
import es.mivelin.voiceunlock.activity.MainActivity;
import es.mivelin.voiceunlock.model.VUSettings;

/** The automatic lock (screen, boot, calls) and the temporary disable, from MainActivity on. */
@RunWith(RobolectricTestRunner.class)
public class KeyguardServiceTest {

	static final String PASSWORD = "open sesame";

	VUSettings settings;

	@Before
	public void setUp() {
		AppHost.startServices();
		AppHost.grantPermissions();
		settings = new VUSettings(app());
		settings.setFallbackPassword(PASSWORD);
		// MainActivity, reached past the tutorial, turns the lock manager on.
		while (settings.initStep() != VUSettings.TutorialStates.DONE) {
			settings.nextInitStep();
		}
		Activity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		// Two seconds on the main looper let LoadingActivity start its next activity, which
		// MainActivity is then built from.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Robolectric.buildActivity(MainActivity.class, shadowOf(loading).getNextStartedActivity()).setup();
		AppHost.waitFor(() -> true);
		assertTrue(settings.lockManagerIsUserEnabled());
	}

	private void broadcast(String action) {
		app().sendBroadcast(new Intent(action));
		AppHost.waitFor(() -> true);
	}

	/** The lock screen KeyguardService opened, or null. */
	private Intent lockScreen() {
		Intent next = shadowOf(app()).getNextStartedActivity();
		// Other activities are skipped and consumed, so each call sees only what started since the
		// previous one; an empty queue gives null.
		while (next != null && !LockScreenActivity.class.getName().equals(next.getComponent().getClassName())) {
			next = shadowOf(app()).getNextStartedActivity();
		}
		return next;
	}

	private void startedService() {
		Intent start;
		do {
			start = shadowOf(app()).getNextStartedService();
		} while (!start.getBooleanExtra(KeyguardService.EXTRA_LOCK_NOW, false));
		keyguard.onStartCommand(start, 0, 1);
	}

	@Test
	public void screenBootAndCallEndLockWhileCallsHoldItBack() {
		broadcast(Intent.ACTION_SCREEN_OFF);
		assertTrue(settings.deviceIsVULocked() && settings.deviceIsVUKeyguardLocked());
		assertTrue(lockScreen() != null);
		// Unlocking first lets the next event show whether it locks again.
		keyguard.deactivateKeyguard();
		broadcast(Intent.ACTION_SCREEN_ON);
		assertTrue(lockScreen() != null);

		// A call while locked lifts the lock; its end brings it back.
		TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		// Ringing while locked clears deviceIsVULocked but keeps deviceMustVULock, which the
		// return to idle turns back into a lock.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(settings.deviceIsVULocked());
		assertTrue(settings.deviceMustVULock());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(settings.deviceIsVULocked());
		assertTrue(lockScreen() != null);

		// Screen off during a call locks only when it ends.
		keyguard.deactivateKeyguard();
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		broadcast(Intent.ACTION_SCREEN_OFF);
		// During an off-hook call, turning the screen off starts no lock screen.
		assertNull(lockScreen());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(lockScreen() != null);

		keyguard.deactivateKeyguard();
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		startedService();
		assertTrue(lockScreen() != null);
		assertTrue(settings.deviceIsVULocked());
	}

	@Test
	public void noLockWithoutPasswordOrWithTheManagerOff() {
		settings.setFallbackPassword("");
		// With an empty password, turning the screen off locks nothing and turns the lock manager
		// off, so the later events lock nothing even after the password is restored.
		broadcast(Intent.ACTION_SCREEN_OFF);
		assertNull(lockScreen());
		assertFalse(settings.lockManagerIsUserEnabled());
		settings.setFallbackPassword(PASSWORD);
		broadcast(Intent.ACTION_SCREEN_ON);
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		startedService();
		assertNull(lockScreen());
		assertFalse(settings.deviceIsVULocked());
	}

	@Test
	public void longUnlockDisablesLockingUntilTheAlarmOrTheNotification() throws Exception {
		broadcast(Intent.ACTION_SCREEN_OFF);
		LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class, lockScreen()).setup().get();
		AppHost.waitFor(() -> true);
		// The long-unlock box is ticked before unlocking by password, which must finish the lock
		// screen.
		lock.findViewById(R.id.chk_long_time_unlock).performClick();
		lock.findViewById(R.id.txt_to_password).performClick();
		((EditText) lock.findViewById(R.id.edit_unlockPwd)).setText(PASSWORD);
		lock.findViewById(R.id.btn_unlockPwd).performClick();
		assertTrue(lock.isFinishing());

		assertTrue(settings.lockManagerIsTemporaryDisabled());
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// 1328 is the id of the notification shown while locking is disabled, and it must be
		// ongoing.
		Notification n = shadowOf(nm).getNotification(1328);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		// 90*60*1000 = 5,400,000 ms, so the alarm fires 90 minutes after now on the elapsed-time
		// clock.
		assertEquals(SystemClock.elapsedRealtime() + 90 * 60 * 1000, alarm.getTriggerAtMs());
		broadcast(Intent.ACTION_SCREEN_OFF);
		assertNull(lockScreen());
		assertFalse(settings.deviceIsVULocked());

		// The alarm re-enables, and locks since the screen is off.
		shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		alarm.operation.send();
		AppHost.waitFor(() -> true);
		assertFalse(settings.lockManagerIsTemporaryDisabled());
		assertNull(shadowOf(nm).getNotification(1328));
		startedService();
		assertTrue(lockScreen() != null);

		// The notification's action opens MainActivity, which re-enables.
		keyguard.deactivateKeyguard();
		keyguard.temporarilyDisableVU();
		// The saved intent behind the notification's first action must open MainActivity; building
		// that activity re-enables locking and removes the notification.
		Intent action = shadowOf(shadowOf(nm).getNotification(1328).actions[0].actionIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), action.getComponent().getClassName());
		Robolectric.buildActivity(MainActivity.class, action).setup();
		assertFalse(settings.lockManagerIsTemporaryDisabled());
		assertNull(shadowOf(nm).getNotification(1328));
	}
}
