/*
 * Exercises the main display end to end: each test starts the app, pairs the simulated receiver,
 * feeds it advertising packets, then grabs a drawn frame and checks the text, the three arrow
 * counts and the coloured icons on it. The activity, the receiver and the running sequence number
 * come from the shared host, so packets sent by measure and by receiver.advertise in one test
 * follow one numbering. Frames are read only after a packet has been handled, so each check sees
 * the screen that packet produced.
 */
package belnoren.metorremotedisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MenuItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.Receiver;

public class DisplayTest extends AppHost {
    /**
     * Pixel size of the status font, passed to assertShows so that status texts are matched at the
     * size they are drawn, not at the value font's size.
     */
    private float statusSize() {
        return main.getResources().getDimensionPixelSize(R.dimen.AnimationFontSize);
    }

    @Test
    public void packetsShowTheValueArrowsBatteryAndDeviceOffset() throws Exception {
        startShowing();
        pair(1);
        measure(30034, 1, true); // 3.4 mm at 1 mm a step: level 3
        // The mode sub-packet carries battery level 2, which is what the BATTERY_2 check below
        // looks for.
        receiver.advertise(receiver.measurement(30034, 1, sequence++, Receiver.mode(2)));
        Bitmap screen = frame();
        assertShows("3.4", screen);
        assertEquals("3 0 0", arrows(screen));
        assertTrue(count(screen, BATTERY_2) > 0);
        assertTrue(count(screen, OFFSET) > 0);
        assertEquals(0, count(screen, LOCAL_OFFSET));

        // Values are hundredths above 30000 shown in tenths: 30034 reads 3.4 and 30012 is 1.2,
        // close enough to grade to light one up arrow and the grade mark.
        measure(30012, 1, false);
        assertEquals("1 1 0", arrows(frame()));
        measure(29980, 1, false);
        assertEquals("0 0 2", arrows(frame()));
        // The last packets were sent without the offset flag, so the offset icon is gone.
        assertEquals(0, count(frame(), OFFSET));
        measure(29000, 1, false);
        assertEquals("0 0 4", arrows(frame()));
        // The newest sample, 30004, wins over the three older 30050 samples; at 4 it falls inside
        // the on-grade band, so it reads 0.0 with only the grade mark.
        receiver.advertise(receiver.multi(new int[] {30004, 30050, 30050, 30050}, 1, sequence++));
        screen = frame();
        assertShows("0.0", screen);
        assertEquals("0 1 0", arrows(screen));
    }

    @Test
    public void samplesWithoutAReadingShowDashesOrNoMeasurements() throws Exception {
        startShowing();
        pair(1);
        // Flags 0 means the sample carries no reading: dashes normally, the status line once the
        // grade alert is on.
        measure(30034, 0, false);
        assertShows("- - -", frame());
        select(R.id.action_grade_alert);
        measure(30034, 0, false);
        assertShows("No measurements", statusSize(), frame());
    }

    @Test
    public void tenSecondsWithoutPacketsShowNoConnection() throws Exception {
        startShowing();
        pair(1);
        measure(30034, 1, false);
        // Just over the ten seconds after which the display gives up on the link.
        Thread.sleep(10100);
        assertShows("No connection", statusSize(), frame());
    }

    @Test
    public void offsetZeroesTheCurrentValue() throws Exception {
        startShowing();
        pair(1);
        MenuItem offset = select(R.id.action_offset);
        assertFalse(offset.isChecked());
        // With no value yet the offset item stays unchecked and only a toast explains why.
        assertEquals("No value to set the offset from", ShadowToast.getTextOfLatestToast());

        measure(30123, 1, false);
        frame();
        measure(30123, 1, false); // the latest value is NaN 250 ms after the last packet
        select(R.id.action_offset);
        assertTrue(offset.isChecked());
        // After the offset is taken at 12.3, the same raw value reads 0.0 and the local offset
        // icon appears.
        measure(30123, 1, false);
        Bitmap screen = frame();
        assertShows("0.0", screen);
        assertTrue(count(screen, LOCAL_OFFSET) > 0);

        select(R.id.action_offset);
        assertFalse(offset.isChecked());
        // Clearing the offset brings back the raw reading.
        measure(30123, 1, false);
        assertShows("12.3", frame());
    }

    @Test
    public void demoShowsMovingValuesUntilSwitchedOff() throws Exception {
        startShowing();
        select(R.id.action_demo);
        assertEquals("Demo device", main.getActionBar().getSubtitle());
        Bitmap screen = frame();
        // Only the top-left corner is cropped, so white pixels elsewhere on the screen cannot pass
        // this check.
        assertTrue(count(Bitmap.createBitmap(screen, 0, 0, 200, 60), Color.WHITE) > 0); // "Demo"
        assertTrue(count(screen, UP) + count(screen, GRADE) + count(screen, DOWN) > 0);
        double first = main.measurements.getLatestValue();
        Thread.sleep(1000);
        // Demo values must move by more than 0.01 within a second.
        assertNotEquals(first, main.measurements.getLatestValue(), 0.01);

        select(R.id.action_demo);
        assertEquals(null, main.getActionBar().getSubtitle());
        // Turning the demo off clears both the subtitle and the arrows.
        assertEquals("0 0 0", arrows(frame()));
        pair(1);
        // Switching the demo on and off again while paired puts back the paired receiver's
        // subtitle.
        select(R.id.action_demo);
        select(R.id.action_demo);
        assertEquals("RX-1 #1234", main.getActionBar().getSubtitle());
    }

    @Test
    public void sequenceGapsCountLostAndMissedPackets() {
        start(true);
        pair(1);
        for (sequence = 0; sequence < 10; sequence++) {
            receiver.advertise(receiver.multi(new int[] {30000, 30000, 30000, 30000}, 1, sequence));
        }
        receiver.advertise(receiver.multi(new int[] {30000, 30000, 30000, 30000}, 1, 15)); // 5 missed, 3 recovered
        // Of the five skipped numbers, 10 to 14, the four-sample packet at 15 recovers 12 to 14,
        // leaving 2 lost.
        assertEquals(100.0 * 2 / 19, main.measurements.getLostPercent(), 1e-9);
        assertEquals(100.0 * 5 / 19, main.measurements.getMissedPercent(), 1e-9);
        // Numbers 16 and 17 are skipped, and a single packet carries no older samples, so lost
        // goes from 2 to 4 and missed from 5 to 7; the base grows by the span 15 to 18, from 19 to
        // 22.
        receiver.advertise(receiver.measurement(30000, 1, 18, Receiver.mode(1))); // single packets recover none
        assertEquals(100.0 * 4 / 22, main.measurements.getLostPercent(), 1e-9);
        assertEquals(100.0 * 7 / 22, main.measurements.getMissedPercent(), 1e-9);
    }

    @Test
    public void accuracyChangesTheLevelAndTheDecimals() throws Exception {
        startShowing();
        pair(1);
        int[] buttons = {R.id.radioButton1, R.id.radioButton3, R.id.radioButton4};
        // The same reading 30025 under three accuracy choices: 2.5 at four up arrows, then 3 with
        // one arrow and the grade mark, then 0 on grade.
        String[][] shown = {{"2.5", "4 0 0"}, {"3", "1 1 0"}, {"0", "0 1 0"}};
        for (int i = 0; i < 3; i++) {
            select(R.id.action_accuracy);
            open(AccuracyActivity.class).get().findViewById(buttons[i]).performClick();
            measure(30025, 1, false);
            Bitmap screen = frame();
            assertShows(shown[i][0], screen);
            assertEquals(shown[i][1], arrows(screen));
        }
    }
}
