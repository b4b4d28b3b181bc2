package belnoren.metorremotedisplay;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import scanner.DeviceIdentity;
import scanner.RemoteConnection;

import scan.ScanCallback;

import remote.device.AppSettings;
import remote.device.Beeper;
import remote.device.ConnectionTiming;
import remote.device.DeviceInfo;
import remote.device.SurfaceRenderer;

/**
 * 
 *     Primary application activity
 */
public class MainActivity extends BaseActivity implements ScanCallback
{
	/**
	 * Result handling for the licence dialog.
	 *     If the user declines, we can't continue and must exit the app.
	 */
	private final ActivityResultLauncher<Intent> licenceLauncher;
	private final ActivityResultLauncher<Intent> pairingLauncher;

	private SurfaceRenderer surfaceRenderer;

	// BLE stuff
	private BluetoothAdapter bluetoothAdapter;
	private final AppSettings appSettings;
	private final ConnectionTiming connectionTiming;
	private boolean connected;
	
	private RemoteConnection remoteConnection;
	private DeviceIdentity deviceId;
	
	
	/**
	 * The launchers are registered in the constructor, because registerForActivityResult must be
	 * called before the activity is started.
	 */
	public MainActivity()
	{
		bluetoothAdapter = null;
		
		measurements = MeasurementManager.getInstance();
		
		appSettings = AppSettings.getInstance();
		connected = false;
		
		
		/**
		 *     Result handling for the licence dialog.
		 *     If the user declines, we can't continue and must exit the app.
		 */
		licenceLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultHandler<MainActivity>(this)
				{
					@Override
					public void onActivityResult (ActivityResult result)
					{
						if (result.getResultCode() == android.app.Activity.RESULT_CANCELED)
						{
							exitApp();
						}
					}// onActivityResult
				});
		
		
		/**
		 *     Result handling for pairing with a device. 
		 *        If the pairing was successful, connect the device to the application 
		 */
		pairingLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultHandler<MainActivity>(this)
				{
					@Override
					public void onActivityResult (ActivityResult result)
					{
						// A demo device is shown but never saved or scanned for.
						if (result.getResultCode() == android.app.Activity.RESULT_OK && result.getData() != null)
						{
							Bundle bundle = result.getData().getExtras();
							appSettings.device = new DeviceInfo(bundle, resources);
							owner.showDeviceName(appSettings.device.describe(resources));
							
							if (appSettings.device.isDemo() == false)
							{
								appSettings.save(owner);
								if (!readOnly)
								{
									// connectionTiming is assigned after this registration, but it is
									// read only when a result arrives, which is after construction.
									remoteConnection.setScanCallback(owner); 
									remoteConnection.setScanInterval(connectionTiming.getInterval());
									remoteConnection.setScanDuration(connectionTiming.getDuration());
									remoteConnection.startScan(deviceId);
								}
							}
						}
					}// onActivityResult
				});
		
		connectionTiming = new ConnectionTiming();
	}// ctor


	/**
	 * 
	 *     Exit this application
	 */
	private void exitApp()
	{
		surfaceRenderer.stopThread();
		finish();
		// System.exit ends the process once finish has been requested.
		System.exit(0);
	}// exitApp
	
	
	/**
	 *     OK button handler for the exit question of onBackPressed.
	 * 
	 * @param dialog - instance of the MessageBox
	 *        which - ID of the pressed Button
	 */
	@SuppressWarnings("unused")
	private void confirmExit (DialogInterface dialog, int which)
	{
		exitApp();
	}// confirmExit
	
	
	/**
	 * 
	 *     OK button handler for the disconnect question.
	 * 
	 * @param dialog - instance of the MessageBox
	 *        which - ID of the pressed Button
	 */
	@SuppressWarnings("unused")
	private void disconnectDevice (DialogInterface dialog, int which)
	{
		// The stored device is cleared and saved before scanning stops and the display is emptied.
		appSettings.device = new DeviceInfo(null);
		appSettings.save(this);
		
		remoteConnection.stopScan(deviceId);
		measurements.reset();
		Beeper.getInstance().stopTone();

		showDeviceName("");
		connected = false;
		surfaceRenderer.setEmptyScreen();
	}// disconnectDevice
	
	
    /**
     * 
     *     Licence button of the info message box
     * 
     * @param dialog - instance of the MessageBox
     *        which - ID of the pressed Button
     */
	@SuppressWarnings("unused")
	private void openLicence (DialogInterface dialog, int which)
	{	
		Intent openActivity = new Intent(this, LicenceActivity.class);
		openActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(openActivity);
	}// openLicence
	
	
	/**
	 * 
	 * Just close the dialog
	 * 
	 * @param dialog - instance of the MessageBox
	 *        which - ID of the pressed Button
	 */
	private static void dismissDialog (@SuppressWarnings("unused") DialogInterface dialog, 
		@SuppressWarnings("unused") int which)
	{
			// empty stub
	}// dismissDialog
	
	

	@Override
	public void onDeviceScanned (BluetoothDevice btDevice, int rssi, byte scanData[])
	{
		AdvPacket advPacket = new AdvPacket(btDevice, scanData);
		// Only valid packets from the paired device are used, and of those only the two
		// measurement types reach measurements.
		if (advPacket.isValid() == true && appSettings.device.matches(advPacket) == true)
		{
			if (advPacket.getType() == AdvPacket.PacketType.ADV_MEASUREMENT || 
					advPacket.getType() == AdvPacket.PacketType.ADV_MULTI_MEASUREMENT)
			{
				measurements.onPacket(advPacket);
			}
		}
	}// onDeviceScanned
	
	
    /**
	 * 
     *     Back button handler
     * 
     *     Warn the user before he deactivates the app
     */
	@Override
    public void onBackPressed()
    {
		// The app exits only on Yes. No just closes the dialog.
		new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.s_app_name)
			.setMessage(R.string.s_popup_message_exit)
			.setPositiveButton(R.string.s_popup_yes, (d, w) -> confirmExit(d, w))
			.setNegativeButton(R.string.s_popup_no, null)
			.show();
    }// onBackPressed
	
	
    /**
     * 
     *     Primary entry point of the app
     * 
     * @param incoming - state of the app
     */
	@Override
	public void onCreate (Bundle incoming) 
	{
		super.onCreate(incoming);
		
		setContentView(R.layout.activity_main);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		resources = getResources();
        
        // Permissions are checked before the Bluetooth adapter is used.
        checkPermissions();
       
        // Use this check to determine whether Bluetooth is available on the device.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter, onCreate returns here, so surfaceRenderer, remoteConnection and
        // deviceId stay null.
        if (bluetoothAdapter == null)
        {
        	Toast.makeText(this, R.string.s_bl_not_found, Toast.LENGTH_SHORT).show();
        	finish();
        	return;
        }
       
        // Use this check to determine whether BLE is supported on the device.
        if (this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) == false)
        {
        	Toast.makeText(this, R.string.s_ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
		// connectionTiming must be configured before its interval and duration are read for scanning.
		connectionTiming.configure(bluetoothAdapter);
				
        appSettings.load(this);
        connected = appSettings.device.isRegistered();
        if(connected==true)
        {
        	showDeviceName(appSettings.device.describe(resources));
        }
        
        // show the licence dialog as long as it has not been accepted
		if (appSettings.licenceAccepted == false)
		{
	        Intent openActivity = new Intent(this, LicenceActivity.class);
			openActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			licenceLauncher.launch(openActivity);
		}
        
        
        SurfaceView mainSurv = findViewById(R.id.MainSurface);
        surfaceRenderer = new SurfaceRenderer(resources);
        mainSurv.getHolder().addCallback(surfaceRenderer);
        if(connected==true)
        {
        	surfaceRenderer.requestOnce();
        }
        
        // remoteConnection and deviceId exist only when readOnly is false, so every later scan
        // call checks readOnly first.
        if(!readOnly)
        {
	        // scanner setup
	        deviceId = new DeviceIdentity("BelnoRenUniqueID", null, null, null);
	        remoteConnection = RemoteConnection.getInstance(this);
	        remoteConnection.setScanCallback(this); 
	        remoteConnection.setScanInterval(connectionTiming.getInterval());
	        remoteConnection.setScanDuration(connectionTiming.getDuration());
	        remoteConnection.startScan(deviceId);
        }
	}// onCreate
	
	
	
	/**
	 * 
	 *     Called whenever we need to show the menu.
	 *     
	 * @param menu the menu
	 */
	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_main, menu);
		return true;
	}// onCreateOptionsMenu
	
	
	

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// remoteConnection is null when onCreate returned early.
		if(!readOnly && remoteConnection != null)
		{
			remoteConnection.stopScan(deviceId);			
		}
	}// onDestroy

	
	   /**
     * 
     *     Handler for any menu item
     * 
     * @param item
     *            the selected menu item
     */
	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		// Handle item selection.
		int id = item.getItemId();

		if (id == R.id.action_demo)
		{
			// The checked state is toggled here by hand and drives demo mode.
			boolean value = !item.isChecked();
			item.setChecked(value);
			
			measurements.setDemoMode(value);
			String deviceName = "";
			
			if(value==true)
			{
				deviceName = resources.getString(R.string.s_demo_device);
				if(!readOnly)
				{
					remoteConnection.stopScan(deviceId);
				}				
			}
			else
			{
				// Leaving demo mode re-reads the saved device to decide whether a device is
				// connected.
				appSettings.load(this);
				connected = appSettings.device.isRegistered();
				if(connected==true)
				{	
					deviceName = appSettings.device.describe(resources);
					surfaceRenderer.requestOnce();
				}
				else
				{
					surfaceRenderer.setEmptyScreen();
					deviceName = "";
				}
				Beeper.getInstance().stopTone();
				if(!readOnly)
				{
					remoteConnection.startScan(deviceId);
				}	
			}
			
			showDeviceName(deviceName);
			return true;
		}
		
		else if (id == R.id.action_pairing)
		{
			if (bluetoothAdapter.isEnabled() == false)
			{
				// When Bluetooth cannot be requested, the permissions are checked again instead.
				if (requestBluetooth() == false)
				{
					checkPermissions();
				}
			}
			else
			{
				
				final boolean doConnect = connected == false;
				if(readOnly)
				{
					// In read-only mode pairing and disconnecting do nothing.
					return true;
				}
				if (doConnect)
				{
					Intent openActivity = new Intent(MainActivity.this, PairingActivity.class);
					// Scanning pauses while the pairing screen is open. pairingLauncher restarts
					// it for a non-demo device.
					remoteConnection.stopScan(deviceId);
					pairingLauncher.launch(openActivity);
				}
				else
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					String cap = resources.getString(R.string.s_disconnect);
					String msg = resources.getString(R.string.s_disconnect_question);
					
					alert.setTitle(cap);
					alert.setMessage(msg);

					alert.setPositiveButton(
							resources.getString(R.string.s_yes), 
							(d, w) -> disconnectDevice(d, w));
					alert.setNegativeButton(resources.getString(R.string.s_no), null);

					AlertDialog dialog = alert.create();
					dialog.show();
				}
			}
			return true;
		}
		
		else if (id == R.id.action_accuracy)
		{
			Intent openActivity = new Intent(MainActivity.this, AccuracyActivity.class);
			openActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(openActivity);
			return true;
		}
		
		else if (id == R.id.action_offset)
		{
			double y = measurements.getLatestValue();
						
			if (item.isChecked() == true)
			{
				// clear the offset
				measurements.setOffset(Double.NaN);
				item.setChecked(false);
			}
			else
			{
				// With no latest value there is nothing to offset from, so the item stays
				// unchecked.
				if (Double.isNaN(y) == true)
				{
					Toast.makeText(this, resources.getString(R.string.s_offset_error), Toast.LENGTH_SHORT).show();
					item.setChecked(false);
				}
				else
				{
					measurements.setOffset(y);
					item.setChecked(true);
				}
			}
			
			return true;
		}
		
		else if (id == R.id.action_grade_alert)
		{
			if (item.isChecked() == true)
			{
				// stop the sound and disable the grade alarm
				measurements.gradeAlert = false;
				Beeper.getInstance().stopTone();
				item.setChecked(false);
			}
			else
			{
				Toast.makeText(this, resources.getString(R.string.s_msg_grade_alert), Toast.LENGTH_LONG).show();
				measurements.gradeAlert = true;
				
				// activate the sound if it was disabled previous
				if (appSettings.audioVolume == 0)
				{
					appSettings.audioVolume = 1;
				}
				item.setChecked(true);
			}	
		}
		
		else if (id == R.id.action_audio_volume)
		{
			Intent openActivity = new Intent(this, AudioVolumeActivity.class);
			openActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(openActivity);
			return true;
		}
		
		else if (id == R.id.action_help)
		{
			Intent openActivity = new Intent(this, ManualActivity.class);
			openActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(openActivity);
			return true;
		}
		
		else if (id == R.id.action_info)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			String cap = resources.getString(R.string.s_app_name);
			String msg = resources.getString(R.string.s_info_remote_title) + "\n\n" +
				resources.getString(R.string.s_info_version) + " 1.06\n\n" +
				resources.getString(R.string.s_info_copyright) + " 2022\n" + 
				resources.getString(R.string.s_info_belnoren);
			
			alert.setTitle(cap);
			alert.setMessage(msg);

			alert.setNeutralButton(R.string.s_action_licence, (d, w) -> openLicence(d, w));
			alert.setPositiveButton(R.string.s_ok, (d, w) -> dismissDialog(d, w));

			AlertDialog dialog = alert.create();
			dialog.show();
			return true;
		}
		
		else
		{
			Log.w("MainActivity", "Unknown Ressource ID");
		}

		return super.onOptionsItemSelected(item);
	}// onOptionsItemSelected
	

	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Scanning stops on pause unless demo data is simulated or the app is read-only. onResume
		// restarts it under the same condition.
		if(!measurements.isSimulating()&&!readOnly)
		{
			remoteConnection.stopScan(deviceId);			
		}
	}// onPause


	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		
		MenuItem pairingButton = menu.findItem(R.id.action_pairing);
		MenuItem demoButton = menu.findItem(R.id.action_demo);
		
		// Recomputed each time the menu is shown. A simulated session counts as disconnected, so
		// the title offers Connect.
		connected = appSettings.device.isRegistered() && !measurements.isSimulating(); 
		if(connected)
		{
			pairingButton.setTitle(resources.getString(R.string.s_disconnect));
		}
		else
		{
			pairingButton.setTitle(resources.getString(R.string.s_connect));
		}
		if(readOnly)
		{
			// Read-only mode locks the menu into demo mode with pairing disabled.
			pairingButton.setEnabled(false);
			demoButton.setEnabled(false);
			demoButton.setChecked(true);
		}	
		return true;
	}

	
	@Override
	public void onResume()
	{
		super.onResume();
		
		if(!measurements.isSimulating()&&!readOnly)
		{
			if (bluetoothAdapter.isEnabled() == false)
			{
				requestBluetooth();
			}
			
			// Scanning starts whether or not Bluetooth was enabled by the request above.
			remoteConnection.startScan(deviceId);
		}
	}// onResume
}// main activity
