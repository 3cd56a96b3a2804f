/*
 * Drives BleDeviceManager through the BleExample harness. Each test starts a fresh manager that
 * records every sent event as text, then plays scan results, GATT answers and notifications from a
 * simulated peripheral, and checks the event list and the returned codes. Connection progress is
 * read back as the sequence of connectState numbers, so several tests assert exact positions in
 * that sequence.
 */
package app.ble;

import static example.BleExample.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleDeviceManagerTest {
    private static final String MAC = "00:11:22:33:44:01";
    private static final String OTHER = "00:11:22:33:44:02";

    private BleDeviceManager manager;

    @Before
    public void setUp() {
        // start clears the shared event list and replaces the singleton, so events and connections
        // do not carry over between tests.
        manager = start();
    }

    /** The connectState values sent so far, in order. */
    private static List<Integer> states() {
        List<Integer> states = new ArrayList<>();
        for (String event : events) {
            // Takes the number after the first "connectState=" in each event; events without it,
            // such as scan or write results, are skipped.
            Matcher matcher = Pattern.compile("connectState=(\\d+)").matcher(event);
            if (matcher.find()) {
                states.add(Integer.parseInt(matcher.group(1)));
            }
        }
        return states;
    }

    private BluetoothDevice device(String mac) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    /**
     * connect must return 1 for a device not yet connected; the peripheral then offers SERVICE
     * with its descriptor, and the helper waits for connectState=3.
     */
    private BluetoothGatt connectReady() {
        assertEquals(1, manager.connect(MAC));
        BluetoothGatt gatt = accept(device(MAC), service(SERVICE, true));
        assertTrue(awaitEvent("connectState=3"));
        return gatt;
    }

    @Test
    public void scanReportsEachNewColourfulDeviceOnceAndStopsOnce() {
        assertEquals(1, manager.startScan(10000));
        assertTrue(awaitEvent("statusCode 17"));
        advertise(OTHER, null);
        advertise("00:11:22:33:44:03", "Thermometer");
        // The same device advertised twice must still appear once in the device list, and the
        // unnamed and Thermometer devices must not appear at all.
        advertise(MAC, "My COLOURFUL lamp");
        advertise(MAC, "My COLOURFUL lamp");
        // Runs work posted to the main looper so the device list event is sent before the scan
        // stops.
        shadowOf(Looper.getMainLooper()).idle();
        manager.stopScan();
        // The second stopScan must not add a second statusCode 18.
        manager.stopScan();
        awaitEvent("statusCode 18");
        // The scan record hex follows advertise: 020106, then 12 (the 17 name bytes plus the type
        // byte), then 09, then the name in UTF-8.
        assertEquals(List.of("statusCode 17",
                "deviceList [{ble_scanRecord=02010612094d7920434f4c4f555246554c206c616d70, ble_name=My COLOURFUL lamp, "
                        + "ble_rssi=-60, ble_address=" + MAC + "}]",
                "statusCode 18"), events);
    }

    @Test
    public void scanUnderTenSecondsRunsTwentyAndAFailureStopsIt() {
        manager.startScan(5000);
        // Asked for 5000 ms, the scan still lasts 20000 ms of looper time: at 19999 ms no stop has
        // been sent, one millisecond later it has.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(19999));
        assertEquals(List.of("statusCode 17"), events);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of("statusCode 17", "statusCode 18"), events);

        manager.startScan(10000);
        // Reports a failure to every registered scan callback; together with the stopScan after
        // it, the expected list still holds just one statusCode 18 for this scan.
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        }
        manager.stopScan();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("statusCode 17", "statusCode 18", "statusCode 17", "statusCode 18"), events);
    }

    @Test
    public void connectRunsToReadyAndRefusesASecondConnect() {
        connectReady();
        assertEquals(List.of(1, 99, 100, 3), states());
        // The first two connect states are events 0 and 1, so the MTU result must be the third
        // event and the notify result the fourth.
        assertTrue(events.get(2).startsWith("setMTUSuccess"));
        assertEquals("notifySuccess " + MAC, events.get(3));
        // A second connect to a device that is already connected returns 2.
        assertEquals(2, manager.connect(MAC));
    }

    @Test
    public void unreachableDeviceFails() {
        BluetoothDevice device = device(MAC);
        manager.connect(MAC);
        Set<BluetoothGatt> refused = new HashSet<>();
        assertTrue(await(() -> {
            // Iterates a copy so the list may grow while refusals are delivered; the set makes
            // each GATT get its status 133 disconnect only once, however many times the poll runs.
            for (BluetoothGatt gatt : new ArrayList<>(shadowOf(device).getBluetoothGatts())) {
                if (refused.add(gatt)) {
                    shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
                }
            }
            return states().contains(4);
        }));
        List<Integer> states = states();
        // Only the last two states are checked, because how many come before them depends on how
        // many GATTs were refused.
        assertEquals(List.of(2, 4), states.subList(states.size() - 2, states.size()));
    }

    @Test
    public void deviceWithoutTheServiceNeverGetsReady() {
        manager.connect(MAC);
        // A peripheral that offers a different service UUID must end at state 101 without ever
        // reaching 100.
        accept(device(MAC), service(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), true));
        assertTrue(awaitEvent("connectState=101"));
        assertFalse(states().contains(100));
    }

    @Test
    public void refusedNotifySendsNotifyFailure() {
        manager.connect(MAC);
        // Without the 2902 descriptor on the notify characteristic, enabling notifications must
        // end in notifyFailure.
        accept(device(MAC), service(SERVICE, false));
        assertTrue(awaitEvent("notifyFailure " + MAC));
    }

    @Test
    public void notificationsAreReceivedAsHex() {
        BluetoothGatt gatt = connectReady();
        // The bytes 0x0a and 0xff must arrive as "0aff", two lowercase digits per byte.
        example.BleExample.notify(gatt, new byte[] {0x0a, (byte) 0xff});
        assertTrue(awaitEvent("receivedValue"));
        assertEquals("receivedValue {bytes=0aff, deviceMac=" + MAC + "}", events.get(events.size() - 1));
    }

    @Test
    public void writeSendsItsOutcomeAndRefusesBadInput() {
        BluetoothGatt gatt = connectReady();
        // Each of these is refused with 0: empty text, a non-hex digit, an odd digit count, an
        // empty address, and an address that is not connected.
        assertEquals(0, manager.writeData("", MAC));
        assertEquals(0, manager.writeData("0g", MAC));
        assertEquals(0, manager.writeData("012", MAC));
        assertEquals(0, manager.writeData("01", ""));
        assertEquals(0, manager.writeData("01", OTHER));

        assertEquals(1, manager.writeData("0102ff", MAC));
        assertTrue(awaitEvent("writeState"));
        // Three bytes written give current and total of 3, and the peripheral must have received
        // exactly those bytes.
        assertEquals("writeState {result=100, current=3, total=3, deviceMac=" + MAC + "}", events.get(events.size() - 1));
        assertArrayEquals(new byte[] {1, 2, (byte) 0xff}, shadowOf(gatt).getLatestWrittenBytes());

        // A write status of 133 must turn into result=2.
        shadowOf(gatt).setWriteCharacteristicResult(133);
        assertEquals(1, manager.writeData("01", MAC));
        assertTrue(awaitEvent("result=2"));
    }

    @Test
    public void disconnectEndsTheConnection() {
        connectReady();
        assertEquals(0, manager.disconnect(""));
        assertEquals(0, manager.disconnect(OTHER));
        assertEquals(0, manager.connect(""));
        assertEquals(1, manager.disconnect(MAC));
        assertTrue(awaitEvent("connectState=101"));
        // States 0 to 3 came from connectReady, so the disconnect must add 102 then 101 at indexes
        // 4 and 5.
        assertEquals(List.of(102, 101), states().subList(4, 6));
        // Once disconnected, the address is refused for writes.
        assertEquals(0, manager.writeData("01", MAC));

        assertEquals(1, manager.connect(MAC));
        accept(device(MAC), service(SERVICE, true));
        // The reconnect adds four more states, taking the count from 6 to 10, and disconnectAll
        // must then add exactly 102 and 101.
        assertTrue(await(() -> states().size() == 10));
        manager.disconnectAll();
        assertTrue(await(() -> states().size() == 12));
        assertEquals(List.of(102, 101), states().subList(10, 12));
    }
}
