/*
 * Shows three stored paired-device names and marks the connected one in black text. The stored
 * connected position picks the row: 1, 2 or 3 colours that row, and any other value leaves every
 * row in the layout's colours. The screen records its class name as the current sub activity. On
 * each resume it installs the same BLE write listener as the settings screen, which runs the
 * required-version check after a successful command 0x08 write.
 */
package jp.co.norvazo.cal.w770.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import jp.co.norvazo.cal.w770.R;
import jp.co.norvazo.cal.w770.WatchAppApplication;
import jp.co.norvazo.cal.w770.ble.BleGattClientCentral;
import jp.co.norvazo.cal.w770.util.SharedPrefs;

/**
 * 詳細設定画面アクティビティクラス
 */
public class SettingPairingActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_pairing);
        setNavigationBlack(getResources().getString(R.string.setting_pairing_detail));
        navigation.setMenuVisibility(true);

        // 接続されている詳細設定確認
        int position = SharedPrefs.getConnectedPosition(this);

        // 詳細設定の名前表示
        TextView device1 = findViewById(R.id.pairing_device1);
        device1.clearComposingText();
        device1.setText(SharedPrefs.getPairingDevice1(this));

        TextView device2 = findViewById(R.id.pairing_device2);
        device2.setText(SharedPrefs.getPairingDevice2(this));

        TextView device3 = findViewById(R.id.pairing_device3);
        device3.setText(SharedPrefs.getPairingDevice3(this));

        // Example: position 2 colours only pairing_device2. A position of 0, a negative value or
        // one above 3 changes no colour.
        if (position > 0) {
            if (position == 1) {
                device1.setTextColor(ContextCompat.getColor(this, R.color.text_black));
            }

            if (position == 2) {
                device2.setTextColor(ContextCompat.getColor(this, R.color.text_black));
            }

            if (position == 3) {
                device3.setTextColor(ContextCompat.getColor(this, R.color.text_black));
            }
        }
        WatchAppApplication.SubActivityName = SettingPairingActivity.class.getName();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is set on the client returned by getInstance rather than held by this
        // activity, so it is registered again on every resume.
        BleGattClientCentral.getInstance(this).setCharacteristicWriteListener(new BleGattClientCentral.CharacteristicWriteListener() {
            @Override
            public void onWriteSuccess() {
            }

            @Override
            public void onWriteSuccess(int cmd) {
                if (cmd == 0x08) {
                    boolean flag = BleGattClientCentral.getInstance(SettingPairingActivity.this).getConnectionSequenceFlag();
                    if (flag && WatchAppApplication.getApp().isForeground(SettingPairingActivity.this)) {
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
