/*
 * Drives the app through its first start, main screen, navigation bar, side menu and web screen
 * under AppHost, and holds the helpers the other test classes use to reach those screens. Start-up
 * goes through startApp, which launches from the icon and runs screen after screen until the main
 * screen appears or nothing more opens. startToMain first grants everything the start would ask
 * for, so it lands on the main screen. AppHost keeps the open screens in AppHost.screens, newest
 * last, and run returns the screen a step opened or null. A screen is left with goBack, which must
 * leave it finishing, followed by back, which returns what is then in front. Dialogs are found
 * through ShadowDialog, and intents started outside the app through the application's record of
 * started activities.
 */
package jp.co.norvazo.cal.w770;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.co.norvazo.cal.w770.activity.HelpActivity;
import jp.co.norvazo.cal.w770.activity.LightLevelActivity;
import jp.co.norvazo.cal.w770.activity.MainActivity;
import jp.co.norvazo.cal.w770.activity.NotificationActivity;
import jp.co.norvazo.cal.w770.activity.OpeningInductionActivity;
import jp.co.norvazo.cal.w770.activity.SettingActivity;
import jp.co.norvazo.cal.w770.activity.SettingPairingActivity;
import jp.co.norvazo.cal.w770.activity.WebActivity;
import jp.co.norvazo.cal.w770.host.AppHost;
import jp.co.norvazo.cal.w770.host.AppProcessRunner;
import jp.co.norvazo.cal.w770.host.ShadowHostGeocoder;
import jp.co.norvazo.cal.w770.service.WatchAppNotificationListenerService;
import jp.co.norvazo.cal.w770.util.SharedPrefs;
import jp.co.norvazo.cal.w770.view.MenuBtn;
import jp.co.norvazo.cal.w770.view.SideMenu;

@RunWith(AppProcessRunner.class)
public class ScreensTest {

    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    // ---------------------------------------------------------------- J1 start and induction

    /** J1: the area question's yes leads to the release dialog, whose links open and whose cancel goes on. */
    @Test
    public void inductionAsksTheAreaThenShowsTheRelease() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.launch();
        // runUntilNextScreen waits up to 30 s for the screen after launch; in a fresh app that is
        // the induction screen.
        Activity induction = AppHost.runUntilNextScreen(Duration.ofSeconds(30));
        assertTrue(induction instanceof OpeningInductionActivity);

        // In the area dialog, release_detail answers yes: TARGET_AREA is stored and the release
        // dialog follows, the one that also has release_store.
        click(shownDialog(), R.id.release_detail);
        assertEquals(OpeningInductionActivity.INDUCTION_TARGET_AREA, SharedPrefs.getReleaseDialogArea(app));
        Dialog release = shownDialog();
        assertNotNull(release.findViewById(R.id.release_store));
        click(release, R.id.release_detail);
        // Each link starts an ACTION_VIEW with its URL string, and the stored timestamp stays 0
        // while the dialog is only browsed.
        assertEquals(app.getString(R.string.w770riiiver_release_detail_url), viewedUrl());
        click(release, R.id.release_store);
        assertEquals(app.getString(R.string.w770riiiver_release_store_url), viewedUrl());
        assertEquals(0, SharedPrefs.getReleaseDialogTimeStamp(app));

