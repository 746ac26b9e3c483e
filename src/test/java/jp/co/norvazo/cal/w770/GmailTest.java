/*
 * Robolectric tests of Gmail forwarding to the simulated watch and of its sender filter, which
 * asks a local Gmail server and is limited to chosen contacts. The @Before method builds the
 * phone: a GmailServer whose URL reaches the app through the system property w770.gmail.url, a
 * Google account with the mail feature, and two contacts with mail addresses. Tests open the Gmail
 * screen with startToGmailScreen(), answer dialogs with clickOk() and call mailArrives(), which
 * delivers a mail, posts Gmail's notification to the app's listener and counts the alerts the
 * watch receives. GoogleAccountCredential.NEEDS_CONSENT decides whether Alice's account still has
 * to agree; @After empties it, clears the property and closes the server.
 */
package jp.co.norvazo.cal.w770;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.time.Duration;

import jp.co.norvazo.cal.w770.activity.MainActivity;
import jp.co.norvazo.cal.w770.activity.NotificationActivity;
import jp.co.norvazo.cal.w770.activity.NotificationDetailGMailActivity;
import jp.co.norvazo.cal.w770.host.AddressBook;
import jp.co.norvazo.cal.w770.host.AppHost;
import jp.co.norvazo.cal.w770.host.AppProcessRunner;
import jp.co.norvazo.cal.w770.host.GmailServer;
import jp.co.norvazo.cal.w770.host.Watch;
import jp.co.norvazo.cal.w770.service.WatchAppNotificationListenerService;
import jp.co.norvazo.cal.w770.util.CmdCNS;
import jp.co.norvazo.cal.w770.util.SharedPrefs;

@RunWith(AppProcessRunner.class)
public class GmailTest {

    private static final String ALICE = "alice@gmail.com";
    private static final String BOB = "bob@example.com";
    private static final String CAROL = "carol@example.com";
    /**
     * Upper bound for pairing and for the first write the tests wait for.
     */
    private static final Duration WAIT = Duration.ofSeconds(60);

    private final Application app = RuntimeEnvironment.getApplication();
    private GmailServer gmail;
    /**
     * Set by startToGmailScreen(), which must run before mailArrives() reads these two fields.
     */
    private Watch watch;
    private WatchAppNotificationListenerService listener;

