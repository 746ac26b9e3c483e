package jp.co.norvazo.cal.w770;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothGattServer;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.UUID;

import jp.co.norvazo.cal.w770.activity.MainActivity;
import jp.co.norvazo.cal.w770.activity.ManufacturingSetupActivity;
import jp.co.norvazo.cal.w770.activity.SettingActivity;
import jp.co.norvazo.cal.w770.activity.SettingTerminateActivity;
import jp.co.norvazo.cal.w770.activity.SmartPhoneSearchActivity;
import jp.co.norvazo.cal.w770.ble.BleGattServerCentral;
import jp.co.norvazo.cal.w770.host.AppHost;
import jp.co.norvazo.cal.w770.host.AppProcessRunner;
import jp.co.norvazo.cal.w770.host.Watch;
import jp.co.norvazo.cal.w770.util.CmdMTSS;
import jp.co.norvazo.cal.w770.util.SharedPrefs;
import jp.co.norvazo.cal.w770.view.TimePicker;

@RunWith(AppProcessRunner.class)
public class WatchSettingsTest {

    private static final Duration WAIT = Duration.ofSeconds(60);
    /** The phone's inspection service (CMSS) and its command characteristic, which the watch writes. */
    private static final UUID CMSS = UUID.fromString("c689639e-552b-11e5-885d-feff819cdc9f");
    private static final UUID CMSS_COMMAND = UUID.fromString("e6f092f6-552b-11e5-885d-feff819cdc9f");

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = app.getSystemService(AudioManager.class);

    // ---------------------------------------------------------------- J28 settings

    /** J28: find-phone switched off in Setting, the watch's search is answered with cpc09(2) and nothing rings. */
    @Test
    public void j28FindPhoneOffAnswersTheSearchWith2() throws InterruptedException {
        Watch watch = Watch.up();
        Activity setting = toSetting(watch);
        assertTrue(setting.findViewById(R.id.setting_search_btn).performClick());

        watch.send(CmdMTSS.RC_0C_SMART_PHONE_SEARCH);
        assertTrue(Watch.runUntil(() -> !watch.written(CmdMTSS.CPC_09_SMART_PHONE_SEARCH).isEmpty(), WAIT));
        assertArrayEquals(CmdMTSS.cpc09(2), watch.written(CmdMTSS.CPC_09_SMART_PHONE_SEARCH).get(0));
        assertEquals(setting, AppHost.screens.get(AppHost.screens.size() - 1).get());
    }

    // ---------------------------------------------------------------- J30 end time

    /** J30: the pickers' time is stored and written with cpc08; the screen waits for the watch's answer. */
    @Test
    public void j30EndTimeGoesToTheWatch() throws InterruptedException {
        Watch watch = Watch.up();
        Activity terminate = toEndTime(watch);
        int before = watch.written(CmdMTSS.CPC_08_CONTINUOUS_USE_TIME).size();

        ((TimePicker) terminate.findViewById(R.id.time_picker_hour)).setValue(21);
        ((TimePicker) terminate.findViewById(R.id.time_picker_minute)).setValue(30);
        assertTrue(terminate.findViewById(R.id.terminate_set).performClick());
        View back = terminate.findViewById(R.id.smart_navigation_back);
        assertFalse(back.isEnabled());

        assertTrue(Watch.runUntil(() -> watch.written(CmdMTSS.CPC_08_CONTINUOUS_USE_TIME).size() > before, WAIT));
        AppHost.run(Duration.ofMillis(200));
        assertTrue(back.isEnabled());
        // 360 min, from 00:00 to 21:30, the link-loss pattern (default: motor on, buzzer off)
        assertArrayEquals(new byte[] {0x08, 0x68, 0x01, 0, 0, 21, 30, 0x00, (byte) 0xFF}, watch.continuousUse);
        assertEquals(21, SharedPrefs.getTerminateTimeHour(app));
        assertEquals(30, SharedPrefs.getTerminateTimeMinute(app));
        assertEquals(21, SharedPrefs.getContinuousUseTime(app).endTimeHour);
    }

    /** Set while the watch is out of reach: the write fails at once and err_200017 is shown. */
    @Test
    public void endTimeWithoutTheWatchShowsErr200017() throws InterruptedException {
        Watch watch = Watch.up();
        Activity terminate = toEndTime(watch);
        watch.advertise(false);
        watch.disconnect();
        assertTrue(Watch.runUntil(() -> !watch.linked(), WAIT));
        AppHost.run(Duration.ofSeconds(1));

        assertTrue(terminate.findViewById(R.id.terminate_set).performClick());
        AppHost.run(Duration.ofMillis(200));
        assertTrue(ScreensTest.dialogShown(app.getString(R.string.err_200017)));
        assertTrue(terminate.findViewById(R.id.smart_navigation_back).isEnabled());
    }

