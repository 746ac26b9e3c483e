/*
 * Persists the app's settings and watch state as key/value pairs in the default SharedPreferences
 * store, mostly through static get/store method pairs where each getter supplies the default used
 * when nothing is saved. Every method that touches storage goes through getSharedPreferences,
 * which caches one SharedPreferences object in a static field on first use, so all methods share
 * one store. All writes but one use apply, which updates the in-memory values at once and writes
 * to disk in the background; the Gmail check-id writer uses commit. Two entries are kept per
 * connected device: the address saved by storeConnectedBdAddress is appended to the keys for
 * continuous use time and its check date, so changing that address switches which entries later
 * reads see. A few values are encoded rather than stored directly: continuous use time as a hex
 * byte string, alarm history as a JSON array, and the receive datetime as formatted text.
 */
package jp.co.norvazo.cal.w770.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import jp.co.norvazo.cal.w770.model.AlarmInfo;
import jp.co.norvazo.cal.w770.model.BondedDevice;
import jp.co.norvazo.cal.w770.model.ContinuousUseTime;
import jp.co.norvazo.cal.w770.model.LLIValue;
import jp.co.norvazo.cal.w770.model.NotificationCallInfo;
import jp.co.norvazo.cal.w770.model.WatchMode;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Every member is static and no instance state exists; the only mutable field is the cached
 * preferences object, and everything else is a key name or a default value.
 */
public class SharedPrefs {
    public static final double LLI_DAY_UI_GAIN = 4.0;
    /**
     * getLliReceiveDatetime parses with this pattern, but storeLliReceiveDatetime builds its text
     * with its own String.format call, so a change to either side has to be matched on the other
     * or saved values stop parsing.
     */
    public static final String LLI_RECEIVE_DATETIME_FORMAT = "yyyy-MM-dd kk:mm:ss";
    /**
     * Public so code outside this class can name the same stored entry; getWtdbVersion and
     * storeWtdbVersion read and write it here.
     */
    public static final String PREF_KEY_WTDB_VERSION = "pref_key_wtdb_version";
    public static final int CONTINUOUS_USE_TIME_BORDER_2H = 3733;
    public static final int CONTINUOUS_USE_TIME_BORDER_4H = 4666;
    public static final int CONTINUOUS_USE_TIME_BORDER_6H = 5600;

    /**
     * Stored only if a caller passes it to storeNotificationTwitterFirstUser; nothing in this
     * class writes it on its own.
     */
    public static final long NOTIFICATION_TWITTER_FIRST_USER_ERROR = -99L;
    /**
     * Returned by getNotificationTwitterFirstUser whenever no id has been stored, because the
     * private default below is set to this value.
     */
    public static final long NOTIFICATION_TWITTER_FIRST_USER_UNSET = -1L;

    /**
     * Returned by getWtdbVersion until storeWtdbVersion has saved another value.
     */
    public static final String WTDB_VERSION_DEFAULT_VALUE = "tzdb-2017c";

    private static final String PREF_KEY_FIRST_LAUNCH_FLAG = "pref_key_first_launch_flag";
    /**
     * With false as the default, getFirstLaunchFlag reports false on a fresh install until
     * storeFirstLaunchFlag(context, true) runs.
     */
    private static final boolean FIRST_LAUNCH_FLAG_DEFAULT_VALUE = false;

    /**
     * The first-permission and first flags below all default to true, and their store methods can
     * only write false, so each works as a one-way latch that reads true until its store method is
     * called once.
     */
    private static final String PREF_KEY_NOTIFICATION_SMS_FIRST_PERMISSION = "pref_key_notification_sms_first_permission";
    private static final boolean NOTIFICATION_SMS_FIRST_PERMISSION_DEFAULT_VALUE = true;

    private static final String PREF_KEY_NOTIFICATION_GMAIL_FIRST_PERMISSION = "pref_key_notification_gmail_first_permission";
    private static final boolean NOTIFICATION_GMAIL_FIRST_PERMISSION_DEFAULT_VALUE = true;

    private static final String PREF_KEY_NOTIFICATION_TEL_FIRST_PERMISSION = "pref_key_notification_tel_first_permission";
    private static final boolean NOTIFICATION_TEL_FIRST_PERMISSION_DEFAULT_VALUE = true;

    private static final String PREF_KEY_NOTIFICATION_SMS_FIRST = "pref_key_notification_sms_first";
    private static final boolean NOTIFICATION_SMS_FIRST_DEFAULT_VALUE = true;

    private static final String PREF_KEY_NOTIFICATION_TEL_FIRST = "pref_key_notification_tel_first";
    private static final boolean NOTIFICATION_TEL_FIRST_DEFAULT_VALUE = true;

    private static final String PREF_KEY_NOTIFICATION_TWITTER_FIRST = "pref_key_notification_twitter_first";
    private static final boolean NOTIFICATION_TWITTER_FIRST_DEFAULT_VALUE = true;

    private static final String PREF_KEY_NOTIFICATION_TWITTER_FIRST_USER = "pref_key_notification_twitter_first_user";
    /**
     * Ties the unset case to the public UNSET sentinel, so callers can compare against
     * SharedPrefs.NOTIFICATION_TWITTER_FIRST_USER_UNSET.
     */
    private static final long NOTIFICATION_TWITTER_FIRST_USER_DEFAULT_VALUE = NOTIFICATION_TWITTER_FIRST_USER_UNSET;

    /**
     * The string value, not the constant name, is what lands on the device; changing its spelling
     * would make existing installs lose the saved position, so key strings here must stay exactly
     * as written.
     */
    private static final String PREF_KEY_BD_ADDRESS_PAIRED = "pref_key_bd_address_pairded";
    private static final int BD_ADDRESS_PAIRED_DEFAULT_VALUE = 0;

    private static final String PREF_KEY_BD_ADDRESS = "pref_key_bd_address";
    /**
     * With this empty default, the per-device keys built by getPrefKeyContinuousUseTimeKey and
     * getPrefKeyContinuousCheckDateKey end in a bare underscore when no address has been saved.
     */
    private static final String BD_ADDRESS_DEFAULT_VALUE = "";

    private static final String PREF_KEY_TIME_SYNCHRONIZATION = "pref_key_time_synchronization";
    private static final boolean TIME_SYNCHRONIZATION_DEFAULT_VALUE = true;

    private static final String PREF_KEY_EXTERIOR_INSPECTION = "pref_key_exterior_inspection";
    private static final boolean EXTERIOR_INSPECTION_DEFAULT_VALUE = false;

    private static final String PREF_KEY_SMART_PHONE_SEARCH = "pref_key_smart_phone_search";
    private static final boolean SMART_PHONE_SEARCH_DEFAULT_VALUE = true;

    private static final String PREF_KEY_WATCH_MODE = "pref_key_watch_mode";
    private static final int WATCH_MODE_DEFAULT_VALUE = 0;

    private static final String PREF_KEY_WATCH_CROWN_STATUS = "pref_key_watch_crown_status";
    private static final int WATCH_CROWN_STATUS_DEFAULT_VALUE = 0;

    private static final String PREF_KEY_LIGHT_LEVEL_FIRST_LAUNCH_FLAG = "pref_key_light_level_first_launch_flag";
    private static final boolean LIGHT_LEVEL_FIRST_LAUNCH_FLAG_DEFAULT_VALUE = true;

    private static final String PREF_KEY_LOCAL_TIME_LATITUDE = "pref_key_local_time_latitude";
    private static final String PREF_KEY_LOCAL_TIME_LONGITUDE = "pref_key_local_time_longitude";
    /**
     * Coordinates are kept as decimal text and turned into doubles by getLocalTimeLatLng, so these
     * defaults must stay valid input for Double.parseDouble.
     */
    private static final String LOCAL_TIME_LATITUDE_DEFAULT_VALUE = "35.681382";
    private static final String LOCAL_TIME_LONGITUDE_DEFAULT_VALUE = "139.766084";

    private static final String PREF_KEY_NOTIFICATION_TEL = "pref_key_notification_tel";
    private static final boolean NOTIFICATION_TEL_DEFAULT_VALUE = true;

    private static final String PREF_KEY_NOTIFICATION_TEL_FILTER = "pref_key_notification_tel_filter";
    private static final String NOTIFICATION_TEL_FILTER_DEFAULT_VALUE = "";

    private static final String PREF_KEY_NOTIFICATION_SMS = "pref_key_notification_sms";
    private static final boolean NOTIFICATION_SMS_DEFAULT_VALUE = false;

    private static final String PREF_KEY_NOTIFICATION_SMS_FILTER = "pref_key_notification_sms_filter";
    private static final String NOTIFICATION_SMS_FILTER_DEFAULT_VALUE = "";

    private static final String PREF_KEY_NOTIFICATION_GMAIL = "pref_key_notification_gmail";
    private static final boolean NOTIFICATION_GMAIL_DEFAULT_VALUE = false;

    /**
     * Default for the flag read by getOtherThanGoogleAccountWillNotifyAll; its key constant is
     * declared near the end of the field list.
     */
    private static final boolean OTHER_THAN_GOOGLE_ACCOUNT_WILL_NOTIFY_ALL_DEFAULT_VALUE = true;

    private static final String PREF_KEY_NOTIFICATION_GMAIL_FILTER = "pref_key_notification_gmail_filter";
    private static final String NOTIFICATION_GMAIL_FILTER_DEFAULT_VALUE = "";

    private static final String PREF_KEY_NOTIFICATION_MAIL = "pref_key_notification_mail";
    private static final boolean NOTIFICATION_MAIL_DEFAULT_VALUE = false;

    private static final String PREF_KEY_NOTIFICATION_MAIL_FILTER = "pref_key_notification_mail_filter";
    private static final String NOTIFICATION_MAIL_FILTER_DEFAULT_VALUE = "";

    private static final String PREF_KEY_NOTIFICATION_INBOX = "pref_key_notification_inbox";
    private static final boolean NOTIFICATION_INBOX_DEFAULT_VALUE = false;

    private static final String PREF_KEY_NOTIFICATION_INBOX_FILTER = "pref_key_notification_inbox_filter";
    private static final String NOTIFICATION_INBOX_FILTER_DEFAULT_VALUE = "";

    private static final String PREF_KEY_NOTIFICATION_CALENDAR = "pref_key_notification_calendar";
    private static final boolean NOTIFICATION_CALENDAR_DEFAULT_VALUE = false;

    private static final String PREF_KEY_NOTIFICATION_FACEBOOK = "pref_key_notification_facebook";
    private static final boolean NOTIFICATION_FACEBOOK_DEFAULT_VALUE = false;

    private static final String PREF_KEY_NOTIFICATION_FILTER_FACEBOOK = "pref_key_notification_filter_facebook";
    private static final boolean NOTIFICATION_FILTER_FACEBOOK_DEFAULT_VALUE = false;

