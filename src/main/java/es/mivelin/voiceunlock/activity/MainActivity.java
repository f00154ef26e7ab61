/*
 * Home screen activity: it styles the branding views and menu buttons, sends button taps to the
 * signature, settings, info and feedback screens, and starts the lock screen. Binding happens in
 * stages. KeyguardService is bound only after the base activity reports its voice services
 * connected, and first-run enabling and lock() can act only once that binder has arrived, because
 * both go through keyguardService. Two permission request codes lead to different outcomes: the
 * startup request enables the lock manager and advances the tutorial step, while the lock-button
 * request only warns with a toast. Intent extras on creation or on a new intent can open the
 * rating dialog or clear the temporary-disable flag.
 */
package es.mivelin.voiceunlock.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.model.Constants;
import es.mivelin.voiceunlock.model.VUSettings;
import es.mivelin.voiceunlock.service.KeyguardService;
import es.mivelin.voiceunlock.util.Util;

/**
 * Actividad principal de la aplicación que muestra un menú de opciones y da acceso a las subactividades de las diferentes opciones de la aplicación.
 */

public class MainActivity extends BaseActivity {
    /**
     * Holds the bound service. It is null before the binder arrives and after onDestroy, and
     * lock() checks it before doing anything else.
     */
    protected KeyguardService keyguardService;
    /**
     * True only when bindService accepted the request. onDestroy unbinds only under this flag, so
     * an activity that never bound does not call unbindService, which throws for a connection that
     * is not bound.
     */
    protected boolean keyguardServiceBound;

    protected ServiceConnection keyguardServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast relies on the service returning its local KeyguardServiceBinder, which
            // works only because the service runs in this app's process.
            MainActivity.this.keyguardService = ((KeyguardService.KeyguardServiceBinder) service).getService();

