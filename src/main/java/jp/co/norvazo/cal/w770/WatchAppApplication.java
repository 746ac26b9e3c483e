/*
 * Application-wide hub that keeps one process-wide instance, a shared lock and static flags, and
 * drives Bluetooth LE scanning, reconnection, time sync and activity tracking for the watch link.
 * Time, adapter-state, connection-state and firmware-update broadcasts all reach one receiver,
 * which updates the static flags, forwards update steps to BleGattClientCentral or relaunches the
 * app. Scans are requested through postScanStartHandlerWithDelay and throttled in startDeviceScan.
 * A bound BleDeviceScanService runs them, and WatchAppBleScanCallback filters the results before
 * asking BleGattClientCentral to connect. The lifecycle callbacks count started activities:
 * entering the foreground starts WebApiGetImgTask, each resume checks the link, and entering the
 * background may stop scanning. Static helpers load the time zone CSV from the files directory,
 * which onCreate copies from assets when absent, and hand out partial wake locks that the scan and
 * reconnect paths request.
 */
package jp.co.norvazo.cal.w770;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.ContextThemeWrapper;

import androidx.core.content.ContextCompat;

import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import jp.co.norvazo.cal.w770.activity.MainActivity;
import jp.co.norvazo.cal.w770.activity.ManufacturingSetupActivity;
import jp.co.norvazo.cal.w770.activity.OpeningActivity;
import jp.co.norvazo.cal.w770.activity.SmartPhoneSearchActivity;
import jp.co.norvazo.cal.w770.ble.BleGattClientCentral;
import jp.co.norvazo.cal.w770.ble.BleGattServerCentral;
import jp.co.norvazo.cal.w770.model.BondedDevice;
import jp.co.norvazo.cal.w770.model.TimeZoneData;
import jp.co.norvazo.cal.w770.model.UTCTimeModel;
import jp.co.norvazo.cal.w770.model.WatchMode;
import jp.co.norvazo.cal.w770.receiver.DozeStateReceiver;
import jp.co.norvazo.cal.w770.receiver.WatchAppReceiver;
import jp.co.norvazo.cal.w770.service.BleDeviceScanService;
import jp.co.norvazo.cal.w770.service.WatchAppNotificationListenerService;
import jp.co.norvazo.cal.w770.util.CmdMTSS;
import jp.co.norvazo.cal.w770.util.Common;
import jp.co.norvazo.cal.w770.util.Logger;
import jp.co.norvazo.cal.w770.util.SharedPrefs;
import jp.co.norvazo.cal.w770.webapi.WebApiGetImgTask;

public class WatchAppApplication extends Application {

    //デバッグモード設定
    public final static boolean W770_SCAN_ENABLE = true; //Release時Default:true
    public final static boolean W770_WTDB_DOWNLOAD_ENABLE = false; //Release時Default:false
    public final static boolean W770_FIRM_UPDATE_ENABLE = false; //Release時Default:false
    public final static boolean W770_RIIIVER_SCAN_ENABLE = true; //Release時Default:true
    public final static boolean W770_LOGCAT_OUTPUT = false; //Release時Default:false

    //****************************************************************************************
    //* 定数
    //****************************************************************************************
    private static final Object mLock = new Object();
    /**
     * Assigned in the constructor, so getApp returns null only before the platform constructs the
     * Application; static helpers such as readTimeZoneDB and chkBlePermission dereference it
     * without a check.
     */
    private static WatchAppApplication app;

    //****************************************************************************************
    //* スキャン
    //****************************************************************************************
    public static String SubActivityName = "";
    public static boolean AlarmAvtivityFinish = false;
    public static boolean NotificationActivityFinish = false;
    public static boolean SettingActivityFinish = false;
    /**
     * Set true on every resume and false on every pause, of any activity type, so it reflects
     * whether some activity sits between those two callbacks.
     */
    public static boolean activityVisible = false;

    /**
     * The same callback instance is passed to every startScan call, so all scan results flow
     * through WatchAppBleScanCallback.
     */
    private ScanCallback mScanCallback = new WatchAppBleScanCallback();

