package es.mivelin.voiceunlock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import es.mivelin.voiceunlock.activity.LoadingActivity;
import es.mivelin.voiceunlock.service.BioVoxService;
import es.mivelin.voiceunlock.service.KeyguardService;

/**
 * The app's start with Robolectric as its host (README): does the host's part that Robolectric
 * leaves out (the two services and their binders), starts LoadingActivity, lets the main looper
 * run and prints what the screen shows and any toast. Not part of the test command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() {
		Application app = RuntimeEnvironment.getApplication();
		BioVoxService bioVox = Robolectric.buildService(BioVoxService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(app, BioVoxService.class), new ComponentName(app, BioVoxService.class), bioVox.onBind(null));
		KeyguardService keyguard = Robolectric.buildService(KeyguardService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(app, KeyguardService.class), new ComponentName(app, KeyguardService.class), keyguard.onBind(null));

		Activity screen = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("== " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
		if (ShadowToast.shownToastCount() > 0) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
