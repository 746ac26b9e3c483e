/*
 * Reacts to Bluetooth adapter state, bond state, device discovery, time and time-zone changes and
 * boot completion, with all handling done while holding the application lock. Adapter off tears
 * down scanning, the GATT server and client state and broadcasts a stopped action inside the app.
 * Adapter on starts the server, then either schedules a scan during a firmware update or lets the
 * application reconnect or scan, and broadcasts a started action. Bond changes for devices whose
 * name contains "W770" update the bonded-device database and drive the GATT client. Time changes
 * call syncTime, which waits in 1000 ms steps while the client's connection sequence runs and then
 * sends the time-zone command.
 */
package jp.co.norvazo.cal.w770.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.TimeZone;

import jp.co.norvazo.cal.w770.WatchAppApplication;
import jp.co.norvazo.cal.w770.ble.BleGattClientCentral;
import jp.co.norvazo.cal.w770.ble.BleGattServerCentral;
import jp.co.norvazo.cal.w770.database.WatchAppDbClient;
import jp.co.norvazo.cal.w770.model.BondedDevice;
import jp.co.norvazo.cal.w770.model.WatchMode;
import jp.co.norvazo.cal.w770.util.CmdMTSS;
import jp.co.norvazo.cal.w770.util.Common;
import jp.co.norvazo.cal.w770.util.Logger;
import jp.co.norvazo.cal.w770.util.SharedPrefs;

public class WatchAppReceiver extends BroadcastReceiver {

    /**
     * True while a delayed syncTime retry is pending on this receiver instance; it stops a new
     * time broadcast from starting a second retry chain.
     */
    private boolean syncTimeLoop = false;
    /**
     * Created on the first time or zone change and bound to the looper of the thread handling that
     * broadcast.
     */
    private Handler syncTimeHandler;

    @Override
    public void onReceive(final Context context, Intent intent) {

        Logger.v(intent.getAction());

        // Holding the application lock for the whole dispatch keeps the steps of two broadcasts
        // handled here from running at the same time.
        synchronized (WatchAppApplication.getLock()) {

            final String action = intent.getAction();
            // Only bond and discovery broadcasts carry a device, so it may be null for the other
            // actions; cases 1 and 2 check it.
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // Actions not listed keep -1, match no case in the second switch, and are ignored.
            int actionNum = -1;
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    actionNum = 0;
                    break;
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    actionNum = 1;
                    break;
                case BluetoothDevice.ACTION_FOUND:
                    actionNum = 2;
                    break;
                case Intent.ACTION_TIME_CHANGED:
                    actionNum = 3;
                    break;
                case Intent.ACTION_TIMEZONE_CHANGED:
                    actionNum = 4;
                    break;
                case Intent.ACTION_BOOT_COMPLETED:
                    actionNum = 5;
                    break;
            }

            String address = "";
            String name = "";

            switch (actionNum) {
                case 0:
                    // A missing extra defaults to STATE_OFF and so takes the teardown path.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                    Logger.d("ACTION_STATE_CHANGED:" + state);
                    if (state == BluetoothAdapter.STATE_OFF) {
                        // The off branch runs only when getBluetoothGattServer() returns true and
                        // the on branch only when it returns false, so a given value selects at
                        // most one of them.
                        if (BleGattServerCentral.getInstance(context).getBluetoothGattServer()) {
                            Logger.v("STATE_OFF");
                            Logger.d("<== stopDeviceScan()");
                            WatchAppApplication.getApp().stopDeviceScan();
                            // Scanning is stopped before the server is stopped and the client
                            // state cleared; the broadcast is then limited to this app by
                            // setPackage.
                            BleGattServerCentral.getInstance(context).stopGattServer();
                            BleGattClientCentral.getInstance(context).clearStateForBtOff();
                            final Intent intent2 = new Intent();
                            intent2.setAction("jp.citizen.watchapp.action.ACTION_BLE_STOPPED");
                            intent2.setPackage(context.getPackageName());
                            context.sendBroadcast(intent2);
                        }
                    } else if (state == BluetoothAdapter.STATE_TURNING_ON) {
                        Logger.v("STATE_TURNING_ON");
                    } else if (state == BluetoothAdapter.STATE_ON) {
                        if (!BleGattServerCentral.getInstance(context).getBluetoothGattServer()) {
                            Logger.v("STATE_ON");
                            // The wake lock is requested before the 500 ms sleep and again after
                            // it; the sleep blocks the thread handling the broadcast while the
                            // lock is held.
                            WatchAppApplication.getApp().StartWakeLock(30000);

                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                Logger.printStackTrace(e);
                            }

                            WatchAppApplication.getApp().StartWakeLock(30000);
                            BleGattServerCentral.getInstance(context).startGattServer();

                            // FW更新中はスキャンを開始する
                            if (BleGattClientCentral.getInstance(context).isUpdating() &&
                                !BleGattClientCentral.getInstance(context).isReConnectedOtaFirm()) {
                                Logger.d("==> startDeviceScan() OTA中なのでスキャン");
                                WatchAppApplication.getApp().postScanStartHandlerWithDelay(1 * 1000);
                            } else {
                                // Outside a firmware update, or once the OTA firmware has
                                // reconnected, the application decides whether to connect or scan.
                                WatchAppApplication.autoConnectOrAutoScanIfDisconnectedState(true);
                            }

                            final Intent intent2 = new Intent();
                            intent2.setAction("jp.citizen.watchapp.action.ACTION_BLE_STARTED");
                            intent2.setPackage(context.getPackageName());
                            context.sendBroadcast(intent2);
                        }
                    } else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                        Logger.v("STATE_TURNING_OFF");
                    }
                    break;
                case 1:

