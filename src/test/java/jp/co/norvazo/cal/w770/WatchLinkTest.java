/*
 * Drives the app end to end against a simulated watch for the link: pairing on launch, the writes
 * of the connection sequence, time and zone sync, phone-name sync, Bluetooth off and on, bond
 * loss, retries, reconnects and a second watch. Each test brings up `Watch` instances, launches
 * the app with `AppHost`, and waits on host time with `awaitPaired` or `Watch.runUntil`. It then
 * checks three things: the bytes the watch received, the app's database rows and `SharedPrefs`,
 * and the broadcasts recorded by Robolectric. Several tests change the JVM default time zone, so
 * the field captured at construction and the `@After` method put it back for the next test.
 */
package jp.co.norvazo.cal.w770;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import jp.co.norvazo.cal.w770.ble.BleGattClientCentral;
import jp.co.norvazo.cal.w770.ble.BleGattServerCentral;
import jp.co.norvazo.cal.w770.database.WatchAppDbClient;
import jp.co.norvazo.cal.w770.host.AppHost;
import jp.co.norvazo.cal.w770.host.AppProcessRunner;
import jp.co.norvazo.cal.w770.host.Watch;
import jp.co.norvazo.cal.w770.model.BondedDevice;
import jp.co.norvazo.cal.w770.model.RelationalAddress;
import jp.co.norvazo.cal.w770.util.CmdMTSS;
import jp.co.norvazo.cal.w770.util.SharedPrefs;

@RunWith(AppProcessRunner.class)
public class WatchLinkTest {

    /**
     * One timeout used for every wait in this class, not only pairing; the retry test passes a
     * longer one of its own.
     */
    private static final Duration PAIRING = Duration.ofSeconds(120);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, before any test body changes the default zone.
     */
    private final TimeZone phoneZone = TimeZone.getDefault();

    @After
    public void restorePhoneZone() {
        // Without this, a zone set by one test would leak into the next, where
        // `TimeZone.getDefault()` feeds the expected `cpc0C` bytes.
        TimeZone.setDefault(phoneZone);
    }

    /** J5: the app's auto-connect finds the bonded watch, pairs, stores the pairing; disconnect sends cpc00. */
    @Test
    public void j5AutoConnectPairsWithTheWatchAndDisconnects() throws InterruptedException {
        // Set before launch, so the zone the app sends on connect and the stored home offset of
        // "-03:00" asserted below come from this zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
        Watch watch = Watch.up();
        watch.mode = 8;
        AppHost.launch();

        assertTrue(watch.awaitPaired(PAIRING));
        // `awaitPaired` can return before the sequence ends; `cpc08` is the last command in the
        // expected order below, so waiting for it makes the full write list stable.
        assertTrue(Watch.runUntil(() -> !watch.written(CmdMTSS.CPC_08_CONTINUOUS_USE_TIME).isEmpty(), PAIRING));

        assertEquals(Arrays.asList(Watch.SOFTWARE_REVISION, Watch.MODEL_NUMBER), watch.reads);
        List<byte[]> writes = watch.written();
        // The first four writes must match exactly, in this order, with the `cpc0C` bytes built
        // from the zone set above.
        assertArrayEquals(new Object[] {CmdMTSS.cpc0D(0), CmdMTSS.cpc11(), CmdMTSS.cpc0E(0), CmdMTSS.cpc0C(0, TimeZone.getDefault())},
                writes.subList(0, 4).toArray());
        // The remaining writes are compared only by their first byte, through `commands`: one
        // `0x02`, three `0x12` name requests, two `0x15` name sends, then `0x08`.
        assertEquals(Arrays.asList(0x02, 0x12, 0x12, 0x12, 0x15, 0x15, 0x08), commands(writes.subList(4, writes.size())));
        String phoneName = BluetoothAdapter.getDefaultAdapter().getName();
        assertArrayEquals(CmdMTSS.cpc15(phoneName).toArray(), watch.written(CmdMTSS.CPC_15_SEND_DEVICE_NAME).toArray());
        assertEquals(phoneName, watch.names[0]);

        List<BondedDevice> bonded = new WatchAppDbClient(app).getBondedDeviceList();
        assertEquals(1, bonded.size());
        assertEquals(watch.name, bonded.get(0).name);
        assertEquals(watch.address, bonded.get(0).address);
        List<RelationalAddress> relational = new WatchAppDbClient(app).getRelationalAddressList();
        assertEquals(1, relational.size());
        // The phone's address is expected in lower case, both here and in the connected address
        // stored in `SharedPrefs`.
        assertEquals(Watch.PHONE_ADDRESS.toLowerCase(), relational.get(0).addressA);
        assertEquals(Arrays.asList(1, 0, 0), Arrays.asList(relational.get(0).isPairedAddressA,
                relational.get(0).isPairedAddressB, relational.get(0).isPairedAddressC));

        assertEquals(Watch.PHONE_ADDRESS.toLowerCase(), SharedPrefs.getConnectedBdAddress(app));
        assertEquals(1, SharedPrefs.getConnectedPosition(app));
        assertEquals(8, SharedPrefs.getWatchMode(app).watchMode);
        assertEquals("-03:00", SharedPrefs.getHomeTimeOffset(app));
        assertEquals(watch.firmware, SharedPrefs.getBticVersion(app));
        assertEquals(watch.model, SharedPrefs.getModelNumber(app));
        assertEquals(phoneName, SharedPrefs.getPairingDevice1(app));
        assertTrue(broadcasts().contains("PairingFinished"));
        assertTrue(broadcasts().contains("jp.citizen.watchapp.action.CONNECTION_ESTABLISHED"));

        BleGattClientCentral.getInstance(app).disconnect();
        assertTrue(Watch.runUntil(() -> !watch.linked(), PAIRING));
        // The disconnect must leave `cpc00` as the very last value the watch received.
        assertArrayEquals(CmdMTSS.cpc00(), last(watch.written()));
        // Gives the app a further second of host time so its connection state has settled before
        // it is read as 0.
        AppHost.run(Duration.ofSeconds(1));
        assertEquals(0, BleGattClientCentral.getInstance(app).getConnectionState());
    }

