/*
 * Runs OverlayService under Robolectric and reads the window manager's shadow to see the overlay
 * view the service adds. Settings are saved through the SettingsManager singleton before each
 * start, since the overlay shows the saved colour. The tests cover the foreground notification and
 * its stop action, restarts, and layer show and hide events. They also cover destruction, and how
 * OverlayEventReceiver starts or stops the service after boot or a package update.
 */
package it.velvotra.ebu.service;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;

import it.velvotra.ebu.AppTestBase;
import it.velvotra.ebu.R;
import it.velvotra.ebu.manager.NotificationManager;
import it.velvotra.ebu.manager.SettingsManager;
import it.velvotra.ebu.model.Color;
import it.velvotra.ebu.receiver.OverlayEventReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OverlayServiceTest extends AppTestBase {
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Returns the views currently added to the window manager, as seen through Robolectric's
     * shadow; the list is empty once the overlay is removed.
     */
    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private ServiceController<OverlayService> startOverlay(String color) {
        SettingsManager sm = SettingsManager.getInstance();
        sm.setColor(new Color(color));
        sm.setOverlayEnabled(true);
        // Saving before the service is built matters, because the overlay takes the saved colour.
        sm.save();
        return Robolectric.buildService(OverlayService.class).create().startCommand(0, 1);
    }

    @Test
    public void overlayInTheSavedColourClosedFromItsNotification() {
        listen();
        ServiceController<OverlayService> controller = startOverlay("#33FF0000");
        OverlayService service = controller.get();
        assertEquals(1, windows().size());
        View overlay = windows().get(0);
        // The hex string is ARGB, with 33 as alpha and FF as red, so the drawable holds
        // 0x33FF0000.
        assertEquals(0x33FF0000, ((ColorDrawable) overlay.getBackground()).getColor());
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, ((WindowManager.LayoutParams) overlay.getLayoutParams()).type);
        assertTrue(OverlayService.isRunning());
        // Adding the layer dispatches exactly one LAYER_ADDED event.
        assertEquals(List.of(NotificationManager.LAYER_ADDED), events);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The service runs in the foreground under notification id 6969, and the notification's
        // first action carries the stop intent.
        assertEquals(6969, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.notificationContent), shadowOf(notification).getContentText());
        Intent close = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals("SERVICE_ACTION_STOP", close.getAction());

        // Changing the singleton's colour and starting again updates the existing view in place:
        // the same single view, the new colour 0x33FF00FF and no second LAYER_ADDED event.
        SettingsManager.getInstance().getColor().setB("FF");
        controller.startCommand(0, 2);
        assertEquals(List.of(overlay), windows());
        assertEquals(0x33FF00FF, ((ColorDrawable) overlay.getBackground()).getColor());
        assertEquals(1, events.size());

        // The stop action clears the saved enabled flag, removes the view, marks the service as
        // not running and drops the foreground notification.
        controller.withIntent(close).startCommand(0, 3);
        assertFalse(prefs.getBoolean("OVERLAY_ENABLED_KEY", true));
        assertTrue(windows().isEmpty());
        assertFalse(OverlayService.isRunning());
        assertNull(shadowOf(service).getLastForegroundNotification());

        // A plain start intent after the stop adds the overlay again.
        controller.withIntent(new Intent(app, OverlayService.class)).startCommand(0, 4);
        assertEquals(1, windows().size());
        assertTrue(OverlayService.isRunning());
    }

    @Test
    public void layerEventsShowAndHideTheWindowUntilDestroyed() {
        ServiceController<OverlayService> controller = startOverlay("#33FF0000");
        View overlay = windows().get(0);
        // HIDE_LAYER and SHOW_LAYER dispatched through NotificationManager switch the view between
        // INVISIBLE and VISIBLE.
        NotificationManager.getInstance().dispatch(NotificationManager.HIDE_LAYER, NotificationManager.HIDE_LAYER, false);
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        NotificationManager.getInstance().dispatch(NotificationManager.SHOW_LAYER, NotificationManager.SHOW_LAYER, false);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Destroying the service removes the window and clears the running flag.
        controller.destroy();
        assertTrue(windows().isEmpty());
        assertFalse(OverlayService.isRunning());
    }

    @Test
    public void receiverRestartsAnEnabledOverlayOnBootAndStopsItOnUpdate() {
        SettingsManager sm = SettingsManager.getInstance();
        // With the overlay not enabled, boot starts nothing even though overlays may be drawn.
        ShadowSettings.setCanDrawOverlays(true);
        new OverlayEventReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());

        sm.setOverlayEnabled(true);
        sm.save();
        // With the overlay enabled but no permission to draw overlays, boot still starts nothing;
        // with both, it starts OverlayService.
        ShadowSettings.setCanDrawOverlays(false);
        new OverlayEventReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
        ShadowSettings.setCanDrawOverlays(true);
        new OverlayEventReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(OverlayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // With an older version and a colour stored, package replacement makes the receiver stop
        // the service, disable the overlay, remove the colour and store 1.0 as the version.
        prefs.edit().putString("APP_VERSION_KEY", "0.9").putString("COLOR_KEY", "{\"id\":3}").commit();
        new OverlayEventReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(OverlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(prefs.getBoolean("OVERLAY_ENABLED_KEY", true));
        assertFalse(prefs.contains("COLOR_KEY"));
        assertEquals("1.0", prefs.getString("APP_VERSION_KEY", null));
    }
}
