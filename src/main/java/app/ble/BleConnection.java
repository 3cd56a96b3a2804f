/*
 * Manages one GATT link through the Nordic BleManager and turns its events into Message objects
 * for a BleMessageListener. Service discovery fills the write and notify characteristics.
 * initialize then raises the MTU and enables notifications in one atomic queue. Incoming
 * notifications are hex-encoded and passed on as what 6. writeBytes sends data without response
 * and reports the outcome as what 4 with a result map. Each callback calls the listener directly
 * from inside the library callback.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import no.nordicsemi.android.ble.BleManager;

import no.nordicsemi.android.ble.callback.DataReceivedCallback;

import no.nordicsemi.android.ble.data.Data;

import java.util.HashMap;
import java.util.UUID;

public class BleConnection extends BleManager {

    /**
     * Receives every Message built here. In BleDeviceManager this is the manager itself, which
     * reposts each one to its handler.
     */
    private final BleMessageListener listener;

    /**
     * Both characteristics are set during service discovery and cleared on invalidation, so
     * requests that use them assume discovery has succeeded.
     */
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattCharacteristic writeCharacteristic;



    public BleConnection (Context context, BleMessageListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public void log(int priority, String msg) {
        Log.println(priority, "NordicBleManager", msg);
    }

    @Override
    public int getMinLogPriority() {
        return Log.VERBOSE;
    }


    /**
     * Looks up the custom service and both characteristics. Returning false makes the library
     * treat the device as unsupported, so initialize runs only when both were found.
     */
    @Override
    protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));
        if (service != null) {
            writeCharacteristic = service.getCharacteristic(UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb"));
            notifyCharacteristic = service.getCharacteristic(UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb"));
        }

        return writeCharacteristic != null && notifyCharacteristic != null;
    }

    @Override
    protected void onServicesInvalidated() {
        // Cleared so that a handle from an earlier link is not reused after reconnection; the next
        // discovery fills them again.
        writeCharacteristic = null;
        notifyCharacteristic = null;
    }

    /**
     * Called by the library after a supported service is found. The atomic queue keeps the MTU
     * request and the notification enable together, with no other requests in between, and runs
     * them in that order.
     */
    @Override
    protected void initialize() {
        BleConnection self = this;
        // Notifications arriving on the write characteristic go to a no-op callback, so their data
        // is dropped.
        setNotificationCallback(writeCharacteristic)
                .with((device, data) -> ignoreNotifyValue(device, data));
        beginAtomicRequestQueue()
                .add(requestMtu(128)
                    .with((device, value)-> self.onMtuChanged(device, value))
                    .done((device) -> self.onMtuSet(device))
                    .fail((device, value) -> self.onMtuNotSupported(device, value))
                )
              .add(enableNotifications(notifyCharacteristic)
                    .with((device, data) -> self.onNotifyEnabled(device, data))
                    .done((device) -> self.onNotifySuccess(device))
                    .fail((device, code) -> self.onNotifyFailed(device,code))
                        )
             .done((device)-> self.onInitialized(device))
            .enqueue();
        // Each notification becomes a map of deviceMac and the payload as a hex string, sent as
        // what 6, which the manager emits as receivedValue.
        setNotificationCallback(notifyCharacteristic).with(new DataReceivedCallback() {
            @Override
            public void onDataReceived(BluetoothDevice device, Data data) {
                HashMap event = new HashMap();
                event.put("deviceMac", device.getAddress());
                event.put("bytes", HexUtil.toHex(data.getValue()));

                Message message = new Message();
                message.what = 6;
                message.obj = event;
                listener.handleMessage(message);
            }
        });
    }

    private static void ignoreNotifyValue(BluetoothDevice device, Data data) { }

    private void onMtuChanged(BluetoothDevice device, int mtu) {
        log(Log.INFO, device.getAddress() + " MTU set to " + mtu);
    }

    /**
     * Sent as what 20, with the device address as obj.
     */
    private void onMtuSet(BluetoothDevice device) {
        Message message = new Message();
        message.what = 20;
        message.obj = device.getAddress();
        listener.handleMessage(message);
    }

    /**
     * what 21 reaches the manager as a bare statusCode event, so the address placed in obj is not
     * passed on from there.
     */
    private void onMtuNotSupported(BluetoothDevice device, int mtu) {
        log(Log.WARN, device.getAddress() + " Requested MTU not supported: " + mtu);
        Message message = new Message();
        message.what = 21;
        message.obj = device.getAddress();
        listener.handleMessage(message);
    }

    private void onNotifyEnabled(BluetoothDevice device, Data data) {
        log(Log.INFO, device.getAddress() + " enable notify");
    }

    /**
     * what 22 and what 23 report the outcome of the notification enable, each carrying the device
     * address.
     */
    private void onNotifySuccess(BluetoothDevice device) {
        Message message = new Message();
        message.what = 22;
        message.obj = device.getAddress();
        listener.handleMessage(message);
    }

    private void onNotifyFailed(BluetoothDevice device, int code) {
        log(Log.WARN, device.getAddress() + " notify fail: " + code);
        Message message = new Message();
        message.what = 23;
        message.obj = device.getAddress();
        listener.handleMessage(message);
    }

    private void onInitialized(BluetoothDevice device) {
        log(Log.INFO, device.getAddress() + " initialized");
    }

    /**
     * Reports a completed write as what 4 with result 100. current and total are both the full
     * byte count, so a 20-byte write gives 20 and 20.
     */
    private void onWriteSuccess(byte[] bytes, BluetoothDevice device) {
        HashMap map = new HashMap();
        map.put("deviceMac", device.getAddress());
        map.put("result", 100);
        map.put("current", bytes.length);
        map.put("total", bytes.length);
        Message message = new Message();
        message.what = 4;
        message.obj = map;
        listener.handleMessage(message);
    }

    /**
     * Failure uses the same what 4, with result 2 and the library's status code in errorCode.
     */
    private void onWriteFailed(BluetoothDevice device, int code) {
        HashMap map = new HashMap();
        map.put("deviceMac", device.getAddress());
        map.put("result", 2);
        map.put("errorCode", code);
        Message message = new Message();
        message.what = 4;
        message.obj = map;
        listener.handleMessage(message);
    }

    /**
     * Uses write without response, so no acknowledgement is requested from the device. bytes is
     * captured so the success report can give its length.
     */
    public void writeBytes(byte[] bytes) {
        BleConnection self = this;
        writeCharacteristic(writeCharacteristic, bytes, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
                .done((device)->self.onWriteSuccess(bytes, device))
                .fail((device, code) -> self.onWriteFailed(device,code))
                .enqueue();
    }

}
