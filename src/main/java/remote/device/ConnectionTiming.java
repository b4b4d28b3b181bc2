package remote.device;

import android.bluetooth.BluetoothAdapter;

/**
 * The scan cycle: scan for the duration, start again every interval. Restarting keeps Android
 * from cutting a long scan down, and stays far below its five scan starts in 30 seconds.
 */
public class ConnectionTiming {
    private static final long INTERVAL = 10000; // ms
    /**
     * Until configure runs, the scan fills the whole interval.
     */
    private long duration = INTERVAL;

    // Controllers that filter in hardware scan without a pause; others rest a second a cycle.
    public void configure(BluetoothAdapter adapter) {
        // Either 10000 ms of scanning per cycle, or 9000 ms followed by a 1000 ms rest. adapter
        // must not be null.
        duration = adapter.isOffloadedFilteringSupported() ? INTERVAL : INTERVAL - 1000;
    }

    public long getInterval() {
        return INTERVAL;
    }

    public long getDuration() {
        return duration;
    }
}
