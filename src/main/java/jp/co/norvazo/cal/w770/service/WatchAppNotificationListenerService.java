/*
 * Relays phone notifications to a connected watch. Each posted notification is routed by its
 * source package, and for some sources by category and the default mail app, to an action method.
 * That method checks the user's per-source enable flag and, for mail, Facebook and Messenger, an
 * optional sender filter before sending a command from CmdCNS.dscC9 through the
 * BleGattServerCentral singleton. Every send takes a notification UID from ShareDataAccess under a
 * per-source key, plus a motor and buzzer pattern from SharedPrefs. The service keeps itself in
 * the foreground from onCreate to onDestroy, and a static method reports whether the user has
 * granted listener access.
 */
package jp.co.norvazo.cal.w770.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.norvazo.cal.w770.R;
import jp.co.norvazo.cal.w770.WatchAppApplication;
import jp.co.norvazo.cal.w770.ble.BleGattClientCentral;
import jp.co.norvazo.cal.w770.ble.BleGattServerCentral;
import jp.co.norvazo.cal.w770.database.WatchAppDbClient;
import jp.co.norvazo.cal.w770.model.NotificationCallInfo;
import jp.co.norvazo.cal.w770.util.CmdCNS;
import jp.co.norvazo.cal.w770.util.Common;
import jp.co.norvazo.cal.w770.util.GmailNotification;
import jp.co.norvazo.cal.w770.util.Logger;
import jp.co.norvazo.cal.w770.util.ShareDataAccess;
import jp.co.norvazo.cal.w770.util.SharedPrefs;

/**
 * The system binds a NotificationListenerService only after the user grants it notification
 * access, so none of the callbacks below run until isNotificationListenerAccessGranted would
 * report true.
 */
public class WatchAppNotificationListenerService extends NotificationListenerService {

