/*
 * Settings screen for Gmail notifications. It saves the enable flag, the call pattern, the
 * per-contact filter and the other-accounts option, and runs a contacts-permission flow around the
 * filter. A single static NotificationGmailActivity helper is created once by gmailSetup and
 * rebound on each onCreate; it does the account checks, shows the access alert and receives
 * forwarded activity results. When the filter is on and READ_CONTACTS is missing,
 * showReqPermDialog asks first and then requests code 101, and onRequestPermissionsResult either
 * refreshes the helper's account list or forces the filter off. Checked contact ids go through a
 * comma-joined preference string that getContactList reads back.
 */
package jp.co.norvazo.cal.w770.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;

import jp.co.norvazo.cal.w770.R;
import jp.co.norvazo.cal.w770.model.ContactData;
import jp.co.norvazo.cal.w770.util.GmailNotification;
import jp.co.norvazo.cal.w770.util.Logger;
import jp.co.norvazo.cal.w770.util.SharedPrefs;
import jp.co.norvazo.cal.w770.view.WatchTextView;

/**
 * 着信・通知設定 GMail通知設定画面
 */
public class NotificationDetailGMailActivity extends NotificationDetailActivity {

    /**
     * Mirrors the other-accounts switch; its click listener toggles it and storeNotificationInfo
     * writes it.
     */
    protected volatile boolean otherThanGoogleAccountWillNotifyAllEnable = false;
    /**
     * Checked in onResume together with the contacts permission; when true and the permission is
     * missing, the filter is forced off.
     */
    protected volatile boolean noAccount = false;
    /**
     * Set when READ_CONTACTS is granted, so the next VerificationOfTargetAccountCompleted call
     * reloads the list and may show the first-time alert; that call resets it.
     */
    protected volatile boolean contactPermissionGranted = false;
    /**
     * Static, so it is shared by every instance of this screen and outlives a single activity;
     * gmailSetup rebinds it to the current one.
     */
    public static volatile NotificationGmailActivity notificationGmailActivity;
    /**
     * Holds the last result passed to VerificationOfTargetAccountCompleted.
     */
    private int allAccountsAllowed;
    private GoogleApiClient client;
    /**
     * Non-null while a permission rationale dialog exists; showReqPermDialog builds no second
     * dialog until the Yes button clears this.
     */
    private Dialog reqPermDialog = null;


