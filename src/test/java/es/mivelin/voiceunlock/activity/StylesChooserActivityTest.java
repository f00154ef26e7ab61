/*
 * Opens the theme chooser by its action with theme index 2 stored. It expects page 0 ("Original")
 * to be current and the background button to be hidden. Tapping the page's image stores index 0,
 * starts LoadingActivity with FLAG_ACTIVITY_CLEAR_TASK, and finishes the chooser.
 */
package es.mivelin.voiceunlock.activity;

import static es.mivelin.voiceunlock.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import es.mivelin.voiceunlock.AppHost;
import es.mivelin.voiceunlock.R;

/** The theme chooser in the trial: theme 0 only; a tap keeps it and restarts the app. */
@RunWith(RobolectricTestRunner.class)
public class StylesChooserActivityTest {

	@Test
	public void chooserShowsThemeZeroAndTappedKeepsItAndRestartsAtLoading() {
		AppHost.startServices();
		String key = app().getString(R.string.KEY_THEME_SELECTION);
		// Seeding 2 first means the later read of 0 can only come from the tap; commit writes
		// synchronously before the screen opens.
		app().getSharedPreferences(app().getPackageName(), Context.MODE_PRIVATE).edit().putInt(key, 2).commit();
		Intent open = new Intent(app().getString(R.string.theme_selector_action));
		assertEquals(StylesChooserActivity.class.getName(), app().getPackageManager().resolveActivity(open, 0).activityInfo.name);
		// visible() attaches the window so the pager lays out its pages as children.
		StylesChooserActivity chooser = Robolectric.buildActivity(StylesChooserActivity.class, open).setup().visible().get();
		AppHost.idleFor(50);

		ViewPager pager = (ViewPager) chooser.findViewById(R.id.div_styles_pager);
		assertEquals(0, pager.getCurrentItem());
		assertEquals("Original", pager.getAdapter().getPageTitle(0));
		assertEquals(View.GONE, chooser.findViewById(R.id.btn_select_background).getVisibility());
		ImageView theme = null;
		// Scans the pager's children for a page whose first child is an ImageView, and the last
		// match wins; with no match, theme stays null and the next line throws.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (page instanceof ViewGroup && ((ViewGroup) page).getChildAt(0) instanceof ImageView) {
				theme = (ImageView) ((ViewGroup) page).getChildAt(0);
			}
		}
		// The shadow drawable records the resource it was created from, which identifies the theme
		// image shown.
		assertEquals(R.drawable.theme_original, shadowOf(theme.getDrawable()).getCreatedFromResId());
		theme.performClick();

		// The -1 default tells a missing key apart from a stored 0.
		assertEquals(0, app().getSharedPreferences(app().getPackageName(), Context.MODE_PRIVATE).getInt(key, -1));
		Intent restart = shadowOf(chooser).getNextStartedActivity();
		assertEquals(LoadingActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertTrue(chooser.isFinishing());
	}
}
