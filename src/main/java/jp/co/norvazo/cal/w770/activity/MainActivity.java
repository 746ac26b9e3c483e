/*
 * Runs the app's home screen: it reacts to broadcasts from the Bluetooth layer, gates two menu
 * entries on the watch connection, and drives a WebView animation through JavaScript calls.
 * Connection events flow from mReceiver and from the write callback set in onResume into shared
 * flags (isConnected, pairingAnimation, isPollingLLI, generativeStatus), which then decide menu
 * icons, header banners and the keep-screen-on flag. Two Handler loops run while the screen is in
 * front: one writes a light-level command to the watch every 3 s, and one asks the page for its
 * animation state every second. The page reports back through the two @JavascriptInterface
 * methods. checkAppPermission walks an ordered chain of Bluetooth, notification, phone, SMS and
 * location prompts, showing one at a time and resuming on later calls. A six-item menu, with a
 * mirrored copy below it, scrolls sideways one item per swipe.
 */
package jp.co.norvazo.cal.w770.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import jp.co.norvazo.cal.w770.R;
import jp.co.norvazo.cal.w770.WatchAppApplication;
import jp.co.norvazo.cal.w770.ble.BleGattClientCentral;
import jp.co.norvazo.cal.w770.ble.BleGattServerCentral;
import jp.co.norvazo.cal.w770.model.LLIValueDay;
import jp.co.norvazo.cal.w770.model.WatchMode;
import jp.co.norvazo.cal.w770.service.WatchAppNotificationListenerService;
import jp.co.norvazo.cal.w770.util.CmdMTSS;
import jp.co.norvazo.cal.w770.util.Common;
import jp.co.norvazo.cal.w770.util.GmailNotification;
import jp.co.norvazo.cal.w770.util.Logger;
import jp.co.norvazo.cal.w770.util.SharedPrefs;
import jp.co.norvazo.cal.w770.view.MenuBtn;
import jp.co.norvazo.cal.w770.view.ScanAnimation;

