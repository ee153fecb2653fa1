/*
 * Tests ScreenShotActivity's three lists of screenshots, videos and albums, filled from DBHelper
 * rows. openGallery writes a blue PNG and an empty video file at the app's output paths, tags both
 * with the album "match", and then builds the activity. list forces measure and layout so the
 * ListView creates child rows that getChildAt can return. The tests check row labels, the Intent
 * and extra each tap starts, that delete removes both file and row, and that thumbnails loaded off
 * the main thread land on the right row, pumping the main looper while they wait.
 */
package nordetix.camera.target.shooting;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenShotActivityTest {

    /**
     * Paths written by openGallery and read back by the assertions.
     */
    private String png, mp4;

    private static void save(File file, int color) throws Exception {
        save(file, color, 40);
    }

    private static void save(File file, int color, int width) throws Exception {
        // Height is three quarters of the width, so 40 gives 40x30 and the 3000-wide red file
        // gives 3000x2250.
        Bitmap bitmap = Bitmap.createBitmap(width, width * 3 / 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        // The quality argument is ignored for lossless PNG.
        bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
        out.close();
    }

    /** Saves a blue screenshot and a video the way IPCamScreenShot and the recorders do, tagged "match". */
    private ScreenShotActivity openGallery() throws Exception {
        File ss = Utilities.getSSOutputMediaFile();
        save(ss, Color.BLUE);
        png = ss.getPath();
        mp4 = Utilities.getVideoOutputFileName();
        // An empty file is enough, since the tests use only its path and name.
        new File(mp4).createNewFile();

        // An AlbumActivity is set up here only to give DBHelper a Context.
        DBHelper db = new DBHelper(Robolectric.setupActivity(AlbumActivity.class));
        db.writeImageUriColumn(png, "match");
        db.writeVideoUriColumn(mp4, "match");
        // The album is named match, the same tag given to both files, and the album-thumbnail test
        // expects this row to show the blue screenshot.
        db.writeAlbumColumn("match", "ten shots", Utilities.getDateString());
        return Robolectric.buildActivity(ScreenShotActivity.class).setup().get();
    }

    private ListView list(ScreenShotActivity a, int id) {
        ListView lv = (ListView) a.findViewById(id);
        lv.measure(0, 0);
        // Without measure and layout the list has no children and getChildAt(0) returns null; a
        // 480x800 area fits the single row of each list.
        lv.layout(0, 0, 480, 800);
        return lv;
    }

    @Test
    public void listsFillFromSavedRows() throws Exception {
        ScreenShotActivity a = openGallery();
        ListView lv = list(a, R.id.lv), lvv = list(a, R.id.lvv), lva = list(a, R.id.lva);
        assertEquals(new File(png).getName(), ((TextView) lv.getChildAt(0).findViewById(R.id.row)).getText().toString());
        assertEquals(new File(mp4).getName(), ((TextView) lvv.getChildAt(0).findViewById(R.id.row)).getText().toString());
        assertEquals("match", ((TextView) lva.getChildAt(0).findViewById(R.id.row)).getText().toString());
        // The counts are non-negative, so their product is 1 only when each list holds exactly one
        // row.
        assertEquals(1, lv.getCount() * lvv.getCount() * lva.getCount());
    }

    @Test
    public void tapsStartViewerPlayerAndAlbumWithTheirExtra() throws Exception {
        ScreenShotActivity a = openGallery();
        ListView lv = list(a, R.id.lv), lvv = list(a, R.id.lvv), lva = list(a, R.id.lva);

        // Reaches the item click listener at position 0; the Intent it starts is then read from
        // the activity's shadow.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        Intent viewer = shadowOf(a).getNextStartedActivity();
        assertEquals(ScreenshotViewer.class.getName(), viewer.getComponent().getClassName());
        assertEquals(png, viewer.getStringExtra("filename"));
        // The viewer shows that PNG.
        ScreenshotViewer v = Robolectric.buildActivity(ScreenshotViewer.class, viewer).setup().get();
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) v.findViewById(R.id.screenshot)).getDrawable();
        // A width of 40 matches the blue PNG, so the viewer decoded the file named in the extra.
        assertEquals(40, shown.getBitmap().getWidth());

        lvv.performItemClick(lvv.getChildAt(0), 0, 0);
        Intent player = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(mp4, player.getStringExtra("videofile"));

        lva.performItemClick(lva.getChildAt(0), 0, 0);
        Intent album = shadowOf(a).getNextStartedActivity();
        assertEquals(AlbumDisplayActivity.class.getName(), album.getComponent().getClassName());
        assertEquals("match", album.getStringExtra("title"));
    }

    @Test
    public void deleteRemovesRowAndFile() throws Exception {
        ScreenShotActivity a = openGallery();
        ListView lv = list(a, R.id.lv);
        // Calls the long-click listener directly; it opens a confirm dialog whose positive button
        // deletes.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work that the positive button posted before the file and rows are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new File(png).exists());
        assertTrue(new DBHelper(a).getImageUris().isEmpty());
        // Lays the list out again so its count reflects the adapter after the delete.
        assertEquals(0, list(a, R.id.lv).getCount());
    }

    @Test
    public void anAlbumRowShowsItsOwnFirstPictureNotTheGallerysFirst() throws Exception {
        File red = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "red.png");
        red.getParentFile().mkdirs();
        save(red, Color.RED);
        // A red picture under another tag is stored first, so the gallery's first picture is red
        // while the match album's only picture is blue.
        new DBHelper(Robolectric.setupActivity(AlbumActivity.class)).writeImageUriColumn(red.getPath(), "other");
        ScreenShotActivity a = openGallery();

        ImageView thumb = (ImageView) list(a, R.id.lva).getChildAt(0).findViewById(R.id.thumb);
        // Thumbnails arrive asynchronously; up to 200 rounds of a 20 ms sleep plus a 50 ms looper
        // idle wait for a BitmapDrawable before the cast below.
        for (int i = 0; i < 200 && !(thumb.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(Color.BLUE, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getPixel(0, 0));
    }

    @Test
    public void aRecycledRowShowsOnlyItsNewPictureWhenTheOldOneLoadsLater() throws Exception {
        File red = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "red.png");
        red.getParentFile().mkdirs();
        save(red, Color.RED, 3000);
        // Stored before openGallery's blue shot, so the screenshot list has two rows and the
        // assertion expects position 1 to be blue.
        new DBHelper(Robolectric.setupActivity(AlbumActivity.class)).writeImageUriColumn(red.getPath(), "none");
        ListView lv = list(openGallery(), R.id.lv);

        View row = lv.getAdapter().getView(0, null, lv);
        // Passes the same row view back for position 1, as ListView recycling does, while position
        // 0's large red image may still be loading.
        lv.getAdapter().getView(1, row, lv);
        ImageView thumb = (ImageView) row.findViewById(R.id.thumb);
        // All 100 rounds always run, with no early exit, so a late red load has time to land
        // before the check.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Blue shows that the late red load was not applied to the reused row.
        assertEquals(Color.BLUE, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getPixel(0, 0));
    }
}
