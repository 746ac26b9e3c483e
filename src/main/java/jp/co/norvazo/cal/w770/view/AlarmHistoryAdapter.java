/*
 * Feeds a list view with alarm history rows, padding the list to at least six entries. Each alarm
 * that is set shows its weekdays as text and its hour and minute as two-digit number images looked
 * up by name. Rows whose on flag is 0 hide their time area, odd rows get a white background, and
 * only rows whose flag equals 1 can be selected.
 */
package jp.co.norvazo.cal.w770.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Locale;

import jp.co.norvazo.cal.w770.R;
import jp.co.norvazo.cal.w770.model.AlarmInfo;

public class AlarmHistoryAdapter extends BaseAdapter {
    private LayoutInflater inf;
    private Context con;
    ArrayList<AlarmInfo> alarmHistory;

    public AlarmHistoryAdapter(Context context) {
        this.con = context;
        this.inf = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.alarmHistory = new ArrayList<>();
    }

    public void setAlarmHistory(ArrayList<AlarmInfo> alarmHistory) {
        // The caller's list is kept by reference and padded in place with default-constructed
        // alarms, so a list of 4 gains 2 entries and the caller sees them too.
        this.alarmHistory = alarmHistory;
        while (this.alarmHistory.size() < 6) {
            this.alarmHistory.add(new AlarmInfo());
        }
    }

    @Override
    public int getCount() {
        return alarmHistory.size();
    }

    @Override
    public Object getItem(int position) {
        return alarmHistory.get(position);
    }

    @Override
    public long getItemId(int position) {
        return alarmHistory.get(position).alarmId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AlarmInfo alarm = (AlarmInfo) getItem(position);

        View view = inf.inflate(R.layout.layout_alarm_history, parent, false);

        if (alarm.masterOnOff != 0x00) {
            TextView week = (TextView) view.findViewById(R.id.alarm_history_week);
            week.setText(alarm.getEnableString(this.con).replace("\n", ""));

            // The remainder binds before the addition, so this is hour plus 12 when ampm is 1:
            // hour 3 with ampm 1 gives 15 and the image name num_15.
            int hour = alarm.hour + (alarm.ampm * 12) % 24;
            String hourAdr = String.format(Locale.US, "num_%02d", hour);
            // getIdentifier resolves the mipmap by its name at run time, so an image must exist
            // for every name built here.
            int idHour = con.getResources().getIdentifier(hourAdr, "mipmap",
                    con.getPackageName());
            ImageView ivHour = (ImageView) view
                    .findViewById(R.id.alarm_history_hour);
            ivHour.setImageResource(idHour);

            int minute = alarm.minute % 60;
            String minuteAdr = String.format(Locale.US, "num_%02d", minute);
            int idMinute = con.getResources().getIdentifier(minuteAdr,
                    "mipmap", con.getPackageName());
            ImageView ivMinute = (ImageView) view
                    .findViewById(R.id.alarm_history_minute);
            ivMinute.setImageResource(idMinute);
        } else {
            View alarmContain = view
                    .findViewById(R.id.alarm_history_time_contain);
            alarmContain.setVisibility(View.INVISIBLE);
        }

        // Odd positions get white; even rows keep the layout's own background.
        if (position % 2 == 1) {
            view.setBackgroundColor(ContextCompat.getColor(con, R.color.white));
        }

        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        AlarmInfo alarm = (AlarmInfo) getItem(position);

        return alarm.masterOnOff == 0x01;
    }
}
