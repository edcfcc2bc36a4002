/*
 * Runs WSDrmUtil.init on files served from a local HTTP server. A file without a DCF header comes
 * back as its own URL and a missing one as error 600. A protected file without rights goes through
 * WSDrmLicenseActivity and AcquireRightsActivityLv8 before 600 is reported. Each test fills files,
 * and open polls until a callback arrives or an activity is started. The last two tests read dcf
 * output straight through DcfInputStream.
 */
package jp.dalrezo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import jp.co.ixnerex.drm.android.dcfpack.DcfException;
import jp.co.ixnerex.drm.android.dcfpack.DcfInputStream;
import jp.co.ixnerex.drm.android.pub.WsdAcquireRightsInteraction.StartParam;
import jp.co.ixnerex.drm.typical.AcquireRightsActivityLv8;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.cms.CmsStandIn;

/**
 * A .wsdcf movie handed to WSDrmUtil as MoviePlayerExo and MoviePlayerMP hand it, served from
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class WSDrmUtilTest {

    /**
     * Content URI written into every file made by dcf; the license intent must carry it back.
     */
    private static final String CONTENT_URI = "cid:movie-1@test";
    /**
     * Rights-Issuer header value of the protected file, compared with what both started intents
     * carry.
     */
    private static final String RIGHTS_ISSUER = "http://127.0.0.1:9/rights?cid=movie-1";

    /**
     * Bound to port 0, so the system picks a free port; url reads the actual port back.
     */
    private HttpServer server;
    /**
     * Response bodies by request path; a path not in the map gets a 404 with no body.
     */
    private final Map<String, byte[]> files = new HashMap<>();

    /**
     * Keeps what the last callback delivered; both fields null means no callback has come yet.
     */
    private static final class Result implements WSDrmUtil.DrmCallback {
        String decoded;
        Integer error;

        @Override
        public void onDecoded(String metaData) {
            decoded = metaData;
        }

        @Override
        public void onError(int errorCode) {
            error = errorCode;
        }
    }

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A length of -1 sends no body, so a missing file is an empty 404.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                if (body != null) {
                    os.write(body);
                }
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Opens the path as the players do and waits for a callback or a started activity. */
    private Result open(Activity activity, String path) throws Exception {
        Result result = new Result();
        new WSDrmUtil().init(activity, path, result);
        // Polls up to 500 times at 20 ms, about ten seconds, and stops early on a callback or a
        // started activity; peek leaves that intent for the test to take.
        for (int i = 0; i < 500 && result.decoded == null && result.error == null
                && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(20);
            // Runs the tasks queued on the main looper so far, since the test thread drives that
            // looper itself.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result;
    }

    /** A DCF file as the CMS stand-in makes one: header as DcfInputStream reads it, then a payload of zeros. */
    private static byte[] dcf(String headers, long contentLength) {
        return CmsStandIn.dcf(CONTENT_URI, headers, new byte[(int) contentLength]);
    }

    @Test
    public void sourceWithoutDcfHeaderIsPlayedAsItIsUnlessMissing() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Twelve bytes that do not begin a DCF header, served under a .wsdcf name.
        files.put("/plain.wsdcf", new byte[] {0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});

        Result plain = open(activity, url("/plain.wsdcf"));
        // Such a file is handed back unchanged: the metadata is the URL itself.
        assertEquals(url("/plain.wsdcf"), plain.decoded);
        assertNull(plain.error);

        Result missing = open(activity, url("/missing.wsdcf"));
        // The 404 ends in error 600 without starting the license flow.
        assertEquals(Integer.valueOf(600), missing.error);
        assertNull(missing.decoded);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void protectedFileWithoutRightsGoesToBrowserThenError600() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        files.put("/movie.wsdcf", dcf("Content-Name: Movie\r\nRights-Issuer: " + RIGHTS_ISSUER + "\r\n", 100));

        Result result = open(activity, url("/movie.wsdcf"));
        assertNull(result.decoded);
        assertNull(result.error);
        Intent toLicense = shadowOf(activity).getNextStartedActivity();
        assertEquals(WSDrmLicenseActivity.class.getName(), toLicense.getComponent().getClassName());
        StartParam param = StartParam.from(toLicense);
        assertEquals(CONTENT_URI, param.contentUri);
        assertEquals(RIGHTS_ISSUER, param.rightsIssuer);

        ActivityController<WSDrmLicenseActivity> license =
                Robolectric.buildActivity(WSDrmLicenseActivity.class, toLicense).create();
        Intent toBrowser = shadowOf(activity).getNextStartedActivity(); // one list for all activities
        assertEquals(AcquireRightsActivityLv8.class.getName(), toBrowser.getComponent().getClassName());
        assertEquals(RIGHTS_ISSUER, StartParam.from(toBrowser).rightsIssuer);

        // The rights issuer page is left without rights.
        AcquireRightsActivityLv8 browser =
                Robolectric.buildActivity(AcquireRightsActivityLv8.class, toBrowser).setup().get();
        // Backing out of the browser leaves it without rights.
        browser.onBackPressed();
        // Robolectric does not deliver results between activities, so the browser's result code
        // and intent are handed to the license activity by hand.
        shadowOf(license.get()).receiveResult(toBrowser, shadowOf(browser).getResultCode(),
                shadowOf(browser).getResultIntent());
        // Lets the license activity's reaction on the main looper reach the callback.
        shadowOf(Looper.getMainLooper()).idle();

        // The error callback fires only after the browser returns empty.
        assertEquals(Integer.valueOf(600), result.error);
        assertNull(result.decoded);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A result code the browser never sets counts as escaping, not as handled.
        assertFalse(WSDrmUtil.getInstance().getFacade().onAcquireRightsResult(12345, null));
    }

    @Test
    public void dcfInputStreamRejectsDamagedHeader() throws Exception {
        String headers = "Rights-Issuer: " + RIGHTS_ISSUER + "\r\n";
        byte[] good = dcf(headers, 100);
        DcfInputStream in = new DcfInputStream(new ByteArrayInputStream(good), true);
        // With a 100-byte payload, the content begins 112 bytes before the end of the file.
        assertEquals(good.length - 112, in.getContentPosition());

        byte[] badVersion = good.clone();
        badVersion[0] = 2;
        byte[][] damaged = {
            badVersion,
            Arrays.copyOf(good, good.length - 112 - 4), // cut inside the IV
            dcf(headers, 0),                            // no content
            dcf(headers + "Content-Name Movie\r\n", 100), // header line without a colon
        };
        // Each damaged array must make the constructor throw DcfException; fail runs only if it
        // returns.
        for (byte[] b : damaged) {
            try {
                new DcfInputStream(new ByteArrayInputStream(b), true);
                fail("accepted a damaged header");
            } catch (DcfException expected) {
                // expected
            }
        }
    }

    @Test
    public void dcfInputStreamFromFileReadsOnToThePayload() throws Exception {
        // Empty headers and a 20000-byte payload of zeros.
        byte[] good = dcf("", 20000);
        File file = File.createTempFile("movie", ".wsdcf");
        file.deleteOnExit();
        Files.write(file.toPath(), good);
        try (DcfInputStream in = DcfInputStream.from(file)) {
            // Opened from a file, the stream stands at the content position, so exactly the
            // payload bytes remain to read.
            assertEquals(good.length - in.getContentPosition(), in.readAllBytes().length);
        }
    }
}
