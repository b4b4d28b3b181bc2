/*
 * Checks the app's shell around the display: the licence gate, the accuracy and volume pickers,
 * the manual, the info dialog, the back confirmation, the handling of the scan permission and the
 * result codes of PermissionCheck. Settings are reloaded from storage after each choice, so the
 * asserts prove what was saved, not only what is held in memory. Permission answers are handed to
 * onRequestPermissionsResult by hand, as the test does not run the system's permission dialog.
 */
package belnoren.metorremotedisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import permission.PermissionCheck;
import remote.device.AppSettings;

public class ShellTest extends AppHost {
    @Test
    public void licenceOkIsStoredAndNotAskedAgain() {
        // start(true) answers the licence; after a restart that does not, no activity is started,
        // so the licence is not asked for again.
        start(true);
        assertTrue(AppSettings.getInstance().licenceAccepted);
        controller.pause().stop().destroy();
        start(false);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void licenceCancelEndsTheApp() {
        start(false);
        // The request is only peeked at, so that it can later be answered back to the main
        // activity with the licence's result code.
        Intent request = shadowOf(main).peekNextStartedActivity();
        LicenceActivity licence = open(LicenceActivity.class).get();
        licence.findViewById(R.id.licence_button_cancel).performClick();
        assertTrue(licence.isFinishing());
        assertTrue(exits(() -> shadowOf(main).receiveResult(request, shadowOf(licence).getResultCode(), null)));
        assertFalse(AppSettings.getInstance().licenceAccepted);
    }

    @Test
    public void accuracyShowsAndStoresTheChoice() {
        start(true);
        select(R.id.action_accuracy);
        AccuracyActivity accuracy = open(AccuracyActivity.class).get();
        RadioGroup group = accuracy.findViewById(R.id.radiogroup1);
        // The second accuracy button is checked by default.
        assertEquals(R.id.radioButton2, group.getCheckedRadioButtonId());
        accuracy.findViewById(R.id.radioButton6).performClick();
        assertTrue(accuracy.isFinishing());
        // The in-memory value is zeroed so that the load below must read 5 from storage.
        AppSettings.getInstance().deadband = 0;
        AppSettings.getInstance().load(app);
        assertEquals(5, AppSettings.getInstance().deadband);
    }

    @Test
    public void volumeShowsAndStoresTheChoice() {
        start(true);
        select(R.id.action_audio_volume);
        AudioVolumeActivity volume = open(AudioVolumeActivity.class).get();
        RadioGroup group = volume.findViewById(R.id.radiogroup1);
        // The third volume button is checked by default; the first one stores volume 0.
        assertEquals(R.id.radioButton3, group.getCheckedRadioButtonId());
        volume.findViewById(R.id.radioButton1).performClick();
        assertTrue(volume.isFinishing());
        AppSettings.getInstance().load(app);
        assertEquals(0, AppSettings.getInstance().audioVolume);
    }

    @Test
    public void helpShowsTheManual() {
        start(true);
        select(R.id.action_help);
        ManualActivity manual = open(ManualActivity.class).get();
        ViewGroup content = manual.findViewById(android.R.id.content);
        // The manual text is the first child of the content view's first child.
        TextView text = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertTrue(text.getText().toString().contains("Grade alert"));
    }

    @Test
    public void infoShowsTheVersionAndOpensTheLicence() {
        start(true);
        select(R.id.action_info);
        ShadowAlertDialog info = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(info.getMessage().toString().contains("Version 1.06\n\nCopyright 2022"));
        answer(DialogInterface.BUTTON_NEUTRAL);
        open(LicenceActivity.class);
    }

    @Test
    public void backAsksBeforeExit() {
        start(true);
        main.onBackPressed();
        // Answering no keeps the app open; only yes ends it.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(exits(() -> answer(DialogInterface.BUTTON_POSITIVE)));
        assertTrue(main.isFinishing());
    }

    @Test
    public void refusedScanPermissionMakesAReadOnlyDemo() throws Exception {
        // The scan permission is denied before start so that start must ask for it.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        start(true);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(1, asked.requestedPermissions.length);
        // The denial is delivered by hand, as if the user had refused.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        // After a refusal nothing scans, the demo is forced on and locked, and connect is
        // disabled.
        assertEquals(0, receiver.advertise(receiver.pairingInfo(5, 1, 1, 0)));
        MenuItem demo = menu().findItem(R.id.action_demo);
        assertTrue(demo.isChecked());
        assertFalse(demo.isEnabled());
        assertFalse(menu().findItem(R.id.action_pairing).isEnabled());
        showScreen();
        assertTrue(count(frame(), UP) + count(frame(), GRADE) + count(frame(), DOWN) > 0);
        // A pause does not start scanning either.
        controller.pause();
        assertEquals(0, receiver.advertise(receiver.pairingInfo(5, 1, 1, 0)));
    }

    @Test
    public void grantedScanPermissionStartsScanning() {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        start(true);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // Pending work is run and the activity fetched again from the controller before the probe
        // checks that scanning began.
        idle();
        main = controller.get();
        assertEquals(1, receiver.advertise(receiver.pairingInfo(5, 1, 1, 0)));
        assertTrue(menu().findItem(R.id.action_pairing).isEnabled());
        assertTrue(menu().findItem(R.id.action_demo).isEnabled());
    }

    @Test
    public void permissionCheckAnswersGrantedDeniedAndOpRefused() {
        String scan = Manifest.permission.BLUETOOTH_SCAN;
        // The codes: 0 when granted, -1 when the permission is not held, -2 when it is held but
        // its app op is set to ignored.
        assertEquals(0, PermissionCheck.checkOwnPermission(app, scan));
        assertEquals(-1, PermissionCheck.checkOwnPermission(app, Manifest.permission.CAMERA));
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.permissionToOp(scan), Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertEquals(-2, PermissionCheck.checkOwnPermission(app, scan));
    }
}
