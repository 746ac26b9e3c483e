/*
 * Edits the link-loss alert settings (whether the alert is on and which call pattern it uses).
 * Unlike its sibling screens, it saves them only when the send button is pressed, then writes a
 * cpc08 command over BLE and shows a ring animation until the write result comes back. The click
 * handler raises sendFlg after starting the write. The write listener registered in onResume
 * clears the flag and stops the animation on a code 8 result, so only writes started from this
 * screen end the progress. isShowLoading tracks whether the animation is running, so onPause can
 * end it and onRestart can start it again.
 */
package jp.co.norvazo.cal.w770.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import jp.co.norvazo.cal.w770.R;
import jp.co.norvazo.cal.w770.WatchAppApplication;
import jp.co.norvazo.cal.w770.ble.BleGattClientCentral;
import jp.co.norvazo.cal.w770.model.ContactData;
import jp.co.norvazo.cal.w770.model.NotificationCallInfo;
import jp.co.norvazo.cal.w770.util.CmdMTSS;
import jp.co.norvazo.cal.w770.util.SharedPrefs;
import jp.co.norvazo.cal.w770.view.RingAnimationImageView;

public class NotificationDetailLinkLossActivity extends NotificationDetailActivity {
    /* ------------------------------------------------------------------------ */
    /* Filed定義 */
    /* ------------------------------------------------------------------------ */
    private RingAnimationImageView ringAnimationImageView;

    //送信中フラグ，送信指令を書き込んだ後、書き込み結果を待つ間true
    private boolean sendFlg;

    //2s后结束前端显示过程
    private Handler linkOffHandler;

    //progress表示中フラグ
    private boolean isShowLoading = false;

    /* ------------------------------------------------------------------------ */
    /* Activityライフサイクル */
    /* ------------------------------------------------------------------------ */
    /**
     * メンバ変数初期化
     * 送信ボタン押した時のイベント定義
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 变量初期化
        linkOffHandler = new Handler();
        // sendFlg starts false, so a code 8 write result that arrives before any press on this
        // screen takes the connection-sequence branch of the success callback.
        sendFlg = false;

        // view取得
        ringAnimationImageView = findViewById(R.id.link_loss_loading);
        // Returning true consumes every touch on the loading ring, so touches on that view are not
        // passed on while it is shown.
        ringAnimationImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        findViewById(R.id.notification_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings are stored here because storeNotificationInfo is empty for this screen;
                // they are saved even when the send is later skipped or fails.
                SharedPrefs.storeNotificationLinkLoss(NotificationDetailLinkLossActivity.this, notificationEnable);
                // When the alert is disabled, CALL_INFO_NONE is stored as the pattern instead of
                // the selected notificationState, so the chosen pattern is not kept.
                if(notificationEnable) {
                    SharedPrefs.storeNotificationCallPatternLinkLoss(NotificationDetailLinkLossActivity.this, notificationState);
                }else{
                    SharedPrefs.storeNotificationCallPatternLinkLoss(NotificationDetailLinkLossActivity.this,
                            NotificationCallInfo.CALL_INFO_NONE);
                }
                // Progress starts before the readiness check so it is shown in both branches.
                startLoading();

                // If BLE is not ready to send, no command is written and sendFlg stays false; the
                // progress just stops after 2000 ms on the handler created in onCreate.
                if (!BleGattClientCentral.getInstance(NotificationDetailLinkLossActivity.this).isBluetoothSendReady()) {
                    //送信できない状態のため指令は送信しない，2s後にprogress停止
                    linkOffHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stopLoading();
                        }
                    }, 2000);
                    return;
                }

                // 送信開始
                byte[] sendData = CmdMTSS.cpc08(SharedPrefs.getContinuousUseTime(NotificationDetailLinkLossActivity.this));
                // The payload is built by CmdMTSS.cpc08 from the stored continuous use time, not
                // from the alert settings saved just above.
                BleGattClientCentral.getInstance(NotificationDetailLinkLossActivity.this).writeMTSS(sendData);
                // Raised after writeMTSS so the code 8 callbacks can tell this write came from the
                // button; either result callback clears it again.
                sendFlg = true;
            }
        });
    }

    /**
     * 画面再開時に実行する処理
     * BLEのCharacteristicイベントの定義
     */
    @Override
    protected void onResume() {
        super.onResume();

        // characteristic書き込み結果イベント定義
        BleGattClientCentral.getInstance(this).setCharacteristicWriteListener(new
                                                                                      BleGattClientCentral.CharacteristicWriteListener() {
                                                                                          @Override
                                                                                          public void onWriteFailed(int code) {
                                                                                              // Only results with code 8 are handled; a failure
                                                                                              // while sendFlg is false comes from a write not
                                                                                              // started here and is ignored.
                                                                                              if (code == 8) {
                                                                                                  if (sendFlg) {
                                                                                                      // 送信フラグfalse
                                                                                                      sendFlg = false;
                                                                                                      // プログレス停止
                                                                                                      stopLoading();
                                                                                                      // 送信失敗ダイアログ表示
                                                                                                      runOnUiThread(new Runnable() {
                                                                                                          @Override
                                                                                                          public void run() {
                                                                                                              // The error dialog is posted to the UI thread so it
                                                                                                              // appears there whichever thread delivers the
                                                                                                              // callback; stopLoading already posts its own UI
                                                                                                              // work.
                                                                                                              showDialogToStay(getString(R.string.err_200015));
                                                                                                          }
                                                                                                      });
                                                                                                  }
                                                                                              }
                                                                                          }

                                                                                          // The overloads without a code are empty, so only
                                                                                          // the code-carrying callbacks change this screen.
                                                                                          @Override
                                                                                          public void onWriteFailed() {}

                                                                                          @Override
                                                                                          public void onWriteSuccess() {}

                                                                                          @Override
                                                                                          public void onWriteSuccess(int code) {
                                                                                              // MTSS送信の場合
                                                                                              if (code == 8) {
                                                                                                  // この画面から送信した場合、送信完了とする
                                                                                                  if (sendFlg) {
                                                                                                      // 送信フラグfalse
                                                                                                      sendFlg = false;
                                                                                                      // プログレス停止
                                                                                                      stopLoading();
                                                                                                  } else {
                                                                                                      // 接続シーケンス中かつフォアグラウンドの場合、バージョン確認
                                                                                                      if (BleGattClientCentral.getInstance(NotificationDetailLinkLossActivity.this).getConnectionSequenceFlag()) {
                                                                                                          if(WatchAppApplication.getApp().isForeground(NotificationDetailLinkLossActivity.this)) {
                                                                                                              checkMustVersion();
                                                                                                          }
                                                                                                      }
                                                                                                  }
                                                                                              }
                                                                                          }
                                                                                      });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // endLoading stops the animation but leaves isShowLoading true, which is what lets
        // onRestart start it again when the screen comes back.
        if (isShowLoading) {
            endLoading();
        }
    }

