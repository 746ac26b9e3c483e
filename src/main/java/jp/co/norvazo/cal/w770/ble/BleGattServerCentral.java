/*
 * Runs a GATT server that a peer device connects to. It opens the server, registers up to two
 * services one at a time, answers the peer's read, write and descriptor requests, and sends
 * notifications through a queue. Shared state lives in the fields below: the server handle, the
 * connected device, the queue, the subscription flag and the service step. The methods and
 * callbacks that touch this state take the application-wide lock first. startGattServer must run
 * first: it resets that state and starts a service-adding chain that moves forward only from
 * onServiceAdded. notifyCNS sends data only when the queue head is free, and onNotificationSent
 * pops the head and sends the next entry.
 */
package jp.co.norvazo.cal.w770.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import jp.co.norvazo.cal.w770.WatchAppApplication;
import jp.co.norvazo.cal.w770.activity.ManufacturingSetupActivity;
import jp.co.norvazo.cal.w770.util.CmdCAIS;
import jp.co.norvazo.cal.w770.util.CmdCNS;
import jp.co.norvazo.cal.w770.util.CmdMTSS;
import jp.co.norvazo.cal.w770.util.Common;
import jp.co.norvazo.cal.w770.util.Logger;
import jp.co.norvazo.cal.w770.util.SharedPrefs;

public class BleGattServerCentral {
    /**
     * Single shared instance, created lazily in getInstance under the application lock.
     */
    private static BleGattServerCentral mInstance;
    /**
     * Application context used for system services, preferences and starting activities; it is
     * replaced on each getInstance call.
     */
    private static Context mContext;

    /**
     * Null until startGattServer opens it and again after stopGattServer; most methods do nothing
     * while it is null.
     */
    private BluetoothGattServer mGattServer;
    /**
     * Created once with the instance, so every reopened server reports to the same callback object
     * and the same fields.
     */
    private BluetoothGattServerCallback mGattServerCallback = new BluetoothGattServerCallbackImplCentral();

    /**
     * デバイス
     */
    private BluetoothDevice mConnectedDevice;

    /**
     * Notify実行待ちキュー
     */
    private BleEventQueueList mEventQueueList = new BleEventQueueList();
    /**
     * 登録するサービスの数
     */
    private int mServiceCount = 1;

    /**
     * Set only when the peer writes the enable value to the data-source characteristic's
     * descriptor. It is cleared on disable, disconnect, start and stop, and notifyCNS refuses to
     * queue data while it is false.
     */
    private volatile boolean mNotifyCNSEnableFlag;

    /**
     * コンストラクタ
     */
    private BleGattServerCentral() {
    }

    /**
     * インスタンス取得
     * @return インスタンス
     */
    public static BleGattServerCentral getInstance(Context context) {
        // Each call refreshes mContext, even when the instance already exists.
        synchronized (WatchAppApplication.getLock()){
            mContext = context.getApplicationContext();
            if(mInstance == null){
                mInstance = new BleGattServerCentral();
            }
            return mInstance;
        }
    }

    /**
     * BluetoothGattServerオブジェクトがnullブルの管理
     * @return true 正常 false異常
     */
    public boolean getBluetoothGattServer(){
        synchronized (WatchAppApplication.getLock()) {
            // Reports only whether a server is currently open; the server object itself is not
            // returned.
            return mGattServer != null;
        }
    }

    public boolean getNotifyCNSEnableFlag() {
        synchronized (WatchAppApplication.getLock()) {
            return mNotifyCNSEnableFlag;
        }
    }

