package jp.co.norvazo.cal.w770;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.norvazo.cal.w770.activity.AlarmActivity;
import jp.co.norvazo.cal.w770.activity.HelpActivity;
import jp.co.norvazo.cal.w770.activity.LightLevelActivity;
import jp.co.norvazo.cal.w770.activity.MainActivity;
import jp.co.norvazo.cal.w770.host.AppHost;
import jp.co.norvazo.cal.w770.host.AppProcessRunner;
import jp.co.norvazo.cal.w770.host.Watch;
import jp.co.norvazo.cal.w770.util.CmdMTSS;

/** J2's parts with the watch linked: the art page, the battery dialog, the mode gate, the headlines. */
@RunWith(AppProcessRunner.class)
public class MainScreenTest {

    private static final Duration LINK = Duration.ofSeconds(120);

    /** The WebView's URLs in the order loaded (Robolectric keeps only the last; no script runs). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            loaded.add(url);
            super.loadUrl(url);
        }
    }

    /** J2: cpc10 polled every 3 s; the watch's light level (RC 07) reaches the art page's functions. */
    @Test
    @Config(shadows = RecordingWebView.class)
    public void j2ArtPageGetsTheWatchsLightLevel() throws InterruptedException {
        Watch watch = Watch.up();
        watch.lightLevel = 77;
        MainActivity main = startLinked(watch);
        List<String> loaded = RecordingWebView.loaded;
        assertEquals("file:///android_asset/web/main.html", loaded.get(0));
        assertTrue(Watch.runUntil(() -> loaded.contains("javascript:StartGenerativeArt(77,0);"), LINK));
        assertTrue(Watch.runUntil(() -> loaded.contains(" javascript: var st = Gettatus(); ctzJs.setGenerativeStatus(st);"), LINK));

        // The page answers Gettatus() with 2 once its art has faded in.
        WebView art = main.findViewById(R.id.generative_art);
        ((MainActivity) shadowOf(art).getJavascriptInterface("ctzJs")).setGenerativeStatus("2");
        assertTrue(Watch.runUntil(() -> loaded.contains("javascript:ChangeVoltage(77);"), Duration.ofSeconds(4)));

        int polls = watch.written(CmdMTSS.CPC_10_REQUEST_READ_LLI).size();
        watch.lightLevel = 120;
        assertTrue(Watch.runUntil(() -> loaded.contains("javascript:ChangeVoltage(120);"), Duration.ofSeconds(4)));
        AppHost.run(Duration.ofMillis(2500));
        assertEquals(polls + 1, watch.written(CmdMTSS.CPC_10_REQUEST_READ_LLI).size());
        assertTrue(Watch.runUntil(() -> watch.written(CmdMTSS.CPC_10_REQUEST_READ_LLI).size() > polls + 1, Duration.ofSeconds(1)));
    }

    /** RC 06 with a battery of 5 shows nothing; under 5 it shows the low-battery dialog. */
    @Test
    public void lowBatteryFromTheWatchShowsTheDialog() throws InterruptedException {
        Watch watch = Watch.up();
        watch.battery = 5;
        MainActivity main = startLinked(watch);
        int polls = watch.written(CmdMTSS.CPC_10_REQUEST_READ_LLI).size();
        assertTrue(Watch.runUntil(() -> watch.written(CmdMTSS.CPC_10_REQUEST_READ_LLI).size() > polls + 1, LINK));
        AppHost.run(Duration.ofSeconds(1));
        assertFalse(ScreensTest.dialogShown(main.getString(R.string.err_100001)));

        watch.battery = 4;
        assertTrue(Watch.runUntil(() -> ScreensTest.dialogShown(main.getString(R.string.err_100001)), LINK));
    }

    /** With the watch linked, Alarm opens in mode 8 with the crown in; the crown pulled or mode 1 gives err_100003. */
    @Test
    public void watchModeAndCrownDecideLocalTimeAndAlarm() throws InterruptedException {
        Watch watch = Watch.up();
        watch.mode = 8;
        MainActivity main = startLinked(watch);
        ScreensTest.fling(main, 1);
        Activity alarm = openAlarm(main);
        assertTrue(String.valueOf(alarm), alarm instanceof AlarmActivity);
        ScreensTest.goBack(alarm);
        assertEquals(main, ScreensTest.back());

        watch.send(CmdMTSS.RC_0A_MODE_CHANGE, 8, 2);
        AppHost.run(Duration.ofSeconds(1));
        assertNull(openAlarm(main));
        confirm(main, R.string.err_100003);

        watch.send(CmdMTSS.RC_0A_MODE_CHANGE, 1, 0);
        AppHost.run(Duration.ofSeconds(1));
        ScreensTest.fling(main, 1);
        ScreensTest.tap(main.findViewById(R.id.home_btn_localtime));
        assertNull(AppHost.run(Duration.ofMillis(300)));
        confirm(main, R.string.err_100003);
    }

