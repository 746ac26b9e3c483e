/*
 * WhatsApp notification settings screen; only the enable switch and the call pattern are written
 * and read back, and filtering and permission checks do nothing.
 */
package jp.co.norvazo.cal.w770.activity;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import jp.co.norvazo.cal.w770.model.ContactData;
import jp.co.norvazo.cal.w770.util.SharedPrefs;

/**
 * WhatsAppの通知設定画面.
 */
public class NotificationDetailWhatsAppActivity extends NotificationDetailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void storeNotificationInfo() {
        // The base activity's notificationEnable and notificationState are saved under the
        // WhatsApp preference keys.
        SharedPrefs.storeNotificationWhatsApp(this, notificationEnable);
        SharedPrefs.storeNotificationCallPatternWhatsApp(this, notificationState);
    }

    @Override
    public void restoreNotificationInfo() {
        // Restores the call pattern, converted with getInt, before restoring the enable flag.
        setNotificationCallPattern(SharedPrefs.getNotificationCallPatternWhatsApp(this).getInt());
        setNotificationEnable(SharedPrefs.getNotificationWhatsApp(this));
    }

    @Override
    public void storeNotificationFilter() {
        // WhatsAppフィルタリング無し
    }

    @Override
    public void restoreNotificationFilter() {
        // WhatsAppフィルタリング無し
    }

    /**
     * Gives a new empty list, so no contacts appear in the filter for WhatsApp.
     */
    @Override
    public List<ContactData> getContactList() {
        // WhatsAppフィルタリング無し
        return new ArrayList<>();
    }

    @Override
    public void permissionCheck() {
        // WhatsAppの権限確認なし
    }
}
