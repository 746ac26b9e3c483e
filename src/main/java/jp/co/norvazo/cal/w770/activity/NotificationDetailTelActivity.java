/*
 * Settings screen for call notifications. It saves the on/off switch, the call pattern and a
 * comma-joined list of checked contact ids, and it asks for phone-state, call-log and contacts
 * permissions one at a time. permissionCheck picks the first missing permission and shows an
 * explanation dialog that can't be cancelled; pressing Yes there makes the system request.
 * onRequestPermissionsResult then turns notification or filtering off on refusal, or fills the
 * contact list when contacts access is granted. getContactList reads the contacts that have a
 * phone number and ticks those whose ids are in the saved filter.
 */
package jp.co.norvazo.cal.w770.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import java.util.ArrayList;
import java.util.List;

import jp.co.norvazo.cal.w770.R;
import jp.co.norvazo.cal.w770.model.ContactData;
import jp.co.norvazo.cal.w770.util.SharedPrefs;

/**
 * 電話の通知設定画面.
 */
public class NotificationDetailTelActivity extends NotificationDetailActivity {
    /**
     * パーミッション確認ダイアログ
     */
    private Dialog reqPermDialog = null;

    /**
     * Set true just before the contacts dialog is shown and cleared in onRequestPermissionsResult;
     * while it is true, permissionCheck returns at once.
     */
    private boolean permissionChecked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so if contacts access has been withdrawn the stored
        // contact-filter flag is already off when the base class's creation runs.
        int permissionReadContactsCheck = PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        if (permissionReadContactsCheck != PermissionChecker.PERMISSION_GRANTED) {
            // 連絡先の権限がない場合は連絡先フィルタリングを無効にする
            SharedPrefs.storeNotificationFilterEnableTel(this, false);
        }
        permissionChecked = false;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // firstView runs on each resume while this preference reads true; onPause calls
        // storeNotificationTelFirst every time the screen leaves the foreground.
        if (SharedPrefs.getNotificationTelFirst(this)) {
            firstView();
        }

