/*
 * Robolectric tests of the light-level path from the simulated watch to the app's database and
 * screens. daily() and weekly() build the watch's RC 14 and RC 0B frames. rows() reads tables back
 * as strings whose columns are joined by "|", compared with values recomputed from the phone's
 * clock by day(), date(), parse() and offset(). The continuous-use check is followed through cpc08
 * writes, preferences and the ContinuousUseTime broadcast found by last(). LightLevelActivity's
 * graphs are checked by reading star positions back with drawn() and comparing them with ui() of
 * HOUR_POINTS.
 */
package jp.co.norvazo.cal.w770;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import jp.co.norvazo.cal.w770.activity.LightLevelActivity;
import jp.co.norvazo.cal.w770.activity.MainActivity;
import jp.co.norvazo.cal.w770.activity.NotificationActivity;
import jp.co.norvazo.cal.w770.database.WatchAppDbHelper;
import jp.co.norvazo.cal.w770.host.AppHost;
import jp.co.norvazo.cal.w770.host.AppProcessRunner;
import jp.co.norvazo.cal.w770.host.Watch;
import jp.co.norvazo.cal.w770.model.NotificationCallInfo;
import jp.co.norvazo.cal.w770.util.CmdMTSS;
import jp.co.norvazo.cal.w770.util.SharedPrefs;
import jp.co.norvazo.cal.w770.view.LightLevelDay;
import jp.co.norvazo.cal.w770.view.LightLevelMonthDate;

@RunWith(AppProcessRunner.class)
public class LightLevelTest {

    private static final Duration WAIT = Duration.ofSeconds(60);
    /** lli_hour_infos level -> points, as the app's hour query scores it. */
    private static final int[] HOUR_POINTS = {0, 12, 24, 30, 38, 48, 60, 76, 96, 135, 192, 271, 384, 543, 768, 1472};
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600000L;

    private final Application app = RuntimeEnvironment.getApplication();

    /** RC 14: the hour h of the day averages level h % 16. */
    private static int[] daily() {
        // One code byte and 12 bytes, each holding two hours as 4-bit levels.
        int[] rc = new int[13];
        rc[0] = 0x14;
        for (int k = 1; k <= 12; k++) {
            // Low nibble is the even hour, high nibble the odd one; k = 1 gives hours 0 and 1 as
            // 0x10, and k = 9 gives hours 16 and 17, which wrap to levels 0 and 1, as 0x10 again.
            rc[k] = (2 * k - 2) % 16 | ((2 * k - 1) % 16) << 4;
        }
        return rc;
    }

    /** RC 0B: Sunday to Saturday, then today, little-endian; Sunday alone passes the 6 h mark. */
    private static int[] weekly(int sunday, int others) {
        // One code byte and eight 16-bit values.
        int[] rc = new int[17];
        rc[0] = 0x0B;
        for (int day = 0; day < 8; day++) {
            // Sunday gets its own value and day d gets others + d, so weekly(6000, 100) gives
            // Monday 101, Saturday 106 and today 107.
            int value = day == 0 ? sunday : others + day;
            rc[1 + 2 * day] = value & 0xff;
            // The high byte; it fits a byte only for values below 65536.
            rc[2 + 2 * day] = value >> 8;
        }
        return rc;
    }

