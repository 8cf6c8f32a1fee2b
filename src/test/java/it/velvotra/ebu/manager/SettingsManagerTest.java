/*
 * Round-trips the SettingsManager singleton through the default SharedPreferences. Saving and
 * reloading keeps the colour, the name and the first-opening time. A corrupt stored colour falls
 * back to the default, and invalidating resets the fields.
 */
package it.velvotra.ebu.manager;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import it.velvotra.ebu.AppTestBase;
import it.velvotra.ebu.model.Color;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SettingsManagerTest extends AppTestBase {

    @Test
    public void saveLoadAndInvalidate() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        SettingsManager sm = SettingsManager.getInstance();
        sm.setColor(new Color("#33FFFF00"));
        sm.setName("Ada");
        sm.save();
        // The first save stamps a positive first-opening time, and the load and second save below
        // must leave it unchanged.
        long firstOpening = prefs.getLong("FIRST_OPENING_KEY", -1);
        assertTrue(firstOpening > 0);
        sm.load();
        sm.save();
        assertEquals(firstOpening, prefs.getLong("FIRST_OPENING_KEY", -1));
        assertEquals("#33FFFF00", sm.getColor().getHexRepresentation());
        assertEquals("Ada", sm.getName());
        // Setting a name alone does not make the user registered.
        assertFalse(sm.isUserRegistered());

        // Corrupt JSON under COLOR_KEY does not make load fail, and the colour falls back to
        // #00FFFFFF.
        prefs.edit().putString("COLOR_KEY", "{not json").commit();
        sm.load();
        assertEquals("#00FFFFFF", sm.getColor().getHexRepresentation());

        // invalidateSettings resets the name to empty, the first opening to -1 and the app version
        // to null.
        sm.invalidateSettings();
        assertEquals("", sm.getName());
        assertEquals(Long.valueOf(-1), sm.getFirstOpening());
        assertNull(sm.getAppVersion());
    }
}
