/*
 * Checks what reaches the simulated watch from three sources: phone-state and SMS broadcasts sent
 * to the app, notifications posted to its listener service, and the link-loss setting sent from
 * its screen. Each test brings a Watch up and waits for pairing, either through the main screen or
 * through linkUp, then feeds events in and reads the frames the watch collected in cns. Frames are
 * compared with CmdCNS.dscC9 built from the notification's UID. Most exact counts are checked
 * after a further quiet run, so a frame that arrives late or twice still fails. The helpers build
 * the radio's SMS PDU, register apps with the package manager and connect the listener.
 */
package jp.co.norvazo.cal.w770;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Process;
import android.provider.CalendarContract;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import jp.co.norvazo.cal.w770.activity.MainActivity;
import jp.co.norvazo.cal.w770.host.AddressBook;
import jp.co.norvazo.cal.w770.host.AppHost;
import jp.co.norvazo.cal.w770.host.AppProcessRunner;
import jp.co.norvazo.cal.w770.host.Watch;
import jp.co.norvazo.cal.w770.model.NotificationCallInfo;
import jp.co.norvazo.cal.w770.service.WatchAppNotificationListenerService;
import jp.co.norvazo.cal.w770.util.CmdCNS;
import jp.co.norvazo.cal.w770.util.CmdMTSS;
import jp.co.norvazo.cal.w770.util.ShareDataAccess;
import jp.co.norvazo.cal.w770.util.SharedPrefs;

@RunWith(AppProcessRunner.class)
public class NotificationTest {

    /**
     * The upper bound for each wait on pairing, also used in the link-loss test for the watch's
     * first continuous-use data.
     */
    private static final Duration PAIRING = Duration.ofSeconds(120);
    /** What the watch gets with the default pattern (2: no buzzer, motor once). */
    private static final int MOTOR = 0x00;
    private static final int BUZZER = 0xFF;

    /**
     * A reply action for posted notifications; the mail test shows that a mail-category
     * notification without any action is not sent, so the ones that must reach the watch carry
     * this.
     */
    private static final Notification.Action REPLY = new Notification.Action.Builder(null, "Reply", null).build();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by each test that starts the watch; the conditions passed to Watch.runUntil read it.
     */
    private Watch watch;

    /** J22: the contacts chosen on the Tel and SMS screens are the only ones whose calls and messages reach the watch. */
    @Test
    public void j22OnlyChosenContactsReachTheWatch() throws InterruptedException {
        AddressBook contacts = AddressBook.open();
        // The values add returns are what the filter prefs store later, each followed by a comma.
        String ann = contacts.add("Ann", "03-1234-5678");
        String bob = contacts.add("Bob", "+81 90 8765 4321");
        // Contacts access is granted so the Tel and SMS filters can match numbers to contacts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        watch = Watch.up();
        MainActivity main = ScreensTest.startToMain();
        assertTrue(watch.awaitPaired(PAIRING));
        // One left fling from the light-level button centres Notification, and the tap opens the
        // list.
        ScreensTest.fling(main, -1);
        ScreensTest.tap(main.findViewById(R.id.home_btn_notification));
        Activity list = AppHost.run(Duration.ofMillis(300));

        // Rows as this class uses them: 0 opens the link-loss screen, 1 the Tel screen and 2 the
        // SMS screen.
        Activity tel = openRow(list, 1);
        // On the Tel screen the filter is switched on and the select-all control tapped before
        // Ann's row; afterwards the stored Tel filter holds only Ann.
        assertTrue(tel.findViewById(R.id.notification_filtering_enable).performClick());
        assertTrue(tel.findViewById(R.id.notification_filtering_all_select).performClick());
        tapContact(tel, 0);
        // goBack and back return to the list before the next row is opened.
        ScreensTest.goBack(tel);
        ScreensTest.back();
        Activity sms = openRow(list, 2);
        // On the SMS screen the app switch is tapped and then Bob's row; the stored SMS filter
        // then holds only Bob.
        assertTrue(sms.findViewById(R.id.notification_app_switch).performClick());
        tapContact(sms, 1);
        ScreensTest.goBack(sms);
        ScreensTest.back();
        // The stored value lists the chosen contacts, each followed by a comma; one contact gives
        // its value plus ",".
        assertEquals(ann + ",", SharedPrefs.getNotificationTelFilter(app));
        assertEquals(bob + ",", SharedPrefs.getNotificationSmsFilter(app));

        // Ann's number without separators matches her "03-1234-5678" entry, so this call passes
        // the Tel filter and gives the first frame.
        app.sendBroadcast(ring("0312345678"));
        assertTrue(Watch.runUntil(() -> watch.cns.size() == 1, Duration.ofSeconds(10)));
        // Bob is not on the Tel filter but is on the SMS filter, his SMS coming from the same
        // number in international form, so only the SMS should add a frame, making two.
        app.sendBroadcast(ring("09087654321"));
        app.sendBroadcast(sms("+819087654321", "Hi"));
        assertTrue(Watch.runUntil(() -> watch.cns.size() == 2, Duration.ofSeconds(10)));
        // Ann is not on the SMS filter; five seconds with no third frame show that her SMS is
        // dropped.
        app.sendBroadcast(sms("0312345678", "Hi"));
        AppHost.run(Duration.ofSeconds(5));
        assertEquals(2, watch.cns.size());
        // The call frame carries UID 65535 with zeros in the next two arguments, and the SMS frame
        // carries the sms UID and 1.
        assertArrayEquals(CmdCNS.dscC9(65535L, 0, 0, MOTOR, BUZZER), watch.cns.get(0));
        assertArrayEquals(CmdCNS.dscC9(ShareDataAccess.getNotificationUID("sms"), 0, 1, MOTOR, BUZZER), watch.cns.get(1));
    }

