/*
 * Manages SMS notification settings, with an optional filter that limits notifications to chosen
 * contacts, and guides the user through the SMS-receive and contacts-read permissions.
 * permissionCheck asks for SMS first and for contacts only once SMS is granted and filtering is
 * on, each through a one-button dialog that opens the system request. onRequestPermissionsResult
 * turns notifications or filtering off on denial, or loads the contact list on grant. Ticked
 * contact IDs are saved as one comma-separated string, which getContactList reads back to tick
 * contacts again.
 */
package jp.co.norvazo.cal.w770.activity;

import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.RECEIVE_SMS;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import java.util.ArrayList;
import java.util.List;

import jp.co.norvazo.cal.w770.R;
import jp.co.norvazo.cal.w770.model.ContactData;
import jp.co.norvazo.cal.w770.util.SharedPrefs;

public class NotificationDetailSmsActivity extends NotificationDetailActivity {
    /* ------------------------------------------------------------------------ */
    /* 変数定義 */
    /* ------------------------------------------------------------------------ */

    //权限检查済みフラグ
    private boolean permissionChecked;


    //检查权限对话框
    private Dialog reqPermDialog = null;


    /* ------------------------------------------------------------------------ */
    /* Activityライフサイクル */
    /* ------------------------------------------------------------------------ */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This runs before super.onCreate, so whenever contacts permission is missing the stored
        // filter flag is already false by the time the base class starts.
        if (PermissionChecker.checkSelfPermission(NotificationDetailSmsActivity.this, READ_CONTACTS)
                    != PermissionChecker.PERMISSION_GRANTED) {
                SharedPrefs.storeNotificationFilterEnableSms(this, false);
        }
        permissionChecked = false;
        super.onCreate(savedInstanceState);
    }

    /**
     * 画面再開時
     * 権限チェック
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Checking again on every resume means permissions changed while the screen was in the
        // background are picked up.
        permissionCheck();
    }

    /**
     * 画面停止時
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 权限请求的回调
     *
     * @param requestCode 请求码
     * @param permissions 请求的权限
     * @param grantResults 各权限的授予结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // requestCode is not checked; results are matched by permission name, and each granted one
        // reloads the contact list.
        for (int i = 0; i < permissions.length; i++) {
            switch (permissions[i]) {
                case RECEIVE_SMS:
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        setNotificationEnable(false);
                    }else{
                        initContactListView();

                        // firstViewSms runs while getNotificationSmsFirstPermission returns true,
                        // and storeNotificationSmsFirstPermission is called right after it.
                        if(SharedPrefs.getNotificationSmsFirstPermission(this)){
                            firstViewSms();
                            SharedPrefs.storeNotificationSmsFirstPermission(this);
                        }
                    }
                    break;
                case READ_CONTACTS:
                    // A contacts denial switches filtering off and saves that through
                    // storeNotificationFilter.
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        setNotificationFilterEnable(false);
                        storeNotificationFilter();
                    }else{
                        initContactListView();

                        if(SharedPrefs.getNotificationSmsFirstPermission(this)){
                            firstViewSms();
                            SharedPrefs.storeNotificationSmsFirstPermission(this);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        permissionChecked = false;
    }


    /* ------------------------------------------------------------------------ */
    /* 抽象メソッド実装 */
    /* ------------------------------------------------------------------------ */
    @Override
    public void storeNotificationInfo() {
        StringBuilder contactId = new StringBuilder();

        ContactData contactData;
        // Example: with contacts 12 and 40 ticked, the saved filter is "12,40,"; with none ticked,
        // it is an empty string.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            contactData = mAdapter.getItem(i);
            if (contactData.isChecked) {
                contactId.append(contactData._id);
                contactId.append(",");
            }
        }
        SharedPrefs.storeNotificationSms(this, notificationEnable);
        SharedPrefs.storeNotificationSmsFilter(this, contactId.toString());
        SharedPrefs.storeNotificationCallPatternSms(this, notificationState);
    }

    @Override
    public void restoreNotificationInfo() {
        //權限檢查
        permissionCheck();

        // permissionCheck above runs before the stored enable flag is applied here, so it tests
        // whatever notificationEnable already holds.
        setNotificationCallPattern(SharedPrefs.getNotificationCallPatternSms(this).getInt());
        setNotificationEnable(SharedPrefs.getNotificationSms(this));
    }

    @Override
    public void storeNotificationFilter() {
        // The flag is saved from the button state first; turning filtering on then calls
        // permissionCheck so contacts access is requested if it is missing.
        SharedPrefs.storeNotificationFilterEnableSms(this, btnFilteringEnable.isActivated());
        if(btnFilteringEnable.isActivated()){
            permissionCheck();
        }
    }

    @Override
    public void restoreNotificationFilter() {
        setNotificationFilterEnable(SharedPrefs.getNotificationFilterEnableSms(this));
    }

    @Override
    public List<ContactData> getContactList() {
        List<ContactData> contactList = new ArrayList<>();
        Cursor c = null;
        try {
            // Only contacts flagged as having a phone number are returned, as their ID and display
            // name.
            c = getContentResolver().query(
                    ContactsContract.Contacts.CONTENT_URI,
                    new String[] {
                            ContactsContract.Contacts._ID,
                            ContactsContract.Contacts.DISPLAY_NAME},
                    ContactsContract.Contacts.HAS_PHONE_NUMBER + "=?", new String[]{"1"},
                    null);
            if (c != null) {
                while (c.moveToNext()) {
                    ContactData contactData = new ContactData();
                    contactData._id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                    contactData.displayName = c.getString(
                            c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    contactList.add(contactData);
                }
            }
        } catch (Exception e) {
            // 取得失敗時はそれまでに取得した連絡先を使用
        } finally {
            // The cursor is closed in finally even when reading stops on an exception, and the
            // contacts read up to that point are kept.
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        // String.split drops trailing empty strings, so "12,40," yields "12" and "40"; each
        // contact whose _id matches one of them is ticked.
        String[] contactFilter = SharedPrefs.getNotificationSmsFilter(this).split(",");
        if(contactFilter.length > 0) {
            for (ContactData contactData : contactList) {
                for (String filterId : contactFilter) {
                    if(contactData._id.equals(filterId)) {
                        contactData.isChecked = true;
                        break;
                    }
                }
            }
        }

        View btnAllSelect = (View)findViewById(R.id.notification_filtering_all_select);
        // All-select starts active and is cleared by the first unticked contact, so it stays
        // active for an empty list or when every contact is ticked.
        btnAllSelect.setActivated(true);
        for (ContactData contactData : contactList) {
            if (!contactData.isChecked) {
                btnAllSelect.setActivated(false);
                break;
            }
        }

        return contactList;
    }

    @Override
    public void permissionCheck() {
        // 通知有効かつ未チェックの場合のみ実行
        if(notificationEnable && !permissionChecked) {
            List<String[]> needReqPerm = new ArrayList<>();
            // SMS受信権限をリクエスト
            if (ContextCompat.checkSelfPermission(this, RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
                // SMS permission is requested first and the method returns, so the contacts
                // request waits for a later call after SMS is granted; both requests use code 101.
                showReqPermDialog(101,
                        new String[]{RECEIVE_SMS},
                        getString(R.string.info_perm_msg_sms));
                return;
            }
            // 连携筛选为有效状态，联络先权限不足时
            if(SharedPrefs.getNotificationFilterEnableSms(this)) {
                // 連絡先読出権限をリクエスト
                if (ContextCompat.checkSelfPermission(this, READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    // Contacts access is requested only while the stored filter flag is on.
                    showReqPermDialog(101,
                            new String[]{READ_CONTACTS},
                            getString(R.string.info_perm_msg_contact));
                    return;
                }
            }
        }
    }

    /**
     * 显示权限确认对话框
     *
     * @param requestCode 权限请求码
     * @param request 权限数组
     * @param message 对话框显示信息
     */
    protected void showReqPermDialog(final int requestCode, final String[] request, String message) {
        // A non-null reqPermDialog means a dialog is already up, so further requests are dropped
        // until its button clears the field.
        if(reqPermDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message);
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ActivityCompat.requestPermissions(NotificationDetailSmsActivity.this,
                            request, requestCode);
                    reqPermDialog = null;
                }
            });
            // ダイアログ外タッチで閉じないように設定
            builder.setCancelable(false);
            // With cancelable false, neither back nor an outside touch dismisses it, so the yes
            // button, which starts the system request, is the only way out.
            reqPermDialog = builder.create();
            if(!reqPermDialog.isShowing()) {
                reqPermDialog.show();
            }
        }
    }
}
