package remote.device;

import android.bluetooth.BluetoothDevice;
import android.content.res.Resources;
import android.os.Bundle;

import belnoren.metorremotedisplay.AdvPacket;
import belnoren.metorremotedisplay.R;

/**
 * A receiver as its pairing packet describes it; code 0 is the demo device.
 */
public class DeviceInfo {
    public String address;
    public byte deviceCode;
    /**
     * Empty rather than null, so describe and save need no null check.
     */
    public String deviceName = "";
    public byte vendor;
    public int serialNumber;
    public int firmwareVersion;
    public byte pairingMode;

    // null: no device.
    public DeviceInfo(BluetoothDevice device) {
        // A null device leaves the address null, which isRegistered treats as no device.
        address = device == null ? null : device.getAddress();
    }

    // Reads what toBundle wrote; resources are not needed for that.
    public DeviceInfo(Bundle bundle, Resources resources) {
        this((BluetoothDevice) null);
        address = bundle.getString("address");
        // Bundle.getByte gives 0 for a missing key, which is the demo code.
        deviceCode = bundle.getByte("deviceCode");
        // A missing or null name becomes "".
        deviceName = bundle.getString("deviceName", "");
        vendor = bundle.getByte("vendor");
        serialNumber = bundle.getInt("serialNumber");
        firmwareVersion = bundle.getInt("firmwareVersion");
        pairingMode = bundle.getByte("pairingMode");
    }

    /**
     * The keys must match those read by the Bundle constructor.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("address", address);
        bundle.putByte("deviceCode", deviceCode);
        bundle.putString("deviceName", deviceName);
        bundle.putByte("vendor", vendor);
        bundle.putInt("serialNumber", serialNumber);
        bundle.putInt("firmwareVersion", firmwareVersion);
        bundle.putByte("pairingMode", pairingMode);
        return bundle;
    }

    // The text shown as the device name.
    public String describe(Resources resources) {
        if (isDemo()) {
            return resources.getString(R.string.s_demo_device);
        }
        // For example, "Name #42".
        return deviceName + " #" + serialNumber;
    }

    public boolean isDemo() {
        // A newly built DeviceInfo has code 0, so it counts as the demo until a code is set.
        return deviceCode == 0;
    }

    // A real device is stored.
    public boolean isRegistered() {
        // A demo device with an address is still not registered.
        return address != null && !isDemo();
    }

    // Measurement packets carry the sender's serial number as their value.
    public boolean matches(AdvPacket packet) {
        // Only the serial number is compared. The address plays no part.
        return packet.getValue() == serialNumber;
    }
}