                    // Bond changes for devices with no name or a name without "W770" are ignored.
                    if (device == null) {
                        return;
                    }

                    if (device.getName() == null || !device.getName().contains("W770")) {
                        return;
                    }

                    final int bondState = device.getBondState();
                    name = device.getName();
                    address = device.getAddress();

                    if (bondState == BluetoothDevice.BOND_NONE) {
                        Logger.v("BOND_NONE, " + name + ", " + address);

                        WatchAppDbClient dbClient = new WatchAppDbClient(context);
                        dbClient.deleteBondedDevice(address);
                        dbClient.deleteRelationalAddress(address);

                        String btAddress = BleGattClientCentral.getInstance(context).getDeviceAddress();
                        // The client is closed only when it was bound to this address (compared
                        // case-insensitively) or has no address yet, so unbonding another watch
                        // leaves the current connection alone.
                        if (btAddress.equalsIgnoreCase(address) || btAddress.isEmpty()) {
                            BleGattClientCentral.getInstance(context).closeGattClient(null);
                            WatchAppApplication.getApp().StartWakeLock(5000);

                            // FW更新中はスキャンを開始する
                            if (BleGattClientCentral.getInstance(context).isUpdating() &&
                                !BleGattClientCentral.getInstance(context).isReConnectedOtaFirm()) {
                                Logger.d("==> startDeviceScan() OTA中なのでスキャン");
                                WatchAppApplication.getApp().postScanStartHandlerWithDelay(1 * 1000);
                                // Returning here skips the auto connect/scan below while an update
                                // still needs to find the device.
                                return;
                            }

                            WatchAppApplication.autoConnectOrAutoScanIfDisconnectedState(true);
                        }

                    } else if (bondState == BluetoothDevice.BOND_BONDING) {
                        Logger.v("BOND_BONDING, " + name + ", " + address);
                    } else if (bondState == BluetoothDevice.BOND_BONDED) {
                        Logger.v("BOND_BONDED, " + name + ", " + address);

                        // The flag guards against repeated BONDED broadcasts; it is set before the
                        // database insert so a repeat arriving later returns at once.
                        boolean b = BleGattClientCentral.getInstance(context).getBondedFlag();
                        if (b) {
                            Logger.v("return. Bonded Flag is true.");
                            return;
                        }

                        // 何度も処理されないようにフラグセット
                        BleGattClientCentral.getInstance(context).setBondedFlag(true);

                        // BONDED端末をリスト保存
                        BondedDevice bd = new BondedDevice();
                        bd.name = device.getName();
                        bd.address = device.getAddress();
                        WatchAppDbClient dbClient = new WatchAppDbClient(context);
                        dbClient.insertBondedDevice(bd);

                        // Indications are enabled only outside a firmware update, but queued
                        // read/write requests run in both cases.
                        if (!BleGattClientCentral.getInstance(context).isUpdating()) {
                            BleGattClientCentral.getInstance(context).requestIndicationEnabled(true, false);
                        }

                        BleGattClientCentral.getInstance(context).executeReadWriteRequest();
                    }
                    break;
                case 2:
                    // Discovery results are only logged; the same name filter as for bond changes
                    // applies.
                    if (device == null) {
                        return;
                    }

                    if (device.getName() == null || !device.getName().contains("W770")) {
                        return;
                    }

                    Logger.v(device.getName() + ", " + device.getAddress());
                    break;
                case 3:
                case 4:
                    // A time or zone change arriving while a retry is pending is dropped, since
                    // the pending retry will read the current zone when it sends.
                    if (!syncTimeLoop) {
                        if (syncTimeHandler == null) {
                            syncTimeHandler = new Handler();
                        }
                        syncTime(context);
                    }
                    break;
                case 5:
                    // After boot, the notification listener is started.
                    Logger.d("★☆★[W770] BOOT_COMPLETED!!!");
                    WatchAppApplication.getApp().startNotificationListener();
                    break;
            }
        }
    }

    /**
     * Does nothing unless time sync is enabled, the client is connected and Bluetooth is on; these
     * are checked again on each retry.
     */
    private void syncTime(final Context context) {
        // 接続状態 3 = 接続済み
        if (SharedPrefs.getTimeSynchronization(context) &&
            BleGattClientCentral.getInstance(context).getConnectionState() == 3 &&
            BleGattClientCentral.getInstance(context).isBluetoothOn()) {
            // While the connection sequence is running, the check repeats every 1000 ms; e.g. a
            // sequence ending after 2.5 s is seen as finished on the third retry, at about 3 s.
            if (BleGattClientCentral.getInstance(context).getConnectionSequenceFlag()) {
                syncTimeLoop = true;
                Logger.d("sync time : connection sequence");
                syncTimeHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        syncTime(context);
                    }
                }, 1000);
            } else {
                syncTimeLoop = false;
                Logger.d("sync time : send CmdMTSS.cpc0C, CmdMTSS.cpc02");
                WatchMode wm = SharedPrefs.getWatchMode(context);
                // For crownStatus 2 with watchMode 0 or 8 the time is not written and the user is
                // told instead.
                if (wm.crownStatus == 2 && (wm.watchMode == 0 || wm.watchMode == 8)) {
                    Common.notifyTimeNotSend(context);
                } else {
                    // TimeZone.getDefault() is read at send time, so the command carries the zone
                    // in effect after the change.
                    BleGattClientCentral.getInstance(context).writeMTSSWait(CmdMTSS.cpc0C(0, TimeZone.getDefault()));
                }
            }
        }
    }
}
