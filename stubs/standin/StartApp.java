/*
 * The host's part of the start: Robolectric stands in for the phone that starts MainActivity.
 * Permissions are granted, Bluetooth is on and the Bluetooth LE feature is present; the surface
 * is a Bitmap, written to target/screen.png. The licence screen and pairing stay the user's.
 * Run with: mvn -q test -Dtest=StartApp
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import belnoren.metorremotedisplay.MainActivity;
import belnoren.metorremotedisplay.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted directly on the shadow application, so no request dialog
        // appears, unlike a real phone, where these are runtime permissions the user must accept.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        SurfaceView view = main.findViewById(R.id.MainSurface);
        BitmapSurfaceHolder surface = new BitmapSurfaceHolder(480, 800);
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface);
        }

        Receiver receiver = new Receiver("00:11:22:33:44:55", "RX-1", 1234);
        int heard = 0;
        for (int i = 0; i < 30; i++) {
            heard += receiver.advertise(receiver.measurement(32768 + 10 * i, 1, i, Receiver.status(65536, 1, false)));
            shadowOf(main.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(100);
        }
        Bitmap screen = surface.nextFrames(2);
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The menu is built here by calling the activity's callbacks directly on a RoboMenu,
        // whereas on a real phone the framework calls them itself for the action bar.
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            titles.append(i == 0 ? "" : ", ").append(menu.getItem(i).getTitle());
        }
        Intent started = shadowOf(app).getNextStartedActivity();
        System.out.println("Title: " + main.getTitle());
        System.out.println("Subtitle: " + main.getActionBar().getSubtitle());
        System.out.println("Started screen: " + (started == null ? "none" : started.getComponent().getShortClassName()));
        System.out.println("Menu: " + titles);
        System.out.println("Advertising packets heard by the app's scan: " + heard);
        System.out.println("Screen: target/screen.png");

        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(surface);
        }
        controller.pause().stop().destroy();
    }
}