    @Override
    protected void onCreate(final Bundle bundle) {
        // Runs before super.onCreate, so the static helper is non-null and bound to this activity
        // by the time anything later in onCreate uses it.
        gmailSetup();
        super.onCreate(bundle);

        findViewById(R.id.sw_other_than_google_account_will_notify_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the flag, updates the label and saves at once, so the switch needs no
                // separate save step.
                setOtherThanGoogleAccountWillNotifyAllEnable(!otherThanGoogleAccountWillNotifyAllEnable);
                storeNotificationInfo();
            }
        });
        initContactListView(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void gmailSetup(){
        // On first use the helper is created and the last-notification and all-Gmail check times
        // are updated. Later calls only rebind the existing helper to this activity and leave
        // those times as they are.
        if (notificationGmailActivity == null) {
           notificationGmailActivity = new NotificationGmailActivity();
           notificationGmailActivity.setup(this);
            GmailNotification.updateLastNotificationTime();
            GmailNotification.updateAllGmailNotificationCheckTime();
            Logger.v("gmailSetup()");
        }else{
            notificationGmailActivity.setup(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // アクセス権が許可されていない場合は、OFFのままにするよう強制する。
        if ((PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)) && noAccount) {
            // This runs only when noAccount is also true; with an account present, a missing
            // permission leaves the filter as stored.
            setBtnFilteringDisable();
        }
    }

    /**
     * アクセス権限選択後に呼ばれる。
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Each requested permission is handled by name, and grantResults is indexed in step with
        // permissions.
        for (int i = 0; i < permissions.length; i++) {
            switch (permissions[i]) {
                case Manifest.permission.GET_ACCOUNTS:
                    Logger.v("Manifest.permission.GET_ACCOUNTS.");
                    Logger.d("[#659] updateGmailAccountListAndRequestGmailPermissionForDlg");
                    // GET_ACCOUNTS refreshes the helper's account list whatever its grant result
                    // is.
                    notificationGmailActivity.updateGmailAccountListAndRequestGmailPermissionForDlg(this);
                    break;
                case Manifest.permission.READ_CONTACTS:
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        // 連絡先のアクセス権を許可したときは、GmaiLアカウント許可状況一覧を更新する。
                        // 連絡先のアクセス権を不許可にしたときは、フィルタ設定をFalseに設定する。
                        contactPermissionGranted = true;
                        Logger.d("[#659] updateGmailAccountListAndRequestGmailPermissionForDlg");
                        notificationGmailActivity.updateGmailAccountListAndRequestGmailPermissionForDlg(this);
                    } else {
                        // A denial turns the filter off in both the UI and the preferences, and
                        // storeNotificationInfo then saves the rest of the screen's state.
                        setBtnFilteringDisable();
                        storeNotificationInfo();
                    }
            }
        }
    }

    /**
     * Takes the result of the account check. For -1 the value is only recorded, because every path
     * under that branch returns. After a contacts grant, the method clears the grant flag, reloads
     * the list and, while the first-permission preference is set, shows the access alert and calls
     * storeNotificationGmailFirstPermission. Otherwise it shows the alert only when no filter info
     * dialog is showing and both Gmail notifications and the filter are on.
     */
    public void VerificationOfTargetAccountCompleted(int result){
        allAccountsAllowed = result;
        if (result == -1) {
            if (SharedPrefs.getNotificationGmail(this) & SharedPrefs.getNotificationFilterEnableGmail(this)) {
                if(notificationGmailActivity.filterInfoDlg != null) {
                    if(notificationGmailActivity.filterInfoDlg.isShowing()) {
                        return;
                    }
                }
            }
            return;
        }
        // onRequestPermissionsResultから連絡先アクセス権限が取得できたときはコール。
        if (contactPermissionGranted) {
            // Cleared first, so the next call takes the other branch.
            contactPermissionGranted = false;
            initContactListView(true);
            // 通知アクセスを求めるダイアログを表示する。
            if (SharedPrefs.getNotificationGmailFirstPermission(this)) {
                firstViewGmail();
                NotificationGmailActivity.notAllowedCount = result;
                Logger.d("[#659] showAlert");
                notificationGmailActivity.showAlert(R.string.must_have_access_to_the_gmail);
                SharedPrefs.storeNotificationGmailFirstPermission(this);
            }
        } else {
            // ダイアログ表示中は何もしない。
            if(notificationGmailActivity.filterInfoDlg != null) {
                if(notificationGmailActivity.filterInfoDlg.isShowing()) {
                    return;
                }
            }
            if (SharedPrefs.getNotificationGmail(this) & SharedPrefs.getNotificationFilterEnableGmail(this)) {
                NotificationGmailActivity.notAllowedCount = result;
                Logger.d("[#659] showAlert");
                notificationGmailActivity.showAlert(R.string.must_have_access_to_the_gmail);
            }
        }
    }

    @Override
    public void storeNotificationInfo() {
        // Joins the checked contact ids, each followed by a comma; for example, ids 3 and 7 give
        // "3,7,". getContactList splits this back, and String.split drops the trailing empty
        // piece.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            ContactData data = mAdapter.getItem(i);
            if (data.isChecked) {
                builder.append(data._id);
                builder.append(",");
            }
        }
        boolean onOrOff = SharedPrefs.getNotificationGmail(this);
        boolean filter = SharedPrefs.getNotificationFilterEnableGmail(this);
        // Gmail通知設定がON、かつメールアドレスフィルタ設定が有効の場合
        if (notificationEnable && !onOrOff && filter) {
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)) {
                // Because the filter preference is on, permissionCheck shows the request dialog
                // for the missing permission.
                permissionCheck();
            }else{
                // すでにアクセス権が許可されている場合、アクセス権確認ダイアログは自動では表示されないので、ここで自分で表示させる。
                Logger.d("[#659] showAlert");
                notificationGmailActivity.showAlert(R.string.must_have_access_to_the_gmail);
                // Saved ahead of the final writes, so the stored flag already reads on when
                // isNotAllAllowed asks the helper to refresh accounts.
                SharedPrefs.storeNotificationGmail(this, notificationEnable);
                isNotAllAllowed();
            }
        }
        // These writes run on every path, including after the permission branch above.
        SharedPrefs.storeNotificationGmail(this, notificationEnable);
        SharedPrefs.storeNotificationCallPatternGMail(this, notificationState);
        SharedPrefs.storeOtherThanGoogleAccountWillNotifyAll(this, otherThanGoogleAccountWillNotifyAllEnable);
        SharedPrefs.storeNotificationGmailFilter(this, builder.toString());
    }

    @Override
    public void restoreNotificationInfo() {
        setNotificationCallPattern(SharedPrefs.getNotificationCallPatternGMail(this).getInt());
        setNotificationEnable(SharedPrefs.getNotificationGmail(this));
        setOtherThanGoogleAccountWillNotifyAllEnable(SharedPrefs.getOtherThanGoogleAccountWillNotifyAll(this));
    }

    /**
     * Puts the filter into its off state directly: the disable button becomes active, the
     * other-accounts row is removed from the layout, the info view is hidden but keeps its space,
     * and the preference is set to false.
     */
    public void setBtnFilteringDisable(){
        ((ImageButton) findViewById(R.id.notification_filtering_disable)).setActivated(true);
        ((ImageButton) findViewById(R.id.notification_filtering_enable)).setActivated(false);
        findViewById(R.id.ll_other_than_google_account_will_notify_all).setVisibility(View.GONE);
        findViewById(R.id.notification_filtering_info).setVisibility(View.INVISIBLE);
        SharedPrefs.storeNotificationFilterEnableGmail(this, false);
    }

    @Override
    public void storeNotificationFilter() {
        // The check times below are updated before the comparison, so they refresh even when the
        // filter did not change.
        boolean currentFilterVal = SharedPrefs.getNotificationFilterEnableGmail(this);
        boolean BTNFilterVal = btnFilteringEnable.isActivated();
        GmailNotification.updateLastNotificationTime();
        GmailNotification.updateAllGmailNotificationCheckTime();
        // The stored value already matches the button, so there is nothing to store or ask for.
        if (currentFilterVal == BTNFilterVal) {
            return;
        }

        SharedPrefs.storeNotificationFilterEnableGmail(this, btnFilteringEnable.isActivated());
        isNotAllAllowed();
        // アクセス権が許可されていない状態で、フィルタONの場合、且つ不許可のアカウントが存在する場合、許可を求めるようにする。
        if (BTNFilterVal && NotificationGmailActivity.isNotAllAllowed()) {
            if (notificationEnable && (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS))) {
                showReqPermDialog(101, new String[]{Manifest.permission.READ_CONTACTS}, getString(R.string.info_perm_msg_contact));
            }
        }
        SharedPrefs.storeNotificationFilterEnableGmail(this, btnFilteringEnable.isActivated());
    }

    /**
     * Starts the helper's account refresh for this activity and returns false regardless; the
     * callers in this class ignore the return value.
     */
    public boolean isNotAllAllowed() {
        Logger.d("[#659] updateGmailAccountListAndRequestGmailPermissionForDlg");
        notificationGmailActivity.updateGmailAccountListAndRequestGmailPermissionForDlg(this);
        return false;
    }

    @Override
    public void restoreNotificationFilter() {
        // Reads the saved Gmail flag and filter, then applies the filter to the UI between two
        // refreshes of the check times. When both are on and some account is not allowed, it asks
        // for the contacts permission, or reloads the list and shows the access alert if the
        // permission is already granted.
        boolean onOrOff = SharedPrefs.getNotificationGmail(this);
        boolean filter = SharedPrefs.getNotificationFilterEnableGmail(this);

        GmailNotification.updateLastNotificationTime();
        GmailNotification.updateAllGmailNotificationCheckTime();
        setNotificationFilterEnable(filter);
        GmailNotification.updateLastNotificationTime();
        GmailNotification.updateAllGmailNotificationCheckTime();
        // アクセス権が許可されていない状態で、Gmail設定がON、且つフィルタONの場合、且つ不許可のアカウントが存在する場合、許可を求めるようにする。
        if (onOrOff && filter && NotificationGmailActivity.isNotAllAllowed()) {
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)) {
                showReqPermDialog(101, new String[]{Manifest.permission.READ_CONTACTS}, getString(R.string.info_perm_msg_contact));
            } else {
                initContactListView(true);
                Logger.d("[#659] showAlert");
                notificationGmailActivity.showAlert(R.string.must_have_access_to_the_gmail);
            }
        }
    }

    @Override
    public List<ContactData> getContactList() {
        // Loads contacts through the helper's context and marks each one whose _id appears in the
        // stored comma list, setting isChecked on the loaded objects themselves.
        List<ContactData> list = GmailNotification.getMailContactList(notificationGmailActivity.getG_Context());
        String[] ids = SharedPrefs.getNotificationGmailFilter(this).split(",");
        if (ids.length > 0) {
            for (ContactData data : list) {
                for (String id : ids) {
                    if (data._id.equals(id)) {
                        data.isChecked = true;
                        break;
                    }
                }
            }
        }

        // 初期値は全て選択状態。
        View btnAllSelect = findViewById(R.id.notification_filtering_all_select);
        // Select-all starts active and the first unchecked contact clears it, so an empty list
        // leaves it active.
        btnAllSelect.setActivated(true);
        for (ContactData data : list) {
            if (!data.isChecked) {
                btnAllSelect.setActivated(false);
                break;
            }
        }
        return list;
    }

    @Override
    protected void setNotificationFilterEnable(boolean enabled) {
        // The other-accounts row is shown only while the filter is enabled.
        super.setNotificationFilterEnable(enabled);

        if (enabled)
            findViewById(R.id.ll_other_than_google_account_will_notify_all).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.ll_other_than_google_account_will_notify_all).setVisibility(View.GONE);
    }

    /**
     * Does nothing while the filter preference is off. With it on, a missing permission leads to
     * the request dialog. With the permission granted, the list is reloaded, and the access alert
     * is shown and the first-permission preference updated only while that preference is set.
     */
    @Override
    public void permissionCheck(){
        // フィルタ設定がONの場合、連絡帳のアクセス権をチェックする。
        if (SharedPrefs.getNotificationFilterEnableGmail(this)) {
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)) {
                showReqPermDialog(101, new String[]{Manifest.permission.READ_CONTACTS}, getString(R.string.info_perm_msg_contact));
            } else {
                initContactListView(true);
                // 通知アクセスを求めるダイアログを表示する。
                if (SharedPrefs.getNotificationGmailFirstPermission(this)) {
                    firstViewGmail();
                    Logger.d("[#659] showAlert");
                    notificationGmailActivity.showAlert(R.string.must_have_access_to_the_gmail);
                    SharedPrefs.storeNotificationGmailFirstPermission(this);
                }
            }
        }
    }

    /**
     * From Android N on (per isAfterVersionN) the label always reads does-not-notify and the
     * switch is hidden, whatever the flag; below N the label and the switch follow the flag. The
     * field is set in both cases, so storeNotificationInfo still saves it.
     */
    protected void setOtherThanGoogleAccountWillNotifyAllEnable(boolean enable) {
        otherThanGoogleAccountWillNotifyAllEnable = enable;
        WatchTextView tv = (WatchTextView) findViewById(R.id.tv_other_than_google_account_will_notify_all);
        if (isAfterVersionN()) {
            tv.setText(getString(R.string.other_than_google_account_does_not_notify_all));
            findViewById(R.id.sw_other_than_google_account_will_notify_all).setVisibility(View.GONE);
        } else {
            if(otherThanGoogleAccountWillNotifyAllEnable)
                tv.setText(getString(R.string.other_than_google_account_will_notify_all));
            else
                tv.setText(getString(R.string.other_than_google_account_does_not_notify_all));
            findViewById(R.id.sw_other_than_google_account_will_notify_all).setActivated(otherThanGoogleAccountWillNotifyAllEnable);
        }
    }

    /**
     * 結果をNotificationGmailActivityへ渡す。
     * @param requestCode (番号)
     * @param resultCode  (結果)
     * @param data        (結果から戻されたデータ)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // While no helper exists, results are dropped.
        if (notificationGmailActivity != null) {
            notificationGmailActivity.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * App Indexing API用のアクション。
     */
    public Action getIndexApiAction() {
        // Builds a completed VIEW action for the App Indexing API, which onStop passes when ending
        // the indexing session.
        Thing object = new Thing.Builder()
                .setName("NotificationDetailGail Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Indexing is ended and the client disconnected only when a client exists.
        if (client != null) {
            AppIndex.AppIndexApi.end(client, getIndexApiAction());
            client.disconnect();
        }
    }

    /**
     * Shows a non-cancelable rationale dialog whose Yes button requests the given permissions with
     * requestCode, and the outcome arrives in onRequestPermissionsResult. While an earlier dialog
     * is still pending, further calls do nothing.
     */
    protected void showReqPermDialog(final int requestCode, final String[] request, String message) {
        if(reqPermDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message);
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(NotificationDetailGMailActivity.this, request, requestCode);
                    // Cleared only here, so the next request can build a fresh dialog.
                    reqPermDialog = null;
                }
            });
            builder.setCancelable(false);
            reqPermDialog = builder.create();

            if (!reqPermDialog.isShowing()) {
                reqPermDialog.show();
            }
        }
    }
}
