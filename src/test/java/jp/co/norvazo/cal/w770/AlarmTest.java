/*
 * Drives the alarm screens end to end against a Watch test object. Each test opens Alarm from the
 * main screen, which must send a new CPC 0E read and then re-enable Back. The test then checks
 * what is shown, what the watch was written and what SharedPrefs keeps as history. The editor and
 * history screens are opened by taps, and their results are handed back by hand through returnTo.
 * Alarms are given as six bytes in the watch's order: id, minute, hour, am/pm, weekday mask,
 * on/off.
 */
package jp.co.norvazo.cal.w770;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.norvazo.cal.w770.activity.AlarmActivity;
import jp.co.norvazo.cal.w770.activity.AlarmHistoryActivity;
import jp.co.norvazo.cal.w770.activity.AlarmTimeActivity;
import jp.co.norvazo.cal.w770.activity.MainActivity;
import jp.co.norvazo.cal.w770.host.AppHost;
import jp.co.norvazo.cal.w770.host.AppProcessRunner;
import jp.co.norvazo.cal.w770.host.Watch;
import jp.co.norvazo.cal.w770.model.AlarmInfo;
import jp.co.norvazo.cal.w770.util.CmdMTSS;
import jp.co.norvazo.cal.w770.util.SharedPrefs;

@RunWith(AppProcessRunner.class)
public class AlarmTest {

    /**
     * Upper bound for every wait on the link, pairing or a watch reply.
     */
    private static final Duration LINK = Duration.ofSeconds(120);
    /** 18:30 (6 pm), Monday to Friday, on: id, minute, hour, am/pm, weekdays, on/off as the watch keeps it. */
    private static final byte[] WEEKDAYS_1830 = {0, 30, 6, 1, 0x3E, 1};

    /** RC 02, which the alarm screen takes as the watch's error. */
    private static final int ERROR = 0x02;

