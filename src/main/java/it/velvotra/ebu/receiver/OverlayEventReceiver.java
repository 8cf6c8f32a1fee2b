/*
 * Loads saved settings on each broadcast. After boot it starts OverlayService when the overlay is
 * enabled. When the app package is replaced, it stops the service and resets settings. From API 23
 * on, the boot start also needs the draw-over-other-apps permission.
 */
package it.velvotra.ebu.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import it.velvotra.ebu.manager.SettingsManager;
import it.velvotra.ebu.service.OverlayService;

public class OverlayEventReceiver extends BroadcastReceiver {
    private Context ctx = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        ctx = context;
        String action = intent.getAction();
        SettingsManager sm = SettingsManager.getInstance();
        sm.load();
        if (action.equals(Intent.ACTION_BOOT_COMPLETED) && sm.getOverlayEnabled()) {
            // Settings.canDrawOverlays exists only from API 23, so older versions start the
            // service without checking.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (Settings.canDrawOverlays(ctx)) {
                    startOverlayService();
                }
            } else {
                startOverlayService();
            }

        }
        if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            stopOverlayService();
            sm.resetSettingsForVersionChange();
        }
    }

    private void startOverlayService() {
        ctx.startService(new Intent(ctx, OverlayService.class));
    }

    private void stopOverlayService() {
        ctx.stopService(new Intent(ctx, OverlayService.class));
    }
}