    /** J6: the time and zone go to the watch on connect and on a zone change, but no time with the crown pulled. */
    @Test
    public void j6TimeSync() throws InterruptedException {
        Watch watch = Watch.up();
        AppHost.launch();
        assertTrue(watch.awaitPaired(PAIRING));

        assertArrayEquals(CmdMTSS.cpc0C(0, TimeZone.getDefault()), last(watch.written(CmdMTSS.CPC_0C_UTC_OFFSET)));
        // 1 here against 0 in `timeSyncOffSendsNoZone`, where time synchronization is switched
        // off.
        assertEquals(1, watch.timeSetting);
        // The watch's clock must land within 60 s of the phone's clock.
        assertTrue(Math.abs(watch.time.getTimeInMillis() - Calendar.getInstance().getTimeInMillis()) < 60000);

        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        // The connect wrote one `cpc0C`; the zone-change broadcast must bring exactly a second
        // one.
        assertTrue(Watch.runUntil(() -> watch.written(CmdMTSS.CPC_0C_UTC_OFFSET).size() == 2, PAIRING));
        // The +05:30 offset of the new zone, expected in slot 0 as the bytes 5, 30, 0.
        assertArrayEquals(new byte[] {5, 30, 0}, watch.zones.get(0));

        watch.crown = 2;
        // Reports the pulled crown through a mode change, then asks for the time; the app must
        // answer with `CPC_FF_ERROR`.
        watch.send(CmdMTSS.RC_0A_MODE_CHANGE, watch.mode, watch.crown);
        watch.send(CmdMTSS.RC_00_GET_TIME);
        assertTrue(Watch.runUntil(() -> !watch.written(CmdMTSS.CPC_FF_ERROR).isEmpty(), PAIRING));
        AppHost.run(Duration.ofSeconds(5));
        // Five seconds later the only `CPC_02` is still the one written at connect, so no time
        // went out while the crown was pulled.
        assertEquals(1, watch.written(CmdMTSS.CPC_02_TIME_INFO).size());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(notifications).getNotification(1000));
    }

    /** J6: with TimeSynchronization off the zone is not sent, cpc02 says so, and the watch's home zone is kept. */
    @Test
    public void timeSyncOffSendsNoZone() throws InterruptedException {
        // Stored before launch, so the first connection already runs with sync off.
        SharedPrefs.storeTimeSynchronization(app, false);
        Watch watch = Watch.up();
        // Seeds the watch's home zone; with sync off, the stored home offset of "-05:00" has to
        // come from the watch, not from the phone.
        watch.zones.put(0, new byte[] {(byte) 0x85, 0, 0});
        AppHost.launch();
        assertTrue(watch.awaitPaired(PAIRING));

        assertEquals(0, watch.timeSetting);
        assertEquals("-05:00", SharedPrefs.getHomeTimeOffset(app));
        // Even a time-change broadcast must not cause any `cpc0C` write.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        AppHost.run(Duration.ofSeconds(5));
        assertTrue(watch.written(CmdMTSS.CPC_0C_UTC_OFFSET).isEmpty());
    }

    /** J7: the watch asks for the pairing names; the app stores them and sends the phone's new name. */
    @Test
    public void j7PhoneNameSync() throws InterruptedException {
        Watch watch = Watch.up();
        // Fills the second pairing slot on the watch, so the app's name requests return a name to
        // store as device 2.
        watch.phones[1] = "11:22:33:44:55:66";
        watch.names[1] = "Tablet";
        AppHost.launch();
        assertTrue(watch.awaitPaired(PAIRING));
        assertTrue(Watch.runUntil(() -> !watch.written(CmdMTSS.CPC_08_CONTINUOUS_USE_TIME).isEmpty(), PAIRING));
        assertEquals("Tablet", SharedPrefs.getPairingDevice2(app));

        BluetoothAdapter.getDefaultAdapter().setName("Phone of Ann");
        // The watch's write that starts a fresh round of name requests; the three `cpc12` writes
        // it causes are checked below.
        watch.writeCns(0xCA, 0, 0, 1);
        assertTrue(Watch.runUntil(() -> "Phone of Ann".equals(watch.names[0]), PAIRING));

        List<byte[]> asked = watch.written(CmdMTSS.CPC_12_REQUEST_CONNECT_DEVICE_NAME);
        // Indices 0 to 2 are the three requests from the connect sequence; 3 to 5 must be requests
        // for slots 0, 1 and 2, in that order, from the second round.
        assertArrayEquals(new Object[] {CmdMTSS.cpc12(0), CmdMTSS.cpc12(1), CmdMTSS.cpc12(2)}, asked.subList(3, 6).toArray());
        List<byte[]> sent = watch.written(CmdMTSS.CPC_15_SEND_DEVICE_NAME);
        assertArrayEquals(CmdMTSS.cpc15("Phone of Ann").toArray(), sent.subList(sent.size() - 1, sent.size()).toArray());
        assertEquals("Phone of Ann", SharedPrefs.getPairingDevice1(app));
        assertEquals("Tablet", SharedPrefs.getPairingDevice2(app));
        // Slot 3 is stored as the empty string because the watch has no third name.
        assertEquals("", SharedPrefs.getPairingDevice3(app));
    }

    /** J8: Bluetooth off stops the server and tells the screens; on again restarts it and reconnects. */
    @Test
    public void j8BluetoothOffAndOn() throws InterruptedException {
        Watch watch = Watch.up();
        AppHost.launch();
        assertTrue(watch.awaitPaired(PAIRING));

        Watch.phoneBluetooth(false);
        // The stop broadcast is the signal that the app has processed Bluetooth going off.
        assertTrue(Watch.runUntil(() -> broadcasts().contains("jp.citizen.watchapp.action.ACTION_BLE_STOPPED"), PAIRING));
        assertFalse(watch.linked());
        assertFalse(BleGattServerCentral.getInstance(app).getBluetoothGattServer());
        assertEquals(0, BleGattClientCentral.getInstance(app).getConnectionState());

        Watch.phoneBluetooth(true);
        // Turning Bluetooth back on alone must be enough for the app to pair again, with no
        // relaunch.
        assertTrue(watch.awaitPaired(PAIRING));
        assertTrue(broadcasts().contains("jp.citizen.watchapp.action.ACTION_BLE_STARTED"));
        assertTrue(BleGattServerCentral.getInstance(app).getBluetoothGattServer());
    }

    /** J8: a watch found by the scan is bonded and stored; when the bond is lost its rows go. */
    @Test
    public void newBondIsStoredAndLostBondDeleted() throws InterruptedException {
        Watch watch = Watch.up("W770 0456", "C4:4F:33:12:AB:02", false);
        AppHost.launch();
        assertTrue(watch.awaitPaired(PAIRING));
        assertEquals(BluetoothDevice.BOND_BONDED, watch.device.getBondState());
        assertEquals(watch.address, new WatchAppDbClient(app).getBondedDeviceList().get(0).address);

        watch.bond(false);
        // 200 ms of host time lets the app handle the bond change before its table is read.
        AppHost.run(Duration.ofMillis(200));
        assertTrue(new WatchAppDbClient(app).getBondedDeviceList().isEmpty());
    }

    /** A write the watch does not answer is sent again after the queue's wait, and the queue goes on. */
    @Test
    public void unansweredWriteIsRetried() throws InterruptedException {
        Watch watch = Watch.up();
        // Registered once, so only the first `cpc0D` goes unanswered and its resend is answered.
        watch.leaveUnanswered(CmdMTSS.CPC_0D_REQUEST_OFFSET_SETTING);
        AppHost.launch();
        // Longer than `PAIRING` because the sequence stalls for the queue's full wait before the
        // resend.
        assertTrue(watch.awaitPaired(Duration.ofSeconds(300)));
        // The doubled `0x0D` is the retry; the commands after it show that the sequence went on in
        // its usual order.
        assertEquals(Arrays.asList(0x0D, 0x0D, 0x11, 0x0E, 0x0C, 0x02), commands(watch.written()).subList(0, 6));
    }

    /** The link lost in the middle of the connection sequence: the app connects again and runs it anew. */
    @Test
    public void linkLostMidSequenceReconnects() throws InterruptedException {
        Watch watch = Watch.up();
        watch.leaveUnanswered(CmdMTSS.CPC_0D_REQUEST_OFFSET_SETTING);
        AppHost.launch();
        assertTrue(Watch.runUntil(() -> !watch.written(CmdMTSS.CPC_0D_REQUEST_OFFSET_SETTING).isEmpty(), PAIRING));
        // Drops the link while the first `cpc0D` is still waiting for an answer.
        watch.disconnect();

        assertTrue(watch.awaitPaired(PAIRING));
        // The list spans both links: the unanswered `0x0D` from the first, then the full restart
        // from the second.
        assertEquals(Arrays.asList(0x0D, 0x0D, 0x11, 0x0E, 0x0C, 0x02), commands(watch.written()).subList(0, 6));
        // From the recorded broadcasts: the two states of the first link, 0 when it was lost, then
        // the same two again on reconnect.
        assertEquals(Arrays.asList(2, 3, 0, 2, 3), connectionStates());
        // Once the second sequence has ended, the flag must be cleared, not left set from the
        // interrupted one.
        assertFalse(BleGattClientCentral.getInstance(app).getConnectionSequenceFlag());
    }

    /** With two bonded watches in reach, the app keeps the first that answers and refuses the other. */
    @Test
    public void secondWatchIsRefused() throws InterruptedException {
        Watch one = Watch.up();
        Watch two = Watch.up("W770 0456", "C4:4F:33:12:AB:02", true);
        AppHost.launch();
        assertTrue(Watch.runUntil(() -> one.paired() || two.paired(), PAIRING));
        // Five more seconds give the other watch time to connect if the app failed to refuse it.
        AppHost.run(Duration.ofSeconds(5));

        Watch kept = one.paired() ? one : two;
        Watch refused = kept == one ? two : one;
        assertTrue(kept.paired());
        assertFalse(refused.linked());
        // The refused watch must not have received a single write.
        assertTrue(refused.written().isEmpty());
        assertEquals(kept.address, BleGattClientCentral.getInstance(app).getDeviceAddress());
        assertEquals(1, new WatchAppDbClient(app).getBondedDeviceList().size());
    }

    private List<String> broadcasts() {
        // Every action broadcast since the app started, in order, so checks see earlier broadcasts
        // as well as new ones.
        return shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList());
    }

    private List<Integer> connectionStates() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "jp.citizen.watchapp.action.CONNECTION_STATE_CHANGED".equals(intent.getAction()))
                .map(intent -> intent.getIntExtra("key_connection_state", -1)).collect(Collectors.toList());
    }

    private static List<Integer> commands(List<byte[]> writes) {
        // `& 0xff` turns the signed first byte into 0 to 255, so a command byte of `0xFF` compares
        // as 255, not -1.
        return writes.stream().map(value -> value[0] & 0xff).collect(Collectors.toList());
    }

    private static byte[] last(List<byte[]> values) {
        // An empty list throws `IndexOutOfBoundsException`, which fails the test.
        return values.get(values.size() - 1);
    }
}
