/*
 * Checks the notification list screen against the app list that NotificationListAdapter builds:
 * the row count and titles, the detail screen each row opens, and whether a detail screen's switch
 * and bell pattern land in SharedPrefs and show again on the next visit. Screens are reached
 * through ScreensTest's helpers, which drive the app under AppHost, and AppHost.run returns the
 * screen a step opened. Each detail screen is left with goBack and then back, so the same list
 * instance is in front again before the next row is tried.
 */
package jp.co.norvazo.cal.w770;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.TypedArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import jp.co.norvazo.cal.w770.activity.MainActivity;
import jp.co.norvazo.cal.w770.activity.NotificationActivity;
import jp.co.norvazo.cal.w770.activity.NotificationDetailHangoutActivity;
import jp.co.norvazo.cal.w770.activity.NotificationDetailInboxActivity;
import jp.co.norvazo.cal.w770.activity.NotificationDetailLineActivity;
import jp.co.norvazo.cal.w770.host.AppHost;
import jp.co.norvazo.cal.w770.host.AppProcessRunner;
import jp.co.norvazo.cal.w770.util.SharedPrefs;
import jp.co.norvazo.cal.w770.view.NotificationListAdapter;

@RunWith(AppProcessRunner.class)
public class NotificationSettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** J21: the notification list, opened from the main screen, lists the apps and each row opens its detail screen. */
    @Test
    public void notificationListOpensEachAppsDetailScreen() throws InterruptedException {
        MainActivity main = ScreensTest.startToMain();
        // One step flings once to the left from the light-level button, which centres the
        // notification button before it is tapped.
        Activity list = ScreensTest.openFromCarousel(main, 1, R.id.home_btn_notification);
        assertTrue(list instanceof NotificationActivity);

        // The expected rows come from the adapter's own static list, so the test follows whatever
        // apps it names rather than a fixed count.
        List<NotificationListAdapter.NotificationInfo> apps = NotificationListAdapter.getNotificationInfoList(app);
        ListView rows = list.findViewById(R.id.notification_list);
        assertEquals(apps.size(), rows.getAdapter().getCount());
        for (int i = 0; i < apps.size(); i++) {
            assertEquals(apps.get(i).appName, rowTitle(rows, i));
            // The detail screen's class name must be the activityName the adapter gives for that
            // row, and its bar title must be the row's appName.
            Activity detail = clickRow(rows, i);
            assertEquals(apps.get(i).activityName, detail.getClass().getName());
            assertEquals(apps.get(i).appName, ((TextView) detail.findViewById(R.id.smart_navigation_title)).getText().toString());
            // goBack leaves the detail screen finishing, and back then lets the host end it; the
            // front screen must be the same list object, not a new one.
            ScreensTest.goBack(detail);
            assertEquals(list, ScreensTest.back());
        }
    }

    /** A detail screen's switch and pattern are stored, shown again when it opens again, and the list marks the app on. */
    @Test
    public void detailSwitchAndPatternAreStoredAndReadBack() throws InterruptedException {
        MainActivity main = ScreensTest.startToMain();
        Activity list = ScreensTest.openFromCarousel(main, 1, R.id.home_btn_notification);
        ListView rows = list.findViewById(R.id.notification_list);
        // The Line row is found by its detail class name, so the test does not depend on where the
        // adapter puts it.
        int line = indexOf(NotificationDetailLineActivity.class);
        // In a fresh app the Line switch starts off, so the row's on marker is not visible.
        assertFalse(rowOn(rows, line));

        Activity detail = clickRow(rows, line);
        assertFalse(detail.findViewById(R.id.notification_app_switch).isActivated());
        // The stored pattern is read first, so the later checks are relative to whatever the
        // default is.
        int pattern = SharedPrefs.getNotificationCallPatternLine(app).getInt();
        assertBell(detail, pattern);
        detail.findViewById(R.id.notification_app_switch).performClick();
        // One tap on the bell raises the stored pattern by one; for example, a stored 2 becomes 3,
        // and the bell must then show item 3 of R.array.bell.
        detail.findViewById(R.id.notification_app_bell).performClick();
        assertTrue(SharedPrefs.getNotificationLine(app));
        assertEquals(pattern + 1, SharedPrefs.getNotificationCallPatternLine(app).getInt());
        ScreensTest.goBack(detail);
        assertEquals(list, ScreensTest.back());
        // The row is rebuilt from the adapter, so this shows the adapter now reads the switch as
        // on without the list screen being reopened.
        assertTrue(rowOn(rows, line));

        detail = clickRow(rows, line);
        assertTrue(detail.findViewById(R.id.notification_app_switch).isActivated());
        assertBell(detail, pattern + 1);
    }

    /** Hangout's and Inbox's detail screens, which the list does not reach, still open when started. */
    @Test
    public void hangoutAndInboxDetailScreensOpen() throws InterruptedException {
        MainActivity main = ScreensTest.startToMain();
        // No row leads to these two screens, so each is started by an explicit intent from the
        // main screen.
        for (Class<?> screen : new Class<?>[] {NotificationDetailHangoutActivity.class, NotificationDetailInboxActivity.class}) {
            main.startActivity(new Intent(main, screen));
            // A run of 300 ms returns the screen that the intent opened; isFinishing being false
            // shows the screen did not close itself on start.
            Activity detail = AppHost.run(Duration.ofMillis(300));
            assertTrue(screen.isInstance(detail));
            assertFalse(detail.isFinishing());
            assertEquals(View.VISIBLE, detail.findViewById(R.id.notification_app_switch).getVisibility());
            ScreensTest.goBack(detail);
            assertEquals(main, ScreensTest.back());
        }
    }

    /**
     * Returns the position in the adapter's list of the app whose detail screen is this class; an
     * unlisted class fails the test with an AssertionError naming it.
     */
    private int indexOf(Class<?> detail) {
        List<NotificationListAdapter.NotificationInfo> apps = NotificationListAdapter.getNotificationInfoList(app);
        for (int i = 0; i < apps.size(); i++) {
            if (apps.get(i).activityName.equals(detail.getName())) {
                return i;
            }
        }
        throw new AssertionError(detail);
    }

    private static String rowTitle(ListView rows, int i) {
        // getView with no recycled view builds a fresh row from the adapter's current data,
        // whatever rows the ListView has laid out.
        View row = rows.getAdapter().getView(i, null, rows);
        return ((TextView) row.findViewById(R.id.notification_list_title)).getText().toString();
    }

    private static boolean rowOn(ListView rows, int i) {
        View row = rows.getAdapter().getView(i, null, rows);
        // The row counts as on only when the marker is VISIBLE; INVISIBLE and GONE both read as
        // off.
        return row.findViewById(R.id.notification_setting_on).getVisibility() == View.VISIBLE;
    }

    /** A tap on the list's row; returns the screen it opens. */
    private static Activity clickRow(ListView rows, int i) throws InterruptedException {
        ListAdapter adapter = rows.getAdapter();
        // performItemClick returns true only when an item click listener is set, so the assertion
        // also fails if the list has none; the row view, position and adapter id are passed as a
        // tap would pass them.
        assertTrue(rows.performItemClick(adapter.getView(i, null, rows), i, adapter.getItemId(i)));
        Activity opened = AppHost.run(Duration.ofMillis(300));
        // Null means the tap opened no screen within 300 ms.
        assertTrue(opened != null);
        return opened;
    }

    /** The bell shows the pattern's picture of the bell array. */
    private void assertBell(Activity detail, int pattern) {
        // R.array.bell is read as a TypedArray indexed by pattern number, so pattern n must show
        // the drawable at item n.
        TypedArray bells = app.getResources().obtainTypedArray(R.array.bell);
        ImageView bell = detail.findViewById(R.id.notification_app_bell);
        // The drawable is compared by the resource id Robolectric's shadow records it was created
        // from, not by its pixels.
        assertEquals(bells.getResourceId(pattern, 0), shadowOf(bell.getDrawable()).getCreatedFromResId());
        bells.recycle();
    }
}
