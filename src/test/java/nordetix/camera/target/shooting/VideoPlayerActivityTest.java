/*
 * Opens VideoPlayerActivity with a videofile extra and checks two things: the metadata line shows
 * only the range when no caliber is set, and share starts a chooser around a video/mp4 Intent
 * whose stream is a content Uri under the app's provider authority rather than a file path.
 */
package nordetix.camera.target.shooting;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    @Test
    public void shareHandsOutAContentUriFromTheFileProvider() throws Exception {
        // Robolectric keeps the public directories apart from the external storage root; on a
        // device Pictures lies under it.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        String mp4 = Utilities.getVideoOutputFileName();
        // An empty file at the app's own video path is enough for the provider to map a Uri.
        new File(mp4).createNewFile();
        // A range of 100 is shown as "100 yds." in the metadata line.
        Utilities.putPrefs(100f, "rangetotarget", RuntimeEnvironment.getApplication());
        VideoPlayerActivity a = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent().putExtra("videofile", mp4)).setup().get();
        // With no caliber set, the range is shown alone.
        assertEquals("Range to Target:   100 yds.\n", ((TextView) a.findViewById(R.id.meta_data)).getText().toString());

        a.findViewById(R.id.action_share).performClick();

        // The chooser is read from the activity's shadow, and the sharing Intent is wrapped in its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The Uri is formed from the provider authority, a path segment and the video's file name.
        assertEquals("content://nordetix.camera.target.shooting.provider/nordetix/Videos/" + new File(mp4).getName(), uri.toString());
    }
}
