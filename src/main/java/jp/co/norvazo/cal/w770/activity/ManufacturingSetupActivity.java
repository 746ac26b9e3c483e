/*
 * Shows a two-step OK/NG confirmation for a manufacturing check and reports each outcome to the
 * watch as MTSS commands over BLE. The first dialog shows the LLI value from the intent. Its OK
 * button writes cpc0C with the default time zone and then cpc02 with the stored
 * time-synchronization setting, and opens a second dialog. Its NG button writes cpc14(1) and
 * closes. In the second dialog, OK writes cpc14(0) and NG writes cpc14(2), and both close the
 * activity. Neither dialog can be cancelled, so back presses and outside touches do not dismiss
 * them.
 */
package jp.co.norvazo.cal.w770.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.TimeZone;

import jp.co.norvazo.cal.w770.R;
import jp.co.norvazo.cal.w770.ble.BleGattClientCentral;
import jp.co.norvazo.cal.w770.util.CmdMTSS;
import jp.co.norvazo.cal.w770.util.SharedPrefs;

public class ManufacturingSetupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing 0 for both animations opens the screen with no transition; finish() does the
        // same on exit.
        overridePendingTransition(0, 0);

        // Falls back to 0 when the intent has no key_lli_value extra, so the dialog then shows
        // "LLI: 0".
        int lliSetting = getIntent().getIntExtra("key_lli_value", 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("LLI: " + lliSetting);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The time-zone command is queued before the time-sync command, and both are
                // issued before the second dialog appears; nothing here waits for their write
                // results.
                BleGattClientCentral.getInstance(ManufacturingSetupActivity.this).writeMTSS(CmdMTSS.cpc0C(0, TimeZone.getDefault()));
                BleGattClientCentral.getInstance(ManufacturingSetupActivity.this).writeMTSS(CmdMTSS.cpc02(SharedPrefs.getTimeSynchronization(ManufacturingSetupActivity.this)));

                // This second builder shadows the outer one and is built only after the first OK,
                // so the time-check dialog exists only on that path.
                AlertDialog.Builder builder = new AlertDialog.Builder(ManufacturingSetupActivity.this);
                builder.setMessage("時刻チェック");
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BleGattClientCentral.getInstance(ManufacturingSetupActivity.this).writeMTSS(CmdMTSS.cpc14(0));
                        ManufacturingSetupActivity.this.finish();
                    }
                });

                builder.setNegativeButton(R.string.ng, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BleGattClientCentral.getInstance(ManufacturingSetupActivity.this).writeMTSS(CmdMTSS.cpc14(2));
                        ManufacturingSetupActivity.this.finish();
                    }
                });

                builder.setCancelable(false);
                builder.show();
            }
        });

        builder.setNegativeButton(R.string.ng, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BleGattClientCentral.getInstance(ManufacturingSetupActivity.this).writeMTSS(CmdMTSS.cpc14(1));
                ManufacturingSetupActivity.this.finish();
            }
        });

        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish() so the closing transition is suppressed as well.
        overridePendingTransition(0, 0);
    }
}
