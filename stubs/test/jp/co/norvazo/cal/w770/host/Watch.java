/*
 * Stand-in for the W770 watch, a Bluetooth LE device that this machine lacks, and for the phone's
 * side of the radio between them (the Bluetooth stack's callbacks, bonding, the Bluetooth switch,
 * the system's binding of the app's scan service). It plays the device over Robolectric's
 * Bluetooth shadows, so that the app's own BleGattClientCentral and BleGattServerCentral run
 * unchanged against it:
 * - a bonded (or not), advertising device named "W770 ..." with an address the app accepts;
 * - as GATT server: the MTSS service (control point written by the app, each write answered;
 *   responder with its CCCD, whose RC messages reach the app as onCharacteristicChanged) and the
 *   device-information service (model number, software revision);
 * - as GATT client of the phone's server: it enables notifications on the CNS data source,
 *   keeps and acknowledges what arrives there, and writes the CNS control point;
 * - its own state (public fields), which the app's writes change and which its answers are
 *   computed from.
 * The shadows call a GATT callback at once on the caller's thread, or never; the watch takes
 * each call and hands it to the app's callback later on the main looper, as the stack does, and
 * fires the callbacks that the shadows lack (server connection, CNS subscription, notification
 * sent, bond changes). Its reading of the protocol: RC 0E carries its three pairing slots (the
 * phones' addresses, flags of the slots in use, this phone's slot in bits 3-4); in each connection
 * sequence, once the time is set, it asks the phone for the pairing names (CA 00 00 01 on the CNS
 * control point) and ends the sequence with RC 16 once the cpc08 that follows them is answered;
 * cpc00 makes it drop the link and stop advertising.
 */
package jp.co.norvazo.cal.w770.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import jp.co.norvazo.cal.w770.service.BleDeviceScanService;

public class Watch {

    public static final UUID MTSS = UUID.fromString("5077d6aa-55ed-11e5-885d-feff819cdc9f");
    public static final UUID CONTROL_POINT = UUID.fromString("ecb3eb02-a8a1-4071-9eba-98c22a8f71bf");
    public static final UUID RESPONDER = UUID.fromString("5112b120-5b8c-4a85-93a6-85e6ca14c92d");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID MODEL_NUMBER = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public static final UUID SOFTWARE_REVISION = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    public static final UUID CNS = UUID.fromString("481c51f7-f223-4109-9867-a3a52743f7a7");
    public static final UUID CNS_CONTROL_POINT = UUID.fromString("83f7c0a1-90da-4f8c-87a4-8381bd5a248a");
    public static final UUID CNS_DATA_SOURCE = UUID.fromString("48ab0ebc-7736-4f1f-9653-1897d7e67642");

    /** The phone's Bluetooth address, set on the adapter by phone() unless it has one. */
    public static final String PHONE_ADDRESS = "3C:5A:B4:10:20:30";

    /** The watches of this app process. */
    private static final List<Watch> watches = new ArrayList<>();
    private static boolean phoneUp;

    public final String name;
    public final String address;
    public final BluetoothDevice device;
    /** The services it offers; one added before the link comes up is found by the app. */
    public final List<BluetoothGattService> services = new ArrayList<>();
    public final BluetoothGattCharacteristic controlPoint;
    public final BluetoothGattCharacteristic responder;
    private final BluetoothGattCharacteristic modelNumber;
    private final BluetoothGattCharacteristic softwareRevision;

    /** Watch mode and crown (2 = pulled), sent in RC 0A. */
    public int mode;
    public int crown;
    /** Zone id (0 = home) to hour (bit 7 set = minus), minute, DST, as cpc0C carries them. */
    public final Map<Integer, byte[]> zones = new HashMap<>();
    /** Alarm: id, minute, hour, am/pm, weekdays (bit 0 = Sunday), on/off, as cpc0F carries it. */
    public byte[] alarm = {0, 0, 7, 0, 0, 0};
    public int lightLevel = 40;
    public int battery = 8;
    /** The pairing slots: the phones' addresses (null = free) and their names. */
    public final String[] phones = new String[3];
    public final String[] names = {"", "", ""};
    /** The time (UTC) and the time-set flag the app last sent with cpc02. */
    public Calendar time;
    public int timeSetting;
    /** The last continuous-use setting (cpc08). */
    public byte[] continuousUse;
    public String model = "W770";
    public String firmware = "1.0.0.600";
    /** What arrived on the CNS data source, in order. */
    public final List<byte[]> cns = new ArrayList<>();
    /** The characteristics the app read, in order. */
    public final List<UUID> reads = new ArrayList<>();

