/*
 * Turns an incoming-call broadcast into a call command sent to the watch over BLE through
 * BleGattServerCentral. Only the RINGING state is acted on, and only while call notification is
 * on; repeats within three seconds are dropped through a static flag. With number filtering off,
 * or READ_CONTACTS not granted, the command goes out at once with the stored vibration and buzzer
 * pattern. With filtering on and permission granted, a background thread reads every contact's
 * numbers and sends only when the caller matches a contact whose ID is in the stored filter list.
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
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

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

public class PhoneStateReceiver extends BroadcastReceiver {
    
    /**
     * Static so it outlives the receiver instance, which may be new for each broadcast; it lasts
     * as long as the process. It is set on the first ringing broadcast and cleared on the main
     * thread 3 seconds later.
     */
    private static boolean mRingingFlag = false;
    
    @Override
    public void onReceive(final Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        
        Logger.v(intent.getAction() + ": " + state);
        
        // Call notification disabled: ignore all call states.
        if (!SharedPrefs.getNotificationTel(context)) {
            return;
        }
        
        // The IDLE and OFFHOOK states only reach the log line above.
        if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            // May be null or empty. With filtering off this does not matter, because the
            // unfiltered command does not carry the number.
            final String from = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            Logger.d("[W770] STATE_RINGING, from: " + from);
                        
            // With number filtering enabled, a call without a caller number is ignored.
            if (SharedPrefs.getNotificationFilterEnableTel(context) && TextUtils.isEmpty(from)) {
                return;
            }
            
            // Ignore repeated ringing broadcasts for 3 seconds.
            if (!mRingingFlag) {
                // Set before any sending, so a duplicate arriving 1 s later returns below, while
                // one arriving at 3.5 s passes again.
                mRingingFlag = true;
                WatchAppApplication.getApp().StartWakeLock(5000);
                // new Handler() binds to the current thread's Looper. onReceive runs on the main
                // thread, so the reset runs there too.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mRingingFlag = false;
                    }
                }, 3000);
            } else {
                return;
            }
            
            //If number matching is disabled, do notification with pattern.
            if (!SharedPrefs.getNotificationFilterEnableTel(context)) {
                // All three send paths build the same command; only motor and buzzer vary, taken
                // from the stored call pattern.
                NotificationCallInfo callInfo =
                    NotificationCallInfo.getInfoFromPattern(SharedPrefs.getNotificationCallPatternTel(context));
                BleGattServerCentral.getInstance(context).notifyCNS(
                    CmdCNS.dscC9(65535L, 0, 0, callInfo.motor, callInfo.buzzer));
            } else {
                // A granted permission leads to the filtered scan; otherwise the else branch below
                // sends unfiltered.
                int permission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
                if (permission == PackageManager.PERMISSION_GRANTED) {
                    // This longer 15-second wake lock call covers the contacts scan on the worker
                    // thread.
                    WatchAppApplication.getApp().StartWakeLock(15 * 1000);
                    // Runs off the main thread so onReceive returns at once. The scan queries each
                    // contact's numbers separately, and any send happens after thread.start() has
                    // returned.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Maps each contact ID to that contact's numbers, joined with commas.
                            Map<String, String> contacts = new HashMap<>();
                            
                            Cursor phonesCur = null;
                            Cursor phoneCur = null;
                            try {
                                // Returns one row per phone-number row, so a contact with two
                                // numbers appears twice. The second pass re-queries and overwrites
                                // the map entry with the same value.
                                phonesCur = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID },
                                    null,
                                    null,
                                    null);
                                if (phonesCur != null) {
                                    while (phonesCur.moveToNext()) {
                                        String contact_id =
                                            phonesCur.getString(phonesCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                                        
                                        // get a phone number by the contact id.
                                        phoneCur =
                                            context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                                null,
                                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contact_id,
                                                null,
                                                null);
                                        
                                        // A contact with numbers A and B gives "A,B"; one without
                                        // rows gives "".
                                        String number = "";
                                        if (phoneCur != null) {
                                            String prefix = "";
                                            while (phoneCur.moveToNext()) {
                                                number += prefix + phoneCur.getString(phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                                prefix = ",";
                                            }
                                            // Closed inside the loop because phoneCur is
                                            // reassigned for each contact, and the finally block
                                            // sees only the last cursor.
                                            phoneCur.close();
                                        }
                                        contacts.put(contact_id, number);
                                        Logger.d("test phone : id = " + contact_id + ", number = " + number);
                                    }
                                }
                            } catch (Exception e) {
                                // match against the contacts read so far.
                            } finally {
                                // Runs both normally and after an exception, closing whichever
                                // cursor is still open so an interrupted scan does not leak them.
                                if (phoneCur != null && !phoneCur.isClosed()) {
                                    phoneCur.close();
                                }
                                if (phonesCur != null && !phonesCur.isClosed()) {
                                    phonesCur.close();
                                }
                            }
                            // check number match.
                            boolean foundFlag = false;
                            // The filter is a comma-separated list of contact IDs: "12,40" looks
                            // up contacts 12 and 40. IDs not in the map are skipped, and an empty
                            // filter splits to [""], which matches nothing.
                            String[] ids = SharedPrefs.getNotificationTelFilter(context).split(",");
                            for (String string : ids) {
                                String number = contacts.get(string);
                                if (number != null) {
                                    String[] numbers = number.split(",");
                                    boolean compare = false;
                                    for (String check : numbers) {
                                        // PhoneNumberUtils.compare matches loosely, so formatting
                                        // differences such as separators do not prevent a match.
                                        compare = PhoneNumberUtils.compare(from, check);
                                        Logger.d("test phone : from = " + from +
                                                 ", check = " + check + ", compare = " + String.valueOf(compare));
                                        // Stops at this contact's first matching number; the check
                                        // below then stops at the first matching contact.
                                        if (compare) {
                                            break;
                                        }
                                    }
                                    if (compare) {
                                        foundFlag = true;
                                        break;
                                    }
                                }
                            }
                            
                            if (foundFlag) {
                                // If matching numbers were found, send notification.
                                NotificationAttributes notificationAttributes = ShareDataAccess.getNotificationAttributes(65535L);
                                notificationAttributes.appId = "call";
                                notificationAttributes.title = from;
                                notificationAttributes.subTitle = "";
                                notificationAttributes.message = "";
                                notificationAttributes.messageLength = (int)notificationAttributes.message.getBytes().length;
                                Calendar now = Calendar.getInstance();
                                notificationAttributes.dateTime = String.format(Locale.US,
                                                                                "%04d/%02d/%02d %02d:%02d:%02d",
                                                                                now.get(Calendar.YEAR),
                                                                                now.get(Calendar.MONTH) + 1,
                                                                                now.get(Calendar.DATE),
                                                                                now.get(Calendar.HOUR_OF_DAY),
                                                                                now.get(Calendar.MINUTE),
                                                                                now.get(Calendar.SECOND));
                                notificationAttributes.action = false;
                                NotificationCallInfo callInfo =
                                    NotificationCallInfo.getInfoFromPattern(SharedPrefs.getNotificationCallPatternTel(context));
                                BleGattServerCentral.getInstance(context).notifyCNS(
                                    CmdCNS.dscC9(65535L, 0, 0, callInfo.motor, callInfo.buzzer));
                            }
                        }
                    });
                    // onReceive returns after this; without a match, nothing is sent.
                    thread.start();
                } else {
                    // Only DENIED clears the filter setting, so later calls take the unfiltered
                    // branch directly. The command is sent either way, so the call still reaches
                    // the watch.
                    if (permission == PackageManager.PERMISSION_DENIED) {
                        SharedPrefs.storeNotificationFilterEnableTel(context, false);
                    }
                    NotificationCallInfo callInfo =
                        NotificationCallInfo.getInfoFromPattern(SharedPrefs.getNotificationCallPatternTel(context));
                    BleGattServerCentral.getInstance(context).notifyCNS(
                        CmdCNS.dscC9(65535L, 0, 0, callInfo.motor, callInfo.buzzer));
                }
            }
        }
    }
}
