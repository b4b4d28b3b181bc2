package belnoren.metorremotedisplay;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import scan.ScanCallback;
import scanner.DeviceIdentity;
import scanner.RemoteConnection;

/**
 * 
 *     Lists the receivers that offer pairing, and the demo device
 */
public class PairingActivity extends Activity implements ScanCallback
{
	private final ArrayList<AdvPacket> devices = new ArrayList<AdvPacket>();
	private ArrayAdapter<String> listAdapter;
	private RemoteConnection remoteConnection;
	/**
	 * All match values are null, so the scan is unfiltered and onDeviceScanned picks the packets.
	 */
	private final DeviceIdentity deviceId = new DeviceIdentity("BelnoRenUniqueID", null, null, null);
	
	
	@Override
	public void onCreate (Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pairing);
		
		// an empty packet stands for the demo device
		devices.add(new AdvPacket());
		listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		showDevices();
		
		ListView list = findViewById(R.id.device_list);
		list.setAdapter(listAdapter);
		list.setOnItemClickListener((parent, view, position, id) -> chooseDevice(position));
		
		remoteConnection = RemoteConnection.getInstance(this);
	}// onCreate
	
	
	/**
	 * 
	 *     Returns the chosen device to the caller
	 * 
	 * @param position - index in the list
	 */
	private void chooseDevice (int position)
	{
		Intent data = new Intent();
		// List positions match indices in devices, because showDevices adds one row per entry in
		// the same order.
		data.putExtras(devices.get(position).getPairingInfo().toBundle());
		setResult(RESULT_OK, data);
		finish();
	}// chooseDevice
	
	
	private void showDevices()
	{
		// The rows are rebuilt from scratch after every change.
		listAdapter.clear();
		for (AdvPacket device : devices)
		{
			listAdapter.add(device.getPairingInfo().describe(getResources()));
		}
	}// showDevices
	
	
	@Override
	public void onDeviceScanned (BluetoothDevice btDevice, int rssi, byte scanData[])
	{
		AdvPacket packet = new AdvPacket(btDevice, scanData);
		// Only valid pairing packets are listed. All others are ignored.
		if (packet.isValid() == false || packet.getType() != AdvPacket.PacketType.PAIRING_DEVICE_INFO)
		{
			return;
		}
		
		for (AdvPacket device : devices)
		{
			// A packet from a device already listed updates that entry, so each device appears
			// once.
			if (device.isSameDevice(packet))
			{
				device.updateFrom(packet);
				showDevices();
				return;
			}
		}
		devices.add(packet);
		showDevices();
	}// onDeviceScanned
	
	
	/**
	 * Scanning runs only while the list is shown; it stops before MainActivity resumes.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		// The callback is set before the scan starts so that no result is missed. The connection
		// is shared, so this also takes results back from any other listener.
		remoteConnection.setScanCallback(this);
		remoteConnection.startScan(deviceId);
	}// onResume
	
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// The callback stays set to this activity until someone else sets theirs.
		remoteConnection.stopScan(deviceId);
	}// onPause
}// Activity