    /**
     * Makes the service foreground as soon as the instance exists, before any notification is
     * handled. Holding the application lock serialises this with other code that locks the same
     * object. An exception is logged and swallowed, so the service keeps running but without its
     * foreground notification.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d("notification test : created");
        synchronized (WatchAppApplication.getLock()) {
            try {
                Logger.d("++++[#653] WatchAppForegroundService onCreate()");
                // The string and the notification builder use the application's context, not this
                // service, while startForeground is still called on this service.
                Context context = WatchAppApplication.getApp().getApplicationContext();
                notifyMsgService2001(context, context.getString(R.string.msg_900001));
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, if it had been
     * started with startService.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);

        Logger.d("++++[#653] WatchAppForegroundService onStartCommand()");

        return NotificationListenerService.START_STICKY;
    }

    /**
     * Runs on each posted notification. It does a cheap guard and a reconnect request here, then
     * defers parsing, routing and the watch command to a Runnable on
     * WatchAppApplication.notificationHandler. Only the Runnable reads the notification's
     * contents.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // When the application object has not been created, the notification is dropped rather
        // than queued. The broadcast is limited by setPackage to this app's own receivers and asks
        // the app to start.
        if (WatchAppApplication.isCreated() == false) {
            Logger.w("アプリ側が動作していない");

            Intent intent = new Intent();
            intent.setAction("jp.citizen.watchapp.action.ACTION_APP_IS_NEED_BOOT");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
            return;
        }

        // Called for every notification that passes the guard, before the work is queued, whether
        // or not that work ends up sending anything.
        WatchAppApplication.autoConnectOrAutoScanIfDisconnectedState(false);

        // The anonymous Runnable captures sbn. Handling order follows the handler's queue, so
        // notifications are processed one by one in the order they were posted to it.
        WatchAppApplication.notificationHandler.post(new Runnable() {
            @Override
            public void run() {
                String packageName = sbn.getPackageName();
                Logger.d("notification test : " + packageName);

                Notification notificationObj = sbn.getNotification();

                // Both stay null when the extra is absent or holds null. The concatenations below
                // are null-safe because of this.
                String title = null;
                String text = null;

                if (notificationObj.extras.containsKey(Notification.EXTRA_TITLE)) {
                    CharSequence titleCS = notificationObj.extras.getCharSequence(Notification.EXTRA_TITLE);
                    if (titleCS != null) {
                        title = titleCS.toString();
                    }
                }

                if (notificationObj.extras.containsKey(Notification.EXTRA_TEXT)) {
                    CharSequence textCS = notificationObj.extras.getCharSequence(Notification.EXTRA_TEXT);
                    if (textCS != null) {
                        text = textCS.toString();
                    }
                }

                // The wake lock is taken for every notification that reaches this point, including
                // those that end up sending nothing.
                WatchAppApplication.getApp().StartWakeLock(1500);

                // 個別対応したアプリ以外は、カテゴリとデフォルトのメールアプリで判定する
                boolean checkCategory = false;

                // A listed package goes straight to its own action, and only Gmail's email case
                // can also fall into the category checks. Weibo and Weico share actionWeibo, so
                // they share one toggle, pattern and UID key. The calendar package calls
                // actionCalendar without the CATEGORY_EVENT test.
                switch (packageName) {
                    case "com.whatsapp":    //ワッツアップ
                        actionWhatsApp();
                        break;
                    case "jp.naver.line.android":  //ライン
                        actionLine();
                        break;
                    case "com.google.android.gm":    //Gmail
                        // Gmail notifications are handled only when their category equals
                        // CATEGORY_EMAIL. Any other Gmail notification sends nothing.
                        if (notificationObj.category != null) {
                            if (notificationObj.category.equals(notificationObj.CATEGORY_EMAIL)) {
                                Context context = getApplicationContext();
                                BleGattClientCentral central = BleGattClientCentral.getInstance(context);
                                // GmailNotification does its own filtering only when the client
                                // reports connection state 3. In any other state it just calls
                                // updateAllGmailNotificationCheckTime.
                                if(central.getConnectionState() == 3) {
                                    GmailNotification.actionGmailAfterVersionWithFiltering(context, notificationObj);
                                } else {
                                    GmailNotification.updateAllGmailNotificationCheckTime();
                                }
                                checkCategory = true;
                            }
                        }
                        break;
                    case "com.facebook.katana": //Facebook
                        // Facebook matches friends against the text only. A null text makes
                        // actionFacebook return at once.
                        actionFacebook(text);
                        break;
                    case "com.facebook.orca": //Facebook Messenger
                        // Messenger matches against text followed by title. Text "hi" and title
                        // "Bob" give "hiBob", and both null give "", which actionFacebookMessenger
                        // ignores.
                        actionFacebookMessenger((text == null ? "" : text) + (title == null ? "" : title));
                        break;
                    case "com.twitter.android": //ツイッター
                        actionTwitter();
                        break;
                    case "com.instagram.android":   //Instagram
                        actionInstagram();
                        break;
                    case "com.google.android.talk": // Hangout
                        actionHangout();
                        break;
                    case "com.tencent.mm": //WeChat
                        actionWeChat();
                        break;
                    case "com.viber.voip": //Viber
                        actionViber();
                        break;
                    case "com.linkedin.android": //LinkedIN
                        actionLinkedIN();
                        break;
                    case "com.skype.raider": //Skype
                        actionSkype();
                        break;
                    case "com.ubercab": //Uber
                        actionUber();
                        break;
                    case "com.snapchat.android": //スナップチャット
                        actionSnapChat();
                        break;
                    case "com.sina.weibo": //ウェイボウ
                        actionWeibo();
                        break;
                    case "com.google.android.calendar": //Googleカレンダー
                        actionCalendar();
                        break;
                    case "com.weico.international": //ウェイコ
                        actionWeibo();
                        break;
                    // Any package not listed is judged only by its category and the default mail
                    // app.
                    default:
                        checkCategory = true;
                        break;
                }

                // Reached by unlisted packages and by Gmail email notifications. The category
                // switch decides a notification with a category; the default-mail check below
                // takes one without.
                if (checkCategory) {
                    // This switch has no default case, so a category other than event, email or
                    // message sends nothing.
                    if (notificationObj.category != null) {
                        switch (notificationObj.category) {
                            case NotificationCompat.CATEGORY_EVENT:    //カレンダー
                                // A calendar event is sent only when Common.isCalenderPackage
                                // accepts the posting package, so an event from any other app is
                                // ignored.
                                if (Common.isCalenderPackage(getApplicationContext(), packageName)) {
                                    actionCalendar();
                                }
                                break;
                            case NotificationCompat.CATEGORY_EMAIL:  //EMail(デフォルトEMailアプリ)
                                Logger.d("notification : default mail = " + Common.defaultMailAppCheck(getApplicationContext()));
                                // Common.defaultMailAppCheck is called twice, once for the log and
                                // once for the test. An email notification counts only when it
                                // comes from that package and carries at least one action, and
                                // then only its title is matched.
                                if (packageName.equals(Common.defaultMailAppCheck(getApplicationContext()))) {
                                    if (notificationObj.actions != null) {
                                        actionEmail(title);
                                    }
                                }
                                break;
                            case NotificationCompat.CATEGORY_MESSAGE:  //SMS
                                // A message-category notification is skipped while getSmsReceived
                                // returns true. Otherwise it goes to actionEmail as title then
                                // text, but only if it comes from the default mail app.
                                if (WatchAppApplication.getApp().getSmsReceived()) {
                                    Logger.d("sms received");
                                } else {
                                    if (packageName.equals(Common.defaultMailAppCheck(getApplicationContext()))) {
                                        actionEmail((title == null ? "" : title) + (text == null ? "" : text));
                                    }
                                }
                        }
                    } else if (packageName.equals(Common.defaultMailAppCheck(getApplicationContext()))) {
                        // 対象のアプリがデフォルトのメールアプリと一致するかチェック
                        // Title then text, with null parts skipped. Title "A" with no text gives
                        // "A". With both null the result is "", which actionEmail ignores.
                        String email = "";
                        if (title != null) {
                            email += title;
                        }
                        if (text != null) {
                            email += text;
                        }
                        actionEmail(email);
                    }
                }

                // Logging runs after routing for every notification that reaches the Runnable,
                // whatever branch was taken.
                Logger.d("  title: " + title);
                Logger.d("  text: " + text);
                Logger.d("  priority: " + notificationObj.priority);
                Logger.d("  category: " + notificationObj.category);

                // Notification.actions may be null, so it is checked before the loop.
                if (notificationObj.actions != null) {
                    for (int i = 0; i < notificationObj.actions.length; i++) {
                        Logger.d("  action[" + i + "]: " + notificationObj.actions[i].title);
                    }
                } else {
                    Logger.d("  actions: null");
                }
            }
        });
    }

    /**
     * Removals are ignored, and the watch gets no message when a notification is dismissed.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }

    /**
     * Leaves the foreground state, and removes its notification, before the framework tears the
     * service down.
     */
    @Override
    public void onDestroy() {
        Logger.d("notification test : destroyed");
        Logger.d("++++[#653] WatchAppForegroundService onDestroy()");
        notifyMsgServiceStop2001();
        super.onDestroy();
    }

