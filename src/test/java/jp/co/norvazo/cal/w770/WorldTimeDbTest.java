/*
 * Checks the app's world-time data update. A `StorageServer` is started fresh before each test and
 * closed after it; it is seeded with a version file and a zip of the two CSV files, and records
 * the paths the app requests. Each test takes the app to its main screen, sends it home and brings
 * it back, then waits for the background tasks that this triggers. It then checks the stored
 * version, the CSV files in the app's files directory, and the city search.
 */
package jp.co.norvazo.cal.w770;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.norvazo.cal.w770.activity.MainActivity;
import jp.co.norvazo.cal.w770.host.AppHost;
import jp.co.norvazo.cal.w770.host.AppProcessRunner;
import jp.co.norvazo.cal.w770.host.StorageServer;
import jp.co.norvazo.cal.w770.model.CityDataModel;
import jp.co.norvazo.cal.w770.util.SharedPrefs;
import jp.co.norvazo.cal.w770.view.LocalTimeZoneSearchLayout;

@RunWith(AppProcessRunner.class)
public class WorldTimeDbTest {

    private StorageServer server;

    @Before
    public void startServer() throws Exception {
        server = new StorageServer();
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** J17: a new DB on the server is downloaded and unzipped, and its new city is found in the city search. */
    @Test
    public void newDbIsDownloadedAndItsCityFound() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The bundled city list plus one extra row, so the search below can only find that city if
        // the downloaded file replaced the bundled one.
        String cities = asset(app, "CityDB.csv") + "900,Port Quillon,Asia/Tokyo,35.00,139.00,Japan,0\n";
        String zones = asset(app, "TimeZoneDB.csv");
        // A version string that differs from the stored one, which should cause the zip to be
        // fetched.
        server.files.put("wtdb/version.txt", "tzdb-2025b".getBytes());
        server.files.put("wtdb/WorldTimeDB.zip", zip(cities, zones));

        Activity main = comeBackToMainScreen();

        assertEquals("tzdb-2025b", SharedPrefs.getWtdbVersion(app));
        assertEquals(cities, read(new File(app.getFilesDir(), "CityDB.csv")));
        assertEquals(zones, read(new File(app.getFilesDir(), "TimeZoneDB.csv")));
        LocalTimeZoneSearchLayout search = new LocalTimeZoneSearchLayout(main);
        search.initView(main, CityDataModel.getList(main));
        ((EditText) find(search, EditText.class)).setText("quill");
        ListView list = (ListView) find(search, ListView.class);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Port Quillon", ((CityDataModel) list.getAdapter().getItem(0)).getCityName());
    }

    /** The server's version is the stored one: nothing is downloaded. */
    @Test
    public void sameVersionIsNotDownloaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String stored = SharedPrefs.getWtdbVersion(app);
        server.files.put("wtdb/version.txt", stored.getBytes());
        // A zip with empty files is served, so if it were wrongly downloaded, the city file check
        // below would fail.
        server.files.put("wtdb/WorldTimeDB.zip", zip("", ""));

        comeBackToMainScreen();

        assertTrue(server.requests.toString(), server.requests.contains("wtdb/version.txt"));
        // Only the version file may have been requested, not the archive.
        assertTrue(server.requests.toString(), !server.requests.contains("wtdb/WorldTimeDB.zip"));
        assertEquals(asset(app, "CityDB.csv"), read(new File(app.getFilesDir(), "CityDB.csv")));
    }

    /**
     * From the app's start to the main screen (the area question answered "not now"), then the
     * user leaves the app and comes back to the main screen; waits for the tasks this starts.
     */
    private static Activity comeBackToMainScreen() throws Exception {
        AppHost.launch();
        // Waits for the screen that shows the area question dialog used on the next line.
        AppHost.runUntilNextScreen(Duration.ofSeconds(30));
        ShadowDialog.getLatestDialog().findViewById(R.id.release_cancel).performClick();
        Activity main = AppHost.runUntilNextScreen(Duration.ofSeconds(10));
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        AppHost.home();
        AppHost.launch();
        CountDownLatch tasksDone = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in order, so this latch is counted down
        // only after every task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
        // Up to 100 steps of 100 ms, which is 10 s of host time, and stops early once the latch
        // reaches zero.
        for (int i = 0; i < 100 && tasksDone.getCount() > 0; i++) {
            AppHost.run(Duration.ofMillis(100));
        }
        assertEquals(0, tasksDone.getCount());
        return main;
    }

    private static View find(ViewGroup group, Class<?> type) {
        // Depth-first in child order; it returns the first descendant of the given type, never the
        // group itself, and null if none matches.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            View found = type.isInstance(child) ? child : child instanceof ViewGroup ? find((ViewGroup) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static byte[] zip(String cities, String zones) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream in the try block finishes the archive before its bytes are taken;
        // read earlier, the archive would be incomplete.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("CityDB.csv"));
            zip.write(cities.getBytes(StandardCharsets.UTF_8));
            // Entries use the same names as the files the app is expected to write to its files
            // directory.
            zip.putNextEntry(new ZipEntry("TimeZoneDB.csv"));
            zip.write(zones.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static String asset(Application app, String name) throws Exception {
        // Reads the copy bundled in the app's assets, the baseline that the downloaded files are
        // compared against.
        try (InputStream in = app.getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
