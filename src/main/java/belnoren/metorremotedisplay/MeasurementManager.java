/*
 * Process-wide holder that turns incoming advertisement packets into queued samples, tracks
 * sequence gaps for loss statistics and derives connection status from packet and sample timing.
 * onPacket feeds values through the sample queue and the shared Measurement buffer, measure later
 * polls the queue and scales the result, and getLatestValue, the percent getters and advanceState
 * read the timestamps and counters these two update. In demo mode packets are ignored and values,
 * battery level and offsets come from DemoSource. setDemoMode calls reset so the two sources share
 * no state.
 */
package belnoren.metorremotedisplay;

import android.util.Log;

import remote.device.ByteUtils;
import remote.device.Measurement;
import remote.device.ModeInfo;
import remote.device.StatusFlags;
import remote.device.StatusFrame;

public class MeasurementManager {

    /**
     * Shared between onPacket, which applies device status and mode, and measure, which reads
     * display values and scaling.
     */
    private final Measurement buffer;
    private final SampleQueue monitor;
    private final DemoSource demoSource;

    /**
     * lastValue is the last scaled result of measure and lastInput its unscaled input; lastUpdate
     * is that sample's time, -1 after reset.
     */
    private double lastValue = Double.NaN;
    private double lastInput = Double.NaN;
    private int level = 0;
    private long lastUpdate = 0;

    private boolean demoMode;
    /**
     * state is recomputed by updateState for each packet; connectionState is changed only by
     * advanceState.
     */
    private ConnectionState state;
    private ConnectionState connectionState;

    /**
     * expectedSeq is the next sequence byte, count the packets accounted for, lostCount samples
     * never recovered and missedTotal sequences not received directly; the three counters restart
     * once count passes 100.
     */
    private long lastPacketTime = -1;
    private byte expectedSeq;
    private int count;
    private int lostCount, missedTotal;
    private double lostPercent, missedPercent;

    public boolean gradeAlert;
    private static MeasurementManager instance = null;

    private MeasurementManager() {
        buffer = new Measurement();
        monitor = new SampleQueue();
        demoSource = new DemoSource();
        demoMode = false;
        gradeAlert = false;
        reset();
    }

    /**
     * With samples pending, status becomes MEASUREMENT_STOP if the last measured sample is over
     * one second old, otherwise SWITCHED_TO_MEASUREMENT_PAUSE; before any sample is measured
     * (lastUpdate -1) the previous status is kept.
     */
    private void updateState() {

        if (demoMode) {
            state = ConnectionState.MEASURING;
        }
        if (monitor.hasPending()) {
            if (lastUpdate == -1)
                return;
            state = (System.currentTimeMillis() - lastUpdate > 1000) ? ConnectionState.MEASUREMENT_STOP : ConnectionState.SWITCHED_TO_MEASUREMENT_PAUSE;
        } else {
            state = ConnectionState.MEASURING;
        }
    }

    /**
     * Lazily creates the single instance on the first call.
     */
    public static MeasurementManager getInstance() {
        if (instance == null) {
            instance = new MeasurementManager();
        }
        return instance;
    }