    /** The phone: a Google account with mail, two contacts with mail addresses, Gmail's server. */
    @Before
    public void phone() throws Exception {
        gmail = new GmailServer();
        // Set before any screen starts, so the app talks to this server and not to Gmail.
        System.setProperty("w770.gmail.url", gmail.rootUrl());
        Account account = new Account(ALICE, "com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        // service_mail marks the account as one with a mailbox.
        shadowOf(AccountManager.get(app)).setFeatures(account, new String[] {"service_mail"});
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        AddressBook contacts = AddressBook.open();
        // add() returns the contact's entry, to which addMail attaches the address.
        contacts.addMail(contacts.add("Bob"), BOB);
        contacts.addMail(contacts.add("Carol"), CAROL);
    }

    @After
    public void closeServer() {
        System.clearProperty("w770.gmail.url");
        GoogleAccountCredential.NEEDS_CONSENT.clear();
        gmail.close();
    }

    /** J26: Gmail on sends every mail; the filter, set up through the contacts permission, passes only Bob's. */
    @Test
    public void j26GmailToTheWatchFilteredByChosenContacts() throws Exception {
        NotificationDetailGMailActivity screen = startToGmailScreen();
        // The Gmail switch alone sends every mail, so Carol's mail gives one alert.
        screen.findViewById(R.id.notification_app_switch).performClick();
        assertEquals(1, mailArrives(CAROL));

        screen.findViewById(R.id.notification_filtering_enable).performClick();
        AppHost.run(Duration.ofSeconds(1));
        // The rationale dialog comes first; its OK leads to the system request for READ_CONTACTS.
        clickOk(R.string.info_perm_msg_contact);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Robolectric does not answer the request, so the grant is delivered to the screen by
        // hand.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        AppHost.run(Duration.ofSeconds(2));
        // Once contacts can be read, both contacts are stored as chosen.
        assertEquals("1,2,", SharedPrefs.getNotificationGmailFilter(app));
        // Row 1 is Carol; tapping it unchecks her, leaving only Bob chosen.
        contact(screen, 1).performClick();
        assertEquals(1, mailArrives(BOB));
        assertEquals(0, mailArrives(CAROL));

        // Back, then Gmail again from the list ScreensTest.back() returns, shows that the
        // switches, the filter and the ticks are restored from the stored preferences.
        screen.findViewById(R.id.smart_navigation_back).performClick();
        screen = openGmailScreen((NotificationActivity) ScreensTest.back());
        assertTrue(SharedPrefs.getNotificationGmail(app));
        assertTrue(SharedPrefs.getNotificationFilterEnableGmail(app));
        assertEquals("1,", SharedPrefs.getNotificationGmailFilter(app));
        assertTrue(screen.findViewById(R.id.notification_app_switch).isActivated());
        assertTrue(screen.findViewById(R.id.notification_filtering_enable).isActivated());
        assertTrue(((CheckBox) contact(screen, 0).findViewById(R.id.contact_row_check)).isChecked());
        assertFalse(((CheckBox) contact(screen, 1).findViewById(R.id.contact_row_check)).isChecked());
    }

    /**
     * An account that has not agreed yet: the screen asks, the consent screen opens, and once the user agrees the
     * filter works. When the consent is withdrawn, mail goes to the watch unfiltered and the filter is switched off.
     */
    @Test
    public void accountWithoutConsentIsAskedForIt() throws Exception {
        GoogleAccountCredential.NEEDS_CONSENT.add(ALICE);
        // With contacts already granted, no contacts dialog comes before the Gmail access one.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        NotificationDetailGMailActivity screen = startToGmailScreen();
        turnOnFilter(screen);
        // The filter stays off until consent is given.
        assertFalse(SharedPrefs.getNotificationFilterEnableGmail(app));
        clickOk(R.string.must_have_access_to_the_gmail);
        // The consent screen is started for a result and names Alice's account.
        ShadowActivity.IntentForResult consent = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ALICE, consent.intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));

