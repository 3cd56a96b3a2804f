/*
 * Process-wide singleton that scans for BLE peripherals, keeps one BleConnection per MAC address,
 * and forwards scan, connection, write and notification events to an EventSink. Connection
 * observer callbacks and BleConnection messages all become Messages posted to messageHandler,
 * whose switch maps each what code to a named event. init must run before scanning or connecting,
 * since it supplies the Application, the sink and the scan settings. Scan results are filtered by
 * name and cached in scannedDevices, which connect also uses to resolve a MAC to a device.
 */
package app.ble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import no.nordicsemi.android.ble.observer.ConnectionObserver;

import no.nordicsemi.android.support.v18.scanner.ScanCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import x2.EventSink;

public class BleDeviceManager implements ConnectionObserver, BleMessageListener {

    /**
     * Assigned lazily by getInstance.
     */
    public static BleDeviceManager instance = null;

    private Application application;
    private EventSink eventSink;

    private ScanSettings scanSettings;

    /**
     * Guards stopScan so the scanner is stopped and what 18 is sent only while a scan is running.
     * A scan failure also clears it.
     */
    private boolean scanning = false;

    // 扫描到的设备存储
    private HashMap scannedDevices = new HashMap<String, ScanResult>();
    /**
     * Keyed by MAC address. connect adds entries and nothing removes them, so after a disconnect
     * the object is kept for reuse.
     */
    private HashMap connections = new HashMap<String, BleConnection>();

    /**
     * A Handler built without a Looper binds to the Looper of the thread that constructs it, so
     * the scan timeout runs there.
     */
    Handler mainHandler = new Handler();

    /**
     * Creates the instance on first call; later calls return the same object.
     */
    public static BleDeviceManager getInstance() {
        if (instance == null) {
            synchronized (BleDeviceManager.class) {
                if (instance == null) {
                    instance = new BleDeviceManager();
                }
            }
        }
        return instance;
    }

    /**
     * Turns what codes into sink events: 1 becomes connectState, 4 writeState, 6 receivedValue, 22
     * and 23 the notify results, and 20 a setMTUSuccess map. 7, 10 to 19 and 21 each become a
     * statusCode carrying the code itself. Any other code is dropped.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1: {
                    eventSink.send("connectState", msg.obj);
                    break;
                }
                case 4: {
                    eventSink.send("writeState", msg.obj);
                    break;
                }
                case 7:
                    eventSink.send("statusCode", msg.what);
                    break;
                case 6: {
                    eventSink.send("receivedValue", msg.obj);
                    break;
                }
                case 22:
                    eventSink.send("notifySuccess", msg.obj);
                    break;
                case 23:
                    eventSink.send("notifyFailure", msg.obj);
                    break;
                case 20: {
                    HashMap map = new HashMap();
                    map.put("setValue", msg.arg1);
                    map.put("mtuValue", msg.arg2);
                    map.put("deviceMac", msg.obj);
                    eventSink.send("setMTUSuccess", map);
                    break;
                }
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 21: {
                    eventSink.send("statusCode", msg.what);
                    break;
                }
            }
        }
    };

    // timeout
    private Runnable scanTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Fires after the startScan timeout, unless stopScan or a scan failure removed it
            // first.
            stopScan();
        }
    };


    // 扫描回调
    private ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onBatchScanResults(List results) {
            super.onBatchScanResults(results);
        }

        // Cancels the pending timeout and clears the flag without calling stopScan, then sends
        // what 18 just as a normal stop does.
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            mainHandler.removeCallbacks(scanTimeoutTask);
            scanning = false;
            Message message = new Message();
            message.what = 18;
            messageHandler.sendMessage(message);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            // Devices without a name are ignored before any other filtering.
            if (device.getName() == null || device.getName().isEmpty()) {
                return;
            }
            Log.e("jdoe","====onScanResult:" + device.getName() + "===" + device.getAddress());
            String address = device.getAddress();
            // Only names containing the keyword, ignoring case, are stored, and only the first
            // result per address. A later result for the same address does not refresh its RSSI or
            // scan record. Each new device resends the full list.
            if (device.getName().toLowerCase().contains("colourful") && !scannedDevices.containsKey(address)) {
                scannedDevices.put(address, result);
                reportDeviceList();
            }
        }
    };

    /**
     * Result of the connect request: connectState 3 on success and 4 on failure. The failure
     * status is not forwarded.
     */
    private void notifyConnectDone(BluetoothDevice device) {
        Message message = new Message();
        message.what = 1;
        HashMap event = new HashMap();
        event.put("deviceMac", device.getAddress());
        event.put("connectState", 3);
        message.obj = event;
        messageHandler.sendMessage(message);
    }

