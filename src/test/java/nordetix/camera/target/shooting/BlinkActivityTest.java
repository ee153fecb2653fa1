/*
 * Runs BlinkActivity in both ways it is started: with bitmaps handed over through BlinkHolder, or
 * with frames fetched from the JPEG address that a FrameServer on loopback writes into the camera
 * configuration. A first start (extra "first" true) is expected to store its frame in MatrixHolder
 * as the reference and show it. A second start shows the reference, then alternates it with the
 * new frame every "blinkperiod" milliseconds, and exit leaves the new frame held. MatrixHolder is
 * shared across starts, so setUp clears it and each test runs its first start before its second.
 */
package nordetix.camera.target.shooting;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;
import nordetix.camera.target.shooting.imagezoom.ImageViewTouch;
import nordetix.camera.target.shooting.ipcam.MatrixHolder;
import nordetix.camera.target.shooting.vxg.BlinkHolder;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlinkActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The two frames differ in size, so the width of a decoded camera frame tells which one was
     * served: 64 for the reference, 80 for the new frame.
     */
    private final Bitmap reference = frame(64, 48, Color.RED);
    private final Bitmap newFrame = frame(80, 60, Color.BLUE);
    private FrameServer camera;

    private static Bitmap frame(int w, int h, int color) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        return bmp;
    }

    @Before
    public void setUp() throws Exception {
        // Cleared so a bitmap from an earlier test is not taken as the reference;
        // awaitHeldBitmapOtherThan(null) also relies on it starting null.
        MatrixHolder.getInstance().setBitmap(null);
        camera = new FrameServer(context, reference);
        // 300 ms matches the idleFor steps below, each of which advances exactly one blink.
        Utilities.putPrefs(300, "blinkperiod", context);
    }

    @After
    public void tearDown() {
        // Stops the HTTP server so each test's server, on its own port, is gone before the next
        // test starts.
        camera.stop();
    }

    /**
     * Throws ClassCastException if the view holds any drawable other than a FastBitmapDrawable.
     */
    private static Bitmap shown(BlinkActivity activity) {
        ImageViewTouch view = (ImageViewTouch) activity.findViewById(R.id.screenshot);
        return ((FastBitmapDrawable) view.getDrawable()).getBitmap();
    }

    // Runs the main looper until the camera frame has come in and MatrixHolder holds another bitmap.
    private static Bitmap awaitHeldBitmapOtherThan(Bitmap old) throws InterruptedException {
        // At most 200 rounds of 50 ms, about ten seconds in all. The sleep gives the fetch on
        // another thread time to finish, and the idle runs what it posts to the main thread. On
        // timeout the old bitmap comes back and the assertions fail instead of hanging.
        for (int i = 0; i < 200 && MatrixHolder.getInstance().getBitmap() == old; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        // One more idle so work posted right after the bitmap was stored, such as showing it, has
        // run.
        shadowOf(getMainLooper()).idle();
        return MatrixHolder.getInstance().getBitmap();
    }

    // Started as JPGSimpleMarkingActivity's blink button starts it.
    private BlinkActivity startFromJpg(boolean first, Bitmap passBitmap) {
        // The bitmap travels through BlinkHolder, not the intent; an identity matrix is set so the
        // image is not transformed.
        BlinkHolder.getInstance().setBitmap(passBitmap);
        MatrixHolder.getInstance().setMatrix(new Matrix());
        Intent intent = new Intent(context, BlinkActivity.class);
        intent.putExtra("first", first);
        intent.putExtra("fromjpg", true);
        BlinkActivity activity = Robolectric.buildActivity(BlinkActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    // Started as MediaTest's blink button starts it.
    private BlinkActivity startFromCamera(boolean first) {
        Intent intent = new Intent(context, BlinkActivity.class);
        intent.putExtra("first", first);
        intent.putExtra("fromjpg", false);
        // Size and origin of the frame on screen; the camera test expects the view at x 10 with
        // height 240.
        intent.putExtra("correctedwidth", 320);
        intent.putExtra("correctedheight", 240);
        intent.putExtra("xorigin", 10);
        intent.putExtra("yorigin", 20);
        MatrixHolder.getInstance().setMatrix(new Matrix());
        // No idle here, because the frame arrives from the server later; callers wait with
        // awaitHeldBitmapOtherThan.
        return Robolectric.buildActivity(BlinkActivity.class, intent).setup().get();
    }

    @Test
    public void fromJpgStoresReferenceThenBlinksItWithTheNewFrame() {
        BlinkActivity init = startFromJpg(true, reference);
        assertSame(reference, MatrixHolder.getInstance().getBitmap());
        assertSame(reference, shown(init));

        // On the second start, with "first" false, the reference is shown first.
        BlinkActivity blink = startFromJpg(false, newFrame);
        assertSame(reference, shown(blink));
        // One period later the new frame is shown, and after one more the reference is back.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertSame(newFrame, shown(blink));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertSame(reference, shown(blink));

        blink.findViewById(R.id.exit).performClick();
        // Exit keeps the last new frame in MatrixHolder.
        assertSame(newFrame, MatrixHolder.getInstance().getBitmap());
        assertTrue(blink.isFinishing());
    }

    @Test
    public void cameraPathStoresReferenceThenBlinksItWithTheNextFrame() throws Exception {
        BlinkActivity init = startFromCamera(true);
        // Waits for MatrixHolder to go from null to the first served frame; width 64 shows it is
        // the decoded reference.
        Bitmap ref = awaitHeldBitmapOtherThan(null);
        assertEquals(64, ref.getWidth());
        assertSame(ref, shown(init));
        ImageViewTouch view = (ImageViewTouch) init.findViewById(R.id.screenshot);
        assertEquals(10f, view.getX(), 0f);
        assertEquals(240, view.getHeight());
        init.findViewById(R.id.exit).performClick();

        // The field is volatile, so the server thread serves the blue 80 by 60 frame on the next
        // request.
        camera.frame = newFrame;
        BlinkActivity blink = startFromCamera(false);
        // Waits past the reference; width 80 shows the fetch brought the new frame.
        Bitmap next = awaitHeldBitmapOtherThan(ref);
        assertEquals(80, next.getWidth());
        assertSame(ref, shown(blink));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertSame(next, shown(blink));

        blink.findViewById(R.id.exit).performClick();
        assertSame(next, MatrixHolder.getInstance().getBitmap());
        assertTrue(blink.isFinishing());
    }
}
