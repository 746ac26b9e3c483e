/*
 * LINE notification settings screen that stores and restores the enable flag and the call pattern
 * under the Line preference keys. The screen has no filtering: both filter hooks are empty,
 * getContactList always gives a new empty list, and permissionCheck does nothing.
 */
package jp.co.norvazo.cal.w770.activity;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import jp.co.norvazo.cal.w770.model.ContactData;
import jp.co.norvazo.cal.w770.util.SharedPrefs;

/**
 * 着信・通知設定 Line通知設定画面
 */
public class NotificationDetailLineActivity extends NotificationDetailActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void storeNotificationInfo() {
        SharedPrefs.storeNotificationLine(this, notificationEnable);
        SharedPrefs.storeNotificationCallPatternLine(this, notificationState);
    }

    @Override
    public void restoreNotificationInfo() {
        // The call pattern is set first, then the enable flag, matching the write order.
        setNotificationCallPattern(SharedPrefs.getNotificationCallPatternLine(this).getInt());
        setNotificationEnable(SharedPrefs.getNotificationLine(this));
    }

    @Override
    public void storeNotificationFilter() {}

    @Override
    public void restoreNotificationFilter() {}

    @Override
    public List<ContactData> getContactList() {
        // A new empty list on every call, so no contacts are offered.
        return new ArrayList<>();
    }

    @Override
    public void permissionCheck(){}
}