/**
 * Acts as the touch and click listener for the primary menu buttons; the global-layout pass
 * installs it on each button once sizes are known.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {	
	
	/**
	 * These codes route results back to onRequestPermissionsResult; the phone-state and call-log
	 * requests both use REQUEST_CODE_PERMISSION_READ_TEL, so a denial of either lands in the same
	 * branch.
	 */
	private static final int REQUEST_CODE_ENABLE_BT = 100;
	private static final int REQUEST_CODE_PERMISSION_LOCATION = 101;
	private static final int REQUEST_CODE_PERMISSION_READ_TEL = 102;
	private static final int REQUEST_CODE_PERMISSION_READ_SMS = 103;
	private static final int REQUEST_CODE_PERMISSION_READ_BLE = 104;
	private static final int PERMISSION_REQ_CODE_NOTIFICATION = 33;

	private Dialog 			bleDialog;
	private Dialog 			gpsDialog;

	private WatchMode 	watchMode;

	private Handler     mLLILoopHandler;
	/**
	 * Delay in milliseconds between the cpc10 writes of the light-level polling loop in
	 * startPollingLLI.
	 */
	private final int   GENERATIVE_INTERVAL = 3000; // 3000ms = 3秒
	/**
	 * Callers set this before calling startPollingLLI, and stopPollingLLI clears it; the loop
	 * checks it on every tick and stops rescheduling once it is false.
	 */
	private boolean     isPollingLLI = false;

	private Dialog         notificationDialog;

	private boolean locationPermissionResult;
	private boolean locationPermissionResultFromDialog;
	private LocationManager locationManager;
	
	// スキャンアニメーション用
	private boolean pairingAnimation;
	/**
	 * Shown during pairing; its fade-in starts from the write callback and its fade-out from the
	 * PairingFinished listener.
	 */
	private ScanAnimation scanImage;
	private Handler scanAnimHandler;
	private Handler pollingGenerativeHandler;

	// メインUIレイアウト
	private RelativeLayout parentLayout;
	private TextView headlineFirm;
	private TextView headlineLLI;
	private RelativeLayout headlineFirmContain;
	private RelativeLayout headlineLLIContain;
	private TextView txtMenuTitle;
	Handler handler;

	// メニュー一覧
	private List<MenuBtn> listHomeBtn;
	private List<MenuBtn> listHomeBtnMr;
	
	private List<String> listHomeMenuTitle;
	private List<String> listHomeMenuActivity;
	
	private static final int INTERVAL = 10;
	
	private final int MENU_STATE_MIN = 0;
	private final int MENU_STATE_MAX = 5;
	/**
	 * Index of the centred menu item, kept within MENU_STATE_MIN..MENU_STATE_MAX (0..5); it starts
	 * at 2, which is why onCreate disables the left arrow.
	 */
	private int menuState = 2;
	/**
	 * One fifth of the screen width in pixels, set in the global-layout pass; it is both the
	 * button width and the distance of one menu scroll step.
	 */
	private float menuBtnSize;
	/**
	 * Set on the first scroll event of a gesture and cleared on touch-down, so onClick can ignore
	 * the tap that ends a swipe.
	 */
	private boolean menuScrolled;
	
	private GestureDetector menuScrollGesture;
	/**
	 * Scroller x at the previous animation frame; the difference from the current x is how far the
	 * buttons move in one frame.
	 */
	private int menuScrollX;
	private Scroller menuScroller;
	private Handler scrollHandler;	
	/**
	 * Row of mirrored buttons under the main row; it moves in step with the main row and gets a
	 * bottom margin in the layout pass.
	 */
	private LinearLayout menuScrollContainMirror;


	private DisplayMetrics display;
	
	// ロゴ
	private ImageView imgLogo;
	
	// Generative Art
	private WebView webView;
	/**
	 * Drives the two connection-only menu icons through updateMenuBtn and blocks taps on those
	 * items in onClick while false.
	 */
	private boolean isConnected = false;
	/**
	 * True after the page reported a zero canvas width and a reload was queued; startGenerativeArt
	 * then skips the logo fade.
	 */
	private boolean recoverWebView;
	/**
	 * Last animation state read from the page, 0..3 for non-negative reports; 0 and 2 let the
	 * start, update and stop methods act at once, other values make them retry every second.
	 */
	private int generativeStatus;
	private Handler generativeHandler;
	/**
	 * Continuous-use hours from the latest ContinuousUseTime broadcast, or -1 when none is
	 * pending; it is sent to the light-level screen and reset once used.
	 */
	private int lliAddTime = -1;
	
	// 端末設定（ダイアログ表示）の確認
	private boolean shownPermissionDlgNotification;
	/**
	 * Each of these flags lets checkAppPermission show its prompt at most once per activity
	 * instance; once set, that step is skipped on later calls.
	 */
	private boolean shownPermissionDlgLocation;
	private boolean shownPermissionDlgBleState;
	private boolean shownPermissionDlgPhoneState;
	private boolean shownPermissionDlgPhoneCallLogState;
	private boolean shownPermissionDlgSmsState;
	
	private boolean shownPermissionWriteDlgNotification;

	//端末設定の確認
	private boolean shownEnableDlgBluetooth;
	private boolean shownEnableDlgLocation;
	private boolean shownOffDlgBluetooth;

	/**
	 * Lets onResume check battery optimisation only on its first pass after creation.
	 */
	private boolean isDispEnableDlgIgnoreBattOptim = true;

	//端末情報ダイアログ
	private boolean isBatteryDialogShown;


	/**
	 * Handles every action registered in onCreate on the main thread; actions with no branch here
	 * are only logged.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			Logger.v("main ui broardcast : " + intent.getAction());

			final byte[] value;
			
			// BLE
			if (intent.getAction().equals("jp.citizen.watchapp.action.ACTION_BLE_STARTED")) {
				
				// Bluetooth is back on, so the off dialog goes away and the permission chain
				// resumes from the first step not yet passed.
				hideBleDialog();
				checkAppPermission();

				// 接続（切断）ステータス更新
			} else if (intent.getAction().equals("jp.citizen.watchapp.action.ACTION_BLE_STOPPED")) {

				// The off dialog is shown only when the application's created count is exactly 1.
				if (WatchAppApplication.getApp().getCreatedCount() == 1) {
					showBleDialog();
				}

				// Disconnect teardown: mark the watch disconnected, end pairing, hide banners,
				// stop the animation and the light-level poll, then grey the menu icons.
				isConnected = false;
				
				// The keep-screen-on flag is cleared only when no update is running; the same
				// guard sits at every place this class clears it.
				if (!BleGattClientCentral.getInstance(context).isUpdating()) {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}

				pairingAnimation = false;
				hideHeaderMessage();
				stopGenerativeArt();
				
				stopPollingLLI();
				
				updateMenuBtn();
				
			} else if (intent.getAction().equals("jp.citizen.watchapp.action.CONNECTION_STATE_CHANGED")) {
				
				// 00:未接続
				// 01:接続処理中
				// 02:接続完了
				// 03:サービス検索完了 ※Android独自
				int state = intent.getIntExtra("key_connection_state", 0);
				
				// States 1 and 3 are only logged; state 0 repeats the stop teardown without the
				// dialog.
				switch (state) {
				//未接続
				case 0:
					Logger.v("CONNECTION_STATE_DISCONNECTED");

					isConnected = false;
					
					if (!BleGattClientCentral.getInstance(context).isUpdating()) {
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}

					pairingAnimation = false;
					hideHeaderMessage();
					stopGenerativeArt();
					
					stopPollingLLI();
					
					updateMenuBtn();
					break;
				//接続処理中
				case 1:
					Logger.v("CONNECTION_STATE_CONNECTING");
					break;
				//接続完了
				case 2:
					// A completed connection only ends the pairing state here; menu icons turn on
					// later, when command 7 arrives or onResume finds the link ready.
					Logger.v("CONNECTION_STATE_CONNECTED");
					if (!BleGattClientCentral.getInstance(context).isUpdating()) {
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
					pairingAnimation = false;
					break;
				//サービス検索完了
				case 3:
					Logger.v("CONNECTION_STATE_SERVICE_DISCOVERED");
					break;
				default:
					break;
				}
				// Characteristic更新（Indicate値受信）
			} else if (intent.getAction().equals("jp.citizen.watchapp.action.CHARACTERISTIC_CHANGED")) {
				
				// The first byte selects the command and the second carries its value.
				value = intent.getByteArrayExtra("key_value");
				// Arrays shorter than two bytes map to command 0, which falls to default, so the
				// value[1] reads below never index past the end.
				final byte command = (value != null && value.length > 1) ? value[0] : 0;
				
				switch (command) {
				// Command 7 feeds value[1] into the animation and marks the watch connected,
				// unless an update is running or the pairing animation is playing.
				case 7:
					
					if (BleGattClientCentral.getInstance(context).isUpdating()) {
						return;
					}
	
					if (!pairingAnimation) {
						// value[1] is a signed byte, so 0x80..0xFF arrive here as -128..-1.
						startGenerativeArt(value[1]);

                        // During the connection sequence the menu stays disabled; the connected
                        // state is set only once that sequence flag is false.
                        if(!BleGattClientCentral.getInstance(MainActivity.this).getConnectionSequenceFlag()){
                            isConnected = true;
                            updateMenuBtn();
                        }

				        if (!BleGattClientCentral.getInstance(MainActivity.this).isUpdating()) {
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
					}
					break;
					
				case 6:
					
					// The warning dialog appears once per activity instance, the first time
					// value[1] is below 5, e.g. 4 shows it and 5 does not.
					if (value[1] < 5 && !isBatteryDialogShown) {
						
						showDialogToStay(getString(R.string.err_100001));
						
						isBatteryDialogShown = true;
					}
					break;
				default:
					break;
				}
				
			} else if (intent.getAction().equals("jp.citizen.watchapp.action.CONNECTION_ESTABLISHED")) {
				// The flag is set before the loop starts, so later write-success callbacks do not
				// start a second loop.
				if (!isPollingLLI) {
					isPollingLLI = true;
					startPollingLLI();
				}

			} else if (intent.getAction().equals("BluetoothFirmVersionCheck")) {
						
				// The firmware banner needs both the extra set to true and a send-ready link;
				// otherwise it is hidden.
				boolean enabled = intent.getBooleanExtra("firmVersionEnabled", false);
				
				if (enabled && BleGattClientCentral.getInstance(MainActivity.this).isBluetoothSendReady()) {
					
					headlineFirm.setText(getString(R.string.msg_000003));
					headlineFirmContain.setVisibility(View.VISIBLE);
					// Each broadcast installs a fresh listener on the banner, replacing the
					// previous one.
					headlineFirmContain.setOnClickListener(new View.OnClickListener() {
					
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.putExtra("intent_help_firmware_update", true);
							nextActivity(HelpActivity.class.getName(), intent);
						}
					});
					
				} else {
					headlineFirmContain.setVisibility(View.GONE);
				}
			} else if (intent.getAction().equals("ContinuousUseTime")) {
				
				if (BleGattClientCentral.getInstance(MainActivity.this).isBluetoothSendReady()) {
					
					// A missing extra stores -1, which matches no case below but still shows the
					// banner with its earlier text.
					lliAddTime = intent.getIntExtra("continuousHour", -1);
					// Example: 0 shows msg_000005; 2, 4 or 6 show msg_000004; any other value
					// leaves the text unchanged.
					switch (lliAddTime) {
					case 0:
						headlineLLI.setText(getString(R.string.msg_000005));
						break;
					case 2:
					case 4:
					case 6:
						headlineLLI.setText(getString(R.string.msg_000004));
						break;
					default:
						break;
					}
					
					headlineLLIContain.setVisibility(View.VISIBLE);
					headlineLLIContain.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							// The banner tap passes the stored hour count to the light-level
							// screen and then hides the banner.
							Intent nextIntent = new Intent();
							nextIntent.putExtra("intent_light_level_ADD_TIME", lliAddTime);
							
							nextActivity(LightLevelActivity.class.getName(), nextIntent);
							headlineLLIContain.setVisibility(View.GONE);
							
							// Clearing this flag stops onResume from sending this banner broadcast
							// again.
							BleGattClientCentral.getInstance(MainActivity.this).setSendBroadCastContinuousUseTime(false);
						}
					});
				}
			} else if (intent.getAction().equals("PairingFinished")) {

				try {
					// The phone's Bluetooth adapter name is cut to Common.DEVICE_NAME_BYTES bytes
					// of UTF-8 before cpc15 splits it into one or more commands.
					BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
					String name = Common.subStr(manager.getAdapter().getName(), Common.DEVICE_NAME_BYTES, "UTF-8");
					
					for (byte[] command : CmdMTSS.cpc15(name)) {
						BleGattClientCentral.getInstance(MainActivity.this).writeMTSS(command);
					}
					
				} catch (Exception e) {
					// Any failure is only logged; the pairing animation setup below runs either
					// way.
					Logger.printStackTrace(e);
				}

				// The screen stays on until the scan animation's fade-out ends.
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				pairingAnimation = true;

				// Only the finish listener is set here; the animation itself starts from the write
				// callback installed in onResume, once the write with code 8 succeeds.
				scanImage.setListener(new ScanAnimation.ScanAnimationListener() {
					
					@Override
					public void onFinished() {

						// onFinished may come from off the main thread, so the fade is posted to a
						// main-thread Handler.
						scanAnimHandler.post(new Runnable() {

							@Override
							public void run() {
								
								// Fades the scan view out over 1 s; the end callback hides it,
								// drops keep-screen-on unless updating, clears the pairing state
								// and runs checkMustVersion.
								ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(scanImage, "alpha", 1, 0);
								objectAnimator.setDuration(1000);
								objectAnimator.addListener(new Animator.AnimatorListener() {
									
									@Override
									public void onAnimationStart(Animator animator) {

									}
									
									@Override
									public void onAnimationRepeat(Animator animator) {

									}
									
									@Override
									public void onAnimationEnd(Animator animator) {
										scanImage.setVisibility(View.GONE);
										if (!BleGattClientCentral.getInstance(context).isUpdating()) {
											getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
										}

										pairingAnimation = false;
					                	checkMustVersion();
									}
									
									@Override
									public void onAnimationCancel(Animator animator) {

									}
								});
								
								objectAnimator.start();
							}
						});
					}
				});
			}
			else if (intent.getAction().equals("W770Riiiver_Connect")) {

				// The string resource holds a %s slot that String.format fills with the name.
				String sub_msg = getResources().getString(R.string.w770riiiver_pairing_msg);
				String msg = String.format(sub_msg, "W770 Riiiver");
				showW770RiiiverPairingDialog(msg);
			}
		}
		
	};
	
	/**
	 * Starts the notification listener service only when it is not already listed among running
	 * services, so repeated permission checks do not start it twice.
	 */
	private void startNotificationListener() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every entry; only this app's own service class is looked for.
		List<ActivityManager.RunningServiceInfo> rsiList = manager.getRunningServices(Integer.MAX_VALUE);
		boolean isWatchAppService = false;
		for (ActivityManager.RunningServiceInfo rsi : rsiList) {
			if (rsi.service.getClassName().equals(WatchAppNotificationListenerService.class.getName())) {
				isWatchAppService = true;

				break;
			}
		}

		if (!isWatchAppService) {
			WatchAppApplication.getApp().startForegrounNotificationListenerService();
		}
	}

	private void startPollingLLI() {
		startPollingLLI(false);
	}

	/**
	 * forced skips only the foreground check; the inspection, send-ready and update checks apply
	 * to every call.
	 */
	private void startPollingLLI(boolean forced) {
		Logger.d("#1105 startPollingLLI(" + String.valueOf(forced) + ")");
		Logger.enter();

		// 外観検査中はポーリングの必要なし
		if (SharedPrefs.getExteriorInspection(this)) {
			return;
		}

		// 強制でなければ、フォアグラウンドの時だけポーリングする
		if (!forced && !((WatchAppApplication) getApplication()).isForeground(this)) {
			return;
		}

		// A link that cannot send is treated as a failed poll, which also disconnects the UI
		// state.
		if (!BleGattClientCentral.getInstance(this).isBluetoothSendReady()) {
			// 使用可能なBLEではないので、ポーリングの必要なし
			lliPollingFailed();
			return;
		}

		// An update in progress is handled the same way: no loop, and the UI is shown as
		// disconnected.
		if (BleGattClientCentral.getInstance(this).isUpdating()) {
            lliPollingFailed();
			return;
		}

		// The Handler is created on the first successful start and reused, so stopPollingLLI can
		// clear any loop queued on it.
		if (mLLILoopHandler == null) {
			mLLILoopHandler = new Handler();
		}
		// The first write goes out at once, then every GENERATIVE_INTERVAL ms, e.g. at 0, 3000 and
		// 6000 ms, until isPollingLLI turns false.
		mLLILoopHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!isPollingLLI) {
					return;
				}
				BleGattClientCentral.getInstance(MainActivity.this).writeMTSS(CmdMTSS.cpc10());
				mLLILoopHandler.postDelayed(this, GENERATIVE_INTERVAL);
			}
		});
	}

	/**
	 * Puts the UI in its disconnected state without touching the Bluetooth link or isPollingLLI.
	 */
	public void lliPollingFailed() {
		Logger.d("#1105 lliPollingFailed()");
        stopGenerativeArt();

        isConnected = false;
        updateMenuBtn();

        hideHeaderMessage();
	}

	private void stopPollingLLI() {
		Logger.d("#1105 stopPollingLLI()");
		Logger.enter();
		isPollingLLI = false;
		if (mLLILoopHandler != null) {
			// Removing every callback also drops a tick already queued, so no write follows this
			// call.
			mLLILoopHandler.removeCallbacksAndMessages(null);
		}
	}
	
	/**
	 * Registers for broadcasts first, then builds the views, menus and WebView; the menu buttons
	 * are sized later, in the global-layout pass.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// ブロードキャストを受け取るためのIntentFilter
		IntentFilter mFilter = new IntentFilter();
		// Twelve actions are registered; BluetoothGattUpdate, BluetoothFirmShowLastCheckMessage
		// and BluetoothFirmUpdateResult have no branch in mReceiver.
		mFilter.addAction("jp.citizen.watchapp.action.ACTION_BLE_STARTED");
		mFilter.addAction("jp.citizen.watchapp.action.ACTION_BLE_STOPPED");
		mFilter.addAction("jp.citizen.watchapp.action.CONNECTION_STATE_CHANGED");
		mFilter.addAction("jp.citizen.watchapp.action.CHARACTERISTIC_CHANGED");
		mFilter.addAction("jp.citizen.watchapp.action.CONNECTION_ESTABLISHED");
		mFilter.addAction("BluetoothGattUpdate");
		mFilter.addAction("BluetoothFirmVersionCheck");
		mFilter.addAction("BluetoothFirmShowLastCheckMessage");
		mFilter.addAction("BluetoothFirmUpdateResult");
		mFilter.addAction("ContinuousUseTime");
		mFilter.addAction("PairingFinished");
		mFilter.addAction("W770Riiiver_Connect");

		// The receiver is not exported. The broadcast sent in onResume names this package.
		ContextCompat.registerReceiver(this, mReceiver, mFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		
		setContentView(R.layout.activity_main);
		
		locationPermissionResult = false;
		locationPermissionResultFromDialog = false;
		recoverWebView = false;
		
		// スマートフォン探す
		Intent intent = getIntent();
		// The phone-search screen opens only when the launch intent asks for it, it is not already
		// shown, the user setting is on and the Bluetooth client reports a pending request.
		if (intent != null) {
			if (intent.getBooleanExtra("SmartPhoneSearch", false)) {
				if(!WatchAppApplication.smartPhoneSearchShown){
					if(SharedPrefs.getSmartPhoneSearch(this)){
						if(BleGattClientCentral.getInstance(this).getRequestSmartPhoneSearch()){
							Intent newIntent = new Intent(this, SmartPhoneSearchActivity.class);
							//起動フラグを設定
							newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							//アクティビティ開始
							startActivity(newIntent);
						}
					}
				}
			}
		}

		// Screen metrics are read once here; the layout pass and the arrow margin use these
		// values.
		display = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(display);

		scanImage = null;
		scanAnimHandler = new Handler();
		// Both Handlers bind to the main thread's looper because onCreate runs there.
		pollingGenerativeHandler = new Handler();
		
		// アニメーション最中はクリックさせない
		scanImage = (ScanAnimation) findViewById(R.id.scan_anim);
		// Returning true consumes every touch, so nothing under the scan view reacts while it is
		// shown.
		scanImage.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return true;
			}
		});
		
		headlineFirm = (TextView) findViewById(R.id.home_headline_firm);
		headlineLLI = (TextView) findViewById(R.id.home_headline_lli);
		
		headlineFirmContain = (RelativeLayout) findViewById(R.id.home_headline_firm_contain);
		headlineLLIContain = (RelativeLayout) findViewById(R.id.home_headline_lli_contain);

		// initMenuList calls updateMenuBtn, which needs the lists it builds; isConnected is still
		// false then, so both connection-only icons start greyed.
		initGesture();
		initMenuList();
		
		// メニュースクロール Scroller
		menuScroller = new Scroller(this);
		// Drives the per-frame steps of a menu scroll.
		scrollHandler = new Handler();
		
		imgLogo = (ImageView) findViewById(R.id.logo);
		
		// Generative
		generativeHandler = new Handler();
		
		// The page draws over the screen background, so the view is made transparent and given its
		// own hardware layer.
		webView = (WebView) findViewById(R.id.generative_art);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		
		// Swallows all touches so the page cannot be scrolled or tapped.
		webView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return true;
			}
		});
		
		// Console output is the page's only error channel here; any message is logged.
		webView.setWebChromeClient(new WebChromeClient() {
			
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				// Lower-casing makes the match below catch "Error" and "ERROR" as well.
				String msg = consoleMessage.message().toLowerCase();
				Logger.d("javascript: " + msg);
				
				// Status polling stops around the reload so no query runs while the page reloads,
				// then restarts with a fresh 1 s delay.
				if (msg.contains("error")) {
					stopPollingGenerative();
					webView.reload();
					startPollingGenerative();
				}
				return super.onConsoleMessage(consoleMessage);
			}
		});
		
		// The animation page is bundled in the app's assets.
		webView.loadUrl("file:///android_asset/web/main.html");
		// Page scripts reach setGenerativeStatus and checkGenerativeCanvasSize through the ctzJs
		// object.
		webView.addJavascriptInterface(this, "ctzJs");

		// スクロールコンテナ、メニューアイコンのViewTreeObserver
		menuScrollContainMirror = (LinearLayout) findViewById(R.id.menu_scroll_contain_mirror);

		// An empty full-screen layout added on top only to get one global-layout callback once the
		// content has been measured.
		parentLayout = new RelativeLayout(this);
		ViewTreeObserver viewTreeObserver = parentLayout.getViewTreeObserver();
		viewTreeObserver.addOnGlobalLayoutListener(mGlobalLayoutListener);
		RelativeLayout.LayoutParams relativeLayoutParams =
			 new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		addContentView(parentLayout, relativeLayoutParams);
		
		txtMenuTitle = (TextView) findViewById(R.id.home_menu_title);
		// Shows the title for the starting index 2; later changes come from the scroll gesture.
		txtMenuTitle.setText(getMenuTitle(menuState));
		findViewById(R.id.arrow_left).setEnabled(false);
		
		isBatteryDialogShown = false;

		GmailNotification.updateLastNotificationTime();
		GmailNotification.updateAllGmailNotificationCheckTime();
		AlarmActivity.needReload = true;
		
		// Set here and cleared in onDestroy, so other code can tell whether this screen exists.
		WatchAppApplication.isMainActivityCreated = true;
	}

	/*
	 *  インスタンス化されたメインメニューレイアウト
	 */
	private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		// Sizes the buttons, arrow and margins from the screen width, then removes itself so this
		// runs only once.
		public void onGlobalLayout() {
			
			// Five buttons fill one screen width, e.g. 1080 px gives 216 px per button.
			menuBtnSize = (float) (display.widthPixels / 5.0f);

			for (MenuBtn btn : listHomeBtn) {
				// largeアイコンのx座標セット
				btn.setLargePosCenter(display.widthPixels);
				btn.setIsMirror(false);
				// sizeのリセット
				ViewGroup.LayoutParams params = btn.getLayoutParams();
				// Scales width and height by the same rate to keep the aspect ratio, e.g. 300x300
				// becomes 216x216; the int fields truncate the result.
				float rate = (float) (menuBtnSize / params.width);
				params.width *= rate;
				params.height *= rate;
				btn.setLayoutParams(params);

				// Only the primary row gets listeners, so onClick always receives one of
				// listHomeBtn.
				btn.setOnTouchListener(MainActivity.this);
				btn.setOnClickListener(MainActivity.this);
			}
			for (MenuBtn btn : listHomeBtnMr) {
				// largeアイコンのx座標セット
				btn.setLargePosCenter(display.widthPixels);
				// Mirror buttons are sized like the main row but take no touch or click listeners.
				btn.setIsMirror(true);
				// sizeのリセット
				ViewGroup.LayoutParams params = btn.getLayoutParams();
				float rate = (float) (menuBtnSize / params.width);
				params.width *= rate;
				params.height *= rate;
				btn.setLayoutParams(params);

				btn.invalidate();
			}

			// 矢印コンテナ
			RelativeLayout arrow = (RelativeLayout) findViewById(R.id.menu_scroll_arrow);
			ViewGroup.LayoutParams arrowParams = arrow.getLayoutParams();
			// The arrow strip is 80% of a button's height, e.g. 216 px gives 172 px.
			arrowParams.height = (int) (menuBtnSize * 0.8f);
			arrow.setLayoutParams(arrowParams);

			// 22 dp in pixels, e.g. density 3.0 gives a 66 px bottom margin under the mirror row.
			float eventAreaHeightDp = display.density * 22;

			ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) menuScrollContainMirror.getLayoutParams();
			marginParams.setMargins(0, 0, 0, (int) eventAreaHeightDp);

			// レイアウト完了後はリスナーを解除
			ViewTreeObserver obs = parentLayout.getViewTreeObserver();
			// Removing the listener keeps later layouts from resizing the buttons again.
			if (obs != null) {
				obs.removeOnGlobalLayoutListener(mGlobalLayoutListener);
			}
		}
	};
	
	/**
	 * Called from page script on a WebView thread, not the main thread; it only stores a number.
	 */
	@JavascriptInterface
	public void setGenerativeStatus(String status) {
		
		// status must be a decimal integer string or Integer.parseInt throws; "6" stores 2, while
		// "-1" stores -1 because Java's % keeps the sign.
		if (generativeStatus != Integer.parseInt(status) % 4) {
			Logger.d("#1120 setGenerativeStatus:" + generativeStatus);
		}
		
		generativeStatus = (Integer.parseInt(status) % 4);
	}
	
	/**
	 * Called from page script; a reported width of "0" queues a page reload, any other value
	 * clears recoverWebView.
	 */
	@JavascriptInterface
	public void checkGenerativeCanvasSize(String size) {
		
		recoverWebView = false;
		
		if (size.equals("0")) {
			recoverWebView = true;
			// The reload is posted to the view because this method runs off the main thread.
			webView.post(new Runnable() {
				
				@Override
				public void run() {
					// Canvas Sizeが0になるのでサイズの復旧を行う
					webView.reload();
				}
			});
		}
	}
	
	/**
	 * Sets the connection-based UI, installs the write callback, runs the permission chain, then
	 * starts both polling loops and refreshes the banners.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// With a send-ready link the logo fades out and the animation starts 0.5 s later with
		// value 0, unless the phone-search screen is showing.
		if (BleGattClientCentral.getInstance(this).isBluetoothSendReady()) {
			hideLogo();
			handler = new Handler();
			// Each resume creates a new Handler; only the newest one is cleared in onDestroy.
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if(!WatchAppApplication.smartPhoneSearchShown){
						startGenerativeArt(0);
					}
				}
			}, 500);
			
			isConnected = true;
			updateMenuBtn();
		} else {
			showLogo();
			stopGenerativeArt();
			
			isConnected = false;
			updateMenuBtn();
		}
		
		// The write callback is replaced on every resume; only the variant with a write code acts.
		BleGattClientCentral.getInstance(this).setCharacteristicWriteListener(
				new BleGattClientCentral.CharacteristicWriteListener() {

					@Override
					public void onWriteSuccess() {
					}

					@Override
					public void onWriteFailed() {
					}

					@Override
					public void onWriteFailed(int writeCode) {
					}

					@Override
					public void onWriteSuccess(int writeCode) {

						// Write code 8 both starts the light-level poll if none is running and,
						// during the connection sequence in the foreground, shows the pairing
						// animation.
						if (writeCode == 8) {
							if (!isPollingLLI) {
								// The flag is read on the callback's thread, but the start runs on
								// the UI thread, where startPollingLLI can create its Handler.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										isPollingLLI = true;
										startPollingLLI();
									}
								});
							}

							// Outside the connection sequence, or in the background, write code 8
							// only starts polling.
							if (BleGattClientCentral.getInstance(MainActivity.this).getConnectionSequenceFlag() && (WatchAppApplication.getApp()).isForeground(MainActivity.this)) {

								Logger.d("W770LOG_SUCCESS_Pairing_animation(" + String.valueOf(pairingAnimation) + ")");
								scanImage.post(new Runnable() {

									@Override
									public void run() {
										// With pairingAnimation set by PairingFinished, the scan
										// view fades in over 1 s and then starts its own
										// animation; otherwise checkMustVersion runs and
										// keep-screen-on is dropped unless updating.
										if (pairingAnimation) {
											getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
											scanImage.setVisibility(View.VISIBLE);
											ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(scanImage, "alpha", 0, 1);
											objectAnimator.setDuration(1000);
											objectAnimator.addListener(new Animator.AnimatorListener() {

												@Override
												public void onAnimationStart(Animator animator) {

												}

												@Override
												public void onAnimationRepeat(Animator animator) {

												}

												@Override
												public void onAnimationEnd(Animator animator) {
													scanImage.startAnimation();
												}

												@Override
												public void onAnimationCancel(Animator animator) {

												}
											});
											objectAnimator.start();

										} else {
											checkMustVersion();
											if (!BleGattClientCentral.getInstance(MainActivity.this).isUpdating()) {
												getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
											}
										}
									}
								});
							}
						}
					}
				});

		// A false result means a dialog or request is pending, so the rest of onResume is skipped.
		if (!checkAppPermission()) {
			// Only odd states (1 or 3), which the start and stop methods wait on, restart the
			// status poll here; the notification dialog's cancel button restarts it otherwise.
			if(generativeStatus%2 != 0){
				startPollingGenerative();
			}
			return;
		}

		// Runs on the first resume that gets past the permission chain, then never again for this
		// instance.
		if (isDispEnableDlgIgnoreBattOptim) {

			String packageName = getPackageName();
			PowerManager powerManager = getSystemService(PowerManager.class);
			// The dialog appears only when this package is not already exempt from battery
			// optimisation.
			if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
				showReqIgnoringBatteryOptDialog();
			}
			isDispEnableDlgIgnoreBattOptim = false;
		}

		initLocationManager();

		// スキャンアニメーション中ならアニメーションを継続
		pairingAnimation = (scanImage != null && scanImage.getAnimatingFlag());

		// Carries on a scan animation that was still running when the screen left the foreground,
		// keeping the screen on.
		if (pairingAnimation) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			scanImage.startAnimation();
		} else {
			if (!BleGattClientCentral.getInstance(this).isUpdating()) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}

		// startPollingGenerative returns at once if a poll is already running.
		startPollingGenerative();

		// A ready link outside the connection sequence starts the light-level poll forced, as
		// onResume may run before the app counts as in the foreground.
		if (BleGattClientCentral.getInstance(this).isBluetoothSendReady() && !BleGattClientCentral.getInstance(this).getConnectionSequenceFlag()) {
		    // The bonded check only writes a log line; it does not change the path.
		    if (BleGattClientCentral.getInstance(this).getBondedFlag()) {
                Logger.d("#1105 !if(BleGattClientCentral.getInstance(this).getBondedFlag())");
            }

			isPollingLLI = true;
			startPollingLLI(true);
		}

		// Repeats the firmware banner check from mReceiver using the client's current state, so
		// the banner survives leaving and returning to this screen.
		if (BleGattClientCentral.getInstance(this).isBluetoothSendReady() && BleGattClientCentral.getInstance(this).canFirmVersionUp())
		{
			headlineFirm.setText(getString(R.string.msg_000003));
			headlineFirmContain.setVisibility(View.VISIBLE);
			headlineFirmContain.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("intent_help_firmware_update", true);
					nextActivity(HelpActivity.class.getName(), intent);
				}
			});
		} else {
			headlineFirmContain.setVisibility(View.GONE);
		}

		
		// Turns the week's light-level total into an hour count and sends it as a
		// ContinuousUseTime broadcast to this app's own receiver.
		if (BleGattClientCentral.getInstance(this).isBluetoothSendReady()) {
			int totalPoint = LLIValueDay.getLLIWeekTotalPoint(this);
			final Intent nextIntent = new Intent();
			nextIntent.setAction("ContinuousUseTime");
			nextIntent.setPackage(this.getPackageName());
			// Example: a total of 5000 is below 5600 but at least 4666, so 4 hours is sent; below
			// 3733 sends 0.
			if (totalPoint >= 5600) {
				nextIntent.putExtra("continuousHour", 6);
			} else if (totalPoint >= 4666) {
				nextIntent.putExtra("continuousHour", 4);
			} else if (totalPoint >= 3733) {
				nextIntent.putExtra("continuousHour", 2);
			} else {
				nextIntent.putExtra("continuousHour", 0);
			}
			
			// Sent only while the client still asks for it, then switched off, so the banner
			// appears once until the client sets the flag again.
			if (BleGattClientCentral.getInstance(this).isSendBroadCastContinuousUseTime()) {
				sendBroadcast(nextIntent);
				BleGattClientCentral.getInstance(this).setSendBroadCastContinuousUseTime(false);
			}
			
		} else {
			// Without a ready link the light-level banner is hidden but the firmware banner is
			// left as the check above set it.
			headlineLLIContain.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Both polling loops stop while the screen is not in front.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		stopPollingLLI();

		stopPollingGenerative();
	}
	
	/**
	 * Unregisters the receiver and tears down the WebView; the polling loops were already stopped
	 * in onPause.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(mReceiver);
		
		webView.stopLoading();
		webView.setWebChromeClient(null);
		webView.setWebViewClient(null);
		webView.destroy();
		webView = null;
		
		if (generativeHandler != null) {
			generativeHandler.removeCallbacksAndMessages(null);
			generativeHandler = null;
		}
		
		if(handler!=null){
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		
		WatchAppApplication.isMainActivityCreated = false;
	}
	
	/**
	 * Handles results for the location, Bluetooth, phone and SMS requests started by
	 * checkAppPermission.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		if (requestCode == REQUEST_CODE_PERMISSION_LOCATION) {
			locationPermissionResult = true;
			locationPermissionResultFromDialog = true;
			
			// An empty result array, as when the request is cancelled, changes nothing.
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					
					// With location granted, the device scan is stopped and a new one is scheduled
					// 1 s later.
					initLocationManager();
					Logger.d("<== stopDeviceScan()");
					((WatchAppApplication) getApplication()).stopDeviceScan();
					Logger.d("==> startDeviceScan()");
					((WatchAppApplication) getApplication()).postScanStartHandlerWithDelay(1000L);
					
				} else {
					// not granted
					showGPSSettingDialog();
				}
			}
		}
		else if (requestCode == REQUEST_CODE_PERMISSION_READ_BLE) {
			// The result arrays are not read; the branch asks the application whether Bluetooth
			// permission is now held before restarting the GATT client and server.
			if (WatchAppApplication.chkBlePermission()){
				BleGattClientCentral.getInstance(this).closeGattClient(null);
				BleGattServerCentral.getInstance(this).startGattServer();
			}

		} else if (requestCode == REQUEST_CODE_PERMISSION_READ_TEL) {
			if (grantResults.length > 0) {
				// Denying either phone permission turns phone notifications off in preferences.
				if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					SharedPrefs.storeNotificationTel(this, false);
					SharedPrefs.storeNotificationTelFirst(this);
				}
			}
		} else if (requestCode == REQUEST_CODE_PERMISSION_READ_SMS) {
			if (grantResults.length > 0) {
				// Denying SMS access turns SMS notifications off in preferences.
				if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					SharedPrefs.storeNotificationSms(this, false);
				}
			}
		}
	}
	
	/**
	 * Builds the swipe detector used by onTouch; each swipe moves the menu by exactly one item.
	 */
	private void initGesture() {
		
		menuScrollGesture = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning false from onDown leaves the button free to handle a plain tap.
				menuScrolled = false;
				return false;
			}
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

				// スクロールアニメーションが終了してから動かす
				if (!menuScrolled) {
					
					// Only the first scroll event of a gesture counts, so one swipe moves one item
					// however long it lasts.
					menuScrolled = true;
					// A swipe that starts while the last step is still animating is ignored.
					if (menuScroller.isFinished()) {
						
						menuScrollX = 0;
						
						// Positive distanceX means the finger moved left, which advances to the
						// next item.
						if (distanceX > 0) {

							// can't next
							if (menuState == MENU_STATE_MAX) {
								return true;
							}
							
							// The Scroller runs from 0 to one button width over its default
							// duration.
							menuScroller.startScroll(0, 0, (int) menuBtnSize, 0);
							menuState++;
						} else {

							// can't prev
							if (menuState == MENU_STATE_MIN) {
								return true;
							}
							
							menuScroller.startScroll(0, 0, -(int) menuBtnSize, 0);
							menuState--;
						}
						
						// Each frame moves the buttons by the change since the last frame and
						// reposts itself every 10 ms until the Scroller finishes.
						scrollHandler.post(new Runnable() {
							
							@Override
							public void run() {
								
								menuScroller.computeScrollOffset();
								// The sign is flipped, so advancing (positive Scroller x) slides
								// the buttons left.
								int x = menuScrollX - menuScroller.getCurrX();
								
								moveBtn(x);
								
								menuScrollX = menuScroller.getCurrX();
								
								if (!menuScroller.isFinished()) {
									scrollHandler.postDelayed(this, INTERVAL);
								}
							}
						});
						
						// The title changes at once, before the slide finishes.
						txtMenuTitle.setText(getMenuTitle(menuState));
					}
				}
				
				return true;
			}
		});
	}
	
	/**
	 * Index order must match across all four lists: button, mirror, title and target screen share
	 * the same position.
	 */
	private void initMenuList() {
		
		listHomeBtn = new ArrayList<>();
		listHomeBtn.add((MenuBtn) findViewById(R.id.home_btn_localtime));
		listHomeBtn.add((MenuBtn) findViewById(R.id.home_btn_alarm));
		listHomeBtn.add((MenuBtn) findViewById(R.id.home_btn_lightlevel));
		listHomeBtn.add((MenuBtn) findViewById(R.id.home_btn_notification));
		listHomeBtn.add((MenuBtn) findViewById(R.id.home_btn_setting));
		listHomeBtn.add((MenuBtn) findViewById(R.id.home_btn_help));
		
		listHomeBtnMr = new ArrayList<>();
		listHomeBtnMr.add((MenuBtn) findViewById(R.id.home_btn_localtime_mirror));
		listHomeBtnMr.add((MenuBtn) findViewById(R.id.home_btn_alarm_mirror));
		listHomeBtnMr.add((MenuBtn) findViewById(R.id.home_btn_lightlevel_mirror));
		listHomeBtnMr.add((MenuBtn) findViewById(R.id.home_btn_notification_mirror));
		listHomeBtnMr.add((MenuBtn) findViewById(R.id.home_btn_setting_mirror));
		listHomeBtnMr.add((MenuBtn) findViewById(R.id.home_btn_help_mirror));
		
		listHomeMenuTitle = new ArrayList<>();
		listHomeMenuTitle.add(getResources().getString(R.string.main_menu_local_time));
		listHomeMenuTitle.add(getResources().getString(R.string.main_menu_alarm));
		listHomeMenuTitle.add(getResources().getString(R.string.main_menu_light_level));
		listHomeMenuTitle.add(getResources().getString(R.string.main_menu_notification));
		listHomeMenuTitle.add(getResources().getString(R.string.main_menu_setting));
		listHomeMenuTitle.add(getResources().getString(R.string.main_menu_help));
		
		listHomeMenuActivity = new ArrayList<>();
		listHomeMenuActivity.add(LocalTimeActivity.class.getName());
		listHomeMenuActivity.add(AlarmActivity.class.getName());
		listHomeMenuActivity.add(LightLevelActivity.class.getName());
		listHomeMenuActivity.add(NotificationActivity.class.getName());
		listHomeMenuActivity.add(SettingActivity.class.getName());
		listHomeMenuActivity.add(HelpActivity.class.getName());
		
		// Sets the initial icons from isConnected, which is false at this point.
		updateMenuBtn();
	}
	
	/**
	 * Swaps only the local-time and alarm icons; the other four keep their images.
	 */
	private void updateMenuBtn() {
		//BLEの接続状態に合わせて、メインメニューのアイコンを変える
		if (isConnected) {
			enableMenuBtn();
		} else {
			disableMenuBtn();
		}
	}
	
	private void enableMenuBtn() {
		// Buttons are found by the activity list's index, so the lists' shared order decides which
		// button changes.
		listHomeBtn.get(listHomeMenuActivity.indexOf(LocalTimeActivity.class.getName())).setImageDrawable(getDrawable(R.drawable.opening_localtime_selector));
		listHomeBtn.get(listHomeMenuActivity.indexOf(AlarmActivity.class.getName())).setImageDrawable(getDrawable(R.drawable.opening_alarm_selector));
	}
	
	private void disableMenuBtn() {
		listHomeBtn.get(listHomeMenuActivity.indexOf(LocalTimeActivity.class.getName())).setImageDrawable(getDrawable(R.mipmap.opening_localtime_on_btn));
		listHomeBtn.get(listHomeMenuActivity.indexOf(AlarmActivity.class.getName())).setImageDrawable(getDrawable(R.mipmap.opening_alarm_on_btn));
	}
	
	/**
	 * Cross-fades over 2 s from the logo to the animation view.
	 */
	public void hideLogo() {
		
		ObjectAnimator logoObjectAnimator = ObjectAnimator.ofFloat(imgLogo, "alpha", 1, 0);
		logoObjectAnimator.setDuration(2000);
		ObjectAnimator waveObjectAnimator = ObjectAnimator.ofFloat(webView, "alpha", 0, 1);
		waveObjectAnimator.setDuration(2000);
		logoObjectAnimator.start();
		waveObjectAnimator.start();
	}
	
	/**
	 * The reverse cross-fade: logo fades in while the animation view fades out.
	 */
	public void showLogo() {
		
		ObjectAnimator logoObjectAnimator = ObjectAnimator.ofFloat(imgLogo, "alpha", 0, 1);
		logoObjectAnimator.setDuration(2000);
		ObjectAnimator waveObjectAnimator = ObjectAnimator.ofFloat(webView, "alpha", 1, 0);
		waveObjectAnimator.setDuration(2000);
		logoObjectAnimator.start();
		waveObjectAnimator.start();
	}
	
	/**
	 * Guards against queuing a second status loop on the same Handler.
	 */
	private boolean isPollingGenerative = false;
	public void startPollingGenerative(){
		if(!isPollingGenerative){
			isPollingGenerative = true;
			if(pollingGenerativeHandler == null){
				pollingGenerativeHandler = new Handler();
			}
			// The first query runs after 1 s and then once per second until stopPollingGenerative.
			pollingGenerativeHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					getGenerativeStatus();
					pollingGenerativeHandler.postDelayed(this, 1000);
				}
			}, 1000);
		}
	}
	/**
	 * Asks the page for its state; the answer arrives asynchronously through setGenerativeStatus.
	 */
	public void getGenerativeStatus() {
		if(webView == null){
			return;
		}
		webView.loadUrl(" javascript: var st = Gettatus(); ctzJs.setGenerativeStatus(st);");
		
	}
	/**
	 * The Handler is dropped and rebuilt on the next start.
	 */
	public void stopPollingGenerative(){
		if(isPollingGenerative){
			isPollingGenerative = false;
			if(pollingGenerativeHandler != null){
				pollingGenerativeHandler.removeCallbacksAndMessages(null);
				pollingGenerativeHandler = null;
			}
		}
	}
	
	
	/**
	 * Acts on the last reported state: 0 starts the animation, 2 updates it, 1 does nothing, and
	 * any other value retries every second.
	 */
	public void startGenerativeArt(final int vol) {
		
		// Canvasサイズを確認する
		webView.loadUrl(" javascript: var canvas = document.getElementById('myCanvas'); var st = canvas.width; ctzJs.checkGenerativeCanvasSize(st);");

		if (generativeStatus == 0) {
			Logger.d("generative test : startGenerativeArt(" + String.valueOf(vol) + ")");
			// The second argument is half the page's content height, e.g. 640 gives 320.
			webView.loadUrl("javascript:StartGenerativeArt(" + String.valueOf(vol) + "," + webView.getContentHeight()/2 + ");");
			// Set locally so repeated calls do nothing until the page reports a new state.
			generativeStatus = 1; //start
			if(!recoverWebView){
				hideLogo();
			}
		} else if (generativeStatus == 2) {

			Logger.d("generative test : updateGenerativeArt(" + String.valueOf(vol) + ")");
			updateGenerativeArt(vol);
		
		} else if (generativeStatus != 1) {

			Logger.d("generative test : continue startGenerativeArt(" + String.valueOf(vol) + ")");
			
			if (generativeHandler != null) {
				// The retry queue is shared with updateGenerativeArt and stopGenerativeArt, so
				// clearing it here also cancels their pending retries.
				generativeHandler.removeCallbacksAndMessages(null);
				generativeHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						startGenerativeArt(vol);
					}
				}, 1000);
			}
		}
	}
	
	/**
	 * In state 2 the value is passed to the page; in state 1 it retries every second; in any other
	 * state the value is dropped.
	 */
	public void updateGenerativeArt(final int vol) {
		
		if(generativeStatus == 2){
		
			webView.loadUrl("javascript:ChangeVoltage(" + String.valueOf(vol) + ");");
			
		}else if(generativeStatus == 1){
			
			if (generativeHandler != null) {
				generativeHandler.removeCallbacksAndMessages(null);
				generativeHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						updateGenerativeArt(vol);
					}
				}, 1000);
			}
		}
	}
	
	/**
	 * State 2 ends the page animation and shows the logo; state 0 only shows the logo; states 1
	 * and 3 retry every second until one of those applies.
	 */
	public void stopGenerativeArt() {
		
		if(generativeStatus == 2){
			
			webView.loadUrl("javascript:EndGenerativeArt();");
			showLogo();
			
		}else if(generativeStatus == 0){
			
			showLogo();
	
		}else{
			
			if (generativeHandler != null) {
				generativeHandler.removeCallbacksAndMessages(null);
				generativeHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						stopGenerativeArt();
					}
				}, 1000);
			}
		}
	}

	/**
	 * Out-of-range positions above the list end return an empty title.
	 */
	public String getMenuTitle(int position) {
		
		if (listHomeMenuTitle.size() > position) {
			return listHomeMenuTitle.get(position);
		}
		
		return "";
	}
	
	/**
	 * Moves both rows by the same offset so the mirror stays aligned with the main row.
	 */
	private void moveBtn(int x) {
		
		for (MenuBtn btn : listHomeBtn) {
			btn.setX(btn.getX() + x);
			btn.invalidate();
		}
		for (MenuBtn btn : listHomeBtnMr) {
			btn.setX(btn.getX() + x);
			btn.invalidate();
		}
		
		// Arrows are enabled only when more items lie that way, e.g. state 2 disables the left
		// arrow and state 3 disables the right.
		findViewById(R.id.arrow_left).setEnabled(MENU_STATE_MIN + 2 < menuState);
		findViewById(R.id.arrow_right).setEnabled(menuState < MENU_STATE_MAX -2);
	}
	
	/**
	 * Hides both banners and removes their tap listeners so a hidden banner cannot be tapped.
	 */
	private void hideHeaderMessage() {
		
		headlineLLIContain.setOnClickListener(null);
		headlineFirmContain.setOnClickListener(null);
		headlineLLIContain.setVisibility(View.GONE);
		headlineFirmContain.setVisibility(View.GONE);
	}
	
	/**
	 * Built once and reused; OK dismisses it and reruns the permission chain.
	 */
	private void showBleDialog() {

		// ダイアログ表示
		if (bleDialog == null) {
			
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setMessage(getString(R.string.err_200001));
			ad.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					bleDialog.dismiss();
					checkAppPermission();
				}
			});
			ad.setCancelable(false);
			bleDialog = ad.create();
		}

		if (!bleDialog.isShowing()) {
			bleDialog.show();
		}
	}
	
	private void hideBleDialog() {
		
		if (bleDialog != null && bleDialog.isShowing()) {
			bleDialog.dismiss();
		}
	}
	
	/**
	 * Built once and cancelable; OK opens the system location settings.
	 */
	private void showGPSSettingDialog() {
		
		if (gpsDialog == null) {
			
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setMessage(getString(R.string.err_200021));
			ad.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(intent);
				}
			});
			ad.setCancelable(true);
			gpsDialog = ad.create();
		}
		
		if (!gpsDialog.isShowing()) {
			gpsDialog.show();
		}
	}
	
	/**
	 * The manager is fetched only with fine location granted; otherwise it stays null, which
	 * checkAppPermission treats as location off.
	 */
	private void initLocationManager() {
		// Location 情報
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			
			if (locationManager == null) {
				locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			}
		}
	}

	/**
	 * Opens the screen at the tapped button's index, unless the tap ends a swipe or a
	 * connection-only item is blocked.
	 */
	@Override
	public void onClick(View view) {
		
		if (menuScrolled) {
			return;
		}

		MenuBtn btn = (MenuBtn) view;
		// indexOf finds the button in the primary row; the same index selects the target screen.
		int index = listHomeBtn.indexOf(btn);
		
		// bleが切断中は時計設定、アラーム設定へ遷移させない
		if (index == listHomeMenuActivity.indexOf(LocalTimeActivity.class.getName()) || index == listHomeMenuActivity.indexOf(AlarmActivity.class.getName())) {

			if (!isConnected) {
				return;
			}
			
			watchMode = SharedPrefs.getWatchMode(this);
			
			// Blocks local time and alarm when crownStatus is non-zero or watchMode is anything
			// but 0 or 8.
			if (watchMode.crownStatus != 0 || 
					(watchMode.watchMode != 0 && watchMode.watchMode != 8)) {
				
				showDialogToStay(getString(R.string.err_100003));
				
				return;
			}
		}

		// A pending hour count goes with the light-level screen and is then cleared, along with
		// the banner.
		if (BleGattClientCentral.getInstance(this).isBluetoothSendReady() && listHomeMenuActivity.get(index).equals(LightLevelActivity.class.getName()) && lliAddTime > -1) {

			hideHeaderMessage();
			
			Intent nextIntent = new Intent();
			nextIntent.putExtra("intent_light_level_ADD_TIME", lliAddTime);
			
			nextActivity(listHomeMenuActivity.get(index), nextIntent);
			
			lliAddTime = -1;
			
			BleGattClientCentral.getInstance(this).setSendBroadCastContinuousUseTime(false);
			
		} else {
			nextActivity(listHomeMenuActivity.get(index));
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Every touch on a menu button feeds the swipe detector.
		return menuScrollGesture.onTouchEvent(event);
	}
	
	/**
	 * Each step shows at most one prompt, sets its flag and returns false; the next call moves on,
	 * and true comes back only when every step is passed or skipped.
	 */
	private boolean checkAppPermission() {

		int bleStatus = 0; // 1:BLE有効
		// Without the BLE feature or a Bluetooth manager bleStatus stays 0, which leads to the FAQ
		// dialog below.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

			final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager != null) {
				// BLEが有効化されているかをチェック
				if (WatchAppApplication.isBluetoothEnableAndOn(bluetoothManager.getAdapter())) {
					bleStatus = 1;
				} else {

					// Bluetooth有効化未確認
					if (!shownEnableDlgBluetooth) {
						// With Bluetooth permission the system enable prompt opens; without it the
						// off dialog is shown.
						if (WatchAppApplication.chkBlePermission()) {
							Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBtIntent, REQUEST_CODE_ENABLE_BT);
						}else{
							showBleDialog();
						}
						shownEnableDlgBluetooth = true;
						return false;
					}
				}
			}
		}

		// Bluetooth being merely off is handled above; this dialog is reached only when the enable
		// step has not run.
		if (bleStatus == 0 && !shownEnableDlgBluetooth) {
			AlertDialog dlg = new AlertDialog.Builder(this)
					.setMessage(R.string.err_100017)
					.setPositiveButton(R.string.ok, null)
					.setCancelable(false)
					.show();
			// Setting the button listener after show() replaces the default dismiss, so OK opens
			// the FAQ page and leaves the dialog up.
			dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.help_url_faq)));
					startActivity(intent);
				}
			});
			return false;
		}

		// BLEがオンならダイアログを閉じる
		if (WatchAppApplication.isBluetoothEnableAndOn(((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter())) {
			hideBleDialog();
		}

		// Notificationのダイアログ
		if (!shownPermissionDlgNotification) {
			
			// With access already granted the listener service is started and the chain continues
			// in the same call.
			if (WatchAppNotificationListenerService.isNotificationListenerAccessGranted()) {
				// 通知リスナーサービスを起動
				startNotificationListener();
			} else {
				
				if (notificationDialog == null) {

					AlertDialog.Builder ad = new AlertDialog.Builder(this);
					ad.setMessage(R.string.info_perm_msg_notification);
					ad.setPositiveButton(R.string.dialog_btn_goto_notification_access, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Opens the system notification-access screen; the chain resumes on
							// the next onResume.
							if (which == AlertDialog.BUTTON_POSITIVE) {
								startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
							}
						}
					});
					ad.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {

							if (which == AlertDialog.BUTTON_NEGATIVE) {

								// 次の権限チェックへ進む
								checkAppPermission();
								// Cancel continues the chain right away and restarts the status
								// poll that onResume skipped.
								startPollingGenerative();
							}
						}
					});
					ad.setCancelable(false);
					notificationDialog = ad.create();
				}

				if (!notificationDialog.isShowing()) {
					
					notificationDialog.show();

					// The flag is set only when the dialog is actually shown.
					shownPermissionDlgNotification = true;

                    return false;
				}
			}
		}

		// 通知アクセスのダイアログ表示中はスキップ
        if (notificationDialog != null && notificationDialog.isShowing()) {
            return false;
        }

		// Android 13以上で通知の権限が無い場合は許可を求める
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// Android 13 and later need POST_NOTIFICATIONS at run time; it is requested once per
			// instance.
			if (!shownPermissionWriteDlgNotification &&
					(ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
							!= PackageManager.PERMISSION_GRANTED)) {
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQ_CODE_NOTIFICATION);
				shownPermissionWriteDlgNotification = true;
				return false;
			}
		}

		
		// Phone-state and call-log are asked in separate steps, each with its own explanation.
		if (!shownPermissionDlgPhoneState) {
			
			List<String> permissions = new ArrayList<>();
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.READ_PHONE_STATE);
			}
			
			if (permissions.size() > 0) {
				showReqPermDialog(REQUEST_CODE_PERMISSION_READ_TEL, permissions.toArray(new String[permissions.size()]), getString(R.string.info_perm_msg_call));
				shownPermissionDlgPhoneState = true;
				return false;
			}
		}
		
		if (!shownPermissionDlgPhoneCallLogState) {

			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {

				showReqPermDialog(REQUEST_CODE_PERMISSION_READ_TEL, new String[] { Manifest.permission.READ_CALL_LOG }, getString(R.string.info_perm_msg_call_log));
				shownPermissionDlgPhoneCallLogState = true;
				return false;
			}
		}
		
		// RECEIVE_SMS is asked only once per instance, whatever the answer.
		if (!shownPermissionDlgSmsState) {

			if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {

				showReqPermDialog(REQUEST_CODE_PERMISSION_READ_SMS, new String[] { Manifest.permission.RECEIVE_SMS }, getString(R.string.info_perm_msg_sms));

				shownPermissionDlgSmsState = true;
				return false;
			}
		}
		
		// Android 12 and later need the scan and connect permissions; both are asked together when
		// either is missing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			if (!shownPermissionDlgBleState) {
				List<String> permissions = new ArrayList<>();
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
					permissions.add(Manifest.permission.BLUETOOTH_SCAN);
				}
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
					permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
				}

				if (permissions.size() > 0) {
					showReqPermDialog(REQUEST_CODE_PERMISSION_READ_BLE, permissions.toArray(new String[permissions.size()]), getString(R.string.info_perm_msg_ble));
					shownPermissionDlgBleState = true;
					return false;
				}
			}
		}

		// 未接続で位置情報の権限が無い場合は許可を求める
		if (!shownPermissionDlgLocation) {

			// Location is asked only while the watch is disconnected.
			if (BleGattClientCentral.getInstance(this).getConnectionState() == BluetoothProfile.STATE_DISCONNECTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

				showReqPermDialog(REQUEST_CODE_PERMISSION_LOCATION, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, getString(R.string.info_perm_msg_location));

				shownPermissionDlgLocation = true;
				return false;
			}
		}

		if (!shownEnableDlgLocation) {

			if (BleGattClientCentral.getInstance(this).getConnectionState() == BluetoothProfile.STATE_DISCONNECTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				initLocationManager();
				// Location counts as off when the manager is missing or both the GPS and network
				// providers are disabled.
				if (locationManager == null || (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
					showGPSSettingDialog();
					shownEnableDlgLocation = true;
					return false;
				}
			}
		}

		return true;
	}

	private Dialog w770RiiiverPairingDialog = null;
	/**
	 * The message is fixed when the dialog is first built; later calls reuse that dialog and its
	 * text.
	 */
	private void showW770RiiiverPairingDialog(String msg) {

		if (w770RiiiverPairingDialog == null) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(msg);
			builder.setPositiveButton(R.string.ok, new DialogInterface
					.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					// OK opens the store link from resources in a new task; the dialog is
					// non-cancelable and closes on the button press.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					String putext = getResources().getString(R.string.w770riiiver_release_store_url);
					intent.setData(Uri.parse(putext));
					startActivity(intent);
				}
			});

			builder.setCancelable(false);
			w770RiiiverPairingDialog = builder.create();
		}

		if (!w770RiiiverPairingDialog.isShowing()) {
			w770RiiiverPairingDialog.show();
		}
	}

	private Dialog reqPermDialog = null;

	/**
	 * While a request dialog is pending, further calls do nothing; the field is cleared only when
	 * Yes starts the system request.
	 */
	protected void showReqPermDialog(final int requestCode, final String[] request, String message) {
		if (reqPermDialog == null) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(message);
			builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					ActivityCompat.requestPermissions(MainActivity.this, request, requestCode);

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

	private Dialog reqIgnoringBatteryOptDialog = null;
	/**
	 * Any earlier battery dialog is dismissed and rebuilt, so at most one is on screen.
	 */
	private void showReqIgnoringBatteryOptDialog() {

		if (reqIgnoringBatteryOptDialog != null) {
			reqIgnoringBatteryOptDialog.dismiss();
			reqIgnoringBatteryOptDialog = null;
		}

		if (reqIgnoringBatteryOptDialog == null) {

			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setMessage(getString(R.string.info_perm_msg_battery));
			ad.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
					// The package: URI names this app in the system exemption request.
					intent.setData(Uri.parse("package:"+getPackageName()));
					startActivity(intent);
				}
			});
			ad.setCancelable(false);
			reqIgnoringBatteryOptDialog = ad.create();
		}

		if (!reqIgnoringBatteryOptDialog.isShowing()) {
			reqIgnoringBatteryOptDialog.show();
		}
	}
}
