/*
 * Exercises the CMS calls and the HTTP connection classes against a local HttpServer that answers
 * every request with the JSON held in reply. startServer binds the server and points the static
 * DalrezoApi.CMS_DOMAIN at it. stopServer restores the previous domain, so the setting does not
 * leak into other tests. Each request is logged in seen as method, URI, Authorization header and
 * body, and the tests match those strings to check what the client sent. await turns a
 * listener-based call into a blocking one that returns the ResultSet.
 */
package jp.dalrezo.sdk.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.dalrezo.sdk.util.ApiConnection;
import jp.dalrezo.sdk.util.ConnectionBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CmsApiTest {
    private HttpServer server;
    /**
     * Filled on the server's handler thread in arrival order, so index 0 is the first request a
     * test makes.
     */
    private final List<String> seen = new ArrayList<>();
    /**
     * Volatile because the handler thread reads it after a test may have replaced it; the default
     * carries status code 0 and the token tok1.
     */
    private volatile String reply = "{\"status\":{\"code\":0},\"result\":{\"access_token\":\"tok1\"},\"list\":[]}";
    private String savedDomain;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back later through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (seen) {
                // A missing Authorization header concatenates as the text null, which the init
                // test matches.
                seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                        + exchange.getRequestHeaders().getFirst("Authorization") + " " + body);
            }
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows, so an empty reply becomes a
            // 200 with no content rather than a chunked body of unknown length.
            exchange.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        savedDomain = DalrezoApi.CMS_DOMAIN;
        DalrezoApi.CMS_DOMAIN = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        DalrezoApi.CMS_DOMAIN = savedDomain;
        server.stop(0);
    }

    private ConnectionBase.ResultSet await(CmsApiCall call) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // A one-element array lets the anonymous listener hand its result back, since a captured
        // local must be effectively final.
        final ConnectionBase.ResultSet[] got = new ConnectionBase.ResultSet[1];
        // Both callbacks count the latch down, so a failed call also returns its result to the
        // assertions instead of timing out.
        call.run(new ConnectionListener() {
            @Override
            public void onCompleted(ConnectionBase.ResultSet result) {
                got[0] = result;
                done.countDown();
            }

            @Override
            public void onFailed(ConnectionBase.ResultSet result) {
                got[0] = result;
                done.countDown();
            }
        });
        // Fails the test if neither callback arrives within 10 seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return got[0];
    }

    interface CmsApiCall {
        void run(ConnectionListener listener);
    }

    @Test
    public void initPostsDeviceInfoAndLaterCallsCarryTheToken() throws Exception {
        ConnectionBase.ResultSet init = await(l -> new ApiAppInitialize(RuntimeEnvironment.getApplication(), l).execute());
        assertEquals(200, init.getResponseCode());
        assertEquals("tok1", init.getData("/result/access_token"));
        // The init call goes out before any token is set, hence null in the header position.
        assertTrue(seen.get(0), seen.get(0).matches("POST /api/v1/app/init null \\{.*\"deviceinfo\".*"));

        // Later calls take the token from this static setting, and the list request must send it
        // as Bearer tok1.
        DalrezoApi.setAccessToken("tok1");
        ConnectionBase.ResultSet list = await(l -> {
            ApiAppGetChannelList api = new ApiAppGetChannelList(l);
            api.execute();
        });
        assertEquals(200, list.getResponseCode());
        assertTrue(seen.get(1), seen.get(1).startsWith("GET /api/v1/app/channel/list?start=") && seen.get(1).contains(" Bearer tok1 "));
    }

    @Test
    public void aPortIsUsedAndAnEmptyOkBodyCompletes() throws Exception {
        // With an empty reply the handler sends no body, and the call must still yield response
        // code 200.
        reply = "";
        ConnectionBase.ResultSet result = await(l -> {
            ConnectionBase con = new ConnectionBase();
            con.setConnectionListener(l);
            // The port is passed apart from the host, so the URL has to be built with it for the
            // request to reach the server.
            con.setUrl("http://", "127.0.0.1", "/empty", server.getAddress().getPort());
            con.getAsync();
        });
        assertEquals(200, result.getResponseCode());
    }

    @Test
    public void syncResultKeepsArraysAndLongAndDecimalNumbers() {
        // A top-level JSON array holding a number past the int range, a decimal and a nested
        // array.
        reply = "[{\"n\":12345678901,\"d\":1.5,\"tags\":[\"a\",\"b\"]}]";
        ApiConnection con = new ApiConnection();
        con.setHost(DalrezoApi.CMS_DOMAIN);
        con.setPath("/list");
        ConnectionBase.ResultSet result = con.getSync();
        // The array is read under the path /list; 12345678901 exceeds 2147483647 yet comes back
        // with all its digits.
        assertEquals("12345678901", result.getData("/list/0/n"));
        assertEquals("1.5", result.getData("/list/0/d"));
        assertEquals("a", result.getData("/list/0/tags/0"));
        assertEquals("b", result.getData("/list/0/tags/1"));
    }
}
