/*
 * Holds the watch's BLE scan inside a foreground service. onCreate promotes the service to the
 * foreground with a notification on the background channel. Callers that bind get the service
 * object through LocalBinder and then call startScan and stopScan on it. A successful startScan
 * keeps the scanner and callback, and stopScan later uses that pair to end the scan.
 */
package jp.co.norvazo.cal.w770.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import jp.co.norvazo.cal.w770.R;
import jp.co.norvazo.cal.w770.WatchAppApplication;
import jp.co.norvazo.cal.w770.util.Logger;

/**
 * Foreground service that runs the BLE scan for the watch. WatchAppApplication starts and binds it,
 * then calls startScan and stopScan through the binder.
 */
public class BleDeviceScanService extends Service {

    /**
     * Id under which startForeground posts the service's notification on both API branches.
     */
    private static final int NOTIFICATION_ID = 2;

    /**
     * The same binder is returned from every onBind. getService hands back the service object
     * itself.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * Set only after startScan succeeds, so stopScan stops the scan with the very callback it was
     * started with.
     */
    private BluetoothLeScanner mScanner;
    private ScanCallback mScanCallback;

    public class LocalBinder extends Binder {
        public BleDeviceScanService getService() {
            return BleDeviceScanService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d("BleDeviceScanService onCreate()");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, WatchAppApplication.BG_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_notify)
                .setContentTitle(getString(R.string.app_name))
                .setShowWhen(false);
        // From Android Q on, the foreground service type is passed as connected-device; older
        // versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        } else {
            startForeground(NOTIFICATION_ID, builder.build());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Starts a scan with the given ScanSettings scan mode; results go to callback.
     * @return true if the scan was started
     */
    public boolean startScan(int scanMode, ScanCallback callback) {
        // A null adapter means the device has no Bluetooth, and the scan is refused.
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (adapter == null) {
            return false;
        }
        // The platform returns no LE scanner while Bluetooth is off, so this also reports false.
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return false;
        }

        ScanSettings settings = new ScanSettings.Builder().setScanMode(scanMode).build();
        try {
            // Null filters ask for every advertisement; telling the watch apart is left to the
            // callback.
            scanner.startScan(null, settings, callback);
        } catch (SecurityException e) {
            // The scan permission may be missing at run time; in that case nothing is stored and
            // false is returned.
            Logger.printStackTrace(e);
            return false;
        }
        mScanner = scanner;
        mScanCallback = callback;
        return true;
    }

    public void stopScan() {
        // With no scan started this is a no-op. The fields are cleared even if stopScan threw, so
        // a second call does nothing.
        if (mScanner != null && mScanCallback != null) {
            try {
                mScanner.stopScan(mScanCallback);
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }
        mScanner = null;
        mScanCallback = null;
    }
}
