package belnoren.metorremotedisplay;

import android.Manifest;
import android.app.ActionBar;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.Map;

import permission.PermissionCheck;

/**
 * 
 *     Runtime permissions, the Bluetooth request and the action bar's device name
 */
public class BaseActivity extends ComponentActivity
{
	/**
	 * Must be set before a permission result arrives, since a refusal puts it in demo mode.
	 */
	protected MeasurementManager measurements;
	protected Resources resources;
	
	/**
	 * Set while the scan permission is missing, from checkPermissions on: nothing scans then.
	 * When the user refuses it, the app runs as a demo only.
	 */
	protected boolean readOnly = false;
	
	/**
	 *     Result handling for the permission request.
	 *     Without the scan permission the app can only show the demo. When it is granted, the
	 *     activity is created anew, so that onCreate sets scanning up with it.
	 */
	private final ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(
			new ActivityResultContracts.RequestMultiplePermissions(),
			(Map<String, Boolean> granted) ->
			{
				// A result without the scan permission, as when only BLUETOOTH_CONNECT was asked
				// for, matches neither branch and changes nothing.
				if (Boolean.FALSE.equals(granted.get(scanPermission())))
				{
					readOnly = true;
					measurements.setDemoMode(true);
					// Rebuilds the options menu so it can reflect readOnly.
					invalidateOptionsMenu();
				}
				else if (Boolean.TRUE.equals(granted.get(scanPermission())))
				{
					recreate();
				}
			});
	
	
	/**
	 * 
	 *     The permission that scanning needs on this Android version
	 */
	private static String scanPermission()
	{
		// From Android 12 scanning has its own permission. Before that, BLE scan results need fine
		// location.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? 
				Manifest.permission.BLUETOOTH_SCAN : Manifest.permission.ACCESS_FINE_LOCATION;
	}// scanPermission
	
	
	/**
	 * 
	 *     Asks for the Bluetooth permissions that are not granted yet
	 */
	protected void checkPermissions()
	{
		String[] needed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? 
				new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT} :
				new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
		ArrayList<String> missing = new ArrayList<String>();
		
		for (String permission : needed)
		{
			if (PermissionCheck.checkOwnPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
			{
				missing.add(permission);
			}
		}
		if (missing.contains(scanPermission()))
		{
			readOnly = true;
		}
		if (missing.isEmpty() == false)
		{
			// The answer arrives later through permissionLauncher, not on return from launch.
			permissionLauncher.launch(missing.toArray(new String[0]));
		}
	}// checkPermissions
	
	
	/**
	 * 
	 *     Asks the user to switch Bluetooth on
	 *     
	 * @return false when it can't be asked, because BLUETOOTH_CONNECT is not granted
	 */
	protected boolean requestBluetooth()
	{
		// Below Android 12 no runtime permission is checked here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && 
				PermissionCheck.checkOwnPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
		{
			return false;
		}
		// Not started for a result, so true means only that the request was shown, not that
		// Bluetooth is on.
		startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
		return true;
	}// requestBluetooth
	
	
	/**
	 * 
	 *     Shows the connected device as the action bar's subtitle
	 *     
	 * @param name - the device's text, "" for none
	 */
	protected void showDeviceName (String name)
	{
		// An activity without an action bar gets null here.
		ActionBar bar = getActionBar();
		if (bar != null)
		{
			// name must not be null. An empty name clears the subtitle.
			bar.setSubtitle(name.isEmpty() ? null : name);
		}
	}// showDeviceName
}// Activity