    private static final String PREF_KEY_NOTIFICATION_FACEBOOK_MESSENGER = "pref_key_notification_facebook_messenger";
    private static final boolean NOTIFICATION_FACEBOOK_MESSENGER_DEFAULT_VALUE = false;

    private static final String PREF_KEY_NOTIFICATION_FILTER_FACEBOOK_MESSENGER = "pref_key_notification_filter_facebook_messenger";
    private static final boolean NOTIFICATION_FILTER_FACEBOOK_MESSENGER_DEFAULT_VALUE = false;

    private static final String PREF_KEY_NOTIFICATION_TWITTER = "pref_key_notification_twitter";
    private static final boolean NOTIFICATION_TWITTER_DEFAULT_VALUE = false;

    private static final String PREF_KEY_NOTIFICATION_FILTER_TWITTER = "pref_key_notification_filter_twitter";
    private static final boolean NOTIFICATION_FILTER_TWITTER_DEFAULT_VALUE = true;

    private static final String PREF_KEY_NOTIFICATION_INSTAGRAM = "pref_key_notification_instagram";
    private static final boolean NOTIFICATION_INSTAGRAM_DEFAULT_VALUE = false;

    private static final String PREF_KEY_NOTIFICATION_LINE = "pref_key_notification_line";
    private static final boolean NOTIFICATION_LINE_DEFAULT_VALUE = false;

    private static final String PREF_KEY_NOTIFICATION_HANGOUT = "pref_key_notification_hangout";
    private static final boolean NOTIFICATION_HANGOUT_DEFAULT_VALUE = false;

    /**
     * True here, and getNotificationSetting hard-codes true for this key too, so both readers
     * agree when the value is unset.
     */
    private static final String PREF_KEY_NOTIFICATION_LINK_LOSS= "pref_key_notification_link_loss";
    private static final boolean NOTIFICATION_LINK_LOSS_DEFAULT_VALUE = true;

    private static final String PREF_KEY_MOTOR_PATTERN = "pref_key_motor_pattern";
    /**
     * Motor, buzzer and every per-app pattern default to 2; the per-app values are handed
     * unchanged to NotificationCallInfo.getPattern when read.
     */
    private static final int MOTOR_PATTERN_DEFAULT_VALUE = 2;

    private static final String PREF_KEY_BUZZER_PATTERN = "pref_key_buzzer_pattern";
    private static final int BUZZER_PATTERN_DEFAULT_VALUE = 2;

    private static final String PREF_KEY_NOTIFICATION_PATTERN_TEL = "pref_key_notification_pattern_tel";
    private static final int NOTIFICATION_PATTERN_TEL_DEFAULT_VALUE = 2;

    private static final String PREF_KEY_NOTIFICATION_PATTERN_SMS = "pref_key_notification_pattern_sms";
    private static final int NOTIFICATION_PATTERN_SMS_DEFAULT_VALUE = 2;

    private static final String PREF_KEY_NOTIFICATION_PATTERN_GMAIL = "pref_key_notification_pattern_gmail";
    private static final int NOTIFICATION_PATTERN_GMAIL_DEFAULT_VALUE = 2;

    private static final String PREF_KEY_NOTIFICATION_PATTERN_MAIL = "pref_key_notification_pattern_mail";
    private static final int NOTIFICATION_PATTERN_MAIL_DEFAULT_VALUE = 2;

    private static final String PREF_KEY_NOTIFICATION_PATTERN_INBOX = "pref_key_notification_pattern_inbox";
    private static final int NOTIFICATION_PATTERN_INBOX_DEFAULT_VALUE = 2;

    private static final String PREF_KEY_NOTIFICATION_PATTERN_CALENDER = "pref_key_notification_pattern_calender";
    private static final int NOTIFICATION_PATTERN_CALENDER_DEFAULT_VALUE = 2;

    private static final String PREF_KEY_NOTIFICATION_PATTERN_FACEBOOK = "pref_key_notification_pattern_facebook";
    private static final int NOTIFICATION_PATTERN_FACEBOOK_DEFAULT_VALUE = 2;

    private static final String PREF_KEY_NOTIFICATION_PATTERN_FACEBOOK_MESSENGER = "pref_key_notification_pattern_facebook_messenger";
    private static final int NOTIFICATION_PATTERN_FACEBOOK_MESSENGER_DEFAULT_VALUE = 2;

    private static final String PREF_KEY_NOTIFICATION_PATTERN_TWITTER = "pref_key_notification_pattern_twitter";
    private static final int NOTIFICATION_PATTERN_TWITTER_DEFAULT_VALUE = 2;

    private static final String PREF_KEY_NOTIFICATION_PATTERN_INSTAGRAM = "pref_key_notification_pattern_instagram";
    private static final int NOTIFICATION_PATTERN_INSTAGRAM_DEFAULT_VALUE = 2;

    private static final String PREF_KEY_NOTIFICATION_PATTERN_LINE = "pref_key_notification_pattern_line";
    private static final int NOTIFICATION_PATTERN_LINE_DEFAULT_VALUE = 2;

    private static final String PREF_KEY_NOTIFICATION_PATTERN_HANGOUT = "pref_key_notification_pattern_hangout";
    private static final int NOTIFICATION_PATTERN_HANGOUT_DEFAULT_VALUE = 2;

    private static final String PREF_KEY_NOTIFICATION_PATTERN_LINK_LOSS = "pref_key_notification_pattern_link_loss";
    private static final int NOTIFICATION_PATTERN_LINK_LOSS_DEFAULT_VALUE = 2;

    private static final String PREF_KEY_OPEN_NEEDLE = "pref_key_open_needle";
    private static final int OPEN_NEEDLE_DEFAULT_VALUE = 0;

    private static final String PREF_KEY_ALARM_SETTING = "pref_key_alarm_setting";
    /**
     * Stored and returned as an opaque string; this class never parses it.
     */
    private static final String ALARM_SETTING_DEFAULT_VALUE = "";

    /**
     * Base name only; the real key gets "_" plus the connected address appended by
     * getPrefKeyContinuousUseTimeKey.
     */
    private static final String PREF_KEY_CONTINUOUS_USE_TIME = "pref_key_continuous_use_time";
    private static final String CONTINUOUS_USE_TIME_DEFAULT_VALUE = "";

    private static final String PREF_KEY_CONTINUOUS_CHECK_DATE = "pref_key_continuous_check_date";
    private static final long CONTINUOUS_CHECK_DATE_DEFAULT_VALUE = 0;

    private static final String PREF_KEY_ALARM_HISTORY = "pref_key_alarm_history";
    /**
     * "[]" parses to an empty JSON array, so the first read of alarm history yields an empty list
     * instead of a parse error.
     */
    private static final String CONTINUOUS_ALARM_HISTORY_DEFAULT_VALUE = "[]";

    /**
     * Three independent slots, each read and written by its own numbered accessor pair, all
     * sharing the empty-string default.
     */
    private static final String PREF_KEY_PAIRING_DEVICE1 = "pref_key_pairing_device1";
    private static final String PREAR_KEY_PAIRING_DEVICE2 = "pref_key_pairing_device2";
    private static final String PREAR_KEY_PAIRING_DEVICE3 = "pref_key_pairing_device3";
    private static final String PAIRING_DEVICE_DEFAULT_VALUE = "";

    private static final String PREF_KEY_TERMINATE_TIME_HOUR = "pref_key_terminate_time_hour";
    private static final String PREF_KEY_TERMINATE_TIME_MINUTE = "pref_key_terminate_time_minute";
    private static final int TERMINATE_TIME_DEFAULT_VALUE = 0;

    private static final String PREF_KEY_HOME_TIME_OFFSET = "pref_key_home_time_offset";
    /**
     * Same sign-hours-colon-minutes shape that storeHomeTimeOffset writes, so callers can parse
     * stored and default values the same way.
     */
    private static final String HOME_TIME_OFFSET_DEFAULT_VALUE = "+00:00";

    private static final String PREF_KEY_NOTIFICATION_FILTER_TEL = "pref_key_notification_filter_tel";
    private static final boolean NOTIFICATION_FILTER_TEL_DEFAULT_VALUE = false;

    private static final String PREF_KEY_NOTIFICATION_FILTER_MAIL = "pref_key_notification_filter_mail";
    private static final boolean NOTIFICATION_FILTER_MAIL_DEFAULT_VALUE = false;

    private static final String PREF_KEY_NOTIFICATION_FILTER_GMAIL = "pref_key_notification_filter_gmail";
    private static final boolean NOTIFICATION_FILTER_GMAIL_DEFAULT_VALUE = true;

    private static final String PREF_KEY_NOTIFICATION_FILTER_SMS = "pref_key_notification_filter_sms";
    private static final boolean NOTIFICATION_FILTER_SMS_DEFAULT_VALUE = true;

    private static final String PREF_KEY_BTIC_VERSION = "pref_key_btic_version";
    private static final String BTIC_VERSION_DEFAULT_VALUE = "";

    private static final String PREF_KEY_NOTIFICATION_WE_CHAT = "pref_key_notification_we_chat";
    private static final boolean NOTIFICATION_WE_CHAT_DEFAULT_VALUE = false;

    private static final String PREF_KEY_NOTIFICATION_WHATS_APP = "pref_key_notification_whats_app";
    private static final boolean NOTIFICATION_WHATS_APP_DEFAULT_VALUE = false;

    private static final String PREF_KEY_NOTIFICATION_VIBER = "pref_key_notification_viber";
    private static final boolean NOTIFICATION_VIBER_DEFAULT_VALUE = false;

    private static final String PREF_KEY_NOTIFICATION_LINKED_IN = "pref_key_notification_linked_in";
    private static final boolean NOTIFICATION_LINKED_IN_DEFAULT_VALUE = false;

    private static final String PREF_KEY_NOTIFICATION_SKYPE = "pref_key_notification_skype";
    private static final boolean NOTIFICATION_SKYPE_DEFAULT_VALUE = false;

    private static final String PREF_KEY_NOTIFICATION_UBER = "pref_key_notification_uber";
    private static final boolean NOTIFICATION_UBER_DEFAULT_VALUE = false;

    private static final String PREF_KEY_NOTIFICATION_SNAP_CHAT = "pref_key_notification_snap_chat";
    private static final boolean NOTIFICATION_SNAP_CHAT_DEFAULT_VALUE = false;

    private static final String PREF_KEY_NOTIFICATION_WEIBO = "pref_key_notification_weibo";
    private static final boolean NOTIFICATION_WEIBO_DEFAULT_VALUE = false;

    private static final String PREF_KEY_NOTIFICATION_PATTERN_WE_CHAT = "pref_key_notification_pattern_we_chat";
    private static final int NOTIFICATION_PATTERN_WE_CHAT_DEFAULT_VALUE = 2;

    private static final String PREF_KEY_NOTIFICATION_PATTERN_WHATS_APP = "pref_key_notification_pattern_whats_app";
    private static final int NOTIFICATION_PATTERN_WHATS_APP_DEFAULT_VALUE = 2;

