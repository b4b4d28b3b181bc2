/*
 * Draws a live measurement display onto a SurfaceHolder from its own thread and plays the matching
 * tones through the shared Beeper. surfaceCreated lays out the arrow positions from the first
 * canvas, stores the holder and starts the thread; surfaceDestroyed stops the thread and mutes the
 * speaker. The run loop polls every 10 ms and draws a frame only when jobMode asks for one or the
 * meter reports a new state or new data. drawFrame paints the status bar, then either the value or
 * a status message, then a stack of arrows above or below a centre arrow chosen by the levels the
 * meter matches. Other threads change jobMode through synchronized setters, and drawFrame runs
 * under the same lock.
 */
package remote.device;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;

import belnoren.metorremotedisplay.MeasurementManager;
import belnoren.metorremotedisplay.R;

import java.util.Locale;

public class SurfaceRenderer implements SurfaceHolder.Callback, Runnable {
    private final MeasurementManager meter;
    /**
     * startThread and stopThread write this flag on the caller's thread, and the render loop reads
     * it on every pass.
     */
    private volatile boolean running;
    /**
     * run reads the mode outside the lock to decide whether to draw, so writes must be visible
     * across threads.
     */
    private volatile RenderJob jobMode;
    private final Paint arrowPaint;
    /**
     * Each point is the top-left corner of an arrow: index 0 is the topmost, 4 is the centre and 8
     * is the lowest. All are filled by layoutArrows.
     */
    private final Point[] arrowPositions;
    private final Bitmap[] arrowBitmaps;
    private final Paint valuePaint, statusPaint, dashPaint;
    private final String noConnectionText, noMeasurementsText;
    /**
     * This is the canvas height the text sizes were last computed for. The initial 0 forces a
     * recomputation on the first frame.
     */
    private int height;
    /**
     * Its x is the right edge of the right-aligned value text. Its y is also the baseline
     * reference for the centred status messages.
     */
    private final Point labelPoint;
    private final StatusBarRenderer statusBar;
    private final Beeper beeper;
    /**
     * These are indices into the shared Beeper list. They are -1 if the Beeper was already full,
     * and playTone then only logs an invalid id.
     */
    private final int alarmToneId, warnToneId, okToneId, pulseToneId;
    private final StatusFlags flags;
    private final AppSettings settings;

    /**
     * This is the meter's buffer time at the last redraw triggered by new data.
     */
    private long lastSeen;

    private SurfaceHolder holder;
    private Thread renderThread;

    /**
     * NORMAL_JOB draws only when needsRedraw reports a reason. EXECUTE_NORMAL_JOB_ONCE forces one
     * full frame and then returns to NORMAL_JOB. EMPTY_SCREEN clears the surface to black once and
     * then returns to NORMAL_JOB.
     */
    enum RenderJob {
        NORMAL_JOB,
        EMPTY_SCREEN,
        EXECUTE_NORMAL_JOB_ONCE,
    }

