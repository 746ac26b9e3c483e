/*
 * Base class for the app's screens: it registers a receiver for the "TimeNotSend" broadcast,
 * builds the navigation bar and side menu, starts other screens, shows alert dialogs and checks
 * whether an app or firmware update is required. On resume it sends the user to the
 * smartphone-search screen when the BLE client reports a search in progress. The side-menu
 * handlers share static state in WatchAppApplication: they read SubActivityName, set one of the
 * per-group finish flags, and clear the name before switching screens. Navigation must be built
 * with setNavigationWhite or setNavigationBlack before uiEnable or uiDisable runs, because both
 * use the navigation field without a null check.
 */
package jp.co.norvazo.cal.w770.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jp.co.norvazo.cal.w770.R;
import jp.co.norvazo.cal.w770.WatchAppApplication;
import jp.co.norvazo.cal.w770.ble.BleGattClientCentral;
import jp.co.norvazo.cal.w770.util.Logger;
import jp.co.norvazo.cal.w770.util.SharedPrefs;
import jp.co.norvazo.cal.w770.view.SideMenu;
import jp.co.norvazo.cal.w770.view.SmartNavigationBar;
import jp.co.norvazo.cal.w770.webapi.WebApiUtil;

// 全Activity継承したいBase画面
public class BaseActivity extends Activity {

    // ******************************************************
    // メンバーフィールド
    // ******************************************************
    private Handler dialogHandler;

	// ******************************************************
	// Constant
	// ******************************************************
    protected static final int CHECK_NO_UPDATE = 0;
    /**
     * Return values of checkMustVersion: 0 means nothing to do, 1 means an app-store dialog was
     * queued, and 2 means the firmware path was taken.
     */
    protected static final int CHECK_MUST_APP_UPDATE = 1;
    protected static final int CHECK_MUST_FIRM_UPDATE = 2;

	/**
	 * Null until setNavigation runs.
	 */
	protected SmartNavigationBar navigation;

	/**
	 * Created only by setSideMenu, which setNavigation calls, so screens without navigation have
	 * no side menu; onResume and menuClicked check it for null.
	 */
	private SideMenu sideMenu;

	protected final int REQUEST_CODE_ALARM_TIME = 100;

	protected final String INTENT_ALARM_INFO = "intent_alarm_info";

	protected final String INTENT_WEBVIEW_TITLE = "intent_webview_title";
	protected final String INTENT_WEBVIEW_URL = "intent_webview_url";
	protected final String INTENT_WEBVIEW_IS_LOCAL = "intent_webview_is_local";
    protected final String INTENT_NOTIFICATION_INDEX = "intent_notification_index";
	protected final String INTENT_HELP_FIRMWARE_UPDATE = "intent_help_firmware_update";
	protected final String INTENT_HELP_FIRMWARE_MUST_UPDATE = "intent_help_firmware_must_update";
    /**
     * Request code used when the help screen starts the web screen for a result.
     */
    protected final int REQUEST_CODE_FROM_HELP_ACCIVITY_TO_START_WEB_ACTIVITY = 1;
    /**
     * checkMustVersion passes this to setResult when WebActivity is in the foreground, so the
     * screen that started it for a result receives 501.
     */
    protected final int RESULT_CODE_SHOW_MUST_FIRM_UPDATE_DIALOG_FROM_WEB_ACTIVITY_TO_HELP_ACTIVITY = 501;

    protected final String INTENT_LIGHT_LEVEL_ADD_TIME = "intent_light_level_ADD_TIME";


	// バックキーが有効か
	private boolean nativeBackEnable = true;

	// 画面下メニューボタンが有効か
	private boolean naviButtonEnable = true;

	/**
	 * Only the six-argument showDialog assigns this, and each call replaces the previous dialog;
	 * the overload with a cancelable flag leaves it untouched.
	 */
	protected android.app.AlertDialog mBaseActivityDialog = null;

