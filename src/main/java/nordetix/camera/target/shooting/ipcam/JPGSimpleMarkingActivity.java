/*
 * Polls a network camera's JPEG snapshot URL and shows each frame in a zoomable image view, where
 * single taps place marks whose meaning depends on the current mode: free marks, two-point
 * reference marking, shot groups or aim-point zeroing. The image view's matrix listener reports
 * the current scale and translation on each redraw. Those values map taps from screen to bitmap
 * coordinates, and the same listener draws the current mode's overlay back onto the canvas. A
 * reference distance that the user types for two tapped points fixes inches per bitmap pixel. That
 * scale turns group spreads and aim-point offsets into inches, millimetres, MILs or MoA, and sets
 * the marker radius from the chosen caliber. Polling runs as a loop: SyncTimer finishes, getFrame
 * loads one image, and the load callback re-arms the timer unless killSwitch is set. The screen
 * can also be saved as a snapshot or recorded to video through MediaProjection and MediaRecorder.
 */
package nordetix.camera.target.shooting.ipcam;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.IOException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nordetix.camera.target.shooting.AlbumActivity;
import nordetix.camera.target.shooting.BlinkActivity;
import nordetix.camera.target.shooting.CameraSelect;
import nordetix.camera.target.shooting.DBHelper;
import nordetix.camera.target.shooting.GroupState;
import nordetix.camera.target.shooting.R;
import nordetix.camera.target.shooting.SetupActivity;
import nordetix.camera.target.shooting.Utilities;
import nordetix.camera.target.shooting.imagezoom.ImageViewTouch;
import nordetix.camera.target.shooting.imagezoom.ImageViewTouchBase;
import nordetix.camera.target.shooting.ipcam.GroupRender.PointHolder;
import nordetix.camera.target.shooting.vxg.BlinkHolder;
import nordetix.camera.target.shooting.vxg.MediaTest;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

public class JPGSimpleMarkingActivity extends AppCompatActivity implements CountDownTimerListener, VideoTimerListener {
    private static final String TAG = "JPEG Test";
    /**
     * Maps each display rotation constant to the orientation hint, in degrees, that initRecorder
     * passes to MediaRecorder; for example ROTATION_0 gives 90 and ROTATION_90 gives 0.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    private static final int REQUEST_CODE = 1000;
    private static final int REQUEST_PERMISSIONS = 10;
    /**
     * The recording length in milliseconds that the VideoTimer counts down from: 3,600,000 ms is
     * one hour. onVidTick subtracts the remaining time from it to get elapsed time.
     */
    private static final int MAX_VIDEO_LENGTH = 3600000;
    /**
     * Upper bound on groupCount enforced by the New Group handler; with at most four filed groups,
     * displayStrings (five labels) and the four grouping rows always have a slot for the current
     * index.
     */
    private static final int GROUP_LIMIT = 4;

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    /**
     * The latest frame passed to setImage; the blink button hands this bitmap to BlinkHolder, so
     * it must be non-null before a blink launch is useful.
     */
    private Bitmap passBitmap;
    private ImageViewTouch imageView;
    private FrameLayout.LayoutParams mRootParam;
    private View decorView;
    private Paint textPaint;
    private List<Paint> paints;
    /**
     * The image view's display matrix, taken in setImage just before each new bitmap is set and
     * handed back with it; it is also given to MatrixHolder when BlinkActivity is opened.
     */
    private Matrix matrix;
    /**
     * The round tapped for the zero in progress, in bitmap coordinates; null until the first tap
     * after the aim point, and appended to zeroes when New Zero is pressed.
     */
    private GroupRender.PointHolder currentZero;
    /**
     * The single aim point of the current zeroing session; every filed zero and the current round
     * are measured against it.
     */
    private GroupRender.PointHolder aimpoint;
    private Paint groupingPaint;
    /**
     * Reference taps in bitmap coordinates; referencePointCount tracks how many have been added,
     * and once two exist referenceDistanceInPixels holds the straight-line distance between the
     * first two.
     */
    private List<GroupRender.PointHolder> referencePointHolder;
    private int referencePointCount = 0;
    private float referenceDistanceInPixels = 0;
    /**
     * Chooses both what a single tap does (dispatch in onContentChanged) and what the matrix
     * listener draws (setImage), so the two switches must stay in step when a mode is added.
     */
    private mMode currentMode = mMode.MARK;
    private uIState currentState = uIState.NULL;
    private GroupRender groupRender;
    private FrameLayout rootLayout;
    private Typeface robotoLight;
    private Typeface robotoLightItalic;
    private Typeface robotoMedium;
    private Typeface robotoRegular;
    private Typeface robotoThin;
    private Typeface robotoBold;

    /** UI Elements **/
    private LinearLayout controls;
    private Button undo;
    private Button blink;
    private ImageButton recordSnapshot;
    private TextView feedsTime;
    private FrameLayout timerFrame;
    private ImageView indicator;
    private TextView timer;
    private CameraSelect cameraSelect;
    /**
     * onOffState is the group toggle and onOff1State the zero toggle; turning either on forces the
     * other off, and when both end up off the mode returns to MARK.
     */
    private boolean onOffState = false;
    private boolean onOff1State = false;
    /**
     * True until the first blink launch, which sends "first" as true; every later launch sends
     * false.
     */
    private boolean blinkInit = true;
    /**
     * isRecording decides what a click on the record button does: stop the recording when true,
     * take a snapshot when false.
     */
    private boolean recorderOn = false;
    private boolean isRecording = false;

    /** consts and values **/
    private int[] colorIntegers = {12933649, 1588574, 14024704, 6590024, 13683467};

    /**
     * Colour offset 0 to 4 chosen with the colour buttons; it is added to group or zero numbers
     * when picking paints and marker drawables, so the colour sequence starts from the chosen
     * colour.
     */
    private int currentDivetColor = 0;
    /**
     * radiusFactor multiplies the dp-based base radius in MARK mode; radius is the marker radius
     * in bitmap pixels and is replaced by a caliber-derived value once a reference distance is
     * set.
     */
    private float radiusFactor = 1f;
    private float radius = 20f;

    /**
     * Set by handleRefDistance; while true, turning grouping or zeroing on goes straight to GROUP
     * or ZERO mode without asking for reference points again.
     */
    private boolean hasReferenceDistance = false;

    /** Divet information **/
    private List<GroupRender.DivetHolder> divets;

    /** Grouping **/
    private List<PointHolder> currentGroup;
    /**
     * groups holds completed groups; groupMarkers holds one pair of extreme points per group, with
     * the entry at index groupCount belonging to the group still being shot.
     */
    private List<List<PointHolder>> groups;
    private List<GroupRender.GroupMarkers> groupMarkers;

    /**
     * Filed zero rounds, in bitmap coordinates, each measured against the shared aimpoint; at most
     * four, matching the four round rows.
     */
    private List<GroupRender.PointHolder> zeroes;

    /**
     * Number of completed groups, which is also the index of the current group's entry in
     * groupMarkers and of its label in displayStrings.
     */
    private int groupCount = 0;
    /**
     * Stops the polling loop: load callbacks re-arm mSync only while this is false. onPause,
     * onBackPressed and a blink launch set it; onResume clears it and restarts polling when a
     * camera was found.
     */
    private boolean killSwitch = false;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Latest scale and translation reported by the matrix listener. Taps become bitmap coordinates
     * as (screen - adjustment) / scaler; for example a tap at x 500 with xAdjustment 100 and
     * scalerX 2 maps to bitmap x 200.
     */
    private float runningScale = 1f;
    private float scalerX = 1f;
    private float scalerY = 1f;
    private float xAdjustment = 0f;
    private float yAdjustment = 0f;
    /**
     * Base scale and origin reported by the base-matrix listener in setImage.
     */
    private float baseScaleX = 1f;
    private float baseScaleY = 1f;
    private float origX = 0f;
    private float origY = 0f;
    /**
     * In MARK mode the number of free marks; in GROUP mode the number of shots in the current
     * group. Several reset paths set it back to zero.
     */
    private int shotCount = 0;
    private boolean enableRedo = false;
    /**
     * When false, the matrix listener skips all overlay drawing; the stored marks, groups and
     * zeroes are kept.
     */
    private boolean markingsOn = true;

    private DBHelper mDBHelper;

    private TextView noFeed;
    private ImageButton mSettings;
    private ProgressBar progressBar;
    private Button blank;
    private Button multiCam;
    private LinearLayout referenceBar;
    private Button referenceUndo;
    private TextView referenceBarText;
    private TextView referenceSet;
    private Button newGroup;
    private ImageView groupDivet;
    private TextView groupNumberText;
    private TextView metric;
    private Button removeGroup;
    private LinearLayout zeroBar;
    private Button zeroUndo;
    private TextView zeroBarText;
    private TextView zeroSet;
    private LinearLayout zeroResultsBar;
    private Button newZero;
    private FrameLayout elevationUp;
    private FrameLayout elevationDown;
    private TextView elevation;
    private FrameLayout windageRight;
    private FrameLayout windageLeft;
    private TextView windage;
    private Button removeZero;
    private LinearLayout groupingBar;

    private LinearLayout actionDropdown;
    private ImageButton exit;
    private LinearLayout markGroupExtended;
    private LinearLayout markerColor;
    private LinearLayout markerSize;

    private TextView markerSizeText;
    private Button xOne;
    private Button xTwo;
    private Button xThree;
    private Button xFour;
    private LinearLayout markerSizeExtended;

    private ImageButton divet;
    private ImageButton divetBrown;
    private ImageButton divetYellow;
    private ImageButton divetBlue;
    private ImageButton divetRed;
    private ImageButton divetGreen;
    private ImageButton divetMarkerColor;

    private LinearLayout liveGroup;
    private TextView onOff;
    private TextView onOff1;
    private LinearLayout zero;
    private LinearLayout newSession;
    private FrameLayout fog;
    private TextView markerColorText;
    private LinearLayout cameraSelectorMenu;
    private LinearLayout markGroup;
    private TextView markGroupText;

    private ImageButton modes;

    private TextView newSessionText;

    private LinearLayout caliberPickerLayout;
    private TextView caliberPickerText;
    private NumberPicker caliberPicker;
    private Button caliberPickerButton;
    /**
     * Caliber rows from the database followed by one "ADD CALIBER" entry; the number picker's
     * value indexes straight into this list, so the two must be rebuilt together.
     */
    private List<DBHelper.CaliberHolder> caliberHolderList = new ArrayList<>();

    /**
     * Index of the chosen picker entry, persisted under "caliberselection" and read back with a
     * default of 2.
     */
    private int caliberSelection = 0;

    /**
     * Base marker radius in dp; onCreate replaces it with Utilities.getInitialScaleValue before
     * any radius is derived from it.
     */
    private float RADIUS_FLOAT = 2.5f;

    /**
     * Stage of the zero in progress: hasAimpoint after the first tap, hasRound after the second;
     * the Set button on the zero bar acts only when both are true.
     */
    private boolean hasAimpoint = false;
    private boolean hasRound = false;
    private boolean zeroColorSelected = false;
    private boolean groupColorSelected = false;
    /**
     * Units for the add-caliber dialog: 0 for inches, 1 for millimetres; also persisted under
     * "caliberinputunits".
     */
    private int caliberInputUnits = 0;
    /**
     * True when the "albumtag" preference names an album; then New Session opens the album editor
     * instead of clearing the markings.
     */
    private boolean sessionIsLive = false;
    /**
     * JPEG snapshot URL of the selected camera, loaded on every poll; set to empty when no camera
     * was found.
     */
    private String snapUrl = " ";
    private int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    private boolean imageLoaderInitialized = false;
    private boolean cameraFound = true;

    private boolean restoringState = false;
    /**
     * Key for this camera's group state, built from the camera selection and "low".
     */
    private String groupStateTag = "";

    /**
     * Replaced in onCreate with the screen size; both the virtual display and the video size use
     * these, so the recording has the screen's dimensions.
     */
    private int DISPLAY_WIDTH = 1080;
    private int DISPLAY_HEIGHT = 1920;

    private MediaProjectionManager mProjectionManager;
    private MediaProjection mMediaProjection;
    private VirtualDisplay mVirtualDisplay;
    private MediaProjectionCallback mMediaProjectionCallback;
    private MediaRecorder mMediaRecorder;
    /**
     * Screen density read in startMediaRecorder and passed to createVirtualDisplay.
     */
    private int mScreenDensity;

    /**
     * Path of the current recording, written to the database with the album tag when the media
     * projection is destroyed.
     */
    private String videoFileName = "";
    private Context context;
    private VideoTimer mVid;
    /**
     * Labels indexed by group number; five entries cover index 0 through GROUP_LIMIT.
     */
    private String[] displayStrings = {"  Group 1  ", "  Group 2  ", "  Group 3  ", "  Group 4  ", "  Group 5  "};
    /**
     * Inches per bitmap pixel, derived from the reference distance; it multiplies every pixel
     * distance before formatting. Until handleRefDistance runs it stays 0, so converted values are
     * 0.
     */
    private float referenceInchesPerPixel;
    private String currentUnitSetting = "English";
    /**
     * Range and unit selection are read again from preferences inside getStringForValue, so these
     * fields reflect the last value formatted.
     */
    private float rangeToTarget = 0f;
    private int displayUnitSelection = 0;
    private boolean hasRange = false;
    /**
     * zeroesCount is the number of filed zeroes (0 to 4) and selects which round row to fill;
     * zeroPointCount counts rounds marked for the zero in progress.
     */
    private int zeroPointCount = 0;
    private int zeroesCount = 0;

