/*
 * Viber notification settings screen that persists just the on/off state and the call pattern; the
 * contact filter and permission steps are left empty.
 */
package jp.co.norvazo.cal.w770.activity;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import jp.co.norvazo.cal.w770.model.ContactData;
import jp.co.norvazo.cal.w770.util.SharedPrefs;

/**
 * Viberの通知設定画面.
 */
public class NotificationDetailViberActivity extends NotificationDetailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void storeNotificationInfo() {
        // Saves notificationEnable and notificationState, both held by the base activity, under
        // the Viber keys.
        SharedPrefs.storeNotificationViber(this, notificationEnable);
        SharedPrefs.storeNotificationCallPatternViber(this, notificationState);
    }

    @Override
    public void restoreNotificationInfo() {
        // The call pattern is read back as an int and set before the enable flag.
        setNotificationCallPattern(SharedPrefs.getNotificationCallPatternViber(this).getInt());
        setNotificationEnable(SharedPrefs.getNotificationViber(this));
    }

    @Override
    public void storeNotificationFilter() {
        // Viberフィルタリング無し
    }

    @Override
    public void restoreNotificationFilter() {
        // Viberフィルタリング無し
    }

    /**
     * The list is always empty, since Viber notifications have no contact filtering here.
     */
    @Override
    public List<ContactData> getContactList() {
        // Viberフィルタリング無し
        return new ArrayList<>();
    }

    @Override
    public void permissionCheck() {
        // Viberの権限確認なし
    }
}