    /** J11: RC 07+06 (on a screen other than the main one), RC 14 and RC 0B land in the LLI tables; the check broadcasts. */
    @Test
    public void j11IntakeStoresTheWatchsLightLevels() throws InterruptedException {
        Watch watch = Watch.up();
        MainActivity main = ScreensTest.startToMain();
        assertTrue(watch.awaitPaired(WAIT));
        // The app's cpc10 read request shows that it has started asking for light levels.
        assertTrue(Watch.runUntil(() -> !watch.written(CmdMTSS.CPC_10_REQUEST_READ_LLI).isEmpty(), WAIT));
        AppHost.run(Duration.ofSeconds(1));
        // No minute row exists before the watch sends RC 07 and RC 06.
        assertEquals(0, rows("SELECT * FROM lli_minutes_infos").size());
        // Count kept to show that the check below writes no further cpc08.
        int cpc08 = watch.written(CmdMTSS.CPC_08_CONTINUOUS_USE_TIME).size();

        // The frames are sent while another screen is in front, so intake must not depend on the
        // main screen.
        ScreensTest.fling(main, -1);
        ScreensTest.tap(main.findViewById(R.id.home_btn_notification));
        assertTrue(AppHost.run(Duration.ofMillis(300)) instanceof NotificationActivity);
        long before = System.currentTimeMillis();
        // RC 07 with 3 and RC 06 with 9 become the minute row's lliValue and bdValue.
        watch.send(0x07, 3);
        watch.send(0x06, 9);
        watch.send(daily());
        watch.send(weekly(6000, 100));
        // Eight month rows: the seven past days and today.
        assertTrue(Watch.runUntil(() -> rows("SELECT * FROM lli_draw_month").size() == 8, WAIT));
        long after = System.currentTimeMillis();

        List<String> minutes = rows("SELECT lliDate, lliValue, bdValue, sendFlag, homeOffset FROM lli_minutes_infos");
        assertEquals(1, minutes.size());
        long at = parse(minutes.get(0).substring(0, 19));
        // The minute stamp lies on a five-minute boundary and within 150 s of the time the frames
        // were sent.
        assertTrue(at % (5 * 60000) == 0 && at >= before - 150000 && at <= after + 150000);
        assertTrue(minutes.get(0).endsWith("|3|9|0|" + offset()));

        List<String> hours = rows("SELECT lliDate, lliValue, sendFlag, homeOffset FROM lli_hour_infos ORDER BY lliDate");
        // Either expectation is accepted, in case an hour began while the frames were processed.
        assertTrue(hours.equals(hourRows(before)) || hours.equals(hourRows(after)));

        List<String> days = new ArrayList<>();
        List<String> drawn = new ArrayList<>();
        for (int ago = 7; ago >= 1; ago--) {
            Calendar day = day(ago);
            int dow = day.get(Calendar.DAY_OF_WEEK);
            // DAY_OF_WEEK counts Sunday as 1, so dow - 1 is the weekday's index in weekly();
            // Tuesday gives 100 + 2 = 102.
            int value = dow == Calendar.SUNDAY ? 6000 : 100 + dow - 1;
            days.add(date(day) + "|" + value + "|0|" + offset() + "|1");
            drawn.add(date(day) + "|" + value + "|1");
        }
        assertEquals(days, rows("SELECT lliDate, lliValue, sendFlag, homeOffset, commitFlag FROM lli_day_infos ORDER BY lliDate"));
        // Today's drawn value is 8 plus the points of each hour already passed; at 03:xx it is 8 +
        // 0 + 12 + 24 = 44.
        int today = 8;
        for (int h = 0; h < Calendar.getInstance().get(Calendar.HOUR_OF_DAY); h++) {
            today += HOUR_POINTS[h % 16];
        }
        // Today's row is written with rowFlag 0, the past days with 1.
        drawn.add(date(day(0)) + "|" + today + "|0");
        assertEquals(drawn, rows("SELECT lliDate, lliValue, rowFlag FROM lli_draw_month ORDER BY lliDate"));

        Intent check = last("ContinuousUseTime");
        // Sunday's 6000 passes the 6 h mark, so the broadcast carries 6.
        assertEquals(6, check.getIntExtra("continuousHour", -1));
        // The intake check broadcasts but writes no cpc08 of its own.
        assertEquals(cpc08, watch.written(CmdMTSS.CPC_08_CONTINUOUS_USE_TIME).size());
    }

