/*
 * Stand-in for the system's surface, which Robolectric does not have: a SurfaceHolder whose
 * canvas draws into a Bitmap (under Robolectric's native graphics mode).
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.concurrent.locks.ReentrantLock;

public class BitmapSurfaceHolder implements SurfaceHolder {
    private final Bitmap bitmap;
    private final ReentrantLock lock = new ReentrantLock();
    private volatile int frames = 0;

    public BitmapSurfaceHolder(int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    @Override
    public Canvas lockCanvas() {
        lock.lock();
        return new Canvas(bitmap);
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        return lockCanvas();
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        frames++;
        lock.unlock();
    }

    // Waits until the app has posted `count` more frames, then copies the screen.
    public Bitmap nextFrames(int count) throws InterruptedException {
        int until = frames + count;
        long deadline = System.nanoTime() + 5_000_000_000L;
        while (frames < until && System.nanoTime() < deadline) {
            Thread.sleep(5);
        }
        lock.lock();
        try {
            return bitmap.copy(Bitmap.Config.ARGB_8888, false);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Rect getSurfaceFrame() {
        return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public Surface getSurface() {
        // This stub gives null, whereas a real SurfaceHolder returns its Surface.
        return null;
    }

    /**
     * Callbacks are dropped here, so surfaceCreated and its kin never reach the app from this
     * holder, unlike a real one.
     */
    @Override
    public void addCallback(Callback callback) {
    }

    @Override
    public void removeCallback(Callback callback) {
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }
}
