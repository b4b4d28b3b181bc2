/*
 * Stand-in for the BLE measuring receiver, a device that is not rebuilt here. It builds its
 * advertising payloads as AdvPacket parses them and delivers them, as the phone's Bluetooth stack
 * would, to the scan callbacks registered on Robolectric's BluetoothLeScanner shadow.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import java.util.ArrayList;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class Receiver {
    public static final int ADV_MULTI_MEASUREMENT = 0x10;
    public static final int ADV_MEASUREMENT = 0x11;
    public static final int PAIRING_DEVICE_INFO = 0x80;

    public final BluetoothDevice device;
    public final String name;
    public final int serial;

    public Receiver(String address, String name, int serial) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.name = name;
        this.serial = serial;
    }

    // 31 bytes: the flags structure, then the manufacturer data (id 0x04fa) that ends at lastIndex.
    private static byte[] frame(int type, int lastIndex) {
        byte[] p = new byte[31];
        p[0] = 0x02;
        p[1] = 0x01;
        p[2] = 0x06;
        p[3] = (byte) (lastIndex - 3);
        p[4] = (byte) 0xff;
        p[5] = (byte) 0xfa;
        p[6] = 0x04;
        p[7] = (byte) type;
        return p;
    }

    private static void put16(byte[] p, int at, int value) {
        p[at] = (byte) value;
        p[at + 1] = (byte) (value >> 8);
    }

    private static void put32(byte[] p, int at, int value) {
        put16(p, at, value);
        put16(p, at + 2, value >> 16);
    }

    public byte[] pairingInfo(int deviceCode, int vendor, int firmware, int pairingMode) {
        byte[] p = frame(PAIRING_DEVICE_INFO, 24);
        p[8] = (byte) deviceCode;
        byte[] text = name.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, p, 9, Math.min(8, text.length));
        p[17] = (byte) vendor;
        put32(p, 18, serial);
        put16(p, 22, firmware);
        p[24] = (byte) pairingMode;
        return p;
    }

    // A DRO2_FULL_V1 sub-packet: the measuring setup.
    public static byte[] status(int range, int decimalMode, boolean hasOffset) {
        return new byte[] {2, (byte) range, (byte) (range >> 8), (byte) ((decimalMode & 3) << 4 | (hasOffset ? 8 : 0)), 0};
    }

    // A DRO2_PART_V1 sub-packet: the mode (the battery level).
    public static byte[] mode(int mode) {
        return new byte[] {1, 0, (byte) mode};
    }

    public byte[] measurement(int value, int flags, int sequence, byte[] subPacket) {
        byte[] p = frame(ADV_MEASUREMENT, 16 + subPacket.length);
        put32(p, 8, serial);
        put16(p, 12, value);
        p[14] = (byte) flags;
        p[15] = (byte) sequence;
        System.arraycopy(subPacket, 0, p, 16, subPacket.length);
        return p;
    }

    // values[0] is the newest sample.
    public byte[] multi(int[] values, int flags, int sequence) {
        byte[] p = frame(ADV_MULTI_MEASUREMENT, 21);
        put32(p, 8, serial);
        for (int i = 0; i < 4; i++) {
            put16(p, 12 + 2 * i, values[i]);
        }
        p[20] = (byte) flags;
        p[21] = (byte) sequence;
        return p;
    }

    // Hands the payload to every running scan whose filters let it through; returns how many.
    public int advertise(byte[] payload) {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            return 0;
        }
        // RSSI is always -60 here; the phone's stack reports the measured signal strength.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(payload), -60, SystemClock.elapsedRealtimeNanos());
        int delivered = 0;
        // Every matching scan gets onScanResult with CALLBACK_TYPE_ALL_MATCHES; the phone's stack
        // honours each scan's settings, batching results through onBatchScanResults when a report
        // delay is set.
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
            if (scan.scanCallback() != null && matches(scan, result)) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                delivered++;
            }
        }
        return delivered;
    }

    private static boolean matches(ShadowBluetoothLeScanner.ScanParams scan, ScanResult result) {
        if (scan.scanFilters() == null || scan.scanFilters().isEmpty()) {
            return true;
        }
        for (ScanFilter filter : scan.scanFilters()) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }
}