    /**
     * The stored key string is spelled differently from the constant name; it must stay as written
     * because saved values live under it.
     */
    private static final String PREF_KEY_NOTIFICATION_PATTERN_VIBER = "pref_key_notification_pattern_biver";
    private static final int NOTIFICATION_PATTERN_VIBER_DEFAULT_VALUE = 2;

    private static final String PREF_KEY_NOTIFICATION_PATTERN_LINKED_IN = "pref_key_notification_pattern_linked_in";
    private static final int NOTIFICATION_PATTERN_LINKED_IN_DEFAULT_VALUE = 2;

    private static final String PREF_KEY_NOTIFICATION_PATTERN_SKYPE = "pref_key_notification_pattern_skype";
    private static final int NOTIFICATION_PATTERN_SKYPE_DEFAULT_VALUE = 2;

    private static final String PREF_KEY_NOTIFICATION_PATTERN_UBER = "pref_key_notification_pattern_uber";
    private static final int NOTIFICATION_PATTERN_UBER_DEFAULT_VALUE = 2;

    private static final String PREF_KEY_NOTIFICATION_PATTERN_SNAP_CHAT = "pref_key_notification_pattern_snap_chat";
    private static final int NOTIFICATION_PATTERN_SNAP_CHAT_DEFAULT_VALUE = 2;

    private static final String PREF_KEY_NOTIFICATION_PATTERN_WEIBO = "pref_key_notification_pattern_weibo";

    private static final String PREF_KEY_MODEL_NUMBER = "pref_key_model_number";
    private static final String MODEL_NUMBER_DEFAULT_VALUE = "";

    private static final String PREF_KEY_LLI_VALUE = "pref_key_lli_value";

    private static final String PREF_KEY_LLI_RECEIVE_DATETIME = "pref_key_lli_receive_datetime";
    private static final String LLI_RECEIVE_DATETIME_DEFAULT_VALUE = "";
    /**
     * -1 marks a value not yet received from the watch; getLliValue turns it into null, so storing
     * -1 through storeLliValue reads back as absent.
     */
    private static final int LLI_VALUE_DEFAULT_VALUE = -1;   // 本体から未取得の場合は-1

    private static final String PREF_KEY_MIN_APP_VERSION = "pref_key_min_app_version";
    private static final String MIN_APP_VERSION_DEFAULT_VALUE = "0.0.0";

    private static final String PREF_KEY_MIN_BTIC_VERSION = "pref_key_min_btic_version";
    /**
     * Returned by getMinBticVersion until storeMinBticVersion saves another value.
     */
    private static final String MIN_BTIC_VERSION_DEFAULT_VALUE = "1.0.0.525";

    private static final String PREF_KEY_SCAN_AUTOCONNECTED_MODE = "pref_key_scan_autoconnected_mode";
    private static final boolean SCAN_AUTOCONNECTED_MODE_DEFAULT_VALUE = true;

    private static final String PREF_KEY_RELEASE_DIALOG_TIME_STAMP = "pref_key_release_dialog_time_stamp";
    /**
     * 0 is returned until storeReleaseDialogTimeStamp saves a timestamp, so callers can treat 0 as
     * never stored.
     */
    private static final long RELEASE_DIALOG_TIME_STAMP_DEFAULT_VALUE = 0L;
    private static final String PREF_KEY_RELEASE_DIALOG_AREA = "pref_key_release_dialog_area";
    private static final String RELEASE_DIALOG_AREA_DEFAULT_VALUE = "";

    /**
     * Key for the flag whose default, true, is declared earlier as
     * OTHER_THAN_GOOGLE_ACCOUNT_WILL_NOTIFY_ALL_DEFAULT_VALUE.
     */
    private static final String PREF_KEY_OTHER_THAN_GOOGLE_ACCOUNT_WILL_NOTIFY_ALL = "pref_key_other_than_google_account_will_notify_all";

    /**
     * Filled lazily by getSharedPreferences and then shared by every accessor for the life of the
     * process.
     */
    private static SharedPreferences mPrefs;

    /**
     * Reads true until storeNotificationTelFirstPermission has run once, since the default is true
     * and nothing in this class writes true back.
     */
    public static boolean getNotificationTelFirstPermission(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getBoolean(PREF_KEY_NOTIFICATION_TEL_FIRST_PERMISSION, NOTIFICATION_TEL_FIRST_PERMISSION_DEFAULT_VALUE);
    }

    /**
     * Takes no value and always writes false, latching the flag; only removing the key, as
     * clearing app data does, brings back the default true.
     */
    public static void storeNotificationTelFirstPermission(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putBoolean(PREF_KEY_NOTIFICATION_TEL_FIRST_PERMISSION, false).apply();
    }

    /**
     * Same latch pattern as the permission flag: true until storeNotificationTelFirst writes
     * false.
     */
    public static boolean getNotificationTelFirst(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getBoolean(PREF_KEY_NOTIFICATION_TEL_FIRST, NOTIFICATION_TEL_FIRST_DEFAULT_VALUE);
    }

    /**
     * Always writes false; there is no store method here that sets this flag back to true.
     */
    public static void storeNotificationTelFirst(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putBoolean(PREF_KEY_NOTIFICATION_TEL_FIRST, false).apply();
    }

    /**
     * True until storeNotificationTwitterFirst has run once.
     */
    public static boolean getNotificationTwitterFirst(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getBoolean(PREF_KEY_NOTIFICATION_TWITTER_FIRST, NOTIFICATION_TWITTER_FIRST_DEFAULT_VALUE);
    }

    public static void storeNotificationTwitterFirst(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putBoolean(PREF_KEY_NOTIFICATION_TWITTER_FIRST, false).apply();
    }

    /**
     * Returns -1, the UNSET sentinel, when no id has been saved; any stored value, including -99,
     * comes back as written.
     */
    public static long getNotificationTwitterFirstUser(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getLong(PREF_KEY_NOTIFICATION_TWITTER_FIRST_USER, NOTIFICATION_TWITTER_FIRST_USER_DEFAULT_VALUE);
    }