    /** J23: a ringing call reaches PhoneStateReceiver and the watch gets the call notification. */
    @Test
    public void j23IncomingCallReachesTheWatch() throws InterruptedException {
        linkUp();
        // No notification preferences are set here, so the call is handled under the app's
        // defaults for Tel.
        app.sendBroadcast(ring("+81312345678"));
        assertTrue(Watch.runUntil(() -> !watch.cns.isEmpty(), Duration.ofSeconds(10)));
        // The frame is spelt out byte by byte: head 0xC9, then 0xFF 0xFF, the same two bytes as
        // 65535 written as 0xFFFF, then four zero bytes and the motor and buzzer values.
        assertArrayEquals(new byte[] {(byte) 0xC9, (byte) 0xFF, (byte) 0xFF, 0, 0, 0, 0, MOTOR, (byte) BUZZER}, watch.cns.get(0));
    }

    /**
     * One call rings the phone several times: the watch is told once. Switched off, nothing. With
     * the filter on but no contacts access, the call is sent unfiltered and the filter goes off.
     */
    @Test
    public void callIsSentOnceNotWhenOffAndUnfilteredWithoutContacts() throws InterruptedException {
        linkUp();
        app.sendBroadcast(ring("+81312345678"));
        app.sendBroadcast(ring("+81312345678"));
        // Two rings from the same number within four seconds must give one frame.
        AppHost.run(Duration.ofSeconds(4));
        assertEquals(1, watch.cns.size());

        // With Tel switched off, a further ring adds nothing and the count stays at one.
        SharedPrefs.storeNotificationTel(app, false);
        app.sendBroadcast(ring("+81312345678"));
        AppHost.run(Duration.ofSeconds(4));
        assertEquals(1, watch.cns.size());

        SharedPrefs.storeNotificationTel(app, true);
        SharedPrefs.storeNotificationFilterEnableTel(app, true);
        // With the filter on but READ_CONTACTS denied, the call still goes out, so the count
        // reaches two, and the app stores the Tel filter switch as off.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        app.sendBroadcast(ring("+81312345678"));
        assertTrue(Watch.runUntil(() -> watch.cns.size() == 2, Duration.ofSeconds(10)));
        assertFalse(SharedPrefs.getNotificationFilterEnableTel(app));
    }

