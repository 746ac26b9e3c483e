/*
 * Decides whether a Gmail notification on the phone should make the watch vibrate or beep over
 * BLE, and can filter by sender using the Gmail API. Both entry actions check the preferences.
 * With the sender filter on, contacts permission granted and credentials available, they confirm
 * each account's auth token on a background task. They then queue a CallGmailApi task that
 * compares the senders of recent messages with the addresses of chosen contacts. Otherwise they
 * alert the watch without filtering and may switch the filter preference off. Static timestamps, a
 * serial task queue and per-account message ids kept in SharedPrefs carry state between
 * notifications.
 */
package jp.co.norvazo.cal.w770.util;

import android.Manifest;
import android.app.Notification;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.service.notification.StatusBarNotification;

import androidx.core.content.PermissionChecker;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.ListMessagesResponse;
import com.google.api.services.gmail.model.Message;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import jp.co.norvazo.cal.w770.WatchAppApplication;
import jp.co.norvazo.cal.w770.activity.NotificationDetailGMailActivity;
import jp.co.norvazo.cal.w770.activity.NotificationGmailActivity;
import jp.co.norvazo.cal.w770.ble.BleGattServerCentral;
import jp.co.norvazo.cal.w770.model.ContactData;
import jp.co.norvazo.cal.w770.model.NotificationCallInfo;

public class GmailNotification {
    static private volatile String targetMailAccount = "";
    /**
     * Maps each account to the Gmail internal date, in epoch milliseconds, of the last message
     * whose sender matched the filter. Messages older than this end that account's scan in
     * CallGmailApi.
     */
    static private volatile Map<String, Long> gmailNotificationCheckTimeMap = new HashMap<>();
    /**
     * Global cutoff, in epoch milliseconds, moved to "now" whenever the watch is alerted without
     * filtering or a Gmail API call fails. Messages with an earlier internal date end every
     * account's scan, so mail already covered by such an alert does not raise a second one.
     */
    static private volatile long allGmailNotificationCheckTime = 0;
    /**
     * True while a CallGmailApi task is running. It is read and written only inside the
     * callGmailApis lock, set by onCallGmailApi and cleared by onPostExecute when no task is
     * waiting.
     */
    static private volatile boolean isCallGmailApi = false;
    /**
     * FIFO of CallGmailApi tasks waiting for the running one to finish. The list object itself is
     * the lock that guards both it and isCallGmailApi.
     */
    static private volatile List<CallGmailApi> callGmailApis = new ArrayList<>();

    static ContentResolver mGetCResolver = null;

    /**
     * Written by updateLastNotificationTime. actionGmailWithFiltering sets it on its no-filter and
     * no-alert paths instead of moving the global Gmail cutoff.
     */
    static private volatile long lastNotificationTime_ms;

    public static void updateLastNotificationTime(long time_ms){
        lastNotificationTime_ms = time_ms;
    }
    public static void updateLastNotificationTime(){
        updateLastNotificationTime(System.currentTimeMillis());
    }
    /**
     * Setting this to the current time makes any later CallGmailApi run stop at messages received
     * before this moment.
     */
    public static void updateAllGmailNotificationCheckTime(){
        allGmailNotificationCheckTime = System.currentTimeMillis();
    }

