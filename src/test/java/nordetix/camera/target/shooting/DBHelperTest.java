/*
 * Checks that each table DBHelper keeps reads back what was written: calibers in insertion order,
 * session tags and dates, the four camera configuration lists by position, image and video rows
 * with their album tag, and albums updated and deleted by title. Each test builds a DBHelper on
 * Robolectric's application context in setUp. The row tests use real temporary files, since
 * deleting a row is expected to delete its file as well.
 */
package nordetix.camera.target.shooting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {
    private Context context;
    private DBHelper db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = new DBHelper(context);
    }

    @Test
    public void caliberTableReadsBackInOrderAndTakesANewCaliber() {
        List<DBHelper.CaliberHolder> seeded = new ArrayList<>();
        // The arguments are the caliber value, the units code and the display name, matching the
        // fields read back below.
        seeded.add(new DBHelper.CaliberHolder(0.223f, "e", ".223"));
        seeded.add(new DBHelper.CaliberHolder(5.56f, "m", "5.56"));
        // The seed list goes in first and the added caliber after it, so the added caliber reads
        // back third.
        db.createCaliberColumns(seeded);
        db.writeNewCaliberColumn(new DBHelper.CaliberHolder(6.5f, "m", "6.5 Creedmoor"));

        List<DBHelper.CaliberHolder> calibers = db.getCalibers();
        assertEquals(3, calibers.size());
        assertEquals(".223", calibers.get(0).displayName);
        assertEquals("m", calibers.get(1).units);
        assertEquals(5.56f, calibers.get(1).caliber, 1e-4);
        assertEquals("6.5 Creedmoor", calibers.get(2).displayName);
    }

    @Test
    public void sessionTagsAndDatesReadBackAfterGetSessions() {
        db.writeSessionTags("range day");
        // Tags and dates are read only after getSessions, the order of calls this test covers.
        db.getSessions();
        assertEquals(Arrays.asList("range day"), db.getTags());
        // The date must have the form yyyy-MM-dd HH:mm:ss, with a space before the time.
        assertTrue(db.getDates().get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void cameraConfigurationRowsReadBackByPositionAfterADelete() {
        // Each list is stored as a JSON array string; this first set is deleted so only the second
        // can read back.
        writeConfig("[\"old\"]", "[\"old\"]", "[\"HD\"]", "[false]");
        db.deleteCameraConfig();
        // Empty strings hold unused positions, and reading back must keep them so each list keeps
        // its length and order.
        writeConfig("[\"http://a/1.jpg\",\"\"]", "[\"rtsp://a/1\",\"\"]", "[\"UHD\",\"HD\"]", "[true,false]");

        assertEquals(Arrays.asList("http://a/1.jpg", ""), db.getJpegUrls());
        assertEquals(Arrays.asList("rtsp://a/1", ""), db.getRTSPUrls());
        assertEquals(Arrays.asList("UHD", "HD"), db.getCameraTypes());
        // The presence JSON comes back as Booleans in order.
        assertEquals(Arrays.asList(true, false), db.getCameraPresence());
    }

    private void writeConfig(String jpeg, String rtsp, String types, String presence) {
        db.writeJpegUrls(jpeg);
        db.writeRTSPUrls(rtsp);
        db.writeCameraTypes(types);
        db.writeCameraPresence(presence);
    }

    @Test
    public void imageAndVideoRowsKeepTheirAlbumTagAndDeleteRowAndFile() throws Exception {
        File image = File.createTempFile("shot", ".png");
        File video = File.createTempFile("clip", ".mp4");
        db.writeImageUriColumn(image.getPath(), "Range day");
        db.writeVideoUriColumn(video.getPath(), "Range day");
        // A row tagged "none" belongs to no album; getImageUris counts it with the tagged image
        // but not the video, so the size is 2.
        db.writeImageUriColumn("/elsewhere.png", "none");

        assertEquals(2, db.getImageUris().size());
        // The album's items are split by kind into screenshots and videos.
        DBHelper.AlbumData album = db.getAlbumAndTaggedItems("Range day", context);
        assertEquals(Arrays.asList(image.getPath()), album.screenshots);
        assertEquals(Arrays.asList(video.getPath()), album.videos);

        // Deleting by path is expected to remove both the row and the file on disk.
        db.deleteImageURI(image.getPath(), context);
        db.deleteVideoURI(video.getPath(), context);
        assertEquals(Arrays.asList("/elsewhere.png"), db.getImageUris());
        assertTrue(db.getVideoUris().isEmpty());
        assertFalse(image.exists());
        assertFalse(video.exists());
    }

    @Test
    public void albumsAreWrittenUpdatedByTitleAndDeletedWithTheirItems() throws Exception {
        db.writeAlbumColumn("Range day", "first", "Monday");
        // Updating by the same title changes the one row, so no second album appears.
        db.updateAlbumColumn("Range day", "second", "Tuesday");
        assertEquals(1, db.getAlbums().size());
        assertEquals("second", db.getAlbums().get(0).content);

        File image = File.createTempFile("shot", ".png");
        db.writeImageUriColumn(image.getPath(), "Range day");
        // Deleting the album also removes the image rows tagged with it and their files.
        db.deleteAlbum("Range day", context);
        assertTrue(db.getAlbums().isEmpty());
        assertTrue(db.getImageUris().isEmpty());
        assertFalse(image.exists());
    }
}
