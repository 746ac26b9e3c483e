/*
 * Tests of the local-time screen, run against a simulated watch that records the command bytes the
 * app writes and answers from its own stored zones. Each test goes through the same steps.
 * Watch.up() builds the watch. startWith pairs it and reaches the main screen. openLocalTime opens
 * the screen and waits for the map image thread. The test then drives the UI with clicks and
 * synthetic touch events. It checks three things: the bytes returned by watch.written, private map
 * fields read by reflection, and error dialogs through confirm. AppHost.run lets the app go on for
 * a given time, and Watch.runUntil polls a condition up to a limit.
 */
package jp.co.norvazo.cal.w770;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.norvazo.cal.w770.activity.LocalTimeActivity;
import jp.co.norvazo.cal.w770.activity.MainActivity;
import jp.co.norvazo.cal.w770.host.AppHost;
import jp.co.norvazo.cal.w770.host.AppProcessRunner;
import jp.co.norvazo.cal.w770.host.Watch;
import jp.co.norvazo.cal.w770.util.CmdMTSS;
import jp.co.norvazo.cal.w770.view.LocalTimeMapView;
import jp.co.norvazo.cal.w770.view.LocalTimeZoneSearchLayout;

/**
 * The class keeps no mutable state of its own, since both fields are constant time limits. Each
 * test builds its own Watch and screens.
 */
@RunWith(AppProcessRunner.class)
public class LocalTimeTest {

    /**
     * Limit for awaitPaired in startWith.
     */
    private static final Duration PAIRING = Duration.ofSeconds(120);
    /**
     * Limit for every runUntil that waits on a watch reply or on a sync write.
     */
    private static final Duration ANSWER = Duration.ofSeconds(10);

    // ---------------------------------------------------------------- J14 the watch's zone

    /** J14: the screen asks the watch for its zone and shows that offset's time, label and map position. */
    @Test
    public void j14ShowsTheWatchZone() throws InterruptedException {
        Watch watch = Watch.up();
        // Preloads the bytes the watch returns for key 1, which the test expects to appear as
        // UTC-03:30.
        watch.zones.put(1, new byte[] {(byte) 0x83, 30, 0});
        LocalTimeActivity screen = openLocalTime(startWith(watch));

        // The zone request must match CmdMTSS.cpc0D(1) byte for byte. last() checks only the
        // newest such write.
        assertArrayEquals(CmdMTSS.cpc0D(1), last(watch.written(CmdMTSS.CPC_0D_REQUEST_OFFSET_SETTING)));
        // The answer arrives asynchronously, so the label is polled instead of read at once.
        assertTrue(Watch.runUntil(() -> text(screen, R.id.utc_btn).equals("UTC-03:30"), ANSWER));
        // -210 minutes is -3 h 30 min.
        assertClock(-210, screen);
        // Gives the map two more seconds before its centre is read.
        AppHost.run(Duration.ofSeconds(2));
        LocalTimeMapView map = screen.findViewById(R.id.map_view);
        // mCenterLatLng is private, so renaming it breaks this test.
        LatLng centre = ReflectionHelpers.getField(map, "mCenterLatLng");
        assertEquals(0, centre.latitude, 0);
        // -52.5 equals the offset in hours times 15 degrees: -3.5 × 15 = -52.5.
        assertEquals(-52.5, centre.longitude, 0.01);
        // Using the map's own conversion, that place must lie within a twentieth of the view's
        // width of its horizontal middle.
        assertEquals(map.getWidth() / 2, onMap(map, 0, -52.5).x, map.getWidth() / 20);
        // Just after the watch's zone is shown, and before any choice, sync is disabled.
        assertFalse(screen.findViewById(R.id.sync_btn).isEnabled());
    }

