/*
 * Weibo notification settings screen that keeps only the on/off switch and the call pattern, with
 * empty filtering and permission steps.
 */
package jp.co.norvazo.cal.w770.activity;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import jp.co.norvazo.cal.w770.model.ContactData;
import jp.co.norvazo.cal.w770.util.SharedPrefs;

/**
 * 微博の通知設定画面.
 */
public class NotificationDetailWeiboActivity extends NotificationDetailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void storeNotificationInfo() {
        // Stores the current enable flag and call pattern from the base activity under the Weibo
        // keys.
        SharedPrefs.storeNotificationWeibo(this, notificationEnable);
        SharedPrefs.storeNotificationCallPatternWeibo(this, notificationState);
    }

    @Override
    public void restoreNotificationInfo() {
        // The saved pattern is applied as an int first, and the enable flag is set after it.
        setNotificationCallPattern(SharedPrefs.getNotificationCallPatternWeibo(this).getInt());
        setNotificationEnable(SharedPrefs.getNotificationWeibo(this));
    }

    @Override
    public void storeNotificationFilter() {
        // 微博フィルタリング無し
    }

    @Override
    public void restoreNotificationFilter() {
        // 微博フィルタリング無し
    }

    /**
     * An empty list comes back every time because Weibo has no contact filter.
     */
    @Override
    public List<ContactData> getContactList() {
        // 微博フィルタリング無し
        return new ArrayList<>();
    }

    @Override
    public void permissionCheck() {
        // 微博の権限確認なし
    }
}