            // The field is set first so that the first-run check can call keyguardService
            // directly.
            onKeyguardServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Once cleared, lock() does nothing until the service connects again.
            MainActivity.this.keyguardService = null;
        }
    };

    @Override
    protected void onBioVoxServicesConnected() {
        // The intent is built on the application context, but the binding belongs to this activity
        // and is released in onDestroy. BIND_AUTO_CREATE creates the service if it is not yet
        // running.
        Intent bindIntent = new Intent(getApplicationContext(), KeyguardService.class);
        keyguardServiceBound = bindService(bindIntent, keyguardServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Runs on every bind but acts only while the tutorial state is DONE. On API 23+ all four
     * permissions are requested together if any one is missing, and the answer arrives in
     * onRequestPermissionsResult under MY_PERMISSIONS_REQUEST_TO_ENABLE.
     */
    protected void onKeyguardServiceConnected() {
        if (settings.initStep() == VUSettings.TutorialStates.DONE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.READ_PHONE_STATE)
                            != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.CALL_PHONE)
                    != PackageManager.PERMISSION_GRANTED)) {
                // El resultado se gestiona en onRequestPermissionsResult (MY_PERMISSIONS_REQUEST_TO_ENABLE)
                ActivityCompat.requestPermissions(
                        (Activity) context,
                        Constants.FULL_PERMISSIONS,
                        Constants.MY_PERMISSIONS_REQUEST_TO_ENABLE);
            } else {
                // Below API 23 the condition above is false, so this branch runs at once.
                // Advancing the step means the DONE check fails on later binds and this block runs
                // only once.
                this.keyguardService.enableLockManager();
                settings.nextInitStep();
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_home);

        TextView versionTxt = (TextView) findViewById(R.id.txt_version);
        versionTxt.setTypeface(bariolRegular, Typeface.NORMAL);
        versionTxt.setTextColor(Util.getAttrColor(context, R.attr.default_color));

        TextView poweredBy = (TextView) findViewById(R.id.txt_poweredby);
        poweredBy.setTypeface(bariolRegular, Typeface.NORMAL);

        TextView bioVox = (TextView) findViewById(R.id.txt_biovox);
        bioVox.setTypeface(bariolBold, Typeface.NORMAL);

        ImageView dtec = (ImageView) findViewById(R.id.img_dtec);
        // A tap and a long press both open the website from the txt_dtec_website string resource.
        dtec.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickAction(v);

            }
        });

        dtec.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                LongClickAction(v);
                // Returning true consumes the long press, so a normal click does not also fire
                // after it.
                return true;
            }
        });

        // hasExtra together with getBoolean defaulting to false means only an explicit true value
        // opens the dialog. An extra holding false is ignored.
        if (getIntent().hasExtra("MSG_RATE_VOICEUNLOCK") && getIntent().getExtras().getBoolean("MSG_RATE_VOICEUNLOCK", false)) {
            askForRating();
        }

        // Si se viene del popup de reenable la app
        if (getIntent().hasExtra("MSG_REENABLE_VOICEUNLOCK") && getIntent().getExtras().getBoolean("MSG_REENABLE_VOICEUNLOCK", false)) {
            // Clearing the flag is all this launch is for. finish() closes the activity after
            // onCreate returns, but it does not stop this method, so the button colouring below
            // still runs.
            settings.setLockManagerTemporarilyDisabled(false);
            finish();
        }

        //TODO: Especificar los drawables en el xml también!
        Util.coloreView(context, findViewById(R.id.btn_settings), false);
        // Each menu button is tinted by Util.coloreView with the same false flag as the settings
        // button.
        Util.coloreView(context, findViewById(R.id.btn_sign), false);
        Util.coloreView(context, findViewById(R.id.btn_feedback), false);
        Util.coloreView(context, findViewById(R.id.btn_info), false);
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);

        // Handles the same extras as onCreate for an instance that is already running. Unlike
        // onCreate, the reenable path here does not call finish, so the home screen stays open.
        if (newIntent.hasExtra("MSG_RATE_VOICEUNLOCK") && newIntent.getExtras().getBoolean("MSG_RATE_VOICEUNLOCK", false)) {
            askForRating();
        }

        // Si se viene del popup de reenable la app
        if (newIntent.hasExtra("MSG_REENABLE_VOICEUNLOCK") && newIntent.getExtras().getBoolean("MSG_REENABLE_VOICEUNLOCK", false)) {
            settings.setLockManagerTemporarilyDisabled(false);
        }
    }

    /**
     * Builds a three-button rating dialog with a custom styled title. Each button updates the
     * rated flag and cancels the rating notification.
     */
    private void askForRating() {
        TextView titulo = new TextView(context);
        titulo.setText(R.string.txt_rating_title);
        titulo.setTextColor(Util.getAttrColor(context, R.attr.app_color));
        titulo.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.spinner_title_text_size));
        int innerMargin = getResources().getDimensionPixelSize(R.dimen.general_inner_margin);
        int generalPadding = getResources().getDimensionPixelSize(R.dimen.general_padding);
        titulo.setPadding(generalPadding, innerMargin, generalPadding, innerMargin);
        titulo.setTypeface(bariolBold, Typeface.NORMAL);

        // ContextThemeWrapper applies the user's selected dialog theme to the builder without
        // changing the activity's own theme.
        Context dialogContext = new ContextThemeWrapper(this, settings.currentDialogTheme());

        AlertDialog.Builder alert = new AlertDialog.Builder(dialogContext);
        alert.setCustomTitle(titulo)
                .setIcon(R.drawable.ic_created)
                .setMessage(R.string.txt_rating_text)
                .setPositiveButton(R.string.txt_rating_now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            // Identifies if Google Play is installed
                            Intent rateIntent = VUSettings.rateIntentForUrl(context, "market://details", "");
                            // Tries the market: URI first. If no installed app handles it, the
                            // ActivityNotFoundException branch opens the web store page with a
                            // reviews fragment instead.
                            context.startActivity(rateIntent);
                        } catch (ActivityNotFoundException e) {
                            Intent rateIntent = VUSettings.rateIntentForUrl(context, "http://play.google.com/store/apps/details", "#details-reviews");
                            context.startActivity(rateIntent);
                        }
                        // The rating prompt is marked done and the rating notification is
                        // removed, if it is still showing.
                        settings.setAppHasBeenRated(true);
                        dialog.dismiss();
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(Constants.VU_RATE_NOTIFICATION_ID);
                    }
                })
                .setNeutralButton(R.string.txt_rating_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "Later" leaves the rated flag false and closes the home screen. The
                        // positive button only dismisses the dialog and leaves the activity open.
                        settings.setAppHasBeenRated(false);
                        dialog.dismiss();
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(Constants.VU_RATE_NOTIFICATION_ID);
                        finish();
                    }
                })
                .setNegativeButton(R.string.txt_rating_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "Never" stores true, the same value as rating now, so the flag alone
                        // cannot tell the two apart.
                        settings.setAppHasBeenRated(true);
                        dialog.dismiss();
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(Constants.VU_RATE_NOTIFICATION_ID);
                        finish();
                    }
                });

        final AlertDialog dialog = alert.create();
        // The dialog must be shown before the divider lookup, because its views exist only after
        // show().
        dialog.show();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Before Lollipop the platform title divider is found by name. getIdentifier returns 0
            // when no such id exists, and the null check below covers a failed lookup.
            View titleDivider = dialog.findViewById(getResources().getIdentifier("titleDivider", "id", "android"));

            if (titleDivider != null) {
                titleDivider.setBackgroundColor(Util.getColor(context, R.attr.app_color));
            }
        }
    }

    public void colorAlertDialogTitle(AlertDialog dialog, int color) {
        // Ids are resolved from "android:id/name" strings. A result of 0 means this platform has
        // no such view, and that step is skipped.
        final int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        if (dividerId != 0) {
            final View divider = dialog.findViewById(dividerId);
            divider.setBackgroundColor(color);
        }

        final int textViewId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
        if (textViewId != 0) {
            final TextView tv = (TextView) dialog.findViewById(textViewId);
            tv.setTextColor(color);
        }
        // The message view and the three buttons are fetched from the dialog itself, so the dialog
        // must already have been shown when this runs.
        TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);

        Button buttonP = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        buttonP.setTextColor(Util.getAttrColor(context, R.attr.default_color));

        Button buttonNeutral = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        buttonNeutral.setTextColor(Util.getAttrColor(context, R.attr.default_color));

        Button buttonN = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        buttonN.setTextColor(Util.getAttrColor(context, R.attr.default_color));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // These lifecycle overrides only log and call through to the base activity.
        Util.log("MainActivity::onResume");
        // TODO: Request update of LockService/Activity UI
    }

    @Override
    protected void onPause() {
        super.onPause();
        Util.log("MainActivity::onPause");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Util.log("MainActivity::onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Util.log("MainActivity::onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Util.log("MainActivity::onDestroy");
        // TODO: Pedir permisos para ejecutar en segundo plano?
        if (this.keyguardServiceBound && keyguardServiceConnection != null) {
            //Unbind el servicio si se mata esta actividad
            Util.log("MainActivity::onStop -> UnBind KeyguardService");
            // The field is cleared here because onServiceDisconnected is not called for an
            // explicit unbind.
            unbindService(keyguardServiceConnection);
            keyguardService = null;
        }
    }

    public void sign(View view) {
        // Opens the signature management screen without waiting for a result.
        Intent intent = new Intent(this, ManageSignActivity.class);
        startActivity(intent);
    }

    @SuppressLint("InlinedApi")
    public void settings(View view) {

        // On API 23+ without write-settings access, SettingsActivity is not opened. The system
        // page for granting this package that access opens instead, with a toast, and the user
        // must tap the button again afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context)) {
            //Pedir permiso para modificar los ajustes del sistema.
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            startActivity(intent);
            Toast.makeText(context, getResources().getString(R.string.txt_toast_write_settings_permissions_needs_to_be_granted), Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, SettingsActivity.class);
            // Request code 0 falls into the default branch of onActivityResult, so a RESULT_OK
            // from SettingsActivity finishes this activity.
            startActivityForResult(intent, 0);
        }
    }

    public void info(View view) {
        Intent intent = new Intent(this, InfoActivity.class);
        startActivity(intent);
    }

    public void showFeedbackMenu(View view) {
        TextView titulo = new TextView(context);
        titulo.setText(R.string.txt_feedback_options_title);
        titulo.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.spinner_title_text_size));
        int innerMargin = getResources().getDimensionPixelSize(R.dimen.general_inner_margin);
        int generalPadding = getResources().getDimensionPixelSize(R.dimen.general_padding);
        titulo.setPadding(generalPadding, innerMargin, generalPadding, innerMargin);
        titulo.setTypeface(bariolBold, Typeface.NORMAL);

        // When the current theme paints dialog backgrounds, the title uses the default colour on
        // the theme colour. Otherwise it uses the app colour on the dialog's own background.
        if (settings.themeApplyBackgroundToDialog(settings.currentThemeIndex())) {
            titulo.setTextColor(Util.getAttrColor(context, R.attr.default_color));
            titulo.setBackgroundColor(Util.getAttrColor(context, R.attr.theme_color));
        } else {
            titulo.setTextColor(Util.getAttrColor(context, R.attr.app_color));
        }


        // An ArrayAdapter over the feedback option strings whose getView restyles every row it
        // returns.
        ListAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, android.R.id.text1, getResources().getStringArray(R.array.array_feedback_options)) {

            public View getView(int position, View convertView, ViewGroup parent) {
                // The list background is reapplied each time a row is built. API 21+ uses a
                // drawable, and older versions use a flat theme colour.
                if (settings.themeApplyBackgroundToDialog(settings.currentThemeIndex())) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        parent.setBackgroundResource(R.drawable.text_window_background);
                    } else {
                        parent.setBackgroundColor(Util.getAttrColor(context, R.attr.theme_color));
                    }
                }

                TextView tv = (TextView) super.getView(position, convertView, parent);
                tv.setTypeface(bariolRegular, Typeface.NORMAL);

                tv.setTextColor(Util.getAttrColor(context, R.attr.default_color));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.spinner_entry_text_size));

                // Icons follow the row order handled in the click listener: rate, add and
                // feedback. Any further rows get no icon.
                switch (position) {
                    case 0:
                        tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_star_small_states, 0, 0, 0);
                        break;
                    case 1:
                        tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_add_small_states, 0, 0, 0);
                        break;
                    case 2:
                        tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_feedback_small_states, 0, 0, 0);
                        break;
                    default:
                        break;
                }

                // Padding is 20 dp plus 2 px, truncated to int. For example, density 2.0 gives 42
                // px, and density 1.33 gives 28.6, which becomes 28.
                tv.setCompoundDrawablePadding((int) (20 * getResources().getDisplayMetrics().density + 2));

                Util.coloreView(context, tv, false);

                return tv;
            }
        };

        Context dialogContext = new ContextThemeWrapper(this, settings.currentDialogTheme());
        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
        builder.setCustomTitle(titulo);
        // Passing -1 preselects no row. Every selection runs its action and then dismisses the
        // dialog.
        builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        try {
                            // Identifies if Google Play is installed
                            Intent rateIntent = VUSettings.rateIntentForUrl(context, "market://details", "");
                            context.startActivity(rateIntent);
                        } catch (ActivityNotFoundException e) {
                            Intent rateIntent = VUSettings.rateIntentForUrl(context, "http://play.google.com/store/apps/details", "#details-reviews");
                            context.startActivity(rateIntent);
                        }
                        // The rate option uses the same market-then-web fallback as the rating
                        // dialog and also sets the rated flag.
                        settings.setAppHasBeenRated(true);
                        break;
                    case 1:
                        Intent infoIntent = new Intent(context, InfoActivity.class);
                        // Opens InfoActivity with KEY_INFO_INDEX set to 1.
                        infoIntent.putExtra("KEY_INFO_INDEX", 1);
                        startActivity(infoIntent);
                        break;
                    case 2:
                        // ACTION_SENDTO with a mailto URI built from the support address resource
                        // limits the handlers to email apps.
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                "mailto", getString(R.string.txt_dtec_support_mail), null));

                        // The subject reads "[app name] " followed by the subject resource.
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[" + getString(R.string.app_name) + "] " + getString(R.string.txt_dtec_support_mail_subject));
                        // The body is the device info followed by the app info built from settings
                        // and bioVoxService.
                        emailIntent.putExtra(Intent.EXTRA_TEXT, Util.getDeviceInfo(context) + Util.getVUInfo(context, settings, bioVoxService));

                        // The chooser asks the user to pick a mail app, titled with the contact
                        // menu string.
                        startActivity(Intent.createChooser(emailIntent, getString(R.string.txt_contact_us_menu_title)));
                        break;
                }
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            View titleDivider = dialog.findViewById(getResources().getIdentifier("titleDivider", "id", "android"));

            if (titleDivider != null) {
                titleDivider.setBackgroundColor(Util.getColor(context, R.attr.app_color));
            }
        }
    }

    public void ClickAction(View view) {
        // Opens the website string in whatever app handles ACTION_VIEW for that URI.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.txt_dtec_website)));
        startActivity(i);
    }

    public void LongClickAction(View view) {
        Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.txt_dtec_website)));
        startActivity(i);
    }

    public void lock(View view) {
        // Before the keyguard binder has arrived, the lock button does nothing and shows no
        // message.
        if (keyguardService != null) {

            // Without a stored signature, ConfirmActivity asks the user under request code 2, and
            // an OK result there leads to NewSignActivity in onActivityResult.
            if (!bioVoxService.signExist()) {
                Intent intent = new Intent(this, ConfirmActivity.class);
                intent.putExtra(ConfirmActivity.TXT_CONFIRM_TYPE, ConfirmActivity.TIPO_NO_HAY_FIRMA);
                startActivityForResult(intent, 2);
            } else {
                // The checks run in a fixed order: signature, fallback password, then permissions.
                // An empty password stops here with a toast and nothing is locked.
                if (settings.getFallbackPassword().length() == 0) { // TODO: Pedir que se establezca un password.
                    Toast.makeText(context, getResources().getString(R.string.txt_lock_needs_password), Toast.LENGTH_LONG).show();
                } else {
                    // Same four-permission check as at startup, but its result goes to
                    // MY_FULL_PERMISSIONS_REQUEST, which only shows a toast and does not lock.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.RECORD_AUDIO)
                            != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(
                                    context,
                                    Manifest.permission.READ_PHONE_STATE)
                                    != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.CALL_PHONE)
                            != PackageManager.PERMISSION_GRANTED)) {
                        ActivityCompat.requestPermissions(
                                (Activity) context,
                                Constants.FULL_PERMISSIONS,
                                Constants.MY_FULL_PERMISSIONS_REQUEST);
                    } else {
                        settings.setLockManagerTemporarilyDisabled(false);
                        // TODO: Custom user feedback about lock
                        Intent intent = new Intent(this, LockScreenActivity.class);
                        // FLAG_ACTIVITY_NEW_TASK starts the lock screen in its own task rather
                        // than on top of this one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // A cancelled or any other non-OK result is ignored for every request code.
        if (resultCode == RESULT_OK) {//Si no ha sido cancelada
            switch (requestCode) {
                case 2:
                    Intent newSignIntent = new Intent(this, NewSignActivity.class);
                    startActivity(newSignIntent);
                    break;
                // Returning from password verification runs the full enable sequence in order:
                // start the lock service, enable the lock manager, activate the keyguard, then
                // lock.
                case CheckPasswordActivity.PASSWORD_VERIFIED_TO_ENABLE_VU:
                    Util.log("Password verified: EnableVUDefault");
                    keyguardService.startLockService();
                    keyguardService.enableLockManager();
                    keyguardService.activateKeyguard();
                    keyguardService.lock();
                    break;
                default:
                    // The default branch also catches request code 0 from settings(), so an OK
                    // result from SettingsActivity closes the home screen.
                    finish();
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case Constants.MY_FULL_PERMISSIONS_REQUEST:
                // Counts the granted entries. For example, 3 granted out of 4 requested gives 3,
                // which is below the length, so the toast appears. An empty grantResults array
                // counts 0 and also warns.
                int nPermisos = 0;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        nPermisos++;
                    }
                }

                // This path only warns. The user has to tap lock again once the permissions are
                // granted.
                if (nPermisos < Constants.FULL_PERMISSIONS.length) {
                    Toast.makeText(context, getResources().getString(R.string.txt_toast_lock_permissions_needs_to_be_granted), Toast.LENGTH_LONG).show();
                    Util.log(getResources().getString(R.string.txt_toast_lock_permissions_needs_to_be_granted));
                }

                break;
            case Constants.MY_PERMISSIONS_REQUEST_TO_ENABLE:
                // This reuses nPermisos from the previous case, since both cases share the switch
                // block's scope. It must be reset to 0 here.
                nPermisos = 0;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        nPermisos++;
                    }
                }
                // The lock manager is enabled only when every entry of FULL_PERMISSIONS was
                // granted. With any denial the service stays as it was.
                if (nPermisos == Constants.FULL_PERMISSIONS.length) {
                    this.keyguardService.enableLockManager();
                }
                // The init step advances whether or not every permission was granted, so this
                // dialog is not offered again on the next bind.
                settings.nextInitStep();//para que su valor no sea el mismo que el anterior y vuelva a saltar el dialog del privacyPolicy
                break;
        }
    }
}
