/*
 * Receives the Messages that a BleConnection builds for its owner.
 */
package app.ble;

import android.os.Message;

interface BleMessageListener {
    public void handleMessage(Message msg);
}
