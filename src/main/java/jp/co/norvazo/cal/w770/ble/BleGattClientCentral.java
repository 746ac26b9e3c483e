/*
 * Acts as the phone-side GATT client for a paired watch and is used as a single shared instance.
 * It connects to a bonded device, discovers its services and turns on indications through the
 * standard CCCD. It then exchanges commands over one fixed characteristic. Every outgoing read and
 * write goes into one FIFO queue, mEventQueueList, and only the head is ever sent; the GATT
 * callbacks pop the head on a response and send the next one, while timers re-send on silence.
 * Incoming notifications are dispatched on their first byte: they persist settings, queue
 * follow-up commands and broadcast intents within this app's package. A firmware update runs as a
 * step machine, with BluetoothGattUpdate intents fed back into processStep, and nearly all shared
 * state is guarded by WatchAppApplication.getLock().
 */
package jp.co.norvazo.cal.w770.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.util.SparseArray;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import jp.co.norvazo.cal.w770.R;
import jp.co.norvazo.cal.w770.WatchAppApplication;
import jp.co.norvazo.cal.w770.activity.MainActivity;
import jp.co.norvazo.cal.w770.activity.ManufacturingSetupActivity;
import jp.co.norvazo.cal.w770.activity.SmartPhoneSearchActivity;
import jp.co.norvazo.cal.w770.database.WatchAppDbClient;
import jp.co.norvazo.cal.w770.model.AlarmInfo;
import jp.co.norvazo.cal.w770.model.BondedDevice;
import jp.co.norvazo.cal.w770.model.ContinuousUseTime;
import jp.co.norvazo.cal.w770.model.DailyLLI;
import jp.co.norvazo.cal.w770.model.LLIValue;
import jp.co.norvazo.cal.w770.model.LLIValueDay;
import jp.co.norvazo.cal.w770.model.NotificationCallInfo;
import jp.co.norvazo.cal.w770.model.OffsetInfo;
import jp.co.norvazo.cal.w770.model.RelationalAddress;
import jp.co.norvazo.cal.w770.model.WatchMode;
import jp.co.norvazo.cal.w770.model.WeeklyLLI;
import jp.co.norvazo.cal.w770.util.CmdMTSS;
import jp.co.norvazo.cal.w770.util.Common;
import jp.co.norvazo.cal.w770.util.Logger;
import jp.co.norvazo.cal.w770.util.SharedPrefs;
import jp.co.norvazo.cal.w770.webapi.WebApiGetWtdbTask;

public final class BleGattClientCentral
{
    /**
     * These four values match the results of checkVersionDesc: 0 means mismatched part counts or a
     * parse failure, 1 means the firmware is older than the file, 2 means they are equal and 3
     * means the firmware is newer.
     */
    public final static int MISSMATCH = 0;
    public final static int OLD = 1;
    public final static int EQUAL = 2;
    public final static int NEW = 3;
    /**
     * sendEndSignal and sendRebootSignal write these as UINT32 values to the memory-device
     * characteristic of the update service, the same characteristic that setSpotaMemDev uses.
     */
    public final static int END_SIGNAL     = 0xFE000000;
    public final static int REBOOT_SIGNAL  = 0xFD000000;
    /**
     * getSpotaMemDev puts this in the top byte of the memory-device word, so with imageBank 0 that
     * word is 0x13000000.
     */
    public final static int MEMORY_TYPE_EXTERNAL_SPI = 0x13;

    /**
     * These codes sit outside the device-reported status codes that initErrorMap registers.
     * onError clears the whole update state for 20 only, so a low-battery error leaves the state
     * for the caller to clear.
     */
    public final static int OTA_ERROR_DISCONNECTED = 20;
    public final static int OTA_ERROR_LOW_BATTERY = 21;

    /**
     * getMemParamsSPI packs these four pin numbers into one UINT32, one byte each, in the order
     * SCK, CS, MOSI, MISO from the low byte up.
     */
    private static final int SCK_GPIO  = 0;
    private static final int MISO_GPIO = 5;
    private static final int MOSI_GPIO = 6;
    private static final int CS_GPIO   = 3;
    private static final int imageBank = 0;

    private static BondedDevice BondedDeviceInfo;

    // 0: disconnected, 2: connected, 3: services discovered
    private volatile int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;

    /**
     * Assigned only in onServicesDiscovered after a successful discovery, and cleared by
     * closeGattClient. While it is null, queued requests are skipped and isBluetoothSendReady
     * reports not ready.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * getInstance creates the singleton lazily, and every call to it replaces mContext with the
     * caller's application context.
     */
    private static BleGattClientCentral mInstance;
    private static Context mContext;

    /**
     * Set when the link comes up in onConnectionStateChange and reset to "" on close.
     * checkConnectedDevice compares callbacks against it, so events from any other GATT handle are
     * ignored.
     */
    private String mDeviceAddress = "";

    /**
     * Becomes true only when the indication CCCD write succeeds outside inspection mode. Until
     * then executeReadWriteRequest discards every queued request except the model-number and
     * software-revision reads.
     */
    private boolean mBondedFlag = false;

    /**
     * True from service discovery until notification type 22 arrives or the disconnect-reason
     * timer fires. Notification types 0, 15 and 16 take their initial-sync branch while it is set.
     */
    private boolean mConnectionSequenceFlag = false;

    /**
     * Counts failed indication CCCD writes from 0 to 5. It is set to -1 on success, which makes
     * later requestIndicationEnabled and onDescriptorWrite calls return early.
     */
    private int mIndicationEnableRetryCount = 0;

    /**
     * Counts re-sends of the update status CCCD write in onDescriptorWrite. Both disconnect paths
     * reset it.
     */
    private int mWriteDescriptorForOtaRetryCount = 0;

    /**
     * Counts repeated discoverServices calls after a failed discovery, up to 3. It is reset on
     * connect and on disconnect.
     */
    private int mServicesDiscoverRetryCount = 0;

    /**
     * Counts consecutive GATT error statuses in characteristic read and write callbacks. See
     * retryCharacteristicReadWrite.
     */
    private int mCharReadWriteRetryCountForError = 0;

    /**
     * Stays true while a delayed indication attempt is pending, so that at most one is scheduled
     * at a time. The Timer is replaced on each schedule because a cancelled java.util.Timer cannot
     * schedule again.
     */
    private boolean mIndicationEnableScheduled = false;
    private Timer mIndicationEnableTimer = new Timer();

    /**
     * Counts re-sends of the queue head after a response timeout. It is shared by reads and writes
     * and reset whenever a response arrives or the head is dropped.
     */
    private int mCharReadWriteResponseCheckTimerRetryCount = 0;

    /**
     * A single timer that watches for a response to the request currently in flight. It is
     * cancelled by each new send, by every response callback and on disconnect.
     */
    private Timer mCharReadWriteResponseCheckTimer;

    /**
     * The request queue. The head stays in place while it is in flight and is removed only by a
     * response callback, by the retry limit or by the pairing gate.
     */
    private BleEventQueueList mEventQueueList = new BleEventQueueList();
    /**
     * These two lists run in parallel: the address and the handle returned by each connectGatt
     * call. They let connect refuse a second request to the same address and let closeGattClient
     * release handles that are still pending.
     */
    private List<String> mConnectRequestAddressList = new ArrayList<>();
    private List<BluetoothGatt> mConnectRequestList = new ArrayList<>();

    /**
     * Set by notification type 14 and consumed by the next type 0, which broadcasts
     * PairingFinished once.
     */
    private boolean bdAddressReceived = false;

    /**
     * Set when checkContinuousUseTime broadcasts its intent, and cleared on each new connection.
     */
    private boolean sendBroadCastContinuousUseTime = false;

    private CharacteristicWriteListener characteristicWriteListener;

    /**
     * Hold the parsed weekly and daily records only between parsing and the database insert. They
     * are cleared at service discovery.
     */
    private WeeklyLLI weeklyLLI = null;

    private DailyLLI dailyLLI = null;

    /**
     * CNS_CCCD_WRITE_DELAY_MILLIS is the polling interval of requestIndicationEnabled.
     * CNS_CCCD_DELIAT_CHECK_MILLIS is how long after discovery it keeps waiting before it writes
     * the CCCD anyway.
     */
    private final static int CNS_CCCD_WRITE_DELAY_MILLIS = 600;
    private final static int CNS_CCCD_DELIAT_CHECK_MILLIS = 2900;


    SmartPhoneSearchListener smartPhoneSearchListener;


    private Vibrator mVibrator;

    /**
     * Set to true when a search notification (type 12) arrives while the search setting is on, and
     * reset at the start of every type 12.
     */
    boolean RequestSmartPhoneSearch = false;



    public boolean isBluetoothSendReady() {
        boolean ret = false;

        // The checks run in order, and each failing branch logs its own tag. Only state 3 passes
        // the first check; after that the adapter must be on, a GATT handle with a device must
        // exist, and BluetoothManager must report that device as GATT-connected. The last check
        // compares the callback-driven state with the system's own view.
        synchronized (WatchAppApplication.getLock()) {
            if ( 3 != getConnectionState() ) {
                Logger.i("isBluetoothSendReady() is not ready. 1A");
                ret = false;
            }
            else if ( null == mContext ) {
                Logger.i("isBluetoothSendReady() is not ready. 1B");
                ret = false;
            }
            else if ( null == mContext.getSystemService(Context.BLUETOOTH_SERVICE) ) {
                Logger.i("isBluetoothSendReady() is not ready. 2A");
                ret = false;
            }
            else if ( false == WatchAppApplication.isBluetoothEnableAndOn(
                    ((BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter() ) ) {
                Logger.i("isBluetoothSendReady() is not ready. 2B");
                ret = false;
            }
            else if ( null == mBluetoothGatt) {
                Logger.i("isBluetoothSendReady() is not ready. 3A");
                ret = false;
            }
            else if ( null == mBluetoothGatt.getDevice() ) {
                Logger.i("isBluetoothSendReady() is not ready. 3B");
                ret = false;
            }
            else if ( BluetoothProfile.STATE_CONNECTED != ((BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getConnectionState(mBluetoothGatt.getDevice(), BluetoothProfile.GATT) ) {
                Logger.i("isBluetoothSendReady() is not ready. 3C");
                ret = false;
            }
            else {
                ret = true;
            }
            return ret;
        }
    }

    public boolean isBluetoothOn() {
        // This dereferences mContext without a null check, so getInstance must have run first.
        if ( null != mContext.getSystemService(Context.BLUETOOTH_SERVICE)
             && true == WatchAppApplication.isBluetoothEnableAndOn(
                    ((BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter() ) ) {
            return true;
        }
        return false;
    }




    /**
     * Field initializers and this constructor create Handlers with no Looper argument. The first
     * getInstance call must therefore come from a thread that has a Looper, or Handler
     * construction throws.
     */
    private BleGattClientCentral(){
        super();
        // Fills mErrors before any update callback can look up a code.
        initErrorMap();
        mSearchHandler = new Handler();
    }

    public static BleGattClientCentral getInstance(Context context) {
        synchronized (WatchAppApplication.getLock()) {
            // The application context is kept, so the singleton never retains an Activity. Each
            // call overwrites the stored context.
            mContext = context.getApplicationContext();
            if (null == mInstance) {
                mInstance = new BleGattClientCentral();
            }
            return mInstance;
        }
    }

    private Timer mDisconnectReasonTimer;

    /**
     * Callers hold the global lock already, and the lock is reentrant, so nesting here is fine.
     */
    private void stopDisconnectReasonTimer() {
        synchronized(WatchAppApplication.getLock()) {
            if(null != mDisconnectReasonTimer) {
                mDisconnectReasonTimer.cancel();
                mDisconnectReasonTimer = null;
            }
        }
    }

    /**
     * Called on notification type 10. It restarts a 5 s timer that ends the connection sequence if
     * no type 0 or 12 notification cancels it first. Outside the sequence, or during an update, it
     * only stops any running timer.
     */
    private void restartDisconnectReasonTimer() {
        synchronized(WatchAppApplication.getLock()) {
            stopDisconnectReasonTimer();

            if(false == getConnectionSequenceFlag()) {
                return;
            }

            if(true == isUpdating()) {
                return;
            }

            mDisconnectReasonTimer = new Timer();
            // The 20 s wake lock covers the 5 s delay, so the task can run while the device would
            // otherwise sleep.
            WatchAppApplication.getApp().StartWakeLock(20000);
            mDisconnectReasonTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized(WatchAppApplication.getLock()) {
                        // The task re-checks everything at fire time because the link or the
                        // update state may have changed during the 5 s wait. The length test
                        // rejects an empty address before isOtaAddress reads its second character.
                        if(true == isBluetoothSendReady() &&
                                null != mDeviceAddress &&
                                8 < mDeviceAddress.length()) {
                            if(false == isUpdating() &&
                                    false == isOtaAddress(mDeviceAddress) &&
                                    true == getConnectionSequenceFlag()) {
                                // The flag is cleared before the broadcast, so the established
                                // event is sent once, whether it comes from here or from
                                // notification type 22.
                                setConnectionSequenceFlag(false);
                                broadcastConnectionEstablished();
                            }
                        }
                        // The timer cancels itself from inside its own task, which java.util.Timer
                        // allows; the field is then nulled under the lock.
                        stopDisconnectReasonTimer();
                    }
                }
            }, 5000);
        }
    }

    public boolean isSendBroadCastContinuousUseTime() {
        return sendBroadCastContinuousUseTime;
    }

    public void setSendBroadCastContinuousUseTime(boolean sendBroadCastContinuousUseTime) {
        this.sendBroadCastContinuousUseTime = sendBroadCastContinuousUseTime;
    }

    /**
     * The three bits record which of name slots 1, 2 and 3 (notification types 17, 18 and 19) have
     * finished. The byte buffers collect each slot's fragments until the final one arrives.
     */
    private BitSet deviceNameReceive;
    private byte[] mTempBytesA;
    private byte[] mTempBytesB;
    private byte[] mTempBytesC;

    /**
     * Must run before any notification of type 17, 18 or 19. Those handlers append to the buffers,
     * and checkDeviceNameReceive reads the BitSet without a null check.
     */
    public void initDeviceName() {

        synchronized (WatchAppApplication.getLock()) {
            deviceNameReceive = new BitSet(3);
            deviceNameReceive.clear();
            mTempBytesA = new byte[0];
            mTempBytesB = new byte[0];
            mTempBytesC = new byte[0];
        }
    }

    /**
     * Does nothing until all three name slots have completed. The bits are not cleared here, so
     * each later name notification repeats the whole step.
     */
    public void checkDeviceNameReceive() {

        if(deviceNameReceive.cardinality() == 3) {
            WatchAppDbClient db = new WatchAppDbClient(mContext);
            List<RelationalAddress> relationalAddressList = db.getRelationalAddressList();
            // The phone's adapter name is cut by Common.subStr to Common.DEVICE_NAME_BYTES of
            // UTF-8 before it is compared with the name stored for this phone's pairing slot.
            String adapterName = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getName();
            String name = Common.subStr(adapterName, Common.DEVICE_NAME_BYTES, "UTF-8");
            // The connected position comes from notification type 14, and only values 1 to 3 match
            // a slot. With 0, or with no relational address row, nothing is compared or sent, but
            // the later steps still run.
            int position = SharedPrefs.getConnectedPosition(mContext);
            boolean send = false;
            if (relationalAddressList != null && 0 < relationalAddressList.size() && position > 0) {
                RelationalAddress address = relationalAddressList.get(0);
                if (position == 1) {
                    if (!SharedPrefs.getPairingDevice1(mContext).equals(name)) {
                        SharedPrefs.storePairingDevice1(mContext, name);
                        send = true;
                    }
                }
                if (position == 2) {
                    if (!SharedPrefs.getPairingDevice2(mContext).equals(name)) {
                        SharedPrefs.storePairingDevice2(mContext, name);
                        send = true;
                    }
                }
                if (position == 3) {
                    if (!SharedPrefs.getPairingDevice3(mContext).equals(name)) {
                        SharedPrefs.storePairingDevice3(mContext, name);
                        send = true;
                    }
                }
                // The name is sent back only when it differs from the stored one, which is then
                // overwritten. A second pass with the same adapter name sends nothing.
                if (send) {
                    // cpc15 can return several packets. Each is queued separately, and writeMTSS
                    // drops a packet only when it equals the current queue tail.
                    List<byte[]> commands = CmdMTSS.cpc15(name);
                    for (byte[] command : commands) {
                        getInstance(mContext).writeMTSS(command);
                    }

                }
            }

            // These two steps run on every completed pass, whatever the name comparison decided.
            ContinuousUseTime continuousUseTime = SharedPrefs.getContinuousUseTime(mContext);
            writeMTSS(CmdMTSS.cpc08(continuousUseTime));

            // Starts a download only when no earlier task exists or the earlier one has finished.
            WTDBDownloadProc();

        }
    }



    public boolean getRequestSmartPhoneSearch() {
        return RequestSmartPhoneSearch;
    }





    /**
     * Cancels the 30 s search timeout that the type 12 handler posted on mBgSearchHandler.
     */
    public void stopBgSearchHandler() {
        Logger.d("[#696] BleGattClient スマホサーチタイムアウトハンドラ停止");
        mBgSearchHandler.removeCallbacks(mBgSearchRunnable);
    }






    private AudioManager mAudioManager = null;
    private MediaPlayer mMediaPlayer;


    /**
     * Saved copies of the user's ringer mode and alarm volume, which stopAudio restores. The
     * defaults, ringer mode 2 (AudioManager.RINGER_MODE_NORMAL) and volume 1, apply if stopAudio
     * runs before any playAudio.
     */
    private int AudioringerMode = 2;
    private int DefaultVolume = 1;


    /**
     * Plays the search sound on the alarm stream and starts a looping vibration. It stops any
     * earlier player first, so only one sound plays at a time.
     */
    private void playAudio()
    {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        // The AudioManager is kept in a field, and stopAudio restores settings only when this
        // field is set.
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);

        // Uses integer division. A maximum of 7 gives a floor of 3, and a maximum of 15 gives 7.
        int normalVolume = maxVolume / 2;

        // The ringer mode and volume are saved only when no search is active. A repeated call
        // would otherwise save the forced normal mode and raised volume as the user's own
        // settings.
        if (!mSearchFlg) {
            AudioringerMode = mAudioManager.getRingerMode();
        }
        mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

        int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM);

        if (!mSearchFlg) {
            DefaultVolume = currentVolume;
        }


        // A fresh player is created on every call, because the earlier one was released above.
        mMediaPlayer = new MediaPlayer();

        try {
            mMediaPlayer.setDataSource(
                    mContext, Uri.parse("android.resource://" + mContext.getPackageName() + "/" + R.raw.search_sound));
            // The alarm stream is used so the raised alarm volume applies and the sound plays in
            // normal ringer mode.
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            mMediaPlayer.prepare();

            // The volume is raised to at least half of the maximum and never lowered. With a
            // maximum of 7, a current volume of 2 becomes 3, while 5 stays 5.
            if (currentVolume <= normalVolume) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, normalVolume, 0);
            }
            else {
                mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, currentVolume, 0);
            }

