/*
 * Main screen. It previews the saved overlay settings (blur, colour, font scale) on sample texts
 * and summarises them in labels. It can reset everything to defaults, open the setup screen, and
 * offer terms, sharing and a store rating. While it is in front the overlay layer is hidden
 * through HIDE_LAYER notifications. When it stops for any reason other than opening setup,
 * SHOW_LAYER brings the layer back. After a week of use it prompts for a rating until the user
 * answers.
 */
package it.velvotra.ebu.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.mmin18.widget.RealtimeBlurView;

import it.velvotra.ebu.Application;
import it.velvotra.ebu.R;
import it.velvotra.ebu.manager.NotificationManager;
import it.velvotra.ebu.manager.SettingsManager;
import it.velvotra.ebu.model.Color;
import it.velvotra.ebu.service.OverlayService;

import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity {

    private LinearLayout previewOverlay = null;
    private RealtimeBlurView blurView = null;
    private TextView textOne = null;
    private TextView textTwo = null;
    private TextView textThree = null;
    private TextView textFour = null;
    private TextView textSetting = null;
    private TextView colorSetting = null;
    private TextView alphaSetting = null;
    private TextView brightnessSetting = null;
    private Button resetButton = null;
    private Button configureButton = null;

    /**
     * True unless the configure button was pressed. onStop reads it to decide whether to dispatch
     * SHOW_LAYER, and onResume sets it back to true.
     */
    private boolean isLeaving = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        previewOverlay = findViewById(R.id.previewOverlay);
        blurView = findViewById(R.id.blurView);
        textOne = findViewById(R.id.textOne);
        textTwo = findViewById(R.id.textTwo);
        textThree = findViewById(R.id.textThree);
        textFour = findViewById(R.id.textFour);
        textSetting = findViewById(R.id.textSetting);
        colorSetting = findViewById(R.id.colorSetting);
        alphaSetting = findViewById(R.id.alphaSetting);
        brightnessSetting = findViewById(R.id.brightnessSetting);

        resetButton = findViewById(R.id.resetButton);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsManager sm = SettingsManager.getInstance();
                sm.setColor(new Color());
                sm.setOverlayEnabled(false);
                sm.setFontScale(1.0f);
                sm.setBlurRadius(SettingsManager.BLUR_START_VALUE);
                // Writes the device-wide font scale, not just the preview, so the system and the
                // saved settings both hold 1.0; the system one only where writing settings is allowed.
                if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.LOLLIPOP_MR1 || Settings.System.canWrite(MainActivity.this))
                    Settings.System.putFloat(Application.getContext().getContentResolver(), Settings.System.FONT_SCALE, sm.getFontScale());
                // Persist the defaults before stopping the service and refreshing the preview,
                // which reads the values back from SettingsManager.
                sm.save();

                stopOverlayService();

                updateViews();

                new MaterialDialog.Builder(MainActivity.this)
                        .title(R.string.settingsApplied)
                        .content(R.string.resetReminder)
                        .positiveText(R.string.close)
                        .show();
            }
        });

        configureButton = findViewById(R.id.configureButton);
        configureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared so that the onStop caused by opening setup does not show the overlay
                // layer.
                isLeaving = false;
                SettingsManager.getInstance().load();
                Intent i = new Intent(MainActivity.this, SetupActivity.class);
                // If SetupActivity is already in the task, the activities above it are finished
                // and that instance receives the intent instead of a new one being created.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        isLeaving = true;
        // Reload on every resume so that the preview and the labels show the stored settings.
        SettingsManager.getInstance().load();
        updateViews();
        checkRating();
        NotificationManager.getInstance().dispatch(NotificationManager.HIDE_LAYER, NotificationManager.HIDE_LAYER, false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (isLeaving)
            NotificationManager.getInstance().dispatch(NotificationManager.SHOW_LAYER, NotificationManager.SHOW_LAYER, false);
    }

    private void updateViews() {
        SettingsManager sm = SettingsManager.getInstance();
        // If the layout lacks any of these views, nothing is updated.
        if (blurView == null || previewOverlay == null || textOne == null || textTwo == null || textThree == null || textFour == null || textSetting == null || colorSetting == null || alphaSetting == null || brightnessSetting == null)
            return;

        // The absolute blur radius is taken as dp and converted to pixels. For example, a radius
        // of -8 or 8 at density 2.0 gives 16 px.
        blurView.setBlurRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Math.abs(sm.getBlurRadius()), getResources().getDisplayMetrics()));

        Color c = SettingsManager.getInstance().getColor();
        // The four hex parts are joined as #AARRGGBB, for example A=80, R=FF, G=FF, B=00 gives
        // #80FFFF00. The result must hold 6 or 8 hex digits, or parseColor throws
        // IllegalArgumentException.
        int color = android.graphics.Color.parseColor(String.format("#%s%s%s%s", c.getA(), c.getR(), c.getG(), c.getB()));
        previewOverlay.setBackgroundColor(color);

        // Each sample text gets its base dp size times the saved font scale, so at scale 1.5 a 10
        // dp base becomes 15 dp.
        textOne.setTextSize(TypedValue.COMPLEX_UNIT_DIP, SettingsManager.TEXT_ONE_SIZE_DP * sm.getFontScale());
        textTwo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, SettingsManager.TEXT_TWO_SIZE_DP * sm.getFontScale());
        textThree.setTextSize(TypedValue.COMPLEX_UNIT_DIP, SettingsManager.TEXT_THREE_SIZE_DP * sm.getFontScale());
        textFour.setTextSize(TypedValue.COMPLEX_UNIT_DIP, SettingsManager.TEXT_FOUR_SIZE_DP * sm.getFontScale());

        if (sm.getFontScale() == 1)
            textSetting.setText(getResources().getString(R.string.normal));
        else {
            // Shows the increase over 100 percent: scale 1.5 gives 150 - 100 = 50, displayed as
            // +50%.
            int size = (int) (sm.getFontScale() * 100.0f) - 100;
            textSetting.setText(String.format("%s%s%s", "+", size, "%"));
        }

        int colorId = sm.getColor().getId();
        // Colour ids without a case keep the label's previous text.
        switch (colorId) {
            case Color.WHITE_COLOR_ID:
                colorSetting.setText(R.string.whiteColor);
                break;
            case Color.BLUE_COLOR_ID:
                colorSetting.setText(R.string.blueColor);
                break;
            case Color.YELLOW_COLOR_ID:
                colorSetting.setText(R.string.yellowColor);
                break;
            case Color.GREEN_COLOR_ID:
                colorSetting.setText(R.string.greenColor);
                break;
        }

        // Parses the alpha hex string to decimal, then scales it to tenths of MAX_ALPHA_VALUE with
        // integer division. The label is therefore a whole number from 0 to 10 for alpha in range,
        // and alpha at half the maximum shows 5.
        int decimalAlpha = (int) Long.parseLong(sm.getColor().getA(), 16);
        int alpha = (decimalAlpha * 10) / SettingsManager.MAX_ALPHA_VALUE;
        alphaSetting.setText(String.valueOf(alpha));

        // Dimming uses the same truncated 0 to 10 scale, measured against MAX_DIM_VALUE.
        int dimming = (sm.getColor().getDim() * 10) / SettingsManager.MAX_DIM_VALUE;
        brightnessSetting.setText(String.valueOf(dimming));
    }

    private void stopOverlayService() {
        stopService(new Intent(this, OverlayService.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.terms:
                new MaterialDialog.Builder(this)
                        .title(R.string.termsAndConditionsTitle)
                        .content(R.string.termsAndConditionsBody)
                        .positiveText(R.string.close)
                        .show();
                break;
            case R.id.share:
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.shareMsg) + " " + SettingsManager.GOOGLE_PLAY_APP_URL);
                try {
                    // The chooser lets the user pick the receiving app. A failure to start it is
                    // only logged.
                    startActivity(Intent.createChooser(intent, getResources().getText(R.string.share)));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                break;
            case R.id.rate:
                try {
                    goToGPlay();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }

        // Every item, handled or not, returns the superclass result.
        return super.onOptionsItemSelected(item);
    }

    private void goToGPlay() {
        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + getPackageName())));
    }

    private void checkRating() {
        final SettingsManager sm = SettingsManager.getInstance();
        Long firstOpening = sm.getFirstOpening();
        Long currentTime = System.currentTimeMillis();

        // Prompts only when the stored first-opening time is positive, the user has not opted out,
        // and at least MILLISECOND_WEEK has passed since that time.
        if (firstOpening > 0 && !sm.getRateOptout() && (currentTime - firstOpening >= SettingsManager.MILLISECOND_WEEK)) {
            // Both buttons set the opt-out and save, so the prompt stops after either answer.
            // Closing the dialog without a button leaves the flag unset, so the check runs again
            // on the next onResume.
            new MaterialDialog.Builder(this)
                    .title(R.string.rateTitle)
                    .content(R.string.rateMessage)
                    .positiveText(R.string.rate)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            try {
                                goToGPlay();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            sm.setRateOptout(true);
                            sm.save();
                        }
                    })
                    .negativeText(R.string.close)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            sm.setRateOptout(true);
                            sm.save();
                        }
                    })
                    .show();
        }

    }

    /**
     * Sticky, so the most recent sticky event of this type, if any, is delivered as soon as the
     * activity registers in onStart. Whenever an event reports LAYER_ADDED, the layer is hidden
     * again, keeping the preview uncovered while this screen is visible.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onNotificationReceived(Map<Integer, Object> event) {
        if (event != null && event.containsKey(NotificationManager.LAYER_ADDED)) {
            NotificationManager.getInstance().dispatch(NotificationManager.HIDE_LAYER, NotificationManager.HIDE_LAYER, false);
        }
    }

}