    public SurfaceRenderer(Resources resources) {
        this.meter = MeasurementManager.getInstance();
        this.running = false;
        this.holder = null;
        this.jobMode = RenderJob.NORMAL_JOB;
        this.labelPoint = new Point();
        this.flags = new StatusFlags();
        this.settings = AppSettings.getInstance();

        // Arrow
        arrowPaint = new Paint();
        arrowPaint.setAntiAlias(true);
        arrowPaint.setStyle(Paint.Style.FILL);
        arrowPaint.setColor(Color.WHITE);

        // TextPaint
        height = 0;
        valuePaint = new Paint();
        valuePaint.setColor(Color.WHITE);
        // This size is replaced with 10% of the canvas height on the first frame.
        valuePaint.setTextSize(resources.getDimensionPixelSize(R.dimen.AnimationFontSize));
        valuePaint.setTextAlign(Paint.Align.RIGHT);
        valuePaint.setTypeface(Typefaces.condensed);

        // TextPaint alignment center
        statusPaint = new Paint();
        statusPaint.setColor(Color.WHITE);
        statusPaint.setTextSize(resources.getDimensionPixelSize(R.dimen.AnimationFontSize));
        statusPaint.setTextAlign(Paint.Align.CENTER);
        statusPaint.setTypeface(Typefaces.condensed);

        dashPaint = new Paint();
        dashPaint.setColor(Color.WHITE);
        dashPaint.setTextSize(resources.getDimensionPixelSize(R.dimen.AnimationFontSize));
        dashPaint.setTextAlign(Paint.Align.CENTER);
        dashPaint.setTypeface(Typefaces.condensed);

        // Pre-Load Strings
        noConnectionText = resources.getString(R.string.s_no_connection);
        noMeasurementsText = resources.getString(R.string.s_no_measurements);

        // Arrow Bitmaps
        arrowBitmaps = new Bitmap[9];
        arrowBitmaps[0] = BitmapFactory.decodeResource(resources, R.drawable.arrow1);
        arrowBitmaps[1] = BitmapFactory.decodeResource(resources, R.drawable.arrow2);
        arrowBitmaps[2] = BitmapFactory.decodeResource(resources, R.drawable.arrow3);
        arrowBitmaps[3] = BitmapFactory.decodeResource(resources, R.drawable.arrow4);
        arrowBitmaps[4] = BitmapFactory.decodeResource(resources, R.drawable.arrow5);
        arrowBitmaps[5] = BitmapFactory.decodeResource(resources, R.drawable.arrow6);
        arrowBitmaps[6] = BitmapFactory.decodeResource(resources, R.drawable.arrow7);
        arrowBitmaps[7] = BitmapFactory.decodeResource(resources, R.drawable.arrow8);
        arrowBitmaps[8] = BitmapFactory.decodeResource(resources, R.drawable.arrow9);

        // Create fresh Points as base for the layout
        this.arrowPositions = new Point[9];
        for(int i = 0; i < 9; ++i)
            this.arrowPositions[i] = new Point();

        this.statusBar = new StatusBarRenderer(resources);
        this.beeper = Beeper.getInstance();
        // Beeper is a singleton, so every renderer built appends four more sounds to the shared
        // list of at most 64. The ids record where those sounds landed.
        this.alarmToneId = beeper.addSound(4000, 58, 109);
        this.warnToneId = beeper.addSound(4000, 39, 53);
        this.okToneId = beeper.addSound(4000, 100, 0);
        this.pulseToneId = beeper.addSound(3000, 100, 300);
        this.lastSeen = 0;
    }

    private void layoutArrows(Canvas canvas) {
        final Rect clipRect = canvas.getClipBounds();
        final int cx = clipRect.centerX();
        // This reads the centre bitmap's height directly, so layout requires that every arrow
        // bitmap decoded.
        final int cy1 = clipRect.centerY() - arrowBitmaps[4].getHeight()/2; // top edge of the middle arrow
        final int cy2 = clipRect.centerY() + arrowBitmaps[4].getHeight()/2; // bottom edge of the middle arrow
        // Compute spacing
        final int[] dx = new int[4];
        // Each entry is a running sum of arrow heights working outward from the centre. With all
        // heights at 40 the sums are 40, 80, 120 and 160, and the 1.1 factor below turns them into
        // 44, 88, 132 and 176.
        dx[0] = arrowBitmaps[4].getHeight();
        dx[1] = dx[0] + arrowBitmaps[3].getHeight();
        dx[2] = dx[1] + arrowBitmaps[2].getHeight();
        dx[3] = dx[2] + arrowBitmaps[1].getHeight();
        for(int i = 0; i < 4; ++i) {
            // The factor leaves a 10% gap between arrows. The cast truncates toward zero.
            dx[i] = (int)(dx[i] * 1.1);
        }
        // Assign Points
        labelPoint.set(cx + arrowBitmaps[0].getWidth() / 2, cy1 - dx[3] - 30); // 30 px above the top arrow
        arrowPositions[0].set(cx - arrowBitmaps[0].getWidth() / 2,
                cy1 - dx[3] + 2);
        arrowPositions[1].set(cx - arrowBitmaps[1].getWidth() / 2,
                cy1 - dx[2] + 2);
        arrowPositions[2].set(cx - arrowBitmaps[2].getWidth() / 2,
                cy1 - dx[1] + 2);
        arrowPositions[3].set(cx - arrowBitmaps[3].getWidth() / 2,
                cy1 - dx[0] + 5);
        // value 0
        arrowPositions[4].set(cx - arrowBitmaps[4].getWidth() / 2,
                cy2);
        // negative values
        arrowPositions[5].set(cx - arrowBitmaps[5].getWidth() / 2,
                cy2 + dx[0] + 3);
        arrowPositions[6].set(cx - arrowBitmaps[6].getWidth() / 2,
                cy2 + dx[1] + 3);
        arrowPositions[7].set(cx - arrowBitmaps[7].getWidth() / 2,
                cy2 + dx[2] + 3);
        arrowPositions[8].set(cx - arrowBitmaps[8].getWidth() / 2,
                cy2 + dx[3] + 3);
    }

    private boolean needsRedraw() {
        // check if the meter requests a redraw
        if(meter.advanceState()) {
            return true;
        }
        // check if we received any new measurements
        if(meter.getBufferTime() != lastSeen) {
            // Recording the time stops the same data from triggering repeated redraws.
            lastSeen = meter.getBufferTime();
            return  true;
        }

        return false;
    }