    /**
     * Entry point for a Gmail notification. If Gmail alerts, the filter and READ_CONTACTS are all
     * on and NotificationGmailActivity is set, the sender filter runs after a token check. If the
     * filter is on but one of those is missing, the filter preference is switched off and the
     * watch is alerted. With the filter off, it alerts using the Gmail pattern. With Gmail alerts
     * off, it uses the generic mail pattern, but only when Gmail is the default mail app.
     * Otherwise it only records the time.
     */
    public static void actionGmailWithFiltering(final Context context, final Notification notification){
        // メール通知の許可・不許可
        if(true == SharedPrefs.getNotificationGmail(context)) {
            if (true == SharedPrefs.getNotificationFilterEnableGmail(context)) {
                Logger.d("[#659] GmailフィルタON");
                // 連絡先リストへのアクセス権限取得の確認
                if(PackageManager.PERMISSION_GRANTED == PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)){
                    Logger.d("[#659] 連絡先リストへのアクセス権限あり");
                    // 全アカウントの認証トークンが取得できるかを確認する。
                    final NotificationGmailActivity notificationGmailActivity = NotificationDetailGMailActivity.notificationGmailActivity;

                    if(notificationGmailActivity != null) {
                        final String[] gmailAccounts = notificationGmailActivity.getAccountNames();

                        // Tokens are fetched off the main thread because
                        // GoogleAccountCredential.getToken blocks on network and account-manager
                        // work. A null gmailAccounts array throws in the for-each loop, and like
                        // any exception here it ends as false.
                        new AsyncTask<Void, Void, Boolean>() {
                            @Override
                            protected Boolean doInBackground(Void... params) {
                                try {
                                    final int gmailAccountCount = (gmailAccounts != null) ? gmailAccounts.length : 0;
                                    int gmailCredCount = 0;

                                    for(String accountName: gmailAccounts){
                                        Logger.d("[#659] accountName : " + accountName);
                                        // The credential is read through the static field rather
                                        // than the captured local. A null credential is simply not
                                        // counted, which makes the final comparison fail.
                                        GoogleAccountCredential credential = NotificationDetailGMailActivity.notificationGmailActivity.getCredential(accountName);
                                        if(null != credential){
                                            // The returned token is discarded: the call only
                                            // proves that a token can be obtained. A failure
                                            // throws, and the catch turns it into false.
                                            credential.getToken();
                                            gmailCredCount++;
                                        }
                                    }

                                    // すべてのアカウントOK --> return true
                                    if(gmailAccountCount != 0){
                                        return gmailAccountCount == gmailCredCount;
                                    }
                                    // 取得失敗 --> return false
                                    return false;
                                }
                                catch (Exception e) {
                                    return false;
                                }
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                if (result == true) {
                                    Logger.d("[#659] 認証トークンOK GmailフィルタON通知");
                                    // Sends nothing by itself: the watch is alerted later by
                                    // CallGmailApi, and only if a sender matches.
                                    GmailNotification.chkAfterVersionGmailFiltering(context, notification);
                                } else {
                                    Logger.d("[#659] 認証トークンNG GmailフィルタON->OFF 自動切替え");
                                    SharedPrefs.storeNotificationFilterEnableGmail(context, false);
                                    Logger.d("[#659] GmailフィルタOFF通知");
                                    GmailNotification.updateAllGmailNotificationCheckTime();
                                    GmailNotification.runGmailNotificationToWatch(context);
                                }
                            }
                        }.execute();
                    }
                    else{
                        Logger.d("[#659] GmailフィルタON->OFF 自動切替え");
                        SharedPrefs.storeNotificationFilterEnableGmail(context, false);
                        Logger.d("[#659] GmailフィルタOFF通知");
                        GmailNotification.updateAllGmailNotificationCheckTime();
                        GmailNotification.runGmailNotificationToWatch(context);
                    }
                }
                else{
                    // 連絡先リストへのアクセス権限無しがフィルタ有効になっているので、フィルタ無効にしておく。
                    if(PackageManager.PERMISSION_GRANTED != PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)){
                        Logger.d("[#659] GmailフィルタON -> OFF 自動切替え");
                        SharedPrefs.storeNotificationFilterEnableGmail(context, false);
                    }
                    // From here the watch is alerted for every Gmail notification, and the cutoff
                    // is moved so a pending filter scan skips this mail.
                    Logger.d("[#659] GmailフィルタOFF通知");
                    GmailNotification.updateAllGmailNotificationCheckTime();

                    GmailNotification.runGmailNotificationToWatch(context);
                }
            }
            else {
                // With the filter off every Gmail notification reaches the watch. Only
                // lastNotificationTime_ms is updated on this path, not the global cutoff.
                Logger.d("20171204フィルタOFF通知処理済みタイムスタンプ更新");
                GmailNotification.updateLastNotificationTime();
                GmailNotification.runGmailNotificationToWatch(context);
            }
        }
        else if(true == SharedPrefs.getNotificationMail(context) &&
            "com.google.android.gm".equals(Common.defaultMailAppCheck(context))){
            GmailNotification.updateLastNotificationTime();
            GmailNotification.runMailNotificationToWatch(context);
        }
        else{
            GmailNotification.updateLastNotificationTime();
        }
    }

    /**
     * Looks up the notification UID kept for "gmail" and builds motor and buzzer settings from the
     * stored Gmail call pattern. It then sends a CNS command through the BleGattServerCentral
     * singleton. CallGmailApi calls it from both the background and main threads.
     */
    public static void runGmailNotificationToWatch(final Context context){
        long nUid = ShareDataAccess.getNotificationUID("gmail");
        Logger.d("[#659] runGmailNotificationToWatch(Gmailのパターンで通知)");
        // メール関連の通知情報はSharedPrefsから取得する。
        Logger.d("20171204runGmailNotificationToWatch");
        NotificationCallInfo notificationCallInfo = NotificationCallInfo.getInfoFromPattern(SharedPrefs.getNotificationCallPatternGMail(context));
        BleGattServerCentral.getInstance(context).notifyCNS(CmdCNS.dscC9(
                nUid, 0,
                1, notificationCallInfo.motor,
                notificationCallInfo.buzzer));
    }

    /**
     * Same as runGmailNotificationToWatch, but uses the "mail" UID and the generic mail call
     * pattern.
     */
    private static void runMailNotificationToWatch(final Context context){
        long nUid = ShareDataAccess.getNotificationUID("mail");

        Logger.d("[#659] runMailNotificationToWatch(メールのパターンで通知)");
        NotificationCallInfo notificationCallInfo = NotificationCallInfo.getInfoFromPattern(SharedPrefs.getNotificationCallPatternMail(context));
        BleGattServerCentral.getInstance(context).notifyCNS(CmdCNS.dscC9(
                nUid, 0,
                1, notificationCallInfo.motor,
                notificationCallInfo.buzzer));
    }
    /**
     * Returns an array parallel to notification.actions holding the Intent behind each action's
     * PendingIntent. A slot stays null when the action or its Intent can't be resolved. The whole
     * result is null when the notification has no actions. The Intent is reached by reflection
     * into framework internals: IntentSender.getTarget, then ActivityManagerNative.getDefault,
     * then getIntentForIntentSender.
     */
    private static Intent[] getActionIntentFromNotification(Notification notification)
    {
        Logger.enter();
        // Nullチェック
        if (null == notification) {
            Logger.e("notification is null");
            return null;
        }
        if (null == notification.actions) {
            Logger.e("notification.actions is null");
            return null;
        }
        if(notification.actions.length <= 0) {
            Logger.e("notification.actions.length <= 0");
            return null;
        }
        // 戻り値となるIntentをアクション分用意する
        Intent[] intent = new Intent[notification.actions.length];

        for (int i = 0; i < notification.actions.length; i++) {
            // 取得できなかったアクションのIntentはnullのまま
            intent[i] = null;
            Notification.Action action = notification.actions[i];
            if (null == action) {
                continue;
            }
            // アクションのPendingIntentからリフレクションでIntentを取得する
            // (IntentSender.getTarget() → IActivityManager.getIntentForIntentSender())

            IntentSender is = action.actionIntent.getIntentSender();
            if (null == is) {
                continue;
            }

            // Class.forName and getDeclaredMethod report a missing class or method by throwing,
            // which the catch below handles. The null checks mainly guard the values returned by
            // invoke.
            try {
                // ActivityManagerNative の取得
                Class<?> amnClass = Class.forName("android.app.ActivityManagerNative");
                if(null == amnClass){
                    Logger.e("android.app.ActivityManagerNative NOT FOUND");
                    continue;
                }

                // IIntentSender の取得
                Class<?> iisClass = Class.forName("android.content.IIntentSender");
                if (null == iisClass) {
                    Logger.e("android.content.IIntentSender NOT FOUND");
                    continue;
                }

                // target = IntentSender.getTarget() の取得とアクセス
                Method getTarget = is.getClass().
                        getDeclaredMethod("getTarget");
                if (null == getTarget) {
                    Logger.e("IntentSender.getTarget NOT FOUND");
                    continue;
                }
                // IIntentSender
                Object target = getTarget.invoke(is);
                if (null == target) {
                    Logger.e("iIntentSender is null");
                    continue;
                }

                // IActivityManager = ActivityManagerNative.getDefault()の取得とアクセス
                Method getDefault =
                        amnClass.getDeclaredMethod("getDefault");
                if (null == getDefault) {
                    Logger.e("ActivityManagerNative.getDefault NOT FOUND");
                    continue;
                }
                // IActivityManager
                Object am = getDefault.invoke(null);
                if (null == am) {
                    Logger.e("IActivityManager is null");
                    continue;
                }

                Method getIntentForIntentSender =
                        am.getClass().getDeclaredMethod("getIntentForIntentSender",
                                iisClass);
                if (null == getIntentForIntentSender) {
                    Logger.e("IActivityManager.getIntentForIntentSender NOT FOUND");
                    continue;
                }

                intent[i] = (Intent)
                        getIntentForIntentSender.invoke(am, target);
                if (null == intent[i]) {
                    Logger.e("Intent is null");
                    continue;
                }
            }
            catch (NoSuchMethodException |
                    ClassNotFoundException |
                    IllegalArgumentException |
                    IllegalAccessException |
                    InvocationTargetException e) {
                // A reflective failure is printed and leaves this slot null, and the loop moves on
                // to the next action.
                e.printStackTrace();
            }
        }
        return intent;
    }

    /**
     * Builds the pick list of contacts that have email addresses, using two Contacts Provider
     * queries. Email rows are grouped by contact id, and each contact with a display name and at
     * least one address becomes a ContactData whose subText holds its addresses joined by ", ".
     * Any exception is swallowed, so the result may be partial or empty. The list is sorted by
     * lower-cased display name.
     */
    public static List<ContactData> getMailContactList(Context context){
        Set<ContactData> contactDataSet = new HashSet<>();
        Cursor contactCur = null;
        Cursor mailCur = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();

            // コンタクトIDとメールアドレスのマップ
            Map<String, StringBuilder> contactEmailMap = new HashMap<>();

            // 1) メールアドレス一覧を取得し、コンタクトIDとメールアドレスをマップ化
            mailCur = contentResolver.query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Email.DATA1 + " LIKE ?",
                    new String[]{"%@%"}, null);
            if (mailCur != null) {
                while (mailCur.moveToNext()) {
                    String id = mailCur.getString(mailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
                    String email = mailCur.getString(mailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));

                    // Joins the addresses in cursor order. Example: contact 7 with rows a@x and
                    // b@y ends as "a@x, b@y".
                    StringBuilder emails = contactEmailMap.get(id);
                    if(emails==null){
                        emails = new StringBuilder();
                        emails.append(email);
                        // id紐づけて保存
                        contactEmailMap.put(id,emails);
                    }else{
                        emails.append(", ");
                        emails.append(email);
                    }
                }
            }

            // 2) コンタクト一覧を取得
            contactCur = contentResolver
                    .query(ContactsContract.Contacts.CONTENT_URI,
                            null, null, null, null);

            // 取得したコンタクトIDのメールが存在する場合、セットに追加する
            if (contactCur != null) {
                while (contactCur.moveToNext()) {
                    String contactId = contactCur.getString(contactCur.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = contactCur.getString(contactCur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    // Rows missing an id or name are skipped, as are contacts with no collected
                    // address. This ensures displayName is non-null for the sort below.
                    if (contactId != null && name != null) {
                        StringBuilder emails = contactEmailMap.get(contactId);
                        if(emails!= null){
                            ContactData contactData = new ContactData();

                            contactData._id = contactId;
                            contactData.displayName = name;
                            contactData.subText = emails.toString();

                            contactDataSet.add(contactData);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
        }
        finally {
            // Both cursors are closed in finally, whether the queries succeeded or threw.
            if(contactCur != null && ! contactCur.isClosed()) {
                contactCur.close();
            }
            if(mailCur != null && ! mailCur.isClosed()) {
                mailCur.close();
            }
        }
        // ソート
        List<ContactData> contactDataList = new ArrayList<>(contactDataSet);
        Collections.sort(contactDataList, new Comparator<ContactData>() {
            @Override
            public int compare(ContactData c1, ContactData c2) {
                return c1.displayName.toLowerCase(Locale.getDefault()).compareTo(
                        c2.displayName.toLowerCase(Locale.getDefault()));
            }
        });
        return contactDataList;
    }

    // 通知内容をログ出力するデバッグ用メソッド。
    public static void debugNotification(StatusBarNotification sbn, Context context, boolean isMatchingForKisekae){
        String sbnPackageName = sbn.getPackageName();
        Notification sbnNotification = sbn.getNotification();
        String sbnTitle = null;
        if (sbnNotification.extras.containsKey(Notification.EXTRA_TITLE)) {
            CharSequence cs = sbnNotification.extras.getCharSequence(Notification.EXTRA_TITLE);
            if (cs != null) {
                sbnTitle = cs.toString();
            }
        }

        String sbnText = null;
        if (sbnNotification.extras.containsKey(Notification.EXTRA_TEXT)) {
            CharSequence cs = sbnNotification.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (cs != null) {
                sbnText = cs.toString();
            }
        }
        String log = "";

        //タイムスタンプの作成
        Date date = new Date(System.currentTimeMillis());
        // The pattern itself contains commas, so date, time and milliseconds fill three CSV
        // columns, matching the first three header titles. The time is formatted in UTC with
        // Locale.US.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd,HH:mm:ss,SSS,", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        log += sdf.format(date);

        // パッケージ名
        log += sbnPackageName + ",";

        // タイトル
        log += sbnTitle + ",";

        // 本文
        log += sbnText + ",";

        //タイムスタンプTitle
        String titles = "yyyy/MM/dd,HH:mm:ss,SSS,";

        // パッケージ名タイトル
        titles += "packageName,";

        //タイトルのタイトル
        titles += "title,";

        //本文タイトル
        titles += "text,";

        titles += "notification.priority,";
        log += sbnNotification.priority + ",";

        titles += "notification.category,";
        log += sbnNotification.category + ",";

        // 以下はlogに書き出してみたもの
        titles += "sbn.toString(),";
        log += sbn.toString();

        // Every non-null extra is appended as 【key:value】 in the same column as sbn.toString().
        for(String key: sbnNotification.extras.keySet()){
            Object val = sbnNotification.extras.get(key);
            if(val != null){
                log += "【" + key + ":" + val.toString() + "】";
            }
        }

        log += ",";

        titles += "notification.toString(),";
        log += sbnNotification.toString() + ",";

        // 上記の各項目で拾いきれていないものが出ないかどうかを確かめるため、生表示。
        titles += "notification.extras.android.textLines,";
        log += sbnNotification.extras.getCharSequence("android.textLines") + ",";
        titles += "notification.extras.android.bigText,";
        log += sbnNotification.extras.getCharSequence("android.bigText") + ",";
        titles += "notification.extras.android.summaryText,";
        log += sbnNotification.extras.getCharSequence("android.summaryText") + ",";
        titles += "notification.extras.android.infoText,";
        log += sbnNotification.extras.getCharSequence("android.infoText") + ",";
        titles += "notification.extras.android.subText\",";
        log += sbnNotification.extras.getCharSequence("android.subText\"") + ",";
        titles += "notification.extras.android.text,";
        log += sbnNotification.extras.getCharSequence("android.text") + ",";
        titles += "notification.extras.android.title,";
        log += sbnNotification.extras.getCharSequence("android.title") + ",";

        // アクションのタイトル欄
        for(int i = 0; i < 10; i ++){
            titles += "notification.actions[" + i + "],";
        }

        Notification notification = sbnNotification;

        if (null != notification.actions) {

            // アクション情報から生成したPendingIntentからIntentを取得
            Intent[] actionIntents = getActionIntentFromNotification(notification);

            // 各アクション単位で繰り返し
            for (int i = 0; i < notification.actions.length; i++) {
                Notification.Action action = notification.actions[i];

                // アクションTitle の出力
                log += action.title;

                // アクションIntentの出力
                // 対応するActionIntentが取得できているときのみ
                if(null != actionIntents){
                    log += "『";
                    log += actionIntents[i].toString() + " : ";
                    log += actionIntents[i].getDataString().trim();
                    log += "』";
                }

                // アクションのエクストラ情報
                Bundle extras = action.getExtras();
                for(String key: extras.keySet()){
                    Object val = extras.get(key);
                    if(val != null){
                        log += "【" + key + ":" + val.toString() + "】";
                    }
                }
                // アクションごとに「,」を出力
                log += ",";
            }
        }

        // CR and LF are replaced with visible markers so each record stays on a single log line.
        log =  log.replaceAll("\r","【￥r】");
        log =  log.replaceAll("\n","【￥n】");

        Logger.v(titles);
        Logger.v(log);
    }

    // ネットワークアクセス可能な状態かチェック
    public static boolean isConnectedNetwork(final Context context){
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo nInfo = cm.getActiveNetworkInfo();
        boolean bResult = false;
        if (nInfo != null){
            // ネットワークアクセス可能な状態か否かを返す
            bResult = nInfo.isConnected();
        }
        return bResult;
    }

    /**
     * Same decision tree as actionGmailWithFiltering, with three differences. A missing
     * READ_CONTACTS permission always switches the filter off. The filter-off path moves the
     * global cutoff. The mail fallback and the no-alert path also move the global cutoff instead
     * of lastNotificationTime_ms. As a result, every unfiltered alert from here makes later filter
     * scans ignore older mail.
     */
    public static void actionGmailAfterVersionWithFiltering(final Context context, final Notification notification){
        // メール通知の許可・不許可
        if(true == SharedPrefs.getNotificationGmail(context)) {
            if (true == SharedPrefs.getNotificationFilterEnableGmail(context)) {
                Logger.d("[#659] GmailフィルタON");
                // 連絡先リストへのアクセス権限取得の確認
                if(PackageManager.PERMISSION_GRANTED == PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)){
                    Logger.d("[#659] 連絡先リストへのアクセス権限あり");
                    // 全アカウントの認証トークンが取得できるかを確認する。
                    final NotificationGmailActivity notificationGmailActivity = NotificationDetailGMailActivity.notificationGmailActivity;

                    if(notificationGmailActivity != null) {
                        final String[] gmailAccounts = notificationGmailActivity.getAccountNames();

                        // Same token check as in actionGmailWithFiltering: true only when at least
                        // one account exists and each has a credential whose token can be fetched.
                        new AsyncTask<Void, Void, Boolean>() {
                            @Override
                            protected Boolean doInBackground(Void... params) {
                                try {
                                    final int gmailAccountCount = (gmailAccounts != null) ? gmailAccounts.length : 0;
                                    int gmailCredCount = 0;

                                    for(String accountName: gmailAccounts){
                                        Logger.d("[#659] accountName : " + accountName);
                                        GoogleAccountCredential credential = NotificationDetailGMailActivity.notificationGmailActivity.getCredential(accountName);
                                        if(null != credential){
                                            credential.getToken();
                                            gmailCredCount++;
                                        }
                                    }

                                    // すべてのアカウントOK --> return true
                                    if(gmailAccountCount != 0){
                                        return gmailAccountCount == gmailCredCount;
                                    }
                                    // 取得失敗 --> return false
                                    return false;
                                }
                                catch (Exception e) {
                                    return false;
                                }
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                // On failure, the filter is turned off and an unfiltered alert is
                                // sent, exactly as in actionGmailWithFiltering.
                                if (result == true) {
                                    Logger.d("[#659] 認証トークンOK GmailフィルタON通知");
                                    GmailNotification.chkAfterVersionGmailFiltering(context, notification);
                                } else {
                                    Logger.d("[#659] 認証トークンNG GmailフィルタON->OFF 自動切替え");
                                    SharedPrefs.storeNotificationFilterEnableGmail(context, false);
                                    Logger.d("[#659] GmailフィルタOFF通知");
                                    GmailNotification.updateAllGmailNotificationCheckTime();
                                    GmailNotification.runGmailNotificationToWatch(context);
                                }
                            }
                        }.execute();
                    }
                    else{
                        Logger.d("[#659] GmailフィルタON->OFF 自動切替え");
                        SharedPrefs.storeNotificationFilterEnableGmail(context, false);
                        Logger.d("[#659] GmailフィルタOFF通知");
                        GmailNotification.updateAllGmailNotificationCheckTime();
                        GmailNotification.runGmailNotificationToWatch(context);
                    }
                }
                else{
                    Logger.d("[#659] GmailフィルタON->OFF 自動切替え");
                    SharedPrefs.storeNotificationFilterEnableGmail(context, false);
                    Logger.d("[#659] GmailフィルタOFF通知");
                    GmailNotification.updateAllGmailNotificationCheckTime();
                    GmailNotification.runGmailNotificationToWatch(context);
                }
            }
            else {
                // With the filter off, every notification alerts the watch and moves the global
                // cutoff.
                Logger.d("[#659] GmailフィルタOFF通知");
                GmailNotification.updateAllGmailNotificationCheckTime();
                GmailNotification.runGmailNotificationToWatch(context);
            }
        }
        else if(true == SharedPrefs.getNotificationMail(context) &&
                "com.google.android.gm".equals(Common.defaultMailAppCheck(context))){
            GmailNotification.updateAllGmailNotificationCheckTime();
            GmailNotification.runMailNotificationToWatch(context);
        }
        else{
            GmailNotification.updateAllGmailNotificationCheckTime();
        }
    }

    /**
     * Synchronized on the class so that setup of the shared NotificationGmailActivity and creation
     * of tasks don't interleave. It holds a 60-second wake lock so the device stays awake for the
     * Gmail API calls. A CallGmailApi is queued only for CATEGORY_EMAIL notifications when filter
     * addresses, Gmail clients and accounts all exist. Otherwise nothing is sent to the watch.
     */
    private synchronized static void chkAfterVersionGmailFiltering(final Context context, final Notification notification) {
        Logger.enter();
        WatchAppApplication.getApp().StartWakeLock(60 * 1000);

        if(NotificationDetailGMailActivity.notificationGmailActivity == null){
            Logger.d("[#659] new NotificationGmailActivity()");
            // Creates the shared instance on demand so that the Gmail clients and account names
            // below can be read from it.
            NotificationDetailGMailActivity.notificationGmailActivity = new NotificationGmailActivity();
        }
        // GmailApiを呼ぶ
        final NotificationGmailActivity notificationGmailActivity = NotificationDetailGMailActivity.notificationGmailActivity;
        notificationGmailActivity.setupAndCallGmailApi(context, notification, getFilteringEmailAddress(context));

        final HashMap<String, Gmail> gmailMap = notificationGmailActivity.getGmailMap();
        final String[] gmailAccounts = notificationGmailActivity.getAccountNames();
        List<String> filteringList = getFilteringEmailAddress(context);

        Logger.d("gmailMap : " + gmailMap);
        Logger.d("gmailAccounts : " + gmailAccounts);
        Logger.d("filteringList : " + filteringList);

        // All four conditions must hold. A non-email category, an empty filter list or no Gmail
        // clients ends the attempt without alerting.
        if (notification.category.equals(Notification.CATEGORY_EMAIL) && !filteringList.isEmpty() &&
                !gmailMap.isEmpty() &&
                gmailAccounts != null){
            Logger.d("[#659] フィルタリングされた連絡先リストがある");
            // 各アカウントのメールを排他的に判定する。
            CallGmailApi callGmailApi = new CallGmailApi();
            callGmailApi.setContext(context);
            callGmailApi.setFilteringList(filteringList);
            callGmailApi.setGmailAccounts(gmailAccounts);
            callGmailApi.setGmailMap(gmailMap);
            GmailNotification.onCallGmailApi(callGmailApi);
        }
    }

    /**
     * Runs CallGmailApi tasks one at a time. A task is queued if one is already running; otherwise
     * the task is marked as running and started. The running task's onPostExecute starts the next
     * queued task. chkAfterVersionGmailFiltering reaches this from onPostExecute callbacks, so
     * execute is called on the main thread.
     */
    public static void onCallGmailApi(CallGmailApi callGmailApi){
        synchronized (callGmailApis){
            if(isCallGmailApi){
                Logger.d("[#659] 実行待ちキューに詰める");
                callGmailApis.add(callGmailApi);
            }else{
                isCallGmailApi = true;
                Logger.d("[#659] 通知対象の判定を行う");
                callGmailApi.execute();
            }
        }
    }

    // フィルタ設定された連絡先のメールアドレス一覧を取得する
    private static List<String> getFilteringEmailAddress(Context context) {
        List<String> filteringList = new ArrayList<>();
        List<ContactData> contactDataList = getMailContactList(context);
        String[] filterIds = SharedPrefs.getNotificationGmailFilter(context).split(",");
        if (filterIds.length > 0) {
            for (ContactData contactData : contactDataList) {
                for (String filterId : filterIds) {
                    if (contactData._id.equals(filterId)) {
                        filteringList.add(contactData.subText);
                        break;
                    }
                }
            }
        }
        return filteringList;
    }

    /**
     * One-shot task that decides whether any recent message was sent by a filtered contact and, if
     * so, alerts the watch. All four setters must be called before execute, because doInBackground
     * reads every field. It loads the ids already checked from SharedPrefs, updates them per
     * account, and saves them back in onPostExecute.
     */
    public static class CallGmailApi extends AsyncTask<Boolean, Boolean, Boolean>{
        Context context = null;
        HashMap<String, Gmail> gmailMap = null;
        String[] gmailAccounts = null;
        List<String> filteringList = null;
        /**
         * Maps each account to the message ids already examined, with this run's new ids placed
         * before the stored ones.
         */
        Map<String, List<String>> gmailNotificationCheckIdMap = null;

        public void setContext(Context context){
            this.context = context;
        }
        public void setGmailMap(HashMap<String, Gmail> gmailMap){
            this.gmailMap = gmailMap;
        }
        public void setGmailAccounts(String[] gmailAccounts){
            this.gmailAccounts = gmailAccounts;
        }
        public void setFilteringList(List<String> filteringList){
            this.filteringList = filteringList;
        }

        @Override
        protected Boolean doInBackground(final Boolean... params) {
            Logger.enter();
            try {
                boolean bThis = false;

                gmailNotificationCheckIdMap = getGmailNotificationCheckIdMap(context, gmailAccounts);

                for (String gmailAccount : gmailAccounts) {

                    Gmail gmail = gmailMap.get(gmailAccount);
                    // Zero means an account has no per-account cutoff until its first match is
                    // stored.
                    final long moreThanWhenBackGroundService = 0l;

                    final ListMessagesResponse listResponse =
                            gmail.users().messages().list(gmailAccount)
                                    .setMaxResults(100L) // 100件取得
                                    .setQ("newer_than:1d")
                                    .execute();
                    List<Message> messages = listResponse.getMessages();
                    // No messages in the last day: the account is skipped and its stored ids are
                    // left unchanged in the map.
                    if (messages == null) {
                        continue;
                    }

                    // An account with no stored id set is treated as having seen nothing.
                    final List<String> previousCheckedIds = gmailNotificationCheckIdMap.get(gmailAccount) != null ? gmailNotificationCheckIdMap.get(gmailAccount) : new ArrayList<String>();

                    Long gmailNotificationCheckTime = gmailNotificationCheckTimeMap.get(gmailAccount);
                    if (gmailNotificationCheckTime == null) {
                        gmailNotificationCheckTime = moreThanWhenBackGroundService;
                    }
                    List<String> latestCheckedIds = new ArrayList<>();
                    List<String> metadataHeaders = new ArrayList<String>();
                    metadataHeaders.add("From");
                    // Only the From header is requested, which is why compareFilteringEmailAddress
                    // reads the first payload header as the sender.
                    for (Message msg : messages) {
                        // 前回チェック済みのメールに到達したら終了
                        if (previousCheckedIds.contains(msg.getId())) {
                            break;
                        }
                        Message fullMessage = gmail.users()
                                .messages()
                                .get(gmailAccount, msg.getId())
                                .setFormat("metadata")
                                .setMetadataHeaders(metadataHeaders)
                                .execute();
                        // The id is recorded before the age check, so a message that ends the scan
                        // by age is also remembered as checked.
                        latestCheckedIds.add(msg.getId());
                        // Internal dates and both cutoffs are epoch milliseconds. Example: with a
                        // global cutoff of 10:00:00.000, a message dated 09:59:59.999 ends this
                        // account's scan, while one dated exactly 10:00 is still compared.
                        if (gmailNotificationCheckTime > fullMessage.getInternalDate() ||
                                allGmailNotificationCheckTime > fullMessage.getInternalDate()) {
                            break;
                        }

                        // A match stores the message date as this account's cutoff, so later runs
                        // stop at mail older than it.
                        if (compareFilteringEmailAddress(filteringList, fullMessage, context)) {
                            // メールのタイムスタンプを保存する。
                            gmailNotificationCheckTimeMap.put(gmailAccount, fullMessage.getInternalDate());
                            // 1つでもメールの送り主とフィルタリング情報が一致したら「true」を返す
                            bThis = true;
                            break;
                        }
                    }
                    // Combines new ids and old ones, capped at 150, so the next run stops as soon
                    // as it reaches any of these.
                    List<String> differenceIds = getSummaryOfLatestGmailCheckIds(latestCheckedIds, previousCheckedIds);
                    gmailNotificationCheckIdMap.put(gmailAccount, differenceIds);
                }

                return bThis;
            } catch (UserRecoverableAuthIOException e) {
                e.printStackTrace();

                Logger.d("[#659] UserRecoverableAuthIOException: アカウントの許可設定がされていない");
                Logger.v("UserRecoverableAuthIOException: アカウントの許可設定がされていない。");
                // Gmailフィルタ情報OFFの通知
                GmailNotification.updateAllGmailNotificationCheckTime();
                // Runs on the background thread, and also covers the case where every account is
                // left unprocessed.
                GmailNotification.runGmailNotificationToWatch(context);
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                Logger.d("[#659] IOException: その他例外");
                Logger.v("IOException: その他例外");
                // Gmailフィルタ情報OFFの通知
                GmailNotification.updateAllGmailNotificationCheckTime();
                GmailNotification.runGmailNotificationToWatch(context);
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            Logger.d("after onPostExecute : " + result);

            Logger.d("[#659] onPostExecute()");
            if (result) {
                Logger.d("[#659] 通知対象");
                Logger.d("20171204通知対象の場合");
                runGmailNotificationToWatch(context);
            }
            registGmailNotificationCheckIds(context, gmailNotificationCheckIdMap);
            // 待ちキューがあれば次を実行する
            synchronized (callGmailApis){
                if(callGmailApis != null && !callGmailApis.isEmpty()){
                    // FIFO order: the oldest waiting task runs next, and isCallGmailApi stays true
                    // while it runs.
                    callGmailApis.remove(0).execute();
                }else{
                    isCallGmailApi = false;
                }
            }
        }
    }

    private static boolean compareFilteringEmailAddress(List<String> filteringAddress, Message message, Context context) {
        Logger.d("into compareFilteringEmailAddress normal");
        String strAllAddr;
        String strSingleAddr;
        ArrayList<Integer> aryQMarkPosition = new ArrayList<>();
        List<Integer> aryTargetPosition = new ArrayList<>();
        // 送信者情報取得
        strAllAddr = message.getPayload().getHeaders().get(0).getValue();

        int pt;
        // 引用符が出現する個所の取得
        pt = strAllAddr.indexOf('\"');
        while(pt != -1) {
            Logger.d("into compareFilteringEmailAddress abnormal");
            aryQMarkPosition.add(pt);
            pt = strAllAddr.indexOf('\"', pt + 1);
        }

        // 取得した引用符の個数が偶数でない場合は不正な文字列として処理しない
        if((aryQMarkPosition.size() % 2) == 1) {
            Logger.d("into compareFilteringEmailAddress abnormal");
            return false;
        }

        // 処理範囲の設定用として'-1'を配列の先頭に追加
        aryTargetPosition.add(-1);

        // 引用符で囲まれた個所以外のカンマの個所取得
        pt = indexOutsideQuotes(strAllAddr, aryQMarkPosition, ",", 0);
        while(pt != -1) {
            aryTargetPosition.add(pt);
            pt = indexOutsideQuotes(strAllAddr, aryQMarkPosition, ",", pt + 1);
        }

        // 処理範囲の設定用として'文字列の最後'を配列の末尾に追加
        aryTargetPosition.add(strAllAddr.length());

        for(int i = 1; i < aryTargetPosition.size(); i++) {
            int s;
            int e;

            // 引用符で囲まれた個所以外で'<'の個所取得
            s = indexOutsideQuotes(strAllAddr, aryQMarkPosition, "<", aryTargetPosition.get(i - 1) + 1);
            e = indexOutsideQuotes(strAllAddr, aryQMarkPosition, ">", s + 1);
            if((s != -1) && (s <= aryTargetPosition.get(i))) {
                // 不正な文字列
                if((e == -1) || (e > aryTargetPosition.get(i))) {
                    Logger.d("into compareFilteringEmailAddress abnormal");
                    return false;
                }
            } else if ((e != -1) && (e < aryTargetPosition.get(i))) {
                // 不正な文字列
                Logger.d("into compareFilteringEmailAddress abnormal");
                return false;
            } else {
                // '<'が存在しない場合は範囲全体を対象にする
                // 範囲の始まりをワークに設定しておく
                s = (((aryTargetPosition.get(i - 1) + 1) - 1));
                // 範囲の終わりをワークに設置
                e =((aryTargetPosition.get(i)));
            }


            strSingleAddr = strAllAddr.substring(s + 1, e).trim();
            // ダブルクォートを削除
            strSingleAddr = strSingleAddr.replaceAll("\"", "");


            String StrfilteringAddress = String.valueOf(filteringAddress);
            Logger.d("singleAddress : " + strSingleAddr);
            Logger.d("StrfilteringList : " + StrfilteringAddress);
            Logger.d("filteringList : " + filteringAddress);

            // Cheap pre-check against the list's toString text, such as "[a@x, b@y]", before the
            // exact per-address comparison below.
            if(StrfilteringAddress.contains(strSingleAddr)){
                Logger.d("into compareFilteringEmailAddress normal");
                for(int index = 0; index < filteringAddress.size(); index++){

                    // カンマ区切りで複数アドレスが格納されているため、再度カンマによって分割し、一致するものがないか確認
                    String[] eachFilteringAddress = filteringAddress.get(index).split(",",0 );
                    for(int index2 = 0; index2 < eachFilteringAddress.length; index2++){
                        Logger.d("filteringAddress " + index2 + " : " + eachFilteringAddress[index2]);
                        if(eachFilteringAddress[index2].trim().equals(strSingleAddr)){
                            Logger.d("into compareFilteringEmailAddress normal return true");
                            return true;
                        }
                    }
                }
            }
        }

        Logger.d("into compareFilteringEmailAddress abnormal");
        return false;
    }

    /**
     * Returns the first index of str at or after start that lies outside every quoted range, or -1
     * if there is none. A hit is inside a range when an odd number of quote positions precede it.
     * Example: with quotes [0, 7], a search for "," from 0 finds 4 (one quote before, so it is
     * rejected), then 18 (two before), and returns 18.
     */
    private static int indexOutsideQuotes(String strAllAddr, ArrayList<Integer> aryQMarkPosition, String str, int start) {
        int pt;
        int cnt;
        // Starting at start minus the length makes the first indexOf begin exactly at start.
        int s = start - str.length();

        do {
            pt = strAllAddr.indexOf(str, s + str.length());
            s = pt;

            cnt = 0;
            while((cnt < aryQMarkPosition.size()) && (aryQMarkPosition.get(cnt) < pt))
                cnt++;
        } while ((pt != -1) && ((cnt % 2) == 1));

        return pt;
    }

    /**
     * Collects one contact's email addresses through mGetCResolver. Each address is prefixed with
     * ",,", so two rows give ",,a@x,,b@y", and no rows give an empty string. The contact id is
     * concatenated directly into the selection.
     */
    private static String getEmailData(String contactId) {
        Cursor cursor = mGetCResolver.query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=" + contactId,
                null, null);

        String mail = "";
        if (cursor.moveToFirst()) {
            do {
                mail += ",," + cursor.getString(
                        cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return mail;
    }

    /**
     * New ids come first, followed by the previously stored ones. The loop deletes at index 149
     * until the list holds 150 entries. Example: 40 new plus 140 old is 180, so 30 removals leave
     * 150.
     */
    private static List<String> getSummaryOfLatestGmailCheckIds(List<String> latestCheckedIds, List<String> previousCheckedIds) {
        List<String> differenceIds = new ArrayList<>();
        differenceIds.addAll(latestCheckedIds);
        differenceIds.addAll(previousCheckedIds);

        while((differenceIds.size() - 150) > 0) {
            differenceIds.remove(149);
        }
        return differenceIds;
    }

    /**
     * Loads each account's stored id set into a list. A missing set stays null, so CallGmailApi
     * treats it as empty and registGmailNotificationCheckIds skips it.
     */
    private static Map<String, List<String>> getGmailNotificationCheckIdMap(Context context, String[] gmailAccounts) {
        Map<String, List<String>> gmailNotificationCheckIdMap = new HashMap<>();

        for(String account : gmailAccounts) {
            Set<String> checkedIdSet = SharedPrefs.getGmailNotificationCheckIds(context, account);
            List<String> checkIds = checkedIdSet != null ? new ArrayList<>(checkedIdSet) : null;
            gmailNotificationCheckIdMap.put(account, checkIds);
        }
        return gmailNotificationCheckIdMap;
    }

    /**
     * Saves each account's id list as a LinkedHashSet, which keeps the list order and drops
     * duplicates. Null lists are left unsaved, so whatever was stored for that account before
     * remains.
     */
    private static void registGmailNotificationCheckIds(Context context, Map<String, List<String>> gmailNotificationCheckIdMap) {
        for(String account: gmailNotificationCheckIdMap.keySet()) {
            List<String> ids = gmailNotificationCheckIdMap.get(account);

            if(ids == null) {
                continue;
            }
            Set<String> idSet = new LinkedHashSet<>(ids);
            SharedPrefs.storeGmailNotificationCheckIds(context, account, idSet);
        }
    }
}
