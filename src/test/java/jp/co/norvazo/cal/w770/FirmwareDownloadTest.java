/*
 * Checks the firmware download against a StorageServer that serves version.txt and w770.img. A new
 * server is built before each test and closed after it. One test starts with no local image and
 * expects it to be downloaded. The other expects a local image of the served version to be kept
 * and then replaced once another version is served. awaitTasks waits for the app's queued
 * AsyncTasks before the files directory and the loaded version are checked.
 */
package jp.co.norvazo.cal.w770;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.AsyncTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import jp.co.norvazo.cal.w770.ble.BleGattClientCentral;
import jp.co.norvazo.cal.w770.host.AppHost;
import jp.co.norvazo.cal.w770.host.AppProcessRunner;
import jp.co.norvazo.cal.w770.host.StorageServer;

@RunWith(AppProcessRunner.class)
public class FirmwareDownloadTest {

    private StorageServer server;

    @Before
    public void startServer() throws Exception {
        server = new StorageServer();
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** J32: on the first run, with no local image yet, the app downloads the server's image and loads it. */
    @Test
    public void firstRunDownloadsAndLoadsTheImage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The image header carries the "v_" prefix, while version.txt holds the bare number.
        byte[] image = image("v_1.0.0.601");
        serve("1.0.0.601", image);

        AppHost.launch();
        AppHost.runUntilNextScreen(Duration.ofSeconds(30));
        awaitTasks();

        // Saved under the same name that File uses in the files directory, and its header version
        // is what the client reports.
        assertArrayEquals(image, Files.readAllBytes(new File(app.getFilesDir(), "w770.img").toPath()));
        assertEquals("v_1.0.0.601", BleGattClientCentral.getInstance(app).getFirmFileVersion());
    }

    /** A local image of the server's version is kept; when the server has another, coming back to the app replaces it. */
    @Test
    public void localImageIsReplacedOnlyByAnotherVersion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Files.write(new File(app.getFilesDir(), "w770.img").toPath(), image("v_1.0.0.600"));
        serve("1.0.0.600", image("v_1.0.0.600"));

        AppHost.launch();
        AppHost.runUntilNextScreen(Duration.ofSeconds(30));
        awaitTasks();
        // With equal versions only version.txt is fetched, never the image.
        assertTrue(server.requests.toString(), server.requests.contains("firmware/W770/version.txt"));
        assertFalse(server.requests.toString(), server.requests.contains("firmware/W770/w770.img"));

        byte[] image = image("v_1.0.0.601");
        serve("1.0.0.601", image);
        // Leaving the app and launching it again must run the version check once more.
        AppHost.home();
        AppHost.launch();
        awaitTasks();

        assertArrayEquals(image, Files.readAllBytes(new File(app.getFilesDir(), "w770.img").toPath()));
        assertEquals("v_1.0.0.601", BleGattClientCentral.getInstance(app).getFirmFileVersion());
    }

    private void serve(String version, byte[] image) {
        server.files.put("firmware/W770/version.txt", version.getBytes());
        server.files.put("firmware/W770/w770.img", image);
    }

    /** An image whose header holds the version at bytes 12-27, NUL-terminated. */
    private static byte[] image(String version) {
        byte[] image = new byte[300];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) i;
        }
        byte[] text = version.getBytes();
        System.arraycopy(text, 0, image, 12, text.length);
        image[12 + text.length] = 0;
        return image;
    }

    /** Runs the app until the background tasks started so far have ended. */
    private static void awaitTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Queued on the serial executor, this runs only after every task queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // The app keeps running in 100 ms steps, for at most 10 s, until the latch opens.
        for (int i = 0; i < 100 && done.getCount() > 0; i++) {
            AppHost.run(Duration.ofMillis(100));
        }
        assertEquals(0, done.getCount());
    }
}