            // If setDataSource or prepare throws IOException, the catch below skips playback.
            // Vibration and the search flag still start.
            mMediaPlayer.seekTo(0);
            mMediaPlayer.start();
        }
        catch(IOException e){
            ;
        }


        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrator pattern values alternate off and on durations starting with off. Repeat index 0
        // loops the pattern, giving 500 ms off and 500 ms on until cancel().
        long pattern[] = {500, 500};
        mVibrator.vibrate(pattern, 0);

        // Set last, so the two guards above still see the state from before this call.
        mSearchFlg = true;
    }

    /**
     * Safe to call when nothing is playing. The player and vibrator are checked for null, and the
     * settings are restored only if playAudio has ever set mAudioManager.
     */
    public void stopAudio() {

        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        if(mVibrator != null) {
            mVibrator.cancel();
        }



        // Cleared before the restore. A later playAudio will then save fresh user settings.
        mSearchFlg = false;
        if(mAudioManager != null) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, DefaultVolume, 0);
            mAudioManager.setRingerMode(AudioringerMode);
        }

    }

    /**
     * True while the search sound is active. The 30 s timeout runnable acts only if it is still
     * set.
     */
    private boolean mSearchFlg = false;


    public boolean getSearchFlg(){
        return mSearchFlg;
    }










    /**
     * mSearchHandler is created here but not used in this class's code. mBgSearchHandler runs the
     * search timeout, and mBgSearchRunnable keeps the latest timeout so stopBgSearchHandler can
     * remove it.
     */
    private Handler mSearchHandler;
    private volatile Handler mBgSearchHandler = new Handler();
    private volatile Runnable mBgSearchRunnable;



    public void setSmartPhoneSearchListener(SmartPhoneSearchListener smartPhoneSearchListener) {
        this.smartPhoneSearchListener = smartPhoneSearchListener;
    }

    public void setCharacteristicWriteListener(CharacteristicWriteListener characteristicWriteListener) {
        this.characteristicWriteListener = characteristicWriteListener;
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    public void setBondedFlag(boolean flag) {
        mBondedFlag = flag;
    }

    public boolean getBondedFlag() {
        return mBondedFlag;
    }

    public void setConnectionSequenceFlag(boolean flag) {
        mConnectionSequenceFlag = flag;
    }

    public boolean getConnectionSequenceFlag() {
        return mConnectionSequenceFlag;
    }

    /**
     * This also writes mDeviceAddress. Because mBluetoothGatt is assigned only after service
     * discovery, calling it between connect and discovery resets the address to "", and
     * checkConnectedDevice then ignores that link's callbacks.
     */
    public String getDeviceAddress() {
        synchronized (WatchAppApplication.getLock()) {
            if(mBluetoothGatt != null) {
                mDeviceAddress = mBluetoothGatt.getDevice().getAddress();
            } else {
                mDeviceAddress = "";
            }
            return mDeviceAddress;
        }
    }

    /**
     * Derives the address the watch is expected to use for the update from the current address,
     * using Common.hex2bin and Common.bin2hex, and returns it uppercased. An address that hex2bin
     * cannot turn into at least one byte gives null, and startFirmUpdate stores that as the
     * target.
     */
    public String getDeviceOtaAddress(){
        String deviceAddress = getDeviceAddress();
        String otaAddress = deviceAddress;
        if(null != otaAddress) {
            otaAddress = "";
            byte[] bdAddress = Common.hex2bin(deviceAddress.replaceAll(":", ""));
            if (null != bdAddress && 0 < bdAddress.length) {
                // Setting the low three bits makes that octet's low hex digit 7 or F, which is the
                // pattern isOtaAddress tests for.
                bdAddress[0] |= 0x07;
                String bdHex = Common.bin2hex(bdAddress);
                for (int i = 2; i < bdHex.length(); i += 2) {
                    otaAddress += bdHex.charAt(i);
                    otaAddress += bdHex.charAt(i + 1);
                    if (i + 2 < bdHex.length()) {
                        otaAddress += ":";
                    }
                }
            } else {
                otaAddress = null;
            }
        }

        // The result is uppercased so case-insensitive comparisons with mDeviceAddress and the
        // isOtaAddress digit test both work.
        if (null != otaAddress) {
            otaAddress = otaAddress.toUpperCase();
        }
        Logger.d("ota BD Address:" + otaAddress);

        return otaAddress;
    }

    /**
     * Delayed autoConnect runnables are tracked here so clearAutoConnectHandler can cancel every
     * one still pending.
     */
    private volatile Handler autoConnectDelayHandler = new Handler();
    private volatile List<Runnable> autoConnectDelayRunnableList = new ArrayList<Runnable>();

    /**
     * Not synchronized itself. Every caller in this class already holds the global lock.
     */
    private void clearAutoConnectHandler(){
        for (Runnable r : autoConnectDelayRunnableList) {
            autoConnectDelayHandler.removeCallbacks(r);
        }
        autoConnectDelayRunnableList.clear();
    }

    /**
     * Each posted runnable removes itself after it runs. Since autoConnect first cancels every
     * pending runnable, several posts made close together end in a single attempt.
     */
    public void postAutoConnectHandlerWithDelay(long delay) {
        synchronized(WatchAppApplication.getLock()) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    synchronized (WatchAppApplication.getLock()) {
                        autoConnect();
                        autoConnectDelayRunnableList.remove(this);
                    }
                }
            };
            autoConnectDelayRunnableList.add(r);
            autoConnectDelayHandler.postDelayed(r, delay);
        }
    }

    /**
     * Tries to connect only when disconnected, with Bluetooth on and no update running. It returns
     * the result of the last connect call made, so with two bonded watches where only the first
     * request succeeds, it returns false.
     */
    public boolean autoConnect(){
        Logger.enter();
        boolean connectResult = false;
        synchronized (WatchAppApplication.getLock()) {

            // Runs before the state checks, so even a call that does nothing cancels all pending
            // delayed attempts.
            clearAutoConnectHandler();

            if (BluetoothProfile.STATE_DISCONNECTED == getConnectionState() && isBluetoothOn()) {
                // During an update the watch must reconnect under its update address, which the
                // scan path started from onConnectionStateChange handles, so no bonded reconnect
                // is made.
                if (isUpdating()) {
                    Logger.d("OTA中はautoConnectしない。 mUpdateTargetAddress=" + mUpdateTargetAddress);
                    return false;
                }

                // Only OS-bonded devices whose names pass Common.W770DeviceCheck are candidates.
                // Every candidate gets its own connectGatt call, and the first to connect wins:
                // other connections are refused in onConnectionStateChange and their handles
                // closed in onServicesDiscovered.
                List<BluetoothDevice> list = getBondedDeviceOsInfo();
                if (!list.isEmpty()) {
                    for (BluetoothDevice bm : list) {
                        // Bonded entries that look like update-mode addresses are skipped.
                        if (!isOtaAddress(bm.getAddress())) {
                            Logger.d("※※※ autoConnect(): " + bm.getAddress() + " flg:true");
                            connectResult = connect(bm.getAddress(), true);
                        } else {
                            Logger.w("OTA用アドレスにはautoConnectしない: " + bm.getAddress());
                        }
                    }
                } else {
                    Logger.d("※※※ ペアリング済みの時計が存在しないためautoConnectしない");
                }
            }
        }

        return connectResult;
    }


    /**
     * Returns a new list with the same entries as the bonded-device table. An empty table gives an
     * empty list.
     */
    public List<BondedDevice> getBondedDeviceInfo(){
        List<BondedDevice> plist = new ArrayList<>();
        List<BondedDevice> bondedDeviceList = new WatchAppDbClient(
                mContext).getBondedDeviceList();
        if (!bondedDeviceList.isEmpty()) {
            for (final BondedDevice bm : bondedDeviceList) {
                plist.add(bm);
                Logger.d("◆◆◆ getBondedDevicemodel <name>:" + bm.name + " <addr>:" + bm.address);
            }
        }
        return plist;
    }

    public void delBondedDeviceInfo(BondedDevice bm){
        WatchAppDbClient db  =new WatchAppDbClient(mContext);
        db.deleteBondedDevice(bm.address);
        Logger.d("◆◆◆ delBondedDevicemodel <name>:" + bm.name + " <addr>:" + bm.address);
    }

    /**
     * Compares addresses case-insensitively against the OS bond list and keeps scanning after a
     * match. A null address returns false.
     */
    public boolean chkBondedDeviceOsInfo(String addr){
        boolean chk = false;
        if(null != addr) {
            BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            Set<BluetoothDevice> metricsList = bluetoothAdapter.getBondedDevices();
            for (BluetoothDevice bm : metricsList) {
                if (addr.equalsIgnoreCase(bm.getAddress())) {
                    chk = true;
                }
            }
        }
        return chk;
    }

    /**
     * Filters the OS bond list by device name through Common.W770DeviceCheck. It is taken under
     * the global lock so autoConnect sees a consistent list.
     */
    public List<BluetoothDevice> getBondedDeviceOsInfo(){
        synchronized(WatchAppApplication.getLock()) {
            List<BluetoothDevice> plist = new ArrayList<>();
            BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            Set<BluetoothDevice> metricsList = bluetoothAdapter.getBondedDevices();
            for (BluetoothDevice bm : metricsList) {
                if (Common.W770DeviceCheck(bm.getName())) {
                    plist.add(bm);
                }
            }
            return plist;
        }
    }

    /**
     * Stops at the first bonded device whose name passes the same check as getBondedDeviceOsInfo.
     */
    public boolean hasBondedDeviceOsInfo(){
        synchronized(WatchAppApplication.getLock()) {
            BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            Set<BluetoothDevice> metricsList = bluetoothAdapter.getBondedDevices();
            for (BluetoothDevice bm : metricsList) {
                if (Common.W770DeviceCheck(bm.getName())) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Reports whether connect has recorded a request for exactly this address string, which is
     * case-sensitive. Null or empty gives false.
     */
    public boolean isConnectRequested(String address) {
        synchronized (WatchAppApplication.getLock()) {
            if(null != address && !address.isEmpty()) {
                return mConnectRequestAddressList.contains(address);
            } else {
                return false;
            }
        }
    }

    /**
     * Returns true only when a new connectGatt handle was obtained and recorded. It returns false
     * for a null or empty address, a duplicate request, Bluetooth off, a state other than
     * disconnected, or a null handle from connectGatt.
     */
    public boolean connect(String address, boolean directConnect) {
        synchronized (WatchAppApplication.getLock()) {
            Logger.i("address: " + address);
            if (null != address && !address.isEmpty()) {
                // The exact string is compared, so the same address in a different letter case is
                // treated as a new request.
                if (mConnectRequestAddressList.contains(address)) {
                    Logger.i("※※※ 既に接続リクエストしているのでbreak!!!");
                    return false;
                }
                final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
                if (null != bluetoothManager) {
                    final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                    if (true == WatchAppApplication.isBluetoothEnableAndOn(bluetoothAdapter)) {

                        // getRemoteDevice throws IllegalArgumentException for a malformed address.
                        // Callers pass addresses that come from bonded devices.
                        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
                        if (null != bluetoothDevice
                                && BluetoothProfile.STATE_DISCONNECTED == getInstance(mContext).getConnectionState()
                                && isBluetoothOn()) {
                            // WatchAppApplication records this attempt's time before the GATT
                            // connection is started.
                            WatchAppApplication.updateTimeForLastAutoConnectOrAutoScanIfDisconnectedState();

                            Logger.i("※※※ connectGatt address: " + address + " autoConnect: " + directConnect);
                            BluetoothGatt bluetoothGatt;
                            // directConnect is passed as connectGatt's autoConnect argument. Each
                            // request gets its own callback instance, and all instances share this
                            // singleton's state.
                            bluetoothGatt = bluetoothDevice.connectGatt(mContext, directConnect, new BluetoothGattCallbackImplCentral());
                            // The handle is recorded so closeGattClient can disconnect and close
                            // it even if the connection never completes.
                            if (bluetoothGatt != null) {
                                mConnectRequestAddressList.add(address);
                                mConnectRequestList.add(bluetoothGatt);
                                return true;
                            } else {
                                Logger.d("※※※ connectGatt failure!!!");
                            }
                        }
                    }
                }
            }
            return false;
        }
    }

    /**
     * Only acts when send-ready. It queues CmdMTSS.cpc00 and checks again 2 s later, repeating
     * while the state is not disconnected and the link is still send-ready; the wake lock lasts 60
     * s.
     */
    public void disconnect() {
        Logger.enter();

        synchronized (WatchAppApplication.getLock()) {

            if (true == isBluetoothSendReady())
            {
                // The command goes through the normal queue. Any requests already queued are sent
                // first.
                writeMTSS(CmdMTSS.cpc00());
                WatchAppApplication.getApp().StartWakeLock(60000);

                // A new one-shot Timer is created for each re-check.
                new Timer().schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            // The state is read without the lock, which is possible because
                            // mConnectionState is volatile. The nested disconnect call takes the
                            // lock itself.
                            if (BluetoothProfile.STATE_DISCONNECTED != getConnectionState()) {
                                Logger.d("#1126 disconnect() not disconnected.");
                                disconnect();
                            } else {
                                Logger.d("#1126 disconnect() disconnected.");
                            }
                        }
                    }, 2000);
            }
        }
    }

    /**
     * With null, this is a full reset: all connection state is cleared, and every pending and
     * active handle is disconnected, closed and forgotten. With a handle, only that handle is
     * released, and connection state is reset only if it belongs to the current device.
     */
    public void closeGattClient(BluetoothGatt gatt)
    {
        synchronized (WatchAppApplication.getLock()) {
            // The null path is used for fatal errors such as exhausted retries and for Bluetooth
            // turning off.
            if (null == gatt) {
                mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                clearAutoConnectHandler();
                mIndicationEnableTimer.cancel();
                mIndicationEnableScheduled = false;
                mDeviceAddress = "";
                mBondedFlag = false;
                // Clearing the queue drops requests in flight, but a pending response timer is not
                // cancelled here. Both disconnect paths cancel it separately.
                mEventQueueList.clear();

                mConnectRequestAddressList.clear();
                for (BluetoothGatt gattA : mConnectRequestList) {
                    if (gattA != null) {
                        Logger.d("※※※ closeGattClient(1) : " + gattA.getDevice().getName() + " : " + gattA.getDevice().getAddress());
                        // Each disconnect and close has its own try block, so an exception on one
                        // handle does not stop the others from being released.
                        try {
                            gattA.disconnect();
                        } catch (Exception e) {
                            Logger.printStackTrace(e);
                        }
                        try {
                            gattA.close();
                        } catch (Exception ef) {
                            Logger.printStackTrace(ef);
                        }
                    }
                }
                mConnectRequestList.clear();

                if (mBluetoothGatt != null)
                {
                    try {
                        mBluetoothGatt.disconnect();
                    } catch (Exception e) {
                        Logger.printStackTrace(e);
                    }
                    try {
                        mBluetoothGatt.close();
                    } catch (Exception e) {
                        Logger.printStackTrace(e);
                    }
                    try {
                        // The cache refresh runs after close, so the next connection rediscovers
                        // services instead of reusing a cached table.
                        refreshDeviceCache(mBluetoothGatt);
                    } catch (NullPointerException e) {
                        Logger.printStackTrace(e);
                    }
                    // Nulling the handle makes isBluetoothSendReady and executeReadWriteRequest
                    // treat the link as gone.
                    mBluetoothGatt = null;
                }
            } else {
                // A stray handle for another device is closed without touching the current
                // connection's state.
                if (gatt.getDevice().getAddress().equalsIgnoreCase(mDeviceAddress)) {
                    mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                    mDeviceAddress = "";
                    mBondedFlag = false;
                    mEventQueueList.clear();
                    mIndicationEnableTimer.cancel();
                    mIndicationEnableScheduled = false;
                }

                Logger.d("※※※ closeGattClient : " + gatt.getDevice().getName() + " : " + gatt.getDevice().getAddress());
                // Removing the address lets connect accept a new request to the same device.
                mConnectRequestAddressList.remove(gatt.getDevice().getAddress());
                mConnectRequestList.remove(gatt);
                try {
                    gatt.disconnect();
                } catch (Exception e) {
                    Logger.printStackTrace(e);
                }

                try {
                    gatt.close();
                } catch (Exception ef) {
                    Logger.printStackTrace(ef);
                }

                try {
                    refreshDeviceCache(gatt);
                } catch (Exception ef) {
                    Logger.printStackTrace(ef);
                }

                // The active handle is forgotten only if it is this one. Closing a stray pending
                // handle leaves the active link's field intact.
                if (gatt.equals(mBluetoothGatt)) {
                    mBluetoothGatt = null;
                }
            }
        }
    }

    /**
     * Calls BluetoothGatt's non-public refresh() method through reflection and returns its result.
     * A null handle, a missing method or any invocation failure returns false, and getMethod
     * throws rather than returning null.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        Logger.enter();
        if (gatt == null) {
            Logger.d("=== [W770] refreshDeviceCache(null)");
            return false;
        }
        if (gatt != null) {
            Logger.d("=== [W770] refreshDeviceCache(" + gatt.getDevice().getAddress() + ")");
        }
        try {
            BluetoothGatt localBluetoothGatt = gatt;
            Method localMethod = localBluetoothGatt.getClass().getMethod("refresh");
            if (localMethod != null){
                boolean bool = (Boolean)localMethod.invoke(localBluetoothGatt);
                return bool;
            }
        }
        catch (Exception localException)
        {
            Logger.e("An exception occurred while refreshing device");
        }
        return false;
    }

    /**
     * Queues one command on the fixed command characteristic. If the state is not 3 the command is
     * dropped, and the listener is told through both onWriteFailed overloads, the int one
     * receiving the command's first byte.
     */
    public void writeMTSS(final byte[] value) {
        synchronized (WatchAppApplication.getLock()) {
            // Only the connection state is checked here, not the fuller isBluetoothSendReady test.
            if (3 != getConnectionState()) {
                Logger.i("Service is not ready. value:" + Common.bin2hex(value));

                // If the value is also null, only the no-argument onWriteFailed is called.
                if (characteristicWriteListener != null) {
                    characteristicWriteListener.onWriteFailed();
                    if (value != null) {
                        characteristicWriteListener.onWriteFailed(value[0]);
                    }
                }

                return;
            }

            if (value != null) {
                // Only the queue tail is compared. With a queue of [A, B], writing B again is
                // rejected but writing A is accepted. A single-item queue's tail is also the
                // request in flight, so an identical write then is dropped too.
                if (!mEventQueueList.isEmpty()) {
                    BleEventQueue q = mEventQueueList.get(mEventQueueList.size() - 1);

                    if (q.service.equalsIgnoreCase("5077d6aa-55ed-11e5-885d-feff819cdc9f") &&
                            q.characteristic.equalsIgnoreCase("ecb3eb02-a8a1-4071-9eba-98c22a8f71bf") &&
                            Arrays.equals(q.value, value) && q.type == BleEventQueue.EventType.WRITE) {
                        Logger.i("Write request rejected. Same value as last queue. value: " + Common.bin2hex(value));
                        return;
                    }
                }

                BleEventQueue q = new BleEventQueue();
                q.service = "5077d6aa-55ed-11e5-885d-feff819cdc9f";
                q.characteristic = "ecb3eb02-a8a1-4071-9eba-98c22a8f71bf";
                q.value = value;
                q.type = BleEventQueue.EventType.WRITE;
                mEventQueueList.add(q);

                // A send is started only when this item became the head. Otherwise the response
                // callback of the request ahead of it will start it.
                if (1 < mEventQueueList.size()) {
                    Logger.i("Write request pending. value: " + Common.bin2hex(value) + ", count: " + mEventQueueList.size());
                } else {
                    executeReadWriteRequest();
                }
            }
        }
    }


    /**
     * Holds a command back when it would land near the top of the hour or near today's alarm, by
     * re-running itself later. Each retry runs only while the state is 2 or 3, and re-checks both
     * windows.
     */
    public void writeMTSSWait(final byte[] cmd) {

        // Adding one hour and then truncating the minutes gives the start of the next hour, which
        // is always later than now. diff is therefore negative, and the window below only matches
        // in the last 6 s before the hour.
        Calendar nextOperate = (Calendar)WatchAppApplication.getApp().watchAppUtcCalendar.clone();
        nextOperate.add(Calendar.HOUR, 1);
        nextOperate.set(Calendar.MINUTE, 0);
        nextOperate.set(Calendar.SECOND, 0);
        nextOperate.set(Calendar.MILLISECOND, 0);
        long diff = WatchAppApplication.getApp().watchAppUtcCalendar.getTimeInMillis() - nextOperate.getTimeInMillis();
        // Example: at 10:59:57, diff is -3000, and the task is scheduled for 2000 - (-3000) = 5000
        // ms later, at 11:00:02, which is 2 s after the hour.
        if(-6000 <= diff && diff < 2000){
            Logger.d("★★★[W770] cmd wait : wait ==>");
            new Timer().schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            if (2 == getConnectionState() || 3 == getConnectionState()) {
                                writeMTSSWait(cmd);
                            }
                        }
                    }, 2000 - diff);
            Logger.d("★★★[W770] cmd wait : wait <==");
            return;
        }


        // The alarm setting is stored as hex by notification type 16. With none stored, or with
        // the master switch off, the command is sent at once.
        String alarm = SharedPrefs.getAlarmSetting(mContext);
        if (alarm.isEmpty()) {
            writeMTSS(cmd);
            return;
        }

        byte[] alarmByte = Common.hex2bin(alarm);
        AlarmInfo alarmInfo = CmdMTSS.rc10(alarmByte);

        if(alarmInfo.masterOnOff == 0){
            writeMTSS(cmd);
            return;
        }

        // Converts UTC into the watch's home time using the stored offset, so the weekday and
        // alarm time are judged as the watch sees them.
        Calendar watchCal= (Calendar)WatchAppApplication.getApp().watchAppUtcCalendar.clone();
        Logger.d("second test : utc " + String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d",watchCal.get(Calendar.YEAR),watchCal.get(Calendar.MONTH)+1,watchCal.get(Calendar.DAY_OF_MONTH),watchCal.get(Calendar.HOUR_OF_DAY),watchCal.get(Calendar.MINUTE),watchCal.get(Calendar.SECOND)));
        String offset = SharedPrefs.getHomeTimeOffset(mContext);
        Logger.d("connect test : offset = "+ offset);
        int sign;
        // Parses an offset in the form sign, HH, separator, MM. For "-05:30" the sign is -1, the
        // hour 5 and the minute 30, so the clock moves back 5 h 30 min. Both parts take the same
        // sign.
        if (offset.substring(0, 1).equals("+")) {
            sign = 1;
        } else {
            sign = -1;
        }
        int hour = Integer.parseInt(offset.substring(1, 3));
        int minute = Integer.parseInt(offset.substring(4, 6));
        watchCal.add(Calendar.HOUR_OF_DAY, hour * sign);
        watchCal.add(Calendar.MINUTE, minute * sign);
        watchCal.set(Calendar.MILLISECOND,0);
        Logger.d("second test : watch "+ String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d",watchCal.get(Calendar.YEAR),watchCal.get(Calendar.MONTH)+1,watchCal.get(Calendar.DAY_OF_MONTH),watchCal.get(Calendar.HOUR_OF_DAY),watchCal.get(Calendar.MINUTE),watchCal.get(Calendar.SECOND)));

        boolean week = false;

        // Only today's weekday, on the home-time date, decides whether today's alarm counts.
        boolean sun = Calendar.SUNDAY == watchCal.get(Calendar.DAY_OF_WEEK) && alarmInfo.enableSunday;
        boolean mon = Calendar.MONDAY == watchCal.get(Calendar.DAY_OF_WEEK) && alarmInfo.enableMonday;
        boolean tue = Calendar.TUESDAY == watchCal.get(Calendar.DAY_OF_WEEK) && alarmInfo.enableTuesday;
        boolean wed = Calendar.WEDNESDAY == watchCal.get(Calendar.DAY_OF_WEEK) && alarmInfo.enableWednesday;
        boolean thu = Calendar.THURSDAY == watchCal.get(Calendar.DAY_OF_WEEK) && alarmInfo.enableThursday;
        boolean fri = Calendar.FRIDAY == watchCal.get(Calendar.DAY_OF_WEEK) && alarmInfo.enableFriday;
        boolean sat = Calendar.SATURDAY == watchCal.get(Calendar.DAY_OF_WEEK) && alarmInfo.enableSaturday;
        if(sun || mon || tue || wed || thu || fri || sat){
            week = true;
        }

        if(week){
            // The alarm time is built on the home-time date. Calendar.HOUR is the 12-hour field,
            // so alarmInfo.ampm (0 AM, 1 PM) sets the half-day; hour 7 and minute 30 with PM give
            // 19:30:00.
            Calendar alarmCal = (Calendar)WatchAppApplication.getApp().watchAppUtcCalendar.clone();
            alarmCal.setTimeInMillis(watchCal.getTimeInMillis());
            alarmCal.set(Calendar.HOUR, alarmInfo.hour);
            alarmCal.set(Calendar.MINUTE, alarmInfo.minute);
            alarmCal.set(Calendar.SECOND, 0);
            alarmCal.set(Calendar.MILLISECOND, 0);
            alarmCal.set(Calendar.AM_PM, alarmInfo.ampm);
            Logger.d("second test : time = "+ String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d",watchCal.get(Calendar.YEAR),watchCal.get(Calendar.MONTH)+1,watchCal.get(Calendar.DAY_OF_MONTH),watchCal.get(Calendar.HOUR_OF_DAY),watchCal.get(Calendar.MINUTE),watchCal.get(Calendar.SECOND)) + ", alarm = " +
                    String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d",alarmCal.get(Calendar.YEAR),alarmCal.get(Calendar.MONTH)+1,alarmCal.get(Calendar.DAY_OF_MONTH),alarmCal.get(Calendar.HOUR_OF_DAY),alarmCal.get(Calendar.MINUTE),alarmCal.get(Calendar.SECOND)));
            // The window runs from 6 s before the alarm to 2 s after it. With the alarm at
            // 07:30:00 and home time 07:29:58, diff is -2000, and the retry comes 4000 ms later at
            // 07:30:02.
            diff = watchCal.getTimeInMillis() - alarmCal.getTimeInMillis();
            Logger.d("second test : diff = "+ String.valueOf(diff));
            if(-6000 <= diff && diff < 2000){
                Logger.d("cmd wait : wait");
                new Timer().schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                if (2 == getConnectionState() || 3 == getConnectionState()) {
                                    writeMTSSWait(cmd);
                                }
                            }
                        }, 2000 - diff);
            } else {
                writeMTSS(cmd);
            }
       } else {
            writeMTSS(cmd);
        }
    }






    /**
     * Sends the head of the queue without removing it. Any state other than 3 empties the queue.
     * Until the indication CCCD write has succeeded (mBondedFlag), only the model number and
     * software revision reads may go out; this applies outside inspection mode and outside an
     * update. Anything else at the head is discarded. After a send, a 10 s response timer re-sends
     * the same head up to 3 times and then drops it, so a request is tried at most four times over
     * about 40 s; a dropped write is reported to the write listener as failed. No response timer
     * runs during an update.
     */
    public void executeReadWriteRequest() {
        // The first check clears the queue when the state is not 3, so stale requests from a lost
        // link are never sent on a new one.
        synchronized (WatchAppApplication.getLock()) {
            if (3 != getConnectionState()) {
                mEventQueueList.clear();
            }

            if (mEventQueueList.isEmpty()) {
                return;
            }

            // The head is not removed here. It leaves the queue only through a response callback,
            // the retry limit or the gate below, so a re-send always sends the same request.
            BleEventQueue q = mEventQueueList.get(0);

            // Inspection mode and a running update skip the gate, because in those modes requests
            // must flow before, or without, mBondedFlag being set.
            if ( false == mBondedFlag && false == SharedPrefs.getExteriorInspection(mContext) && false == isUpdating() ) {
                if (!q.characteristic.equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_MODEL_NUMBER_STRING.toString()) &&
                        !q.characteristic.equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_SOFTWARE_REVISION_STRING.toString())) {
                    Logger.d("#1105 Write request pending. Not paired. remove queue: " + Common.bin2hex(mEventQueueList.get(0).value));
                    Logger.i("Write request pending. Not paired. value: " + Common.bin2hex(mEventQueueList.get(0).value));
                    mEventQueueList.remove(0);
                    return;
                }
            }

            try {
                if (q.type.equals(BleEventQueue.EventType.WRITE)) {
                    Logger.i("UUID: " + q.characteristic + ", value: " + Common.bin2hex(q.value));

                    if (mBluetoothGatt != null) {
                        BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString(q.service));
                        if (service != null) {
                            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(q.characteristic));
                            if (characteristic != null) {
                                // Update entries carry either raw bytes with their own write type,
                                // used for patch chunks, or an integer with a format and offset,
                                // used for the control words.
                                if (q instanceof BleOtaEventQueue) {
                                    final BleOtaEventQueue qo = (BleOtaEventQueue) q;
                                    if (qo.value != null) {
                                        characteristic.setWriteType(qo.writeType);
                                        characteristic.setValue(qo.value);
                                    } else {
                                        characteristic.setValue(qo.int_value, qo.formatType, qo.offset);
                                    }
                                } else {

                                    // Commands whose first byte is 2 are rebuilt at send time with
                                    // the current time-sync setting. Every re-send therefore
                                    // re-encodes them, and the stored value is replaced by the
                                    // rebuilt bytes.
                                    if(q.value[0] == 2)
                                    {
                                        q.value= CmdMTSS.cpc02(SharedPrefs.getTimeSynchronization(mContext));
                                    }

                                    characteristic.setValue(q.value);
                                }

                                // The boolean result is only logged. A write the stack refuses
                                // still starts the response timer, so the timer path handles the
                                // retry.
                                if (mBluetoothGatt.writeCharacteristic(characteristic)) {
                                    Logger.d("▲▲▲ Bluetooth Write Success. data:" + Common.bin2hex(q.value));
                                } else {
                                    Logger.d("▲▲▲ Bluetooth Write Failure!!! data:" + Common.bin2hex(q.value));
                                }

                                // No response timer runs during an update; update traffic relies
                                // only on callbacks. The 11 s wake lock covers the 10 s timer.
                                if (!isUpdating()) {
                                    WatchAppApplication.getApp().StartWakeLock(11000);
                                    // Only one response timer exists, so a re-send replaces the
                                    // timer left by the previous attempt.
                                    if (null != mCharReadWriteResponseCheckTimer) {
                                        mCharReadWriteResponseCheckTimer.cancel();
                                        mCharReadWriteResponseCheckTimer = null;
                                    }
                                    mCharReadWriteResponseCheckTimer = new Timer();
                                    mCharReadWriteResponseCheckTimer.schedule(
                                            new TimerTask() {
                                                @Override
                                                public void run() {
                                                    synchronized (WatchAppApplication.getLock()) {
                                                        // The retry count is not reset between these
                                                        // re-sends. A request sent at t=0 is re-sent at 10,
                                                        // 20 and 30 s and dropped at 40 s unless a response
                                                        // callback resets the count first.
                                                        if (mCharReadWriteResponseCheckTimerRetryCount < 3) {
                                                            mCharReadWriteResponseCheckTimerRetryCount++;
                                                            Logger.i("retry executeReadWriteRequest(), retryCount: " + mCharReadWriteResponseCheckTimerRetryCount);
                                                            executeReadWriteRequest();

                                                        } else {
                                                            mCharReadWriteResponseCheckTimerRetryCount = 0;
                                                            if (!mEventQueueList.isEmpty()) {
                                                                Logger.e("Write failed. remove queue: " + Common.bin2hex(mEventQueueList.get(0).value));
                                                                // The failed head is removed and the next request
                                                                // started before the listener is told, so the
                                                                // listener already sees the following request in
                                                                // flight.
                                                                byte[] failed = mEventQueueList.remove(0).value;
                                                                executeReadWriteRequest();
                                                                if (null != characteristicWriteListener) {
                                                                    characteristicWriteListener.onWriteFailed();
                                                                    if (null != failed) {
                                                                        characteristicWriteListener.onWriteFailed(failed[0]);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }, 10000);
                                }
                            }
                        }
                    }
                } else if (q.type.equals(BleEventQueue.EventType.READ)) {
                    Logger.i("UUID: " + q.characteristic);

                    if (mBluetoothGatt != null) {
                        BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString(q.service));
                        if (service != null) {
                            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(q.characteristic));
                            if (characteristic != null) {
                                // The boolean result is ignored, and the timer below covers both a
                                // refused read and a read that never gets a response.
                                mBluetoothGatt.readCharacteristic(characteristic);

                                if (!isUpdating()) {
                                    WatchAppApplication.getApp().StartWakeLock(11000);
                                    if (null != mCharReadWriteResponseCheckTimer) {
                                        mCharReadWriteResponseCheckTimer.cancel();
                                        mCharReadWriteResponseCheckTimer = null;
                                    }
                                    mCharReadWriteResponseCheckTimer = new Timer();
                                    mCharReadWriteResponseCheckTimer.schedule(
                                            new TimerTask() {
                                                @Override
                                                public void run() {
                                                    synchronized (WatchAppApplication.getLock()) {
                                                        if (mCharReadWriteResponseCheckTimerRetryCount < 3) {
                                                            mCharReadWriteResponseCheckTimerRetryCount++;
                                                            Logger.i("retry executeReadWriteRequest(), retryCount: " + mCharReadWriteResponseCheckTimerRetryCount);
                                                            executeReadWriteRequest();

                                                        } else {
                                                            mCharReadWriteResponseCheckTimerRetryCount = 0;
                                                            if (!mEventQueueList.isEmpty()) {
                                                                Logger.e("Write failed. remove queue: " + Common.bin2hex(mEventQueueList.get(0).value));
                                                                // A dropped read gives no listener callback; only
                                                                // writes are reported as failed.
                                                                mEventQueueList.remove(0);
                                                                executeReadWriteRequest();
                                                            }
                                                        }
                                                    }
                                                }
                                            }, 10000);
                                }
                            }
                        }
                    }
                }
            } catch (NullPointerException e) {
                // A NullPointerException from a handle or characteristic that disappears mid-send
                // is only logged. The head stays queued, and if a timer was started it will retry.
                Logger.printStackTrace(e);
            }
        }
    }

    /**
     * Unlike writeMTSS, this never queues behind other requests. When the queue is not empty it
     * reposts itself every 100 ms until the queue drains, so patch chunks go out one at a time.
     * When the state is not 3, the chunk is dropped with no listener callback.
     */
    public void writeOTA(final UUID characteristicUUID, final byte[] value, final int writeType) {
        synchronized (WatchAppApplication.getLock()) {
            if (3 != getConnectionState()) {
                Logger.i("Service is not ready. value:" + Common.bin2hex(value));
                return;
            }

            if (value != null) {
                if (!mEventQueueList.isEmpty()) {
                    // A 1 s wake lock keeps the device awake for each 100 ms repost.
                    WatchAppApplication.getApp().StartWakeLock(1000);
                    WatchAppApplication.bleTaskHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            writeOTA(characteristicUUID, value, writeType);
                        }
                    }, 100);
                    return;
                }

                BleOtaEventQueue q = new BleOtaEventQueue();
                q.service = Statics.SPOTA_SERVICE_UUID.toString();
                q.characteristic = characteristicUUID.toString();
                q.value = value;
                q.type = BleEventQueue.EventType.WRITE;

                // WRITE_TYPE_NO_RESPONSE chunks come through here. executeReadWriteRequest applies
                // the type to the characteristic before writing.
                q.writeType = writeType;
                mEventQueueList.add(q);

                if (1 < mEventQueueList.size()) {
                    Logger.i("Write request pending. value: " + Common.bin2hex(value) + ", count: " + mEventQueueList.size());
                } else {
                    executeReadWriteRequest();
                }
            }
        }
    }

    /**
     * This integer variant queues at once even when other requests are pending, so control words
     * such as the end signal wait their turn in the queue.
     */
    public void writeOTA(final UUID characteristicUUID, final int value, final int formatType, final int offset) {
        synchronized (WatchAppApplication.getLock()) {
            if (3 != getConnectionState()) {
                Logger.i("Service is not ready. value:" + value);
                return;
            }

            // value stays null on this entry, which makes executeReadWriteRequest use the int,
            // format and offset form of setValue.
            BleOtaEventQueue q = new BleOtaEventQueue();
            q.service = Statics.SPOTA_SERVICE_UUID.toString();
            q.characteristic = characteristicUUID.toString();
            q.int_value = value;
            q.formatType = formatType;
            q.offset = offset;
            q.type = BleEventQueue.EventType.WRITE;
            mEventQueueList.add(q);

            if (1 < mEventQueueList.size()) {
                Logger.i("Write request pending. value: " + value + ", count: " + mEventQueueList.size());
            } else {
                executeReadWriteRequest();
            }
        }
    }

    /**
     * Uses the stricter isBluetoothSendReady check. This read and the model-number read are the
     * only requests the pairing gate allows before mBondedFlag is set.
     */
    public void readRequestFirmwareVersion() {
        synchronized (WatchAppApplication.getLock()) {
            Logger.i("readRequestFirmwareVersion()");
            if (!isBluetoothSendReady()) {
                Logger.i("Service is not ready.");
                return;
            }

            BleEventQueue q = new BleEventQueue();
            q.service = Statics.ORG_BLUETOOTH_SERVICE_DEVICE_INFORMATION.toString();
            q.characteristic = Statics.ORG_BLUETOOTH_CHARACTERISTIC_SOFTWARE_REVISION_STRING.toString();
            q.type = BleEventQueue.EventType.READ;
            mEventQueueList.add(q);

            if (1 < mEventQueueList.size()) {
                Logger.i("Write request pending. UUID: " + q.characteristic + ", count: " + mEventQueueList.size());
            } else {
                executeReadWriteRequest();
            }
        }
    }

    /**
     * Queued right after the firmware-version read on the same descriptor-write success, so the
     * two reads go out one after the other.
     */
    public void readRequestModelNumber() {
        synchronized (WatchAppApplication.getLock()) {
            Logger.i("readRequestModelNumber()");
            if (!isBluetoothSendReady()) {
                Logger.i("Service is not ready.");
                return;
            }

            BleEventQueue q = new BleEventQueue();
            q.service = Statics.ORG_BLUETOOTH_SERVICE_DEVICE_INFORMATION.toString();
            q.characteristic = Statics.ORG_BLUETOOTH_CHARACTERISTIC_MODEL_NUMBER_STRING.toString();
            q.type = BleEventQueue.EventType.READ;
            mEventQueueList.add(q);

            if (1 < mEventQueueList.size()) {
                Logger.i("Write request pending. UUID: " + q.characteristic + ", count: " + mEventQueueList.size());
            } else {
                executeReadWriteRequest();
            }
        }
    }

    /**
     * Reads the update service's memory-info characteristic. Its response moves the step machine
     * to STEP_UPLOAD through onCharacteristicRead.
     */
    public void readRequestMemInfo() {
        synchronized (WatchAppApplication.getLock()) {
            if (!isBluetoothSendReady()) {
                Logger.i("Service is not ready.");
                return;
            }

            BleEventQueue q = new BleEventQueue();
            q.service = Statics.SPOTA_SERVICE_UUID.toString();
            q.characteristic = Statics.SPOTA_MEM_INFO_UUID.toString();
            q.type = BleEventQueue.EventType.READ;
            mEventQueueList.add(q);

            if (1 < mEventQueueList.size()) {
                Logger.i("Write request pending. UUID: " + q.characteristic + ", count: " + mEventQueueList.size());
            } else {
                executeReadWriteRequest();
            }
        }
    }

    /**
     * File here is not java.io.File, which is not imported; it is the same-package image class
     * that loadFirmFile loads and whose blocks sendBlock reads.
     */
    private File mFirmFile;

    /**
     * mBTVersion holds the software revision read from the watch, or, after onSuccess, the image's
     * version. A non-null mUpdateTargetAddress means an update is in progress.
     */
    private String mBTVersion;
    private String mUpdateTargetAddress;


    /**
     * The image loads first; if it fails, nothing changes. The target address is set before the
     * command is queued, so isUpdating is already true when executeReadWriteRequest handles it,
     * which bypasses the pairing gate and blocks autoConnect.
     */
    public boolean startFirmUpdate() {
        if ( !loadFirmFile() ) {
            Logger.d("startFirmUpdate : failed.");
            return false;
        } else {
            mUpdateTargetAddress = getDeviceOtaAddress();

            writeMTSS(CmdMTSS.cpc13());

            return true;
        }
    }





    /**
     * Step 2 is STEP_START_MEM_DEV, the first step processStep acts on; it writes the
     * memory-device word.
     */
    public void startFirmUpload() {
        Intent intent = new Intent();
        intent.setAction("BluetoothGattUpdate");

        intent.putExtra("step", 2);
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }



    public boolean isUpdating() {
        return null != mUpdateTargetAddress;
    }

    /**
     * Set when, during an update, the link comes up on an update-mode address. It makes a later
     * disconnect count as an update failure rather than the expected reboot into update mode.
     */
    private boolean mReConnectedToOtaFirm = false;

    public boolean isReConnectedOtaFirm() {
        return mReConnectedToOtaFirm;
    }

    public String getOTAaddr() {
    	return mUpdateTargetAddress;
    }

    /**
     * Tests the second character, the low hex digit of the first octet, for 7 or F. "A7:11:..."
     * gives true and "12:34:..." gives false. The address must have at least two characters, and
     * only null returns false without reading.
     */
    public boolean isOtaAddress(String address) {

        if(address == null) {
            return false;
        }

        String msb = address.substring(1, 2);
        if(msb.equalsIgnoreCase("7") || msb.equalsIgnoreCase("F")) {
            return true;
        }
        return false;
    }

    /**
     * Turns on notifications for every characteristic in the current GATT table that matches the
     * update status UUID. onDescriptorWrite retries it up to 5 times. A missing handle or
     * descriptor raises NullPointerException, which triggers a full close.
     */
    public void writeDescriptorForOta_SPOTA_SERV_STATUS_UUID() {
        Logger.d("- enableNotifications");
        Logger.d("- Enable notifications for SPOTA_SERV_STATUS characteristic");

        synchronized (WatchAppApplication.getLock()) {
            try {
                for (BluetoothGattService gattService : mBluetoothGatt.getServices()) {
                    for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {

                        if (characteristic.getUuid().equals(Statics.SPOTA_SERV_STATUS_UUID)) {
                            mBluetoothGatt.setCharacteristicNotification(characteristic, true);

                            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(Statics.SPOTA_DESCRIPTOR_UUID);
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            mBluetoothGatt.writeDescriptor(descriptor);
                            Logger.i("ota enableNotifications write");
                        }
                    }
                }
            } catch (NullPointerException e) {
                Logger.printStackTrace(e);
                closeGattClient(null);
            }
        }
    }

    /**
     * With MEMORY_TYPE_EXTERNAL_SPI 0x13 and imageBank 0, this returns 0x13000000.
     */
    protected int getSpotaMemDev() {
        return ((MEMORY_TYPE_EXTERNAL_SPI << 24) | imageBank);
    }

    public void setSpotaMemDev() {
        int memdev = getSpotaMemDev();

        Logger.i("setSpotaMemDev");
        writeOTA(Statics.SPOTA_MEM_DEV_UUID, memdev, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
    }

    /**
     * Acts only while the machine is at STEP_START_MEM_DEV. A reply of 1 moves on to the GPIO map
     * write. Any other value calls onError(0), which has no entry in mErrors, so the broadcast
     * carries a null message.
     */
    private void processMemDevValue(int memDevValue) {
        if (step == STEP_START_MEM_DEV) {
            if (memDevValue == 1) {
                goToStep(STEP_SETMEMDEV);
            } else {
                onError(0);
            }
        }
    }

    /**
     * Packs one pin per byte. SCK 0 + (CS 3 << 8) + (MOSI 6 << 16) + (MISO 5 << 24) = 0x05060300.
     */
    private int getMemParamsSPI(){
        int valueToSend = 0;
        int CSgpio = CS_GPIO;
        int MISOgpio = MISO_GPIO;
        int MOSIgpio = MOSI_GPIO;
        int SCKgpio = SCK_GPIO;

        valueToSend = SCKgpio + (CSgpio << 8) + (MOSIgpio << 16) + (MISOgpio << 24);

        return valueToSend;
    }

    public void setSpotaGpioMap() {
        int gpioMap = getMemParamsSPI();

        Logger.d("setSpotaGpioMap: " + String.format(Locale.US, "%#10x",gpioMap));
        writeOTA(Statics.SPOTA_GPIO_MAP_UUID, gpioMap, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
    }

    /**
     * Writes the patch length for the next block as UINT16. Normal blocks use the block size,
     * which loadFirmFile sets to 240.
     */
    public void setPatchLength(){
        int numberOfBytes = mFirmFile.getFileBlockSize();

        if(lastBlock) {
            // The last block carries the remainder. A 1000-byte image gives 1000 % 240 = 40, and a
            // 960-byte image gives 0, which means a full 240-byte block.
            numberOfBytes = mFirmFile.getNumberOfBytes() % mFirmFile.getFileBlockSize();
            if (numberOfBytes == 0) {
                numberOfBytes = mFirmFile.getFileBlockSize();
            }
            // Set so the next STEP_UPLOAD sends the last block's chunks instead of writing the
            // length again.
            preparedForLastBlock = true;
        }

        Logger.d("setPatchLength: " + numberOfBytes + " - " + String.format(Locale.US, "%#4x",numberOfBytes));
        writeOTA(Statics.SPOTA_PATCH_LEN_UUID, numberOfBytes, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
    }

    /**
     * Progress flags for the final phase of the upload. processStep's STEP_UPLOAD ladder reads
     * them in order, and clearOtaInfo resets all of them.
     */
    private boolean lastBlock = false;
    private boolean lastBlockSent = false;
    private boolean preparedForLastBlock = false;
    private boolean endSignalSent = false;
    private boolean rebootSignalSent = false;

    /**
     * blockCounter is the current block index. chunkCounter is the index of the last chunk sent in
     * that block, where -1 means the next chunk is the block's first.
     */
    private int blockCounter = 0;
    private int chunkCounter = -1;

    /**
     * Sends exactly one chunk per call and advances the counters. Progress is based on the block:
     * with 5 blocks, blockCounter 0 gives (0+1)/5*100 = 20.
     */
    public float sendBlock() {
        byte[][] chunks;
        float progress = 0;

        // The cast applies to (blockCounter+1), so the division is done in floating point, not
        // integer arithmetic.
        progress = (float) (blockCounter+1)/mFirmFile.getNumberOfBlocks()*100;

        if(!lastBlockSent) {
            chunks = mFirmFile.getBlock(blockCounter);
            // Pre-increment moves the index from -1 to 0 on a block's first chunk.
            int chunkIndex = ++chunkCounter;

            boolean lastChunkInBlock = false;
            // Resetting to -1 on the last chunk makes onCharacteristicWrite stop asking for
            // STEP_UPLOAD. The next block then waits for a status notification from the watch.
            if(chunkIndex == chunks.length - 1) {
                chunkCounter = -1;
                lastChunkInBlock = true;
            }

            byte[] chunk = chunks[chunkIndex];

            Logger.d("Sending chunk " + (blockCounter*mFirmFile.getChunksPerBlockCount()+chunkIndex+1) + " of " + mFirmFile.getTotalChunkCount() + " (with " + chunk.length + " bytes)");
            Logger.d("Sending block " + (blockCounter+1) + ", chunk " + (chunkIndex+1) + ", blocksize: " +  chunks.length + ", chunksize " + chunk.length);
            writeOTA(Statics.SPOTA_PATCH_DATA_UUID, chunk, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

            // After the final chunk of a block, the block index advances; if this was the last
            // block, lastBlockSent is set instead.
            if(lastChunkInBlock){
                if(!lastBlock) {
                    blockCounter++;
                } else {
                    lastBlockSent = true;
                }
                // With 3 blocks, finishing block 1 makes blockCounter 2, and 2+1 == 3 sets
                // lastBlock. The next STEP_UPLOAD then writes the shorter patch length before
                // sending block 2.
                if((blockCounter+1) == mFirmFile.getNumberOfBlocks()) {
                    lastBlock = true;
                }
            }
        }
        // Stored so processStep can report it to the progress listener, including for steps that
        // do not call sendBlock.
        this.progress = progress;
        return progress;
    }

    private float progress = 0;

    /**
     * Queued as a UINT32 on the memory-device characteristic. The flag makes the next STEP_UPLOAD
     * call onSuccess.
     */
    public void sendEndSignal() {
        Logger.i("write EndSignal");
        writeOTA(Statics.SPOTA_MEM_DEV_UUID,END_SIGNAL, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
        // The flag is set as soon as the write is queued, not when the watch confirms it.
        endSignalSent = true;
    }

    public void sendRebootSignal() {
        Logger.i("write RebootSignal");
        writeOTA(Statics.SPOTA_MEM_DEV_UUID,REBOOT_SIGNAL, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
        rebootSignalSent = true;
    }

    /**
     * The current step of the update machine, or -1 when idle. Step 1 is not defined and
     * processStep ignores it.
     */
    protected int step;
    protected static final int STEP_START_CHECK = 0;
    protected static final int STEP_START_MEM_DEV = 2;
    protected static final int STEP_SETMEMDEV = 3;
    protected static final int STEP_GETMEMINFO = 4;
    protected static final int STEP_UPLOAD = 5;

    /**
     * Runs processStep at once on the calling thread, with only a step extra.
     */
    protected void goToStep(int s) {
        Intent intent = new Intent();
        intent.putExtra("step", s);
        processStep(intent);
    }

    /**
     * Maps status codes to log and broadcast text. Codes that are not registered map to null.
     */
    private SparseArray<String> mErrors;
    private void initErrorMap(){
        mErrors = new SparseArray<String>();
        mErrors.put(3,"Forced exit of SPOTA service. See Table 1");
        mErrors.put(4,"Patch Data CRC mismatch.");
        mErrors.put(5,"Received patch Length not equal to PATCH_LEN characteristic value.");
        mErrors.put(6,"External Memory Error. Writing to external device failed.");
        mErrors.put(7,"Internal Memory Error. Not enough internal memory space for patch.");
        mErrors.put(8,"Invalid memory device.");
        mErrors.put(9,"Application error.");
        mErrors.put(11,"Invalid image bank");
        mErrors.put(12,"Invalid image header");
        mErrors.put(13,"Invalid image size");
        mErrors.put(14,"Invalid product header");
        mErrors.put(15,"Same Image Error");
        mErrors.put(16,"Failed to read from external memory device");
        mErrors.put(18,"Verify Error.");
        // The two app-level codes carry user-facing text, which broadcastFirmUpdateResult sends
        // out as firmErrorMessage.
        mErrors.put(OTA_ERROR_DISCONNECTED,
                "時計との接続が切れました。");
        mErrors.put(OTA_ERROR_LOW_BATTERY,
                "時計は現在Firmware書き換えモードです。\n電圧が低いため書き換えが出来ません。\nしばらく日に当ててから、再度お試しください。");
    }

    /**
     * Broadcasts a failed result with the code and its message. Only OTA_ERROR_DISCONNECTED also
     * clears the update state; for other codes the state stays until something else clears it.
     */
    public void onError(int error) {
        synchronized (WatchAppApplication.getLock()) {
            Logger.e("Error: " + mErrors.get(error));
            broadcastFirmUpdateResult(false, error);
            if (error == OTA_ERROR_DISCONNECTED) {
                clearOtaInfo();
            }
        }
    }

    /**
     * Records the image's version as the watch's version, so canFirmUpdate afterwards compares
     * equal and reports no update available. The update state is not cleared here.
     */
    protected void onSuccess() {
        Logger.i("Upload completed");

        mBTVersion = mFirmFile.getFileVersion();
        broadcastFirmUpdateResult(true, -1);

    }

    /**
     * Entry point for BluetoothGattUpdate intents and goToStep. An error or memDevValue extra is
     * handled first. A step extra of 0 or more then replaces the current step and the switch acts
     * on it; an intent without a step ends there, so no step runs twice. The upload
     * runs as follows: MEM_DEV write, GPIO map write, PATCH_LEN write, then the chunks. After each
     * block a status notification returns to STEP_UPLOAD. After the last block come the end signal
     * and onSuccess.
     */
    public void processStep(final Intent intent) {
        // All three extras default to -1. Status notifications send step -1 together with an error
        // or memDevValue, so only their handlers run.
        int targetStep = intent.getIntExtra("step", -1);
        int error =  intent.getIntExtra("error",-1);
        int memDevValue =  intent.getIntExtra("memDevValue",-1);

        // error takes priority; a memDevValue is processed only when no error is present.
        if (error >= 0){
            onError(error);
        } else if (memDevValue >= 0){
            processMemDevValue(memDevValue);
        }

        // A missing or negative step leaves the current step unchanged.
        if (targetStep < 0) {
            return;
        }
        step = targetStep;

        switch (step) {
            // STEP_START_CHECK resets the machine to idle and does nothing else.
            case STEP_START_CHECK:
                step = -1;
                break;
            case STEP_START_MEM_DEV:
                setSpotaMemDev();
                break;
            case STEP_SETMEMDEV:
                setSpotaGpioMap();
                break;
            // The first patch length is delayed 7 s after the GPIO map; later blocks write it at
            // once. The Handler uses the calling thread's Looper.
            case STEP_GETMEMINFO:

                Handler handler = new Handler();
                Runnable r=new Runnable() {
                    @Override
                    public void run() {
                        setPatchLength();
                    }
                };
                if(blockCounter == 0) {
                    handler.postDelayed(r, 7 * 1000);
                }else{
                    handler.post(r);
                }
                break;
            // The flags are checked in order. A middle block sends a chunk, the last block writes
            // its length and then its chunks, and afterwards come the end signal, then onSuccess,
            // then a clear once a reboot signal has been sent.
            case STEP_UPLOAD:
                if(!lastBlock){
                    sendBlock();
                } else {
                    if(!preparedForLastBlock) {
                        setPatchLength();
                    } else {
                        if(!lastBlockSent) {
                            sendBlock();
                        } else {
                            if(!endSignalSent) {
                                sendEndSignal();
                                progress = 100;
                            } else {
                                if(!rebootSignalSent) {
                                    onSuccess();
                                    progress = 100;
                                } else {
                                    clearOtaInfo();
                                }
                            }
                        }
                    }
                }
                // Progress is reported on every STEP_UPLOAD, including the length write, the end
                // signal and the success steps.
                if (progressListener != null){
                    progressListener.firmUpdateProgress(progress);
                }
                break;
            default:
                return;
        }
    }

    /**
     * Closes any earlier image and then opens the fixed image name. Returns true only when an
     * image object exists afterwards.
     */
    public boolean loadFirmFile() {
        closeFirmFile();
        try {
            this.mFirmFile = File.getByFileName(mContext, "w770.img");
            this.mFirmFile.setType();
        } catch (FileNotFoundException ex) {
            Logger.printStackTrace(ex);
        } catch (Exception e) {
            e.printStackTrace();

            // After any exception other than FileNotFoundException, a partly opened image is
            // closed and discarded. After FileNotFoundException the field stays null because the
            // assignment never happened.
            if(mFirmFile != null){
                mFirmFile.close();
                this.mFirmFile = null;
            }
        }
        if(mFirmFile != null)
        {
            // The block size must be set before setPatchLength or sendBlock use the image.
            this.mFirmFile.setFileBlockSize(240);
            Logger.i("firm img load complete!");
            return true;
        }
        Logger.i("firm img load error");
        return false;
    }

    public void closeFirmFile() {
        if(mFirmFile != null){
            mFirmFile.close();
            mFirmFile = null;
        }
    }

    /**
     * Loads the image if needed and returns "" when that fails.
     */
    public String getFirmFileVersion() {
        if (null == mFirmFile) {
            this.loadFirmFile();
        }
        return (null == mFirmFile) ? "" : this.mFirmFile.getFileVersion();
    }

    /**
     * clearOtaInfo also empties the request queue. The command therefore goes out only if it was
     * sent at once from an empty queue; otherwise it is dropped with the rest.
     */
    public void sendDisconnectForOta(){
        writeMTSS(CmdMTSS.cpc00());
        clearOtaInfo();
    }

    private boolean canFirmUpdate(String btVersion) {
        boolean ret = false;
        if (null != btVersion && btVersion.length() > 0 && (null != mFirmFile || loadFirmFile())) {
            Logger.d("BT Version : " + btVersion);
            Logger.d("img Version : " + mFirmFile.getFileVersion());
            Logger.d("test version check : BT  = " + btVersion);
            Logger.d("test version check : img = " + mFirmFile.getFileVersion());

            if(btVersion.contains("5.0.3.0")) {
                ret = true;
                Logger.i("firm update enabled[" + btVersion + "]");
            } else {
                ret = checkVersion(btVersion, mFirmFile.getFileVersion());
            }
        }
        return ret;
    }


    public boolean needForceFirmUpdateForAndroid8(){
        if(!isUpdating() && null != mBTVersion && Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            Logger.i("For Android8 Ver Check...[Firm:" + mBTVersion + "]");
            if(mBTVersion.contains("5.0.3.0") || checkVersion(mBTVersion, "1.0.0.571")) {
                Logger.w("NEED TO BE FIRM UPDATE!");
                return  true;
            }
        }
        return false;
    }

    public static boolean checkVersion(String _firm, String _file) {

        boolean ret = false;

        String firm = _firm;
        // The first two characters are dropped whenever "v_" appears anywhere in the string, not
        // only as a prefix.
        if (firm.contains("v_")) {
            firm = firm.substring(2);
        }
        String file = _file;
        if (file.contains("v_")) {
            file = file.substring(2);
        }
        String[] vBtVersion = firm.split("\\.", 0);
        String[] vImgVersion = file.split("\\.", 0);

        if (vBtVersion.length == vImgVersion.length) {
            try {
                for (int i = 0; i < vBtVersion.length; i++) {
                    int firm2 = Integer.parseInt(vBtVersion[i]);
                    int file2 = Integer.parseInt(vImgVersion[i]);
                    Logger.d("test version check : compare firm = " + String.valueOf(firm2) + ", file = " + String.valueOf(file2));
                    // Equal parts move on to the next part; the first unequal part decides the
                    // result and the loop stops.
                    if (firm2 == file2 ) continue;
                    if ( firm2 < file2) {
                        ret = true;
                    }
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Same parsing as checkVersion, but it returns one of MISSMATCH, OLD, EQUAL or NEW. It starts
     * at EQUAL and uses the first unequal part, so "1.2" against "1.3" gives OLD and a non-numeric
     * part gives MISSMATCH.
     */
    public static int checkVersionDesc(String _firm, String _file) {

        int ret = 0;

        String firm = _firm;
        if (firm.contains("v_")) {
            firm = firm.substring(2);
        }
        String file = _file;
        if (file.contains("v_")) {
            file = file.substring(2);
        }
        String[] vBtVersion = firm.split("\\.", 0);
        String[] vImgVersion = file.split("\\.", 0);

        if (vBtVersion.length == vImgVersion.length) {
            try {
                ret = 2;
                for (int i = 0; i < vBtVersion.length; i++) {
                    int firm2 = Integer.parseInt(vBtVersion[i]);
                    int file2 = Integer.parseInt(vImgVersion[i]);
                    Logger.d("test version check : compare firm = " + String.valueOf(firm2) + ", file = " + String.valueOf(file2));
                    if (firm2 == file2 ) continue;
                    if ( firm2 < file2) {
                        ret = 1;
                    } else {
                        ret = 3;
                    }
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                ret = 0;
            }
        }

        return ret;
    }

    /**
     * Like the other broadcast helpers, it limits the intent to this app's package, so only the
     * app's own receivers get it.
     */
    private void broadcastRequestShowOtaFinalCheck() {
        final Intent intent = new Intent();
        intent.setAction("BluetoothFirmShowLastCheckMessage");
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }

    private void broadcastFirmVersionUp(String
                                                FirmVersion, boolean enabled) {
        final Intent intent = new Intent();
        intent.setAction("BluetoothFirmVersionCheck");
        intent.putExtra("firmVersion", FirmVersion);
        intent.putExtra("firmVersionEnabled", enabled);
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }

    private void broadcastPairing() {
        final Intent intent = new Intent();
        intent.setAction("PairingFinished");
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }

    private void broadcastTimeNotSend() {
        final Intent intent = new Intent();
        intent.setAction("TimeNotSend");
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }

    /**
     * Resets every upload counter and flag and the target address. After this isUpdating is false,
     * and the request queue is emptied as well.
     */
    private void clearOtaInfo(){
        synchronized(WatchAppApplication.getLock()) {

            step = -1;
            lastBlock = false;
            lastBlockSent = false;
            preparedForLastBlock = false;
            endSignalSent = false;
            rebootSignalSent = false;
            blockCounter = 0;
            chunkCounter = -1;
            mUpdateTargetAddress = null;
            mReConnectedToOtaFirm = false;
            mOtaUploadMessageSent = false;
			mEventQueueList.clear();
        }
    }


    private void broadcastFirmUpdateResult(boolean isSuccess, final int errorCode) {
        // Unregistered codes, including the -1 that onSuccess passes, put a null message in the
        // intent.
        String firmErrorMessage = mErrors.get(errorCode);
        final Intent intent = new Intent();
        intent.setAction("BluetoothFirmUpdateResult");
        intent.putExtra("firmUpdateSuccess", isSuccess);
        intent.putExtra("firmErrorCode", errorCode);
        intent.putExtra("firmErrorMessage", firmErrorMessage);
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }


	/**
	 * Requires a send-ready link. The version used is the one last read, or the image version
	 * stored by onSuccess.
	 */
	public boolean canFirmVersionUp(){
        if ( isBluetoothSendReady() ) {
			return canFirmUpdate(mBTVersion) == true ? true : false;
		} else {
			return false;
		}
	}

	/**
	 * Set by onServicesDiscovered and read by isServiceDiscoveredTimeOver. It is volatile, and
	 * both accessors also lock.
	 */
	volatile long serviceDiscoveredTimeMilis = 0;
	
    public void serviceDiscoveredTimeUpdate() {
        synchronized (WatchAppApplication.getLock()) {
            serviceDiscoveredTimeMilis = System.currentTimeMillis();
        }
    }

    /**
     * Returns true once 2900 ms or more have passed since the last service discovery. A value of 0
     * from before any discovery counts as timed out.
     */
    public boolean isServiceDiscoveredTimeOver() {
        synchronized (WatchAppApplication.getLock()) {
            if(System.currentTimeMillis() - serviceDiscoveredTimeMilis >= CNS_CCCD_DELIAT_CHECK_MILLIS) {
                Logger.w( "CNSへのCCCD Write待ちタイムアウト");
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * With retry true, the CCCD write is only scheduled 600 ms ahead. With retry false, it is
     * written at once if discovery is over 2900 ms old, the device is not OS-bonded, or the server
     * side reports its flag set; otherwise it polls again. After discovery at t=0 the checks run
     * at 600, 1200, 1800 and 2400 ms, and at 3000 ms the timeout forces the write.
     */
    public void requestIndicationEnabled(boolean retry, boolean first){
        Logger.d( "■■■■■requestIndicationEnabled()");

        synchronized (WatchAppApplication.getLock()) {
            Logger.d( "■■■■■requestIndicationEnabled()-Run");

            // A pending delayed attempt absorbs this call entirely, including a first call that
            // would reset the count.
            if(mIndicationEnableScheduled) {
                Logger.d("既に遅延処理がスケジュールされているので実行しない");
                return;

            } else {
                // A first call resets the failure count. A later call stops if the count is -1,
                // meaning the write already succeeded.
                if (first) {
                    mIndicationEnableRetryCount = 0;
                } else {
                    if (0 > mIndicationEnableRetryCount) {
                        Logger.d("既にonDescriptorWriteに成功しているので実行しない");
                        return;
                    }
                }
            }

            if (!retry && (isServiceDiscoveredTimeOver() || !chkBondedDeviceOsInfo(mDeviceAddress) || BleGattServerCentral.getInstance(mContext).getNotifyCNSEnableFlag())) {
                if (mBluetoothGatt != null) {
                    try {
                        BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString("5077d6aa-55ed-11e5-885d-feff819cdc9f"));
                        if (service != null) {
                            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("5112b120-5b8c-4a85-93a6-85e6ca14c92d"));
                            if (characteristic != null) {
                                // Descriptor 0x2902 is the standard Client Characteristic
                                // Configuration descriptor.
                                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                                if (descriptor != null && isBluetoothOn()) {
                                    Logger.d("■■■■■requestIndicationEnabled()実行！！！！");
                                    // Local notification delivery is turned on before the remote
                                    // CCCD write. onDescriptorWrite handles the result.
                                    mBluetoothGatt.setCharacteristicNotification(characteristic, true);
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                                    mBluetoothGatt.writeDescriptor(descriptor);
                                }
                           }
                        }
                    } catch (NullPointerException e) {
                        // A missing handle or service at this point closes the current handle; the
                        // disconnect path resets the rest.
                        Logger.printStackTrace(e);
                        closeGattClient(mBluetoothGatt);
                    }
                }
            } else {
                Logger.d( "■■■■■0.6秒後に遅延実行");
                WatchAppApplication.getApp().StartWakeLock(60000);
                mIndicationEnableScheduled = true;
                // A new Timer is needed because closeGattClient and onConnectionStateChange cancel
                // the old one, and a cancelled java.util.Timer rejects new tasks.
                mIndicationEnableTimer = new Timer();
                mIndicationEnableTimer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                synchronized (WatchAppApplication.getLock()) {
                                    if (mIndicationEnableScheduled) {
                                        // The delayed attempt runs only while connected or
                                        // discovered. A link that dropped during the 600 ms leaves
                                        // the scheduled flag set until the next connect clears it.
                                        if (2 == getConnectionState() || 3 == getConnectionState()) {
                                            // The flag is cleared first, so the call below does
                                            // not return early on its own pending flag.
                                            mIndicationEnableScheduled = false;
                                            requestIndicationEnabled(false, false);
                                        }
                                    }
                                }
                            }
                        }, CNS_CCCD_WRITE_DELAY_MILLIS);
            }
        }
    }

    /**
     * This is the only public way to set the state, and it also broadcasts the change.
     */
    public void setConnectionState(int newState) {
        broadcastConnectionState(newState);
    }

    private void broadcastConnectionState(int newState){
        synchronized (WatchAppApplication.getLock()) {
            Logger.i("State: " + newState);
            // Apart from the resets in closeGattClient, this is the only place mConnectionState
            // changes, so every state change is broadcast.
            mConnectionState = newState;

            final Intent intent = new Intent();
            intent.setAction("jp.citizen.watchapp.action.CONNECTION_STATE_CHANGED");
            intent.putExtra("key_connection_state", newState);
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
        }
    }

    private OTAProgressListener progressListener;
    /**
     * Defaults to true; only the setter below changes it.
     */
    private boolean mPairingEnableFlg = true;
    private void broadcastNotifiedValue(String charaUUID, byte[] value) {
        final Intent intent = new Intent();
        intent.setAction("jp.citizen.watchapp.action.CHARACTERISTIC_CHANGED");
        intent.putExtra("key_characteristic_uuid", charaUUID);
        intent.putExtra("key_value", value);
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }

    private void broadcastConnectionEstablished(){
        Logger.enter();
        final Intent intent = new Intent();
        intent.setAction("jp.citizen.watchapp.action.CONNECTION_ESTABLISHED");
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }

    public void setOtaProgressListener(OTAProgressListener listener){
        progressListener = listener;
    }

    public void removeOtaProgressListener() {
        progressListener = null;
    }

    public void setPairingEnableFlag(boolean flg) {
        mPairingEnableFlg = flg;
    }

    public boolean getPairingEnableFlag() {
        return mPairingEnableFlg;
    }

    /**
     * Maps this week's total points to a continuous-use duration in minutes. 5600 or more gives
     * 2520 (extra 6), 4666 or more gives 1800 (4), 3733 or more gives 1080 (2), and anything else
     * gives 360 (0); for example, 4000 points gives 1080 and 2.
     */
    private void checkContinuousUseTime() {
        Calendar specificDate = LLIValueDay.getMondayOfLLIWeek();

        int point = LLIValueDay.getLLIWeekTotalPoint(mContext);

        long date = specificDate.getTimeInMillis();

        final Intent intent = new Intent();
        intent.setAction("ContinuousUseTime");
        intent.setPackage(mContext.getPackageName());

        int hours;
        boolean valid = false;

        if(point >= 5600) {
            hours = 2520;
            intent.putExtra("continuousHour", 6);
        } else if(point >= 4666) {
            hours = 1800;
            intent.putExtra("continuousHour", 4);
        } else if(point >= 3733) {
            hours = 1080;
            intent.putExtra("continuousHour", 2);
        } else {
            hours = 360;
            intent.putExtra("continuousHour", 0);
        }

        ContinuousUseTime data = SharedPrefs.getContinuousUseTime(mContext);
        // Nothing is broadcast when the stored duration already matches.
        if(data.continuousUseTimeMinutes != hours) {

            // At the lowest level, a new setting is built from the stored end time and link-loss
            // pattern, then saved and sent without waiting for the user.
            if(hours == 360) {
                NotificationCallInfo info = NotificationCallInfo.getInfoFromPattern(SharedPrefs.getNotificationCallPatternLinkLoss(mContext));
                ContinuousUseTime continuousUseTime = new ContinuousUseTime();
                continuousUseTime.continuousUseTimeMinutes = hours;
                continuousUseTime.startTimeHour = 0;
                continuousUseTime.startTimeMinute = 0;
                continuousUseTime.endTimeHour = SharedPrefs.getTerminateTimeHour(mContext);
                continuousUseTime.endTimeMinute = SharedPrefs.getTerminateTimeMinute(mContext);
                continuousUseTime.motorPattern = info.motor;
                continuousUseTime.buzzerPattern = info.buzzer;

                byte[] cmd = CmdMTSS.cpc08(continuousUseTime);
                SharedPrefs.storeContinuousUseTime(mContext, Common.bin2hex(cmd));
                getInstance(mContext).writeMTSS(cmd);
                valid = true;
            } else {
                // For the higher levels, the broadcast goes out only if this week's Monday is
                // later than the stored check date.
                if(date > SharedPrefs.getContinuousCheckDate(mContext)) {
                    valid = true;
                }
            }
        }
        // The flag records that the broadcast went out during this connection; connect resets it.
        if(valid) {
            mContext.sendBroadcast(intent);
            sendBroadCastContinuousUseTime = true;
        }
    }

    /**
     * The progress listener receives the value from processStep, from 0 to 100.
     */
    public interface OTAProgressListener{
        void firmUpdateProgress(float progress);
    }


    /**
     * Both overloads fire for each outcome, and the int overload gets the first byte of the
     * written value. Failures come from writeMTSS when not ready, from the response timer limit
     * and from the error-retry limit.
     */
    public interface CharacteristicWriteListener {
        void onWriteSuccess();
        void onWriteSuccess(int value);
        void onWriteFailed();
        void onWriteFailed(int value);
    }

    /**
     * Declared for screens that want search-timeout events; this class only stores the listener.
     */
    public interface SmartPhoneSearchListener {
        void onSmartPhoneSearchTimeout();
    }


    /**
     * Applies the disconnect cleanup for Bluetooth turning off, closing every handle. Unlike the
     * disconnect callback, it never starts a reconnect or scan.
     */
    public void clearStateForBtOff() {
        synchronized(WatchAppApplication.getLock()) {

            WatchAppApplication.getApp().StartWakeLock(35000);
            SharedPrefs.removeLliValue(mContext);
            SharedPrefs.removeLliReceiveDatetime(mContext);

            // The disconnected state is broadcast before closing, so receivers see it even though
            // no GATT callback will come.
            broadcastConnectionState(BluetoothProfile.STATE_DISCONNECTED);
            closeGattClient(null);
            // An update in progress ends as a disconnect error, 20, which also clears the update
            // state.
            if (isUpdating()) {
                onError(20);
            } else {
                clearOtaInfo();
            }
            if(null != mCharReadWriteResponseCheckTimer) {
                mCharReadWriteResponseCheckTimer.cancel();
                mCharReadWriteResponseCheckTimer = null;
                mCharReadWriteResponseCheckTimerRetryCount = 0;
            }
            mWriteDescriptorForOtaRetryCount = 0;
            mServicesDiscoverRetryCount =0;
            mCharReadWriteRetryCountForError =0;

            stopDisconnectReasonTimer();
        }
    }

    /**
     * Counts consecutive failed responses. Up to 3 failures re-send the queue head. The 4th
     * refreshes the cache, resets the count, reports a failed write with the first byte of the
     * value and drops the queue head to start the next request. Returns false on any failure, so
     * the caller does not pop the queue.
     */
    private boolean retryCharacteristicReadWrite(int status, boolean isWrite, BluetoothGattCharacteristic characteristic) {
        // Here a failed status counts toward the limit and re-sends the head.
        // mCharReadWriteRetryCountForError persists across callbacks and is reset by any success.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            if (mCharReadWriteRetryCountForError < 3) {
                Logger.e("onCharacteristicR/W() error! retry...");
                mCharReadWriteRetryCountForError++;
                if (!mEventQueueList.isEmpty()) {
                    // The head is re-sent as it stands, and a failed write is not reported to the
                    // listener until the limit is reached.
                    executeReadWriteRequest();
                }
            } else {
                Logger.e("onCharacteristicR/W() error! retry over!");
                mCharReadWriteRetryCountForError = 0;
                // The cache refresh makes the next discovery read the GATT table again.
                refreshDeviceCache(mBluetoothGatt);
                if (isWrite) {
                    if (null != characteristicWriteListener) {
                        if (null != characteristic && null != characteristic.getValue()) {
                            Logger.d("x.y characteristicWriteListener書き込み失敗"+ (int)characteristic.getValue()[0]);
                        }
                        characteristicWriteListener.onWriteFailed();
                        if (null != characteristic && null != characteristic.getValue()) {
                            characteristicWriteListener.onWriteFailed(characteristic.getValue()[0]);
                        }
                    }
                }
                if (!mEventQueueList.isEmpty()) {
                    mEventQueueList.remove(0);
                    executeReadWriteRequest();
                }
            }
            return false;
        } else {
            Logger.d("onCharacteristicR/W() success.");
        }
        // Any success resets the error count, so only consecutive failures reach the limit.
        mCharReadWriteRetryCountForError = 0;
        return true;
    }

    /**
     * Only callbacks from the current device pass: a non-null handle and device, a name containing
     * the model tag, and an address equal to mDeviceAddress, ignoring case.
     */
    private boolean checkConnectedDevice(BluetoothGatt gatt) {
        if (gatt != null &&
                gatt.getDevice() != null &&
                gatt.getDevice().getName() != null &&
                gatt.getDevice().getName().contains("W770") &&
                gatt.getDevice().getAddress() != null &&
                mDeviceAddress != null &&
                mDeviceAddress.equalsIgnoreCase(gatt.getDevice().getAddress())) {
            return true;

        }
        return false;
    }

    private boolean mOtaUploadMessageSent;

    /**
     * Static, so only one download task runs at a time across instances.
     */
    private static WebApiGetWtdbTask mGetWtdbTask = null;

    public void WTDBDownloadProc() {
        // A running or pending task makes this call do nothing, and a finished task is replaced.
        if( null == mGetWtdbTask || AsyncTask.Status.FINISHED == mGetWtdbTask.getStatus()) {
            mGetWtdbTask = new WebApiGetWtdbTask(mContext);
            mGetWtdbTask.execute();
        }
    }

    /**
     * One instance per connectGatt call. They all work on the outer singleton's state, which is
     * why each callback checks the device.
     */
    class BluetoothGattCallbackImplCentral extends BluetoothGattCallback {
        private BluetoothGattCallbackImplCentral(){
            super();
        }

        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState){

            synchronized(WatchAppApplication.getLock()) {

                // Devices whose name lacks the model tag are ignored entirely, including their
                // disconnect events.
                if (gatt == null ||
                        gatt.getDevice() == null ||
                        gatt.getDevice().getName() == null ||
                        !gatt.getDevice().getName().contains("W770") ||
                        gatt.getDevice().getAddress() == null) {
                    return;
                }

                Logger.d("◆◇◆◇ onConnectionStateChange status:" + status + " newState:" + newState + " addr:" + gatt.getDevice().getAddress());

                if (BluetoothProfile.STATE_CONNECTED == newState) {

                    // The 30 s wake lock covers service discovery and the first requests.
                    WatchAppApplication.getApp().StartWakeLock(30000);
                    // While another link is up, a second device is disconnected and the same
                    // device's repeat event is ignored. The rejected handle stays in the request
                    // lists until onServicesDiscovered or a disconnect closes it.
                    if (2 == getConnectionState() || 3 == getConnectionState()) {

                        if (!mDeviceAddress.equalsIgnoreCase(gatt.getDevice().getAddress())) {


                            Logger.d("※※※ 既に接続済みなので他デバイスの接続は拒否する");
                            gatt.disconnect();

                        } else {
                            Logger.d("※※※ 既に接続済みなので同一デバイスの接続は無視する");
                        }

                        return;
                    }

                    // Fresh session state is set before discoverServices: the address, so
                    // onServicesDiscovered passes checkConnectedDevice, and an empty queue plus
                    // cancelled indication timer, so nothing left from the last link runs.
                    SharedPrefs.initSettingsBeforeDiscoverServices(mContext);
                    WatchAppApplication.getApp().stopDeviceScan();
                    bdAddressReceived = false;
                    sendBroadCastContinuousUseTime = false;
                    mDeviceAddress = gatt.getDevice().getAddress();
                    // Cancelling makes that Timer unusable, so requestIndicationEnabled must
                    // create a new one, and it does.
                    mIndicationEnableTimer.cancel();
                    mIndicationEnableScheduled = false;
                    Logger.d("%%%%%%%　mDeviceAddress:" + mDeviceAddress);
                    mEventQueueList.clear();
                    mServicesDiscoverRetryCount = 0;
                    gatt.discoverServices();

                    // The connected state (2) is broadcast after discovery has been started. The
                    // state reaches 3 only in onServicesDiscovered.
                    broadcastConnectionState(newState);

                    // Connecting to an update-mode address during an update shows the watch has
                    // rebooted into update mode.
                    if (isUpdating() && isOtaAddress(mDeviceAddress)) {
                        mReConnectedToOtaFirm = true;
                    }

                } else if (BluetoothProfile.STATE_DISCONNECTED == newState) {


                    // While connected, disconnect events from other devices are ignored.
                    if (2 == getConnectionState() || 3 == getConnectionState()) {
                        if (!mDeviceAddress.equalsIgnoreCase(gatt.getDevice().getAddress())) {
                            Logger.d("※※※ 既に接続済みなので無関係のデバイスの切断イベントは無視する");
                            return;
                        }
                    }

                    WatchAppApplication.getApp().StartWakeLock(35000);
                    // The pending LLI value from notification type 7 is discarded, so a type 6 on
                    // a later link cannot combine with it.
                    SharedPrefs.removeLliValue(mContext);
                    SharedPrefs.removeLliReceiveDatetime(mContext);
                    // The state is broadcast only for the current device. The handle is released
                    // in every case.
                    if (gatt.getDevice().getAddress().equalsIgnoreCase(mDeviceAddress)) {
                        broadcastConnectionState(newState);
                    }
                    closeGattClient(gatt);
                    // During an update, a drop before reconnecting in update mode is the expected
                    // reboot and the update continues; a drop after it is a failure.
                    if (isUpdating() && mReConnectedToOtaFirm) {
                        onError(OTA_ERROR_DISCONNECTED);
                    }

                    if (!isUpdating()) {
                        clearOtaInfo();
                    }

                    if (null != mCharReadWriteResponseCheckTimer) {
                        mCharReadWriteResponseCheckTimer.cancel();
                        mCharReadWriteResponseCheckTimer = null;
                        mCharReadWriteResponseCheckTimerRetryCount = 0;
                    }
                    mWriteDescriptorForOtaRetryCount = 0;
                    mServicesDiscoverRetryCount =0;
                    mCharReadWriteRetryCountForError = 0;

                    stopDisconnectReasonTimer();


                    // Reconnecting needs both the disconnected state and Bluetooth on. During an
                    // update that has not yet reconnected, a scan looks for the update-mode
                    // address; otherwise the app-wide auto-connect-or-scan runs.
                    if (BluetoothProfile.STATE_DISCONNECTED == getConnectionState()) {
                        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
                        if (null != bluetoothManager && true == WatchAppApplication.isBluetoothEnableAndOn(bluetoothManager.getAdapter())) {
                            WatchAppApplication.getApp().StartWakeLock(5000);
                            if(isUpdating() && false == mReConnectedToOtaFirm) {
                                Logger.d("OTA中なのでスキャン");
                                WatchAppApplication.getApp().postScanStartHandlerWithDelay(1000);
                            } else {
                                WatchAppApplication.autoConnectOrAutoScanIfDisconnectedState( true );
                            }
                        }
                    }

                    Logger.d("DisconnectReason : " + status );
                }
            }
        }

        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){


            // Every notification is handled under the global lock, and its follow-up writes are
            // queued before the lock is released.
            synchronized(WatchAppApplication.getLock()) {

                if (checkConnectedDevice(gatt)) {
                    final String uuid = characteristic.getUuid().toString();
                    final byte[] data = characteristic.getValue();
                    Logger.d("▼▼▼ Bluetooth Receive. UUID:" + uuid + " data:" + Common.bin2hex(data));

                    WatchAppDbClient db = new WatchAppDbClient(mContext);

                    // Notifications on the indication characteristic are dispatched on their first
                    // byte. Those on update-service characteristics feed the step machine.
                    if (uuid.equalsIgnoreCase("5112b120-5b8c-4a85-93a6-85e6ca14c92d")) {
                        // data[0] is read without a length check, so an empty value throws.
                        WatchAppApplication.getApp().StartWakeLock(5000);

                        switch (data[0]) {
                            case 0:
                                // Notification type 0 stops the disconnect-reason timer. Follow-up
                                // commands then depend on whether the connection sequence is still
                                // running.
                                stopDisconnectReasonTimer();
                                WatchAppApplication.getApp().StartWakeLock(60000);
                                // During the sequence, crown status 2 with watch mode 0 or 8 sends
                                // cpcFF(0) and reports that time was not sent; any other case
                                // sends cpc0D(0).
                                if (getConnectionSequenceFlag()) {

                                    WatchMode watchMode = SharedPrefs.getWatchMode(mContext);
                                    if( 2 == watchMode.crownStatus && (0 == watchMode.watchMode || 8 == watchMode.watchMode) ){
                                        writeMTSS(CmdMTSS.cpcFF((byte) 0x00));
                                        broadcastTimeNotSend();
                                    } else {
                                        writeMTSS(CmdMTSS.cpc0D(0));
                                    }
                                } else {
                                    // Outside the sequence, a time-zone command is queued first
                                    // when time sync is on, held back near the hour or the alarm
                                    // by writeMTSSWait.
                                    if( SharedPrefs.getTimeSynchronization(mContext) ) {
                                        writeMTSSWait(CmdMTSS.cpc0C(0, TimeZone.getDefault()));
                                    }

                                    // The same crown check as above, but this branch also posts
                                    // the notification from Common.notifyTimeNotSend and otherwise
                                    // sends the time command.
                                    WatchMode watchMode = SharedPrefs.getWatchMode(mContext);
                                    if( 2 == watchMode.crownStatus && (0 == watchMode.watchMode || 8 == watchMode.watchMode) ){
                                        writeMTSS(CmdMTSS.cpcFF((byte) 0x00));
                                        Common.notifyTimeNotSend(mContext);

                                        broadcastTimeNotSend();
                                    } else {
                                        writeMTSSWait(CmdMTSS.cpc02(SharedPrefs.getTimeSynchronization(mContext)));
                                    }

                                }
                                // Only a type 14 received earlier on this link triggers the
                                // pairing broadcast, and only once.
                                if (bdAddressReceived) {
                                    bdAddressReceived = false;
                                    broadcastPairing();
                                }

                                // cpc11 is queued on every type 0, after whatever the branches
                                // queued.
                                writeMTSS(CmdMTSS.cpc11());

                                break;
                            case 2:
                                broadcastNotifiedValue(uuid, data);
                                break;
                            case 3:
                                // Type 3 is only decoded and stored; nothing is broadcast.
                                SharedPrefs.storeOpenNeedle(mContext, CmdMTSS.rc03(data));
                                break;
                            case 14:

                                // Marks that a pairing address arrived; the next type 0 announces
                                // pairing.
                                bdAddressReceived = true;
                                RelationalAddress address = CmdMTSS.rc0E(data);
                                db.insertRelationalAddress(address);
                                BluetoothDevice connectBleDevice = gatt.getDevice();
                                BondedDevice bondedDevice = new BondedDevice();
                                bondedDevice.name = connectBleDevice.getName();
                                // The stored device gets the watch's name but the address decoded
                                // from the payload.
                                bondedDevice.address = address.addressA;
                                SharedPrefs.storeConnectedBdAddress(mContext, bondedDevice);
                                SharedPrefs.storeConnectedPosition(mContext, address.pairingPosition);
                                broadcastNotifiedValue(uuid, data);
                                break;
                            case 15:
                                if (getConnectionSequenceFlag()) {
                                    OffsetInfo offsetInfo = CmdMTSS.rc0F(data);
                                    // The hour byte is sign-magnitude: a negative signed value v
                                    // maps to -128 - v. 0x85 arrives as -123 and becomes -5.
                                    if (offsetInfo.offsetHour < 0) {
                                        offsetInfo.offsetHour = -128 - offsetInfo.offsetHour;
                                    }
                                    SharedPrefs.storeHomeTimeOffset(mContext, offsetInfo.offsetHour, offsetInfo.offsetMinute);

                                    // During the sequence the offset is saved and cpc0E(0) is
                                    // queued. Afterwards the raw value is broadcast instead.
                                    writeMTSS(CmdMTSS.cpc0E(0));
                                } else {
                                    broadcastNotifiedValue(uuid, data);
                                }
                                break;
                            case 10:
                                // Every type 10 restarts the 5 s disconnect-reason window.
                                restartDisconnectReasonTimer();
                                WatchMode newWatchMode = CmdMTSS.rc0A(data);
                                SharedPrefs.storeWatchMode(mContext, newWatchMode);

                                broadcastNotifiedValue(uuid, data);

                                break;
                            case 11:
                                weeklyLLI = CmdMTSS.rc0B(data);
                                if(weeklyLLI != null)
                                {
                                    // The weekly record is stored twice, as weekly data and as
                                    // month-drawing data, before the continuous-use check runs on
                                    // the updated totals.
                                    db.insertWeeklyLLI(weeklyLLI);
                                    db.insertWeeklyLLIDrawMonth(weeklyLLI);
                                    weeklyLLI = null;
                                    checkContinuousUseTime();
                                }
                                break;
                            case 7:
                                if( SharedPrefs.getExteriorInspection(mContext) ) {
                                    // In inspection mode, the signed second byte opens the
                                    // manufacturing screen; nothing is stored.
                                    final int lliVal = data[1];
                                    Intent i = new Intent(mContext, ManufacturingSetupActivity.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    i.putExtra("key_lli_value", lliVal);
                                    mContext.startActivity(i);
                                } else {
                                    // When the main screen is not in front, the value is saved
                                    // with a UTC time, so a type 6 within 60 s can store it with
                                    // its own payload. When it is in front, any saved value is
                                    // cleared.
                                    if ( !WatchAppApplication.getApp().isForeground( MainActivity.class.getName() ) ) {
                                        SharedPrefs.storeLliValue(mContext, CmdMTSS.rc07(data));
                                        SharedPrefs.storeLliReceiveDatetime(mContext, Calendar.getInstance(TimeZone.getTimeZone("UTC")));
                                    } else {
                                        SharedPrefs.removeLliValue(mContext);
                                        SharedPrefs.removeLliReceiveDatetime(mContext);
                                    }

                                    broadcastNotifiedValue(uuid, data);
                                }

                                break;
                            case 20:
                                dailyLLI = CmdMTSS.rc14(data);
                                if(dailyLLI != null)
                                {
                                    db.insertDailyLLI(dailyLLI);
                                    dailyLLI = null;
                                }

                                break;
                            // Type 22 ends the connection sequence; type 10's timer would
                            // otherwise end it.
                            case 22:
                                setConnectionSequenceFlag(false);
                                if( SharedPrefs.getTimeSynchronization(mContext) ) {
                                    Calendar homeCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                                    // The phone's current UTC offset in ms becomes the home
                                    // offset. +9:00 gives hour 9, minute 0; -3:30 is -12600000 ms,
                                    // giving hour -3 and minute -210 % 60 = -30, stored as 30.
                                    int utcOffset = TimeZone.getDefault().getOffset(homeCal.getTimeInMillis());
                                    int homeOffsetHour = utcOffset / (1000*60*60);
                                    int homeOffsetMinute = utcOffset / (1000*60) % 60;
                                    homeOffsetMinute = Math.abs(homeOffsetMinute);
                                    SharedPrefs.storeHomeTimeOffset(mContext, homeOffsetHour, homeOffsetMinute);
                                }
                                broadcastConnectionEstablished();

                                // The version read earlier decides whether the update is offered.
                                // A null or empty version gives false.
                                if(canFirmUpdate(mBTVersion)) {
                                    broadcastFirmVersionUp(mBTVersion, true);
                                } else {
                                    broadcastFirmVersionUp(mBTVersion, false);
                                }
                                break;
                            case 6:
                                // During an update, once reconnected to the target, data[1] below
                                // 7 aborts with the low-battery error and queues cpc00. Otherwise
                                // the final confirmation is requested once per update.
                                if(isUpdating() && mDeviceAddress.equalsIgnoreCase(mUpdateTargetAddress) && isReConnectedOtaFirm()){
                                    if(data[1] < 0x07) {
                                        onError(OTA_ERROR_LOW_BATTERY);
                                        writeMTSS(CmdMTSS.cpc00());
                                    } else {
                                        if (!mOtaUploadMessageSent) {
                                            mOtaUploadMessageSent = true;
                                            broadcastRequestShowOtaFinalCheck();
                                        }
                                    }
                                } else {
                                    if (!WatchAppApplication.getApp().isForeground( MainActivity.class.getName() )) {

                                        LLIValue value = SharedPrefs.getLliValue(mContext);
                                        Calendar receiveDatetime = SharedPrefs.getLliReceiveDatetime(mContext);
                                        // Outside an update, a type 7 value saved less than 60 s
                                        // ago is stored with this payload's value. The saved value
                                        // is then always cleared, so it is used at most once.
                                        if(value != null && null != receiveDatetime &&
                                                Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() - receiveDatetime.getTimeInMillis() < 60000){
                                            db.insertLLIValue(value, receiveDatetime, CmdMTSS.rc06(data).bdValue);
                                        }
                                        SharedPrefs.removeLliValue(mContext);
                                        SharedPrefs.removeLliReceiveDatetime(mContext);
                                    } else {
                                        SharedPrefs.removeLliValue(mContext);
                                        SharedPrefs.removeLliReceiveDatetime(mContext);
                                    }

                                    broadcastNotifiedValue(uuid, data);
                                }
                                break;
                            case 12:
                                stopDisconnectReasonTimer();
                                // Every type 12 resets both search markers and stops the
                                // disconnect-reason timer, even when it is ignored.
                                WatchAppApplication.smartPhoneSearchShown = false;
                                RequestSmartPhoneSearch = false;

                                // Before the indication CCCD write succeeds, a search request is
                                // dropped with no reply; return leaves the whole callback.
                                if(!mBondedFlag) {
                                    return;
                                }

                                // With search enabled, the response depends on app state: with no
                                // activity created, API above 28 plays sound in the background and
                                // older levels open the main screen; with activities, sound plays
                                // in the background when none is visible on API above 28, and
                                // otherwise the search screen opens.
                                if (SharedPrefs.getSmartPhoneSearch(mContext)) {
                                    RequestSmartPhoneSearch = true;
                                    if ( 1 > WatchAppApplication.getApp().getCreatedCount() ) {

                                        if( 28 < Build.VERSION.SDK_INT ) {

                                            Logger.d("[#696] BleGattClient スマホサーチ開始");
                                            playAudio();

                                            // The runnable is kept in a field, so
                                            // stopBgSearchHandler can cancel this 30 s timeout.
                                            mBgSearchHandler.postDelayed( mBgSearchRunnable = new Runnable() {
                                                public void run() {

                                                    Logger.d("[#696] BleGattClient スマホサーチタイムアウト発生");

                                                    // After 30 s, a search still active stops its sound
                                                    // and queues cpc09(1). A search already stopped
                                                    // sends nothing.
                                                    if (getSearchFlg()) {
                                                        Logger.d("[#696] BleGattClient スマホサーチタイムアウト時の処理実行");

                                                        stopAudio();

                                                        writeMTSS(CmdMTSS.cpc09((byte)0x01));
                                                    }
                                                }

                                            }, 30000);
                                        } else {
                                            Intent i = new Intent(mContext, MainActivity.class);

                                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            i.putExtra("SmartPhoneSearch", true);

                                            mContext.startActivity(i);
                                        }

                                    } else {
                                        if( !( WatchAppApplication.activityVisible) && 28 < Build.VERSION.SDK_INT  ) {

                                            Logger.d("[#696] BleGattClient スマホサーチ開始");
                                            playAudio();
                                            mBgSearchHandler.postDelayed( mBgSearchRunnable = new Runnable() {
                                                public void run() {

                                                    Logger.d("[#696] BleGattClient スマホサーチタイムアウト発生");

                                                    if (getSearchFlg()) {
                                                        Logger.d("[#696] BleGattClient スマホサーチタイムアウト時の処理実行");

                                                        stopAudio();

                                                        writeMTSS(CmdMTSS.cpc09((byte)0x01));
                                                    }
                                                }

                                            }, 30000);

                                        } else {

                                            WatchAppApplication.getApp().getActiveCount();

                                            Logger.d("smart phone search test : activity created ["+WatchAppApplication.getApp().getCreatedCount()+"]");

                                            Intent i = new Intent(mContext, SmartPhoneSearchActivity.class);
                                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            mContext.startActivity(i);
                                        }
                                    }

                                } else {
                                    // With search disabled, the watch is answered right away with
                                    // cpc09(2).
                                    writeMTSS(CmdMTSS.cpc09((byte)0x02));
                                }
                                break;
                            case 16:
                                // The raw alarm is stored as hex on every type 16, and
                                // writeMTSSWait reads it later.
                                SharedPrefs.storeAlarmSetting(mContext, Common.bin2hex(data));

                                if(getConnectionSequenceFlag()){
                                    AlarmInfo alarmInfo = CmdMTSS.rc10(data);

                                    // During the sequence, when the alarm is on for today by local
                                    // phone time, the handler may wait before sending the time.
                                    if(alarmInfo.masterOnOff == 1) {
                                        Calendar connectCal = Calendar.getInstance();
                                        boolean week = false;

                                        boolean sun = Calendar.SUNDAY == connectCal.get(Calendar.DAY_OF_WEEK) && alarmInfo.enableSunday;
                                        boolean mon = Calendar.MONDAY == connectCal.get(Calendar.DAY_OF_WEEK) && alarmInfo.enableMonday;
                                        boolean tue = Calendar.TUESDAY == connectCal.get(Calendar.DAY_OF_WEEK) && alarmInfo.enableTuesday;
                                        boolean wed = Calendar.WEDNESDAY == connectCal.get(Calendar.DAY_OF_WEEK) && alarmInfo.enableWednesday;
                                        boolean trh = Calendar.THURSDAY == connectCal.get(Calendar.DAY_OF_WEEK) && alarmInfo.enableThursday;
                                        boolean fri = Calendar.FRIDAY == connectCal.get(Calendar.DAY_OF_WEEK) && alarmInfo.enableFriday;
                                        boolean sat = Calendar.SATURDAY == connectCal.get(Calendar.DAY_OF_WEEK) && alarmInfo.enableSaturday;
                                        if(sun || mon || tue || wed || trh || fri || sat){
                                            week = true;
                                        }

                                        if(week){
                                            Calendar alarmCal = Calendar.getInstance();
                                            alarmCal.setTimeInMillis(connectCal.getTimeInMillis());
                                            // The 12-hour field and AM_PM rebuild the alarm time
                                            // on today's local date, as in writeMTSSWait.
                                            alarmCal.set(Calendar.HOUR, alarmInfo.hour);
                                            alarmCal.set(Calendar.MINUTE, alarmInfo.minute);
                                            alarmCal.set(Calendar.SECOND, 0);
                                            alarmCal.set(Calendar.MILLISECOND, 0);
                                            alarmCal.set(Calendar.AM_PM, alarmInfo.ampm);

                                            long diff = connectCal.getTimeInMillis() - alarmCal.getTimeInMillis();
                                            // The window here excludes exactly -6000, unlike
                                            // writeMTSSWait, which includes it.
                                            if(-6000 < diff && diff < 2000){
                                                try {
                                                    // Object.wait releases the global lock while it
                                                    // waits. Other threads can take the lock, and this
                                                    // callback thread blocks for 2000 - diff ms; with
                                                    // diff at -3000 that is 5000 ms.
                                                    WatchAppApplication.getLock().wait(2000 - diff);
                                                } catch (InterruptedException e) {
                                                    Logger.printStackTrace(e);
                                                }
                                            }
                                        }
                                    }

                                    // After any wait, the time-zone and time commands follow the
                                    // same crown check as type 0.
                                    if( SharedPrefs.getTimeSynchronization(mContext) ) {
                                        writeMTSSWait(CmdMTSS.cpc0C(0, TimeZone.getDefault()));
                                    }

                                    WatchMode watchMode = SharedPrefs.getWatchMode(mContext);
                                    if( 2 == watchMode.crownStatus && (0 == watchMode.watchMode || 8 == watchMode.watchMode) ){
                                        writeMTSS(CmdMTSS.cpcFF((byte) 0x00));
                                        Common.notifyTimeNotSend(mContext);
                                    } else {
                                        writeMTSSWait(CmdMTSS.cpc02(SharedPrefs.getTimeSynchronization(mContext)));
                                    }
                                } else {
                                    broadcastNotifiedValue(uuid, data);
                                }
                                break;
                            // Name slot 1 arrives in fragments. data[1] is read as a signed byte
                            // count, and up to 18 bytes from offset 2 are appended. The name
                            // completes when that count fits in this packet.
                            case 17:
                            {
                                byte length = data.length > 1 ? data[1] : 0;
                                // A 20-byte packet with count 30 copies min(18, 18) = 18 bytes and
                                // waits. A next packet of 14 bytes with count 12 copies 12, and 12
                                // <= 12 completes a 30-byte name.
                                int copyLength = Math.min(length <= 18 ? length : 18, Math.max(data.length - 2, 0));
                                if(0 < copyLength){
                                    ByteBuffer buffer = ByteBuffer.allocate(mTempBytesA.length + copyLength);
                                    buffer.put(mTempBytesA);
                                    buffer.put(data, 2, copyLength);
                                    mTempBytesA = buffer.array();
                                }
                                // A negative count, from a byte of 0x80 or more, copies nothing
                                // but still completes the slot.
                                if (length <= (data.length - 2)) {
                                    try
                                    {
                                        if(0 <= mTempBytesA.length) {
                                            // The collected bytes are reversed before UTF-8
                                            // decoding; the name is then stored for slot 1 and the
                                            // buffer emptied.
                                            String name = new String(Common.reverseByteArray(mTempBytesA), "UTF-8");
                                            Logger.d("device name A : " + name);
                                            SharedPrefs.storePairingDevice1(mContext, name);
                                            mTempBytesA = new byte[0];
                                        }
                                    }
                                    catch (UnsupportedEncodingException e)
                                    {
                                        Logger.printStackTrace(e);
                                    }
                                    finally {
                                        // The finally block marks the slot done even if decoding
                                        // threw, so checkDeviceNameReceive can still reach three
                                        // bits.
                                        deviceNameReceive.set(0);
                                        checkDeviceNameReceive();
                                    }
                                }
                                break;
                            }
                            // Same fragment handling as type 17, for slot 2 with its own buffer
                            // and bit 1.
                            case 18:
                            {
                                byte length = data.length > 1 ? data[1] : 0;
                                int copyLength = Math.min(length <= 18 ? length : 18, Math.max(data.length - 2, 0));
                                if(0 < copyLength){
                                    ByteBuffer buffer = ByteBuffer.allocate(mTempBytesB.length + copyLength);
                                    buffer.put(mTempBytesB);
                                    buffer.put(data, 2, copyLength);
                                    mTempBytesB = buffer.array();
                                }
                                if (length <= (data.length - 2)) {
                                    try
                                    {
                                        if(0 <= mTempBytesB.length) {
                                            String name = new String(Common.reverseByteArray(mTempBytesB), "UTF-8");
                                            Logger.d("device name B : " + name);
                                            SharedPrefs.storePairingDevice2(mContext, name);
                                            mTempBytesB = new byte[0];
                                        }
                                    }
                                    catch (UnsupportedEncodingException e)
                                    {
                                        Logger.printStackTrace(e);
                                    }
                                    finally {
                                        deviceNameReceive.set(1);
                                        checkDeviceNameReceive();
                                    }
                                }
                                break;
                            }
                            // Same fragment handling as type 17, for slot 3 with its own buffer
                            // and bit 2.
                            case 19:
                            {
                                byte length = data.length > 1 ? data[1] : 0;
                                int copyLength = Math.min(length <= 18 ? length : 18, Math.max(data.length - 2, 0));
                                if(0 < copyLength){
                                    ByteBuffer buffer = ByteBuffer.allocate(mTempBytesC.length + copyLength);
                                    buffer.put(mTempBytesC);
                                    buffer.put(data, 2, copyLength);
                                    mTempBytesC = buffer.array();
                                }
                                if (length <= (data.length - 2)) {
                                    try
                                    {
                                        if(0 <= mTempBytesC.length) {
                                            String name = new String(Common.reverseByteArray(mTempBytesC), "UTF-8");
                                            Logger.d("device name C : "+name);
                                            SharedPrefs.storePairingDevice3(mContext, name);
                                            mTempBytesC = new byte[0];
                                        }
                                    }
                                    catch (UnsupportedEncodingException e)
                                    {
                                        Logger.printStackTrace(e);
                                    }
                                    finally {
                                        deviceNameReceive.set(2);
                                        checkDeviceNameReceive();
                                    }
                                }
                                break;
                            }
                            // Type 21 is only logged; the update flow is driven by startFirmUpdate
                            // and the status notifications.
                            case 21:
                                Logger.d("Receive OTA start");
                                break;
                            default:
                                break;
                        }
                    } else if (uuid.equals(Statics.SPOTA_MEM_DEV_UUID.toString())
                            || uuid.equals(Statics.SPOTA_PATCH_DATA_UUID.toString())
                            || uuid.equals(Statics.SPOTA_SERV_STATUS_UUID.toString())
                            || uuid.equals(Statics.SPOTA_GPIO_MAP_UUID.toString())
                            || uuid.equals(Statics.SPOTA_MEM_INFO_UUID.toString())
                            || uuid.equals(Statics.SPOTA_PATCH_LEN_UUID.toString())
                            ) {
                        // The update-service value is read as a signed big-endian integer. A
                        // leading byte of 0x80 or more makes it negative.
                        BigInteger bi = new BigInteger(characteristic.getValue());
                        int value = bi.intValue();
                        // "%#10x" pads the value to width 10, so trim() is needed before comparing
                        // with strings such as "0x10".
                        String hexValue = String.format(Locale.US,"%#10x", value);

                        int memdev = -1, error = -1, memDevValue = -1;


                        // 0x10 leads to the GPIO map step, 0x2 to the next upload step, 0x1 and
                        // 0x3 go to processMemDevValue, and any other value becomes an error code;
                        // for example, 0x18 becomes error 18, a verify error.
                        if (hexValue.trim().equals("0x10")) {
                            memdev = STEP_SETMEMDEV;
                        } else if (hexValue.trim().equals("0x2")) {
                            memdev = STEP_UPLOAD;
                        } else if (hexValue.trim().equals("0x3") || hexValue.trim().equals("0x1")) {
                            memDevValue = value;
                        } else {
                            // status codes are read as decimal digits of the hex form
                            error = Integer.parseInt(hexValue.trim().replace("0x", ""));
                        }

                        // All three extras are always set, and the two not chosen stay -1.
                        // processStep handles error or memDevValue first, then a non-negative
                        // step.
                        if (memdev >= 0 || error >= 0 || memDevValue >= 0) {
                            Intent intent = new Intent();
                            intent.setAction("BluetoothGattUpdate");
                            intent.putExtra("step", memdev);
                            intent.putExtra("error", error);
                            intent.putExtra("memDevValue", memDevValue);
                            intent.setPackage(mContext.getPackageName());
                            mContext.sendBroadcast(intent);
                        }
                    }
                }
            }
        }

        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){
            synchronized(WatchAppApplication.getLock()) {
                if(!checkConnectedDevice(gatt)) {
                    return;
                }

                // The response timer is cancelled first, so a late timer cannot re-send a request
                // whose response is being handled.
                if(null != mCharReadWriteResponseCheckTimer) {
                    mCharReadWriteResponseCheckTimer.cancel();
                    mCharReadWriteResponseCheckTimer = null;
                    mCharReadWriteResponseCheckTimerRetryCount = 0;
                }

                // A failed status leaves the head queued, because retryCharacteristicReadWrite has
                // already re-sent or dropped it.
                if(!retryCharacteristicReadWrite(status, false, characteristic)) {
                    return;
                }

                UUID uuid = characteristic.getUuid();

                Logger.i("status: " + status + ", UUID: " + uuid.toString());

                boolean stepChanged = false;

                if (uuid.equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_SOFTWARE_REVISION_STRING)) {


                    // Stores the software revision. When a forced update is needed, cpc08 is
                    // queued with the stored continuous-use setting.
                    mBTVersion = characteristic.getStringValue(0);
                    SharedPrefs.storeBticVersion(mContext, mBTVersion);
                    Logger.d("※※※ ﾌｧｰﾑｳｪｱﾊﾞｰｼﾞｮﾝ : " + mBTVersion);

                    if(needForceFirmUpdateForAndroid8()){
                        writeMTSS(CmdMTSS.cpc08(SharedPrefs.getContinuousUseTime(mContext)));
                    }

                } else if (uuid.equals(Statics.ORG_BLUETOOTH_CHARACTERISTIC_MODEL_NUMBER_STRING)) {
                    SharedPrefs.storeModelNumber(mContext, characteristic.getStringValue(0));
                    Logger.d("※※※ ﾓﾃﾞﾙ番号 : " +  characteristic.getStringValue(0));
                } else if (uuid.equals(Statics.SPOTA_MEM_INFO_UUID)) {
                    // A memory-info read moves to STEP_UPLOAD, and the broadcast carries the value
                    // read as UINT32.
                    step = STEP_UPLOAD;
                    stepChanged = true;
                }

                if (stepChanged) {
                    Intent intent = new Intent();
                    intent.setAction("BluetoothGattUpdate");
                    intent.putExtra("step", step);
                    intent.putExtra("value", characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0));
                    intent.setPackage(mContext.getPackageName());
                    mContext.sendBroadcast(intent);
                }

                // On success the head is popped and the next request sent, the point where the
                // queue moves forward.
                if(!mEventQueueList.isEmpty()) {
                    Logger.i("remove queue: " + Common.bin2hex(mEventQueueList.get(0).value));
                    mEventQueueList.remove(0);
                    executeReadWriteRequest();
                }
            }
        }

        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){
            synchronized(WatchAppApplication.getLock()) {
                if(!checkConnectedDevice(gatt)) {
                    return;
                }

                // As in onCharacteristicRead, the response timer is cancelled before the status is
                // judged.
                if(null != mCharReadWriteResponseCheckTimer) {
                    mCharReadWriteResponseCheckTimer.cancel();
                    mCharReadWriteResponseCheckTimer = null;
                    mCharReadWriteResponseCheckTimerRetryCount = 0;
                }

                if(!retryCharacteristicReadWrite(status, true, characteristic)) {
                    return;
                }

                byte[] value = characteristic.getValue();
                Logger.i("status: " + status + ", UUID: " + characteristic.getUuid().toString() + ", value: " + Common.bin2hex(value));

                // During an update the written characteristic picks the next step: the GPIO map
                // leads to the first patch length, a patch length to sending chunks, and a patch
                // chunk to the next chunk when the block is not finished.
                if (isUpdating()) {
                    int newState = -1;
                    if(characteristic.getUuid().equals(Statics.SPOTA_GPIO_MAP_UUID)){

                        newState = STEP_GETMEMINFO;

                    } else if (characteristic.getUuid().equals(Statics.SPOTA_PATCH_LEN_UUID)) {

                        newState = STEP_UPLOAD;

                    } else if (characteristic.getUuid().equals(Statics.SPOTA_PATCH_DATA_UUID)) {
                        // chunkCounter is -1 after a block's last chunk, so no step is broadcast.
                        // The next block starts when the watch's status notification arrives.
                        if(chunkCounter != -1){
                            Logger.d("Next block in chunk " + chunkCounter);
                            newState = STEP_UPLOAD;
                        }
                    }

                    // newState is never 0 here, so testing for > 0 only filters out the -1 of an
                    // unmatched write.
                    if (newState > 0) {
                        Intent intent = new Intent();
                        intent.setAction("BluetoothGattUpdate");
                        intent.putExtra("step", newState);
                        intent.setPackage(mContext.getPackageName());
                        mContext.sendBroadcast(intent);
                    }
                }

                // The listener is told of every successful write, update writes included, before
                // the queue moves forward.
                if(characteristicWriteListener != null){
                    characteristicWriteListener.onWriteSuccess();
                    if (null != characteristic.getValue()) {
                        characteristicWriteListener.onWriteSuccess(characteristic.getValue()[0]);
                    }
                }

                if(!mEventQueueList.isEmpty()) {
                    Logger.i("remove queue: " + Common.bin2hex(mEventQueueList.get(0).value));
                    mEventQueueList.remove(0);
                    executeReadWriteRequest();
                }
            }
        }

        /**
         * Only logs the descriptor value.
         */
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status){
            synchronized(WatchAppApplication.getLock()) {
                if(!checkConnectedDevice(gatt)) {
                    return;
                }

                Logger.i("status: " + status + ", UUID:" + descriptor.getCharacteristic().getUuid() + ", value: " + Common.bin2hex(descriptor.getValue()));
            }
        }

        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status){
            synchronized(WatchAppApplication.getLock()) {
                if(!checkConnectedDevice(gatt)) {
                    return;
                }

                Logger.i("status: " + status + ", UUID:" + descriptor.getCharacteristic().getUuid() + ", value: " + Common.bin2hex(descriptor.getValue()));

                // This block handles only the indication CCCD on the command characteristic.
                // Writes to other descriptors fall through to the update handling.
                if (descriptor.getCharacteristic().getUuid().toString().equalsIgnoreCase("5112b120-5b8c-4a85-93a6-85e6ca14c92d")
                        && descriptor.getUuid().toString().equalsIgnoreCase("00002902-0000-1000-8000-00805f9b34fb")) {

                    // A count of -1 means the write already succeeded, so a duplicate success
                    // callback is ignored.
                    if (mIndicationEnableRetryCount < 0) {
                        Logger.e("既にonDescriptorWriteは完了済み");
                        return;
                    }

                    if (status != BluetoothGatt.GATT_SUCCESS) {

                        // Up to 5 failures re-schedule the write 600 ms later. The 6th failure
                        // closes everything, so there are at most 6 attempts.
                        if (mIndicationEnableRetryCount < 5) {
                            mIndicationEnableRetryCount++;
                            Logger.i("Response error. Retry requestIndicationEnabled(), retryCount: " + mIndicationEnableRetryCount);

                            requestIndicationEnabled(true, false);
                            return;

                        } else {
                            Logger.e("Indication Enable failed. Retry count over.");
                            closeGattClient(null);
                            return;
                        }

                    } else {
                        // Setting -1 marks success and stops any pending poll from writing again.
                        mIndicationEnableRetryCount = -1;
                    }

                    // Inspection mode sends its two commands without setting mBondedFlag; the
                    // queue gate lets inspection traffic through anyway.
                    if (SharedPrefs.getExteriorInspection(mContext)) {
                        writeMTSS(CmdMTSS.cpc08(SharedPrefs.getContinuousUseTime(mContext)));
                        writeMTSS(CmdMTSS.cpc10());
                    } else {
                        mBondedFlag = true;

                        // Outside an update, the firmware version and model number are read next.
                        // The version read completes the check for a forced update.
                        if (!isUpdating()) {
                            readRequestFirmwareVersion();
                            readRequestModelNumber();
                        }
                    }
                }

                if (isUpdating()) {
                    Logger.i("isUpdating is true");

                    // During an update, turning on indications is followed by enabling status
                    // notifications. When that succeeds on the target address, the final
                    // confirmation is shown once.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (descriptor.getCharacteristic().getUuid().toString().equals("5112b120-5b8c-4a85-93a6-85e6ca14c92d")) {
                            Logger.i("enableNotifications()");

                            mWriteDescriptorForOtaRetryCount = 0;
                            writeDescriptorForOta_SPOTA_SERV_STATUS_UUID();

                        } else if (descriptor.getCharacteristic().getUuid().equals(Statics.SPOTA_SERV_STATUS_UUID)) {


                            if (!mOtaUploadMessageSent && mDeviceAddress.equalsIgnoreCase(mUpdateTargetAddress)) {
                                mOtaUploadMessageSent = true;
                                broadcastRequestShowOtaFinalCheck();
                            }
                        }
                    } else {
                        if (descriptor.getCharacteristic().getUuid().equals(Statics.SPOTA_SERV_STATUS_UUID)) {

                            // Failed status-CCCD writes are retried at once up to 5 times. The 6th
                            // failure closes everything.
                            if (mWriteDescriptorForOtaRetryCount < 5) {
                                mWriteDescriptorForOtaRetryCount++;
                                Logger.e("enableNotifications() error! retry...");
                                writeDescriptorForOta_SPOTA_SERV_STATUS_UUID();
                            } else {
                                Logger.e("enableNotifications() error! retry over!");
                                mWriteDescriptorForOtaRetryCount = 0;
                                closeGattClient(null);
                            }
                        }
                    }
                }
            }
        }

        /**
         * A failed discovery is retried up to 3 times; after that everything is closed. On success
         * the handle becomes active, other pending handles are closed and the indication poll
         * starts. The state becomes 3 last, so requests can only be queued after all that setup.
         */
        public void onServicesDiscovered(BluetoothGatt gatt, int status){
            synchronized(WatchAppApplication.getLock()) {
                if(!checkConnectedDevice(gatt)) {
                    return;
                }

                Logger.i("status: " + status);

                if (status != BluetoothGatt.GATT_SUCCESS) {
                    if (mServicesDiscoverRetryCount < 3) {
                        mServicesDiscoverRetryCount++;
                        Logger.e("discover error! retry...");
                        gatt.discoverServices();
                    } else {
                        Logger.e("discover error! retry over!");
                        mServicesDiscoverRetryCount = 0;
                        closeGattClient(null);
                    }
                    return;
                }

                // Only now can executeReadWriteRequest and isBluetoothSendReady use the handle.
                mBluetoothGatt = gatt;

                // Handles to close are collected first, because closeGattClient removes them from
                // mConnectRequestList, and removing while iterating would throw
                // ConcurrentModificationException.
                List<BluetoothGatt> closeGattList = new ArrayList<BluetoothGatt>();
                for (BluetoothGatt gattA : mConnectRequestList) {
                    if (!gattA.getDevice().getAddress().equalsIgnoreCase(gatt.getDevice().getAddress())) {
                        closeGattList.add(gattA);
                    }
                }
                for (BluetoothGatt gattA : closeGattList) {
                    closeGattClient(gattA);
                }

                for (final BluetoothGattService gattService : gatt.getServices()) {
                    Logger.i("service: " + gattService.getUuid().toString());
                    for (final BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
                        Logger.i("  characteristic: " + characteristic.getUuid().toString() + ", permission: " + characteristic.getPermissions() + ", property: " + characteristic.getProperties());
                    }
                }

                // The discovery time is stored before requestIndicationEnabled, which measures its
                // 2900 ms timeout from it.
                serviceDiscoveredTimeUpdate();

                if (SharedPrefs.getExteriorInspection(mContext)) {
                    requestIndicationEnabled(true, true);
                } else {
                    // The connection sequence starts here, and the LLI buffers and request queue
                    // are reset for this link.
                    setConnectionSequenceFlag(true);

                    weeklyLLI = null;
                    dailyLLI = null;
                    mEventQueueList.clear();
                    // The first call only schedules; the write happens on a later poll after the
                    // state has become 3 below.
                    requestIndicationEnabled(true, true);


                    BluetoothDevice device = gatt.getDevice();
                    BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
                    BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                    Set<BluetoothDevice> metricsList = bluetoothAdapter.getBondedDevices();
                    // If the OS has bonded this device and the database lacks it, a row with its
                    // name and address is added, so getBondedDeviceInfo includes it.
                    for (BluetoothDevice bluetoothDevice : metricsList) {
                        if (bluetoothDevice.getAddress().equalsIgnoreCase(device.getAddress())) {
                            WatchAppDbClient dbClient = new WatchAppDbClient(mContext);
                            List<BondedDevice> bondedDeviceList = dbClient.getBondedDeviceList();
                            boolean exist = false;
                            if (!bondedDeviceList.isEmpty()) {
                                for (final BondedDevice bm : bondedDeviceList) {
                                    if(bm.address.equalsIgnoreCase(device.getAddress())) {
                                        exist = true;
                                        break;
                                    }
                                }
                            }
                            if(!exist) {
                                BondedDevice dev = new BondedDevice();
                                dev.name = device.getName();
                                dev.address = device.getAddress();
                                dbClient.insertBondedDevice(dev);
                            }
                        }
                    }
                }
                // Broadcasting 3 (services discovered) opens the send path for writeMTSS and
                // executeReadWriteRequest.
                broadcastConnectionState(3);
            }
        }
    }

}
