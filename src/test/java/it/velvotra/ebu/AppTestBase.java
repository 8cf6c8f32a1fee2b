package it.velvotra.ebu;

import it.velvotra.ebu.manager.NetworkManager;
import it.velvotra.ebu.manager.NotificationManager;
import it.velvotra.ebu.manager.SettingsManager;
import it.velvotra.ebu.service.OverlayService;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric makes a new Application for each test, while the app's singletons and EventBus's
 * default bus live on in the sandbox: they are dropped after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @After
    public void resetSingletons() {
        for (Class<?> c : new Class<?>[]{SettingsManager.class, NetworkManager.class, NotificationManager.class, Utils.class, OverlayService.class})
            ReflectionHelpers.setStaticField(c, "instance", null);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }
}
