/*
 * Settings screen for the voice lock, built from the preferences XML and stored in a private
 * SharedPreferences file named after the package. onStart binds BioVoxService, and once it
 * connects KeyguardService is bound in turn, so keyguardService is null until both bindings have
 * completed. Tapping the lock-manager switch never changes the stored value directly. The listener
 * vetoes the change, runs the prerequisite checks in canILock and launches CheckPasswordActivity,
 * whose result in onActivityResult tells KeyguardService to enable or disable the lock manager.
 * refresh, run on each resume, then re-syncs the switch with settings, and several preferences are
 * disabled with a trial-version summary.
 */
package es.mivelin.voiceunlock.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.model.Constants;
import es.mivelin.voiceunlock.model.VUSettings;
import es.mivelin.voiceunlock.service.BioVoxService;
import es.mivelin.voiceunlock.service.KeyguardService;
import es.mivelin.voiceunlock.util.Util;

public class PrefsFragment extends PreferenceFragment {

    /**
     * Set from the binder when the connection is made and cleared on disconnect or in onDestroy,
     * so it is null until the BioVox binding has delivered a service.
     */
    protected  BioVoxService bioVoxService;
    protected  KeyguardService keyguardService;
    protected ServiceConnection bioVoxServiceConnection, keyguardServiceConnection;
    /**
     * These hold the bindService return values, so onDestroy unbinds only the connections whose
     * bind request succeeded.
     */
    protected boolean bioVoxServiceBound, keyguardServiceBound;

    /**
     * Request code for the ultra-short confirmation handled in onActivityResult; switch cases need
     * distinct values, so it must differ from CheckPasswordActivity's request codes.
     */
    protected final int INTENT_CONFIRMAR_ULTRA_SHORT = 987652;

    /**
     * Static, so these are shared by every instance; each onCreate replaces them with values built
     * from the current activity.
     */
    protected static VUSettings settings;
    protected static Context    context;
    ListPreference myPrefAutoLock, myPrefDisableAutoLock;

