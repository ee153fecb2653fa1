package nordetix.camera.target.shooting;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import standin.StandInCamera;

import static org.robolectric.Shadows.shadowOf;

/**
 * README start command (not one of the tests): the host's part of starting the app. It grants the
 * permissions MainActivity asks for, starts the stand-in camera, runs MainActivity and drives the
 * main looper through the splash and the search, then opens the screen MainActivity started and
 * prints it with the cameras found and the feed's time. Run: mvn -q test -Dtest=StartApp
 * (add -Dframerate=1 for the video screen).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        // The app's DBHelper never closes its cursors; keep the leak reports out of the output.
        dalvik.system.CloseGuard.setEnabled(false);
        Application app = RuntimeEnvironment.getApplication();
        // Granting up front lets MainActivity's permission check pass without a dialog.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // -Dframerate=1 picks the video screen, as the frame rate setting does.
        Utilities.putPrefs(Integer.getInteger("framerate", 0), "framerateselection", app);
        // The StandInCamera answers for slot 1 as HD and slot 3 as UHD.
        StandInCamera camera = StandInCamera.start(app.getString(R.string.camera_address), "1:HD", "3:UHD");
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            Intent next = null;
            // Up to 300 rounds of 100 ms looper time plus 20 ms real sleep let the splash and the
            // background search finish. If nothing is started, next stays null and the next line
            // throws.
            for (int i = 0; i < 300 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                next = shadowOf(app).getNextStartedActivity();
                Thread.sleep(20);
            }
            // asSubclass fails if the started class is not an Activity.
            Class<? extends Activity> screenClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(screenClass, next).setup().get();
            TextView feedTime = screen.findViewById(R.id.feeds_time);
            // This waits up to 100 rounds for the feed time to appear. An empty text after that is
            // printed as it is.
            for (int i = 0; i < 100 && feedTime.getText().length() == 0; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            System.out.println("screen: " + screen.getClass().getSimpleName());
            DBHelper db = new DBHelper(app);
            System.out.println("cameras found: " + db.getCameraPresence() + " types " + db.getCameraTypes());
            System.out.println("feed time: " + feedTime.getText());
        } finally {
            // Stopped in finally so the camera is released even when startup fails.
            camera.stop();
        }
    }
}