    public void startGattServer() {
        Logger.enter();
        synchronized (WatchAppApplication.getLock()) {
            // Each early return leaves the previous state untouched; start does nothing without
            // the permission, with a server already open, or with Bluetooth off.
            if(!WatchAppApplication.chkBlePermission()) {
                Logger.d("[W770] bleの権限未取得の場合、何もしない");
                return;
            }

            // A second call while a server is open returns here, so start alone never registers
            // the services twice.
            if(mGattServer != null) {
                return;
            }

            BluetoothManager bluetoothManager = (BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if(bluetoothManager == null) {
                return;
            }

            // BluetoothAdapterの取得
            BluetoothAdapter adapter = bluetoothManager.getAdapter();
            if(!WatchAppApplication.isBluetoothEnableAndOn(adapter)){
                return;
            }

            Logger.d("mGattServer = openGattServer");
            //Bluetooth接続に必要なGATTServerのオブジェクトが返却される。
            mGattServer = bluetoothManager.openGattServer(mContext, mGattServerCallback);
            if(mGattServer == null) {
                Logger.d("★☆★[W770] openGattServer Failure!!!");
            }else {
                try {
                    // Removes any services already on the new server so the adding chain starts
                    // from an empty list; a failure here is only logged.
                    mGattServer.clearServices();
                } catch (Exception e) {
                    Logger.d("※※※ [W770] NullPointerException()");
                    Logger.printStackTrace(e);
                }
            }

            // 各変数初期化
            mEventQueueList.clear();
            mNotifyCNSEnableFlag = false;
            // Starting at 1 skips the unused step 0; the chain walks steps 1 and 2 and stops once
            // the step passes 2.
            mServiceCount = 1;

            // サービス追加はbleTaskHandler経由で行う
            addServiceGattServerMainThread();
        }
    }

    /**
     * GattServer停止
     */
    public void stopGattServer() {
        Logger.enter();
        synchronized (WatchAppApplication.getLock()){
            // With no open server this does nothing, so repeated stops have no effect.
            if(mGattServer != null) {
                // キュータスク初期化
                mEventQueueList.clear();

                // With the flag cleared, notifyCNS rejects data until a peer subscribes again on a
                // new server.
                mNotifyCNSEnableFlag = false;

                // 登録解除
                try {
                    mGattServer.clearServices();
                }catch (Exception e) {
                    Logger.printStackTrace(e);
                }

                // 接続解除
                try {
                    mGattServer.close();
                }catch (Exception e) {
                    Logger.printStackTrace(e);
                }
                Logger.d("mGattServer = null");
                // A null handle makes isServiceAdded, executeNotify and the adding chain return
                // early, and lets startGattServer open a new server.
                mGattServer = null;
            }
        }
    }

    /**
     * CITIZEN NOTIFICATION SERVICE通達
     * @param value 通知する値
     */
    public void notifyCNS(byte[] value) {
        // The wake lock is requested before the null and subscription checks, so it is taken even
        // for calls that queue nothing.
        WatchAppApplication.getApp().StartWakeLock(5000);
        synchronized (WatchAppApplication.getLock()){
            if(value == null) {
                return;
            }

            // Data is accepted only after the peer has subscribed through the data-source
            // descriptor.
            if(!mNotifyCNSEnableFlag) {
                Logger.e("Not written to descriptor: Data Source Characteristic");
                return;
            }

            // A request is dropped when the newest queued entry is a notify to the same
            // characteristic holding the very same array reference; arrays with equal contents are
            // still queued.
            if(!mEventQueueList.isEmpty()) {
                BleEventQueue last = mEventQueueList.get(mEventQueueList.size() - 1);

                if(last.service.equalsIgnoreCase("481c51f7-f223-4109-9867-a3a52743f7a7")
                        && last.characteristic.equalsIgnoreCase("48ab0ebc-7736-4f1f-9653-1897d7e67642")
                        && last.value == value
                        && last.type == BleEventQueue.EventType.NOTIFY) {
                    return;
                }
            }

            BleEventQueue queue = new BleEventQueue();
            queue.service = "481c51f7-f223-4109-9867-a3a52743f7a7";
            queue.characteristic = "48ab0ebc-7736-4f1f-9653-1897d7e67642";
            queue.value = value;
            queue.type = BleEventQueue.EventType.NOTIFY;
            // The head of the list is the notification in flight; later entries wait for
            // onNotificationSent.
            mEventQueueList.add(queue);

            // 既にNotify待ちがあたtらここまで
            if(1 < mEventQueueList.size()) {
                Logger.e("Notify request pending. value: " + Common.bin2hex(value) + ", count: " + mEventQueueList.size());
                return;
            }

            // Only a call that finds the queue empty starts sending. For example, three quick
            // calls give sizes 1, 2 and 3; only the first reaches here, and the other two are sent
            // one by one from onNotificationSent.
            executeNotify();
        }
    }

    /**
     * キューに存在するNotify要求を実行する
     */
    private void executeNotify() {
        // Sends the head entry without removing it. The head is removed in onNotificationSent
        // after a send, or here when sending cannot start.
        synchronized (WatchAppApplication.getLock()){
            if(mEventQueueList.isEmpty()){
                return;
            }
            try {
                BleEventQueue queue = mEventQueueList.get(0);
                if(mGattServer != null){
                    BluetoothGattService service = mGattServer.getService(java.util.UUID.fromString(queue.service));
                    // A missing service or characteristic returns with the entry still at the
                    // head.
                    if(service == null){
                        return;
                    }
                    BluetoothGattCharacteristic chara = service.getCharacteristic(java.util.UUID.fromString(queue.characteristic));
                    if(chara == null){
                        return;
                    }

                    // Without a connected device each entry is discarded in turn and the next one
                    // tried, so the recursion empties the queue.
                    if(mConnectedDevice != null) {
                        Logger.w("device: " + mConnectedDevice.toString() + ", value: " + Common.bin2hex(queue.value));
                        chara.setValue(queue.value);
                        // INDICATE entries ask the peer for confirmation; notifyCNS only creates
                        // NOTIFY entries, so confirm is false for them.
                        boolean confirm = queue.type == BleEventQueue.EventType.INDICATE ? true : false;
                        Logger.d("<<< CITIZEN NOTIFICATION SERVICE" + " device:"+mConnectedDevice.toString() + ", value:" + Common.bin2hex(queue.value));
                        // When the stack refuses to send, no onNotificationSent follows, so the
                        // head is dropped here and the next entry tried; recursion depth grows
                        // with each consecutive refusal.
                        if(!mGattServer.notifyCharacteristicChanged(mConnectedDevice, chara, confirm)) {
                            mEventQueueList.remove(0);
                            executeNotify();
                        }
                    } else {
                        mEventQueueList.remove(0);
                        executeNotify();
                    }
                }
            }catch(NullPointerException e){
                Logger.printStackTrace(e);
                mEventQueueList.remove(0);
                executeNotify();
            }
        }
    }

    // ペリフェラルに設置するgattサービス
    private void addServiceGattServerMainThread() {
        // Posting to bleTaskHandler runs the next adding step after the current caller, such as
        // onServiceAdded, has returned.
        WatchAppApplication.bleTaskHandler.post(new Runnable() {
            @Override
            public void run() {
                addServiceGattServer();
            }
        });
    }
    /**
     * Performs one step of the adding chain: it builds the service for step mServiceCount,
     * advances the step and calls addService, whose onServiceAdded callback posts the next step.
     * Steps with nothing to add advance and recurse at once. Example with the inspection
     * preference off: step 1 moves to 2; step 2 builds and adds the second service and sets the
     * step to 3; after onServiceAdded, step 3 matches no case and the chain ends.
     */
    private void addServiceGattServer() {
        synchronized (WatchAppApplication.getLock()){
            Logger.enter();
            if(mGattServer == null) {
                return;
            }

            Logger.d("addServiceGattServer："+this.mServiceCount);

            BluetoothGattService addService = null;
            // サービスを追加するロジック
            switch(this.mServiceCount) {
                case 0:
                    // 使用しない
                    this.mServiceCount++;
                    addServiceGattServer();
                    break;
                case 1:
                    // 外観検査設定時のみ追加
                    if(!SharedPrefs.getExteriorInspection(mContext)) {
                        this.mServiceCount++;
                        addServiceGattServer();
                        break;
                    }

                    // サービスの設定
                    addService = new BluetoothGattService(java.util.UUID.fromString("c689639e-552b-11e5-885d-feff819cdc9f"),
                            BluetoothGattService.SERVICE_TYPE_PRIMARY);
                    // キャラクタリスティックを設定
                    BluetoothGattCharacteristic test_command =
                            new BluetoothGattCharacteristic(java.util.UUID.fromString("e6f092f6-552b-11e5-885d-feff819cdc9f"),
                                    BluetoothGattCharacteristic.PROPERTY_WRITE,
                                    BluetoothGattCharacteristic.PERMISSION_WRITE);
                    addService.addCharacteristic(test_command);

                    // キャラクタリスティックを設定
                    BluetoothGattCharacteristic test_indication =
                            new BluetoothGattCharacteristic(java.util.UUID.fromString("ed5b7750-552b-11e5-885d-feff819cdc9f"),
                                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                                    BluetoothGattCharacteristic.PERMISSION_READ);
                    // Descriptorを設定
                    BluetoothGattDescriptor subscribe_test_indication = new BluetoothGattDescriptor(
                            java.util.UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                            BluetoothGattDescriptor.PERMISSION_WRITE);
                    // The descriptor has write permission only, so the peer can set it but cannot
                    // read it back.
                    test_indication.addDescriptor(subscribe_test_indication);
                    addService.addCharacteristic(test_indication);
                    break;
                case 2:
                    // CITIZEN NOTIFICATION SERVICE
                    // サービスの設定
                    addService = new BluetoothGattService(java.util.UUID.fromString("481c51f7-f223-4109-9867-a3a52743f7a7"),
                            BluetoothGattService.SERVICE_TYPE_PRIMARY);
                    // キャラクタリスティックを設定
                    BluetoothGattCharacteristic ais_information =
                            new BluetoothGattCharacteristic(java.util.UUID.fromString("b6ea8fcf-30bd-4f1f-8b49-4be351ccd8e2"),
                                    BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                                    0);
                    // Descriptorを設定
                    BluetoothGattDescriptor ais_information_client_characteristic_configuration = new BluetoothGattDescriptor(
                            java.util.UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                            BluetoothGattDescriptor.PERMISSION_WRITE);
                    ais_information.addDescriptor(ais_information_client_characteristic_configuration);
                    // This characteristic is created with no permissions, so the peer cannot read
                    // or write its value directly.
                    addService.addCharacteristic(ais_information);

                    // キャラクタリスティックを設定
                    BluetoothGattCharacteristic ais_streaming_control_point =
                            new BluetoothGattCharacteristic(java.util.UUID.fromString("83f7c0a1-90da-4f8c-87a4-8381bd5a248a"),
                                    BluetoothGattCharacteristic.PROPERTY_WRITE,
                                    BluetoothGattCharacteristic.PERMISSION_WRITE);
                    // Writes to this characteristic are handled in onCharacteristicWriteRequest.
                    addService.addCharacteristic(ais_streaming_control_point);


                    // キャラクタリスティックを設定
                    BluetoothGattCharacteristic data_source =
                            new BluetoothGattCharacteristic(java.util.UUID.fromString("48ab0ebc-7736-4f1f-9653-1897d7e67642"),
                                    BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                                    0);
                    // Descriptorを設定
                    BluetoothGattDescriptor descriptor_data_source = new BluetoothGattDescriptor(
                            java.util.UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                            BluetoothGattDescriptor.PERMISSION_WRITE);
                    data_source.addDescriptor(descriptor_data_source);
                    // This is the characteristic notifyCNS targets; writes to its descriptor
                    // toggle mNotifyCNSEnableFlag.
                    addService.addCharacteristic(data_source);
                    break;
            }

            // addService stays null on skipped steps, which have already recursed, and on any step
            // past 2, which ends the chain.
            if(addService != null){
                try{
                    // The step advances before addService so that the step posted from the
                    // callback builds the following service.
                    this.mServiceCount++;

                    // サービス追加済みか確認
                    if(!isServiceAdded(addService)) {
                        Logger.d("addServiceRun");
                        // With Bluetooth off nothing is added and no callback follows, so the
                        // chain stops until the server is started again.
                        if(BleGattClientCentral.getInstance(mContext).isBluetoothOn()){
                            boolean result = mGattServer.addService(addService); //これによってonServiceAddedが呼び出される
                            if(!result){
                                Logger.w("GattServer#addService returned false.");
                            }
                        }
                    } else {
                        // ここを通らないことがあるか確認
                        Logger.d("GattServer#addService 既にサービス追加済みなのでスキップ："+addService.getUuid().toString());
                        addServiceGattServer();
                    }
                }catch(Exception e){
                    // 登録中の異常の場合はリトライ
                    stopGattServer();
                    // Any exception while adding closes and reopens the server, which resets the
                    // step to 1 and restarts the chain; the lock is reentrant, so this can run
                    // while it is held.
                    startGattServer();
                }
            }
        }
    }

    /**
     * Matches by UUID against the services the open server already holds; returns false when no
     * server is open or the argument is null.
     */
    private boolean isServiceAdded(BluetoothGattService bluetoothGattService) {
        boolean result = false;

        if(mGattServer != null && bluetoothGattService != null) {
            List<BluetoothGattService> serviceList = mGattServer.getServices();
            for (BluetoothGattService service : serviceList) {
                if (service.getUuid().equals(bluetoothGattService.getUuid())) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Callbacks from the platform for the open server. The connection, request and
     * notification-sent callbacks ignore devices whose name is missing or lacks the expected
     * fragment, and they do this before taking the lock.
     */
    private class BluetoothGattServerCallbackImplCentral extends BluetoothGattServerCallback {

        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState){
            if(device == null || device.getName() == null || !device.getName().contains("W770"))
                return;

            Logger.w("device: " + device.toString() + ", status: " + status + ", newState: " + newState);

            synchronized (WatchAppApplication.getLock()) {
                // Other states, such as connecting or disconnecting, change nothing.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // 接続
                    mConnectedDevice = device;

                    // キュータスク初期化
                    mEventQueueList.clear();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // 切断
                    mConnectedDevice = null;

                    // キュータスク初期化
                    mEventQueueList.clear();

                    // A disconnect also drops the subscription, so notifyCNS rejects data until
                    // the peer subscribes again.
                    mNotifyCNSEnableFlag = false;
                }
            }
        }

        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            synchronized (WatchAppApplication.getLock()) {
                Logger.w("status: " + status);
                // The status is only logged; the chain continues even if adding failed.
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    Logger.w("  characteristic: " + characteristic.getUuid().toString() + ", permission: " + characteristic.getPermissions() + ", property: " + characteristic.getProperties());
                }

                // 次のサービスを追加
                addServiceGattServerMainThread();
            }
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
            if(device == null || device.getName() == null || !device.getName().contains("W770"))
                return;

            Logger.w(characteristic.getUuid().toString() + ", requestId: " + requestId + ", offset: " + offset + ", value: "+Common.bin2hex(characteristic.getValue()));

            synchronized (WatchAppApplication.getLock()) {
                // Read and write requests record the sender as the connected device, which
                // executeNotify then targets.
                mConnectedDevice = device;

                try {
                    // Two characteristics of this service answer with data from CmdCAIS.sic and
                    // CmdCAIS.hic; reads of any other service get a success response with no data.
                    if (characteristic.getService().getUuid().toString().equalsIgnoreCase("1440f474-424b-11e5-a151-feff819cdc9f")) {
                        if (characteristic.getUuid().toString().equalsIgnoreCase("8bd4faa8-424b-11e5-a151-feff819cdc9f")) {
                            mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, CmdCAIS.sic());
                        } else if (characteristic.getUuid().toString().equalsIgnoreCase("91730ba8-424b-11e5-a151-feff819cdc9f")) {
                            mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, CmdCAIS.hic());
                        }
                    } else {
                        mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null);
                    }
                }catch(NullPointerException e){
                    Logger.printStackTrace(e);
                    // GattServerを再登録
                    Logger.d("mGattServer = null");
                    stopGattServer();
                    // A null pointer, for example when the server was closed in the meantime,
                    // restarts the server while the reentrant lock is still held.
                    startGattServer();
                }
            }
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            if(device == null || device.getName() == null || !device.getName().contains("W770"))
                return;

            Logger.w(characteristic.getUuid().toString() + ", requestId: " + requestId + ", preparedWrite: " + preparedWrite + ", responseNeeded: " + responseNeeded + ", offset: " + offset + ", value: "+Common.bin2hex(value));

            synchronized (WatchAppApplication.getLock()) {
                mConnectedDevice = device;

                try {
                    // The success response goes out before the value is acted on, for every write
                    // whatever responseNeeded says.
                    mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null);

                    if (characteristic.getService().getUuid().toString().equalsIgnoreCase("c689639e-552b-11e5-885d-feff819cdc9f")) {
                        // A test command needs at least two bytes with a first byte of 0; the
                        // second byte is passed on as a signed int, so 0xFF arrives as -1.
                        if (characteristic.getUuid().toString().equalsIgnoreCase("e6f092f6-552b-11e5-885d-feff819cdc9f") && value != null && value.length >= 2 && value[0] == (byte) 0x00) {
                            byte lli = value[1];
                            Intent intent = new Intent(mContext, ManufacturingSetupActivity.class);
                            // NEW_TASK is required because an application context, not an
                            // activity, starts the activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("key_lli_value", (int) lli);
                            mContext.startActivity(intent);
                        }
                    } else if (characteristic.getService().getUuid().toString().equalsIgnoreCase("481c51f7-f223-4109-9867-a3a52743f7a7")) {
                        // A control-point write needs four or more bytes starting with 0xCA; the
                        // fourth byte, read as signed, selects the action.
                        if (characteristic.getUuid().toString().equalsIgnoreCase("83f7c0a1-90da-4f8c-87a4-8381bd5a248a") && value != null && value.length >= 4 && value[0] == (byte) 0xCA) {
                            int updateFilterNo = value[3];
                            if (updateFilterNo != 1) {
                                // Any value other than 1 queues CmdCNS.dscCA() through notifyCNS,
                                // which still requires the subscription flag.
                                notifyCNS(CmdCNS.dscCA());
                            } else {
                                // A value of 1 resets the device name on the client side, then
                                // writes three MTSS commands, cpc12 with 0, 1 and 2, in that
                                // order.
                                BleGattClientCentral.getInstance(mContext).initDeviceName();
                                BleGattClientCentral.getInstance(mContext).writeMTSS(CmdMTSS.cpc12(0));
                                BleGattClientCentral.getInstance(mContext).writeMTSS(CmdMTSS.cpc12(1));
                                BleGattClientCentral.getInstance(mContext).writeMTSS(CmdMTSS.cpc12(2));
                            }
                        }
                    }
                }catch(NullPointerException e){
                    // A null pointer here is only logged; unlike the other request callbacks, the
                    // server is not restarted.
                    Logger.printStackTrace(e);
                }

            }
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
            if(device == null || device.getName() == null || !device.getName().contains("W770"))
                return;

            Logger.w(descriptor.getCharacteristic().getUuid().toString() + ", requestId: " + requestId +", value: "+Common.bin2hex(descriptor.getValue()));

            synchronized (WatchAppApplication.getLock()) {
                try {
                    // Descriptor reads always get a success response with no data.
                    mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null);
                }catch(NullPointerException e){
                    Logger.printStackTrace(e);
                    // GattServerを再登録
                    Logger.d("mGattServer = null");
                    stopGattServer();
                    startGattServer();
                }
            }
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            if(device == null || device.getName() == null || !device.getName().contains("W770"))
                return;

            synchronized (WatchAppApplication.getLock()) {
                Logger.w(descriptor.getCharacteristic().getUuid().toString() + ", requestId: " + requestId + ", preparedWrite: "+preparedWrite+", responseNeeded: "+responseNeeded+", offset: "+offset+", value: "+Common.bin2hex(value));

                // Only the data-source characteristic's descriptor changes state; other
                // descriptors and other values are just acknowledged.
                if (descriptor.getCharacteristic().getUuid().toString().equalsIgnoreCase("48ab0ebc-7736-4f1f-9653-1897d7e67642")
                        && Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    mNotifyCNSEnableFlag = true;
                } else if (descriptor.getCharacteristic().getUuid().toString().equalsIgnoreCase("48ab0ebc-7736-4f1f-9653-1897d7e67642")
                        && Arrays.equals(value, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                    mNotifyCNSEnableFlag = false;
                    // Unsubscribing also drops any pending notifications.
                    mEventQueueList.clear();
                }

                try {
                    mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null);
                }catch(NullPointerException e){
                    Logger.printStackTrace(e);
                    // GattServerを再登録
                    Logger.d("mGattServer = null");
                    stopGattServer();
                    startGattServer();
                }
            }
        }

        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
            if(device == null || device.getName() == null || !device.getName().contains("W770"))
                return;

            Logger.w("requestId: " + requestId + ", execute: " + execute);

            synchronized (WatchAppApplication.getLock()) {
                try {
                    // Prepared writes are applied at once in onCharacteristicWriteRequest, so both
                    // executing and cancelling them just get a success response with offset 0.
                    mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
                }catch(NullPointerException e){
                    Logger.printStackTrace(e);
                    // GattServerを再登録
                    Logger.d("mGattServer = null");
                    stopGattServer();
                    startGattServer();
                }
            }
        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            if(device == null || device.getName() == null || !device.getName().contains("W770"))
                return;

            Logger.w("device: " + device.toString() + ", status: " + status);

            synchronized (WatchAppApplication.getLock()) {

                // The status is not checked: the head is removed and the next entry sent whether
                // or not this one succeeded, and an empty queue, such as after a disconnect,
                // leaves nothing to do.
                if (!mEventQueueList.isEmpty()) {
                    Logger.w("remove queue: " + Common.bin2hex(mEventQueueList.get(0).value));
                    mEventQueueList.remove(0);
                    executeNotify();
                }
            }
        }

        @Override
        public void onMtuChanged(BluetoothDevice device, int mtu) {
            // Only logged; the MTU is not stored, and this callback has no device-name filter.
            Logger.w("mtu: " + mtu);
        }
    }
}
