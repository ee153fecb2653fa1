/*
 * Robolectric tests of IPCamScreenShot for the two callers it is opened with. With caller 4, it
 * shows the bitmap left in MatrixHolder as it is, adds range and caliber text, and saves the
 * bitmap as a PNG. With caller 3, it fetches a frame from a FrameServer, crops it to the view area
 * described by the handed matrix and scaled size, and draws the handed marks bitmap over it.
 * MatrixHolder is a singleton that carries the bitmap and matrix into the activity, so setUp
 * clears both before each test. Work that finishes off the main thread is awaited by polling, with
 * up to 200 rounds of a 50 ms sleep followed by a main-looper idle.
 */
package nordetix.camera.target.shooting.ipcam;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import nordetix.camera.target.shooting.DBHelper;
import nordetix.camera.target.shooting.FrameServer;
import nordetix.camera.target.shooting.R;
import nordetix.camera.target.shooting.Utilities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IPCamScreenShotTest {
    /**
     * The application context, used for prefs, DBHelper and intents.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Cleared because the singleton's state would otherwise carry over from one test to the
        // next.
        MatrixHolder.getInstance().setBitmap(null);
        MatrixHolder.getInstance().setMatrix(null);
    }

    /**
     * Reads back the bitmap the activity put on its screenshot ImageView. The cast assumes that
     * drawable is a BitmapDrawable.
     */
    private static Bitmap shown(IPCamScreenShot activity) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.screenshot)).getDrawable()).getBitmap();
    }

    @Test
    public void caller4ShowsHandedCaptureWithMetaDataAndSaveStoresTaggedPng() throws Exception {
        // These prefs, together with the caliber row below, feed the meta data text: a range of
        // 100, and caliber selection 0, which is the single ".308" row created next.
        Utilities.putPrefs(100f, "rangetotarget", context);
        Utilities.putPrefs(true, "caliberset", context);
        Utilities.putPrefs(0, "caliberselection", context);
        Utilities.putPrefs("Range day", "albumtag", context);
        new DBHelper(context).createCaliberColumns(Collections.singletonList(
                new DBHelper.CaliberHolder(0.308f, "e", ".308")));

        // As JPGSimpleMarkingActivity.handleSnapshot hands over its screen capture.
        Bitmap capture = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        capture.eraseColor(Color.GREEN);
        // With caller 4, the activity takes its image from MatrixHolder rather than from a camera.
        MatrixHolder.getInstance().setBitmap(capture);
        Intent intent = new Intent(context, IPCamScreenShot.class);
        intent.putExtra("caller", 4);
        IPCamScreenShot activity = Robolectric.buildActivity(IPCamScreenShot.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();

        // assertSame shows the activity displays the very bitmap object it was handed.
        assertSame(capture, shown(activity));
        TextView metaData = (TextView) activity.findViewById(R.id.meta_data);
        assertTrue(metaData.isShown());
        assertEquals("Range to Target:   100 yds.\nCaliber: .308 in.", metaData.getText().toString());

        // Clicking save is expected to hide the save/dismiss bar and finish the activity. The file
        // itself is written afterwards, so the loop below waits for it.
        activity.findViewById(R.id.save).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.save_dismiss).getVisibility());
        assertTrue(activity.isFinishing());

        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "NordeTix");
        DBHelper db = new DBHelper(context);
        // Polls for up to 200 × 50 ms, about 10 s, until a URI tagged with the "Range day" album
        // shows up in the database.
        for (int i = 0; i < 200 && db.getImageAndVideoUrisWithTimeStamps("Range day").isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        File png = new File(db.getImageAndVideoUrisWithTimeStamps("Range day").firstEntry().getValue());
        assertEquals(dir, png.getParentFile());
        assertTrue(png.getName().endsWith(".png"));
        // Bytes 1 to 3 of every PNG file are the ASCII letters "PNG", part of the format's fixed
        // signature.
        assertEquals("PNG", new String(Files.readAllBytes(png.toPath()), 1, 3, "US-ASCII"));
    }

    @Test
    public void withoutACaliberSetTheRangeIsStillShown() {
        // The caliberset pref is never set here, so the expected text ends right after the range
        // line's newline.
        Utilities.putPrefs(100f, "rangetotarget", context);
        MatrixHolder.getInstance().setBitmap(Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888));
        Intent intent = new Intent(context, IPCamScreenShot.class).putExtra("caller", 4);
        IPCamScreenShot activity = Robolectric.buildActivity(IPCamScreenShot.class, intent).setup().get();
        assertEquals("Range to Target:   100 yds.\n", ((TextView) activity.findViewById(R.id.meta_data)).getText().toString());
    }

    @Test
    public void caller3CropsCameraFrameToHandedMatrixAndDrawsHandedMarksOverIt() throws Exception {
        // Camera frame 160x120: left half red, right half blue.
        Bitmap cameraFrame = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        Canvas frameCanvas = new Canvas(cameraFrame);
        // The frame is filled blue first and then painted red over x 0..79, so the colour changes
        // at frame x 80.
        frameCanvas.drawColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        frameCanvas.drawRect(0, 0, 80, 120, red);
        // The FrameServer serves cameraFrame for the activity to fetch. It is stopped near the end
        // of the test.
        FrameServer camera = new FrameServer(context, cameraFrame);

        // As MediaTest.handleSnapshot hands over its overlay capture and the live view's matrix:
        // the 320x240 view is zoomed 2x and panned 200 px left, so the capture's left edge is at
        // view x 100, where red turns blue at view x 160.
        Bitmap marks = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888);
        Paint green = new Paint();
        green.setColor(Color.GREEN);
        // The green square covers marks x and y 20..30, and the checks read it at (25, 25). That
        // shows the marks are drawn over the crop at their own pixel positions.
        new Canvas(marks).drawRect(20, 20, 30, 30, green);
        Matrix matrix = new Matrix();
        matrix.postScale(2f, 2f);
        matrix.postTranslate(-200f, 0f);
        MatrixHolder.getInstance().setBitmap(marks);
        MatrixHolder.getInstance().setMatrix(matrix);
        Intent intent = new Intent(context, IPCamScreenShot.class);
        intent.putExtra("caller", 3);
        // scaledWidth and scaledHeight give the size of the view the handed matrix belongs to.
        // Both origins are 0.
        intent.putExtra("scaledWidth", 320);
        intent.putExtra("scaledHeight", 240);
        intent.putExtra("xorigin", 0);
        intent.putExtra("yorigin", 0);
        Bitmap result = snapshot(intent);
        // The result is expected to take the marks bitmap's 200x120 size.
        assertEquals(200, result.getWidth());
        assertEquals(120, result.getHeight());
        // The colour thresholds leave room for filtering when the crop is scaled. Red must show at
        // x 100 and blue at x 140, so the colour change falls between them.
        assertTrue(Color.red(result.getPixel(100, 60)) > 200 && Color.blue(result.getPixel(100, 60)) < 60);
        assertTrue(Color.blue(result.getPixel(140, 60)) > 200 && Color.red(result.getPixel(140, 60)) < 60);
        assertEquals(Color.GREEN, result.getPixel(25, 25));

        // Unzoomed in a view of the frame's own size, the crop is the whole frame as it came.
        MatrixHolder.getInstance().setBitmap(Bitmap.createBitmap(marks, 0, 0, 160, 120));
        MatrixHolder.getInstance().setMatrix(new Matrix());
        // putExtra replaces the two size extras on the same intent and keeps caller and the
        // origins.
        result = snapshot(intent.putExtra("scaledWidth", 160).putExtra("scaledHeight", 120));
        camera.stop();
        // With no zoom, the crop keeps the frame's halves where they were: red at x 60 and blue at
        // x 100.
        assertTrue(Color.blue(result.getPixel(100, 60)) > 200 && Color.red(result.getPixel(60, 60)) > 200);
        assertEquals(Color.GREEN, result.getPixel(25, 25));
    }

    /**
     * Builds the activity and polls until the ImageView gets a drawable, since the frame fetch and
     * crop finish asynchronously.
     */
    private Bitmap snapshot(Intent intent) throws Exception {
        IPCamScreenShot activity = Robolectric.buildActivity(IPCamScreenShot.class, intent).setup().get();
        ImageView screenshot = (ImageView) activity.findViewById(R.id.screenshot);
        for (int i = 0; i < 200 && screenshot.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        return shown(activity);
    }
}
