/*
 * Drives ManualCameraConfigurationActivity under Robolectric to check two outcomes: slot choices
 * saved there reach the database and preferences that MainActivity then acts on, and closing
 * without saving keeps what was stored. Each test first writes a configuration with only slot one
 * present. It then uses pick to open a slot's number picker, set a position and confirm it. The
 * first test reaches the screen through JPGSimpleMarkingActivity's camera selector menu and
 * follows the saved result through MainActivity. Its StandInCamera is held in a field so the After
 * method can stop it.
 */
package nordetix.camera.target.shooting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import nordetix.camera.target.shooting.ipcam.JPGSimpleMarkingActivity;
import standin.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class ManualCameraConfigurationActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null in the cancel test, which never starts one, hence the null check in stopCamera.
     */
    private StandInCamera camera;

    @After
    public void stopCamera() {
        if (camera != null) {
            camera.stop();
        }
    }

    /** Slot 1 found as HD by a search, stored as MainActivity stores it. */
    private void storeSearchedSlotOne() {
        DBHelper db = new DBHelper(app);
        db.deleteCameraConfig();
        // Each array has four entries, one per slot; only index 0 has URLs and is marked present,
        // while every slot's type still reads HD.
        db.writeJpegUrls("[\"" + IdentifyCamerasPresent.CAMERAS.HD.getUrl() + "\",\"\",\"\",\"\"]");
        db.writeRTSPUrls("[\"" + IdentifyCamerasPresent.CAMERAS.HD.getVideoUrl() + "\",\"\",\"\",\"\"]");
        db.writeCameraTypes("[\"HD\",\"HD\",\"HD\",\"HD\"]");
        db.writeCameraPresence("[true,false,false,false]");
        Utilities.putPrefs(true, "useexistingcameraconfiguration", app);
        // The first test expects this to read 2 after slots two and four are saved as present.
        Utilities.putPrefs(1, "cameraselection", app);
    }

    private static void pick(ManualCameraConfigurationActivity screen, int cameraId, int position) {
        screen.findViewById(cameraId).performClick();
        // Fails early if tapping the slot did not show the picker, rather than setting a hidden
        // picker's value.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.numberpickerholder).getVisibility());
        ((NumberPicker) screen.findViewById(R.id.numberpicker1)).setValue(position);
        // The confirm button applies the picker's position to the slot tapped above.
        screen.findViewById(R.id.numberpickerbutton).performClick();
    }

    @Test
    public void slotsSavedFromTheCameraSelectorAreTheConfigurationTheAppThenUses() throws Exception {
        // Started at the app's camera_address string before any screen is built, and stopped in
        // stopCamera.
        camera = StandInCamera.start(app.getString(R.string.camera_address), "1:HD");
        storeSearchedSlotOne();
        ActivityController<JPGSimpleMarkingActivity> controller = Robolectric.buildActivity(JPGSimpleMarkingActivity.class).setup();
        JPGSimpleMarkingActivity jpg = controller.get();
        jpg.findViewById(R.id.camera_selection).performClick();
        LinearLayout menu = (LinearLayout) jpg.findViewById(R.id.camera_selector_menu);
        // The last child of the selector menu is the entry that starts the manual configuration
        // screen.
        menu.getChildAt(menu.getChildCount() - 1).performClick();
        // Robolectric records started activities instead of launching them, so the Intent is taken
        // from the shadow and built by hand with its extras intact.
        Intent manual = shadowOf(app).getNextStartedActivity();
        ManualCameraConfigurationActivity screen =
                Robolectric.buildActivity(ManualCameraConfigurationActivity.class, manual).setup().get();
        // The stored slot-one type is shown on the label before anything is changed.
        assertEquals("Camera 1: HD", ((TextView) screen.findViewById(R.id.camera1)).getText().toString());

        pick(screen, R.id.camera2, IdentifyCamerasPresent.CAMERA2.UHD.ordinal());
        pick(screen, R.id.camera4, IdentifyCamerasPresent.CAMERA4.NHD.ordinal());
        // Positions for slots two and four come from their enum ordinals; position 5 on slot one
        // is the one the label then shows as none.
        pick(screen, R.id.camera1, 5);
        assertEquals("Camera 1: none", ((TextView) screen.findViewById(R.id.camera1)).getText().toString());
        screen.findViewById(R.id.save).performClick();

        Intent main = shadowOf(app).getNextStartedActivity();
        assertTrue(main.getBooleanExtra("resetfeed", false));
        // Building MainActivity from the Intent that Save started lets it act on resetfeed and
        // start the next screen, which is read below.
        Robolectric.buildActivity(MainActivity.class, main).setup();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(JPGSimpleMarkingActivity.class.getName(), next.getComponent().getClassName());
        DBHelper db = new DBHelper(app);
        // Slot one is cleared, slots two and four get the UHD and NHD URLs, and slot three stays
        // empty.
        assertEquals(Arrays.asList("", IdentifyCamerasPresent.CAMERA2.UHD.getUrl(), "",
                IdentifyCamerasPresent.CAMERA4.NHD.getUrl()), db.getJpegUrls());
        // Cleared and untouched slots keep their HD type; only the presence list marks them off.
        assertEquals(Arrays.asList("HD", "UHD", "HD", "NHD"), db.getCameraTypes());
        assertEquals(Arrays.asList(false, true, false, true), db.getCameraPresence());
        assertEquals(2, Utilities.getPrefs("cameraselection", 0, app));
        // The -1 default would show if the save never set currentresolution.
        assertEquals(1, Utilities.getPrefs("currentresolution", -1, app));
        // Pauses the marking screen that was built at the start of the test.
        controller.pause();
    }

    /** The layout-large-land variant binds through the same Impl. */
    @Test
    @Config(qualifiers = "large-land")
    public void cancelKeepsTheStoredConfiguration() {
        storeSearchedSlotOne();
        ManualCameraConfigurationActivity screen =
                Robolectric.buildActivity(ManualCameraConfigurationActivity.class).setup().get();
        pick(screen, R.id.camera1, 5);
        // close2 is the close button in this layout; closing finishes the screen without saving,
        // so presence still matches storeSearchedSlotOne.
        screen.findViewById(R.id.close2).performClick();

        assertTrue(screen.isFinishing());
        assertEquals(Arrays.asList(true, false, false, false), new DBHelper(app).getCameraPresence());
    }
}
