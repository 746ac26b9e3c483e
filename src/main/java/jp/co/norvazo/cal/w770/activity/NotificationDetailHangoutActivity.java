/*
 * Hangouts notification settings screen that saves and restores just two values, the enable flag
 * and the call pattern, under the Hangout preference keys. There is no contact filter: both filter
 * hooks are empty, the contact list is always a new empty list, and permissionCheck does nothing.
 */
package jp.co.norvazo.cal.w770.activity;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import jp.co.norvazo.cal.w770.model.ContactData;
import jp.co.norvazo.cal.w770.util.SharedPrefs;

/**
 * 着信・通知設定 Hangout通知設定画面
 */
public class NotificationDetailHangoutActivity extends NotificationDetailActivity {

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void storeNotificationInfo() {
        SharedPrefs.storeNotificationHangout(this, notificationEnable);
        SharedPrefs.storeNotificationCallPatternHangout(this, notificationState);
    }

    @Override
    public void restoreNotificationInfo() {
        // The call pattern is set before the enable flag, the same order the other screens use.
        setNotificationCallPattern(SharedPrefs.getNotificationCallPatternHangout(this).getInt());
        setNotificationEnable(SharedPrefs.getNotificationHangout(this));
    }


    @Override
    public void storeNotificationFilter() {}

    @Override
    public void restoreNotificationFilter() {}

    @Override
    public List<ContactData> getContactList() {
        // Always a new empty list, so there is nothing to pick.
        return new ArrayList<>();
    }

    @Override
    public void permissionCheck(){}
}
