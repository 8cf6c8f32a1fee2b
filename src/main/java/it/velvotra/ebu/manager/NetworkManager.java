/*
 * Wraps one shared OkHttpClient for blocking GET and JSON POST calls and reports every failure as
 * a status code through NotificationManager instead of throwing. getData and postData check
 * connectivity, rebuild the URL with buildUrl, attach an Authorization header when credentials are
 * set, and return the response body only on a 2xx status. Any other status goes through
 * manageHttpCode, and an IOException is reported as 500. A 401 also clears the stored credentials,
 * so setCredentials must be called again before authenticated calls can succeed.
 */
package it.velvotra.ebu.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import it.velvotra.ebu.Application;
import it.velvotra.ebu.model.User;

import java.io.IOException;
import java.util.Map;

import okhttp3.Credentials;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

public class NetworkManager
{
    /**
     * Created lazily by the synchronized getInstance, so every caller shares the same client and
     * credentials.
     */
    private static NetworkManager instance = null;

    /**
     * Holds a ready-made Basic header value from setCredentials, or null when no login is set.
     */
    private String credentials = null;
    private OkHttpClient client = null;

    private final static String ENDPOINT_API_COMPONENT = "api/mobile/";
    private final static String AUTHORIZATION_HEADER_KEY = "Authorization";

    private NetworkManager()
    {
        client = new OkHttpClient();
    }

    public synchronized static NetworkManager getInstance()
    {
        if(instance == null)
        {
            instance = new NetworkManager();
        }
        return instance;
    }

    private HttpUrl buildUrl(String url, Map<String, String>parameters)
    {
        HttpUrl httpUrl = null;
        // HttpUrl.parse returns null for text that is not an http or https URL, and in that case
        // null is returned unchanged.
        if(null != (httpUrl = HttpUrl.parse(url)))
        {
            //La url viene parserizzata per far si che sia correttamente formattata
            HttpUrl.Builder builder = new HttpUrl.Builder()
                    .scheme(httpUrl.scheme())
                    .host(httpUrl.host())
                    .port(httpUrl.port());

            for(String segment : httpUrl.pathSegments())
            {
                builder.addPathSegment(segment);
            }

            if(parameters != null)
            {
                for(Map.Entry<String, String> pairs : parameters.entrySet())
                {
                    // OkHttp percent-encodes each key and value here, so callers pass raw text.
                    builder.addQueryParameter(pairs.getKey(), pairs.getValue());
                }
            }
            httpUrl = builder.build();
        }
        return httpUrl;
    }

    /**
     * Returns null when the device is offline, the URL cannot be parsed, the status is not 2xx, or
     * the call throws. Only the unparsable URL case sends no notification. execute() blocks, so on
     * Android this must run off the main thread.
     */
    public String getData(String endpoint, Map<String, String>parameters)
    {
        String data = null;
        if(isDeviceOnline())
        {
            HttpUrl url = buildUrl(endpoint, parameters);
            if(url != null)
            {
                Request req = new Request.Builder()
                        .headers(getDeviceInfoHeaders())
                        .url(url)
                        .build();
                Response res = null;
                try
                {
                    res = client.newCall(req).execute();

                    Log.i(NetworkManager.class.getSimpleName(), endpoint + ": " + String.valueOf(res.code()));
                    if(res.isSuccessful())
                    {
                        // string() reads the whole body into memory and can be called only once
                        // per response.
                        data = res.body().string();
                        Log.i(NetworkManager.class.getSimpleName(), endpoint + ": " + data);
                    }
                    else
                    {
                        manageHttpCode(res.code());
                    }
                }
                catch (IOException e)
                {
                    // A transport failure such as a timeout or DNS error is reported as the same
                    // 500 status as a server error.
                    notifyHttp500();
                    e.printStackTrace();
                }
                finally
                {
                    // Closing the body in finally releases the connection whether the body was
                    // read, skipped or interrupted by an exception.
                    if(res != null)
                        if(res.body() != null)
                            res.body().close();
                }
            }
        }
        else
        {
            notifyNoNetwork();
        }
        return data;
    }

    /**
     * Behaves like getData but serializes the object to JSON with JsonManager and sends it as the
     * POST body. If the serialized text is blank, no request is made, nothing is notified, and
     * null is returned.
     */
    public String postData(String endpoint, Map<String,String>parameters, Object serializable)
    {
        String data = null;
        if(isDeviceOnline())
        {
            HttpUrl url = buildUrl(endpoint, parameters);

            if(url != null)
            {
                String json = JsonManager.getInstance().serialize(serializable);
                Log.i(NetworkManager.class.getSimpleName(), endpoint + ": " + json);
                if(StringUtils.isNotBlank(json))
                {
                    Request req = new Request.Builder()
                            .url(url)
                            .headers(getDeviceInfoHeaders())
                            .post(RequestBody.create(JSON_CONTENT_TYPE, json))
                            .build();
                    Response res = null;
                    try
                    {
                        res = client.newCall(req).execute();
                        Log.i(NetworkManager.class.getSimpleName(), endpoint + ": " + String.valueOf(res.code()));
                        if(res.isSuccessful())
                        {
                            data = res.body().string();
                            Log.i(NetworkManager.class.getSimpleName(), endpoint + ": " + data);
                        }
                        else
                        {
                            manageHttpCode(res.code());
                        }
                    }
                    catch (IOException e)
                    {
                        notifyHttp500();
                        e.printStackTrace();
                    }
                    finally
                    {
                        if(res != null)
                            if(res.body() != null)
                                res.body().close();
                    }
                }
            }
        }
        else
        {
            notifyNoNetwork();
        }
        return data;
    }