    private void drawFrame(Canvas canvas) {
        // An empty-screen request skips the measurement, leaves the tones unchanged and does not
        // update the layout.
        if(jobMode == RenderJob.EMPTY_SCREEN) {
            canvas.drawColor(Color.BLACK);
            jobMode = RenderJob.NORMAL_JOB;
            return;
        }
        // now we can draw
        double value = meter.measure(flags);
        // adapt text size to the canvas height
        if(height != canvas.getHeight())
        {
            height = canvas.getHeight();
            // The text sizes are recomputed only when the height changes. A height of 800 px gives
            // 80 px text.
            valuePaint.setTextSize((float)(0.1 * height));
            dashPaint.setTextSize((float)(0.1 * height));
        }
        // Draw the frame
        canvas.drawColor(Color.BLACK);
        // draw status bar
        if(meter.isReceiving()) {
            // Battery levels outside 0..3 are logged instead of drawn.
            statusBar.drawBattery(canvas, arrowPaint, meter.getBatteryLevel());
            // A local offset takes precedence, because both icons share one slot.
            if(meter.hasLocalOffset()) {
                statusBar.drawLocalOffset(canvas, arrowPaint);
            } else if (meter.hasDeviceOffset()) {
                statusBar.drawOffset(canvas, arrowPaint);
            }
        }
        if(meter.isDemoMode()) {
            statusBar.drawDemoText(canvas);
        }
        // draw value
        if(!Double.isNaN(value)) {
            // format value
            if(flags.isValid()) {
                String valueAsText;
                int deadband = settings.deadband;
                double magnitude = Math.abs(value);
                // The deadband chooses the number of decimals: above 1 gives none, below 0 gives
                // two, and 0 or 1 gives one. With deadband 0, a value of -2.345 prints as "2.3".
                // The sign is dropped, and the arrows show the direction instead.
                if(deadband > 1) {
                    valueAsText = String.format(Locale.US, "%.0f", magnitude);
                } else if(deadband < 0) {
                    valueAsText = String.format(Locale.US, "%.2f", magnitude);
                } else {
                    valueAsText = String.format(Locale.US, "%.1f", magnitude);
                }
                // draw value
                canvas.drawText(valueAsText, labelPoint.x, labelPoint.y, valuePaint);
                // show drop rates
                statusBar.drawDropRates(canvas, meter);
            } else {
                if(meter.gradeAlert){
                    canvas.drawText(noMeasurementsText, canvas.getClipBounds().centerX(), labelPoint.y - 5, statusPaint);
                } else {
                    canvas.drawText("- - -", canvas.getClipBounds().centerX(), labelPoint.y - 5, dashPaint);
                }
            }
        } else {
            // no value: show the connection state
            if(meter.isReceiving()) {
                if(meter.gradeAlert) {
                    canvas.drawText(noMeasurementsText, canvas.getClipBounds().centerX(), labelPoint.y - 5, statusPaint);
                } else {
                    canvas.drawText("- - -", canvas.getClipBounds().centerX(), labelPoint.y - 5, dashPaint);
                }
            } else {
                canvas.drawText(noConnectionText, canvas.getClipBounds().centerX(), labelPoint.y - 5, statusPaint);
            }
            // Without a value the pulse tone plays only while the grade alert is on; the method
            // returns before arrows or the mode reset.
            if(meter.gradeAlert) {
                beeper.playTone(pulseToneId);
            } else {
                beeper.stopTone();
            }
            return;
        }
        Bitmap arrow;
        Point pos;
        // draw arrows
        if(meter.matchesLevel(0)) {
            if(meter.gradeAlert) {
                beeper.playTone(okToneId);
            } else {
                beeper.stopTone();
            }
            arrow = arrowBitmaps[4];
            pos = arrowPositions[4];
            canvas.drawBitmap(arrow, pos.x, pos.y, arrowPaint);
        } else {
            // Each deeper positive level adds the next arrow upward, and a level is tested only if
            // the one before it matched. Matching 1, 2 and 3 but not 4 draws arrows 3, 2 and 1.
            // Matching level 1 alone also draws the centre arrow.
            if(meter.matchesLevel(1)) {
                // beeper
                beeper.playTone(warnToneId);
                // arrows
                arrow = arrowBitmaps[3];
                pos = arrowPositions[3];
                canvas.drawBitmap(arrow, pos.x, pos.y, arrowPaint);
                if(meter.matchesLevel(2)) {
                    arrow = arrowBitmaps[2];
                    pos = arrowPositions[2];
                    canvas.drawBitmap(arrow, pos.x, pos.y, arrowPaint);
                    if(meter.matchesLevel(3)) {
                        arrow = arrowBitmaps[1];
                        pos = arrowPositions[1];
                        canvas.drawBitmap(arrow, pos.x, pos.y, arrowPaint);
                        if(meter.matchesLevel(4)) {
                            arrow = arrowBitmaps[0];
                            pos = arrowPositions[0];
                            canvas.drawBitmap(arrow, pos.x, pos.y, arrowPaint);
                        }
                    }
                } else {
                    arrow = arrowBitmaps[4];
                    pos = arrowPositions[4];
                    canvas.drawBitmap(arrow, pos.x, pos.y, arrowPaint);
                }
            } else {
                // This branch mirrors the positive levels downward, using the alarm tone. If
                // neither 0, 1 nor -1 matches, no arrow is drawn and the current tone keeps
                // playing.
                if(meter.matchesLevel(-1)) {
                    // beeper
                    beeper.playTone(alarmToneId);
                    // arrows
                    arrow = arrowBitmaps[5];
                    pos = arrowPositions[5];
                    canvas.drawBitmap(arrow, pos.x, pos.y, arrowPaint);
                    if(meter.matchesLevel(-2)) {
                        arrow = arrowBitmaps[6];
                        pos = arrowPositions[6];
                        canvas.drawBitmap(arrow, pos.x, pos.y, arrowPaint);

                        if(meter.matchesLevel(-3)) {
                            arrow = arrowBitmaps[7];
                            pos = arrowPositions[7];
                            canvas.drawBitmap(arrow, pos.x, pos.y, arrowPaint);

                            if(meter.matchesLevel(-4)) {
                                arrow = arrowBitmaps[8];
                                pos = arrowPositions[8];
                                canvas.drawBitmap(arrow, pos.x, pos.y, arrowPaint);
                            }
                        }
                    } else {
                        arrow = arrowBitmaps[4];
                        pos = arrowPositions[4];
                        canvas.drawBitmap(arrow, pos.x, pos.y, arrowPaint);
                    }
                }
            }
        }
        // request mode reset
        if(jobMode != RenderJob.NORMAL_JOB) {
            jobMode = RenderJob.NORMAL_JOB;
        }
    }

