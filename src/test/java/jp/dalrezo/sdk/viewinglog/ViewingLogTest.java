/*
 * Tests the viewing log from start to end. ViewingLog writes a tab-separated file into a folder on
 * external storage when playback stops and starts ViewingLogSendService. That service posts each
 * file to the CMS log upload path and deletes the file once the post succeeds. Each test runs a
 * local HttpServer and points DalrezoApi.CMS_DOMAIN at it through reflection, putting the old
 * value back in finally. playAndStop makes the file, and runService drives the service while
 * looping the main looper.
 */
package jp.dalrezo.sdk.viewinglog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.dalrezo.sdk.cms.DalrezoApi;
import jp.dalrezo.sdk.common.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ViewingLogTest {

    /**
     * playAndStop asserts that this folder holds exactly one file. So after the first upload the
     * file must already be gone, or the second playback in the first test would list two.
     */
    private final File folder = new File(Environment.getExternalStorageDirectory(), ViewingLog.SD_FOLDER);

    /**
     * Records a start at 1920 x 960, one Playing row (three floats, then two floats, position
     * 1500) and a stop at 2000 for movie "101". It then waits for the stop to queue the send
     * service before it lists the folder.
     */
    private File playAndStop(Application app) throws Exception {
        ViewingLog log = new ViewingLog(app, "101");
        log.startMovieLog(1920, 960);
        log.addPlayingLog(new float[]{10f, 20f, 30f}, new float[]{90f, 60f}, 1500);
        log.addStopLog(2000);
        // Polls at most 100 times at 50 ms, about 5 s, until the shadow application has a started
        // service waiting. Only then is the log file counted.
        for (int i = 0; i < 100 && shadowOf(app).peekNextStartedService() == null; i++) {
            Thread.sleep(50);
        }
        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        return files[0];
    }

    /**
     * Creates the service and gives it one start command (flags 0, startId 1). It sleeps in 100 ms
     * steps and idles the main looper each time so that posted work runs. It stops early once an
     * upload has been recorded; for example, waitMs 10000 allows up to 100 rounds.
     */
    private void runService(int waitMs, List<String> uploads) throws Exception {
        ServiceController<ViewingLogSendService> service = Robolectric.buildService(ViewingLogSendService.class).create().startCommand(0, 1);
        for (int t = 0; t < waitMs && uploads.isEmpty(); t += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        service.destroy();
    }

    @Test
    public void aPlaybackIsWrittenOnStopAndUploadedThenDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A sticky battery broadcast with temperature 312. The Playing row is expected to carry
        // 312 between the movie id and the position, so the log reads the temperature from this
        // broadcast.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 312));

        List<String> uploads = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler runs on the server's thread. It answers 200 with status code 0 and adds the
        // body under the list's lock, because the test thread reads the list while it waits.
        server.createContext("/api/v1/app/log/upload", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] out = "{\"status\":{\"code\":0}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
            synchronized (uploads) {
                uploads.add(body);
            }
        });
        server.start();
        // CMS_DOMAIN is a static field. Setting it through reflection sends the app's uploads to
        // this server's random port, and the saved value is put back in finally.
        Field domain = DalrezoApi.class.getDeclaredField("CMS_DOMAIN");
        domain.setAccessible(true);
        Object saved = domain.get(null);
        domain.set(null, "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            File file = playAndStop(app);
            // Rows end in CRLF. A header row comes before PlayStart and again before Playing, so
            // the expected order is header, PlayStart, header, Playing, Stop.
            String[] rows = FileUtil.fileToString(file).split("\r\n");
            assertTrue(rows[0].startsWith("日付\t動作種別"));
            assertTrue(rows[1].contains("\tPlayStart\t"));
            assertTrue(rows[2].startsWith("日付\t動作種別"));
            // The Playing row ends with a number, movie id 101, temperature 312, position 1500,
            // then the head floats 10, 20 and 30 and the floats 90 and 60, in the order they were
            // passed.
            assertTrue(rows[3], rows[3].matches(".*\tPlaying\t\\d+\t101\t312\t1500\t10.0\t20.0\t30.0\t90.0\t60.0"));
            assertTrue(rows[4].contains("\tStop\t") && rows[4].contains("\t2000\t"));
            // Taking the queued start here also clears it, so the next playAndStop waits for its
            // own service start.
            assertEquals(ViewingLogSendService.class.getName(),
                    shadowOf(app).getNextStartedService().getComponent().getClassName());

            runService(10000, uploads);
            assertEquals(1, uploads.size());
            assertTrue(uploads.get(0).contains("\tPlaying\t"));
            // The file is deleted on another thread after the 200 reply, so the test polls for up
            // to 5 s before asserting it is gone.
            for (int i = 0; i < 100 && file.exists(); i++) {
                Thread.sleep(50);
            }
            assertTrue(!file.exists());

            // With the server stopped, the second upload cannot get through, and the file from
            // that playback is expected to stay in the folder.
            server.stop(0);
            File kept = playAndStop(app);
            shadowOf(app).getNextStartedService();
            runService(3000, uploads);
            Thread.sleep(500);
            assertTrue(kept.exists());
        } finally {
            domain.set(null, saved);
            server.stop(0);
        }
    }

    @Test
    public void aSecondStartUploadsEachFileOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> uploads = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            synchronized (uploads) {
                uploads.add(exchange.getRequestURI().getPath());
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        Field domain = DalrezoApi.class.getDeclaredField("CMS_DOMAIN");
        domain.setAccessible(true);
        Object saved = domain.get(null);
        domain.set(null, "http://127.0.0.1:" + server.getAddress().getPort());
        ServiceController<ViewingLogSendService> service = Robolectric.buildService(ViewingLogSendService.class).create();
        try {
            folder.mkdirs();
            Files.write(new File(folder, "20000101_1_log.txt").toPath(), "row".getBytes(StandardCharsets.UTF_8));
            service.startCommand(0, 1).startCommand(0, 2);
            // The looper is idled between two sleeps so that work posted by both commands runs
            // before the request count is checked.
            Thread.sleep(1500);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1000);
            assertEquals(1, uploads.size());
        } finally {
            service.destroy();
            domain.set(null, saved);
            server.stop(0);
        }
    }
}
