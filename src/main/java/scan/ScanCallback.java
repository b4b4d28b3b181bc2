package scan;

import android.bluetooth.BluetoothDevice;

/**
 * Receives every advertising packet that a scan sees.
 */
public interface ScanCallback {
    /**
     * When called from RemoteConnection, scanData is never null.
     */
    void onDeviceScanned(BluetoothDevice device, int rssi, byte[] scanData);
}
