/*
 * Lets the user pick a city on a map, from a time-zone search list or as a bare UTC offset, shows
 * that zone's current time, and writes the choice to the connected watch over BLE. Views are built
 * once on the first global layout, after which setEventListeners wires the listeners, starts a
 * one-second clock refresh and sends a read request so the watch reports its current offset.
 * Replies and connection changes arrive as broadcasts in mReceiver, which is registered in
 * onResume and unregistered in onPause. mSyncStatus is shared by the sync button, the BLE write
 * listener and the receiver to decide which dialog, if any, a failure or disconnect produces. A
 * location button centres the map on the device position through the fused location client.
 */
package jp.co.norvazo.cal.w770.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.norvazo.cal.w770.R;
import jp.co.norvazo.cal.w770.WatchAppApplication;
import jp.co.norvazo.cal.w770.ble.BleGattClientCentral;
import jp.co.norvazo.cal.w770.model.CityDataModel;
import jp.co.norvazo.cal.w770.model.OffsetInfo;
import jp.co.norvazo.cal.w770.model.UTCTimeModel;
import jp.co.norvazo.cal.w770.model.WatchMode;
import jp.co.norvazo.cal.w770.util.CmdMTSS;
import jp.co.norvazo.cal.w770.util.Logger;
import jp.co.norvazo.cal.w770.util.SharedPrefs;
import jp.co.norvazo.cal.w770.view.LocalTimeMapView;
import jp.co.norvazo.cal.w770.view.LocalTimeUTCLayout;
import jp.co.norvazo.cal.w770.view.LocalTimeZoneSearchLayout;
import jp.co.norvazo.cal.w770.view.RingAnimationImageView;

/**
 * startLoading, stopLoading, endLoading, uiEnable, uiDisable and the showDialog variants are
 * inherited; the overrides here add the ring animation and map drawing on top of the inherited
 * loading behaviour.
 */
public class LocalTimeActivity extends BaseActivity {

    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 1;
    /**
     * Milliseconds between location updates and the shortest allowed gap, applied to
     * locationRequest in onCreate; the callback stops updates after its first result, so usually
     * only one update is used.
     */
    public static final int LOCATION_REQUEST_INTERVAL = 5000;
    public static final int LOCATION_FASTEST_INTERVAL = 1000;
    /**
     * Passed to ActivityCompat.requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_PERMISSION_LOCATION = 101;

    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback = null;
    private LocationRequest locationRequest = null;
    /**
     * Built lazily and reused by showGPSDialog, so repeated calls show the same dialog instead of
     * stacking new ones.
     */
    private Dialog gpsDialog;
    /**
     * Looked up and cached by checkPermission on first use; checkLocationService does its own
     * lookup.
     */
    private LocationManager locationManager;
    /**
     * Set once a permission dialog result has arrived, so onResume stops prompting for fine
     * location after the user has answered, even with a denial.
     */
    private boolean locationPermissionResultFromDialog;
    /**
     * Guards against overlapping location lookups: set when initLocationManger starts, cleared
     * when a last-known fix is shown, when a check fails, or when removeLocationUpdates completes.
     */
    private boolean requestLocationUpdate = false;

    /**
     * States of the watch time exchange: writing covers a sync command sent from the sync button,
     * confirming covers the read of the watch's offset sent right after layout.
     */
    private static class SyncStatus {
        public static final int NOT_IN_PROCESS = 0;
        public static final int IN_WRITING_PROCESS = 1;
        public static final int IN_CONFIRMING_PROCESS = 2;
    }

    /**
     * Read by the receiver and the BLE write listener to choose the error path; reset to
     * NOT_IN_PROCESS by a sync-OK reply, by a handled abort reply, by a disconnect during an
     * exchange, and by stopLoading once the ring view exists.
     */
    private int mSyncStatus = SyncStatus.NOT_IN_PROCESS;

    private TextView mCityView;
    private Timer mTimer;
    private Handler mTimerHandler;
    private Handler mInitViewHandler;
    private TextView mClockView;
    private ImageView mSummerTimeView;
    private TextView mUTCView;
    private ImageButton mTimeZoneSearchButton;
    private ImageButton mFindPositionButton;
    private ImageButton mSyncButton;
    /**
     * Null before any city is chosen and whenever a bare offset comes from the watch or the UTC
     * picker; the sync button uses this to choose between writing a time zone and writing a raw
     * offset.
     */
    private CityDataModel mSelectedCityData;
    /**
     * Offset currently shown; the timer re-renders the clock from it every second and the
     * time-only sync branch encodes it for the watch.
     */
    private UTCTimeModel mSelectedUTCTime;
    /**
     * Set only when a non-UTC city is applied through
     * updateCityAndClockAndUTCAndSummerTimeWithCityData; the sync button checks it to decide
     * whether to re-apply the city and wait before writing.
     */
    private boolean mIsTimeZoneIdFromWebApi = false;
    private LocalTimeMapView mMapView;
    /**
     * Transparent strip created after layout and made visible only while the UTC picker is open.
     */
    private View mHeaderLockView;
    private LocalTimeUTCLayout mUTCLayout;
    private LocalTimeZoneSearchLayout mTimeZoneSearchLayout;
    private RingAnimationImageView mRingAnimationImageView;