    /**
     * Stores the long exactly as given, so passing -1 makes later reads indistinguishable from
     * never having stored anything.
     */
    public static void storeNotificationTwitterFirstUser(Context context, long id_str) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putLong(PREF_KEY_NOTIFICATION_TWITTER_FIRST_USER, id_str).apply();
    }

    /**
     * True until storeNotificationSmsFirstPermission latches it to false.
     */
    public static boolean getNotificationSmsFirstPermission(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getBoolean(PREF_KEY_NOTIFICATION_SMS_FIRST_PERMISSION, NOTIFICATION_SMS_FIRST_PERMISSION_DEFAULT_VALUE);
    }

    public static void storeNotificationSmsFirstPermission(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putBoolean(PREF_KEY_NOTIFICATION_SMS_FIRST_PERMISSION, false).apply();
    }

    /**
     * True until storeNotificationGmailFirstPermission latches it to false.
     */
    public static boolean getNotificationGmailFirstPermission(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getBoolean(PREF_KEY_NOTIFICATION_GMAIL_FIRST_PERMISSION, NOTIFICATION_GMAIL_FIRST_PERMISSION_DEFAULT_VALUE);
    }

    public static void storeNotificationGmailFirstPermission(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putBoolean(PREF_KEY_NOTIFICATION_GMAIL_FIRST_PERMISSION, false).apply();
    }

    /**
     * Returns 0 when nothing is stored, so a stored 0 and the never-set case look the same to
     * callers.
     */
    public static int getConnectedPosition(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getInt(PREF_KEY_BD_ADDRESS_PAIRED, BD_ADDRESS_PAIRED_DEFAULT_VALUE);
    }

    public static void storeConnectedPosition(Context context, int position) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putInt(PREF_KEY_BD_ADDRESS_PAIRED, position).apply();
    }

    /**
     * Returns "" when no address has been saved; this value also forms the suffix of the
     * per-device continuous-use keys.
     */
    public static String getConnectedBdAddress(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getString(PREF_KEY_BD_ADDRESS, BD_ADDRESS_DEFAULT_VALUE);
    }

    /**
     * Saves only bonded.address, so bonded must be non-null. Because getContinuousUseTime and
     * getContinuousCheckDate embed this address in their keys, storing a new one makes them read
     * another device's entries.
     */
    public static void storeConnectedBdAddress(Context context, BondedDevice bonded) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putString(PREF_KEY_BD_ADDRESS, bonded.address).apply();
    }

    /**
     * Only the first call's Context is used; later calls get the cached object and ignore their
     * Context. The default preferences store is per application package, so whichever Context of
     * this app arrives first yields the same store.
     */
    private static SharedPreferences getSharedPreferences(Context context){
        if ( mPrefs == null){
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return mPrefs;
    }

    /**
     * False on a fresh install because the default is false; storeFirstLaunchFlag writes whatever
     * flag it is given.
     */
    public static boolean getFirstLaunchFlag(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getBoolean(PREF_KEY_FIRST_LAUNCH_FLAG, FIRST_LAUNCH_FLAG_DEFAULT_VALUE);
    }

    public static void storeFirstLaunchFlag(Context context, boolean flag) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putBoolean(PREF_KEY_FIRST_LAUNCH_FLAG, flag).apply();
    }

    /**
     * Defaults to true, so time synchronization reads as enabled until
     * storeTimeSynchronization(context, false) is called.
     */
    public static boolean getTimeSynchronization(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getBoolean(PREF_KEY_TIME_SYNCHRONIZATION, TIME_SYNCHRONIZATION_DEFAULT_VALUE);
    }

    public static void storeTimeSynchronization(Context context, boolean flag) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putBoolean(PREF_KEY_TIME_SYNCHRONIZATION, flag).apply();
    }

    /**
     * Defaults to false until storeExteriorInspection writes true.
     */
    public static boolean getExteriorInspection(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getBoolean(PREF_KEY_EXTERIOR_INSPECTION, EXTERIOR_INSPECTION_DEFAULT_VALUE);
    }

    public static void storeExteriorInspection(Context context, boolean flag) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putBoolean(PREF_KEY_EXTERIOR_INSPECTION, flag).apply();
    }

    /**
     * Defaults to true until storeSmartPhoneSearch writes false.
     */
    public static boolean getSmartPhoneSearch(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getBoolean(PREF_KEY_SMART_PHONE_SEARCH, SMART_PHONE_SEARCH_DEFAULT_VALUE);
    }

    public static void storeSmartPhoneSearch(Context context, boolean flag) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putBoolean(PREF_KEY_SMART_PHONE_SEARCH, flag).apply();
    }

    /**
     * Builds a new WatchMode on each call from two int entries, each defaulting to 0, the same
     * values initSettingsBeforeDiscoverServices writes.
     */
    public static WatchMode getWatchMode(Context context) {
        WatchMode info = new WatchMode();
        SharedPreferences prefs = getSharedPreferences(context);
        info.watchMode = prefs.getInt(PREF_KEY_WATCH_MODE, WATCH_MODE_DEFAULT_VALUE);
        info.crownStatus = prefs.getInt(PREF_KEY_WATCH_CROWN_STATUS, WATCH_CROWN_STATUS_DEFAULT_VALUE);
        return info;
    }

    /**
     * info must be non-null. The two fields go through two separate editors, each applied on its
     * own, so they are written as two edits rather than one.
     */
    public static void storeWatchMode(Context context, WatchMode info) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putInt(PREF_KEY_WATCH_MODE, info.watchMode).apply();
        prefs.edit().putInt(PREF_KEY_WATCH_CROWN_STATUS, info.crownStatus).apply();
    }

    /**
     * Defaults to true until storeLightLevelFirstLaunchFlag writes false; unlike the notification
     * latches, its store method accepts either value.
     */
    public static boolean getLightLevelFirstLaunchFlag(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getBoolean(PREF_KEY_LIGHT_LEVEL_FIRST_LAUNCH_FLAG, LIGHT_LEVEL_FIRST_LAUNCH_FLAG_DEFAULT_VALUE);
    }

    public static void storeLightLevelFirstLaunchFlag(Context context, boolean flag) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putBoolean(PREF_KEY_LIGHT_LEVEL_FIRST_LAUNCH_FLAG, flag).apply();

    }

    /**
     * Both coordinates are read as strings and parsed; Double.parseDouble throws
     * NumberFormatException if a non-numeric string sits under either key. With nothing stored it
     * returns the default pair declared above.
     */
    public static LatLng getLocalTimeLatLng(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        double lat = Double.parseDouble(prefs.getString(PREF_KEY_LOCAL_TIME_LATITUDE, LOCAL_TIME_LATITUDE_DEFAULT_VALUE));
        double lng = Double.parseDouble(prefs.getString(PREF_KEY_LOCAL_TIME_LONGITUDE, LOCAL_TIME_LONGITUDE_DEFAULT_VALUE));
        LatLng latLng = new LatLng(lat, lng);
        return latLng;
    }

    /**
     * Double.toString produces text that Double.parseDouble turns back into the same double, so a
     * store/get round trip keeps full precision. latLng must be non-null, and latitude and
     * longitude are written by two separate apply calls.
     */
    public static void storeLocalTimeLatLng(Context context, LatLng latLng) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putString(PREF_KEY_LOCAL_TIME_LATITUDE, Double.toString(latLng.latitude)).apply();
        prefs.edit().putString(PREF_KEY_LOCAL_TIME_LONGITUDE, Double.toString(latLng.longitude)).apply();
    }

    /**
     * Generic reader for a caller-supplied key: the default is true only for the link-loss and tel
     * keys and false for all others. Example: with nothing stored, passing
     * getPrefKeyNotificationTel() returns true, while passing getPrefKeyNotificationSms() returns
     * false, matching NOTIFICATION_SMS_DEFAULT_VALUE. key must be non-null, since equals is called
     * on it.
     */
    public static boolean getNotificationSetting(Context context, String key) {
        boolean def
                = key.equals(PREF_KEY_NOTIFICATION_LINK_LOSS) || key.equals(PREF_KEY_NOTIFICATION_TEL) ;
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getBoolean(key, def);
    }

    /**
     * Defaults to true, matching the special case in getNotificationSetting for the same key.
     */
    public static boolean getNotificationTel(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getBoolean(PREF_KEY_NOTIFICATION_TEL, NOTIFICATION_TEL_DEFAULT_VALUE);
    }

    public static void storeNotificationTel(Context context, boolean flag) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putBoolean(PREF_KEY_NOTIFICATION_TEL, flag).apply();
    }

    /**
     * Returns the filter text as stored, or "" when unset; this class does not interpret its
     * contents.
     */
    public static String getNotificationTelFilter(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getString(PREF_KEY_NOTIFICATION_TEL_FILTER, NOTIFICATION_TEL_FILTER_DEFAULT_VALUE);
    }

    /**
     * Overwrites the whole filter string; no merging with the previous value happens here.
     */
    public static void storeNotificationTelFilter(Context context, String locations) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putString(PREF_KEY_NOTIFICATION_TEL_FILTER, locations).apply();
    }

    /**
     * Uses getPrefKeyNotificationGmail, which returns the same constant, so this getter and
     * getNotificationSetting with that key read one value; both default to false.
     */
    public static boolean getNotificationGmail(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getBoolean(getPrefKeyNotificationGmail(), NOTIFICATION_GMAIL_DEFAULT_VALUE);
    }

    public static void storeNotificationGmail(Context context, boolean flag) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putBoolean(getPrefKeyNotificationGmail(), flag).apply();
    }

    /**
     * Defaults to true when nothing has been stored.
     */
    public static boolean getOtherThanGoogleAccountWillNotifyAll(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getBoolean(PREF_KEY_OTHER_THAN_GOOGLE_ACCOUNT_WILL_NOTIFY_ALL, OTHER_THAN_GOOGLE_ACCOUNT_WILL_NOTIFY_ALL_DEFAULT_VALUE);
    }

    public static void storeOtherThanGoogleAccountWillNotifyAll(Context context, boolean flag) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putBoolean(PREF_KEY_OTHER_THAN_GOOGLE_ACCOUNT_WILL_NOTIFY_ALL, flag).apply();
    }

    /**
     * Returns the stored filter string or "" when unset.
     */
    public static String getNotificationGmailFilter(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getString(PREF_KEY_NOTIFICATION_GMAIL_FILTER, NOTIFICATION_GMAIL_FILTER_DEFAULT_VALUE);
    }

    public static void storeNotificationGmailFilter(Context context, String locations) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putString(PREF_KEY_NOTIFICATION_GMAIL_FILTER, locations).apply();
    }

    /**
     * Key comes from getPrefKeyNotificationMail; defaults to false, which matches
     * getNotificationSetting's fallback for this key.
     */
    public static boolean getNotificationMail(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getBoolean(getPrefKeyNotificationMail(), NOTIFICATION_MAIL_DEFAULT_VALUE);
    }

    public static void storeNotificationMail(Context context, boolean flag) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putBoolean(getPrefKeyNotificationMail(), flag).apply();
    }

    /**
     * Returns the stored filter string or "" when unset.
     */
    public static String getNotificationMailFilter(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getString(PREF_KEY_NOTIFICATION_MAIL_FILTER, NOTIFICATION_MAIL_FILTER_DEFAULT_VALUE);
    }

    public static void storeNotificationMailFilter(Context context, String locns) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putString(PREF_KEY_NOTIFICATION_MAIL_FILTER, locns).apply();
    }

    /**
     * Key comes from getPrefKeyNotificationInbox; defaults to false.
     */
    public static boolean getNotificationInbox(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getBoolean(getPrefKeyNotificationInbox(), NOTIFICATION_INBOX_DEFAULT_VALUE);
    }

    public static void storeNotificationInbox(Context context, boolean flag) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putBoolean(getPrefKeyNotificationInbox(), flag).apply();
    }

    /**
     * Returns the stored filter string or "" when unset.
     */
    public static String getNotificationInboxFilter(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getString(PREF_KEY_NOTIFICATION_INBOX_FILTER, NOTIFICATION_INBOX_FILTER_DEFAULT_VALUE);
    }

    public static void storeNotificationInboxFilter(Context context, String locations) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putString(PREF_KEY_NOTIFICATION_INBOX_FILTER, locations).apply();
    }

    /**
     * Key comes from getPrefKeyNotificationSms; defaults to false.
     */
    public static boolean getNotificationSms(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getBoolean(getPrefKeyNotificationSms(), NOTIFICATION_SMS_DEFAULT_VALUE);
    }

    public static void storeNotificationSms(Context context, boolean flag) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putBoolean(getPrefKeyNotificationSms(), flag).apply();
    }

    /**
     * Returns the stored filter string or "" when unset.
     */
    public static String getNotificationSmsFilter(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getString(PREF_KEY_NOTIFICATION_SMS_FILTER, NOTIFICATION_SMS_FILTER_DEFAULT_VALUE);
    }

    public static void storeNotificationSmsFilter(Context context, String locations) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putString(PREF_KEY_NOTIFICATION_SMS_FILTER, locations).apply();
    }

    /**
     * Key comes from getPrefKeyNotificationCalendar; defaults to false.
     */
    public static boolean getNotificationCalendar(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getBoolean(getPrefKeyNotificationCalendar(), NOTIFICATION_CALENDAR_DEFAULT_VALUE);
    }

    public static void storeNotificationCalendar(Context context, boolean flag) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putBoolean(getPrefKeyNotificationCalendar(), flag).apply();
    }

    /**
     * The per-app toggles from here to getNotificationHangout share one shape: the key comes from
     * the matching getPrefKey method and the default is false.
     */
    public static boolean getNotificationFacebook(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getBoolean(getPrefKeyNotificationFacebook(), NOTIFICATION_FACEBOOK_DEFAULT_VALUE);
    }

    public static void storeNotificationFacebook(Context context, boolean flag) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putBoolean(getPrefKeyNotificationFacebook(), flag).apply();
    }

    public static boolean getNotificationFacebookMessenger(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getBoolean(getPrefKeyNotificationFacebookMessenger(), NOTIFICATION_FACEBOOK_MESSENGER_DEFAULT_VALUE);
    }

    public static void storeNotificationFacebookMessenger(Context context, boolean flag) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putBoolean(getPrefKeyNotificationFacebookMessenger(), flag).apply();
    }

    public static boolean getNotificationTwitter(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getBoolean(getPrefKeyNotificationTwitter(), NOTIFICATION_TWITTER_DEFAULT_VALUE);
    }

    public static void storeNotificationTwitter(Context context, boolean flag) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putBoolean(getPrefKeyNotificationTwitter(), flag).apply();
    }

    public static boolean getNotificationInstagram(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getBoolean(getPrefKeyNotificationInstagram(), NOTIFICATION_INSTAGRAM_DEFAULT_VALUE);
    }

    public static void storeNotificationInstagram(Context context, boolean flag) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putBoolean(getPrefKeyNotificationInstagram(), flag).apply();
    }

    public static boolean getNotificationLine(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getBoolean(getPrefKeyNotificationLine(), NOTIFICATION_LINE_DEFAULT_VALUE);
    }

    public static void storeNotificationLine(Context context, boolean flag) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putBoolean(getPrefKeyNotificationLine(), flag).apply();
    }

    public static boolean getNotificationHangout(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getBoolean(getPrefKeyNotificationHangout(), NOTIFICATION_HANGOUT_DEFAULT_VALUE);
    }

    public static void storeNotificationHangout(Context context, boolean flag) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putBoolean(getPrefKeyNotificationHangout(), flag).apply();
    }

    /**
     * Shared reader for the later per-app toggles; the parameter is overwritten with the stored
     * value and returned, so defaultValue only applies when the key is absent.
     */
    private static boolean getNotification(Context context, String key, boolean defaultValue) {
        SharedPreferences prefs = getSharedPreferences(context);
        defaultValue = prefs.getBoolean(key, defaultValue);
        return defaultValue;
    }

    /**
     * Shared writer paired with getNotification; writes the flag under the caller's key with
     * apply.
     */
    private static void storeNotification(Context context, String key, boolean flag) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putBoolean(key, flag).apply();
    }

    /**
     * Each toggle from here to getNotificationWeibo passes its own key and a default of false to
     * getNotification.
     */
    public static boolean getNotificationWeChat(Context context) {
        return getNotification(context, PREF_KEY_NOTIFICATION_WE_CHAT, NOTIFICATION_WE_CHAT_DEFAULT_VALUE);
    }

    public static void storeNotificationWeChat(Context context, boolean flag) {
        storeNotification(context, PREF_KEY_NOTIFICATION_WE_CHAT, flag);
    }

    public static boolean getNotificationWhatsApp(Context context) {
        return getNotification(context, PREF_KEY_NOTIFICATION_WHATS_APP, NOTIFICATION_WHATS_APP_DEFAULT_VALUE);
    }

    public static void storeNotificationWhatsApp(Context context, boolean flag) {
        storeNotification(context, PREF_KEY_NOTIFICATION_WHATS_APP, flag);
    }

    public static boolean getNotificationViber(Context context) {
        return getNotification(context, PREF_KEY_NOTIFICATION_VIBER, NOTIFICATION_VIBER_DEFAULT_VALUE);
    }

    public static void storeNotificationViber(Context context, boolean flag) {
        storeNotification(context, PREF_KEY_NOTIFICATION_VIBER, flag);
    }

    public static boolean getNotificationLinkedIn(Context context) {
        return getNotification(context, PREF_KEY_NOTIFICATION_LINKED_IN, NOTIFICATION_LINKED_IN_DEFAULT_VALUE);
    }

    public static void storeNotificationLinkedIn(Context context, boolean flag) {
        storeNotification(context, PREF_KEY_NOTIFICATION_LINKED_IN, flag);
    }

    public static boolean getNotificationSkype(Context context) {
        return getNotification(context, PREF_KEY_NOTIFICATION_SKYPE, NOTIFICATION_SKYPE_DEFAULT_VALUE);
    }

    public static void storeNotificationSkype(Context context, boolean flag) {
        storeNotification(context, PREF_KEY_NOTIFICATION_SKYPE, flag);
    }

    public static boolean getNotificationUber(Context context) {
        return getNotification(context, PREF_KEY_NOTIFICATION_UBER, NOTIFICATION_UBER_DEFAULT_VALUE);
    }

    public static void storeNotificationUber(Context context, boolean flag) {
        storeNotification(context, PREF_KEY_NOTIFICATION_UBER, flag);
    }

    public static boolean getNotificationSnapChat(Context context) {
        return getNotification(context, PREF_KEY_NOTIFICATION_SNAP_CHAT, NOTIFICATION_SNAP_CHAT_DEFAULT_VALUE);
    }

    public static void storeNotificationSnapChat(Context context, boolean flag) {
        storeNotification(context, PREF_KEY_NOTIFICATION_SNAP_CHAT, flag);
    }

    public static boolean getNotificationWeibo(Context context) {
        return getNotification(context, PREF_KEY_NOTIFICATION_WEIBO, NOTIFICATION_WEIBO_DEFAULT_VALUE);
    }

    public static void storeNotificationWeibo(Context context, boolean flag) {
        storeNotification(context, PREF_KEY_NOTIFICATION_WEIBO, flag);
    }

    /**
     * The key and its true default match getNotificationSetting's first special case, so both
     * readers return true when nothing is stored.
     */
    public static boolean getNotificationLinkLoss(Context context) {
        return getNotification(context, PREF_KEY_NOTIFICATION_LINK_LOSS, NOTIFICATION_LINK_LOSS_DEFAULT_VALUE);
    }

    public static void storeNotificationLinkLoss(Context context, boolean flag) {
        storeNotification(context, PREF_KEY_NOTIFICATION_LINK_LOSS, flag);
    }

    /**
     * Returns the raw int, 2 when unset; unlike the per-app patterns it is not converted to
     * NotificationCallInfo.Pattern.
     */
    public static int getMotorPattern(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getInt(PREF_KEY_MOTOR_PATTERN, MOTOR_PATTERN_DEFAULT_VALUE);
    }

    public static void storeMotorPattern(Context context, int pattern) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putInt(PREF_KEY_MOTOR_PATTERN, pattern).apply();
    }

    /**
     * Returns the raw int, 2 when unset.
     */
    public static int getBuzzerPattern(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getInt(PREF_KEY_BUZZER_PATTERN, BUZZER_PATTERN_DEFAULT_VALUE);
    }

    public static void storeBuzzerPattern(Context context, int pattern) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putInt(PREF_KEY_BUZZER_PATTERN, pattern).apply();
    }

    /**
     * Reads the stored int, or def when absent, and converts it with
     * NotificationCallInfo.getPattern; the store side writes the raw int, so values go in as ints
     * and come out as Pattern objects.
     */
    private static NotificationCallInfo.Pattern getNotificationCallPattern(Context context, String key, int def) {
        SharedPreferences prefs = getSharedPreferences(context);
        int pattern = prefs.getInt(key, def);
        return  NotificationCallInfo.getPattern(pattern);
    }

    /**
     * Writes the raw int unchanged; no check is made here that it maps to a Pattern.
     */
    private static void storeNotificationCallPattern(Context context, String key, int pattern) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putInt(key, pattern).apply();
    }

    /**
     * Each per-app pattern getter from here on passes its own key and a default of 2 to
     * getNotificationCallPattern.
     */
    public static NotificationCallInfo.Pattern getNotificationCallPatternTel(Context context) {
        return getNotificationCallPattern(context,  PREF_KEY_NOTIFICATION_PATTERN_TEL, NOTIFICATION_PATTERN_TEL_DEFAULT_VALUE);
    }

    /**
     * Each per-app pattern store method passes its own key to storeNotificationCallPattern.
     */
    public static void storeNotificationCallPatternTel(Context context, int pattern) {
        storeNotificationCallPattern(context, PREF_KEY_NOTIFICATION_PATTERN_TEL, pattern);
    }

    public static NotificationCallInfo.Pattern getNotificationCallPatternSms(Context context) {
        return getNotificationCallPattern(context,  PREF_KEY_NOTIFICATION_PATTERN_SMS, NOTIFICATION_PATTERN_SMS_DEFAULT_VALUE);
    }

    public static void storeNotificationCallPatternSms(Context context, int pattern) {
        storeNotificationCallPattern(context, PREF_KEY_NOTIFICATION_PATTERN_SMS, pattern);
    }

    public static NotificationCallInfo.Pattern getNotificationCallPatternGMail(Context context) {
        return getNotificationCallPattern(context,  PREF_KEY_NOTIFICATION_PATTERN_GMAIL, NOTIFICATION_PATTERN_GMAIL_DEFAULT_VALUE);
    }

    public static void storeNotificationCallPatternGMail(Context context, int pattern) {
        storeNotificationCallPattern(context, PREF_KEY_NOTIFICATION_PATTERN_GMAIL, pattern);
    }

    public static NotificationCallInfo.Pattern getNotificationCallPatternMail(Context context) {
        return getNotificationCallPattern(context,  PREF_KEY_NOTIFICATION_PATTERN_MAIL, NOTIFICATION_PATTERN_MAIL_DEFAULT_VALUE);
    }

    public static void storeNotificationCallPatternMail(Context context, int pattern) {
        storeNotificationCallPattern(context, PREF_KEY_NOTIFICATION_PATTERN_MAIL, pattern);
    }

    public static NotificationCallInfo.Pattern getNotificationCallPatternInbox(Context context) {
        return getNotificationCallPattern(context,  PREF_KEY_NOTIFICATION_PATTERN_INBOX, NOTIFICATION_PATTERN_INBOX_DEFAULT_VALUE);
    }

    public static void storeNotificationCallPatternInbox(Context context, int pattern) {
        storeNotificationCallPattern(context, PREF_KEY_NOTIFICATION_PATTERN_INBOX, pattern);
    }

    public static NotificationCallInfo.Pattern getNotificationCallPatternCalender(Context context) {
        return getNotificationCallPattern(context,  PREF_KEY_NOTIFICATION_PATTERN_CALENDER, NOTIFICATION_PATTERN_CALENDER_DEFAULT_VALUE);
    }

    public static void storeNotificationCallPatternCalender(Context context, int pattern) {
        storeNotificationCallPattern(context, PREF_KEY_NOTIFICATION_PATTERN_CALENDER, pattern);
    }

    public static NotificationCallInfo.Pattern getNotificationCallPatternFacebook(Context context) {
        return getNotificationCallPattern(
                context,  PREF_KEY_NOTIFICATION_PATTERN_FACEBOOK, NOTIFICATION_PATTERN_FACEBOOK_DEFAULT_VALUE);
    }

    public static void storeNotificationCallPatternFacebook(Context context, int pattern) {
        storeNotificationCallPattern(context, PREF_KEY_NOTIFICATION_PATTERN_FACEBOOK, pattern);
    }

    public static NotificationCallInfo.Pattern getNotificationCallPatternFacebookMessenger(Context context) {
        return getNotificationCallPattern(context, PREF_KEY_NOTIFICATION_PATTERN_FACEBOOK_MESSENGER, NOTIFICATION_PATTERN_FACEBOOK_MESSENGER_DEFAULT_VALUE);
}

    public static void storeNotificationCallPatternFacebookMessenger(Context context, int pattern) {
        storeNotificationCallPattern(context, PREF_KEY_NOTIFICATION_PATTERN_FACEBOOK_MESSENGER, pattern);
    }


    public static NotificationCallInfo.Pattern getNotificationCallPatternTwitter(Context context) {
        return getNotificationCallPattern(
                context,  PREF_KEY_NOTIFICATION_PATTERN_TWITTER, NOTIFICATION_PATTERN_TWITTER_DEFAULT_VALUE);
    }

    public static void storeNotificationCallPatternTwitter(Context context, int pattern) {
        storeNotificationCallPattern(context, PREF_KEY_NOTIFICATION_PATTERN_TWITTER, pattern);
    }

    public static NotificationCallInfo.Pattern getNotificationCallPatternInstagram(Context context) {
        return getNotificationCallPattern(
                context,  PREF_KEY_NOTIFICATION_PATTERN_INSTAGRAM, NOTIFICATION_PATTERN_INSTAGRAM_DEFAULT_VALUE);
    }

    public static void storeNotificationCallPatternInstagram(Context context, int pattern) {
        storeNotificationCallPattern(context, PREF_KEY_NOTIFICATION_PATTERN_INSTAGRAM, pattern);
    }

    public static NotificationCallInfo.Pattern getNotificationCallPatternLine(Context context) {
        return getNotificationCallPattern(
                context,  PREF_KEY_NOTIFICATION_PATTERN_LINE, NOTIFICATION_PATTERN_LINE_DEFAULT_VALUE);
    }

    public static void storeNotificationCallPatternLine(Context context, int pattern) {
        storeNotificationCallPattern(context, PREF_KEY_NOTIFICATION_PATTERN_LINE, pattern);
    }

    public static NotificationCallInfo.Pattern getNotificationCallPatternHangout(Context context) {
        return getNotificationCallPattern(
                context,  PREF_KEY_NOTIFICATION_PATTERN_HANGOUT, NOTIFICATION_PATTERN_HANGOUT_DEFAULT_VALUE);
    }

    public static void storeNotificationCallPatternHangout(Context context, int pattern) {
        storeNotificationCallPattern(context, PREF_KEY_NOTIFICATION_PATTERN_HANGOUT, pattern);
    }

    public static NotificationCallInfo.Pattern getNotificationCallPatternWeChat(Context context) {
        return getNotificationCallPattern(
                context,  PREF_KEY_NOTIFICATION_PATTERN_WE_CHAT, NOTIFICATION_PATTERN_WE_CHAT_DEFAULT_VALUE);
    }

    public static void storeNotificationCallPatternWeChat(Context context, int pattern) {
        storeNotificationCallPattern(context, PREF_KEY_NOTIFICATION_PATTERN_WE_CHAT, pattern);
    }

    public static NotificationCallInfo.Pattern getNotificationCallPatternWhatsApp(Context context) {
        return getNotificationCallPattern(
                context,  PREF_KEY_NOTIFICATION_PATTERN_WHATS_APP, NOTIFICATION_PATTERN_WHATS_APP_DEFAULT_VALUE);
    }

    public static void storeNotificationCallPatternWhatsApp(Context context, int pattern) {
        storeNotificationCallPattern(context, PREF_KEY_NOTIFICATION_PATTERN_WHATS_APP, pattern);
    }

    public static NotificationCallInfo.Pattern getNotificationCallPatternViber(Context context) {
        return getNotificationCallPattern(
                context,  PREF_KEY_NOTIFICATION_PATTERN_VIBER, NOTIFICATION_PATTERN_VIBER_DEFAULT_VALUE);
    }

    public static void storeNotificationCallPatternViber(Context context, int pattern) {
        storeNotificationCallPattern(context, PREF_KEY_NOTIFICATION_PATTERN_VIBER, pattern);
    }

    public static NotificationCallInfo.Pattern getNotificationCallPatternLinkedIn(Context context) {
        return getNotificationCallPattern(
                context,  PREF_KEY_NOTIFICATION_PATTERN_LINKED_IN, NOTIFICATION_PATTERN_LINKED_IN_DEFAULT_VALUE);
    }

    public static void storeNotificationCallPatternLinkedIn(Context context, int pattern) {
        storeNotificationCallPattern(context, PREF_KEY_NOTIFICATION_PATTERN_LINKED_IN, pattern);
    }

    public static NotificationCallInfo.Pattern getNotificationCallPatternSkype(Context context) {
        return getNotificationCallPattern(
                context,  PREF_KEY_NOTIFICATION_PATTERN_SKYPE, NOTIFICATION_PATTERN_SKYPE_DEFAULT_VALUE);
    }

    public static void storeNotificationCallPatternSkype(Context context, int pattern) {
        storeNotificationCallPattern(context, PREF_KEY_NOTIFICATION_PATTERN_SKYPE, pattern);
    }

    public static NotificationCallInfo.Pattern getNotificationCallPatternUber(Context context) {
        return getNotificationCallPattern(
                context,  PREF_KEY_NOTIFICATION_PATTERN_UBER, NOTIFICATION_PATTERN_UBER_DEFAULT_VALUE);
    }

    public static void storeNotificationCallPatternUber(Context context, int pattern) {
        storeNotificationCallPattern(context, PREF_KEY_NOTIFICATION_PATTERN_UBER, pattern);
    }

    public static NotificationCallInfo.Pattern getNotificationCallPatternSnapChat(Context context) {
        return getNotificationCallPattern(
                context,  PREF_KEY_NOTIFICATION_PATTERN_SNAP_CHAT, NOTIFICATION_PATTERN_SNAP_CHAT_DEFAULT_VALUE);
    }

    public static void storeNotificationCallPatternSnapChat(Context context, int pattern) {
        storeNotificationCallPattern(context, PREF_KEY_NOTIFICATION_PATTERN_SNAP_CHAT, pattern);
    }

    /**
     * Falls back to 2 when no pattern has been stored under the Weibo key.
     */
    public static NotificationCallInfo.Pattern getNotificationCallPatternWeibo(Context context) {
        return getNotificationCallPattern(
                context,  PREF_KEY_NOTIFICATION_PATTERN_WEIBO, NOTIFICATION_PATTERN_WHATS_APP_DEFAULT_VALUE);
    }

    public static void storeNotificationCallPatternWeibo(Context context, int pattern) {
        storeNotificationCallPattern(context, PREF_KEY_NOTIFICATION_PATTERN_WEIBO, pattern);
    }

    /**
     * Also read by getContinuousUseTime, which turns this pattern into the motor and buzzer values
     * it reports.
     */
    public static NotificationCallInfo.Pattern getNotificationCallPatternLinkLoss(Context context) {
        return getNotificationCallPattern(
                context,  PREF_KEY_NOTIFICATION_PATTERN_LINK_LOSS, NOTIFICATION_PATTERN_LINK_LOSS_DEFAULT_VALUE);
    }

    public static void storeNotificationCallPatternLinkLoss(Context context, int pattern) {
        storeNotificationCallPattern(context, PREF_KEY_NOTIFICATION_PATTERN_LINK_LOSS, pattern);
    }

    /**
     * Returns 0 when nothing is stored.
     */
    public static int getOpenNeedle(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getInt(PREF_KEY_OPEN_NEEDLE, OPEN_NEEDLE_DEFAULT_VALUE);
    }

    public static void storeOpenNeedle(Context context, int signal) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putInt(PREF_KEY_OPEN_NEEDLE, signal).apply();
    }

    /**
     * Returns the stored alarm setting string, or "" when none has been saved.
     */
    public static String getAlarmSetting(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getString(PREF_KEY_ALARM_SETTING, ALARM_SETTING_DEFAULT_VALUE);
    }

    public static void storeAlarmSetting(Context context, String setting) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putString(PREF_KEY_ALARM_SETTING, setting).apply();
    }

    // 接続済みのデバイスアドレスを基にしたキー
    public static String getPrefKeyContinuousUseTimeKey(Context context) {
        // The key is the base name, an underscore and the stored address. Example: with address
        // "abc" saved the key is "pref_key_continuous_use_time_abc"; with none saved it is
        // "pref_key_continuous_use_time_".
        String address = SharedPrefs.getConnectedBdAddress(context);
        return PREF_KEY_CONTINUOUS_USE_TIME + "_" + address;
    }

    /**
     * Decodes the saved per-device setting into a ContinuousUseTime. When the entry is missing or
     * decodes to anything other than nine bytes, it falls back to 360 minutes with all start and
     * end fields 0. In every branch motor and buzzer come from the link-loss pattern, never from
     * the stored bytes.
     */
    public static ContinuousUseTime getContinuousUseTime(Context context) {
        // Builds the per-device key once for the log line; it is built again for the read just
        // below.
        Logger.d("pref key test : " + getPrefKeyContinuousUseTimeKey(context));
        SharedPreferences prefs = getSharedPreferences(context);
        String cont = prefs.getString(getPrefKeyContinuousUseTimeKey(context), CONTINUOUS_USE_TIME_DEFAULT_VALUE);
        // Computed before branching so that all three result paths fill motorPattern and
        // buzzerPattern from the same link-loss pattern info.
        NotificationCallInfo def = NotificationCallInfo.getInfoFromPattern(SharedPrefs.getNotificationCallPatternLinkLoss(context));
        ContinuousUseTime time = new ContinuousUseTime();
        // An empty string means nothing was stored for this device address, so the defaults are
        // used.
        if(cont.isEmpty()){
            time.continuousUseTimeMinutes = 360;
            time.startTimeHour = 0;
            time.startTimeMinute = 0;
            time.endTimeHour = 0;
            time.endTimeMinute = 0;
            time.motorPattern = def.motor;
            time.buzzerPattern = def.buzzer;
        }else {
            // Common.hex2bin turns the stored hex text into bytes; only a nine-byte result is
            // decoded, and bytes 0, 7 and 8 are not read.
            byte[] val = Common.hex2bin(cont);
            if (val.length == 9) {
                // 2-3バイト目はリトルエンディアンの分数
                ByteBuffer bb = ByteBuffer.allocate(2);
                // Bytes 1 and 2 are swapped into a big-endian buffer, so val[2] becomes the high
                // byte. Example: val[1] = 0x68 and val[2] = 0x01 give 0x0168 = 360 minutes.
                bb.put(0, val[2]);
                bb.put(1, val[1]);
                // getShort is signed, so a stored value of 0x8000 or more comes out negative.
                time.continuousUseTimeMinutes = (int) (bb.getShort());
                // Java bytes are signed, so any byte above 0x7F in positions 3 to 6 becomes a
                // negative int after this cast.
                time.startTimeHour = (int) (val[3]);
                time.startTimeMinute = (int) (val[4]);
                time.endTimeHour = (int) (val[5]);
                time.endTimeMinute = (int) (val[6]);
                time.motorPattern = def.motor;
                time.buzzerPattern = def.buzzer;
            }else{
                // Same defaults as the empty case, used when the decoded length is not nine.
                time.continuousUseTimeMinutes = 360;
                time.startTimeHour = 0;
                time.startTimeMinute = 0;
                time.endTimeHour = 0;
                time.endTimeMinute = 0;
                time.motorPattern = def.motor;
                time.buzzerPattern = def.buzzer;
            }
        }
        return time;
    }

    /**
     * Stores the caller's string unchanged under the current device's key; getContinuousUseTime
     * only decodes it if it is hex that converts to nine bytes.
     */
    public static void storeContinuousUseTime(Context context, String setting) {
        Logger.d("pref key test : " + getPrefKeyContinuousUseTimeKey(context));
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putString(getPrefKeyContinuousUseTimeKey(context), setting).apply();
    }

    public static String getPrefKeyContinuousCheckDateKey(Context context) {
        // Same scheme as getPrefKeyContinuousUseTimeKey: base name, underscore, stored address.
        String address = SharedPrefs.getConnectedBdAddress(context);
        return PREF_KEY_CONTINUOUS_CHECK_DATE + "_" + address;
    }

    /**
     * Returns 0 when nothing is stored for the current device address.
     */
    public static long getContinuousCheckDate(Context context) {
        Logger.d("pref key test : " + getPrefKeyContinuousCheckDateKey(context));
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getLong(getPrefKeyContinuousCheckDateKey(context), CONTINUOUS_CHECK_DATE_DEFAULT_VALUE);
    }

    /**
     * Writes under the key of whatever address is saved at call time, so the value has to be
     * stored after the address for the right device.
     */
    public static void storeContinuousCheckDate(Context context, long lastDate) {
        Logger.d("pref key test : " + getPrefKeyContinuousCheckDateKey(context));
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putLong(getPrefKeyContinuousCheckDateKey(context), lastDate).apply();
    }

    /**
     * Turns the stored JSON array into AlarmInfo objects in stored order, newest first as
     * storeAlarmHistory writes them. With nothing stored the default "[]" gives an empty list; if
     * the stored text or an element is not valid JSON, the error is logged and null is returned,
     * so callers must handle both null and an empty list.
     */
    public static ArrayList<AlarmInfo> getAlarmHistory(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        try {
            JSONArray array = new JSONArray(prefs.getString(PREF_KEY_ALARM_HISTORY, CONTINUOUS_ALARM_HISTORY_DEFAULT_VALUE));
            ArrayList<AlarmInfo> arrayList = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                arrayList.add(AlarmInfo.instanceFromJson(array.getJSONObject(i)));
            }
            return arrayList;
        } catch (JSONException e) {
            Logger.e(e.getMessage());
            return null;
        }
    }

    /**
     * Rebuilds the history with info at the front, followed by older entries in their previous
     * order minus any that isSameSetting matches, and keeps at most six. Example: stored
     * [A,B,C,D,E,F,G] with info matching C gives [info,A,B,D,E,F], and the loop stops before G.
     */
    public static void storeAlarmHistory(Context context, AlarmInfo info) {
        SharedPreferences prefs = getSharedPreferences(context);
        try {
            // 保存されている履歴
            JSONArray saveDatas = new JSONArray(prefs.getString(PREF_KEY_ALARM_HISTORY, CONTINUOUS_ALARM_HISTORY_DEFAULT_VALUE));
            // A new array is built instead of editing the stored one, so the new entry lands at
            // index 0.
            JSONArray newArray = new JSONArray();
            newArray.put(info.getJson());
            for (int i = 0; i < saveDatas.length(); i++) {
                // Dropping stored entries that match info keeps one entry per setting, and
                // re-saving a setting moves it to the front.
                if (!AlarmInfo.instanceFromJson(saveDatas.getJSONObject(i)).isSameSetting(info, context)) {
                    newArray.put(saveDatas.getJSONObject(i));
                }
                // Checked after every stored element, including skipped ones, so the loop stops as
                // soon as six entries are collected.
                if (newArray.length() >= 6) {
                    break; // 6個まで履歴として保存
                }
            }
            prefs.edit().putString(PREF_KEY_ALARM_HISTORY, newArray.toString()).apply();
        } catch (JSONException e) {
            // On a JSON error nothing is written, so the previously stored history stays as it
            // was.
            Logger.e(e.getMessage());
        }
    }

    /**
     * Shared reader for the three pairing slots; returns the stored string or the given default.
     */
    private static String getPairingDevice(Context context, String key, String def) {
        SharedPreferences prefs = getSharedPreferences(context);
        String pairingDevice = prefs.getString(key, def);
        return pairingDevice;
    }

    /**
     * Shared writer for the pairing slots; stores the string as given.
     */
    private static void storePairingDevice(Context context, String key, String address) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putString(key, address).apply();
    }

    /**
     * Slot 1; returns "" when empty, like slots 2 and 3.
     */
    public static String getPairingDevice1(Context context) {
        return getPairingDevice(context,  PREF_KEY_PAIRING_DEVICE1, PAIRING_DEVICE_DEFAULT_VALUE);
    }

    public static void storePairingDevice1(Context context, String pairingDevice) {
        storePairingDevice(context, PREF_KEY_PAIRING_DEVICE1, pairingDevice);
    }

    public static String getPairingDevice2(Context context) {
        return getPairingDevice(context,  PREAR_KEY_PAIRING_DEVICE2, PAIRING_DEVICE_DEFAULT_VALUE);
    }

    public static void storePairingDevice2(Context context, String pairingDevice) {
        storePairingDevice(context, PREAR_KEY_PAIRING_DEVICE2, pairingDevice);
    }

    public static String getPairingDevice3(Context context) {
        return getPairingDevice(context,  PREAR_KEY_PAIRING_DEVICE3, PAIRING_DEVICE_DEFAULT_VALUE);
    }

    public static void storePairingDevice3(Context context, String pairingDevice) {
        storePairingDevice(context, PREAR_KEY_PAIRING_DEVICE3, pairingDevice);
    }

    /**
     * Shared reader for hour and minute, which sit under separate keys and default to 0.
     */
    private static int getTerminateTime(Context context, String key, int def) {
        SharedPreferences prefs = getSharedPreferences(context);
        int signal = prefs.getInt(key, def);
        return signal;
    }

    private static void storeTerminateTime(Context context, String key, int signal) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putInt(key, signal).apply();
    }

    /**
     * Hour and minute are stored independently, so a caller updating both makes two separate
     * writes.
     */
    public static int getTerminateTimeHour(Context context) {
        return getTerminateTime(context, PREF_KEY_TERMINATE_TIME_HOUR, TERMINATE_TIME_DEFAULT_VALUE);
    }

    public static void storeTerminateTimeHour(Context context, int signal) {
        storeTerminateTime(context, PREF_KEY_TERMINATE_TIME_HOUR, signal);
    }

    public static int getTerminateTimeMinute(Context context) {
        return getTerminateTime(context, PREF_KEY_TERMINATE_TIME_MINUTE, TERMINATE_TIME_DEFAULT_VALUE);
    }

    public static void storeTerminateTimeMinute(Context context, int signal) {
        storeTerminateTime(context, PREF_KEY_TERMINATE_TIME_MINUTE, signal);
    }

    /**
     * Returns the stored text, or "+00:00" when nothing has been saved.
     */
    public static String getHomeTimeOffset(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getString(PREF_KEY_HOME_TIME_OFFSET, HOME_TIME_OFFSET_DEFAULT_VALUE);
    }

    /**
     * Builds a sign followed by two-digit hours and minutes. Example: (-5, 30) gives "-05:30" and
     * (9, 0) gives "+09:00". The sign comes only from offsetHours, so offsetHours 0 always yields
     * "+", and offsetMinutes is printed unchanged, so it is expected to lie in 0 to 59.
     */
    public static void storeHomeTimeOffset(Context context, int offsetHours, int offsetMinutes) {
        SharedPreferences prefs = getSharedPreferences(context);

        StringBuilder sb = new StringBuilder();
        sb.append((offsetHours < 0) ? "-" : "+");
        // Locale.US keeps the digits ASCII regardless of the device language.
        sb.append(String.format(Locale.US, "%02d:%02d", Math.abs(offsetHours), offsetMinutes));

        prefs.edit().putString(PREF_KEY_HOME_TIME_OFFSET, sb.toString()).apply();
    }

    /**
     * Shared reader for the filter-enable flags. Defaults differ per app: tel, mail, Facebook and
     * Messenger default to false, while Gmail, SMS and Twitter default to true.
     */
    private static boolean getNotificationFilterEnable(Context context, String key, boolean def) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getBoolean(key, def);
    }

    public static boolean getNotificationFilterEnableTel(Context context) {
        return getNotificationFilterEnable(context, PREF_KEY_NOTIFICATION_FILTER_TEL, NOTIFICATION_FILTER_TEL_DEFAULT_VALUE);
    }

    public static boolean getNotificationFilterEnableMail(Context context) {
        return getNotificationFilterEnable(context, PREF_KEY_NOTIFICATION_FILTER_MAIL, NOTIFICATION_FILTER_MAIL_DEFAULT_VALUE);
    }

    public static boolean getNotificationFilterEnableGmail(Context context) {
        return getNotificationFilterEnable(context, PREF_KEY_NOTIFICATION_FILTER_GMAIL, NOTIFICATION_FILTER_GMAIL_DEFAULT_VALUE);
    }

    public static boolean getNotificationFilterEnableSms(Context context) {
        return getNotificationFilterEnable(context, PREF_KEY_NOTIFICATION_FILTER_SMS, NOTIFICATION_FILTER_SMS_DEFAULT_VALUE);
    }

    public static boolean getNotificationFilterEnableFacebook(Context context) {
        return getNotificationFilterEnable(context, PREF_KEY_NOTIFICATION_FILTER_FACEBOOK, NOTIFICATION_FILTER_FACEBOOK_DEFAULT_VALUE);
    }

    public static boolean getNotificationFilterEnableFacebookMessenger(Context context) {
        return getNotificationFilterEnable(context, PREF_KEY_NOTIFICATION_FILTER_FACEBOOK_MESSENGER, NOTIFICATION_FILTER_FACEBOOK_MESSENGER_DEFAULT_VALUE);
    }

    public static boolean getNotificationFilterEnableTwitter(Context context) {
        return getNotificationFilterEnable(context, PREF_KEY_NOTIFICATION_FILTER_TWITTER, NOTIFICATION_FILTER_TWITTER_DEFAULT_VALUE);
    }

    /**
     * Shared writer for the filter-enable flags; writes the flag under the caller's key with
     * apply.
     */
    private static void storeNotificationFilterEnable(Context context, String key, boolean enable) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putBoolean(key, enable).apply();
    }

    public static void storeNotificationFilterEnableTel(Context context, boolean enable) {
        storeNotificationFilterEnable(context, PREF_KEY_NOTIFICATION_FILTER_TEL, enable);
    }

    public static void storeNotificationFilterEnableMail(Context context, boolean enable) {
        storeNotificationFilterEnable(context, PREF_KEY_NOTIFICATION_FILTER_MAIL, enable);
    }

    public static void storeNotificationFilterEnableGmail(Context context, boolean enable) {
        storeNotificationFilterEnable(context, PREF_KEY_NOTIFICATION_FILTER_GMAIL, enable);
    }

    public static void storeNotificationFilterEnableSms(Context context, boolean enable) {
        storeNotificationFilterEnable(context, PREF_KEY_NOTIFICATION_FILTER_SMS, enable);
    }

    public static void storeNotificationFilterEnableFacebook(Context context, boolean enable) {
        storeNotificationFilterEnable(context, PREF_KEY_NOTIFICATION_FILTER_FACEBOOK, enable);
    }

    public static void storeNotificationFilterEnableFacebookMessenger(Context context, boolean enable) {
        storeNotificationFilterEnable(context, PREF_KEY_NOTIFICATION_FILTER_FACEBOOK_MESSENGER, enable);
    }

    public static void storeNotificationFilterEnableTwitter(Context context, boolean enable) {
        storeNotificationFilterEnable(context, PREF_KEY_NOTIFICATION_FILTER_TWITTER, enable);
    }

    /**
     * Returns the stored version string, or "" when none has been saved.
     */
    public static String getBticVersion(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getString(PREF_KEY_BTIC_VERSION, BTIC_VERSION_DEFAULT_VALUE);
    }

    public static void storeBticVersion(Context context, String version) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putString(PREF_KEY_BTIC_VERSION, version).apply();
    }


    /**
     * Returns the stored model number, or "" when none has been saved.
     */
    public static String getModelNumber(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getString(PREF_KEY_MODEL_NUMBER, MODEL_NUMBER_DEFAULT_VALUE);
    }

    public static void storeModelNumber(Context context, String version) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putString(PREF_KEY_MODEL_NUMBER, version).apply();
    }


    /**
     * Returns null when no value is stored or the stored value is the -1 sentinel; otherwise it
     * wraps the int in a new LLIValue. Example: a stored 120 gives an LLIValue holding 120.
     */
    public static LLIValue getLliValue(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        int lliInt = prefs.getInt(PREF_KEY_LLI_VALUE, LLI_VALUE_DEFAULT_VALUE);

        LLIValue lliValue = null;
        if (lliInt != LLI_VALUE_DEFAULT_VALUE) {
            lliValue = new LLIValue();
            lliValue.LLIValue = lliInt;
        }

        return lliValue;
    }


    /**
     * lliValue must be non-null; its int field is stored as given.
     */
    public static void storeLliValue(Context context, LLIValue lliValue) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putInt(PREF_KEY_LLI_VALUE, lliValue.LLIValue).apply();
    }


