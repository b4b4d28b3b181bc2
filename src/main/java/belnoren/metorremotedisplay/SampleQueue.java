package belnoren.metorremotedisplay;

import java.util.ArrayDeque;

import remote.device.Measurement;
import remote.device.StatusFlags;

/**
 * Samples received but not yet shown, oldest first.
 */
public class SampleQueue {
    /**
     * A full queue rejects new samples and keeps the older ones.
     */
    private static final int CAPACITY = 32;
    private final ArrayDeque<Snapshot> queue = new ArrayDeque<>();

    public static class Snapshot {
        public int index;
        public long time;
        public final StatusFlags flags = new StatusFlags();
    }

    // A stop drops the stale samples first; returns whether the sample was queued.
    public synchronized boolean addValue(int value, boolean stop, Measurement buffer, StatusFlags flags) {
        if (stop) {
            queue.clear();
        }
        if (queue.size() >= CAPACITY) {
            return false;
        }
        Snapshot snapshot = new Snapshot();
        snapshot.index = value;
        snapshot.time = System.currentTimeMillis();
        // The bits are copied, so later changes to the caller's flags leave the snapshot alone.
        snapshot.flags.bits = flags.bits;
        queue.add(snapshot);
        // The timestamp is set only for a queued sample.
        buffer.setTimestamp(snapshot.time);
        return true;
    }

    public synchronized boolean hasPending() {
        return !queue.isEmpty();
    }

    // Takes the oldest sample off the queue, null when none.
    public synchronized Snapshot poll() {
        return queue.poll();
    }

    public synchronized void clear() {
        queue.clear();
    }
}