    public void onPacket(AdvPacket packet) {
        if (demoMode)
            return;
        if (packet.getType() == AdvPacket.PacketType.ADV_MULTI_MEASUREMENT) {
            MultiPacket mp = packet.getMultiPacket();
            if (mp == null) {
                Log.w("Metor", "Received invalid multi-measurement packet");
                return;
            }
            lastPacketTime = System.currentTimeMillis();
            updateState();
            boolean stop = (state == ConnectionState.MEASUREMENT_STOP);
            // All three counters at zero mark the first packet since reset, so all four values are
            // queued oldest first, from values[3] down to values[0], and count starts at 4.
            if (count == 0 && expectedSeq == 0 && lostCount == 0) {
                for (int i = 3; i > -1; i--) {
                    monitor.addValue(mp.values[i], stop, buffer, mp.flags);
                }
                expectedSeq = (byte) (mp.sequence + 1);
                count += 4;
            } else {
                // In-order packet: only values[0], the newest, is new.
                if (expectedSeq == mp.sequence) {
                    monitor.addValue(mp.values[0], stop, buffer, mp.flags);
                    expectedSeq++;
                    count++;
                } else {
                    // After a gap each multi packet still carries up to three earlier values, so
                    // min(delta, 3) of them are replayed before values[0]. Example: a delta of 2
                    // queues values[2], values[1], values[0]; if the queue accepts both older ones
                    // addedSamples is 2 and lostCount is unchanged, while missedTotal grows by 2
                    // and count by 3.
                    int delta = ByteUtils.wrappedDelta(expectedSeq, mp.sequence);

                    Log.w("Metor", "Updating lost packets");
                    int availableSamples = Math.min(delta, 3);
                    int addedSamples = 0;
                    for (int i = availableSamples; i > -1; i--) {
                        if (monitor.addValue(mp.values[i], stop, buffer, mp.flags) && (i != 0)) {
                            addedSamples++;
                        }
                    }
                    if (delta > addedSamples) {
                        lostCount += delta - addedSamples;
                    }
                    missedTotal += delta;
                    count += delta + 1;
                    expectedSeq = (byte) (mp.sequence + 1);
                }
            }
        } else if (packet.getType() == AdvPacket.PacketType.ADV_MEASUREMENT) {
            MeasurementPacket mp = packet.getMeasurementPacket();

            if (mp == null) {
                Log.w("Metor", "Received invalid measurement packet");
                return;
            }
            lastPacketTime = System.currentTimeMillis();
            // When applyStatus returns true the queued samples are dropped before this packet's
            // value is added.
            if (mp.type == AdvPacket.DataFormat.DRO2_FULL_V1.code) {
                if (buffer.applyStatus((StatusFrame) mp.data)) {
                    monitor.clear();
                }
            } else if (mp.type == AdvPacket.DataFormat.DRO2_PART_V1.code) {
                buffer.applyMode((ModeInfo) mp.data);
            }

            updateState();
            boolean stop = state == ConnectionState.MEASUREMENT_STOP;
            monitor.addValue(mp.value, stop, buffer, mp.flags);
            if (count == 0 && expectedSeq == 0 && lostCount == 0) {
                expectedSeq = (byte) (mp.sequence + 1);
                count = 1;
            } else {
                if (expectedSeq == mp.sequence) {
                    expectedSeq++;
                    count++;
                } else {
                    // Single measurement packets carry no history, so every skipped sequence
                    // counts as both lost and missed.
                    int delta = ByteUtils.wrappedDelta(expectedSeq, mp.sequence);
                    Log.w("Metor", "Updating lost packet");
                    expectedSeq = (byte) (mp.sequence + 1);
                    lostCount += delta;
                    missedTotal += delta;
                    count += delta + 1;
                }
            }
        }

        // Restarting the counters keeps the percentages recent; expectedSeq is kept, so the next
        // packet is checked against it unless expectedSeq happens to be 0, which takes the
        // first-packet path.
        if (count > 100) {
            count = 0;
            lostCount = 0;
            missedTotal = 0;
        }
    }

    /**
     * Packets count as received for 10 seconds after the last one.
     */
    public boolean isReceiving() {
        return lastPacketTime != -1 && System.currentTimeMillis() - lastPacketTime < 10000;
    }

    public boolean isDemoMode() {
        return demoMode;
    }

    public byte getBatteryLevel() {
        if (demoMode)
            return demoSource.getBatteryLevel();
        else
            return buffer.getBatteryLevel();
    }

    /**
     * Returns the unscaled input of the last measure call, or NaN once no packet has arrived for
     * 250 ms; in demo mode it calls measure itself, which advances the demo value and timestamps.
     */
    public double getLatestValue() {
        if (demoMode) {
            return measure(null);
        } else {
            if (lastPacketTime == -1) {
                return Double.NaN;
            }
            if (System.currentTimeMillis() - lastPacketTime > 250) {
                return Double.NaN;
            }
            return lastInput;
        }
    }

    /**
     * The ratio is refreshed only once count exceeds 10, otherwise the cached value is returned;
     * e.g. 3 lost out of 50 gives 6.0.
     */
    public double getLostPercent() {
        if (demoMode)
            return 0;
        else {
            if (count > 10) {
                lostPercent = 100d * lostCount / count;
            }
            return lostPercent;
        }
    }

    public double getMissedPercent() {
        if (demoMode)
            return 0;
        else {
            if (count > 10) {
                missedPercent = 100d * missedTotal / count;
            }
            return missedPercent;
        }
    }


    public long getBufferTime() {
        return buffer.getTimestamp();
    }

    /**
     * In demo mode a new value is drawn at most every 100 ms. Otherwise each call consumes one
     * queued sample; with nothing queued the last value is repeated for up to one second after its
     * sample time, then NaN. A snapshot with index 0 gives NaN without changing the stored state.
     */
    public double measure(StatusFlags flags) {


        double raw;
        long sampleTime;

        if (demoMode) {
            if (flags != null) {
                flags.bits = 0x01;
            }
            if (System.currentTimeMillis() - lastUpdate <= 100) {
                return lastValue;
            }
            raw = demoSource.getValue();
            sampleTime = System.currentTimeMillis();
        } else {
            SampleQueue.Snapshot measurement = monitor.poll();
            if (measurement == null) {
                if (lastUpdate != -1 && System.currentTimeMillis() - lastUpdate <= 1000) {
                    return lastValue;
                }
                return Double.NaN;
            }

            if (measurement.index == 0) {
                return Double.NaN;
            }
            raw = buffer.getDisplayValue(measurement.index);
            sampleTime = measurement.time;
            if (flags != null) {
                flags.bits = measurement.flags.bits;
            }

        }
        // The level comes from the unscaled input and then selects the scaling, so countSteps has
        // to run before scaleValue.
        lastInput = raw;
        level = buffer.countSteps(raw);
        lastValue = buffer.scaleValue(raw, level);
        lastUpdate = sampleTime;
        return lastValue;
    }