    /** An error answer (RC 02) while the screen waits for the zone: err_200002, whose OK goes home. */
    @Test
    public void watchErrorWhileAskingGoesHome() throws InterruptedException {
        Watch watch = Watch.up();
        MainActivity main = startWith(watch);
        // Keeps the zone request pending once the screen opens, so the test can inject a reply of
        // its own.
        watch.leaveUnanswered(CmdMTSS.CPC_0D_REQUEST_OFFSET_SETTING);
        LocalTimeActivity screen = openLocalTime(main);

        // The error reply names the pending command.
        watch.send(CmdMTSS.RC_02_TIME_UP, CmdMTSS.CPC_0D_REQUEST_OFFSET_SETTING);
        AppHost.run(Duration.ofMillis(500));
        confirm(R.string.err_200002);
        assertTrue(screen.isFinishing());
        // The newest entry of AppHost.screens must be the main screen again.
        assertTrue(AppHost.screens.get(AppHost.screens.size() - 1).get() instanceof MainActivity);
    }

    /** The link lost while the screen waits for the zone: err_200005, then err_100004 whose OK goes home. */
    @Test
    public void linkLostWhileAskingGoesHome() throws InterruptedException {
        Watch watch = Watch.up();
        MainActivity main = startWith(watch);
        watch.leaveUnanswered(CmdMTSS.CPC_0D_REQUEST_OFFSET_SETTING);
        LocalTimeActivity screen = openLocalTime(main);

        // Drops the link while the zone request is still pending.
        watch.disconnect();
        AppHost.run(Duration.ofMillis(500));
        confirm(R.string.err_200005);
        // After the first dialog's OK the screen is still alive. Only the second dialog's OK
        // finishes it.
        assertFalse(screen.isFinishing());
        confirm(R.string.err_100004);
        assertTrue(screen.isFinishing());
        assertTrue(AppHost.screens.get(AppHost.screens.size() - 1).get() instanceof MainActivity);
    }

    // ---------------------------------------------------------------- J15 choose and sync a zone

    /** J15: a city found by the search panel is synced to the watch (cpc0C), which then answers cpc0D with it. */
    @Test
    public void j15CityFromSearchIsSyncedToTheWatch() throws InterruptedException {
        Watch watch = Watch.up();
        // Preloaded zone, expected to show as UTC-05:00.
        watch.zones.put(1, new byte[] {(byte) 0x85, 0, 0});
        MainActivity main = startWith(watch);
        LocalTimeActivity screen = openLocalTime(main);
        assertTrue(Watch.runUntil(() -> text(screen, R.id.utc_btn).equals("UTC-05:00"), ANSWER));

        // The mixed-case text must still narrow the list to one row, because searchAndPick asserts
        // a single result.
        searchAndPick(screen, "tOKy", "Tokyo");
        assertEquals("Tokyo", text(screen, R.id.city_text_view));
        assertEquals("UTC+09:00", text(screen, R.id.utc_btn));
        // 540 minutes is 9 h.
        assertClock(540, screen);
        sync(screen, watch);
        assertArrayEquals(CmdMTSS.cpc0C(1, TimeZone.getTimeZone("Asia/Tokyo")), last(watch.written(CmdMTSS.CPC_0C_UTC_OFFSET)));
        // The watch keeps the written zone under key 1. Reopening the screen below shows it comes
        // back as UTC+09:00.
        assertArrayEquals(new byte[] {9, 0, 0}, watch.zones.get(1));

        ScreensTest.goBack(screen);
        assertEquals(main, ScreensTest.back());
        LocalTimeActivity again = openLocalTime(main);
        assertTrue(Watch.runUntil(() -> text(again, R.id.utc_btn).equals("UTC+09:00"), ANSWER));
        // The reopened screen asked the watch again, not only showing a remembered value.
        assertArrayEquals(CmdMTSS.cpc0D(1), last(watch.written(CmdMTSS.CPC_0D_REQUEST_OFFSET_SETTING)));
    }