//    本体から未取得ＵＩ値を削除
    public static void removeLliValue(Context context) {
        // Removes the key, so getLliValue returns null afterward.
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().remove(PREF_KEY_LLI_VALUE).apply();
    }


//    未取得ＵＩ値の受信日時Preferenceから取得
    public static Calendar getLliReceiveDatetime(Context context) {
        // Returns null when nothing is stored or the text does not parse; otherwise a UTC Calendar
        // set to the parsed instant.
        SharedPreferences prefs = getSharedPreferences(context);
        String lliStr = prefs.getString(PREF_KEY_LLI_RECEIVE_DATETIME, LLI_RECEIVE_DATETIME_DEFAULT_VALUE);

        Calendar calendar = null;
        if (lliStr != null && lliStr.length() > 0) {
            // Locale.US keeps digit parsing independent of the device locale.
            SimpleDateFormat sdf = new SimpleDateFormat(LLI_RECEIVE_DATETIME_FORMAT, Locale.US);
            // The stored text carries no zone, so it is read as UTC on this side.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            try {
                Date date = sdf.parse(lliStr);

                calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                calendar.setTime(date);
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }

        return calendar;
    }


//    未取得ＵＩ値の受信日時の保存
    public static void storeLliReceiveDatetime(Context context, Calendar receiveDatetime) {
        SharedPreferences prefs = getSharedPreferences(context);

        // The fields are taken in receiveDatetime's own time zone, while the reader parses the
        // text as UTC, so the instant survives a round trip only when the caller's Calendar is in
        // UTC. MONTH gets +1 because Calendar counts months from 0.
        String receiveDatetimeStr = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d",
                receiveDatetime.get(Calendar.YEAR),
                receiveDatetime.get(Calendar.MONTH)+1,
                receiveDatetime.get(Calendar.DAY_OF_MONTH),
                receiveDatetime.get(Calendar.HOUR_OF_DAY),
                receiveDatetime.get(Calendar.MINUTE),
                receiveDatetime.get(Calendar.SECOND));

        prefs.edit().putString(PREF_KEY_LLI_RECEIVE_DATETIME, receiveDatetimeStr).apply();
    }


