/*
 * Single process-wide slot for one bitmap: setBitmap replaces it, and getBitmap returns the last
 * one set, or null before any.
 */
package nordetix.camera.target.shooting.vxg;

import android.graphics.Bitmap;

/**
 * Process-wide holder for the frame handed to BlinkActivity.
 */
public class BlinkHolder {
    private static final BlinkHolder instance = new BlinkHolder();

    private Bitmap bitmap;

    public static BlinkHolder getInstance() {
        return instance;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
