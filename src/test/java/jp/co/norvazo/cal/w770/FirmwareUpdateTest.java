/*
 * Robolectric tests, run under AppProcessRunner, that drive the app's firmware update against a
 * simulated watch and check what the watch receives. Each test first writes w770.img into the
 * app's files directory through image(). It then reaches the update either through Help with
 * confirmUpdate() or through the main screen's version dialogs. Watch.runUntil with resultShown()
 * waits for the update to end. The test then checks the dialog's message and the values the
 * watch's update mode recorded, which ints() reads back as little-endian integers.
 */
package jp.co.norvazo.cal.w770;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import jp.co.norvazo.cal.w770.activity.HelpActivity;
import jp.co.norvazo.cal.w770.activity.MainActivity;
import jp.co.norvazo.cal.w770.ble.Statics;
import jp.co.norvazo.cal.w770.host.AppHost;
import jp.co.norvazo.cal.w770.host.AppProcessRunner;
import jp.co.norvazo.cal.w770.host.SpotaWatch;
import jp.co.norvazo.cal.w770.host.Watch;
import jp.co.norvazo.cal.w770.util.CmdMTSS;
import jp.co.norvazo.cal.w770.util.SharedPrefs;

@RunWith(AppProcessRunner.class)
public class FirmwareUpdateTest {

    /**
     * Upper bound for waits that include pairing, reconnection or a whole update.
     */
    private static final Duration LONG = Duration.ofSeconds(120);

    private final Application app = RuntimeEnvironment.getApplication();

    /** J32: from Help the update checks the battery, sends cpc13 and uploads the image to the watch in update mode. */
    @Test
    public void j32UpdateFromHelpUploadsTheImage() throws Exception {
        byte[] image = image(1000);
        SpotaWatch watch = SpotaWatch.up();
        HelpActivity help = confirmUpdate(watch);
        // Every text the progress view shows is collected, so percentages that are soon
        // overwritten can still be checked.
        List<String> progress = new ArrayList<>();
        ((TextView) help.findViewById(R.id.ota_progress)).addTextChangedListener(recorder(progress));

        assertTrue(Watch.runUntil(() -> resultShown(), Duration.ofSeconds(60)));
        assertEquals(app.getString(R.string.msg_000007), message(ShadowDialog.getLatestDialog()));
        // Exactly one cpc13 reaches the watch; the watch itself switches into update mode.
        assertEquals(1, watch.written(CmdMTSS.CPC_13_REQUEST_OTA_START).size());
        // The bytes the update mode assembled must equal the file byte for byte, so no block is
        // lost, repeated or reordered.
        assertArrayEquals(image, watch.updateMode.image());
        // The reboot write is queued as the result dialog opens and reaches the watch after it.
        assertTrue(Watch.runUntil(() -> watch.updateMode.written(Statics.SPOTA_MEM_DEV_UUID).size() == 3, Duration.ofSeconds(10)));
        // The three memory-device writes in their order, each read as a little-endian int by
        // ints().
        assertEquals(Arrays.asList(0x13000000, 0xFE000000, 0xFD000000), ints(watch.updateMode.written(Statics.SPOTA_MEM_DEV_UUID)));
        assertEquals(Arrays.asList(0x05060300), ints(watch.updateMode.written(Statics.SPOTA_GPIO_MAP_UUID)));
        // 1000 image bytes plus the CRC byte make 1001 = 4 × 240 + 41, so the first block is
        // announced as 240 and the last as 41.
        assertEquals(Arrays.asList(240, 41), ints(watch.updateMode.written(Statics.SPOTA_PATCH_LEN_UUID)));
        // containsAll ignores order and extra texts; the recorded list is the failure message.
        assertTrue(progress.toString(), progress.containsAll(Arrays.asList("20%", "40%", "60%", "80%", "100%")));
        // After the upload the watch restarts and pairs again, now reporting the version stored in
        // the image header.
        assertTrue(watch.awaitPaired(LONG));
        assertEquals("v_1.0.0.601", watch.firmware);
    }

    /** An image that, with its CRC byte, fills whole 240-byte blocks: the last block is announced whole as well. */
    @Test
    public void imageOfWholeBlocksIsUploadedWhole() throws Exception {
        // 959 bytes plus the CRC byte give 960 = 4 × 240, so no short block remains.
        byte[] image = image(959);
        SpotaWatch watch = SpotaWatch.up();
        confirmUpdate(watch);
        assertTrue(Watch.runUntil(() -> resultShown(), Duration.ofSeconds(60)));
        assertEquals(app.getString(R.string.msg_000007), message(ShadowDialog.getLatestDialog()));
        assertArrayEquals(image, watch.updateMode.image());
        // Both announced lengths are 240, the last block's included.
        assertEquals(Arrays.asList(240, 240), ints(watch.updateMode.written(Statics.SPOTA_PATCH_LEN_UUID)));
    }