    /** Continuous-use check: a weekly total below the 2 h mark takes an added time back to 360 min (cpc08, prefs, broadcast 0). */
    @Test
    public void lowWeeklyTotalTakesTheAddedTimeBack() throws InterruptedException {
        // End time 21:30, later expected as bytes 21 and 30 of the cpc08.
        SharedPrefs.storeTerminateTimeHour(app, 21);
        SharedPrefs.storeTerminateTimeMinute(app, 30);
        Watch watch = Watch.up();
        AppHost.launch();
        assertTrue(watch.awaitPaired(WAIT));
        assertTrue(Watch.runUntil(() -> !watch.written(CmdMTSS.CPC_08_CONTINUOUS_USE_TIME).isEmpty(), WAIT));
        // A stored continuous-use setting gives the check an added time to take back.
        SharedPrefs.storeContinuousUseTime(app, "08D0020000151E0000");

        // A Sunday of 10 and weekdays of 1-7 keep the weekly total under the 2 h mark.
        watch.send(weekly(10, 0));
        assertTrue(Watch.runUntil(() -> watch.written(CmdMTSS.CPC_08_CONTINUOUS_USE_TIME).size() == 2, WAIT));

        NotificationCallInfo loss = NotificationCallInfo.getInfoFromPattern(SharedPrefs.getNotificationCallPatternLinkLoss(app));
        // 360 minutes is 0x0168, sent low byte first as 0x68, 1; the end time and the link-loss
        // pattern's motor and buzzer follow.
        byte[] expected = {8, 0x68, 1, 0, 0, 21, 30, (byte) loss.motor, (byte) loss.buzzer};
        assertArrayEquals(expected, watch.continuousUse);
        assertEquals(360, SharedPrefs.getContinuousUseTime(app).continuousUseTimeMinutes);
        assertEquals(0, last("ContinuousUseTime").getIntExtra("continuousHour", -1));
    }

