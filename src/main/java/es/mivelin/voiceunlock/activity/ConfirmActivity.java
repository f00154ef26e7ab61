/*
 * Shows a reusable confirmation dialog whose title, message and button label are chosen by the
 * integer extra CONFIRM_TYPE, one of the TIPO constants. The caller reads the answer as the
 * activity result: confirm returns RESULT_OK and close returns RESULT_CANCELED, both without data.
 * onCreate looks up the views and reads the type, and onResume then sets the texts.
 */
package es.mivelin.voiceunlock.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.util.Util;

public class ConfirmActivity extends BaseActivity {
    public static final String TXT_CONFIRM_TYPE = "CONFIRM_TYPE";
    /**
     * Values for the CONFIRM_TYPE extra; each one selects a case in onResume.
     */
    public static final int TIPO_NO_CALIBRADO = 1;
    public static final int TIPO_NO_HAY_FIRMA = 2;
    public static final int TIPO_ELIMINAR_FIRMA = 3;
    public static final int TIPO_SOBREESCRIBIR_FIRMA = 4;
    public static final int TIPO_ULTRA_SHORT = 5;
    public static final int TIPO_DESINSTALAR = 6;

    /**
     * Defaults to 0 when the extra is missing. Zero matches no case, so the layout's own texts
     * stay.
     */
    private int tipo = 0;
    private TextView titleText, messageText, confirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(settings.currentTheme());
        setContentView(R.layout.activity_confirm);

        titleText = (TextView) findViewById(R.id.txt_title);
        // bariolRegular is already loaded because BaseActivity.onCreate ran in super.onCreate
        // above.
        titleText.setTypeface(bariolRegular);

        messageText = (TextView) findViewById(R.id.txt_message);
        messageText.setTypeface(bariolRegular);

        confirmButton = (TextView) findViewById(R.id.btn_confirm);
        confirmButton.setTypeface(bariolRegular);

        Util.coloreView(context, findViewById(R.id.btn_close), false);

        // Read here once; onResume applies it every time the screen comes back to the front.
        tipo = getIntent().getIntExtra(TXT_CONFIRM_TYPE, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        switch (tipo) {
            case TIPO_NO_CALIBRADO:
                titleText.setText(R.string.txt_calibration_error);
                messageText.setText(R.string.txt_calibration_required);
                confirmButton.setText(R.string.txt_calibrate);
                // The close button is hidden for the calibration case, leaving confirm as the only
                // on-screen choice. Every other case makes it visible again.
                findViewById(R.id.btn_close).setVisibility(View.GONE);
                break;

            case TIPO_NO_HAY_FIRMA:
                titleText.setText(R.string.txt_warning);
                messageText.setText(R.string.txt_toast_voiceprint_required);
                confirmButton.setText(R.string.txt_add);
                findViewById(R.id.btn_close).setVisibility(View.VISIBLE);
                break;

            case TIPO_ELIMINAR_FIRMA:
                titleText.setText(R.string.txt_confirmation);
                messageText.setText(R.string.txt_confirm_delete);
                confirmButton.setText(R.string.txt_delete);
                findViewById(R.id.btn_close).setVisibility(View.VISIBLE);
                break;

            case TIPO_SOBREESCRIBIR_FIRMA:
                titleText.setText(R.string.txt_confirmation);
                messageText.setText(R.string.txt_confirm_override);
                confirmButton.setText(R.string.txt_overwrite);
                findViewById(R.id.btn_close).setVisibility(View.VISIBLE);
                break;

            case TIPO_ULTRA_SHORT:
                titleText.setText(R.string.txt_advertencia);
                messageText.setText(R.string.txt_ultra_short_confirm_message);
                confirmButton.setText(R.string.txt_continue);
                findViewById(R.id.btn_close).setVisibility(View.VISIBLE);
                break;

            case TIPO_DESINSTALAR:
                titleText.setText(R.string.txt_confirmation);
                messageText.setText(R.string.txt_uninstall_confirm_message);
                confirmButton.setText(R.string.txt_uninstall);
                findViewById(R.id.btn_close).setVisibility(View.VISIBLE);
                break;
        }


    }

    /**
     * Both handlers take a View so they can serve as layout click handlers. Passing null sends no
     * data back.
     */
    public void close(View view) {
        setResult(Activity.RESULT_CANCELED, null);
        finish();
    }

    public void confirm(View view) {
        setResult(Activity.RESULT_OK, null);
        finish();
    }
}