    /** An offset from the picker, then a city tapped on the map, each synced as the code builds cpc0C. */
    @Test
    public void offsetPickerAndMapTapChooseTheZone() throws InterruptedException {
        Watch watch = Watch.up();
        watch.zones.put(1, new byte[] {(byte) 0x83, 0, 0});
        LocalTimeActivity screen = openLocalTime(startWith(watch));
        assertTrue(Watch.runUntil(() -> text(screen, R.id.utc_btn).equals("UTC-03:00"), ANSWER));
        // Gives the screen a second to settle before the picker is used.
        AppHost.run(Duration.ofSeconds(1));

        assertTrue(screen.findViewById(R.id.utc_btn).performClick());
        NumberPicker picker = find(screen.findViewById(R.id.utc_layout), NumberPicker.class);
        // One row up moves UTC-03:00 to UTC-02:45, so neighbouring rows are 15 minutes apart.
        dragOneUp(picker);
        // The first ImageButton inside utc_layout confirms the picked offset.
        assertTrue(find(screen.findViewById(R.id.utc_layout), ImageButton.class).performClick());
        assertEquals("UTC-02:45", text(screen, R.id.utc_btn));
        // -165 minutes is -2 h 45 min.
        assertClock(-165, screen);
        sync(screen, watch);
        // These bytes are written out literally, not built with cpc0C, so they pin the exact form
        // sent for -02:45.
        assertArrayEquals(new byte[] {0x0C, 1, (byte) 0x82, 45, 0}, last(watch.written(CmdMTSS.CPC_0C_UTC_OFFSET)));
        // Four seconds pass before the map is tapped.
        AppHost.run(Duration.ofSeconds(4));

        LocalTimeMapView map = screen.findViewById(R.id.map_view);
        // The tap point comes from the map's own conversion of São Paulo's coordinates.
        tap(map, onMap(map, -23.55, -46.63));
        assertEquals("Sao Paulo", text(screen, R.id.city_text_view));
        assertEquals("UTC-03:00", text(screen, R.id.utc_btn));
        sync(screen, watch);
        assertArrayEquals(CmdMTSS.cpc0C(1, TimeZone.getTimeZone("America/Sao_Paulo")), last(watch.written(CmdMTSS.CPC_0C_UTC_OFFSET)));
        assertArrayEquals(new byte[] {(byte) 0x83, 0, 0}, watch.zones.get(1));
    }

    /** With the watch out of time display (RC 0A mode 1) sync gives err_100003 and writes nothing. */
    @Test
    public void syncOutsideTimeDisplayGivesErr100003() throws InterruptedException {
        Watch watch = Watch.up();
        LocalTimeActivity screen = openLocalTime(startWith(watch));
        AppHost.run(Duration.ofSeconds(2));
        searchAndPick(screen, "lond", "London");
        // Counts the zone writes already made, so a later write would show as a larger count.
        int written = watch.written(CmdMTSS.CPC_0C_UTC_OFFSET).size();

        // The mode change is sent unasked, before sync is pressed.
        watch.send(CmdMTSS.RC_0A_MODE_CHANGE, 1, 0);
        AppHost.run(Duration.ofMillis(500));
        assertTrue(screen.findViewById(R.id.sync_btn).performClick());
        confirm(R.string.err_100003);
        assertTrue(screen.isFinishing());
        // The wait covers any delayed write. The count must stay the same.
        AppHost.run(Duration.ofSeconds(4));
        assertEquals(written, watch.written(CmdMTSS.CPC_0C_UTC_OFFSET).size());
    }

    // ---------------------------------------------------------------- J16 find position

    /** J16: with location allowed and GPS on, the first fix centres the map and shows the location icon. */
    @Test
    public void j16FixCentresTheMapAndShowsTheIcon() throws InterruptedException {
        Watch watch = Watch.up();
        LocalTimeActivity screen = openLocalTime(startWith(watch));
        AppHost.run(Duration.ofSeconds(2));
        LocationManager locations = screen.getSystemService(LocationManager.class);
        // The shadow LocationManager reports GPS as on.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocalTimeMapView map = screen.findViewById(R.id.map_view);

        assertTrue(screen.findViewById(R.id.find_position_btn).performClick());
        AppHost.run(Duration.ofMillis(200));
        // No location is held before a fix arrives.
        assertNull(ReflectionHelpers.getField(map, "mLocationLatLng"));
        // Delivers the fix through the shadow, as the provider would.
        shadowOf(locations).simulateLocation(fix(-33.87, 151.21));
        AppHost.run(Duration.ofSeconds(1));

        LatLng centre = ReflectionHelpers.getField(map, "mCenterLatLng");
        assertEquals(-33.87, centre.latitude, 0.01);
        assertEquals(151.21, centre.longitude, 0.01);
        LatLng shown = ReflectionHelpers.getField(map, "mLocationLatLng");
        assertEquals(-33.87, shown.latitude, 0.01);
        assertEquals(151.21, shown.longitude, 0.01);
        // The private flag requestLocationUpdate is false once the first fix has been handled.
        assertFalse(ReflectionHelpers.<Boolean>getField(screen, "requestLocationUpdate"));
    }

