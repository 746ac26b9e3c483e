/*
 * Base class for per-app notification detail screens. Subclasses supply the contact list, the
 * permission check and how settings are read from and written to storage, and this class builds
 * the views and wires the controls. onCreate reads the row index from the intent, looks up that
 * NotificationInfo, picks a layout by its notificationContent key and chooses the bell-pattern
 * array. initViews then restores filter and notification state through the subclass before the
 * contact list is built. Each user change updates the views and calls the matching store method at
 * once, and onPause stores again when a contact adapter exists. On resume the screen registers the
 * BLE write listener for the cpc08 version check.
 */
package jp.co.norvazo.cal.w770.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.List;

import jp.co.norvazo.cal.w770.R;
import jp.co.norvazo.cal.w770.WatchAppApplication;
import jp.co.norvazo.cal.w770.ble.BleGattClientCentral;
import jp.co.norvazo.cal.w770.model.ContactData;
import jp.co.norvazo.cal.w770.view.ContactArrayAdapter;
import jp.co.norvazo.cal.w770.view.NotificationListAdapter;

/**
 * 通知詳細画面Activity.
 */
abstract class NotificationDetailActivity extends BaseActivity {

    /**
     * On/off state, mirrored onto the app switch by setNotificationEnable and written by
     * subclasses in storeNotificationInfo.
     */
    protected boolean notificationEnable = false;
    /**
     * Index into notificationBellList. Each bell tap advances it modulo the array length, so with
     * three patterns 2 wraps back to 0.
     */
    protected int notificationState = 0;

    /**
     * Obtained in onCreate and recycled and nulled in onDestroy, so it must not be read after
     * destruction.
     */
    protected TypedArray notificationBellList;
    protected String mNotificationContent;
    /**
     * Whether the source supports filtering. When false, the filter info area is removed in
     * onCreate and setNotificationEnable leaves its visibility alone.
     */
    protected boolean mNotificationFilterEnable;
    /**
     * Stays null when getContactList returns null. onPause, the select-all button and firstView,
     * firstViewSms and firstViewGmail all depend on it.
     */
    protected ContactArrayAdapter mAdapter;
    protected ListView listView;

    /**
     * Distinct request codes that let subclasses tell permission results apart.
     */
    protected final static int REQUEST_CODE_PERMISSION_READ_CONTACTS = 101;
    protected final static int REQUEST_CODE_PERMISSION_READ_PHONE_STATE = 102;
    protected final static int REQUEST_CODE_PERMISSION_RECEIVE_SMS = 103;

    private AlertDialog alert;

    protected ImageView imgHelpContents;
    protected ImageView imgBellHelp;
    protected ImageView imgBell;

    protected ImageButton btnFilteringDisable;
    protected ImageButton btnFilteringEnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no intent or no extra, the first list entry is used.
        int index = 0;
        Intent intent = getIntent();
        if (intent != null) {
            index = intent.getIntExtra("intent_notification_index", 0);
        }

        // The index is positional, so this list must keep the same order as the one
        // NotificationActivity tapped.
        List<NotificationListAdapter.NotificationInfo> infoList = NotificationListAdapter.getNotificationInfoList(this);
        NotificationListAdapter.NotificationInfo info = infoList.get(index);
        mNotificationContent = info.notificationContent;
        mNotificationFilterEnable = info.enableFilter;

