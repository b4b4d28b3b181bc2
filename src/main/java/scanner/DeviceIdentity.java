package scanner;

/**
 * Names a scan and what it looks for; a null match value matches any device.
 */
public class DeviceIdentity {
    /**
     * id only names the scan. It never filters devices.
     */
    public final String id;
    public final String deviceName;
    public final String deviceAddress;
    public final Integer manufacturerId;

    public DeviceIdentity(String id, String deviceName, String deviceAddress, Integer manufacturerId) {
        this.id = id;
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
        this.manufacturerId = manufacturerId;
    }
}