    /**
     * Stays null until onServiceConnected runs; startDeviceScan treats null as not bound yet and
     * starts and binds the service instead of scanning.
     */
    private BleDeviceScanService mBleDeviceScanService;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Logger.enter();
            synchronized (getLock()) {
                Logger.d("++++[#653] onServiceConnected()");
                mBleDeviceScanService = ((BleDeviceScanService.LocalBinder) service).getService();
                // The scan request that caused the bind could not run while the service was null,
                // so a new one is queued here; it still passes through the 35 s throttling in
                // startDeviceScan.
                getApp().postScanStartHandlerWithDelay(500);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Logger.enter();
            synchronized (getLock()) {
                unbindService(mServiceConnection);
                // Clearing the reference makes the next startDeviceScan start and bind the service
                // again.
                mBleDeviceScanService = null;
            }
            Logger.d("++++[#653] onServiceDisconnected()");
        }
    };

    public final static boolean IS_SERVER_ENABLED = true;

    //****************************************************************************************
    //* Common
    //****************************************************************************************
    public static boolean smartPhoneSearchShown = false;

    public static final String MY_CHANNEL_ID = "MY_CHANNEL_ID";
    public static final String BG_CHANNEL_ID = "BG_CHANNEL_ID";
    public static NotificationChannel notifyChannel;
    public static NotificationChannel bgnotifyChannel;
    /**
     * Last daylight-saving state seen; seeded in onCreate and compared on each minute tick, so one
     * transition produces at most one notification.
     */
    private boolean mDstEnabled;

    //****************************************************************************************
    //* BroadCast Receiver
    //****************************************************************************************
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // The same receiver object is registered twice in onCreate, once with system actions and
        // once with app-internal actions as not exported; each branch keys on the action string,
        // and an action without a branch is ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction()) ||
                    Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
                // When a syncTime retry is already pending, this change is left to that retry
                // instead of starting a second chain.
                if(!syncTimeLoop) {
                    // Created lazily on the receiving thread; syncTime needs it before it can post
                    // a retry.
                    if (syncTimeHandler == null) {
                        syncTimeHandler = new Handler();
                    }
                    syncTime(context);
                }
            } else if(intent.getAction().equals("jp.citizen.watchapp.action.CONNECTION_STATE_CHANGED")){
                // The extra defaults to 0, which equals BluetoothProfile.STATE_DISCONNECTED, so a
                // broadcast without it is handled as a disconnect.
                switch (intent.getIntExtra("key_connection_state", 0)) {
                    case BluetoothProfile.STATE_CONNECTED:
                        Logger.d("ACTION_CONNECTION_STATE_CHANGED:CONNECTION_STATE_CONNECTED");
                        break;
                    case BluetoothProfile.STATE_CONNECTING:
                        Logger.d("ACTION_CONNECTION_STATE_CHANGED:CONNECTION_STATE_CONNECTING");
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        Logger.d("ACTION_CONNECTION_STATE_CHANGED:CONNECTION_STATE_DISCONNECTED");
                        // A drop during an update is recorded, so the update flow can tell that
                        // the link was lost before the update finished.
                        if (isProcessingUpdate) {
                            isDisconnectInUpdate = true;
                        }
                        bleConnectionStatus = false;
                        break;
                    case 3: // サービス検出済み
                        Logger.d("ACTION_CONNECTION_STATE_CHANGED:CONNECTION_STATE_SERVICE_DISCOVERED");
                        // The flag turns true only at this step and not at STATE_CONNECTED, so
                        // readers see a link as up only once its services have been discovered.
                        bleConnectionStatus = true;
                        break;
                    default:
                        Logger.d("ACTION_CONNECTION_STATE_CHANGED:UNKNOWN:" + intent.getIntExtra("key_connection_state", 0));
                }
            } else if(intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
                // ACTION_TIME_TICK arrives once a minute, so a daylight-saving transition is
                // noticed within about a minute.
                boolean isDstEnabled = isDstEnabled();
                if (isDstEnabled != mDstEnabled) {
                    WatchMode watchMode = SharedPrefs.getWatchMode(context);
                    // A transition produces the notification only for this crown status and these
                    // two watch modes, but the stored state is updated either way, so the same
                    // transition is never reported twice.
                    if(watchMode.crownStatus == 2) {
                        if ((watchMode.watchMode == 0)
                                || (watchMode.watchMode == 8)) {
                            Common.notifyTimeNotSend(context);
                        }
                    }
                    mDstEnabled = isDstEnabled;
                }
            } else if(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Defaults to STATE_OFF, so an intent without the extra takes the off branch.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                Logger.d("ACTION_STATE_CHANGED:"+getStateString(state));
                switch(state) {
                    case BluetoothAdapter.STATE_OFF:
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        // Extra handling applies only when the adapter shuts down during an
                        // update; in both off states the connection flag is cleared below.
                        if (BleGattClientCentral.getInstance(WatchAppApplication.this).isUpdating()) {
                            // isObserveBleOFFEvent decides whether an adapter shutdown also ends
                            // the update state here.
                            if (isObserveBleOFFEvent){
                                isProcessingUpdate = false;
                                isDisconnectInUpdate = true;
                            }
                            // The package's launch intent is started from the Application context
                            // unless isHelpActivityCreated is set; the firmware result branch
                            // below uses the same rule.
                            if (!isHelpActivityCreated) {
                                Context ctxt = context;
                                PackageManager pm = ctxt.getPackageManager();
                                Intent intent2 = pm.getLaunchIntentForPackage(context.getPackageName());
                                startActivity(intent2);
                            }
                        }
                        bleConnectionStatus = false;
                        break;
                }
            } else if (intent.getAction().equals("BluetoothGattUpdate")) {
                // Each update step marks an update as in progress before
                // BleGattClientCentral.processStep handles the step itself.
                isProcessingUpdate = true;
                BleGattClientCentral.getInstance(context).processStep(intent);
            } else if (intent.getAction().equals("BluetoothFirmUpdateResult")) {
                isProcessingUpdate = false;
                // The received intent replaces any earlier result in the static resultIntent,
                // where other code can read the update outcome.
                resultIntent = new Intent();
                resultIntent = intent;
                if (!isHelpActivityCreated) {
                    Context ctxt = context;
                    PackageManager pm = ctxt.getPackageManager();
                    Intent intent2 = pm.getLaunchIntentForPackage(context.getPackageName());
                    startActivity(intent2);
                }
            }
        }
    };

    //****************************************************************************************
    //* MainActivity関連
    //****************************************************************************************
    public static Handler notificationHandler = new Handler();
    public static boolean notificationTwitterFirst = true;

    //****************************************************************************************
    //* FirmWareUpdate
    //****************************************************************************************
    public static volatile boolean needForceFirmwareUpdate = false;

    public static boolean isShowingFirmUpdateLoading = false;
    public static int firmUpdateShowingDialog = -1;
    public static Intent resultIntent = null;
    public static final int FRIM_UPDATE_SUCCESS_DIALOG = 1;
    public static final int FRIM_UPDATE_FAIL_DIALOG = 2;
    /**
     * Set by each update-step broadcast; cleared by the result broadcast or by an adapter shutdown
     * while isObserveBleOFFEvent is set.
     */
    public static boolean isProcessingUpdate = false;
    /**
     * Set when the link drops or the adapter turns off during an update; nothing in this class
     * clears it.
     */
    public static boolean isDisconnectInUpdate = false;
    public static boolean isObserveBleOFFEvent = false;
    public static boolean isHelpActivityCreated = false;
    /**
     * Volatile because the receiver writes it while other threads may read it; true from the
     * service-discovered state until the next disconnect or adapter shutdown.
     */
    public static volatile boolean bleConnectionStatus = false;
    public static boolean isMainActivityCreated = false;

    //****************************************************************************************
    //* 共通関数
    //****************************************************************************************
    private List<String> ScanManufacture;

    /**
     * Like notificationHandler, created at class initialization, so it is tied to the looper of
     * the thread that loads the class; onCreate posts the first forced reconnect attempt on it.
     */
    public static Handler bleTaskHandler = new Handler();
    /**
     * True while a syncTime retry is pending on syncTimeHandler.
     */
    private boolean syncTimeLoop;
    private Handler syncTimeHandler;

    private static NotificationManager nmSwk = null;
    public static TwitterLoginButton mLoginButton = null;

    /**
     * Wall-clock time of the last reconnect window. startDeviceScan also refreshes it, so recent
     * scanning postpones the next unforced attempt.
     */
    public static volatile long lastRunAutoConnectOrAutoScanIfDisconnectedState = 0;
    /**
     * Throttled way to recover a disconnected link: unless forceAction is set, it runs at most
     * once per 1,205,000 ms after the stored timestamp. For example, with the last run at t = 0, a
     * call at t = 1,200,000 ms does nothing and a call at t = 1,205,001 ms goes ahead. The
     * timestamp is stored before the adapter, update, connection and permission checks, so a call
     * that fails those checks still uses up the window.
     */
    public static void autoConnectOrAutoScanIfDisconnectedState(boolean forceAction){
        synchronized (getLock()) {
            Logger.enter();
            if(forceAction || System.currentTimeMillis() > lastRunAutoConnectOrAutoScanIfDisconnectedState + 1000*60*20+5000){
                lastRunAutoConnectOrAutoScanIfDisconnectedState = System.currentTimeMillis();
                //アプリの再接続条件判定周期は1205秒とする
                if (BleGattClientCentral.getInstance(WatchAppApplication.getApp()).isBluetoothOn()
                        && !BleGattClientCentral.getInstance(WatchAppApplication.getApp()).isUpdating()
                        && BleGattClientCentral.getInstance(WatchAppApplication.getApp()).getConnectionState() == BluetoothProfile.STATE_DISCONNECTED
                        && WatchAppApplication.chkBlePermission()) {
                    Logger.d("長時間切断されているので接続要求が未済なら実行する");

                    // The 5 s partial wake lock covers the server start and the requests posted
                    // below with a 1 s delay.
                    getApp().StartWakeLock(5000);
                    BleGattServerCentral.getInstance(WatchAppApplication.getApp()).startGattServer();
                    // In auto-connect mode, bonded watches are left to BleGattClientCentral's
                    // delayed auto-connect, and a scan runs only in the foreground so new watches
                    // can pair. In scan mode, a scan runs whenever a bonded watch is known, and
                    // with none only in the foreground.
                    if (SharedPrefs.getScanAutoconnectedMode(getApp())) {
                        Logger.d("◆◇◆◇ autoConnect()");
                        BleGattClientCentral.getInstance(WatchAppApplication.getApp()).postAutoConnectHandlerWithDelay(1000);
                        if (getApp().isForeground()) {
                            Logger.w("フォアグラウンドなのでペアリングできるようにスキャンする");
                            Logger.d("==> startDeviceScan()");
                            getApp().postScanStartHandlerWithDelay(1000);
                        }
                    } else if (!BleGattClientCentral.getInstance(WatchAppApplication.getApp()).getBondedDeviceOsInfo().isEmpty()) {
                        Logger.d("==> startDeviceScan()");
                        getApp().postScanStartHandlerWithDelay(1000);
                    } else {
                        Logger.d("ペアリング済みデバイスは無いので再接続の為のスキャン不要");
                        if (getApp().isForeground()) {
                            Logger.w("フォアグラウンドなのでペアリングできるようにスキャンする");
                            Logger.d("==> startDeviceScan()");
                            getApp().postScanStartHandlerWithDelay(1000);
                        }
                    }
                }
            }
        }
    }
    /**
     * startDeviceScan calls this, so an active scan counts as a recent attempt and postpones the
     * next unforced reconnect.
     */
    public static void updateTimeForLastAutoConnectOrAutoScanIfDisconnectedState(){
        synchronized (getLock()) {
            lastRunAutoConnectOrAutoScanIfDisconnectedState = System.currentTimeMillis();
        }
    }

    public static final String CSV_COMMENT_START_STR = "#";
    /**
     * Readable adapter state for log lines; any value outside the four listed states is printed as
     * UNKNOWN with its number.
     */
    private static String getStateString(int state) {
        switch (state) {
            case BluetoothAdapter.STATE_ON:
                return "STATE_ON";
            case BluetoothAdapter.STATE_OFF:
                return "STATE_OFF";
            case BluetoothAdapter.STATE_TURNING_ON:
                return "STATE_TURNING_ON";
            case BluetoothAdapter.STATE_TURNING_OFF:
                return "STATE_TURNING_OFF";
        }
        return "UNKNOWN:"+state;
    }

    /**
     * True only for a non-null adapter that is enabled and reports STATE_ON, so an adapter that is
     * still turning on gives false.
     */
    public static boolean isBluetoothEnableAndOn(BluetoothAdapter mBluetoothAdapter) {
        synchronized (mLock) {
            if( (mBluetoothAdapter != null) && (mBluetoothAdapter.isEnabled()) && (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) ) {
                return true;
            }
            return false;
        }
    }

    /**
     * Returns the one static monitor shared by the static helpers, the scan code, the lifecycle
     * callbacks and the scan callback, so other classes can synchronize on the same object; Java
     * monitors are reentrant, so a holder can call other methods that take it, as startDeviceScan
     * does with restartScanForScanConnect.
     */
    public static Object getLock() { return mLock; }

    /**
     * Publishes the instance to the static app field as soon as the platform constructs it, before
     * onCreate runs.
     */
    public WatchAppApplication() {
        app = this;
    }

    public static WatchAppApplication getApp() {
        return app;
    }

    private boolean smsReceived;
    private boolean secondHandlerLoop;
    /**
     * UTC time refreshed about once a second by the loop started in onCreate; null until the first
     * tick, and left unchanged on ticks where the clock jumped by more than a minute.
     */
    public Calendar watchAppUtcCalendar;
    private Handler secondHandler;
    /**
     * Reading from the previous tick, used to measure the jump between ticks.
     */
    public Calendar getWatchAppUtcCalendarOld;

    /**
     * Fills ScanManufacture, the manufacturer list whose devices reconnect by scanning instead of
     * by auto-connect; it must run before CheckConnectedScanDevice, which reads the list without a
     * null check.
     */
    private void setConnectedScanDevice(){
        ScanManufacture = new ArrayList<String>();
        ScanManufacture.add("HUAWEI");
    }

    /**
     * Returns false when the manufacturer contains a listed entry (case-sensitive) or equals one
     * ignoring case, and true otherwise, including when either argument is null or the
     * manufacturer is empty. The model is only checked for null. True selects automatic
     * reconnection after a disconnect and false selects scanning, as onCreate logs. For example,
     * the listed entry written in lower case still matches through equalsIgnoreCase.
     */
    public boolean CheckConnectedScanDevice(String manufacture,String model){

        boolean retValue=true;
        if((manufacture != null) && (model != null)) {
            for (int i = 0; i < ScanManufacture.size(); i++) {
                // String.contains with an empty argument is always true, so an empty entry is
                // skipped to keep it from matching every manufacturer.
                if (ScanManufacture.get(i).isEmpty() ) continue;
                if (manufacture.isEmpty()) continue;

                if (manufacture.contains(ScanManufacture.get(i))||manufacture.equalsIgnoreCase(ScanManufacture.get(i)))
                { //Manufacturing is matching
                    retValue=false;
                }
            }

        }else{
            retValue=true;
        }
        return retValue;  //if AutoscanMode==true
    }
    /**
     * The whole startup runs under mLock, so another thread that enters code taking mLock waits
     * until startup has finished.
     */
    @Override
    public void onCreate() {

        Logger.enter();

        synchronized (mLock) {
            super.onCreate();
            // Must come before the reconnection-mode choice below, which reads the list this
            // fills.
            setConnectedScanDevice();

            Logger.d("=[W770]==============================================");
            Logger.d(">>>>>>> [W770] W770 WatchAppApplication onCreate()");
            Logger.d(">>>>>>> [W770] BOARD         ：" + Build.BOARD  );
            Logger.d(">>>>>>> [W770] BOOTLOADER    ：" + Build.BOOTLOADER);
            Logger.d(">>>>>>> [W770] BRAND         ：" + Build.BRAND);
            Logger.d(">>>>>>> [W770] DEVICE        ：" + Build.DEVICE);
            Logger.d(">>>>>>> [W770] DISPLAY       ：" + Build.DISPLAY);
            Logger.d(">>>>>>> [W770] FINGERPRINT   ：" + Build.FINGERPRINT);
            Logger.d(">>>>>>> [W770] HARDWARE      ：" + Build.HARDWARE);
            Logger.d(">>>>>>> [W770] HOST          ：" + Build.HOST);
            Logger.d(">>>>>>> [W770] ID            ：" + Build.ID);
            Logger.d(">>>>>>> [W770] MANUFACTURER  ：" + Build.MANUFACTURER);
            Logger.d(">>>>>>> [W770] MODEL         ：" + Build.MODEL);
            Logger.d(">>>>>>> [W770] PRODUCT       ：" + Build.PRODUCT);
            Logger.d(">>>>>>> [W770] TAGS          ：" + Build.TAGS);
            Logger.d(">>>>>>> [W770] UNKNOWN       ：unknown");
            Logger.d(">>>>>>> [W770] USER          ：" + Build.USER);
            Logger.d(">>>>>>> [W770] TYPE          ：" + Build.TYPE);

            // 端末によってBLE切断後の再接続方法(自動再接続/スキャン)を切り替える
            SharedPrefs.storeScanAutoconnectedMode(getApp().getApplicationContext(), CheckConnectedScanDevice(Build.MANUFACTURER,Build.MODEL));
            if(CheckConnectedScanDevice(Build.MANUFACTURER,Build.MODEL)){
                Logger.d(">>>>>>> [W770] BLE切断後     ：自動再接続");
            }else{
                Logger.d(">>>>>>> [W770] BLE切断後     ：スキャン");
            }
            Logger.d("=[W770]==============================================");

            // Each CSV is copied from assets only when missing from the files directory, and the
            // stored database version is reset to the bundled one at the same time; an existing
            // file is left as it is.
            if( !checkWTDBinData("CityDB.csv") ) {
                copyWTDBfromAssets("CityDB.csv");
                SharedPrefs.storeWtdbVersion(getApp().getApplicationContext(),"tzdb-2017c");
            }
            if( !checkWTDBinData("TimeZoneDB.csv") ) {
                copyWTDBfromAssets("TimeZoneDB.csv");
                SharedPrefs.storeWtdbVersion(getApp().getApplicationContext(),"tzdb-2017c");
            }

            // onTerminate clears this flag; the runnable checks it first and stops reposting once
            // it is false.
            secondHandlerLoop = true;
            secondHandler = new Handler();
            secondHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!secondHandlerLoop) {
                        return;
                    }

                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

                    // On the first tick the previous reading is seeded with the current one, so
                    // the measured difference is 0 and the clock is stored at once.
                    if(getWatchAppUtcCalendarOld == null) {
                        getWatchAppUtcCalendarOld = (Calendar)calendar.clone();
                    }

                    //diffMillisecond > 0  →　時計を進める
                    //diffMillisecond = 0  →　時計を維持
                    //diffMillisecond < 0  →　時計を戻す
                    long diffMillisecond = calendar.getTimeInMillis() - getWatchAppUtcCalendarOld.getTimeInMillis();

                    // A gap within ±60000 ms stores the reading and reposts after 1 s. A larger
                    // jump, for example 300000 after the clock is set five minutes ahead, skips
                    // the store and waits 10 s. Because the previous reading is still replaced
                    // below, the next tick sees a gap of about 10000 ms and normal updates resume.
                    if( (-60000 <= diffMillisecond) && (diffMillisecond <= 60000) ) {
                        watchAppUtcCalendar = (Calendar)calendar.clone();
                        secondHandler.postDelayed(this, 1000);
                    } else {
                        //cal diff error
                        // 待ち時間調整10sec
                        secondHandler.postDelayed(this, 1000*10);
                    }

                    getWatchAppUtcCalendarOld = (Calendar)calendar.clone();
                }
            }, 1000);

            // Seeded before the receiver is registered, so the first minute tick compares against
            // the current DST state rather than a default.
            mDstEnabled = isDstEnabled();
            syncTimeLoop = false;

            registerActivityLifecycleCallbacks(new WatchAppActivityLifecycleCallbacks());
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            // From API 34 the registerReceiver call takes an explicit export flag, so the call is
            // split by SDK level; the same split is used for the two receivers below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                registerReceiver(mReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(mReceiver, intentFilter);
            }
            IntentFilter appIntentFilter = new IntentFilter("jp.citizen.watchapp.action.CONNECTION_STATE_CHANGED");
            appIntentFilter.addAction("BluetoothGattUpdate");
            appIntentFilter.addAction("BluetoothFirmUpdateResult");
            appIntentFilter.addAction("jp.citizen.watchapp.action.ACTION_APP_IS_NEED_BOOT");
            // ContextCompat applies RECEIVER_NOT_EXPORTED on every SDK level, so other apps cannot
            // reach these app-internal branches.
            ContextCompat.registerReceiver(this, mReceiver, appIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            if (WatchAppApplication.chkBlePermission()) {
                // With permission, any leftover client GATT state is closed before the GATT server
                // starts, so startup begins without a client connection.
                BleGattClientCentral.getInstance(this).closeGattClient(null);
                BleGattServerCentral.getInstance(this).startGattServer();
            }

            //アプリ起動時にOS情報管理リストとアプリ管理リストが一致しているか確認する
            if(WatchAppApplication.chkBlePermission()) {
                // Each device from getBondedDeviceInfo that chkBondedDeviceOsInfo does not find is
                // removed through delBondedDeviceInfo; an empty list skips the loop.
                List<BondedDevice> osBondedList = BleGattClientCentral.getInstance(getApplicationContext()).getBondedDeviceInfo();
                if (!osBondedList.isEmpty()) {
                    for (BondedDevice dev : osBondedList) {
                        if (!BleGattClientCentral.getInstance(getApplicationContext()).chkBondedDeviceOsInfo(dev.address)) {
                            BleGattClientCentral.getInstance(getApplicationContext()).delBondedDeviceInfo(dev);
                        }
                    }
                }
            }

            // -1 means no task id is known; moveTaskToFront does nothing until getMyAppId records
            // a positive id.
            mActivityId = -1;

            // WatchAppReceiver and DozeStateReceiver are held only in locals; registration keeps
            // them receiving for the life of the process.
            WatchAppReceiver mWatchAppReceiver = new WatchAppReceiver();
            IntentFilter intentFilterBondStateChange = new IntentFilter();
            intentFilterBondStateChange.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            intentFilterBondStateChange.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                registerReceiver(mWatchAppReceiver, intentFilterBondStateChange, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(mWatchAppReceiver, intentFilterBondStateChange);
            }

            DozeStateReceiver mDozeStateReceiver = new DozeStateReceiver();
            IntentFilter intentFilterDozeStateReceiver = new IntentFilter();
            intentFilterDozeStateReceiver.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
            intentFilterDozeStateReceiver.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                registerReceiver(mDozeStateReceiver, intentFilterDozeStateReceiver, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(mDozeStateReceiver, intentFilterDozeStateReceiver);
            }

            // Notification生成
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Only the low-importance background channel is created here, with the badge
                // turned off; MY_CHANNEL_ID and notifyChannel are not touched in this method.
                nmSwk = (NotificationManager) (getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE));
                bgnotifyChannel = new NotificationChannel(BG_CHANNEL_ID, getString(R.string.bg_channel), NotificationManager.IMPORTANCE_LOW);
                bgnotifyChannel.setShowBadge(false);
                nmSwk.createNotificationChannel(bgnotifyChannel);
            }

            // The 10 s wake lock spans the 5 s delay before the first forced reconnect attempt
            // posted below.
            getApp().StartWakeLock( 10*1000);
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    synchronized (getLock()) {
                        // Forced, so this first attempt ignores the 1205 s throttle.
                        autoConnectOrAutoScanIfDisconnectedState(true);
                    }
                }
            };
            bleTaskHandler.postDelayed(runnable,5*1000);
            // Set only after all registrations, so isCreated reports true only for a finished
            // startup.
            created = true;
            startNotificationListener();
        }
    }

    /**
     * Returns false when no instance exists yet or when onCreate has not reached its end, where
     * created is set; otherwise true.
     */
    public static boolean isCreated(){
        if(mLock == null){ return false;}synchronized (mLock){
        if(app == null){ return false; } else if(app.created == false){ return false; }
    }
    return true;
    }

    @Override
    public void onTerminate() {
        synchronized (mLock) {
            super.onTerminate();
            // Stopping the flag ends the once-a-second clock loop at its next tick; the
            // notification listener service is then stopped.
            secondHandlerLoop = false;
            Logger.d("++++[#653] onTerminate()");
            Intent intent = new Intent(this, WatchAppNotificationListenerService.class);
            stopService(intent);
        }
    }

    /**
     * True while at least one counted activity is started; the activity types the lifecycle
     * callbacks skip never count.
     */
    public boolean isForeground() {
        return getApp().mActiveCount > 0;
    }

    /**
     * When no activity is current, it falls back to mForegroundActivityBack, the activity that was
     * current before the last counted start. For example, after A starts, B starts and B stops,
     * the current slot is null and the fallback is A, so isForeground(A) returns true.
     */
    public boolean isForeground(Activity activity) {
        synchronized (mLock){
            if (mForegroundActivity != null) {
                return activity != null && activity.equals(mForegroundActivity);
            } else if (mForegroundActivityBack != null) {
                return activity != null && activity.equals(mForegroundActivityBack);
            } else{
                return false;
            }
        }
    }

    /**
     * Same rule as isForeground(Activity), but it compares fully qualified class names, so any
     * instance of that class matches.
     */
    public boolean isForeground(String activityName) {
        synchronized (mLock){
            if (mForegroundActivity != null) {
                return activityName != null && activityName.equals(mForegroundActivity.getClass().getName());
            } else if (mForegroundActivityBack != null) {
                return activityName != null && activityName.equals(mForegroundActivityBack.getClass().getName());
            } else{
                return false;
            }
        }
    }


    /**
     * Runs only when time sync is enabled in settings and the link can send. While the connection
     * sequence flag is set, it retries every second and holds syncTimeLoop true. Each call
     * clears the flag first, so a sent write, a link that cannot send or sync turned off ends
     * the retries with it cleared.
     */
    private void syncTime(final Context context){
        syncTimeLoop = false;
        //CTS更新(時刻同期)の書込
        if (SharedPrefs.getTimeSynchronization(context)) {
            if(BleGattClientCentral.getInstance(context).isBluetoothSendReady()) {
                if (BleGattClientCentral.getInstance(context).getConnectionSequenceFlag()) {
                    syncTimeLoop = true;
                    Logger.d("sync time : connection sequence");
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {

                            syncTime(context);

                        }
                    };
                    syncTimeHandler.postDelayed(runnable, 1*1000);
                } else {
                    byte[] data = CmdMTSS.cpc0C(0, TimeZone.getDefault());
                    BleGattClientCentral.getInstance(context).writeMTSSWait(data);
                }
            }
        }
    }


    /**
     * Looks up the device's default zone through UTCTimeModel and returns whether that zone is in
     * daylight time now; the overload below does the same for a given zone id.
     */
    public static boolean isDstEnabled()
    {
        boolean bRet = false;

        String strUtcTimeZoneId = TimeZone.getDefault().getID();

        UTCTimeModel utcTimeModel = UTCTimeModel.getUTCTimeWithTimeZoneId(strUtcTimeZoneId);

        bRet = utcTimeModel.getIsInDaylightTime();

        return bRet;
    }

    public static boolean isDstEnabled(String checkTimeZoneId)
    {
        boolean bRet = false;

        UTCTimeModel utcTimeModel = UTCTimeModel.getUTCTimeWithTimeZoneId(checkTimeZoneId);

        bRet = utcTimeModel.getIsInDaylightTime();

        return bRet;
    }

    public void setSmsReceived(boolean enabled) {
        synchronized (mLock) {
            smsReceived = enabled;
        }
    }

    public boolean getSmsReceived(){
        synchronized (mLock){
            return smsReceived;
        }
    }

    public int getActiveCount(){
        synchronized (mLock) {
            return mActiveCount;
        }
    }

    /**
     * Activities created minus destroyed, counting every activity type, unlike getActiveCount.
     */
    public int getCreatedCount(){
        synchronized (mLock){
            return mActivityCreatedCount;
        }
    }

