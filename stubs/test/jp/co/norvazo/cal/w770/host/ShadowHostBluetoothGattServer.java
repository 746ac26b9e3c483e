/*
 * Stand-in for the part of the phone's Bluetooth stack that carries a GATT server's notifications
 * to the connected device. Robolectric's BluetoothGattServer shadow lacks notifyCharacteristicChanged
 * (the real one drops the value, its server is never registered), so this shadow hands the value
 * to the stand-in watch (Watch) it is meant for. As the stack does, it reports each added service
 * with onServiceAdded. It also keeps the servers the app opens, so that the watch can connect to
 * the one that is open.
 */
package jp.co.norvazo.cal.w770.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.util.ArrayList;
import java.util.List;

@Implements(BluetoothGattServer.class)
public class ShadowHostBluetoothGattServer extends ShadowBluetoothGattServer {

    /** The servers the app opened, oldest first. */
    private static final List<BluetoothGattServer> servers = new ArrayList<>();

    @RealObject
    private BluetoothGattServer realServer;

    @Override
    public void setGattServerCallback(BluetoothGattServerCallback callback) {
        super.setGattServerCallback(callback);
        servers.add(realServer);
    }

    @Implementation
    @Override
    protected boolean addService(BluetoothGattService service) {
        boolean added = super.addService(service);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!isClosed()) {
                getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, service);
            }
        });
        return added;
    }

    @Implementation(minSdk = Build.VERSION_CODES.TIRAMISU)
    protected int notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic,
            boolean confirm, byte[] value) {
        Watch.notified(realServer, device, characteristic, value);
        return BluetoothStatusCodes.SUCCESS;
    }

    /** The server the app opened last, if it is still open. */
    static BluetoothGattServer open() {
        BluetoothGattServer last = servers.isEmpty() ? null : servers.get(servers.size() - 1);
        return last == null || shadowOf(last).isClosed() ? null : last;
    }
}
