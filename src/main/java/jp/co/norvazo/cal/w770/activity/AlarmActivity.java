/*
 * Shows and edits the watch's alarm setting over BLE. When needReload is set, onResume writes
 * CmdMTSS.cpc0E(0) and starts the loading ring. The 0x10 notification that mReceiver gets becomes
 * baseAi, and sendAi is an editable copy. Edits come from the switch and from AlarmTimeActivity or
 * AlarmHistoryActivity results, and each one goes through updateAlarmView. Submit writes
 * cpc0F(sendAi) and then cpc0E(0), so the same 0x10 path refreshes the screen. A 0x02 notification
 * ends a send with an error dialog.
 */
package jp.co.norvazo.cal.w770.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import androidx.core.content.ContextCompat;

import jp.co.norvazo.cal.w770.R;
import jp.co.norvazo.cal.w770.WatchAppApplication;
import jp.co.norvazo.cal.w770.ble.BleGattClientCentral;
import jp.co.norvazo.cal.w770.model.AlarmInfo;
import jp.co.norvazo.cal.w770.model.WatchMode;
import jp.co.norvazo.cal.w770.util.CmdMTSS;
import jp.co.norvazo.cal.w770.util.Logger;
import jp.co.norvazo.cal.w770.util.SharedPrefs;
import jp.co.norvazo.cal.w770.view.RingAnimationImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmActivity extends BaseActivity {

	// Flag to reload the alarm setting from the watch
	static boolean needReload = true;
	// Keep running next activity, for do not change `needReload` flag.
	private boolean runningNextActivity = false;

	// Base alarm info
	private static AlarmInfo baseAi;
	// Alarm info instance to send
	private static AlarmInfo sendAi;

	// Flag sending process working
	private boolean isSending = false;

	/**
	 * True while the ring should spin. endLoading leaves it set so onRestart can restart the
	 * animation after onPause, and only stopLoading or onDestroy clears it.
	 */
	private boolean isShowLoading = false;

	/**
	 * Starts with crownStatus 0 in onCreate and is replaced by each 0x0A notification. Submit
	 * checks it before sending.
	 */
	private WatchMode watchMode;

	// Loading view
	private static RingAnimationImageView ringAnimationImageView;


	/**
	 * Created on first show and reused, so repeated calls never stack dialogs.
	 */
	private Dialog bleDialog;


	// BLE information broadcast receiver
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.v(intent.getAction());
			// Re-renders the current edit on every broadcast. sendAi stays null until a setting
			// has been loaded.
			if(sendAi != null) {
				updateAlarmView(sendAi);
			}
			if (intent.getAction().equals("jp.citizen.watchapp.action.ACTION_BLE_STARTED")) {
				// BLE started
				hideBleDialog();

			} else if (intent.getAction().equals("jp.citizen.watchapp.action.ACTION_BLE_STOPPED")) {
				// BLE stopped
				showDialogToHome(getString(R.string.err_200001));


			} else if (intent.getAction().equals("jp.citizen.watchapp.action.CONNECTION_STATE_CHANGED")) {
				// Connection state changed
				int newState = intent.getIntExtra("key_connection_state", 0);
				// Only state 0 starts a check, so a connection that comes back within 3 seconds
				// shows no dialog.
				if (newState ==0) {
					// Check the connection again after 3 seconds
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							// Cancelling inside run ends this one-shot timer's thread. A new Timer
							// is created for each state-0 broadcast.
							timer.cancel();
							if (!WatchAppApplication.bleConnectionStatus){
								if (WatchAppApplication.isBluetoothEnableAndOn(((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter())){

									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// The static view is set to null in onDestroy, so the
											// dialog is skipped after the activity is destroyed.
											if (ringAnimationImageView!=null) {
												showDialogToHome(getResources().getString(R.string.err_100004));
											}
										}
									});


								}
							}

						}
					},3000);

				}

			}
			else if (intent.getAction().equals("jp.citizen.watchapp.action.CHARACTERISTIC_CHANGED")) {
				// Receive response data
				byte[] value = intent.getByteArrayExtra("key_value");
				// Missing or empty payloads are ignored, and the first byte picks the handler.
				if (value != null && value.length > 0) {
					byte command = value[0];
					if (command == (byte) 0x0A) {
						// Watch mode status notification
						watchMode = CmdMTSS.rc0A(value);


					} else if (command == (byte) 0x10) {
						// Receive current time setting data
						isSending = false;
						// The watch's reply becomes the new baseline that updateAlarmView compares
						// the edit against.
						updateCurrentTimeSetting(CmdMTSS.rc10(value));
						stopLoading();
					} else if (command == (byte) 0x02) {
						// isSending tells a failed submit, which keeps the user here to retry,
						// apart from a 0x02 at any other time, which sends the user home.
						if (isSending) {
							// Error Dialog
							showDialogToStay(getResources().getString(R.string.err_200006));
							isSending = false;
							stopLoading();
						} else {
							// Error Dialog
							showDialogToHome(getResources().getString(R.string.err_200007));
						}
					}
				}
			}
		}
	};

	/**
	 * sendAi is a second instance built from baseAi's JSON. Keeping the two apart lets edits be
	 * compared against what the watch reported.
	 */
	private void updateCurrentTimeSetting(AlarmInfo ai) {
		AlarmActivity.baseAi = ai;
		AlarmActivity.sendAi = AlarmInfo.instanceFromJson(ai.getJson());
		updateAlarmView(sendAi);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm);

		// On a fresh start any unsent edit is dropped by going back to the last loaded baseAi.
		// onResume then reads the setting again.
		if (needReload) {
			sendAi = baseAi;
		}

		setNavigationBlack("Alarm");
		watchMode = new WatchMode();
		watchMode.crownStatus = 0;

		SharedPrefs.getAlarmHistory(this);

		// History is enabled only when at least one stored entry exists. stopLoading repeats this
		// check after each load or send.
		if(SharedPrefs.getAlarmHistory(this)!=null && !(SharedPrefs.getAlarmHistory(this).isEmpty())) {
			findViewById(R.id.alarm_setting_history).setEnabled(true);
		} else {
			findViewById(R.id.alarm_setting_history).setEnabled(false);
		}


		// Pressed history button
		findViewById(R.id.alarm_setting_history).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Setting runningNextActivity stops onDestroy from setting needReload. The chosen
				// entry comes back through onActivityResult.
				nextActivityForResult(AlarmHistoryActivity.class.getName(), 100);
				runningNextActivity = true;

			}
		});

		// Pressed setting button
		findViewById(R.id.alarm_setting_time).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				// The edit is passed as JSON under intent_alarm_info, the same key
				// onActivityResult reads the result from.
				intent.putExtra("intent_alarm_info", sendAi.getJson().toString());
				nextActivityForResult(AlarmTimeActivity.class.getName(), 100, intent);
				runningNextActivity = true;
			}
		});
		// Pressed setting button (none setting)
		findViewById(R.id.alarm_setting_none).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.putExtra("intent_alarm_info", sendAi.getJson().toString());
				nextActivityForResult(AlarmTimeActivity.class.getName(), 100, intent);
				runningNextActivity = true;
			}
		});

		// Pressed switch button
		findViewById(R.id.alarm_switch_setting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Toggling only flips masterOnOff and re-renders the screen; nothing is sent until
				// submit.
				if (sendAi.masterOnOff == 0) {
					sendAi.masterOnOff = 1;

				} else {
					sendAi.masterOnOff = 0;
				}
				updateAlarmView(sendAi);
			}
		});

		// Pressed submit button
		findViewById(R.id.alarm_btn_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Sends only when the last 0x0A report had crownStatus 0 and watchMode 0 or 8.
				// Otherwise an error dialog leads home.
				if((watchMode.crownStatus==0)&&(watchMode.watchMode==0||watchMode.watchMode==8)){
					// Store current time setting
					if (sendAi.masterOnOff != 0)
						SharedPrefs.storeAlarmHistory(AlarmActivity.this, sendAi);

					startLoading();
					isSending = true;
					// The cpc0E(0) that follows is the same write onResume uses to load the
					// setting. The 0x10 handler then clears isSending and stops loading.
					BleGattClientCentral.getInstance(AlarmActivity.this).writeMTSS(CmdMTSS.cpc0F(sendAi));
					BleGattClientCentral.getInstance(AlarmActivity.this).writeMTSS(CmdMTSS.cpc0E(0));

				}else{
					showDialogToHome(getString(R.string.err_100003));
				}
			}
		});

		// This field is static. The receiver's timer and onDestroy both test it for null.
		ringAnimationImageView = (RingAnimationImageView)findViewById(R.id.alarm_loading);
		// Swallow touches while loading
		ringAnimationImageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return true;
			}
		});

		// Register ACTION receiver
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("jp.citizen.watchapp.action.ACTION_BLE_STARTED");
		intentFilter.addAction("jp.citizen.watchapp.action.ACTION_BLE_STOPPED");
		intentFilter.addAction("jp.citizen.watchapp.action.CONNECTION_STATE_CHANGED");
		intentFilter.addAction("jp.citizen.watchapp.action.CHARACTERISTIC_CHANGED");
		// These actions are app-internal, so the receiver is not exported.
		ContextCompat.registerReceiver(this, mReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A flag set outside this class closes the screen on its next resume. It is cleared first
		// so it acts only once.
		if(WatchAppApplication.AlarmAvtivityFinish == true){
			WatchAppApplication.AlarmAvtivityFinish=false;
			finish();
		}

		// Bluetooth on with no watch connection gives err_100004, and Bluetooth off gives
		// err_200001. In both cases loading stops before the dialog shows.
		if (WatchAppApplication.bleConnectionStatus == false
				&& WatchAppApplication.isBluetoothEnableAndOn(((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter())) {
			stopLoading();
			showDialogToHome(getResources().getString(R.string.err_100004));
		} else if (!WatchAppApplication.isBluetoothEnableAndOn(((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter())) {
			stopLoading();
			showDialogToHome(getString(R.string.err_200001));
		}

		// Runs once for each time needReload is set. runningNextActivity is reset below so a later
		// destroy without a child launch asks for a reload.
		if (needReload) {
			startLoading();
			BleGattClientCentral.getInstance(this).writeMTSS(CmdMTSS.cpc0E(0));
			needReload = false;
		}

		runningNextActivity = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// endLoading stops the animation but keeps isShowLoading, which is what onRestart checks.
		if (isShowLoading) endLoading();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (isShowLoading) startLoading();
	}

	@Override
	public void endLoading() {
		super.endLoading();
		// The static view is null once onDestroy has run.
		if (ringAnimationImageView != null) {
			ringAnimationImageView.endAnimation();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (ringAnimationImageView != null) {
			ringAnimationImageView.release();
		}
		ringAnimationImageView = null;
		unregisterReceiver(mReceiver);
		// While a child activity is open, needReload stays false, so coming back does not
		// overwrite the edit with a fresh read.
		if (!runningNextActivity) {
			needReload = true;
		}
		isShowLoading = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both children return the chosen setting as JSON under intent_alarm_info, and data is
		// read only on RESULT_OK.
		if (resultCode == RESULT_OK) {
			try {
				JSONObject json = new JSONObject(data.getStringExtra("intent_alarm_info"));
				AlarmInfo ai = AlarmInfo.instanceFromJson(json);
				AlarmActivity.sendAi = ai;
				// A setting with no enabled day is stored as off with all seven days set, so
				// turning it back on with the switch starts from every day. Any other result is
				// switched on.
				if (ai.getEnableString(AlarmActivity.this).isEmpty()) {
					sendAi.masterOnOff = 0;
					sendAi.enableSunday = true;
					sendAi.enableMonday = true;
					sendAi.enableTuesday = true;
					sendAi.enableWednesday = true;
					sendAi.enableThursday = true;
					sendAi.enableFriday = true;
					sendAi.enableSaturday = true;
				} else {
					sendAi.masterOnOff = 1;
				}
				updateAlarmView(sendAi);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (resultCode == RESULT_CANCELED) {
			// Cancel re-renders the unchanged sendAi.
			updateAlarmView(sendAi);
		}
	}

	@Override
	protected void startLoading() {
		super.startLoading();
		if (ringAnimationImageView != null) {
			// isShowLoading is set only if the view exists.
			ringAnimationImageView.startAnimation(1);
			isShowLoading = true;
		}
	}

	@Override
	protected void stopLoading() {
		super.stopLoading();
		if (ringAnimationImageView != null) {
			ringAnimationImageView.stopAnimation();
			isShowLoading= false;
		}

		// History is re-checked when loading ends because submit may have just stored an entry.
		List<AlarmInfo> list = SharedPrefs.getAlarmHistory(this);
		if(list!=null && !(list.isEmpty())) {
			findViewById(R.id.alarm_setting_history).setEnabled(true);
		} else {
			findViewById(R.id.alarm_setting_history).setEnabled(false);
		}
	}

	private void updateAlarmView(AlarmInfo ai) {
		// When the alarm is off, the time and week are hidden and the none view is shown. The
		// switch is hidden only if no day is enabled.
		if (ai.masterOnOff == 0) {
			findViewById(R.id.alarm_setting_week).setVisibility(View.INVISIBLE);
			findViewById(R.id.alarm_setting_time).setVisibility(View.INVISIBLE);
			findViewById(R.id.alarm_setting_none).setVisibility(View.VISIBLE);
			findViewById(R.id.alarm_switch_setting).setActivated(false);
			if (ai.getEnableString(AlarmActivity.this).isEmpty()) {
				findViewById(R.id.alarm_switch_setting).setVisibility(View.INVISIBLE);
			} else {
				findViewById(R.id.alarm_switch_setting).setVisibility(View.VISIBLE);
			}
		} else {
			findViewById(R.id.alarm_setting_week).setVisibility(View.VISIBLE);
			findViewById(R.id.alarm_setting_time).setVisibility(View.VISIBLE);
			findViewById(R.id.alarm_switch_setting).setVisibility(View.VISIBLE);
			findViewById(R.id.alarm_setting_none).setVisibility(View.INVISIBLE);
			((TextView) findViewById(R.id.alarm_setting_week)).setText(ai.getEnableString(AlarmActivity.this));

			// The hour image is chosen by name on a 24-hour scale: hour 7 with ampm 1 gives 7 + 12
			// = 19, which is num_19.
			String hourName = String.format(
					Locale.US,
					"num_%02d",
					ai.hour + ai.ampm * 12);
			// getIdentifier returns 0 when no mipmap has that name.
			int hourResId = getResources().getIdentifier(hourName, "mipmap", getPackageName());
			((ImageView) findViewById(R.id.alarm_setting_hour)).setImageResource(hourResId);
			// minute % 60 keeps the name between num_00 and num_59, so 75 would give num_15.
			String minuteName = String.format(
					Locale.US,
					"num_%02d",
					ai.minute % 60);
			int minuteResId = getResources().getIdentifier(minuteName, "mipmap", getPackageName());
			((ImageView) findViewById(R.id.alarm_setting_minute)).setImageResource(minuteResId);

			findViewById(R.id.alarm_switch_setting).setActivated(true);
		}
		// Submit is enabled only while the edit differs from the loaded baseAi.
		findViewById(R.id.alarm_btn_submit).setEnabled(!baseAi.isSameSetting(ai, AlarmActivity.this));
	}
	/**
	 * Builds the dialog on first use, and its OK button only closes it.
	 */
	private void showBleDialog() {
		if (bleDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.err_200001));
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
				}
			});
			builder.setCancelable(true);
			bleDialog = builder.create();
		}
		if (!bleDialog.isShowing()) {
			bleDialog.show();
		}
	}

	private void hideBleDialog() {
		if (bleDialog != null && bleDialog.isShowing()) {
			bleDialog.dismiss();
		}
	}
}
