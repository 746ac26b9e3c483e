/*
 * Hosts the help screen: link rows that open web pages in a viewer, the app and firmware version
 * labels, and the full firmware-update flow for the connected watch. A tap or launch extra goes
 * through confirmation, location permission, a watch-mode check and a battery check. The reply to
 * the battery request arrives as a broadcast and starts the upload, while progress and the final
 * result come back through listeners and broadcasts. Update state is shared with later instances
 * through static flags on WatchAppApplication, so onResume can replay a result dialog or loading
 * overlay the previous instance was showing. A 180-second timer ends a stalled update as a
 * failure.
 */
package jp.co.norvazo.cal.w770.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Locale;

import jp.co.norvazo.cal.w770.R;
import jp.co.norvazo.cal.w770.WatchAppApplication;
import jp.co.norvazo.cal.w770.ble.BleGattClientCentral;
import jp.co.norvazo.cal.w770.model.WatchMode;
import jp.co.norvazo.cal.w770.util.CmdMTSS;
import jp.co.norvazo.cal.w770.util.Logger;
import jp.co.norvazo.cal.w770.util.SharedPrefs;
import jp.co.norvazo.cal.w770.view.RingAnimationImageView;

/**
 * ヘルプ画面
 */
public class HelpActivity extends BaseActivity {

    /**
     * Set by checkBattery and consumed by the receiver, so only the first matching characteristic
     * reply after a battery request can start the upload or show the battery error.
     */
    private boolean mUpdateRequestFlag = false;
    private ProgressDialog mProgressDialog = null;
    /**
     * Holds the current result dialog so a new result dismisses the old one and only one is on
     * screen.
     */
    private Dialog mUpdateResultDialog = null;
    private Handler otaProgressHandler;

    private Handler otaHandler;
    private Handler checkHandler;
    private Handler otaTimeOutHandler;
    /**
     * True once the connected watch reports a newer firmware, either at creation or from the
     * version-check broadcast; tapping the firmware row shows the confirmation only when this is
     * true.
     */
    private boolean firmwareCanUpdate = false;
    private static final int REQUEST_CODE_PERMISSION_LOCATION = 101;
    /**
     * 180 * 1000 = 180000 ms, the three minutes otaTimeOutcheck waits before treating the update
     * as failed.
     */
    private final int OTA_3MINUTES_TIMEOUT = 180 * 1000;
    TextView otaTextProgress;
    RelativeLayout otaRelative;
    RingAnimationImageView ringAnimationImageView;
    /**
     * Set in onRestart and never cleared, so the replay block in onResume runs only for an
     * instance that has not yet been restarted.
     */
    private boolean isRestartActivity = false;
    /**
     * True only while onResume replays a stored success, so showUpdateResult does not send the
     * reboot signal a second time.
     */
    private boolean isReplayingResult = false;

