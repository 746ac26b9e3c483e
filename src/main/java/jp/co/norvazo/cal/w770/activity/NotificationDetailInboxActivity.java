/*
 * Inbox notification settings screen that keeps only the enable flag and the call pattern, stored
 * under the Inbox preference keys. Filtering is absent: both filter hooks are empty,
 * getContactList always returns a new empty list, and permissionCheck does nothing.
 */
package jp.co.norvazo.cal.w770.activity;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import jp.co.norvazo.cal.w770.model.ContactData;
import jp.co.norvazo.cal.w770.util.SharedPrefs;

/**
 * 着信・通知設定 Inbox通知設定画面
 */
public class NotificationDetailInboxActivity extends NotificationDetailActivity {

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void storeNotificationInfo() {
        SharedPrefs.storeNotificationInbox(this, notificationEnable);
        SharedPrefs.storeNotificationCallPatternInbox(this, notificationState);
    }

    @Override
    public void restoreNotificationInfo() {
        // The call pattern is restored first and the enable flag after it.
        setNotificationCallPattern(SharedPrefs.getNotificationCallPatternInbox(this).getInt());
        setNotificationEnable(SharedPrefs.getNotificationInbox(this));
    }


    @Override
    public void storeNotificationFilter() {}

    @Override
    public void restoreNotificationFilter() {}

    @Override
    public List<ContactData> getContactList() {
        // A new empty list each time, so there are no contacts to filter by.
        return new ArrayList<>();
    }

    @Override
    public void permissionCheck(){}
}