        long before = System.currentTimeMillis();
        // Cancel stores the current time, so the stored value is at least the time read just
        // before; it then goes on to the main screen and finishes the induction screen.
        click(release, R.id.release_cancel);
        assertTrue(SharedPrefs.getReleaseDialogTimeStamp(app) >= before);
        assertTrue(AppHost.run(Duration.ofMillis(200)) instanceof MainActivity);
        assertTrue(induction.isFinishing());
    }

    /** The area question's no is kept for good: the next start goes straight to the main screen. */
    @Test
    public void areaAnsweredNoGoesToMainFromThenOn() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.launch();
        AppHost.runUntilNextScreen(Duration.ofSeconds(30));
        // In the area dialog, release_cancel answers no.
        click(shownDialog(), R.id.release_cancel);
        assertEquals(OpeningInductionActivity.INDUCTION_NOT_TARGET_AREA, SharedPrefs.getReleaseDialogArea(app));
        assertTrue(AppHost.run(Duration.ofMillis(200)) instanceof MainActivity);

        closeApp();
        // After the close, a second start reaches the main screen and shows neither dialog.
        assertTrue(startApp() instanceof MainActivity);
        assertFalse(inductionDialogShown());
    }

    /** In the target area the release dialog comes back once a week has passed since its cancel. */
    @Test
    public void releaseDialogComesBackAfterAWeek() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        SharedPrefs.storeReleaseDialogArea(app, OpeningInductionActivity.INDUCTION_TARGET_AREA);
        // Six days ago is 518,400,000 ms back, less than a week, so the dialog stays away.
        SharedPrefs.storeReleaseDialogTimeStamp(app, System.currentTimeMillis() - 6 * DAY);
        assertTrue(startApp() instanceof MainActivity);
        assertFalse(inductionDialogShown());

        // A week and a second ago is 604,801,000 ms back, past a week; the extra second keeps the
        // check clear of the exact boundary and of the time the test takes.
        SharedPrefs.storeReleaseDialogTimeStamp(app, System.currentTimeMillis() - 7 * DAY - 1000);
        // The timestamp is stored before the close so the next launch reads it.
        closeApp();
        AppHost.launch();
        Activity induction = AppHost.runUntilNextScreen(Duration.ofSeconds(30));
        assertTrue(induction instanceof OpeningInductionActivity);
        assertNotNull(shownDialog().findViewById(R.id.release_store));
    }

    /** With location granted, a last position that the geocoder places in Japan marks the target area. */
    @Test
    @Config(shadows = ShadowHostGeocoder.class)
    public void positionInJapanMarksTheTargetArea() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Address tokyo = new Address(Locale.JAPAN);
        tokyo.setCountryCode("JP");
        // The shadow geocoder answers with an address whose country code is JP.
        ShadowHostGeocoder.answer(tokyo);
        knowPosition(app);

        AppHost.launch();
        AppHost.runUntilNextScreen(Duration.ofSeconds(30));
        // A further 200 ms after the screen opens lets the area lookup finish before the checks.
        AppHost.run(Duration.ofMillis(200));

        assertEquals(OpeningInductionActivity.INDUCTION_TARGET_AREA, SharedPrefs.getReleaseDialogArea(app));
        assertNotNull(shownDialog().findViewById(R.id.release_store));
    }

    /** A position for which the geocoder finds no address leaves the area to the question. */
    @Test
    @Config(shadows = ShadowHostGeocoder.class)
    public void positionWithoutAddressAsksTheArea() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        knowPosition(app);

        AppHost.launch();
        AppHost.runUntilNextScreen(Duration.ofSeconds(30));
        AppHost.run(Duration.ofMillis(200));

        // With no address found the area stays empty, and the dialog shown is the area question,
        // which has release_detail but no release_store.
        assertEquals("", SharedPrefs.getReleaseDialogArea(app));
        Dialog area = shownDialog();
        assertNull(area.findViewById(R.id.release_store));
        assertNotNull(area.findViewById(R.id.release_detail));
    }

    /**
     * Grants both location permissions and gives the location manager a GPS fix stamped with the
     * current time, so the app has a last position to look up.
     */
    private static void knowPosition(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.68);
        here.setLongitude(139.77);
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
    }

    // ---------------------------------------------------------------- J2 main screen

    /** J2: each carousel button, centred by a fling, opens its screen; without the watch Local time and Alarm open nothing. */
    @Test
    public void carouselButtonsOpenTheirScreens() throws InterruptedException {
        MainActivity main = startToMain();
        // startToMain leaves the light-level button centred.
        assertCentred(main, R.id.home_btn_lightlevel, R.string.main_menu_light_level);

        // Each left fling centres the next button: notification, then setting, then help.
        fling(main, -1);
        assertOpensFromCarousel(main, R.id.home_btn_notification, R.string.main_menu_notification, NotificationActivity.class);
        fling(main, -1);
        assertOpensFromCarousel(main, R.id.home_btn_setting, R.string.main_menu_setting, SettingActivity.class);
        fling(main, -1);
        assertOpensFromCarousel(main, R.id.home_btn_help, R.string.main_menu_help, HelpActivity.class);
        // A fourth left fling leaves help centred, because it is the last button.
        fling(main, -1);
        assertCentred(main, R.id.home_btn_help, R.string.main_menu_help);

        // Four right flings move from help through setting, notification and light level to alarm.
        for (int i = 0; i < 4; i++) {
            fling(main, 1);
        }
        assertCentred(main, R.id.home_btn_alarm, R.string.main_menu_alarm);
        // Dialogs are counted before the alarm tap, so the later check covers both the alarm tap
        // and the local-time tap.
        int dialogs = ShadowDialog.getShownDialogs().size();
        tap(main.findViewById(R.id.home_btn_alarm));
        fling(main, 1);
        assertCentred(main, R.id.home_btn_localtime, R.string.main_menu_local_time);
        tap(main.findViewById(R.id.home_btn_localtime));
        // Without the watch no screen opens, and the dialog count is unchanged.
        assertNull(AppHost.run(Duration.ofMillis(300)));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // Two left flings from local time pass alarm and return to light level.
        fling(main, -1);
        fling(main, -1);
        assertCentred(main, R.id.home_btn_lightlevel, R.string.main_menu_light_level);
        tap(main.findViewById(R.id.home_btn_lightlevel));
        assertTrue(AppHost.run(Duration.ofMillis(300)) instanceof LightLevelActivity);
    }

    /** The permission chain asks in the code's order, a step per return to the main screen; a denied phone or SMS permission switches that notification off. */
    @Test
    public void permissionChainAsksInOrderAndStoresDenials() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Bluetooth LE is present but no permission is granted, unlike in startToMain; the area
        // answered no keeps the release dialog out, and SMS is stored on so that its denial can be
        // seen turning it off.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        SharedPrefs.storeReleaseDialogArea(app, OpeningInductionActivity.INDUCTION_NOT_TARGET_AREA);
        SharedPrefs.storeNotificationSms(app, true);
        MainActivity main = (MainActivity) startApp();
        // The newest controller is the main screen's, and it is used below to pause and resume
        // that screen.
        ActivityController<? extends Activity> screen = AppHost.screens.get(AppHost.screens.size() - 1);

        List<String> asked = new ArrayList<>();
        ShadowActivity.PermissionsRequest answered = null;
        int seen = 0;
        // Twelve rounds leave room beyond the chain's steps; later rounds add nothing once the
        // chain ends, since dialogs are read only from the seen index on and a request already
        // answered is skipped.
        for (int round = 0; round < 12; round++) {
            // Each newly shown dialog's message is recorded in order; a dialog still showing is
            // answered with its negative button when that is visible, otherwise with its positive
            // one, and then given 100 ms.
            while (seen < ShadowDialog.getShownDialogs().size()) {
                AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().get(seen++);
                asked.add(shadowOf(dialog).getMessage().toString());
                Button cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                if (dialog.isShowing()) {
                    (cancel.getVisibility() == View.VISIBLE ? cancel : dialog.getButton(AlertDialog.BUTTON_POSITIVE)).performClick();
                    AppHost.run(Duration.ofMillis(100));
                }
            }
            // Robolectric keeps returning the last request, so it is answered only when it is a
            // different object from the one answered before.
            ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                asked.add(String.join(",", request.requestedPermissions));
                // Every requested permission is denied, and the result goes straight to the main
                // screen's onRequestPermissionsResult.
                int[] denied = new int[request.requestedPermissions.length];
                Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
                main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
            }
            // Pausing and resuming the main screen is the return to it that lets the chain take
            // its next step.
            screen.pause().resume();
        }

        // Expected order: an opening dialog, then six pairs of an explanation and its request,
        // Bluetooth's two permissions joined by a comma, then two more dialogs.
        assertEquals(Arrays.asList(app.getString(R.string.err_200001), app.getString(R.string.info_perm_msg_notification),
                Manifest.permission.POST_NOTIFICATIONS,
                app.getString(R.string.info_perm_msg_call), Manifest.permission.READ_PHONE_STATE,
                app.getString(R.string.info_perm_msg_call_log), Manifest.permission.READ_CALL_LOG,
                app.getString(R.string.info_perm_msg_sms), Manifest.permission.RECEIVE_SMS,
                app.getString(R.string.info_perm_msg_ble), Manifest.permission.BLUETOOTH_SCAN + "," + Manifest.permission.BLUETOOTH_CONNECT,
                app.getString(R.string.info_perm_msg_location), Manifest.permission.ACCESS_FINE_LOCATION,
                app.getString(R.string.err_200021), app.getString(R.string.info_perm_msg_battery)), asked);
        // Denying READ_PHONE_STATE stores Tel and its first-time flag off, and denying RECEIVE_SMS
        // stores SMS off.
        assertFalse(SharedPrefs.getNotificationTel(app));
        assertFalse(SharedPrefs.getNotificationTelFirst(app));
        assertFalse(SharedPrefs.getNotificationSms(app));
    }

    /**
     * Checks that the button is centred, taps it and expects the given screen class; then leaves
     * that screen and expects the same main screen in front.
     */
    private static void assertOpensFromCarousel(MainActivity main, int button, int title, Class<? extends Activity> screen)
            throws InterruptedException {
        assertCentred(main, button, title);
        tap(main.findViewById(button));
        Activity opened = AppHost.run(Duration.ofMillis(300));
        // The opened screen's string form is the failure message, so a wrong screen or a null is
        // named in the failure.
        assertTrue(String.valueOf(opened), screen.isInstance(opened));
        goBack(opened);
        assertEquals(main, back());
    }

    private static void assertCentred(MainActivity main, int button, int title) {
        // Centred means the carousel title shows the button's name and the MenuBtn reports itself
        // as centre.
        assertEquals(main.getString(title), ((TextView) main.findViewById(R.id.home_menu_title)).getText().toString());
        assertTrue(((MenuBtn) main.findViewById(button)).isCenter());
    }

    /** A finger drawn across the carousel, to the left (-1) or right (1), then its scroll run out. */
    static void fling(MainActivity main, int direction) throws InterruptedException {
        // The whole gesture goes to the light-level button, and y is its vertical middle.
        View row = main.findViewById(R.id.home_btn_lightlevel);
        long down = SystemClock.uptimeMillis();
        float y = row.getHeight() / 2f;
        // Down at x 100, then two moves of 40 px each to x 180 or x 20, then up, 60 ms in all; the
        // 500 ms run afterwards lets the scroll settle.
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, 100 + 40 * direction, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_MOVE, 100 + 80 * direction, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, 100 + 80 * direction, y, 0));
        AppHost.run(Duration.ofMillis(500));
    }

    /** Flings the carousel by steps (left when positive) and taps the button then centred; returns its screen. */
    static Activity openFromCarousel(MainActivity main, int steps, int button) throws InterruptedException {
        // For example, 2 gives two left flings, which from light level lead through notification
        // to setting.
        for (int i = 0; i < Math.abs(steps); i++) {
            fling(main, steps > 0 ? -1 : 1);
        }
        // The button must be centred before the tap, so a wrong step count fails here instead of
        // opening another screen.
        assertTrue(((MenuBtn) main.findViewById(button)).isCenter());
        tap(main.findViewById(button));
        return AppHost.run(Duration.ofMillis(300));
    }

    /** Clicks the view and returns the screen it opens. */
    static Activity clickOpens(View view) throws InterruptedException {
        // performClick returns true only when the view has a click listener.
        assertTrue(view.performClick());
        Activity opened = AppHost.run(Duration.ofMillis(300));
        assertNotNull(opened);
        return opened;
    }

    /** A finger put down on the view and lifted. */
    static void tap(View view) {
        long down = SystemClock.uptimeMillis();
        // Real touch events, down and up 50 ms apart at (10, 10), are sent instead of
        // performClick, so code that handles touch events sees the tap as well as click listeners.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    // ---------------------------------------------------------------- J3 navigation bar and side menu

    /** J3: from sub screens the bar's back and menu and the side menu's area and home buttons go where the code says. */
    @Test
    public void navigationBarAndSideMenuGoWhereTheCodeSays() throws InterruptedException {
        MainActivity main = startToMain();
        Activity setting = openFromCarousel(main, 2, R.id.home_btn_setting);
        Activity pairing = clickOpens(setting.findViewById(R.id.setting_pairing));
        assertTrue(pairing instanceof SettingPairingActivity);
        goBack(pairing);
        assertEquals(setting, back());

        // On the setting screen, setting itself is marked and help is not; local time and alarm
        // are marked too.
        View menu = openSideMenu(setting);
        assertMarked(setting, R.id.side_setting, true);
        assertMarked(setting, R.id.side_help, false);
        assertMarked(setting, R.id.side_localtime, true);
        assertMarked(setting, R.id.side_alarm, true);
        // Cancel hides the menu as INVISIBLE.
        setting.findViewById(R.id.side_cancel).performClick();
        assertEquals(View.INVISIBLE, menu.getVisibility());

        openSideMenu(setting);
        // A side-menu jump opens the new area screen and finishes the one it came from.
        Activity help = clickOpens(setting.findViewById(R.id.side_help));
        assertTrue(help instanceof HelpActivity);
        assertTrue(setting.isFinishing());
        openSideMenu(help);
        assertMarked(help, R.id.side_help, true);
        assertMarked(help, R.id.side_setting, false);
        Activity notification = clickOpens(help.findViewById(R.id.side_notification));
        assertTrue(notification instanceof NotificationActivity);
        assertTrue(help.isFinishing());

        openSideMenu(notification);
        assertMarked(notification, R.id.side_notification, true);
        // Home finishes the notification screen without opening one, which leaves the main screen
        // in front.
        notification.findViewById(R.id.side_home).performClick();
        assertTrue(notification.isFinishing());
        assertNull(AppHost.run(Duration.ofMillis(200)));
        assertEquals(main, back());
    }

    /** A jump from a sub screen's side menu closes its area screen once the jump's screen is left. */
    @Test
    public void sideMenuJumpFromSubScreenClosesItsAreaScreen() throws InterruptedException {
        MainActivity main = startToMain();
        Activity setting = openFromCarousel(main, 2, R.id.home_btn_setting);
        Activity pairing = clickOpens(setting.findViewById(R.id.setting_pairing));
        openSideMenu(pairing);
        Activity help = clickOpens(pairing.findViewById(R.id.side_help));
        assertTrue(help instanceof HelpActivity);
        // The jump finishes pairing but leaves setting open for now.
        assertTrue(pairing.isFinishing());

        goBack(help);
        // Leaving help returns to setting, which is already finishing, and the next back returns
        // the main screen.
        assertEquals(setting, back());
        assertTrue(setting.isFinishing());
        assertEquals(main, back());
    }

    /** Settings opens again after Settings, Pairing, back, then a side-menu jump. */
    @Test
    public void settingsOpensAgainAfterBackThenSideMenuJump() throws InterruptedException {
        MainActivity main = startToMain();
        Activity setting = openFromCarousel(main, 2, R.id.home_btn_setting);
        // Pairing is opened and left before the side-menu jump from setting finishes setting.
        goBack(clickOpens(setting.findViewById(R.id.setting_pairing)));
        assertEquals(setting, back());
        openSideMenu(setting);
        Activity help = clickOpens(setting.findViewById(R.id.side_help));

        openSideMenu(help);
        Activity again = clickOpens(help.findViewById(R.id.side_setting));
        // Setting opens again from help's side menu as a new screen and stays open.
        assertTrue(again instanceof SettingActivity);
        assertFalse(again.isFinishing());
    }

    private static View openSideMenu(Activity screen) {
        assertTrue(screen.findViewById(R.id.smart_navigation_menu).performClick());
        View menu = screen.findViewById(R.id.side_home);
        // Climbs from the home button to its SideMenu ancestor, whose visibility shows whether the
        // menu is open.
        while (!(menu instanceof SideMenu)) {
            menu = (View) menu.getParent();
        }
        assertEquals(View.VISIBLE, menu.getVisibility());
        return menu;
    }

    /** A marked side-menu button shows pressed and takes no click. */
    private static void assertMarked(Activity screen, int button, boolean marked) {
        View view = screen.findViewById(button);
        // Marked means pressed and not clickable; unmarked means the reverse.
        assertEquals(marked, view.isPressed());
        assertEquals(!marked, view.isClickable());
    }

    // ---------------------------------------------------------------- J4 web screen

    /** J4: WebActivity shows the page its extras name; its buttons go back and forward, open the page outside and close. */
    @Test
    public void webScreenShowsThePageItsIntentNames() throws InterruptedException {
        MainActivity main = startToMain();
        String first = "https://example.com/w770/manual";
        String second = "https://example.com/w770/manual/2";
        // The title and the URL come from the intent_webview_title and intent_webview_url extras.
        main.startActivity(new Intent(main, WebActivity.class)
                .putExtra("intent_webview_title", "Manual").putExtra("intent_webview_url", first));
        Activity web = AppHost.run(Duration.ofMillis(200));
        assertEquals("Manual", ((TextView) web.findViewById(R.id.webview_title)).getText().toString());
        WebView content = web.findViewById(R.id.webview_content);
        assertEquals(first, shadowOf(content).getLastLoadedUrl());
        // pageLoads adds the page to the shadow's history and calls the client, and the buttons
        // are set from that history.
        pageLoads(content, first);
        assertEnabled(web, false, false);

        // false leaves this page for the WebView to load itself, so the test loads it and records
        // its arrival.
        assertFalse(shadowOf(content).getWebViewClient().shouldOverrideUrlLoading(content, second));
        content.loadUrl(second);
        pageLoads(content, second);
        // With two pages in history and the current one last, back is enabled and next is not.
        assertEnabled(web, true, false);
        web.findViewById(R.id.webview_back).performClick();
        assertEquals(first, content.getUrl());
        // Going back adds no history entry, so null is passed; back is now off and next on.
        pageLoads(content, null);
        assertEnabled(web, false, true);
        web.findViewById(R.id.webview_next).performClick();
        assertEquals(second, content.getUrl());

        // Open starts an ACTION_VIEW with the current URL, here the second page.
        web.findViewById(R.id.webview_open).performClick();
        assertEquals(second, viewedUrl());
        web.findViewById(R.id.webview_close).performClick();
        assertTrue(web.isFinishing());
    }

    /** A PDF link goes to the document viewer; a failed page is hidden behind err_200003. */
    @Test
    public void webScreenSendsPdfToTheViewerAndReportsErrors() throws InterruptedException {
        MainActivity main = startToMain();
        main.startActivity(new Intent(main, WebActivity.class).putExtra("intent_webview_url", "https://example.com/w770/"));
        Activity web = AppHost.run(Duration.ofMillis(200));
        WebView content = web.findViewById(R.id.webview_content);
        String pdf = "https://example.com/w770/manual.pdf";

        // This PDF URL is taken over, so the call returns true, and the WebView loads the Google
        // Docs viewer URL with the PDF URL appended unencoded.
        assertTrue(shadowOf(content).getWebViewClient().shouldOverrideUrlLoading(content, pdf));
        assertEquals("https://docs.google.com/viewer?url=" + pdf, shadowOf(content).getLastLoadedUrl());

        // A host-lookup error hides the WebView as INVISIBLE and shows an alert with err_200003.
        shadowOf(content).getWebViewClient().onReceivedError(content, WebViewClient.ERROR_HOST_LOOKUP, "", pdf);
        assertEquals(View.INVISIBLE, content.getVisibility());
        assertEquals(web.getString(R.string.err_200003), shadowOf((AlertDialog) shownDialog()).getMessage().toString());
    }

    /** The engine shows a page (a new one enters the history): the client hears it start and finish. */
    private static void pageLoads(WebView content, String url) {
        // Null adds no entry, for moves within the history that create none.
        if (url != null) {
            shadowOf(content).pushEntryToHistory(url);
        }
        WebViewClient client = shadowOf(content).getWebViewClient();
        // Both callbacks get the WebView's current URL, whatever was pushed.
        client.onPageStarted(content, content.getUrl(), null);
        client.onPageFinished(content, content.getUrl());
    }

    private static void assertEnabled(Activity web, boolean back, boolean next) {
        assertEquals(back, web.findViewById(R.id.webview_back).isEnabled());
        assertEquals(next, web.findViewById(R.id.webview_next).isEnabled());
        assertTrue(web.findViewById(R.id.webview_open).isEnabled());
        assertTrue(web.findViewById(R.id.webview_close).isEnabled());
    }

    // ---------------------------------------------------------------- helpers

    /** Starts the app from its icon and runs until the screen that the induction goes on to. */
    static Activity startApp() throws InterruptedException {
        AppHost.launch();
        Activity next = null;
        // Each step waits up to 30 s for a new screen and takes the newest from AppHost.screens;
        // the loop stops at MainActivity or when no screen opens, so it can also return another
        // screen or null.
        while (!(next instanceof MainActivity) && AppHost.runUntilNextScreen(Duration.ofSeconds(30)) != null) {
            next = AppHost.screens.get(AppHost.screens.size() - 1).get();
        }
        return next;
    }

    /**
     * The phone of a user who has answered the app's questions before: Bluetooth LE present,
     * every permission and notification access granted, battery optimisation off, and the area
     * answered no. Starts the app and returns its main screen.
     */
    static MainActivity startToMain() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Everything the start would ask for is in place before launch.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.RECEIVE_SMS, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ComponentName listener = new ComponentName(app, WatchAppNotificationListenerService.class);
        // Notification access is set both in the notification manager's shadow and in the secure
        // setting that lists enabled listeners, so either way of checking finds it.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationListenerAccessGranted(listener, true);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", listener.flattenToString());
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // With the area answered no, no induction dialog holds up the start.
        SharedPrefs.storeReleaseDialogArea(app, OpeningInductionActivity.INDUCTION_NOT_TARGET_AREA);
        // The cast fails if the start stops on another screen.
        MainActivity main = (MainActivity) startApp();
        AppHost.run(Duration.ofMillis(100));
        return main;
    }

    /** The user closes the app from the recent screens: its screen in front finishes. */
    static void closeApp() throws InterruptedException {
        // Only the front screen is finished; the screens behind it stay.
        AppHost.front().finish();
        AppHost.run(Duration.ofMillis(100));
    }

    /** The screen in front once the host has ended the finished ones. */
    static Activity back() throws InterruptedException {
        // 50 ms lets the host end finishing screens before the front screen is read.
        AppHost.run(Duration.ofMillis(50));
        return AppHost.front();
    }

    /** Whether an area or release dialog is showing. */
    static boolean inductionDialogShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Both the area dialog and the release dialog have release_cancel, so either one
            // counts.
            if (dialog.isShowing() && dialog.findViewById(R.id.release_cancel) != null) {
                return true;
            }
        }
        return false;
    }

    /** The navigation bar's back, once the screen has ended its loading and enabled it. */
    static void goBack(Activity screen) throws InterruptedException {
        View back = screen.findViewById(R.id.smart_navigation_back);
        // Waits up to 100 rounds of 100 ms, 10 s in all, for back to be enabled; if it never is,
        // the click below fails the test.
        for (int i = 0; i < 100 && !back.isEnabled(); i++) {
            AppHost.run(Duration.ofMillis(100));
        }
        assertTrue(back.performClick());
        assertTrue(screen.isFinishing());
    }

    static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must exist and still be showing.
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    /** An alert dialog with this message is showing. */
    static boolean dialogShown(String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // String.valueOf turns a null message into "null", so the comparison fails instead of
        // throwing.
        return dialog instanceof AlertDialog && dialog.isShowing()
                && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
    }

    static void click(Dialog dialog, int id) {
        // True only if the view has a click listener; an id that is not in the dialog throws
        // instead.
        assertTrue(dialog.findViewById(id).performClick());
    }

    /** The URL of the intent started last, which must be an ACTION_VIEW. */
    static String viewedUrl() {
        // getNextStartedActivity takes the intent off Robolectric's record of started activities,
        // so a second call does not see it again; if no start is recorded it returns null and
        // getAction throws.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }
}
