/*
 * Checks the pairing flow: the connect list, which receiver gets through once paired, what
 * survives a restart, the disconnect confirmation, and the Bluetooth and permission prompts. How
 * many running scans take a pairing packet, as counted by receiver.advertise, serves throughout as
 * the probe for whether the app is scanning: 1 while it scans and 0 once scanning has stopped.
 */
package belnoren.metorremotedisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.widget.ListView;

import org.junit.Test;

import remote.device.AppSettings;
import standin.Receiver;

public class PairingTest extends AppHost {
    @Test
    public void connectListsTheReceiverAndPairsIt() throws Exception {
        startShowing();
        ListView list = pair(1).get().findViewById(R.id.device_list);
        // The demo entry always comes first, so index 1 in pair(1) is the simulated receiver.
        assertEquals(2, list.getCount());
        assertEquals("Demo device", list.getItemAtPosition(0));
        assertEquals("RX-1 #1234", list.getItemAtPosition(1));
        assertEquals("RX-1 #1234", main.getActionBar().getSubtitle());

        measure(30123, 1, false);
        assertShows("12.3", frame());
        // A second receiver with another address and serial; after reset, its packet must not
        // produce a value.
        Receiver other = new Receiver("00:11:22:33:44:66", "RX-2", 99);
        main.measurements.reset();
        other.advertise(other.measurement(30123, 1, 0, Receiver.status(60000, 1, false)));
        frame();
        assertTrue(Double.isNaN(main.measurements.getLatestValue()));

        // A full teardown and a restart that does not answer the licence again, to show that the
        // pairing was stored.
        controller.pause().stop().destroy();
        start(false);
        assertEquals("RX-1 #1234", main.getActionBar().getSubtitle());
        assertEquals("Disconnect", menu().findItem(R.id.action_pairing).getTitle());
    }

    @Test
    public void theDemoEntryIsShownButNotSaved() {
        start(true);
        pair(0);
        assertEquals("Demo device", main.getActionBar().getSubtitle());
        // Reloading from storage shows that picking the demo registered no device.
        AppSettings.getInstance().load(app);
        assertFalse(AppSettings.getInstance().device.isRegistered());
    }

    @Test
    public void disconnectAsksThenForgetsTheDevice() throws Exception {
        startShowing();
        pair(1);
        measure(30123, 1, false);
        assertTrue(count(frame(), UP) > 0);
        select(R.id.action_pairing);
        // Cancelling leaves the scan running, so the probe still reaches one scan.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, receiver.advertise(receiver.pairingInfo(5, 1, 1, 0)));
        select(R.id.action_pairing);
        // Confirming stops scanning, forgets the device in storage and clears the subtitle, the
        // menu title and the arrows.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, receiver.advertise(receiver.pairingInfo(5, 1, 1, 0)));
        AppSettings.getInstance().load(app);
        assertFalse(AppSettings.getInstance().device.isRegistered());
        assertEquals(null, main.getActionBar().getSubtitle());
        assertEquals("Connect", menu().findItem(R.id.action_pairing).getTitle());
        assertEquals(0, count(frame(), UP));
    }

    @Test
    public void connectWithBluetoothOffAsksToSwitchItOn() {
        start(true);
        // With the adapter off, connect asks the system to enable Bluetooth instead of listing
        // devices.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        select(R.id.action_pairing);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivity().getAction());

        // Without the connect permission, connect requests it first.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        select(R.id.action_pairing);
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void pauseStopsScanningAndResumeRestartsIt() {
        start(true);
        controller.pause();
        assertEquals(0, receiver.advertise(receiver.pairingInfo(5, 1, 1, 0)));
        controller.resume();
        assertEquals(1, receiver.advertise(receiver.pairingInfo(5, 1, 1, 0)));
        // With the demo on, a pause and resume does not restart scanning.
        select(R.id.action_demo);
        controller.pause().resume();
        assertEquals(0, receiver.advertise(receiver.pairingInfo(5, 1, 1, 0)));
    }
}