    /**
     * The connections are created in the constructor so they already exist when onStart binds with
     * them and when onDestroy checks them.
     */
    public PrefsFragment() {

        bioVoxServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // We've bound to LocalService, cast the IBinder and get LocalService instance
                BioVoxService.BioVoxServiceBinder binder = (BioVoxService.BioVoxServiceBinder) service;
                bioVoxService = binder.getService();

                // The keyguard binding is chained here, so it is requested only after the BioVox
                // service has been obtained.
                if ( bioVoxService != null )
                    onBioVoxServicesConnected();
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                bioVoxService = null;
            }
        };

        keyguardServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // We've bound to LocalService, cast the IBinder and get LocalService instance
                KeyguardService.KeyguardServiceBinder binder = (KeyguardService.KeyguardServiceBinder) service;
                keyguardService = binder.getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                keyguardService = null;
            }
        };
    }

    protected void
    onBioVoxServicesConnected() {

        Util.log("Servicio BioVox Levantado");

        // BindService KeyguardService
        Intent bindIntent = new Intent(context.getApplicationContext(), KeyguardService.class);
        // The bind result is kept so onDestroy unbinds this connection only if the request
        // succeeded.
        keyguardServiceBound = context.bindService(bindIntent, keyguardServiceConnection, Context.BIND_AUTO_CREATE);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity is captured first because VUSettings and every later context call depend on
        // it.
        context = getActivity();
        settings = new VUSettings(context);
        // File name and mode must be set before addPreferencesFromResource, so the inflated
        // preferences read and write this package-named private file.
        getPreferenceManager().setSharedPreferencesName(context.getPackageName());
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);


        addPreferencesFromResource(R.layout.preferences);

        Preference myPrefVUDefault = findPreference(getString(R.string.KEY_LOCK_MANAGER_USER_ENABLED_PREFERENCE));

        settings.setLockManagerIsUserEnabled(settings.lockManagerIsUserEnabled());
        myPrefVUDefault.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        Util.log("VUDefaultPref change: newValue=" + (boolean) (Boolean) newValue);

                        // Only a real change is acted on, and returning false keeps the switch at
                        // its stored state until the password flow and the next refresh update it.
                        // Example: the stored value is false and the user taps the switch on;
                        // newValue true differs, so canILock runs and, if it passes, the password
                        // check starts.
                        if (settings.lockManagerIsUserEnabled() != (Boolean) newValue) {
                            if ((Boolean) newValue) { // Activando
                                // When a prerequisite fails, canILock may already have opened
                                // another screen or a permission request; the lock manager is then
                                // disabled if the keyguard service is bound.
                                if (canILock())
                                checkPasswordAndEnable();
                                else if (keyguardService != null)
                                    keyguardService.disableLockManager();
                            } else { // Desactivando
                                checkPasswordAndDisable();
                            }
                            return (false);
                        } else {
                            return (true);
                        }
                    }
                }
        );


        myPrefAutoLock = (ListPreference) findPreference(getString(R.string.KEY_CURRENT_LOCK_TIME));
        // The system screen-off timeout is in milliseconds and defaults to 120000 (two minutes)
        // when unset; it is stored as a string because ListPreference values are strings.
        int valor = Settings.System.getInt(context.getContentResolver(),
                Settings.System.SCREEN_OFF_TIMEOUT,120000);
        myPrefAutoLock.setValue(Integer.toString(valor));

        myPrefDisableAutoLock = (ListPreference) findPreference(getString(R.string.KEY_DISABLE_AUTOLOCK_TIME));

        Preference myPrefThemesSelector = findPreference(getString(R.string.KEY_THEME_SELECTION_PREFERENCE));
        myPrefThemesSelector.setSummary(getString(R.string.txt_not_available_in_trial_version));
        myPrefThemesSelector.setEnabled(false);

        Preference myPrefNAttempts = findPreference(getString(R.string.KEY_N_INTENTOS));
        myPrefNAttempts.setSummary(getString(R.string.txt_not_available_in_trial_version));
        myPrefNAttempts.setEnabled(false);
        myPrefAutoLock.setSummary(getString(R.string.txt_not_available_in_trial_version));
        myPrefAutoLock.setEnabled(false);
        myPrefDisableAutoLock.setSummary(getString(R.string.txt_not_available_in_trial_version));
        myPrefDisableAutoLock.setEnabled(false);

        Preference myPref1StepUnlock = findPreference(getString(R.string.KEY_ONE_STEP_UNLOCK));
        myPref1StepUnlock.setSummary(getString(R.string.txt_not_available_in_trial_version));
        myPref1StepUnlock.setEnabled(false);

        Preference myPrefUltraShort = findPreference(getString(R.string.KEY_ULTRA_SHORT_PREFERENCE));
        myPrefUltraShort.setSummary(getString(R.string.txt_not_available_in_trial_version));
        myPrefUltraShort.setEnabled(false);
        // The stored ultra-short flag is forced off on every creation, matching its disabled
        // preference.
        settings.setUltraShortEnabled(false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // BindService   BioVoxService (para verificar firma)
        Intent bindIntent = new Intent(context, BioVoxService.class);
        // Bound here and unbound in onDestroy; the keyguard binding follows from
        // onBioVoxServicesConnected.
        bioVoxServiceBound = context.bindService(bindIntent, bioVoxServiceConnection, Context.BIND_AUTO_CREATE);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume picks up a password or lock state changed while another
        // activity was in front.
        refresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The references are cleared by hand because onServiceDisconnected is not called on a
        // normal unbindService.
        if ( keyguardServiceBound && keyguardServiceConnection != null ) {
            context.unbindService(keyguardServiceConnection);
            keyguardService = null;
        }

        if ( bioVoxServiceBound && bioVoxServiceConnection != null ) {
            context.unbindService(bioVoxServiceConnection);
            bioVoxService = null;
        }
    }

    /**
     * Sets the fallback-password summary from whether a password is stored and checks the lock
     * switch from the stored enabled flag.
     */
    public void
    refresh() {

        Preference myPrefFallbackPwd = findPreference(getString(R.string.KEY_FALLBACK_PWD));

        if (settings.getFallbackPassword().length() > 0) {
            myPrefFallbackPwd.setSummary(R.string.txt_password_established);
        } else {
            myPrefFallbackPwd.setSummary(R.string.txt_no_password);
        }
        final Preference sp = findPreference(getString(R.string.KEY_LOCK_MANAGER_USER_ENABLED_PREFERENCE));

        // The cast depends on the API level: SwitchPreference from Ice Cream Sandwich on and
        // CheckBoxPreference before, so the preference under this key must be of that type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ((SwitchPreference) sp).setChecked(settings.lockManagerIsUserEnabled());
        } else {
            ((CheckBoxPreference) sp).setChecked(settings.lockManagerIsUserEnabled());
        }
    }

    // Si es posible bloquear devuelve true;
    public boolean
    canILock () {

        // The checks run in a fixed order: keyguard bound, voice sign stored, fallback password
        // set, runtime permissions granted. The first one that fails sends the user to fix it and
        // makes the result false.
        boolean resultado = true;

        // Without the keyguard service nothing can be enabled, and no screen is opened.
        if (keyguardService == null) {
            resultado = false;
        } else {

            boolean signExist = bioVoxService.signExist();

            // Si no hay firma , mandar a Activity Firma
            if (!signExist) {
                startActivity(new Intent(context, NewSignActivity.class));

                resultado = false;
            } else {

                // Si firma , pero no hay password , mandar a Activity Password
                if (settings.getFallbackPassword().length() == 0) {
                    startActivity(new Intent(context, SetPasswordActivity.class));
                    resultado = false;
                } else {

                    // a partir de Marshmallow hay que pedir permisos en tiempo de ejecucion
                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {

                        // A single missing permission triggers a request for the whole
                        // FULL_PERMISSIONS set. The answer only reaches
                        // onRequestPermissionsResult, so the user has to tap the switch again
                        // afterwards.
                        if (    (ContextCompat.checkSelfPermission(context,
                                Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) ||
                                (ContextCompat.checkSelfPermission(context,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) ||
                                (ContextCompat.checkSelfPermission(context,
                                        Manifest.permission.READ_PHONE_STATE) != android.content.pm.PackageManager.PERMISSION_GRANTED) ||
                                (ContextCompat.checkSelfPermission(context,
                                        Manifest.permission.CALL_PHONE) != android.content.pm.PackageManager.PERMISSION_GRANTED)
                                ) {

                            requestPermissions(
                                            Constants.FULL_PERMISSIONS,
                                            Constants.MY_FULL_PERMISSIONS_REQUEST);
                            resultado = false;
                        }
                        else
                    {
                        resultado = true;
                    }
                    } else {
                        // Antes de Android Marshmallow no hay que pedir permisos
                        resultado = true;
                    }
                }
            }
        }

        return ( resultado );
    }

    void checkPasswordAndEnable () {
        // The result comes back to onActivityResult under PASSWORD_VERIFIED_TO_ENABLE_VU.
        startActivityForResult(new Intent(context, CheckPasswordActivity.class), CheckPasswordActivity.PASSWORD_VERIFIED_TO_ENABLE_VU);
    }

    void checkPasswordAndDisable () {
        startActivityForResult(new Intent(context, CheckPasswordActivity.class), CheckPasswordActivity.PASSWORD_VERIFIED_TO_DISABLE_VU);
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {

        // A wrong or cancelled password reverses the requested action, so the lock manager keeps
        // the state it had before the switch was tapped.
        switch (requestCode) {

            case CheckPasswordActivity.PASSWORD_VERIFIED_TO_ENABLE_VU:

                if (resultCode == Activity.RESULT_OK) {
                    Util.log("Password verified: EnableVUDefault");
                    // The lock service is started before the lock manager is enabled; the same
                    // order is used in the disable case when the password fails.
                    keyguardService.startLockService();

                    keyguardService.enableLockManager();
                } else {
                    Util.log("Wrong Password: DisableVUDefault");
                    keyguardService.disableLockManager();
                }
                break;

            case CheckPasswordActivity.PASSWORD_VERIFIED_TO_DISABLE_VU:

                if (resultCode == Activity.RESULT_OK) {

                    Util.log("Password verified: DisableVUDefault");
                    keyguardService.disableLockManager();

                } else {
                    Util.log("Wrong Password: EnableVUDefault");
                    keyguardService.startLockService();
                    keyguardService.enableLockManager();
                }
                break;

            case INTENT_CONFIRMAR_ULTRA_SHORT:

                // Confirming stores the ultra-short flag as on, and any other result stores it as
                // off.
                if (resultCode == Activity.RESULT_OK) {
                    settings.setUltraShortEnabled(true);

                } else {
                    settings.setUltraShortEnabled(false);

                    refresh();
                }
                break;
        }
    }


    // Manejador de permisos

    @Override
    public void
    onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case Constants.MY_FULL_PERMISSIONS_REQUEST: {

                // Counts the granted entries. With n permissions requested and one denied, the
                // count is n-1, below FULL_PERMISSIONS.length, so the toast is shown; an empty
                // grantResults also gives 0.
                int nPermisos = 0;

                for ( int i=0 ; i<grantResults.length ; i++ )
                if (grantResults[i] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    nPermisos ++;
                }

                if (nPermisos < Constants.FULL_PERMISSIONS.length ) {
                    Toast.makeText(context,
                            getResources().getString(R.string.txt_toast_lock_permissions_needs_to_be_granted),
                            Toast.LENGTH_LONG).show();
                    Util.log(getResources().getString(R.string.txt_toast_lock_permissions_needs_to_be_granted));
                }
                break;
            }
        }
    }


}
