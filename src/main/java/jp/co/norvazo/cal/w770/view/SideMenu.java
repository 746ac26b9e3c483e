/*
 * Slide-in navigation panel that inflates its own layout, passes each button tap to a
 * SideMenuListener and hides itself by turning INVISIBLE. updateSideMenuBtnStatus sets how the
 * buttons look: the button matching the hosting context's class name shows as pressed and stops
 * being clickable, and the local time and alarm buttons are also locked when the Bluetooth link is
 * not ready or the stored watch mode fails validCrownStatus. Each button handler reruns that
 * update before acting, so button states follow the latest connection and mode. With no listener
 * set, taps still update the buttons and hide the menu.
 */
package jp.co.norvazo.cal.w770.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import jp.co.norvazo.cal.w770.R;
import jp.co.norvazo.cal.w770.ble.BleGattClientCentral;
import jp.co.norvazo.cal.w770.model.WatchMode;
import jp.co.norvazo.cal.w770.util.SharedPrefs;

public class SideMenu extends RelativeLayout{
    private Context con;
    /**
     * Receives the navigation callbacks and may be null, in which case the buttons only refresh
     * their state and hide the menu.
     */
    private SideMenuListener listener;

    public void setSideMenuListener(SideMenuListener listener) {
        this.listener = listener;
    }

    public SideMenu(Context context) {
        super(context);
        initView(context);
    }

    public SideMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SideMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SideMenu(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initView(context);
    }

    private void initView(Context con) {
        this.con = con;
        // Inflating with this as root attaches the layout's views to the menu, so all lookups
        // below run on its children. The button fields must be assigned before
        // updateSideMenuBtnStatus runs at the end of this method.
        View view = LayoutInflater.from(con).inflate(R.layout.layout_side_menu, this);
        //block touch event
        view.findViewById(R.id.side_menu_in).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Any touch event on the outer area, starting with the first down, hides the menu and is
        // consumed.
        view.findViewById(R.id.side_menu_out).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setVisibility(INVISIBLE);
                return true;
            }
        });
        btnLocaltime = (ImageButton) view.findViewById(R.id.side_localtime);
        btnAlarm = (ImageButton) view.findViewById(R.id.side_alarm);
        btnNotification = (ImageButton) view.findViewById(R.id.side_notification);
        btnLightLevel = (ImageButton) view.findViewById(R.id.side_light_level);
        btnSetting = (ImageButton) view.findViewById(R.id.side_setting);
        btnHelp = (ImageButton) view.findViewById(R.id.side_help);
        view.findViewById(R.id.side_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibility(INVISIBLE);
            }
        });
        view.findViewById(R.id.side_home).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSideMenuBtnStatus();
                if (listener != null) {
                    listener.homeClicked();
                }
                setVisibility(INVISIBLE);
            }
        });
        // Local time needs a ready link and a valid watch mode. If either check fails, the tap is
        // ignored and the menu stays open.
        btnLocaltime.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSideMenuBtnStatus();
                if(!isConnected()){
                    return;
                }
                if(validCrownStatus()){
                    if (listener != null) {
                        listener.localtimeClicked();
                    }
                    setVisibility(INVISIBLE);
                }
            }
        });
        // Uses the same guard as local time: there is no callback and no hiding unless isConnected
        // and validCrownStatus both pass.
        btnAlarm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSideMenuBtnStatus();
                if(!isConnected()){
                    return;
                }
                if(validCrownStatus()) {
                    if (listener != null) {
                        listener.alarmClicked();
                    }
                    setVisibility(INVISIBLE);
                }
            }
        });
        btnNotification.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSideMenuBtnStatus();
                if (listener != null) {
                    listener.notificationClicked();
                }
                setVisibility(INVISIBLE);
            }
        });
        btnLightLevel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSideMenuBtnStatus();
                if (listener != null) {
                    listener.lightLevelClicked();
                }
                setVisibility(INVISIBLE);
            }
        });
        btnSetting.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSideMenuBtnStatus();
                if (listener != null) {
                    listener.settingClicked();
                }
                setVisibility(INVISIBLE);
            }
        });
        btnHelp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSideMenuBtnStatus();
                if (listener != null) {
                    listener.helpClicked();
                }
                setVisibility(INVISIBLE);
            }
        });
        // Sets the first button states, now that every button field is assigned.
        updateSideMenuBtnStatus();
    }

    /**
     * These fields are assigned in initView. updateSideMenuBtnStatus and setSideMenuDisable read
     * them.
     */
    private ImageButton btnLocaltime;
    private ImageButton btnAlarm;
    private ImageButton btnNotification;
    private ImageButton btnLightLevel;
    private ImageButton btnSetting;
    private ImageButton btnHelp;

    /**
     * Derives button states from the hosting context's class name using case-sensitive substring
     * checks. For a class name containing "Alarm", the alarm button turns pressed and unclickable
     * while the others are released and clickable. A name containing several keys marks several
     * buttons. Each call recomputes from scratch, so a lock from setSideMenuDisable clears once
     * the link and mode checks pass again.
     */
    public void updateSideMenuBtnStatus() {
        String className = getContext().getClass().getName();
        btnLocaltime.setPressed(className.contains("LocalTime"));
        btnLocaltime.setClickable(!btnLocaltime.isPressed());
        btnAlarm.setPressed(className.contains("Alarm"));
        btnAlarm.setClickable(!btnAlarm.isPressed());
        btnNotification.setPressed(className.contains("Notification"));
        btnNotification.setClickable(!btnNotification.isPressed());
        btnLightLevel.setPressed(className.contains("LightLevel"));
        btnLightLevel.setClickable(!btnLightLevel.isPressed());
        btnSetting.setPressed(className.contains("Setting"));
        btnSetting.setClickable(!btnSetting.isPressed());
        btnHelp.setPressed(className.contains("Help"));
        btnHelp.setClickable(!btnHelp.isPressed());
        // Runs after the name-based pass, so this lock overrides it for local time and alarm.
        if(!isConnected() || !validCrownStatus()){
            setSideMenuDisable();
        }
    }
    /**
     * Reads the stored watch mode on each call. It passes only when crownStatus is 0 and watchMode
     * is 0 or 8.
     */
    private boolean validCrownStatus() {
        WatchMode watchMode = SharedPrefs.getWatchMode(getContext());
        return (watchMode.crownStatus == 0x00) && (watchMode.watchMode == 0 || watchMode.watchMode == 8);
    }
    /**
     * True only when the client reports it can send and its connection sequence flag is false.
     */
    private boolean isConnected()
    {
        return BleGattClientCentral.getInstance(getContext()).isBluetoothSendReady() && !BleGattClientCentral.getInstance(getContext()).getConnectionSequenceFlag();
    }

    /**
     * Locks only local time and alarm. Notification, light level, setting and help keep their
     * name-based state.
     */
    private void setSideMenuDisable() {
        btnLocaltime.setPressed(true);
        btnLocaltime.setClickable(false);
        btnAlarm.setPressed(true);
        btnAlarm.setClickable(false);
    }

    /**
     * The host implements these callbacks, and each one is invoked before the menu hides.
     */
    public interface SideMenuListener {
        void homeClicked();
        void localtimeClicked();
        void alarmClicked();
        void notificationClicked();
        void lightLevelClicked();
        void settingClicked();
        void helpClicked();
    }
}
