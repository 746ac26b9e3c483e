/*
 * Runs the phone-search alert. On opening it shows a Stop dialog that cannot be cancelled, plays a
 * bundled sound on the alarm stream at no less than half its maximum volume, and loops vibration.
 * It ends after Stop, after 30 seconds, or when the user leaves the screen. The two statics gate
 * repeat launches: mExistInstance marks a live instance and mMediaPlayer marks a search still
 * sounding. playAudio saves the ringer mode and alarm volume that stopAudio puts back, and each
 * ending path sends a CmdMTSS.cpc09 command to the watch, calls stopAudio and then finish.
 */
package jp.co.norvazo.cal.w770.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;

import java.io.IOException;

import jp.co.norvazo.cal.w770.R;
import jp.co.norvazo.cal.w770.WatchAppApplication;
import jp.co.norvazo.cal.w770.ble.BleGattClientCentral;
import jp.co.norvazo.cal.w770.util.CmdMTSS;

/**
 * スマホさがすAvtivity
 */

public class SmartPhoneSearchActivity extends Activity
{
    /** slot内Audioデータ保存  */
    private static MediaPlayer mMediaPlayer = null;
    /** バイブレーター  */
    private Vibrator mVibrator;

    /** アラームの音量  */
    private AudioManager mAudioManager = null;

    /** 着信音モード  */
    private int AudioringerMode = AudioManager.RINGER_MODE_NORMAL;

    /** デフォルト音量  */
    private int DefaultVolume = 1;

    /** 重複起動チェック定義  */
    private static boolean mExistInstance = false;

    /** さがすメッセージダイアログ  */
    private Dialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // The application flag is set before the duplicate checks, so it becomes true even for a
        // launch that closes at once.
        WatchAppApplication.smartPhoneSearchShown = true;
        // super.finish() is called here instead of the overridden finish(), so mExistInstance
        // stays true for the instance already showing.
        if(mExistInstance){
            // すでに起動しているSmartPhoneSearchActivityがある場合、自身を終了する
            super.finish();
            overridePendingTransition(0,0);
            return;
        }

        // mMediaPlayer is static and stays set until stopAudio releases it, so a non-null player
        // means a search from an earlier instance is still sounding.
        if(mMediaPlayer != null){
            // 既にさがすが実行中の場合メッセージダイアログを表示しない。
            finish();
            return;
        }
        // Set only after both checks pass; the overridden finish clears it again.
        mExistInstance = true;
        overridePendingTransition(0,0);

        // メッセージダイアログ表示処理
        AlertDialog.Builder builder = new AlertDialog
                .Builder(SmartPhoneSearchActivity.this);
        builder.setMessage(R.string.dialog_msg_smart_phone_search);

