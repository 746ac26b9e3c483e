/*
 * Turns incoming SMS broadcasts into a vibrate/buzz notification command for the watch, sent
 * through the BLE GATT server, when the SMS notification setting is on. Sender and joined body are
 * read first. A flag on the application is raised for 3000 ms and a wake lock is requested. If the
 * SMS filter is off, or the contacts permission is not granted, every message triggers the command
 * at once. Otherwise a worker thread reads all contact phone numbers, checks the sender against
 * the numbers of the contacts chosen in the filter setting, and sends the command only on the
 * first match.
 */
package jp.co.norvazo.cal.w770.receiver;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;

import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.norvazo.cal.w770.WatchAppApplication;
import jp.co.norvazo.cal.w770.ble.BleGattServerCentral;
import jp.co.norvazo.cal.w770.model.NotificationAttributes;
import jp.co.norvazo.cal.w770.model.NotificationCallInfo;
import jp.co.norvazo.cal.w770.util.CmdCNS;
import jp.co.norvazo.cal.w770.util.Logger;
import jp.co.norvazo.cal.w770.util.ShareDataAccess;
import jp.co.norvazo.cal.w770.util.SharedPrefs;

public class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Logger.v(intent.getAction());

        // Returning here skips parsing, the received flag and the wake lock, so a disabled setting
        // leaves no trace of the message.
        if (!SharedPrefs.getNotificationSms(context)) {
            return;
        }

        // The platform decodes the intent's PDUs into one SmsMessage per part, so a long SMS
        // arrives as several entries.
        SmsMessage msgs[] = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (msgs.length > 0) {
            // The sender is taken from the last message part; the bodies of all parts of a
            // multipart SMS are joined in order.
            final String from = msgs[msgs.length - 1].getOriginatingAddress();
            StringBuilder body = new StringBuilder();
            for (SmsMessage part : msgs) {
                body.append(part.getMessageBody());
            }
            final String message = body.toString();

            Logger.v("from: " + from + ", message: " + message);

            // SMS受信中フラグを一定時間立てる
            WatchAppApplication.getApp().setSmsReceived(true);
            WatchAppApplication.getApp().StartWakeLock(5000);
            // The Handler is bound to the looper of the thread running onReceive, so the flag is
            // cleared on that thread 3000 ms later.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run(){
                    WatchAppApplication.getApp().setSmsReceived(false);
                }
            },3000);

            // With the filter off, the contact lookup is skipped entirely and only the UID for
            // "sms" and the user's motor/buzzer pattern are passed to the command.
            if (!SharedPrefs.getNotificationFilterEnableSms(context)) {
                final long notificationUID = ShareDataAccess.getNotificationUID("sms");
                NotificationCallInfo info = NotificationCallInfo.getInfoFromPattern(SharedPrefs.getNotificationCallPatternSms(context));
                BleGattServerCentral.getInstance(context).notifyCNS(CmdCNS.dscC9(notificationUID, 0, 1, info.motor, info.buzzer));
                return;
            }

            int perm = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
            if(perm == PackageManager.PERMISSION_GRANTED){
                // A longer wake lock than the 5000 above is taken because the contact scan runs on
                // a separate thread after onReceive returns.
                WatchAppApplication.getApp().StartWakeLock(15000);
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Filled with contact id to a comma-joined list of that contact's numbers,
                        // e.g. a contact with numbers 111 and 222 maps to "111,222".
                        Map<String, String> phones = new HashMap<>();
                        Cursor contactCursor = null;
                        Cursor cursor = null;
                        try {
                            // Phone.CONTENT_URI holds one row per number, so a contact with two
                            // numbers is listed twice; the repeated query gives the same list and
                            // put simply overwrites it.
                            contactCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                            }, null, null, null);
                            if (contactCursor != null) {
                                while (contactCursor.moveToNext()) {
                                    final String contactId = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                                    // For each contact id, every phone row of that contact is
                                    // fetched again so all of its numbers end up in one entry.
                                    cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
                                    String phoneNumbers = "";
                                    if (cursor != null) {
                                        String prefix = "";
                                        while (cursor.moveToNext()) {
                                            phoneNumbers += prefix + cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                            prefix = ",";
                                        }
                                        // The inner cursor is closed per contact; the finally
                                        // block only has to close the last one if an exception
                                        // left it open.
                                        cursor.close();
                                    }
                                    phones.put(contactId, phoneNumbers);
                                }
                            }
                        } catch(Exception e){
                            Logger.i("SmsReceiver Exception=" + e.toString());
                        } finally {
                            if(contactCursor != null && !contactCursor.isClosed()){
                                contactCursor.close();
                            }
                            if(cursor != null && !cursor.isClosed()){
                                cursor.close();
                            }
                        }
                        // The filter setting is split on commas and each item is used as a contact
                        // id key; ids with no entry in the map are skipped.
                        String[] targets = SharedPrefs.getNotificationSmsFilter(context).split(",");
                        for (String target : targets) {
                            String phone = phones.get(target);
                            if (phone == null) {
                                continue;
                            }
                            boolean compare = false;
                            String[] numbers = phone.split(",");
                            for(String number : numbers){
                                // PhoneNumberUtils.compare matches numbers loosely, ignoring
                                // formatting, so "+81 90-1111" style variants of the same number
                                // can still match.
                                compare = PhoneNumberUtils.compare(from, number);
                                Logger.d("test phone : from = " + from + ", check = " + number + ", compare = " + String.valueOf(compare));
                                if (compare) {
                                    break;
                                }
                            }
                            // The first filtered contact with a matching number sends the command
                            // and ends the thread, so at most one command is sent per SMS; with no
                            // match nothing is sent.
                            if (compare) {
                                final long notificationUID = ShareDataAccess.getNotificationUID("sms");
                                NotificationAttributes na = ShareDataAccess.getNotificationAttributes(notificationUID);
                                na.appId = "sms";
                                na.title = from;
                                na.subTitle = "";
                                na.message = message;
                                // Length is counted in bytes of the default charset, not in
                                // characters, so multibyte text gives a larger value than
                                // message.length().
                                na.messageLength = na.message.getBytes().length;
                                Calendar now = Calendar.getInstance();
                                // Calendar.MONTH is zero-based, hence the +1; Locale.US keeps the
                                // zero-padded fields in ASCII digits as year/month/day
                                // hour:minute:second.
                                na.dateTime = String.format(Locale.US, "%04d/%02d/%02d %02d:%02d:%02d",
                                        now.get(Calendar.YEAR),
                                        now.get(Calendar.MONTH) + 1,
                                        now.get(Calendar.DAY_OF_MONTH),
                                        now.get(Calendar.HOUR_OF_DAY),
                                        now.get(Calendar.MINUTE),
                                        now.get(Calendar.SECOND));
                                na.action = false;
                                NotificationCallInfo info = NotificationCallInfo.getInfoFromPattern(SharedPrefs.getNotificationCallPatternSms(context));
                                BleGattServerCentral.getInstance(context).notifyCNS(CmdCNS.dscC9(notificationUID, 0, 1, info.motor, info.buzzer));
                                return;
                            }
                        }
                    }
                });
                thread.start();
            }
            else{
                // An explicit denial turns the filter setting off, so later messages go straight
                // to the unfiltered branch above without checking the permission again.
                if(perm == PackageManager.PERMISSION_DENIED) {
                    SharedPrefs.storeNotificationFilterEnableSms(context, false);
                }

                //連絡先許可なし時に通知を出す
                final long notificationUID = ShareDataAccess.getNotificationUID("sms");
                NotificationCallInfo info = NotificationCallInfo.getInfoFromPattern(SharedPrefs.getNotificationCallPatternSms(context));
                BleGattServerCentral.getInstance(context).notifyCNS(CmdCNS.dscC9(notificationUID, 0, 1, info.motor, info.buzzer));
            }
        }
    }
}
