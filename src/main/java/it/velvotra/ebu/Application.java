/*
 * Keeps the application object in a static field for code that has no Context of its own. It then
 * compares the stored app version with the running one and, when they differ, stops the overlay
 * service and resets the saved settings.
 */
package it.velvotra.ebu;

import android.content.Context;
import android.content.Intent;

import it.velvotra.ebu.manager.SettingsManager;
import it.velvotra.ebu.service.OverlayService;

import org.apache.commons.lang3.StringUtils;

public class Application extends android.app.Application {
    public final static int OVERLAY_PERMISSION_REQUEST_CODE = 1010;
    public final static int OVERLAY_SERVICE_NOTIFICATION_ID = 6969;
    public final static String SERVICE_ACTION_STOP = "SERVICE_ACTION_STOP";

    private static Context context = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getContext() is non-null for everything that follows, including the Utils
        // constructor.
        context = this;

        checkForSettingsUpdate();
    }

    public static Context getContext() {
        return context;
    }

    private void checkForSettingsUpdate() {
        SettingsManager sm = SettingsManager.getInstance();
        sm.load();

        String currentAppVersion = sm.getCurrentAppVersion();
        String previousAppVersion = sm.getAppVersion();

        if (!StringUtils.equals(currentAppVersion, previousAppVersion)) {
            // The app version changed, we must perform some operations before proceeding
            stopService(new Intent(this, OverlayService.class));

            sm.resetSettingsForVersionChange();
            // Reload so that later readers see the settings as they are after the reset.
            sm.load();
        }
    }
}