    /** J33: firmware older than the minimum: the code's dialog leads to Help, where the forced update starts. */
    @Test
    public void j33OldFirmwareLeadsToHelpsForcedUpdate() throws Exception {
        // Only the written file is needed; the returned bytes go unused.
        image(1000);
        SpotaWatch watch = SpotaWatch.up();
        watch.firmware = "1.0.0.500";
        // The watch is hidden while the app starts and shown once the main screen is up, so the
        // version check runs on a connection made from that screen.
        watch.advertise(false);
        ScreensTest.startToMain();
        watch.advertise(true);
        assertTrue(Watch.runUntil(() -> ScreensTest.dialogShown(app.getString(R.string.err_200025)), LONG));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AppHost.run returns the activity in front after 300 ms, here Help opened by the dialog's
        // button.
        assertTrue(AppHost.run(Duration.ofMillis(300)) instanceof HelpActivity);
        // The forced update sends cpc13 by itself, with no confirmation tapped.
        assertTrue(Watch.runUntil(() -> !watch.written(CmdMTSS.CPC_13_REQUEST_OTA_START).isEmpty(), LONG));
        assertTrue(Watch.runUntil(() -> resultShown(), LONG));
        assertEquals(app.getString(R.string.msg_000007), message(ShadowDialog.getLatestDialog()));
    }

    /** J33: the app older than the minimum (with the firmware too): the code's dialog opens the store. */
    @Test
    public void oldAppLeadsToTheStore() throws Exception {
        // A stored minimum above the installed app's version makes the app count as old.
        SharedPrefs.storeMinAppVersion(app, "1.0.1");
        SpotaWatch watch = SpotaWatch.up();
        watch.firmware = "1.0.0.500";
        watch.advertise(false);
        ScreensTest.startToMain();
        watch.advertise(true);
        assertTrue(Watch.runUntil(() -> ScreensTest.dialogShown(app.getString(R.string.err_200024)), LONG));
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        // The app drops the watch's link while the dialog is up; the button is pressed only after
        // that.
        assertTrue(Watch.runUntil(() -> !watch.linked(), LONG));

        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the store intent be started before the viewed URL is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("market://details?id=" + app.getPackageName(), ScreensTest.viewedUrl());
    }

    /** A battery below 7 (RC 06) stops the update before cpc13 with the battery dialog. */
    @Test
    public void lowBatteryStopsTheUpdate() throws Exception {
        image(1000);
        SpotaWatch watch = SpotaWatch.up();
        // One below the threshold of 7 that the test's comment names.
        watch.battery = 6;
        confirmUpdate(watch);

        assertTrue(Watch.runUntil(() -> ScreensTest.dialogShown(app.getString(R.string.err_100005)), LONG));
        // Five more seconds give a late cpc13 the chance to appear before its absence is asserted.
        AppHost.run(Duration.ofSeconds(5));
        assertTrue(watch.written(CmdMTSS.CPC_13_REQUEST_OTA_START).isEmpty());
    }

    /** A step the watch answers with an error status ends the update with the failure dialog, nothing more is sent. */
    @Test
    public void failedStepGivesTheFailureDialog() throws Exception {
        image(1000);
        SpotaWatch watch = SpotaWatch.up();
        // The next memory-device write is answered with this status instead of success.
        watch.updateMode.answerNext(Statics.SPOTA_MEM_DEV_UUID, 0x08);
        confirmUpdate(watch);

        assertTrue(Watch.runUntil(() -> resultShown(), Duration.ofSeconds(60)));
        // Ten more seconds show that the failure dialog stays the latest and no later step is
        // written.
        AppHost.run(Duration.ofSeconds(10));
        assertEquals(app.getString(R.string.err_100016), message(ShadowDialog.getLatestDialog()));
        // Only the answered memory-device write went out, and no GPIO map write followed.
        assertEquals(1, watch.updateMode.written(Statics.SPOTA_MEM_DEV_UUID).size());
        assertTrue(watch.updateMode.written(Statics.SPOTA_GPIO_MAP_UUID).isEmpty());
    }