    private void notifyConnectFailed(BluetoothDevice device, int status) {
        Message message = new Message();
        message.what = 1;
        HashMap event = new HashMap();
        event.put("deviceMac", device.getAddress());
        event.put("connectState", 4);
        message.obj = event;
        messageHandler.sendMessage(message);
    }

    // REGION - event listener

    @Override
    public void onDeviceReady(final BluetoothDevice device) {
        // Observer states map to connectState codes: 1 connecting, 99 connected, 100 ready, 102
        // disconnecting, 101 disconnected and 2 failed to connect.
        Log.e("jdoe", "====onDeviceReady:" + device.getAddress());
        Message message = new Message();
        message.what = 1;
        HashMap event = new HashMap();
        event.put("deviceMac", device.getAddress());
        event.put("connectState", 100);
        message.obj = event;
        messageHandler.sendMessage(message);
    }

    @Override
    public void onDeviceFailedToConnect(final BluetoothDevice device, final int status) {
        Message message = new Message();
        message.what = 1;
        HashMap event = new HashMap();
        event.put("deviceMac", device.getAddress());
        event.put("connectState", 2);
        message.obj = event;
        messageHandler.sendMessage(message);
    }

    @Override
    public void onDeviceConnecting(BluetoothDevice device) {
        Message message = new Message();
        message.what = 1;
        HashMap event = new HashMap();
        event.put("deviceMac", device.getAddress());
        event.put("connectState", 1);
        message.obj = event;
        messageHandler.sendMessage(message);
    }

    @Override
    public void onDeviceDisconnecting(BluetoothDevice device) {
        Log.e("jdoe", "====onDeviceDisconnecting:" + device.getAddress());
        Message message = new Message();
        message.what = 1;
        HashMap event = new HashMap();
        event.put("deviceMac", device.getAddress());
        event.put("connectState", 102);
        message.obj = event;
        messageHandler.sendMessage(message);
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device, int status) {
        Log.e("jdoe", "====onDeviceDisconnected:" + device.getAddress());
        Message message = new Message();
        message.what = 1;
        HashMap event = new HashMap();
        event.put("deviceMac", device.getAddress());
        event.put("connectState", 101);
        message.obj = event;
        messageHandler.sendMessage(message);
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        Log.e("jdoe", "====onDeviceConnected:" + device.getAddress());
        Message message = new Message();
        message.what = 1;
        HashMap event = new HashMap();
        event.put("deviceMac", device.getAddress());
        event.put("connectState", 99);
        message.obj = event;
        messageHandler.sendMessage(message);
    }

    // REGION - 连接消息回调处理
    @Override
    public void handleMessage(Message msg) {
        // Reposting sends every event, whatever thread produced it, to eventSink from
        // messageHandler's Looper.
        messageHandler.sendMessage(msg);
    }


    // PUBLIC



    public int connect(String deviceMac) {
        // Returns 0 for an empty MAC, 2 when already connected, and 1 once a connect request is
        // queued. The result arrives later as connectState events.
        if (deviceMac.isEmpty()) {
            return 0;
        }
        BleConnection connection = findConnection(deviceMac);
        if (connection != null && connection.isConnected()) {
            return 2;
        }

        // One BleConnection per MAC is created lazily and then reused.
        if (connection == null) {
            connection = new BleConnection(application, this);
            connection.setConnectionObserver(this);
            connections.put(deviceMac, connection);
        }

        // Device lookup order is the device the connection already holds, then the cached scan
        // result, then the adapter by address. A MAC that was never scanned can therefore still be
        // tried.
        BluetoothDevice device = connection.getBluetoothDevice();
        if (device == null) {
           device = findScannedDevice(deviceMac);
        }
        if (device == null) {
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceMac);
        }
        BleDeviceManager self = this;
        // The request is retried up to 3 times with a 15000 ms timeout. autoConnect false asks for
        // a direct connection.
        connection
                .connect(device)
                .retry(3)
                .timeout(15000L)
                .usePreferredPhy(7)
                .useAutoConnect(false)
                .done((target) -> self.notifyConnectDone(target))
                .fail((target, status) -> self.notifyConnectFailed(target, status))
                .enqueue();

