/*
 * Parses a raw BLE advertisement payload, at construction or in updateFrom, into a packet type, a
 * declared length and a 32-bit raw value, and keeps the payload so the typed getters can decode
 * the rest on demand. getMeasurementPacket, getMultiPacket and getPairingInfo each check the
 * parsed type and return null when it does not match, so callers should branch on getType first. A
 * payload that fails any header check leaves the packet UNDEF with length 0, which isValid reports
 * as false.
 */
package belnoren.metorremotedisplay;

import android.bluetooth.BluetoothDevice;

import remote.device.ByteUtils;
import remote.device.DeviceInfo;
import remote.device.ModeInfo;
import remote.device.StatusFrame;

public class AdvPacket {

    /**
     * Maps the type byte at payload index 7 to a packet kind; codes above 0x7f are stored as
     * negative bytes, which still compare equal because both sides of the comparison are bytes.
     */
    public enum PacketType {
        UNDEF(0x00),
        IDLE(0x01),
        IBEACON(0x02),
        ADV_MULTI_MEASUREMENT(0x10),
        ADV_MEASUREMENT(0x11),
        PAIRING_DEVICE_INFO(0x80),
        ALTBEACON(0xbe);

        public final byte code;

        PacketType(int code) {
            this.code = (byte) code;
        }

        /**
         * Linear search over all constants; any byte without a match yields UNDEF rather than an
         * exception.
         */
        public static PacketType fromCode(byte code) {
            for (PacketType p : values()) {
                if (p.code == code) {
                    return p;
                }
            }
            return UNDEF;
        }
    }

    /**
     * Sub-packet format selector, read from payload index 16 of a measurement packet and matched
     * in parseSubPacket.
     */
    public enum DataFormat {
        NO_CONFIG(0),
        DRO2_PART_V1(1),
        DRO2_FULL_V1(2);

        public final byte code;

        DataFormat(int code) {
            this.code = (byte) code;
        }
    }

    /**
     * device is fixed for the object's life; payload and the parsed fields below are replaced by
     * updateFrom.
     */
    private final BluetoothDevice device;
    private byte[] payload;
    private int rawValue;
    private PacketType type;
    private int length;

    public AdvPacket() {
        device = null;
        payload = null;
        rawValue = 0;
        type = PacketType.UNDEF;
        length = 0;
    }

    public AdvPacket(BluetoothDevice device, byte[] payload) {
        this.device = device;
        this.payload = payload;
        parse();
    }

    /**
     * Resets the parsed fields first, so any failed check leaves UNDEF, length 0 and raw value 0
     * rather than values from a previous payload. The checks require at least 31 bytes, 0x02 at
     * index 0, 0xff at index 4 and a fixed 16-bit identifier in bytes 5 and 6.
     */
    private void parse() {
        rawValue = 0;
        type = PacketType.UNDEF;
        length = 0;
        if (payload == null) {
            return;
        }
        if (payload.length < 31) {
            return;
        }
        if (payload[0] != 0x02) {
            return;
        }
        if (payload[4] != (byte) 0xff) {
            return;
        }

        if (ByteUtils.combineSigned16(payload[6], payload[5]) != 0x04fa) {
            return;
        }
        // payload[3] is a signed byte, so a length byte of 1 gives -1 and one above 0x7f gives a
        // negative length; both make isValid false.
        length = payload[3] - 2;
        type = PacketType.fromCode(payload[7]);

        switch (type) {
            case IDLE:
            case ADV_MULTI_MEASUREMENT:
            case ADV_MEASUREMENT:
                // Measurement and idle packets take the raw value from bytes 8 to 11, passed
                // highest index first; pairing packets take it from bytes 18 to 21, and other
                // types keep 0.
                rawValue = ByteUtils.combine32(payload[11], payload[10], payload[9], payload[8]);
                break;
            case PAIRING_DEVICE_INFO:
                rawValue = ByteUtils.combine32(payload[21], payload[20], payload[19], payload[18]);
                break;
            default:
                break;
        }
    }

