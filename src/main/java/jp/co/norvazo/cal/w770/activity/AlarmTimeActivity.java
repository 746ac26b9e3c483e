/*
 * Lets the user edit one alarm. The AlarmInfo decoded from the intent's JSON is shown on the
 * AlarmPicker and on seven day toggles. The picker's stop callbacks write the hour and minute
 * straight into alarmInfo. The toggles are copied in only when Set is pressed, which returns the
 * re-encoded JSON with RESULT_OK. Cancel returns RESULT_CANCELED with an empty intent. The
 * picker's handler is started in onResume and stopped in onPause, and its data is released in
 * onDestroy.
 */
package jp.co.norvazo.cal.w770.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ToggleButton;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.norvazo.cal.w770.R;
import jp.co.norvazo.cal.w770.WatchAppApplication;
import jp.co.norvazo.cal.w770.model.AlarmInfo;
import jp.co.norvazo.cal.w770.view.AlarmPicker;

/**
 * Edits the alarm time and weekdays of the AlarmInfo JSON given under "intent_alarm_info". Set
 * returns the edited JSON under the same key with RESULT_OK; Cancel or Back returns
 * RESULT_CANCELED.
 */
public class AlarmTimeActivity extends BaseActivity {

	/**
	 * Working copy that Set encodes. The picker listener changes it as the user drags, and the
	 * toggles change it only on Set.
	 */
	private AlarmInfo alarmInfo;
	private AlarmPicker alarmPicker;

	private ToggleButton monday;
	private ToggleButton tuesday;
	private ToggleButton wednesday;
	private ToggleButton thursday;
	private ToggleButton friday;
	private ToggleButton saturday;
	private ToggleButton sunday;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm_time);

		setNavigationBlack("Alarm");
		navigation.setMenuVisibility(true);

		try {
			// Malformed JSON is logged and replaced by a default AlarmInfo, so the screen still
			// opens.
			alarmInfo = AlarmInfo.instanceFromJson(new JSONObject(getIntent().getStringExtra(INTENT_ALARM_INFO)));
		} catch (JSONException e) {
			e.printStackTrace();
			alarmInfo = new AlarmInfo();
		}

		// The picker works in 0-23 hours; the alarm keeps hour 0-11 and ampm.
		alarmPicker = (AlarmPicker) findViewById(R.id.alarm_picker);
		// For example, hour 6 with ampm 1 becomes 6 + 12 = 18 on the picker.
		alarmPicker.setHourToAngle(alarmInfo.hour + alarmInfo.ampm * 12);
		alarmPicker.setMinuteToAngle(alarmInfo.minute);
		alarmPicker.setAlarmPickerListener(new AlarmPicker.AlarmPickerListener() {
			@Override
			public void startHour() {
			}

			@Override
			public void startMinute() {
			}

			@Override
			public void stopHour(int oh) {
				// Splits the picker's 0-23 hour back into hour and ampm. For example, 21 gives
				// hour 9 and ampm 1, which the alarm screen submits as the bytes 45, 9, 1 for
				// 21:45.
				alarmInfo.hour = oh % 12;
				alarmInfo.ampm = oh / 12;
			}

			@Override
			public void stopMinute(int om) {
				alarmInfo.minute = om;
			}
		});

		monday = (ToggleButton) findViewById(R.id.alarm_time_mon);
		tuesday = (ToggleButton) findViewById(R.id.alarm_time_tue);
		wednesday = (ToggleButton) findViewById(R.id.alarm_time_wed);
		thursday = (ToggleButton) findViewById(R.id.alarm_time_thu);
		friday = (ToggleButton) findViewById(R.id.alarm_time_fri);
		saturday = (ToggleButton) findViewById(R.id.alarm_time_sat);
		sunday = (ToggleButton) findViewById(R.id.alarm_time_sun);
		// The toggles start from the stored flags. Their state reaches alarmInfo only in the Set
		// handler, so toggling and then cancelling leaves the caller's days as they were.
		monday.setChecked(alarmInfo.enableMonday);
		tuesday.setChecked(alarmInfo.enableTuesday);
		wednesday.setChecked(alarmInfo.enableWednesday);
		thursday.setChecked(alarmInfo.enableThursday);
		friday.setChecked(alarmInfo.enableFriday);
		saturday.setChecked(alarmInfo.enableSaturday);
		sunday.setChecked(alarmInfo.enableSunday);

		// Pressed set button
		findViewById(R.id.alarm_time_set).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Days are copied here, at the moment of Set, rather than on each toggle click.
				alarmInfo.enableMonday = monday.isChecked();
				alarmInfo.enableTuesday = tuesday.isChecked();
				alarmInfo.enableWednesday = wednesday.isChecked();
				alarmInfo.enableThursday = thursday.isChecked();
				alarmInfo.enableFriday = friday.isChecked();
				alarmInfo.enableSaturday = saturday.isChecked();
				alarmInfo.enableSunday = sunday.isChecked();

				Intent intent = new Intent();
				intent.putExtra(INTENT_ALARM_INFO, alarmInfo.getJson().toString());
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		// Pressed cancel button
		findViewById(R.id.alarm_time_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setResult(RESULT_CANCELED, new Intent());
				finish();
			}
		});

		// Records this screen as the current sub-screen in shared application state.
		WatchAppApplication.SubActivityName = AlarmTimeActivity.class.getName();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with handlerStop in onPause, so the picker's handler runs only while the screen
		// is in front.
		alarmPicker.handlerStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		alarmPicker.handlerStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		alarmPicker.delData();
	}
}