//    未取得ＵＩ値の受信日時を削除
    public static void removeLliReceiveDatetime(Context context) {
        // Removes the key, so getLliReceiveDatetime returns null afterward.
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().remove(PREF_KEY_LLI_RECEIVE_DATETIME).apply();
    }


    /**
     * Returns the stored version text, or "0.0.0" when none has been saved.
     */
    public static String getMinAppVersion(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getString(PREF_KEY_MIN_APP_VERSION, MIN_APP_VERSION_DEFAULT_VALUE);
    }

    public static void storeMinAppVersion(Context context, String version) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putString(PREF_KEY_MIN_APP_VERSION, version).apply();
    }

    public static String getMinBticVersion(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getString(PREF_KEY_MIN_BTIC_VERSION, MIN_BTIC_VERSION_DEFAULT_VALUE);
    }

    public static void storeMinBticVersion(Context context, String version) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putString(PREF_KEY_MIN_BTIC_VERSION, version).apply();
    }



    /**
     * Returns the stored text, or WTDB_VERSION_DEFAULT_VALUE when none has been saved.
     */
    public static String getWtdbVersion(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getString(PREF_KEY_WTDB_VERSION, WTDB_VERSION_DEFAULT_VALUE);
    }

    public static void storeWtdbVersion(Context context, String version) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putString(PREF_KEY_WTDB_VERSION, version).apply();
    }