    /** J24: an SMS reaches SmsReceiver and the watch gets the SMS notification. */
    @Test
    public void j24SmsReachesTheWatch() throws InterruptedException {
        SharedPrefs.storeNotificationSms(app, true);
        // The filter switch is stored off so the SMS goes out without needing a contact match.
        SharedPrefs.storeNotificationFilterEnableSms(app, false);
        linkUp();
        app.sendBroadcast(sms("+819087654321", "See you at six"));
        assertTrue(Watch.runUntil(() -> !watch.cns.isEmpty(), Duration.ofSeconds(10)));
        assertArrayEquals(CmdCNS.dscC9(ShareDataAccess.getNotificationUID("sms"), 0, 1, MOTOR, BUZZER), watch.cns.get(0));
    }

    /** SMS switched off: nothing. Filter on without contacts access: sent unfiltered, and the filter goes off. */
    @Test
    public void smsNotWhenOffAndUnfilteredWithoutContacts() throws InterruptedException {
        linkUp();
        app.sendBroadcast(sms("+819087654321", "Hi"));
        // SMS notification is off in a fresh app, so cns stays empty for three seconds.
        AppHost.run(Duration.ofSeconds(3));
        assertTrue(watch.cns.isEmpty());

        SharedPrefs.storeNotificationSms(app, true);
        // Contacts access is denied after SMS is switched on; the SMS must still reach the watch,
        // and the stored SMS filter switch must then read off.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        app.sendBroadcast(sms("+819087654321", "Hi"));
        assertTrue(Watch.runUntil(() -> watch.cns.size() == 1, Duration.ofSeconds(10)));
        assertFalse(SharedPrefs.getNotificationFilterEnableSms(app));
    }

    /**
     * J25: the connected listener gets a notification of each listed app, a calendar event and a
     * mail of the default mail app; each switched-on one reaches the watch once, Instagram
     * (switched off) not at all.
     */
    @Test
    public void j25AppNotificationsReachTheWatchOnce() throws InterruptedException {
        // Every listed app except Instagram is switched on, plus Calendar and Mail.
        SharedPrefs.storeNotificationWhatsApp(app, true);
        SharedPrefs.storeNotificationLine(app, true);
        SharedPrefs.storeNotificationFacebook(app, true);
        SharedPrefs.storeNotificationFacebookMessenger(app, true);
        SharedPrefs.storeNotificationTwitter(app, true);
        SharedPrefs.storeNotificationWeChat(app, true);
        SharedPrefs.storeNotificationViber(app, true);
        SharedPrefs.storeNotificationLinkedIn(app, true);
        SharedPrefs.storeNotificationSkype(app, true);
        SharedPrefs.storeNotificationUber(app, true);
        SharedPrefs.storeNotificationSnapChat(app, true);
        SharedPrefs.storeNotificationWeibo(app, true);
        SharedPrefs.storeNotificationCalendar(app, true);
        SharedPrefs.storeNotificationMail(app, true);
        // Two more apps are registered as the handlers for calendar insert and mailto, which is
        // how the app can find the phone's calendar app and default mail app.
        install("org.example.calendar", new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI));
        install("org.example.mail", new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        linkUp();
        NotificationListenerService listener = connectListener();

        // Fifteen packages, Instagram among them, each post one notification with the reply
        // action.
        String[] apps = {"com.whatsapp", "jp.naver.line.android", "com.facebook.katana", "com.facebook.orca",
                "com.twitter.android", "com.instagram.android", "com.tencent.mm", "com.viber.voip", "com.linkedin.android",
                "com.skype.raider", "com.ubercab", "com.snapchat.android", "com.sina.weibo", "com.weico.international",
                "com.google.android.calendar"};
        for (String pkg : apps) {
            listener.onNotificationPosted(posted(pkg, null, REPLY));
        }
        // The registered calendar app posts an event-category notification without actions, and
        // the mail app a mail-category one with the reply action.
        listener.onNotificationPosted(posted("org.example.calendar", Notification.CATEGORY_EVENT));
        listener.onNotificationPosted(posted("org.example.mail", Notification.CATEGORY_EMAIL, REPLY));
        // Expected count: the 15 listed packages minus Instagram give 14, and the calendar event
        // and the mail bring it to 16.
        assertTrue(Watch.runUntil(() -> watch.cns.size() >= 16, Duration.ofSeconds(20)));
        // Three more seconds let any extra or duplicate frame arrive before the exact count is
        // checked.
        AppHost.run(Duration.ofSeconds(3));

        assertEquals(16, watch.cns.size());
        // Frames keep the posting order: the first is WhatsApp's and the sixteenth is the mail's.
        assertArrayEquals(CmdCNS.dscC9(ShareDataAccess.getNotificationUID("whatsapp"), 0, 1, MOTOR, BUZZER), watch.cns.get(0));
        assertArrayEquals(CmdCNS.dscC9(ShareDataAccess.getNotificationUID("mail"), 0, 1, MOTOR, BUZZER), watch.cns.get(15));
    }