        return 1;
    }

    /**
     * Returns 1 whenever a connection object exists, even one already disconnected, and 0
     * otherwise. The object stays in connections.
     */
    public int disconnect(String deviceMac) {
        if(deviceMac.isEmpty()){
            return 0;
        }

        BleConnection connection = findConnection(deviceMac);
        if (connection != null) {
            connection.disconnect().enqueue();
            return 1;
        }
        return 0;
    }

    /**
     * Queues a disconnect on every known connection, whatever its state.
     */
    public void disconnectAll(){
        Collection all = connections.values();
        for (Iterator iterator = all.iterator(); iterator.hasNext();) {
            BleConnection connection = (BleConnection) iterator.next();
            connection.disconnect().enqueue();
        }
    }


    // REGION - PRIVATE
    BluetoothDevice findScannedDevice(String deviceMac) {
        // A missing MAC and a null entry both give null.
        if (scannedDevices.containsKey(deviceMac)) {
            ScanResult result = (ScanResult)scannedDevices.get(deviceMac);
            if (result != null) {
                return result.getDevice();
            }
        }
        return null;
    }

    // 查找连接
    BleConnection findConnection(String deviceMac) {
        return connections.containsKey(deviceMac)
                ? (BleConnection)connections.get(deviceMac)
                : null;
    }

    /**
     * The Application is kept from the first non-null call only, while the sink is replaced on
     * every call. A report delay of 0 delivers each result through onScanResult rather than in
     * batches.
     */
    public void init(Application application, EventSink eventSink) {
        if (this.application == null) {
            if (application != null) {
                this.application = application;
            }
        }
        this.eventSink = eventSink;

        this.scanSettings = new ScanSettings.Builder()
                .setLegacy(false)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0L)
                .setUseHardwareBatchingIfSupported(false).build();
    }

    public int startScan(int timeoutMs) {
        // Timeouts under 10000 ms are replaced by 20000 ms: 5000 becomes 20000, while 15000 stays.
        if (timeoutMs < 10 * 1000) {
            timeoutMs = 20 * 1000;
        }
        // Stops any running scan and its pending timeout, then clears the cache, so the reported
        // device list starts empty.
        stopScan();
        scannedDevices.clear();

        // Null filters scan for all devices; onScanResult does the name filtering.
        BluetoothLeScannerCompat.getScanner().startScan(null, scanSettings, scanCallback);
        scanning = true;

        Message message = new Message();
        // Emitted as statusCode 17 right after the scan starts.
        message.what = 17;
        messageHandler.sendMessage(message);

        // timeout
        mainHandler.postDelayed(scanTimeoutTask, timeoutMs);

        return 1;
    }

    /**
     * Returns 0 when the hex decodes to null or is empty, or when there is no connection or isConnected() is
     * false. A 1 means the write was issued, and its outcome arrives later as a writeState event.
     */
    public int writeData(String hex, String deviceMac) {
        byte[] data = HexUtil.toBytes(hex);
        if (data == null || hex.length() == 0) {
            return 0;
        }

        BleConnection connection = findConnection(deviceMac);
        if (connection == null || !connection.isConnected()) {
            return 0;
        }

        // The outcome arrives later as a writeState event with result 100 or 2.
        connection.writeBytes(data);
        return 1;
    }

    // 报告查找到的设备列表
    public void reportDeviceList() {
        // Sends the whole cache each time, as one map per device with name, address, hex scan
        // record and RSSI. The order follows the HashMap, not the order of discovery.
        List datas = new ArrayList();
        Collection devices = scannedDevices.values();
        for(Iterator iterator = devices.iterator(); iterator.hasNext();){
            ScanResult data = (ScanResult) iterator.next();
            HashMap map = new HashMap();
            map.put("ble_name", data.getDevice().getName());
            map.put("ble_address", data.getDevice().getAddress());
            map.put("ble_scanRecord", HexUtil.toHex(data.getScanRecord().getBytes()));
            map.put("ble_rssi", data.getRssi());
            datas.add(map);
        }

        eventSink.send("deviceList", datas);
    }

    public void stopScan() {
        // Always cancels the pending timeout. The scanner stop and what 18 happen only while a
        // scan is marked running, so a second call sends nothing.
        mainHandler.removeCallbacks(scanTimeoutTask);
        if (scanning) {
            BluetoothLeScannerCompat.getScanner().stopScan(scanCallback);
            scanning = false;

            Message message = new Message();
            message.what = 18;
            messageHandler.sendMessage(message);
        }

    }

}
