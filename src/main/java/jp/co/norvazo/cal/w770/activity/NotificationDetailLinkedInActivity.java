/*
 * Detail screen for one notification type that keeps only an enable flag and a call pattern in
 * SharedPrefs. storeNotificationInfo and restoreNotificationInfo move notificationEnable and
 * notificationState to and from storage.
 */
package jp.co.norvazo.cal.w770.activity;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import jp.co.norvazo.cal.w770.model.ContactData;
import jp.co.norvazo.cal.w770.util.SharedPrefs;

public class NotificationDetailLinkedInActivity extends NotificationDetailActivity {
    /* ------------------------------------------------------------------------ */
    /* Activityライフサイクル */
    /* ------------------------------------------------------------------------ */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /* ------------------------------------------------------------------------ */
    /* 抽象メソッド実装 */
    /* ------------------------------------------------------------------------ */
    @Override
    public void storeNotificationInfo() {
        // Both values are written together, so the selected pattern is kept even while the type is
        // switched off.
        SharedPrefs.storeNotificationLinkedIn(this, notificationEnable);
        SharedPrefs.storeNotificationCallPatternLinkedIn(this, notificationState);
    }

    @Override
    public void restoreNotificationInfo() {
        setNotificationCallPattern(SharedPrefs.getNotificationCallPatternLinkedIn(this).getInt());
        setNotificationEnable(SharedPrefs.getNotificationLinkedIn(this));
    }

    /**
     * This type has no contact filter or runtime permission, so the filter hooks and
     * permissionCheck do nothing and getContactList returns an empty list.
     */
    @Override
    public void restoreNotificationFilter() {

    }

    @Override
    public void storeNotificationFilter() {

    }

    @Override
    public List<ContactData> getContactList() {
        return new ArrayList<>();
    }

    @Override
    public void permissionCheck() {}
}
