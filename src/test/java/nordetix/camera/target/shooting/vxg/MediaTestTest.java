/*
 * Robolectric tests that drive the MediaTest screen through its buttons, dialogs and touch input,
 * then check views, overlay pixels, started intents, database rows and recorder states. Before
 * each test, configure starts a StandInCamera at the app's configured address and writes the
 * database rows and preferences the screen reads on opening. Each test then opens the screen
 * through open, which stores the controller that closeScreen later destroys. Touch helpers build
 * multi-pointer MotionEvents and advance the main looper so posted and delayed work runs. overlay
 * reads the marks layer as a bitmap so marks can be checked pixel by pixel. The MatrixHolder
 * singleton carries bitmaps from this screen to the activities it starts.
 */
package nordetix.camera.target.shooting.vxg;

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
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Collections;

import nordetix.camera.target.shooting.BlinkActivity;
import nordetix.camera.target.shooting.DBHelper;
import nordetix.camera.target.shooting.R;
import nordetix.camera.target.shooting.Utilities;
import nordetix.camera.target.shooting.ipcam.IPCamScreenShot;
import nordetix.camera.target.shooting.ipcam.JPGSimpleMarkingActivity;
import nordetix.camera.target.shooting.ipcam.MatrixHolder;
import standin.StandInCamera;
import veg.mediaplayer.sdk.MediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The video screen's own paths, opened as MainActivity opens it, fed by the stand-in camera and player. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTestTest {
    /**
     * Robolectric's application, used for resources, preferences, DBHelper and, through
     * shadowOf(app), for reading which activities were started.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A fresh camera is started in configure and stopped in closeScreen for every test.
     */
    private StandInCamera camera;
    /**
     * Only open sets this; closeScreen dereferences it, so a test that never opens the screen
     * would fail in teardown.
     */
    private ActivityController<MediaTest> controller;

    @Before
    public void configure() throws Exception {
        // The URLs written below and the RTSP URL asserted in the selector test are built from
        // this same string, so they match the camera's address.
        String address = app.getString(R.string.camera_address);
        // Slots are 1-based here: slot 1 is array index 0 and slot 3 is index 2 in the rows below.
        camera = StandInCamera.start(address, "1:HD", "3:UHD");
        // The rows MainActivity.buildCameraList writes for cameras in slots 1 (HD) and 3 (UHD).
        DBHelper db = new DBHelper(app);
        // Each JSON array has four entries, one per slot; the absent slots 2 and 4 get empty
        // strings.
        db.writeJpegUrls("[\"http://" + address + "/cam1/HD.jpg\",\"\",\"http://" + address + "/cam3/UHD.jpg\",\"\"]");
        db.writeRTSPUrls("[\"rtsp://" + address + "/cam1/HD\",\"\",\"rtsp://" + address + "/cam3/UHD\",\"\"]");
        // Types are listed even for absent slots; index 2 is UHD to match slot 3.
        db.writeCameraTypes("[\"HD\",\"HD\",\"UHD\",\"HD\"]");
        // Only indices 0 and 2 are present, so the camera menu lists two cameras plus the manual
        // entry.
        db.writeCameraPresence("[true,false,true,false]");
        // The single caliber stored at index 0, which caliberselection 0 selects; adding one later
        // makes the list size 2.
        db.createCaliberColumns(Collections.singletonList(new DBHelper.CaliberHolder(0.308f, "e", ".308")));
        Utilities.putPrefs(1, "cameraselection", app);
        Utilities.putPrefs(1, "camera3resolution", app);
        Utilities.putPrefs(0, "caliberselection", app);
        // With framerateselection 1 the screen stays on MediaTest; the settings test sets 0 and
        // sees the JPEG screen open instead.
        Utilities.putPrefs(1, "framerateselection", app);
    }

    @After
    public void closeScreen() {
        // Destroying the screen closes the player, whose frames would otherwise reach the next test.
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        camera.stop();
    }

    /** Opened as MainActivity opens it: no extras with a camera, camerafound=false without. */
    private MediaTest open(boolean cameraFound) {
        Intent intent = new Intent(app, MediaTest.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!cameraFound) {
            intent.putExtra("camerafound", false);
        }
        // setup runs create, start, postCreate, resume and visible, so the returned screen is laid
        // out and the player already has its size.
        controller = Robolectric.buildActivity(MediaTest.class, intent).setup();
        return controller.get();
    }

    private static void idle(long ms) {
        // The main looper is paused under Robolectric; idleFor moves its clock forward by ms and
        // runs everything due by then, while idle(0) runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Idling after the click runs any work the handler posted before the test reads the views.
        idle(0);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * xy holds flat x, y pairs, so n = length / 2 pointers with ids 0..n-1; for example (438, 235,
     * 188, 235) makes two pointers, and an odd trailing value is dropped by the integer division.
     */
    private static MotionEvent event(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        // Down and event time are both now; meta and button state 0, precision 1 on both axes,
        // device, edge flags, source and flags all 0.
        return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** A tap on the player, at player coordinates. */
    private static void tap(View player, float x, float y) {
        player.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
        player.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x, y));
        idle(400);
    }

    /** Two fingers spread from 250 px to 500 px apart around (x, y): a 2x pinch-zoom. */
    private static void pinch(View player, float x, float y) {
        player.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x - 100, y));
        // The pointer index shifted into the action's index bits marks pointer 1 as the one going
        // down; the fingers start 200 px apart.
        player.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 100, y, x + 100, y));
        player.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x - 125, y, x + 125, y));
        player.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x - 250, y, x + 250, y));
        // Pointer 1 is lifted first with both pointers still reported, then ACTION_UP ends the
        // gesture with the last finger alone.
        player.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 250, y, x + 250, y));
        player.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x - 250, y));
        idle(400);
    }

    private static void drag(View player, float x, float y, float dx, float dy) {
        player.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
        // The move goes halfway first, then all the way: drag(300, 200, 40, 30) reports (320,
        // 215), then (340, 230).
        player.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2));
        player.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x + dx, y + dy));
        player.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x + dx, y + dy));
        idle(400);
    }

    /** The marks overlay as drawn, in screen pixels. */
    private static Bitmap overlay(Activity screen) {
        ViewGroup layout = (ViewGroup) screen.findViewById(R.id.playerViewLayout);
        // The marks view is found as the last child of the player layout, so adding a view after
        // it would change what is read.
        View marks = layout.getChildAt(layout.getChildCount() - 1);
        // The bitmap starts fully transparent, so a pixel of 0 means nothing was drawn there; its
        // coordinates are overlay coordinates, not player ones.
        Bitmap bitmap = Bitmap.createBitmap(marks.getWidth(), marks.getHeight(), Bitmap.Config.ARGB_8888);
        marks.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Picks the caliber, marks two reference points 200 px apart and SETs them as 2 in. */
    private static void setReference(Activity screen, View player) {
        click(screen, R.id.numberpickerbutton);
        // Two reference points 200 px apart; entering 2 in the dialog gives 2 / 200 = 0.01 in per
        // px.
        tap(player, 200, 100);
        tap(player, 400, 100);
        click(screen, R.id.reference_set);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("2");
        // The idle after the positive button runs the dialog's handler before the caller
        // continues.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    @Test
    public void aTapAfterZoomAndPanMarksTheTappedVideoPointInTheMarkerColour() {
        MediaTest screen = open(true);
        MediaPlayer player = (MediaPlayer) screen.findViewById(R.id.playerView);
        TextureView video = player.getTextureView();
        // The 1280x960 stream covers the 320x470 screen: the player is 626 px wide, 153 px off each side.
        assertEquals(626, player.getWidth());
        float left = -player.getX();
        // The player is centred, so getX is -(626 - 320) / 2 = -153 and left is 153.
        assertEquals(153f, left, 0f);
        // Through the modes menu: marker colour and a x4 marker size are chosen, then the menu is
        // closed.
        click(screen, R.id.modes);
        click(screen, R.id.marker_color);
        click(screen, R.id.divetblue);
        click(screen, R.id.marker_size);
        click(screen, R.id.x4);
        click(screen, R.id.exit);

        // (313, 235) is the middle of the 626 x 470 player.
        pinch(player, 313, 235);
        drag(player, 300, 200, 40, 30);
        // getTransform(null) returns a new matrix, so this keeps the zoom-and-pan state at the
        // moment of the tap even after later drags.
        Matrix zoomed = video.getTransform(null);
        assertEquals(2f, values(zoomed)[Matrix.MSCALE_X], 0.01f);
        tap(player, 300, 200);

        // The colour asserted on the overlay is R.color.orange_marker.
        int orange = app.getResources().getColor(R.color.orange_marker);
        // Player x 300 is overlay x 147; the checks fall 6 px either side of it, at 141 and 153.
        assertEquals(orange, overlay(screen).getPixel((int) (300 - left) - 6, 200));
        assertEquals(orange, overlay(screen).getPixel((int) (300 - left) + 6, 200));

        // Panned again, the mark stays on the video point it was put on.
        drag(player, 300, 200, -60, -50);
        // The tapped point is mapped back through the inverse of the transform at tap time to a
        // video point, then forward through the current transform to where that video point is
        // drawn now.
        float[] point = {300, 200};
        Matrix inverse = new Matrix();
        zoomed.invert(inverse);
        inverse.mapPoints(point);
        video.getTransform(null).mapPoints(point);
        assertEquals(orange, overlay(screen).getPixel((int) (point[0] - left) - 6, (int) point[1]));
        // The old screen spot is transparent again, so the mark moved with the video rather than
        // being drawn twice.
        assertEquals(0, overlay(screen).getPixel((int) (300 - left) - 6, 200));
    }

    /**
     * Returns the nine matrix entries so single ones such as MSCALE_X can be read by index.
     */
    private static float[] values(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }

    @Test
    public void snapshotHandsTheMarksToScreenShotAsCaller3WhoseSaveWritesThePngAndRow() throws Exception {
        MediaTest screen = open(true);
        View player = screen.findViewById(R.id.playerView);
        // Puts a mark at player (300, 200), which is overlay (147, 200).
        tap(player, 300, 200);
        // The album tag is set before the save, so the stored row is found under "Range day".
        Utilities.putPrefs("Range day", "albumtag", app);

        click(screen, R.id.record_snapshot);

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(IPCamScreenShot.class.getName(), next.getComponent().getClassName());
        assertEquals(3, next.getIntExtra("caller", 0));
        // Width and origin match the player: 626 wide and 153 px off the left.
        assertEquals(626, next.getIntExtra("scaledWidth", 0));
        assertEquals(153, next.getIntExtra("xorigin", 0));
        // The capture holds the marks, not the video.
        int mark = overlay(screen).getPixel(300 - 153, 200);
        assertTrue(mark != 0);
        // The bitmap in MatrixHolder matches the overlay at the mark.
        assertEquals(mark, MatrixHolder.getInstance().getBitmap().getPixel(300 - 153, 200));
        // A pixel away from the mark is transparent in the capture, so no video frame was drawn
        // into it.
        assertEquals(0, MatrixHolder.getInstance().getBitmap().getPixel(20, 20));

        IPCamScreenShot shot = Robolectric.buildActivity(IPCamScreenShot.class, next).setup().get();
        ImageView image = (ImageView) shot.findViewById(R.id.screenshot);
        // Up to 200 rounds of 50 ms real sleep plus looper idling; the sleep lets work on other
        // threads go on, the idle runs what it posts back to the main thread.
        for (int i = 0; i < 200 && image.getDrawable() == null; i++) {
            Thread.sleep(50);
            idle(50);
        }
        click(shot, R.id.save);
        DBHelper db = new DBHelper(app);
        for (int i = 0; i < 200 && db.getImageAndVideoUrisWithTimeStamps("Range day").isEmpty(); i++) {
            Thread.sleep(50);
            idle(50);
        }
        // firstEntry's value is the stored URI; the save wrote a PNG.
        assertTrue(db.getImageAndVideoUrisWithTimeStamps("Range day").firstEntry().getValue().endsWith(".png"));
    }

    /** A long press on record, the permissions granted and the screen capture consented to. */
    private void record(MediaTest screen) {
        // The long press starts the recording path, which asks for permissions first.
        screen.findViewById(R.id.record_snapshot).performLongClick();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // Two results are passed, so the request is expected to hold exactly two permissions.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // The host's consent dialog answers with a projection token.
        ShadowActivity.IntentForResult consent = shadowOf(screen).getNextStartedActivityForResult();
        // The proxy answers any IMediaProjection call with true for boolean results, 0 for int
        // results and null otherwise.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) ->
                        method.getReturnType() == boolean.class ? Boolean.TRUE : method.getReturnType() == int.class ? 0 : null);
        Bundle token = new Bundle();
        // queryLocalInterface returning the proxy lets an asInterface lookup on this binder find
        // it locally without a remote call.
        token.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return projection;
            }
        });
        shadowOf(screen).receiveResult(consent.intent, Activity.RESULT_OK, new Intent().putExtras(token));
    }

    @Test
    public void longPressRecordsAfterPermissionsAndConsentAndAPressStoresTheTaggedVideoRow() {
        MediaTest screen = open(true);
        record(screen);
        // The shadow exposes the real recorder's state, read from the screen's private field.
        ShadowMediaRecorder recorder = Shadow.extract(recorderOf(screen));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.timer_frame).getVisibility());
        // 5.5 s of looper time lets five whole one-second ticks pass, so the timer reads 5 s.
        idle(5500);
        assertEquals("  00:00:05  ", text(screen, R.id.timer));

        Utilities.putPrefs("Range day", "albumtag", app);
        // A short press while recording stops the recording instead of taking a snapshot.
        click(screen, R.id.record_snapshot);
        assertEquals(View.GONE, screen.findViewById(R.id.timer_frame).getVisibility());
        // After stopping, the recorder is back in its initial state and ready for reuse.
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder.getState());
        assertTrue(new DBHelper(app).getImageAndVideoUrisWithTimeStamps("Range day").firstEntry().getValue().endsWith(".mp4"));
    }

    @Test
    public void leavingTheScreenWhileRecordingStoresTheVideoAndReleasesTheRecorder() {
        MediaTest screen = open(true);
        Utilities.putPrefs("Range day", "albumtag", app);
        record(screen);
        ShadowMediaRecorder recorder = Shadow.extract(recorderOf(screen));
        // Destroying mid-recording must still store the video and release the recorder.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertTrue(new DBHelper(app).getImageAndVideoUrisWithTimeStamps("Range day").firstEntry().getValue().endsWith(".mp4"));
    }

    private static MediaRecorder recorderOf(MediaTest screen) {
        // Read by field name; renaming mMediaRecorder breaks this lookup at run time, not at
        // compile time.
        return ReflectionHelpers.getField(screen, "mMediaRecorder");
    }

    @Test
    public void aRefusedPermissionEndsTheRecordingStateSoTheNextPressTakesASnapshot() {
        MediaTest screen = open(true);
        screen.findViewById(R.id.record_snapshot).performLongClick();
        // The timer shows as soon as the long press asks for permissions, before any answer.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.timer_frame).getVisibility());
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        assertEquals(View.GONE, screen.findViewById(R.id.timer_frame).getVisibility());
        click(screen, R.id.record_snapshot);
        assertEquals(IPCamScreenShot.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Asked again after the refusal, the permissions wait on a snackbar; a press ends that
        // recording, which never started.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        screen.findViewById(R.id.record_snapshot).performLongClick();
        click(screen, R.id.record_snapshot);
        assertEquals(View.GONE, screen.findViewById(R.id.timer_frame).getVisibility());
    }

    @Test
    public void zeroKeepsTheCaliberRadiusShowingMarksBeforeAnAimPointDrawsNothingAndSavedRoundsStay() {
        MediaTest screen = open(true);
        View player = screen.findViewById(R.id.playerView);
        click(screen, R.id.modes);
        click(screen, R.id.zero);
        setReference(screen, player);
        // blank is pressed twice, bringing the shown marks back to where they were before the
        // first press.
        click(screen, R.id.blank);
        click(screen, R.id.blank);
        // 4x markers are about 5 px here; the .308 caliber at 0.01 in/px is 15 px.
        click(screen, R.id.modes);
        click(screen, R.id.marker_size);
        click(screen, R.id.x4);
        click(screen, R.id.exit);

        // Two taps 20 px apart on each axis show the zero results bar with elevation down and
        // windage left.
        tap(player, 300, 300);
        tap(player, 320, 280);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.zero_results_bar).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.elevation_down).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.windage_left).getVisibility());
        click(screen, R.id.blank);
        // Overlay x 300 - 153 - 12 = 135 is 12 px left of the first tap: outside a marker of about
        // 5 px but inside the 15 px caliber radius.
        assertEquals(0, overlay(screen).getPixel(300 - 153 - 12, 300));
        click(screen, R.id.blank);
        // The second blank press shows the marks again, caliber circle included.
        assertTrue(overlay(screen).getPixel(300 - 153 - 12, 300) != 0);

        // A round saved with New Zero stays drawn when the player is touched again.
        click(screen, R.id.new_zero);
        drag(player, 300, 200, 40, 30);
        // Overlay x 320 - 153 - 12 = 155 at y 280 lies within the radius of the second tap, still
        // drawn after the drag.
        assertTrue(overlay(screen).getPixel(320 - 153 - 12, 280) != 0);
    }

    @Test
    public void withoutACameraSnapshotAndBlinkDoNothing() {
        MediaTest screen = open(false);
        // The no_feed view shows when the screen is opened with camerafound=false.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_feed).getVisibility());
        click(screen, R.id.record_snapshot);
        click(screen, R.id.blink);
        // Neither button started an activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void blinkHandsTheCameraFramesToBlinkActivity() throws Exception {
        MediaTest screen = open(true);
        click(screen, R.id.blink);
        Intent first = shadowOf(app).getNextStartedActivity();
        click(screen, R.id.blink);
        Intent later = shadowOf(app).getNextStartedActivity();

        assertEquals(BlinkActivity.class.getName(), first.getComponent().getClassName());
        // Only the first blink press sends first=true; later presses send false.
        assertTrue(first.getBooleanExtra("first", false));
        assertFalse(later.getBooleanExtra("first", true));
        assertFalse(first.getBooleanExtra("fromjpg", true));
        // Blink passes -153, the player's own x, where the snapshot passed +153.
        assertEquals(-153, first.getIntExtra("xorigin", 0));
        // The holder is cleared so the poll below only ends once BlinkActivity stores its own
        // frame.
        MatrixHolder.getInstance().setBitmap(null);
        Robolectric.buildActivity(BlinkActivity.class, first).setup();
        for (int i = 0; i < 200 && MatrixHolder.getInstance().getBitmap() == null; i++) {
            Thread.sleep(50);
            idle(50);
        }
        // Camera 1's 1280x960 frame (the loader may subsample it).
        Bitmap reference = MatrixHolder.getInstance().getBitmap();
        // The check holds for any even subsampling of 1280 x 960: at 640 x 480, 4 * 480 = 3 * 640
        // = 1920.
        assertEquals(4 * reference.getHeight(), 3 * reference.getWidth());
    }

    @Test
    public void theCameraSelectorReopensThePlayerOnTheOtherCamera() {
        MediaTest screen = open(true);
        click(screen, R.id.camera_selection);
        ViewGroup menu = (ViewGroup) screen.findViewById(R.id.camera_selector_menu);
        // Cameras 1 and 3, then the manual configuration entry.
        assertEquals(3, menu.getChildCount());
        // Child 1 is camera 3, the second camera listed.
        menu.getChildAt(1).performClick();
        idle(0);

        MediaPlayer player = (MediaPlayer) controller.get().findViewById(R.id.playerView);
        assertEquals("rtsp://" + app.getString(R.string.camera_address) + "/cam3/UHD", player.getConfig().getConnectionUrl());
        // The 2592-wide UHD stream is scaled to the 470 px height: 2592 * 470 / 1520 = 801 in
        // integer arithmetic.
        assertEquals(2592 * 470 / 1520, player.getWidth());
    }

    @Test
    public void aFrameRateChangeInSettingsSwapsToTheJpegScreenOnReturn() {
        MediaTest screen = open(true);
        click(screen, R.id.settings);
        assertEquals("nordetix.camera.target.shooting.SetupActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The preference changes while the screen is stopped, so the screen reads it on restart
        // and resume.
        controller.pause().stop();
        Utilities.putPrefs(0, "framerateselection", app);
        controller.restart().resume();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(JPGSimpleMarkingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("camerafound", false));
        // On the swap, the screen finishes itself after starting the JPEG screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aCaliberAddedHereIsSelectedAndTheNextDialogShowsItsUnit() {
        MediaTest screen = open(true);
        click(screen, R.id.modes);
        click(screen, R.id.live_group);
        ((NumberPicker) screen.findViewById(R.id.numberpicker1)).setValue(1);
        click(screen, R.id.numberpickerbutton);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.display_name)).setText("6.5 CM");
        ((EditText) dialog.findViewById(R.id.caliber)).setText("6.5");
        ((RadioGroup) dialog.findViewById(R.id.units)).check(R.id.mm);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // The new caliber lands at index 1 and becomes the selection.
        assertEquals(1, Utilities.getPrefs("caliberselection", -1, app));

        click(screen, R.id.live_group);
        click(screen, R.id.live_group);
        ((NumberPicker) screen.findViewById(R.id.numberpicker1)).setValue(2);
        // With two calibers now stored, value 2 again opens the add dialog.
        click(screen, R.id.numberpickerbutton);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The unit chosen last time, mm, is preselected.
        assertEquals(R.id.mm, ((RadioGroup) dialog.findViewById(R.id.units)).getCheckedRadioButtonId());

        // A size that is no number is refused.
        ((EditText) dialog.findViewById(R.id.display_name)).setText("dot");
        ((EditText) dialog.findViewById(R.id.caliber)).setText(".");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("Please enter a valid radius for the caliber.", ShadowToast.getTextOfLatestToast());
        // The refused entry was not stored: only .308 and 6.5 CM remain.
        assertEquals(2, new DBHelper(app).getCalibers().size());
    }

    @Test
    public void markGroupWipesTheMarksShown() {
        MediaTest screen = open(true);
        View player = screen.findViewById(R.id.playerView);
        tap(player, 300, 200);
        // The tap leaves a mark at overlay (147, 200).
        assertTrue(overlay(screen).getPixel(300 - 153, 200) != 0);
        click(screen, R.id.mark_group);
        assertEquals(0, overlay(screen).getPixel(300 - 153, 200));
    }
}
