/*
 * Walks the start button of TutorialActivity through its three outcomes on one instance, changing
 * the two permissions between clicks: overlay missing, then only write-settings missing, then both
 * held.
 */
package it.velvotra.ebu.activity;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;

import it.velvotra.ebu.AppTestBase;
import it.velvotra.ebu.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TutorialActivityTest extends AppTestBase {

    @Test
    public void asksForTheOverlayThenTheWriteSettingsPermissionThenRegisters() {
        ShadowSettings.setCanDrawOverlays(false);
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        AppOpsManager appOps = (AppOpsManager) tutorial.getSystemService(Context.APP_OPS_SERVICE);
        // Setting the write-settings app-op to errored makes Settings.System.canWrite report false
        // for this package.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), tutorial.getPackageName(), AppOpsManager.MODE_ERRORED);
        tutorial.findViewById(R.id.startButton).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(tutorial).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        // The overlay screen is opened for a result, and the test pins the request code constant
        // at 1010.
        assertEquals(1010, asked.requestCode);

        ShadowSettings.setCanDrawOverlays(true);
        tutorial.findViewById(R.id.startButton).performClick();
        // With overlay allowed, the write-settings screen opens as a plain start with no request
        // code.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(tutorial).getNextStartedActivity().getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), tutorial.getPackageName(), AppOpsManager.MODE_ALLOWED);
        tutorial.findViewById(R.id.startButton).performClick();
        Intent next = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        // Once both permissions are held, the button opens registration and finishes the tutorial.
        assertTrue(tutorial.isFinishing());
    }
}