    /**
     * The lock is the same one run holds while drawing, so the mode cannot change in the middle of
     * a frame.
     */
    public synchronized void setEmptyScreen() {
        jobMode = RenderJob.EMPTY_SCREEN;
    }

    public synchronized void requestOnce() {
        jobMode = RenderJob.EXECUTE_NORMAL_JOB_ONCE;
    }

    public void startThread() {
        this.running = true;
        // Each call creates a new thread. The previous one is not stopped here.
        this.renderThread = new Thread(this);
        this.renderThread.start();
    }

    public void stopThread() {
        this.running = false;
        if(renderThread != null) {
            try {
                // join waits at most one second. renderThread is cleared even when the wait times
                // out, and is kept only if the join is interrupted.
                this.renderThread.join(1000);
                this.renderThread = null;
            } catch (InterruptedException e) {
                Log.e("SurfaceCallback", e.getMessage());
            }
        }
        // mute speaker
        beeper.stopTone();
    }

    @Override
    public void run() {
        while (running) {
            // The other modes always draw. needsRedraw, and with it advanceState, is not called on
            // those passes.
            if(jobMode == RenderJob.NORMAL_JOB && !needsRedraw()) {
                // skip drawing if we do not have a reason to draw
            } else {
                // lock the canvas so that we can draw a frame
                Canvas c = holder.lockCanvas();
                if (c != null) {
                    synchronized (this) {
                        drawFrame(c);
                    }
                    // after drawing a frame, unlock the canvas
                    holder.unlockCanvasAndPost(c);
                }
            }
            // sleep for a while
            try {
                // The 10 ms pause limits polling to roughly 100 checks per second.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int surfaceWidth, int surfaceHeight) {
        Log.i("SurfaceCallback", "Surface changed");
        // Redo the layout for the new size.
        Canvas canvas = surfaceHolder.lockCanvas();
        // The layout depends on the clip bounds, so the arrow positions must be recomputed for the
        // new size.
        layoutArrows(canvas);
        surfaceHolder.unlockCanvasAndPost(canvas);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Canvas canvas = surfaceHolder.lockCanvas();
        // Layout from the first canvas; surfaceChanged redoes it when the size changes.
        layoutArrows(canvas);
        surfaceHolder.unlockCanvasAndPost(canvas);
        // Set surface holder
        this.holder = surfaceHolder;
        // start redraw thread
        startThread();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // This stops the render loop and mutes the beeper before the surface goes away.
        stopThread();
    }
}