    /** With location allowed but GPS and network off, find position gives err_200016 and stays. */
    @Test
    public void noProviderGivesErr200016() throws InterruptedException {
        Watch watch = Watch.up();
        LocalTimeActivity screen = openLocalTime(startWith(watch));
        AppHost.run(Duration.ofSeconds(2));
        LocationManager locations = screen.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Both providers are off, so the button has nothing to request from.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        assertTrue(screen.findViewById(R.id.find_position_btn).performClick());
        confirm(R.string.err_200016);
        // Unlike the other errors here, this dialog's OK keeps the screen open.
        assertFalse(screen.isFinishing());
    }

    // ---------------------------------------------------------------- helpers

    /** The app started with the watch in reach, on its main screen once paired. */
    private static MainActivity startWith(Watch watch) throws InterruptedException {
        MainActivity main = ScreensTest.startToMain();
        // Fails the test if pairing takes longer than PAIRING.
        assertTrue(watch.awaitPaired(PAIRING));
        AppHost.run(Duration.ofSeconds(1));
        return main;
    }

    /** Local time, opened from the main screen's button. */
    private static LocalTimeActivity openLocalTime(MainActivity main) throws InterruptedException {
        assertTrue(main.findViewById(R.id.home_btn_localtime).performClick());
        // AppHost.run returns the activity that opened while it ran. The message prints it if it
        // is the wrong one.
        Activity opened = AppHost.run(Duration.ofSeconds(1));
        assertTrue(String.valueOf(opened), opened instanceof LocalTimeActivity);
        // The map's image is made on a thread of its own; as a user, the test goes on once the map is there.
        ReflectionHelpers.<Thread>getField(opened.findViewById(R.id.map_view), "mCreateImageThread").join();
        // A short run follows the join before the screen is handed back.
        AppHost.run(Duration.ofMillis(100));
        return (LocalTimeActivity) opened;
    }

    /** The search button, the text typed into the panel, then the tap on the one row found. */
    private static void searchAndPick(LocalTimeActivity screen, String typed, String city) throws InterruptedException {
        assertTrue(screen.findViewById(R.id.time_zone_search_btn).performClick());
        // Searched from the window's decor view, so the panel is found wherever it sits in the
        // window.
        LocalTimeZoneSearchLayout panel = find((ViewGroup) screen.getWindow().getDecorView(), LocalTimeZoneSearchLayout.class);
        assertTrue(panel.isShown());
        find(panel, EditText.class).setText(typed);
        // Gives the list time to update after the typed text.
        AppHost.run(Duration.ofMillis(200));
        ListView list = find(panel, ListView.class);
        // The typed text must leave exactly one row, which the next lines take as row 0.
        assertEquals(1, list.getCount());
        View row = list.getChildAt(0);
        assertEquals(city, ((TextView) row.findViewById(R.id.city_name)).getText().toString());
        // Clicks row 0 with its own view, position and id.
        assertTrue(list.performItemClick(row, 0, list.getItemIdAtPosition(0)));
        // Picking a city hides the panel.
        assertFalse(panel.isShown());
    }

    /** The sync button, then the run until the watch has the zone written. */
    private static void sync(LocalTimeActivity screen, Watch watch) throws InterruptedException {
        // Counting first lets the wait below pass only on a write made after the click.
        int before = watch.written(CmdMTSS.CPC_0C_UTC_OFFSET).size();
        assertTrue(screen.findViewById(R.id.sync_btn).isEnabled());
        assertTrue(screen.findViewById(R.id.sync_btn).performClick());
        // Any new write ends the wait. Callers then check the newest one with last().
        assertTrue(Watch.runUntil(() -> watch.written(CmdMTSS.CPC_0C_UTC_OFFSET).size() > before, ANSWER));
    }

