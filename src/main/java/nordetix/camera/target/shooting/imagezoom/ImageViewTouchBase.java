package nordetix.camera.target.shooting.imagezoom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * The app's changes to the ImageViewZoom library (it.sephiroth.android.library.imagezoom): public
 * zoom limits that -1 leaves alone, and listeners that receive the image-to-view matrix values.
 * DisplayType, OnDrawableChangeListener and the double-tap listener are the library's own.
 */
public class ImageViewTouchBase extends it.sephiroth.android.library.imagezoom.ImageViewTouch {

    /**
     * Called on every draw, after the image, with the image-to-view scale and translation and the
     * view's canvas: viewX = x + bitmapX * scaleX.
     */
    public interface MatrixListener {
        void passScaleAndTranslation(float scaleX, float scaleY, float x, float y, Canvas canvas);
    }

    /**
     * Called when the base (fit) matrix is computed, with its scale and translation.
     */
    public interface BaseMatrixListener {
        void passBaseScaleAndTranslation(float scaleX, float scaleY, float x, float y);
    }

    private MatrixListener mMatrixListener;
    private BaseMatrixListener mBaseMatrixListener;

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMatrixListener(MatrixListener listener) {
        mMatrixListener = listener;
    }

    public void setBaseMatrixListener(BaseMatrixListener listener) {
        mBaseMatrixListener = listener;
    }

    /**
     * Marking the limit as defined lets setImageDrawableInternal save and restore it together with
     * its value.
     */
    @Override
    public void setMinScale(float value) {
        super.setMinScale(value);
        mMinZoomDefined = true;
    }

    @Override
    public void setMaxScale(float value) {
        super.setMaxScale(value);
        mMaxZoomDefined = true;
    }

    @Override
    protected void setImageDrawableInternal(Drawable drawable, Matrix initial_matrix, float min_zoom, float max_zoom) {
        // Saved before the library call, which can replace the limits and flags when no limits
        // come with the drawable.
        float minZoom = mMinZoom;
        float maxZoom = mMaxZoom;
        boolean minZoomDefined = mMinZoomDefined;
        boolean maxZoomDefined = mMaxZoomDefined;

        super.setImageDrawableInternal(drawable, initial_matrix, min_zoom, max_zoom);

        // -1 (ZOOM_INVALID) keeps the limits set with setMinScale/setMaxScale.
        if (min_zoom == ZOOM_INVALID || max_zoom == ZOOM_INVALID) {
            mMinZoom = minZoom;
            mMaxZoom = maxZoom;
            mMinZoomDefined = minZoomDefined;
            mMaxZoomDefined = maxZoomDefined;
        }
    }

    @Override
    protected void getProperBaseMatrix(Drawable drawable, Matrix matrix, RectF rect) {
        // Reads the fit matrix after the library has filled it.
        super.getProperBaseMatrix(drawable, matrix, rect);

        if (mBaseMatrixListener != null) {
            // Only scale and translation are passed on. The matrix's other entries are not.
            mBaseMatrixListener.passBaseScaleAndTranslation(getValue(matrix, Matrix.MSCALE_X),
                    getValue(matrix, Matrix.MSCALE_Y),
                    getValue(matrix, Matrix.MTRANS_X),
                    getValue(matrix, Matrix.MTRANS_Y));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Reported after the image is drawn, so the listener can draw over it on the same canvas.
        // For example, scale 2 with translation -100 puts bitmap x 60 at view x 20.
        super.onDraw(canvas);

        if (mMatrixListener != null) {
            Matrix m = getImageViewMatrix();
            mMatrixListener.passScaleAndTranslation(getValue(m, Matrix.MSCALE_X),
                    getValue(m, Matrix.MSCALE_Y),
                    getValue(m, Matrix.MTRANS_X),
                    getValue(m, Matrix.MTRANS_Y),
                    canvas);
        }
    }
}
