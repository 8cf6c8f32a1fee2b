/*
 * Registration form: name, surname and email are required, the phone is optional, and the privacy
 * switch must be on. Every edit is copied at once into SettingsManager, and both validation and
 * the request read from there rather than from the fields. Confirming runs all checks and then
 * shows a terms dialog. Accepting it sends a User built from those values on a background thread.
 * Only on success are the settings saved and MainActivity opened in place of this screen.
 */
package it.velvotra.ebu.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import it.velvotra.ebu.R;
import it.velvotra.ebu.Utils;
import it.velvotra.ebu.manager.NetworkManager;
import it.velvotra.ebu.manager.SettingsManager;
import it.velvotra.ebu.model.User;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class RegistrationActivity extends BaseActivity {

    private EditText nameText = null;
    private EditText surnameText = null;
    private EditText mailText = null;
    private EditText phoneText = null;
    private Button confirmButton = null;
    private SwitchCompat privacySwitch = null;
    /**
     * Built once in setupWidgets and shown on each valid confirm.
     */
    private MaterialDialog.Builder termsDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        setupWidgets();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void setupWidgets() {
        nameText = findViewById(R.id.nameText);
        nameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Copies the full field text after each edit, so the name in SettingsManager
                // always matches the field. The other three watchers do the same for their own
                // fields.
                SettingsManager.getInstance().setName(nameText.getText().toString());
            }
        });

        surnameText = findViewById(R.id.surnameText);
        surnameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                SettingsManager.getInstance().setSurname(surnameText.getText().toString());
            }
        });

        mailText = findViewById(R.id.mailText);
        mailText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                SettingsManager.getInstance().setEmail(mailText.getText().toString());
            }
        });

        phoneText = findViewById(R.id.phoneText);
        phoneText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                SettingsManager.getInstance().setPhone(phoneText.getText().toString());
            }
        });

        privacySwitch = findViewById(R.id.privacySwitch);
        confirmButton = findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm();
            }
        });

        termsDialog = new MaterialDialog.Builder(this)
                .title(R.string.termsAndConditionsTitle)
                .content(R.string.termsAndConditionsBody)
                .positiveText(R.string.accept)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        onTermsDialogPositiveClick();
                    }
                })
                .negativeText(R.string.refuse);
    }

    private void onConfirm() {
        SettingsManager sm = SettingsManager.getInstance();

        // Every check runs even after one fails, so all invalid fields get their errors in the
        // same pass.
        Boolean isValid = true;

        if (!privacySwitch.isChecked()) {
            isValid = false;
            Toast.makeText(this, R.string.privacyWarning, Toast.LENGTH_LONG).show();
        }
        if (StringUtils.isBlank(sm.getName())) {
            isValid = false;
            nameText.setError(getResources().getString(R.string.mandatoryField));
        }
        if (StringUtils.isBlank(sm.getSurname())) {
            isValid = false;
            surnameText.setError(getResources().getString(R.string.mandatoryField));
        }
        if (StringUtils.isBlank(sm.getEmail())) {
            isValid = false;
            mailText.setError(getResources().getString(R.string.mandatoryField));
        }
        // A blank email also fails this check, and its setError replaces the mandatory-field
        // message set just above.
        if (!Utils.isValidEmail(sm.getEmail())) {
            isValid = false;
            mailText.setError(getResources().getString(R.string.invalidMail));
        }
        // The phone is optional: it is checked only when not blank, and it must be valid for the
        // default locale's country.
        if (StringUtils.isNotBlank(sm.getPhone()) && !Utils.getInstance().isValidMobilePhone(sm.getPhone())) {
            isValid = false;
            phoneText.setError(getResources().getString(R.string.invalidPhone));
        }

        if (isValid) {
            termsDialog.show();
        }
    }

    private void onTermsDialogPositiveClick() {
        final SettingsManager sm = SettingsManager.getInstance();

        final User user = new User();
        user.setNome(sm.getName());
        user.setCognome(sm.getSurname());
        user.setEmail(sm.getEmail());
        // Stored in E.164 form, or as an empty string when the phone is blank or invalid for the
        // default country.
        user.setCellulare(Utils.getInstance().formatPhoneNumber(sm.getPhone()));
        user.setRegistrationDate(new Date());
        // Both are true because this runs only after the privacy switch passed validation and the
        // terms dialog was accepted.
        user.setPrivacy(true);
        user.setTerms(true);

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the main thread before the request starts: shows the progress dialog and
                // keeps the screen on while the request runs.
                showProgress();
                enableScreenOn();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // Runs off the main thread, so the network call does not run on the UI thread.
                return NetworkManager.getInstance().registerUser(user);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                // Back on the main thread, the progress dialog and the screen-on flag are cleared
                // whatever the outcome.
                dismissProgress();
                disableScreenOn();
                if (success) {
                    // Settings are saved only when registerUser reported success. On failure this
                    // method leaves the user on the form with the edits held only in
                    // SettingsManager.
                    SettingsManager.getInstance().save();
                    Intent i = new Intent(RegistrationActivity.this, MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(i);
                    // Finishing removes the form from the back stack, so pressing back from
                    // MainActivity does not return here.
                    RegistrationActivity.this.finish();
                }
            }
        }.execute();
    }

}
