/*
 * Runs Bluetooth LE scans in repeating cycles timed by a main-looper handler, and passes each
 * result that carries a scan record to the one registered callback. startScan builds the filters
 * and starts the first cycle. Each cycle first reposts itself after interval, then restarts the
 * scan, and, when duration is shorter than interval, posts a pause that stops the scan early.
 * interval and duration are read at each cycle start, so a change applies from the next cycle.
 * stopScan removes both pending runnables before stopping, so no cycle restarts the scan
 * afterwards.
 */
package scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import scan.ScanCallback;

/**
 * Scans for advertising packets in cycles and hands each one to the scan callback.
 */
public class RemoteConnection {
    private static RemoteConnection instance = null;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only one callback at a time: each setScanCallback replaces the previous one, so the screen
     * that set it last receives all results.
     */
    private ScanCallback callback;
    private long interval = 10000;
    /**
     * Equal defaults post no pause, so the scan runs the whole cycle; with interval 10000 and
     * duration 9000 it scans 9 s and rests 1 s.
     */
    private long duration = 10000;
    private List<ScanFilter> filters;
    private BluetoothLeScanner scanner;
    /**
     * Tracks the requested state, not whether a scan is active: it stays true while Bluetooth is
     * off and scanner is null.
     */
    private boolean running = false;

    private final android.bluetooth.le.ScanCallback leCallback = new android.bluetooth.le.ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Results without a scan record are dropped because the callback receives the raw
            // record bytes.
            if (callback != null && result.getScanRecord() != null) {
                callback.onDeviceScanned(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
            }
        }
    };

    private final Runnable pause = this::stopLeScan;
    private final Runnable cycle = new Runnable() {
        @Override
        public void run() {
            stopLeScan();
            startLeScan();
        }
    };

    public static RemoteConnection getInstance(Context context) {
        if (instance == null) {
            instance = new RemoteConnection();
        }
        return instance;
    }

    public void setScanCallback(ScanCallback callback) {
        this.callback = callback;
    }

    public void setScanInterval(long interval) {
        this.interval = interval;
    }

    public void setScanDuration(long duration) {
        this.duration = duration;
    }

    // Starting a running scan does nothing.
    public void startScan(DeviceIdentity identity) {
        // While running, a new identity is ignored; its filter takes effect only after stopScan
        // and a new start.
        if (running) {
            return;
        }
        filters = new ArrayList<>();
        // With no match value the filter list stays empty, and Android then reports every
        // advertising device.
        if (identity.deviceName != null || identity.deviceAddress != null || identity.manufacturerId != null) {
            ScanFilter.Builder filter = new ScanFilter.Builder()
                    .setDeviceName(identity.deviceName)
                    .setDeviceAddress(identity.deviceAddress);
            if (identity.manufacturerId != null) {
                // An empty data array matches any payload of that manufacturer id.
                filter.setManufacturerData(identity.manufacturerId, new byte[0]);
            }
            filters.add(filter.build());
        }
        running = true;
        startLeScan();
    }

    // Stopping a stopped scan does nothing.
    public void stopScan(DeviceIdentity identity) {
        if (!running) {
            return;
        }
        running = false;
        // Both runnables must go, or a pending cycle would start the scan again after stop.
        handler.removeCallbacks(pause);
        handler.removeCallbacks(cycle);
        stopLeScan();
    }

    private void startLeScan() {
        // Posted before the scanner check, so a cycle follows even when Bluetooth is off and the
        // scan is retried then.
        handler.postDelayed(cycle, interval);
        // The scanner is null while Bluetooth is off; the next cycle tries again.
        scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner.startScan(filters, settings, leCallback);
        // The pause is posted only when the scan should rest before the next cycle.
        if (duration < interval) {
            handler.postDelayed(pause, duration);
        }
    }

    private void stopLeScan() {
        // The scanner is stopped only while the adapter is on; the reference is cleared either
        // way, so the next start fetches a new scanner.
        if (scanner != null && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            scanner.stopScan(leCallback);
        }
        scanner = null;
    }
}
