/*
 * Robolectric tests of ImageViewTouch, set up with an 8x maximum scale, a 1x minimum scale and
 * FIT_IF_BIGGER, showing a 200x100 gradient in a 400x400 view. setUp builds a new view before each
 * test and calls show, which hands over the bitmap and then measures and lays out the view, so
 * each test starts from a laid-out view. The tests drive the view with dispatched touch events,
 * zoomTo followed by a main-looper idle, and scrollBy. They check the event that reaches the tap
 * listener, compare the matrix listener's values with rendered pixels, and confirm the scale cap
 * survives a bitmap swap.
 */
package nordetix.camera.target.shooting.imagezoom;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewTouchTest {
    private ImageViewTouch view;

    @Before
    public void setUp() {
        // Configured as BlinkActivity and JPGSimpleMarkingActivity configure it.
        view = new ImageViewTouch(RuntimeEnvironment.getApplication(), null);
        view.setMaxScale(8f);
        view.setMinScale(1f);
        view.setDisplayType(ImageViewTouchBase.DisplayType.FIT_IF_BIGGER);
        show(gradient());
    }

    // A 200x100 bitmap whose pixel (x, y) has red x and green 2y.
    private static Bitmap gradient() {
        // Each pixel's colour encodes its own position, so a rendered colour can be traced back to
        // a bitmap point. For example, pixel (150, 40) is rgb(150, 80, 0). Since x < 200 and 2y ≤
        // 198, both channels stay within 0..255.
        Bitmap bmp = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 100; y++)
                bmp.setPixel(x, y, Color.rgb(x, 2 * y, 0));
        return bmp;
    }

    private void show(Bitmap bmp) {
        // Both scale limits are passed as -1, and minusOneKeepsTheLimitsSetWithSetMaxScale expects
        // the 8x cap from setUp to stay in force after this call.
        view.setImageBitmap(bmp, view.getDisplayMatrix(), -1, -1);
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        // Layout must follow measure. It gives the view its 400x400 size before any test zooms,
        // taps or draws.
        view.layout(0, 0, 400, 400);
    }

    @Test
    public void singleTapReachesListenerWithItsEvent() {
        final MotionEvent[] tapped = new MotionEvent[1];
        view.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
            @Override
            public void onSingleTapConfirmed(MotionEvent e) {
                tapped[0] = e;
            }
        });

        // Both events share the down time t. The up event comes 50 ms later, which is short enough
        // to count as a tap.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 120, 80, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 120, 80, 0));
        // The looper is advanced a full second so the confirmed single tap, which waits out the
        // double-tap timeout, gets delivered.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertNotNull(tapped[0]);
        // The listener is expected to receive the view coordinates unchanged.
        assertEquals(120f, tapped[0].getX(), 0f);
        assertEquals(80f, tapped[0].getY(), 0f);
    }

    @Test
    public void matrixListenerValuesMapViewPointToBitmapPointAfterZoomAndPan() {
        final float[] v = new float[4];
        final Paint white = new Paint();
        white.setColor(Color.WHITE);
        view.setMatrixListener(new ImageViewTouchBase.MatrixListener() {
            @Override
            public void passScaleAndTranslation(float scaleX, float scaleY, float x, float y, Canvas canvas) {
                v[0] = scaleX;
                v[1] = scaleY;
                v[2] = x;
                v[3] = y;
                // A mark painted on the view's canvas over the image, as the marking screen does.
                canvas.drawRect(0, 0, 4, 4, white);
            }
        });
        // zoomTo is called with a duration of 0, and the idle afterwards runs any posted scaling
        // work before the pan.
        view.zoomTo(3f, 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.scrollBy(-60, 25);

        Bitmap out = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(out));

        // The listener's values are inverted here: bitmap x = (view x − translation x) / scale x.
        // For example, with scale 3 and x translation −100, view x 230 maps to bitmap x 110, so
        // red should read about 110. Green carries 2y, which is why its tolerance is twice red's.
        int c = out.getPixel(230, 170);
        assertEquals((230 - v[2]) / v[0], Color.red(c), 2);
        assertEquals(2 * (170 - v[3]) / v[1], Color.green(c), 4);
        // The square drawn inside the listener must appear in the output, so the canvas handed to
        // the listener is the one being drawn, with the mark on top of the image.
        assertEquals(Color.WHITE, out.getPixel(1, 1));
    }

    @Test
    public void minusOneKeepsTheLimitsSetWithSetMaxScale() {
        // A request for 20x is expected to be clamped to the 8x maximum.
        view.zoomTo(20f, 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(8f, view.getScale(), 0.01f);

        // A new frame with the kept matrix, as BlinkActivity swaps frames.
        show(gradient());
        // The second zoom comes after show has passed -1 limits again, so it checks that the cap
        // still holds.
        view.zoomTo(20f, 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(8f, view.getScale(), 0.01f);
    }
}
