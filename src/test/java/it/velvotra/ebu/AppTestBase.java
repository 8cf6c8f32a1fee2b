package it.velvotra.ebu;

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
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric makes a new Application for each test, while the app's singletons and EventBus's
 * default bus live on in the sandbox: they are dropped after each test. A test that listens gets
 * the value of each event dispatched meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected final List<Object> events = new ArrayList<>();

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