    /** The firmware headline opens Help's update; the LLI headline (RC 0B week) opens Light level with the add time. */
    @Test
    public void headlinesOpenHelpAndLightLevel() throws Exception {
        byte[] image = new byte[64];
        byte[] version = "v_1.0.0.601".getBytes();
        System.arraycopy(version, 0, image, 12, version.length);
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "w770.img").toPath(), image);
        Watch watch = Watch.up();
        MainActivity main = startLinked(watch);

        View firm = main.findViewById(R.id.home_headline_firm_contain);
        assertTrue(firm.isShown());
        assertEquals(main.getString(R.string.msg_000003), ((TextView) main.findViewById(R.id.home_headline_firm)).getText().toString());
        Activity help = ScreensTest.clickOpens(firm);
        assertTrue(help instanceof HelpActivity);
        AlertDialog update = (AlertDialog) ScreensTest.shownDialog();
        assertEquals(main.getString(R.string.msg_000002), shadowOf(update).getMessage().toString());
        update.dismiss();
        ScreensTest.goBack(help);
        assertEquals(main, ScreensTest.back());

        View lli = main.findViewById(R.id.home_headline_lli_contain);
        assertFalse(lli.isShown());
        int[] week = new int[17];
        week[0] = 0x0B;
        for (int day = 0; day < 8; day++) {
            week[1 + 2 * day] = 6000 & 0xff;
            week[2 + 2 * day] = 6000 >> 8;
        }
        watch.send(week);
        assertTrue(Watch.runUntil(lli::isShown, LINK));
        assertEquals(main.getString(R.string.msg_000004), ((TextView) main.findViewById(R.id.home_headline_lli)).getText().toString());
        Activity light = ScreensTest.clickOpens(lli);
        assertTrue(light instanceof LightLevelActivity);
        assertEquals(6, light.getIntent().getIntExtra("intent_light_level_ADD_TIME", -1));
        assertFalse(lli.isShown());
    }

    /** J5: the watch has forgotten this phone and pairs again with the main screen in front; the animation plays again. */
    @Test
    public void secondPairingInTheMainScreenPlaysTheAnimationAgain() throws InterruptedException {
        Watch watch = Watch.up();
        MainActivity main = startLinked(watch);
        Arrays.fill(watch.phones, null);
        watch.disconnect();
        View scan = main.findViewById(R.id.scan_anim);
        assertTrue(Watch.runUntil(scan::isShown, LINK));
        assertTrue(Watch.runUntil(() -> !scan.isShown(), LINK));
    }

    /** From the app's start to the main screen, where the watch comes into reach, pairs with this phone and links. */
    private static MainActivity startLinked(Watch watch) throws InterruptedException {
        watch.advertise(false);
        MainActivity main = ScreensTest.startToMain();
        watch.advertise(true);
        assertTrue(watch.awaitPaired(LINK));
        // The pairing animation plays and ends; the light level polled after it enables Local time and Alarm.
        View scan = main.findViewById(R.id.scan_anim);
        assertTrue(scan.isShown());
        assertTrue(Watch.runUntil(() -> !scan.isShown(), LINK));
        int polls = watch.written(CmdMTSS.CPC_10_REQUEST_READ_LLI).size();
        assertTrue(Watch.runUntil(() -> watch.written(CmdMTSS.CPC_10_REQUEST_READ_LLI).size() > polls, LINK));
        AppHost.run(Duration.ofSeconds(1));
        return main;
    }

    private static Activity openAlarm(MainActivity main) throws InterruptedException {
        ScreensTest.tap(main.findViewById(R.id.home_btn_alarm));
        return AppHost.run(Duration.ofMillis(300));
    }

    /** The error dialog is up with the message; its OK closes it and the main screen stays. */
    private static void confirm(MainActivity main, int message) {
        assertTrue(ScreensTest.dialogShown(main.getString(message)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(main.isFinishing());
    }
}