        // Checked on every resume, so a permission withdrawn in system settings is asked for again
        // while notification is on.
        permissionCheck();
    }

    @Override
    protected void onPause() {
        super.onPause();

        SharedPrefs.storeNotificationTelFirst(this);
    }

    @Override
    protected void onDestroy() {
        // Dismissing the dialog here keeps its window from outliving the activity.
        if (reqPermDialog != null) {
            reqPermDialog.dismiss();
            reqPermDialog = null;
        }
        super.onDestroy();
    }

    /**
     * permission confirm complete close.
     *
     * @param requestCode  requestCode.
     * @param permissions  permissions.
     * @param grantResults grantResults.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Every request uses code 101, so results are told apart by permission name rather than by
        // request code.
        for (int i = 0; i < permissions.length; i++) {
            switch (permissions[i]) {
                case Manifest.permission.READ_PHONE_STATE:
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        // 拒否された場合。通知設定を無効にする。その後保存して終了する。
                        setNotificationEnable(false);

                        storeNotificationInfo();
                    }
                    break;
                case Manifest.permission.READ_CONTACTS:
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        // Contacts can now be read, so the list is built. On the first grant,
                        // which a preference tracks, every contact is ticked and the all-select
                        // button is shown as on.
                        initContactListView();
                        if (SharedPrefs.getNotificationTelFirstPermission(this)) {
                            // 初回の起動時で許可だった場合はチェックを全て選択状態とする
                            if (mAdapter != null) {
                                mAdapter.allSelect();
                                // 一斉選択ボタンのボタンをON状態にする
                                View selectAll = findViewById(R.id.notification_filtering_all_select);
                                selectAll.setActivated(true);
                            }
                            SharedPrefs.storeNotificationTelFirstPermission(this);
                        }
                    } else {
                        // 連絡先参照を許可されなかった場合は連絡先フィルタリング機能を無効にする。
                        setNotificationFilterEnable(false);
                        storeNotificationFilter();
                    }
                    break;
                case Manifest.permission.READ_CALL_LOG:
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        setNotificationEnable(false);

                        storeNotificationInfo();
                    }
                    break;
                default:
                    break;
            }
        }
        // Cleared after any result so the next permissionCheck may ask again. A refused call-log
        // result turns call notification off, like phone state.
        permissionChecked = false;
    }

    @Override
    public void storeNotificationInfo() {
        StringBuilder builder = new StringBuilder();
        // Builds the filter string from the checked items, each id followed by a comma; with ids
        // 12 and 57 checked the result is 12,57, including the trailing comma.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            ContactData data = mAdapter.getItem(i);
            if (data.isChecked) {
                builder.append(data._id).append(",");
            }
        }
        SharedPrefs.storeNotificationTel(this, notificationEnable);
        SharedPrefs.storeNotificationTelFilter(this, builder.toString());
        SharedPrefs.storeNotificationCallPatternTel(this, notificationState);
    }

    @Override
    public void restoreNotificationInfo() {
        // Runs before the stored values are applied, so it sees notificationEnable as it stood
        // before this restore.
        permissionCheck();

        setNotificationCallPattern(SharedPrefs.getNotificationCallPatternTel(this).getInt());
        setNotificationEnable(SharedPrefs.getNotificationTel(this));
    }

    @Override
    public void storeNotificationFilter() {
        // The toggle's activated state is the value saved. Turning filtering on also starts a
        // permission check, so contacts access can be asked for.
        SharedPrefs.storeNotificationFilterEnableTel(this, btnFilteringEnable.isActivated());

        if (btnFilteringEnable.isActivated()) {
            permissionCheck();
        }
    }

    @Override
    public void restoreNotificationFilter() {
        setNotificationFilterEnable(SharedPrefs.getNotificationFilterEnableTel(this));
    }

    @SuppressLint("Range")
    @Override
    public List<ContactData> getContactList() {
        List<ContactData> arrayList = new ArrayList<>();
        Cursor cursor = null;
        try {

            Uri contactsUri = ContactsContract.Contacts.CONTENT_URI;
            String[] projection = new String[]{
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME,
            };
            // Only contacts with at least one phone number are read; a null sort order leaves the
            // provider's default order.
            String selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + "=?";
            String[] selectionArgs = new String[]{"1"};
            String sortOrder = null;
            cursor = getContentResolver().query(contactsUri, projection, selection, selectionArgs, sortOrder);

            // A null cursor leaves the list empty. An exception partway through keeps the contacts
            // read so far, and the finally block closes the cursor either way.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ContactData contactData = new ContactData();
                    contactData._id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    contactData.displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    arrayList.add(contactData);
                }
            }

        } catch (Exception e) {
            // 取得に失敗した場合はそれまでに取得できた連絡先で続ける
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        String filterValue = SharedPrefs.getNotificationTelFilter(this);
        // split drops trailing empty strings, so 12,57, yields 12 and 57. Each contact whose id
        // equals one of them is ticked, stopping at the first match.
        String[] filterArray = filterValue.split(",");
        if (filterArray.length > 0) {
            for (ContactData contactData : arrayList) {
                for (String filterStr : filterArray) {
                    if (contactData._id.equals(filterStr)) {
                        contactData.isChecked = true;
                        break;
                    }
                }
            }
        }
        // 一斉選択ボタンの設定を更新
        View btn = findViewById(R.id.notification_filtering_all_select);
        // The button starts as on and turns off at the first unticked contact, so it stays on only
        // when every contact is ticked, which includes an empty list.
        btn.setActivated(true);
        for (ContactData contactData : arrayList) {
            if (!contactData.isChecked) {
                btn.setActivated(false);
                break;
            }
        }
        return arrayList;
    }

    @Override
    public void permissionCheck() {
        // Nothing is asked while notification is off or while a contacts dialog is waiting for its
        // result.
        if (!notificationEnable || permissionChecked) {
            return;
        }

        List<String> permissionCheckList = new ArrayList<>();

        int permissionReadPhoneStateCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        // Phone state is asked for first and call log second. Each missing one shows its dialog
        // and returns, so one call raises at most one dialog.
        if (permissionReadPhoneStateCheck != PackageManager.PERMISSION_GRANTED) {
            showReqPermDialog(101, new String[]{Manifest.permission.READ_PHONE_STATE}, getString(R.string.info_perm_msg_call));
            return;
        }

        int permissionReadPhoneCallLOgCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG);
        if (permissionReadPhoneCallLOgCheck != PackageManager.PERMISSION_GRANTED) {
            showReqPermDialog(101, new String[]{Manifest.permission.READ_CALL_LOG}, getString(R.string.info_perm_msg_call_log));
            return;
        }

        // Contacts access is needed only when filtering is on.
        if (SharedPrefs.getNotificationFilterEnableTel(this)) {
            int permissionReadContactsCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
            if (permissionReadContactsCheck != PackageManager.PERMISSION_GRANTED) {
                permissionCheckList.add(Manifest.permission.READ_CONTACTS);
            }
        }

        if (permissionCheckList.size() > 0) {
            permissionChecked = true;
            showReqPermDialog(101, new String[]{Manifest.permission.READ_CONTACTS}, getString(R.string.info_perm_msg_contact));
        }
    }

    protected void showReqPermDialog(final int requestCode, final String[] request, String msg) {

        // A dialog that is already held is left in place, so a second request made while one is
        // open is dropped.
        if (reqPermDialog != null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The field is cleared once Yes is pressed, which lets the next check show a new
                // dialog; setCancelable(false) leaves Yes as the only way to close it.
                ActivityCompat.requestPermissions(NotificationDetailTelActivity.this, request, requestCode);
                reqPermDialog = null;
            }
        });
        builder.setCancelable(false);
        reqPermDialog = builder.create();
        if (reqPermDialog.isShowing()) return;
        reqPermDialog.show();
    }
}
