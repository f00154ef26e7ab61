/*
 * Asks the user to re-enter the stored fallback password. It returns RESULT_OK when the entry
 * matches exactly and RESULT_CANCELED on cancel. A text watcher keeps the OK button enabled only
 * while at least four characters are typed, and SetPwd compares the text against the settings on
 * each press.
 */
package es.mivelin.voiceunlock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import es.mivelin.voiceunlock.R;

public class CheckPasswordActivity extends BaseActivity {
    public static final String KEY_CHECK_FREE_PWD = "CHECK_FREE_PWD";
    public static final int PASSWORD_VERIFIED_TO_ENABLE_VU = 11235813;
    public static final int PASSWORD_VERIFIED_TO_DISABLE_VU = 11235814;

    TextView pwdView, wrongPwdView;
    EditText pwdCheckEdit;
    TextView okBtn, cancelBtn;

    String pwd = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Switches to the dialog theme for the views inflated below; BaseActivity has already
        // applied the normal theme.
        setTheme(settings.currentDialogTheme());

        setContentView(R.layout.activity_check_password);

        pwdView = (TextView) findViewById(R.id.txt_checkPwd);
        wrongPwdView = (TextView) findViewById(R.id.txt_checkPwdWrongPwd);
        pwdCheckEdit = (EditText) findViewById(R.id.edit_checkPwd);
        okBtn = (TextView) findViewById(R.id.btn_ok);
        cancelBtn = (TextView) findViewById(R.id.btn_cancel);

        okBtn.setEnabled(false);

        // With no fallback password of four or more characters there is nothing to check, so the
        // screen closes. finish only schedules the close, so the setup below still runs.
        if (settings.getFallbackPassword().length() >= 4) {
            pwdCheckEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable editable) {
                    pwd = editable.toString();
                    // For example, "abc" keeps OK disabled and "abcd" enables it.
                    if (pwd.length() >= 4) {
                        okBtn.setEnabled(true);
                    } else {
                        okBtn.setEnabled(false);
                    }
                }
            });
        } else {
            finish();
        }

        Intent intent = getIntent();

        // Only the presence of the extra matters, not its value.
        if (intent.hasExtra(KEY_CHECK_FREE_PWD)) {
            pwdView.setText(getResources().getString(R.string.txt_check_password_explanation));
        }

        pwdCheckEdit.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

    }

    /**
     * A compareTo result of 0 means an exact, case-sensitive match. A wrong entry clears the field
     * and shows the error text, leaving the screen open for another try.
     */
    public void SetPwd(View view) {
        if (pwd.compareTo(settings.getFallbackPassword()) == 0) {
            setResult(RESULT_OK);
            finish();
        } else {
            pwdCheckEdit.setText("");
            wrongPwdView.setVisibility(View.VISIBLE);
        }
    }

    public void Cancel(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }
}