        alert = new AlertDialog
                .Builder(this)
                .setMessage(R.string.this_function_is_not_available_on_android7_and_later)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    btnFilteringDisable.callOnClick();
                })
                .create();

        // Gmail and link loss get their own layouts; every other key, including both Facebook
        // keys, uses the common layout.
        switch (mNotificationContent) {
            case "notification_content_gmail":
                setContentView(R.layout.activity_notification_detail_gmail);
                break;
            case "notification_content_facebook":
            case "notification_content_facebook_messenger":
                setContentView(R.layout.activity_notification_detail);
                break;
            case "notification_content_link_loss":
                setContentView(R.layout.activity_notification_detail_link_loss);
                break;
            default:
                setContentView(R.layout.activity_notification_detail);
                break;
        }

        setNavigationBlack(info.appName);

        // Only the telephone source uses the call bell array and call help image; all others share
        // the generic ones.
        if (mNotificationContent.equals("notification_content_tel")) {
            notificationBellList = getResources().obtainTypedArray(R.array.bell_call);
            imgHelpContents = (ImageView) findViewById(R.id.notification_help_img);
            imgHelpContents.setImageDrawable(getDrawable(R.mipmap.call_help_screen));
        } else {
            notificationBellList = getResources().obtainTypedArray(R.array.bell);
            imgHelpContents = (ImageView) findViewById(R.id.notification_help_img);
            imgHelpContents.setImageDrawable(getDrawable(R.mipmap.help_screen));
        }

        // GONE removes the area from layout. Because setNotificationEnable only touches it when
        // filtering is supported, it stays gone.
        if (!mNotificationFilterEnable) {
            findViewById(R.id.notification_filter_info).setVisibility(View.GONE);
        }

        findViewById(R.id.notification_app_switch).setOnClickListener(view -> {
            setNotificationEnable(!notificationEnable);
            // Each toggle is saved at once through the subclass.
            storeNotificationInfo();
        });

        imgBell = (ImageView) findViewById(R.id.notification_app_bell);
        imgBellHelp = (ImageView) findViewById(R.id.notification_help_bell);

        imgBell.setOnClickListener(view -> {
            // Cycles to the next pattern, e.g. with 4 drawables state 3 becomes (3+1)%4 = 0, then
            // saves.
            int state = (notificationState + 1) % notificationBellList.length();
            setNotificationCallPattern(state);
            storeNotificationInfo();
        });

        findViewById(R.id.notification_help).setOnClickListener(view -> {
            showHelp();
        });

        findViewById(R.id.notification_help_cancel).setOnClickListener(view -> {
            hideHelp();
        });

        // Consuming touches on the help overlays keeps taps from reaching the controls beneath
        // them.
        findViewById(R.id.notification_help_content).setOnTouchListener((view, motionEvent) -> {
            return true;
        });

        findViewById(R.id.notification_app_help).setOnTouchListener((view, motionEvent) -> {
            return true;
        });

        // The bell position depends on the help image's measured width and right edge, so it is
        // set after layout.
        imgHelpContents.getViewTreeObserver().addOnGlobalLayoutListener(helpImageListener);

        btnFilteringDisable = (ImageButton) findViewById(R.id.notification_filtering_disable);
        btnFilteringEnable = (ImageButton) findViewById(R.id.notification_filtering_enable);
        btnFilteringDisable.setOnClickListener(view -> {
            // Activation is set here and again inside setNotificationFilterEnable, which keeps the
            // two filter buttons mutually exclusive.
            btnFilteringDisable.setActivated(true);
            btnFilteringEnable.setActivated(false);
            setNotificationFilterEnable(false);
            storeNotificationFilter();
        });

        btnFilteringEnable.setOnClickListener(view -> {
            btnFilteringDisable.setActivated(false);
            btnFilteringEnable.setActivated(true);
            setNotificationFilterEnable(true);
            storeNotificationFilter();
        });


        initViews(info);

        // Records an application-wide screen name; every subclass records this base class name
        // rather than its own.
        WatchAppApplication.SubActivityName = NotificationDetailActivity.class.getName();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Write Characteristicsコールバック
        BleGattClientCentral.getInstance(this).setCharacteristicWriteListener(new BleGattClientCentral.CharacteristicWriteListener() {
            @Override
            public void onWriteSuccess(int write_opc) {
                // opc=cpc08
                if (write_opc == 8 && BleGattClientCentral.getInstance(NotificationDetailActivity.this).getConnectionSequenceFlag()) {
                    if (!WatchAppApplication.getApp().isForeground(NotificationDetailActivity.this)) {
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
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves once more on leaving, but only when a contact adapter was created.
        if (mAdapter != null) {
            storeNotificationInfo();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null guard keeps a second onDestroy path from recycling the array twice.
        if (notificationBellList != null) {
            notificationBellList.recycle();
            notificationBellList = null;
        }
    }

    protected void setNotificationEnable(boolean enable) {
        notificationEnable = enable;

        if (notificationEnable) {
            // Calls the subclass check on every enable, including while restoring stored state.
            permissionCheck();
        }
        if (mNotificationFilterEnable) {
            if (notificationEnable) {
                findViewById(R.id.notification_filter_info).setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the space of the filter info area so the layout does not shift.
                findViewById(R.id.notification_filter_info).setVisibility(View.INVISIBLE);
            }
        }

        findViewById(R.id.notification_app_switch).setActivated(notificationEnable);

    }

    protected void setNotificationCallPattern(int state) {
        notificationState = state;
        // state must be a valid index into notificationBellList.
        imgBell.setImageDrawable(notificationBellList.getDrawable(notificationState));
    }

    /**
     * Updates only the button states and info visibility; callers persist the change through
     * storeNotificationFilter.
     */
    protected void setNotificationFilterEnable(boolean enable) {
        if (enable) {
            btnFilteringDisable.setActivated(false);
            btnFilteringEnable.setActivated(true);
            findViewById(R.id.notification_filtering_info).setVisibility(View.VISIBLE);
        } else {
            btnFilteringDisable.setActivated(true);
            btnFilteringEnable.setActivated(false);
            findViewById(R.id.notification_filtering_info).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void showHelp() {
        super.showHelp();
        // While help is shown the bell cannot be clicked, so taps cannot change the pattern behind
        // the overlay.
        imgBell.setClickable(false);
        findViewById(R.id.notification_help_content).setVisibility(View.VISIBLE);
        findViewById(R.id.notification_app_help).setVisibility(View.VISIBLE);
        imgBellHelp.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideHelp() {
        super.hideHelp();
        imgBell.setClickable(true);
        findViewById(R.id.notification_help_content).setVisibility(View.INVISIBLE);
        findViewById(R.id.notification_app_help).setVisibility(View.INVISIBLE);
        imgBellHelp.setVisibility(View.INVISIBLE);
    }

    private void initViews(NotificationListAdapter.NotificationInfo info) {
        // Filter state is restored before notification state and help is hidden. The contact list
        // is built last, so mAdapter is still null during both restore calls.
        restoreNotificationFilter();
        restoreNotificationInfo();
        hideHelp();

        findViewById(R.id.notification_filtering_all_select).setOnClickListener(view -> {
            if (mAdapter != null) {
                // The button's activation holds the select-all state; each tap flips it and
                // applies all-select or all-clear to the adapter.
                view.setActivated(!view.isActivated());
                if (view.isActivated()) {
                    mAdapter.allSelect();
                } else {
                    mAdapter.allClear();
                }
            }
        });

        initContactListView();
    }

    protected void initContactListView() {
        initContactListView(false);
    }

    /**
     * isSub is passed to the adapter as useSubText. A null list leaves both mAdapter and listView
     * unset.
     */
    protected void initContactListView(boolean isSub) {
        List<ContactData> contactList = getContactList();

        if (contactList != null) {
            mAdapter = new ContactArrayAdapter(this, 0, contactList);
            mAdapter.setListener(new ContactArrayAdapter.FilterChangeListener() {
                @Override
                public void changed() {
                    // Every filter change made in the contact list is saved at once.
                    storeNotificationInfo();
                }
            });
            listView = (ListView) findViewById(R.id.notification_filter_list);
            mAdapter.useSubText = isSub;
            listView.setAdapter(mAdapter);
        }
    }

    // ヘルプ画像の配置に合わせてベルアイコンの位置を調整する
    private ViewTreeObserver.OnGlobalLayoutListener helpImageListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Centres both bells 35% of the image width in from its right edge. With right 1000,
            // image width 800 and bell width 100, dx is 280 and the start margin is 1000-280-50 =
            // 670.
            float width = imgBellHelp.getWidth();
            float imageWidth = imgHelpContents.getWidth();
            int right = imgHelpContents.getRight();
            float dx = imageWidth * 0.35f;
            int move = (int) (right - dx - (width * 0.5f));
            ViewGroup.MarginLayoutParams bellParams = (ViewGroup.MarginLayoutParams) imgBell.getLayoutParams();
            bellParams.setMarginStart(move);
            imgBell.setLayoutParams(bellParams);
            ViewGroup.MarginLayoutParams bellHelpParams = (ViewGroup.MarginLayoutParams) imgBellHelp.getLayoutParams();
            bellHelpParams.setMarginStart(move);
            imgBellHelp.setLayoutParams(bellHelpParams);
            // Removing the listener after the first layout sets the margins only once.
            imgHelpContents.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    };

    /**
     * Defaults for a first visit: switched on, filtering off, all contacts selected, and both
     * stores written. Requires mAdapter to be non-null.
     */
    protected void firstView() {
        setNotificationEnable(true);
        setNotificationFilterEnable(false);
        mAdapter.allSelect();
        findViewById(R.id.notification_filtering_all_select).setActivated(true);
        storeNotificationFilter();
        storeNotificationInfo();
    }

    /**
     * Like firstView but turns filtering on and leaves the on/off state as it is; firstViewGmail
     * does the same.
     */
    protected void firstViewSms() {
        setNotificationFilterEnable(true);
        mAdapter.allSelect();
        findViewById(R.id.notification_filtering_all_select).setActivated(true);
        storeNotificationFilter();
        storeNotificationInfo();
    }

    protected void firstViewGmail() {
        setNotificationFilterEnable(true);
        mAdapter.allSelect();
        findViewById(R.id.notification_filtering_all_select).setActivated(true);
        storeNotificationFilter();
        storeNotificationInfo();
    }

    public boolean isAfterVersionN() {
        return true;
    }

    /**
     * May return null, in which case no contact list or adapter is set up.
     */
    public abstract List<ContactData> getContactList();

    /**
     * Called each time notifications are switched on, including during restoreNotificationInfo.
     */
    public abstract void permissionCheck();

    public abstract void restoreNotificationInfo();

    public abstract void restoreNotificationFilter();

    public abstract void storeNotificationInfo();

    public abstract void storeNotificationFilter();
}
