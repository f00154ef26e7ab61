/*
 * Gives the app's screens common setup: onCreate creates the settings, records the installed
 * version code, applies the saved theme, loads four asset fonts into static fields and binds to
 * BioVoxService. When the binding completes, bioVoxService is stored and onBioVoxServicesConnected
 * is called for subclasses to override. onDestroy unbinds. Subclasses call super.onCreate before
 * setContentView so the theme and the no-title feature come first.
 */
package es.mivelin.voiceunlock.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Window;

import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.model.VUSettings;
import es.mivelin.voiceunlock.service.BioVoxService;
import es.mivelin.voiceunlock.util.Util;

public class BaseActivity extends Activity {
    /**
     * Loaded again in every subclass's onCreate and shared by all screens through these static
     * fields.
     */
    public static Typeface bariolThin;
    public static Typeface bariolBold;
    public static Typeface bariolRegular;
    public static Typeface bariolLight;

    protected Context context = this;
    protected VUSettings settings;
    protected BioVoxService bioVoxService;
    /**
     * Holds the result of bindService; onDestroy unbinds only when it is true.
     */
    protected boolean bioVoxServiceBound;
    protected ServiceConnection bioVoxServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the binder came from BioVoxService. A null service closes the
            // screen instead of leaving it without the service.
            bioVoxService = ((BioVoxService.BioVoxServiceBinder) service).getService();
            if (bioVoxService == null) {
                finish();
            } else {
                onBioVoxServicesConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bioVoxService = null;
        }
    };

    /**
     * Hook called only once bioVoxService is non-null; the base version just logs.
     */
    protected void onBioVoxServicesConnected() {
        Util.log("Servicio BioVox Levantado");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        settings = new VUSettings(this);
        try {
            settings.setVersionNumber(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {}
        // Applied before super.onCreate so the theme is in place when the window is created.
        setTheme(settings.currentTheme());

        bariolThin = Typeface.createFromAsset(getAssets(), "Bariol_Thin.otf");
        bariolBold = Typeface.createFromAsset(getAssets(), "Bariol_Bold.otf");
        bariolRegular = Typeface.createFromAsset(getAssets(), "Bariol_Regular.otf");
        bariolLight = Typeface.createFromAsset(getAssets(), "Bariol_Light.otf");
        super.onCreate(savedInstanceState);

        // Must run before setContentView, which subclasses call only after this method returns.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent bindIntent = new Intent(getApplicationContext(), BioVoxService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. The connection callback
        // arrives later, after onCreate has finished.
        bioVoxServiceBound = bindService(bindIntent, bioVoxServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Zero disables window enter and exit animations; onResume repeats it so it is reapplied
        // when returning to the screen.
        getWindow().setWindowAnimations(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().setWindowAnimations(0);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (bioVoxServiceBound && bioVoxServiceConnection != null) {
            unbindService(bioVoxServiceConnection);
            bioVoxService = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Six bands pick an entry from txt_quality_levels, which needs at least six items. For
     * example, 45 is below 50 and gives index 2, and 90 gives index 5. Only NaN fails every
     * comparison and returns "Error".
     */
    protected String voiceprintQualityTextFromPercentage(float percent) {
            return percent < 30.0 ? getResources().getStringArray(R.array.txt_quality_levels)[0]
                    : percent < 40.0 ? getResources().getStringArray(R.array.txt_quality_levels)[1]
                    : percent < 50.0 ? getResources().getStringArray(R.array.txt_quality_levels)[2]
                    : percent < 70.0 ? getResources().getStringArray(R.array.txt_quality_levels)[3]
                    : percent < 90.0 ? getResources().getStringArray(R.array.txt_quality_levels)[4]
                    : percent >= 90.0 ? getResources().getStringArray(R.array.txt_quality_levels)[5]
                    : "Error";
    }
}
