/*
 * Lists notification sources from NotificationListAdapter and opens the tapped source's detail
 * screen. It passes the row index so the detail screen can look up the same entry again. On each
 * resume it first obeys a one-shot application flag that closes the screen. It then refreshes the
 * rows, registers a BLE write listener that runs the mandatory-version check after a cpc08 write
 * during the connection sequence, and checks notification-listener access. If this package is
 * among the enabled listeners, the listener service is started when not already running. Otherwise
 * a non-cancelable dialog offers the system access settings, shown at most once per activity
 * instance.
 */
package jp.co.norvazo.cal.w770.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import jp.co.norvazo.cal.w770.R;
import jp.co.norvazo.cal.w770.WatchAppApplication;
import jp.co.norvazo.cal.w770.ble.BleGattClientCentral;
import jp.co.norvazo.cal.w770.service.WatchAppNotificationListenerService;
import jp.co.norvazo.cal.w770.view.NotificationListAdapter;

/**
 * 通知画面Activity.
 */
public class NotificationActivity extends BaseActivity {

    /**
     * Created in onCreate and refreshed in onResume, which relies on onCreate having run first.
     */
    private NotificationListAdapter adapter;
    /**
     * Set once the permission dialog has been shown and never cleared here, so every later
     * checkAppPermission call skips the check and returns true.
     */
    private boolean shownPermissionDlgNotification;
    /**
     * Built lazily on the first failed check and kept, so repeated checks reuse one dialog instead
     * of creating new ones.
     */
    private Dialog notificationDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        setNavigationBlack("Notification");

        ListView listView = (ListView) findViewById(R.id.notification_list);
        adapter = new NotificationListAdapter(this);
        java.util.ArrayList<NotificationListAdapter.NotificationInfo> infoList = NotificationListAdapter.getNotificationInfoList(this);
        adapter.setNotificationList(infoList);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // NotificationDetailActivity reads intent_notification_index back and indexes its
                // own copy of the list, so both lookups must return entries in the same order.
                Intent intent = new Intent();
                intent.putExtra("intent_notification_index", position);

                List<NotificationListAdapter.NotificationInfo> infoList = NotificationListAdapter.getNotificationInfoList(NotificationActivity.this);
                // The list is fetched again at tap time and indexed by adapter position; the
                // entry's activityName selects the detail screen to open.
                NotificationListAdapter.NotificationInfo info = infoList.get(position);
                nextActivity(info.activityName, intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The static flag is consumed once. It is cleared before finish() so the next instance is
        // not closed too. The rest of onResume is skipped after finish().
        if (WatchAppApplication.NotificationActivityFinish) {
            WatchAppApplication.NotificationActivityFinish = false;
            finish();
            return;
        }
        // Redraws the rows each time the screen returns to the front.
        adapter.notifyDataSetChanged();

        // Write Characteristicsコールバック
        BleGattClientCentral.getInstance(this).setCharacteristicWriteListener(new BleGattClientCentral.CharacteristicWriteListener() {
            @Override
            public void onWriteSuccess(int write_opc) {
                // opc=cpc08
                if (write_opc == 8 && BleGattClientCentral.getInstance(NotificationActivity.this).getConnectionSequenceFlag()) {
                    // The version check runs only while the app is in the foreground, so a write
                    // finishing in the background does not open UI.
                    if (!WatchAppApplication.getApp().isForeground(NotificationActivity.this)) {
                        return;
                    }
                    checkMustVersion();
                }
            }

            @Override
            public void onWriteFailed(int opc_tag) {

            }

            @Override
            public void onWriteSuccess() {

            }

            @Override
            public void onWriteFailed() {

            }
        });

        // Runs on every resume, but after the dialog has been shown once the flag makes it return
        // without rechecking.
        checkAppPermission();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * アプリパーミッションダイアログを表示する
     *
     * @return パーミッションが有効か否か
     */
    private boolean checkAppPermission() {

        // Permission表示フラグチェック
        if (!shownPermissionDlgNotification) {

            // Permissionをチェック
            String enabledListeners = Settings.Secure.getString(
                    getContentResolver(),
                    "enabled_notification_listeners");
            // The setting is split on ':' and each entry is prefix-matched with the package name,
            // so any listener component of this app counts; a null or empty setting leaves enabled
            // false.
            boolean enabled = false;
            if (enabledListeners != null && !enabledListeners.isEmpty()) {
                for (String listener : enabledListeners.split(":")) {
                    if (listener.startsWith(getPackageName())) {
                        enabled = true;
                    }
                }
            }

            if (enabled) {
                // Access is granted, so only the service start is needed and no dialog is built.
                startNotificationListener();
            } else {
                // Dialogダイアログ作成
                if (notificationDialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.info_perm_msg_notification);
                    builder.setPositiveButton(R.string.dialog_btn_goto_notification_access, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the system notification-access settings screen, from which the
                            // user returns through onResume.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // Permission画面を開く
                                startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                // By the time this button can be pressed the dialog was shown and
                                // the flag set, so this call returns true without showing
                                // anything.
                                checkAppPermission();
                            }
                        }
                    });
                    builder.setCancelable(false);
                    notificationDialog = builder.create();
                }

                // ダイアログ表示
                if (!notificationDialog.isShowing()) {
                    notificationDialog.show();
                    shownPermissionDlgNotification = true;
                    return false;
                }
            }
        }

        // Reached when access is enabled, when the dialog was shown earlier, or when it is already
        // on screen.
        return true;
    }

    private void startNotificationListener() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        boolean isServiceRunning = false;
        // Scans the running services the system reports for one whose class name matches the
        // listener service; a match skips the start, avoiding a second start request.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(WatchAppNotificationListenerService.class.getName())) {
                isServiceRunning = true;
                break;
            }
        }

        if (!isServiceRunning) {
            WatchAppApplication.getApp().startForegrounNotificationListenerService();
        }
    }
}