    /**
     * Decodes bytes offset+1 to offset+4 by format byte; for DRO2_FULL_V1 bytes 3 and 4 are
     * bit-packed, e.g. encoded byte 0xB5 (1011 0101) gives typeCode 2, decimalMode 3, hasOffset
     * false, extended true, resolution 1. Returns null for NO_CONFIG or an unknown format, so
     * callers must check before casting.
     */
    private Object parseSubPacket(byte type, int offset) {
        if (type == DataFormat.DRO2_FULL_V1.code) {
            StatusFrame extPacket = new StatusFrame();
            // Masking with 0xFFFF turns the signed 16-bit result into the unsigned range 0 to
            // 65535.
            extPacket.range = ByteUtils.combineSigned16(payload[offset + 2], payload[offset + 1]) & 0x0000FFFF;

            byte encoded = payload[offset + 3];

            extPacket.typeCode = (byte) ((encoded >> 6) & 0x03);
            extPacket.decimalMode = (byte) ((encoded >> 4) & 0x03);
            extPacket.hasOffset = ((encoded >> 3) & 0x01) != 0;
            extPacket.extended = ((encoded >> 2) & 0x01) != 0;
            extPacket.resolution = (byte) (encoded & 0x03);

            encoded = payload[offset + 4];
            extPacket.extraFlag = (byte) ((encoded >> 6) & 0x01);
            extPacket.rangeIndex = (byte) ((encoded >> 3) & 0x07);
            extPacket.subtype = (byte) (encoded & 0x07);

            return extPacket;
        } else if (type == DataFormat.DRO2_PART_V1.code) {
            ModeInfo info = new ModeInfo();
            info.flags = payload[offset + 1];
            info.mode = (byte) (payload[offset + 2] & 0x03);
            return info;
        }
        return null;
    }

    /**
     * Compares Bluetooth addresses; false whenever either packet lacks a device, including two
     * default-constructed packets.
     */
    public boolean isSameDevice(AdvPacket packet) {
        return device != null && packet.getDevice() != null && device.getAddress().equals(packet.getDevice().getAddress());
    }

    /**
     * Value from bytes 12-13, flags at 14, sequence at 15 and format at 16; the sub-packet is then
     * decoded from offset 16 of the same payload.
     */
    public MeasurementPacket getMeasurementPacket() {
        if (type == PacketType.ADV_MEASUREMENT && payload != null) {
            MeasurementPacket measurementPacket = new MeasurementPacket();
            measurementPacket.rawValue = rawValue;
            measurementPacket.value = ByteUtils.combine16(payload[13], payload[12]);
            measurementPacket.flags.bits = payload[14];
            measurementPacket.sequence = payload[15];
            measurementPacket.type = payload[16];
            measurementPacket.data = parseSubPacket(measurementPacket.type, 16);
            return measurementPacket;
        }
        return null;
    }

    /**
     * Four 16-bit values from bytes 12 to 19 in pairs, then flags at 20 and sequence at 21.
     */
    public MultiPacket getMultiPacket() {
        if (type == PacketType.ADV_MULTI_MEASUREMENT && payload != null) {
            MultiPacket multiPacket = new MultiPacket();
            multiPacket.values[0] = ByteUtils.combine16(payload[13], payload[12]);
            multiPacket.values[1] = ByteUtils.combine16(payload[15], payload[14]);
            multiPacket.values[2] = ByteUtils.combine16(payload[17], payload[16]);
            multiPacket.values[3] = ByteUtils.combine16(payload[19], payload[18]);
            multiPacket.rawValue = rawValue;
            multiPacket.flags.bits = payload[20];
            multiPacket.sequence = payload[21];
            return multiPacket;
        }
        return null;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * A default-constructed packet yields a placeholder DeviceInfo with no device, code 0 and
     * serial 0. Otherwise only pairing packets decode; the name is up to 8 characters from bytes 9
     * to 16, stopping at the first zero byte, each byte cast straight to a char.
     */
    public DeviceInfo getPairingInfo() {
        if (isEmpty()) {
            DeviceInfo info = new DeviceInfo(null);
            info.deviceCode = 0;
            info.serialNumber = rawValue;
            return info;
        } else {
            if (type == PacketType.PAIRING_DEVICE_INFO && payload != null) {
                DeviceInfo info = new DeviceInfo(device);
                StringBuilder name = new StringBuilder();
                info.deviceCode = payload[8];
                for (int i = 0; i < 8 && payload[i + 9] != 0; i++) {
                    name.append((char) payload[i + 9]);
                }
                info.deviceName = name.toString();
                info.vendor = payload[17];
                info.serialNumber = rawValue;
                info.firmwareVersion = ByteUtils.combineSigned16(payload[23], payload[22]);
                info.pairingMode = payload[24];
                return info;
            } else {
                return null;
            }
        }
    }

    public int getValue() {
        return rawValue;
    }

    public PacketType getType() {
        return type;
    }

    /**
     * True only in the default-constructor state; a payload that failed its checks still leaves a
     * payload reference, so such a packet is not empty.
     */
    public boolean isEmpty() {
        return (device == null && payload == null && rawValue == 0 && type == PacketType.UNDEF && length == 0);
    }

    public boolean isValid() {
        return type != PacketType.UNDEF && length > 0;
    }

    /**
     * Keeps this packet's device and reparses the other packet's payload array, which is shared by
     * reference rather than copied.
     */
    public void updateFrom(AdvPacket other) {
        payload = other.payload;
        parse();
    }
}