    /** J12: the screen, opened from the main one, draws today's hours, the week and the month from the stored values. */
    @Test
    public void j12ScreenDrawsTheStoredDayWeekAndMonth() throws InterruptedException {
        LightLevelActivity screen = openWithStoredWeek(true, 300);
        LightLevelDay today = screen.findViewById(R.id.graph_day);
        // The day graph is ready once all 24 stars exist.
        assertTrue(Watch.runUntil(() -> stars(today).size() == 24, WAIT));
        int now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // the hours from now on may hold minute values the watch sent meanwhile (the main screen asks every 3 s)
        for (int h = 0; h < now; h++) {
            // Hours already passed today are drawn from the RC 14 values, within a pixel's worth.
            assertEquals("hour " + h, ui(HOUR_POINTS[h % 16]), drawn(today, h), 1);
        }

        switchTo(screen, R.id.img_switch_week);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.switch_date).getVisibility());
        LightLevelDay yesterday = screen.findViewById(R.id.graph_ago1);
        LightLevelDay ago2 = screen.findViewById(R.id.graph_ago2);
        assertEquals(View.VISIBLE, yesterday.getVisibility());
        for (int h = 0; h < 24; h++) {
            // Yesterday holds the hours from this hour on, from the last 24 hours the watch sent;
            // its earlier hours and all of the day before are -1, no data.
            assertEquals("hour " + h, h >= now ? ui(HOUR_POINTS[h % 16]) : -1, drawn(yesterday, h), 1);
            assertEquals(-1, drawn(ago2, h), 1);
            assertTrue(((ImageView) stars(yesterday).get(h)).getImageAlpha() > 0);
        }

        switchTo(screen, R.id.img_switch_month);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lli_month_layout).getVisibility());
        List<LightLevelMonthDate> rows = new ArrayList<>();
        assertTrue(Watch.runUntil(() -> monthRows(screen.findViewById(R.id.graph_month), rows) > 0, WAIT));
        AppHost.run(Duration.ofSeconds(2));
        Set<Long> checked = new HashSet<>();
        for (LightLevelMonthDate row : rows) {
            Calendar day = Calendar.getInstance();
            day.setTime(row.getShowDate());
            // Whole days between the row's date and today; the added hour keeps a day shortened by
            // a clock change from rounding down.
            long ago = (parse(date(day(0))) - day.getTimeInMillis() + HOUR) / (24 * HOUR);
            if (ago >= 1 && ago <= 7) {
                int dow = day.get(Calendar.DAY_OF_WEEK);
                // A month row shows seven times the day's weekly value, with Sunday at 300 here.
                int value = 7 * (dow == Calendar.SUNDAY ? 300 : 100 + dow - 1);
                View circle = ((ViewGroup) row.findViewById(R.id.lli_month_graph_contain)).getChildAt(1);
                float width = row.findViewById(R.id.lli_month_graph_contain).getWidth();
                // 5600 and above fill the width; below, the position grows linearly, so Monday's
                // 707 sits at 0.5 × 707 / 3733 ≈ 9.5% of the width.
                float x = value >= 5600 ? width : width * 0.5f * value / 3733f;
                // The circle's centre must lie within 2 px of that position.
                assertEquals(x, circle.getX() + circle.getLayoutParams().width / 2f, 2f);
                checked.add(ago);
            }
        }
        // Each of the seven past days was found and checked.
        assertEquals(7, checked.size());
    }

    /**
     * J13: a weekly total over the 6 h mark opens the screen from the main one on the month with the +6 h prompt and
     * all three buttons unlocked; yes writes cpc08 with 720 min, the end time and pattern, and stores it.
     */
    @Test
    public void j13AddedTimeIsSentToTheWatchAndStored() throws InterruptedException {
        SharedPrefs.storeTerminateTimeHour(app, 21);
        SharedPrefs.storeTerminateTimeMinute(app, 30);
        // No hours are sent; Sunday's 6000 brings up the +6 h prompt.
        LightLevelActivity screen = openWithStoredWeek(false, 6000);
        assertTrue(Watch.runUntil(() -> screen.findViewById(R.id.add_layout).getVisibility() == View.VISIBLE, WAIT));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lli_month_layout).getVisibility());
        // All three added-time buttons must be activated.
        for (int id : new int[] {R.id.lli_add2, R.id.lli_add4, R.id.lli_add6}) {
            assertTrue(screen.findViewById(id).isActivated());
        }
        int cpc08 = watch.written(CmdMTSS.CPC_08_CONTINUOUS_USE_TIME).size();
        assertTrue(screen.findViewById(R.id.lli_add_btn).performClick());
        assertTrue(Watch.runUntil(() -> watch.written(CmdMTSS.CPC_08_CONTINUOUS_USE_TIME).size() > cpc08, WAIT));

        NotificationCallInfo loss = NotificationCallInfo.getInfoFromPattern(SharedPrefs.getNotificationCallPatternLinkLoss(app));
        // 720 minutes is 0x02D0, sent as 0xD0, 2.
        byte[] expected = {8, (byte) 0xD0, 2, 0, 0, 21, 30, (byte) loss.motor, (byte) loss.buzzer};
        assertArrayEquals(expected, watch.continuousUse);
        assertEquals(720, SharedPrefs.getContinuousUseTime(app).continuousUseTimeMinutes);
        Calendar monday = day(7);
        // Walks back from seven days ago to a Monday; the stored check date is that day.
        while (monday.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
            monday.add(Calendar.DATE, -1);
        }
        assertEquals(date(monday), String.format(Locale.US, "%tF 00:00:00", SharedPrefs.getContinuousCheckDate(app)));
        // Waiting past the 10 s answer limit shows that the answered cpc08 raises no error.
        AppHost.run(Duration.ofSeconds(11));
        assertFalse(errorShown(screen));
    }

    /** J13: the main screen's headline opens the month with the prompt; a cpc08 the watch leaves unanswered gives err_200014 after 10 s. */
    @Test
    public void headlineOpensThePromptAndNoAnswerGivesAnError() throws InterruptedException {
        // Stored in the field, which the helpers and other tests also use.
        watch = Watch.up();
        MainActivity main = ScreensTest.startToMain();
        assertTrue(watch.awaitPaired(WAIT));
        // The name sync after pairing ends with a cpc08 of its own; the one left unanswered is the user's.
        assertTrue(Watch.runUntil(() -> !watch.written(CmdMTSS.CPC_08_CONTINUOUS_USE_TIME).isEmpty(), WAIT));
        watch.send(weekly(6000, 100));
        View headline = main.findViewById(R.id.home_headline_lli_contain);
        assertTrue(Watch.runUntil(() -> headline.getVisibility() == View.VISIBLE, WAIT));
        // The user's cpc08 and the queue's three tries of it (10 s of the wall clock apart) go unanswered.
        for (int i = 0; i < 4; i++) {
            // One unanswered entry per write: the user's cpc08 and its three repeats.
            watch.leaveUnanswered(CmdMTSS.CPC_08_CONTINUOUS_USE_TIME);
        }
        assertTrue(headline.performClick());
        LightLevelActivity screen = (LightLevelActivity) AppHost.run(Duration.ofMillis(300));
        // The headline passes 6 as the added time to the screen.
        assertEquals(6, screen.getIntent().getIntExtra("intent_light_level_ADD_TIME", -1));
        assertTrue(Watch.runUntil(() -> screen.findViewById(R.id.add_layout).getVisibility() == View.VISIBLE, WAIT));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lli_month_layout).getVisibility());
        // The month graph's layout ends the opening spinner; the user answers once the screen is ready.
        assertTrue(Watch.runUntil(() -> screen.findViewById(R.id.lli_add_loading).getVisibility() != View.VISIBLE, WAIT));

        assertTrue(screen.findViewById(R.id.lli_add_btn).performClick());
        // No error after 9 s; by 11 s, past the 10 s limit, err_200014 must be shown.
        AppHost.run(Duration.ofSeconds(9));
        assertFalse(errorShown(screen));
        AppHost.run(Duration.ofSeconds(2));
        assertTrue(errorShown(screen));
    }

    // ---------------------------------------------------------------- helpers

    private Watch watch;

    /**
     * Starts the app with the watch, lets it send a week with this Sunday (and the last 24 hours), and opens the
     * light-level screen from the main screen's button. The screen's stars blink for ever, so the
     * host's frames run only as the looper's clock moves on.
     */
    private LightLevelActivity openWithStoredWeek(boolean hours, int sunday) throws InterruptedException {
        watch = Watch.up();
        MainActivity main = ScreensTest.startToMain();
        assertTrue(watch.awaitPaired(WAIT));
        // The cpc08 that ends the name sync comes before the frames, so the week is not sent
        // during the sync.
        assertTrue(Watch.runUntil(() -> !watch.written(CmdMTSS.CPC_08_CONTINUOUS_USE_TIME).isEmpty(), WAIT));
        if (hours) {
            watch.send(daily());
        }
        watch.send(weekly(sunday, 100));
        // Seven past-day rows with rowFlag 1 mean the week has been stored.
        assertTrue(Watch.runUntil(() -> rows("SELECT * FROM lli_draw_month WHERE rowFlag = 1").size() == 7, WAIT));
        ScreensTest.tap(main.findViewById(R.id.home_btn_lightlevel));
        Activity screen = AppHost.run(Duration.ofMillis(300));
        assertTrue(String.valueOf(screen), screen instanceof LightLevelActivity);
        return (LightLevelActivity) screen;
    }

    /** A finger drags the switch's knob from where it is onto the button, and lifts. */
    private static void switchTo(Activity screen, int button) throws InterruptedException {
        View bar = screen.findViewById(R.id.switch_graph);
        View knob = screen.findViewById(R.id.switch_yellow);
        View target = screen.findViewById(button);
        float from = knob.getX() + knob.getWidth() / 2f;
        // The target is the button's centre, moved 2 px left for the month button.
        float to = target.getLeft() + target.getWidth() / 2f + (target.getId() == R.id.img_switch_month ? -2 : 0);
        long down = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // Down, two moves 30 ms apart and up, all at the bar's mid-height, as a drag.
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 30, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_MOVE, to, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 90, MotionEvent.ACTION_UP, to, y, 0));
        // 1.5 s lets the knob's move and the graph change complete.
        AppHost.run(Duration.ofMillis(1500));
    }

    /** The stars of a day graph, hour 0 first. */
    private static List<View> stars(ViewGroup graph) {
        List<View> stars = new ArrayList<>();
        for (int i = 0; i < graph.getChildCount(); i++) {
            // Only ImageView children are stars; they are kept in child order.
            if (graph.getChildAt(i) instanceof ImageView) {
                stars.add(graph.getChildAt(i));
            }
        }
        return stars;
    }

    /** The value a star stands for, read back from its height in the graph (-1: no data), within a pixel. */
    private static float drawn(ViewGroup graph, int hour) {
        float height = graph.getLayoutParams().height;
        // A star is an eighth of the graph's width.
        float star = graph.getLayoutParams().width / 8f;
        int top = ((ViewGroup.MarginLayoutParams) stars(graph).get(hour).getLayoutParams()).topMargin;
        // The star's centre height as a percentage of the graph; with height and width of 400,
        // stars are 50 px, so topMargin 375 gives (400 - 25 - 375) × 100 / 400 = 0.
        return (height - star / 2 - top) * 100 / height;
    }

    /** A day graph's height for an hour's points. */
    private static int ui(int points) {
        // Log scale: 1472 points give 94.875 + 1 → log10 ≈ 1.98 → 99, and 12 points give 12.
        return (int) Math.round(50 * Math.log10(points * 0.064453125 + 1));
    }

    private static int monthRows(View view, List<LightLevelMonthDate> rows) {
        // Depth-first walk that collects every month row into the caller's list and returns its
        // size.
        if (view instanceof LightLevelMonthDate) {
            rows.add((LightLevelMonthDate) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                monthRows(((ViewGroup) view).getChildAt(i), rows);
            }
        }
        return rows.size();
    }

    private static boolean errorShown(Activity screen) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog counts only while it is showing and some text in it contains
        // err_200014.
        return dialog != null && dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(screen.getString(R.string.err_200014));
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            // Each TextView's text is followed by a newline; the texts are gathered depth-first.
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    private List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        // try-with-resources closes the cursor even when a row fails to read.
        try (Cursor cursor = WatchAppDbHelper.getInstance(app).getReadableDatabase().rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder(cursor.getString(0));
                for (int i = 1; i < cursor.getColumnCount(); i++) {
                    // Each column is read as a string and joined with "|", the format the expected
                    // rows are built in.
                    row.append('|').append(cursor.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** The 24 hour rows the app derives at this time: this hour yesterday up to the hour before this one. */
    private static List<String> hourRows(long now) {
        List<String> rows = new ArrayList<>();
        Calendar hour = Calendar.getInstance();
        // Starts at the beginning of the hour 24 hours before now; each row then carries that
        // hour's level, hour % 16, as daily() sent it.
        hour.setTimeInMillis(now - now % HOUR - 24 * HOUR);
        for (int i = 0; i < 24; i++) {
            rows.add(String.format(Locale.US, "%tF %<tH:00:00|%d|0|%d", hour, hour.get(Calendar.HOUR_OF_DAY) % 16, offset()));
            hour.add(Calendar.HOUR_OF_DAY, 1);
        }
        return rows;
    }

    private static Calendar day(int ago) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -ago);
        return day;
    }

    private static String date(Calendar day) {
        return String.format(Locale.US, "%tF 00:00:00", day);
    }

    private static long parse(String stamp) {
        try {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(stamp).getTime();
        } catch (java.text.ParseException e) {
            // A stamp that fails to parse fails the test.
            throw new AssertionError(e);
        }
    }

    /** The phone's UTC offset in minutes, which the app stores as the home offset. */
    private static int offset() {
        // Offset at the current instant in minutes; UTC+9 gives 540.
        return java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    }

    private Intent last(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Walks from the newest broadcast back, so the latest one with the action is returned.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        // No broadcast with the action fails the test.
        throw new AssertionError("no " + action);
    }
}