    public boolean isSimulating() {
        return demoMode;
    }

    public void reset() {
        monitor.clear();
        lastValue = Double.NaN;
        lastInput = Double.NaN;
        lastUpdate = -1;
        level = 0;
        state = ConnectionState.MEASUREMENT_STOP;
        connectionState = ConnectionState.NO_CONNECTION;
        lastPacketTime = -1;
        expectedSeq = 0;
        count = 0;
        lostCount = 0;
        missedTotal = 0;
        lostPercent = 0;
        missedPercent = 0;
    }

    public boolean hasDeviceOffset() {
        if (demoMode)
            return false;
        return buffer.hasDeviceOffset();
    }

    public boolean hasLocalOffset() {
        if (demoMode)
            return demoSource.isOffsetSet();
        else
            return buffer.isOffsetSet();
    }


    /**
     * Moves connectionState at most one step per call and returns a flag that is true on each
     * transition. While samples are pending it goes from MEASURING or FIRST_STRIKE to
     * SWITCHED_TO_MEASUREMENT_PAUSE, then MEASUREMENT_PAUSE, then MEASUREMENT_STOP once the last
     * sample is over one second old, then NO_CONNECTION after 10 seconds without packets; a later
     * packet leads back to MEASUREMENT_STOP.
     */
    public boolean advanceState() {
        boolean toogleFlag;

        if (demoMode) {
            connectionState = ConnectionState.MEASURING;
            if (System.currentTimeMillis() - lastUpdate > 100) {
                toogleFlag = true;
            } else {
                toogleFlag = false;
            }

        } else {
            if (monitor.hasPending()) {
                switch (connectionState) {
                    case FIRST_STRIKE:
                    case MEASURING:
                        if (lastUpdate == -1) {
                            toogleFlag = false;
                        } else {
                            connectionState = ConnectionState.SWITCHED_TO_MEASUREMENT_PAUSE;
                            toogleFlag = true;
                        }

                        return toogleFlag;
                    case SWITCHED_TO_MEASUREMENT_PAUSE:
                        if (lastUpdate == -1) {
                            toogleFlag = false;
                        } else {
                            connectionState = ConnectionState.MEASUREMENT_PAUSE;
                            toogleFlag = true;
                        }
                        return toogleFlag;
                    case MEASUREMENT_PAUSE:
                        if (lastUpdate == -1) {
                            toogleFlag = false;
                        } else {
                            if (System.currentTimeMillis() - lastUpdate > 1000) {
                                connectionState = ConnectionState.MEASUREMENT_STOP;
                                toogleFlag = true;
                            } else {
                                toogleFlag = false;
                            }
                        }
                        return toogleFlag;
                    case MEASUREMENT_STOP:
                        if (lastPacketTime == -1) {
                            toogleFlag = false;
                        } else {
                            if (System.currentTimeMillis() - lastPacketTime > 10000) {
                                connectionState = ConnectionState.NO_CONNECTION;
                                // Clearing lastPacketTime also makes isReceiving false and holds
                                // NO_CONNECTION until onPacket sets it again.
                                lastPacketTime = -1;
                                toogleFlag = true;
                            } else {
                                toogleFlag = false;
                            }
                        }
                        return toogleFlag;

                    case NO_CONNECTION:
                        if (lastPacketTime != -1) {
                            connectionState = ConnectionState.MEASUREMENT_STOP;
                            toogleFlag = true;
                        } else {
                            toogleFlag = false;
                        }
                        return toogleFlag;
                    default:
                        toogleFlag = true;
                        break;
                }
            } else {

                toogleFlag = true;
            }

            // Reached only with no samples pending; the flag is true and the state alternates
            // between FIRST_STRIKE and MEASURING on each call.
            if (connectionState == ConnectionState.FIRST_STRIKE) {
                connectionState = ConnectionState.MEASURING;
            } else {
                connectionState = ConnectionState.FIRST_STRIKE;
            }
        }

        return toogleFlag;
    }


    /**
     * reset runs before the flag changes, so queued samples, timestamps and counters from one
     * source never carry into the other.
     */
    public void setDemoMode(boolean enable) {
        reset();
        lostPercent = 0;
        missedPercent = 0;
        demoMode = enable;
    }

    public void setOffset(double value) {
        if (demoMode) {
            demoSource.setOffset(value);
        } else {
            buffer.setOffset(value);
        }
    }

    /**
     * Target 0 needs an exact match; a positive target matches any level at or above it and a
     * negative one any level at or below it, e.g. target -2 matches levels -2 and -5 but not -1.
     */
    public boolean matchesLevel(int targetLevel) {
        if (targetLevel == 0) {
            return (level == targetLevel);
        } else if (targetLevel > 0) {
            return (targetLevel <= level);
        } else {
            return (targetLevel >= level);
        }
    }

    enum ConnectionState {
        FIRST_STRIKE,
        MEASURING,
        SWITCHED_TO_MEASUREMENT_PAUSE,
        MEASUREMENT_PAUSE,
        MEASUREMENT_STOP,
        NO_CONNECTION;
    }
}
