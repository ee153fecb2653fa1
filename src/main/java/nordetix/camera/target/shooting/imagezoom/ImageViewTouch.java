/*
 * Adds a single-tap listener to the base zoom view. A confirmed single tap goes to the listener,
 * if one is set, with its MotionEvent, and then to the base class as usual.
 */
package nordetix.camera.target.shooting.imagezoom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The zoomable view the screens inflate. The app's change: the single-tap listener receives the
 * tap's MotionEvent.
 */
public class ImageViewTouch extends ImageViewTouchBase {

    public interface OnImageViewTouchSingleTapListener {
        void onSingleTapConfirmed(MotionEvent e);
    }

    /**
     * Null until setSingleTapListener is called; setting null stops the callbacks.
     */
    private OnImageViewTouchSingleTapListener mSingleTapListener;

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewTouch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSingleTapListener(OnImageViewTouchSingleTapListener listener) {
        mSingleTapListener = listener;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (mSingleTapListener != null) {
            mSingleTapListener.onSingleTapConfirmed(e);
        }
        // The base result is returned, so the listener cannot consume the tap.
        return super.onSingleTapConfirmed(e);
    }
}