//    Googleからの通知ID保存用
    public static Set<String> getGmailNotificationCheckIds(Context context, String bdAddr) {
        // The address itself is the key, with no prefix, so these sets share the key space with
        // every other entry; returns null when no set is stored.
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getStringSet(bdAddr, null);
    }


//    Googleからの通知ID保存用
    public static void storeGmailNotificationCheckIds(Context context, String bdAddr, Set<String> ids) {
        SharedPreferences prefs = getSharedPreferences(context);
        // Uses commit, which writes synchronously on the calling thread; its boolean result is
        // ignored.
        prefs.edit().putStringSet(bdAddr, ids).commit();
    }


    // サービス探索前に時計モードと竜頭状態を初期化しておく
    public static void initSettingsBeforeDiscoverServices(Context context){
        // Writes 0 for both mode and crown status, the same values getWatchMode returns when
        // nothing is stored.
        WatchMode watchMode = new WatchMode();
        watchMode.watchMode = 0;
        watchMode.crownStatus = 0;
        storeWatchMode(context, watchMode);
    }

//    scan時のAutoConnectedModeの有効・無効
    public static boolean getScanAutoconnectedMode(Context context) {
        // Defaults to true when nothing has been stored.
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getBoolean(PREF_KEY_SCAN_AUTOCONNECTED_MODE, SCAN_AUTOCONNECTED_MODE_DEFAULT_VALUE);
    }

