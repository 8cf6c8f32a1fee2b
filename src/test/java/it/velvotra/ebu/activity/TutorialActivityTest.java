package it.velvotra.ebu.activity;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;

import it.velvotra.ebu.AppTestBase;
import it.velvotra.ebu.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TutorialActivityTest extends AppTestBase {

    @Test
    public void asksForTheOverlayPermissionThenRegisters() {
        ShadowSettings.setCanDrawOverlays(false);
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        tutorial.findViewById(R.id.startButton).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(tutorial).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        assertEquals(1010, asked.requestCode);

        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        tutorial.findViewById(R.id.startButton).performClick();
        Intent next = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
    }
}
