/*
 * Drives the paged wizard in SetupActivity through its buttons. The list on the first page jumps
 * to a page, later pages adjust the look, and Apply on the last page asks for confirmation before
 * saving the settings and starting OverlayService. Each action is followed by idling the main
 * looper, so page changes and posted work settle before the asserts.
 */
package it.velvotra.ebu.activity;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import it.velvotra.ebu.AppTestBase;
import it.velvotra.ebu.R;
import it.velvotra.ebu.manager.SettingsManager;
import it.velvotra.ebu.model.Color;
import it.velvotra.ebu.service.OverlayService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SetupActivityTest extends AppTestBase {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private SetupActivity setup;

    @Before
    public void openWizard() {
        // Overlay permission is granted by default so the wizard can reach the overlay start;
        // tests that need it absent turn it off after opening.
        ShadowSettings.setCanDrawOverlays(true);
        setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        setup.findViewById(id).performClick();
        idle();
    }

    private void goToPage(int page) {
        ((ViewPager) setup.findViewById(R.id.viewPager)).setCurrentItem(page);
        idle();
    }

    private Button button(int id) {
        return (Button) setup.findViewById(id);
    }

    @Test
    public void wizardSavesTheChosenLookAndStartsTheOverlay() {
        // On the first page Back reads Close and Next is hidden, so moving forward goes through
        // the list.
        assertEquals(setup.getString(R.string.close), button(R.id.btnBack).getText().toString());
        assertFalse(button(R.id.btnNext).isShown());
        // Clicking list item 1 opens page 1, and Back then reads Back.
        shadowOf((ListView) setup.findViewById(R.id.listView)).performItemClick(1);
        idle();
        assertEquals(1, ((ViewPager) setup.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals(setup.getString(R.string.back), button(R.id.btnBack).getText().toString());
        click(R.id.plus);
        click(R.id.btnNext);
        click(R.id.blueButton);
        click(R.id.btnNext);
        assertEquals(setup.getString(R.string.apply), button(R.id.btnNext).getText().toString());
        click(R.id.alphaPlus);
        click(R.id.dimmingMinus);
        // Apply opens a confirmation dialog, and its positive button stores the look, writes the
        // system font scale and starts the overlay.
        click(R.id.btnNext);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        assertEquals(1.2f, prefs.getFloat("FONT_KEY", 0), 0.001);
        assertEquals(1.2f, Settings.System.getFloat(setup.getContentResolver(), Settings.System.FONT_SCALE, 0), 0.001);
        assertEquals(25, prefs.getInt("BLUR_KEY", 0));
        assertTrue(prefs.getBoolean("OVERLAY_ENABLED_KEY", false));
        Color color = SettingsManager.getInstance().getColor();
        SettingsManager.getInstance().load();
        assertEquals(color.getHexRepresentation(), SettingsManager.getInstance().getColor().getHexRepresentation());
        // The stored colour survives a reload unchanged. Its hex is compared in upper case, since
        // getA returns lower-case digits such as cd.
        assertEquals("#38B3B3FF", color.getHexRepresentation().toUpperCase());
        assertEquals(Integer.valueOf(Color.BLUE_COLOR_ID), color.getId());
        assertEquals(OverlayService.class.getName(), shadowOf(setup).getNextStartedService().getComponent().getClassName());
        assertTrue(setup.isFinishing());
    }

    @Test
    public void controlsStayWithinTheirBounds() {
        goToPage(1);
        // Twelve minus clicks settle the radius at 25, the end that minus reaches, and one plus
        // click takes it to 20, a step of 5.
        for (int i = 0; i < 12; i++)
            click(R.id.minus);
        assertEquals(Integer.valueOf(25), SettingsManager.getInstance().getBlurRadius());
        click(R.id.plus);
        assertEquals(Integer.valueOf(20), SettingsManager.getInstance().getBlurRadius());

        goToPage(3);
        Color color = SettingsManager.getInstance().getColor();
        // Forty-two clicks either way are enough to reach the alpha's limits, cd and 00, both
        // given as two lower-case hex digits.
        for (int i = 0; i < 42; i++)
            click(R.id.alphaPlus);
        assertEquals("cd", color.getA());
        for (int i = 0; i < 42; i++)
            click(R.id.alphaMinus);
        assertEquals("00", color.getA());
        // Dim stops at 90 after one plus click and at 10 after seventeen minus clicks.
        click(R.id.dimmingPlus);
        assertEquals(90, color.getDim());
        for (int i = 0; i < 17; i++)
            click(R.id.dimmingMinus);
        assertEquals(10, color.getDim());
    }

    @Test
    public void backOnTheFirstPageClosesAndMissingPermissionStartsNothing() {
        // Back on the first page closes the wizard without saving anything.
        click(R.id.btnBack);
        assertTrue(setup.isFinishing());
        assertFalse(prefs.contains("FONT_KEY"));

        // Reopening builds a second wizard and then withdraws overlay permission. Apply on the
        // last page stores the overlay as enabled, yet starts no service and leaves the wizard
        // open.
        openWizard();
        ShadowSettings.setCanDrawOverlays(false);
        goToPage(3);
        click(R.id.btnNext);
        assertTrue(prefs.getBoolean("OVERLAY_ENABLED_KEY", false));
        assertNull(shadowOf(setup).getNextStartedService());
        assertFalse(setup.isFinishing());

        ShadowSettings.setCanDrawOverlays(true);
        // With write-settings denied, the system font write throws in the shadow. After
        // confirming, the scale of 1.2 is still stored, but no OverlayService starts.
        denyWriteSettings();
        SettingsManager.getInstance().setFontScale(1.2f);
        click(R.id.btnNext);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(1.2f, prefs.getFloat("FONT_KEY", 0), 0.001);
        assertNull(shadowOf(setup).getNextStartedService());
    }
}