//    scan時のAutoConnectedModeの有効・無効
    public static void storeScanAutoconnectedMode(Context context, boolean autoconnectedMode) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putBoolean(PREF_KEY_SCAN_AUTOCONNECTED_MODE, autoconnectedMode).apply();
    }

//    リリースダイアログ用の日時
    public static long getReleaseDialogTimeStamp(Context context) {
        // Returns 0 when no timestamp has been stored.
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getLong(PREF_KEY_RELEASE_DIALOG_TIME_STAMP, RELEASE_DIALOG_TIME_STAMP_DEFAULT_VALUE);
    }

//    リリースダイアログ用の日時
    public static void storeReleaseDialogTimeStamp(Context context, long timeStamp) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putLong(PREF_KEY_RELEASE_DIALOG_TIME_STAMP, timeStamp).apply();
    }

//    リリースダイアログ用のアプリリリース地域
    public static String getReleaseDialogArea(Context context) {
        // Returns "" when no area has been stored.
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getString(PREF_KEY_RELEASE_DIALOG_AREA, RELEASE_DIALOG_AREA_DEFAULT_VALUE);
    }

//    リリースダイアログ用のアプリリリース地域
    public static void storeReleaseDialogArea(Context context, String releaseArea) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putString(PREF_KEY_RELEASE_DIALOG_AREA, releaseArea).apply();
    }

    /**
     * The getPrefKey methods expose the private key strings, so code outside this class can name
     * the same entries, for example when calling getNotificationSetting.
     */
    public static String getPrefKeyNotificationCalendar() {
        return PREF_KEY_NOTIFICATION_CALENDAR;
    }
    public static String getPrefKeyNotificationFacebook() {
        return PREF_KEY_NOTIFICATION_FACEBOOK;
    }
    public static String getPrefKeyNotificationFacebookMessenger() {
        return PREF_KEY_NOTIFICATION_FACEBOOK_MESSENGER;
    }
    public static String getPrefKeyNotificationGmail() {
        return PREF_KEY_NOTIFICATION_GMAIL;
    }
    public static String getPrefKeyNotificationHangout() {
        return PREF_KEY_NOTIFICATION_HANGOUT;
    }
    public static String getPrefKeyNotificationInbox() {
        return PREF_KEY_NOTIFICATION_INBOX;
    }
    public static String getPrefKeyNotificationInstagram() {
        return PREF_KEY_NOTIFICATION_INSTAGRAM;
    }
    public static String getPrefKeyNotificationLine() {
        return PREF_KEY_NOTIFICATION_LINE;
    }
    /**
     * Returns the key that getNotificationSetting treats as default-true.
     */
    public static String getPrefKeyNotificationLinkLoss() {
        return PREF_KEY_NOTIFICATION_LINK_LOSS;
    }
    public static String getPrefKeyNotificationLinkedIn() {
        return PREF_KEY_NOTIFICATION_LINKED_IN;
    }
    public static String getPrefKeyNotificationMail() {
        return PREF_KEY_NOTIFICATION_MAIL;
    }
    public static String getPrefKeyNotificationSkype() {
        return PREF_KEY_NOTIFICATION_SKYPE;
    }
    public static String getPrefKeyNotificationSms() {
        return PREF_KEY_NOTIFICATION_SMS;
    }
    public static String getPrefKeyNotificationSnapChat() {
        return PREF_KEY_NOTIFICATION_SNAP_CHAT;
    }
    /**
     * Returns the other key that getNotificationSetting treats as default-true.
     */
    public static String getPrefKeyNotificationTel() {
        return PREF_KEY_NOTIFICATION_TEL;
    }
    public static String getPrefKeyNotificationTwitter() {
        return PREF_KEY_NOTIFICATION_TWITTER;
    }
    public static String getPrefKeyNotificationUber() {
        return PREF_KEY_NOTIFICATION_UBER;
    }
    public static String getPrefKeyNotificationViber() {
        return PREF_KEY_NOTIFICATION_VIBER;
    }
    public static String getPrefKeyNotificationWeChat() {
        return PREF_KEY_NOTIFICATION_WE_CHAT;
    }
    public static String getPrefKeyNotificationWeibo() {
        return PREF_KEY_NOTIFICATION_WEIBO;
    }
    public static String getPrefKeyNotificationWhatsApp() {
        return PREF_KEY_NOTIFICATION_WHATS_APP;
    }

}
