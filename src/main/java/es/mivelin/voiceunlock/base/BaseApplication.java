package es.mivelin.voiceunlock.base;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

import es.mivelin.voiceunlock.R;

// The @ReportsCrashes annotation is how you configure ACRA for the application.
@ReportsCrashes(
		formKey = "",
		mailTo = "support@crashreports.example",
		mode = ReportingInteractionMode.TOAST,
		resToastText = R.string.txt_toast_crash_text
		)
public class BaseApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		// Starting crash reporting here, before any activity is created, covers crashes in every
		// component that runs after it.
		ACRA.init(this);


	}
}
