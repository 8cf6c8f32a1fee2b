/*
 * Drives the registration form against a RegistrationServer on SettingsManager.REGISTRATION_URL:
 * fields are typed, confirm is pressed, and the terms dialog is answered. Registration completes
 * off the main thread, so its result reaches the activity only when the main looper is idled. The
 * server starts before each activity is built, stops after each test, and returns what was posted
 * for an email through getUser.
 */
package it.velvotra.ebu.activity;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;

import it.velvotra.ebu.AppTestBase;
import it.velvotra.ebu.R;
import it.velvotra.ebu.manager.SettingsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.RegistrationServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegistrationActivityTest extends AppTestBase {
    private RegistrationServer server;
    private RegistrationActivity activity;

    @Before
    public void startServer() throws Exception {
        server = new RegistrationServer(SettingsManager.REGISTRATION_URL);
        activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private EditText field(int id) {
        return (EditText) activity.findViewById(id);
    }

    private void fill(String name, String surname, String mail, String phone, boolean privacy) {
        field(R.id.nameText).setText(name);
        field(R.id.surnameText).setText(surname);
        field(R.id.mailText).setText(mail);
        field(R.id.phoneText).setText(phone);
        ((SwitchCompat) activity.findViewById(R.id.privacySwitch)).setChecked(privacy);
        // Cleared before the click, so a later getLatestDialog returns only a dialog this
        // confirmation opened, or null.
        ShadowDialog.reset();
        activity.findViewById(R.id.confirmButton).performClick();
    }

    /** Accepts the terms and waits for the registration call and its result on the main thread. */
    private void acceptTerms() throws InterruptedException {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Polls in 50 ms steps up to 300 times, about 15 seconds, until the activity finishes on
        // success or a toast reports an error. If neither happens, the loop just ends and the
        // asserts that follow fail.
        for (int i = 0; i < 300 && !activity.isFinishing() && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            // Runs the work the background call posted to the main thread, since the test's main
            // looper does not run posted work until it is idled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void registersTheTypedUserOnceAndOpensTheMainScreen() throws Exception {
        fill("Ada", "Lovelace", "ada@example.org", "(201) 555-0123", true);
        acceptTerms();

        JsonObject posted = server.getUser("ada@example.org");
        assertEquals("Ada", posted.get("nome").getAsString());
        assertEquals("Lovelace", posted.get("cognome").getAsString());
        // The typed phone is posted in E.164 form.
        assertEquals("+12015550123", posted.get("cellulare").getAsString());
        assertTrue(posted.get("privacy").getAsBoolean() && posted.get("terms").getAsBoolean());
        assertTrue(posted.has("registrationDate"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The surname is stored only once the server has accepted the registration.
        assertEquals("Lovelace", PreferenceManager.getDefaultSharedPreferences(activity).getString("SURNAME_KEY", null));

        // A fresh activity with cleared preferences posts the same email again, with another
        // surname and no phone. The server answers with an error that the activity shows as the
        // http500 toast, and the activity stays open and stores nothing.
        activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().clear().commit();
        fill("Ada", "Byron", "ada@example.org", "", true);
        acceptTerms();

        assertEquals(activity.getString(R.string.http500), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("SURNAME_KEY", null));
    }

    @Test
    public void invalidInputShowsErrorsAndNoTerms() {
        // An empty name and a one-space surname both count as missing, and no terms dialog opens
        // while any field is invalid.
        fill("", " ", "", "", true);
        assertEquals(activity.getString(R.string.mandatoryField), field(R.id.nameText).getError().toString());
        assertEquals(activity.getString(R.string.mandatoryField), field(R.id.surnameText).getError().toString());
        assertEquals(activity.getString(R.string.invalidMail), field(R.id.mailText).getError().toString());
        assertNull(ShadowDialog.getLatestDialog());

        fill("Ada", "Lovelace", "ada@example", "12", true);
        assertEquals(activity.getString(R.string.invalidMail), field(R.id.mailText).getError().toString());
        assertEquals(activity.getString(R.string.invalidPhone), field(R.id.phoneText).getError().toString());
        assertNull(ShadowDialog.getLatestDialog());

        // With the privacy switch off, the flow stops with a toast before the terms, while an
        // empty phone passes validation.
        fill("Ada", "Lovelace", "ada@example.org", "", false);
        assertEquals(activity.getString(R.string.privacyWarning), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        fill("Ada", "Lovelace", "ada@example.org", "", true);
        MaterialDialog terms = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Declining only closes the dialog, and the server never receives the user.
        terms.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(terms.isShowing());
        assertNull(server.getUser("ada@example.org"));
    }
}
