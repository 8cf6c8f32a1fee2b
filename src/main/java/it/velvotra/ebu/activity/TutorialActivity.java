/*
 * The start button leads the user through two system permission screens and then on to
 * registration. On API 23 and up, each click checks overlay permission first and write-settings
 * second, opens the settings screen for the first one that is missing, and stays on this screen,
 * so the user presses again after returning. Only when both are held, or below API 23 where
 * neither check runs, does it open RegistrationActivity and close itself.
 */
package it.velvotra.ebu.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import it.velvotra.ebu.Application;
import it.velvotra.ebu.R;

/**
 * Shown to an unregistered user. Its button asks for the overlay and write-settings permissions
 * that the overlay and the font scale need, then opens the registration.
 */
public class TutorialActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        findViewById(R.id.startButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStartClick();
            }
        });
    }

    private void onStartClick() {
        Uri packageUri = Uri.parse("package:" + getPackageName());
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && !Settings.canDrawOverlays(this)) {
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri), Application.OVERLAY_PERMISSION_REQUEST_CODE);
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && !Settings.System.canWrite(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, packageUri));
        } else {
            Intent i = new Intent(TutorialActivity.this, RegistrationActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a RegistrationActivity already in the task instead
            // of stacking a second one, and finish() keeps Back from returning here.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            finish();
        }
    }
}
