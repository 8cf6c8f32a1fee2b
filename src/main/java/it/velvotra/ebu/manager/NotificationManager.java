package it.velvotra.ebu.manager;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Singleton over the default EventBus. Every event is a one-entry Map from key to value, so
 * subscribers receive Map events and must check the key.
 */
public class NotificationManager
{
    private static NotificationManager instance = null;

    private EventBus dispatcher = null;

    /**
     * Servizio di notifica centralizzato che backa EventBus
     * Qui provveriamo ad accentrare il ruolo di consumero del servizio
     */
    private NotificationManager()
    {
        dispatcher = EventBus.getDefault();
    }

    public synchronized static NotificationManager getInstance()
    {
        if(instance == null)
        {
            instance = new NotificationManager();
        }
        return instance;
    }

    /**
     * EventBus keeps one sticky event per event class. Every event here is a HashMap, so a sticky
     * post for any key replaces the previous sticky for every other key. It stays cached until
     * clearStickies.
     */
    public void dispatch(Integer key, Object value, boolean sticky)
    {
        Map<Integer, Object> data = new HashMap<Integer, Object>();
        data.put(key, value);
        if(sticky)
            dispatcher.postSticky(data);
        else
            dispatcher.post(data);
    }

    public void clearStickies()
    {
        dispatcher.removeAllStickyEvents();
    }

    public EventBus getDispatcher() {
        return dispatcher;
    }

    //In questa sezione possiamo accentrare costanti utilizzate per distinguere i
    //tipi di notifiche disponibili in Events
    public final static int HTTP_STATUS_KEY = 100;

    //Ogni notifica é gestita con un codice numerico: proviamo ldi estrarre gli
    //status code definiti dai protocolli HTTP/1.1 e 2
    public final static int HTTP_400 = 400;
    public final static int HTTP_401 = 401;
    public final static int HTTP_403 = 403;
    public final static int HTTP_404 = 404;
    public final static int HTTP_422 = 422;
    public final static int HTTP_500 = 500;
    /**
     * Lies outside the HTTP status range, so it cannot clash with a real response code.
     */
    public final static int HTTP_NO_NETWORK = 999;

    public final static int SHOW_LAYER = 8888;
    public final static int HIDE_LAYER = 4444;
    public final static int LAYER_ADDED = 8844;

}