    /** The default mail app: a notification without category is sent; a mail one without actions (a summary) is not. */
    @Test
    public void mailAppWithoutCategorySentSummaryWithoutActionsNot() throws InterruptedException {
        SharedPrefs.storeNotificationMail(app, true);
        install("org.example.mail", new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        linkUp();
        NotificationListenerService listener = connectListener();

        // Both notifications come from the default mail app without actions, and only the one
        // without a category may be sent.
        listener.onNotificationPosted(posted("org.example.mail", null));
        listener.onNotificationPosted(posted("org.example.mail", Notification.CATEGORY_EMAIL));
        assertTrue(Watch.runUntil(() -> !watch.cns.isEmpty(), Duration.ofSeconds(10)));
        AppHost.run(Duration.ofSeconds(3));
        // The quiet run before this makes the exact count of one also catch a late second frame.
        assertEquals(1, watch.cns.size());
    }

    /** J27: the link-loss pattern chosen on its screen is stored and sent with cpc08; switched off, none. */
    @Test
    public void j27LinkLossPatternGoesToTheWatch() throws InterruptedException {
        watch = Watch.up();
        MainActivity main = ScreensTest.startToMain();
        assertTrue(watch.awaitPaired(PAIRING));
        // Besides pairing, the test waits until the watch holds continuous-use data, so the byte
        // checks below read a filled array.
        assertTrue(Watch.runUntil(() -> watch.continuousUse != null, PAIRING));
        ScreensTest.fling(main, -1);
        ScreensTest.tap(main.findViewById(R.id.home_btn_notification));
        Activity list = AppHost.run(Duration.ofMillis(300));

        Activity linkLoss = openRow(list, 0);
        // One tap on the bell moves the link-loss pattern to BUZZER0_MOTOR2, and send writes it to
        // the watch.
        assertTrue(linkLoss.findViewById(R.id.notification_app_bell).performClick());
        assertTrue(linkLoss.findViewById(R.id.notification_send).performClick());
        // The cpc08 count covers every write since the watch came up, which is why the two sends
        // are awaited at two and then at three.
        assertTrue(Watch.runUntil(() -> watch.written(CmdMTSS.CPC_08_CONTINUOUS_USE_TIME).size() == 2, Duration.ofSeconds(10)));
        assertEquals(NotificationCallInfo.Pattern.BUZZER0_MOTOR2, SharedPrefs.getNotificationCallPatternLinkLoss(app));
        // Bytes 7 and 8 of the written data: the chosen pattern gives 0x01 and 0xFF, and with link
        // loss switched off both are 0xFF.
        assertEquals(0x01, watch.continuousUse[7]);
        assertEquals((byte) 0xFF, watch.continuousUse[8]);

        // The app switch turns link loss off; send writes again and the stored flag reads false.
        assertTrue(linkLoss.findViewById(R.id.notification_app_switch).performClick());
        assertTrue(linkLoss.findViewById(R.id.notification_send).performClick());
        assertTrue(Watch.runUntil(() -> watch.written(CmdMTSS.CPC_08_CONTINUOUS_USE_TIME).size() == 3, Duration.ofSeconds(10)));
        assertFalse(SharedPrefs.getNotificationLinkLoss(app));
        assertEquals((byte) 0xFF, watch.continuousUse[7]);
        assertEquals((byte) 0xFF, watch.continuousUse[8]);
    }

    // ---------------------------------------------------------------- helpers

    private void linkUp() throws InterruptedException {
        // Brings the watch up and starts the app from its icon without touching any screen, then
        // waits for pairing; it serves the tests that need none of the UI.
        watch = Watch.up();
        AppHost.launch();
        assertTrue(watch.awaitPaired(PAIRING));
    }

    /** Taps a row of the notification list; returns the detail screen it opens. */
    private static Activity openRow(Activity list, int row) throws InterruptedException {
        ListView rows = list.findViewById(R.id.notification_list);
        // performItemClick gets no view and uses the position as its id, so the list's listener
        // must work from the position alone.
        assertTrue(rows.performItemClick(null, row, row));
        return AppHost.run(Duration.ofMillis(300));
    }

    /** Taps a contact's row on a detail screen. */
    private static void tapContact(Activity screen, int row) throws InterruptedException {
        ListView contacts = screen.findViewById(R.id.notification_filter_list);
        // A short run first lets the contact list fill; getChildAt counts only the rows the list
        // has laid out, so the row must be one of them.
        AppHost.run(Duration.ofMillis(100));
        assertTrue(contacts.getChildAt(row).performClick());
    }

    private static Intent ring(String number) {
        // Builds a ringing PHONE_STATE broadcast with the caller's number exactly as given.
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
    }

    /** SMS_RECEIVED as the radio delivers it: one GSM SMS-DELIVER PDU (text in UCS-2). */
    private static Intent sms(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // Digits are written as swapped semi-octets; an odd count is padded with F, so a 9-digit
        // number becomes 10 characters, while 819087654321, with 12 digits, needs no padding.
        String digits = from.replace("+", "");
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        pdu.write(0);                                   // no service centre address
        pdu.write(0x04);                                // SMS-DELIVER
        // The address length counts digits, not octets, so it leaves out the padding F.
        pdu.write(digits.length());
        // 0x91 marks a number given with a leading +, and 0x81 is used for all others.
        pdu.write(from.startsWith("+") ? 0x91 : 0x81);
        for (int i = 0; i < padded.length(); i += 2) {
            // Each pair is swapped, so the digits 8 and 1 become the byte 0x18.
            pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        pdu.write(0);                                   // protocol
        pdu.write(0x08);                                // UCS-2
        // Seven fixed octets fill the time-stamp field that SMS-DELIVER places after the coding
        // scheme.
        pdu.writeBytes(new byte[] {0x52, 0x10, 0x71, 0x21, 0x43, 0x65, 0x00});
        // UCS-2 text is sent as UTF-16 big-endian, and its length byte counts octets, so "Hi"
        // gives 4.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.writeBytes(body);
        // The PDU goes into a one-element "pdus" array with the format "3gpp", as the platform's
        // SMS parsing reads them.
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] {pdu.toByteArray()}).putExtra("format", "3gpp");
    }

