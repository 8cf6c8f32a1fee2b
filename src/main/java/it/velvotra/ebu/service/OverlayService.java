/*
 * Runs a foreground service that keeps a full-screen translucent system window painted with the
 * color from SettingsManager. A start with no action shows or recolors the window and posts the
 * ongoing notification. A start with SERVICE_ACTION_STOP, sent by the notification's close button,
 * turns the overlay setting off, saves it and removes the view. Event-bus messages from
 * NotificationManager's dispatcher toggle the window's visibility on the main thread.
 */
package it.velvotra.ebu.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import it.velvotra.ebu.Application;
import it.velvotra.ebu.R;
import it.velvotra.ebu.activity.MainActivity;
import it.velvotra.ebu.manager.NotificationManager;
import it.velvotra.ebu.manager.SettingsManager;

import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OverlayService extends Service {

    private LinearLayout overlay;
    private Button mButton;
    private static OverlayService instance = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so callers must use startService.
        throw new IllegalStateException();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared in removeOverlay, so isRunning turns false once the overlay is gone, even while
        // the service object lives on; set again in setupOverlay when it is shown anew.
        instance = this;
        NotificationManager.getInstance().getDispatcher().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // A null action is the plain start sent by OverlayEventReceiver, and each such start
        // reshows the overlay; any action other than stop is ignored.
        if (action == null) {
            setupOverlay();
        } else if (action.equals(Application.SERVICE_ACTION_STOP)) {
            SettingsManager sm = SettingsManager.getInstance();
            sm.setOverlayEnabled(false);
            sm.save();
            removeOverlay();
        }
        // If the process is killed, the system does not recreate the service, so the overlay
        // returns only on the next explicit start.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        removeOverlay();
        NotificationManager.getInstance().getDispatcher().unregister(this);
        super.onDestroy();
    }

    private synchronized void setupOverlay() {
        instance = this;
        SettingsManager sm = SettingsManager.getInstance();
        // Settings are loaded on demand when no color is present yet.
        if (sm.getColor() == null) {
            sm.load();
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        WindowManager wm = (WindowManager) this.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // MATCH_PARENT both ways plus FLAG_LAYOUT_IN_SCREEN covers the whole screen, and
        // TRANSLUCENT lets the color's alpha show what lies beneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                PixelFormat.TRANSLUCENT);
        // The view is added and LAYER_ADDED sent only once per shown overlay, while the color and
        // notification are refreshed on every call.
        if(overlay == null) {
            overlay = (LinearLayout) inflater.inflate(R.layout.view_overlay, null);
            wm.addView(overlay, params);
            NotificationManager.getInstance().dispatch(NotificationManager.LAYER_ADDED, NotificationManager.LAYER_ADDED, false);
        }

        if (sm.getColor() != null) {
            overlay.setBackgroundColor(Color.parseColor(sm.getColor().getHexRepresentation()));
        }
        setupNotification();

    }

    private void setupNotification() {
        Intent stopIntent = new Intent(this, this.getClass());
        stopIntent.setAction(Application.SERVICE_ACTION_STOP);
        PendingIntent stopPendingIntent = PendingIntent.getService(this, 0, stopIntent, 0);

        Intent openAppIntent = new Intent(this, MainActivity.class);
        PendingIntent openAppPendingIntent = PendingIntent.getActivity(this, 0, openAppIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setAutoCancel(false)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notificationContent))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(getString(R.string.app_name))
                .setContentIntent(openAppPendingIntent)
                .addAction(android.R.drawable.ic_notification_clear_all, getString(R.string.close), stopPendingIntent);

        // The notification stays for as long as the service is in the foreground;
        // stopForeground(true) in removeOverlay takes it down.
        startForeground(Application.OVERLAY_SERVICE_NOTIFICATION_ID, builder.build());
    }

    private void removeOverlay() {
        if (overlay != null) {
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            wm.removeView(overlay);
            // Clearing the field lets a second removeOverlay, such as the stop action followed by
            // onDestroy, skip removing the view twice.
            overlay = null;
        }
        instance = null;
        stopForeground(true);
    }

    public static boolean isRunning() {
        return instance != null;
    }

    // Event 8888 shows the overlay, event 4444 hides it.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotification(Map<Integer, Object> event) {
        // Events before setup or after removal are ignored; a map holding both keys shows the
        // overlay, since SHOW_LAYER is checked first.
        if (event != null && overlay != null) {
            if (event.containsKey(NotificationManager.SHOW_LAYER)) {
                overlay.setVisibility(View.VISIBLE);
            } else if (event.containsKey(NotificationManager.HIDE_LAYER)) {
                // INVISIBLE keeps the window attached, so a later SHOW_LAYER restores it without
                // adding it again.
                overlay.setVisibility(View.INVISIBLE);
            }
        }
    }
}