    /**
     * Registrazione di un utente inviando l'oggetto User
     * @param registration
     * @return Una risposta corretta dal server
     */
    public Boolean registerUser(User registration)
    {
        Boolean result = false;
        // postData gives null on every failure path, so only a 2xx reply with a non-blank body
        // counts as success. A 2xx reply with an empty body yields false.
        String json = postData(SettingsManager.REGISTRATION_URL, null, registration);
        if(StringUtils.isNotBlank(json))
            result = true;
        return result;
    }

    private void manageHttpCode(int httpCode)
    {
        // Only 2xx responses are excluded before this point. Statuses without their own case, such
        // as 409 or 503, fall to default and are reported as 500.
        switch (httpCode)
        {
            case 400:
                notifyHttp400();
                break;
            case 401:
                notifyHttp401();
                break;
            case 403:
                notifyHttp403();
                break;
            case 404:
                notifyHttp404();
                break;
            case 422:
                notifyHttp422();
                break;
            case 500:
                notifyHttp500();
                break;
            default:
                notifyHttp500();
                break;
        }
    }

    /**
     * Sends a plain GET with no Authorization header and returns true only for a 2xx reply. Unlike
     * getData, an IOException or a non-2xx status is not notified and simply yields false.
     */
    public Boolean isHostReachable(String host)
    {
        Boolean result = false;
        if(isDeviceOnline())
        {
            // Request.Builder.url(String) throws IllegalArgumentException for text that is not an
            // http or https URL, so host must include one of the HTTP or HTTPS prefixes.
            Request request = new Request.Builder()
                    .url(host)
                    .build();
            Response response = null;
            try
            {
                response = client.newCall(request).execute();
                if(response.isSuccessful())
                    result = true;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                if(response != null)
                    if(response.body() != null)
                        response.body().close();
            }
        }
        else
        {
            notifyNoNetwork();
        }
        return result;
    }

    public static boolean isDeviceOnline()
    {
        ConnectivityManager cm = (ConnectivityManager)Application.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as online, so a later call can still fail with
        // an IOException.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    private Headers getDeviceInfoHeaders()
    {
        Headers.Builder builder = new Headers.Builder();
        // The header is added only when setCredentials has run since the last clear, so
        // unauthenticated calls carry no headers at all.
        if(StringUtils.isNotBlank(credentials))
        {
            builder.add(AUTHORIZATION_HEADER_KEY, credentials);
        }
        return builder.build();
    }

    private void notifyHttpStatus(int status)
    {
        // dispatch wraps the status in a one-entry map keyed by HTTP_STATUS_KEY and posts it
        // without sticky, so only subscribers registered at that moment receive it.
        NotificationManager.getInstance().dispatch(NotificationManager.HTTP_STATUS_KEY, status, false);
    }

    private void notifyNoNetwork()
    {
        notifyHttpStatus(NotificationManager.HTTP_NO_NETWORK);
    }
    private void notifyHttp400()
    {
        notifyHttpStatus(NotificationManager.HTTP_400);
    }
    private void notifyHttp401()
    {
        // Credentials are cleared before the event is posted, so a subscriber reacting to 401
        // already sees the logged-out state.
        clearCredentials();
        notifyHttpStatus(NotificationManager.HTTP_401);
    }
    private void notifyHttp403()
    {
        notifyHttpStatus(NotificationManager.HTTP_403);
    }
    private void notifyHttp404()
    {
        notifyHttpStatus(NotificationManager.HTTP_404);
    }
    private void notifyHttp422()
    {
        notifyHttpStatus(NotificationManager.HTTP_422);
    }
    private void notifyHttp500()
    {
        notifyHttpStatus(NotificationManager.HTTP_500);
    }

    public void setCredentials(String login, String password)
    {
        // Credentials.basic encodes "login:password" in Base64 and prefixes "Basic ", giving the
        // finished header value.
        credentials = Credentials.basic(login, password);
    }

    public void clearCredentials()
    {
        credentials = null;
    }

    private final static MediaType JSON_CONTENT_TYPE = MediaType.parse("application/json; charset=utf-8");
    public final static String HTTP = "http://";
    public final static String HTTPS = "https://";
}
