package es.mivelin.voiceunlock.base;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

// The @ReportsCrashes annotation is how you configure ACRA for the application.
@ReportsCrashes(
		formKey = "",
		mailTo = "support@crashreports.example",
		mode = ReportingInteractionMode.TOAST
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
