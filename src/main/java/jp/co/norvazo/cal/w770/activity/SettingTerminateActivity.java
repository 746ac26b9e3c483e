/*
 * Lets the user pick an end time of day and sends it to the watch over BLE. Tapping set saves the
 * hour and minute and combines them with the stored continuous-use settings and the link-loss
 * notification pattern. The result is encoded with CmdMTSS.cpc08, stored as hex and written as
 * bytes. A ring animation runs until the write listener installed in onResume reports that command
 * 0x08 succeeded or failed. isShowLoading records whether that animation should be running, which
 * lets the pause and restart handlers suspend and resume it.
 */
package jp.co.norvazo.cal.w770.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.NumberPicker;

import java.util.Locale;

import jp.co.norvazo.cal.w770.R;
import jp.co.norvazo.cal.w770.WatchAppApplication;
import jp.co.norvazo.cal.w770.ble.BleGattClientCentral;
import jp.co.norvazo.cal.w770.model.ContinuousUseTime;
import jp.co.norvazo.cal.w770.model.NotificationCallInfo;
import jp.co.norvazo.cal.w770.util.CmdMTSS;
import jp.co.norvazo.cal.w770.util.Common;
import jp.co.norvazo.cal.w770.util.SharedPrefs;
import jp.co.norvazo.cal.w770.view.RingAnimationImageView;
import jp.co.norvazo.cal.w770.view.TimePicker;

/**
 * 終了時刻の設定画面アクティビティクラス
 */
public class SettingTerminateActivity extends BaseActivity {
    private TimePicker hourPicker;
    private TimePicker minutePicker;
    private RingAnimationImageView ringAnimationImageView;
    Handler handler;
    /**
     * True between startLoading and stopLoading. onPause ends the animation without clearing this
     * flag, which is what lets onRestart start it again.
     */
    private boolean isShowLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_terminate);
        setNavigationBlack(getResources().getString(R.string.setting_terminate_detail));
        navigation.setMenuVisibility(true);

        handler = new Handler();
        //PickerのGUI
        hourPicker = findViewById(R.id.time_picker_hour);
        minutePicker = findViewById(R.id.time_picker_minute);

        //数字の範囲設定
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        //数字表示のフォーマット変換
        NumberPicker.Formatter formatter = new NumberPicker.Formatter() {
            @Override
            public String format(int number) {
                // Pads to two digits, so 7 shows as 07. Locale.US keeps the digits ASCII whatever
                // the device locale.
                return String.format(Locale.US, "%02d", number);
            }
        };
        hourPicker.setFormatter(formatter);
        minutePicker.setFormatter(formatter);

        //現在dbに設定されている時間に変更
        hourPicker.setValue(SharedPrefs.getTerminateTimeHour(this));
        minutePicker.setValue(SharedPrefs.getTerminateTimeMinute(this));
        //設定ボタンクリック処理
        findViewById(R.id.terminate_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Loading starts before anything is written, so the animation covers the whole
                // round trip until the listener stops it.
                startLoading();
                //設定した時間をdbに書き込み
                SharedPrefs.storeTerminateTimeHour(SettingTerminateActivity.this, hourPicker.getValue());
                SharedPrefs.storeTerminateTimeMinute(SettingTerminateActivity.this, minutePicker.getValue());

                //Linkロスト時のパターン設定をバイブ用、ブザー用のBinに変換
                NotificationCallInfo info = NotificationCallInfo.getInfoFromPattern(SharedPrefs.getNotificationCallPatternLinkLoss(SettingTerminateActivity.this));
                // 連続使用時間構造体を設定
                ContinuousUseTime continuousUseTime = SharedPrefs.getContinuousUseTime(SettingTerminateActivity.this);
                // 除外期間は無しとする
                continuousUseTime.startTimeHour = 0;
                continuousUseTime.startTimeMinute = 0;
                continuousUseTime.endTimeHour = hourPicker.getValue();
                continuousUseTime.endTimeMinute = minutePicker.getValue();
                continuousUseTime.motorPattern = info.motor;
                continuousUseTime.buzzerPattern = info.buzzer;
                // Other fields of the loaded ContinuousUseTime are kept as loaded. Only the times
                // and the two patterns change before encoding.
                byte[] bits = CmdMTSS.cpc08(continuousUseTime);
                // 履歴表示に使用するパラメータ
                SharedPrefs.storeContinuousUseTime(SettingTerminateActivity.this, Common.bin2hex(bits));
                BleGattClientCentral.getInstance(SettingTerminateActivity.this).writeMTSS(bits);
            }
        });

        ringAnimationImageView = findViewById(R.id.terminate_loading);
        // Being clickable makes the ring consume taps that land on it instead of passing them to
        // views beneath it.
        ringAnimationImageView.setClickable(true);

        WatchAppApplication.SubActivityName = SettingTerminateActivity.class.getName();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BleGattClientCentral.getInstance(this).setCharacteristicWriteListener(new BleGattClientCentral.CharacteristicWriteListener() {
            @Override
            public void onWriteSuccess() {

            }

            @Override
            public void onWriteSuccess(int cmd) {
                // stopLoading is posted to the UI thread. checkMustVersion runs directly in the
                // callback and, unlike on the other settings screens, without the foreground and
                // connection-sequence checks.
                if (cmd == 0x08) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopLoading();
                        }
                    });
                    checkMustVersion();
                }
            }

            @Override
            public void onWriteFailed() {

            }

            @Override
            public void onWriteFailed(int i) {
                // Only a failed 0x08 write is handled. The error dialog and the ring stop are
                // posted together to the UI thread.
                if (i == 0x08) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDialogToStay(getString(R.string.err_200017));
                            stopLoading();
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isShowLoading) {
            // endLoading ends the animation but leaves isShowLoading set. If no result arrived in
            // the meantime, onRestart can then start the animation again.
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

    // 通信中処理
    @Override
    public void endLoading() {
        super.endLoading();
        if (ringAnimationImageView != null) {
            ringAnimationImageView.endAnimation();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view is released and the field cleared. Later loading calls see null and change
        // nothing.
        if (ringAnimationImageView != null) {
            ringAnimationImageView.release();
        }
        ringAnimationImageView = null;
        isShowLoading = false;
    }

    /**
     * 通信中処理の開始
     */
    @Override
    protected void startLoading() {
        super.startLoading();
        // isShowLoading is only set when the ring view exists, so after onDestroy this start has
        // no effect.
        if (ringAnimationImageView != null) {
            ringAnimationImageView.startAnimation(1);
            isShowLoading = true;
        }
    }

    /**
     * 通信中処理の停止
     */
    @Override
    protected void stopLoading() {
        super.stopLoading();
        if (ringAnimationImageView != null) {
            ringAnimationImageView.stopAnimation();
            isShowLoading = false;
        }
    }
}