    private ArrayList<CityDataModel> mCityDataList;
    private ArrayList<UTCTimeModel> mUTCTimeList;

    /**
     * Period and initial delay, in milliseconds, of the clock refresh timer, so a new minute
     * appears within a second of the real change.
     */
    private long UPDATE_CLOCK_INTERVAL_MILLI_SECOND = 1000;

    /**
     * Handles the three actions registered in onResume: BLE stopped, connection state changes, and
     * characteristic notifications carrying the watch's reply.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.v(intent.getAction());
            // A BLE-stopped broadcast ends the screen with a dialog whatever the sync state.
            if (intent.getAction().equals("jp.citizen.watchapp.action.ACTION_BLE_STOPPED")) {    //BLE未使用・未対応

                showDialogToHome(getString(R.string.err_200001));

            } else if (intent.getAction().equals("jp.citizen.watchapp.action.CONNECTION_STATE_CHANGED")) {

                // A missing extra reads as 0; only the disconnected state is acted on and other
                // states are ignored.
                int connStatus = intent.getIntExtra("key_connection_state", 0);
                if (connStatus == BluetoothGatt.STATE_DISCONNECTED) {

                    // A disconnect in the middle of a write or confirm aborts the exchange and
                    // shows both the sync-failure and the connection messages through
                    // show2DialogsToHome.
                    if (mSyncStatus == SyncStatus.IN_WRITING_PROCESS ||
                            mSyncStatus == SyncStatus.IN_CONFIRMING_PROCESS) {

                        mSyncStatus = SyncStatus.NOT_IN_PROCESS;
                        show2DialogsToHome(
                                getString(R.string.err_200005),
                                getResources().getString(R.string.err_100004));

                    } else {    //同期処理中でなく、Bluetoothが有効な場合はDialogを表示
                        //BluetoothAdapter取得
                        BluetoothAdapter mBtAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                        // Outside an exchange, the disconnect dialog appears only when
                        // isBluetoothEnableAndOn reports the adapter on; otherwise nothing is
                        // shown here.
                        if (WatchAppApplication.isBluetoothEnableAndOn(mBtAdapter)) {
                            showDialogToHome(
                                    getResources().getString(R.string.err_100004));
                        }
                    }

                }

            } else if (intent.getAction().equals("jp.citizen.watchapp.action.CHARACTERISTIC_CHANGED")) {    //時刻同期の応答受信

                byte[] data = intent.getByteArrayExtra("key_value");
                // The first byte selects the reply kind: 15 is handled here, and CmdMTSS.rc0F
                // turns its payload into an hour and minute offset; 2 is handled in the next
                // branch, and other values are ignored.
                if (data != null && data.length > 0 && data[0] == 15) {    //時刻同期OK

                    mSyncStatus = SyncStatus.NOT_IN_PROCESS;

                    OffsetInfo offsetInfo = CmdMTSS.rc0F(data);
                    // A negative hour marks a negative offset stored relative to -128; adding 128
                    // recovers the magnitude, e.g. -123 + 128 = 5 gives "-05:MM". This mirrors the
                    // encoding in the sync button's time-only branch.
                    String optSign = offsetInfo.offsetHour < 0 ? "-" : "+";
                    int offsetHour;
                    if (offsetInfo.offsetHour < 0) {
                        offsetHour = offsetInfo.offsetHour + 128;
                    } else {
                        offsetHour = offsetInfo.offsetHour;
                    }
                    // Builds a string such as "+09:00" or "-05:30" so the watch's offset goes
                    // through the same parser as the picker values.
                    UTCTimeModel model = UTCTimeModel.getUTCTimeWithUTCTimeString(String.format(Locale.US,
                            "%s%02d:%02d",
                            optSign,
                            offsetHour,
                            offsetInfo.offsetMinute
                    ));
                    // Passing true clears the selected city and its label, since the reply carries
                    // only an offset, not a city.
                    updateCityAndClockAndUTCAndSummerTimeWithUTCTime(model, true);
                    // Stays disabled until the user picks a city or an offset through one of the
                    // listeners that re-enable it.
                    mSyncButton.setEnabled(false);

                    // The ring view is assigned in the layout listener, so this check skips the
                    // loading stop and map redraw if the reply arrives before the views exist.
                    if (mRingAnimationImageView != null) {
                        stopLoading();    //Loadingを終了する
                        mMapView.startDraw(model);
                    }

                } else if (data != null && data.length > 0 && data[0] == 2) {

                    // A reply with first byte 2 ends whichever exchange is running: during a write
                    // the user stays on this screen, during the confirm read showDialogToHome is
                    // used; with no exchange running it is ignored.
                    if (mSyncStatus == SyncStatus.IN_WRITING_PROCESS) {    //時刻同期処理中の場合、時刻同期中止
                        mSyncStatus = SyncStatus.NOT_IN_PROCESS;

                        showDialogToStay(getString(R.string.err_200005));
                    } else if (mSyncStatus == SyncStatus.IN_CONFIRMING_PROCESS) {    //時刻確認中の場合、時刻同期中止
                        mSyncStatus = SyncStatus.NOT_IN_PROCESS;

                        showDialogToHome(
                                getString(R.string.err_200002));
                    }

                }

            }

        }
    };

    // ローディング中フラグ
    private boolean isShowLoading = false;

    /**
     * Applies an offset to the labels: clears the city when the offset came from the watch or the
     * picker, toggles the summer-time icon from the selected city's zone, stores the offset and
     * renders the clock as UTC now plus the offset. The timer calls it every second with the
     * stored offset and false, so the city is kept and a summer-time switch is picked up on the
     * next tick.
     */
    private void updateCityAndClockAndUTCAndSummerTimeWithUTCTime(UTCTimeModel model, boolean isSyncFromWatch) {

        //タイムゾーンの情報を破棄
        if (isSyncFromWatch) {
            mSelectedCityData = null;
            if (mCityView != null) mCityView.setText("");
        }

        //タイムゾーンの情報を元にサマータイムの表示制御
        if (mSelectedCityData != null) {
            // Summer-time state comes from the selected city's zone id, not from the stored
            // offset.
            if (WatchAppApplication.isDstEnabled(TimeZone.getTimeZone(mSelectedCityData.getTimeZoneId()).getID())) {
                if (mSummerTimeView != null) {
                    // The icon going from invisible to visible marks entering summer time; the
                    // offset is re-read from the zone so the clock takes the shifted hour instead
                    // of the stored one.
                    if (mSummerTimeView.getVisibility() == View.INVISIBLE) { //変化し始めの判定

                        //サマータイム切替時はタイムゾーンから時刻を再取得
                        model = UTCTimeModel.getUTCTimeWithTimeZoneId(mSelectedCityData.getTimeZoneId());
                    }
                    mSummerTimeView.setVisibility(View.VISIBLE);
                }
            } else {
                // Likewise, leaving summer time while the icon is still visible re-reads the
                // zone's offset before the icon is hidden.
                if (mSummerTimeView != null && mSummerTimeView.getVisibility() == View.VISIBLE) {
                    model = UTCTimeModel.getUTCTimeWithTimeZoneId(mSelectedCityData.getTimeZoneId());
                }
                mSummerTimeView.setVisibility(View.INVISIBLE);
            }
        } else {
            if (mSummerTimeView != null) mSummerTimeView.setVisibility(View.INVISIBLE);
        }

        //時刻の設定
        Logger.d("[W770]  : connection sequence");
        mSelectedUTCTime = model;
        //時刻の更新
        Calendar date = Calendar.getInstance((TimeZone.getTimeZone("UTC")));
        // Hours and minutes are added with the model's sign to the current UTC time, and Calendar
        // rolls over days: at 23:30 UTC, "+09:00" gives 08:30 and "-05:30" gives 18:00.
        date.add(Calendar.HOUR, mSelectedUTCTime.getIsPlus() ? mSelectedUTCTime.getHours() : -mSelectedUTCTime.getHours());
        date.add(Calendar.MINUTE, mSelectedUTCTime.getIsPlus() ? mSelectedUTCTime.getMinutes() : -mSelectedUTCTime.getMinutes());
        // HOUR_OF_DAY gives a 24-hour clock; the date is dropped, so only hours and minutes are
        // shown.
        String time = String.format(Locale.US, "%02d:%02d", date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE));
        if (mClockView != null) {
            mClockView.setText(time);
        }
        if (mUTCView != null) {
            mUTCView.setText(getResources().getString(R.string.local_time_utc) + mSelectedUTCTime.getUTCTimeString());
        }
    }

    /**
     * Applies a city choice: stores it, shows its name, then derives the offset from its zone id.
     * The name "UTC" maps to the Etc/UTC zone and leaves mIsTimeZoneIdFromWebApi unchanged; any
     * other city sets it. Passing false keeps the city just stored.
     */
    private void updateCityAndClockAndUTCAndSummerTimeWithCityData(CityDataModel model) {

        mSelectedCityData = model;

        mCityView.setText(model.getCityName()); //CityNameの更新
        if (mSelectedCityData.getCityName().equals("UTC")) {
            updateCityAndClockAndUTCAndSummerTimeWithUTCTime(UTCTimeModel.getUTCTimeWithTimeZoneId("Etc/UTC"), false);
        } else { //その他の都市の場合
            if (mSelectedCityData != null) { //UTCTimeとSummerTimeの更新
                updateCityAndClockAndUTCAndSummerTimeWithUTCTime(UTCTimeModel.getUTCTimeWithTimeZoneId(mSelectedCityData.getTimeZoneId()), false);
                mIsTimeZoneIdFromWebApi = true;
            }
        }

    }

    /**
     * Created in onResume and nulled in onDestroy; the write callbacks post their delayed
     * follow-ups through it only while it is set. Replacing it does not cancel runnables already
     * posted to an earlier instance.
     */
    Handler mReceiveSyncHandler;
    /**
     * Non-null while a prompt built by showReqPermDialog exists; cleared when the user taps yes.
     */
    private Dialog reqPermDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_time);
        setNavigationBlack("Local Time");

        // View lookup and setup wait for the first global layout because the header height, used
        // to size mHeaderLockView, is known only after layout.
        findViewById(R.id.parent).getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);

        // 位置情報許可ダイアログフラグ初期化
        locationPermissionResultFromDialog = false;

        // 位置情報プロパイダの作成する
        fusedLocationClient = new FusedLocationProviderClient(this);
        // 位置情報をリクエストに関するパラメータを作成する
        locationRequest = new LocationRequest();
        // High accuracy with a 5 s interval and 1 s fastest interval; these take effect only when
        // initLocationManger falls back to requestLocationUpdates.
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(LOCATION_REQUEST_INTERVAL);
        locationRequest.setFastestInterval(LOCATION_FASTEST_INTERVAL);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 位置情報の許可
        boolean isFineLocation = (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        // Prompts on each resume until a permission dialog result has arrived; after that, the
        // find-position button is the other place that prompts.
        if(!locationPermissionResultFromDialog && !isFineLocation) {
            showReqPermDialog(REQUEST_CODE_PERMISSION_LOCATION, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, getString(R.string.info_perm_msg_location));
        }

        // Registered on each resume and unregistered in onPause, so sync replies and disconnects
        // are handled only while the screen is in the foreground.
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.citizen.watchapp.action.ACTION_BLE_STOPPED");
        filter.addAction("jp.citizen.watchapp.action.CONNECTION_STATE_CHANGED");
        filter.addAction("jp.citizen.watchapp.action.CHARACTERISTIC_CHANGED");
        // Not exported, so other apps cannot deliver these actions to the receiver.
        ContextCompat.registerReceiver(this, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        mReceiveSyncHandler = new Handler();
    }

    /**
     * Called once from the layout listener after the view fields are assigned, and dereferences
     * them at once; besides listeners it starts the clock timer and creates the location callback.
     */
    private void setEventListeners() {
        //タッチイベントを消費する
        mRingAnimationImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Each handled write result waits 3 seconds on mReceiveSyncHandler before acting, so a
        // reply that mReceiver processes within that time has already reset mSyncStatus and the
        // follow-up checks find nothing to do.
        BleGattClientCentral.getInstance(this).setCharacteristicWriteListener(new BleGattClientCentral.CharacteristicWriteListener() {
            @Override
            public void onWriteSuccess(int status) {
                if (mReceiveSyncHandler != null) {
                    mReceiveSyncHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // If no reply has moved the state on within 3 seconds of a successful
                            // write, the loading indicator is stopped, which also resets
                            // mSyncStatus through stopLoading.
                            if (mSyncStatus == SyncStatus.IN_WRITING_PROCESS) {

                                LocalTimeActivity.this.stopLoading();
                            }
                        }
                    }, 3000);
                }
            }

            @Override
            public void onWriteSuccess() {

            }

            @Override
            public void onWriteFailed(int status) {

            }

            @Override
            public void onWriteFailed() {
                // Of the two failure overloads, only this no-argument one reacts; the
                // status-carrying one is empty.
                if (mReceiveSyncHandler != null) {
                    mReceiveSyncHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Failure dialogs are shown only while this activity is in front; the
                            // loading indicator is stopped either way.
                            if (WatchAppApplication.getApp().chkForegroundActivity(LocalTimeActivity.this)) {  //時刻同期失敗通知画面を表示する時は本画面が最前面に出ている時にする
                                if (mSyncStatus == SyncStatus.IN_WRITING_PROCESS) {
                                    //時刻同期時書き込み失敗エラー（時刻同期のコマンド送信失敗時）
                                    show2DialogsToHome(
                                            LocalTimeActivity.this.getString(R.string.err_200005),
                                            getResources().getString(R.string.err_100004));
                                } else if (mSyncStatus == SyncStatus.IN_CONFIRMING_PROCESS) {
                                    //時刻同期実行後　同期時刻を受信確認失敗の場合
                                    showDialogToHome(
                                            LocalTimeActivity.this.getString(R.string.err_200002));
                                }
                            }

                            // Also resets mSyncStatus, so a notification arriving after this point
                            // is treated as outside any exchange.
                            LocalTimeActivity.this.stopLoading();
                        }
                    }, 3000);
                }
            }
        });

        // Touches on the lock strip close the UTC picker and are consumed so they do not reach the
        // views underneath.
        mHeaderLockView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (mUTCLayout != null) mUTCLayout.hide();
                return true; //trueの場合、ListViewのクリック検知がされない
            }
        });

        // A city selection writes its TimeZone through CmdMTSS.cpc0C, a bare offset writes encoded
        // hours and minutes; in both cases the state becomes IN_WRITING_PROCESS and the loading
        // indicator runs until a reply, a write callback or a dialog ends it.
        mSyncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean isEnableOperation = true;

                //リューズ状態とモードが操作可能な場合のみ同期する
                WatchMode watchMode = SharedPrefs.getWatchMode(LocalTimeActivity.this);
                // Reads the watch mode stored in SharedPrefs; syncing is allowed only with crown
                // status 0 and watch mode 0 or 8, anything else shows err_100003 through
                // showDialogToHome.
                if (watchMode.crownStatus != 0
                        || (watchMode.watchMode != 0 && watchMode.watchMode != 8)) {
                    isEnableOperation = false;
                }

                if (isEnableOperation) {

                    // ローディング
                    mSyncStatus = SyncStatus.IN_WRITING_PROCESS;
                    LocalTimeActivity.this.startLoading();
                    // Disabled for the exchange so a second tap cannot start another write; the
                    // selection listeners re-enable it.
                    if (mSyncButton != null) mSyncButton.setEnabled(false);

                    if (mSelectedCityData != null) { //都市と時刻選択
                        // When the flag is false the city is re-applied first and the write waits
                        // 3 seconds. Only non-UTC cities set the flag during that re-apply, so the
                        // err_200004 dialog appears when it is still false, for example for the
                        // city named UTC with no earlier non-UTC selection; the write then happens
                        // only after OK is pressed.
                        if (!mIsTimeZoneIdFromWebApi) { //タイムゾーンIDが未確定の場合は都市情報から再計算
                            updateCityAndClockAndUTCAndSummerTimeWithCityData(mSelectedCityData);

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!mIsTimeZoneIdFromWebApi) {
                                        LocalTimeActivity.this.showDialog(null
                                                , getString(R.string.err_200004)
                                                , getResources().getString(R.string.ok)
                                                , new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        BleGattClientCentral.getInstance(LocalTimeActivity.this)
                                                                .writeMTSS(CmdMTSS.cpc0C(
                                                                        1,
                                                                        TimeZone.getTimeZone(mSelectedCityData.getTimeZoneId())
                                                                ));
                                                    }
                                                }
                                                , null
                                                , null);
                                    } else {
                                        //現在の時刻に書き込む
                                        BleGattClientCentral.getInstance(LocalTimeActivity.this)
                                                .writeMTSS(CmdMTSS.cpc0C(
                                                        1,
                                                        TimeZone.getTimeZone(mSelectedCityData.getTimeZoneId())
                                                ));
                                    }
                                }
                            }, 3000);
                        } else {
                            //現在の時刻に書き込む
                            BleGattClientCentral.getInstance(LocalTimeActivity.this)
                                    .writeMTSS(CmdMTSS.cpc0C(
                                            1,
                                            TimeZone.getTimeZone(mSelectedCityData.getTimeZoneId())
                                    ));
                        }
                    } else { //時刻のみ選択
                        //現在の時刻に書き込む（マイナスのオフセットは-128を基準に符号化する）
                        int hour = (mSelectedUTCTime.getIsPlus() ? 1 : -1) * mSelectedUTCTime.getHours();
                        // Negative offsets are sent as -128 minus the signed hour: "-05:30" gives
                        // hour -5 and off -128 - (-5) = -123, while "+09:00" is sent as 9. Minutes
                        // go as stored in the model, without sign; the receiver's +128 step
                        // reverses this.
                        int off = !mSelectedUTCTime.getIsPlus() ? -128 - hour : hour;
                        BleGattClientCentral.getInstance(LocalTimeActivity.this).writeMTSS(CmdMTSS.cpc0C(1, off, mSelectedUTCTime.getMinutes()));
                    }
                } else {
                    showDialogToHome(
                            getResources().getString(R.string.err_100003));
                }
            }
        });

        // Choosing a city on the map enables sync, centres the map on it and applies it to the
        // labels.
        mMapView.setMapListener(new LocalTimeMapView.MapListener() {
            @Override
            public void onSelectCity(CityDataModel model) {
                mSyncButton.setEnabled(true);
                mMapView.centeringAnimation(model);
                updateCityAndClockAndUTCAndSummerTimeWithCityData(model);
            }
        });

        // Tapping the UTC label opens the offset picker preset to the offset currently shown.
        mUTCView.setClickable(true);
        mUTCView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUTCLayout.show(mSelectedUTCTime);
            }
        });

        mUTCLayout.setUTCListener(new LocalTimeUTCLayout.UTCListener() {
            @Override
            public void onSet(UTCTimeModel model) {
                mMapView.unsetSelectedCityData(); //地図の選択都市をUnset
                mSyncButton.setEnabled(true);
                // Passing true clears mSelectedCityData, so the next sync takes the time-only
                // branch and writes the raw offset.
                updateCityAndClockAndUTCAndSummerTimeWithUTCTime(model, true);
            }

            @Override
            public void onShow() {
                LocalTimeActivity.this.uiDisable();    //LocalTimeUTCLayout表示中は各ボタン操作を無効にする
                mHeaderLockView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onHide() {
                LocalTimeActivity.this.uiEnable();    //LocalTimeUTCLayout表示終了後は各ボタン操作を有効にする
                mHeaderLockView.setVisibility(View.INVISIBLE);
            }
        });

        mTimerHandler = new Handler();
        // A daemon timer thread ticks every second and hands each tick to the main thread through
        // mTimerHandler, since Android views are updated on the main thread; it is cancelled in
        // onDestroy.
        mTimer = new Timer(true);
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mTimerHandler != null) {
                    mTimerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Ticks do nothing until an offset exists, first set by the watch
                            // reply, a city choice or the picker.
                            if (mSelectedUTCTime != null) {
                                updateCityAndClockAndUTCAndSummerTimeWithUTCTime(mSelectedUTCTime, false);
                            }
                        }
                    });
                }
            }
        }, UPDATE_CLOCK_INTERVAL_MILLI_SECOND, UPDATE_CLOCK_INTERVAL_MILLI_SECOND);

        mTimeZoneSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTimeZoneSearchLayout.show();
            }
        });

        // A search result enables sync and is applied like a map pick; a level-0 result clears the
        // map selection instead of centring on it.
        mTimeZoneSearchLayout.setTimeZoneSearchListener(new LocalTimeZoneSearchLayout.TimeZoneSearchListener() {
            @Override
            public void onCitySelect(CityDataModel model) {
                mSyncButton.setEnabled(true);
                if (model.getCityLevel() == 0) { //レベル0の場合は地図上の都市選択を外す
                    mMapView.unsetSelectedCityData();
                } else {
                    mMapView.centeringAnimation(model);
                }

                updateCityAndClockAndUTCAndSummerTimeWithCityData(model);
            }
        });

        //位置探索ボタン
        mFindPositionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 位置情報の許可
                boolean isFineLocation = (ContextCompat.checkSelfPermission(LocalTimeActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
                // Without fine location the permission prompt is shown and nothing else happens on
                // this tap.
                if(!isFineLocation) {
                    showReqPermDialog(REQUEST_CODE_PERMISSION_LOCATION, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, getString(R.string.info_perm_msg_location));
                    return;
                }
                // 位置情報を許可した場合、位置サービス確認
                if (checkPermission()) {
                    // Reached when a GPS or network provider is enabled; otherwise err_200016 is
                    // shown and the user stays on this screen.
                    initLocationManger();
                } else {
                    showDialogToStay(getResources().getString(R.string.err_200016));
                }
            }
        });

        // 位置情報を受け取るcallbackを作成する（無ければ）
        if (locationCallback == null) {
            // Created once and reused by requestLocationUpdates and removeLocationUpdates, since
            // removal needs the same callback instance that was registered.
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    super.onLocationResult(locationResult);

                    Location location = locationResult.getLastLocation();

                    if (location != null) {
                        Logger.d("◆◆◆ [W410] 位置情報：Map更新(CallBackで取得)");
                        // Map位置の更新
                        mMapView.centeringAnimation((float) location.getLatitude(), (float) location.getLongitude(), true);
                        // 現在地表示させる
                        mMapView.showLocation((float) location.getLatitude(), (float) location.getLongitude());
                    } else {
                        // In both outcomes updates are stopped after this first result, so one
                        // lookup yields at most one map update.
                        Logger.d("◆◆◆ [W410] 位置情報：Map更新(CallBackで取得) location null!!!");
                    }
                    // 位置情報更新停止
                    stopLocationUpdate();
                }
            };
        }
    }

    /**
     * ViewPreparation
     */
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // The listener removes itself first, so the setup below runs only for the first layout
            // pass.
            ViewTreeObserver viewTreeObserver = findViewById(R.id.parent).getViewTreeObserver();
            if (viewTreeObserver != null) {
                viewTreeObserver.removeOnGlobalLayoutListener(mGlobalLayoutListener);
            }

            //uiDisable状態の時に使用　headerの下Viewにmaskをかかる為
            mHeaderLockView = new View(LocalTimeActivity.this);
            // Height copied from the laid-out header; before layout it would be 0.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    findViewById(R.id.header).getHeight());
            mHeaderLockView.setVisibility(View.INVISIBLE);
            mHeaderLockView.setBackgroundColor(ContextCompat.getColor(LocalTimeActivity.this, R.color.transparent));
            // Added as an extra content view, drawn over the layout set in onCreate.
            addContentView(mHeaderLockView, lp);

            mCityView = (TextView) findViewById(R.id.city_text_view);
            mSyncButton = (ImageButton) findViewById(R.id.sync_btn);
            // Starts disabled; the map, search and UTC picker listeners enable it when the user
            // chooses something.
            mSyncButton.setEnabled(false);
            mClockView = (TextView)findViewById(R.id.time_text_view);
            mSummerTimeView = (ImageView) findViewById(R.id.summer_time_view);
            mUTCView = (TextView) findViewById(R.id.utc_btn);
            mMapView = (LocalTimeMapView) findViewById(R.id.map_view);
            mMapView.initView(LocalTimeActivity.this);
            mFindPositionButton = (ImageButton) findViewById(R.id.find_position_btn);
            mTimeZoneSearchButton = (ImageButton) findViewById(R.id.time_zone_search_btn);
            mRingAnimationImageView = (RingAnimationImageView) findViewById(R.id.ring_animation_image_view);
            mUTCLayout = (LocalTimeUTCLayout) findViewById(R.id.utc_layout);
            // The search panel is created in code and added as a full-screen content view; the
            // back key hides it while it is shown.
            mTimeZoneSearchLayout = new LocalTimeZoneSearchLayout(LocalTimeActivity.this);
            LinearLayout.LayoutParams timeZoneSearchLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            addContentView(mTimeZoneSearchLayout, timeZoneSearchLayoutParams);

            // One city list feeds both the map and the search panel, so both offer the same
            // cities.
            mCityDataList = CityDataModel.getList(LocalTimeActivity.this);
            mMapView.setCityDataList(mCityDataList);

            mTimeZoneSearchLayout.initView(LocalTimeActivity.this, mCityDataList); //都市データ一覧を渡して内容を初期化


            mUTCTimeList = UTCTimeModel.getList();
            mUTCLayout.initView(LocalTimeActivity.this, mUTCTimeList);

            setEventListeners();

            // Starts with the picker hidden, which also runs its onHide path and leaves the lock
            // strip invisible.
            mUTCLayout.hide();

            // After setup the screen asks the watch for its offset: loading starts, the state
            // becomes IN_CONFIRMING_PROCESS and cpc0D(1) is written; the reply is handled by
            // mReceiver, and a failed write leads to err_200002 after 3 seconds.
            LocalTimeActivity.this.startLoading();
            mSyncStatus = SyncStatus.IN_CONFIRMING_PROCESS;
            //時刻受信の要求
            BleGattClientCentral.getInstance(LocalTimeActivity.this).writeMTSS(CmdMTSS.cpc0D(1));
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_LOCATION:
                // 許可ダイアログの結果を受け取ったことを記録
                locationPermissionResultFromDialog = true;
                // Location work starts only when the first result is granted and checkPermission
                // passes; a denial just records that the dialog was answered.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(checkPermission()) {
                        initLocationManger();
                    }
                }
                break;
        }
    }

    /**
     * Shows the device location on the map: uses the last known fix when there is one, otherwise
     * starts updates that the callback stops after its first result. The requestLocationUpdate
     * flag makes calls while a lookup is running do nothing.
     */
    private void initLocationManger() {

        if(!requestLocationUpdate) {
            requestLocationUpdate = true;

            // 現在位置が取得できる場合はLocationUpdateさせない。
            fusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // The task can finish after onDestroy has nulled mMapView; the flag is reset
                    // so a later tap can retry.
                    if (mMapView == null) {
                        requestLocationUpdate = false;
                        return;
                    }
                    // Checked again because requestLocationUpdates requires a location permission;
                    // either fine or coarse passes.
                    if (
                        ActivityCompat.checkSelfPermission(LocalTimeActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(LocalTimeActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    ) {
                        Logger.d("◆◆◆ 位置情報：ﾊﾟｰﾐｯｼｮﾝﾁｪｯｸｴﾗｰ!!!");
                        requestLocationUpdate = false;
                        return;
                    }
                    if (location != null) {
                        Logger.d("◆◆◆ 位置情報：Map更新(getLastLocationで取得)");
                        // Map位置の更新
                        mMapView.centeringAnimation((float) location.getLatitude(), (float) location.getLongitude(), true);
                        // 現在地表示させる
                        mMapView.showLocation((float) location.getLatitude(), (float) location.getLongitude());

                        requestLocationUpdate = false;
                    } else {
                        // The flag stays set while updates run; stopLocationUpdate clears it once
                        // removal completes.
                        Logger.d("◆◆◆ 位置情報：リクエスト開始(requestLocationUpdates)");
                        // 前に取得した現在位置が無い場合位置情報取得開始
                        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
                    }
                }
            });
        }
    }

    /**
     * Does nothing when no lookup is active; the flag clears only when removal completes, so
     * initLocationManger ignores calls until then.
     */
    private void stopLocationUpdate() {
        if(requestLocationUpdate) {
            Logger.d("◆◆◆ 位置情報：stopLocationUpdate");
            // 位置情報取得終了
            fusedLocationClient.removeLocationUpdates(locationCallback)
                    .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            Logger.d("◆◆◆ 位置情報：リクエスト停止(removeLocationUpdates)");
                            requestLocationUpdate = false;
                        }
                    });
        }
    }

    /**
     * Before layout the ring view is null, so isShowLoading stays false and only the inherited
     * loading and map pause apply.
     */
    @Override
    protected void startLoading() {
        super.startLoading();

        if (mRingAnimationImageView != null) {
            mRingAnimationImageView.startAnimation(1);
            isShowLoading = true;
        }

        if (mMapView != null) {
            mMapView.stopDraw(true);
        }
    }

    /**
     * Undoes startLoading and, once the ring view exists, resets mSyncStatus, which the 3-second
     * write-success follow-up relies on.
     */
    @Override
    protected void stopLoading() {
        super.stopLoading();

        if (mRingAnimationImageView != null) {
            mSyncStatus = SyncStatus.NOT_IN_PROCESS;

            mRingAnimationImageView.stopAnimation();
            isShowLoading = false;
        }
        if (mMapView != null) {
            mMapView.stopDraw(false);
        }
    }

    /**
     * With fine location granted, returns whether a GPS or network provider is enabled, caching
     * the LocationManager for later calls.
     */
    private boolean checkPermission() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            if (locationManager == null) {
                locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            }

            if (locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {

                return true;
            } else {
                return false;
            }

        } else {     //PERMISSION_DENIED
            return  true;
        }

    }

    /**
     * Same provider test as checkPermission, without the permission check or caching.
     */
    private boolean checkLocationService() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if(locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))){
            return true;
        }else {
            return false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, keeping one registration per resume.
        unregisterReceiver(mReceiver);

        if (mTimeZoneSearchLayout != null && mTimeZoneSearchLayout.isShown()) {
            mTimeZoneSearchLayout.HideSoftInputFormWindow();
        }

        //ローディング中ならアニメーションを終了する
        if (isShowLoading) {
            // Ends the animation but leaves isShowLoading set, so onRestart can start loading
            // again when the screen comes back.
            endLoading();
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (isShowLoading) {

            startLoading();

        }

    }

    /**
     * Adds the ring's end animation to the inherited behaviour; unlike stopLoading it touches
     * neither mSyncStatus, isShowLoading nor map drawing.
     */
    @Override
    public void endLoading() {
        super.endLoading();

        if (mRingAnimationImageView != null) {
            mRingAnimationImageView.endAnimation();
        }
    }

    /**
     * Tears down in order: the timer is cancelled so no new tick starts, location updates are
     * stopped, then each view is released, its listener removed and its field nulled, and the
     * shared lists are cleared; super.onDestroy runs last.
     */
    @Override
    protected void onDestroy() {

        //Handlerの参照を解放する
        if (mInitViewHandler != null) {
            mInitViewHandler = null;
        }
        if (mSelectedCityData != null) {
            mSelectedCityData = null;
        }
        if (mTimerHandler != null) {
            mTimerHandler = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        // 位置情報更新停止
        stopLocationUpdate();

        if (mRingAnimationImageView != null) {
            mRingAnimationImageView.release();
            mRingAnimationImageView = null;
            isShowLoading = false;
        }
        if (mSyncButton != null) {
            mSyncButton.setOnClickListener(null);
            mSyncButton = null;
        }
        if (mHeaderLockView != null) {
            mHeaderLockView.setOnTouchListener(null);
            mHeaderLockView = null;
        }
        if (mMapView != null) {
            mMapView.release();
            mMapView.setMapListener(null);
            mMapView = null;
        }
        if (mUTCLayout != null) {
            mUTCLayout.release();
            mUTCLayout.setUTCListener(null);
            mUTCLayout = null;
        }
        if (mUTCView != null) {
            mUTCView.setOnClickListener(null);
            mUTCView = null;
        }
        if (mTimeZoneSearchButton != null) {
            mTimeZoneSearchButton.setOnClickListener(null);
            mTimeZoneSearchButton = null;
        }
        if (mTimeZoneSearchLayout != null) {
            mTimeZoneSearchLayout.setTimeZoneSearchListener(null);
            mTimeZoneSearchLayout = null;
        }
        if (mFindPositionButton != null) {
            mFindPositionButton.setOnClickListener(null);
            mFindPositionButton = null;
        }

        if (mReceiveSyncHandler != null) {
            mReceiveSyncHandler = null;
        }

        if (mCityDataList != null) {
            mCityDataList.clear();
            mCityDataList = null;
        }

        if (mUTCTimeList != null) {
            mUTCTimeList.clear();
            mUTCTimeList = null;
        }

        if (mGlobalLayoutListener != null) {
            mGlobalLayoutListener = null;
        }

        //最後にガベージコレクタ動かす。
        Runtime.getRuntime().gc();

        super.onDestroy();

    }

    /**
     * Builds the dialog with message err_200021 once and reuses it; OK only dismisses it, and it
     * can also be cancelled.
     */
    private void showGPSDialog() {

        if (gpsDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.err_200021));
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            builder.setCancelable(true);
            gpsDialog = builder.create();
        }

        // Prevents a second show call on a dialog that is already visible.
        if (!gpsDialog.isShowing()) {
            gpsDialog.show();
        }
    }

    /**
     * Back first closes the time-zone search panel if it is showing, returning false without
     * passing the key on; otherwise the default handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mTimeZoneSearchLayout != null) {
                if (mTimeZoneSearchLayout.isShown()) {
                    mTimeZoneSearchLayout.hide();
                    return false;
                } else return super.onKeyDown(keyCode, event);
            } else return super.onKeyDown(keyCode, event);
        } else return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows an explanation dialog whose yes button launches the system permission request with the
     * given code; the result returns through onRequestPermissionsResult.
     */
    protected void showReqPermDialog(final int requestCode, final String[] request, final String message) {

        // While a prompt exists the call does nothing, so onResume and the find-position button
        // cannot stack two prompts.
        if (reqPermDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message);
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // permission request
                    ActivityCompat.requestPermissions(LocalTimeActivity.this, request, requestCode);
                    // ダイアログの参照をクリア
                    reqPermDialog = null;
                }
            });
            // Not cancelable and with only a yes button, so the prompt closes only through yes,
            // which also clears reqPermDialog.
            builder.setCancelable(false);
            reqPermDialog = builder.create();
            if (!reqPermDialog.isShowing()) {
                reqPermDialog.show();
            }
        }
    }
}