    private final Map<UUID, List<byte[]>> writes = new HashMap<>();
    private final List<Integer> unanswered = new ArrayList<>();
    private final Handler air = new Handler(Looper.getMainLooper());
    private final Map<BluetoothGatt, BluetoothGattCallback> apps = new HashMap<>();
    private final List<BluetoothGatt> pending = new ArrayList<>();
    private BluetoothGatt link;
    private BluetoothGattServer server;
    private boolean advertising;
    private boolean indicating;
    private boolean inSequence;
    private boolean namesAsked;
    private boolean paired;
    private boolean firstPairing;
    private int slot;
    private int requestId;
    private byte[] nameIn = new byte[0];

    /** The phone's Bluetooth on, a bonded watch advertising: what the app's auto-connect finds. */
    public static Watch up() {
        return up("W770 0123", "C4:4F:33:12:AB:01", true);
    }

    public static Watch up(String name, String address, boolean bonded) {
        phone();
        Watch watch = new Watch(name, address);
        watch.setBonded(bonded);
        watch.advertise(true);
        return watch;
    }

    /**
     * The phone's part: Bluetooth on, the user's grant of the Bluetooth permissions, and the
     * system's binding of the app's scan service (Robolectric hands a bound service no binder).
     */
    public static void phone() {
        if (phoneUp) {
            return;
        }
        phoneUp = true;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        if (adapter.getAddress() == null) {
            shadowOf(adapter).setAddress(PHONE_ADDRESS);
        }
        Intent scan = new Intent(app, BleDeviceScanService.class);
        BleDeviceScanService service = Robolectric.setupService(BleDeviceScanService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(scan,
                new ComponentName(app, BleDeviceScanService.class), service.onBind(scan));
    }

    /** Turns the phone's Bluetooth off or on, as its switch does: links drop, the system broadcasts. */
    public static void phoneBluetooth(boolean on) {
        if (!on) {
            for (Watch watch : watches) {
                if (watch.link != null) {
                    shadowOf(watch.link).notifyDisconnection(watch.address);
                }
            }
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, on ? BluetoothAdapter.STATE_OFF : BluetoothAdapter.STATE_ON));
    }

    /** Runs the app (AppHost.run) until done holds or the time is up; returns done. */
    public static boolean runUntil(BooleanSupplier done, Duration max) throws InterruptedException {
        for (long waited = 0; !done.getAsBoolean() && waited < max.toMillis(); waited += 100) {
            AppHost.run(Duration.ofMillis(100));
        }
        return done.getAsBoolean();
    }

    public Watch(String name, String address) {
        this.name = name;
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connectRequested);

