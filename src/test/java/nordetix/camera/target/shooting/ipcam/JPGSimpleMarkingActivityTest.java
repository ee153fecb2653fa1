/*
 * Robolectric tests that drive JPGSimpleMarkingActivity the way a user would: tapping image points
 * to mark shots, setting marker colour and size from the action menu, measuring Group and Zero
 * against a reference distance, and using snapshot, blink, screen recording and settings round
 * trips. startCamera runs before each test. It starts a camera server at the camera_address
 * resource and writes the camera, URL, caliber and pref rows the screen reads, and stopCamera
 * shuts the server down after the test. The helpers map image coordinates to view coordinates
 * through the view's image matrix before tapping or reading pixels, so the checks hold in image
 * pixels whatever the zoom and pan. Background work is awaited with drive, which alternates looper
 * idles with real sleeps.
 */
package nordetix.camera.target.shooting.ipcam;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import nordetix.camera.target.shooting.AlbumActivity;
import nordetix.camera.target.shooting.BlinkActivity;
import nordetix.camera.target.shooting.DBHelper;
import nordetix.camera.target.shooting.R;
import nordetix.camera.target.shooting.SetupActivity;
import nordetix.camera.target.shooting.Utilities;
import nordetix.camera.target.shooting.imagezoom.ImageViewTouch;
import nordetix.camera.target.shooting.vxg.BlinkHolder;
import nordetix.camera.target.shooting.vxg.MediaTest;
import standin.StandInCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The JPEG marking screen as MainActivity opens it, fed by the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class JPGSimpleMarkingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInCamera camera;
    /**
     * Kept so tests can run lifecycle steps on the open screen: pause and resume in
     * backFromSettings, and the full teardown in the recording test.
     */
    private ActivityController<JPGSimpleMarkingActivity> controller;
    private JPGSimpleMarkingActivity jpg;
    private ImageViewTouch image;

    @Before
    public void startCamera() throws Exception {
        String address = app.getString(R.string.camera_address);
        camera = StandInCamera.start(address, "1:HD");
        // The rows and prefs MainActivity.buildCameraList and its caliber table leave behind.
        DBHelper db = new DBHelper(app);
        // Cleared before the rows are written, so only the configuration below is present.
        db.deleteCameraConfig();
        // Each list has four slots, and only the first is filled and marked present. The URLs
        // point at the camera server started above.
        db.writeJpegUrls("[\"http://" + address + "/cam1/HD.jpg\",\"\",\"\",\"\"]");
        db.writeRTSPUrls("[\"rtsp://" + address + "/cam1/HD\",\"\",\"\",\"\"]");
        db.writeCameraTypes("[\"HD\",\"HD\",\"HD\",\"HD\"]");
        db.writeCameraPresence("[true,false,false,false]");
        // Two caliber rows at indices 0 and 1. The number picker's index 0 picks .308, and index
        // 2, just past the rows, is expected to open the new-caliber dialog.
        db.createCaliberColumns(Arrays.asList(new DBHelper.CaliberHolder(0.308f, "e", ".308"),
                new DBHelper.CaliberHolder(9f, "m", "9mm")));
        Utilities.putPrefs(1, "cameraselection", app);
        Utilities.putPrefs(0, "currentresolution", app);
    }

    @After
    public void stopCamera() {
        camera.stop();
    }

    private void drive(Callable<Boolean> done) throws Exception {
        // Runs up to 200 rounds, each advancing 100 ms of looper time and then sleeping 20 ms of
        // real time, so both posted main-thread work and background threads make progress. When
        // the limit is reached it returns without failing, and the test's own asserts report the
        // problem.
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Opens the screen as MainActivity.launchMarkingScreen does and waits for the first frame. */
    private void open(boolean cameraFound) throws Exception {
        Intent intent = new Intent(app, JPGSimpleMarkingActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!cameraFound) {
            // The extra is only put for the no-camera case.
            intent.putExtra("camerafound", false);
        }
        controller = Robolectric.buildActivity(JPGSimpleMarkingActivity.class, intent).setup();
        jpg = controller.get();
        image = (ImageViewTouch) jpg.findViewById(R.id.imageview);
        if (cameraFound) {
            // Waits for the first frame's drawable, then renders once so the view has drawn before
            // any taps.
            drive(() -> image.getDrawable() != null);
            draw();
        }
    }

    private void open() throws Exception {
        open(true);
    }

    private Bitmap draw() {
        Bitmap out = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        image.draw(new Canvas(out));
        return out;
    }

    /** Where image point (x, y) shows in the view. */
    private float[] onView(float x, float y) {
        float[] p = {x, y};
        // getImageViewMatrix includes zoom and pan, so it maps a bitmap point to where it shows in
        // the view.
        image.getImageViewMatrix().mapPoints(p);
        return p;
    }

    private void tapView(float x, float y) {
        long t = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // A full second of looper time lets the single-tap confirmation through. The draw that
        // follows renders the new mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        draw();
    }

    private void tap(float x, float y) {
        float[] p = onView(x, y);
        tapView(p[0], p[1]);
    }

    /** The colour shown dx view pixels right of image point (x, y). */
    private int shownAt(float x, float y, int dx) {
        float[] p = onView(x, y);
        // Rounds to the nearest view pixel. The dx offset lets tests tell mark sizes apart: at 1x,
        // the pixel 3 px right of a mark is in the marker colour while the one 12 px right is not.
        return draw().getPixel(Math.round(p[0]) + dx, Math.round(p[1]));
    }

    private int color(int id) {
        return app.getResources().getColor(id);
    }

    private void click(int id) {
        jpg.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) jpg.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return jpg.findViewById(id).getVisibility();
    }

    /** Switches Group (live_group) or Zero on, picks .308 and sets distance over 100 image px. */
    private void measure(int toggle, String distance) {
        // The two reference taps are 100 image pixels apart, so a distance of "2" gives 0.02 in
        // per image pixel. Caliber index 0 selects .308.
        click(R.id.modes);
        click(toggle);
        ((NumberPicker) jpg.findViewById(R.id.numberpicker1)).setValue(0);
        click(R.id.numberpickerbutton);
        tap(500, 400);
        tap(600, 400);
        click(R.id.reference_set);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(distance);
        set(dialog);
    }

    private void set(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The idle runs the updates posted by the dialog's positive button.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settings changed while the screen was away, as SetupActivity leaves them. */
    private void backFromSettings(Object value, String key) {
        // Pausing and then resuming makes the screen go through onResume with the new pref. Only
        // Float and Integer values are handled, and any other type fails the cast.
        controller.pause();
        if (value instanceof Float) {
            Utilities.putPrefs((Float) value, key, app);
        } else {
            Utilities.putPrefs((Integer) value, key, app);
        }
        controller.resume();
    }

    @Test
    public void aTapMarksANumberedCircleInTheMarkerColourUndoRemovesItAndBlankHidesAndShows() throws Exception {
        open();
        // Each tap adds a mark in red_marker, the default colour, checked 6 px to the right of the
        // tapped point.
        tap(300, 300);
        tap(700, 500);
        assertEquals(color(R.color.red_marker), shownAt(300, 300, 6));
        assertEquals(color(R.color.red_marker), shownAt(700, 500, 6));

        // Undo is expected to remove only the latest mark.
        click(R.id.undo);
        assertNotEquals(color(R.color.red_marker), shownAt(700, 500, 6));
        assertEquals(color(R.color.red_marker), shownAt(300, 300, 6));

        // blank toggles: the first click hides the marks and the second shows them again.
        click(R.id.blank);
        assertNotEquals(color(R.color.red_marker), shownAt(300, 300, 6));
        click(R.id.blank);
        assertEquals(color(R.color.red_marker), shownAt(300, 300, 6));
    }

    @Test
    public void theActionMenuSetsTheMarkerColourAndSize() throws Exception {
        open();
        click(R.id.modes);
        click(R.id.marker_color);
        // The divetblue button is expected to give marks the orange_marker colour.
        click(R.id.divetblue);
        click(R.id.marker_size);
        click(R.id.x1);
        click(R.id.exit);
        assertEquals("  1x  ", text(R.id.marker_size_text));
        tap(300, 300);
        assertEquals(color(R.color.orange_marker), shownAt(300, 300, 3));
        assertNotEquals(color(R.color.orange_marker), shownAt(300, 300, 12));

        click(R.id.modes);
        click(R.id.marker_size);
        // Switching to x4 is expected to enlarge a mark that is already there, since there is no
        // new tap before the check.
        click(R.id.x4);
        assertEquals(color(R.color.orange_marker), shownAt(300, 300, 12));
    }

    @Test
    public void groupPicksACaliberSetsTheReferenceAndMeasuresGroupsWithLegendRowsUntilRemoved() throws Exception {
        open();
        measure(R.id.live_group, "2");
        assertEquals(View.VISIBLE, visibility(R.id.grouping_bar));
        assertEquals(".308 in.", Utilities.getPrefs("caliberstring", "", app));

        // 2 in over 100 px is 0.02 in/px, so the .308 caliber (radius 0.154 in) draws 7 px circles
        // (6 on screen), which the marker size buttons leave alone.
        tap(300, 300);
        // The two shots are 50 image px apart, and at 0.02 in/px that is 1.000 in.
        tap(300, 350);
        assertEquals(" 1.000 in  ", text(R.id.metric));
        click(R.id.marker_size);
        click(R.id.x4);
        assertEquals(color(R.color.red_marker), shownAt(300, 300, 3));
        assertNotEquals(color(R.color.red_marker), shownAt(300, 300, 9));

        // Filing the group fills the first legend row and moves the counter on to Group 2. Shots
        // in the new group are expected in orange_marker.
        click(R.id.new_group);
        assertEquals(View.VISIBLE, visibility(R.id.group_1));
        assertEquals("  Group 1  ", text(R.id.group_1_text));
        assertEquals(" 1.000 in  ", text(R.id.group_1_metric));
        assertEquals("  Group 2  ", text(R.id.group_number_text));
        tap(500, 500);
        assertEquals(color(R.color.orange_marker), shownAt(500, 500, 3));

        // Removing the group is expected to hide both the bar and the legend, switch the toggle
        // text to OFF, and clear the marks.
        click(R.id.remove_group);
        assertEquals(View.GONE, visibility(R.id.grouping_bar));
        assertEquals(View.GONE, visibility(R.id.grouping_texts));
        assertEquals("  OFF  ", text(R.id.on_off));
        assertNotEquals(color(R.color.red_marker), shownAt(300, 300, 3));
    }

    @Test
    public void addCaliberStoresTheNewCaliberAndLeadsOnToTheReference() throws Exception {
        open();
        click(R.id.modes);
        click(R.id.live_group);
        ((NumberPicker) jpg.findViewById(R.id.numberpicker1)).setValue(2);
        click(R.id.numberpickerbutton);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.display_name)).setText("6.5 CM");
        ((EditText) dialog.findViewById(R.id.caliber)).setText("6.5");
        ((RadioGroup) dialog.findViewById(R.id.units)).check(R.id.mm);
        set(dialog);

        // The radius is stored in inches: 6.5 mm × 0.0393701 / 2 ≈ 0.128 in.
        assertEquals(6.5f * 0.0393701f / 2f, Utilities.getPrefs("radiusininches", 0f, app), 1e-6);
        assertEquals("6.5 CM mm", Utilities.getPrefs("caliberstring", "", app));
        assertEquals(3, new DBHelper(app).getCalibers().size());
        // The new caliber becomes row 2, and it is selected.
        assertEquals(2, Utilities.getPrefs("caliberselection", -1, app));
        assertEquals(View.VISIBLE, visibility(R.id.reference_bar));

        // Group off and on again: the next caliber dialog shows the unit just used.
        click(R.id.live_group);
        click(R.id.live_group);
        ((NumberPicker) jpg.findViewById(R.id.numberpicker1)).setValue(3);
        click(R.id.numberpickerbutton);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The new-caliber dialog is expected to start with the unit used last, here mm.
        assertEquals(R.id.mm, ((RadioGroup) dialog.findViewById(R.id.units)).getCheckedRadioButtonId());

        // A size that is no number is refused.
        ((EditText) dialog.findViewById(R.id.display_name)).setText("dot");
        ((EditText) dialog.findViewById(R.id.caliber)).setText(".");
        set(dialog);
        // "." does not parse as a number, so the caliber is refused with a toast and the row count
        // stays at 3.
        assertEquals("Please enter a valid radius for the caliber.", ShadowToast.getTextOfLatestToast());
        assertEquals(3, new DBHelper(app).getCalibers().size());
    }

    @Test
    public void zeroShowsElevationAndWindageWithArrowsAndFilesZerosUntilRemoved() throws Exception {
        open();
        measure(R.id.zero, "2");
        assertEquals(View.VISIBLE, visibility(R.id.zero_bar));

        tap(400, 400);
        // The round sits 100 px below and 50 px right of the aim point (400, 400), which at 0.02
        // in/px gives 2.000 in of elevation and 1.000 in of windage. The up and left arrows point
        // back toward the aim point.
        tap(450, 500);
        assertEquals(View.VISIBLE, visibility(R.id.zero_results_bar));
        assertEquals(" 2.000 in  ", text(R.id.elevation));
        assertEquals(" 1.000 in  ", text(R.id.windage));
        assertEquals(View.VISIBLE, visibility(R.id.elevation_up));
        assertEquals(View.VISIBLE, visibility(R.id.windage_left));
        assertEquals(color(R.color.red_marker), shownAt(450, 500, 3));

        // Filing the zero is expected to copy the current results into the first round row.
        click(R.id.new_zero);
        assertEquals(View.VISIBLE, visibility(R.id.round_1));
        assertEquals(" 2.000 in  ", text(R.id.round_1_elevation_text));
        assertEquals(" 1.000 in  ", text(R.id.round_1_windage_text));

        click(R.id.remove_zero);
        assertEquals(View.GONE, visibility(R.id.zero_texts));
        assertEquals(View.GONE, visibility(R.id.zero_results_bar));
        assertEquals("  OFF  ", text(R.id.on_off_1));
    }

    @Test
    public void snapshotHandsTheScreenToIPCamScreenShotWhoseSaveStoresIt() throws Exception {
        open();
        tap(300, 300);
        click(R.id.record_snapshot);

        Intent shot = shadowOf(app).getNextStartedActivity();
        assertEquals(IPCamScreenShot.class.getName(), shot.getComponent().getClassName());
        assertEquals(4, shot.getIntExtra("caller", 0));
        Bitmap capture = MatrixHolder.getInstance().getBitmap();
        float[] mark = onView(300, 300);
        // The capture is expected at view scale: the mark's ring shows 6 view pixels to the right
        // of the mark's view position, the same as on screen.
        assertEquals(color(R.color.red_marker), capture.getPixel(Math.round(mark[0]) + 6, Math.round(mark[1])));

        Utilities.putPrefs("Range day", "albumtag", app);
        // The started intent is reused as it stands, so IPCamScreenShot opens with caller 4 and
        // the capture from MatrixHolder.
        IPCamScreenShot screenShot = Robolectric.buildActivity(IPCamScreenShot.class, shot).setup().get();
        screenShot.findViewById(R.id.save).performClick();
        DBHelper db = new DBHelper(app);
        drive(() -> !db.getImageAndVideoUrisWithTimeStamps("Range day").isEmpty());
        assertTrue(db.getImageAndVideoUrisWithTimeStamps("Range day").firstEntry().getValue().endsWith(".png"));
    }

    @Test
    public void blinkHandsTheFrameToBlinkActivityFirstAsReference() throws Exception {
        open();
        click(R.id.blink);
        Intent first = shadowOf(app).getNextStartedActivity();
        assertEquals(BlinkActivity.class.getName(), first.getComponent().getClassName());
        assertTrue(first.getBooleanExtra("first", false));
        assertTrue(first.getBooleanExtra("fromjpg", false));
        // The width is 1280, wider than this 360dp xxhdpi screen's 1080 px, so what is handed over
        // is the camera frame and not a view capture.
        assertEquals(1280, BlinkHolder.getInstance().getBitmap().getWidth());
        // The view's display matrix goes along through MatrixHolder.
        assertEquals(image.getDisplayMatrix(), MatrixHolder.getInstance().getMatrix());

        click(R.id.blink);
        // Only the first blink is expected to carry first = true.
        assertFalse(shadowOf(app).getNextStartedActivity().getBooleanExtra("first", true));
    }

    /**
     * The host's recorder, also keeping the orientation hint it is given and, as a device's does,
     * refusing to stop when it never started.
     */
    @Implements(MediaRecorder.class)
    public static class HintedRecorder extends ShadowMediaRecorder {
        /**
         * Starts at -1 so a test can tell a hint that was never set from a hint of 0.
         */
        int orientationHint = -1;

        @Implementation
        protected void setOrientationHint(int degrees) {
            orientationHint = degrees;
        }

        @Implementation
        protected void stop() {
            // Throws when the recorder is not recording, so any call to stop on a recorder that
            // never started fails the test that hits it.
            if (getState() != STATE_RECORDING) {
                throw new IllegalStateException();
            }
            super.stop();
        }
    }

    @Test
    @Config(shadows = HintedRecorder.class)
    public void aLongPressRecordsTheScreenAfterConsentAndAPressStopsAndStoresTheVideo() throws Exception {
        // Both permissions are granted up front, so the long press goes straight to the
        // screen-capture consent request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        open();
        Utilities.putPrefs("Range day", "albumtag", app);
        jpg.findViewById(R.id.record_snapshot).performLongClick();
        assertEquals(View.VISIBLE, visibility(R.id.timer_frame));

        // The user consents to the screen capture.
        ShadowActivity.IntentForResult consent = shadowOf(jpg).getNextStartedActivityForResult();
        // The binder is wrapped as an IMediaProjection and put under the platform's projection
        // extra key, so the result reads as a granted consent.
        Binder projection = new Binder();
        projection.attachInterface(new IMediaProjection.Default(), IMediaProjection.Stub.DESCRIPTOR);
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", projection);
        shadowOf(jpg).receiveResult(consent.intent, Activity.RESULT_OK, new Intent().putExtras(extras));
        // The recorder is read from the private mMediaRecorder field by reflection, and its
        // HintedRecorder shadow is extracted to check its state and hint.
        HintedRecorder recorder = Shadow.extract(recorder());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(90, recorder.orientationHint);

        click(R.id.record_snapshot);
        assertEquals(View.GONE, visibility(R.id.timer_frame));
        String video = new DBHelper(app).getImageAndVideoUrisWithTimeStamps("Range day").firstEntry().getValue();
        // The stored album entry is expected to be exactly the recorder's output path.
        assertEquals(recorder.getOutputPath(), video);
        assertTrue(video.endsWith(".mp4"));

        // Leaving the screen while recording stores that video too and releases its recorder.
        jpg.findViewById(R.id.record_snapshot).performLongClick();
        consent = shadowOf(jpg).getNextStartedActivityForResult();
        shadowOf(jpg).receiveResult(consent.intent, Activity.RESULT_OK, new Intent().putExtras(extras));
        recorder = Shadow.extract(recorder());
        // The screen is taken down while the second recording runs. The recorder is expected to
        // end released, with both videos stored.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertEquals(2, new DBHelper(app).getImageAndVideoUrisWithTimeStamps("Range day").size());
    }

    private MediaRecorder recorder() throws Exception {
        // The lookup is tied to the field's name and throws NoSuchFieldException if the field is
        // renamed.
        Field field = JPGSimpleMarkingActivity.class.getDeclaredField("mMediaRecorder");
        field.setAccessible(true);
        return (MediaRecorder) field.get(jpg);
    }

    @Test
    @Config(shadows = HintedRecorder.class)
    public void aRefusedRecordingPermissionLeavesTheButtonTakingSnapshots() throws Exception {
        open();
        jpg.findViewById(R.id.record_snapshot).performLongClick();
        ShadowActivity.PermissionsRequest request = shadowOf(jpg).getLastRequestedPermission();
        // Both permissions are denied, so recording never starts and the timer stays hidden.
        jpg.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(View.GONE, visibility(R.id.timer_frame));

        // After the refusal, a plain press is expected to still take a snapshot and open
        // IPCamScreenShot.
        click(R.id.record_snapshot);
        assertEquals(IPCamScreenShot.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Asked again after the refusal, the permissions wait on a snackbar; a press ends that
        // recording, which never started.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        jpg.findViewById(R.id.record_snapshot).performLongClick();
        // HintedRecorder throws if stop reaches a recorder that never started, so this press
        // passes only if no such call is made.
        click(R.id.record_snapshot);
        assertEquals(View.GONE, visibility(R.id.timer_frame));
    }

    @Test
    public void sessionSettingsAndAFrameRateChangeOpenTheirScreens() throws Exception {
        open();
        click(R.id.new_session);
        Intent album = shadowOf(app).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        // With no album session started, the album screen is expected to open without the edit
        // extra.
        assertFalse(album.hasExtra("edit"));

        click(R.id.settings);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("camerafound", false));

        // Back with an album session started, then from settings with the frame rate High.
        Utilities.putPrefs("Range day", "albumtag", app);
        // A frame rate selection of 0 keeps this screen open. Once an album tag is set,
        // new_session is expected to open the album screen for editing.
        backFromSettings(0, "framerateselection");
        click(R.id.new_session);
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("edit", false));

        // A frame rate selection of 1 is expected to finish this screen and open MediaTest,
        // passing camerafound along.
        backFromSettings(1, "framerateselection");
        assertTrue(jpg.isFinishing());
        Intent video = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaTest.class.getName(), video.getComponent().getClassName());
        assertTrue(video.getBooleanExtra("camerafound", false));
    }

    @Test
    public void withoutACameraTheScreenShowsNoFeedAndDoesNotPoll() throws Exception {
        open(false);
        ShadowLog.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // With no camera, a second of looper time is expected to leave no "trackingzy" log
        // entries.
        assertEquals(0, ShadowLog.getLogsForTag("trackingzy").size());
        assertEquals(View.VISIBLE, visibility(R.id.no_feed));
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void aTapAfterZoomAndPanMarksTheImagePointUnderItAndTheMarkStaysThere() throws Exception {
        open();
        image.zoomTo(3f, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the zoom and pan, the tap lands in the view at (400, 700), and the new mark is
        // checked 10 view pixels to its right.
        image.scrollBy(-150, 80);
        draw();
        tapView(400, 700);
        assertEquals(color(R.color.red_marker), draw().getPixel(400 + 10, 700));

        Matrix toImage = new Matrix();
        // Inverting the image matrix turns the tapped view point into the image point it marked.
        // After the view is panned and zoomed again, the mark is expected at that same image
        // point.
        image.getImageViewMatrix().invert(toImage);
        float[] p = {400, 700};
        toImage.mapPoints(p);
        image.scrollBy(120, -60);
        image.zoomTo(2f, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(color(R.color.red_marker), shownAt(p[0], p[1], 10));
    }

    @Test
    public void groupSizeIsTheFarthestPairInTheUnitsAndDisplayUnitsOfTheSettings() throws Exception {
        Utilities.putPrefs("Metric", "units", app);
        open();
        // 50.8 mm over 100 px: 0.02 in/px, so the farthest pair, 50 px apart, is 1 in.
        measure(R.id.live_group, "50.8");
        tap(300, 300);
        tap(300, 350);
        tap(320, 320);
        assertEquals(" 25.400 mm  ", text(R.id.metric));
        click(R.id.new_group);
        assertEquals(" 25.400 mm  ", text(R.id.group_1_metric));

        // With a range of 100 yd the size is an angle: atan(1 / 3600) in MILs or MoA.
        Utilities.putPrefs(100f, "rangetotarget", app);
        backFromSettings(1, "displayunitsselection");
        // A range of 100 yd is 3600 in, and atan(1/3600) ≈ 0.0002778 rad. That is 0.278 MILs and,
        // at 3437.75 MoA per radian, 0.955 MoA.
        assertEquals(" 0.278 MILs ", text(R.id.group_1_metric));
        backFromSettings(2, "displayunitsselection");
        assertEquals(" 0.955 MoA ", text(R.id.group_1_metric));
        // A range of 0 is expected to bring the size back to a length.
        backFromSettings(0f, "rangetotarget");
        assertEquals(" 25.400 mm  ", text(R.id.group_1_metric));
    }

    @Test
    public void elevationAndWindageArrowsPointBackToTheAimPoint() throws Exception {
        open();
        measure(R.id.zero, "2");
        tap(400, 400);
        // The round high and left: come down and go right.
        tap(350, 300);
        assertEquals(View.VISIBLE, visibility(R.id.elevation_down));
        assertEquals(View.GONE, visibility(R.id.elevation_up));
        assertEquals(View.VISIBLE, visibility(R.id.windage_right));
        assertEquals(View.GONE, visibility(R.id.windage_left));
        click(R.id.new_zero);
        assertEquals(View.VISIBLE, visibility(R.id.elevation_down_1));
        assertEquals(View.VISIBLE, visibility(R.id.windage_right_1));

        // The next round low and right: come up and go left.
        tap(420, 450);
        assertEquals(View.VISIBLE, visibility(R.id.elevation_up));
        assertEquals(View.VISIBLE, visibility(R.id.windage_left));
        assertEquals(" 0.400 in  ", text(R.id.windage));
    }

    @Test
    public void atMostFourGroupsAndFourZerosAreFiled() throws Exception {
        open();
        measure(R.id.live_group, "2");
        // Each pass adds one shot and files it. The fifth filing is refused with a toast, and the
        // counter stays at Group 5.
        for (int i = 0; i < 5; i++) {
            tap(200 + 100 * i, 300);
            click(R.id.new_group);
        }
        assertEquals(View.VISIBLE, visibility(R.id.group_4));
        assertEquals("Group Limit Reached", ShadowToast.getTextOfLatestToast());
        assertEquals("  Group 5  ", text(R.id.group_number_text));

        click(R.id.remove_group);
        measure(R.id.zero, "2");
        tap(400, 400);
        // The same limit holds for zeros: five rounds are filed against one aim point, but only
        // four rows fill.
        for (int i = 0; i < 5; i++) {
            tap(300 + 50 * i, 500);
            click(R.id.new_zero);
        }
        assertEquals(View.VISIBLE, visibility(R.id.round_4));
        assertEquals("Zeros Limit Reached", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void undoTakesBackTheLastReferencePointGroupShotAndRoundThenTheAimPoint() throws Exception {
        open();
        click(R.id.modes);
        click(R.id.live_group);
        ((NumberPicker) jpg.findViewById(R.id.numberpicker1)).setValue(0);
        click(R.id.numberpickerbutton);
        tap(500, 400);
        // The second reference point at (900, 400) is undone and replaced by (600, 400), which
        // puts the points 100 px apart.
        tap(900, 400);
        click(R.id.reference_undo);
        assertEquals("  Mark Reference Point 2  ", text(R.id.reference_bar_text));
        tap(600, 400);
        click(R.id.reference_set);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("2");
        set(dialog);

        tap(300, 300);
        tap(300, 350);
        tap(300, 400);
        // The farthest pair is (300,300) to (300,400), 100 px apart, which is 2 in. Undo drops the
        // last shot, leaving 50 px, or 1 in. Two more undos leave no shots, which reads 0.000.
        assertEquals(" 2.000 in  ", text(R.id.metric));
        click(R.id.undo);
        assertEquals(" 1.000 in  ", text(R.id.metric));
        click(R.id.undo);
        click(R.id.undo);
        assertEquals(" 0.000 in  ", text(R.id.metric));
        tap(300, 300);
        tap(400, 300);
        assertEquals(" 2.000 in  ", text(R.id.metric));

        click(R.id.remove_group);
        measure(R.id.zero, "2");
        tap(400, 400);
        tap(450, 500);
        // The first undo takes back the round, and the second takes back the aim point, so the bar
        // asks for each one again.
        click(R.id.undo);
        assertEquals(View.GONE, visibility(R.id.zero_results_bar));
        assertEquals("     Mark Round     ", text(R.id.zero_bar_text));
        click(R.id.undo);
        assertEquals("  Mark Aim Point  ", text(R.id.zero_bar_text));
        tap(300, 300);
        tap(300, 400);
        assertEquals(" 2.000 in  ", text(R.id.elevation));

        // A filed zero keeps the aim point it shares, also through a pause.
        click(R.id.new_zero);
        // After filing the zero, undo takes back the round only, and the shared aim point at (300,
        // 300) is kept. That is why the later tap at (350, 300) reads 50 px, or 1 in, of windage.
        click(R.id.undo);
        assertEquals("     Mark Round     ", text(R.id.zero_bar_text));
        controller.pause().resume();
        assertEquals(" 2.000 in  ", text(R.id.round_1_elevation_text));
        tap(350, 300);
        assertEquals(" 1.000 in  ", text(R.id.windage));
    }

    @Test
    public void anUnreachableCameraIsRetriedWithoutHoldingUpTheScreen() throws Exception {
        open();
        camera.stop();
        ShadowLog.clear();
        long longest = 0;
        // After the camera stops, the loop waits for at least six "trackingzy" log entries, or 100
        // rounds. It keeps the longest real time any single 100 ms idle took.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("trackingzy").size() < 6; i++) {
            long start = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            longest = Math.max(longest, System.nanoTime() - start);
            Thread.sleep(20);
        }
        assertTrue(ShadowLog.getLogsForTag("trackingzy").size() >= 6);
        // Each idle must take under 300 ms of real time, so the retries never hold up the main
        // thread for long.
        assertTrue(longest < 300_000_000L);
    }
}
