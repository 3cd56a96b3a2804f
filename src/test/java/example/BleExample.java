/*
 * Supplies the shared harness for the BLE tests and a runnable walkthrough. start prepares a fresh
 * manager whose events go into one static list; advertise, service, accept and notify play the
 * peripheral through Robolectric's shadows; await polls the main looper until a condition holds.
 * startScan must come before advertise, because advertise reaches only registered scan callbacks.
 * connect must come before accept, which waits for a GATT the manager opened. Because events is
 * static, every start clears it.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import app.ble.BleDeviceManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the phone app that calls app.ble, and one "Colourful-01" peripheral through Robolectric's
 * own Bluetooth shadows. Run: mvn test -Dtest=BleExample
 */
@RunWith(RobolectricTestRunner.class)
public class BleExample {
    public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Every event the manager sent, as "name value". */
    public static final List<String> events = new ArrayList<>();

    /** Enables Bluetooth, grants its permissions and hands the app and an event sink to a new manager. */
    public static BleDeviceManager start() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        events.clear();
        // Clearing the singleton field makes getInstance build a new manager, so init runs again
        // for each test.
        BleDeviceManager.instance = null;
        BleDeviceManager manager = BleDeviceManager.getInstance();
        // Each event is printed and stored as its name, a space and the value's toString, which is
        // the text tests match against.
        manager.init(application, (event, value) -> {
            System.out.println(event + " " + value);
            events.add(event + " " + value);
        });
        return manager;
    }

    /** A device that advertises under name (none when null), seen by every running scan. */
    public static BluetoothDevice advertise(String mac, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // A null name gives zero name bytes, so the record still ends with a name field of length
        // 1 that holds only its type byte.
        byte[] local = name == null ? new byte[0] : name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[5 + local.length];
        // Two AD structures in the standard advertising layout: length 2, type 0x01 (flags), value
        // 0x06; then length name+1, type 0x09 (complete local name), then the name bytes.
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (local.length + 1);
        record[4] = 0x09;
        System.arraycopy(local, 0, record, 5, local.length);
        // The RSSI of -60 is what the tests expect back as ble_rssi.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -60, 0L);
        // Only callbacks registered at this moment see the result, so with no scan running the
        // advertisement reaches no one.
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return device;
    }

    /** A peripheral's service with the write and notify characteristics, the latter with or without its 2902 descriptor. */
    public static BluetoothGattService service(UUID uuid, boolean withDescriptor) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // Leaving out the 2902 descriptor is how tests make enabling notifications fail.
        if (withDescriptor) {
            notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(notify);
        return service;
    }

    /** Answers the GATT that the manager opened to device, as a peripheral that offers service. */
    public static BluetoothGatt accept(BluetoothDevice device, BluetoothGattService service) {
        // The wait's result is not checked: if no GATT was opened within 5 s, the get with index
        // size-1 throws.
        await(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The newest GATT is taken because a device may hold several from earlier attempts.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        // The service is registered before notifyConnection so that it is already there when the
        // manager discovers services.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(device.getAddress());
        return gatt;
    }

    /** The peripheral notifies bytes on fff4. */
    public static void notify(BluetoothGatt gatt, byte[] bytes) {
        BluetoothGattCharacteristic notify = gatt.getService(SERVICE).getCharacteristic(NOTIFY);
        // Calls the callback directly, with the bytes as the value, as if the peripheral had
        // notified.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, bytes);
    }

    /** Runs the main looper in a short real-time poll until condition holds, for at most 5 s. */
    public static boolean await(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // Idling runs everything posted to the main looper, so callbacks delivered there take
            // effect before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The condition is checked before the deadline, so a condition that already holds
            // returns true even when a round ran past 5 s.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // The short real sleep gives work outside the main looper time to progress between
                // rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Waits until an event that holds text has come. */
    public static boolean awaitEvent(String text) {
        // Searches every event since start, so an event sent earlier in the same test also
        // satisfies the wait.
        return await(() -> events.stream().anyMatch(e -> e.contains(text)));
    }

    @Test
    public void run() {
        BleDeviceManager manager = start();
        String mac = "00:11:22:33:44:01";
        // The results of these waits are ignored; the walkthrough only prints events as they
        // arrive.
        manager.startScan(10000);
        awaitEvent("statusCode 17");
        BluetoothDevice device = advertise(mac, "Colourful-01");
        advertise("00:11:22:33:44:02", "Thermometer");
        awaitEvent("deviceList");
        manager.stopScan();

        manager.connect(mac);
        BluetoothGatt gatt = accept(device, service(SERVICE, true));
        awaitEvent("connectState=3");

        notify(gatt, new byte[] {0x0a, 0x0b});
        awaitEvent("receivedValue");

        manager.writeData("0102", mac);
        awaitEvent("writeState");

        manager.disconnect(mac);
        awaitEvent("connectState=101");
    }
}