    /**
     * JUnit builds a new instance per test, so each test gets its own watch and starts with main
     * null.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Watch watch = Watch.up();
    private MainActivity main;

    /** J18: the watch's alarm is read and shown; switched off and on, each submit goes to the watch; history keeps six. */
    @Test
    public void j18AlarmIsReadSwitchedAndSubmitted() throws InterruptedException {
        // Stores 8:01 to 8:06. The later checks show the newest first, so index 0 is 8:06.
        for (int minute = 1; minute <= 6; minute++) {
            SharedPrefs.storeAlarmHistory(app, everyDay(8, minute));
        }
        // Cloned so the watch cannot alter the shared constant.
        watch.alarm = WEEKDAYS_1830.clone();
        AlarmActivity screen = openAlarm();
        // The newest read sent on opening must be cpc0E(0).
        List<byte[]> reads = watch.written(CmdMTSS.CPC_0E_REQUEST_ALARM_TIME);
        assertArrayEquals(CmdMTSS.cpc0E(0), reads.get(reads.size() - 1));
        assertShows(screen, 18, 30, app.getString(R.string.alarm_weekday));
        // Submit stays disabled while the shown alarm equals the watch's.
        assertFalse(screen.findViewById(R.id.alarm_btn_submit).isEnabled());

        // Switching off shows the "none" view and sends the same alarm with its last byte (on/off)
        // set to 0.
        assertTrue(screen.findViewById(R.id.alarm_switch_setting).performClick());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.alarm_setting_none).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.alarm_setting_time).getVisibility());
        submit(screen, new byte[] {0, 30, 6, 1, 0x3E, 0});
        assertFalse(screen.findViewById(R.id.alarm_btn_submit).isEnabled());
        // The switched-off alarm is not added to history; 8:06 is still first.
        assertEquals(6, SharedPrefs.getAlarmHistory(app).get(0).minute);

        assertTrue(screen.findViewById(R.id.alarm_switch_setting).performClick());
        assertShows(screen, 18, 30, app.getString(R.string.alarm_weekday));
        submit(screen, WEEKDAYS_1830);
        List<AlarmInfo> history = SharedPrefs.getAlarmHistory(app);
        assertEquals(6, history.size());
        // The alarm at index 0 encodes back through cpc0F to exactly the six bytes the watch
        // holds.
        assertArrayEquals(WEEKDAYS_1830, Arrays.copyOfRange(CmdMTSS.cpc0F(history.get(0)), 1, 7));
        // Still six entries after a new one, so the oldest, 8:01, was dropped and 8:02 is now
        // last.
        assertEquals(2, history.get(5).minute);
    }

    /** J19: the time editor sets hour, minute and days for the alarm screen to submit; its back changes nothing. */
    @Test
    public void j19TimeEditorSetsTheAlarm() throws InterruptedException {
        // With no alarm read from the watch, the "none" view shows and the on/off switch is
        // hidden.
        AlarmActivity screen = openAlarm();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.alarm_setting_none).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.alarm_switch_setting).getVisibility());

        AlarmTimeActivity editor = (AlarmTimeActivity) openChild(screen.findViewById(R.id.alarm_setting_none));
        View picker = editor.findViewById(R.id.alarm_picker);
        // The left quarter drags the hour disc 10 steps and the right quarter the minute disc 6
        // steps; the result checked below is 21:45.
        drag(picker, picker.getWidth() / 4f, R.mipmap.time_hour, 10);
        drag(picker, picker.getWidth() * 3 / 4f, R.mipmap.time_minute, 6);
        editor.findViewById(R.id.alarm_time_mon).performClick();
        editor.findViewById(R.id.alarm_time_wed).performClick();
        assertTrue(editor.findViewById(R.id.alarm_time_set).performClick());
        assertEquals(screen, returnTo(screen, editor));
        assertShows(screen, 21, 45, "Mon,Wed");
        assertTrue(screen.findViewById(R.id.alarm_switch_setting).isActivated());

        // 21:45 is sent as minute 45, hour 9, pm 1. Mon and Wed give mask 0x0A (bits 1 and 3; Mon
        // to Fri is 0x3E).
        submit(screen, new byte[] {0, 45, 9, 1, 0x0A, 1});

        editor = (AlarmTimeActivity) openChild(screen.findViewById(R.id.alarm_setting_time));
        picker = editor.findViewById(R.id.alarm_picker);
        // Back from the editor after dragging must leave 21:45 shown and Submit disabled.
        drag(picker, picker.getWidth() / 4f, R.mipmap.time_hour, 3);
        ScreensTest.goBack(editor);
        assertEquals(screen, returnTo(screen, editor));
        assertShows(screen, 21, 45, "Mon,Wed");
        assertFalse(screen.findViewById(R.id.alarm_btn_submit).isEnabled());
    }

    /** J20: the history lists the kept alarms in six rows; a pick comes back to the alarm screen, cancel does not. */
    @Test
    public void j20HistoryPicksAKeptAlarm() throws InterruptedException {
        // Two entries: every day at 6:15, then 18:30 on weekdays decoded from an RC 10 reply, so
        // 18:30 is newest and shows in row 0.
        SharedPrefs.storeAlarmHistory(app, everyDay(6, 15));
        AlarmInfo weekdays = CmdMTSS.rc10(join(CmdMTSS.RC_10_ALARM_SETTING, WEEKDAYS_1830));
        SharedPrefs.storeAlarmHistory(app, weekdays);
        AlarmActivity screen = openAlarm();

        AlarmHistoryActivity list = (AlarmHistoryActivity) openChild(screen.findViewById(R.id.alarm_setting_history));
        ListView rows = list.findViewById(R.id.alarm_history_list);
        // The list always has six rows; only the filled ones (here rows 0 and 1) can be tapped.
        assertEquals(6, rows.getAdapter().getCount());
        assertTrue(rows.getAdapter().isEnabled(1));
        assertFalse(rows.getAdapter().isEnabled(2));
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals(R.mipmap.num_18, shownImage(row.findViewById(R.id.alarm_history_hour)));
        assertEquals(app.getString(R.string.alarm_weekday), ((TextView) row.findViewById(R.id.alarm_history_week)).getText().toString());
        // Picking row 1 brings 6:15 back. It differs from the watch's alarm, so Submit becomes
        // enabled.
        assertTrue(rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 0));
        assertEquals(screen, returnTo(screen, list));
        assertShows(screen, 6, 15, app.getString(R.string.alarm_everyday));
        assertTrue(screen.findViewById(R.id.alarm_btn_submit).isEnabled());

        list = (AlarmHistoryActivity) openChild(screen.findViewById(R.id.alarm_setting_history));
        assertTrue(list.findViewById(R.id.alarm_history_cancel).performClick());
        assertEquals(screen, returnTo(screen, list));
        assertShows(screen, 6, 15, app.getString(R.string.alarm_everyday));
    }

    /** RC 02 while the alarm is read sends the user home (err_200007); while it is sent, keeps them (err_200006). */
    @Test
    public void watchErrorGivesTheDialogOfItsStep() throws InterruptedException {
        AlarmActivity screen = openAlarm();
        // An RC 02 that arrives while the alarm is being read gives err_200007 and leads home.
        watch.send(ERROR);
        AppHost.run(Duration.ofMillis(200));
        assertDialogLeadsHome(screen, R.string.err_200007);

        screen = openAlarm();
        // Switching makes the alarm differ from the watch's, which enables Submit.
        assertTrue(screen.findViewById(R.id.alarm_switch_setting).performClick());
        // The set command is left unanswered so that the RC 02 reply lands while the submit is in
        // progress.
        watch.leaveUnanswered(CmdMTSS.CPC_0F_ALARM_TIME_SETTING);
        assertTrue(screen.findViewById(R.id.alarm_btn_submit).performClick());
        watch.send(ERROR);
        AppHost.run(Duration.ofMillis(200));
        AlertDialog dialog = (AlertDialog) ScreensTest.shownDialog();
        assertEquals(app.getString(R.string.err_200006), shadowOf(dialog).getMessage().toString());
        // Back being enabled again shows the loading ended; after OK the screen must stay open.
        assertTrue(screen.findViewById(R.id.smart_navigation_back).isEnabled());
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        AppHost.run(Duration.ofMillis(200));
        assertFalse(screen.isFinishing());
    }

    /** The link lost for 3 s, after a look at the time editor, gives one dialog back to home. */
    @Test
    public void linkLostGoesHome() throws InterruptedException {
        AlarmActivity screen = openAlarm();
        Activity editor = openChild(screen.findViewById(R.id.alarm_setting_none));
        ScreensTest.goBack(editor);
        returnTo(screen, editor);
        // Stopping advertising keeps the app from linking again while the test waits for the
        // dialog.
        watch.advertise(false);
        watch.disconnect();
        assertTrue(Watch.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), LINK));
        // One more second must not bring a second dialog.
        AppHost.run(Duration.ofSeconds(1));
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        assertDialogLeadsHome(screen, R.string.err_100004);
    }

    // ---------------------------------------------------------------- helpers

    /** From the app's start (or the main screen), with the watch linked: the main screen's Alarm, loaded. */
    private AlarmActivity openAlarm() throws InterruptedException {
        // Only the first call starts the app. It waits for pairing and for the CPC 08 write, then
        // flings the main screen to page 1 before tapping Alarm.
        if (main == null) {
            main = ScreensTest.startToMain();
            assertTrue(watch.awaitPaired(LINK));
            assertTrue(Watch.runUntil(() -> !watch.written(CmdMTSS.CPC_08_CONTINUOUS_USE_TIME).isEmpty(), LINK));
            ScreensTest.fling(main, 1);
        }
        // Count taken before the tap, so the wait below needs a read sent by this opening.
        int reads = watch.written(CmdMTSS.CPC_0E_REQUEST_ALARM_TIME).size();
        ScreensTest.tap(main.findViewById(R.id.home_btn_alarm));
        Activity screen = AppHost.run(Duration.ofMillis(300));
        assertTrue(String.valueOf(screen), screen instanceof AlarmActivity);
        // Back being enabled marks the end of the screen's loading.
        assertTrue(Watch.runUntil(() -> watch.written(CmdMTSS.CPC_0E_REQUEST_ALARM_TIME).size() > reads
                && screen.findViewById(R.id.smart_navigation_back).isEnabled(), LINK));
        return (AlarmActivity) screen;
    }

    /** Submit: the alarm goes to the watch (cpc0F), is read back (cpc0E), and the loading ends with the watch holding it. */
    private void submit(AlarmActivity screen, byte[] alarm) throws InterruptedException {
        // Only writes after this index belong to this submit.
        int before = watch.written().size();
        assertTrue(screen.findViewById(R.id.alarm_btn_submit).isEnabled());
        assertTrue(screen.findViewById(R.id.alarm_btn_submit).performClick());
        List<byte[]> sent = new ArrayList<>();
        assertTrue(Watch.runUntil(() -> {
            // runUntil calls this repeatedly, so the list is rebuilt from scratch on each poll.
            // Exactly two writes, the set and then the read, must have been made.
            sent.clear();
            watch.written().subList(before, watch.written().size()).stream()
                    .filter(value -> value[0] == CmdMTSS.CPC_0F_ALARM_TIME_SETTING || value[0] == CmdMTSS.CPC_0E_REQUEST_ALARM_TIME)
                    .forEach(sent::add);
            return sent.size() == 2 && screen.findViewById(R.id.smart_navigation_back).isEnabled();
        }, LINK));
        assertArrayEquals(join(CmdMTSS.CPC_0F_ALARM_TIME_SETTING, alarm), sent.get(0));
        assertArrayEquals(CmdMTSS.cpc0E(0), sent.get(1));
        // The watch ends up holding the submitted bytes.
        assertArrayEquals(alarm, watch.alarm);
    }

    /**
     * Puts the command byte before the alarm. For example, join(c, {0, 30, 6, 1, 0x3E, 1}) gives
     * {c, 0, 30, 6, 1, 0x3E, 1}.
     */
    private static byte[] join(byte command, byte[] alarm) {
        byte[] value = new byte[alarm.length + 1];
        value[0] = command;
        System.arraycopy(alarm, 0, value, 1, alarm.length);
        return value;
    }

    /** Taps the view and returns the screen it opens. */
    private static Activity openChild(View view) throws InterruptedException {
        assertTrue(view.performClick());
        // The screen in front after 300 ms of the app running is taken as the one the tap opened.
        Activity child = AppHost.run(Duration.ofMillis(300));
        assertTrue(child != null);
        return child;
    }

    /** Android hands the finished screen's result to the screen that asked for it, then resumes that one. */
    private static Activity returnTo(Activity caller, Activity child) throws InterruptedException {
        // Results are not delivered automatically here. The caller's pending start-for-result
        // gives the request code, and the child's result code and intent are passed to
        // callOnActivityResult; the screen in front afterwards is returned.
        assertTrue(child.isFinishing());
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        shadowOf(caller).callOnActivityResult(request.requestCode, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        return ScreensTest.back();
    }

    /** A finger put on the picker at x and drawn down so that the disc turns by steps of 15 degrees. */
    private static void drag(View picker, float x, int disc, int steps) throws InterruptedException {
        // Each step moves down by half the disc bitmap's width times tan 15°. For a 200 px disc
        // that is 100 × 0.268 ≈ 26.8 px.
        float dy = (float) Math.tan(Math.toRadians(15)) * BitmapFactory.decodeResource(picker.getResources(), disc).getWidth() / 2f;
        long down = SystemClock.uptimeMillis();
        float y = 10;
        picker.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= steps; i++) {
            picker.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, x, y + dy * i, 0));
        }
        // One more move at the final point, 500 ms later, comes before the release at 1000 ms.
        picker.dispatchTouchEvent(MotionEvent.obtain(down, down + 500, MotionEvent.ACTION_MOVE, x, y + dy * steps, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, x, y + dy * steps, 0));
        // Lets the picker handle the gesture before the test reads its outcome.
        AppHost.run(Duration.ofMillis(200));
    }

    private static void assertShows(Activity screen, int hour, int minute, String days) {
        assertEquals(View.VISIBLE, screen.findViewById(R.id.alarm_setting_time).getVisibility());
        // Builds the digit image name. For example, hour 6 gives "num_06", which is compared with
        // the resource the ImageView's drawable was created from.
        assertEquals(screen.getResources().getIdentifier(String.format("num_%02d", hour), "mipmap", screen.getPackageName()),
                shownImage(screen.findViewById(R.id.alarm_setting_hour)));
        assertEquals(screen.getResources().getIdentifier(String.format("num_%02d", minute), "mipmap", screen.getPackageName()),
                shownImage(screen.findViewById(R.id.alarm_setting_minute)));
        assertEquals(days, ((TextView) screen.findViewById(R.id.alarm_setting_week)).getText().toString());
    }

    private static int shownImage(View view) {
        // Relies on Robolectric's shadow recording the resource id a drawable came from.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private void assertDialogLeadsHome(Activity screen, int message) throws InterruptedException {
        AlertDialog dialog = (AlertDialog) ScreensTest.shownDialog();
        assertEquals(app.getString(message), shadowOf(dialog).getMessage().toString());
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        // Runs the work posted by the click before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Masks the flags so only CLEAR_TOP is checked.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(screen.isFinishing());
        // Going back must land on the same main screen instance.
        assertEquals(main, ScreensTest.back());
    }

    /** An alarm that is on, every day, at the given morning hour and minute. */
    private static AlarmInfo everyDay(int hour, int minute) {
        // An RC 10 reply: id 0, the given minute and hour, ampm 0, mask 0x7F (all seven days), on.
        // For example, everyDay(6, 15) is 6:15 am every day.
        return CmdMTSS.rc10(new byte[] {CmdMTSS.RC_10_ALARM_SETTING, 0, (byte) minute, (byte) hour, 0, 0x7F, 1});
    }
}