    /** A step left unanswered: after 3 minutes the failure dialog, and the link is closed. */
    @Test
    public void silenceGivesTheFailureDialogAfterThreeMinutes() throws Exception {
        image(1000);
        SpotaWatch watch = SpotaWatch.up();
        // A null answer leaves the next memory-device write without any reply.
        watch.updateMode.answerNext(Statics.SPOTA_MEM_DEV_UUID, null);
        HelpActivity help = confirmUpdate(watch);
        assertTrue(Watch.runUntil(() -> watch.updateMode.written(Statics.SPOTA_MEM_DEV_UUID).size() == 1, LONG));

        // 150 s is still below the three-minute limit, so the progress layout must remain shown.
        AppHost.run(Duration.ofSeconds(150));
        assertTrue(help.findViewById(R.id.ota_relative).isShown());
        // Up to 60 s more passes the 180 s mark, when the failure dialog must appear.
        assertTrue(Watch.runUntil(() -> resultShown(), Duration.ofSeconds(60)));
        assertEquals(app.getString(R.string.err_100016), message(ShadowDialog.getLatestDialog()));
        AppHost.run(Duration.ofSeconds(1));
        assertFalse(watch.updateMode.linked());
    }

    /** J32: a w770.img shorter than an image header (a download under way as the app comes back) is no image. */
    @Test
    public void shortImageFileIsNoImage() throws Exception {
        // A plain Watch is enough here, since no update is started.
        Watch watch = Watch.up();
        MainActivity main = ScreensTest.startToMain();
        assertTrue(watch.awaitPaired(LONG));
        // Three bytes are shorter than the image header that holds the version.
        Files.write(new File(app.getFilesDir(), "w770.img").toPath(), new byte[] {1, 2, 3});
        // Going home and launching again makes the app look at the file anew.
        AppHost.home();
        AppHost.launch();
        AppHost.run(Duration.ofMillis(100));
        // The firmware headline stays hidden because the file is not taken as an image.
        assertFalse(main.findViewById(R.id.home_headline_firm_contain).isShown());
    }

    /** From the app's start to Help (the carousel's last button), its firmware update confirmed. */
    private HelpActivity confirmUpdate(Watch watch) throws InterruptedException {
        MainActivity main = ScreensTest.startToMain();
        assertTrue(watch.awaitPaired(LONG));
        // Five seconds after pairing let the start-up exchange with the watch finish before the
        // screens are used.
        AppHost.run(Duration.ofSeconds(5));
        // Three leftward flings bring the carousel to its last page, where the Help button sits.
        for (int i = 0; i < 3; i++) {
            ScreensTest.fling(main, -1);
        }
        ScreensTest.tap(main.findViewById(R.id.home_btn_help));
        HelpActivity help = (HelpActivity) AppHost.run(Duration.ofMillis(300));
        AppHost.run(Duration.ofSeconds(2));
        // performClick returns true only when a click listener ran.
        assertTrue(help.findViewById(R.id.help_firmware).performClick());
        // msg_000002 is the confirmation dialog; its positive button starts the update.
        assertTrue(ScreensTest.dialogShown(app.getString(R.string.msg_000002)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return help;
    }

    /** The local image, as the download leaves it: version v_1.0.0.601 at bytes 12-27. */
    private byte[] image(int length) throws Exception {
        byte[] image = new byte[length];
        for (int i = 0; i < length; i++) {
            // The cast keeps the low 8 bits of i × 7, giving a varied, position-dependent pattern
            // that shows any reordering; for example, i = 40 gives 280, stored as 24.
            image[i] = (byte) (i * 7);
        }
        // Eleven characters plus the NUL make 12 bytes, written to offsets 12-23; a length below
        // 24 would make arraycopy throw.
        byte[] version = "v_1.0.0.601\0".getBytes();
        System.arraycopy(version, 0, image, 12, version.length);
        Files.write(new File(app.getFilesDir(), "w770.img").toPath(), image);
        return image;
    }

    /** The update's result dialog (success, failure or link lost) is up. */
    private boolean resultShown() {
        // Any of the three dialogs ends the wait; the caller then checks which one it was.
        return ScreensTest.dialogShown(app.getString(R.string.msg_000007)) || ScreensTest.dialogShown(app.getString(R.string.err_100016))
                || ScreensTest.dialogShown(app.getString(R.string.err_100006));
    }

    private static String message(Dialog dialog) {
        // String.valueOf turns a missing message into "null" rather than throwing.
        return String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
    }

    private static List<Integer> ints(List<byte[]> values) {
        // copyOf pads a shorter value with zero bytes or cuts a longer one to 4, so {0xF0, 0x00}
        // reads as 240.
        return values.stream().map(value -> ByteBuffer.wrap(Arrays.copyOf(value, 4)).order(ByteOrder.LITTLE_ENDIAN).getInt())
                .collect(Collectors.toList());
    }

    /**
     * Only afterTextChanged records: it sees the whole new text once per change.
     */
    private static TextWatcher recorder(List<String> texts) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                texts.add(s.toString());
            }
        };
    }
}