    /** An app on the phone with an activity for the intent, as the system resolves it (also when asked for that app). */
    private void install(String pkg, Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
        // The same entry is registered again for the intent limited to that package, so queries
        // that name the package resolve as well.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(intent).setPackage(pkg), info);
    }

    /** The app's listener, bound and connected as the system does once notification access is granted. */
    private static NotificationListenerService connectListener() {
        // The service is created and bound through Robolectric with the listener's service action;
        // onListenerConnected is then called by hand, so its connection work runs before any
        // notification is posted.
        NotificationListenerService listener = Robolectric.buildService(WatchAppNotificationListenerService.class,
                new Intent(NotificationListenerService.SERVICE_INTERFACE)).create().bind().get();
        listener.onListenerConnected();
        return listener;
    }

    private StatusBarNotification posted(String pkg, String category, Notification.Action... actions) {
        // The notification uses the "messages" channel with a fixed title and text; category and
        // actions vary per call, and a null category leaves none set.
        Notification notification = new Notification.Builder(app, "messages")
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle("Ann")
                .setContentText("See you at six")
                .setCategory(category)
                .setActions(actions)
                .build();
        // Each notification uses id 1 and no tag, is posted under this process's uid and user, and
        // has the current time as post time; only the package differs between apps.
        return new StatusBarNotification(pkg, pkg, 1, null, Process.myUid(), 0, notification,
                Process.myUserHandle(), null, System.currentTimeMillis());
    }
}
