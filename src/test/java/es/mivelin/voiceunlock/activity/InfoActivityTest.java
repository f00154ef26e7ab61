/*
 * Drives InfoActivity through the two ways MainActivity opens it. The info button opens it on the
 * first of four pages, and the feedback menu's second item opens it on the recommendations page.
 * The test starts the services, grants permissions and forces the tutorial to its end, so
 * LoadingActivity forwards to MainActivity. It then checks page titles, the upgrade link, the
 * version texts, closing, and that a recreated activity keeps the recommendations page.
 */
package es.mivelin.voiceunlock.activity;

import static es.mivelin.voiceunlock.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import es.mivelin.voiceunlock.AppHost;
import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.model.VUSettings;

/** InfoActivity's four pages, from MainActivity's info button and its feedback menu. */
@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

	/**
	 * Takes the intent the source activity last started, asserts that it targets InfoActivity and
	 * builds that activity visible so that isShown checks mean something.
	 */
	private static InfoActivity open(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(InfoActivity.class.getName(), intent.getComponent().getClassName());
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		return info;
	}

	/**
	 * isShown is true only when the view and all its ancestors are visible, so a view on a page
	 * the pager has not laid out counts as not shown.
	 */
	private static boolean shown(Activity a, int id) {
		View v = a.findViewById(id);
		return v != null && v.isShown();
	}

	@Test
	public void infoPagesOpenFromTheInfoButtonAndTheRecommendationsEntry() {
		AppHost.startServices();
		AppHost.grantPermissions();
		VUSettings settings = new VUSettings(app());
		// Advancing the stored tutorial step to DONE makes LoadingActivity start MainActivity
		// instead of a tutorial screen.
		while (settings.initStep() != VUSettings.TutorialStates.DONE) {
			settings.nextInitStep();
		}
		Activity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		// Two seconds of looper time let LoadingActivity's delayed start of MainActivity run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(loading).getNextStartedActivity()).setup().get();

		main.findViewById(R.id.btn_info).performClick();
		InfoActivity info = open(main);
		ViewPager pager = (ViewPager) info.findViewById(R.id.div_pager);
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		assertEquals(app().getString(R.string.txt_premium_benefits_title), pager.getAdapter().getPageTitle(0));
		// The upgrade button must start a view intent with exactly the URL from resources.
		info.findViewById(R.id.btn_promote_to_premium).performClick();
		Intent upgrade = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, upgrade.getAction());
		assertEquals(app().getString(R.string.txt_premium_upgrade_url), upgrade.getDataString());

		// Idling after each page change lets the pager create that page's views before they are
		// checked.
		pager.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(info, R.id.txt_technology));
		assertEquals(app().getString(R.string.txt_technology_title), pager.getAdapter().getPageTitle(2));
		pager.setCurrentItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app().getString(R.string.txt_about_title), pager.getAdapter().getPageTitle(3));
		assertEquals(app().getString(R.string.txt_product_version_message) + app().getString(R.string.version),
				((TextView) info.findViewById(R.id.txt_product_version)).getText().toString());
		// The build text is the resource prefix followed by a fixed build value.
		assertEquals(app().getString(R.string.txt_product_build_message) + "556470680",
				((TextView) info.findViewById(R.id.txt_product_build)).getText().toString());
		info.findViewById(R.id.btn_close).performClick();
		assertTrue(info.isFinishing());

		main.findViewById(R.id.btn_feedback).performClick();
		// Item 1 of the feedback dialog is expected to open InfoActivity positioned on page 1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		InfoActivity recommendations = open(main);
		pager = (ViewPager) recommendations.findViewById(R.id.div_pager);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(app().getString(R.string.txt_recommendations_title), pager.getAdapter().getPageTitle(1));
		assertTrue(shown(recommendations, R.id.txt_recommendations));

		// Rotation: the system rebuilds the pages from the saved state.
		InfoActivity rotated = Robolectric.buildActivity(InfoActivity.class, recommendations.getIntent()).setup().recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(rotated, R.id.txt_recommendations));
	}
}
