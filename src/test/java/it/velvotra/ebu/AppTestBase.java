package it.velvotra.ebu;

import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Process;
import android.provider.Settings;

import it.velvotra.ebu.manager.NetworkManager;
import it.velvotra.ebu.manager.NotificationManager;
import it.velvotra.ebu.manager.SettingsManager;
import it.velvotra.ebu.service.OverlayService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric makes a new Application for each test, while the app's singletons and EventBus's
 * default bus live on in the sandbox: they are dropped after each test. A test that listens gets
 * the value of each event dispatched meanwhile. As on a device, writing a system setting without
 * the write-settings permission throws.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.PermittedSystemSettings.class)
public abstract class AppTestBase {
    protected final List<Object> events = new ArrayList<>();

    @Implements(Settings.System.class)
    public static class PermittedSystemSettings extends ShadowSettings.ShadowSystem {
        @Implementation
        protected static boolean putFloat(ContentResolver cr, String name, float value) {
            if (!Settings.System.canWrite(RuntimeEnvironment.getApplication()))
                throw new SecurityException("WRITE_SETTINGS not granted");
            return ShadowSettings.ShadowSystem.putFloat(cr, name, value);
        }
    }

    protected void denyWriteSettings() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
    }

    protected void listen() {
        NotificationManager.getInstance().getDispatcher().register(this);
    }

    @Subscribe
    public void onEvent(Map<Integer, Object> event) {
        events.addAll(event.values());
    }

    @After
    public void resetSingletons() {
        for (Class<?> c : new Class<?>[]{SettingsManager.class, NetworkManager.class, NotificationManager.class, Utils.class, OverlayService.class})
            ReflectionHelpers.setStaticField(c, "instance", null);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }
}
