/*
 * Tests MainActivity's feedback menu and the rating prompt. The menu's items open the store page,
 * falling back to the web page when no store app resolves, or a support mail chooser.
 * VUSettings.addNUnlocks posts notification 1327 on every tenth unlock, and once more after an
 * automatic voiceprint update unless the app is already rated. Opening MainActivity from that
 * notification's intent shows a dialog whose three buttons are checked against the rated flag, the
 * notification and whether the activity finishes. Helpers keep the click, idle and assert order:
 * tap, let the looper run, then read dialogs and started intents.
 */
package es.mivelin.voiceunlock.activity;

import static es.mivelin.voiceunlock.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import es.mivelin.voiceunlock.AppHost;
import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.model.VUSettings;

/** MainActivity's feedback menu (rate, support mail) and the rating notification's prompt. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityFeedbackTest {

	/**
	 * The store URI that both the menu's rate item and the prompt's rate button are expected to
	 * open.
	 */
	static final String MARKET = "market://details?id=es.mivelin.voiceunlock";

	VUSettings settings;
	NotificationManager notifications;

	@Before
	public void setUp() {
		AppHost.startServices();
		AppHost.grantPermissions();
		settings = new VUSettings(app());
		// Moves the tutorial state ten steps forward before any screen opens, so MainActivity is
		// tested in its after-setup state.
		for (int i = 0; i < 10; i++) settings.nextInitStep();
		notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static MainActivity open(Intent intent) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Running 50 ms of posted work lets the activity show anything it schedules on opening,
		// such as the rating prompt.
		AppHost.idleFor(50);
		return main;
	}

	private static Intent pickFeedback(MainActivity main, int item) {
		main.findViewById(R.id.btn_feedback).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = menu.getListView();
		// The menu has three items; item 0 rates and item 2 writes to support, and item 1 is not
		// exercised here.
		assertEquals(3, list.getCount());
		// Position and id are both the item index, as a tap on that row would give.
		list.performItemClick(list.getChildAt(item), item, item);
		AppHost.idleFor(20);
		// Choosing an item must also close the menu.
		assertFalse(menu.isShowing());
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void feedbackMenuRatesAndWritesToSupport() {
		AppHost.ownerVoiceprint();
		MainActivity main = open(null);
		Intent rate = pickFeedback(main, 0);
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(MARKET, rate.getDataString());
		assertTrue(settings.appHasBeenRated());

		Intent chooser = pickFeedback(main, 2);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real SENDTO intent in EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals(main.getString(R.string.txt_dtec_support_mail), mail.getData().getSchemeSpecificPart());
		assertEquals("[Voice Unlock] Support request", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("Version: " + main.getString(R.string.version)) && text.contains("Model: "));
		// The mail body carries device and app details; the voiceprint quality printed here begins
		// with 0.
		assertTrue(text, text.contains("Voiceprint Quality: 0.") && text.contains("Record Volume: 120.0"));
	}

	@Test
	public void withoutAStoreAppRatingOpensTheStoreWebPage() {
		// With checkActivities on, Robolectric throws ActivityNotFoundException for any intent
		// nothing resolves. Only a browser is registered, and only for the web URL, so the market
		// intent fails and the app must fall back to the web page.
		shadowOf(app()).checkActivities(true);
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "org.browser";
		browser.activityInfo.name = "Browser";
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=es.mivelin.voiceunlock#details-reviews"));
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(web, browser);
		Intent rate = pickFeedback(open(null), 0);
		assertEquals(web.getDataString(), rate.getDataString());
		// The rated flag is set on the fallback path too.
		assertTrue(settings.appHasBeenRated());
	}

	/** The prompt's notification after the tenth unlock; MainActivity opened from it. */
	private MainActivity openFromRatingNotification() {
		// Ten unlocks from zero reach the tenth, which posts notification 1327.
		for (int i = 0; i < 10; i++) settings.addNUnlocks();
		Notification n = shadowOf(notifications).getNotification(1327);
		// The saved intent is what the system would deliver when the notification is tapped.
		Intent intent = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		MainActivity main = open(intent);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		return main;
	}

	private static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		AppHost.idleFor(20);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void ratingNotificationPromptsAndItsThreeAnswersDoWhatTheySay() {
		MainActivity main = openFromRatingNotification();
		// Later leaves the app unrated but still cancels the notification and closes the screen.
		answer(AlertDialog.BUTTON_NEUTRAL); // Later
		assertFalse(settings.appHasBeenRated());
		assertNull(shadowOf(notifications).getNotification(1327));
		assertTrue(main.isFinishing());

		main = openFromRatingNotification();
		// Rate now opens the store, marks the app rated and keeps MainActivity open.
		answer(AlertDialog.BUTTON_POSITIVE); // Rate now
		assertEquals(MARKET, shadowOf(main).getNextStartedActivity().getDataString());
		assertTrue(settings.appHasBeenRated());
		assertNull(shadowOf(notifications).getNotification(1327));
		assertFalse(main.isFinishing());

		// The rated flag is cleared so the next tenth unlock posts the notification again; the
		// last test shows that a rated app gets none.
		settings.setAppHasBeenRated(false);
		main = openFromRatingNotification();
		// Never sets the rated flag, so no prompt comes again, starts nothing and closes the
		// screen.
		answer(AlertDialog.BUTTON_NEGATIVE); // Never
		assertTrue(settings.appHasBeenRated());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertTrue(main.isFinishing());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void menuAndPromptTextsTakeTheirSizeInSp() {
		// Font scale 1.3 at xhdpi density 2 makes sp differ from dp: 20 sp comes to 20 × 2 × 1.3 =
		// 52 px, and 18 sp comes to 46.8 px.
		RuntimeEnvironment.setFontScale(1.3f);
		MainActivity main = open(null);
		main.findViewById(R.id.btn_feedback).performClick();
		AppHost.idleFor(20);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		DisplayMetrics metrics = main.getResources().getDisplayMetrics();
		// applyDimension uses the same metrics as the activity, so the expected size follows the
		// configured density and font scale.
		float title = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, metrics);
		assertEquals(title, ((TextView) shadowOf(menu).getCustomTitleView()).getTextSize(), 0.01);
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, metrics),
				((TextView) menu.getListView().getChildAt(0)).getTextSize(), 0.01);
		openFromRatingNotification();
		// The rating prompt's title uses the same 20 sp as the menu title.
		assertEquals(title, ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getCustomTitleView()).getTextSize(), 0.01);
	}

	@Test
	public void ratingIsAskedEveryTenthUnlockAndOnceAfterAnAutomaticUpdate() {
		// Unlocks 1 to 9 post nothing, and the tenth posts the prompt.
		for (int i = 0; i < 9; i++) settings.addNUnlocks();
		assertNull(shadowOf(notifications).getNotification(1327));
		settings.addNUnlocks();
		assertEquals(app().getString(R.string.txt_rating_title),
				shadowOf(notifications).getNotification(1327).extras.getString(Notification.EXTRA_TEXT));
		notifications.cancelAll();

		// With the voiceprint-updated flag set, the eleventh unlock prompts too.
		settings.setVoiceprintHasBeenUpdated(true);
		settings.addNUnlocks();
		assertTrue(shadowOf(notifications).getNotification(1327) != null);
		notifications.cancelAll();
		// The flag is used once: the twelfth unlock posts nothing.
		settings.addNUnlocks();
		assertNull(shadowOf(notifications).getNotification(1327));

		// Once the app is rated, neither the flag nor ten more unlocks bring the prompt back.
		settings.setAppHasBeenRated(true);
		settings.setVoiceprintHasBeenUpdated(true);
		for (int i = 0; i < 10; i++) settings.addNUnlocks();
		assertNull(shadowOf(notifications).getNotification(1327));
	}
}
