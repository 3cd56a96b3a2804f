package x2;

/**
 * Receives every event of BleDeviceManager; the phone app hands one in with init.
 */
public interface EventSink {
    void send(String event, Object value);
}