    /** Set while the watch takes the write but never answers: after four tries err_200017 is shown. */
    @Test
    public void endTimeWithoutAnswerShowsErr200017() throws InterruptedException {
        Watch watch = Watch.up();
        Activity terminate = toEndTime(watch);
        int before = watch.written(CmdMTSS.CPC_08_CONTINUOUS_USE_TIME).size();
        for (int i = 0; i < 4; i++) {
            watch.leaveUnanswered(CmdMTSS.CPC_08_CONTINUOUS_USE_TIME);
        }

        assertTrue(terminate.findViewById(R.id.terminate_set).performClick());
        assertTrue(Watch.runUntil(() -> ScreensTest.dialogShown(app.getString(R.string.err_200017)), Duration.ofSeconds(600)));
        assertEquals(4, watch.written(CmdMTSS.CPC_08_CONTINUOUS_USE_TIME).size() - before);
        assertTrue(terminate.findViewById(R.id.smart_navigation_back).isEnabled());
    }

    // ---------------------------------------------------------------- J9 find my phone

    /** J9: RC 0C opens the search, which rings at half volume in normal mode and vibrates; Stop sends cpc09(0) and restores. */
    @Test
    public void j9FindMyPhoneRingsUntilStop() throws InterruptedException {
        Watch watch = Watch.up();
        searchSoundPlays();
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        toMain(watch);

        SmartPhoneSearchActivity search = search(watch);
        assertTrue(player().isPlaying());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM) / 2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertArrayEquals(new long[] {500, 500}, shadowOf(vibrator).getPattern());
        assertEquals(0, shadowOf(vibrator).getRepeat());

        AppHost.run(Duration.ofSeconds(2));
        assertTrue(((AlertDialog) ScreensTest.shownDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        assertTrue(Watch.runUntil(() -> !watch.written(CmdMTSS.CPC_09_SMART_PHONE_SEARCH).isEmpty(), WAIT));
        assertArrayEquals(CmdMTSS.cpc09(0), watch.written(CmdMTSS.CPC_09_SMART_PHONE_SEARCH).get(0));
        assertTrue(search.isFinishing());
        assertTrue(shadowOf(vibrator).isCancelled());
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
    }

    /** A search left alone ends after 30 s with cpc09(1); the watch's next search rings again. */
    @Test
    public void searchEndsAfter30sAndTheNextOneRingsAgain() throws InterruptedException {
        Watch watch = Watch.up();
        searchSoundPlays();
        toMain(watch);

        SmartPhoneSearchActivity first = search(watch);
        AppHost.run(Duration.ofSeconds(29));
        assertFalse(first.isFinishing());
        AppHost.run(Duration.ofSeconds(2));
        assertTrue(first.isFinishing());
        assertTrue(Watch.runUntil(() -> !watch.written(CmdMTSS.CPC_09_SMART_PHONE_SEARCH).isEmpty(), WAIT));
        assertArrayEquals(CmdMTSS.cpc09(1), watch.written(CmdMTSS.CPC_09_SMART_PHONE_SEARCH).get(0));
        assertTrue(ScreensTest.back() instanceof MainActivity);

        SmartPhoneSearchActivity second = search(watch);
        assertFalse(second.isFinishing());
        assertTrue(player().isPlaying());
    }

    // ---------------------------------------------------------------- J10 inspection mode

    /** J10: in inspection mode the LLI read at link-up opens the check; OK sends the time, OK on the time check cpc14(0). */
    @Test
    public void j10InspectionPassed() throws InterruptedException {
        Watch watch = Watch.up();
        watch.lightLevel = 55;
        toInspection(watch);

        Activity check = inspection("LLI: 55");
        assertTrue(watch.awaitPaired(WAIT));
        int zones = watch.written(CmdMTSS.CPC_0C_UTC_OFFSET).size();
        int times = watch.written(CmdMTSS.CPC_02_TIME_INFO).size();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Watch.runUntil(() -> watch.written(CmdMTSS.CPC_02_TIME_INFO).size() > times, WAIT));
        assertEquals(zones + 1, watch.written(CmdMTSS.CPC_0C_UTC_OFFSET).size());
        assertEquals("時刻チェック", message());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(check.isFinishing());
        assertTrue(Watch.runUntil(() -> !watch.written(CmdMTSS.CPC_14_INSPECTION_RESULT).isEmpty(), WAIT));
        assertArrayEquals(CmdMTSS.cpc14(0), watch.written(CmdMTSS.CPC_14_INSPECTION_RESULT).get(0));
    }

