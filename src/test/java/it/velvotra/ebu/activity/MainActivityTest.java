/*
 * Exercises MainActivity against state saved through SettingsManager and the default preferences.
 * The tests cover the preview of the saved look, the reset button, the menu, the week-old rating
 * prompt, the values dispatched over the lifecycle, and the toasts for HTTP status events. Each
 * test prepares state before building the activity, because the screen reads settings while it is
 * set up; AppTestBase clears the singletons between tests.
 */
package it.velvotra.ebu.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import it.velvotra.ebu.AppTestBase;
import it.velvotra.ebu.R;
import it.velvotra.ebu.manager.NotificationManager;
import it.velvotra.ebu.manager.SettingsManager;
import it.velvotra.ebu.model.Color;
import it.velvotra.ebu.service.OverlayService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {
    /**
     * The same store the settings are saved to, so assertions read back what was actually
     * persisted rather than in-memory values.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void previewShowsTheSavedLookAndResetRestoresTheDefaults() throws Exception {
        SettingsManager sm = SettingsManager.getInstance();
        Color color = new Color("#CC0000FF");
        color.setId(Color.BLUE_COLOR_ID);
        color.setDim(45);
        sm.setColor(color);
        sm.setFontScale(1.2f);
        sm.setBlurRadius(10);
        sm.save();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Sizes are compared in pixels: the blur radius of 10 and the base text size of 22 are
        // both multiplied by the display density, and the text size also by the saved scale of
        // 1.2.
        float density = main.getResources().getDisplayMetrics().density;
        assertEquals(android.graphics.Color.parseColor(color.getHexRepresentation()),
                ((ColorDrawable) main.findViewById(R.id.previewOverlay).getBackground()).getColor());
        assertEquals(10 * density, (float) ReflectionHelpers.getField(main.findViewById(R.id.blurView), "blurRadius"), 0.01);
        assertEquals(22 * 1.2f * density, ((TextView) main.findViewById(R.id.textTwo)).getTextSize(), 0.01);
        // The font label shows the scale as a percentage change, so 1.2 gives +20%.
        assertEquals("+20%", text(main, R.id.textSetting));
        assertEquals(main.getString(R.string.blueColor), text(main, R.id.colorSetting));
        assertEquals("9", text(main, R.id.alphaSetting));
        assertEquals("5", text(main, R.id.brightnessSetting));

        // A single reset click restores the system font scale and the stored defaults, disables
        // and stops the overlay, relabels the font setting as normal and leaves a dialog showing.
        main.findViewById(R.id.resetButton).performClick();
        assertEquals(1.0f, Settings.System.getFloat(main.getContentResolver(), Settings.System.FONT_SCALE), 0);
        assertEquals(1.0f, prefs.getFloat("FONT_KEY", 0), 0);
        assertEquals(0, prefs.getInt("BLUR_KEY", -1));
        assertFalse(prefs.getBoolean("OVERLAY_ENABLED_KEY", true));
        assertEquals("#00FFFFFF", SettingsManager.getInstance().getColor().getHexRepresentation());
        assertEquals(OverlayService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
        assertEquals(main.getString(R.string.normal), text(main, R.id.textSetting));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // With write-settings denied, the shadowed putFloat throws SecurityException. The click
        // has to complete without the exception escaping, and the stored scale stays 1.0.
        denyWriteSettings();
        SettingsManager.getInstance().setFontScale(1.2f);
        main.findViewById(R.id.resetButton).performClick();
        assertEquals(1.0f, prefs.getFloat("FONT_KEY", 0), 0);
    }

    @Test
    public void menuSharesAndRates() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Share wraps a text/plain intent in a chooser, and its text begins with the share
        // message.
        shadowOf(main).clickMenuItem(R.id.share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(main.getString(R.string.shareMsg)));

        shadowOf(main).clickMenuItem(R.id.rate);
        assertEquals("market://details?id=it.velvotra.ebu", shadowOf(main).getNextStartedActivity().getDataString());

        shadowOf(main).clickMenuItem(R.id.terms);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Backdates the first opening by the given time, forgets earlier dialogs and opens a new
     * activity, returning the dialog it showed or null when none was shown.
     */
    private MaterialDialog ratingPrompt(long sinceFirstOpening) {
        prefs.edit().putLong("FIRST_OPENING_KEY", System.currentTimeMillis() - sinceFirstOpening).commit();
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void ratingPromptAfterAWeekUntilAnswered() {
        long week = SettingsManager.MILLISECOND_WEEK;
        // One minute short of a week shows no prompt; a full week shows it.
        assertNull(ratingPrompt(week - 60000));

        // Declining records the opt-out and starts nothing, so the next week-old start shows no
        // prompt.
        ratingPrompt(week).getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(prefs.getBoolean("RATE_OPTOUT_KEY", false));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(ratingPrompt(week));

        prefs.edit().putBoolean("RATE_OPTOUT_KEY", false).commit();
        // Accepting also records the opt-out, besides opening the store page.
        ratingPrompt(week).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(prefs.getBoolean("RATE_OPTOUT_KEY", false));
        assertEquals("market://details?id=it.velvotra.ebu", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        prefs.edit().putBoolean("RATE_OPTOUT_KEY", false).commit();
        // With activity checking on, starting an intent that no activity resolves throws
        // ActivityNotFoundException. The click must still complete, with the opt-out stored, when
        // no store app can open the link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ratingPrompt(week).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(prefs.getBoolean("RATE_OPTOUT_KEY", false));
    }

    @Test
    public void layerHiddenWhileShownAndShownOnLeaving() {
        // Registered before the activity is built, so events records every value dispatched from
        // onCreate onwards.
        listen();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        NotificationManager.getInstance().dispatch(NotificationManager.LAYER_ADDED, NotificationManager.LAYER_ADDED, false);
        controller.get().findViewById(R.id.configureButton).performClick();
        assertEquals(SetupActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        // The expected list holds, in dispatch order, the values from setup, from this test's own
        // dispatch, from the configure click and from this run of pause, stop, restart, resume,
        // pause and stop.
        controller.pause().stop().restart().resume().pause().stop();
        assertEquals(List.of(4444, 8844, 4444, 4444, 8888), events);
    }

    @Test
    public void statusEventsBecomeToastsAndPauseClearsKeepScreenOn() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // 302 is not treated as an error, so no toast appears; 403 gets the server-error message,
        // and the unknown 999 gets the no-network message.
        NotificationManager.getInstance().dispatch(NotificationManager.HTTP_STATUS_KEY, 302, false);
        assertNull(ShadowToast.getLatestToast());
        NotificationManager.getInstance().dispatch(NotificationManager.HTTP_STATUS_KEY, 403, false);
        assertEquals(controller.get().getString(R.string.http500), ShadowToast.getTextOfLatestToast());
        NotificationManager.getInstance().dispatch(NotificationManager.HTTP_STATUS_KEY, 999, false);
        assertEquals(controller.get().getString(R.string.httpNoNetwork), ShadowToast.getTextOfLatestToast());

        // Pausing clears the keep-screen-on flag that enableScreenOn set, so the screen may sleep
        // while the activity is not in front.
        controller.get().enableScreenOn();
        controller.pause();
        assertEquals(0, controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
