/*
 * Shows a splash layout for at least one second after each resume, then routes to MainActivity
 * when SettingsManager reports a registered user and to TutorialActivity otherwise, finishing
 * itself. The routing task is posted in onResume and cleared in onPause through the same Handler,
 * so leaving the screen before the delay cancels the jump.
 */
package it.velvotra.ebu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import it.velvotra.ebu.R;
import it.velvotra.ebu.manager.SettingsManager;

public class SplashActivity extends BaseActivity {
    /**
     * Delay in milliseconds passed to postDelayed.
     */
    private final int SPLASH_MIN_TIME = 1000;
    /**
     * Built during activity construction, so it posts to the main thread's looper.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted on every resume and removed on pause, so only a splash still shown routes.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SettingsManager sm = SettingsManager.getInstance();
                if(sm.isUserRegistered()) {
                    goToMainActivity();
                } else {
                    goToTutorialActivity();
                }
            }
        }, SPLASH_MIN_TIME);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A null token removes every pending callback and message on this handler, including the
        // routing task.
        handler.removeCallbacksAndMessages(null);
    }

    private void goToMainActivity() {
        Intent i = new Intent(SplashActivity.this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target on the back stack
        // and drops the activities above it; finish() then removes the splash.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        finish();
    }

    private void goToTutorialActivity() {
        Intent i = new Intent(SplashActivity.this, TutorialActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        finish();
    }
}