//************************************************************************************************************************
//* スキャン
//**********************************************************
    private volatile List<Long> scanTimeList = new ArrayList<>(5);
    /**
     * scanTimeList holds recent scan start times, oldest first. Because addScanTimeList drops an
     * entry once the size passes SCAN_LIMIT_CNT - 1, it keeps at most four starts, and together
     * with SCAN_LIMIT_SEC this limits scan starts within 35 s.
     */
    private final int SCAN_LIMIT_CNT = 5;
    private final int SCAN_LIMIT_SEC = 35;
    /**
     * Appends the current time and drops the oldest entry when the list would exceed four, so the
     * list holds the last four starts.
     */
    private void addScanTimeList() {
        Long t = System.currentTimeMillis();
        scanTimeList.add(t);
        if(scanTimeList.size() > SCAN_LIMIT_CNT - 1) {
            scanTimeList.remove(0);
        }
    }

    /**
     * With four recorded starts, returns the time left until 35 s have passed since the oldest of
     * them; a zero or negative result means the request may run now. For example, starts at 0, 5,
     * 10 and 15 s and a request at 20 s give 35000 - 20000 = 15000 ms, so at most four scans start
     * in any 35 s. With fewer than four entries it returns 0.
     */
    private long getNextScanStartTimeDelay() {
        if(scanTimeList.size() >= SCAN_LIMIT_CNT - 1) {
            //35秒以内に5回以上スキャンしない
            Long t = scanTimeList.get(0);
            return SCAN_LIMIT_SEC * 1000 - (System.currentTimeMillis() - t);
        } else {
            return 0;
        }
    }
    private final int SCAN_RESTART_INTERVAL = 10*60*2; //スキャンの再開処理のインターバル ：1200[sec]
    //最後のスキャン開始から1200秒以上経過している場合、Disconnect状態時限定でスキャンリクエストを再発行させる(OSによるオートコネクト待ちしない)
    public void restartScanForScanConnect(){
        // startDeviceScan reaches this when asked to scan while a scan is already marked running;
        // the restart applies only in scan mode, while disconnected, and once more than 1,200,000
        // ms have passed since the newest recorded start.
        synchronized (mLock) {
            if (deviceScanStatus == true
                    && BleGattClientCentral.getInstance(getApplicationContext()).getConnectionState() == BluetoothProfile.STATE_DISCONNECTED
                    && !SharedPrefs.getScanAutoconnectedMode(this)  //OSによる自動接続待ちをする端末の場合は除外する
                    && getLastScanStartInterval() > SCAN_RESTART_INTERVAL*1000) {
                stopDeviceScan();
                postScanStartHandlerWithDelay(500);
            }
        }
    }

    /**
     * Measures from the newest recorded start; with no recorded start it measures from 0, which
     * always exceeds the restart interval.
     */
    private long getLastScanStartInterval(){
        Long nowTime = System.currentTimeMillis();
        Long lastTime = 0L;
        if(scanTimeList.size()>0){
            lastTime = scanTimeList.get(scanTimeList.size()-1);
        }
        return nowTime - lastTime;
    }

    /**
     * Each pending delayed scan start is kept in scanStartDelayRunnableList, so
     * clearScanStartHandler can cancel all of them.
     */
    private volatile Handler scanStartDelayHandler = new Handler();
    private volatile List<Runnable> scanStartDelayRunnableList = new ArrayList<>();
    /**
     * Callers hold mLock; removes every queued start and empties the list, so no earlier request
     * can fire afterwards.
     */
    private void clearScanStartHandler() {
        for(Runnable r: scanStartDelayRunnableList) {
            scanStartDelayHandler.removeCallbacks(r);
        }
        scanStartDelayRunnableList.clear();
    }
    /**
     * Each call queues its own runnable, so several starts may be pending at once. The first one
     * that reaches the throttling step in startDeviceScan cancels the others, and each runnable
     * removes itself from the list after running, under the same lock.
     */
    public void postScanStartHandlerWithDelay(final long delay) {
        synchronized (mLock) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    synchronized (mLock) {
                        startDeviceScan();
                        scanStartDelayRunnableList.remove(this);
                    }
                }
            };
            scanStartDelayRunnableList.add(runnable);
            scanStartDelayHandler.postDelayed(runnable, delay);
        }
    }

    /**
     * Volatile so isCreated can read it from any thread.
     */
    private volatile boolean created = false;


    /**
     * Starts the listener service only when it is not found among running services and this
     * package appears in the secure setting that lists enabled notification listeners. That
     * setting is a colon-separated list of component names, and an entry matches when it starts
     * with the package name. If the user has not enabled the listener, nothing is started.
     */
    public void startNotificationListener(){
        boolean isRunning = false;

        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            if (runningServiceInfo.service.getClassName().equals(WatchAppNotificationListenerService.class.getName())) {
                Logger.d("+++++[W770]NotificationListenerServiceは起動している");
                isRunning = true;
                break;
            }
        }

        if(!isRunning) {
            String notifyStr = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
            boolean enabled = false;
            if(notifyStr != null && !notifyStr.isEmpty()){
                for(String name : notifyStr.split(":")){
                    if(name.startsWith(getPackageName())){
                        enabled = true;
                    }
                }
            }
            if(enabled){
                Logger.d("+++++[W770]NotificationListenerServiceが停止しているため再起動する");
                startForegrounNotificationListenerService();
            }
        }
    }

    /**
     * From API 26 a service started while the app may be in the background must be started with
     * startForegroundService, and the service must then call startForeground itself shortly
     * afterwards.
     */
    public void startForegrounNotificationListenerService(){
        Intent intent = new Intent(this, WatchAppNotificationListenerService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    /**
     * On API 34 and above, the service is started and bound only if BLUETOOTH_CONNECT or
     * BLUETOOTH_SCAN is granted; without either, mBleDeviceScanService stays null and each scan
     * request ends up here again. The bind uses flag 0, so it attaches to the service started just
     * before rather than creating one.
     */
    private void startForegrounBleDeviceScanService(){
        Intent intent = new Intent(this, BleDeviceScanService.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                    startForegroundService(intent);
                    bindService(intent, mServiceConnection, 0);
                }
            } else {
                startForegroundService(intent);
                bindService(intent, mServiceConnection, 0);
            }
        } else {
            startService(intent);
            bindService(intent, mServiceConnection, 0);
        }
    }

    /**
     * True from the moment a scan is started until stopDeviceScan runs or the start fails; it is
     * not read back from the service.
     */
    private boolean deviceScanStatus = false;
    /**
     * A scan request goes ahead only while the client is disconnected and the adapter is on. It
     * then refreshes the reconnect timestamp, cancels other queued starts and, if the 35 s limit
     * applies, re-queues itself with the remaining delay. Otherwise it starts a scan through the
     * bound service, hands over to restartScanForScanConnect when a scan already runs, or starts
     * and binds the service, whose connection callback queues the scan again.
     */
    public void startDeviceScan() {
        synchronized (mLock) {
            if (BleGattClientCentral.getInstance(this).getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {

                if (!BleGattClientCentral.getInstance(this).isBluetoothOn()) {
                    return;
                }

                updateTimeForLastAutoConnectOrAutoScanIfDisconnectedState();

                clearScanStartHandler();
                long delay = getNextScanStartTimeDelay();
                if (delay > 0) {
                    postScanStartHandlerWithDelay(delay);
                    return;
                }

                if (mBleDeviceScanService != null) {
                    if (deviceScanStatus == false) {
                        Logger.d("==> WatchAppApplication.startScan");
                        addScanTimeList();
                        // The status is set before startScan and rolled back if the start reports
                        // failure, so the next request can try again; the start time was already
                        // recorded and still counts toward the 35 s limit.
                        getApp().StartWakeLock(10*1000);
                        deviceScanStatus = true;
                        if (!mBleDeviceScanService.startScan(0, mScanCallback)) {
                            Logger.d("スキャン開始に失敗した!!!");
                            deviceScanStatus = false;
                        }
                    }else{
                        restartScanForScanConnect();
                    }
                } else {
                    startForegrounBleDeviceScanService();
                }
            }
        }
    }
    /**
     * Pending delayed starts are cancelled on every call, even when no scan runs; the service is
     * told to stop only when a scan is marked running and the service is bound.
     */
    public void stopDeviceScan() {
        synchronized (mLock) {
            clearScanStartHandler();
            if (deviceScanStatus == true) {
                if (mBleDeviceScanService != null) {
                    Logger.d("<== WatchAppApplication.stopScan");
                    deviceScanStatus = false;
                    mBleDeviceScanService.stopScan();
                }
            }
        }
    }

//************************************************************************************************************************
//* スキャン結果
//**********************************************************
    private class WatchAppBleScanCallback extends ScanCallback {
        /**
         * Decides for each advertisement whether to ignore it, send a broadcast or ask
         * BleGattClientCentral to connect, based on the device name, the update state, bonding and
         * the stored reconnection mode.
         */
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            synchronized (mLock) {
                Logger.enter();
                // Devices without a name or address, or whose name lacks the substring checked
                // here, are dropped before anything else.
                BluetoothDevice device = result.getDevice();
                if (device == null || device.getName() == null || device.getAddress() == null
                        || !device.getName().contains("W770")) {
                    Logger.d("===== onScanResult return");
                    return;
                }

                // A name with this longer tag never leads to a connect from this callback; while
                // disconnected it only sends a package-scoped broadcast, and processing stops in
                // every case.
                if (device.getName().contains("W770 Riiiver")) {
                    Logger.d("※※※[W770] W770 Riiiverデバイスを検出 : " + result.getDevice().getName());
                    if (BleGattClientCentral.getInstance(getApplicationContext()).getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
                        Intent intent = new Intent();
                        intent.setAction("W770Riiiver_Connect");
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);
                    }
                    return;
                }

                // An address with a pending connect request is skipped, so repeated advertisements
                // do not start duplicate connects.
                if (BleGattClientCentral.getInstance(getApplicationContext()).isConnectRequested(device.getAddress())) {
                    Logger.d("※※※[W770] 既に接続要求済みなので無視 : " + result.getDevice().getName());
                    return;
                }

                StartWakeLock(5000);

                // During a firmware update, only the watch at the stored update address, compared
                // ignoring case, is accepted, and only while disconnected and not yet reconnected
                // to the update firmware. If that connect request fails, scanning stops, error
                // code 20 goes to onError and a forced reconnect attempt follows. Every other
                // advertisement is ignored until the update ends.
                if (BleGattClientCentral.getInstance(getApplicationContext()).isUpdating()) {
                    // OTA中はOTA対象の時計のみ接続する
                    if (!BleGattClientCentral.getInstance(getApplicationContext()).isReConnectedOtaFirm()
                            && BleGattClientCentral.getInstance(getApplicationContext()).getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
                        String address = device.getAddress();
                        String otaAddress = BleGattClientCentral.getInstance(getApplicationContext()).getOTAaddr();
                        if (otaAddress != null && address.equalsIgnoreCase(otaAddress)) {
                            Logger.d("OTA中に、OTA対象の時計が見つかった Address = " + otaAddress);
                            getApp().StartWakeLock(60*1000);
                            if (BleGattClientCentral.getInstance(getApplicationContext()).connect(device.getAddress(), false)) {
                                Logger.d("OTA対象の時計に接続開始:" + device.getAddress());
                                return;
                            }
                            Logger.e("OTA対象の時計に接続失敗　スキャン停止:" + device.getAddress());
                            stopDeviceScan();
                            BleGattClientCentral.getInstance(getApplicationContext()).onError(20);
                            autoConnectOrAutoScanIfDisconnectedState(true);
                            return;
                        }
                        Logger.d("OTA中に、OTA対象の時計以外を見つけたので無視する Address = " + otaAddress);
                        return;
                    }
                    Logger.d("既にOTA対象に接続済みなので無視する");
                    return;
                }

                // Outside an update, an address that isOtaAddress reports is skipped.
                if (BleGattClientCentral.getInstance(getApplicationContext()).isOtaAddress(device.getAddress())) {
                    Logger.d("通常モード時にOTA用アドレスを発見しても無視する Address = " + device.getAddress());
                    return;
                }

                // State 3 is the service-discovered state used by the receiver, so a watch that is
                // already connected or past discovery is not connected again.
                if (BleGattClientCentral.getInstance(getApplicationContext()).getConnectionState() != BluetoothProfile.STATE_CONNECTED
                        && BleGattClientCentral.getInstance(getApplicationContext()).getConnectionState() != 3) {
                    // In auto-connect mode only watches not known as bonded are connected from
                    // scan results, because bonded ones are left to auto-connect. In scan mode
                    // bonded watches are connected, and unbonded ones only while pairing is
                    // enabled and the app is in the foreground; in these last two cases a refused
                    // connect stops the scan and queues a new one 1 s later.
                    if (SharedPrefs.getScanAutoconnectedMode(getApplicationContext())) {
                        if (!BleGattClientCentral.getInstance(getApplicationContext()).chkBondedDeviceOsInfo(device.getAddress())) {
                            Logger.d("※※※ connect addr:" + device.getAddress() + " flg:false");
                            getApp().StartWakeLock(60*1000);
                            if (!BleGattClientCentral.getInstance(getApplicationContext()).connect(device.getAddress(), false)) {
                                Logger.d("※※※ Failed to connect addr:" + device.getAddress());
                            }
                        } else {
                            Logger.d("※※※ ペアリング済みデバイス(" + device.getAddress() + ")はautoConnectしているので無視");
                        }
                    } else if (BleGattClientCentral.getInstance(getApplicationContext()).chkBondedDeviceOsInfo(device.getAddress())) {
                        Logger.d("※※※ connect addr:" + device.getAddress() + " flg:false");
                        getApp().StartWakeLock(60*1000);
                        if (!BleGattClientCentral.getInstance(getApplicationContext()).connect(device.getAddress(), false)) {
                            Logger.d("<== stopDeviceScan()");
                            stopDeviceScan();
                            Logger.d("==> startDeviceScan()");
                            postScanStartHandlerWithDelay(1000);
                        }
                    } else if (BleGattClientCentral.getInstance(getApplicationContext()).getPairingEnableFlag()
                            && getApp().isForeground()) {
                        Logger.d("※※※ connect addr:" + device.getAddress() + " flg:false");
                        getApp().StartWakeLock(60*1000);
                        if (!BleGattClientCentral.getInstance(getApplicationContext()).connect(device.getAddress(), false)) {
                            Logger.d("<== stopDeviceScan()");
                            stopDeviceScan();
                            Logger.d("==> startDeviceScan()");
                            postScanStartHandlerWithDelay(1000);
                        }
                    }
                } else {
                    Logger.d("※※※ Not connect. ConnectionState: "
                            + BleGattClientCentral.getInstance(getApplicationContext()).getConnectionState());
                }
            }
        }

        /**
         * SCAN_FAILED_ALREADY_STARTED means a scan is still running, so the status is kept; any
         * other code stops the scan so that deviceScanStatus no longer reports one.
         */
        @Override
        public void onScanFailed(int errorCode) {
            synchronized (mLock) {
                Logger.v("errorCode: " + errorCode);
                // スキャン開始済み以外のエラーならスキャン停止
                if (errorCode != SCAN_FAILED_ALREADY_STARTED) {
                    stopDeviceScan();
                }
            }
        }
    }