        // Stopを選択
        builder.setPositiveButton(R.string.stop,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {
                        // The Stop button sends cpc09(0), while the timeout and onUserLeaveHint
                        // send cpc09(1); clearing mDialog makes the pending 30-second timeout do
                        // nothing.
                        BleGattClientCentral.getInstance(SmartPhoneSearchActivity.this).writeMTSS(CmdMTSS.cpc09(0));
                        mDialog = null;
                        // アラーム停止
                        stopAudio();
                        //アクティビティ終了
                        finish();
                    }
                });

        // キャンセルはなし
        builder.setCancelable(false);
        // ダイアログを表示
        mDialog = builder.create();
        if (mDialog != null) {
            if (!mDialog.isShowing()) {
                mDialog.show();
            }
        }

        // 音声再生処理
        playAudio();
        // 30秒後に自動でさかがす止める。
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // mDialog is null only after Stop or onUserLeaveHint has already stopped everything, and
                // then this timeout does nothing. The delay is 30 * 1000 = 30000 ms.
                if(mDialog != null){
                    // If the dialog is no longer showing, mDialog keeps its value, but the watch
                    // command, stopAudio and finish still run.
                    if (mDialog.isShowing()) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                    // Watchアラーム停止
                    BleGattClientCentral.getInstance(SmartPhoneSearchActivity.this).writeMTSS(CmdMTSS.cpc09(1));
                    // アラーム停止
                    stopAudio();
                    // 30sec経過した場合、自身を終了
                    finish();
                }
            }
        }, 30 * 1000);
    }

    /**
     * Every close through this method clears the duplicate-launch flag, which is why the duplicate
     * path in onCreate bypasses it.
     */
    @Override public void finish()
    {
        super.finish();
        mExistInstance = false;
        //画面遷移アニメーションなし
        overridePendingTransition(0,0);
    }

    /**
     * 音声再生
     * 音声再生処理を行う
     */
    private void playAudio() {
        //slotへ保存しているAudio再生中の場合はStopしてから
        if (mMediaPlayer != null  && mMediaPlayer.isPlaying()) {
            // The static player can still be set from an earlier search, so it is stopped and
            // released before a new one is made.
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        //デバイスのアラーム音量取得
        mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);

        // 音量調整用アラームの MAX 音量取得
        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        //設定アラーム音量を半分に設定する。
        int halfVolume = maxVolume / 2;

        // 設定アラーム音量の半分の値を保持
        int audio = halfVolume;

        //現在の着信音モードを保持して通常モードに切り替える
        int ringerMode = mAudioManager.getRingerMode();
        // Saved so stopAudio can put the user's ringer mode back after this forces normal mode.
        AudioringerMode = ringerMode;
        mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

        // 現在のアラーム音量取得
        int setVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        // Holds the alarm volume from before this method changes it, for stopAudio to restore.
        DefaultVolume = setVolume;

        mMediaPlayer= new MediaPlayer();
        try{
            //メディア再生（rawリソースIDで指定）
            Uri trackUri =  Uri.parse("android.resource://"
                    +getPackageName()
                    +"/" + R.raw.search_sound);

            //音源データをセット
            mMediaPlayer.setDataSource(
                    SmartPhoneSearchActivity.this,
                    trackUri);

            //アラームとして処理
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            mMediaPlayer.prepare();
            mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, audio, 0);

            // Integer halving example: with a maximum of 7, halfVolume is 7 / 2 = 3, so a current
            // volume of 1 is raised to 3, while a current volume of 5 stays at 5.
            if(setVolume <= halfVolume) {
                //アラームがゼロでも聞こえるようにアラームを半分に設定する。
                mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, halfVolume, 0);
            }
            else {
                //アラーム音量が半分以上設定されている場合は、設定した音量でアラームを鳴らす
                mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, setVolume, 0);
            }
            mMediaPlayer.seekTo(0);
            mMediaPlayer.start();
        }
        catch(IOException e){
        }
        //バイブレーション実行
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // An IOException from setDataSource or prepare is ignored: no sound plays, but
        // mMediaPlayer stays non-null and vibration still starts. The pattern waits 500 ms,
        // vibrates 500 ms, and repeat index 0 loops it until stopAudio cancels it.
        long[]pattern = {500, 500};
        mVibrator.vibrate(pattern, 0);
    }

    /**
     * 音声停止
     * 音声停止、バイブレーション停止を行う
     */
    private void stopAudio(){
        // The player is released (which also stops it) and cleared in any state, so the next
        // search can open.
        if(mMediaPlayer != null){
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        if(mVibrator != null) {
            mVibrator.cancel();
        }
        // mAudioManager is only set once playAudio has run, so volume and ringer restoration is
        // skipped if it never did.
        if(mAudioManager != null) {
            //アラーム音量を元の値に戻す
            mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, DefaultVolume, 0);
            mAudioManager.setRingerMode(AudioringerMode);
        }
    }

    @Override
    public void onUserLeaveHint()
    {
        // Clearing mDialog first makes the pending timeout skip its work.
        mDialog = null;
        // Watchアラーム停止
        BleGattClientCentral.getInstance(SmartPhoneSearchActivity.this).writeMTSS(CmdMTSS.cpc09(1));
        // アラーム停止
        stopAudio();
        //アクティビティ終了
        finish();
    }
}
