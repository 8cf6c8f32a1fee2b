/*
 * Drives the NetworkManager singleton against a local MockWebServer. One test checks how a GET
 * encodes its query and sends credentials. One checks how HTTP errors, a shut-down server and a
 * missing network become codes in the base class's events list. The last checks that reachability
 * checks let a connection be reused.
 */
package it.velvotra.ebu.manager;

import android.content.Context;
import android.net.ConnectivityManager;

import it.velvotra.ebu.AppTestBase;

import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NetworkManagerTest extends AppTestBase {
    private final MockWebServer web = new MockWebServer();
    private final NetworkManager nm = NetworkManager.getInstance();

    @Before
    public void startServer() throws Exception {
        // The server must be running before url() is called, since the URLs it builds carry the
        // server's port.
        web.start();
        listen();
    }

    @After
    public void shutDown() throws Exception {
        web.shutdown();
    }

    private String url(String path) {
        return web.url(path).toString();
    }

    @Test
    public void getSendsParametersAndCredentials() throws Exception {
        web.enqueue(new MockResponse().setBody("data"));
        nm.setCredentials("ada", "secret");
        // The query value contains a space, so the assertion below can check how it is encoded.
        assertEquals("data", nm.getData(url("/api/items"), Collections.singletonMap("q", "a b")));
        RecordedRequest request = web.takeRequest();
        // The space in the parameter is sent as %20, not as a plus sign.
        assertEquals("/api/items?q=a%20b", request.getPath());
        // The credentials set above go out as an HTTP Basic Authorization header.
        assertEquals("Basic YWRhOnNlY3JldA==", request.getHeader("Authorization"));
        // A successful call records no event.
        assertTrue(events.isEmpty());
    }

    @Test
    public void failuresBecomeStatusEvents() throws Exception {
        nm.setCredentials("ada", "secret");
        // Responses are served in order: 401 to the GET, 418 to the POST and 404 to the
        // reachability check.
        web.enqueue(new MockResponse().setResponseCode(401));
        web.enqueue(new MockResponse().setResponseCode(418));
        web.enqueue(new MockResponse().setResponseCode(404));
        assertNull(nm.getData(url("/a"), null));
        assertNull(nm.postData(url("/b"), null, Collections.singletonMap("k", "v")));
        assertFalse(nm.isHostReachable(url("/c")));
        assertEquals("Basic YWRhOnNlY3JldA==", web.takeRequest().getHeader("Authorization"));
        // The POST carries no Authorization header, though credentials were set before it.
        assertNull(web.takeRequest().getHeader("Authorization"));
        // The 401 is recorded as 401 and the 418 as 500, while the failed reachability check adds
        // no event.
        assertEquals(List.of(401, 500), events);

        // With the server shut down the request cannot connect, and that is recorded as 500 as
        // well.
        web.shutdown();
        assertNull(nm.getData(url("/d"), null));
        assertEquals(500, events.get(2));

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, both a fetch and a reachability check record 999 rather than
        // 500.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertNull(nm.getData(url("/e"), null));
        assertFalse(nm.isHostReachable(url("/f")));
        assertEquals(List.of(401, 500, 500, 999, 999), events);
    }

    @Test
    public void reachabilityReleasesTheConnection() throws Exception {
        web.enqueue(new MockResponse().setBody("up"));
        web.enqueue(new MockResponse().setBody("up"));
        assertTrue(nm.isHostReachable(url("/a")));
        assertTrue(nm.isHostReachable(url("/b")));
        web.takeRequest();
        // Sequence number 1 means the second check reused the first one's connection, so the first
        // response was fully released.
        assertEquals(1, web.takeRequest().getSequenceNumber());
    }
}
