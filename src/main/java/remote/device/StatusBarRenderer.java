/*
 * Draws the status-bar elements over a frame: a battery icon in the top-right corner, an offset or
 * local-offset icon to its left, a "Demo" label at the top-left and an optional drop-rate line
 * below that label. The bitmaps and the text paint are decoded once in the constructor. Each draw
 * method positions its element from the canvas clip bounds and the fixed margins. When a needed
 * resource is null or the input is out of range, the method logs the problem and draws nothing.
 */
package remote.device;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.Log;

import belnoren.metorremotedisplay.MeasurementManager;
import belnoren.metorremotedisplay.R;

import java.util.Locale;

public class StatusBarRenderer {
    private final String tag = "Statusbar";
    private final TextPaint textPaint;
    private final TextPaint dropRatePaint;
    private final Bitmap offsetBitmap;
    private final Bitmap localOffsetBitmap;
    private final Bitmap[] batteryBitmaps;
    private final int marginX = 10;
    private final int marginY = 10;

    public StatusBarRenderer(Resources resources) {
        localOffsetBitmap = BitmapFactory.decodeResource(resources, R.drawable.local_offset);
        offsetBitmap = BitmapFactory.decodeResource(resources, R.drawable.offset);
        // The index is the battery level 0..3 that drawBattery accepts. Level 0 also sets the
        // horizontal position of both offset icons.
        batteryBitmaps = new Bitmap[4];
        batteryBitmaps[0] = BitmapFactory.decodeResource(resources, R.drawable.bat_0);
        batteryBitmaps[1] = BitmapFactory.decodeResource(resources, R.drawable.bat_1);
        batteryBitmaps[2] = BitmapFactory.decodeResource(resources, R.drawable.bat_2);
        batteryBitmaps[3] = BitmapFactory.decodeResource(resources, R.drawable.bat_3);
        textPaint = new TextPaint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(resources.getDimensionPixelSize(R.dimen.AnimationFontSize));
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTypeface(Typefaces.condensed);
        dropRatePaint = null; // drop rates are not drawn while this is null
    }

    private int baselineY() {
        // The font ascent is negative, so subtracting it puts the top of the text marginY pixels
        // below the top edge. For example, an ascent of -30 gives a baseline of 40.
        return marginY - (int) textPaint.getFontMetrics().ascent;
    }

    private int bitmapX(Canvas canvas, Bitmap bitmap) {
        final int sx = canvas.getClipBounds().right;
        // Right-aligns the bitmap inside the margin. A clip right of 720 and a scaled width of 48
        // give x = 662.
        return sx - bitmap.getScaledWidth(canvas) - marginX;
    }

    public void drawBattery(Canvas canvas, Paint colorBrush, int power) {
        if(power < 0 || power > 3) {
            Log.e(tag, "Unknown Battery Level");
            return;
        }
        final Bitmap battery = batteryBitmaps[power];
        if(battery != null) {
            // The caller's paint is passed through, so the caller controls how the bitmap is
            // composited.
            canvas.drawBitmap(battery, bitmapX(canvas, battery), marginY, colorBrush);
        } else {
            Log.e(tag, "Bitmap Symbol not found");
        }
    }

    public void drawDemoText(Canvas canvas) {
        if(textPaint != null) {
            canvas.drawText("Demo", marginX, baselineY(), textPaint);
        } else {
            Log.e(tag, "Font Brush not found");
        }
    }

    public void drawOffset(Canvas canvas, Paint colorBrush) {
        if(offsetBitmap == null) {
            Log.e(tag, "Offset Symbol not loaded");
            return;
        }
        final Bitmap battery0 = batteryBitmaps[0];
        if(battery0 == null){
            Log.e(tag, "Offset Symbol not loaded");
            return;
        }
        // The offset is measured from the level-0 battery bitmap rather than the level currently
        // shown, so this icon stays in the same place whatever the battery level. A second marginX
        // separates it from the battery.
        final int dx = bitmapX(canvas, battery0) - offsetBitmap.getScaledWidth(canvas) - marginX;
        canvas.drawBitmap(offsetBitmap, dx, marginY, colorBrush);
    }

    public void drawDropRates(Canvas canvas, MeasurementManager meter) {
        if(dropRatePaint == null)
            return;
        final Paint.FontMetrics metrics = dropRatePaint.getFontMetrics();
        // The drop-rate line starts one ascent of its own font plus a margin below the baseline of
        // the demo label, so the two texts do not overlap.
        final int dy = baselineY() + (int)Math.abs(metrics.ascent) + marginY;
        // Locale.US fixes the decimal point, and each "%%" prints a literal percent sign.
        canvas.drawText(
                String.format(
                        Locale.US,
                        "Drop Rates: (%.2f %% / %.2f %%)",
                        meter.getLostPercent(),
                        meter.getMissedPercent()
                ),
                marginX, dy, dropRatePaint);
    }

    public void drawLocalOffset(Canvas canvas, Paint colorBrush) {
        if(localOffsetBitmap == null) {
            Log.e(tag, "Offset Symbol not loaded");
            return;
        }
        final Bitmap battery0 = batteryBitmaps[0];
        if(battery0 == null){
            Log.e(tag, "Offset Symbol not loaded");
            return;
        }
        // This uses the same slot as drawOffset. drawFrame draws at most one of the two icons.
        final int dx = bitmapX(canvas, battery0) - localOffsetBitmap.getScaledWidth(canvas) - marginX;
        canvas.drawBitmap(localOffsetBitmap, dx, marginY, colorBrush);
    }
}
