/*
 * Base class for the app's Robolectric tests. Before each test, phone clears the shared
 * singletons, grants Bluetooth permissions and creates a Receiver. start and startShowing launch
 * MainActivity and accept the licence, and helpers drive the menu, dialogs, pairing and
 * measurement packets. The drawn frame is then read back as pixel counts and text widths. main
 * must be started before menu, select, open, pair or showScreen, and closeScreen destroys the
 * surface only when showScreen created one.
 */
package belnoren.metorremotedisplay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;

import java.security.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import remote.device.AppSettings;
import remote.device.Beeper;
import remote.device.Typefaces;
import scanner.RemoteConnection;
import standin.BitmapSurfaceHolder;
import standin.Receiver;

/** The phone around the app: a fresh process per test, the receiver stand-in and the user's hands. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppHost {
    /**
     * count matches exact ARGB values only, so a pixel that differs in any channel is not counted.
     */
    static final int UP = Color.rgb(255, 140, 0), GRADE = Color.rgb(0, 200, 0), DOWN = Color.rgb(220, 30, 30);
    static final int OFFSET = Color.rgb(0, 220, 220), LOCAL_OFFSET = Color.rgb(220, 0, 220), BATTERY_2 = Color.rgb(120, 200, 255);

    Application app;
    Receiver receiver;
    ActivityController<MainActivity> controller;
    MainActivity main;
    BitmapSurfaceHolder surface;
    /**
     * Incremented by each measure call, so consecutive packets carry different sequence bytes.
     */
    int sequence = 0;

    @Before
    public void phone() {
        // Each of these classes keeps a static "instance"; clearing it makes every test build new
        // objects instead of reusing ones from an earlier test.
        for (Class<?> type : new Class<?>[] {MeasurementManager.class, Beeper.class, AppSettings.class, RemoteConnection.class}) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        app = RuntimeEnvironment.getApplication();
        // Granted before MainActivity starts, so checkPermissions finds nothing missing and
        // readOnly stays false.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        receiver = new Receiver("00:11:22:33:44:55", "RX-1", 1234);
    }

    @After
    public void closeScreen() {
        if (surface != null) {
            callbacks().surfaceDestroyed(surface);
        }
    }

    private SurfaceHolder.Callback callbacks() {
        SurfaceView view = main.findViewById(R.id.MainSurface);
        // The first registered callback drives the surface lifecycle, since nothing else creates
        // the surface here.
        return shadowOf(view).getFakeSurfaceHolder().getCallbacks().iterator().next();
    }

    // Starts the app; on a first start the user answers the licence screen with OK.
    MainActivity start(boolean firstStart) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        if (firstStart) {
            // peek leaves the intent queued for open to take, while request is kept to return the
            // licence result to.
            Intent request = shadowOf(main).peekNextStartedActivity();
            LicenceActivity licence = open(LicenceActivity.class).get();
            licence.findViewById(R.id.licence_button_ok).performClick();
            // The licence result is sent to main by hand as the answer to the peeked request.
            shadowOf(main).receiveResult(request, shadowOf(licence).getResultCode(), null);
        }
        return main;
    }

    // Starts with the licence accepted and the screen shown.
    void startShowing() {
        start(true);
        showScreen();
    }

    void showScreen() {
        surface = new BitmapSurfaceHolder(480, 800);
        callbacks().surfaceCreated(surface);
    }

    Bitmap frame() throws InterruptedException {
        return surface.nextFrames(3);
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    static int count(Bitmap bitmap, int color) {
        int n = 0;
        for (int pixel : pixels(bitmap)) {
            n += pixel == color ? 1 : 0;
        }
        return n;
    }

    // Width of the white text below the status bar, 0 when none.
    static int textWidth(Bitmap bitmap) {
        int[] pixels = pixels(bitmap);
        int width = bitmap.getWidth(), left = width, right = -1;
        // Starts at the first pixel of row 60; i % width is the column.
        for (int i = 60 * width; i < pixels.length; i++) {
            if (pixels[i] == Color.WHITE) {
                left = Math.min(left, i % width);
                right = Math.max(right, i % width);
            }
        }
        // With no white pixel, right is -1 and left stays width, giving 0 - min(width, 0) = 0; a
        // white run from column 100 to 219 gives 120.
        return right + 1 - Math.min(left, right + 1);
    }

    // The arrows on the screen as "up grade down" counts.
    String arrows(Bitmap screen) {
        int[] colors = {UP, GRADE, DOWN};
        int[] shapes = {R.drawable.arrow1, R.drawable.arrow5, R.drawable.arrow6};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            // The screen's count in a colour is divided by one arrow drawable's count in that
            // colour: two 150-pixel arrows give 300 / 150 = 2, and integer division drops partial
            // arrows.
            int one = count(BitmapFactory.decodeResource(main.getResources(), shapes[i]), colors[i]);
            text.append(i == 0 ? "" : " ").append(count(screen, colors[i]) / one);
        }
        return text.toString();
    }

    // The white text below the status bar is `text` drawn at `size` px (the value's size by default).
    static void assertShows(String text, float size, Bitmap screen) {
        Paint paint = new Paint();
        paint.setTextSize(size);
        paint.setTypeface(Typefaces.condensed);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // Only the width is compared, within 4 px, so two texts of equal width pass alike.
        assertEquals(text, bounds.width(), textWidth(screen), 4);
    }

    static void assertShows(String text, Bitmap screen) {
        assertShows(text, 80, screen);
    }

    // The options menu as it shows.
    Menu menu() {
        Menu menu = shadowOf(main).getOptionsMenu();
        // Prepared first so item visibility reflects the current state before a test reads it.
        main.onPrepareOptionsMenu(menu);
        return menu;
    }

    MenuItem select(int id) {
        MenuItem item = menu().findItem(id);
        main.onOptionsItemSelected(item);
        // Runs the tasks the item posted on the main looper, such as a dialog opening.
        idle();
        return item;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void answer(int button) {
        // button is a dialog button constant such as DialogInterface.BUTTON_POSITIVE.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    <T extends Activity> ActivityController<T> open(Class<T> type) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Fails at once if the started activity is of another type.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    // Connect: the pairing screen opens, the user picks list entry `position` (0 is the demo).
    ActivityController<PairingActivity> pair(int position) {
        select(R.id.action_pairing);
        // Main pauses before the pairing screen resumes, so PairingActivity's onResume sets the
        // shared scan callback last and receives the advertisements.
        controller.pause();
        Intent request = shadowOf(main).peekNextStartedActivity();
        ActivityController<PairingActivity> pairing = open(PairingActivity.class);
        receiver.advertise(receiver.pairingInfo(5, 1, 0x0106, 0));
        // Sent twice: PairingActivity updates a known device in place, so entry 0 stays the demo
        // and the receiver takes the next entry.
        receiver.advertise(receiver.pairingInfo(5, 1, 0x0106, 0));
        ListView list = pairing.get().findViewById(R.id.device_list);
        shadowOf(list).performItemClick(position);
        // Pausing the pairing screen stops its scan before main resumes.
        pairing.pause();
        shadowOf(main).receiveResult(request, shadowOf(pairing.get()).getResultCode(), shadowOf(pairing.get()).getResultIntent());
        controller.resume();
        return pairing;
    }

    // A measurement packet of the paired receiver: raw index, setup 60000 wide with 0.1 mm steps.
    void measure(int index, int flags, boolean deviceOffset) {
        // With a range of 60000 and one decimal, index 30000 reads 0.0 mm and 30123 reads (30123 −
        // 30000) / 10 = 12.3 mm.
        receiver.advertise(receiver.measurement(index, flags, sequence++, Receiver.status(60000, 1, deviceOffset)));
    }

    // Runs `action` and answers whether it ended the app through System.exit.
    static boolean exits(Runnable action) {
        SecurityManager before = System.getSecurityManager();
        // Allows every check except exit, which becomes a SecurityException that the catch below
        // reads as the app ending.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }
        });
        try {
            action.run();
            return false;
        } catch (SecurityException exit) {
            return true;
        } finally {
            // Restored in finally, so the previous manager is back even when action throws.
            System.setSecurityManager(before);
        }
    }
}