    /**
     * Loads the stored pattern and takes it modulo notificationBellList.length() so it indexes the
     * list. For example, a stored 7 with 5 entries becomes 2. The enable flag is applied after the
     * pattern.
     */
    @Override
    public void restoreNotificationInfo() {
        //从配置文件获取表示
        notificationState = SharedPrefs.getNotificationCallPatternLinkLoss(this).getInt();
        //配置表示合法
        notificationState = notificationState % notificationBellList.length();

        //効果パターンと有効无效の表示
        setNotificationCallPattern(notificationState);
        setNotificationEnable(SharedPrefs.getNotificationLinkLoss(this));
    }

    /**
     * 連携紛失はフィルタリング機能無し
     */
    @Override
    public void restoreNotificationFilter() {}

    /**
     * 连接遗失は送信ボタンで保存するため，
     * 未设定
     */
    @Override
    public void storeNotificationInfo() {}

    /**
     * 不是过滤对象
     */
    @Override
    public List<ContactData> getContactList() {
        // Link loss has no contact filter, so an empty list is returned.
        return new ArrayList<>();
    }

    /**
     * 未设定
     */
    @Override
    public void storeNotificationFilter() {}

    /**
     * 权限管理
     */
    @Override
    public void permissionCheck(){}

    /**
     * The base class shows the progress view. The ring animation and isShowLoading are set inside
     * a UI-thread runnable, and only while the view exists, so once onDestroy nulls it the flag
     * stays false.
     */
    @Override
    protected void startLoading() {
        //progressビューの表示
        super.startLoading();
        //progressアニメーションの開始
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ringAnimationImageView != null) {
                    ringAnimationImageView.startAnimation(1);
                    isShowLoading = true;
                }
            }
        });
    }

    /**
     * Mirrors startLoading. isShowLoading is cleared inside the posted runnable, so it may still
     * read true right after this method returns.
     */
    @Override
    protected void stopLoading() {
        //progressビューの非表示
        super.stopLoading();
        //progressアニメーションの停止
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ringAnimationImageView != null) {
                    ringAnimationImageView.stopAnimation();
                    isShowLoading = false;
                }
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // isShowLoading is still true here only if loading was under way when the screen paused,
        // so the animation resumes.
        if (isShowLoading) {
            startLoading();
        }
    }

    @Override
    public void endLoading() {
        super.endLoading();
        //アニメーション終了
        if (ringAnimationImageView != null) {
            // Unlike stopLoading, this ends the animation directly on the calling thread and
            // leaves isShowLoading unchanged.
            ringAnimationImageView.endAnimation();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view is released and then the field is nulled, so any start or stop runnable still
        // queued finds null and does nothing.
        if (ringAnimationImageView != null) {
            ringAnimationImageView.release();
        }
        ringAnimationImageView = null;
        isShowLoading = false;
    }
}
