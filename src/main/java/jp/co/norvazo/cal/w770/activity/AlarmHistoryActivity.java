/*
 * Lists the alarm settings stored in SharedPrefs and returns the tapped one to the caller as JSON
 * under intent_alarm_info with RESULT_OK. The cancel button returns RESULT_CANCELED instead. While
 * resumed it listens for BLE broadcasts. A dialog leading home appears when BLE stops, or when a
 * connection state of 0 is still lost after 3 seconds with Bluetooth on. The receiver and any
 * pending timer exist only between onResume and onPause.
 */
package jp.co.norvazo.cal.w770.activity;

import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Timer;
import java.util.TimerTask;

import androidx.core.content.ContextCompat;

import jp.co.norvazo.cal.w770.R;
import jp.co.norvazo.cal.w770.WatchAppApplication;
import jp.co.norvazo.cal.w770.model.AlarmInfo;
import jp.co.norvazo.cal.w770.util.SharedPrefs;
import jp.co.norvazo.cal.w770.view.AlarmHistoryAdapter;

public class AlarmHistoryActivity extends BaseActivity {

	// Timer for the delayed connection re-check
	private Timer mTimer;

	// BLE information broadcast receiver
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("jp.citizen.watchapp.action.ACTION_BLE_STARTED")) {
				// BLE started: nothing to do

			} else if (intent.getAction().equals("jp.citizen.watchapp.action.ACTION_BLE_STOPPED")) {
				// BLE stopped

				showBackToHomeDialog(getString(R.string.err_100004));
			} else if (intent.getAction().equals("jp.citizen.watchapp.action.CONNECTION_STATE_CHANGED")) {
				// Connection state changed
				int newState = intent.getIntExtra("key_connection_state", 0);
				// Each state-0 broadcast cancels the pending check before scheduling a new one, so
				// only the latest 3-second check runs.
				if (newState ==0) {
					// Check the connection again after 3 seconds
					if (mTimer != null) {
						mTimer.cancel();
					}
					mTimer = new Timer();
					mTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							// The dialog appears only if the watch is still disconnected while
							// Bluetooth is on. It is posted to the main thread because TimerTask
							// runs on the timer's own thread.
							if (!WatchAppApplication.bleConnectionStatus){
								if (WatchAppApplication.isBluetoothEnableAndOn(((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter())){
									runOnUiThread(new Runnable() {
										@Override
										public void run() {

											showDialogToHome(getResources().getString(R.string.err_100004));

										}
									});
								}
							}

						}
					},3000);

				}

			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm_history);

		setNavigationBlack("Alarm");

		// Pressed cancel button
		findViewById(R.id.alarm_history_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		});

		// The adapter is filled once here, and its items are AlarmInfo objects read back through
		// getItem.
		ListView alarmList = (ListView) findViewById(R.id.alarm_history_list);
		AlarmHistoryAdapter adapter = new AlarmHistoryAdapter(this);
		adapter.setAlarmHistory(SharedPrefs.getAlarmHistory(this));
		alarmList.setAdapter(adapter);

		// List click listener
		alarmList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				Intent intent = new Intent();
				AlarmInfo ai = (AlarmInfo) parent.getAdapter().getItem(pos);
				intent.putExtra("intent_alarm_info", ai.getJson().toString());
				// AlarmActivity.onActivityResult parses this JSON and sets on or off from the
				// enabled days.
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		WatchAppApplication.SubActivityName = AlarmHistoryActivity.class.getName();

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Register ACTION receiver
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("jp.citizen.watchapp.action.ACTION_BLE_STARTED");
		intentFilter.addAction("jp.citizen.watchapp.action.ACTION_BLE_STOPPED");
		intentFilter.addAction("jp.citizen.watchapp.action.CONNECTION_STATE_CHANGED");
		intentFilter.addAction("jp.citizen.watchapp.action.CHARACTERISTIC_CHANGED");
		// The receiver is registered on each resume and unregistered in onPause, so broadcasts
		// sent while paused are missed, and the connection is checked again below.
		ContextCompat.registerReceiver(this, mReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

		// A lost connection with Bluetooth on and Bluetooth off both show err_100004 here.
		if (WatchAppApplication.bleConnectionStatus ==false
				&& WatchAppApplication.isBluetoothEnableAndOn(((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter())) {
			showBackToHomeDialog(getString(R.string.err_100004));
		} else if (!WatchAppApplication.isBluetoothEnableAndOn(((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter())) {
			showBackToHomeDialog(getString(R.string.err_100004));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mReceiver);
		// The pending re-check is dropped; onResume checks the connection again.
		if (mTimer != null) {
			// Setting the field to null lets the receiver create a fresh Timer after the next
			// resume.
			mTimer.cancel();
			mTimer = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
