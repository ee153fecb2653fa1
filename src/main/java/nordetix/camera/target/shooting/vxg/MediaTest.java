package nordetix.camera.target.shooting.vxg;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nordetix.camera.target.shooting.AlbumActivity;
import nordetix.camera.target.shooting.BlinkActivity;
import nordetix.camera.target.shooting.CameraSelect;
import nordetix.camera.target.shooting.DBHelper;
import nordetix.camera.target.shooting.R;
import nordetix.camera.target.shooting.SetupActivity;
import nordetix.camera.target.shooting.Utilities;
import nordetix.camera.target.shooting.ipcam.GroupRender;
import nordetix.camera.target.shooting.ipcam.IPCamScreenShot;
import nordetix.camera.target.shooting.ipcam.JPGSimpleMarkingActivity;
import nordetix.camera.target.shooting.ipcam.MatrixHolder;
import nordetix.camera.target.shooting.ipcam.VideoTimer;
import nordetix.camera.target.shooting.ipcam.VideoTimerListener;

import veg.mediaplayer.sdk.MediaPlayer;
import veg.mediaplayer.sdk.MediaPlayerConfig;

/**
 * Implements the player's status and data callbacks, so the native player reports to this
 * activity, and VideoTimerListener, whose ticks drive the recording clock. State lives in fields
 * declared next to the regions that use them, and onCreate must run setupMainScreen before
 * anything reads the view fields.
 */
