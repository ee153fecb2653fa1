/*
 * Runs MainActivity from a fresh start to the marking screen it opens, with StandInCamera
 * answering at the camera_address string for the slots a test names, or with nothing answering
 * when serve is not called. drive advances the main looper in 100 ms steps and sleeps in real
 * time, so the search and the feeds, which run off the main thread, can progress.
 * markingScreenFromMain starts MainActivity and waits for the intent it starts. Tests check the
 * configuration and prefs the search stores, which screen it picks, the snackbar path without a
 * camera, a stored configuration taking over from the search, refused permissions and switching
 * cameras from the selector.
 */
package nordetix.camera.target.shooting;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import nordetix.camera.target.shooting.ipcam.JPGSimpleMarkingActivity;
import nordetix.camera.target.shooting.vxg.MediaTest;
import standin.StandInCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start from MainActivity through the stand-in camera into the marking screens. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInCamera camera;

    @After
    public void stopCamera() {
        // The camera is null when a test called no serve.
        if (camera != null) {
            camera.stop();
        }
    }

    private void serve(String... slots) throws Exception {
        // Each slot string is a slot number and a camera type, for example "3:UHD"; the camera is
        // kept so stopCamera can stop it.
        camera = StandInCamera.start(app.getString(R.string.camera_address), slots);
    }

    /** Runs the main looper (and real time for the search and the feed) until done is true. */
    private void drive(Callable<Boolean> done) throws Exception {
        // At most 200 rounds, giving 20 seconds of looper time and about 4 seconds of sleep. When
        // done never turns true the loop simply ends, and the assertions that follow fail.
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private MainActivity startMain() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The screen MainActivity starts after the splash, or null. */
    private Intent markingScreenFromMain() throws Exception {
        startMain();
        final Intent[] next = new Intent[1];
        // The lambda cannot assign a local, so the intent goes into a one-element array; each call
        // consumes one started intent.
        drive(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    private Activity open(Intent intent) throws Exception {
        // Builds whichever activity class the intent names, checked to be an Activity.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Width over height of the frame shown (the loader may subsample it), 0 before the first. */
    private static float frameAspect(Activity jpg) {
        ImageView image = jpg.findViewById(R.id.imageview);
        // For a 1280 by 720 frame this gives 1.778; subsampling keeps the ratio close, hence the
        // 0.01 tolerance in the assertions.
        return image.getDrawable() == null ? 0 : image.getDrawable().getIntrinsicWidth() / (float) image.getDrawable().getIntrinsicHeight();
    }

    @Test
    public void searchStoresTheServedSlotsAndTheJpegScreenShowsTheirFrames() throws Exception {
        serve("1:NHD", "3:UHD");
        // If nothing was started within drive's limit, this is null and the next line throws a
        // NullPointerException.
        Intent next = markingScreenFromMain();

        assertEquals(JPGSimpleMarkingActivity.class.getName(), next.getComponent().getClassName());
        DBHelper db = new DBHelper(app);
        // There are four positions, one per camera; slots 2 and 4 are absent and keep empty URLs,
        // type "HD" and presence false.
        assertEquals(Arrays.asList(IdentifyCamerasPresent.CAMERAS.NHD.getUrl(), "",
                IdentifyCamerasPresent.CAMERA3.UHD.getUrl(), ""), db.getJpegUrls());
        assertEquals(Arrays.asList(IdentifyCamerasPresent.CAMERAS.NHD.getVideoUrl(), "",
                IdentifyCamerasPresent.CAMERA3.UHD.getVideoUrl(), ""), db.getRTSPUrls());
        assertEquals(Arrays.asList("NHD", "HD", "UHD", "HD"), db.getCameraTypes());
        assertEquals(Arrays.asList(true, false, true, false), db.getCameraPresence());
        // The first present slot, 1, is selected, and the two resolution prefs hold 0 and 1 for
        // the NHD and UHD slots as served.
        assertEquals(1, Utilities.getPrefs("cameraselection", 0, app));
        assertEquals(0, Utilities.getPrefs("currentresolution", -1, app));
        assertEquals(1, Utilities.getPrefs("camera3resolution", -1, app));
        assertTrue(Utilities.getPrefs("useexistingcameraconfiguration", false, app));

        final Activity jpg = open(next);
        drive(() -> frameAspect(jpg) > 0);
        // The NHD frame is expected at 1280 by 720, and the feed time turns green once frames
        // arrive.
        assertEquals(1280 / 720f, frameAspect(jpg), 0.01);
        assertEquals(Color.GREEN, ((TextView) jpg.findViewById(R.id.feeds_time)).getCurrentTextColor());
    }

    @Test
    public void highFrameRateOpensTheVideoStream() throws Exception {
        // Frame rate index 1, shown as "High" in the drawer, sends the start to MediaTest.
        Utilities.putPrefs(1, "framerateselection", app);
        serve("2:HD");
        Intent next = markingScreenFromMain();

        assertEquals(MediaTest.class.getName(), next.getComponent().getClassName());
        assertEquals(2, Utilities.getPrefs("cameraselection", 0, app));
        final TextView feedTime = open(next).findViewById(R.id.feeds_time);
        // Waits until the video screen has written a feed time.
        drive(() -> feedTime.getText().length() > 0);
        assertEquals(Color.GREEN, feedTime.getCurrentTextColor());
    }

    @Test
    public void noCameraShowsTheSnackbarAndContinueOpensTheScreenWithoutCamera() throws Exception {
        // Without serve nothing answers, so the search ends at the snackbar.
        final MainActivity main = startMain();
        drive(() -> {
            TextView text = (TextView) main.findViewById(R.id.snackbar_text);
            return text != null && text.getText().toString().startsWith("No camera found");
        });

        // The snackbar action opens the marking screen without a camera.
        main.findViewById(R.id.snackbar_action).performClick();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(JPGSimpleMarkingActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("camerafound", true));
        // All four slots are stored as absent.
        assertEquals("[false,false,false,false]", Utilities.getPrefs("presence", "", app));
        assertEquals(View.VISIBLE, open(next).findViewById(R.id.no_feed).getVisibility());
    }

    @Test
    public void aStoredConfigurationSkipsTheSearch() throws Exception {
        DBHelper db = new DBHelper(app);
        // Slot 2 alone is present, as a UHD camera at a port nothing listens on; the flag makes
        // MainActivity use these rows.
        db.deleteCameraConfig();
        db.writeJpegUrls("[\"\",\"" + "http://127.0.0.1:1/cam2/UHD.jpg" + "\",\"\",\"\"]");
        db.writeRTSPUrls("[\"\",\"\",\"\",\"\"]");
        db.writeCameraTypes("[\"HD\",\"UHD\",\"HD\",\"HD\"]");
        db.writeCameraPresence("[false,true,false,false]");
        Utilities.putPrefs(true, "useexistingcameraconfiguration", app);

        // No camera answers, so a search would end at the snackbar and start nothing.
        Intent next = markingScreenFromMain();

        assertEquals(JPGSimpleMarkingActivity.class.getName(), next.getComponent().getClassName());
        // Slot 2 is selected, and the resolution pref is 1 for its UHD type, the same value the
        // search stores for the UHD slot in the first test.
        assertEquals(2, Utilities.getPrefs("cameraselection", 0, app));
        assertEquals(1, Utilities.getPrefs("currentresolution", -1, app));
    }

    @Test
    public void aRefusedPermissionFinishesThoughTheLastIsGranted() {
        // No permission is granted, so startup requests them.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();

        int[] refused = new int[request.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        // Every answer but the last is a refusal, and one refusal is enough to finish.
        refused[refused.length - 1] = PackageManager.PERMISSION_GRANTED;
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);

        assertTrue(main.isFinishing());
        assertEquals("Cannot proceed without permissions", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCameraSelectPickSwitchesTheCamera() throws Exception {
        serve("1:HD", "3:UHD");
        Intent next = markingScreenFromMain();
        ActivityController<JPGSimpleMarkingActivity> controller =
                Robolectric.buildActivity(JPGSimpleMarkingActivity.class, next).setup();
        drive(() -> frameAspect(controller.get()) > 0);
        // The HD frame from slot 1 is expected at 1280 by 960.
        assertEquals(1280 / 960f, frameAspect(controller.get()), 0.01);

        controller.get().findViewById(R.id.camera_selection).performClick();
        LinearLayout menu = (LinearLayout) controller.get().findViewById(R.id.camera_selector_menu);
        // With two cameras the menu has three children, and child 1 is expected to pick camera 3.
        assertEquals(3, menu.getChildCount());
        menu.getChildAt(1).performClick();

        assertEquals(3, Utilities.getPrefs("cameraselection", 0, app));
        // The switch stores camera 3 and resolution 1, and hides the menu.
        assertEquals(1, Utilities.getPrefs("currentresolution", -1, app));
        assertEquals(View.GONE, menu.getVisibility());
        // Runs what the switch posted, then waits for the new frame, 2592 by 1520 from the UHD
        // slot.
        shadowOf(Looper.getMainLooper()).idle();
        drive(() -> frameAspect(controller.get()) > 0);
        assertEquals(2592 / 1520f, frameAspect(controller.get()), 0.01);
    }
}