    /** A finger drawing the picker's wheel up by one row (the next offset). */
    private static void dragOneUp(NumberPicker picker) {
        // The height of one row, read from the picker's private field.
        int row = ReflectionHelpers.getField(picker, "mSelectorElementHeight");
        int x = picker.getWidth() / 2;
        int y = picker.getHeight() / 2;
        long down = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves in 5 px steps from y-10 upward to 10 px past one row. With a row of 100 px the
        // last move is at y-120.
        for (int moved = 0; moved <= row + 10; moved += 5) {
            picker.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 + moved, MotionEvent.ACTION_MOVE, x, y - 10 - moved, 0));
        }
        // The lift is at exactly one row above the first move (y-10-row), and it comes long after
        // the last move, so the drag ends slowly.
        picker.dispatchTouchEvent(MotionEvent.obtain(down, down + 2000, MotionEvent.ACTION_UP, x, y - 10 - row, 0));
    }

    /** Where the map view now shows the place, by its own conversion. */
    private static Point onMap(LocalTimeMapView map, double latitude, double longitude) {
        float scale = ReflectionHelpers.getField(map, "mScale");
        Point offset = ReflectionHelpers.getField(map, "mOffsetOnBaseMapImage");
        // Calls the map's private conversion with its current scale, so the point matches what the
        // view draws now.
        Point point = ReflectionHelpers.callInstanceMethod(map, "pointOnScaledMapImageFromLatLng",
                ClassParameter.from(double.class, latitude), ClassParameter.from(double.class, longitude),
                ClassParameter.from(float.class, scale), ClassParameter.from(int.class, 0));
        // Subtracts the scaled offset into the base image, turning image coordinates into view
        // coordinates.
        point.offset(-(int) (offset.x * scale), -(int) (offset.y * scale));
        // A point outside the view would give a tap or check that lands off the map, so it fails
        // here.
        assertTrue(String.valueOf(point), point.x >= 0 && point.x < map.getWidth() && point.y >= 0 && point.y < map.getHeight());
        return point;
    }

    /** A finger put down on the view at the point and lifted at once. */
    private static void tap(View view, Point at) {
        long down = SystemClock.uptimeMillis();
        // Down and up at the same point with no move between, 50 ms apart.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The fix is given the current time as its timestamp.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** The dialog showing says the message; its OK pressed. */
    private static void confirm(int message) throws InterruptedException {
        // Only the newest dialog is checked. An older one still showing is ignored.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        // The message is compared with the resource string in the dialog's own context.
        assertEquals(dialog.getContext().getString(message), shadowOf(dialog).getMessage().toString());
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        // Lets the effect of OK, such as finishing or a next dialog, take place.
        AppHost.run(Duration.ofMillis(200));
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(ViewGroup root, Class<T> type) {
        // Depth-first search in child order that returns the first match. The root itself is never
        // tested.
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (type.isInstance(child)) {
                return (T) child;
            }
            if (child instanceof ViewGroup) {
                T found = find((ViewGroup) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        // Returns null when nothing matches, and a caller calling a method on the result then
        // fails with NullPointerException.
        return null;
    }

    /** The clock shows HH:mm at the given offset from UTC, in minutes (now or a moment before). */
    private static void assertClock(int offsetMinutes, Activity screen) {
        // Computed before the read and again after it, so a minute boundary in between still
        // passes. For example, 09:59 before and 10:00 after both match.
        String before = clock(offsetMinutes);
        String shown = text(screen, R.id.time_text_view);
        assertTrue(shown, shown.equals(before) || shown.equals(clock(offsetMinutes)));
    }

    private static String clock(int offsetMinutes) {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Calendar.add rolls over the day. At 02:00 UTC, -210 minutes gives 22:30, and only HH:mm
        // is compared.
        now.add(Calendar.MINUTE, offsetMinutes);
        return String.format(Locale.US, "%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
    }

    private static String text(Activity screen, int id) {
        // The view with that id must be a TextView, or the cast throws.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static byte[] last(List<byte[]> values) {
        // An empty list throws IndexOutOfBoundsException, so a caller of last() needs at least one
        // recorded write.
        return values.get(values.size() - 1);
    }
}
