/*
 * Saves an album through AlbumActivity, writes image and video rows tagged with the "albumtag"
 * pref that saving is expected to set, then opens AlbumDisplayActivity to check its header, the
 * order and kind of its items and where a tap on each leads. saveAlbum fills in and submits the
 * form, saveShot adds one row, and tap clicks one item and pulls the intent it started. A second
 * test expects a blank title to save nothing and leave the tag at its "none" default.
 */
package nordetix.camera.target.shooting;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {

    /**
     * A null title leaves the title field as the activity set it up, which the edit case needs;
     * the content is always written. The activity is returned so the caller can check whether the
     * save finished it.
     */
    private AlbumActivity saveAlbum(Intent intent, String title, String content) {
        AlbumActivity a = Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
        if (title != null) ((EditText) a.findViewById(R.id.album_title)).setText(title);
        ((EditText) a.findViewById(R.id.album_content)).setText(content);
        a.findViewById(R.id.save).performClick();
        return a;
    }

    /** Tags a new row with the current "albumtag" pref, as IPCamScreenShot and the recorders do. */
    private String saveShot(DBHelper db, AlbumActivity a, boolean video) throws InterruptedException {
        // created_at has one-second resolution.
        Thread.sleep(1100);
        // The tag is read at the time of each shot, so rows written after a save carry that
        // album's title; "none" is the same tag the untagged row gets.
        String tag = Utilities.getPrefs("albumtag", "none", a);
        String path = video ? Utilities.getVideoOutputFileName() : Utilities.getSSOutputMediaFile().getPath();
        if (video) db.writeVideoUriColumn(path, tag); else db.writeImageUriColumn(path, tag);
        return path;
    }

    /**
     * Each tap consumes one started intent, so taps and reads must alternate as the caller does.
     */
    private Intent tap(AlbumDisplayActivity d, RecyclerView rv, int i) {
        rv.getChildAt(i).findViewById(R.id.image).performClick();
        return shadowOf(d).getNextStartedActivity();
    }

    @Test
    public void savedAlbumShowsItsTaggedItemsInDateOrderAndEditKeepsOneRow() throws Exception {
        AlbumActivity a = saveAlbum(new Intent(), "match", "ten shots");
        assertTrue(a.isFinishing());
        DBHelper db = new DBHelper(a);
        // This row keeps the "none" tag and belongs to no album, which is why three children are
        // expected below, not four.
        db.writeImageUriColumn("/untagged.png", "none");
        // Declarators run left to right, so the rows are written png1, mp4, png2, each more than a
        // second after the last, giving three distinct created_at values in that order.
        String png1 = saveShot(db, a, false), mp4 = saveShot(db, a, true), png2 = saveShot(db, a, false);

        AlbumDisplayActivity d = Robolectric.buildActivity(AlbumDisplayActivity.class,
                new Intent().putExtra("title", "match")).setup().get();
        assertEquals("match", ((TextView) d.findViewById(R.id.album_display_title)).getText().toString());
        assertEquals("saved on " + Utilities.getDateString(), ((TextView) d.findViewById(R.id.album_display_date)).getText().toString());
        assertEquals("ten shots", ((TextView) d.findViewById(R.id.album_display_content)).getText().toString());

        RecyclerView rv = (RecyclerView) d.findViewById(R.id.horizontal_recycler_view);
        // The list makes its item views only when laid out; 2000 by 400 pixels is meant to be wide
        // enough for all three items to be created, so getChildAt can reach each one.
        rv.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 2000, 400);
        assertEquals(3, rv.getChildCount());
        Intent first = tap(d, rv, 0), second = tap(d, rv, 1), third = tap(d, rv, 2);
        assertEquals(ScreenshotViewer.class.getName(), first.getComponent().getClassName());
        assertEquals(png1, first.getStringExtra("filename"));
        assertEquals(VideoPlayerActivity.class.getName(), second.getComponent().getClassName());
        assertEquals(mp4, second.getStringExtra("videofile"));
        assertEquals(png2, third.getStringExtra("filename"));

        // The play overlay marks the video only, also when the video's holder is rebound to an image.
        RecyclerView.ViewHolder videoHolder = rv.getChildViewHolder(rv.getChildAt(1));
        assertEquals(View.VISIBLE, videoHolder.itemView.findViewById(R.id.play).getVisibility());
        // Rebinding the video's holder to position 0, the first image, must hide the play overlay
        // again, so a recycled view does not keep it.
        rv.getAdapter().bindViewHolder(videoHolder, 0);
        assertEquals(View.GONE, videoHolder.itemView.findViewById(R.id.play).getVisibility());

        // The "edit" extra with a null title keeps the earlier title; the test expects a disabled
        // title field, the content replaced in the one existing row and the tag still "match".
        AlbumActivity edit = saveAlbum(new Intent().putExtra("edit", true), null, "twelve shots");
        assertFalse(edit.findViewById(R.id.album_title).isEnabled());
        List<DBHelper.AlbumHolder> albums = db.getAlbums();
        assertEquals(1, albums.size());
        assertEquals("twelve shots", albums.get(0).content);
        assertEquals("match", Utilities.getPrefs("albumtag", "none", a));
    }

    @Test
    public void emptyTitleSavesNothing() {
        // A title of a single space is expected to count as empty.
        AlbumActivity a = saveAlbum(new Intent(), " ", "ten shots");
        assertFalse(a.isFinishing());
        assertEquals(a.getString(R.string.album_title_required), ShadowToast.getTextOfLatestToast());
        assertTrue(new DBHelper(a).getAlbums().isEmpty());
        assertEquals("none", Utilities.getPrefs("albumtag", "none", a));
    }
}