        // Consent is granted before the result arrives, so the filter's check of the account
        // succeeds.
        GoogleAccountCredential.NEEDS_CONSENT.remove(ALICE);
        shadowOf(screen).receiveResult(consent.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ALICE));
        AppHost.run(Duration.ofSeconds(1));
        assertTrue(SharedPrefs.getNotificationFilterEnableGmail(app));
        contact(screen, 1).performClick();
        assertEquals(1, mailArrives(BOB));
        assertEquals(0, mailArrives(CAROL));

        // Consent withdrawn again: Carol's mail goes through unfiltered and the stored filter flag
        // is cleared.
        GoogleAccountCredential.NEEDS_CONSENT.add(ALICE);
        assertEquals(1, mailArrives(CAROL));
        assertFalse(SharedPrefs.getNotificationFilterEnableGmail(app));
    }

    /** Contacts refused, the filter tapped again while Alice has not agreed: OK on the access dialog asks for contacts. */
    @Test
    public void refusedContactsAreAskedForAgain() throws Exception {
        GoogleAccountCredential.NEEDS_CONSENT.add(ALICE);
        NotificationDetailGMailActivity screen = startToGmailScreen();
        turnOnFilter(screen);
        // Contacts are not granted here, so the rationale dialog comes first.
        clickOk(R.string.info_perm_msg_contact);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        screen.findViewById(R.id.notification_filtering_enable).performClick();
        AppHost.run(Duration.ofSeconds(1));
        // On the second tap the Gmail access dialog comes first and the contacts rationale
        // follows.
        clickOk(R.string.must_have_access_to_the_gmail);
        clickOk(R.string.info_perm_msg_contact);
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
    }

    /**
     * When the filter cannot ask Gmail, mail goes to the watch unfiltered: on a server error, after which
     * mail is filtered again, and without network, which also switches the filter off.
     */
    @Test
    public void mailGoesUnfilteredWhenGmailCannotBeAsked() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        NotificationDetailGMailActivity screen = startToGmailScreen();
        turnOnFilter(screen);
        contact(screen, 1).performClick();

        // While the server answers 503, the filter cannot decide and the mail is sent.
        gmail.error = 503;
        assertEquals(1, mailArrives(CAROL));
        // With the server answering again, Carol's mail is held back and Bob's passes.
        gmail.error = 0;
        assertEquals(0, mailArrives(CAROL));
        assertEquals(1, mailArrives(BOB));

        // Without an active network and with the server closed, the mail is sent unfiltered and
        // the filter is switched off.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        gmail.close();
        assertEquals(1, mailArrives(CAROL));
        assertFalse(SharedPrefs.getNotificationFilterEnableGmail(app));
    }

    // ---------------------------------------------------------------- helpers

    /** Starts the app with the watch paired and opens Notification, then Gmail, as the user does. */
    private NotificationDetailGMailActivity startToGmailScreen() throws InterruptedException {
        watch = Watch.up();
        MainActivity main = ScreensTest.startToMain();
        assertTrue(watch.awaitPaired(WAIT));
        // Waits until the watch has recorded a write under 0x08, so the start-up exchange is past
        // that point before the screens are used.
        assertTrue(Watch.runUntil(() -> !watch.written(0x08).isEmpty(), WAIT));
        // setupService creates the listener instance whose onNotificationPosted the tests call
        // directly.
        listener = Robolectric.setupService(WatchAppNotificationListenerService.class);
        // One leftward fling reaches the carousel page with the Notification button.
        ScreensTest.fling(main, -1);
        ScreensTest.tap(main.findViewById(R.id.home_btn_notification));
        return openGmailScreen((NotificationActivity) AppHost.run(Duration.ofMillis(300)));
    }

    private static NotificationDetailGMailActivity openGmailScreen(NotificationActivity list) throws InterruptedException {
        ListView rows = list.findViewById(R.id.notification_list);
        // The list entry at position 4 is taken as Gmail's row.
        rows.performItemClick(rows.getChildAt(4), 4, 4);
        return (NotificationDetailGMailActivity) AppHost.run(Duration.ofMillis(300));
    }

    /** Gmail on, then the filter on, with the contacts permission granted; all contacts start chosen. */
    private static void turnOnFilter(NotificationDetailGMailActivity screen) throws InterruptedException {
        screen.findViewById(R.id.notification_app_switch).performClick();
        // Tapping the filter may open a dialog; the caller answers it.
        screen.findViewById(R.id.notification_filtering_enable).performClick();
        AppHost.run(Duration.ofSeconds(1));
    }

    private static View contact(NotificationDetailGMailActivity screen, int row) {
        // getChildAt counts visible rows, so row matches the list position only while the list is
        // not scrolled.
        return ((ListView) screen.findViewById(R.id.notification_filter_list)).getChildAt(row);
    }

    private void clickOk(int message) throws InterruptedException {
        // The latest alert dialog must be showing with exactly this message before its positive
        // button is pressed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(Duration.ofMillis(100));
    }

    /** A mail from the sender reaches Alice's mailbox and Gmail posts its notification; returns the alerts sent. */
    private int mailArrives(String from) throws InterruptedException {
        // Counts taken before the mail, so only this mail's alerts and requests are measured.
        int before = watch.cns.size();
        int asked = gmail.requests.size();
        gmail.deliver(ALICE, from, System.currentTimeMillis());
        Notification mail = new Notification.Builder(app, "mail").setCategory(Notification.CATEGORY_EMAIL)
                .setContentTitle(from).build();
        // Posted as coming from Gmail's package with the email category, as Gmail's own
        // notification would be.
        listener.onNotificationPosted(new StatusBarNotification("com.google.android.gm", "com.google.android.gm", 1, null,
                10001, 0, mail, Process.myUserHandle(), null, System.currentTimeMillis()));
        // Sent, or the mail looked at (list and get) and not sent.
        Watch.runUntil(() -> watch.cns.size() > before || gmail.requests.size() >= asked + 2, Duration.ofSeconds(20));
        // Two more seconds let a late alert be counted.
        AppHost.run(Duration.ofSeconds(2));
        for (byte[] alert : watch.cns.subList(before, watch.cns.size())) {
            // Every new alert must be a C9 notification.
            assertEquals(CmdCNS.DSC_C9_NOTIFICATION, alert[0]);
        }
        return watch.cns.size() - before;
    }
}