        BluetoothGattService mtss = new BluetoothGattService(MTSS, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        controlPoint = new BluetoothGattCharacteristic(CONTROL_POINT,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        responder = new BluetoothGattCharacteristic(RESPONDER, BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
        responder.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        mtss.addCharacteristic(controlPoint);
        mtss.addCharacteristic(responder);
        BluetoothGattService dis = new BluetoothGattService(DEVICE_INFORMATION, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        modelNumber = new BluetoothGattCharacteristic(MODEL_NUMBER,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        softwareRevision = new BluetoothGattCharacteristic(SOFTWARE_REVISION,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        dis.addCharacteristic(modelNumber);
        dis.addCharacteristic(softwareRevision);
        services.add(mtss);
        services.add(dis);
        zones.put(0, new byte[] {9, 0, 0});
        watches.add(this);
    }

    /** Advertising: found by the app's scans, and linked to a connection the app asked for. */
    public void advertise(boolean on) {
        advertising = on;
        air.removeCallbacks(advertisement);
        if (on) {
            air.post(advertisement);
        }
    }

    /** The phone's bond with the watch made or lost, as the system reports it. */
    public void bond(boolean bonded) {
        setBonded(bonded);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, device.getBondState())
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
                        bonded ? BluetoothDevice.BOND_NONE : BluetoothDevice.BOND_BONDED));
    }

    private void setBonded(boolean bonded) {
        shadowOf(device).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bondedDevices = new HashSet<>(adapter.getBondedDevices());
        if (bonded) {
            bondedDevices.add(device);
        } else {
            bondedDevices.remove(device);
        }
        shadowOf(adapter).setBondedDevices(bondedDevices);
    }

    /** Link up with the app. */
    public boolean linked() {
        return link != null;
    }

    /** The connection sequence on this link has ended (RC 16 sent). */
    public boolean paired() {
        return link != null && paired;
    }

    public boolean awaitPaired(Duration max) throws InterruptedException {
        return runUntil(this::paired, max);
    }

    /** What the app wrote to the MTSS control point, in order. */
    public List<byte[]> written() {
        return written(CONTROL_POINT);
    }

    /** What the app wrote to the control point starting with the command byte. */
    public List<byte[]> written(int command) {
        return written().stream().filter(value -> value[0] == (byte) command).collect(Collectors.toList());
    }

    public List<byte[]> written(UUID characteristic) {
        return new ArrayList<>(writes.getOrDefault(characteristic, new ArrayList<>()));
    }

    /** The next write of this command reaches the watch but gets no answer, not even the write response. */
    public void leaveUnanswered(int command) {
        unanswered.add(command & 0xff);
    }

    /** Sends an RC message on the responder (once the app has enabled its indications). */
    public void send(int... rc) {
        notify(responder, bytes(rc));
    }

    /** Sends a value on one of its characteristics, as onCharacteristicChanged of the app. */
    public void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
        air.post(() -> {
            BluetoothGatt gatt = link;
            if (gatt == null || (characteristic == responder && !indicating)) {
                return;
            }
            characteristic.setValue(value);
            deliver(gatt, app -> app.onCharacteristicChanged(gatt, characteristic, value));
        });
    }

    /** Writes the phone's CNS control point, e.g. CA 00 00 01 (send the pairing names). */
    public void writeCns(int... value) {
        byte[] bytes = bytes(value);
        air.post(() -> {
            if (server != null) {
                shadowOf(server).notifyOnCharacteristicWriteRequest(device, ++requestId,
                        server.getService(CNS).getCharacteristic(CNS_CONTROL_POINT), false, true, 0, bytes);
            }
        });
    }

    /** Drops the link, as the watch going out of range does. */
    public void disconnect() {
        air.post(() -> {
            if (link != null) {
                shadowOf(link).notifyDisconnection(address);
            }
        });
    }

    /** Handles a write of the app; acknowledged before. A subclass may serve more characteristics. */
    protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] command) {
        if (characteristic != controlPoint) {
            return;
        }
        switch (command[0] & 0xff) {
            case 0x00:
                advertising = false;
                disconnect();
                break;
            case 0x02:
                time = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                time.clear();
                time.set((command[1] & 0xff) | (command[2] & 0xff) << 8, command[3] - 1, command[4],
                        command[5], command[6], command[7]);
                time.set(Calendar.MILLISECOND, (command[8] & 0xff) | (command[9] & 0xff) << 8);
                timeSetting = command[11];
                askNames();
                break;
            case 0x08:
                continuousUse = command;
                endSequence();
                break;
            case 0x0C:
                zones.put(command[1] & 0xff, Arrays.copyOfRange(command, 2, 5));
                break;
            case 0x0D:
                byte[] zone = zones.getOrDefault(command[1] & 0xff, new byte[3]);
                send(0x0F, command[1], zone[0], zone[1], zone[2]);
                break;
            case 0x0E:
                send(0x10, alarm[0], alarm[1], alarm[2], alarm[3], alarm[4], alarm[5]);
                break;
            case 0x0F:
                alarm = Arrays.copyOfRange(command, 1, 7);
                break;
            case 0x10:
                send(0x07, lightLevel);
                send(0x06, battery);
                break;
            case 0x12:
                sendName(command[1]);
                break;
            case 0x15:
                receiveName(command);
                break;
            case 0xFF:
                askNames();
                break;
            default:
                break;
        }
    }

    /** RC 11-13: pairing name n as the app reads it, reversed UTF-8, at most 18 bytes a packet. */
    private void sendName(int n) {
        byte[] bytes = reverse(names[n].getBytes(StandardCharsets.UTF_8));
        int at = 0;
        do {
            int length = Math.min(18, bytes.length - at);
            byte[] packet = new byte[length + 2];
            packet[0] = (byte) (0x11 + n);
            packet[1] = (byte) (bytes.length - at);
            System.arraycopy(bytes, at, packet, 2, length);
            notify(responder, packet);
            at += length;
        } while (at < bytes.length);
    }

    /** cpc15: the phone's name for its slot, in packets of the bytes still to come. */
    private void receiveName(byte[] command) {
        byte[] joined = Arrays.copyOf(nameIn, nameIn.length + command.length - 2);
        System.arraycopy(command, 2, joined, nameIn.length, command.length - 2);
        nameIn = joined;
        if (command[1] <= command.length - 2) {
            names[slot] = new String(reverse(nameIn), StandardCharsets.UTF_8);
            nameIn = new byte[0];
        }
    }

    private void startSequence() {
        inSequence = true;
        send(0x0A, mode, crown);
        if (firstPairing) {
            byte[] rc = new byte[20];
            rc[0] = 0x0E;
            for (int i = 0; i < 3; i++) {
                if (phones[i] != null) {
                    String[] octets = phones[i].split(":");
                    for (int j = 0; j < 6; j++) {
                        rc[1 + 6 * i + j] = (byte) Integer.parseInt(octets[j], 16);
                    }
                    rc[19] |= 1 << i;
                }
            }
            rc[19] |= (slot + 1) << 3;
            notify(responder, rc);
        }
        send(0x00);
    }

    /** Time sent (or refused with cpcFF) in the sequence: the names are asked. */
    private void askNames() {
        if (inSequence && !namesAsked) {
            namesAsked = true;
            writeCns(0xCA, 0, 0, 1);
        }
    }

    /** The cpc08 that follows the names in the sequence: RC 16 ends it. */
    private void endSequence() {
        if (!inSequence || !namesAsked) {
            return;
        }
        inSequence = false;
        paired = true;
        send(0x16);
    }

    /** The app called connectGatt for this device: the watch takes the shadow's callbacks. */
    private void connectRequested(BluetoothGatt gatt) {
        apps.put(gatt, shadowOf(gatt).getGattCallback());
        shadowOf(gatt).setGattCallback(radio);
        for (BluetoothGattService service : services) {
            shadowOf(gatt).addDiscoverableService(service);
        }
        pending.add(gatt);
        air.post(this::linkUp);
    }

    private void linkUp() {
        pending.removeIf(gatt -> shadowOf(gatt).isClosed());
        if (link != null || pending.isEmpty() || !advertising || !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            return;
        }
        link = pending.remove(0);
        indicating = false;
        inSequence = false;
        namesAsked = false;
        paired = false;
        String phone = BluetoothAdapter.getDefaultAdapter().getAddress();
        slot = Arrays.asList(phones).indexOf(phone);
        firstPairing = slot < 0;
        if (firstPairing) {
            slot = Math.max(0, Arrays.asList(phones).indexOf(null));
            phones[slot] = phone;
            names[slot] = "";
        }
        modelNumber.setValue(model);
        softwareRevision.setValue(firmware);
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        shadowOf(link).notifyConnection(address);
        server = ShadowHostBluetoothGattServer.open();
        if (server != null) {
            shadowOf(server).notifyConnection(device);
            BluetoothGattDescriptor cccd = server.getService(CNS).getCharacteristic(CNS_DATA_SOURCE).getDescriptor(CCCD);
            shadowOf(server).getGattServerCallback().onDescriptorWriteRequest(device, ++requestId, cccd, false, true, 0,
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }
    }

    private void linkDown() {
        link = null;
        indicating = false;
        inSequence = false;
        List<?> connected = ReflectionHelpers.getStaticField(ShadowBluetoothManager.class, "bleDevices");
        connected.removeIf(entry -> device.equals(ReflectionHelpers.callInstanceMethod(entry, "device")));
        if (server != null) {
            shadowOf(server).notifyDisconnection(device);
            server = null;
        }
    }

    /** The app's own callback gets the call, unless the app closed that gatt meanwhile. */
    private void deliver(BluetoothGatt gatt, Consumer<BluetoothGattCallback> call) {
        BluetoothGattCallback app = apps.get(gatt);
        if (app != null && !shadowOf(gatt).isClosed()) {
            call.accept(app);
        }
    }

    private void written(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        if (gatt != link) {
            return;
        }
        writes.computeIfAbsent(characteristic.getUuid(), uuid -> new ArrayList<>()).add(value);
        if (characteristic == controlPoint && unanswered.remove((Integer) (value[0] & 0xff))) {
            return;
        }
        deliver(gatt, app -> app.onCharacteristicWrite(gatt, characteristic, status));
        onWrite(characteristic, value);
    }

    private void descriptorWritten(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, byte[] value, int status) {
        if (gatt != link) {
            return;
        }
        boolean responderCccd = descriptor.getCharacteristic() == responder;
        if (responderCccd && device.getBondState() != BluetoothDevice.BOND_BONDED) {
            // The responder needs an encrypted link: the stack bonds first, then the write completes.
            bond(true);
            air.post(() -> descriptorWritten(gatt, descriptor, value, status));
            return;
        }
        if (responderCccd) {
            indicating = Arrays.equals(value, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        }
        deliver(gatt, app -> app.onDescriptorWrite(gatt, descriptor, status));
        if (responderCccd && indicating && !inSequence && !paired) {
            startSequence();
        }
    }

    /** The shadows' calls, taken on whatever thread the app made them and handed on later. */
    private final BluetoothGattCallback radio = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            air.post(() -> {
                if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt == link) {
                    linkDown();
                }
                deliver(gatt, app -> app.onConnectionStateChange(gatt, status, newState));
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            air.post(() -> deliver(gatt, app -> app.onServicesDiscovered(gatt, status)));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            air.post(() -> {
                if (gatt == link) {
                    reads.add(characteristic.getUuid());
                    deliver(gatt, app -> app.onCharacteristicRead(gatt, characteristic, value, status));
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            air.post(() -> written(gatt, characteristic, value, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            byte[] value = descriptor.getValue().clone();
            air.post(() -> descriptorWritten(gatt, descriptor, value, status));
        }
    };

    /** Once a second while advertising and without a link: links up, and is seen by the app's scans. */
    private final Runnable advertisement = new Runnable() {
        @Override
        public void run() {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (link == null && adapter.isEnabled()) {
                linkUp();
                BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                if (link == null && scanner != null) {
                    for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                                new ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos()));
                    }
                }
            }
            air.postDelayed(this, 1000);
        }
    };

    /** A notification of the phone's server for this watch (from ShadowHostBluetoothGattServer). */
    static void notified(BluetoothGattServer from, BluetoothDevice to, BluetoothGattCharacteristic characteristic, byte[] value) {
        byte[] copy = value.clone();
        for (Watch watch : watches) {
            if (watch.device.equals(to)) {
                watch.air.post(() -> {
                    if (watch.server != from) {
                        return;
                    }
                    if (characteristic.getUuid().equals(CNS_DATA_SOURCE)) {
                        watch.cns.add(copy);
                    }
                    shadowOf(from).getGattServerCallback().onNotificationSent(to, BluetoothGatt.GATT_SUCCESS);
                });
            }
        }
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    private static byte[] reverse(byte[] bytes) {
        byte[] reversed = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            reversed[i] = bytes[bytes.length - 1 - i];
        }
        return reversed;
    }
}
