/*
 * Facebook notification settings screen that serves two variants chosen by the
 * mNotificationContent key: plain Facebook and Facebook Messenger. Each variant saves and restores
 * its own enable flag and call pattern through separate SharedPrefs keys. The contact filter is
 * always off for both, the contact list is always a new empty list, and permissionCheck does
 * nothing.
 */
package jp.co.norvazo.cal.w770.activity;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import jp.co.norvazo.cal.w770.model.ContactData;
import jp.co.norvazo.cal.w770.util.SharedPrefs;
import jp.co.norvazo.cal.w770.view.SNSFriendArrayAdapter;

/**
 * 着信・通知設定 Facebook通知設定画面
 */
public class NotificationDetailFacebookActivity extends NotificationDetailActivity {

    private SNSFriendArrayAdapter mAdapter;

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void storeNotificationInfo() {
        // Only these two keys are recognised; any other key stores nothing. equals is called on
        // the field, so mNotificationContent must be non-null here.
        if (mNotificationContent.equals("notification_content_facebook")) {
            SharedPrefs.storeNotificationFacebook(this, notificationEnable);
            SharedPrefs.storeNotificationCallPatternFacebook(this, notificationState);
        } else if (mNotificationContent.equals("notification_content_facebook_messenger")) {
            SharedPrefs.storeNotificationFacebookMessenger(this, notificationEnable);
            SharedPrefs.storeNotificationCallPatternFacebookMessenger(this, notificationState);
        }
    }

    @Override
    public void restoreNotificationInfo() {
        if (mNotificationContent.equals("notification_content_facebook")) {
            // The call pattern is restored before the enable flag, in the same order as the store
            // path writes them.
            setNotificationCallPattern(SharedPrefs.getNotificationCallPatternFacebook(this).getInt());
            setNotificationEnable(SharedPrefs.getNotificationFacebook(this));
        } else if (mNotificationContent.equals("notification_content_facebook_messenger")) {
            setNotificationCallPattern(SharedPrefs.getNotificationCallPatternFacebookMessenger(this).getInt());
            setNotificationEnable(SharedPrefs.getNotificationFacebookMessenger(this));
        }
    }

    @Override
    public void storeNotificationFilter() {
        if (mNotificationContent.equals("notification_content_facebook")) {
            // The filter is written as false for either variant, so filtering never turns on from
            // this screen.
            SharedPrefs.storeNotificationFilterEnableFacebook(this, false);
        } else if (mNotificationContent.equals("notification_content_facebook_messenger")) {
            SharedPrefs.storeNotificationFilterEnableFacebookMessenger(this, false);
        }
    }

    @Override
    public void restoreNotificationFilter() {
        if (mNotificationContent.equals("notification_content_facebook")) {
            // Both branches set the same false value; an unrecognised key leaves the filter UI as
            // it was.
            setNotificationFilterEnable(false);
        } else if (mNotificationContent.equals("notification_content_facebook_messenger")) {
            setNotificationFilterEnable(false);
        }
    }

    @Override
    public List<ContactData> getContactList() {
        // A new empty list each time, so there are no contacts to pick.
        return new ArrayList<>();
    }

    @Override
    public void permissionCheck(){}
}
