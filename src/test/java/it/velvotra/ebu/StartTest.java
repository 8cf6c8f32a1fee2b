/*
 * Checks where the splash screen sends the user and what a changed app version does to stored
 * settings. routeFromSplash builds a fresh SplashActivity, advances the main looper and returns
 * the intent it launched. The route depends on what SettingsManager holds, and the version check
 * runs in Application.onCreate.
 */
package it.velvotra.ebu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import it.velvotra.ebu.activity.MainActivity;
import it.velvotra.ebu.activity.SplashActivity;
import it.velvotra.ebu.activity.TutorialActivity;
import it.velvotra.ebu.manager.SettingsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {

    private Intent routeFromSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Nothing is started at 900 ms, but by 1000 ms the splash has routed and is finishing,
        // which pins its delay to that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void splashRoutesByRegistration() {
        assertEquals(TutorialActivity.class.getName(), routeFromSplash().getComponent().getClassName());

        SettingsManager sm = SettingsManager.getInstance();
        sm.setName("Ada");
        sm.setSurname("Lovelace");
        sm.setEmail("ada@example.org");
        // Saving and then loading makes the singleton's state come from the stored preferences, as
        // it would on a new start.
        sm.save();
        sm.load();
        assertEquals(MainActivity.class.getName(), routeFromSplash().getComponent().getClassName());
    }

    @Test
    public void versionChangeResetsSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals("1.0", prefs.getString("APP_VERSION_KEY", null));
        prefs.edit().putString("APP_VERSION_KEY", "0.9").putString("COLOR_KEY", "{\"id\":2}")
                .putBoolean("OVERLAY_ENABLED_KEY", true).commit();

        // Rerunning onCreate on the same Application sees the stored version 0.9 differ from 1.0.
        // It clears the colour, turns the overlay off, stores 1.0 again and leaves SettingsManager
        // with the colour whose id is 1.
        RuntimeEnvironment.getApplication().onCreate();

        assertFalse(prefs.contains("COLOR_KEY"));
        assertFalse(prefs.getBoolean("OVERLAY_ENABLED_KEY", true));
        assertEquals("1.0", prefs.getString("APP_VERSION_KEY", null));
        assertEquals(Integer.valueOf(1), SettingsManager.getInstance().getColor().getId());
    }
}
