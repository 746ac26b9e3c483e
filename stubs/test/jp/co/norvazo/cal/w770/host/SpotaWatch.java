/*
 * Stand-in for the W770 watch with its firmware update (over the phone's side of the radio, as
 * Watch). In normal mode it is a Watch; cpc13 makes it drop the link and stop advertising, and the
 * same watch comes up in update mode: a second device, updateMode, at the OTA address (the
 * watch's address with its first octet |0x07, as the app derives it) under the watch's name,
 * found by the app's scan. In update mode the watch offers MTSS (but sends nothing on its
 * responder), the device information and the SUOTA service 0xFEF5 of the public SPOTA protocol,
 * which it answers as that protocol does (status notifications on SERV_STATUS):
 * - MEM_DEV 0x13000000 (external SPI, bank 0) starts an image: 0x10 (image started);
 *   another memory type: 0x08 (invalid memory device);
 * - GPIO_MAP is kept, PATCH_LEN sets the block length;
 * - PATCH_DATA chunks are stored; each block of PATCH_LEN bytes received: 0x02 (complete);
 * - MEM_DEV 0xFE000000 (end): the last byte stored is the image's CRC (XOR of its bytes):
 *   0x02 when it matches, else 0x04 (CRC mismatch);
 * - MEM_DEV 0xFD000000 (reboot): 0x02 (the app's code waits for a status after the reboot
 *   signal before it ends the update), then, a second later, the update-mode device drops the
 *   link and stops advertising, and the watch comes back in normal mode with the image's version
 *   (header bytes 12-27).
 * answerNext makes the next write of a characteristic get another status, or none at all.
 */
package jp.co.norvazo.cal.w770.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import jp.co.norvazo.cal.w770.ble.Statics;

public class SpotaWatch extends Watch {

    /** The same watch restarted in update mode. */
    public final UpdateMode updateMode;

    /** A bonded "W770 0123" at C4:4F:33:12:AB:01, advertising (as Watch.up()). */
    public static SpotaWatch up() {
        phone();
        SpotaWatch watch = new SpotaWatch("W770 0123", "C4:4F:33:12:AB:01");
        watch.advertise(true);
        return watch;
    }

    public SpotaWatch(String name, String address) {
        super(name, address);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        int first = Integer.parseInt(address.substring(0, 2), 16) | 0x07;
        updateMode = new UpdateMode(name, String.format("%02X", first) + address.substring(2));
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] command) {
        super.onWrite(characteristic, command);
        if (characteristic == controlPoint && command[0] == 0x13) {
            advertise(false);
            disconnect();
            updateMode.advertise(true);
        }
    }

    /** The watch in update mode. */
    public class UpdateMode extends Watch {
        private final BluetoothGattCharacteristic status;
        private final Map<UUID, Integer> next = new HashMap<>();
        private final ByteArrayOutputStream memory = new ByteArrayOutputStream();
        private int patchLength;
        private int received;

        UpdateMode(String name, String address) {
            super(name, address);
            BluetoothGattService spota = new BluetoothGattService(Statics.SPOTA_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (UUID uuid : Arrays.asList(Statics.SPOTA_MEM_DEV_UUID, Statics.SPOTA_GPIO_MAP_UUID, Statics.SPOTA_MEM_INFO_UUID,
                    Statics.SPOTA_PATCH_LEN_UUID, Statics.SPOTA_PATCH_DATA_UUID)) {
                spota.addCharacteristic(new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ
                        | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
            }
            status = new BluetoothGattCharacteristic(Statics.SPOTA_SERV_STATUS_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            status.addDescriptor(new BluetoothGattDescriptor(Statics.SPOTA_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
            spota.addCharacteristic(status);
            services.add(spota);
        }

        /** The next write of that SPOTA characteristic is answered with this status, or (null) not at all. */
        public void answerNext(UUID characteristic, Integer value) {
            next.put(characteristic, value);
        }

        /** The image stored so far, without its CRC byte. */
        public byte[] image() {
            byte[] stored = memory.toByteArray();
            return Arrays.copyOf(stored, Math.max(0, stored.length - 1));
        }

        /** In update mode nothing is sent on the MTSS responder. */
        @Override
        public void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
            if (characteristic != responder) {
                super.notify(characteristic, value);
            }
        }

        @Override
        protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
            UUID uuid = characteristic.getUuid();
            int number = ByteBuffer.wrap(Arrays.copyOf(value, 4)).order(ByteOrder.LITTLE_ENDIAN).getInt();
            Integer answer = null;
            if (uuid.equals(Statics.SPOTA_MEM_DEV_UUID) && number == 0xFD000000) {
                answer = 0x02;
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    advertise(false);
                    disconnect();
                    SpotaWatch.this.firmware = new String(memory.toByteArray(), 12, 16).split("\0")[0];
                    SpotaWatch.this.advertise(true);
                }, 1000);
            } else if (uuid.equals(Statics.SPOTA_MEM_DEV_UUID) && number == 0xFE000000) {
                byte crc = 0;
                for (byte b : memory.toByteArray()) {
                    crc ^= b;
                }
                answer = crc == 0 ? 0x02 : 0x04;
            } else if (uuid.equals(Statics.SPOTA_MEM_DEV_UUID)) {
                memory.reset();
                answer = (number >>> 24) == 0x13 ? 0x10 : 0x08;
            } else if (uuid.equals(Statics.SPOTA_PATCH_LEN_UUID)) {
                patchLength = number & 0xffff;
                received = 0;
            } else if (uuid.equals(Statics.SPOTA_PATCH_DATA_UUID)) {
                memory.write(value, 0, value.length);
                received += value.length;
                if (received >= patchLength) {
                    received = 0;
                    answer = 0x02;
                }
            }
            if (next.containsKey(uuid)) {
                answer = next.remove(uuid);
            }
            if (answer != null) {
                notify(status, new byte[] {answer.byteValue()});
            }
        }
    }
}