	/**
	 * 時刻未送信の通知を受け取るレシーバー
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, android.content.Intent intent) {

			// The filter registers only this action; the check keeps any other intent from opening
			// the dialog.
			if(intent.getAction().equals("TimeNotSend")) {
				showDialogTimeNotSend();
			}
		}
	};
    // ======================================================
	// Override Methods
	// ======================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Created here and nulled in onDestroy, so checkMustVersion returns CHECK_NO_UPDATE once
        // the screen is destroyed instead of posting dialogs.
        dialogHandler = new Handler();
        IntentFilter filter = new IntentFilter();
        filter.addAction("TimeNotSend");
        // From API 34 a runtime receiver registration must state an export flag, or
        // registerReceiver throws; older releases use the two-argument form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            this.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mReceiver, filter);
        }
        // A subclass that records its own sub-screen name must do so after calling super.onCreate,
        // or this line erases it.
        WatchAppApplication.SubActivityName =  "";
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (sideMenu != null) {
			// Refreshes the menu buttons each time the screen returns, because their state can
			// change while another screen is on top.
			sideMenu.updateSideMenuBtnStatus();
		}

        // API28以下ではスマホサーチ中チェック実施しない
        if(android.os.Build.VERSION.SDK_INT <= 28) {
            return;
        }

		// Skips the check when the main screen has not been created and the application counts no
		// active screens.
		if(!WatchAppApplication.isMainActivityCreated && WatchAppApplication.getApp().getActiveCount() < 1){
			// 画面が表示されていない場合は何もしない。
			return;
		}
		Logger.d("[#696] BaseActivity onStartスマホサーチ中チェック");
		// スマートフォンのサーチ中判定
		if (BleGattClientCentral.getInstance(this).getSearchFlg()) {
			// The smartPhoneSearchShown flag keeps a second search screen from starting while one
			// is already shown; the background search handler and audio are stopped before the
			// screen opens.
			if(!WatchAppApplication.smartPhoneSearchShown) {
				BleGattClientCentral.getInstance(this).stopBgSearchHandler();
				BleGattClientCentral.getInstance(this).stopAudio();
				Logger.d("[#696] BaseActivity SmartPhoneSearchActivityスタート");
				Intent intent = new Intent(this, SmartPhoneSearchActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				this.startActivity(intent);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; the null handler also stops later
		// checkMustVersion calls from posting.
		dialogHandler = null;
		unregisterReceiver(mReceiver);
		// A sub-screen closed by Back or with a result leaves no sub-screen name behind for a
		// later side-menu jump to act on.
		WatchAppApplication.SubActivityName = "";
	}

	// ======================================================
	// Normal Methods
	// ======================================================
	protected void nextActivityForResult(String className, int requestCode) {
		// The overloads without an Intent pass a new empty one; the others reuse the caller's
		// Intent, so its extras and flags travel with it while setClassName replaces its target.
		moveActivityForResult(className, requestCode, new Intent());
	}

	protected void nextActivityForResult(String className, int requestCode, Intent intent) {
		moveActivityForResult(className, requestCode, intent);
	}

	protected void nextActivity(String className) {
		moveActivity(className, false, new Intent());
	}

	protected void nextActivity(String className, Intent intent) {
		moveActivity(className, false, intent);
	}

	protected void nextActivityFinish(String className) {
		moveActivity(className, true, new Intent());
	}

	protected void nextActivityFinish(String className, Intent intent) {
		moveActivity(className, true, intent);
	}

	/**
	 * Plays the open animation after starting the next screen; with finish true the current screen
	 * is closed afterwards, so Back from the new screen skips it.
	 */
	private void moveActivity(String className, boolean finish, Intent intent) {
		intent.setClassName(this, className);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter_animator, R.anim.activity_open_exit_animator);

