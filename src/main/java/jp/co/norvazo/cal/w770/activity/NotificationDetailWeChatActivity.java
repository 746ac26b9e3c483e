/*
 * WeChat notification settings screen in which only the enable switch and the call pattern are
 * saved and restored; filtering and permission checks are empty.
 */
package jp.co.norvazo.cal.w770.activity;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import jp.co.norvazo.cal.w770.model.ContactData;
import jp.co.norvazo.cal.w770.util.SharedPrefs;

/**
 * WeChatの通知設定画面.
 */
public class NotificationDetailWeChatActivity extends NotificationDetailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void storeNotificationInfo() {
        // Persists the base activity's enable flag and call pattern to the WeChat preferences.
        SharedPrefs.storeNotificationWeChat(this, notificationEnable);
        SharedPrefs.storeNotificationCallPatternWeChat(this, notificationState);
    }

    @Override
    public void restoreNotificationInfo() {
        // The pattern is converted with getInt and applied, and then the enable state is restored
        // from its own key.
        setNotificationCallPattern(SharedPrefs.getNotificationCallPatternWeChat(this).getInt());
        setNotificationEnable(SharedPrefs.getNotificationWeChat(this));
    }

    @Override
    public void storeNotificationFilter() {
        // WeChatフィルタリング無し
    }

    @Override
    public void restoreNotificationFilter() {
        // WeChatフィルタリング無し
    }

    /**
     * Returns an empty list, so the filter has no contacts to show.
     */
    @Override
    public List<ContactData> getContactList() {
        // WeChatフィルタリング無し
        return new ArrayList<>();
    }

    @Override
    public void permissionCheck() {
        // WeChatの権限確認なし
    }
}
