/*
 * UBER notification settings screen; only the enable flag and the call pattern are saved and
 * restored, and the filtering and permission hooks do nothing.
 */
package jp.co.norvazo.cal.w770.activity;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import jp.co.norvazo.cal.w770.model.ContactData;
import jp.co.norvazo.cal.w770.util.SharedPrefs;

/**
 * UBERの通知設定画面.
 */
public class NotificationDetailUberActivity extends NotificationDetailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void storeNotificationInfo() {
        // Writes the base activity's current enable flag and call pattern to the UBER preference
        // keys.
        SharedPrefs.storeNotificationUber(this, notificationEnable);
        SharedPrefs.storeNotificationCallPatternUber(this, notificationState);
    }

    @Override
    public void restoreNotificationInfo() {
        // The stored pattern is turned into an int with getInt and applied first, then the enable
        // flag is restored.
        setNotificationCallPattern(SharedPrefs.getNotificationCallPatternUber(this).getInt());
        setNotificationEnable(SharedPrefs.getNotificationUber(this));
    }

    @Override
    public void storeNotificationFilter() {
        // UBERフィルタリング無し
    }

    @Override
    public void restoreNotificationFilter() {
        // UBERフィルタリング無し
    }

    /**
     * A fresh empty list is returned because this screen has no contact filter.
     */
    @Override
    public List<ContactData> getContactList() {
        // UBERフィルタリング無し
        return new ArrayList<>();
    }

    @Override
    public void permissionCheck() {
        // UBERの権限確認なし
    }
}