		if (finish) {
			finish();
		}
	}

	/**
	 * Unlike moveActivity, this neither overrides the transition animation nor finishes the
	 * current screen.
	 */
	private void moveActivityForResult(String className, int requestCode, Intent intent) {
		intent.setClassName(this, className);
		startActivityForResult(intent, requestCode);
	}

	protected void setNavigationWhite(String title) {
		setNavigation(title, true);
	}

	protected void setNavigationBlack(String title) {
		setNavigation(title, false);
	}

	/**
	 * The bar is laid over the existing content at full width (-1, MATCH_PARENT) and wrapped
	 * height (-2, WRAP_CONTENT); the side menu is added afterwards, so it is drawn above the bar.
	 */
	private void setNavigation(String title, Boolean bWhite) {
		navigation = new SmartNavigationBar(this);
		navigation.setListener(new SmartNavigationBar.SmartNavigationBarListener() {

			@Override
			public void backClicked() {
				// While uiDisable is in effect, taps on Back and Menu do nothing until uiEnable
				// resets the flag.
				if (naviButtonEnable) {
					finish();
				}
			}

			@Override
			public void menuClicked() {
				if (naviButtonEnable && sideMenu != null) {
					sideMenu.updateSideMenuBtnStatus();
					sideMenu.setVisibility(View.VISIBLE);
				}
			}
		});
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -2);
		addContentView(navigation, params);
		if (title != null) {
			navigation.setTitle(title);
		}
		if (bWhite) {
			navigation.setWhite();
		} else {
			navigation.setBlack();
		}
		setSideMenu();
	}

	// ダイアログ表示
	protected void showDialogToStay(String errMsg){
		showDialog(null, errMsg, getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				/* none action */
			}
		}, null, null);
	}

	/**
	 * The second dialog appears only after OK on the first, and its OK returns to the home screen.
	 */
	protected void show2DialogsToHome(String errMsg1, String errMsg2){
		showDialog(null, errMsg1, getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showDialogToHome(errMsg2);
					}
				}, null, null);
	}

	protected void showDialogToHome(String errMsg){
		showDialog(null, errMsg, getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Home画面へ戻る
				Intent i = new Intent();
				// CLEAR_TOP removes every screen above an existing MainActivity in the task; this
				// screen then finishes as well.
				i.setClassName(BaseActivity.this, MainActivity.class.getName());
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
			}
		}, null, null);
	}

	// アプリアップデートダイアログ
	protected void showDialogAppUpdate(String errMsg){
		showDialog(null, errMsg, getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The market URI opens the store page for this package's own name; NEW_TASK opens
				// the store in its own task.
				i.setData(Uri.parse("market://details?id=" + getPackageName()));
				startActivity(i);
			}
		}, getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// none action
			}
		});
	}
	
	// 時刻未送信時のダイアログ表示
	protected void showDialogTimeNotSend(){
		// Called from the broadcast receiver, so the dialog can appear over whichever screen is
		// alive when "TimeNotSend" arrives.
		showDialogToStay(getString(R.string.err_100002));
	}

    protected void showDialog(String title, String msg,
                              String btn1, DialogInterface.OnClickListener listener1,
                              String btn2, DialogInterface.OnClickListener listener2) {
        android.app.AlertDialog.Builder ad = new android.app.AlertDialog.Builder(this);
        ad.setTitle(title);
        ad.setMessage(msg);
        ad.setPositiveButton(btn1, listener1);

        // The negative button is added only when both a label and a listener are given.
        if (btn2 != null && listener2 != null) {
            ad.setNegativeButton(btn2, listener2);
        }

        // Cancelability follows btn2 alone: showDialogToStay passes null, so Back cannot dismiss
        // it, while showDialogAppUpdate passes "no", so it can.
        ad.setCancelable(((btn2 != null) ? true : false));

        mBaseActivityDialog = ad.create();

        mBaseActivityDialog.show();
    }

    protected void showDialog(String title, String msg,
                              String btn1, DialogInterface.OnClickListener listener1,
                              String btn2, DialogInterface.OnClickListener listener2,
                              boolean cancelable) {
        android.app.AlertDialog.Builder ad = new android.app.AlertDialog.Builder(this);
        ad.setTitle(title);
        ad.setMessage(msg);
        ad.setPositiveButton(btn1, listener1);

        if (btn2 != null && listener2 != null) {
            ad.setNegativeButton(btn2, listener2);
        }

        // The caller chooses cancelability here, and the dialog is shown without being stored in
        // mBaseActivityDialog.
        ad.setCancelable(cancelable);

        ad.show();
    }

    /**
     * 強制アプリ版数、強制ファーム版数でアップデート画面への遷移のみチェック（ファーム版数チェックあり）
     */
    protected int checkMustVersion(){
        // Default overload: it includes the firmware version check.
        return checkMustVersion(true);
    }

    protected int checkMustVersion(boolean checkFirmware){

        // Reset on every call, so the flag reflects only the latest check; it is set again below
        // when an update branch is entered.
        WatchAppApplication.needForceFirmwareUpdate = false;
        if (dialogHandler == null) {
            return CHECK_NO_UPDATE;
        }
        boolean checkFlag = true;
        if(checkFirmware) {
            Logger.d("mustFirmUpdate");
            checkFlag = mustFirmUpdate();
        }
        // Either the firmware comparison or the BLE client's own forced-update check enters the
        // update branch.
        if(checkFlag || BleGattClientCentral.getInstance(this).needForceFirmUpdateForAndroid8()){
            WatchAppApplication.needForceFirmwareUpdate = true;
            // An app update takes priority over firmware: the watch is disconnected and the store
            // dialog is posted, so it appears after this method has returned.
            if (mustAppUpdate()) {
                Logger.d("mustAppUpdate");
                BleGattClientCentral mBg = BleGattClientCentral.getInstance(this);
                mBg.disconnect();
                dialogHandler.post(new Runnable() {
					@Override
					public void run() {
		                showDialogAppUpdate(getString(R.string.err_200024));
					}
				});
                return CHECK_MUST_APP_UPDATE;

            } else {
                // ファームアップ未完了の場合はHELP画面へ誘導する
				if (WatchAppApplication.getApp().isForeground(HelpActivity.class.getName())) {
					Logger.d("HelpActivity isForeground");
				} else if (WatchAppApplication.getApp().isForeground(WebActivity.class.getName())) {
					setResult(RESULT_CODE_SHOW_MUST_FIRM_UPDATE_DIALOG_FROM_WEB_ACTIVITY_TO_HELP_ACTIVITY);
					finish();
				} else {

					// With the watch disconnected the method returns CHECK_NO_UPDATE, although
					// needForceFirmwareUpdate is already true.
					if(!BleGattClientCentral.getInstance(BaseActivity.this).isBluetoothSendReady()) {
						// 時計と切断状態なので中断
						Logger.d("[W770]時計と切断状態なのでbreak!!!");
						return CHECK_NO_UPDATE;
					}

					Logger.d("HelpActivity is not Foreground");
					dialogHandler.post(new Runnable() {
						@Override
						public void run() {
							// The dialog is not cancelable, so the user must choose. Yes opens
							// help with the must-update extra; No disconnects the watch.
							showDialog(null, getResources().getString(R.string.err_200025), getString(R.string.yes), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

									// Connection is checked again at tap time, because the watch
									// may have disconnected while the dialog was open; if it has,
									// Yes does nothing.
									if(BleGattClientCentral.getInstance(BaseActivity.this).isBluetoothSendReady()) {
										Intent i = new Intent();
										i.putExtra(INTENT_HELP_FIRMWARE_MUST_UPDATE, true);
										nextActivity(HelpActivity.class.getName(), i);
									}
								}
							}, getString(R.string.no), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

									BleGattClientCentral mBg = BleGattClientCentral.getInstance(BaseActivity.this);
									mBg.disconnect();
								}
							}, false);

						}
					});
				}
			}
            // Reached by all update paths except the disconnected one and the app-update return.
            return CHECK_MUST_FIRM_UPDATE;
        }

        return CHECK_NO_UPDATE;

    }
    // 時計と接続中の場合のみファーム版数をチェックする
    private boolean mustFirmUpdate() {
        // When the watch is not ready to send, the result is false and the stored firmware
        // versions are never compared.
        return BleGattClientCentral.getInstance(this).isBluetoothSendReady() ?
                BleGattClientCentral.checkVersion(SharedPrefs.getBticVersion(this), SharedPrefs.getMinBticVersion(this))
                : false;
    }
    private boolean mustAppUpdate(){
        // Compares the installed app version with the minimum stored in preferences; the result is
        // used as the must-update flag.
        return BleGattClientCentral.checkVersion(WebApiUtil.getAppVersion(this), SharedPrefs.getMinAppVersion(this));
    }

    private void setSideMenu() {
		sideMenu = new SideMenu(this);
		sideMenu.setSideMenuListener(new SideMenu.SideMenuListener() {

			@Override
			public void homeClicked() {

				// Each handler sets the finish flag for the group the current sub-screen belongs
				// to; a handler leaves out its own destination's group, for example alarmClicked
				// never sets AlarmAvtivityFinish.
				if(WatchAppApplication.SubActivityName.equals(AlarmTimeActivity.class.getName())
						|| WatchAppApplication.SubActivityName.equals(AlarmHistoryActivity.class.getName())){
					// アラーム編集画面からの戻り処理用フラグを立てる
					WatchAppApplication.AlarmAvtivityFinish = true;
				} else if(WatchAppApplication.SubActivityName.equals(NotificationDetailActivity.class.getName())){
					// 通知設定画面の終了フラグを立てる
					WatchAppApplication.NotificationActivityFinish = true;
				} else if(WatchAppApplication.SubActivityName.equals(SettingPairingActivity.class.getName()) ||
						WatchAppApplication.SubActivityName.equals(SettingTerminateActivity.class.getName())){
					// 設定画面の終了フラグを立てる
					WatchAppApplication.SettingActivityFinish = true;
				}
				// Cleared before leaving, so the next menu jump starts with no sub-screen
				// recorded.
				WatchAppApplication.SubActivityName = "";

				// Home just finishes this screen, returning to whatever lies below it in the
				// stack.
				finish();
			}

			@Override
			public void localtimeClicked() {

				if(WatchAppApplication.SubActivityName.equals(AlarmTimeActivity.class.getName())
						|| WatchAppApplication.SubActivityName.equals(AlarmHistoryActivity.class.getName())){
					// アラーム編集画面からの戻り処理用フラグを立てる
					WatchAppApplication.AlarmAvtivityFinish = true;
				} else if(WatchAppApplication.SubActivityName.equals(NotificationDetailActivity.class.getName())){
					// 通知設定画面の終了フラグを立てる
					WatchAppApplication.NotificationActivityFinish = true;
				} else if(WatchAppApplication.SubActivityName.equals(SettingPairingActivity.class.getName()) ||
						WatchAppApplication.SubActivityName.equals(SettingTerminateActivity.class.getName()) ){
					// 設定画面の終了フラグを立てる
					WatchAppApplication.SettingActivityFinish = true;
				}
				WatchAppApplication.SubActivityName = "";

				// The destination is started before this screen finishes, so it replaces this
				// screen in the stack.
				nextActivity(LocalTimeActivity.class.getName());

				finish();
			}

			@Override
			public void alarmClicked() {

				// The alarm group is not flagged here, because the jump goes to the alarm screen.
				if(WatchAppApplication.SubActivityName.equals(NotificationDetailActivity.class.getName())){
					// 通知設定画面の終了フラグを立てる
					WatchAppApplication.NotificationActivityFinish = true;
				} else if(WatchAppApplication.SubActivityName.equals(SettingPairingActivity.class.getName()) ||
						WatchAppApplication.SubActivityName.equals(SettingTerminateActivity.class.getName())){
					// 設定画面の終了フラグを立てる
					WatchAppApplication.SettingActivityFinish = true;
				}
				WatchAppApplication.SubActivityName = "";

				nextActivity(AlarmActivity.class.getName());

				finish();
			}

			@Override
			public void notificationClicked() {

				if(WatchAppApplication.SubActivityName.equals(AlarmTimeActivity.class.getName())
						|| WatchAppApplication.SubActivityName.equals(AlarmHistoryActivity.class.getName())){
					// アラーム編集画面からの戻り処理用フラグを立てる
					WatchAppApplication.AlarmAvtivityFinish = true;
				} else if(WatchAppApplication.SubActivityName.equals(SettingPairingActivity.class.getName()) ||
						WatchAppApplication.SubActivityName.equals(SettingTerminateActivity.class.getName())){
					// 設定画面の終了フラグを立てる
					WatchAppApplication.SettingActivityFinish = true;
				}
				WatchAppApplication.SubActivityName = "";

				// The notification group is left unflagged, since the jump goes to the
				// notification screen.
				nextActivity(NotificationActivity.class.getName());


				finish();
			}

			@Override
			public void lightLevelClicked() {
				if(WatchAppApplication.SubActivityName.equals(AlarmTimeActivity.class.getName())
						|| WatchAppApplication.SubActivityName.equals(AlarmHistoryActivity.class.getName())){
					// アラーム編集画面からの戻り処理用フラグを立てる
					WatchAppApplication.AlarmAvtivityFinish = true;
				} else if(WatchAppApplication.SubActivityName.equals(NotificationDetailActivity.class.getName())){
					// 通知設定画面の終了フラグを立てる
					WatchAppApplication.NotificationActivityFinish = true;
				} else if(WatchAppApplication.SubActivityName.equals(SettingPairingActivity.class.getName()) ||
						WatchAppApplication.SubActivityName.equals(SettingTerminateActivity.class.getName())){
					// 設定画面の終了フラグを立てる
					WatchAppApplication.SettingActivityFinish = true;
				}
				WatchAppApplication.SubActivityName = "";

				nextActivity(LightLevelActivity.class.getName());


				finish();
			}

			@Override
			public void settingClicked() {

				if(WatchAppApplication.SubActivityName.equals(AlarmTimeActivity.class.getName())
						|| WatchAppApplication.SubActivityName.equals(AlarmHistoryActivity.class.getName())){
					// アラーム編集画面からの戻り処理用フラグを立てる
					WatchAppApplication.AlarmAvtivityFinish = true;
				} else if(WatchAppApplication.SubActivityName.equals(NotificationDetailActivity.class.getName())){
					// 通知設定画面の終了フラグを立てる
					WatchAppApplication.NotificationActivityFinish = true;
				}
				WatchAppApplication.SubActivityName = "";

				// The settings group is left unflagged, since the jump goes to the settings
				// screen.
				nextActivity(SettingActivity.class.getName());

				finish();
			}
			
			@Override
			public void helpClicked() {

				if(WatchAppApplication.SubActivityName.equals(AlarmTimeActivity.class.getName())
						|| WatchAppApplication.SubActivityName.equals(AlarmHistoryActivity.class.getName())){
					// アラーム編集画面からの戻り処理用フラグを立てる
					WatchAppApplication.AlarmAvtivityFinish = true;
				} else if(WatchAppApplication.SubActivityName.equals(NotificationDetailActivity.class.getName())){
					// 通知設定画面の終了フラグを立てる
					WatchAppApplication.NotificationActivityFinish = true;
				} else if(WatchAppApplication.SubActivityName.equals(SettingPairingActivity.class.getName()) ||
						WatchAppApplication.SubActivityName.equals(SettingTerminateActivity.class.getName())){
					// 設定画面の終了フラグを立てる
					WatchAppApplication.SettingActivityFinish = true;
				}
				WatchAppApplication.SubActivityName = "";

				nextActivity(HelpActivity.class.getName());

				finish();
			}
		});
		// Starts hidden and becomes visible only through menuClicked.
		sideMenu.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -2);
		addContentView(sideMenu, params);
	}

	/**
	 * The help and loading helpers only toggle input; no count is kept, so a single stopLoading
	 * re-enables input even after two startLoading calls.
	 */
	protected void showHelp() {
        uiDisable();
	}

	protected void hideHelp() {
        uiEnable();
	}

	protected void startLoading() {
        uiDisable();
	}

	protected void stopLoading() {
        uiEnable();
	}

	protected void endLoading() {
        uiEnable();
	}

	protected void uiEnable() {
		// Posted to the UI thread so background callbacks can end a loading state; uiDisable
		// instead changes the navigation view directly, so it belongs on the UI thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				nativeBackEnable = true;
				naviButtonEnable = true;
				navigation.setEnable();
			}
		});
	}

	protected void uiDisable() {
		nativeBackEnable = false;
		naviButtonEnable = false;
		navigation.setDisable();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes Back while input is disabled, so the screen cannot be closed during loading or
		// help.
		if (keyCode == KeyEvent.KEYCODE_BACK && nativeBackEnable == false) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Clears drawables from image views and walks each group's children from last to first, so the
	 * indices stay valid while nested groups detach themselves; each group is then removed from
	 * its parent.
	 */
	public static void removeView(View v) {
		if (v instanceof ImageButton) {
			((ImageButton) v).setImageDrawable(null);
		} else if (v instanceof ImageView) {
			((ImageView) v).setImageDrawable(null);
		} else if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			int count = vg.getChildCount();
			for (int i = count - 1; i >= 0; i--) {
				removeView(vg.getChildAt(i));
			}
			((ViewGroup) vg.getParent()).removeView(vg);
		}
	}

    // Home画面へ戻るダイアログ
    private Dialog backToHomeDialog = null;
    /**
     * The dialog is kept once created and never reset, so later calls on the same screen instance
     * return without showing anything.
     */
    protected void showBackToHomeDialog(String message){

        // 既にダイアログを作成済みの場合は何もしない
        if(backToHomeDialog != null) {
            return;
        }

		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		// Not cancelable and has only Yes, which goes home with CLEAR_TOP and finishes this
		// screen.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int w) {
				Intent i = new Intent();
				i.setClassName(BaseActivity.this, MainActivity.class.getName());
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
			}
		});
		backToHomeDialog = builder.create();
        if(!backToHomeDialog.isShowing()) {
            backToHomeDialog.show();
        }
	}
}