    /**
     * True while the fog overlay and its menus or the caliber picker are shown; single taps on the
     * image are then ignored.
     */
    private boolean disableTouch = false;
    private int MIN_WIDTH;
    private Point dims;
    /**
     * Polling timer created in onContentChanged with this activity as listener; its onFinish leads
     * to getFrame, and each load re-arms it.
     */
    private SyncTimer mSync;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView leads to onContentChanged, so imageView is bound and polling has begun
        // before the rest of onCreate runs.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jpgsimple_marking);
        getSupportActionBar().hide();

        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);

        context = this;

        mDBHelper = new DBHelper(context);

        // Stores the starting orientation in preferences as 1 for portrait and 0 for landscape;
        // other orientation values store nothing.
        int orientation = Utilities.getScreenOrientation(this);
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                Utilities.putPrefs(1, "orientation", context);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                Utilities.putPrefs(0, "orientation", context);
                break;
        }

        referencePointHolder = new ArrayList<>();
        // The marker radius starts as the base dp radius converted to pixels times a factor of 2,
        // matching the "2x" label set later; if the conversion gave 7.5 px the radius would be 15
        // px.
        RADIUS_FLOAT = Utilities.getInitialScaleValue(context);
        divets = new ArrayList<>();
        shotCount = 0;
        markingsOn = true;
        radiusFactor = 2f;
        radius = Utilities.dpToPixels(RADIUS_FLOAT, context) * radiusFactor;
        Log.d("findmyradius ", Float.toString(radius) + " " + Float.toString(RADIUS_FLOAT));
        // The album tag is reset at each creation, so setupActionMenu and onResume see "none" and
        // show New Session unless the tag changes in between.
        Utilities.putPrefs("none", "albumtag", context);
        rootLayout = (FrameLayout) findViewById(R.id.rootlayout);
        mRootParam = (FrameLayout.LayoutParams) findViewById(R.id.rootlayout).getLayoutParams();
        //  get the screen dimensions
        dims = Utilities.getDisplayDimensions(this);

        // The screen size becomes the recording size and the virtual display size.
        DISPLAY_WIDTH = dims.x;
        DISPLAY_HEIGHT = dims.y;
        MIN_WIDTH = dims.x;

        //  set up the video timer
        mVid = new VideoTimer(this, MAX_VIDEO_LENGTH, 1000);
        mVid.build();

        // The overlay view is added on top of the image inside the root layout.
        groupRender = new GroupRender(this);
        rootLayout.addView(groupRender);
        currentState = uIState.SETUP;

        //  restore the caliber selection or set  to default
        caliberSelection = Utilities.getPrefs("caliberselection", 2, context);
        //  initialize Universal Imageloader
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(config);
        imageLoaderInitialized = true;

        // Camera selection is 1-based, so selection 1 reads the first JPEG URL from the database
        // list.
        int cameraSelection = Utilities.getPrefs("cameraselection", 1, context);

        noFeed = (TextView) findViewById(R.id.no_feed);
        // Without the extra, a camera is assumed to be present.
        cameraFound = getIntent().getBooleanExtra("camerafound", true);

        if (cameraFound) {
            snapUrl = mDBHelper.getJpegUrls().get(cameraSelection - 1);
        } else {
            snapUrl = "";
        }

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        // Toolbar icons are loaded through Glide at a fixed 90 dp so each image is scaled once to
        // its button size.
        int iconPx = (int) Utilities.dpToPixels(90f, this);

        mSettings = (ImageButton) findViewById(R.id.settings);
        Glide.with(this)
                .load(R.drawable.navigation)
                .override(iconPx, iconPx)
                .into(mSettings);
        mSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SetupActivity.class);
                intent.putExtra("camerafound", cameraFound);
                startActivity(intent);
            }
        });

        setupFonts();
        setupActionMenu();

        fog = (FrameLayout) findViewById(R.id.fog);
        modes = (ImageButton) findViewById(R.id.modes);
        Glide.with(this)
                .load(R.drawable.action_drop)
                .override(iconPx, iconPx)
                .into(modes);
        // Opening the action menu also shows the fog and blocks taps on the image until the menu
        // is closed.
        modes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modes.setVisibility(View.GONE);
                actionDropdown.setVisibility(View.VISIBLE);
                fog.setVisibility(View.VISIBLE);
                disableTouch = true;
            }
        });
        controls = (LinearLayout) findViewById(R.id.controls);
        undo = (Button) findViewById(R.id.undo);
        undo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleUndo();
            }
        });

        feedsTime = (TextView) findViewById(R.id.feeds_time);
        feedsTime.setTypeface(robotoRegular);

        timerFrame = (FrameLayout) findViewById(R.id.timer_frame);
        int indPx;
        // Large and extra-large screens get a 25 dp recording indicator; all other sizes get 15
        // dp.
        int screenSize = getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE ||
                screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            indPx = (int) Utilities.dpToPixels(25f, context);
        } else {
            indPx = (int) Utilities.dpToPixels(15f, context);
        }

        indicator = (ImageView) findViewById(R.id.indicator);
        Glide.with(this)
                .load(R.drawable.indicator)
                .override(indPx, indPx)
                .into(indicator);
        timer = (TextView) findViewById(R.id.timer);
        timer.setTypeface(robotoRegular);

        int recordButtonPx = (int) Utilities.dpToPixels(45f, this);
        recordSnapshot = (ImageButton) findViewById(R.id.record_snapshot);
        Glide.with(this)
                .load(R.drawable.tv_button_light)
                .override(recordButtonPx, recordButtonPx)
                .into(recordSnapshot);
        // A click ends a running recording (button image, recorder, timer frame and timer all
        // reset); otherwise it captures a snapshot of the screen.
        recordSnapshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isRecording) {
                    isRecording = false;
                    recorderOn = false;
                    Glide.with(context)
                            .load(R.drawable.tv_button_light)
                            .override(recordButtonPx, recordButtonPx)
                            .into(recordSnapshot);
                    toggleMediaRecorder(false);
                    timerFrame.setVisibility(GONE);
                    mVid.kill();

                } else {
                    handleSnapshot();
                }
            }
        });
        // A long press starts recording when none is running; returning true consumes the press so
        // the click listener does not also fire.
        recordSnapshot.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (!isRecording) {
                    Glide.with(context)
                            .load(R.drawable.tv_button)
                            .override(recordButtonPx, recordButtonPx)
                            .into(recordSnapshot);
                    recorderOn = true;
                    isRecording = true;
                    timerFrame.setVisibility(VISIBLE);
                    startMediaRecorder();
                }
                return true;
            }
        });
        blink = (Button) findViewById(R.id.blink);
        blink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blink works only with a camera. It passes the current frame and display matrix
                // through singletons and sets killSwitch so polling stops while BlinkActivity is
                // showing; onResume restarts it.
                if (cameraFound) {
                    if (blinkInit) {
                        Intent intent = new Intent(context, BlinkActivity.class);
                        BlinkHolder.getInstance().setBitmap(passBitmap);
                        MatrixHolder.getInstance().setMatrix(matrix);
                        killSwitch = true;
                        intent.putExtra("first", true);
                        intent.putExtra("fromjpg", true);
                        startActivity(intent);
                        blinkInit = false;
                    } else {
                        Intent intent = new Intent(context, BlinkActivity.class);
                        killSwitch = true;
                        BlinkHolder.getInstance().setBitmap(passBitmap);
                        MatrixHolder.getInstance().setMatrix(matrix);
                        intent.putExtra("first", false);
                        intent.putExtra("fromjpg", true);
                        startActivity(intent);
                    }
                }
            }
        });
        blank = (Button) findViewById(R.id.blank);
        blank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMarkings();
            }
        });

        rootLayout = (FrameLayout) findViewById(R.id.rootlayout);
        mRootParam = (FrameLayout.LayoutParams) findViewById(R.id.rootlayout).getLayoutParams();
        // Centres the root layout's children via gravity.
        mRootParam.gravity = Gravity.CENTER;

        dims = Utilities.getDisplayDimensions(this);

        groupRender = new GroupRender(this);
        rootLayout.addView(groupRender);
        currentState = uIState.SETUP;

        cameraSelectorMenu = (LinearLayout) findViewById(R.id.camera_selector_menu);
        multiCam = (Button) findViewById(R.id.camera_selection);
        // The camera menu appears above the fog; bringToFront keeps it on top of the other
        // overlays.
        multiCam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fog.setVisibility(View.VISIBLE);
                cameraSelectorMenu.setVisibility(View.VISIBLE);
                cameraSelectorMenu.bringToFront();
            }
        });

        // A tap on the fog closes the open menus. In the two reference modes disableTouch stays
        // true, so image taps remain blocked until the caliber picker button clears it.
        fog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraSelectorMenu.setVisibility(View.GONE);
                actionDropdown.setVisibility(View.GONE);
                modes.setVisibility(View.VISIBLE);

                //  keep the fog while a reference is being marked
                if (currentMode != mMode.REFERENCE && currentMode != mMode.REFERENCE_ZERO) {
                    fog.setVisibility(View.GONE);
                    disableTouch = false;
                }
            }
        });

        // Order matters: setupDivets sets divetMarkerColor, which setupActionMenu bound above, and
        // the zero and grouping setup calls bind the views that the divet colour buttons and the
        // toggles refresh later.
        setPaints();
        setupDivets();
        setupMarkerSizeSelector();
        setupReferenceBar();
        setupGroupingBar();
        setupGroupingTextViews();
        setupZeroBars();
        setupZeroTextViews();

        markerSizeText.setText("  2x  ");  //  2x radiusFactor

        // A stored range above zero enables the angular units in getStringForValue; with no range
        // only linear units are shown.
        rangeToTarget = Utilities.getPrefs("rangetotarget", 0f, context);
        displayUnitSelection = Utilities.getPrefs("displayunitselection", 0, context);
        hasRange = false;
        if (rangeToTarget > 0) {
            hasRange = true;
        }

        setupCaliberPickerView();

        // Kept so the fullscreen layout flags can be applied again in onResume and after the
        // reference dialog closes.
        decorView = getWindow().getDecorView();

        groupStateTag = GroupState.getTagString(cameraSelection, "low");
        restoringState = false;
    }

    private void setupFonts() {
        //  setup font
        robotoBold = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_bold.ttf");
        robotoLight = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_light.ttf");
        robotoLightItalic = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_lightitalic.ttf");
        robotoMedium = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_medium.ttf");
        robotoRegular = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_regular.ttf");
        robotoThin = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_thin.ttf");
    }

    private void setupCaliberPickerView() {
        caliberPickerLayout = (LinearLayout) findViewById(R.id.numberpickerll);
        caliberPickerText = (TextView) findViewById(R.id.numberpickertext);
        caliberPickerText.setTypeface(robotoLight);
        caliberPicker = (NumberPicker) findViewById(R.id.numberpicker1);
        caliberPickerButton = (Button) findViewById(R.id.numberpickerbutton);
        caliberPickerButton.setTypeface(robotoMedium);
    }

    /**
     * Shows the caliber picker over the fog with taps blocked. Confirming stores the choice
     * through handleCaliber and then shows the reference bar, so reference marking follows even
     * when a new caliber is being added.
     */
    private void setupCaliberPicker() {
        fog.setVisibility(View.VISIBLE);
        disableTouch = true;
        ArrayList<String> stringList = getCaliberList();
        String[] displayValuesArray = stringList.toArray(new String[stringList.size()]);
        caliberPicker.setDisplayedValues(displayValuesArray);
        // The picker shows one value per caliber plus "ADD CALIBER"; with three stored calibers
        // the values are 0 to 3 and value 3 is the add entry.
        caliberPicker.setMaxValue(displayValuesArray.length - 1);
        caliberPicker.setMinValue(0);
        caliberPicker.setValue(caliberSelection);
        caliberPickerLayout.setVisibility(View.VISIBLE);
        caliberPickerText.setText("Select Caliber");
        caliberPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                caliberSelection = caliberPicker.getValue();
                Log.d("picker", Integer.toString(caliberSelection));
                handleCaliber(caliberSelection);
                caliberPickerLayout.setVisibility(GONE);
                fog.setVisibility(View.GONE);
                disableTouch = false;
                showReferenceBar();
            }
        });
        caliberPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Rebuilds the list from the database on each call and appends the "ADD CALIBER" sentinel
     * last, so its index is always the size of the database list.
     */
    private ArrayList<String> getCaliberList() {
        caliberHolderList = new ArrayList<>();
        caliberHolderList = new DBHelper(context).getCalibers();

        DBHelper.CaliberHolder cHolder = new DBHelper.CaliberHolder(1f, "in", "ADD CALIBER");
        caliberHolderList.add(cHolder);
        ArrayList<String> stringList = new ArrayList<>();
        for (DBHelper.CaliberHolder cH :
                caliberHolderList) {
            stringList.add(cH.displayName);
        }
        return stringList;
    }

    /**
     * For a stored caliber, millimetre diameters are converted to inches (0.0393701 in per mm) and
     * half is saved as the radius; 9 mm gives about 0.354 in, saved as 0.177. Picking the sentinel
     * opens the add dialog instead.
     */
    private void handleCaliber(int caliberSelection) {
        DBHelper.CaliberHolder cHolder = caliberHolderList.get(caliberSelection);
        if (cHolder.displayName.equalsIgnoreCase("ADD CALIBER")) {
            mDialogEntryCaliber("Add Caliber", "Diameter").show();
        } else {
            float diameter = cHolder.caliber;
            String localUnits = cHolder.units;
            float diameterInInches = diameter;
            String postFix = "in.";
            if (localUnits.equalsIgnoreCase("m")) {
                diameterInInches = diameter * 0.0393701f;
                postFix = "mm";
            }
            Utilities.putPrefs(diameterInInches/2f, "radiusininches", this);
            String calString = cHolder.displayName + " " + postFix;
            // The caliber label keeps the stored number and adds its unit, for example the display
            // name followed by "mm".
            Utilities.putPrefs(calString, "caliberstring", this);
            Toast toast = Toast.makeText(context, calString + " selected", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            Utilities.putPrefs(true, "caliberset", context);
            Utilities.putPrefs(caliberSelection, "caliberselection", context);
        }
    }

    /**
     * Wires the zero bar (aim point and round marking), the results bar that shows elevation and
     * windage for the current round, and the button that files the round as a zero.
     */
    private void setupZeroBars() {
        zeroes = new ArrayList<>();
        zeroBar = (LinearLayout) findViewById(R.id.zero_bar);

        zeroUndo = (Button) findViewById(R.id.zero_undo);
        zeroUndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleUndo();
            }
        });

        zeroBarText = (TextView) findViewById(R.id.zero_bar_text);
        zeroBarText.setTypeface(robotoLight);
        zeroBarText.setText("  Mark Aim Point ");

        zeroSet = (TextView) findViewById(R.id.zero_set);
        zeroSet.setTypeface(robotoMedium);
        // Set does nothing until both an aim point and a round have been tapped.
        zeroSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasAimpoint && hasRound) {
                    zeroBar.setVisibility(GONE);
                    zeroResultsBar.setVisibility(VISIBLE);
                    showCurrentZeroText();
                }
            }
        });

        zeroResultsBar = (LinearLayout) findViewById(R.id.zero_results_bar);
        newZero = (Button) findViewById(R.id.new_zero);
        newZero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Up to four zeroes can be filed, one per round row. The aim point is kept, so the
                // next round is measured against the same point, and only the round state is
                // cleared.
                if (zeroesCount < 4) {
                    zeroes.add(currentZero);
                    zeroPointCount = 0;
                    zeroesCount++;
                    zeroResultsBar.setVisibility(GONE);
                    zeroBar.setVisibility(VISIBLE);
                    if (!hasAimpoint) {
                        zeroBarText.setText(" Mark Aim Point  ");
                    }
                    zeroTexts.setVisibility(VISIBLE);

                    zeroSet.setTextColor(Color.TRANSPARENT);
                    zeroSet.setBackgroundColor(getResources().getColor(R.color.light_gray));

                    hasRound = false;
                    // zeroesCount was incremented first, so this fills row k from zeroes[k - 1];
                    // after the first filing, row 1 shows zeroes[0].
                    showPriorZeroTextViews();
                } else {
                    Toast.makeText(context, "Zeros Limit Reached", Toast.LENGTH_LONG).show();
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
        // Discards all zeroing, including the aim point and the reference, and returns to MARK
        // mode with both toggles off; because hasReferenceDistance is cleared, the next zero
        // toggle asks for reference points again.
        removeZero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hasAimpoint = false;
                hasRound = false;
                currentZero = null;
                zeroBarText.setText("     Mark Aimpoint     ");
                zeroPointCount = 0;
                zeroResultsBar.setVisibility(GONE);
                zeroSet.setTextColor(Color.TRANSPARENT);
                zeroSet.setBackgroundColor(getResources().getColor(R.color.light_gray));
                clearZeroDisplay();
                currentMode = mMode.MARK;
                onOff.setText("  OFF  ");
                onOff1.setText("  OFF  ");
                onOffState = false;
                onOff1State = false;
                toggleMarkGroup(true);
                imageView.invalidate();
                zeroUndo.setVisibility(VISIBLE);
                clearReference();
            }
        });
    }

    /**
     * Enabled shows black text on the normal dropdown background, disabled shows white text on
     * light gray; the label is the same in both.
     */
    private void toggleMarkGroup(boolean enabled) {
        if (enabled) {
            markGroupText.setText("  Mark Group  ");
            markGroupText.setTextColor(Color.BLACK);
            markGroup.setBackground(getResources().getDrawable(R.drawable.dropdown));
        } else {
            markGroupText.setText("  Mark Group  ");
            markGroupText.setTextColor(Color.WHITE);
            markGroup.setBackground(getResources().getDrawable(R.drawable.dropdown_light_gray));
        }
    }

    /**
     * Wires the grouping bar: New Group files the current group, Remove Group discards all groups
     * and the reference.
     */
    private void setupGroupingBar() {
        groupingBar = (LinearLayout) findViewById(R.id.grouping_bar);

        newGroup = (Button) findViewById(R.id.new_group);

        newGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty current group or a full set of groups is ignored; the toast appears
                // only when the limit is exactly reached.
                if (shotCount <= 0 || groupCount >= GROUP_LIMIT) {
                    if (groupCount == GROUP_LIMIT) {
                        Toast.makeText(context, "Group Limit Reached", Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                groups.add(currentGroup);
                currentGroup = new ArrayList<>();
                shotCount = 0;
                groupCount++;
                // After the increment the sum runs from 1 to 8 (groupCount 1 to 4 plus colour 0 to
                // 4); the drawable chosen for each sum follows the same sequence as
                // getDivetColorInteger.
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
                // groupCount now indexes the next group's label: after the first filing it is 1,
                // which shows "  Group 2  ".
                groupNumberText.setText(displayStrings[groupCount]);
                showPriorGroupTextViews();
            }
        });
        groupDivet = (ImageView) findViewById(R.id.group_divet);
        groupNumberText = (TextView) findViewById(R.id.group_number_text);
        groupNumberText.setTypeface(robotoLight);
        metric = (TextView) findViewById(R.id.metric);
        metric.setTypeface(robotoMedium);
        metric.setText(getStringForValue(0));
        removeGroup = (Button) findViewById(R.id.remove_group);
        // Clears every group and the reference and returns to MARK mode with both toggles off, so
        // grouping starts over from reference marking.
        removeGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
                imageView.invalidate();
                metric.setText(getStringForValue(0));
                clearReference();
            }
        });
    }

    private void setupReferenceBar() {
        referenceBar = (LinearLayout) findViewById(R.id.reference_bar);

        referenceUndo = (Button) findViewById(R.id.reference_undo);
        referenceUndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleUndo();
            }
        });

        referenceBarText = (TextView) findViewById(R.id.reference_bar_text);
        referenceBarText.setTypeface(robotoLight);
        referenceSet = (TextView) findViewById(R.id.reference_set);

        //  this should reveal a dialog to enter the measuring distance from the reference points
        referenceSet.setTypeface(robotoBold);
        // The dialog opens only with exactly two reference points, and it receives the pixel
        // distance as it stands when opened.
        referenceSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (referencePointCount == 2) {
                    mDialogEntry("Enter Reference Distance", "", referenceDistanceInPixels).show();
                }
            }
        });
    }

    /**
     * Applies the same layout-stable and fullscreen flags as uiOptions to the decor view.
     */
    private void hideSystemUI() {
        // Get the Android View corresponding to this Activity.
        View root = getWindow().getDecorView();
        root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Binds the action dropdown: marker colour and size selectors, the grouping and zeroing
     * toggles, Mark Group, New Session, and the exit button.
     */
    private void setupActionMenu() {
        actionDropdown = (LinearLayout) findViewById(R.id.action_dropdown);

        markGroupExtended = (LinearLayout) findViewById(R.id.mark_group_extended);

        markerColor = (LinearLayout) findViewById(R.id.marker_color);
        markerColorText = (TextView) findViewById(R.id.mark_color_text);
        markerColorText.setTypeface(robotoLight);

        TextView markerSizeText = (TextView) findViewById(R.id.marker_size_text);
        markerSizeText.setTypeface(robotoLight);
        TextView markerSizeText0 = (TextView) findViewById(R.id.marker_size_text0);
        markerSizeText0.setTypeface(robotoLight);

        TextView liveGroupText = (TextView) findViewById(R.id.live_group_text);
        liveGroupText.setTypeface(robotoLight);
        TextView zeroText = (TextView) findViewById(R.id.zero_text);
        zeroText.setTypeface(robotoLight);

        newSessionText = (TextView) findViewById(R.id.new_session_text);
        newSessionText.setTypeface(robotoLight);

        divetMarkerColor = (ImageButton) findViewById(R.id.divet_marker_color);
        // The colour row opens in MARK and reference modes at any time, but in GROUP or ZERO mode
        // only before anything is filed, because currentDivetColor offsets the colours of every
        // filed group or zero.
        markerColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //  change to markerGroupExtended
                if (currentMode == mMode.MARK || currentMode == mMode.REFERENCE || currentMode == mMode.REFERENCE_ZERO) {
                    markerColor.setVisibility(GONE);
                    markGroupExtended.setVisibility(VISIBLE);
                } else  if (currentMode == mMode.GROUP) {
                    if (groupCount == 0) {
                        markerColor.setVisibility(GONE);
                        markGroupExtended.setVisibility(VISIBLE);
                    }
                } else if (currentMode == mMode.ZERO) {
                    if (zeroesCount == 0) {
                        markerColor.setVisibility(GONE);
                        markGroupExtended.setVisibility(VISIBLE);
                    }
                }
            }
        });

        markGroup = (LinearLayout) findViewById(R.id.mark_group);
        // Mark Group only responds while both toggles are off; markGroupFunctions then clears all
        // markings and resets to plain marking.
        markGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!onOffState && !onOff1State) {
                    markGroupFunctions();
                }
            }
        });
        markGroupText = (TextView) findViewById(R.id.mark_group_text);
        markGroupText.setTypeface(robotoLight);

        markerSize = (LinearLayout) findViewById(R.id.marker_size);
        markerSizeExtended = (LinearLayout) findViewById(R.id.marker_size_extended);

        markerSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markerSize.setVisibility(GONE);
                markerSizeExtended.setVisibility(VISIBLE);
            }
        });

        liveGroup = (LinearLayout) findViewById(R.id.live_group);

        onOff = (TextView) findViewById(R.id.on_off);
        onOff.setTypeface(robotoRegular);

        // Toggles grouping. Turning it on without a reference enters REFERENCE mode, opens the
        // caliber picker and clears all prior groups, zeroes and marks; with a reference it goes
        // straight to GROUP mode and sizes markers from the caliber.
        liveGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                groupColorSelected = false;
                zeroColorSelected = false;
                markerColor.setVisibility(VISIBLE);
                groupNumberText.setText(displayStrings[0]);
                onOffState = !onOffState;
                if (onOffState) {
                    onOff.setText("  ON  ");
                    onOff.setTypeface(robotoMedium);
                    onOff1.setText("  OFF  ");
                    onOff1.setTypeface(robotoRegular);
                    onOff1State = false;
                    // The group bar marker uses the same colour table as the grouping rows, offset
                    // by currentDivetColor.
                    groupDivet.setImageDrawable(getDrawable(getDivetColorInteger(groupCount)));
                    if (!hasReferenceDistance) {
                        currentMode = mMode.REFERENCE;

                        referenceBarText.setText("  Mark Reference Point 1  ");
                        setupCaliberPicker();

                        currentGroup = new ArrayList<>();
                        groups = new ArrayList<>();
                        groupMarkers = new ArrayList<>();
                        shotCount = 0;
                        groupCount = 0;
                        clearZeroDisplay();
                        divets = new ArrayList<>();
                        toggleMarkGroup(false);
                    } else {
                        currentMode = mMode.GROUP;

                        //  clear out the current group points
                        shotCount = 0;
                        groupCount = 0;
                        currentGroup = new ArrayList<>();
                        groups = new ArrayList<>();
                        groupMarkers = new ArrayList<>();
                        groupingBar.setVisibility(VISIBLE);
                        divets = new ArrayList<>();

                        // With a known scale the marker matches the caliber: radius in inches
                        // divided by inches per pixel.
                        radius = getCurrentMeasuredRadius();

                        clearZeroDisplay();
                    }
                } else {
                    onOff.setText("  OFF  ");
                    onOff.setTypeface(robotoRegular);
                    clearGroupingDisplay();
                    clearReference();
                    referenceBar.setVisibility(GONE);
                }
                // Runs after either branch: once both toggles are off, the reference is forgotten
                // and the dp-based marker radius returns.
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

        // Toggles zeroing, forcing grouping off. Without a reference it enters REFERENCE_ZERO and
        // opens the caliber picker; with one it enters ZERO mode with an empty zero list and
        // caliber-sized markers.
        zero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                groupColorSelected = false;
                zeroColorSelected = false;
                onOff1State = !onOff1State;
                if (onOff1State) {
                    onOff1.setText("  ON  ");
                    onOff1.setTypeface(robotoMedium);
                    onOff.setText("  OFF  ");
                    onOff.setTypeface(robotoRegular);
                    onOffState = false;

                    clearGroupingDisplay();
                    divets = new ArrayList<>();
                    imageView.invalidate();
                    toggleMarkGroup(false);

                    zeroBarText.setText("     Mark Aimpoint     ");
                    zeroUndo.setVisibility(VISIBLE);

                    if (!hasReferenceDistance) {
                        hasAimpoint = false;

                        currentMode = mMode.REFERENCE_ZERO;

                        referenceBarText.setText("  Mark Reference Point 1  ");
                        setupCaliberPicker();
                    } else {
                        zeroBar.setVisibility(VISIBLE);
                        currentMode = mMode.ZERO;
                        currentZero = null;
                        hasRound = false;
                        zeroes = new ArrayList<>();
                        hasAimpoint = false;
                        radius = getCurrentMeasuredRadius();
                    }
                } else {    //  toggle off

                    onOff1.setText("  OFF  ");
                    onOff1.setTypeface(robotoRegular);
                    clearZeroDisplay();
                    clearReference();
                    referenceBar.setVisibility(GONE);
                    shotCount = 0;
                    divets = new ArrayList<>();
                }
                if (!onOffState && !onOff1State) {
                    currentMode = mMode.MARK;
                    toggleMarkGroup(true);

                    hasReferenceDistance = false;
                    radius = Utilities.dpToPixels(RADIUS_FLOAT, context) * radiusFactor;
                    clearReference();
                }
                clearDropDown();
            }
        });

        newSession = (LinearLayout) findViewById(R.id.new_session);

        // Sets the session button label and mode from the album tag; onResume repeats this check
        // each time the screen returns.
        String thisAlbumTag = Utilities.getPrefs("albumtag", "none", context);
        if (!thisAlbumTag.equalsIgnoreCase("none")) {
            newSessionText.setText(" Edit Session  ");
            sessionIsLive = true;
        } else {
            newSessionText.setText("  New Session  ");
            sessionIsLive = false;
        }

        // With a live album the button opens AlbumActivity in edit mode; otherwise it first clears
        // all markings, groups, zeroes and the reference, then opens AlbumActivity.
        newSession.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sessionIsLive) {
                    Intent intent = new Intent(context, AlbumActivity.class);
                    intent.putExtra("edit", true);
                    startActivity(intent);
                } else {
                    divets = new ArrayList<>();
                    clearGroupingDisplay();
                    clearZeroDisplay();
                    currentMode = mMode.MARK;
                    onOff.setText("  OFF  ");
                    onOff.setTypeface(robotoRegular);
                    onOff1.setText("  OFF  ");
                    onOff1.setTypeface(robotoRegular);
                    toggleMarkGroup(true);
                    hasReferenceDistance = false;
                    referenceBar.setVisibility(GONE);
                    imageView.invalidate();

                    Intent intent = new Intent(context, AlbumActivity.class);
                    startActivity(intent);
                }
            }
        });

        exit = (ImageButton) findViewById(R.id.exit);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionDropdown.setVisibility(GONE);
                modes.setVisibility(VISIBLE);
                fog.setVisibility(GONE);
                disableTouch = false;
            }
        });

        ImageButton auto = (ImageButton) findViewById(R.id.auto);
        auto.setVisibility(GONE);

        String size = Utilities.getSizeName(context);

        int snapAutoPx = 0;
        // Small and normal screens get a 30 dp icon; other sizes get 45 dp.
        if (size.equalsIgnoreCase("small") || size.equalsIgnoreCase("normal")) {
            snapAutoPx = (int) Utilities.dpToPixels(30f, this);
        } else {
            snapAutoPx = (int) Utilities.dpToPixels(45f, this);
        }
        Glide.with(this)
                .load(R.drawable.auto)
                .override(snapAutoPx, snapAutoPx)
                .into(auto);
        auto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Returns to plain marking: both toggles off, grouping, zeroing, reference and free marks
     * cleared, and the radius reset to the dp base times the current size factor.
     */
    private void markGroupFunctions() {
        markerColor.setVisibility(VISIBLE);
        groupColorSelected = false;
        zeroColorSelected = false;
        currentMode = mMode.MARK;
        onOff.setText("  OFF  ");
        onOff1.setText("  OFF  ");
        onOffState = false;
        onOff1State = false;
        toggleMarkGroup(true);
        clearGroupingDisplay();
        referenceBar.setVisibility(GONE);
        clearZeroDisplay();
        shotCount = 0;
        clearReference();
        clearDropDown();
        radius = Utilities.dpToPixels(RADIUS_FLOAT, context) * radiusFactor;
    }

    /**
     * Maps the "colorselection" preference (default 1) to a text colour: 1 black, 2 red, 3 blue,
     * anything else white.
     */
    private int getMarkupColorInt() {
        int color = Color.WHITE;
        int selection = Utilities.getPrefs("colorselection", 1, context);
        switch (selection) {
            case 1:
                color = Color.BLACK;
                break;
            case 2:
                color = Color.RED;
                break;
            case 3:
                color = Color.BLUE;
                break;
        }
        return color;
    }

    /**
     * Returns a marker drawable for index plus the colour offset, cycling every five: red, orange,
     * blue, green, purple. Index 2 with offset 4 gives 6, which is orange; sums outside 0 to 9
     * return 0.
     */
    private int getDivetColorInteger(int index) {
        int color = 0;

        switch (index + currentDivetColor) {
            case 0:
            case 5:
                color = R.drawable.red_marker;
                break;
            case 1:
            case 6:
                color = R.drawable.orange_marker;
                break;
            case 2:
            case 7:
                color = R.drawable.blue_marker;
                break;
            case 3:
            case 8:
                color = R.drawable.green_marker;
                break;
            case 4:
            case 9:
                color = R.drawable.purple_marker;
                break;
        }

        return color;
    }

    /**
     * Closes the dropdown; the fog and the touch block stay up only in the reference modes.
     */
    private void clearDropDown() {
        actionDropdown.setVisibility(GONE);
        modes.setVisibility(VISIBLE);
        //  keep the fog while a reference is being marked
        if (currentMode != mMode.REFERENCE && currentMode != mMode.REFERENCE_ZERO) {
            fog.setVisibility(GONE);
            disableTouch = false;
        }
    }

    /**
     * Forgets the reference points and the known-scale flag, and hides the caliber picker;
     * referenceInchesPerPixel itself is kept.
     */
    private void clearReference() {
        referencePointHolder = new ArrayList<>();
        referencePointCount = 0;
        hasReferenceDistance = false;

        caliberPickerLayout.setVisibility(GONE);
    }

    /**
     * Resets zeroing state and hides the zero bars and all four round rows; it also clears
     * shotCount and the free marks.
     */
    private void clearZeroDisplay() {
        currentZero = null;
        hasRound = false;
        hasAimpoint = false;
        zeroes = new ArrayList<>();

        zeroBar.setVisibility(GONE);
        zeroResultsBar.setVisibility(GONE);
        zeroTexts.setVisibility(GONE);
        zeroPointCount = 0;
        zeroesCount = 0;

        round1.setVisibility(GONE);
        round2.setVisibility(GONE);
        round3.setVisibility(GONE);
        round4.setVisibility(GONE);

        shotCount = 0;
        divets = new ArrayList<>();
    }

    /**
     * Resets all grouping state and hides the grouping rows and bar; it also clears the free
     * marks, resets the metric label, and invalidates so the overlay redraws without them.
     */
    private void clearGroupingDisplay() {
        //  clear out the current group points
        currentGroup = new ArrayList<>();
        groups = new ArrayList<>();
        groupMarkers = new ArrayList<>();
        if (currentMode != mMode.MARK) {
            shotCount = 0;
        }
        groupCount = 0;
        groupingTexts.setVisibility(GONE);
        group1.setVisibility(GONE);
        group2.setVisibility(GONE);
        group3.setVisibility(GONE);
        group4.setVisibility(GONE);
        groupingBar.setVisibility(GONE);
        shotCount = 0;
        divets = new ArrayList<>();
        metric.setText(getStringForValue(0));

        imageView.invalidate();
    }

    private void showReferenceBar() {
        referenceBar.setVisibility(VISIBLE);
    }

    /**
     * baseRadius is captured once here from RADIUS_FLOAT. Each size button stores its factor but
     * changes radius only in MARK mode, because the other modes use the caliber-derived radius;
     * the factor takes effect on the next return to MARK. With a 7.5 px base, 3x gives 22.5 px.
     */
    private void setupMarkerSizeSelector() {
        final float baseRadius = Utilities.dpToPixels(RADIUS_FLOAT, context);
        markerSizeText = (TextView) findViewById(R.id.marker_size_text);
        markerSizeText.setTypeface(robotoLight);
        xOne = (Button) findViewById(R.id.x1);
        xOne.setTypeface(robotoLight);
        xOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markerSizeExtended.setVisibility(GONE);
                markerSize.setVisibility(VISIBLE);
                radiusFactor = 1f;
                if (currentMode == mMode.MARK) radius = baseRadius * radiusFactor;
                markerSizeText.setText("  1x  ");
            }
        });

        xTwo = (Button) findViewById(R.id.x2);
        xTwo.setTypeface(robotoLight);
        xTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markerSizeExtended.setVisibility(GONE);
                markerSize.setVisibility(VISIBLE);
                radiusFactor = 2f;
                if (currentMode == mMode.MARK) radius = baseRadius * radiusFactor;
                markerSizeText.setText("  2x  ");
            }
        });
        xThree = (Button) findViewById(R.id.x3);
        xThree.setTypeface(robotoLight);
        xThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markerSizeExtended.setVisibility(GONE);
                markerSize.setVisibility(VISIBLE);
                radiusFactor = 3f;
                if (currentMode == mMode.MARK) radius = baseRadius * radiusFactor;
                markerSizeText.setText("  3x  ");
            }
        });
        xFour = (Button) findViewById(R.id.x4);
        xFour.setTypeface(robotoLight);
        xFour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markerSizeExtended.setVisibility(GONE);
                markerSize.setVisibility(VISIBLE);
                radiusFactor = 4f;
                if (currentMode == mMode.MARK) radius = baseRadius * radiusFactor;
                markerSizeText.setText("  4x  ");
            }
        });
    }

    /**
     * Each colour button sets currentDivetColor to a fixed index 0 to 4; setDivet then shows that
     * index's drawable, and the group bar marker is refreshed for the current groupCount.
     */
    private void setupDivets() {
        int divetPx = (int) Utilities.dpToPixels(10f, this);
        divetMarkerColor.setBackground(getDrawable(R.drawable.red_marker));

        divet = (ImageButton) findViewById(R.id.divet);
        divet.setBackground(getDrawable(R.drawable.red_marker));

        divetBrown = (ImageButton) findViewById(R.id.divetbrown);
        divetBrown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentDivetColor = 0;
                setDivet(currentDivetColor, divetPx);
                groupDivet.setImageResource(getDivetColorInteger(groupCount));
            }
        });

        divetBlue = (ImageButton) findViewById(R.id.divetblue);
        divetBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentDivetColor = 1;
                setDivet(currentDivetColor, divetPx);
                groupDivet.setImageResource(getDivetColorInteger(groupCount));
            }
        });

        divetRed = (ImageButton) findViewById(R.id.divetred);
        divetRed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentDivetColor = 2;
                setDivet(currentDivetColor, divetPx);
                groupDivet.setImageResource(getDivetColorInteger(groupCount));
            }
        });

        divetGreen = (ImageButton) findViewById(R.id.divetgreen);
        divetGreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentDivetColor = 3;
                setDivet(currentDivetColor, divetPx);
                groupDivet.setImageResource(getDivetColorInteger(groupCount));
            }
        });

        divetYellow = (ImageButton) findViewById(R.id.divetyellow);
        divetYellow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentDivetColor = 4;
                setDivet(currentDivetColor, divetPx);
                groupDivet.setImageResource(getDivetColorInteger(groupCount));
            }
        });
    }

    /**
     * Collapses the colour row back to its single swatch, shows the chosen drawable on every
     * swatch, and refreshes the grouping and zero row markers, whose colours depend on
     * currentDivetColor.
     */
    private void setDivet(int index, int divetPx) {
        int drawable = 0;

        switch (index) {
            case 0:
                drawable = R.drawable.red_marker;
                break;
            case 1:
                drawable = R.drawable.orange_marker;
                break;
            case 2:
                drawable = R.drawable.blue_marker;
                break;
            case 3:
                drawable = R.drawable.green_marker;
                break;
            case 4:
                drawable = R.drawable.purple_marker;
                break;
        }
        divet.setBackground(getDrawable(drawable));
        markGroupExtended.setVisibility(GONE);
        markerColor.setVisibility(VISIBLE);
        divetMarkerColor.setBackground(getDrawable(drawable));
        groupDivet.setBackground(getDrawable(drawable));

        setupGroupTextDivets();
        setupZeroTextDivets();
    }

    /**
     * Row n's marker uses getDivetColorInteger(n - 1), the same offset the zero drawing uses for
     * filed zero n.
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
     * Binds the image view on every content change, limits zoom to 1x through 8x, and routes each
     * confirmed single tap to the current mode's handler unless the fog has blocked touch.
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        imageView = (ImageViewTouch) findViewById(R.id.imageview);
        imageView.setMaxScale(8f);
        imageView.setMinScale(1f);
        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_IF_BIGGER);
        Log.d("trackingz", Float.toString(imageView.getX()) + "  " + Float.toString(imageView.getScale()));
        imageView.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
            @Override
            public void onSingleTapConfirmed(MotionEvent event) {
                if (!disableTouch) {
                    switch (currentMode) {
                        case MARK:
                            handleMarking(event);
                            break;
                        case REFERENCE:
                            markReferenceDistance(event);
                            break;
                        case REFERENCE_ZERO:
                            markReferenceDistance(event);
                            break;
                        case GROUP:
                            handleGrouping(event);
                            break;
                        case ZERO:
                            handleZero(event);
                            break;
                    }
                }
            }
        });
        imageView.setDoubleTapListener(new ImageViewTouch.OnImageViewTouchDoubleTapListener() {
            @Override
            public void onDoubleTap() {
                Log.d("trackingz", "dt" + Float.toString(imageView.getX()) + "  " + Float.toString(imageView.getScale()));
            }
        });
        imageView.setOnDrawableChangedListener(new ImageViewTouchBase.OnDrawableChangeListener() {
            @Override
            public void onDrawableChanged(Drawable drawable) {
                Log.d("trackingz", Float.toString(imageView.getX()) + "  " + Float.toString(imageView.getScale()));
            }
        });
        // Starts polling. When the timer finishes, onFinish calls getFrame if a camera was found,
        // and each load callback re-arms mSync until killSwitch is set.
        mSync = new SyncTimer(this, 10, 10);
        Log.d("msync", "starting jpeg stream");
        mSync.sync();
    }

    /**
     * Round rows 1 to 4 each hold elevation and windage arrows and texts; setPriorZeroView shows
     * one arrow of each pair according to the offset's sign.
     */
    private LinearLayout zeroTexts;

    private ImageView zeroTextDivet1;
    private LinearLayout round1;
    private FrameLayout elevationUp1;
    private FrameLayout elevationDown1;
    private TextView round1ElevationText;
    private FrameLayout windageRight1;
    private FrameLayout windageLeft1;
    private TextView round1WindageText;

    private LinearLayout round2;
    private ImageView zeroTextDivet2;
    private FrameLayout elevationUp2;
    private FrameLayout elevationDown2;
    private TextView round2ElevationText;
    private FrameLayout windageRight2;
    private FrameLayout windageLeft2;
    private TextView round2WindageText;

    private LinearLayout round3;
    private ImageView zeroTextDivet3;
    private FrameLayout elevationUp3;
    private FrameLayout elevationDown3;
    private TextView round3ElevationText;
    private FrameLayout windageRight3;
    private FrameLayout windageLeft3;
    private TextView round3WindageText;

    private LinearLayout round4;
    private ImageView zeroTextDivet4;
    private FrameLayout elevationUp4;
    private FrameLayout elevationDown4;
    private TextView round4ElevationText;
    private FrameLayout windageRight4;
    private FrameLayout windageLeft4;
    private TextView round4WindageText;

    /**
     * Binds the four round rows and colours their texts with the markup colour preference.
     */
    public void setupZeroTextViews() {
        int color = getMarkupColorInt();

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
        round1ElevationText.setTextColor(color);
        round1WindageText.setTextColor(color);

        round2 = (LinearLayout) findViewById(R.id.round_2);
        zeroTextDivet2 = (ImageView) findViewById(R.id.zero_text_divet_2);
        elevationUp2 = (FrameLayout) findViewById(R.id.elevation_up_2);
        elevationDown2 = (FrameLayout) findViewById(R.id.elevation_down_2);
        round2ElevationText = (TextView) findViewById(R.id.round_2_elevation_text);
        windageRight2 = (FrameLayout) findViewById(R.id.windage_right_2);
        windageLeft2 = (FrameLayout) findViewById(R.id.windage_left_2);
        round2WindageText = (TextView) findViewById(R.id.round_2_windage_text);
        round2WindageText.setTypeface(robotoRegular);
        round2ElevationText.setTextColor(color);
        round2WindageText.setTextColor(color);

        round3 = (LinearLayout) findViewById(R.id.round_3);
        zeroTextDivet3 = (ImageView) findViewById(R.id.zero_text_divet_3);
        elevationUp3 = (FrameLayout) findViewById(R.id.elevation_up_3);
        elevationDown3 = (FrameLayout) findViewById(R.id.elevation_down_3);
        round3ElevationText = (TextView) findViewById(R.id.round_3_elevation_text);
        windageRight3 = (FrameLayout) findViewById(R.id.windage_right_3);
        windageLeft3 = (FrameLayout) findViewById(R.id.windage_left_3);
        round3WindageText = (TextView) findViewById(R.id.round_3_windage_text);
        round3WindageText.setTypeface(robotoRegular);
        round3ElevationText.setTextColor(color);
        round3WindageText.setTextColor(color);

        round4 = (LinearLayout) findViewById(R.id.round_4);
        zeroTextDivet4 = (ImageView) findViewById(R.id.zero_text_divet_4);
        elevationUp4 = (FrameLayout) findViewById(R.id.elevation_up_4);
        elevationDown4 = (FrameLayout) findViewById(R.id.elevation_down_4);
        round4ElevationText = (TextView) findViewById(R.id.round_4_elevation_text);
        windageRight4 = (FrameLayout) findViewById(R.id.windage_right_4);
        windageLeft4 = (FrameLayout) findViewById(R.id.windage_left_4);
        round4WindageText = (TextView) findViewById(R.id.round_4_windage_text);
        round4WindageText.setTypeface(robotoRegular);
        round4ElevationText.setTextColor(color);
        round4WindageText.setTextColor(color);
    }

    /**
     * Binds the four grouping rows and colours their texts with the markup colour preference.
     */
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

        int color = getMarkupColorInt();

        group1Text.setTextColor(color);
        group2Text.setTextColor(color);
        group3Text.setTextColor(color);
        group3Text.setTextColor(color);
        group1Metric.setTextColor(color);
        group2Metric.setTextColor(color);
        group3Metric.setTextColor(color);
        group4Metric.setTextColor(color);
    }

    /**
     * Fills only the row for the newest filed zero: zeroesCount k fills row k from zeroes[k - 1].
     * Counts outside 1 to 4 change nothing.
     */
    public void showPriorZeroTextViews() {
        switch(zeroesCount) {
            case 1:
                setPriorZeroView(
                        0, round1, elevationUp1, elevationDown1, round1ElevationText,
                        windageRight1, windageLeft1, round1WindageText);
                break;
            case 2:
                setPriorZeroView(
                        1, round2, elevationUp2, elevationDown2, round2ElevationText,
                        windageRight2, windageLeft2, round2WindageText);
                break;
            case 3:
                setPriorZeroView(
                        2, round3, elevationUp3, elevationDown3, round3ElevationText,
                        windageRight3, windageLeft3, round3WindageText);
                break;
            case 4:
                setPriorZeroView(
                        3, round4, elevationUp4, elevationDown4, round4ElevationText,
                        windageRight4, windageLeft4, round4WindageText);
                break;
        }
    }

    /**
     * Refills every row from 1 through zeroesCount, so all filed zeroes pick up a changed colour
     * or unit setting on resume.
     */
    public void showPriorZeroTextViewsForMarkupUpdate() {
        switch(zeroesCount) {
            case 1:
                setPriorZeroView(
                        0, round1, elevationUp1, elevationDown1, round1ElevationText,
                        windageRight1, windageLeft1, round1WindageText);
                break;
            case 2:
                setPriorZeroView(
                        0, round1, elevationUp1, elevationDown1, round1ElevationText,
                        windageRight1, windageLeft1, round1WindageText);
                setPriorZeroView(
                        1, round2, elevationUp2, elevationDown2, round2ElevationText,
                        windageRight2, windageLeft2, round2WindageText);
                break;
            case 3:
                setPriorZeroView(
                        0, round1, elevationUp1, elevationDown1, round1ElevationText,
                        windageRight1, windageLeft1, round1WindageText);
                setPriorZeroView(
                        1, round2, elevationUp2, elevationDown2, round2ElevationText,
                        windageRight2, windageLeft2, round2WindageText);
                setPriorZeroView(
                        2, round3, elevationUp3, elevationDown3, round3ElevationText,
                        windageRight3, windageLeft3, round3WindageText);
                break;
            case 4:
                setPriorZeroView(
                        0, round1, elevationUp1, elevationDown1, round1ElevationText,
                        windageRight1, windageLeft1, round1WindageText);
                setPriorZeroView(
                        1, round2, elevationUp2, elevationDown2, round2ElevationText,
                        windageRight2, windageLeft2, round2WindageText);
                setPriorZeroView(
                        2, round3, elevationUp3, elevationDown3, round3ElevationText,
                        windageRight3, windageLeft3, round3WindageText);
                setPriorZeroView(
                        3, round4, elevationUp4, elevationDown4, round4ElevationText,
                        windageRight4, windageLeft4, round4WindageText);
                break;
        }
    }

    private LinearLayout groupingTexts;
    private LinearLayout group1;
    private TextView group1Text;
    private ImageView group1Divet;
    private TextView group1Metric;
    private LinearLayout group2;
    private TextView group2Text;
    private ImageView group2Divet;
    private TextView group2Metric;
    private LinearLayout group3;
    private TextView group3Text;
    private ImageView group3Divet;
    private TextView group3Metric;
    private LinearLayout group4;
    private TextView group4Text;
    private ImageView group4Divet;
    private TextView group4Metric;

    /**
     * Fills only the row of the most recently filed group (row groupCount from
     * groupMarkers[groupCount - 1]); the container is made visible when the first group is filed.
     */
    public void showPriorGroupTextViews() {
        int color = getMarkupColorInt();
        if (groupCount == 1) {
            groupingTexts.setVisibility(VISIBLE);
            group1.setVisibility(VISIBLE);
            String[] strings = getDisplayStrings(0);
            group1Text.setText(strings[0]);
            group1Metric.setText(strings[1]);
            group1Text.setTextColor(color);
            group1Metric.setTextColor(color);
        }
        if (groupCount == 2) {
            group2.setVisibility(VISIBLE);
            String[] strings = getDisplayStrings(1);
            group2Text.setText(strings[0]);
            group2Metric.setText(strings[1]);
            group2Text.setTextColor(color);
            group2Metric.setTextColor(color);
        }
        if (groupCount == 3) {
            group3.setVisibility(VISIBLE);
            String[] strings = getDisplayStrings(2);
            group3Text.setText(strings[0]);
            group3Metric.setText(strings[1]);
            group3Text.setTextColor(color);
            group3Metric.setTextColor(color);
        }
        if (groupCount == 4) {
            group4.setVisibility(VISIBLE);
            String[] strings = getDisplayStrings(3);
            group4Text.setText(strings[0]);
            group4Metric.setText(strings[1]);
            group4Text.setTextColor(color);
            group4Metric.setTextColor(color);
        }
    }

    /**
     * Refills every filed group's row so colour and unit changes made elsewhere apply on resume.
     */
    private void showPriorGroupTextViewsForMarkup() {
        int color = getMarkupColorInt();
        switch (groupCount) {
            case 1:
                showPriorGroupTextView(0, color, group1, group1Text, group1Metric);
                break;
            case 2:
                showPriorGroupTextView(0, color, group1, group1Text, group1Metric);
                showPriorGroupTextView(1, color, group2, group2Text, group2Metric);
                break;
            case 3:
                showPriorGroupTextView(0, color, group1, group1Text, group1Metric);
                showPriorGroupTextView(1, color, group2, group2Text, group2Metric);
                showPriorGroupTextView(2, color, group3, group3Text, group3Metric);
                break;
            case 4:
                showPriorGroupTextView(0, color, group1, group1Text, group1Metric);
                showPriorGroupTextView(1, color, group2, group2Text, group2Metric);
                showPriorGroupTextView(2, color, group3, group3Text, group3Metric);
                showPriorGroupTextView(3, color, group4, group4Text, group4Metric);
                break;
        }
    }

    private void showPriorGroupTextView(int i, int color, LinearLayout group,
                                        TextView groupText,
                                        TextView groupMetric
    ) {
        group.setVisibility(VISIBLE);
        String[] strings = getDisplayStrings(i);
        groupText.setText(strings[0]);
        groupMetric.setText(strings[1]);
        groupText.setTextColor(color);
        groupMetric.setTextColor(color);
    }

    /**
     * Uses groupCount as the index, so it shows the label and spread of the group still being
     * shot; groupMarkers must already hold that entry.
     */
    private void showCurrentGroupTextView() {
        String[] strings = getDisplayStrings(groupCount);
        groupNumberText.setText(strings[0]);
        metric.setText(strings[1]);
    }

    /**
     * results holds elevation sign and text, then windage sign and text. Screen y grows downward,
     * so "+" elevation (round below the aim point) shows the up arrow, and "+" windage (round to
     * the right) shows the left arrow.
     */
    private void setPriorZeroView(int index, LinearLayout round,
                                  FrameLayout eUp, FrameLayout eDown, TextView elevationText,
                                  FrameLayout wRight, FrameLayout wLeft,  TextView windageText) {
        String[] results = getWindageAndElevationStrings(aimpoint, zeroes.get(index));
        int color = getMarkupColorInt();
        round.setVisibility(VISIBLE);
        if (results[0].equalsIgnoreCase("+")) {
            eDown.setVisibility(GONE);
            eUp.setVisibility(VISIBLE);
        } else {
            eDown.setVisibility(VISIBLE);
            eUp.setVisibility(GONE);
        }
        elevationText.setText(results[1]);
        elevationText.setTextColor(color);
        if (results[2].equalsIgnoreCase("+")) {
            wLeft.setVisibility(VISIBLE);
            wRight.setVisibility(GONE);
        } else {
            wLeft.setVisibility(GONE);
            wRight.setVisibility(VISIBLE);
        }
        windageText.setText(results[3]);
        windageText.setTextColor(color);
    }

    /**
     * Same arrow rules as setPriorZeroView, applied to the current round on the results bar.
     */
    private void showCurrentZeroText() {
        String[] results = getWindageAndElevationStrings(aimpoint, currentZero);
        if (results[0].equalsIgnoreCase("+")) {
            elevationDown.setVisibility(GONE);
            elevationUp.setVisibility(VISIBLE);
        } else {
            elevationDown.setVisibility(VISIBLE);
            elevationUp.setVisibility(GONE);
        }
        elevation.setText(results[1]);
        if (results[2].equalsIgnoreCase("+")) {
            windageLeft.setVisibility(VISIBLE);
            windageRight.setVisibility(GONE);
        } else {
            windageLeft.setVisibility(GONE);
            windageRight.setVisibility(VISIBLE);
        }
        windage.setText(results[3]);
    }

    /**
     * Offsets are round minus aim point in bitmap pixels. Aim point (100, 100), round (130, 80)
     * and 0.01 in per pixel give windage "+" 0.300 in and elevation "-" 0.200 in; a zero offset
     * counts as "+".
     */
    private String[] getWindageAndElevationStrings(GroupRender.PointHolder pHolder0, GroupRender.PointHolder pHolder1) {
        float xw = pHolder1.x - pHolder0.x;
        float ye = pHolder1.y - pHolder0.y;
        String xSign = xw < 0 ? "-" : "+";
        String ySign = ye < 0 ? "-" : "+";
        float absX = Math.abs(xw);
        float absY = Math.abs(ye);

        String xString = getStringForValue(absX * referenceInchesPerPixel);
        String yString = getStringForValue(absY * referenceInchesPerPixel);
        return new String[] {ySign, yString, xSign, xString};
    }

    /**
     * The spread is the distance between the group's two marker points times inches per pixel:
     * points (0, 0) and (30, 40) are 50 px apart, which at 0.02 in per pixel gives 1.000 in.
     * groupMarkers must hold an entry at index.
     */
    private String[] getDisplayStrings(int index) {
        String[] strings = new String[2];
        String s0 = displayStrings[index];
        String s1 = "";
        float dX = groupMarkers.get(index).p0.x - groupMarkers.get(index).p1.x;
        float dY = groupMarkers.get(index).p0.y - groupMarkers.get(index).p1.y;
        float distance = (float) Math.sqrt(dX * dX + dY * dY);
        s1 = getStringForValue(distance * referenceInchesPerPixel);
        strings = new String[]{s0, s1};
        return strings;
    }

    /**
     * Formats a length given in inches. Without a positive range the selection is forced to 0
     * (inches or millimetres by the "units" preference); selections 1 and 2 need a range. Any
     * other selection returns a single space.
     */
    private String getStringForValue(float value) {
        rangeToTarget = Utilities.getPrefs("rangetotarget", 0f, context);
        displayUnitSelection = Utilities.getPrefs("displayunitsselection", 0, context);
        hasRange = false;
        int selection = displayUnitSelection;
        if (rangeToTarget > 0) {
            hasRange = true;
        } else {
            selection = 0;
        }

        String stats = " ";
        switch (selection) {
            case 0:
                currentUnitSetting = Utilities.getPrefs("units", "English", context);

                if (currentUnitSetting.equalsIgnoreCase("English")) {
                    stats = String.format(" %2.3f", value) + " in  ";
                } else {
                    stats = String.format(" %2.3f", value / 0.0393701) + " mm  ";
                }
                break;
            case 1:
                // The range is multiplied by 36 inches per yard, so it is treated as yards; 1 in
                // at 100 yd is atan2(1, 3600), about 0.000278 rad, which gives 0.278 MILs.
                float milAngle = (float) Math.atan2(value, rangeToTarget * 36.0);
                float mils = milAngle * 1000;
                stats = String.format(" %.3f", mils) + " MILs ";
                break;
            case 2:
                double moaAngle = Math.atan2(value, rangeToTarget * 36.0);
                // Radians to degrees to minutes: 0.000278 rad is about 0.0159 degrees, which gives
                // 0.955 MoA.
                float mOA = (float) (moaAngle * 60.0 * 57.2957795);
                stats = String.format(" %.3f", mOA) + " MoA ";
                break;
        }
        return stats;
    }

    /**
     * Draws the free marks at the zoom-scaled radius; the reciprocal factors make markIVDivets
     * multiply by scale, so bitmap x 200 at scale 2 with xAdjustment 100 lands at screen x 500.
     */
    private void animateDivets(float scale, float x, float y, Canvas canvas) {
        if (shotCount == 0 && groupCount == 0)
            return;
        float newRadius = radius * scale;
        Log.d("passradius ", Float.toString(newRadius) + " " + Float.toString(radius));
        float scaleFactorX = 1 / scalerX;
        float scaleFactorY = 1 / scalerY;
        markIVDivets(divets, newRadius, scaleFactorX, scaleFactorY, xAdjustment, yAdjustment, canvas);
    }

    /**
     * The drawing methods index paints at 1 plus a colour offset plus a group or zero number, so
     * the list from generatePaints must cover those indices. Both local paints are fixed: white
     * fill for number labels and a black outline for group markers.
     */
    public void setPaints() {
        paints = Utilities.generatePaints(context);
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeWidth(2f);

        groupingPaint = new Paint();
        groupingPaint.setColor(Color.BLACK);
        groupingPaint.setStyle(Paint.Style.STROKE);
        groupingPaint.setStrokeWidth(4f);

    }

    /**
     * Draws each shot as a circle numbered in its group, with the two marker points of each group
     * outlined one pixel larger. Screen position is x + bitmap x times scale; the same scale is
     * used on both axes.
     */
    public void showGroups(float scale, float x, float y, Canvas canvas) {
        if (shotCount == 0 && groupCount == 0)
            return;
        float newRadius = radius * scale;

        textPaint.setTextSize(newRadius * 1.25f);
        //  draw the current group first
        if (shotCount > 0) {
            for (int i = 0; i < shotCount; i++) {
                float newX = x + currentGroup.get(i).x * scale;
                float newY = y + currentGroup.get(i).y * scale;
                canvas.drawCircle(newX, newY, newRadius, paints.get(groupCount + 1 + currentDivetColor));
                String text = Integer.toString(i + 1);
                Rect bounds = new Rect();
                textPaint.getTextBounds(text, 0, text.length(), bounds);
                canvas.drawText(text, newX - textPaint.measureText(text) / 2, newY + bounds.height() / 2, textPaint);
            }
        }

        // When shotCount is positive the last marker entry belongs to the current group; the guard
        // below stops it from being drawn while the current group is empty.
        int lastPosition = groupMarkers.size() - 1;
        float x0 = x + groupMarkers.get(lastPosition).p0.x * scale;
        float x1 = x + groupMarkers.get(lastPosition).p1.x * scale;
        float y0 = y + groupMarkers.get(lastPosition).p0.y * scale;
        float y1 = y + groupMarkers.get(lastPosition).p1.y * scale;

        if (shotCount > 0) {
            canvas.drawCircle(x0, y0, newRadius + 1, groupingPaint);
            canvas.drawCircle(x1, y1, newRadius + 1, groupingPaint);
        }

        if (groupCount > 0) {
            //  draw the completed groups and their grouping markers
            for (int n = 0; n < groupCount; n++) {
                List<PointHolder> thisGroup = groups.get(n);
                int listSize = thisGroup.size();
                for (int i = 0; i < listSize; i++) {
                    float newX = x + thisGroup.get(i).x * scale;
                    float newY = y + thisGroup.get(i).y * scale;
                    canvas.drawCircle(newX, newY, newRadius, paints.get(currentDivetColor + (n + 1)));
                    String text = Integer.toString(i + 1);
                    Rect bounds = new Rect();
                    textPaint.getTextBounds(text, 0, text.length(), bounds);
                    canvas.drawText(text, newX - textPaint.measureText(text) / 2, newY + bounds.height() / 2, textPaint);
                }
                float scaledX0 = x + groupMarkers.get(n).p0.x * scale;
                float scaledX1 = x + groupMarkers.get(n).p1.x * scale;
                float scaledY0 = y + groupMarkers.get(n).p0.y * scale;
                float scaledY1 = y + groupMarkers.get(n).p1.y * scale;
                canvas.drawCircle(scaledX0, scaledY0, newRadius + 1, groupingPaint);
                canvas.drawCircle(scaledX1, scaledY1, newRadius + 1, groupingPaint);
            }
        }
    }

    /**
     * Converts each stored mark to screen coordinates (bitmap value divided by the reciprocal
     * factor, plus the offset), then draws a circle in the mark's own colour with its 1-based
     * number centred by text width and bound height.
     */
    public void markIVDivets(List<GroupRender.DivetHolder> divets, float newRadius, float factorX, float factorY, float x, float y, Canvas canvas) {
        List<GroupRender.DivetHolder> scaledDivets = new ArrayList<>();

        //  draw the divets
        if (divets != null) {
            for (int i = 0; i < divets.size(); i++) {
                scaledDivets.add(new GroupRender.DivetHolder(
                        divets.get(i).x / factorX + x,
                        divets.get(i).y / factorY + y,
                        divets.get(i).colorSelection
                ));
            }
        }
        textPaint.setTextSize(newRadius * 1.25f);
        if (scaledDivets != null) {
            for (int i = 0; i < scaledDivets.size(); i++) {
                float newX = scaledDivets.get(i).x;
                float newY = scaledDivets.get(i).y;
                canvas.drawCircle(newX, newY, newRadius, paints.get(scaledDivets.get(i).colorSelection + 1));

                String text = Integer.toString(i + 1);
                Rect bounds = new Rect();
                textPaint.getTextBounds(text, 0, text.length(), bounds);
                canvas.drawText(text, newX -textPaint.measureText(text) / 2, newY + bounds.height() / 2, textPaint);
            }
        }
    }

    /**
     * Flips the overlay on or off and swaps the button image; invalidating either way makes the
     * matrix listener run, so it draws or skips the overlay.
     */
    public void toggleMarkings() {
        markingsOn = !markingsOn;
        if (!markingsOn) {
            blank.setBackground(getResources().getDrawable(R.drawable.show_markers_hidden));
            imageView.invalidate();
        } else {
            blank.setBackground(getResources().getDrawable(R.drawable.show_markers_hide));
            //  redraw the markers
            imageView.invalidate();
        }
    }

    /**
     * Undoes the last step of the current mode. MARK drops the last mark; the reference modes drop
     * the last point and reset the prompt; GROUP drops the last shot and recomputes the group
     * markers; ZERO works in two stages.
     */
    public void handleUndo() {
        switch (currentMode) {
            case MARK:
                if (shotCount == 0) {
                    return;
                }
                shotCount--;
                divets.remove(divets.size() - 1);
                break;
            case REFERENCE:
                if (referencePointCount == 0) {
                    return;
                }
                referencePointCount--;
                referencePointHolder.remove(referencePointHolder.size() - 1);
                switch (referencePointCount) {
                    case 0:
                        referenceBarText.setText("  Mark Reference Point 1  ");
                        break;
                    case 1:
                        referenceBarText.setText("  Mark Reference Point 2  ");
                        break;
                }
                break;
            case REFERENCE_ZERO:
                if (referencePointCount == 0) {
                    return;
                }
                referencePointCount--;
                referencePointHolder.remove(referencePointHolder.size() - 1);
                switch (referencePointCount) {
                    case 0:
                        referenceBarText.setText("  Mark Reference Point 1  ");
                        break;
                    case 1:
                        referenceBarText.setText("  Mark Reference Point 2  ");
                        break;
                }
                break;
            case GROUP:
                if (shotCount == 0) {
                    return;
                }
                shotCount--;
                // Markers are rebuilt from what remains: going to zero shots removes this group's
                // entry, one shot marks the same point twice, two shots mark both, and more use
                // Utilities.getGrouping; for example undoing from three shots to two marks shots 1
                // and 2.
                currentGroup.remove(currentGroup.size() - 1);
                if (shotCount == 0) {
                    groupMarkers.remove(groupCount);
                }
                if (shotCount == 1) {
                    groupMarkers.set(groupCount, new GroupRender.GroupMarkers(
                            currentGroup.get(0),
                            currentGroup.get(0)));
                } else if (shotCount == 2) {
                    groupMarkers.set(groupCount, new GroupRender.GroupMarkers(
                            currentGroup.get(0),
                            currentGroup.get(1)));
                } else if (shotCount > 2) {
                    List<GroupRender.PointHolder> groupingPoints = Utilities.getGrouping(currentGroup);
                    groupMarkers.set(groupCount, new GroupRender.GroupMarkers(
                            groupingPoints.get(0),
                            groupingPoints.get(1)));
                }
                if (shotCount == 0) {
                    groupNumberText.setText(displayStrings[groupCount]);
                    metric.setText(getStringForValue(0));
                } else {
                    showCurrentGroupTextView();
                }
                break;
            case ZERO:
                // Zero undo works in two stages. The first undo removes the round, and the next
                // one removes the aim point, unless filed zeroes still share it.
                if (!hasAimpoint) {
                    return;
                } else if (hasAimpoint && !hasRound) {
                    if (zeroesCount > 0) {
                        return;
                    }
                    aimpoint = null;
                    hasAimpoint = false;
                    zeroBarText.setText("  Mark Aim Point  ");
                    return;
                } else {
                    // Undoing a round reopens the zero bar asking for a round and keeps the aim
                    // point.
                    zeroResultsBar.setVisibility(View.GONE);
                    zeroBar.setVisibility(View.VISIBLE);
                    zeroBarText.setText("     Mark Round     ");
                    currentZero = null;
                    hasRound = false;
                }
                imageView.invalidate();
                break;
        }
        imageView.invalidate();
    }

    /**
     * Rebuilds the root frame's drawing cache so the capture is current, copies it into a new
     * bitmap, and hands it through MatrixHolder to the screenshot screen with caller code 4.
     */
    private void handleSnapshot() {
        FrameLayout screen = (FrameLayout) findViewById(R.id.root);
        screen.destroyDrawingCache();
        screen.buildDrawingCache();
        Bitmap bitMap = Bitmap.createBitmap(screen.getDrawingCache());
        MatrixHolder.getInstance().setBitmap(bitMap);
        Intent sendShot = new Intent(context, IPCamScreenShot.class);
        sendShot.putExtra("caller", 4);
        startActivity(sendShot);
    }

    /**
     * Rebuilds the camera menu, restarts polling if it was stopped, and refreshes the album label
     * and the grouping or zero rows so preference changes made elsewhere take effect.
     */
    @Override
    public void onResume() {
        super.onResume();
        int frameRate = Utilities.getPrefs("framerateselection", 0, context);

        if (cameraFound) {
            cameraSelect = new CameraSelect(cameraSelectorMenu, fog, context,
                    robotoLight, robotoMedium, JPGSimpleMarkingActivity.this);
        }

        if (cameraFound) {
            if (killSwitch) {
                killSwitch = false;
                mSync.sync();
            }

            noFeed.setVisibility(View.GONE);
        } else {
            noFeed.setVisibility(View.VISIBLE);
        }

        // Frame-rate selection 1 switches to the stream player and finishes this screen; setting
        // killSwitch keeps any pending load from re-arming the timer.
        if (frameRate == 1) {
            Intent mediaTest = new Intent(context, MediaTest.class);
            mediaTest.putExtra("camerafound", cameraFound);
            startActivity(mediaTest);
            killSwitch = true;
            finish();
        }

        // test albumtag
        String thisAlbumTag = Utilities.getPrefs("albumtag", "none", context);
        if (!thisAlbumTag.equalsIgnoreCase("none")) {
            newSessionText.setText(" Edit Album  ");
            sessionIsLive = true;
        } else {
            newSessionText.setText("  New Session  ");
            sessionIsLive = false;
        }

        if (currentMode == mMode.GROUP) {
            showPriorGroupTextViewsForMarkup();
        }

        if (currentMode == mMode.ZERO) {
            showPriorZeroTextViewsForMarkupUpdate();
        }

        // Fullscreen layout flags are applied again each time the screen returns.
        decorView.setSystemUiVisibility(uiOptions);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops polling once the current load completes; onResume restarts it.
        killSwitch = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        killSwitch = true;
        finish();
    }

    /**
     * Timer callback: with no camera, no frame is requested and polling stops.
     */
    @Override
    public void onFinish() {
        if (cameraFound) getFrame();
    }

    @Override
    public void onVidTick(long millisUntilFinished) {
        // The timer reports remaining milliseconds, which are turned into elapsed time. For
        // example, millisUntilFinished = 3,535,000 gives 65,000 ms, shown as 00:01:05.
        long elapsed = MAX_VIDEO_LENGTH - millisUntilFinished;
        long seconds = elapsed / 1000;
        // Elapsed seconds shown as hours, minutes and seconds, each two digits.
        String stringTime = String.format("%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, (seconds % 60));
        timer.setText("  " + stringTime + "  ");
    }

    @Override
    public void onVidFinish() {
    }

    @Override
    public void onTick(long l) {

    }

    /**
     * Loads the snapshot URL asynchronously. A success stamps the time in green, shows the frame
     * and re-arms polling; a failure turns the time red and retries after 500 ms, in both cases
     * only while killSwitch is clear.
     */
    public void getFrame() {
        Log.d("trackingzy", snapUrl);
        imageLoader.loadImage(snapUrl, new SimpleImageLoadingListener() {


        @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (cameraFound) {
                // Twelve-hour clock with an AM/PM marker.
                Format formatter = new SimpleDateFormat("hh:mm:ss a");
                String stringTime = formatter.format(new Date());
                feedsTime.setTextColor(Color.GREEN);
                feedsTime.setText(stringTime);
            }

            Log.d("trackingzy", "Frame ");
                setImage(false, loadedImage);
                if (!killSwitch) {
                    mSync.sync();
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                feedsTime.setTextColor(Color.RED);
                Log.d("trackingzy", "loading fail ");
                super.onLoadingFailed(imageUri, view, failReason);
                // Waits before retrying so that an unreachable camera is not polled in a tight
                // loop, without holding up the UI thread.
                feedsTime.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!killSwitch) {
                            mSync.sync();
                        }
                    }
                }, 500);

            }
        });
    }

    /**
     * Stores the frame for blink use and, for a non-null bitmap, installs the listeners that track
     * zoom and draw the overlay. It then sets the bitmap with the view's current display matrix.
     */
    public void setImage(boolean noCamera, Bitmap passBitmap) {

        this.passBitmap = passBitmap;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int dim = (int) (Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) / 0.55);
        if (noCamera) {
            dim = dim / 3;
        }

        if (passBitmap != null) {
            // Replaces the logging listener installed in onContentChanged with one that does
            // nothing.
            imageView.setOnDrawableChangedListener(new ImageViewTouchBase.OnDrawableChangeListener() {
                @Override
                public void onDrawableChanged(Drawable drawable) {
                }
            });

            // Runs on each redraw: stores scale and translation for tap mapping, then draws the
            // current mode's overlay unless markings are hidden.
            imageView.setMatrixListener(new ImageViewTouchBase.MatrixListener() {
                @Override
                public void passScaleAndTranslation(float scaleX, float scaleY, float x, float y, Canvas canvas) {
                    Log.d("trackingz", "listener " + Float.toString(scaleX) + " " + Float.toString(scaleY) + " " + Float.toString(x) + " " + Float.toString(y));
                    scalerX = scaleX;
                    scalerY = scaleY;
                    xAdjustment = x;
                    yAdjustment = y;

                    if (markingsOn) {
                        switch (currentMode) {
                            case MARK:
                                animateDivets(scaleX, x, y, canvas);
                                break;
                            case REFERENCE:
                                showReferencePoints(scaleX, x, y, canvas);
                                break;
                            case REFERENCE_ZERO:
                                showReferencePoints(scaleX, x, y, canvas);
                                break;
                            case GROUP:
                                showGroups(scaleX, x, y, canvas);
                                break;
                            case ZERO:
                                showZero(scaleX, x, y, canvas);
                                break;
                        }
                    }
                }
            });

            imageView.setBaseMatrixListener(new ImageViewTouchBase.BaseMatrixListener() {
                @Override
                public void passBaseScaleAndTranslation(float scaleX, float scaleY, float x, float y) {
                    Log.d("trackingz", "base listener " + Float.toString(scaleX) + " " + Float.toString(scaleY) + " " + Float.toString(x) + " " + Float.toString(y));
                    baseScaleX = scaleX;
                    baseScaleY = scaleY;
                    origX = x;
                    origY = y;
                }
            });

            matrix = imageView.getDisplayMatrix();
            Log.d("mmatrix", matrix.toString());

            if (matrix == null) {
                            imageView.setImageBitmap(passBitmap, null, -1, -1);
            } else {
                            imageView.setImageBitmap(passBitmap, matrix, -1, -1);
                            Log.d("onDrawz", "setimagebitmap");
            }
        }
    }

    /**
     * The first tap sets the aim point; each later tap sets or replaces the current round and
     * shows its offsets. A tap at (500, 300) with offsets (100, 50) and scale 2 maps to bitmap
     * (200, 125).
     */
    private void handleZero(MotionEvent event) {
        float bitX = (event.getX() - xAdjustment) / (scalerX);
        float bitY = (event.getY() - yAdjustment) / (scalerY);
        if (!hasAimpoint) {
            hasAimpoint = true;
            aimpoint = new GroupRender.PointHolder(bitX, bitY);
            zeroBarText.setText("     Mark Round     ");
        } else {
            currentZero = new GroupRender.PointHolder(bitX, bitY);
            zeroSet.setTextColor(Color.BLACK);
            zeroSet.setBackgroundColor(getResources().getColor(R.color.toolbar));
            zeroSet.setText(" ZERO ");
            zeroPointCount++;
            hasRound = true;
            zeroBar.setVisibility(View.GONE);
            zeroResultsBar.setVisibility(VISIBLE);
            zeroUndo.setVisibility(GONE);
            showCurrentZeroText();
        }

    }

    /**
     * Draws the aim point alone while waiting for a round. For each filed zero and the current
     * round it draws both points and an L-shaped path: vertical from the aim point to the round's
     * height, then horizontal to the round.
     */
    private void showZero(float scaleX, float x, float y, Canvas canvas) {
        float newRadius = radius * scaleX;
        Log.d("passradius", Float.toString(newRadius));
        if (aimpoint == null)
            return;

        if (hasAimpoint && !hasRound) {
            // A waiting aim point takes the colour of the next zero number, so it matches the
            // round that will be filed with it.
            canvas.drawCircle(x + aimpoint.x * scaleX, y + aimpoint.y * scaleX, newRadius, paints.get(zeroesCount + 1 + currentDivetColor));
        }

        if (zeroesCount > 0) {
            float ax = x + aimpoint.x * scaleX;
            float ay = y + aimpoint.y * scaleX;
            for (int i = 0; i < zeroesCount; i++) {
                canvas.drawCircle(ax, ay, newRadius, paints.get(i + 1 + currentDivetColor));
                float rx = x + zeroes.get(i).x * scaleX;
                float ry = y + zeroes.get(i).y * scaleX;
                canvas.drawCircle(rx, ry, newRadius, paints.get(i + 1 + currentDivetColor));

                canvas.drawLine(ax, ay, ax, ry, paints.get(i + 1 + currentDivetColor));
                canvas.drawLine(ax, ry, rx, ry, paints.get(i + 1 + currentDivetColor));
            }
        }

        if (hasRound) {
            int paintIndex = zeroesCount + 1 + currentDivetColor;
            float ax = x + aimpoint.x * scaleX;
            float ay = y + aimpoint.y * scaleX;
            canvas.drawCircle(ax, ay, newRadius, paints.get(paintIndex));
            float rx = x + currentZero.x * scaleX;
            float ry = y + currentZero.y * scaleX;
            canvas.drawCircle(rx, ry, newRadius, paints.get(paintIndex));

            canvas.drawLine(ax, ay, ax, ry, paints.get(paintIndex));
            canvas.drawLine(ax, ry, rx, ry, paints.get(paintIndex));

        }
        imageView.invalidate();
    }

    /**
     * Reference points use a fixed 20 px radius at any zoom and the markup colour preference; with
     * two points a line joins them.
     */
    private void showReferencePoints(float scaleX, float x, float y, Canvas canvas) {
        Paint paint = Utilities.getPaint(Utilities.getPrefs("colorselection", 1, context));
        float newRadius = 20;
        Log.d("passradius", Float.toString(newRadius));

        switch (referencePointCount) {
            case 1:

                float ax = x + referencePointHolder.get(0).x * scaleX;
                float ay = y + referencePointHolder.get(0).y * scaleX;

                canvas.drawCircle(ax, ay, newRadius, paint);

                imageView.invalidate();
                break;
            case 2:

                ax = x + referencePointHolder.get(0).x * scaleX;
                ay = y + referencePointHolder.get(0).y * scaleX;

                canvas.drawCircle(ax, ay, newRadius, paint);

                float ax0 = x + referencePointHolder.get(1).x * scaleX;
                float ay0 = y + referencePointHolder.get(1).y * scaleX;
                canvas.drawCircle(ax0, ay0, newRadius, paint);

                canvas.drawLine(ax, ay, ax0, ay0, paint);

                imageView.invalidate();
                break;
        }
    }

    /**
     * Adds the tapped point. On the second tap the pixel distance is computed: (10, 10) and (40,
     * 50) are 50 px apart. Set is shown as active only at exactly two points; further taps add
     * points, but the distance keeps using the first two.
     */
    private void markReferenceDistance(MotionEvent event) {
        float bitX = (event.getX() - xAdjustment) / (scalerX);
        float bitY = (event.getY() - yAdjustment) / (scalerY);

        if (referencePointCount == 0) {
            referencePointHolder.add(new PointHolder(bitX, bitY));
        } else {
            referencePointHolder.add(new PointHolder(bitX, bitY));
            //  distance in pixels between the two reference points
            double dX = referencePointHolder.get(1).x - referencePointHolder.get(0).x;
            double dY = referencePointHolder.get(1).y - referencePointHolder.get(0).y;
            referenceDistanceInPixels = (float)Math.sqrt(dX * dX + dY * dY);
        }

        referencePointCount++;

        if (referencePointCount == 2) {
            referenceSet.setText("  SET  ");
            referenceSet.setTextColor(Color.BLACK);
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

        imageView.invalidate();
    }

    /**
     * Stores the mark in bitmap coordinates with the current colour so it stays fixed on the image
     * while zoom and pan change.
     */
    private void handleMarking(MotionEvent event) {
        float bitX = (event.getX() - xAdjustment) / (scalerX);
        float bitY = (event.getY() - yAdjustment) / (scalerY);

        divets.add(new GroupRender.DivetHolder(bitX, bitY, currentDivetColor));

        shotCount++;
        enableRedo = true;
        imageView.invalidate();
    }

    /**
     * shotCount is incremented only at the end, so each branch sees the count before this tap. The
     * first shot appends a new marker entry at index groupCount; later shots replace it with the
     * pair from Utilities.getGrouping.
     */
    private void handleGrouping(MotionEvent event) {
        float bitX = (event.getX() - xAdjustment) / (scalerX);
        float bitY = (event.getY() - yAdjustment) / (scalerY);

        if (shotCount == 0) {
            currentGroup.add(new PointHolder(bitX, bitY));
            groupMarkers.add(new GroupRender.GroupMarkers(
                    currentGroup.get(0),
                    currentGroup.get(0)
            ));
        } else if (shotCount == 1) {
            currentGroup.add(new PointHolder(bitX, bitY));
            groupMarkers.set(groupCount, new GroupRender.GroupMarkers(
                    currentGroup.get(0),
                    currentGroup.get(1)
            ));
        } else {
            currentGroup.add(new PointHolder(bitX, bitY));
            List<PointHolder> groupingPoints = Utilities.getGrouping(currentGroup);
            groupMarkers.set(groupCount, new GroupRender.GroupMarkers(
                    groupingPoints.get(0),
                    groupingPoints.get(1)
            ));
        }

        showCurrentGroupTextView();

        shotCount++;
        imageView.invalidate();

        // Refreshes the most recent filed group's row whenever a prior group exists.
        if (groupCount > 0) {
            showPriorGroupTextViews();
        }
    }

    /**
     * Gets the screen density, replaces the recorder, and starts recording only when both storage
     * and audio permissions are granted.
     */
    private void startMediaRecorder() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mScreenDensity = metrics.densityDpi;
        // Each recording gets a new recorder, so the one before it is released.
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
        }
        mMediaRecorder = new MediaRecorder();
        mProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum equals granted only when
        // both permissions are granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                + ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // When no rationale is due for either permission, the request goes straight out;
            // otherwise a Snackbar explains and requests on ENABLE. A grant continues in
            // onRequestPermissionsResult.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                Log.d("screenrecord", "start request permissions");
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
                        REQUEST_PERMISSIONS);
            } else {
                Log.d("screenrecord", "start rationale");
                Snackbar.make(findViewById(android.R.id.content),
                        R.string.label_permissions,
                        Snackbar.LENGTH_INDEFINITE).setAction("ENABLE",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityCompat.requestPermissions(JPGSimpleMarkingActivity.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                Manifest.permission.RECORD_AUDIO},
                                        REQUEST_PERMISSIONS);
                            }
                        }).show();
            }
        } else {
            Log.d("screenrecord", " start ");
            toggleMediaRecorder(true);
        }
    }

    /**
     * Receives the screen-capture consent requested by shareScreen. Denial resets the record
     * button and timer and releases the recorder; consent creates the projection, mirrors the
     * screen into the prepared recorder, and starts the video timer.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            Log.e("screenrecorder", "Unknown request code: " + requestCode);
            return;
        }
        if (resultCode != RESULT_OK) {
            Toast.makeText(this,
                    "Screen Cast Permission Denied", Toast.LENGTH_SHORT).show();

            isRecording = false;
            int recordButtonPx = (int)Utilities.dpToPixels(45f, this);
            Glide.with(context)
                    .load(R.drawable.tv_button_light)
                    .override(recordButtonPx, recordButtonPx)
                    .into(recordSnapshot);
            timerFrame.setVisibility(View.GONE);
            mMediaRecorder.release();
            mMediaProjection = null;
            return;
        }

        Log.d("screenrecord", "onactivityresult OK");
        mMediaProjectionCallback = new MediaProjectionCallback();
        mMediaProjection = mProjectionManager.getMediaProjection(resultCode, data);
        mMediaProjection.registerCallback(mMediaProjectionCallback, null);

        mVirtualDisplay = createVirtualDisplay();
        mMediaRecorder.start();
        mVid.startVideoTimer();
    }

    /**
     * Starting prepares the recorder, then shares the screen. Stopping resets the recorder and
     * releases the display and projection.
     */
    public void toggleMediaRecorder(boolean start) {
        Log.d("screenrecord", "toggleMediaRecorder " + Boolean.toString(start));
        if (start) {
            initRecorder();
            shareScreen();
        } else {
            // A recorder still waiting for permissions never started, so it has nothing to stop.
            try {
                mMediaRecorder.stop();
            } catch (IllegalStateException e) {
            }
            mMediaRecorder.reset();
            Log.v(TAG, "Stopping Recording");
            stopScreenSharing();
        }
    }

    /**
     * With no projection yet, it asks for consent, and recording begins in onActivityResult; once
     * a projection exists, recording starts at once.
     */
    private void shareScreen() {
        if (mMediaProjection == null) {
            Log.d("screen ", "sharescreen startactivity");
            startActivityForResult(mProjectionManager.createScreenCaptureIntent(), REQUEST_CODE);
            return;
        }
        mVirtualDisplay = createVirtualDisplay();
        mMediaRecorder.start();
        Log.d("screenrecorder", "mediarecored started");
    }

    /**
     * Runs when the projection stops. destroyMediaProjection unregisters this callback before it
     * stops the projection itself, so this path covers stops it did not start.
     */
    private class MediaProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            mMediaRecorder.stop();
            mMediaRecorder.reset();

            Log.d("screenrecorder", "Recording Stopped");
            mMediaProjection = null;
            stopScreenSharing();
        }
    }

    /**
     * Drops the projection reference and releases the display and projection without touching the
     * recorder.
     */
    private void shutDownScreenRecorder() {
        Log.d("screenrecorder", "Recording Stopped");
        mMediaProjection = null;
        stopScreenSharing();
    }

    /**
     * Mirrors the screen at the recording size and density into the recorder's input surface; the
     * recorder must already be prepared with a surface video source, as initRecorder does, before
     * getSurface is called.
     */
    private VirtualDisplay createVirtualDisplay() {
        Log.d("screenrecorder", "create virtual display");
        return mMediaProjection.createVirtualDisplay("MainActivity",
                DISPLAY_WIDTH, DISPLAY_HEIGHT, mScreenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mMediaRecorder.getSurface(), null, null);
    }

    /**
     * MediaRecorder setters must follow this order: sources, then output format, then file, size
     * and encoders, then prepare. The bit rate is 512 × 2000 = 1,024,000 bits per second at 25
     * frames per second; an IOException is only logged.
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
            mMediaRecorder.setVideoEncodingBitRate(512 * 2000);
            mMediaRecorder.setVideoFrameRate(25);

            // The orientation hint comes from the current rotation through ORIENTATIONS; rotation
            // 0 records with a 90 degree hint.
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            int orientation = ORIENTATIONS.get(rotation);
            mMediaRecorder.setOrientationHint(orientation);
            mMediaRecorder.prepare();
            Log.d("screenrecorder", "intialized");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Without a virtual display nothing was recorded, so the projection teardown and the video
     * path write are skipped.
     */
    private void stopScreenSharing() {
        if (mVirtualDisplay == null) {
            return;
        }
        mVirtualDisplay.release();
        destroyMediaProjection();
    }

    /**
     * The callback is unregistered before stopping, so stopping here does not also run
     * MediaProjectionCallback.onStop; the video path is then stored against the current album tag.
     */
    private void destroyMediaProjection() {
        if (mMediaProjection != null) {
            mMediaProjection.unregisterCallback(mMediaProjectionCallback);
            mMediaProjection.stop();
            mMediaProjection = null;
        }
        Log.d("screenrecorder", "MediaProjection destroyed");

        //  store video url
        String thisAlbumTag = Utilities.getPrefs("albumtag", "none", context);
        mDBHelper.writeVideoUriColumn(videoFileName, thisAlbumTag);
    }

    /**
     * The two results are summed as in startMediaRecorder, so both must be granted; the array is
     * read at indices 0 and 1. On denial the record button resets, and a Snackbar offers this
     * app's settings screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS: {
                if ((grantResults.length > 0) && (grantResults[0] +
                        grantResults[1]) == PackageManager.PERMISSION_GRANTED) {
                    Log.d("screenrecord", "permission result if");
                    toggleMediaRecorder(true);
                } else {
                    Log.d("screenrecord", "permission result else");
                    isRecording = false;
                    timerFrame.setVisibility(View.GONE);
                    Glide.with(context).load(R.drawable.tv_button_light).into(recordSnapshot);
                    Snackbar.make(findViewById(android.R.id.content),
                            R.string.label_permissions,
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
                return;
            }
        }
    }

    /**
     * Builds the reference distance dialog with a decimal number field whose hint names inches or
     * millimetres from the "units" preference. SET parses the text as a check, then
     * handleRefDistance applies it with the pixel distance given here. An empty entry does nothing
     * beyond restoring the fullscreen flags.
     */
    public AlertDialog mDialogEntry(String title, String message, float referenceDistanceInPixels) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        final EditText edittext = new EditText(context);
        edittext.setMaxLines(1);
        edittext.setSingleLine(true);
        edittext.setInputType(
                android.text.InputType.TYPE_CLASS_NUMBER|android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        currentUnitSetting = Utilities.getPrefs("units", "English", context);
        String hint;
        if (currentUnitSetting.equalsIgnoreCase("English")) {
            hint = "Reference Distance (inches)";
        } else {
            hint = "Reference Distance (mm)";
        }


        edittext.setHint(hint);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setView(edittext);


        alertDialogBuilder.setPositiveButton("SET",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        String userInput = edittext.getText().toString();
                        if (userInput != null && !userInput.isEmpty()) {
                            try {
                                //  validate the entry as a number
                                Float userInputFloat = Float.parseFloat(userInput);
                                //  record entry and dismiss dialog
                                handleRefDistance(edittext.getText().toString(), referenceDistanceInPixels);
                                dialog.dismiss();
                            } catch(NumberFormatException nfe) {
                                System.out.println("numberStr is not a number");
                                Toast toast = Toast.makeText(context, "Please enter a valid reference distance.", Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }
                        //  always hide the toolbar and nav bars
                        decorView.setSystemUiVisibility(uiOptions);
                    }
                });

        return alertDialogBuilder.create();
    }

    /**
     * Converts the saved caliber radius to bitmap pixels and drops the fraction: 0.177 in at 0.01
     * in per pixel gives 17. Uses 0.1115 in when no radius is saved.
     */
    private float getCurrentMeasuredRadius() {
        float radiusInInches = Utilities.getPrefs("radiusininches", 0.1115f, context);
        return (int) (radiusInInches / referenceInchesPerPixel);
    }

    /**
     * Turns the typed distance into inches per pixel, converting millimetres when units are
     * Metric: 100 mm is 3.937 in, and over 200 px that is about 0.0197 in per pixel. The value is
     * saved, the marker radius is resized, and REFERENCE moves on to GROUP while REFERENCE_ZERO
     * moves on to ZERO.
     */
    private void handleRefDistance(String s, float refDistanceInPixels) {
        Float referenceFloat = Float.parseFloat(s);
        currentUnitSetting = Utilities.getPrefs("units", "English", context);
        if (currentUnitSetting.equalsIgnoreCase("Metric")) {
            referenceFloat = referenceFloat * 0.0393701f;
        }
        referenceInchesPerPixel = referenceFloat / refDistanceInPixels;
        Utilities.putPrefs(
                referenceInchesPerPixel,
                "referenceInchesPerPixel",
                this);

        //  change radius based on reference distance to obtain proper caliber
        float radiusInInches = Utilities.getPrefs("radiusininches", 0.1115f, context);
        if (radiusInInches > 0) {
            radius = (int) (radiusInInches / referenceInchesPerPixel);
        }

        referenceBar.setVisibility(GONE);
        switch (currentMode) {
            case REFERENCE:
                currentMode = mMode.GROUP;
                groupingBar.setVisibility(VISIBLE);
                break;
            case REFERENCE_ZERO:
                currentMode = mMode.ZERO;
                zeroBar.setVisibility(VISIBLE);
                break;
            default:
                break;
        }
        hasReferenceDistance = true;
    }

    /**
     * Builds the add-caliber dialog: a name field, a diameter field and an inches/millimetres
     * choice that starts from caliberInputUnits and saves each change. SET stores the caliber and
     * hides the picker; Cancel reopens the picker.
     */
    public AlertDialog mDialogEntryCaliber(String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        final View view = getLayoutInflater().inflate(R.layout.caliber_entry_dialog, null);
        final EditText displayName = view.findViewById(R.id.display_name);
        final EditText caliber = view.findViewById(R.id.caliber);
        RadioGroup units = view.findViewById(R.id.units);
        units.check(caliberInputUnits == 1 ? R.id.mm : R.id.inches);
        units.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if (checkedId == R.id.inches) {
                    setUnits(0);
                } else {
                    setUnits(1);
                }
            }
        });
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setView(view);

        alertDialogBuilder.setPositiveButton("SET",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        String userInput = caliber.getText().toString();
                        String display = displayName.getText().toString();
                        handleNewCaliber(userInput, display, dialog);
                        caliberPickerLayout.setVisibility(GONE);
                    }
                });
        alertDialogBuilder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                        setupCaliberPicker();
                    }
                });

        return alertDialogBuilder.create();
    }

    private void setUnits(int i) {
        caliberInputUnits = i;
        Utilities.putPrefs(caliberInputUnits, "caliberinputunits", context);
    }

    /**
     * Validates that both fields are filled and the diameter parses, then saves the caliber with
     * unit flag "e" or "m". It stores half the diameter in inches as the radius and selects the
     * caliber as the last index of the database list, which sits just before "ADD CALIBER" in the
     * picker.
     */
    private void handleNewCaliber(String caliberText, String displayValue, DialogInterface dialog) {
        if (caliberText != null && !caliberText.isEmpty()) {
            if (displayValue != null && !displayValue.isEmpty()) {
                Float caliberFloat;
                try {
                    caliberFloat = Float.parseFloat(caliberText);
                } catch (NumberFormatException nfe) {
                    Toast.makeText(this, "Please enter a valid radius for the caliber.", Toast.LENGTH_LONG).show();
                    return;
                }
                String units = "e";
                // Millimetre input is saved in millimetres, flagged "m", as the seeded calibers are.
                if (caliberInputUnits == 1) {
                    units = "m";
                }

                mDBHelper.writeNewCaliberColumn(new DBHelper.CaliberHolder(
                        caliberFloat, units, displayValue
                ));

                dialog.dismiss();

                String postFix = "in.";
                if (units.equalsIgnoreCase("m")) {
                    caliberFloat = caliberFloat * 0.0393701f;
                    postFix = "mm";
                }

                Utilities.putPrefs(caliberFloat/2f, "radiusininches", this);

                String calString = displayValue + " " + postFix;
                Utilities.putPrefs(calString, "caliberstring", this);
                Utilities.putPrefs(mDBHelper.getCalibers().size() - 1, "caliberselection", context);

                Toast toast = Toast.makeText(context, calString + " added and selected", Toast.LENGTH_LONG);
                toast.show();

            } else {
                Toast.makeText(this, "Please enter a valid Display Value for the caliber.",Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, "Please enter a valid radius for the caliber.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // A recording still running ends with the screen, as a press on the button ends it.
        if (isRecording) {
            isRecording = false;
            toggleMediaRecorder(false);
            mVid.kill();
        }
        // Once any running recording has been stopped, releasing the recorder frees its resources.
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
        }
        super.onDestroy();
    }

    /**
     * Packs the grouping state (colour offset, counts, scale, current group, filed groups and
     * markers) for the selected camera with the "low" tag.
     */
    private GroupState buildGroupState() {
        int cameraSelection = Utilities.getPrefs("cameraselection", 1, context);
        return new GroupState(cameraSelection, currentDivetColor, shotCount,
                groupCount, referenceInchesPerPixel, currentGroup, groups,
                groupMarkers, "low");
    }

    /**
     * Serializes the same state to JSON, stores it under the state's tag, and sets the "tag"
     * preference.
     */
    private void saveGroupState() {
        int cameraSelection = Utilities.getPrefs("cameraselection", 1, context);
        GroupState state = new GroupState(cameraSelection, currentDivetColor, shotCount,
                groupCount, referenceInchesPerPixel, currentGroup, groups, groupMarkers,
                "low");
        String groupStateJson = GroupState.getJsonString(state);
        mDBHelper.writeGroupState(state.tag, groupStateJson);
        Utilities.putPrefs(true, "tag", context);
    }

    /**
     * Copies grouping fields from a saved state; nothing here refreshes the rows or redraws the
     * overlay.
     */
    private void restoreState(GroupState state) {
        currentDivetColor  = state.getCurrentDivetColor();
        shotCount = state.getShotCount();
        groupCount = state.getGroupCount();
        referenceInchesPerPixel = state.getReferenceInchesPerPixel();
        currentGroup  = state.getCurrentGroup();
        groups = state.getGroups();
        groupMarkers = state.getGroupMarkers();
    }

    /**
     * MARK places free marks, REFERENCE and REFERENCE_ZERO collect the two scale points before
     * GROUP or ZERO respectively, GROUP collects shots into groups, and ZERO measures rounds
     * against an aim point.
     */
    private enum mMode {
        MARK,
        REFERENCE,
        REFERENCE_ZERO,
        GROUP,
        ZERO
    }

    private enum uIState {
        NULL,
        SETUP,
        GET_REFERENCE_DISTANCE,
        DO_GROUPING
    }
}