public class MediaTest extends AppCompatActivity implements View.OnClickListener,
        MediaPlayer.MediaPlayerCallback,
        MediaPlayer.MediaPlayerCallbackData,
        VideoTimerListener {

    /**
     * Upper bound for both saved groups and saved zeros; it matches the four group_N and round_N
     * rows in the layout, and displayStrings has a fifth label so index GROUP_LIMIT still resolves
     * after the fourth group is saved.
     */
    public final static int GROUP_LIMIT = 4;
    /**
     * Current connecting animation; startProgressTask stops any earlier one before replacing it,
     * and onPostExecute clears the field when a task ends normally.
     */
    private StatusProgressTask mProgressTask = null;
    /**
     * True from the moment init opens the player until setUIDisconnected runs; onBackPressed uses
     * it to choose between the default back handling and an explicit finish.
     */
    private boolean playing = false;
    private MediaPlayer player = null;
    /**
     * This activity, handed to player.Open and setOnDataListener so the native player calls Status
     * and the frame callbacks here.
     */
    private MediaTest mthis = null;

    public ScaleGestureDetector detectors = null;

    private WifiManager.MulticastLock multicastLock = null;

    /**
     * Size of the player view after scaling the source resolution to cover the whole screen;
     * computed once in onCreate and passed to the blink and screenshot screens with the view
     * position or offset.
     */
    private int correctedWidth = 0;
    private int correctedHeight = 0;
    /**
     * Screen pixels per source pixel chosen in onCreate; it also scales RADIUS_FLOAT so marker
     * size follows the displayed image size.
     */
    private float passInitialScale = 1;
    /**
     * Read from the camerafound intent extra with true as default; when false, onResume sets
     * player to null, and the blink and snapshot actions do nothing.
     */
    private boolean cameraFound = true;

    private View decorView;
    private Context context;
    private Point size;

    private CameraSelect cameraSelect;
    private LinearLayout cameraSelectorMenu;
    private TextView noFeed;

    /**
     * Audio frames are ignored; the method only returns 0.
     */
    @Override
    public int OnAudioSourceFrameAvailable(ByteBuffer bb, int size, long pts,
                                           long utcTime, int flags, int discontinuityCounter) {
        return 0;
    }

    /**
     * Rendered video frames are ignored; the method only returns 0.
     */
    @Override
    public int OnVideoRendererFrameAvailable(ByteBuffer buffer, int size,
                                             String format, int width, int height,
                                             int flags, long pts, int discontinuityCounter) {
        return 0;
    }

    /**
     * Raw received data is only logged with its size and timestamp.
     */
    @Override
    public int OnReceiveData(ByteBuffer buffer, int size, long pts) {
        Log.d("rcvddata", "Form Native Player OnReceiveData: size: " + size + ", pts: " + pts);
        return 0;
    }

    /**
     * Called by the native player for each status change. No UI work happens here: the code is
     * posted as a Message to handler, which was created on the main thread when the activity was
     * constructed, so handleMessage can touch views.
     */
    @Override
    public int Status(int code) {
        MediaPlayer.PlayerNotifyCodes notifyCode = MediaPlayer.PlayerNotifyCodes.forValue(code);
        // Codes that forValue cannot map, and calls before handler exists, are dropped with a 0
        // return.
        if (handler == null || notifyCode == null) {
            return 0;
        }
        Log.e(TAG, "From Native Player status: " + code);
        // The switch has only a default branch, so every mapped code is forwarded and
        // handleMessage decides which ones matter.
        switch (MediaPlayer.PlayerNotifyCodes.forValue(code)) {
            default:
                Message msg = new Message();
                msg.obj = notifyCode;
                handler.sendMessage(msg);
        }
        return 0;
    }

    /**
     * Each source frame posts a UI update that writes the current wall-clock time into feedsTime
     * in green. handleMessage turns the same text red on any status message, so the clock stays
     * green only while frames keep arriving after the last status change.
     */
    @Override
    public int OnVideoSourceFrameAvailable(ByteBuffer bb, int size, long pts,
                                           long utcTime, int flags, int discontinuityCounter) {
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                // 12-hour clock with an AM/PM marker, for example 03:07:42 PM.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm:ss a");
                Date now = new Date();
                String currentTime = simpleDateFormat.format(now);
                feedsTime.setTextColor(0xff00ff00);
                feedsTime.setText(currentTime);
            }
        };
        runOnUiThread(myRunnable);
        return 0;
    }

    /**
     * Lets content lay out under the status and navigation bars without hiding them; the same
     * flags are stored in uiOptions.
     */
    private void hideSystemUI() {
        final View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Sets up geometry, views and state but does not connect; onResume calls init for that. Order
     * matters: requestFeature must come before setContentView, the view size needs size before the
     * views are built, and marker sizing needs RADIUS_FLOAT, which is derived from the scale
     * computed below.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Assigned before setContentView inflates the player view, so the view is built with this
        // setting; the zoom code transforms the view that player.getTextureView returns.
        MediaPlayer.USE_TEXTUREVIEW = USE_TEXTUREVIEW;
        context = this;
        setTitle(R.string.app_name);
        super.onCreate(savedInstanceState);

        setupFonts();

        // Window features must be requested before setContentView or Android throws; the progress
        // feature is switched on right after.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);

        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

        cameraFound = getIntent().getBooleanExtra("camerafound", true);
        setContentView(R.layout.activity_media_test);
        mthis = this;
        getSupportActionBar().hide();

        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);

        // Records the current orientation in prefs as 1 for portrait and 0 for landscape, so other
        // screens can read it.
        switch (Utilities.getScreenOrientation(this)) {
            case Configuration.ORIENTATION_PORTRAIT:
                Utilities.putPrefs(1, "orientation", context);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                Utilities.putPrefs(0, "orientation", context);
                break;
            default:
                break;
        }

        // Loads SharedSettings from preferences and writes them back; init later reads its
        // connection, decoder, renderer and synchro values.
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedSettings.getInstance(this).loadPrefSettings();
        SharedSettings.getInstance().savePrefSettings();

        player = (MediaPlayer) findViewById(R.id.playerView);

        groupRender = new GroupRender(context);

        // When the player exposes a SurfaceView, it is drawn on top with a transparent pixel
        // format; showVideoView resets the format each time the video is shown.
        SurfaceView surfaceView = player.getSurfaceView();
        textureView = player.getTextureView();

        if (surfaceView != null) {
            surfaceView.setZOrderOnTop(true);
            surfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
        }

        // Supplies camera types and RTSP URLs, both indexed by cameraselection minus one, as well
        // as calibers and saved video paths.
        mDBHelper = new DBHelper(context);

        size = Utilities.getDisplayDimensions(context);

        // Source resolution assumed for layout: 1280x960 by default, height 720 when the selected
        // camera's type is NHD, and 2592x1520 when currentresolution is 1, which overrides both.
        int defaultWidth = 1280, defaultHeight = 960;
        int cameraSelection = Utilities.getPrefs("cameraselection", 1, context);

        // cameraselection is 1-based, so the list is read at selection minus one; the lookup is
        // skipped when no camera was found.
        if (cameraFound && mDBHelper.getCameraTypes().get(cameraSelection - 1).equalsIgnoreCase("NHD")) {
            defaultHeight = 720;
        }

        if (Utilities.getPrefs("currentresolution", 0, context) == 1) {
            defaultWidth = 2592;
            defaultHeight = 1520;
        }

        // Scales the source so it covers the screen and crops the overflow. Portrait 1080x1920
        // with 1280x960: scale 2, view 2560x1920. Landscape 1920x1080: width scale 1.5 gives
        // height 1440, tall enough. Landscape 2560x1600 with 1280x720: width scale 2 gives height
        // 1440, short of 1600, so the height branch rescales to about 2.222 and width becomes
        // 2844.
        passInitialScale = ((float) size.y) / ((float) defaultHeight);
        if (size.x < size.y) {
            correctedWidth = (int) (defaultWidth * passInitialScale);
            correctedHeight = size.y;
        } else {
            passInitialScale = ((float) size.x) / ((float) defaultWidth);
            correctedHeight = (int) (defaultHeight * passInitialScale);
            correctedWidth = size.x;
            if(correctedHeight < size.y){
                passInitialScale = ((float) size.y) / ((float) defaultHeight);
                correctedHeight = size.y;
                correctedWidth = (int) (defaultWidth * passInitialScale);
            }
        }
        // Base marker radius in dp grows with the display scale; a scale of 2 gives 5 dp before
        // radiusFactor.
        RADIUS_FLOAT = passInitialScale * 2.5f;
        // Half the overflow on each axis, which is how far the centred view's origin sits outside
        // the layout. Drawing code subtracts it from view coordinates to land on the overlay; in
        // the portrait example above offset is (740, 0).
        int xOffset = (int) (((float) (correctedWidth - size.x)) * .5f);
        int yOffset = (int) (((float) (correctedHeight - size.y)) * .5f);
        offset = new Point(xOffset, yOffset);

        // Centring splits the overflow evenly on both sides, which is what the half-overflow
        // offset assumes.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(correctedWidth, correctedHeight);
        params.gravity = Gravity.CENTER;

        player.setLayoutParams(params);

        playerViewLayout = (FrameLayout) findViewById(R.id.playerViewLayout);
        // The overlay is added after the player, so the FrameLayout draws it above the video.
        playerViewLayout.addView(groupRender);
        t_params = new FrameLayout.LayoutParams(correctedWidth, correctedHeight);

        btnConnect = (Button) this.findViewById(R.id.button_connect);

        btnConnect.setVisibility(View.GONE);

        // Starts every launch with no album session; onResume reads albumtag to label the session
        // button, and destroyMediaProjection files videos under it.
        Utilities.putPrefs("none", "albumtag", context);

        // One listener handles pinch zoom, drag and taps on the video; its constructor also
        // allocates matrixValues, which displayDivets reads.
        player.setOnTouchListener(new ZoomOnTouchListeners());

        // Mark and group lists start empty; the clear methods later replace them with new lists
        // instead of emptying them.
        divets = new ArrayList<>();
        currentGroup = new ArrayList<>();
        groups = new ArrayList<>();
        groupMarkers = new ArrayList<>();
        referencePointHolder = new ArrayList<>();

        currentMode = mMode.MARK;

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        setShowControls();

        setPaints();
        setupMainScreen();

        // Initial marker size is 2x; the field default factor of 1 is replaced here, and radius is
        // recomputed from RADIUS_FLOAT, which now includes the display scale.
        markingsOn = true;
        markerSizeText.setText("  2x  ");
        radiusFactor = 2.0f;
        radius = Utilities.dpToPixels(RADIUS_FLOAT, context) * radiusFactor;

        // Timer built with MAX_VIDEO_LENGTH and a 1000 ms interval; recording starts it through
        // startVideoTimer and ends it with kill, and its ticks arrive in onVidTick.
        mVid = new VideoTimer(this, MAX_VIDEO_LENGTH, 1000);
        mVid.build();

        // Stored picker index, 2 when nothing was saved yet; setupCaliberPicker opens the picker
        // on it.
        caliberSelection = Utilities.getPrefs("caliberselection", 2, context);

        setupCaliberPickerView();

        // Kept so onResume and the reference dialog can reapply uiOptions.
        decorView = getWindow().getDecorView();
    }

    /**
     * Loads the six Roboto faces from assets; every setTypeface call in the setup methods relies
     * on these fields being set first.
     */
    private void setupFonts() {

        robotoBold = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_bold.ttf");
        robotoLight = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_light.ttf");
        robotoLightItalic = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_lightitalic.ttf");
        robotoMedium = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_medium.ttf");
        robotoRegular = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_regular.ttf");
        robotoThin = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_thin.ttf");
    }

    /**
     * Opens the stream for the camera chosen in preferences. It closes any running session, builds
     * a fresh configuration, opens the player with this activity as callback, then shows the video
     * view and, when enabled, the fps and bitrate readout. Called from onResume only when a camera
     * was found.
     */
    public void init() {
        SharedSettings.getInstance().loadPrefSettings();
        if (player != null) {

            int cameraSelection = Utilities.getPrefs("cameraselection", 1, context);

            Gson gson = new Gson();
            // Same 1-based index rule as in onCreate: the URL list is read at cameraselection
            // minus one.
            String url = mDBHelper.getRTSPUrls().get(cameraSelection - 1);

            player.getConfig().setConnectionUrl(url);

            // An empty URL returns before Close, leaving any current session as it is.
            if (player.getConfig().getConnectionUrl().isEmpty()) return;

            if (toastShot != null)
                toastShot.cancel();

            // init runs on every resume, so the previous session is closed before a new Open.
            player.Close();

            SharedSettings settings = SharedSettings.getInstance();
            boolean isPortrait;
            isPortrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
            final int rendererEnableAspect = isPortrait ? settings.rendererEnableAspectRatio : settings.rendererEnableAspectRatio;

            // A new config each time, with decoder latency and buffering at 0 and a detection time
            // of 400. Recording inside the player is off with an empty path and zero flags; screen
            // recording is done separately through MediaRecorder. Aspect handling is 0 because
            // onCreate already sized the view to the source ratio.
            MediaPlayerConfig conf = new MediaPlayerConfig();
            // Hidden until showVideoView, which runs just after Open and again on
            // VRP_NEED_SURFACE; failure and close codes hide it again through showStatusView.
            player.setVisibility(View.INVISIBLE);

            conf.setConnectionUrl(player.getConfig().getConnectionUrl());
            conf.setConnectionNetworkProtocol(settings.connectionProtocol);
            conf.setDecoderLatency(0);
            conf.setConnectionBufferingTime(0);
            conf.setConnectionDetectionTime(400);
            conf.setDecodingType(settings.decoderType);
            conf.setRendererType(settings.rendererType);
            conf.setSynchroEnable(settings.synchroEnable);
            conf.setSynchroNeedDropVideoFrames(settings.synchroNeedDropVideoFrames);
            conf.setEnableColorVideo(settings.rendererEnableColorVideo);
            conf.setEnableAspectRatio(0);
            conf.setDataReceiveTimeout(3000);
            conf.setNumberOfCPUCores(0);
            conf.setRecordPath("");
            conf.setRecordFlags(0);
            conf.setRecordSplitTime(0);
            conf.setRecordSplitSize(0);

            Log.v(TAG, "conf record=" + is_record + " getRecordFlags()=" + conf.getRecordFlags());

            player.setOnDataListener(mthis);
            player.Open(conf, mthis);

            playing = true;
            showVideoView();

            // camerastatisticsselection 0 hides the readout; any other value clears the texts and
            // starts a poll that cameraStatisticsRunnable repeats every 1000 ms while
            // cameraStatisticsShowing is true.
            if (Utilities.getPrefs("camerastatisticsselection", 0, context) == 0) {
                cameraStatistics.setVisibility(View.GONE);
            } else {
                cameraStatisticsFps.setText("");
                cameraStatisticsKbps.setText("");
                cameraStatistics.setVisibility(View.VISIBLE);
                cameraStatisticsShowing = true;
                cameraStatisticsHandler.postDelayed(cameraStatisticsRunnable, 1000);
            }
        }
    }

    /**
     * Passes the pause to the player and stops the statistics poll by clearing its flag and
     * removing the pending callback; init restarts it on the next resume.
     */
    @Override
    protected void onPause() {
        Log.e("SDL", "onPause()");
        super.onPause();
        if (player != null) {
            player.onPause();
            if (cameraStatisticsShowing) {
                cameraStatisticsShowing = false;
                cameraStatisticsHandler.removeCallbacks(cameraStatisticsRunnable);
            }

        }
    }

    /**
     * Redirects to JPGSimpleMarkingActivity when framerateselection is 0, passing on camerafound.
     * Otherwise it rebuilds the camera selector, reconnects through init when a camera was found,
     * relabels the session button from albumtag, and rebuilds group or zero rows so they pick up a
     * markup colour changed elsewhere.
     */
    @Override
    protected void onResume() {

        if (Utilities.getPrefs("framerateselection",0, context) == 0){
            Intent intent = new Intent(context, JPGSimpleMarkingActivity.class);
            intent.putExtra("camerafound", cameraFound);
            startActivity(intent);
            finish();
        }

        Log.e("SDL", "onResume()");
        super.onResume();

        if (cameraFound) {
            // The camera selector is rebuilt on each resume with the menu, fog, fonts and this
            // activity.
            cameraSelect= new CameraSelect(cameraSelectorMenu,fog,context,robotoLight,robotoMedium,this);
        }
        if (cameraFound) {
            if (player != null) {
                player.onResume();
            }
            noFeed.setVisibility(View.GONE);
            init();
        } else {
            // With no camera, player is null from here on. Every player call elsewhere is guarded
            // by a null check or runs only with a camera found.
            player = null;
            noFeed.setVisibility(View.VISIBLE);
        }

        // Any albumtag other than none means a session is open; the button then reads Edit
        // Session, and newSession opens AlbumActivity in edit mode.
        if (!Utilities.getPrefs("albumtag", "none", context).equalsIgnoreCase("none")) {
            newSessionText.setText(" Edit Session  ");
            sessionIsLive = true;
        } else {
            newSessionText.setText("  New Session  ");
            sessionIsLive = false;
        }

        // Group and zero rows are redrawn through getMarkupColorInt, which reads colorselection
        // again.
        if (currentMode == mMode.GROUP) {
            showPriorGroupTextViewsForMarkup();
        }

        if (currentMode == mMode.ZERO) {
            showPriorZeroTextViewsForMarkupUpdate();
        }

        // Reapplies the layout flags each time the activity comes back to the front.
        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * Forwards start to the player when one exists.
     */
    @Override
    protected void onStart() {
        Log.e("SDL", "onStart()");
        super.onStart();
        if (player != null) {
            player.onStart();
        }

    }

    /**
     * Forwards stop to the player and cancels any pending shot toast.
     */
    @Override
    protected void onStop() {
        Log.e("SDL", "onStop()");
        super.onStop();
        if (player != null) {
            player.onStop();
        }
        if (toastShot != null) {
            toastShot.cancel();
        }
    }

    /**
     * Closes the stream first. If nothing is playing the default back handling runs; otherwise the
     * UI is marked disconnected and the activity finishes, so either path leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (toastShot != null) {
            toastShot.cancel();
        }
        if (player != null) {
            player.Close();
        }

        if(!playing) {
            super.onBackPressed();
            return;
        }

        setUIDisconnected();
        finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.e("SDL", "onWindowFocusChanged(): " + hasFocus);
        super.onWindowFocusChanged(hasFocus);
        if (player != null) {
            player.onWindowFocusChanged(hasFocus);
        }
    }

    @Override
    public void onLowMemory() {
        Log.e("SDL", "onLowMemory()");
        super.onLowMemory();
        if (player != null) {
            player.onLowMemory();
        }
    }

    /**
     * Cancels the toast, destroys the player, stops the progress animation, ends a running
     * recording the same way the record button does, releases the recorder and the multicast lock
     * if held, and only then calls super.
     */
    @Override
    protected void onDestroy() {
        Log.e("SDL", "onDestroy()");
        if (toastShot != null) {
            toastShot.cancel();
        }

        if (player != null) {
            player.onDestroy();
        }

        stopProgressTask();
        // A recording still running ends with the screen, as a tap on the button ends it.
        if (isRecording) {
            isRecording = false;
            toggleMediaRecorder(false);
            mVid.kill();
        }
        // Released even after a normal stop, since stop and reset leave the recorder allocated.
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
        }
        System.gc();
        if (multicastLock != null) {
            multicastLock.release();
            multicastLock = null;
        }
        super.onDestroy();
    }

    /**
     * Binds the caliber picker views and fonts; the values are filled each time setupCaliberPicker
     * opens it.
     */
    private void setupCaliberPickerView() {
        caliberPickerLayout = (LinearLayout) findViewById(R.id.numberpickerll);
        caliberPickerText = (TextView) findViewById(R.id.numberpickertext);
        caliberPickerText.setTypeface(robotoLight);
        caliberPicker = (NumberPicker) findViewById(R.id.numberpicker1);

        caliberPickerButton = (Button) findViewById(R.id.numberpickerbutton);
        caliberPickerButton.setTypeface(robotoMedium);
    }

    /**
     * Builds the picker labels from the stored calibers plus a trailing ADD CALIBER entry.
     * caliberHolderList keeps the same order, so a picker index maps straight to its holder and
     * the last index is the add entry.
     */
    private ArrayList<String> getCaliberList() {
        caliberHolderList = new ArrayList<>();
        DBHelper db = new DBHelper(this);
        caliberHolderList = db.getCalibers();

        // The add entry is recognised by its display name in handleCaliber; its size and units are
        // never used as a caliber.
        DBHelper.CaliberHolder addCaliber = new DBHelper.CaliberHolder(1.0f, "in", "ADD CALIBER");
        caliberHolderList.add(addCaliber);

        ArrayList<String> caliberStrings = new ArrayList<>();
        for (DBHelper.CaliberHolder caliberHolder : caliberHolderList) {
            caliberStrings.add(caliberHolder.displayName);
        }
        return caliberStrings;
    }

    /**
     * Opens the caliber picker over the fog and blocks marking taps until SET. The list is rebuilt
     * from the database each time, so calibers added through the dialog appear.
     */
    private void setupCaliberPicker() {
        disableTouch = true;
        fog.setVisibility(View.VISIBLE);
        ArrayList<String> values = getCaliberList();
        String[] vals = new String[values.size()];
        vals = values.toArray(vals);
        caliberPicker.setDisplayedValues(vals);
        // Index range 0 to count minus 1, one per label including the add entry.
        caliberPicker.setMaxValue(vals.length - 1);
        caliberPicker.setMinValue(0);
        caliberPicker.setValue(caliberSelection);
        caliberPickerLayout.setVisibility(View.VISIBLE);
        caliberPickerText.setText("Select Caliber");
        caliberPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // SET stores the index, applies it, hides the picker and shows the reference bar
                // so the two reference points can be marked next; fog and taps are released here.
                caliberSelection = caliberPicker.getValue();
                handleCaliber(caliberSelection);
                caliberPickerLayout.setVisibility(View.GONE);
                showReferenceBar();
                disableTouch = false;
                fog.setVisibility(View.GONE);
            }
        });

        caliberPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                return;
            }
        });
    }

    /**
     * Applies a picker choice; the add entry opens the new-caliber dialog instead. Otherwise the
     * caliber is converted to inches when its units are m, halved into a radius and saved as
     * radiusininches, which handleRefDistance uses to size markers. For example 9 with units m
     * gives 0.3543 in and a radius of 0.1772 in.
     */
    private void handleCaliber(int selection) {
        DBHelper.CaliberHolder ch = caliberHolderList.get(selection);
        if (ch.displayName.equalsIgnoreCase("ADD CALIBER")) {
            mDialogEntryCaliber("Add Caliber", "Diameter").show();
        } else {
            // The label keeps the entry's own name and only appends a unit tag; the converted
            // number is not shown.
            String displayUnits = "in.";
            float caliber = ch.caliber;
            if (ch.units.equalsIgnoreCase("m")) {
                caliber *= 0.0393701f;
                displayUnits = "mm";
            }
            Utilities.putPrefs(caliber / 2, "radiusininches", this);

            String prefsString = ch.displayName + " " + displayUnits;
            Utilities.putPrefs(prefsString, "caliberstring", this);
            Toast toast = Toast.makeText(context, prefsString + " selected", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            // caliberset marks that a choice was made, and caliberselection keeps the index for
            // the next time the picker opens.
            Utilities.putPrefs(true, "caliberset", context);

            Utilities.putPrefs(caliberSelection, "caliberselection", context);
        }
    }

    /**
     * Binds the main controls and their listeners. setupActionMenu runs first because setupDivets,
     * reached through setupViews at the end, uses divetMarkerColor found there; listeners that use
     * later views only read them when clicked.
     */
    private void setupMainScreen() {
        int navIconDimensions = (int) Utilities.dpToPixels(56,MediaTest.this);
        mSettings = (ImageButton) findViewById(R.id.settings);
        // Icons are loaded with Glide at a fixed 56 dp square.
        Glide
                .with(MediaTest.this)
                .load(R.drawable.navigation)
                .override(navIconDimensions,navIconDimensions)
                .into(mSettings);

        mSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens settings and passes camerafound along.
                Intent intent = new Intent(context, SetupActivity.class);
                intent.putExtra("camerafound",cameraFound);
                startActivity(intent);
            }
        });

        setupActionMenu();

        fog = (FrameLayout) findViewById(R.id.fog);

        modes = (ImageButton) findViewById(R.id.modes);

        Glide
                .with(MediaTest.this)
                .load(R.drawable.action_drop)
                .override(navIconDimensions,navIconDimensions)
                .into(modes);

        modes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the action menu hides its button, covers the video with fog and blocks
                // marking taps; clearDropDown, the exit button or a fog tap undo this.
                modes.setVisibility(View.GONE);
                fog.setVisibility(View.VISIBLE);
                actionDropdown.setVisibility(View.VISIBLE);
                disableTouch = true;
            }
        });

        controls = (LinearLayout) findViewById(R.id.controls);

        undo = (Button) findViewById(R.id.undo);
        undo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleUndo();
            }
        });

        feedsTime = (TextView) findViewById(R.id.feeds_time);

        feedsTime.setTypeface(robotoRegular);

        timerFrame = (FrameLayout) findViewById(R.id.timer_frame);

        cameraStatistics = (LinearLayout) findViewById(R.id.camera_statistics);

        cameraStatisticsFps = (TextView) findViewById(R.id.camera_statistics_fps);
        cameraStatisticsFps.setTypeface(robotoRegular);

        cameraStatisticsKbps = (TextView) findViewById(R.id.camera_statistics_kbps);
        cameraStatisticsKbps.setTypeface(robotoRegular);

        cameraStatisticsHandler = new Handler();

        // Reads fps and bitrate from the player once a second and reschedules itself; it stops as
        // soon as cameraStatisticsShowing is false, which onPause sets.
        cameraStatisticsRunnable = new Runnable() {

            @Override
            public void run() {

                if (!cameraStatisticsShowing)
                    return;

                // Frame rate is rounded to a whole number, for example 24.6 shows as 25 fps.
                cameraStatisticsFps.setText(String.format("%d fps", Math.round(player.GetStatFPS())));

                cameraStatisticsKbps.setText(String.format("%d kbps", player.GetStatBitrate()));

                cameraStatisticsHandler.postDelayed(this, 1000);
            }

        };

        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_LARGE) {
        }

        int indicatorDimensions = (int) Utilities.dpToPixels(15, context);
        indicator = (ImageView) findViewById(R.id.indicator);
        Glide
                .with(MediaTest.this)
                .load(R.drawable.indicator)
                .override(indicatorDimensions, indicatorDimensions)
                .into(indicator);

        timer = (TextView) findViewById(R.id.timer);
        timer.setTypeface(robotoRegular);

        int picDimensions = (int) Utilities.dpToPixels(45,MediaTest.this);
        recordSnapshot = (ImageButton) findViewById(R.id.record_snapshot);
        Glide
                .with(MediaTest.this)
                .load(R.drawable.tv_button_light)
                .override(picDimensions,picDimensions)
                .into(recordSnapshot);
        // Short press: while recording it stops the recording, restores the idle icon, hides the
        // timer and kills the countdown; otherwise it takes a snapshot, and only when a camera was
        // found.
        recordSnapshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("screen recorder ", "click "+ Boolean.toString(isRecording));

                if (isRecording) {
                    isRecording = false;
                    recorderOn = false;
                    Glide
                            .with(context)
                            .load(R.drawable.tv_button_light)
                            .override(picDimensions, picDimensions)
                            .into(recordSnapshot);
                    toggleMediaRecorder(false);
                    timerFrame.setVisibility(View.GONE);
                    mVid.kill();
                } else if (cameraFound) {
                    handleSnapshot();
                }
            }
        });
        // Long press starts a recording when none is running. Flags, icon and timer are switched
        // first; a refused permission or refused capture consent later undoes them. Returning true
        // consumes the long press, so the short-press handler does not also fire.
        recordSnapshot.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Log.d("screen recorder ", "long click " + Boolean.toString(isRecording));
                if (!isRecording) {
                    Glide
                            .with(context)
                            .load(R.drawable.tv_button)
                            .override(picDimensions, picDimensions)
                            .into(recordSnapshot);
                    recorderOn = true;
                    isRecording = true;
                    timerFrame.setVisibility(View.VISIBLE);
                    startMediaRecorder();


                }
                return true;
            }
        });

        // Opens BlinkActivity with the view size, the player position and the current matrix
        // shared through MatrixHolder. first is true only on the first launch from this activity
        // instance, after which blinkInit stays false.
        blink = (Button) findViewById(R.id.blink);
        blink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cameraFound) {
                if (blinkInit) {
                    Intent intent = new Intent(context, BlinkActivity.class);
                    intent.putExtra("first", true);
                    intent.putExtra("fromjpg",false);
                    intent.putExtra("correctedwidth", correctedWidth);
                    intent.putExtra("correctedheight", correctedHeight);
                    intent.putExtra("xorigin", (int) player.getX());
                    intent.putExtra("yorigin", (int) player.getY());
                    MatrixHolder.getInstance().setMatrix(matrix);
                    startActivity(intent);
                    blinkInit = false;
                } else {
                    Intent intent = new Intent(context, BlinkActivity.class);
                    intent.putExtra("first", false);
                    intent.putExtra("fromjpg",false);
                    intent.putExtra("correctedwidth", correctedWidth);
                    intent.putExtra("correctedheight", correctedHeight);
                    intent.putExtra("xorigin", (int) player.getX());
                    intent.putExtra("yorigin", (int) player.getY());
                    MatrixHolder.getInstance().setMatrix(matrix);
                    startActivity(intent);
                }
                }
            }
        });

        blank = (Button) findViewById(R.id.blank);
        blank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMarkings();
            }
        });


        cameraSelectorMenu = (LinearLayout) findViewById(R.id.camera_selector_menu);

        noFeed = (TextView) findViewById(R.id.no_feed);

        // Shows the camera selector over the fog; the fog tap listener below hides it.
        multiCam = (Button)findViewById(R.id.camera_selection);
        multiCam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fog.setVisibility(View.VISIBLE);
                cameraSelectorMenu.setVisibility(View.VISIBLE);
                cameraSelectorMenu.bringToFront();
            }
        });

        // A tap on the fog closes the camera menu and the action menu. In the two reference modes
        // the fog and the touch block stay up; the caliber picker's SET button releases them.
        fog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cameraSelectorMenu.setVisibility(View.GONE);
                actionDropdown.setVisibility(View.GONE);
                modes.setVisibility(View.VISIBLE);
                if (currentMode == mMode.REFERENCE || currentMode == mMode.REFERENCE_ZERO) {
                    return;
                }
                fog.setVisibility(View.GONE);
                disableTouch = false;
            }
        });

        setupViews();
    }

    /*********
     * Implementation of all required views.
     ********/
    private void setupViews() {
        // Binds the marking bars and legends. No listener set here can fire before all of them
        // have run, which lets setDivet use legend icons bound in the later methods.
        setupDivets();
        setupMarkerSizeSelector();
        setupReferenceBar();
        setupGroupingBar();
        setupGroupingTextViews();
        setupZeroBars();
        setupZeroTextViews();
    }

    //region ActionMenu
    private void setupActionMenu() {

        // Binds the action menu. Its entries switch modes: markGroup returns to plain marking,
        // liveGroup and zero toggle grouping and zeroing, each through a reference calibration
        // when none exists, and newSession opens the album.
        actionDropdown = (LinearLayout) findViewById(R.id.action_dropdown);

        markGroupExtended = (LinearLayout) findViewById(R.id.mark_group_extended);
        markerColor = (LinearLayout) findViewById(R.id.marker_color);
        markerColorText = (TextView) findViewById(R.id.mark_color_text);
        markerColorText.setTypeface(robotoLight);

        TextView markerSizeText = (TextView) findViewById(R.id.marker_size_text);
        markerSizeText.setTypeface(robotoLight);

        TextView markerSizeText1 = (TextView) findViewById(R.id.marker_size_text0);
        markerSizeText1.setTypeface(robotoLight);

        TextView liveGroupText = (TextView) findViewById(R.id.live_group_text);
        liveGroupText.setTypeface(robotoLight);
        TextView zeroText = (TextView) findViewById(R.id.zero_text);
        zeroText.setTypeface(robotoLight);

        newSessionText = (TextView) findViewById(R.id.new_session_text);
        newSessionText.setTypeface(robotoLight);

        divetMarkerColor = (ImageButton) findViewById(R.id.divet_marker_color);
        // Colour choices open freely in plain marking and during calibration, but in grouping only
        // before the first group is saved and in zeroing only before the first zero is saved.
        // Saved groups and zeros take their colours from currentDivetColor plus their index, so a
        // later change would recolour them.
        markerColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentMode == mMode.MARK
                        || currentMode == mMode.REFERENCE
                        || currentMode == mMode.REFERENCE_ZERO) {
                    markerColor.setVisibility(View.GONE);
                    markGroupExtended.setVisibility(View.VISIBLE);
                } else if (currentMode == mMode.GROUP) {
                    if (groupCount == 0) {
                        markerColor.setVisibility(View.GONE);
                        markGroupExtended.setVisibility(View.VISIBLE);
                    }
                } else if (currentMode == mMode.ZERO) {
                    if (zeroesCount == 0) {
                        markerColor.setVisibility(View.GONE);
                        markGroupExtended.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        markGroup = (LinearLayout) findViewById(R.id.mark_group);
        markGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing while live grouping or zeroing is on; that toggle must be turned
                // off first. Otherwise everything is reset to plain marking, including the
                // reference calibration.
                if (onOffState || onOff1State) return;
                currentMode = mMode.MARK;
                onOff.setText("  OFF  ");
                onOff1.setText("  OFF  ");
                onOffState = false;
                onOff1State = false;
                clearGroupingDisplay();
                clearZeroDisplay();
                groupRender.clear();
                groupRender.invalidate();
                referenceBar.setVisibility(View.GONE);
                shotCount = 0;
                toggleMarkGroup(true);
                clearReference();
                clearDropDown();

                // Radius returns to the marker-size value, replacing the caliber-based radius that
                // calibration set.
                radius = Utilities.dpToPixels(RADIUS_FLOAT, context) * radiusFactor;
            }
        });
        markGroupText = (TextView) findViewById(R.id.mark_group_text);
        markGroupText.setTypeface(robotoLight);

        markerSize = (LinearLayout) findViewById(R.id.marker_size);
        markerSizeExtended = (LinearLayout) findViewById(R.id.marker_size_extended);
        markerSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                markerSize.setVisibility(View.GONE);
                markerSizeExtended.setVisibility(View.VISIBLE);
            }
        });

        liveGroup = (LinearLayout) findViewById(R.id.live_group);
        onOff = (TextView) findViewById(R.id.on_off);
        onOff.setTypeface(robotoRegular);
        liveGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turning live grouping on turns zeroing off; the group lists and counters start
                // empty either way.
                onOffState = !onOffState;
                if (onOffState) {
                    onOff.setText("  ON  ");
                    onOff.setTypeface(robotoMedium);
                    onOff1.setText("  OFF  ");
                    onOff1.setTypeface(robotoRegular);
                    onOff1State = false;
                    // The indicator shows the colour for the next group index, offset by
                    // currentDivetColor.
                    groupDivet.setImageDrawable(getDrawable(getDivetColorInteger(groupCount)));
                    groupNumberText.setText(displayStrings[0]);
                    // Without a reference distance it enters REFERENCE and opens the caliber
                    // picker; with one it goes straight to GROUP. Switching from zeroing directly
                    // to grouping keeps hasReferenceDistance, because the both-off block below is
                    // not reached, so no new calibration is asked.
                    if (!hasReferenceDistance) {
                        currentMode = mMode.REFERENCE;
                        setupCaliberPicker();
                        currentGroup = new ArrayList<>();
                        groups = new ArrayList<>();
                        groupMarkers = new ArrayList<>();
                        shotCount = 0;
                        groupCount = 0;
                        clearZeroDisplay();
                        referenceBarText.setText("  Mark Reference Point 1  ");
                        divets = new ArrayList<>();
                        toggleMarkGroup(false);
                        groupRender.clear();
                        groupRender.invalidate();
                    } else {
                        currentMode = mMode.GROUP;
                        shotCount = 0;
                        groupCount = 0;
                        currentGroup = new ArrayList<>();
                        groups = new ArrayList<>();
                        groupMarkers = new ArrayList<>();
                        groupingBar.setVisibility(View.VISIBLE);
                        divets = new ArrayList<>();
                        clearZeroDisplay();
                        groupRender.clear();
                        groupRender.invalidate();
                    }
                } else {
                    // Turning it off clears groups and the reference, hides the reference bar and
                    // blanks the overlay.
                    onOff.setText("  OFF  ");
                    onOff.setTypeface(robotoRegular);
                    clearGroupingDisplay();
                    clearReference();
                    referenceBar.setVisibility(View.GONE);
                    groupRender.clear();
                    groupRender.invalidate();
                }

                // When neither toggle is on, the screen returns to plain marking and the
                // calibration is dropped, so the next group or zero session asks for a reference
                // again.
                if (!onOffState && !onOff1State) {
                    hasReferenceDistance = false;
                    clearReference();
                    currentMode = mMode.MARK;
                    toggleMarkGroup(true);
                    radius = Utilities.dpToPixels(RADIUS_FLOAT, context) * radiusFactor;
                }

                clearDropDown();
            }
        });

        zero = (LinearLayout) findViewById(R.id.zero);
        onOff1 = (TextView) findViewById(R.id.on_off_1);
        onOff1.setTypeface(robotoRegular);
        zero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The zero toggle mirrors the group toggle: it switches grouping off and clears
                // marks, then either calibrates in REFERENCE_ZERO or, with a reference distance
                // already known, starts ZERO with no aim point, round or saved zeros.
                onOff1State = !onOff1State;
                if (onOff1State) {
                    onOff1.setText("  ON  ");
                    onOff1.setTypeface(robotoMedium);
                    onOff.setText("  OFF  ");
                    onOff.setTypeface(robotoRegular);
                    onOffState = false;
                    clearGroupingDisplay();
                    divets = new ArrayList<>();
                    toggleMarkGroup(false);
                    groupRender.clear();
                    groupRender.invalidate();
                    zeroBarText.setText("     Mark Aimpoint     ");
                    // The undo holder is shown at the start; handleZero hides it once a round is
                    // marked.
                    zeroUndoHolder.setVisibility(View.VISIBLE);
                    if (!hasReferenceDistance) {
                        hasAimPoint = false;
                        currentMode = mMode.REFERENCE_ZERO;
                        referenceBarText.setText("  Mark Reference Point 1  ");
                        setupCaliberPicker();
                    } else {
                        zeroBar.setVisibility(View.VISIBLE);
                        currentMode = mMode.ZERO;
                        currentZero = null;
                        hasRound = false;
                        zeroes = new ArrayList<>();
                        hasAimPoint = false;
                    }
                } else {
                    onOff1.setText("  OFF  ");
                    onOff1.setTypeface(robotoRegular);
                    clearZeroDisplay();
                    clearReference();
                    referenceBar.setVisibility(View.GONE);
                    groupRender.clear();
                    groupRender.invalidate();
                }

                // Same fallback as the group toggle: with both off, plain marking returns and the
                // calibration is dropped.
                if (!onOffState && !onOff1State) {
                    currentMode = mMode.MARK;
                    toggleMarkGroup(true);
                    hasReferenceDistance = false;
                    clearReference();
                    radius = Utilities.dpToPixels(RADIUS_FLOAT, context) * radiusFactor;
                }
                clearDropDown();
            }
        });

        newSession = (LinearLayout) findViewById(R.id.new_session);
        newSession.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a session open the album opens in edit mode. Otherwise every marking and
                // the calibration are cleared, the toggle labels read OFF, and the album opens
                // without extras.
                if (sessionIsLive) {
                    Intent intent = new Intent(context, AlbumActivity.class);
                    intent.putExtra("edit", true);
                    startActivity(intent);
                } else {
                    divets = new ArrayList<>();
                    clearGroupingDisplay();
                    clearZeroDisplay();
                    groupRender.clear();
                    groupRender.invalidate();
                    hasReferenceDistance = false;
                    referenceBar.setVisibility(View.GONE);
                    currentMode = mMode.MARK;
                    onOff.setText("  OFF  ");
                    onOff.setTypeface(robotoRegular);
                    onOff1.setText("  OFF  ");
                    onOff1.setTypeface(robotoRegular);
                    toggleMarkGroup(true);
                    Intent intent = new Intent(context, AlbumActivity.class);
                    startActivity(intent);
                }
            }
        });

        exit = (ImageButton) findViewById(R.id.exit);
        // Closes the menu like a fog tap but without the reference-mode exception, so fog and the
        // touch block are always released here.
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionDropdown.setVisibility(View.GONE);
                modes.setVisibility(View.VISIBLE);
                fog.setVisibility(View.GONE);
                disableTouch = false;
            }
        });

        ImageButton auto = (ImageButton) findViewById(R.id.auto);

        int dim = (int)Utilities.dpToPixels(45,this);

        Glide
            .with(this)
            .load(R.drawable.auto)
            .override(dim,dim)
            .into(auto);

        // The auto button is hidden at setup; its handler only shows the progress bar for 3
        // seconds through a CountDownTimer with a 1 second tick.
        auto.setVisibility(View.GONE);

        auto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressBar.setVisibility(View.VISIBLE);
                CountDownTimer ct = new CountDownTimer(3000, 1000) {
                    @Override
                    public void onTick(long l) {
                    }

                    @Override
                    public void onFinish() {
                        progressBar.setVisibility(View.GONE);
                    }
                };
                ct.start();
            }
        });
    }

    /**
     * Closes the action menu. In the reference modes the fog and touch block stay up, because the
     * toggle that chose that mode also opened the caliber picker, which releases them on SET.
     */
    private void clearDropDown() {
        actionDropdown.setVisibility(View.GONE);
        modes.setVisibility(View.VISIBLE);

        if (currentMode == mMode.REFERENCE || currentMode == mMode.REFERENCE_ZERO) {
            return;
        }
        fog.setVisibility(View.GONE);
        disableTouch = false;
    }

    /**
     * Forgets both reference points and the calibration flag and hides the caliber picker;
     * referenceInchesPerPixel keeps its last value until the next calibration.
     */
    private void clearReference() {
        referencePointHolder = new ArrayList<>();
        referencePointCount = 0;
        hasReferenceDistance = false;
        caliberPickerLayout.setVisibility(View.GONE);
    }

    /**
     * true shows Mark Group as active, black text on the normal background; false greys it out
     * with white text on light grey.
     */
    private void toggleMarkGroup(boolean set) {
        if (set) {
            markGroupText.setText("  Mark Group  ");
            markGroupText.setTextColor(0xff000000);
            markGroup.setBackground(getResources().getDrawable(R.drawable.dropdown));
        } else {
            markGroupText.setText("  Mark Group  ");
            markGroupText.setTextColor(0xffffffff);
            markGroup.setBackground(getResources().getDrawable(R.drawable.dropdown_light_gray));

        }
    }

    /**
     * Resets zero state: pending round, saved zeros, counters and all four round rows. It also
     * empties divets and shotCount, which plain marking shares, so old free marks are gone as
     * well.
     */
    private void clearZeroDisplay() {

        currentZero = null;
        hasRound = false;
        zeroes = new ArrayList<>();
        zeroBar.setVisibility(View.GONE);
        zeroResultsBar.setVisibility(View.GONE);
        zeroTexts.setVisibility(View.GONE);
        zeroPointCount = 0;
        zeroesCount = 0;
        round1.setVisibility(View.GONE);
        round2.setVisibility(View.GONE);
        round3.setVisibility(View.GONE);
        round4.setVisibility(View.GONE);
        shotCount = 0;
        divets = new ArrayList<>();
    }

    /**
     * Resets group state: current group, saved groups, markers and counters, hides all four rows
     * and the bar, and zeroes the metric text. Like clearZeroDisplay it also empties divets.
     */
    private void clearGroupingDisplay() {

        currentGroup = new ArrayList<>();
        groups = new ArrayList<>();
        groupMarkers = new ArrayList<>();
        shotCount = 0;
        groupCount = 0;
        groupingTexts.setVisibility(View.GONE);
        group1.setVisibility(View.GONE);
        group2.setVisibility(View.GONE);
        group3.setVisibility(View.GONE);
        group4.setVisibility(View.GONE);
        groupingBar.setVisibility(View.GONE);
        metric.setText(getStringForValue(0));
        shotCount = 0;
        divets = new ArrayList<>();

    }

    private void showReferenceBar() {
        referenceBar.setVisibility(View.VISIBLE);
    }

    private LinearLayout actionDropdown;
    private ImageButton mSettings;
    private ImageButton divetMarkerColor;
    private LinearLayout newSession;
    private LinearLayout markerColor, liveGroup, zero, markGroup, markerSize;
    private LinearLayout markGroupExtended, markerSizeExtended;
    private TextView markerColorText;
    /**
     * Label of the live group toggle; onOff1 is the zero toggle's label.
     */
    private TextView onOff;

    /**
     * Size of the group being marked, as formatted by getStringForValue.
     */
    private TextView metric;

    private Button newGroup, removeGroup;
    private ImageButton exit;

    private LinearLayout controls;
    private Button undo;
    private FrameLayout fog;
    private ImageButton modes;

    private TextView newSessionText, onOff1, markGroupText;

    //endregion

    //region Reference
    private float RADIUS_FLOAT = 5f;
    /**
     * Set by the first tap in ZERO mode; later taps then mark rounds against it.
     */
    private boolean hasAimPoint = false;
    /**
     * True once a round is marked for the current zero and not yet saved with newZero or undone.
     */
    private boolean hasRound = false;
    /**
     * Set while the action menu or caliber picker covers the video; onSingleTapConfirmed then
     * ignores taps, while pinch and drag still work.
     */
    private boolean disableTouch = false;
    /**
     * The reference bar's undo goes through handleUndo; SET opens the distance dialog only when
     * exactly two points are marked, passing the base-coordinate distance between them.
     */
    private void setupReferenceBar() {

        referenceBar = (LinearLayout) findViewById(R.id.reference_bar);

        referenceUndo = (Button) findViewById(R.id.reference_undo);
        referenceUndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleUndo();
            }
        });

        referenceBarText = (TextView) findViewById(R.id.reference_bar_text);
        referenceBarText.setTypeface(robotoLight);
        referenceSet = (TextView) findViewById(R.id.reference_set);
        referenceSet.setTypeface(robotoBold);
        referenceSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (referencePointCount != 2) {
                    return;
                }
                mDialogEntry("Enter Reference Distance", "", referenceDistanceInPixels).show();
            }
        });
    }

    private LinearLayout referenceBar;
    private TextView referenceBarText;

    private Button referenceUndo;
    private TextView referenceSet;
    //endregion

    //region MarkerSizeSelectors
    private void setupMarkerSizeSelector() {

        // Computed once from RADIUS_FLOAT, which onCreate has already scaled before
        // setupMainScreen runs; each size button multiplies it by 1 to 4.
        final float baseRadius = Utilities.dpToPixels(RADIUS_FLOAT, context);

        markerSizeText = (TextView) findViewById(R.id.marker_size_text);
        markerSizeText.setTypeface(robotoLight);

        xOne = (Button) findViewById(R.id.x1);
        xOne.setTypeface(robotoLight);
        xOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                markerSizeExtended.setVisibility(View.GONE);
                markerSize.setVisibility(View.VISIBLE);
                radiusFactor = 1.0f;
                markerSizeText.setText("  1x  ");
                // Only free marks are resized and redrawn here. Group and zero markers keep the
                // calibrated radius; the factor applies again when marking resumes.
                if (currentMode == mMode.MARK) {
                    radius = baseRadius * radiusFactor;
                    if (divets.size() > 0) {
                        displayDivets();
                    }
                }
            }
        });

        xTwo = (Button) findViewById(R.id.x2);
        xTwo.setTypeface(robotoLight);
        xTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                markerSizeExtended.setVisibility(View.GONE);
                markerSize.setVisibility(View.VISIBLE);
                radiusFactor = 2.0f;
                markerSizeText.setText("  2x  ");
                if (currentMode == mMode.MARK) {
                    radius = baseRadius * radiusFactor;
                    if (divets.size() > 0) {
                        displayDivets();
                    }
                }
            }
        });

        xThree = (Button) findViewById(R.id.x3);
        xThree.setTypeface(robotoLight);
        xThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                markerSizeExtended.setVisibility(View.GONE);
                markerSize.setVisibility(View.VISIBLE);
                radiusFactor = 3.0f;
                markerSizeText.setText("  3x  ");
                if (currentMode == mMode.MARK) {
                    radius = baseRadius * radiusFactor;
                    if (divets.size() > 0) {
                        displayDivets();
                    }
                }
            }
        });

        xFour = (Button) findViewById(R.id.x4);
        xFour.setTypeface(robotoLight);
        xFour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                markerSizeExtended.setVisibility(View.GONE);
                markerSize.setVisibility(View.VISIBLE);
                radiusFactor = 4.0f;
                markerSizeText.setText("  4x  ");
                if (currentMode == mMode.MARK) {
                    radius = baseRadius * radiusFactor;
                    if (divets.size() > 0) {
                        displayDivets();
                    }
                }
            }
        });
    }

    private TextView markerSizeText;

    //endregion

    //region divets
    private void setupDivets() {

        int divetDimensions = (int)Utilities.dpToPixels(10,this);

        divetMarkerColor.setBackground(getDrawable(R.drawable.red_marker));

        divet = (ImageButton) findViewById(R.id.divet);
        divet.setBackground(getDrawable(R.drawable.red_marker));

        // Each colour button stores an index 0 to 4 in currentDivetColor, which setDivet maps to
        // red, orange, blue, green and purple in that order, then refreshes the group indicator
        // for the current group index.
        divetBrown = (ImageButton) findViewById(R.id.divetbrown);
        divetBrown.setBackground(getDrawable(R.drawable.red_marker));
        divetBrown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentDivetColor = 0;
                setDivet(currentDivetColor, divetDimensions);
                groupDivet.setImageResource(getDivetColorInteger(groupCount));
            }
        });

        divetBlue = (ImageButton) findViewById(R.id.divetblue);
        divetBlue.setBackground(getDrawable(R.drawable.orange_marker));
        divetBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentDivetColor = 1;
                setDivet(currentDivetColor, divetDimensions);
                groupDivet.setImageResource(getDivetColorInteger(groupCount));
            }
        });

        divetRed = (ImageButton) findViewById(R.id.divetred);
        divetRed.setBackground(getDrawable(R.drawable.blue_marker));
        divetRed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentDivetColor = 2;
                setDivet(currentDivetColor, divetDimensions);
                groupDivet.setImageResource(getDivetColorInteger(groupCount));
            }
        });

        divetGreen = (ImageButton) findViewById(R.id.divetgreen);
        divetGreen.setBackground(getDrawable(R.drawable.green_marker));
        divetGreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentDivetColor = 3;
                setDivet(currentDivetColor, divetDimensions);
                groupDivet.setImageResource(getDivetColorInteger(groupCount));
            }
        });

        divetYellow = (ImageButton) findViewById(R.id.divetyellow);
        divetYellow.setBackground(getDrawable(R.drawable.purple_marker));
        divetYellow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentDivetColor = 4;
                setDivet(currentDivetColor, divetDimensions);
                groupDivet.setImageResource(getDivetColorInteger(groupCount));
            }
        });
    }

    /**
     * Applies a colour index to the plain-mark indicator and the menu icon, collapses the colour
     * chooser, and reloads the group and zero legend icons, whose colours are offsets from the new
     * base. An index outside 0 to 4 leaves drawableSelection at 0.
     */
    private void setDivet(int selection, int dim) {

        int drawableSelection = 0;
        switch (selection) {
            case 0:
                drawableSelection = R.drawable.red_marker;
                break;
            case 1:
                drawableSelection = R.drawable.orange_marker;
                break;
            case 2:
                drawableSelection = R.drawable.blue_marker;
                break;
            case 3:
                drawableSelection = R.drawable.green_marker;
                break;
            case 4:
                drawableSelection = R.drawable.purple_marker;
                break;
        }
        divet.setBackground(getDrawable(drawableSelection));

        markGroupExtended.setVisibility(View.GONE);
        markerColor.setVisibility(View.VISIBLE);
        divetMarkerColor.setBackground(getDrawable(drawableSelection));
        groupDivet.setBackground(getDrawable(drawableSelection));
        setupGroupTextDivets();
        setupZeroTextDivets();
    }

    /**
     * Legend icons for zero rows 1 to 4 use offsets 0 to 3 from the base colour;
     * setupGroupTextDivets does the same for group rows.
     */
    private void setupZeroTextDivets() {
        zeroTextDivet1.setImageDrawable(getResources().getDrawable(getDivetColorInteger(0)));
        zeroTextDivet2.setImageDrawable(getResources().getDrawable(getDivetColorInteger(1)));
        zeroTextDivet3.setImageDrawable(getResources().getDrawable(getDivetColorInteger(2)));
        zeroTextDivet4.setImageDrawable(getResources().getDrawable(getDivetColorInteger(3)));
    }

    private void setupGroupTextDivets() {
        group1Divet.setImageDrawable(getResources().getDrawable(getDivetColorInteger(0)));
        group2Divet.setImageDrawable(getResources().getDrawable(getDivetColorInteger(1)));
        group3Divet.setImageDrawable(getResources().getDrawable(getDivetColorInteger(2)));
        group4Divet.setImageDrawable(getResources().getDrawable(getDivetColorInteger(3)));
    }

    /**
     * Cycles through five colours from the base index: adder plus currentDivetColor picks red,
     * orange, blue, green, purple, and sums 5 to 9 repeat that order. With green as base (3),
     * group index 2 gives 5 and so red. Sums outside 0 to 9 return 0.
     */
    private int getDivetColorInteger(int adder) {

        int newColor = adder;

        newColor += currentDivetColor;
        int resource = 0;
        switch (newColor){
            case 0:
                resource = R.drawable.red_marker;
                break;
            case 1:
                resource = R.drawable.orange_marker;
                break;
            case 2:
                resource = R.drawable.blue_marker;
                break;
            case 3:
                resource = R.drawable.green_marker;
                break;
            case 4:
                resource = R.drawable.purple_marker;
                break;
            case 5:
                resource = R.drawable.red_marker;
                break;
            case 6:
                resource = R.drawable.orange_marker;
                break;
            case 7:
                resource = R.drawable.blue_marker;
                break;
            case 8:
                resource = R.drawable.green_marker;
                break;
            case 9:
                resource = R.drawable.purple_marker;
                break;
        }
        return resource;
    }

    private ImageButton divet, divetBrown, divetBlue, divetRed, divetGreen, divetYellow;

    //endregion

    //region Zero
    public void setupZeroTextViews() {

        // Binds the four saved-zero rows, each with up and down elevation arrows, left and right
        // windage arrows and their texts, coloured with the current markup colour.
        int markupColor = getMarkupColorInt();

        zeroTexts = (LinearLayout) findViewById(R.id.zero_texts);

        zeroTextDivet1 = (ImageView) findViewById(R.id.zero_text_divet_1);

        round1 = (LinearLayout) findViewById(R.id.round_1);

        elevationUp1 = (FrameLayout) findViewById(R.id.elevation_up_1);
        elevationDown1 = (FrameLayout) findViewById(R.id.elevation_down_1);

        round1ElevationText = (TextView) findViewById(R.id.round_1_elevation_text);
        round1ElevationText.setTypeface(robotoRegular);

        windageRight1 = (FrameLayout) findViewById(R.id.windage_right_1);
        windageLeft1 = (FrameLayout) findViewById(R.id.windage_left_1);

        round1WindageText = (TextView) findViewById(R.id.round_1_windage_text);
        round1WindageText.setTypeface(robotoRegular);

        round1ElevationText.setTextColor(markupColor);
        round1WindageText.setTextColor(markupColor);

        round2 = (LinearLayout) findViewById(R.id.round_2);

        zeroTextDivet2 = (ImageView) findViewById(R.id.zero_text_divet_2);

        elevationUp2 = (FrameLayout) findViewById(R.id.elevation_up_2);
        elevationDown2 = (FrameLayout) findViewById(R.id.elevation_down_2);

        round2ElevationText = (TextView) findViewById(R.id.round_2_elevation_text);

        windageRight2 = (FrameLayout) findViewById(R.id.windage_right_2);
        windageLeft2 = (FrameLayout) findViewById(R.id.windage_left_2);

        round2WindageText = (TextView) findViewById(R.id.round_2_windage_text);
        round2WindageText.setTypeface(robotoRegular);

        round2ElevationText.setTextColor(markupColor);
        round2WindageText.setTextColor(markupColor);

        round3 = (LinearLayout) findViewById(R.id.round_3);

        zeroTextDivet3 = (ImageView) findViewById(R.id.zero_text_divet_3);

        elevationUp3 = (FrameLayout) findViewById(R.id.elevation_up_3);
        elevationDown3 = (FrameLayout) findViewById(R.id.elevation_down_3);

        round3ElevationText = (TextView) findViewById(R.id.round_3_elevation_text);

        windageRight3 = (FrameLayout) findViewById(R.id.windage_right_3);
        windageLeft3 = (FrameLayout) findViewById(R.id.windage_left_3);

        round3WindageText = (TextView) findViewById(R.id.round_3_windage_text);
        round3WindageText.setTypeface(robotoRegular);

        round3ElevationText.setTextColor(markupColor);
        round3WindageText.setTextColor(markupColor);

        round4 = (LinearLayout) findViewById(R.id.round_4);

        zeroTextDivet4 = (ImageView) findViewById(R.id.zero_text_divet_4);

        elevationUp4 = (FrameLayout) findViewById(R.id.elevation_up_4);
        elevationDown4 = (FrameLayout) findViewById(R.id.elevation_down_4);

        round4ElevationText = (TextView) findViewById(R.id.round_4_elevation_text);

        windageRight4 = (FrameLayout) findViewById(R.id.windage_right_4);
        windageLeft4 = (FrameLayout) findViewById(R.id.windage_left_4);

        round4WindageText = (TextView) findViewById(R.id.round_4_windage_text);
        round4WindageText.setTypeface(robotoRegular);

        round4ElevationText.setTextColor(markupColor);
        round4WindageText.setTextColor(markupColor);
    }

    private void setupZeroBars() {

        // zeroes must exist before any zero is saved or drawn; clearZeroDisplay later replaces it.
        zeroes = new ArrayList<>();

        zeroBar = (LinearLayout) findViewById(R.id.zero_bar);
        zeroUndoHolder = (LinearLayout) findViewById(R.id.zero_undo_holder);
        zeroUndo = (Button) findViewById(R.id.zero_undo);
        zeroUndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleUndo();
            }
        });

        zeroBarText = (TextView) findViewById(R.id.zero_bar_text);
        zeroBarText.setTypeface(robotoLight);
        zeroBarText.setText("  Mark Aim Point ");
        zeroSet = (TextView) findViewById(R.id.zero_set);
        zeroSet.setTypeface(robotoMedium);

        zeroResultsBar = (LinearLayout) findViewById(R.id.zero_results_bar);
        newZero = (Button) findViewById(R.id.new_zero);
        newZero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves the pending round as a zero and asks for the next round against the same
                // aim point. The results bar holding this button appears only after handleZero
                // sets currentZero, so a round is there to save. At GROUP_LIMIT zeros only a toast
                // is shown.
                if(zeroesCount >= GROUP_LIMIT){
                    Toast.makeText(context,"Zeros Limit Reached",Toast.LENGTH_LONG).show();
                }else {
                    zeroes.add(currentZero);
                    zeroPointCount = 0;
                    zeroesCount++;
                    zeroResultsBar.setVisibility(View.GONE);
                    zeroBar.setVisibility(View.VISIBLE);
                    zeroBarText.setText("     Mark Round     ");
                    zeroTexts.setVisibility(View.VISIBLE);
                    zeroSet.setTextColor(Color.TRANSPARENT);
                    zeroSet.setBackgroundColor(getResources().getColor(R.color.light_gray));
                    hasRound = false;
                    // zeroesCount was already raised, so this fills the row for the zero just
                    // saved.
                    showPriorZeroTextViews();
                }
            }
        });

        elevationUp = (FrameLayout) findViewById(R.id.elevation_up);
        elevationDown = (FrameLayout) findViewById(R.id.elevation_down);
        elevation = (TextView) findViewById(R.id.elevation);
        elevation.setTypeface(robotoMedium);

        windageRight = (FrameLayout) findViewById(R.id.windage_right);
        windageLeft = (FrameLayout) findViewById(R.id.windage_left);

        windage = (TextView) findViewById(R.id.windage);
        windage.setTypeface(robotoMedium);

        removeZero = (Button) findViewById(R.id.remove_zero);
        removeZero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Removing the zero ends zeroing completely: aim point, rounds and calibration are
                // cleared and the screen returns to plain marking with both toggles off.
                hasAimPoint = false;
                hasRound = false;
                currentZero = null;
                zeroPointCount = 0;

                zeroBarText.setText("     Mark Aimpoint     ");

                zeroResultsBar.setVisibility(View.GONE);
                zeroSet.setTextColor(Color.TRANSPARENT);
                zeroSet.setBackgroundColor(getResources().getColor(R.color.light_gray));
                clearZeroDisplay();
                groupRender.clear();
                groupRender.invalidate();

                currentMode = mMode.MARK;
                onOff.setText("  OFF  ");
                onOff1.setText("  OFF  ");
                onOffState = false;
                onOff1State = false;
                toggleMarkGroup(true);
                clearReference();
                radius = Utilities.dpToPixels(RADIUS_FLOAT, context) * radiusFactor;
                zeroUndoHolder.setVisibility(View.VISIBLE);
            }
        });

    }

    private TextView zeroBarText, zeroSet;
    private LinearLayout zeroTexts, zeroBar, zeroResultsBar, zeroUndoHolder;

    private ImageView zeroTextDivet1, zeroTextDivet2, zeroTextDivet3, zeroTextDivet4;
    private LinearLayout round1, round2, round3, round4;

    private TextView round1ElevationText;
    private TextView round2ElevationText;
    private TextView round3ElevationText;
    private TextView round4ElevationText;

    private FrameLayout elevationUp1, elevationDown1, elevationUp2,
            elevationDown2, elevationUp3, elevationDown3, elevationUp4, elevationDown4;
    private FrameLayout windageRight1, windageLeft1, windageRight2, windageLeft2,
            windageRight3, windageLeft3, windageRight4, windageLeft4;

    private TextView round1WindageText;
    private TextView round2WindageText;
    private TextView round3WindageText;
    private TextView round4WindageText;

    private Button newZero, removeZero, zeroUndo;


    private TextView elevation,windage;
    private FrameLayout elevationUp,elevationDown,windageRight,windageLeft;
    //endregion

    //region Grouping
    private void setupGroupingBar() {

        groupingBar = (LinearLayout) findViewById(R.id.grouping_bar);

        newGroup = (Button) findViewById(R.id.new_group);
        newGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new group starts only when the current one has a shot and fewer than
                // GROUP_LIMIT groups are saved; an empty current group is ignored, and the toast
                // appears only at the limit. The current list moves into groups, and its marker
                // stays in groupMarkers at the same index.
                if (shotCount > 0 && groupCount < GROUP_LIMIT) {
                    groups.add(currentGroup);
                    currentGroup = new ArrayList<>();
                    shotCount = 0;
                    groupCount++;
                    // Indicator colour for the next group, the same cycle as getDivetColorInteger:
                    // base 1 with groupCount 2 gives 3, green.
                    switch (groupCount + currentDivetColor) {
                        case 1:
                            groupDivet.setImageDrawable(getDrawable(R.drawable.orange_marker));
                            break;
                        case 2:
                            groupDivet.setImageDrawable(getDrawable(R.drawable.blue_marker));
                            break;
                        case 3:
                            groupDivet.setImageDrawable(getDrawable(R.drawable.green_marker));
                            break;
                        case 4:
                            groupDivet.setImageDrawable(getDrawable(R.drawable.purple_marker));
                            break;
                        case 5:
                            groupDivet.setImageDrawable(getDrawable(R.drawable.red_marker));
                            break;
                        case 6:
                            groupDivet.setImageDrawable(getDrawable(R.drawable.orange_marker));
                            break;
                        case 7:
                            groupDivet.setImageDrawable(getDrawable(R.drawable.blue_marker));
                            break;
                        case 8:
                            groupDivet.setImageDrawable(getDrawable(R.drawable.green_marker));
                            break;
                        case 9:
                            groupDivet.setImageDrawable(getDrawable(R.drawable.purple_marker));
                            break;
                    }
                    metric.setText(getStringForValue(0));
                    // displayStrings has five labels, so groupCount up to GROUP_LIMIT indexes it.
                    groupNumberText.setText(displayStrings[groupCount]);
                    showPriorGroupTextViews();
                } else if (groupCount == GROUP_LIMIT) {
                    Toast.makeText(context, "Group Limit Reached", Toast.LENGTH_LONG).show();
                }
            }
        });

        groupDivet = (ImageView) findViewById(R.id.group_divet);
        groupNumberText = (TextView) findViewById(R.id.group_number_text);
        groupNumberText.setTypeface(robotoLight);

        metric = (TextView) findViewById(R.id.metric);
        metric.setText(getStringForValue(0));
        metric.setTypeface(robotoMedium);

        removeGroup = (Button) findViewById(R.id.remove_group);
        removeGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Removing groups ends grouping: all group data and the calibration are cleared
                // and the screen returns to plain marking with radius back at the marker-size
                // value.
                currentGroup = new ArrayList<>();
                groups = new ArrayList<>();
                groupMarkers = new ArrayList<>();

                currentMode = mMode.MARK;
                onOff.setText("  OFF  ");
                onOff1.setText("  OFF  ");
                onOffState = false;
                onOff1State = false;
                toggleMarkGroup(true);
                clearGroupingDisplay();
                groupRender.clear();
                groupRender.invalidate();

                metric.setText(getStringForValue(0));

                radius = Utilities.dpToPixels(RADIUS_FLOAT, context) * radiusFactor;
                clearReference();
            }
        });
    }

    private LinearLayout groupingBar;
    private ImageView groupDivet;
    private TextView groupNumberText;

    private TextView group1Text, group2Text, group3Text, group4Text;
    private TextView group1Metric, group2Metric, group3Metric, group4Metric;

    private LinearLayout groupingTexts;
    private LinearLayout group1, group2, group3, group4;

    private ImageView group1Divet, group2Divet, group3Divet, group4Divet;

    public void setupGroupingTextViews() {

        groupingTexts = (LinearLayout) findViewById(R.id.grouping_texts);

        group1 = (LinearLayout) findViewById(R.id.group_1);
        group1Text = (TextView) findViewById(R.id.group_1_text);
        group1Text.setTypeface(robotoRegular);
        group1Divet = (ImageView) findViewById(R.id.group_1_divet);
        group1Metric = (TextView) findViewById(R.id.group_1_metric);
        group1Metric.setTypeface(robotoRegular);

        group2 = (LinearLayout) findViewById(R.id.group_2);
        group2Text = (TextView) findViewById(R.id.group_2_text);
        group2Text.setTypeface(robotoRegular);
        group2Divet = (ImageView) findViewById(R.id.group_2_divet);
        group2Metric = (TextView) findViewById(R.id.group_2_metric);
        group2Metric.setTypeface(robotoRegular);

        group3 = (LinearLayout) findViewById(R.id.group_3);
        group3Text = (TextView) findViewById(R.id.group_3_text);
        group3Text.setTypeface(robotoRegular);
        group3Divet = (ImageView) findViewById(R.id.group_3_divet);
        group3Metric = (TextView) findViewById(R.id.group_3_metric);
        group3Metric.setTypeface(robotoRegular);

        group4 = (LinearLayout) findViewById(R.id.group_4);
        group4Text = (TextView) findViewById(R.id.group_4_text);
        group4Text.setTypeface(robotoRegular);
        group4Divet = (ImageView) findViewById(R.id.group_4_divet);
        group4Metric = (TextView) findViewById(R.id.group_4_metric);
        group4Metric.setTypeface(robotoRegular);

        // Row texts take the markup colour from preferences.
        int markupColor = getMarkupColorInt();

        group1Text.setTextColor(markupColor);
        group2Text.setTextColor(markupColor);
        group3Text.setTextColor(markupColor);
        group3Text.setTextColor(markupColor);

        group1Metric.setTextColor(markupColor);
        group2Metric.setTextColor(markupColor);
        group3Metric.setTextColor(markupColor);
        group4Metric.setTextColor(markupColor);

    }

    /**
     * Maps colorselection to a text colour: 1, the default, gives black, 2 red, 3 blue and any
     * other value white.
     */
    private int getMarkupColorInt() {
        int markupColor = 0;
        switch (Utilities.getPrefs("colorselection", 1, context)) {
            default:
                markupColor = 0xffffffff;
                break;
            case 1:
                markupColor = 0xff000000;
                break;
            case 2:
                markupColor = 0xffff0000;
                break;
            case 3:
                markupColor = 0xff0000ff;
                break;
        }
        return markupColor;
    }

    //endregion

    private Button xOne, xTwo, xThree, xFour;

    private int[] colorIntegers = new int[]{
            12933649,
            1588574,
            14024704,
            6590024,
            13683467
    };
    /**
     * Recording clock text written by onVidTick.
     */
    private TextView timer;

    /**
     * Main-thread handler that runs cameraStatisticsRunnable once a second.
     */
    private Handler cameraStatisticsHandler;
    private Runnable cameraStatisticsRunnable;
    private TextView cameraStatisticsFps;
    private TextView cameraStatisticsKbps;

    private ImageButton recordSnapshot;
    private LinearLayout cameraStatistics;

    private Button blink, blank;
    private FrameLayout playerViewLayout;
    private Button btnConnect;

    private GroupRender groupRender;
    private TextureView textureView;

    private VideoTimer mVid;

    /**
     * Request code for the screen-capture consent screen, matched in onActivityResult;
     * REQUEST_PERMISSIONS matches the storage and microphone permission request.
     */
    private final static int REQUEST_CODE = 1000;
    private static final int REQUEST_PERMISSIONS = 10;

    /**
     * 0 for inches, 1 for millimetres; picks the radio button and the stored units when a caliber
     * is added.
     */
    private int caliberInputUnits = 0;

    private boolean sessionIsLive = false;

    /**
     * Same layout flags as hideSystemUI, reapplied in onResume and after the reference dialog.
     */
    private int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    private DBHelper mDBHelper;
    private SharedPreferences settings;
    private static final int NONE = 0;
    private static final String TAG = "MediaPlayerTest";
    /**
     * One hour in milliseconds, the length given to VideoTimer and the base for the clock text.
     */
    private static final int MAX_VIDEO_LENGTH = 3600000;
    /**
     * Touch state for ZoomOnTouchListeners: DRAG after one finger goes down, ZOOM while a second
     * finger or a scale gesture is active, NONE after a finger lifts.
     */
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    private final boolean USE_TEXTUREVIEW = true;

    private boolean is_record=false;

    /**
     * Busy is set by the close and failure codes; the stop and disconnect cases skip their own
     * Close while it holds.
     */
    private enum PlayerStates {
        Busy, ReadyForUse
    }

    private Toast toastShot = null;

    // Reacts to the native player's status codes on the UI thread
    private Handler handler = new Handler() {
        // Last PLP response text and code, read only for logging.
        String sCode;
        String sText;
        // Progress label; CP_CONNECT_STARTING picks Reconnecting or Connecting from
        // reconnect_type.
        String strText = "Connecting";

        // Runs on the main thread for each forwarded status code. Every code first turns the clock
        // red, and frames turn it green again. Connect start shows the animated progress, success
        // codes stop it, and failure or close codes stop it, hide the video and mark the UI
        // disconnected.
        @Override
        public void handleMessage(Message msg) {
            MediaPlayer.PlayerNotifyCodes status = (MediaPlayer.PlayerNotifyCodes) msg.obj;
            feedsTime.setTextColor(0xffff0000);
            Log.d("connectionfail", status.toString());
            switch (status) {
                case CP_CONNECT_STARTING:
                    if (reconnect_type == PlayerConnectType.Reconnecting)
                        strText = "Reconnecting";
                    else
                        strText = "Connecting";
                    startProgressTask(strText);
                    player_state = PlayerStates.ReadyForUse;
                    showStatusView();
                    // Reset after each connect start, so the Reconnecting label applies to one
                    // connect at most.
                    reconnect_type = PlayerConnectType.Normal;
                    setHideControls();
                    break;

                case PLP_BUILD_SUCCESSFUL:
                    player_state = PlayerStates.ReadyForUse;
                    sText = player.getPropString(MediaPlayer.PlayerProperties.PP_PROPERTY_PLP_RESPONSE_TEXT);
                    sCode = player.getPropString(MediaPlayer.PlayerProperties.PP_PROPERTY_PLP_RESPONSE_CODE);
                    Log.i(TAG, "=Status PLP_BUILD_SUCCESSFUL: Response sText=" + sText + " sCode=" + sCode);
                    break;

                case VRP_NEED_SURFACE:
                    player_state = PlayerStates.ReadyForUse;
                    showVideoView();
                    break;

                case PLP_PLAY_SUCCESSFUL:
                    player_state = PlayerStates.ReadyForUse;
                    stopProgressTask();
                    setTitle(R.string.app_name);
                    break;

                case PLP_CLOSE_STARTING:
                    player_state = PlayerStates.Busy;
                    stopProgressTask();
                    showStatusView();
                    setUIDisconnected();
                    break;

                case PLP_CLOSE_SUCCESSFUL:
                    player_state = PlayerStates.Busy;
                    stopProgressTask();
                    showStatusView();
                    System.gc();
                    setShowControls();
                    setUIDisconnected();
                    break;

                case PLP_CLOSE_FAILED:
                    player_state = PlayerStates.Busy;
                    stopProgressTask();
                    showStatusView();
                    setShowControls();
                    setUIDisconnected();
                    break;

                case CP_CONNECT_FAILED:
                    player_state = PlayerStates.Busy;
                    stopProgressTask();
                    showStatusView();
                    setShowControls();
                    setUIDisconnected();
                    Log.d("connectfail", "connectfail");
                    break;

                case PLP_BUILD_FAILED:
                    sText = player.getPropString(MediaPlayer.PlayerProperties.PP_PROPERTY_PLP_RESPONSE_TEXT);
                    sCode = player.getPropString(MediaPlayer.PlayerProperties.PP_PROPERTY_PLP_RESPONSE_CODE);
                    Log.i(TAG, "=Status PLP_BUILD_FAILED: Response sText=" + sText + " sCode=" + sCode);
                    player_state = PlayerStates.Busy;
                    stopProgressTask();
                    showStatusView();
                    setShowControls();
                    setUIDisconnected();
                    break;

                case PLP_PLAY_FAILED:
                    player_state = PlayerStates.ReadyForUse;
                    stopProgressTask();
                    showStatusView();
                    setShowControls();
                    setUIDisconnected();
                    break;

                case PLP_ERROR:
                    player_state = PlayerStates.ReadyForUse;
                    stopProgressTask();
                    showStatusView();
                    setShowControls();
                    setUIDisconnected();
                    break;

                case CP_INTERRUPTED:
                    player_state = PlayerStates.ReadyForUse;
                    stopProgressTask();
                    showStatusView();
                    setShowControls();
                    setUIDisconnected();
                    break;

                case CP_RECORD_STARTED: {
                    Log.v(TAG, "=handleMessage CP_RECORD_STARTED");
                    String fileName = player.RecordGetFileName(1);
                    Toast.makeText(getApplicationContext(), "Record Started. File " + fileName, Toast.LENGTH_LONG).show();
                    break;
                }

                case CP_RECORD_STOPPED: {
                    Log.v(TAG, "=handleMessage CP_RECORD_STOPPED");
                    String fileName = player.RecordGetFileName(0);
                    Toast.makeText(getApplicationContext(), "Record Stopped. File " + fileName, Toast.LENGTH_LONG).show();
                    break;
                }

                case CP_STOPPED:
                case VDP_STOPPED:
                case VRP_STOPPED:
                case ADP_STOPPED:
                case ARP_STOPPED:
                    // Stop codes from the connection, video decoder, video renderer, audio decoder
                    // or audio renderer act only when player_state is not Busy; they close the
                    // player, hide the video and leave player_state at ReadyForUse.
                    if (player_state != PlayerStates.Busy) {
                        stopProgressTask();
                        player_state = PlayerStates.Busy;
                        if (toastShot != null)
                            toastShot.cancel();
                        player.Close();
                        showStatusView();
                        player_state = PlayerStates.ReadyForUse;
                        setShowControls();
                        setUIDisconnected();
                    }
                    break;

                case CP_ERROR_NODATA_TIMEOUT:
                    Toast.makeText(getApplicationContext(),
                            "CP_ERROR_NODATA_TIMEOUT " + String.valueOf(player_state), Toast.LENGTH_SHORT).show();
                    break;

                // End of stream, disconnect and trial codes show a toast naming PLP_EOS or
                // CP_ERROR_DISCONNECTED with the current state, then close the player like the
                // stop codes; the trial code adds a second toast.
                case PLP_TRIAL_VERSION:
                case PLP_EOS:
                case CP_ERROR_DISCONNECTED:
                    Toast.makeText(getApplicationContext(),
                            (status == MediaPlayer.PlayerNotifyCodes.PLP_EOS ? "PLP_EOS " : "CP_ERROR_DISCONNECTED ")
                                    + player_state, Toast.LENGTH_SHORT).show();
                    if (player_state != PlayerStates.Busy) {
                        player_state = PlayerStates.Busy;
                        if (toastShot != null)
                            toastShot.cancel();
                        player.Close();
                        showStatusView();
                        player_state = PlayerStates.ReadyForUse;
                        setUIDisconnected();
                        if (status == MediaPlayer.PlayerNotifyCodes.PLP_TRIAL_VERSION) {
                            Toast.makeText(getApplicationContext(), "Demo Version!", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };

    private enum PlayerConnectType {
        Normal, Reconnecting
    }

    private boolean cameraStatisticsShowing;

    private PlayerStates player_state = PlayerStates.ReadyForUse;
    private PlayerConnectType reconnect_type = PlayerConnectType.Normal;

    /**
     * Clearing playing makes the next back press use the default handling.
     */
    protected void setUIDisconnected()
    {
        setTitle(R.string.app_name);
        btnConnect.setText("Connect");
        playing = false;
    }

    protected void setHideControls()
    {
        btnConnect.setVisibility(View.GONE);
    }

    protected void setShowControls()
    {
        setTitle(R.string.app_name);
    }

    /**
     * Hides the player view; used by the connect and failure codes.
     */
    private void showStatusView()
    {
        player.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the player, resets the surface format to transparent and clears the title while video
     * plays.
     */
    private void showVideoView()
    {
        player.setVisibility(View.VISIBLE);
        SurfaceView surfaceView = player.getSurfaceView();
        if (surfaceView!=null) {
            surfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
        }
        setTitle("");
    }

    /**
     * Only one animation runs at a time: any earlier task is stopped before the new one starts.
     */
    private void startProgressTask(String strProgress)
    {
        stopProgressTask();

        mProgressTask = new StatusProgressTask(strProgress);
        executeAsyncTask(mProgressTask, strProgress);
    }

    /**
     * Sets the stop flag and cancels with interruption. Both are needed: a task blocked in wait
     * wakes only through the interrupt, and the flag ends the loop at its next check.
     */
    private void stopProgressTask()
    {
        setTitle(R.string.app_name);
        if (mProgressTask!=null) {
            mProgressTask.stopTask();
            mProgressTask.cancel(true);

        }
    }

    /**
     * Generic helper that starts an AsyncTask with the given parameters.
     */
    public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask, T... params) {
        asyncTask.execute(params);
    }

    /**
     * Background loop that cycles a trailing dot count every 300 ms. After each step it posts a
     * runnable to the UI thread and waits until that runnable calls notify, so a step does not
     * start before the main thread has run the last one. stopTask and cancel end it; the text it
     * builds is kept in strProgressText.
     */
    private class StatusProgressTask extends AsyncTask<String, Void, Boolean> {

        String strProgressText;
        String strProgressTextSrc;
        Rect bounds = new Rect();
        boolean stop = false;

        public StatusProgressTask(String strProgressTextSrc) {
            stop = false;
            this.strProgressTextSrc = strProgressTextSrc;
        }

        public void stopTask() {
            stop = true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Dot cycle: i starts at 4, so the first step keeps the initial three dots, then i passes
         * 3 and resets to 1; later steps give 1, 2 and 3 dots before resetting. A stop flag, an
         * interrupt or cancellation ends the loop, and any exception is swallowed with true
         * returned.
         */
        @Override
        protected Boolean doInBackground(String... arg0) {
            try {
                if (stop) {
                    return true;
                }
                int max_length = "Disconnected.....".length();

                strProgressText = strProgressTextSrc + "...";
                int i = 4;
                // Inside run, this is the runnable itself, the same monitor the background thread
                // waits on below. When stop is set it returns without notify, leaving the waiting
                // thread to the interrupt from cancel(true).
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (stop)
                            return;
                        synchronized (this) {
                            notify();
                        }
                    }
                };
                do {
                    try {
                        Thread.sleep(300);
                    }catch(InterruptedException ie) {
                        stop=true;
                    }
                    if (stop)
                        break;
                    if (i <= 3) {
                        strProgressText = strProgressTextSrc;
                        for (int k = 0; k < i; k++)
                            strProgressText += ".";

                    }
                    // wait releases the monitor, so the UI thread can enter the synchronized block
                    // in run and call notify.
                    synchronized (runnable) {
                        runOnUiThread(runnable);
                        try {
                            runnable.wait();
                        }catch(InterruptedException ie) {
                            stop=true;
                        }
                    }
                    if (stop)
                        break;
                    i++;
                    if (i <= 3)
                        continue;
                    strProgressText = strProgressTextSrc;
                    i=1;
                } while (!isCancelled());

            } catch (Exception ex) {
            }
            return true;
        }

        /**
         * Clears the field only after a normal finish; after a cancel, AsyncTask calls onCancelled
         * instead.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            mProgressTask = null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Scale factor boundaries
     */
    private float minScale = 1f;
    /**
     * Zoom stays between minScale and maxScale, 1 to 5 by default; setMinScale and setMaxScale
     * throw if a new bound is below 1 or breaks that order.
     */
    private float maxScale = 5f;
    /**
     * Current zoom, the product of all applied scale factors; group and zero drawing multiply the
     * marker radius by it.
     */
    public float saveScale = 1f;

    /**
     * Single transform shared by the texture view and every marker mapping; it holds only uniform
     * scale and translation, and is handed to BlinkActivity and IPCamScreenShot through
     * MatrixHolder.
     */
    private Matrix matrix = new Matrix();

    // Last event position
    private PointF last = new PointF();
    /**
     * Position where the current drag or pinch began; last, above it, follows each move.
     */
    private PointF start = new PointF();

    // To limit translation
    private float mTransX = 0f;
    private float mTransY = 0f;
    /**
     * Largest pan in each axis at the current zoom, view size times saveScale minus 1; translation
     * is kept between minus this value and 0 so the zoomed image covers the view. A 2560 px wide
     * view at zoom 2 gives right 2560.
     */
    private float right, bottom;

    public void setMinScale(float value) {

        if (value < 1 || value > maxScale)
            throw new RuntimeException("minScale can't be lower than 1 or larger than maxScale(" + maxScale + ")");
        minScale = value;
    }

    public void setMaxScale(float value) {

        if (value < 1 || value < minScale)
            throw new RuntimeException("maxScale can't be lower than 1 or minScale(" + minScale + ")");
        maxScale = value;
    }

    // Determines which state the UI is in, and all appropriate flags
    private uIState currentState = uIState.NULL;

    /**
     * Scratch array for Matrix.getValues, allocated when the touch listener is built in onCreate;
     * the touch code and displayDivets read scale and translation through it.
     */
    private float[] matrixValues;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mTapListener;

    private Typeface robotoBold, robotoLight, robotoLightItalic, robotoMedium, robotoRegular, robotoThin;
    /**
     * Half-overflow of the centred player view from onCreate; subtracted after mapping points to
     * view coordinates, before they are drawn on the overlay.
     */
    private Point offset;

    private List<Paint> paints;
    private Paint textPaint, groupingPaint;

    private FrameLayout.LayoutParams t_params;

    /**
     * Builds the shared paints: a set from Utilities plus black stroked paints 2 and 4 px wide.
     */
    public void setPaints() {
        paints = Utilities.generatePaints(context);
        textPaint = new Paint();
        textPaint.setColor(0xff000000);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setStrokeWidth(2f);
        groupingPaint = new Paint();
        groupingPaint.setColor(0xff000000);
        groupingPaint.setStyle(Paint.Style.STROKE);
        groupingPaint.setStrokeWidth(4f);
    }

    /**
     * Live group toggle state; onOff1State is the zero toggle. Turning either on turns the other
     * off, so at most one is true.
     */
    private boolean onOffState = false;
    private boolean onOff1State = false;
    /**
     * True until the first BlinkActivity launch, which sends first=true.
     */
    private boolean blinkInit = true;
    private boolean recorderOn = false;
    private boolean isRecording = false;

    /**
     * Cleared by the blank button: markings stop drawing and taps are ignored until it is set
     * again.
     */
    private boolean markingsOn = true;
    private boolean hasRange;
    /**
     * True after handleRefDistance stores inches per pixel; clearReference and the both-off
     * fallback reset it, which forces a new calibration.
     */
    private boolean hasReferenceDistance = false;

    /**
     * Labels for group indices 0 to 4; index 4 is reached after the fourth group is saved.
     */
    private String[] displayStrings = new String[]{"  Group 1  ", "  Group 2  ", "  Group 3  ", "  Group 4  ", "  Group 5  "};

    private enum uIState {
        NULL,
        SETUP,
        GET_REFERENCE_DISTANCE,
        DO_GROUPING
    }

    private int mode = NONE;

    /**
     * Touch handler for the player view. Its constructor builds the scale and tap detectors and
     * the matrixValues array; the zoom, pan and mode state it edits lives in the activity's
     * fields.
     */
    @SuppressLint("ClickableViewAccessibility")
    private class ZoomOnTouchListeners implements View.OnTouchListener {

        public ZoomOnTouchListeners() {

            matrixValues = new float[9];

            mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
            mTapListener = new GestureDetector(context, new GestureListener());
        }

        // Scales
        private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

            /**
             * Entering a pinch switches to ZOOM so the move handler pans with the fingers.
             */
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {

                mode = ZOOM;
                return true;
            }

            /**
             * Applies a pinch step at the focus point with the zoom clamped. From 4.5 with a step
             * of 1.2 the product 5.4 passes maxScale, so saveScale becomes 5 and the applied step
             * 5 / 4.5, about 1.111. right and bottom are recomputed for the new zoom before any
             * clamping.
             */
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scaleFactor = detector.getScaleFactor();
                float origScale = saveScale;
                saveScale *= scaleFactor;
                if (saveScale > maxScale) {
                    saveScale = maxScale;
                    scaleFactor = maxScale / origScale;
                } else
                if (saveScale < minScale) {
                    saveScale = minScale;
                    scaleFactor = minScale / origScale;
                }


                right = (player.getWidth() * saveScale) - player.getWidth();
                bottom = (player.getHeight() * saveScale) - player.getHeight();

                if(player.getWidth() <0 && player.getHeight() <0)
                {
                    matrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());

                    matrix.getValues(matrixValues);

                    float transX = matrixValues[Matrix.MTRANS_X];
                    float transY = matrixValues[Matrix.MTRANS_Y];

                    if(scaleFactor < 1) {

                        if (transX < -right)
                            matrix.postTranslate(-(transX + right), 0);
                        else
                        if (transX > 0)
                            matrix.postTranslate(-transX, 0);

                        if (transY < -bottom)
                            matrix.postTranslate(0, -(transY + bottom));
                        else
                        if (transY > 0)
                            matrix.postTranslate(0, -transY);
                    }
                }else
                {
                    // Zooming out can leave an edge showing, so the vertical translation is pulled
                    // back into the range minus bottom to 0 here; the horizontal axis is brought
                    // back by the clamp in the next move event.
                    matrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
                    if (scaleFactor < 1) {
                        matrix.getValues(matrixValues);
                        float transX = matrixValues[Matrix.MTRANS_X];
                        float transY = matrixValues[Matrix.MTRANS_Y];
                        if (scaleFactor < 1) {
                            if (player.getWidth() > 0) {
                                if (transY < -bottom)
                                    matrix.postTranslate(0, -(transY + bottom));
                                else if (transY > 0)
                                    matrix.postTranslate(0, -transY);
                            } else {
                                if (transX < -right)
                                    matrix.postTranslate(-(transX + right), 0);
                                else
                                if (transX > 0)
                                    matrix.postTranslate(-transX,0);
                            }
                        }
                    }
                }
                return true;
            }
        }

        /**
         * Feeds both detectors first so a pinch updates the matrix before the pan step reads its
         * translation. The pan is clamped to keep the image covering the view, then the matrix
         * goes to the texture view and the overlay is redrawn for the current mode so markers
         * follow.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            mScaleDetector.onTouchEvent(event);
            mTapListener.onTouchEvent(event);

            matrix.getValues(matrixValues);

            float transX = matrixValues[Matrix.MTRANS_X];
            float transY = matrixValues[Matrix.MTRANS_Y];

            PointF curr = new PointF(event.getX(), event.getY());

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    last.set(event.getX(), event.getY());
                    start.set(last);
                    mode = DRAG;

                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    last.set(event.getX(), event.getY());
                    start.set(last);
                    mode = ZOOM;
                    break;

                case MotionEvent.ACTION_MOVE:
                    // One-finger drags pan only when zoomed in; at zoom 1 right and bottom are 0,
                    // so there is nowhere to move.
                    if (mode == ZOOM || (mode == DRAG && saveScale > minScale)) {

                        float deltaX = curr.x - last.x;
                        float deltaY = curr.y - last.y;

                        // Clamp example: translation -100 with right 500 and a move of +150 would
                        // end at 50, past 0, so the step becomes +100 and the image edge stops at
                        // the view edge.
                        if ((transY+deltaY) > 0) {
                            deltaY = -transY;
                        } else if ((transY+ deltaY) < -bottom) {
                            deltaY = -(transY + bottom);
                        }

                        if ((transX+deltaX) > 0) {
                            deltaX = -transX;
                        } else if ((transX + deltaX) < -right) {
                            deltaX = -(transX + right);
                        }
                        matrix.postTranslate(deltaX, deltaY);
                        last.set(curr.x, curr.y);
                    }
                    break;

                case MotionEvent.ACTION_UP:

                    mode = NONE;
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    mode = NONE;
                    break;
            }

            // setTransform changes how the texture's content is drawn inside the view; the view's
            // own bounds stay the same.
            textureView.setTransform(matrix);
            textureView.invalidate();

            // Markings follow the new matrix; in ZERO mode nothing is drawn before an aim point
            // exists.
            if (markingsOn) {
                switch (currentMode) {
                    case MARK:
                        if (divets.size() > 0) {
                            displayDivets();
                        }
                        break;
                    case REFERENCE:
                        displayReferencePoints();
                        break;
                    case REFERENCE_ZERO:
                        displayReferencePoints();
                        break;
                    case GROUP:
                        displayGroups();
                        break;
                    case ZERO:
                        if (hasAimPoint) {
                            displayZero();
                        }
                        break;
                }
            }
            groupRender.invalidate();
            return true;
        }

        //region Taps
        public class GestureListener extends GestureDetector.SimpleOnGestureListener {

            /**
             * Only confirmed single taps add marks, so the first tap of a double tap does not.
             * Taps are ignored while markings are hidden or an overlay blocks touch.
             */
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {

                if (markingsOn&&!disableTouch) {
                    switch (currentMode) {
                        case MARK:
                            // Plain marks are stored in base coordinates so they stay on the same
                            // spot of the image at any zoom.
                            PointF p = transformToBase(e.getX(), e.getY());
                            divets.add(new GroupRender.DivetHolder(p.x, p.y, currentDivetColor));
                            shotCount++;
                            displayDivets();
                            break;
                        case REFERENCE:
                            markReferenceDistance(e);
                            break;
                        case REFERENCE_ZERO:
                            markReferenceDistance(e);
                            break;
                        case GROUP:
                            handleGrouping(e);
                            break;
                        case ZERO:
                            handleZero(e);
                            break;
                    }
                }
                return true;
            }
        }

        //endregion
    }

    private PointF transformToBase(MotionEvent event) {
        return transformToBase(event.getX(), event.getY());
    }

    /**
     * Maps a view point back to base image coordinates through the inverse matrix. With zoom 2 and
     * translation (-100, -50), the view point (300, 250) maps to (200, 150).
     */
    private PointF transformToBase(float eventX, float eventY) {
        float[] grabPoint = new float[]{eventX, eventY};

        Matrix original = new Matrix(matrix);
        Matrix inverse = new Matrix();

        original.invert(inverse);
        inverse.mapPoints(grabPoint);

        return new PointF(grabPoint[0], grabPoint[1]);
    }

    /**
     * Reverse of transformToBase: applies matrix to a base point to get its current view position,
     * taking (200, 150) back to (300, 250) in the same example.
     */
    private PointF transformFromBase(float eventX, float eventY){
        float[] grabPoint = new float[]{eventX,eventY};

        matrix.mapPoints(grabPoint);

        return new PointF(grabPoint[0],grabPoint[1]);
    }

    /**
     * Redraws plain marks: each base point is mapped to the view, shifted by offset onto the
     * overlay, and drawn with radius times the current zoom read from the matrix scale, so marks
     * grow with the image.
     */
    private void displayDivets(){

        List<GroupRender.DivetHolder> transformedDivets = new ArrayList<>();

        for(GroupRender.DivetHolder d :  divets){
            PointF pt = transformFromBase(d.x,d.y);
            transformedDivets.add(new GroupRender.DivetHolder(pt.x - offset.x ,(pt.y -offset.y),d.colorSelection));
        }

        matrix.getValues(matrixValues);

        float scale = matrixValues[Matrix.MSCALE_X];

        float adjustedRadius = radius*scale;
        groupRender.simpleDraw(transformedDivets,adjustedRadius);
        groupRender.invalidate();
    }

    /**
     * Index into the caliber picker list, saved as caliberselection.
     */
    private int caliberSelection = 0;
    private List<DBHelper.CaliberHolder> caliberHolderList = new ArrayList<>();

    private LinearLayout caliberPickerLayout;
    private TextView caliberPickerText;
    private NumberPicker caliberPicker;
    private Button caliberPickerButton;

    private ProgressBar progressBar;

    /**
     * aimPoint and currentZero are kept in base coordinates, like every stored mark.
     */
    private GroupRender.PointHolder aimPoint;
    private GroupRender.PointHolder currentZero;

    /**
     * Read from rangetotarget on each format call; 0 or less turns angular units off.
     */
    private float rangeToTarget = 0;

    private String currentUnitSetting = "English";

    /**
     * Tap routing: MARK adds free marks, REFERENCE and REFERENCE_ZERO take two calibration points
     * before GROUP or ZERO, GROUP builds groups, ZERO takes an aim point and then rounds.
     */
    private enum mMode {
        MARK,
        REFERENCE,
        REFERENCE_ZERO,
        GROUP,
        ZERO
    }

    /**
     * Free marks in base coordinates with their colour index; handleUndo removes them from the
     * end.
     */
    private List<GroupRender.DivetHolder> divets;

    private int currentDivetColor = 0;

    private mMode currentMode = mMode.MARK;

    /**
     * Marker radius in pixels at zoom 1: dp radius times radiusFactor in plain marking, or caliber
     * radius divided by inches per pixel after calibration.
     */
    private float radiusFactor = 1f;
    private float radius = 10f;

    /**
     * Display rotation to recorder orientation hint in degrees: ROTATION_0 gives 90, ROTATION_90
     * gives 0, ROTATION_180 gives 270 and ROTATION_270 gives 180.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    /**
     * Runs when the projection stops from outside this class's own teardown, which unregisters the
     * callback first. Clearing mMediaProjection before stopScreenSharing makes
     * destroyMediaProjection skip unregistering and stopping it, but the video path is still
     * written.
     */
    private class MediaProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            mMediaRecorder.stop();
            mMediaRecorder.reset();
            mMediaProjection = null;
            stopScreenSharing();
        }
    }

    //region ScreenRecorder
    private int mScreenDensity;

    /**
     * Fixed portrait capture size in pixels, used for both the recorder's video size and the
     * virtual display.
     */
    private static final int DISPLAY_WIDTH = 1080;
    private static final int DISPLAY_HEIGHT = 1920;

    private MediaProjectionManager mProjectionManager;
    private MediaProjection mMediaProjection;
    private VirtualDisplay mVirtualDisplay;
    private MediaProjectionCallback mMediaProjectionCallback;
    private MediaRecorder mMediaRecorder;

    /**
     * Starts a screen recording once storage and microphone permissions are held.
     * PERMISSION_GRANTED is 0 and a denial is -1, so the sum is 0 only when both are granted.
     * Without them it asks, behind a Snackbar when a rationale is due or directly otherwise, and
     * onRequestPermissionsResult calls back here on success.
     */
    private void startMediaRecorder() {

        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mScreenDensity = metrics.densityDpi;

        int res = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                + ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        if (res != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                Snackbar.make(findViewById(android.R.id.content), R.string.label_permissions, Snackbar.LENGTH_INDEFINITE)
                        .setAction("ENABLE",
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ActivityCompat.requestPermissions(MediaTest.this, new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSIONS);
                                    }
                                }).show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.RECORD_AUDIO},
                        REQUEST_PERMISSIONS);
            }
        } else {
            Log.d("screen recorder ", "has permissions " + Boolean.toString(isRecording));
            // Recording goes through MediaProjection. The first start asks the user for
            // screen-capture consent; onActivityResult finishes the start. Each recording gets a
            // new recorder, so the one before it is released.
            if (mMediaRecorder != null) {
                mMediaRecorder.release();
            }
            mMediaRecorder = new MediaRecorder();
            mProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            toggleMediaRecorder(true);
        }
    }

    /**
     * Finishes the start begun by shareScreen. A refusal restores the idle button, hides the timer
     * and releases the prepared recorder. Consent creates the projection, registers the stop
     * callback, mirrors the screen into the recorder's surface and starts both recorder and
     * countdown.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            if (resultCode != RESULT_OK) {
                Log.d("screen recorder ", "rejected " + Boolean.toString(isRecording));
                Toast.makeText(this, "Screen Cast Permission Denied", Toast.LENGTH_SHORT).show();
                isRecording = false;
                int dim = (int)Utilities.dpToPixels(45,this);
                Glide
                    .with(context)
                    .load(R.drawable.tv_button_light)
                    .override(dim,dim)
                    .into(recordSnapshot);
                timerFrame.setVisibility(View.GONE);
                mMediaRecorder.release();
                mMediaProjection = null;
                return;
            }
            mMediaProjectionCallback = new MediaProjectionCallback();
            mMediaProjection = mProjectionManager.getMediaProjection(resultCode, data);
            mMediaProjection.registerCallback(mMediaProjectionCallback, null);
            mVirtualDisplay = createVirtualDisplay();
            mMediaRecorder.start();
            mVid.startVideoTimer();
        }
    }

    /**
     * true prepares a recorder and starts capture; false stops and resets the recorder and
     * releases the display and projection.
     */
    public void toggleMediaRecorder(boolean isStart) {
        if (isStart) {
            initRecorder();
            shareScreen();
        } else {
            // A recording still waiting for permissions has no recorder yet, so nothing to stop.
            if (mMediaRecorder != null) {
                mMediaRecorder.stop();
                mMediaRecorder.reset();
            }
            Log.v(TAG, "Stopping Recording");
            stopScreenSharing();
        }
    }

    /**
     * With no projection held, the system consent screen is launched and onActivityResult
     * completes the start; with one held, the display is created and recording starts at once.
     */
    private void shareScreen() {
        if (mMediaProjection == null) {
            startActivityForResult(mProjectionManager.createScreenCaptureIntent(), REQUEST_CODE);

            return;
        }
        mVirtualDisplay = createVirtualDisplay();
        mMediaRecorder.start();
    }

    /**
     * Mirrors the screen into the recorder's input surface at the fixed capture size and screen
     * density; that surface is available only after prepare in initRecorder.
     */
    private VirtualDisplay createVirtualDisplay() {
        return mMediaProjection.createVirtualDisplay("MainActivity",
                DISPLAY_WIDTH, DISPLAY_HEIGHT, mScreenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mMediaRecorder.getSurface(), null, null);
    }

    /**
     * Path of the current recording, set in initRecorder and written to the database with albumtag
     * when the projection is torn down.
     */
    private String videoFileName = "";

    /**
     * Configures the recorder in the order MediaRecorder requires: sources, then output format,
     * then file, size, encoders, bitrate and frame rate, with prepare last. Output is 3GP with
     * H.264 video at 1,024,000 bits per second and 25 frames per second and AMR-NB audio from the
     * microphone. An IOException from prepare is only printed.
     */
    private void initRecorder() {
        try {
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            videoFileName = Utilities.getVideoOutputFileName();
            mMediaRecorder.setOutputFile(videoFileName);
            mMediaRecorder.setVideoSize(DISPLAY_WIDTH, DISPLAY_HEIGHT);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mMediaRecorder.setVideoEncodingBitRate(1024 * 1000);
            mMediaRecorder.setVideoFrameRate(25);
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            // The hint follows the current display rotation through ORIENTATIONS.
            int orientation = ORIENTATIONS.get(rotation);
            mMediaRecorder.setOrientationHint(orientation);
            mMediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no display was created; otherwise releases it and tears down the
     * projection.
     */
    private void stopScreenSharing() {
        if (mVirtualDisplay == null) {
            return;
        }
        mVirtualDisplay.release();
        destroyMediaProjection();
    }

    /**
     * Stops and forgets the projection if one is held, then records videoFileName against the
     * current albumtag, which is none when no session is open.
     */
    private void destroyMediaProjection() {
        if (mMediaProjection != null) {
            mMediaProjection.unregisterCallback(mMediaProjectionCallback);
            mMediaProjection.stop();
            mMediaProjection = null;
        }
        String albumTag = Utilities.getPrefs("albumtag", "none", context);
        mDBHelper.writeVideoUriColumn(videoFileName, albumTag);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Both results must be granted; their sum is 0 only then. Success retries
        // startMediaRecorder; refusal resets the record button and timer and offers a Snackbar
        // that opens this app's settings page.
        if (requestCode == REQUEST_PERMISSIONS) {
            if (grantResults.length > 0 && grantResults[0] + grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                startMediaRecorder();
            } else {
                // A refusal undoes the record button's state, as a refused consent does.
                isRecording = false;
                timerFrame.setVisibility(View.GONE);
                int dim = (int)Utilities.dpToPixels(45,this);
                Glide
                    .with(context)
                    .load(R.drawable.tv_button_light)
                    .override(dim,dim)
                    .into(recordSnapshot);
                Snackbar.make(findViewById(android.R.id.content), R.string.label_permissions,
                        Snackbar.LENGTH_INDEFINITE).setAction("ENABLE",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                intent.setAction(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                startActivity(intent);
                            }
                        }).show();
            }
        }
    }

    //endregion

    //region VideoTimer
    private FrameLayout timerFrame;
    /**
     * Clock text that OnVideoSourceFrameAvailable turns green on frames and handleMessage turns
     * red on status codes.
     */
    private TextView feedsTime;
    private ImageView indicator;


    @Override
    public void onVidTick(long tick) {
        // Shows MAX_VIDEO_LENGTH minus the tick as hh:mm:ss; a difference of 3,725,000 ms is 3725
        // s, shown as 01:02:05.
        long seconds = (MAX_VIDEO_LENGTH - tick) / 1000;
        String time =
                String.format("%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, (seconds % 60));
        timer.setText("  " + time + "  ");
    }

    @Override
    public void onVidFinish() {

    }

    //endregion

    //region AlertDialogEntry
    private float referenceInchesPerPixel = 0f;
    /**
     * Distance between the two reference points in base coordinates, so it does not change with
     * zoom.
     */
    private float referenceDistanceInPixels = 0f;

    /**
     * Asks for the real distance between the reference points, in inches or millimetres by the
     * units preference, with decimal number input. SET ignores empty text and toasts on a value
     * that does not parse; the dialog button closes the dialog either way, and the bar's SET can
     * open it again while two points remain.
     */
    public AlertDialog mDialogEntry(String title, String message, float dis) {

        // The pixel distance is captured when the dialog is built, so later undo or new points do
        // not change what this dialog divides by.
        final float distanceInPixels = dis;

        final AlertDialog.Builder alertBox = new AlertDialog.Builder(context);

        final EditText edittext = new EditText(context);
        edittext.setMaxLines(1);
        edittext.setSingleLine(true);
        edittext.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        currentUnitSetting = Utilities.getPrefs("units", "English", context);
        if (currentUnitSetting.equalsIgnoreCase("English")) {
            edittext.setHint("Reference Distance (inches)");
        } else {
            edittext.setHint("Reference Distance (mm)");
        }

        alertBox.setMessage(message);
        alertBox.setTitle(title);
        alertBox.setView(edittext);


        alertBox.setPositiveButton("SET", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {

                String text = edittext.getText().toString();
                if(text != null && !text.isEmpty()) {
                    try {
                        Float.valueOf(Float.parseFloat(text));
                        handleRefDistance(edittext.getText().toString(), distanceInPixels);
                        arg0.dismiss();
                    } catch (NumberFormatException nfe) {
                        System.out.println("numberStr is not a number");
                        Toast.makeText(context, "Please enter a valid reference distance.", Toast.LENGTH_SHORT).show();
                    }
                }

                decorView.setSystemUiVisibility(uiOptions);
            }

        });

        return alertBox.create();
    }

    /**
     * Turns the entered distance into inches per pixel and sizes markers to the caliber,
     * converting millimetres at 0.0393701 in per mm. With 2 in across 400 px the scale is 0.005
     * in/px, and the default radius of 0.1115 in gives 22 px after truncation. The mode then
     * advances from REFERENCE to GROUP or from REFERENCE_ZERO to ZERO.
     */
    private void handleRefDistance(String ref, float dis) {
        float refF = Float.parseFloat(ref);
        currentUnitSetting = Utilities.getPrefs("units", "English", context);
        if (currentUnitSetting.equalsIgnoreCase("Metric")) {
            refF *= 0.0393701f;
        }
        referenceInchesPerPixel = refF / dis;
        Utilities.putPrefs(referenceInchesPerPixel, "referenceInchesPerPixel", this);
        float radiusInIn = Utilities.getPrefs("radiusininches", 0.1115f, context);
        // A stored radius of 0 or less keeps the current marker size.
        if (radiusInIn > 0.0f) {
            radius = (int) (radiusInIn / referenceInchesPerPixel);
        }
        referenceBar.setVisibility(View.GONE);
        switch (currentMode) {
            case REFERENCE:
                currentMode = mMode.GROUP;
                groupingBar.setVisibility(View.VISIBLE);
                break;
            case REFERENCE_ZERO:
                currentMode = mMode.ZERO;
                zeroBar.setVisibility(View.VISIBLE);
                currentZero = null;
                hasRound = false;
                break;
        }
        hasReferenceDistance = true;
        groupRender.clear();
        groupRender.invalidate();
    }

    /**
     * Dialog for a new caliber with name, size and a units choice that starts from
     * caliberInputUnits. SET passes the fields to handleNewCaliber and hides the picker; Cancel
     * reopens the picker.
     */
    public AlertDialog mDialogEntryCaliber(String title, String message) {

        final AlertDialog.Builder alertBox = new AlertDialog.Builder(this);

        View dialogView = getLayoutInflater().inflate(R.layout.caliber_entry_dialog, null);
        final EditText displayNameText = (EditText) dialogView.findViewById(R.id.display_name);
        final EditText caliberText = (EditText) dialogView.findViewById(R.id.caliber);
        ((RadioGroup) dialogView.findViewById(R.id.units)).check(caliberInputUnits == 1 ? R.id.mm : R.id.inches);

        ((RadioGroup) dialogView.findViewById(R.id.units)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.inches) {
                    setUnits(0);
                } else {
                    setUnits(1);
                }
            }
        });

        alertBox.setMessage(message);
        alertBox.setTitle(title);
        alertBox.setView(dialogView);

        alertBox.setPositiveButton("SET", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                handleNewCaliber(caliberText.getText().toString(), displayNameText.getText().toString(), arg0);
                caliberPickerLayout.setVisibility(View.GONE);
            }
        });

        alertBox.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
                setupCaliberPicker();
            }
        });

        return alertBox.create();
    }

    /**
     * Remembers the chosen input units and saves them as caliberinputunits.
     */
    private void setUnits(int units) {
        caliberInputUnits = units;
        Utilities.putPrefs(caliberInputUnits, "caliberinputunits", context);
    }

    /**
     * Validates the fields, then saves a new caliber as entered. Units are tagged "m" when entered
     * in millimetres, as the seeded rows are, so its display label reads mm.
     */
    private void handleNewCaliber(String caliberString, String displayName, DialogInterface dialog) {
        // Empty size, empty name or an unparsable size shows a toast and returns without saving.
        if (caliberString == null || caliberString.isEmpty()) {
            Toast.makeText(this, "Please enter a valid radius for the caliber.", Toast.LENGTH_LONG).show();
            return;
        }
        if (displayName == null || displayName.isEmpty()) {
            Toast.makeText(this, "Please enter a valid Display Value for the caliber.", Toast.LENGTH_LONG).show();
            return;
        }
        float caliber;
        try {
            caliber = Float.parseFloat(caliberString);
        } catch (NumberFormatException nfe) {
            Toast.makeText(this, "Please enter a valid radius for the caliber.", Toast.LENGTH_LONG).show();
            return;
        }
        String units = "e";
        if (caliberInputUnits == 1) {
            units = "m";
        }
        // Saved in the entered units; the conversion below only affects the stored radius.
        mDBHelper.writeNewCaliberColumn(new DBHelper.CaliberHolder(caliber, units, displayName));
        dialog.dismiss();

        String displayUnits = "in.";
        if (units.equalsIgnoreCase("m")) {
            caliber *= 0.0393701f;
            displayUnits = "mm";
        }
        Utilities.putPrefs(caliber / 2, "radiusininches", this);

        String prefsString = displayName + " " + displayUnits;
        Utilities.putPrefs(prefsString, "caliberstring", this);
        // The new selection is the last index of the caliber list as read back from the database.
        Utilities.putPrefs(mDBHelper.getCalibers().size() - 1, "caliberselection", context);
        Toast.makeText(context, prefsString + " added and selected", Toast.LENGTH_LONG).show();
    }

    //endregion

    //region Reference Points
    private List<GroupRender.PointHolder> referencePointHolder;
    /**
     * Number of reference points marked; SET works at exactly 2, undo lowers it and clearReference
     * resets it.
     */
    private int referencePointCount = 0;
    /**
     * Stores each tap in base coordinates and, from the second tap on, measures the distance
     * between the first two. Points (100, 100) and (400, 500) give dx 300 and dy 400, so 500 px.
     * SET turns active at exactly two points and grey otherwise, and the bar text asks for the
     * next point.
     */
    private void markReferenceDistance(MotionEvent e) {

        PointF transformed = transformToBase(e);

        if (referencePointCount == 0) {
            referencePointHolder.add(new GroupRender.PointHolder(transformed.x, transformed.y));
        } else {
            referencePointHolder.add(new GroupRender.PointHolder(transformed.x, transformed.y));
            double dx = (referencePointHolder.get(1).x - referencePointHolder.get(0).x);
            double dy = (referencePointHolder.get(1).y - referencePointHolder.get(0).y);
            referenceDistanceInPixels = (float) Math.sqrt(dx * dx + dy * dy);
        }
        referencePointCount++;

        if (referencePointCount == 2) {
            referenceSet.setText("  SET  ");
            referenceSet.setTextColor(0xff000000);
            referenceSet.setBackgroundColor(getResources().getColor(R.color.toolbar));
        } else {
            referenceSet.setText("  SET  ");
            referenceSet.setTextColor(Color.TRANSPARENT);
            referenceSet.setBackgroundColor(getResources().getColor(R.color.light_gray));
        }

        if (referencePointCount == 0) {
            referenceBarText.setText("  Mark Reference Point 1  ");
        }
        if (referencePointCount == 1) {
            referenceBarText.setText("  Mark Reference Point 2  ");
        }

        displayReferencePoints();
    }

    /**
     * Draws the reference marks for the count: nothing for 0, a round for one point, and both
     * points through markReferenceDistance for two, all mapped to the view and shifted by offset,
     * with size 20 and the colorselection value.
     */
    public void displayReferencePoints() {
        switch (referencePointCount) {
            case 0:
                groupRender.clear();
                groupRender.invalidate();
                break;
            case 1: {
                PointF transform = transformFromBase(referencePointHolder.get(0).x, referencePointHolder.get(0).y);
                groupRender.markReferenceRound(transform.x - offset.x, transform.y - offset.y, 20f, Utilities.getPrefs("colorselection", 1, context));
                groupRender.invalidate();
                break;
            }
            case 2: {
                List<GroupRender.PointHolder> transformation = new ArrayList<>();
                PointF transform;
                transform = transformFromBase(referencePointHolder.get(0).x, referencePointHolder.get(0).y);
                transformation.add(new GroupRender.PointHolder(transform.x - offset.x, transform.y - offset.y));
                transform = transformFromBase(referencePointHolder.get(1).x, referencePointHolder.get(1).y);
                transformation.add(new GroupRender.PointHolder(transform.x - offset.x, transform.y - offset.y));
                groupRender.markReferenceDistance(transformation, 20f, Utilities.getPrefs("colorselection", 1, context));
                groupRender.invalidate();
                break;
            }
        }
    }

    //endregion

    //region Grouping
    private int shotCount;
    /**
     * Saved groups, 0 to GROUP_LIMIT; also the index of the group being marked.
     */
    private int groupCount;

    /**
     * Shots of the group being marked, in base coordinates; groups holds the saved ones in order.
     */
    private List<GroupRender.PointHolder> currentGroup;
    private List<List<GroupRender.PointHolder>> groups;
    /**
     * One pair of endpoints per group with at least one shot, at the group's index; it has
     * groupCount entries, plus one while the current group has shots.
     */
    private List<GroupRender.GroupMarkers> groupMarkers;

    /**
     * Adds a shot to the current group and updates its size marker. One shot gives a marker from
     * the point to itself, two shots the pair, and three or more the first two points returned by
     * Utilities.getGrouping. shotCount rises after the marker update, which is indexed by
     * groupCount. Taps are ignored once GROUP_LIMIT groups are saved.
     */
    private void handleGrouping(MotionEvent e) {
        if(groupCount>=GROUP_LIMIT){
            return;
        }

        PointF p = transformToBase(e);

        if (shotCount == 0) {
            currentGroup.add(new GroupRender.PointHolder(p.x, p.y));
            groupMarkers.add(new GroupRender.GroupMarkers(currentGroup.get(0), currentGroup.get(0)));
        } else if (shotCount == 1) {
            currentGroup.add(new GroupRender.PointHolder(p.x, p.y));
            groupMarkers.set(groupCount, new GroupRender.GroupMarkers(currentGroup.get(0), currentGroup.get(1)));
        } else {
            currentGroup.add(new GroupRender.PointHolder(p.x, p.y));
            List<GroupRender.PointHolder> temp = Utilities.getGrouping(currentGroup);
            groupMarkers.set(groupCount, new GroupRender.GroupMarkers(temp.get(0), temp.get(1)));
        }
        displayGroups();
        showCurrentGroupTextView();
        shotCount++;
        // After the first group is saved, the latest saved group's row is shown again as well.
        if (groupCount > 0) {
            showPriorGroupTextViews();
        }
    }

    /**
     * Maps the current group, every saved group and every marker to view coordinates minus offset
     * and hands them to the overlay with radius times zoom and the base colour index.
     */
    private void displayGroups() {
        List<GroupRender.PointHolder> currentGroupTransform = new ArrayList<>();
        List<List<GroupRender.PointHolder>> priorGroupsTransform = new ArrayList<>();
        List<GroupRender.GroupMarkers> markerTransform = new ArrayList<>();

        float sizeFactor = radius * saveScale;

        for (GroupRender.PointHolder p : currentGroup) {
            PointF pt = transformFromBase(p.x, p.y);
            currentGroupTransform.add(new GroupRender.PointHolder(pt.x - offset.x, pt.y - offset.y));
        }

        if (groupCount > 0) {
            for (int i = 0; i < groupCount; i++) {
                List<GroupRender.PointHolder> priorGroupTransform = new ArrayList<>();
                int groupSize = groups.get(i).size();
                for (GroupRender.PointHolder pt : groups.get(i)) {
                    PointF pt1 = transformFromBase(pt.x, pt.y);
                    priorGroupTransform.add(new GroupRender.PointHolder(pt1.x - offset.x, pt1.y - offset.y));
                }
                priorGroupsTransform.add(priorGroupTransform);
            }
        }

        for (GroupRender.GroupMarkers m : groupMarkers) {

            PointF pt0 = transformFromBase(m.p0.x, m.p0.y);
            PointF pt1 = transformFromBase(m.p1.x, m.p1.y);

            markerTransform.add(new GroupRender.GroupMarkers(new GroupRender.PointHolder(pt0.x - offset.x, pt0.y - offset.y), new GroupRender.PointHolder(pt1.x - offset.x, pt1.y - offset.y)));
        }

        groupRender.markVXGGroups(priorGroupsTransform, currentGroupTransform, markerTransform,sizeFactor, currentDivetColor);
        groupRender.invalidate();
    }

    private int displayUnitSelection = 0;

    /**
     * Sets the group label and size text for the group being marked.
     */
    private void showCurrentGroupTextView() {
        String[] values = getDisplayStrings(groupCount);
        groupNumberText.setText(values[0]);
        metric.setText(values[1]);
    }

    /**
     * Formats one group's size: the marker length in base pixels times inches per pixel. A marker
     * 60 px long at 0.005 in/px is 0.3 in, shown as 0.300 in. With no markers at all it returns
     * 0.0; otherwise index must have a marker.
     */
    private String[] getDisplayStrings(int index) {
        String metrics = " 0.0 ";
        if(groupMarkers.size() > 0) {
            float dx = (groupMarkers.get(index).p0.x - groupMarkers.get(index).p1.x);
            float dy = (groupMarkers.get(index).p0.y - groupMarkers.get(index).p1.y);
            float metricSize = (float) Math.sqrt(dx * dx + dy * dy);
            float metricLabel = metricSize * referenceInchesPerPixel;
            metrics = getStringForValue(metricLabel);
        }
        String[] values = new String[]{displayStrings[index], metrics};
        Log.d("checkprior", values[0] + values[1]);
        return values;
    }

    /**
     * Formats a length in inches by the display preferences, read on every call. Choice 0 gives
     * inches, or millimetres when units is not English. Choices 1 and 2 need a range above 0, else
     * fall back to 0; they take atan2 of the length over rangeToTarget times 36, in radians times
     * 1000 as MILs or times 57.2957795 and 60 as MoA. Length 1 with range 100 gives about 0.278
     * MILs or 0.955 MoA.
     */
    private String getStringForValue(float metricLabel) {
        String metrics = " ";
        rangeToTarget = Utilities.getPrefs("rangetotarget",0.0f, context);
        displayUnitSelection = Utilities.getPrefs("displayunitsselection", 0, context);
        int choice = displayUnitSelection;
        hasRange = false;
        if (rangeToTarget > 0.0f) {
            hasRange = true;
        } else {
            choice = 0;
        }
        switch(choice) {
            case 0:
                currentUnitSetting = Utilities.getPrefs("units", "English", context);
                if (currentUnitSetting.equalsIgnoreCase("English")) {
                    metrics = String.format(" %2.3f", metricLabel) + " in  ";
                } else {
                    metrics= String.format(" %2.3f",metricLabel / 0.0393701) + " mm  ";
                }
                break;
            case 1:
                metrics = String.format(" %.3f",((float)Math.atan2(metricLabel, (rangeToTarget * 36.0))) * 1000) + " MILs ";
                break;
            case 2:
                metrics = String.format(" %.3f",(float)(Math.atan2(metricLabel, (rangeToTarget * 36.0)) * 60.0 * 57.2957795 ) ) + " MoA ";
                break;
        }
        return metrics;
    }

    /**
     * Updates only the row for the most recently saved group, index groupCount minus 1; the first
     * one also reveals the rows container.
     */
    public void showPriorGroupTextViews() {
        int markupColor = getMarkupColorInt();
        String[] values;
        if (groupCount == 1) {
            groupingTexts.setVisibility(View.VISIBLE);
            group1.setVisibility(View.VISIBLE);
            values = getDisplayStrings(0);
            group1Text.setText(values[0]);
            group1Metric.setText(values[1]);
            group1Text.setTextColor(markupColor);
            group1Metric.setTextColor(markupColor);
        }


        if (groupCount == 2) {
            group2.setVisibility(View.VISIBLE);
            values = getDisplayStrings(1);
            group2Text.setText(values[0]);
            group2Metric.setText(values[1]);
            group2Text.setTextColor(markupColor);
            group2Metric.setTextColor(markupColor);
        }


        if (groupCount == 3) {
            group3.setVisibility(View.VISIBLE);
            values = getDisplayStrings(2);
            group3Text.setText(values[0]);
            group3Metric.setText(values[1]);
            group3Text.setTextColor(markupColor);
            group3Metric.setTextColor(markupColor);
        }


        if (groupCount == 4) {
            group4.setVisibility(View.VISIBLE);
            values = getDisplayStrings(3);
            group4Text.setText(values[0]);
            group4Metric.setText(values[1]);
            group4Text.setTextColor(markupColor);
            group4Metric.setTextColor(markupColor);
        }
    }

    /**
     * Refreshes every saved group row, for example after the markup colour changed in another
     * screen.
     */
    private void showPriorGroupTextViewsForMarkup() {
        int markupColor = getMarkupColorInt();
        switch (groupCount) {
            case 1:
                showPriorGroupTextView(0, markupColor, group1, group1Text, group1Metric);
                break;
            case 2:
                showPriorGroupTextView(0, markupColor, group1, group1Text, group1Metric);
                showPriorGroupTextView(1, markupColor, group2, group2Text, group2Metric);
                break;
            case 3:
                showPriorGroupTextView(0, markupColor, group1, group1Text, group1Metric);
                showPriorGroupTextView(1, markupColor, group2, group2Text, group2Metric);
                showPriorGroupTextView(2, markupColor, group3, group3Text, group3Metric);
                break;
            case 4:
                showPriorGroupTextView(0, markupColor, group1, group1Text, group1Metric);
                showPriorGroupTextView(1, markupColor, group2, group2Text, group2Metric);
                showPriorGroupTextView(2, markupColor, group3, group3Text, group3Metric);
                showPriorGroupTextView(3, markupColor, group4, group4Text, group4Metric);
                break;
        }
    }

    /**
     * Fills one group row with the label and size at index and colours both texts.
     */
    private void showPriorGroupTextView(int index,
                                        int markupColor,
                                        LinearLayout group,
                                        TextView groupText,
                                        TextView groupMetric) {
        String[] values;
        group.setVisibility(View.VISIBLE);
        values = getDisplayStrings(index);
        groupText.setText(values[0]);
        groupMetric.setText(values[1]);
        groupText.setTextColor(markupColor);
        groupMetric.setTextColor(markupColor);
    }

    //endregion

    //region Zero
    private int zeroPointCount = 0;
    /**
     * Saved zeros, 0 to GROUP_LIMIT; zeroes holds their rounds in base coordinates, all measured
     * against the one aimPoint.
     */
    private int zeroesCount = 0;
    private List<GroupRender.PointHolder> zeroes;

    /**
     * Redraws every saved zero row on resume so texts and colours follow current preferences;
     * legend icons are left as they are.
     */
    public void showPriorZeroTextViewsForMarkupUpdate() {
        switch (zeroesCount) {
            case 1:
                setPriorZeroView(0, round1, elevationUp1, elevationDown1, round1ElevationText, windageRight1, windageLeft1, round1WindageText);
                break;
            case 2:
                setPriorZeroView(0, round1, elevationUp1, elevationDown1, round1ElevationText, windageRight1, windageLeft1, round1WindageText);
                setPriorZeroView(1, round2, elevationUp2, elevationDown2, round2ElevationText, windageRight2, windageLeft2, round2WindageText);
                break;
            case 3:
                setPriorZeroView(0, round1, elevationUp1, elevationDown1, round1ElevationText, windageRight1, windageLeft1, round1WindageText);
                setPriorZeroView(1, round2, elevationUp2, elevationDown2, round2ElevationText, windageRight2, windageLeft2, round2WindageText);
                setPriorZeroView(2, round3, elevationUp3, elevationDown3, round3ElevationText, windageRight3, windageLeft3, round3WindageText);
                break;
            case 4:
                setPriorZeroView(0, round1, elevationUp1, elevationDown1, round1ElevationText, windageRight1, windageLeft1, round1WindageText);
                setPriorZeroView(1, round2, elevationUp2, elevationDown2, round2ElevationText, windageRight2, windageLeft2, round2WindageText);
                setPriorZeroView(2, round3, elevationUp3, elevationDown3, round3ElevationText, windageRight3, windageLeft3, round3WindageText);
                setPriorZeroView(3, round4, elevationUp4, elevationDown4, round4ElevationText, windageRight4, windageLeft4, round4WindageText);
                break;
        }
    }

    /**
     * The first tap in ZERO sets the aim point and asks for a round. Every later tap replaces the
     * pending round, hides the undo holder, swaps the aim bar for the results bar and shows the
     * correction for that round.
     */
    private void handleZero(MotionEvent e) {

        PointF p = transformToBase(e.getX(), e.getY());

        if (!hasAimPoint) {
            aimPoint = new GroupRender.PointHolder(p.x, p.y);
            hasAimPoint = true;
            displayAimPoint();
            zeroBarText.setText("      Mark Round     ");
            return;
        } else {
            currentZero = new GroupRender.PointHolder(p.x, p.y);
            zeroSet.setTextColor(0xff000000);
            zeroSet.setBackgroundColor(getResources().getColor(R.color.toolbar));
            zeroSet.setText(" ZERO ");
        }
        zeroPointCount++;
        hasRound = true;
        zeroUndoHolder.setVisibility(View.GONE);
        displayZero();
        zeroBar.setVisibility(View.GONE);
        zeroResultsBar.setVisibility(View.VISIBLE);
        showCurrentZeroText();

    }

    /**
     * Draws only the aim point, with colour index zeroesCount plus 1 plus currentDivetColor.
     */
    private void displayAimPoint() {
        if (hasAimPoint) {
            PointF aim = transformFromBase(aimPoint.x,aimPoint.y);
            float adjustedRadius = radius * saveScale;
            groupRender.drawAimpoint(new GroupRender.PointHolder(aim.x - offset.x, aim.y - offset.y), adjustedRadius, (zeroesCount+1) + currentDivetColor);
            groupRender.invalidate();
        }
    }

    /**
     * Draws the aim point, the pending round if any and all saved rounds, mapped to the view and
     * shifted by offset. aimPoint must be set; callers check hasAimPoint first.
     */
    private void displayZero() {
        GroupRender.PointHolder aimPointTransform;
        GroupRender.PointHolder currentZeroRound;
        PointF transform = transformFromBase(aimPoint.x, aimPoint.y);
        aimPointTransform = new GroupRender.PointHolder(transform.x - offset.x, transform.y - offset.y);
        if (currentZero != null) {
            transform = transformFromBase(currentZero.x, currentZero.y);
            currentZeroRound = new GroupRender.PointHolder(transform.x - offset.x, transform.y - offset.y);
        } else {
            currentZeroRound = null;
        }
        List<GroupRender.PointHolder> priorZeroRounds = new ArrayList<>();
        float adjustedRadius = radius * saveScale;


        if (zeroes.size() > 0) {
            for (GroupRender.PointHolder z : zeroes) {
                PointF tempTrans = transformFromBase(z.x, z.y);
                priorZeroRounds.add(new GroupRender.PointHolder(tempTrans.x - offset.x, tempTrans.y - offset.y));
            }
        }

        groupRender.drawZero(aimPointTransform,
                currentZeroRound,
                priorZeroRounds,
                adjustedRadius,
                (zeroesCount+1) + currentDivetColor);
        groupRender.invalidate();
    }

    /**
     * Shows elevation and windage for the pending round. Base y grows downward, so a round below
     * the aim point gets the up arrow and a round right of it gets the left arrow: each arrow
     * points from the round back toward the aim.
     */
    private void showCurrentZeroText() {
        String[] strings = getWindageAndElevationStrings(aimPoint, currentZero);
        if (strings[0].equalsIgnoreCase("+")) {
            elevationDown.setVisibility(View.GONE);
            elevationUp.setVisibility(View.VISIBLE);
        } else {
            elevationDown.setVisibility(View.VISIBLE);
            elevationUp.setVisibility(View.GONE);
        }
        elevation.setText(strings[1]);
        if (strings[2].equalsIgnoreCase("+")) {
            windageLeft.setVisibility(View.VISIBLE);
            windageRight.setVisibility(View.GONE);
        } else {
            windageLeft.setVisibility(View.GONE);
            windageRight.setVisibility(View.VISIBLE);
        }
        windage.setText(strings[3]);
        if(zeroesCount>0){
            showPriorZeroTextViews();
        }
    }

    // Returns {elevation sign, elevation text, windage sign, windage text}
    private String[] getWindageAndElevationStrings(GroupRender.PointHolder aimpoint, GroupRender.PointHolder round) {
        // Signs come from the raw differences and sizes from their absolute values times inches
        // per pixel. A round 40 px right and 20 px below at 0.005 in/px gives windage + and 0.200
        // in, elevation + and 0.100 in.
        float dx = round.x - aimpoint.x;
        float dy = round.y - aimpoint.y;
        String xString = "+";
        String yString = "+";
        if (dx < 0) {
            xString = "-";
        }
        if (dy < 0) {
            yString = "-";
        }
        float xMetric = Math.abs(dx);
        float yMetric = Math.abs(dy);
        xMetric *= referenceInchesPerPixel;
        yMetric *= referenceInchesPerPixel;
        String metricX = getStringForValue(xMetric);
        String metricY = getStringForValue(yMetric);
        return new String[]{yString,metricY,xString,metricX};
    }

    /**
     * Fills only the row for the latest saved zero, index zeroesCount minus 1, and sets its legend
     * icon.
     */
    public void showPriorZeroTextViews() {
        switch (zeroesCount) {
            case 1:
                setPriorZeroView(0, round1, elevationUp1, elevationDown1, round1ElevationText, windageRight1, windageLeft1, round1WindageText);
                zeroTextDivet1.setImageResource(getDivetColorInteger(0));
                break;
            case 2:
                setPriorZeroView(1, round2, elevationUp2, elevationDown2, round2ElevationText, windageRight2, windageLeft2, round2WindageText);
                zeroTextDivet2.setImageResource(getDivetColorInteger(1));
                break;
            case 3:
                setPriorZeroView(2, round3, elevationUp3, elevationDown3, round3ElevationText, windageRight3, windageLeft3, round3WindageText);
                zeroTextDivet3.setImageResource(getDivetColorInteger(2));
                break;
            case 4:
                setPriorZeroView(3, round4, elevationUp4, elevationDown4, round4ElevationText, windageRight4, windageLeft4, round4WindageText);
                zeroTextDivet4.setImageResource(getDivetColorInteger(3));
                break;
        }
    }

    /**
     * Shows one saved zero's arrows and texts, measured against the shared aim point, in the
     * markup colour.
     */
    private void setPriorZeroView(int position,
                                  LinearLayout round,
                                  FrameLayout roundElevationUp,
                                  FrameLayout roundElevationDown,
                                  TextView roundElevationText,
                                  FrameLayout roundWindageRight,
                                  FrameLayout roundWindageLeft,
                                  TextView roundWindageText) {
        String[] strings = getWindageAndElevationStrings(aimPoint, zeroes.get(position));
        int markupColor = getMarkupColorInt();
        round.setVisibility(View.VISIBLE);
        if (strings[0].equalsIgnoreCase("+")) {
            roundElevationDown.setVisibility(View.GONE);
            roundElevationUp.setVisibility(View.VISIBLE);
        } else {
            roundElevationDown.setVisibility(View.VISIBLE);
            roundElevationUp.setVisibility(View.GONE);
        }
        roundElevationText.setText(strings[1]);
        roundElevationText.setTextColor(markupColor);
        if (strings[2].equalsIgnoreCase("+")) {
            roundWindageLeft.setVisibility(View.VISIBLE);
            roundWindageRight.setVisibility(View.GONE);
        } else {
            roundWindageLeft.setVisibility(View.GONE);
            roundWindageRight.setVisibility(View.VISIBLE);
        }
        roundWindageText.setText(strings[3]);
        roundWindageText.setTextColor(markupColor);
    }

    //endregion

    private void handleSnapshot() {
        // The player is hidden while the main view's drawing cache is rebuilt and copied, then
        // shown again. The bitmap and current matrix go through MatrixHolder, and the view size
        // and offset as extras, to IPCamScreenShot with caller 3.
        FrameLayout mainView = (FrameLayout) findViewById(R.id.main_view);
        player.setVisibility(View.GONE);
        mainView.destroyDrawingCache();
        mainView.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(mainView.getDrawingCache());
        player.setVisibility(View.VISIBLE);
        MatrixHolder.getInstance().setBitmap(bitmap);
        MatrixHolder.getInstance().setMatrix(matrix);
        Intent intent = new Intent(context, IPCamScreenShot.class);
        intent.putExtra("caller", 3);
        intent.putExtra("scaledWidth", correctedWidth);
        intent.putExtra("scaledHeight", correctedHeight);
        intent.putExtra("xorigin", offset.x);
        intent.putExtra("yorigin", offset.y);
        startActivity(intent);
    }

    //region Undo-Tap-Divet-Set-Unset
    public void handleUndo(){
        // Undoes the last step of the current mode. Plain marking drops the last mark, the
        // reference modes drop the last point and relabel the bar, grouping drops the last shot
        // and rebuilds the marker from the shots left, and zeroing drops the pending round, or the
        // aim point when no round is pending and no zero is saved.
        switch (currentMode){
            case MARK:
                if(shotCount == 0){
                    return;
                }
                shotCount--;
                divets.remove(divets.size()-1);
                displayDivets();
                return;
            case REFERENCE:
                if(referencePointCount == 0){
                    return;
                }
                referencePointCount--;
                referencePointHolder.remove(referencePointHolder.size()-1);
                switch (referencePointCount){
                    case 0:
                        referenceBarText.setText("  Mark Reference Point 1  ");
                        break;
                    case 1:
                        referenceBarText.setText("  Mark Reference Point 2  ");
                        break;
                }
                displayReferencePoints();
                return;
            case REFERENCE_ZERO:
                if(referencePointCount == 0){
                    return;
                }
                referencePointCount--;
                referencePointHolder.remove(referencePointHolder.size()-1);
                switch (referencePointCount){
                    case 0:
                        referenceBarText.setText("  Mark Reference Point 1  ");
                        break;
                    case 1:
                        referenceBarText.setText("  Mark Reference Point 2  ");
                        break;
                }
                displayReferencePoints();
                return;
            case GROUP:
                if(shotCount == 0){
                    return;
                }
                shotCount--;
                currentGroup.remove(currentGroup.size()-1);
                if(shotCount == 0){
                    // With no shots left the group's marker is removed, so groupMarkers shrinks
                    // back to groupCount entries.
                    groupMarkers.remove(groupCount);
                }
                // shotCount is now the number of shots left: one gives a marker to itself, two the
                // pair, and more uses getGrouping again.
                if(shotCount == 1){
                    groupMarkers.set(groupCount,new GroupRender.GroupMarkers(currentGroup.get(0),currentGroup.get(0)));
                }else if(shotCount ==2){
                    groupMarkers.set(groupCount,new GroupRender.GroupMarkers(currentGroup.get(0),currentGroup.get(1)));
                }else if(shotCount > 2) {
                    List<GroupRender.PointHolder> tempList = Utilities.getGrouping(currentGroup);
                    groupMarkers.set(groupCount, new GroupRender.GroupMarkers(tempList.get(0), tempList.get(1)));
                }
                if(shotCount == 0){
                    groupNumberText.setText(displayStrings[groupCount]);
                    metric.setText(getStringForValue(0));
                }else{
                    showCurrentGroupTextView();
                }
                displayGroups();
                return;
            case ZERO:
                if(!hasAimPoint){
                    return;
                }
                // With no pending round the aim point can go only while no zero is saved, since
                // saved zeros are measured against it.
                if(!hasRound){
                    if(zeroesCount > 0){
                        return;
                    }
                    aimPoint = null;
                    zeroBarText.setText("     Mark Aimpoint     ");
                    hasAimPoint = false;
                    groupRender.clear();
                    groupRender.invalidate();
                    return;
                }

                zeroResultsBar.setVisibility(View.GONE);
                zeroBar.setVisibility(View.VISIBLE);
                zeroBarText.setText("     Mark Round     ");
                currentZero = null;
                hasRound = false;
                displayZero();
                return;
        }
    }

    /**
     * Hides or shows every marking. Hiding clears the overlay and taps add nothing while hidden;
     * showing redraws the current mode's marks.
     */
    public void toggleMarkings(){
        markingsOn = !markingsOn;
        if(markingsOn == false){
            blank.setBackground(getResources().getDrawable(R.drawable.show_markers_hidden));
            groupRender.clear();
            groupRender.invalidate();
        }else{
            blank.setBackground(getResources().getDrawable(R.drawable.show_markers_hide));
            switch (currentMode){
                case MARK:
                    displayDivets();
                    break;
                case REFERENCE:
                    displayReferencePoints();
                    break;
                case REFERENCE_ZERO:
                    displayReferencePoints();
                    break;
                case GROUP:
                    displayGroups();
                    break;
                case ZERO:
                    if (hasAimPoint) {
                        displayZero();
                    }
                    break;
            }
            groupRender.invalidate();
        }
    }

    //endregion

    private Button multiCam;

    @Override
    public void onClick(View view) {

    }
}