    /** NG on the LLI check sends cpc14(1); the watch's CMSS write opens the check too, and NG on its time check sends cpc14(2). */
    @Test
    public void inspectionFailedAndCmssWrite() throws InterruptedException {
        Watch watch = Watch.up();
        toInspection(watch);

        Activity check = inspection("LLI: 40");
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(check.isFinishing());
        assertTrue(Watch.runUntil(() -> !watch.written(CmdMTSS.CPC_14_INSPECTION_RESULT).isEmpty(), WAIT));
        assertArrayEquals(CmdMTSS.cpc14(1), watch.written(CmdMTSS.CPC_14_INSPECTION_RESULT).get(0));
        int times = watch.written(CmdMTSS.CPC_02_TIME_INFO).size();

        BluetoothGattServer server = server();
        shadowOf(server).notifyOnCharacteristicWriteRequest(watch.device, 1,
                server.getService(CMSS).getCharacteristic(CMSS_COMMAND), false, true, 0, new byte[] {0, 33});
        check = inspection("LLI: 33");
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(Watch.runUntil(() -> watch.written(CmdMTSS.CPC_14_INSPECTION_RESULT).size() == 2, WAIT));
        assertArrayEquals(CmdMTSS.cpc14(2), watch.written(CmdMTSS.CPC_14_INSPECTION_RESULT).get(1));
        assertEquals(times + 1, watch.written(CmdMTSS.CPC_02_TIME_INFO).size());
        assertTrue(check.isFinishing());
    }

    // ---------------------------------------------------------------- helpers

    /** The main screen, with the watch paired and its connection sequence ended (cpc08 written). */
    private static MainActivity toMain(Watch watch) throws InterruptedException {
        MainActivity main = ScreensTest.startToMain();
        assertTrue(watch.awaitPaired(WAIT));
        assertTrue(Watch.runUntil(() -> !watch.written(CmdMTSS.CPC_08_CONTINUOUS_USE_TIME).isEmpty(), WAIT));
        return main;
    }

    /** The main screen's Setting button, two steps along the carousel. */
    private static Activity toSetting(Watch watch) throws InterruptedException {
        Activity setting = ScreensTest.openFromCarousel(toMain(watch), 2, R.id.home_btn_setting);
        assertTrue(String.valueOf(setting), setting instanceof SettingActivity);
        return setting;
    }

    private static Activity toEndTime(Watch watch) throws InterruptedException {
        Activity terminate = ScreensTest.clickOpens(toSetting(watch).findViewById(R.id.setting_terminate));
        assertTrue(String.valueOf(terminate), terminate instanceof SettingTerminateActivity);
        return terminate;
    }

    /** The host's media part knows the search sound (raw/search_sound, 30 s) at the URI the app names. */
    private void searchSoundPlays() {
        Uri sound = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.search_sound);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(30000, 0));
    }

    /** The watch's search (RC 0C) and the search screen it opens. */
    private SmartPhoneSearchActivity search(Watch watch) throws InterruptedException {
        watch.send(CmdMTSS.RC_0C_SMART_PHONE_SEARCH);
        Activity search = AppHost.runUntilNextScreen(Duration.ofSeconds(5));
        assertTrue(String.valueOf(search), search instanceof SmartPhoneSearchActivity);
        assertEquals(app.getString(R.string.dialog_msg_smart_phone_search), message());
        return (SmartPhoneSearchActivity) search;
    }

    private static android.media.MediaPlayer player() {
        return ReflectionHelpers.getStaticField(SmartPhoneSearchActivity.class, "mMediaPlayer");
    }

    /** The app started in inspection mode, then the watch. */
    private void toInspection(Watch watch) throws InterruptedException {
        SharedPrefs.storeExteriorInspection(app, true);
        watch.advertise(false);
        ScreensTest.startToMain();
        watch.advertise(true);
    }

    private BluetoothGattServer server() {
        return ReflectionHelpers.getField(BleGattServerCentral.getInstance(app), "mGattServer");
    }

    /** The next screen, the inspection check, with its first dialog. */
    private static Activity inspection(String message) throws InterruptedException {
        Activity check = AppHost.runUntilNextScreen(WAIT);
        assertTrue(String.valueOf(check), check instanceof ManufacturingSetupActivity);
        assertEquals(message, message());
        return check;
    }

    private static String message() {
        return shadowOf((AlertDialog) ScreensTest.shownDialog()).getMessage().toString();
    }

    /** A dialog button pressed; the dialog hands the press to its listener on the looper. */
    private static void clickDialog(int button) throws InterruptedException {
        assertTrue(((AlertDialog) ScreensTest.shownDialog()).getButton(button).performClick());
        AppHost.run(Duration.ofMillis(100));
    }
}
