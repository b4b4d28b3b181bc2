/*
 * Keeps one shared settings object that load fills from the "settings" preferences file and save
 * writes back to it. Each key written by save is read by load under the same name. A save followed
 * by a load therefore returns the same values, and keys never saved read as the defaults given in
 * load. Stored values only apply once load has run on the instance that getInstance hands out.
 */
package remote.device;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Process-wide settings, stored in the app's shared preferences.
 */
public class AppSettings {
    private static final String PREFERENCES = "settings";
    /**
     * Stays null until the first getInstance call creates the object.
     */
    private static AppSettings instance = null;

    /**
     * The null address makes isRegistered false until a device is stored or loaded.
     */
    public DeviceInfo device = new DeviceInfo(null);
    public boolean licenceAccepted = false;
    public int audioVolume = 2; // 0..3
    /**
     * Index into Measurement's deadband width table, so the default 1 selects 1 mm.
     */
    public int deadband = 1;    // 0..6

    public static AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    public void load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        licenceAccepted = prefs.getBoolean("licenceAccepted", false);
        audioVolume = prefs.getInt("audioVolume", 2);
        deadband = prefs.getInt("deadband", 1);
        // A fresh DeviceInfo replaces the old one, so an object taken earlier from this field
        // keeps its old values. With no saved code the default 0 loads as the demo device.
        device = new DeviceInfo(null);
        device.address = prefs.getString("device.address", null);
        // save widened the byte to an int with its sign, so this cast gives back the same byte,
        // for example -2 stored and read as -2.
        device.deviceCode = (byte) prefs.getInt("device.code", 0);
        device.deviceName = prefs.getString("device.name", "");
        device.vendor = (byte) prefs.getInt("device.vendor", 0);
        device.serialNumber = prefs.getInt("device.serial", 0);
        device.firmwareVersion = prefs.getInt("device.firmware", 0);
        device.pairingMode = (byte) prefs.getInt("device.pairingMode", 0);
    }

    public void save(Context context) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean("licenceAccepted", licenceAccepted)
                .putInt("audioVolume", audioVolume)
                .putInt("deadband", deadband)
                .putString("device.address", device.address)
                .putInt("device.code", device.deviceCode)
                .putString("device.name", device.deviceName)
                .putInt("device.vendor", device.vendor)
                .putInt("device.serial", device.serialNumber)
                .putInt("device.firmware", device.firmwareVersion)
                .putInt("device.pairingMode", device.pairingMode)
                .apply();
    }
}