    /**
     * Listener attached to the firmware row by enableFirmwareUpdate and removed by
     * disableFirmwareUpdate.
     */
    private View.OnClickListener firmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Taps do nothing while the link cannot send or while the connection sequence is still
            // running, so no update dialog opens mid-connection.
            if( (!BleGattClientCentral.getInstance(HelpActivity.this).isBluetoothSendReady()) ||
                (BleGattClientCentral.getInstance(HelpActivity.this).getConnectionSequenceFlag()) ) {
                return;
            }
            if (firmwareCanUpdate) {
                showUpdateDialog();
            } else {
                showDialogToStay(getString(R.string.err_100014));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        setNavigationBlack("Help");
        navigation.setMenuVisibility(true);

        // The firmware row is dimmed and unclickable unless the link is ready to send; the
        // attention mark appears only when no update is already running and the watch can take a
        // newer version.
        if( (BleGattClientCentral.getInstance(this).isBluetoothSendReady()) ) {
            enableFirmwareUpdate();
            if (!WatchAppApplication.isProcessingUpdate && BleGattClientCentral.getInstance(this).canFirmVersionUp()) {
                firmwareCanUpdate = true;
                findViewById(R.id.help_firmware_attention).setVisibility(View.VISIBLE);
            }
        } else{
            disableFirmwareUpdate();
        }

        navigation.setBackgroundColor(ContextCompat.getColor(this, R.color.white));

        otaRelative = (RelativeLayout) findViewById(R.id.ota_relative);
        ringAnimationImageView = (RingAnimationImageView) findViewById(R.id.ota_loading);
        // Returning true consumes every touch on the ring view, so taps on it do not reach the
        // views beneath.
        ringAnimationImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        otaTextProgress = (TextView) findViewById(R.id.ota_progress);


        Intent intent = getIntent();
        if (intent != null) {
            // A launch with this extra opens the normal confirmation dialog at once.
            boolean updateFlag = intent.getBooleanExtra("intent_help_firmware_update", false);
            if (updateFlag) {
                enableFirmwareUpdate();
                showUpdateDialog();
            }
            boolean must_updateFlag = intent.getBooleanExtra("intent_help_firmware_must_update", false);
            // The forced extra calls firmUpdate directly, skipping the confirmation dialog and the
            // location permission check.
            if (must_updateFlag) {
                enableFirmwareUpdate();
                firmUpdate();
            }
        }

        // The app label shows "Ver A" plus versionName. The firmware label is filled only when a
        // version is stored, with any "v_" prefix removed, so a stored "v_1.02" appears as "1.02"
        // after the fixed prefix.
        try {
            ((TextView) findViewById(R.id.help_version)).setText(String.format(Locale.US, "Ver A%s ", getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
            String bticVersion = SharedPrefs.getBticVersion(this);
            if (bticVersion.length() > 0) {
                ((TextView) findViewById(R.id.help_firmversion)).setText(String.format(Locale.US, " (W770.%s)", bticVersion.replace("v_", "")));
                FirmVersionView();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        findViewById(R.id.help_manual).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(getString(R.string.help_url_manual));
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(viewIntent);
            }
        });

        findViewById(R.id.help_official_website).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(getString(R.string.help_url_official));
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(viewIntent);
            }
        });

        findViewById(R.id.help_faq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(getString(R.string.help_url_faq));
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(viewIntent);
            }
        });

        findViewById(R.id.help_privacy_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(getString(R.string.help_url_privacy_policy));
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(viewIntent);
            }
        });

        findViewById(R.id.help_legal_information).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(getString(R.string.help_url_legal_information));
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(viewIntent);
            }
        });

        // Registered as not exported, so only broadcasts from inside the app reach mReceiver; it
        // is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.citizen.watchapp.action.ACTION_BLE_STOPPED");
        filter.addAction("jp.citizen.watchapp.action.CONNECTION_STATE_CHANGED");
        filter.addAction("jp.citizen.watchapp.action.CHARACTERISTIC_CHANGED");
        filter.addAction("jp.citizen.watchapp.action.CONNECTION_ESTABLISHED");
        filter.addAction("BluetoothFirmVersionCheck");
        filter.addAction("BluetoothFirmShowLastCheckMessage");
        filter.addAction("BluetoothFirmUpdateResult");
        ContextCompat.registerReceiver(this, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        otaProgressHandler = new Handler();
        otaHandler = new Handler();
        checkHandler = new Handler();
        otaTimeOutHandler = new Handler();
        // Static flag readable by other components; it is cleared again in onDestroy.
        WatchAppApplication.isHelpActivityCreated = true;

        // The version request is skipped while an update is running so it does not interleave with
        // the upload.
        if (!WatchAppApplication.isProcessingUpdate) {
            BleGattClientCentral.getInstance(this).readRequestFirmwareVersion();
        }

        FirmVersionView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is set on every resume and cleared in onPause, so the forced-update check
        // below runs only while this screen is in front.
        BleGattClientCentral.getInstance(this).setCharacteristicWriteListener(new BleGattClientCentral.CharacteristicWriteListener() {
            @Override
            public void onWriteSuccess(int uuid) {
                switch (uuid) {
                    case 8: {
                        Logger.d("CPC_08_CONTINUOUS_USE_TIME");
                        if(BleGattClientCentral.getInstance(HelpActivity.this).getConnectionSequenceFlag()) {
                            if (WatchAppApplication.getApp().isForeground(HelpActivity.this) &&
                                    !BleGattClientCentral.getInstance(HelpActivity.this).isUpdating()) {
                                // The write callback is handed to checkHandler, which was created
                                // in onCreate on the main thread, so the dialog is shown from the
                                // UI thread.
                                checkHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Logger.d("checkMustVersion");
                                        // Only a result of 2 opens the forced-update dialog; the
                                        // check runs only during the connection sequence, in the
                                        // foreground and with no update running.
                                        if (checkMustVersion() == 2) {
                                            showDialogMustFirmUpdate();
                                        }
                                    }
                                });
                            }
                        }
                        break;
                    }
                }
            }

            @Override
            public void onWriteSuccess() {

            }

            @Override
            public void onWriteFailed() {

            }

            @Override
            public void onWriteFailed(int uuid) {

            }
        });

        // Replays state kept in static fields by an earlier instance.
        if (!isRestartActivity) {
            // 1 means a success dialog was showing and 2 a failure dialog; the OK button resets
            // the value to -1, so a dismissed result is not replayed.
            switch (WatchAppApplication.firmUpdateShowingDialog) {
                case 1:
                    isReplayingResult = true;
                    showUpdateResult(true, 0, "");
                    isReplayingResult = false;
                    break;
                case 2:
                    showUpdateResult(false, 0, "");
                    break;
            }
            // If the previous instance was showing the update overlay, it is shown again and the
            // progress listener is swapped for one bound to this instance.
            if (WatchAppApplication.isShowingFirmUpdateLoading) {
                startLoading();
                BleGattClientCentral.getInstance(this).removeOtaProgressListener();
                BleGattClientCentral.getInstance(this).setOtaProgressListener(new BleGattClientCentral.OTAProgressListener() {
                    @Override
                    public void firmUpdateProgress(final float progress) {
                        // Progress can arrive while the overlay is hidden, so it is restarted
                        // unless the screen is paused.
                        if (ringAnimationImageView != null && !isPausing && ringAnimationImageView.getVisibility() != View.VISIBLE) {
                            startLoading();
                        }
                        otaHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                otaTextProgress.setText(String.valueOf((int) progress) + "%");
                            }
                        });
                    }
                });
            }

            // A result stored while no screen handled it is shown once and then cleared.
            if (WatchAppApplication.resultIntent != null) {
                showUpdateResult(
                        WatchAppApplication.resultIntent.getBooleanExtra("firmUpdateSuccess", false),
                        WatchAppApplication.resultIntent.getIntExtra("firmErrorCode", -1),
                        WatchAppApplication.resultIntent.getStringExtra("firmErrorMessage"));
                WatchAppApplication.resultIntent = null;
            }

            // The link stopped during an update while this screen was not showing it, so the
            // failure is reported now.
            if (WatchAppApplication.isObserveBleOFFEvent && WatchAppApplication.isDisconnectInUpdate) {
                showUpdateResult(false, 0, "");
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Marks the screen active again and restarts the ring animation that onPause ended if an
        // update is still being watched.
        isPausing = false;
        isRestartActivity = true;
        if(WatchAppApplication.isObserveBleOFFEvent){
            if(ringAnimationImageView!= null) {
                ringAnimationImageView.startAnimation(1);
            }
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        isPausing = true;
        // Clears the write listener so write results are not handled while this screen is hidden.
        BleGattClientCentral.getInstance(this).setCharacteristicWriteListener(null);
        if(WatchAppApplication.isObserveBleOFFEvent) {
            if(ringAnimationImageView!= null) {
                ringAnimationImageView.endAnimation();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        WatchAppApplication.isHelpActivityCreated = false;
        if(ringAnimationImageView!= null) {
            ringAnimationImageView.release();
        }
        ringAnimationImageView = null;
        // Drops any pending timeout so it cannot show a dialog after the activity is gone, then
        // clears keep-screen-on in case loading was still shown.
        if (otaTimeOutHandler != null) {
            otaTimeOutHandler.removeCallbacksAndMessages(null);
        }
        unregisterReceiver(mReceiver);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private Dialog gpsDialog;
    private LocationManager locationManager;

    /**
     * Full opacity plus the click listener makes the firmware row usable; disableFirmwareUpdate
     * below dims it to half opacity and removes the listener.
     */
    private void enableFirmwareUpdate() {
        findViewById(R.id.help_firmware).setAlpha(1.0f);
        findViewById(R.id.help_firmware).setOnClickListener(firmClickListener);
    }

    private void disableFirmwareUpdate() {
        findViewById(R.id.help_firmware).setAlpha(0.5f);
        findViewById(R.id.help_firmware).setOnClickListener(null);
    }



    /**
     * The send-ready check is repeated in the OK handler because the link can drop while the
     * dialog is open.
     */
    private void showUpdateDialog() {

        if (!BleGattClientCentral.getInstance(this).isBluetoothSendReady()) {
            Logger.d("[W770]時計と切断状態なのでbreak!!!");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_000002);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (!BleGattClientCentral.getInstance(HelpActivity.this).isBluetoothSendReady()) {
                    Logger.d("[W770]時計と切断状態なのでbreak!!!");
                    return;
                }

                // 位置情報設定のパーミション、ＯＮ／ＯＦＦチェック
                if (!checkAppPermission()) {
                    Logger.d("[W770]ファームウェアアップデート：位置情報オフのため中断する");
                    return;
                }
                // Only a result of 2 from checkMustVersion(false) leads to the update; any other
                // value closes the dialog without further action.
                if (checkMustVersion(false) == 2) {
                    checkWatchMode();
                    startLoading();
                    otaTimeOutcheck();
                }

            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Forced-update prompt: Yes runs the same steps as firmUpdate after a permission check, and No
     * disconnects the watch instead of leaving it connected without the update.
     */
    private void showDialogMustFirmUpdate() {
        Logger.d("showDialogMustFirmUpdate");

        if (!BleGattClientCentral.getInstance(this).isBluetoothSendReady()) {
            Logger.d("[W770]時計と切断状態なのでbreak!!!");
            return;
        }

        showDialog(null, getString(R.string.err_200025), getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (!BleGattClientCentral.getInstance(HelpActivity.this).isBluetoothSendReady()) {
                    Logger.d("[W770]時計と切断状態なのでbreak!!!");
                    return;
                }

                // 位置情報設定のパーミション、ＯＮ／ＯＦＦチェック
                if (!checkAppPermission()) {
                    Logger.d("[W770]強制ファームウェアアップデート：位置情報オフのため中断する");
                    // Unlike the optional path, a failed permission or location check here also
                    // disconnects the watch.
                    BleGattClientCentral.getInstance(HelpActivity.this).disconnect();
                    return;
                }
                // The dialog is asynchronous, so the overlay and timeout start at once even if
                // checkWatchMode is still showing its mode dialog.
                checkWatchMode();
                startLoading();
                otaTimeOutcheck();
            }
        }, getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BleGattClientCentral.getInstance(HelpActivity.this).disconnect();
            }
        }, false);
    }

    /**
     * Returns false after showing the permission dialog when fine location is not granted, or the
     * settings dialog when both the GPS and network providers are off or no location service
     * exists. Callers must wait for the user and then try again.
     */
    private boolean checkAppPermission() {
        // 位置情報のアクセス権限がない場合、ここでは、かならず、アクセス権限を要求する
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = {android.Manifest.permission.ACCESS_FINE_LOCATION};
            showReqPermDialog(REQUEST_CODE_PERMISSION_LOCATION, permissions,
                    getString(R.string.info_perm_msg_location));
            return false;
        }

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                    !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                showGPSSettingDialog();
                return false;
            }
        } else {
            showGPSSettingDialog();
            return false;
        }


        return true;
    }

    /**
     * The dialog is built once and reused; OK opens the system location settings, and it is shown
     * only if not already visible.
     */
    private void showGPSSettingDialog() {
        if (gpsDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.err_200021));
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent();
                    intent.setAction(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            });
            builder.setCancelable(true);
            gpsDialog = builder.create();
        }
        if (gpsDialog.isShowing() == false) {
            gpsDialog.show();
        }
    }

    /**
     * Does nothing unless the link is ready to send.
     */
    private void firmUpdate() {
        if (BleGattClientCentral.getInstance(this).isBluetoothSendReady()) {
            checkWatchMode();
            startLoading();
            otaTimeOutcheck();
        }
    }

    /**
     * Drives update progress and keeps the firmware row in step with the connection, dispatching
     * on the action string.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Logger.v(intent.getAction());

            // A stop of the link counts as a failed update only while an update is being watched.
            if (intent.getAction().equals("jp.citizen.watchapp.action.ACTION_BLE_STOPPED")) {
                if (WatchAppApplication.isObserveBleOFFEvent) {
                    WatchAppApplication.isProcessingUpdate = false;
                    WatchAppApplication.isDisconnectInUpdate = true;
                    showUpdateResult(false, 0, "");
                }

            } else if (intent.getAction().equals("jp.citizen.watchapp.action.CONNECTION_STATE_CHANGED")) {
                int state = intent.getIntExtra("key_connection_state", 0);
                switch (state) {
                    case 0:
                        // A disconnect during an update marks isDisconnectInUpdate, so the later
                        // failure dialog shows the disconnected message instead of the generic
                        // one.
                        if (WatchAppApplication.isProcessingUpdate) {
                            WatchAppApplication.isDisconnectInUpdate = true;
                        }
                        disableFirmwareUpdate();
                        findViewById(R.id.help_firmware_attention).setVisibility(View.INVISIBLE);

                        FirmVersionView();

                        Logger.v("CONNECTION_STATE_DISCONNECTED");
                        break;
                    case 1:
                        Logger.v("CONNECTION_STATE_CONNECTING");
                        break;

                    case 2:
                        Logger.v("CONNECTION_STATE_CONNECTED");
                        break;

                    case 3:
                        Logger.v("CONNECTION_STATE_SERVICE_DISCOVERED");
                        break;

                }

            } else if (intent.getAction().equals("jp.citizen.watchapp.action.CHARACTERISTIC_CHANGED")) {

                byte[] value = intent.getByteArrayExtra("key_value");
                if (value != null) {
                    // The first byte selects the message type; only type 6 is acted on here.
                    switch (value[0]) {
                        case 2:
                        case 7:
                            break;
                        case 6:
                            if (mUpdateRequestFlag) {
                                if (!BleGattClientCentral.getInstance(context).isUpdating()) {

                                    mUpdateRequestFlag = false;
                                    // Reads the second byte, so a type 6 value must carry at least
                                    // two bytes; below 7 shows the battery error, and 7 or more
                                    // starts the upload.
                                    if (value[1] < 7) {
                                        showBatteryError();
                                    } else {
                                            startUpdate();
                                    }
                                }
                            }
                            break;

                    }
                }

                // Runs after every characteristic change, refreshing the version label and
                // enabling or disabling the firmware row from the current link state.
                String enc = SharedPrefs.getBticVersion(HelpActivity.this);
                if (enc.length() > 0) {
                    ((TextView) findViewById(R.id.help_firmversion)).setText(String.format(Locale.US, " (W770.%s)", enc.replace("v_", "")));
                    FirmVersionView();
                }

                if (BleGattClientCentral.getInstance(context).isBluetoothSendReady()) {
                    enableFirmwareUpdate();
                    if (BleGattClientCentral.getInstance(context).canFirmVersionUp()) {
                        firmwareCanUpdate = true;
                        findViewById(R.id.help_firmware_attention).setVisibility(View.VISIBLE);
                    }
                } else{
                    disableFirmwareUpdate();
                    findViewById(R.id.help_firmware_attention).setVisibility(View.INVISIBLE);
                }

            } else if (intent.getAction().equals("jp.citizen.watchapp.action.CONNECTION_ESTABLISHED")) {


            } else if (intent.getAction().equals("BluetoothFirmShowLastCheckMessage")) {

                showOtaFinalCheck();

            } else if (intent.getAction().equals("BluetoothFirmVersionCheck")) {
                // The broadcast carries whether a newer firmware is available; the row is enabled
                // either way.
                firmwareCanUpdate = intent.getBooleanExtra("firmVersionEnabled", false);
                enableFirmwareUpdate();
                if (firmwareCanUpdate) {
                    findViewById(R.id.help_firmware_attention).setVisibility(View.VISIBLE);
                }
            } else if (intent.getAction().equals("BluetoothFirmUpdateResult")) {
                // Clearing resultIntent after showing the result stops onResume from showing the
                // same stored result again.
                WatchAppApplication.isProcessingUpdate = false;
                boolean firmSuccess = intent.getBooleanExtra("firmUpdateSuccess", false);
                int errorCode = intent.getIntExtra("firmErrorCode", -1);
                String message = intent.getStringExtra("firmErrorMessage");
                showUpdateResult(firmSuccess, errorCode, message);
                WatchAppApplication.resultIntent = null;
            }
        }
    };

    /**
     * Only a crown status of 0x00 with watch mode 0x00 or 0x08 passes to the battery check.
     * Otherwise OK reads the stored mode again and repeats the check, and Cancel ends the overlay
     * and, if an upload is running, sends the OTA disconnect.
     */
    private void checkWatchMode() {
        WatchMode mode = SharedPrefs.getWatchMode(this);
        Logger.v("mode: " + mode.watchMode + ", crown: " + mode.crownStatus);

        if (mode.crownStatus == 0x00 && (mode.watchMode == 0x00 || mode.watchMode == 0x08)) {
                checkBattery();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.err_100003);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    checkWatchMode();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BleGattClientCentral central = BleGattClientCentral.getInstance(HelpActivity.this);
                    if (central.isUpdating()) {
                        central.sendDisconnectForOta();
                    }
                    stopLoading();
                }
            });
            builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * Progress values are cut to whole percent for the label, so 42.7 shows as "42%". If
     * startFirmUpdate returns false, a generic failure is shown at once.
     */
    private void startUpdate() {
        BleGattClientCentral.getInstance(this).setOtaProgressListener(new BleGattClientCentral.OTAProgressListener() {
            @Override
            public void firmUpdateProgress(final float progress) {
                otaHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        otaTextProgress.setText(String.valueOf((int) progress) + "%");
                    }
                });
            }
        });

        otaHandler.post(new Runnable() {
            @Override
            public void run() {
                if (BleGattClientCentral.getInstance(HelpActivity.this) == null) {
                    showUpdateResult(false, 0, "");
                } else {
                    if (!BleGattClientCentral.getInstance(HelpActivity.this).startFirmUpdate()) {
                        showUpdateResult(false, 0, "");
                    }
                }
            }
        });
    }

    /**
     * Ends the loading overlay and timeout, then records 1 for success or 2 for failure in the
     * static field so a new instance can replay the dialog. Earlier progress and result dialogs
     * are dismissed first.
     */
    private void showUpdateResult(boolean result, int errorCode, String errorMessage) {
        stopLoading();
        WatchAppApplication.isObserveBleOFFEvent = false;
        WatchAppApplication.isShowingFirmUpdateLoading = false;
        if (result == true) {
            WatchAppApplication.firmUpdateShowingDialog = 1;
        } else {
            WatchAppApplication.firmUpdateShowingDialog = 2;
        }
        if (otaTimeOutHandler != null) {
            otaTimeOutHandler.removeCallbacksAndMessages(null);
        }
        if(mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        if (mUpdateResultDialog != null) {
            mUpdateResultDialog.dismiss();
            mUpdateResultDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (result) {
            builder.setMessage(R.string.msg_000007);
            // On success the row is disabled; the reboot signal is skipped when replaying, because
            // the first showing already sent it.
            if (!isReplayingResult) {
                BleGattClientCentral.getInstance(this).sendRebootSignal();
            }
            disableFirmwareUpdate();
        } else {
            // isDisconnectInUpdate is consumed here, so the disconnected message is shown only
            // once per disconnect.
            if (WatchAppApplication.isDisconnectInUpdate) {
                WatchAppApplication.isDisconnectInUpdate = false;
                builder.setMessage(R.string.err_100006);
            } else {
                builder.setMessage(R.string.err_100016);
                stopLoading();
            }
        }
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Marks the result as seen so onResume stops replaying it; after a failure the OTA
                // disconnect is sent only when the user taps OK.
                WatchAppApplication.firmUpdateShowingDialog = -1;
                if (!result) {
                    BleGattClientCentral.getInstance(HelpActivity.this).sendDisconnectForOta();
                }
            }
        });
        builder.setCancelable(false);
        mUpdateResultDialog = builder.create();
        mUpdateResultDialog.show();
    }

    /**
     * The flag must be set before the write so the receiver accepts the reply it produces.
     */
    private void checkBattery() {
        mUpdateRequestFlag = true;
        BleGattClientCentral.getInstance(this).writeMTSS(CmdMTSS.cpc10());
    }

    /**
     * If this check was part of a forced update, the watch is disconnected and the forced flag is
     * cleared so it applies only once.
     */
    private void showBatteryError() {
        //ProgressDialog関連
        stopLoading();
        if(mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.err_100005);
        builder.setNegativeButton(R.string.ok, null);
        builder.setCancelable(false);
        builder.show();

        if (WatchAppApplication.needForceFirmwareUpdate) {
            WatchAppApplication.needForceFirmwareUpdate = false;
            BleGattClientCentral.getInstance(this).disconnect();
        }
    }

    /**
     * An upload already running continues with startFirmUpload; otherwise the battery check starts
     * again, and its reply leads back through the receiver to startUpdate.
     */
    private void showOtaFinalCheck() {
        if (BleGattClientCentral.getInstance(this).isUpdating()) {
            otaHandler.post(new Runnable() {
                @Override
                public void run() {
                    BleGattClientCentral.getInstance(HelpActivity.this).startFirmUpload();
                }
            });
        } else {
            checkBattery();
        }
    }

    /**
     * Besides showing the overlay, this keeps the screen on and sets isObserveBleOFFEvent, the
     * flag the receiver, timeout and lifecycle methods use to tell that an update is running.
     */
    @Override
    protected void startLoading() {
        super.startLoading();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WatchAppApplication.isObserveBleOFFEvent = true;
        WatchAppApplication.isDisconnectInUpdate = false;
        otaTextProgress.setText("");
        if(ringAnimationImageView!= null) {
            ringAnimationImageView.startAnimation(1);
            WatchAppApplication.isShowingFirmUpdateLoading = true;
        }
        otaRelative.setVisibility(View.VISIBLE);
    }

    /**
     * Pending callbacks are cleared first, so repeated calls leave one timer that fires 180000 ms
     * after the last call.
     */
    private void otaTimeOutcheck(){
        if(otaTimeOutHandler == null) {
            otaTimeOutHandler = new Handler();
        }else{
            otaTimeOutHandler.removeCallbacksAndMessages(null);
        }
        otaTimeOutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Does nothing if showUpdateResult has already cleared the flag; otherwise it
                // reports failure, stops scanning and closes the GATT client.
                if(WatchAppApplication.isObserveBleOFFEvent){
                    showUpdateResult(false, 0, "");
                    WatchAppApplication.getApp().stopDeviceScan();
                    BleGattClientCentral.getInstance(HelpActivity.this).closeGattClient(null);
                }
            }
        }, OTA_3MINUTES_TIMEOUT);
    }
    /**
     * Reverses startLoading: hides the overlay, clears the progress text and lets the screen turn
     * off again.
     */
    @Override
    protected void stopLoading() {
        super.stopLoading();
        if(ringAnimationImageView!= null) {
            ringAnimationImageView.stopAnimation();
            WatchAppApplication.isShowingFirmUpdateLoading = false;
        }
        otaTextProgress.setText("");
        otaRelative.setVisibility(View.INVISIBLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 with result code 501 is handled, and it opens the forced-update
        // prompt.
        if (requestCode == 1) {
            switch (resultCode) {
                case 501:
                    showDialogMustFirmUpdate();
                    break;
            }
        }
    }

    /**
     * White when the link is ready to send, grey otherwise.
     */
    private void FirmVersionView() {
        if (BleGattClientCentral.getInstance(HelpActivity.this).isBluetoothSendReady()) {
            ((TextView) findViewById(R.id.help_firmversion)).setTextColor(Color.WHITE);
        } else{
            ((TextView) findViewById(R.id.help_firmversion)).setTextColor(Color.GRAY);
        }
    }

    private Dialog reqPermDialog = null;
    private boolean isPausing = false;

    /**
     * Only one permission dialog exists at a time; Yes requests the permissions and clears the
     * field so a later call can show a new one.
     */
    protected void showReqPermDialog(final int requestCode, final String[] request, String message) {
        if (reqPermDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(HelpActivity.this);
            builder.setMessage(message);
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(HelpActivity.this, request, requestCode);
                    reqPermDialog = null;
                }
            });
            builder.setCancelable(false);
            reqPermDialog = builder.create();
            if(reqPermDialog.isShowing() == false) {
                reqPermDialog.show();
            }
        }
    }
}
