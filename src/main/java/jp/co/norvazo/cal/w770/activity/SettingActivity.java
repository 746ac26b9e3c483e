/*
 * Settings menu screen. Two toggle buttons mirror stored preferences through their activated
 * state, and two rows open the pairing and end-time sub screens. Each resume first honours a
 * one-shot static finish request. It then installs a BLE write listener: after a successful write
 * of command 0x08, while the connection sequence flag is set and the app is in the foreground, it
 * runs the required-version check.
 */
package jp.co.norvazo.cal.w770.activity;

import android.os.Bundle;
import android.view.View;

import jp.co.norvazo.cal.w770.R;
import jp.co.norvazo.cal.w770.WatchAppApplication;
import jp.co.norvazo.cal.w770.ble.BleGattClientCentral;
import jp.co.norvazo.cal.w770.util.SharedPrefs;

/**
 * 設定画面アクティビティクラス
 */
public class SettingActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setNavigationBlack(getResources().getString(R.string.main_menu_setting));
        navigation.setMenuVisibility(true);

        // The activated state serves as the on/off display. It is loaded from prefs before the
        // click handlers are attached.
        findViewById(R.id.setting_synchronize_btn).setActivated(SharedPrefs.getTimeSynchronization(this));
        findViewById(R.id.setting_search_btn).setActivated(SharedPrefs.getSmartPhoneSearch(this));

        findViewById(R.id.setting_pairing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextActivity(SettingPairingActivity.class.getName());
            }
        });

        findViewById(R.id.setting_terminate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextActivity(SettingTerminateActivity.class.getName());
            }
        });

        findViewById(R.id.setting_synchronize_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is flipped first and the new value is stored after, so the saved
                // preference always matches what is shown.
                v.setActivated(!v.isActivated());
                SharedPrefs.storeTimeSynchronization(SettingActivity.this, v.isActivated());
            }
        });

        findViewById(R.id.setting_search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setActivated(!v.isActivated());
                SharedPrefs.storeSmartPhoneSearch(SettingActivity.this, v.isActivated());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is reset before finishing, so a single request closes this screen only once.
        if (WatchAppApplication.SettingActivityFinish) {
            WatchAppApplication.SettingActivityFinish = false;
            finish();
        }
        // This screen's listener is installed on every resume. Only the command-code success
        // callback acts, and both failure callbacks do nothing.
        BleGattClientCentral.getInstance(this).setCharacteristicWriteListener(new BleGattClientCentral.CharacteristicWriteListener() {
            @Override
            public void onWriteSuccess() {
            }

            @Override
            public void onWriteSuccess(int cmd) {
                if (cmd == 0x08) {
                    boolean flag = BleGattClientCentral.getInstance(SettingActivity.this).getConnectionSequenceFlag();
                    if (flag && WatchAppApplication.getApp().isForeground(SettingActivity.this)) {
                        checkMustVersion();
                    }
                }
            }

            @Override
            public void onWriteFailed() {

            }

            @Override
            public void onWriteFailed(int i) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
