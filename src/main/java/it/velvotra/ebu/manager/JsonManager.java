/*
 * Lazily builds one shared JsonManager on the first getInstance call and sends all JSON conversion
 * through its single Gson. serialize writes an object's fields as JSON text, and deserialize reads
 * text back into the requested class.
 */
package it.velvotra.ebu.manager;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.apache.commons.lang3.StringUtils;

/**
 * Process-wide singleton around one Gson instance.
 */
public class JsonManager
{
    private static JsonManager instance = null;

    private Gson gson = null;

    private JsonManager()
    {
        gson = new Gson();
    }

    public synchronized static JsonManager getInstance()
    {
        if(instance == null)
        {
            instance = new JsonManager();
        }
        return instance;
    }

    public String serialize(Object object)
    {
        return gson.toJson(object);
    }

    /**
     * Returns null for a blank or unparsable string.
     */
    public <T> T deserialize(String json, Class<T> type)
    {
        T object = null;
        if(StringUtils.isNotBlank(json))
        {
            try
            {
                object = gson.fromJson(json, type);
            }
            catch (JsonParseException e)
            {
                // Parse errors are only printed, so callers get the same null as for blank input
                // and must check for it.
                e.printStackTrace();
            }
        }
        return object;
    }
}