    /**
     * Only logs; no state is set when the system connects the listener.
     */
    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        Logger.d("notification test : onListenerConnected");
        Logger.d("++++[#653] WatchAppForegroundService onListenerConnected()");
    }

    /**
     * Only logs; nothing is stopped or reset on disconnect.
     */
    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        Logger.d("notification test : onListenerDisconnected");
        Logger.d("++++[#653] WatchAppForegroundService onListenerDisconnected()");
    }

    /**
     * Logs, then keeps the framework's default result for whether rebind should be called.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Logger.d("notification test : onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Sends the mail command for a matched email. Null or empty data returns first, then the mail
     * toggle is checked. With filtering off, one command is sent for any sender. With filtering
     * on, one command is sent per filtered contact whose display name appears in data.
     */
    private void actionEmail(final String data) {
        if (data == null || data.isEmpty()) {
            return;
        }
        //バイブがオフになっている場合は走らない
        Context context = getApplicationContext();
        // With mail notifications turned off, nothing is sent and the contacts are never queried.
        if (!SharedPrefs.getNotificationMail(context)) {
            return;
        }

        //フィルターがかかっているかチェック
        if (!SharedPrefs.getNotificationFilterEnableMail(context)) {
            // With filtering off, every email that gets here sends one command, and the return
            // skips the contacts query.
            long notificationUID = ShareDataAccess.getNotificationUID("mail");
            NotificationCallInfo callInfo = NotificationCallInfo.getInfoFromPattern(SharedPrefs.getNotificationCallPatternMail(context));

            BleGattServerCentral server = BleGattServerCentral.getInstance(context);
            byte[] cmd = CmdCNS.dscC9(notificationUID, 0,  1, callInfo.motor, callInfo.buzzer);
            server.notifyCNS(cmd);
            return;
        }

        // 選択された連絡相手とメールの通知である場合はバイブ
        Map<String, String> contactList = new HashMap<>();
        Cursor contacts = null;
        try {
            // The projection names both columns, so getColumnIndex finds them in the loop below.
            contacts = getContentResolver().query(
                    ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
                    null, null, null);
            if (contacts != null) {
                while (contacts.moveToNext()) {
                    // A contact whose display name is null is stored with a null value. The
                    // contactList.get null test below then skips that contact.
                    contactList.put(contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts._ID)),
                            contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
                }
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        } finally {
            if (contacts != null)
                if (!contacts.isClosed())
                    contacts.close();
        }

        // The filter preference is split on commas into contact IDs. With filter "12,40", contact
        // 12 named "Ann", and data "Ann: hello", only ID 12 matches and one command is sent. Each
        // additional matching ID sends one more command, so one email can vibrate the watch
        // several times.
        for (String contactId : SharedPrefs.getNotificationMailFilter(context).split(",")) {
            //フィルターが一致していた場合
            if (contactList.get(contactId) != null && data.contains(contactList.get(contactId))) {
                long notificationUID = ShareDataAccess.getNotificationUID("mail");
                NotificationCallInfo callInfo = NotificationCallInfo.getInfoFromPattern(SharedPrefs.getNotificationCallPatternMail(context));

                BleGattServerCentral server = BleGattServerCentral.getInstance(context);
                byte[] cmd = CmdCNS.dscC9(notificationUID, 0,  1, callInfo.motor, callInfo.buzzer);
                server.notifyCNS(cmd);
            }
        }
    }

    /**
     * Has no sender filter: if the calendar toggle is on, one command goes out under the
     * "calendar" UID key with the calendar pattern.
     */
    private void actionCalendar() {

        Context context = getApplicationContext();
        //バイブがオフになっている場合は走らない
        if (!SharedPrefs.getNotificationCalendar(context)) {
            return;
        }

        long notificationUID = ShareDataAccess.getNotificationUID("calendar");
        NotificationCallInfo callInfo = NotificationCallInfo.getInfoFromPattern(SharedPrefs.getNotificationCallPatternCalender(context));

        BleGattServerCentral server = BleGattServerCentral.getInstance(context);
        byte[] cmd = CmdCNS.dscC9(notificationUID, 0,  1, callInfo.motor, callInfo.buzzer);
        server.notifyCNS(cmd);
    }
    
    /**
     * Sends the Facebook command. With filtering off, any non-empty message sends once. With
     * filtering on, the friends stored by WatchAppDbClient.getSnsFriends(1) are checked, and each
     * one whose name appears in msg sends one command.
     */
    private void actionFacebook(String msg) {
        if (msg == null || msg.isEmpty()) {
            return;
        }

        Context context = getApplicationContext();
        //バイブがオフになっている場合は走らない
        if (!SharedPrefs.getNotificationFacebook(context)) {
            return;
        }

        //友達リストとのフィルター処理

        //フィルターがかかっているかチェック
        if (!SharedPrefs.getNotificationFilterEnableFacebook(context)) {
            long notificationUID = ShareDataAccess.getNotificationUID("facebook");
            NotificationCallInfo callInfo = NotificationCallInfo.getInfoFromPattern(SharedPrefs.getNotificationCallPatternFacebook(context));

            BleGattServerCentral server = BleGattServerCentral.getInstance(context);
            byte[] cmd = CmdCNS.dscC9(notificationUID, 0,  1, callInfo.motor, callInfo.buzzer);
            server.notifyCNS(cmd);
            return;
        }

        // With friends "Ann" and "Bo" and msg "Ann and Bo", both match and two commands go out;
        // with msg "Cy" none go out.
        WatchAppDbClient watchAppDbClient = new WatchAppDbClient(context);
        List<String> friendsList = watchAppDbClient.getSnsFriends(1);
        for(String friend : friendsList) {
            if(msg.contains(friend) == true) {
                long notificationUID = ShareDataAccess.getNotificationUID("facebook");
                NotificationCallInfo callInfo = NotificationCallInfo.getInfoFromPattern(SharedPrefs.getNotificationCallPatternFacebook(context));

                BleGattServerCentral server = BleGattServerCentral.getInstance(context);
                byte[] cmd = CmdCNS.dscC9(notificationUID, 0,  1, callInfo.motor, callInfo.buzzer);
                server.notifyCNS(cmd);
            }
        }
    }

    /**
     * Works like actionFacebook, but uses the Messenger toggle, filter flag and pattern, the
     * "facebook_messenger" UID key and the friend list from getSnsFriends(2).
     */
    private void actionFacebookMessenger(String msg) {
        if (msg == null || msg.isEmpty()) {
            return;
        }

        Context context = getApplicationContext();
        //バイブがオフになっている場合は走らない
        if (!SharedPrefs.getNotificationFacebookMessenger(context)) {
            return;
        }

        //送信元名とのフィルター処理

        //フィルターがかかっているかチェック
        if (!SharedPrefs.getNotificationFilterEnableFacebookMessenger(context)) {
            long notificationUID = ShareDataAccess.getNotificationUID("facebook_messenger");
            NotificationCallInfo callInfo = NotificationCallInfo.getInfoFromPattern(SharedPrefs.getNotificationCallPatternFacebookMessenger(context));

            BleGattServerCentral server = BleGattServerCentral.getInstance(context);
            byte[] cmd = CmdCNS.dscC9(notificationUID, 0,  1, callInfo.motor, callInfo.buzzer);
            server.notifyCNS(cmd);
            return;
        }

        // The friend list is read again from the database on every filtered message. Each friend
        // whose name appears in msg sends one command.
        WatchAppDbClient watchAppDbClient = new WatchAppDbClient(context);
        List<String> friendsList = watchAppDbClient.getSnsFriends(2);
        for(String friend : friendsList) {
            if(msg.contains(friend) == true) {
                long notificationUID = ShareDataAccess.getNotificationUID("facebook_messenger");
                NotificationCallInfo callInfo = NotificationCallInfo.getInfoFromPattern(SharedPrefs.getNotificationCallPatternFacebookMessenger(context));

                BleGattServerCentral server = BleGattServerCentral.getInstance(context);
                byte[] cmd = CmdCNS.dscC9(notificationUID, 0,  1, callInfo.motor, callInfo.buzzer);
                server.notifyCNS(cmd);
            }
        }
    }

    /**
     * Sends one command with no content check when the Twitter toggle is on. The UID key is
     * "twitter" and the pattern is the Twitter pattern. The other single-source actions below
     * follow this same shape.
     */
    private void actionTwitter() {
        Context context = getApplicationContext();
        //バイブがオフになっている場合は走らない
        if (!SharedPrefs.getNotificationTwitter(context)) {
            return;
        }

        long notificationUID = ShareDataAccess.getNotificationUID("twitter");
        NotificationCallInfo callInfo = NotificationCallInfo.getInfoFromPattern(SharedPrefs.getNotificationCallPatternTwitter(context));

        BleGattServerCentral server = BleGattServerCentral.getInstance(context);
        byte[] cmd = CmdCNS.dscC9(notificationUID, 0,  1, callInfo.motor, callInfo.buzzer);
        server.notifyCNS(cmd);
    }

    /**
     * Same as actionTwitter, with the Instagram toggle, the Instagram pattern and the "instagram"
     * UID key.
     */
    private void actionInstagram() {
        Context context = getApplicationContext();
        //バイブがオフになっている場合は走らない
        if (!SharedPrefs.getNotificationInstagram(context)) {
            return;
        }

        long notificationUID = ShareDataAccess.getNotificationUID("instagram");
        NotificationCallInfo callInfo = NotificationCallInfo.getInfoFromPattern(SharedPrefs.getNotificationCallPatternInstagram(context));

        BleGattServerCentral server = BleGattServerCentral.getInstance(context);
        byte[] cmd = CmdCNS.dscC9(notificationUID, 0,  1, callInfo.motor, callInfo.buzzer);
        server.notifyCNS(cmd);
    }

    /**
     * Same as actionTwitter, with the Hangout toggle, the Hangout pattern and the "hangout" UID
     * key.
     */
    private void actionHangout() {
        Context context = getApplicationContext();
        //バイブがオフになっている場合は走らない
        if (!SharedPrefs.getNotificationHangout(context)) {
            return;
        }

        long notificationUID = ShareDataAccess.getNotificationUID("hangout");
        NotificationCallInfo callInfo = NotificationCallInfo.getInfoFromPattern(SharedPrefs.getNotificationCallPatternHangout(context));

        BleGattServerCentral server = BleGattServerCentral.getInstance(context);
        byte[] cmd = CmdCNS.dscC9(notificationUID, 0,  1, callInfo.motor, callInfo.buzzer);
        server.notifyCNS(cmd);
    }

    /**
     * Same as actionTwitter, with the WeChat toggle, the WeChat pattern and the "wechat" UID key.
     */
    private void actionWeChat() {
        Context context = getApplicationContext();
        //バイブがオフになっている場合は走らない
        if (!SharedPrefs.getNotificationWeChat(context)) {
            return;
        }

        long notificationUID = ShareDataAccess.getNotificationUID("wechat");
        NotificationCallInfo callInfo = NotificationCallInfo.getInfoFromPattern(SharedPrefs.getNotificationCallPatternWeChat(context));

        BleGattServerCentral server = BleGattServerCentral.getInstance(context);
        byte[] cmd = CmdCNS.dscC9(notificationUID, 0,  1, callInfo.motor, callInfo.buzzer);
        server.notifyCNS(cmd);
    }

    /**
     * Same as actionTwitter, with the WhatsApp toggle, the WhatsApp pattern and the "whatsapp" UID
     * key.
     */
    private void actionWhatsApp() {
        Context context = getApplicationContext();
        //バイブがオフになっている場合は走らない
        if (!SharedPrefs.getNotificationWhatsApp(context)) {
            return;
        }

        long notificationUID = ShareDataAccess.getNotificationUID("whatsapp");
        NotificationCallInfo callInfo = NotificationCallInfo.getInfoFromPattern(SharedPrefs.getNotificationCallPatternWhatsApp(context));

        BleGattServerCentral server = BleGattServerCentral.getInstance(context);
        byte[] cmd = CmdCNS.dscC9(notificationUID, 0,  1, callInfo.motor, callInfo.buzzer);
        server.notifyCNS(cmd);
    }

    /**
     * Same as actionTwitter, with the Viber toggle, the Viber pattern and the "viber" UID key.
     */
    private void actionViber() {

        Context context = getApplicationContext();
        //バイブがオフになっている場合は走らない
        if (!SharedPrefs.getNotificationViber(context)) {
            return;
        }

        long notificationUID = ShareDataAccess.getNotificationUID("viber");
        NotificationCallInfo callInfo = NotificationCallInfo.getInfoFromPattern(SharedPrefs.getNotificationCallPatternViber(context));

        BleGattServerCentral server = BleGattServerCentral.getInstance(context);
        byte[] cmd = CmdCNS.dscC9(notificationUID, 0,  1, callInfo.motor, callInfo.buzzer);
        server.notifyCNS(cmd);
    }

    /**
     * Same as actionTwitter, with the LINE toggle, the LINE pattern and the "line" UID key.
     */
    private void actionLine() {
        Context context = getApplicationContext();
        //バイブがオフになっている場合は走らない
        if (!SharedPrefs.getNotificationLine(context)) {
            return;
        }

        long notificationUID = ShareDataAccess.getNotificationUID("line");
        NotificationCallInfo callInfo = NotificationCallInfo.getInfoFromPattern(SharedPrefs.getNotificationCallPatternLine(context));

        BleGattServerCentral server = BleGattServerCentral.getInstance(context);
        byte[] cmd = CmdCNS.dscC9(notificationUID, 0,  1, callInfo.motor, callInfo.buzzer);
        server.notifyCNS(cmd);
    }

    /**
     * Same as actionTwitter, with the LinkedIn toggle, the LinkedIn pattern and the "linkedin" UID
     * key.
     */
    private void actionLinkedIN() {
        Context context = getApplicationContext();
        //バイブがオフになっている場合は走らない
        if (!SharedPrefs.getNotificationLinkedIn(context)) {
            return;
        }

        long notificationUID = ShareDataAccess.getNotificationUID("linkedin");
        NotificationCallInfo callInfo = NotificationCallInfo.getInfoFromPattern(SharedPrefs.getNotificationCallPatternLinkedIn(context));

        BleGattServerCentral server = BleGattServerCentral.getInstance(context);
        byte[] cmd = CmdCNS.dscC9(notificationUID, 0,  1, callInfo.motor, callInfo.buzzer);
        server.notifyCNS(cmd);
    }

    /**
     * Same as actionTwitter, with the Skype toggle, the Skype pattern and the "skype" UID key.
     */
    private void actionSkype() {
        Context context = getApplicationContext();
        //バイブがオフになっていう場合は走らない
        if (!SharedPrefs.getNotificationSkype(context)) {
            return;
        }

        long notificationUID = ShareDataAccess.getNotificationUID("skype");
        NotificationCallInfo callInfo = NotificationCallInfo.getInfoFromPattern(SharedPrefs.getNotificationCallPatternSkype(context));

        BleGattServerCentral server = BleGattServerCentral.getInstance(context);
        byte[] cmd = CmdCNS.dscC9(notificationUID, 0,  1, callInfo.motor, callInfo.buzzer);
        server.notifyCNS(cmd);
    }

    /**
     * Same as actionTwitter, with the Uber toggle, the Uber pattern and the "uber" UID key.
     */
    private void actionUber() {
        Context context = getApplicationContext();
        //バイブがオフになっいている場合は走らない
        if (!SharedPrefs.getNotificationUber(context)) {
            return;
        }

        long notificationUID = ShareDataAccess.getNotificationUID("uber");
        NotificationCallInfo callInfo = NotificationCallInfo.getInfoFromPattern(SharedPrefs.getNotificationCallPatternUber(context));

        BleGattServerCentral server = BleGattServerCentral.getInstance(context);
        byte[] cmd = CmdCNS.dscC9(notificationUID, 0,  1, callInfo.motor, callInfo.buzzer);
        server.notifyCNS(cmd);
    }

    /**
     * Same as actionTwitter, with the Snapchat toggle, the Snapchat pattern and the "snapchat" UID
     * key.
     */
    private void actionSnapChat() {
        Context context = getApplicationContext();
        //バイブがオフになっている場合は走らない
        if (!SharedPrefs.getNotificationSnapChat(context)) {
            return;
        }

        long notificationUID = ShareDataAccess.getNotificationUID("snapchat");
        NotificationCallInfo callInfo = NotificationCallInfo.getInfoFromPattern(SharedPrefs.getNotificationCallPatternSnapChat(context));

        BleGattServerCentral server = BleGattServerCentral.getInstance(context);
        byte[] cmd = CmdCNS.dscC9(notificationUID, 0,  1, callInfo.motor, callInfo.buzzer);
        server.notifyCNS(cmd);
    }

    /**
     * Serves both the Weibo and Weico packages, so turning this toggle off silences both.
     */
    private void actionWeibo() {
        Context context = getApplicationContext();
        //バイブがオフになっている場合は走らない
        if (!SharedPrefs.getNotificationWeibo(context)) {
            return;
        }

        long notificationUID = ShareDataAccess.getNotificationUID("weibo");
        NotificationCallInfo callInfo = NotificationCallInfo.getInfoFromPattern(SharedPrefs.getNotificationCallPatternWeibo(context));

        BleGattServerCentral server = BleGattServerCentral.getInstance(context);
        byte[] cmd = CmdCNS.dscC9(notificationUID, 0,  1, callInfo.motor, callInfo.buzzer);
        server.notifyCNS(cmd);
    }

    /**
     * The inbox toggle wins when it is on, and the send uses the "inbox" key and pattern. When it
     * is off and mail is on, a send happens only if the default mail app is the package named
     * below. That send uses the mail key and pattern but does not apply the mail sender filter.
     */
    private void actionInbox() {
        Context context = getApplicationContext();
        //バイブがオフになっている場合は走らない
        if (SharedPrefs.getNotificationInbox(context)) {

            long notificationUID = ShareDataAccess.getNotificationUID("inbox");
            NotificationCallInfo callInfo = NotificationCallInfo.getInfoFromPattern(SharedPrefs.getNotificationCallPatternInbox(context));

            BleGattServerCentral server = BleGattServerCentral.getInstance(context);
            byte[] cmd = CmdCNS.dscC9(notificationUID, 0,  1, callInfo.motor, callInfo.buzzer);
            server.notifyCNS(cmd);
        } else if (SharedPrefs.getNotificationMail(context) &&
                "com.google.android.apps.inbox".equals(Common.defaultMailAppCheck(getApplicationContext()))) {
            //メールのバイブがオンになっている場合はバイブする
            long notificationUID = ShareDataAccess.getNotificationUID("mail");
            NotificationCallInfo callInfo = NotificationCallInfo.getInfoFromPattern(SharedPrefs.getNotificationCallPatternMail(context));

            BleGattServerCentral server = BleGattServerCentral.getInstance(context);
            byte[] cmd = CmdCNS.dscC9(notificationUID, 0,  1, callInfo.motor, callInfo.buzzer);
            server.notifyCNS(cmd);
        }
    }

    /**
     * Builds the fixed foreground notification on channel "BG_CHANNEL_ID" with the given text.
     * Notification id 1 is reused, so another call would replace this notification rather than add
     * one.
     */
    private void notifyMsgService2001(Context context, String msg) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "BG_CHANNEL_ID")
                .setSmallIcon(R.mipmap.ic_notify)
                .setContentTitle(context.getString(R.string.app_name))
                .setShowWhen(false)
                .setContentText(msg)
                ;
        // From API level 34 onward the three-argument startForeground is used, with 512 passed as
        // the foreground service type; earlier levels use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            //UPSIDE_DOWN_CAKEでの処理対応
            startForeground(1, builder.build(), 512);
        } else {
            startForeground(1, builder.build());
        }
    }

    private void notifyMsgServiceStop2001() {
        // Passing true also removes the foreground notification posted in onCreate.
        stopForeground(true);
    }

    /**
     * Static so callers can check the grant without a running service; it reads everything through
     * WatchAppApplication.getApp().
     */
    public static boolean isNotificationListenerAccessGranted() {
        // From API level 27, NotificationManager answers directly for this component. A null
        // manager counts as not granted.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            ComponentName listenerName = new ComponentName(WatchAppApplication.getApp().getPackageName(), WatchAppNotificationListenerService.class.getCanonicalName());
            NotificationManager notificationManager = (NotificationManager) WatchAppApplication.getApp().getSystemService(Context.NOTIFICATION_SERVICE);
            return notificationManager == null ? false : notificationManager.isNotificationListenerAccessGranted(listenerName);
        } else {
            // Below API level 27, the secure setting lists enabled listeners separated by colons.
            // A null or empty value means no listener is enabled, and the method returns false.
            String enabledListeners = Settings.Secure.getString(WatchAppApplication.getApp().getContentResolver(), "enabled_notification_listeners");
            if (enabledListeners != null && !enabledListeners.isEmpty()) {
                // An entry counts only if it starts with this package name and ends with this
                // class's canonical name, as in
                // "pkg/pkg.service.WatchAppNotificationListenerService". The first such entry
                // returns true, and no match returns false.
                for (String listener : enabledListeners.split(":")) {
                    if (listener != null
                            && listener.startsWith(WatchAppApplication.getApp().getPackageName())
                            && listener.endsWith(WatchAppNotificationListenerService.class.getCanonicalName())) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
