/*
 * Calendar detail screen, which stores only the on/off state and the bell pattern in SharedPrefs
 * and has no filtering, permissions or contacts. It returns an empty contact list, so the base
 * class still creates an empty contact adapter and onPause also saves on leaving.
 */
package jp.co.norvazo.cal.w770.activity;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import jp.co.norvazo.cal.w770.model.ContactData;
import jp.co.norvazo.cal.w770.util.SharedPrefs;

/**
 * Calendar用Activity.
 */
public class NotificationDetailCalendarActivity extends NotificationDetailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void storeNotificationInfo() {
        SharedPrefs.storeNotificationCalendar(this, notificationEnable);
        SharedPrefs.storeNotificationCallPatternCalender(this, notificationState);
    }

    @Override
    public void restoreNotificationInfo() {
        // The pattern is restored first so the bell shows its stored drawable before the switch
        // state is applied.
        int state = SharedPrefs.getNotificationCallPatternCalender(this).getInt();
        setNotificationCallPattern(state);

        boolean enable = SharedPrefs.getNotificationCalendar(this);
        // Enabling calls permissionCheck, which does nothing for the calendar.
        this.setNotificationEnable(enable);

    }

    @Override
    public void restoreNotificationFilter() {

    }

    @Override
    public void storeNotificationFilter() {

    }

    @Override
    public List<ContactData> getContactList() {
        // A new empty list, not null, so the base class still creates an adapter and onPause saves
        // on leaving.
        return new ArrayList<>();
    }

    @Override
    public void permissionCheck() {

    }
}
