/*
 * Twitter notification settings screen that saves and restores only the on/off switch and the call
 * pattern, with no contact filtering and no permission requests.
 */
package jp.co.norvazo.cal.w770.activity;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import jp.co.norvazo.cal.w770.model.ContactData;
import jp.co.norvazo.cal.w770.util.SharedPrefs;

/**
 * Twitterの通知設定画面.
 */
public class NotificationDetailTwitterActivity extends NotificationDetailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void storeNotificationInfo() {
        // Both values come from fields of the base activity and are written to Twitter-specific
        // preferences.
        SharedPrefs.storeNotificationTwitter(this, notificationEnable);
        SharedPrefs.storeNotificationCallPatternTwitter(this, notificationState);
    }

    @Override
    public void restoreNotificationInfo() {
        // The stored pattern is applied before the on/off switch is restored.
        setNotificationCallPattern(SharedPrefs.getNotificationCallPatternTwitter(this).getInt());
        setNotificationEnable(SharedPrefs.getNotificationTwitter(this));
    }

    @Override
    public void storeNotificationFilter() {
        // Twitterフィルタリング無し
    }

    @Override
    public void restoreNotificationFilter() {
        // Twitterフィルタリング無し
    }

    /**
     * Returns a new empty list each time, so no contacts are offered for filtering.
     */
    @Override
    public List<ContactData> getContactList() {
        // Twitterフィルタリング無し
        return new ArrayList<>();
    }

    @Override
    public void permissionCheck() {
        // Twitterの権限確認なし
    }
}