//************************************************************************************************************************
//* ActivityLifecyclerCallbacks
//**********************************************************
    private int mActiveCount;
    /**
     * Counts every created activity minus destroyed ones, while mActiveCount counts starts minus
     * stops, skips the three excluded activity types, and reads 0 when the app is in the
     * background.
     */
    private int mActivityCreatedCount;

    //Dialog(class field)
    private Dialog smartPhoneSearchDialog;

    //**********************
    class WatchAppActivityLifecycleCallbacks implements ActivityLifecycleCallbacks {
        /**
         * At most one image task runs at a time; on entering the foreground a new one starts only
         * if none exists or the last one has finished.
         */
        WebApiGetImgTask mGetImgTask = null;

        private WatchAppActivityLifecycleCallbacks() {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            synchronized (mLock) {
                mActivityCreatedCount++;
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Logger.d("resume test : WatchAppActivityLifecycleCallbacks.onActivityStarted()");
            synchronized (mLock) {
                // onActivityStopped excludes the same activity types, so their start and stop
                // never shift mActiveCount or the foreground slots.
                if ((activity instanceof ManufacturingSetupActivity) || (activity instanceof SmartPhoneSearchActivity)) return;
                if (activity instanceof OpeningActivity) return;

                mActiveCount++;
                // The previous current activity moves to the fallback slot, which isForeground
                // uses when the current slot is empty.
                mForegroundActivityBack = mForegroundActivity;
                mForegroundActivity = activity;
                if(mActiveCount == 1) {
                    // Application is in foreground
                    //*********************
                    //* 画像情報の取得 *****************************************************
                    //*********************
                    if ((mGetImgTask == null) || (mGetImgTask.getStatus() == AsyncTask.Status.FINISHED)) {
                        mGetImgTask = new WebApiGetImgTask(WatchAppApplication.this);
                        mGetImgTask.execute();
                    }

                    // The database download runs only when the activity that brought the app to
                    // the foreground is MainActivity.
                    if(mForegroundActivity.getClass().getName().equals(MainActivity.class.getName())) {
                        BleGattClientCentral.getInstance(WatchAppApplication.this).WTDBDownloadProc();
                    }
                }
            }
        }

        /**
         * Every resume checks the link, not only the first. Outside an update, a disconnected
         * client is closed and a forced reconnect attempt skips the 1205 s throttle. During an
         * update, a scan is queued 1 s later if the update firmware is not yet connected.
         */
        @Override
        public void onActivityResumed(Activity activity) {
            synchronized (mLock) {
                activityVisible = true;
                if (!BleGattClientCentral.getInstance(WatchAppApplication.this).isUpdating()) {
                    if(BleGattClientCentral.getInstance(activity).getConnectionState() == BluetoothProfile.STATE_DISCONNECTED){
                        Logger.d("◆◇◆◇ closeGattClient(null)");
                        BleGattClientCentral.getInstance(activity).closeGattClient(null);
                        autoConnectOrAutoScanIfDisconnectedState(true);
                    }
                } else {
                    if( (BleGattClientCentral.getInstance(activity).getConnectionState() == BluetoothProfile.STATE_DISCONNECTED)
                    && !BleGattClientCentral.getInstance(WatchAppApplication.this).isReConnectedOtaFirm()) {
                        Logger.w("OTA中かつOTAファームと未接続なのでスキャン");
                        Logger.d("==> startDeviceScan()");
                        WatchAppApplication.getApp().postScanStartHandlerWithDelay(1000);
                    }
                }
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            synchronized (mLock) {
                activityVisible = false;
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            synchronized (mLock) {
                if ((activity instanceof ManufacturingSetupActivity) || (activity instanceof SmartPhoneSearchActivity)) return;
                if (activity instanceof OpeningActivity) return;
                mActiveCount--;
                // Only the current slot is cleared; mForegroundActivityBack keeps its value, and
                // isForeground then reports against it.
                if (activity.equals(mForegroundActivity)) {
                    /* 停止したのがmForegroundActivity → フォアグランドアクティビティなし */
                    mForegroundActivity = null;
                }
                // At 0, scanning continues in the background only during an update that has not
                // yet reconnected. Otherwise auto-connect mode always stops scanning, while scan
                // mode stops only when no bonded watch is known and keeps scanning to reconnect
                // one.
                if (mActiveCount == 0) {
                    // Application is in background
                    //OTA中でOTAファームに未接続ならBG状態でもスキャンを止めない
                    if((BleGattClientCentral.getInstance(WatchAppApplication.this).isUpdating())
                    && !BleGattClientCentral.getInstance(WatchAppApplication.this).isReConnectedOtaFirm()){
                        Logger.w("OTA中かつOTAファームと未接続なのでBGでもスキャンは止めない");
                        return;
                    }

                    if (SharedPrefs.getScanAutoconnectedMode(WatchAppApplication.this)) {
                        Logger.d("<== stopDeviceScan()");
                        stopDeviceScan();
                    } else if (BleGattClientCentral.getInstance(WatchAppApplication.this).getBondedDeviceOsInfo().isEmpty()) {
                        stopDeviceScan();
                    }
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            synchronized (mLock) {
                mActivityCreatedCount--;
            }
        }

        /**
         * Builds the dialog once and keeps it in the outer smartPhoneSearchDialog field; later
         * calls reuse it and show it only if it is not already showing, and each call sets
         * smartPhoneSearchShown, which nothing in this class clears. The stop button, when the
         * search flag is set, writes the stop command and stops the audio before hiding the
         * dialog.
         */
        private void showSmartPhoneSearchDialog(final Activity activity) {

            smartPhoneSearchShown = true;
            if (smartPhoneSearchDialog == null) {
                ContextThemeWrapper ctw = new ContextThemeWrapper(activity, R.style.Translucent);
                AlertDialog.Builder dialog = new AlertDialog.Builder(ctw);
                dialog.setMessage(getString(R.string.dialog_msg_smart_phone_search));
                dialog.setPositiveButton(getString(R.string.stop), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        final BleGattClientCentral mBleCentral = BleGattClientCentral.getInstance(activity);
                        if(mBleCentral.getSearchFlg()) {
                            byte[] msg = CmdMTSS.cpc09(0x00);
                            BleGattClientCentral.getInstance(activity).writeMTSS(msg);
                            mBleCentral.stopAudio();
                        }
                        hideSmartPhoneSearchDialog();
                    }
                });
                dialog.setCancelable(true);
                smartPhoneSearchDialog = dialog.create();
            }
            if (!smartPhoneSearchDialog.isShowing()) {
                smartPhoneSearchDialog.show();
            }
        }
        /**
         * Dismisses and drops the dialog only when it exists and is showing, so the next show
         * builds a new one; a dialog that was hidden another way, such as a cancel, is kept and
         * reused.
         */
        final void hideSmartPhoneSearchDialog() {
            if (smartPhoneSearchDialog != null && smartPhoneSearchDialog.isShowing()) {
                smartPhoneSearchDialog.dismiss();
                smartPhoneSearchDialog = null;
            }
        }
    }


    //**********************
    private Activity mForegroundActivity;
    private Activity mForegroundActivityBack;


    /**
     * Compares class names, so any instance of the context's class matches the current activity;
     * returns false when no counted activity is current.
     */
    public boolean chkForegroundActivity(Context context){
        synchronized (mLock) {
            if(mForegroundActivity != null) {
                return mForegroundActivity.getClass().getName().equals(context.getClass().getName());
            }
        }
        return false;
    }

//************************************************************************************************************************
//* アプリ起動状態の調査
//**********************************************************
    private int mActivityId;
    /**
     * Records the id of a running task whose base activity belongs to this package; with several
     * matches the last one in the list wins.
     */
    private void getMyAppId(Activity activity){
        //Note:::Permission:::GET_TASKS REQUIRED.
        ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(Integer.MAX_VALUE);
        String myActivityName = "";
        for (int i = 0; i < taskList.size(); i++) {
            myActivityName = taskList.get(i).baseActivity.getPackageName();
            if(myActivityName.equals(activity.getPackageName())){
                Logger.enter();
                mActivityId = taskList.get(i).id;
            }
        }
        Logger.enter();
    }

    /**
     * Brings the recorded task to the front together with its home task; does nothing while
     * mActivityId is not positive.
     */
    public void moveTaskToFront(){
        synchronized (mLock){
            Logger.enter();
            if(mActivityId > 0){
                Logger.enter();
                ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
                am.moveTaskToFront(mActivityId, ActivityManager.MOVE_TASK_WITH_HOME);
            }
        }
    }

    //Doze mode(DEVICE_IDLE_MODE)の確認
    public boolean chkDeviceIdleMode(){
        PowerManager pm = null;
        boolean retVal=false;
        // Returns the idle state PowerManager reports at the moment of the call; changes are
        // observed through the DozeStateReceiver registered in onCreate.
        pm = (PowerManager) this.getSystemService(android.content.Context.POWER_SERVICE);
        if (pm.isDeviceIdleMode()) {
            //Device is idle mode.
            retVal=true;
        } else {
            //Device is not idle mode.
        }
        return retVal;
    }

    //省電力モード(POWER_SAVE_MODE)の確認
    public boolean chkPowerSaveMode(){
        PowerManager pm = null;
        boolean retVal=false;
        pm = (PowerManager) this.getSystemService(android.content.Context.POWER_SERVICE);

        if (pm.isPowerSaveMode()) {
            //Device is in power save mode.
            retVal=true;
        } else {
            //Device is not in power save mode.
        }
        return retVal;
    }
//====================================================================
//====================================================================
    private static PowerManager.WakeLock wl = null;
    /**
     * wakeLockTimeout is the absolute wall-clock expiry of the lock in wl, and wl always holds the
     * most recently acquired lock; an earlier lock is not released when wl is replaced and ends at
     * its own acquire timeout.
     */
    private static volatile long wakeLockTimeout = 0;
    /**
     * StartWakeLock takes only this monitor and not mLock.
     */
    private Object wakeLockLock = new Object();
    /**
     * A request is skipped while the held lock already lasts at least 500 ms longer than the
     * request would. For example, with a lock held until T + 10000 ms, StartWakeLock(5000) at T
     * gives T + 5000 ≤ T + 9500 and is skipped, while StartWakeLock(60000) acquires a new lock
     * that lasts until T + 60000.
     */
    public void StartWakeLock(int millis) {
        synchronized (wakeLockLock) {
            long currTime = System.currentTimeMillis();
            long fixWakeLockTimeout = currTime + millis;
            boolean validFlg = true;
            if (wl != null && wl.isHeld()) {
                if (fixWakeLockTimeout <= wakeLockTimeout - 500) {
                    validFlg = false;
                    Logger.d("※※※ WakeLock有効期間内の要求ためスキップ");
                }
            }
            if (validFlg == true) {
                Logger.d("※※※ StartWakeLock(" + millis + ")===>");
                wakeLockTimeout = fixWakeLockTimeout;
                PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);
                PowerManager.WakeLock fixWl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getApp().getPackageName());
                fixWl.acquire(millis);
                wl = fixWl;
            }
        }
    }

    /**
     * Null until readTimeZoneDB first runs; each call replaces it with a fresh list.
     */
    private static ArrayList<TimeZoneData> timeZoneDataList = null;
    public static ArrayList<TimeZoneData> getTimeZoneDataList() {
        return timeZoneDataList;
    }
    /**
     * Version read at the start of the last load; set to null when reading fails, which makes
     * checkReadTimeZoneDB ask for a reload.
     */
    private static String timeZoneDBver = null;

    /**
     * Reads TimeZoneDB.csv from the files directory, skips lines starting with #, and maps the
     * first seven fields of each line into a TimeZoneData. A line with fewer than seven fields
     * throws IndexOutOfBoundsException, and a non-integer in the sixth or seventh field throws
     * NumberFormatException; neither is caught here. On an IOException the list keeps the rows
     * read so far and the version is cleared.
     */
    public static void readTimeZoneDB() {
        timeZoneDataList = new ArrayList<TimeZoneData>();

        // The 60 s wake lock covers the file read.
        getApp().StartWakeLock(60*1000);

        FileInputStream fileInputStream = null;
        try {
            timeZoneDBver = SharedPrefs.getWtdbVersion(getApp().getApplicationContext());

            // タイムゾーンデータベースのデータファイルを開く
            fileInputStream = new FileInputStream(getApp().getApplicationContext().getFilesDir() + "/TimeZoneDB.csv");
            InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String newLine = "";

            while((newLine = bufferedReader.readLine()) != null){
                if(newLine.startsWith(CSV_COMMENT_START_STR)) continue;
                // csvファイルの値を格納
                List<String> list = csvSplit(newLine);
                TimeZoneData timeZoneData = new TimeZoneData();
                timeZoneData.timeZoneId          = list.get(0);
                timeZoneData.chgYear             = list.get(1);
                timeZoneData.chgMonth            = list.get(2);
                timeZoneData.chgDay              = list.get(3);
                timeZoneData.chgTime             = list.get(4);
                timeZoneData.isdst               = Integer.parseInt(list.get(5));
                timeZoneData.utcOffsetSec        = Integer.parseInt(list.get(6));


                timeZoneDataList.add(timeZoneData);
            }

            bufferedReader.close();
        } catch (MalformedURLException e2) {
            timeZoneDBver = null;
            e2.printStackTrace();
        } catch (IOException e) {
            timeZoneDBver = null;
            e.printStackTrace();
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //１行分のレコードをカンマで分割し返却
    public static List<String> csvSplit(String record){
        // Splits one record on commas outside double quotes, and a doubled quote inside a quoted
        // field yields one quote character. For example, the record a,"b,c","d""e" yields three
        // fields: a, then b,c, then d"e. An empty record returns an empty list, and a trailing
        // comma adds a final empty field because the last-character check runs after the comma is
        // handled.
        StringBuilder buf = new StringBuilder();
        List<String> list = new ArrayList<String>();
        boolean quote = false; //""で囲まれているか true:囲まれている
        boolean escape = false; //""の中に""がでてきたか

        for (int idx = 0; idx < record.length(); idx++) {
            char ch = record.charAt(idx);

            if (ch == ',' && !quote) {
                //""で囲まれていない場合、文字 "," なら値は終了 リストに追加しバッファをクリアする
                list.add(buf.toString());
                buf.delete(0, buf.length());
            }else if(ch == ',' && quote){
                //""で囲まれている間は文字 "," を値として追加する
                buf.append(ch);
            }else if (ch == '"') {
                //文字 """ が出てきたとき
                if(quote){
                    // すでに囲まれていた場合
                    if(idx + 1 < record.length() && record.charAt(idx + 1) == '"'){
                        //"エスケープされるdouble quote"
                        buf.append(ch);
                        // でてきた1つ目をエスケープ有りとする
                        escape = true;
                    }else{
                        //囲われていない1つのdouble quote" 終了したかエスケープが終わった(2要素目)か
                        if(escape){
                            //エスケープが有りの場合は、エスケープ処理終了
                            escape = false;
                        }else{
                            //囲まれているdouble quote を抜けた
                            quote = false;
                        }
                    }
                }else{
                    //囲まれていないdouble quoteは囲まれた始まりとする
                    quote = true;
                }
            }else{
                //上記条件以外の文字の場合
                buf.append(ch);
            }

            //最後の文字ならバッファの中身をリストに追加してバッファをクリアする
            if(idx + 1 == record.length()){
                list.add(buf.toString());
                buf.delete(0, buf.length());
            }
        }

        return list;
    }



    /**
     * True when the named file exists in the files directory and can be opened; onCreate copies
     * the file from assets when this returns false.
     */
    public static boolean checkWTDBinData( String FILENAME ) {
        boolean retVal = false;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(getApp().getApplicationContext().getFilesDir() + "/" + FILENAME);
            fileInputStream.close();
            retVal = true;
        }catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Copies the asset in 8192-byte chunks, replacing any existing file of that name; read returns
     * -1 at the end of the asset, which ends the loop.
     */
    public static void copyWTDBfromAssets( String FILENAME ) {
        try {
            InputStream  fileInputStream  = getApp().getApplicationContext().getAssets().open(FILENAME);
            OutputStream fileOutputStream = new FileOutputStream(getApp().getApplicationContext().getFilesDir() + "/" + FILENAME);
            byte[] b = new byte[8192];
            while (true) {
                final int numRead = fileInputStream.read(b);
                if (numRead <= 0)
                    break;
                fileOutputStream.write(b, 0, numRead);
            }
            fileOutputStream.flush();
            fileOutputStream.close();
            fileInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * True means the cached table must be loaded: nothing has been loaded yet, the last load
     * failed, or the stored version differs from the one seen at load time, as after a new
     * database version is stored.
     */
    public static boolean checkReadTimeZoneDB(){
        if(timeZoneDataList == null) return true;
        if(timeZoneDBver == null) return true;
        if(!timeZoneDBver.equals(SharedPrefs.getWtdbVersion(getApp().getApplicationContext()))) return true;
        return false;
    }

    public static boolean chkBlePermission(){
        //API 30以下ならパーミッションは無視/API 31以上でBLUETOOTH_SCAN/BLUETOOTH_CONNECTパーミッションが付与されていること
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.R){ //Build.VERSION_CODES.R = 30
            return true;
        } else if((ContextCompat.checkSelfPermission(getApp().getApplicationContext(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(getApp().getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)){ //API31以上
            return true;
        }
        return false;
    }
}
