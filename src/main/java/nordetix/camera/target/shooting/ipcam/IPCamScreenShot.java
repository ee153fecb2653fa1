/*
 * Shows a still of the camera view with the recorded shots, group markers and group sizes drawn on
 * it, and can save that composed view as a PNG. onCreate reads the crop geometry, shot and group
 * counts and a caller mode from the launching intent. It then either shows a bitmap held by
 * MatrixHolder or fetches a JPEG from the selected camera's URL with Universal Image Loader, and
 * routes it by caller to a crop-and-draw method. The drawing methods read groups, current shots
 * and markers from DBHelper, clear that data, draw circles on a Canvas and set the result on the
 * ImageView. The save button captures the root layout and writes it on a background task.
 */
package nordetix.camera.target.shooting.ipcam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nordetix.camera.target.shooting.DBHelper;
import nordetix.camera.target.shooting.R;
import nordetix.camera.target.shooting.Utilities;
import nordetix.camera.target.shooting.vxg.MarkingsHolder;

public class IPCamScreenShot extends AppCompatActivity {
    private static final String LOG_TAG = "IPCamScreenShot";
    /**
     * Shared loader instance; it is only usable for loadImage after the init call in onCreate,
     * which runs before getBitmap.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private ImageView screenshot;
    private LinearLayout groupings;
    /**
     * Shot circle radius in canvas pixels, replaced by the intent's "radius" extra. Marker dots
     * use half of it and divet labels use a text size of 1.5 times it.
     */
    private float radius = 20;
    private Paint pMarker;

    private Context context;
    private DBHelper mDBHelper;
    /**
     * Paint palette indexed by role: index 0 for the current group, i + 2 for prior group i, and
     * colorSelection + 1 for divets. Replaced in onCreate, so those indices must exist in the
     * generated list.
     */
    private List<Paint> paints = new ArrayList<>();
    /**
     * Converts a pixel distance between marker points into inches in showGroupTextView. With the
     * default 0 every group size prints as ".00".
     */
    private float referenceInchesPerPixel = 0;
    /**
     * When true, getBitmap skips the network fetch and draws on the bitmap already held by
     * MatrixHolder.
     */
    boolean fromLowRate = false;

    /**
     * Besides the four modes listed, onCreate treats 4 as a request to show the held bitmap and
     * metadata with no shot drawing.
     */
    private int caller = 0;         // 0 - low rate live, 1 - low rate prerecorded, 2 - high rate live, 3 - high rate prerecorded
    /**
     * Full camera frame size used as the source coordinate space in the crop calculations. For
     * example, 1280 against an on-screen width of 2560 gives a factor of 0.5 camera pixels per
     * display pixel.
     */
    private int CAMERA_WIDTH = 1280;
    private int CAMERA_HEIGHT = 960;



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or those lookups return null.
        setContentView(R.layout.activity_ipcam_screen_shot);

        getSupportActionBar().hide();

        // Transparent bars together with the layout flags set in hideSystemUI let the image draw
        // underneath the status and navigation bars.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);


        hideSystemUI();

        context = this;

        mDBHelper = new DBHelper(this);

        // This must run before any drawing method, since all of them read CAMERA_WIDTH and
        // CAMERA_HEIGHT to compute scale factors.
        if (Utilities.getPrefs("currentresolution", 0, context) == 1){
            CAMERA_WIDTH = 2592;
            CAMERA_HEIGHT = 1520;
        }

        // Read before getBitmap, which chooses between the held bitmap and a network fetch based
        // on this flag.
        fromLowRate = getIntent().getBooleanExtra("fromlowrate", false);

        // The loader is configured here, before getBitmap issues its loadImage request further
        // down in onCreate.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(IPCamScreenShot.this)
                .build();
        ImageLoader.getInstance().init(config);

        // If caller is high rate, the Bitmap is generated in a different way
        //
        int scaledWidth = getIntent().getIntExtra("scaledWidth", 0);
        // Together with scaledWidth, this gives the size the image had on screen when the shots
        // were placed. The crop methods divide by or into these values, so a default of 0 does not
        // produce a usable crop.
        int scaledHeight = getIntent().getIntExtra("scaledHeight", 0);

        // These counts decide which records are read from DBHelper. A group count of 0 skips prior
        // groups, and a shot count of 0 skips the current group.
        int groupCount = getIntent().getIntExtra("groupcount", 0);
        int shotCount = getIntent().getIntExtra("shotcount", 0);

        // Screen position of the displayed image's top-left corner. A negative value means the
        // image started off screen, and the crop methods negate and scale it to find the first
        // visible source pixel.
        int xOrigin = getIntent().getIntExtra("xorigin", 0);
        int yOrigin = getIntent().getIntExtra("yorigin", 0);

        caller = getIntent().getIntExtra("caller", 0);

        radius = getIntent().getFloatExtra("radius", 20);
        // Defaults to 0 when the extra is absent, which makes every reported group size zero.
        referenceInchesPerPixel = getIntent().
                getFloatExtra("referenceinchesperpixel", 0);

        // Set up to use individual colors for each shot and group.
        //
        paints = Utilities.generatePaints(context);

        // Solid black fill used for the half-radius dots that mark each group's measured end
        // points.
        pMarker = new Paint();
        pMarker.setStyle(Paint.Style.FILL);
        pMarker.setColor(Color.BLACK);

        screenshot = (ImageView) findViewById(R.id.screenshot);
        groupings = (LinearLayout) findViewById(R.id.group_texts);
        // The group TextViews inside this container are filled later by createTextView, one per
        // measured group.
        groupings.setVisibility(View.VISIBLE);

        final TextView saveButton = (TextView) findViewById(R.id.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Captures and stores the current view, then closes the activity.
                getScreenShot();
            }
        });

        final TextView dismissButton = (TextView) findViewById(R.id.dismiss);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Mode 4 needs no network image, so it bypasses getBitmap and its caller switch entirely.
        if (caller == 4){
            handleBitmap();
        } else {
            getBitmap(scaledWidth, scaledHeight, groupCount, shotCount, xOrigin, yOrigin);
        }
    }

    /**
     * Only layout flags are set here, so the bars themselves stay shown. The content is laid out
     * as if they were absent and does not jump when they toggle.
     */
    private void hideSystemUI(){
        getWindow().getDecorView().setSystemUiVisibility(
                // Set the content to appear under the system bars so that the
                // content doesn't resize when the system bars hide and show.
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Results arrive asynchronously: onCreate returns before the image is drawn, and drawing
     * happens in the listener. SimpleImageLoadingListener leaves its failure and cancel callbacks
     * empty, so a failed load leaves the ImageView blank. A caller value outside 0 to 3 on this
     * path also shows nothing.
     */
    private void getBitmap(final int scaledWidth,
                           final int scaledHeight,
                           final int groupCount,
                           final int shotCount,
                           final int xOrigin,
                           final int yOrigin){

        String videoTitle = getResources().getString(R.string.snapshot);
        int camNo = Utilities.getPrefs("cameraselection",
                1,
                context);
        // The camera selection preference is 1-based: selection 1 reads index 0 of the stored JPEG
        // URL list.
        String url = mDBHelper.getJpegUrls().get(camNo - 1);

        if (!fromLowRate) {
            imageLoader.loadImage(url, new SimpleImageLoadingListener() {

                @Override
                public void onLoadingComplete(String imageUri, View view,
                                              Bitmap loadedImage) {

                    // First check if caller was live view.
                    // If so, need to handle the image in a BIG way.
                    //
                    switch (caller){
                        case 0: // Live view
                            handleBitmap(loadedImage, scaledWidth, scaledHeight, groupCount, shotCount);
                            break;
                        case 1: // Snapshot viewing
                            handleBitmap(loadedImage, scaledWidth, scaledHeight, groupCount, shotCount, xOrigin, yOrigin);
                            break;
                        case 2: // HIR live view.
                            handleVLCBitmap(loadedImage, scaledWidth, scaledHeight, groupCount, shotCount, xOrigin, yOrigin);
                            break;
                        case 3:  // HIR snapshot playback
                            buildVXGSnapshot(loadedImage, scaledWidth, scaledHeight, xOrigin, yOrigin);
                            break;
                    }

                }
            });
        }
        else {
            // On the low-rate path only live view draws shots. This is done at 1:1 on the held
            // bitmap, which already matches the display.
            if (caller == 0) {
                handleBitmap(groupCount, shotCount);
            } else {
                handleBitmap();
            }
        }
    }

    /**
     * Used for mode 3. It crops the JPEG so that it lines up pixel for pixel with the held
     * marked-up image, then lays that image on top.
     */
    public void buildVXGSnapshot(Bitmap loadedImage,
                                 int scaledWidth,
                                 int scaledHeight,
                                 int xOrigin,
                                 int yOrigin){

        int tx, ty;

        // Get the vxg image, from the Matrix Holder.  It is ini the form of a
        // Bitmap that has not been transposed, scaled, etc.  So as to the displays
        // coordinate system.  The vxg Picture is what we want as it has the markings.
        // The loadedImage is where the shots and origin arte from the snapshot.
        // So here we crop the spanshot, and resize the jpeg to the HIR resolution.
        // Then draw the HIR over it, and voila!!
        //
        Bitmap vxgImage = MatrixHolder.getInstance().getBitmap();
        int vxgImageWidth = vxgImage.getWidth();
        int vxgImageHeight = vxgImage.getHeight();

        // Determine the scaling factor and translation from the transpositional matrix.
        //
        Matrix m = MatrixHolder.getInstance().getMatrix();
        // Matrix.getValues fills the nine entries in row-major order, so index 0 is the x scale, 2
        // the x translation and 5 the y translation.
        float[] v = new float[9];
        m.getValues(v);

        // The x scale in v[0] is also applied to the vertical axis below.
        tx = (int) v[2];
        ty = (int) v[5];
        float scale = v[0];


        // Scale the snapshot to the given dimensions.
        //
        Bitmap mutableBitmap = Bitmap.createScaledBitmap(loadedImage, scaledWidth, scaledHeight, true);


        // Crop the picture, and scale it to the HIR dims;
        //
        int startingX = (int) ((float)(xOrigin - tx) / scale);
        int startingY = (int) ((float) (yOrigin - ty) / scale);

        // Worked example: with scale 2, tx 100 and xOrigin 300, the crop starts at (300 - 100) / 2
        // = 150. An 800 px wide held image then needs a 400 px window, and scaling that window
        // back to 800 makes it match the held image. The window must lie inside mutableBitmap, or
        // createBitmap throws.
        int windowWidth = (int)((float)vxgImageWidth / scale);
        int windowHeight = (int)((float)vxgImageHeight / scale);

        Bitmap mutableC = Bitmap.createBitmap(mutableBitmap,
                startingX,
                startingY,
                windowWidth,
                windowHeight);


        Bitmap mutableBitmapHIR = Bitmap.createScaledBitmap(mutableC, vxgImageWidth, vxgImageHeight, true);
        // Only the scaled copy is used after this, so the crop can be recycled. Where scaling
        // returned the crop itself, a copy that can be drawn on is used instead.
        if (mutableBitmapHIR == mutableC) {
            mutableBitmapHIR = mutableC.copy(Bitmap.Config.ARGB_8888, true);
        } else {
            mutableC.recycle();
        }

        Canvas canvas = new Canvas(mutableBitmapHIR);

        // Possiblly publish HIR Position/Timestamp/...

        postMetaData();

        // Draw the HIR on top of the jpeg from the snapshot.
        //
        canvas.drawBitmap(vxgImage, 0, 0, null);

        // The held image is drawn at 0,0 with no paint, so the JPEG only shows through where the
        // held image is transparent.
        screenshot.setImageBitmap(mutableBitmapHIR);


    }

    /**
     * Fills the meta_data TextView with a range line and a caliber line. If both are empty, the
     * text is just a newline.
     */
    private void postMetaData(){

        // Create the range text
        //
        float range = Utilities.getPrefs("rangetotarget", 0F, context);
        String units = " yds.";
        String displayText = "";

        // A range of 0 or below, including the default, produces no range line.
        if (range > 0F) {

            if (Utilities.getPrefs("units", "English", context)
                    .equalsIgnoreCase("Metric")) {
                // The stored range is in yards, and dividing by 1.09361 yards per metre converts
                // it. For example, 100 yd becomes 91.44, which the %5.0f format prints as 91.
                range /= 1.09361F;
                units = " m";
            }
            displayText = "Range to Target:" + String.format(" %5.0f", range) + units;
        }

        // Create the caliber text, unless the caliber is not to be displayed.
        //
        String caliberText = "";
        // The caliber line is only built when the "caliberset" preference is true. Otherwise
        // caliberText stays empty.
        if (Utilities.getPrefs("caliberset", false, context)) {
            int caliberSelected = Utilities.getPrefs("caliberselection", 2, context);
            List<DBHelper.CaliberHolder> calibers = new ArrayList<>();
            DBHelper dbHelper = new DBHelper(this);
            calibers = dbHelper.getCalibers();
            // The preference value is used as a zero-based list index, so it must be less than the
            // number of stored calibers.
            DBHelper.CaliberHolder caliberHolder = calibers.get(caliberSelected);
            String caliberUnits = caliberHolder.units;
            float caliber = caliberHolder.caliber;

            // A caliber whose units are "m" (any case) is labelled in mm. Any other unit value is
            // labelled in inches.
            caliberText = "Caliber: " + caliberHolder.displayName +
                    (caliberUnits.equalsIgnoreCase("m") ?
                            " mm" : " in.");
        }

        // Create the Text view
        //
        TextView metaDataTv = (TextView) findViewById(R.id.meta_data);
        Typeface robotoLight = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_light.ttf");
        metaDataTv.setTypeface(robotoLight);

        // Colour choices 0 to 3 map to white, black, red and blue. Any other value leaves the text
        // colour from the layout.
        switch (Utilities.
                getPrefs("colorselection", 1, context)){
            case 0:
                metaDataTv.setTextColor(Color.WHITE);
                break;
            case 1:
                metaDataTv.setTextColor(Color.BLACK);
                break;
            case 2:
                metaDataTv.setTextColor(Color.RED);
                break;
            case 3:
                metaDataTv.setTextColor(Color.BLUE);
                break;
        }

        metaDataTv.setBackgroundColor(Color.TRANSPARENT);
        metaDataTv.setText(displayText + "\n" + caliberText);
    }


    /**
     * Writes the captured bitmap off the main thread. Only the first bitmap passed to execute is
     * stored.
     */
    private class StoreScreenshot extends AsyncTask<Bitmap, Void, File> {

        @Override
        protected File doInBackground(Bitmap... b) {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String screenshotName = timeStamp + "_" + "Screenshot.png";
            // The target file comes from Utilities; a null result makes storeImage return without
            // writing or recording anything.
            File filename = Utilities.getSSOutputMediaFile();
            storeImage(b[0], filename);
            return filename;
        }

        @Override
        protected void onPostExecute(File result) {
            // getScreenShot already calls finish right after starting this task. The write still
            // completes because the task holds its own references to the bitmap and file.
            finish();
        }
    }

    /**
     * Shows the held bitmap unchanged, with only the range and caliber text and no shot drawing.
     */
    public void handleBitmap(){

        postMetaData();
        screenshot.setImageBitmap(MatrixHolder.getInstance().getBitmap());

    }

    /**
     * Draws straight onto the held bitmap, so that bitmap must be mutable for the Canvas, and the
     * drawing changes the held instance itself.
     */
    public void handleBitmap(int groupCount, int shotCount){

        handleLiveLowRateBitmap(MatrixHolder.getInstance().getBitmap(), groupCount, shotCount);

    }

    /**
     * Used for mode 1. It takes the screen-sized window of the snapshot, in camera pixels, and
     * scales it back to screen size without drawing any shots.
     */
    public void handleBitmap(Bitmap loadedImage,
                             final int scaledWidth,
                             final int scaledHeight,
                             final int groupCount,
                             int shotCount,
                             final int xOrigin,
                             int yOrigin){

        int startingX, startingY, scaledW, scaledH;

        // Determine what camera you are using, and thus your resolution.
        // In this case it is simply low or high.
        //
        Point displayDimensions = Utilities.getDisplayDimensions(this);
        int screenWidth = displayDimensions.x;
        int screenHeight = displayDimensions.y;

        // Determine the scaling factors as a percentage.
        //
        float wScale = (float)CAMERA_WIDTH / (float)scaledWidth;
        float hScale = (float)CAMERA_HEIGHT / (float)scaledHeight;

        // Determine the size of the window to be extracted.
        //
        scaledW = (int) (screenWidth * wScale);
        // Example: CAMERA_WIDTH 1280, scaledWidth 2560 and a 1080 px wide screen give wScale 0.5
        // and a 540 px window. An xOrigin of -400 then starts the crop at 200.
        scaledH = (int) (screenHeight * hScale);

        // Determine the starting x,y.
        //
        int startX = (int) (xOrigin * wScale);
        // With a non-negative origin the crop starts at 0 and spans the loaded width less one
        // pixel. The output size is recomputed from that window so the result keeps the same
        // scale.
        if (xOrigin < 0){
            startingX = startX * -1;
        } else {
            startingX = 0;
            scaledW = loadedImage.getWidth() - 1;
            screenWidth = (int) (scaledW / wScale);
            screenHeight = (int) (scaledH / hScale);
            }

        int startY = (int) (yOrigin * hScale);
        if (yOrigin < 0){
            startingY = startY * -1;
        } else {
            startingY = 0;
            // The y branch recomputes both output dimensions again, using whichever scaledW the x
            // branch left behind.
            scaledH = loadedImage.getHeight() - 1;
            screenWidth = (int) (scaledW / wScale);
            screenHeight = (int) (scaledH / hScale);
        }

        Bitmap mutableC = Bitmap.createBitmap(loadedImage,
                startingX,
                startingY,
                scaledW,
                scaledH);


        // Scaling with filter false resizes without smoothing.
        Bitmap mutableCScaled = Bitmap.createScaledBitmap(mutableC,
                screenWidth,
                screenHeight,
                false);


        // Set the image view.
        //
        screenshot.setImageBitmap(mutableCScaled);

    }

    /**
     * Used for mode 0. It reproduces the centred crop that was on screen when the shots were
     * placed, then draws shots and groups in display coordinates shifted by the crop.
     */
    public void handleBitmap(Bitmap loadedImage,
                             final int scaledWidth,
                             final int scaledHeight,
                             final int groupCount,
                             final int shotCount){

        float wDelta,hDelta,hDeltaPercent, wDeltaPercent,wScale,hScale;
        int startingX, startingY, wCScaled, hCScaled;

        int w = loadedImage.getWidth();
        int h = loadedImage.getHeight();

        Point displayDimensions = Utilities.getDisplayDimensions(this);
        int screenWidth = displayDimensions.x;
        int screenHeight = displayDimensions.y;

        // The screenshot is scaled and cropped to the same state as when the
        // shots were rendered, centered on the screen.
        //
        wScale = (float) scaledWidth / (float) w;
        hScale = (float) scaledHeight / (float) h;
        wCScaled = (int) ((float) screenWidth / wScale);
        // Here the scale runs from image to display pixels, the reverse of the mode 1 method. A
        // screen-sized window in image pixels is therefore screen size divided by the scale.
        hCScaled = (int) ((float) screenHeight / hScale);

        wDelta = (float) scaledWidth - screenWidth;
        wDeltaPercent = wDelta / wScale;
        startingX = (int) (wDeltaPercent / 2);

        hDelta = (float) scaledHeight - screenHeight;
        hDeltaPercent = hDelta / hScale;
        // Example: w 1280, scaledWidth 2560 and screen width 1920 give wScale 2 and a 960 px
        // window. The overflow is 640 display px, or 320 image px, and half of that centres the
        // crop at startingX 160.
        startingY = (int) (hDeltaPercent / 2);

        Bitmap mutableC = Bitmap.createBitmap(loadedImage,
                startingX,
                startingY,
                wCScaled,
                hCScaled);

        Bitmap mutableCScaled = Bitmap.createScaledBitmap(mutableC,
                screenWidth,
                screenHeight,
                false);

        // The crop is no longer needed once the scaled copy exists. Where scaling returned the
        // crop itself, a copy that can be drawn on is used instead.
        if (mutableCScaled == mutableC) {
            mutableCScaled = mutableC.copy(Bitmap.Config.ARGB_8888, true);
        } else {
            mutableC.recycle();
        }

        List<List<GroupRender.PointHolder>> groups = new ArrayList<>();
        List<GroupRender.PointHolder> currentGroup = new ArrayList<>();
        List<GroupRender.GroupMarkers> group_markers = new ArrayList<>();

        // Records are read before clearScreenShotData runs below, so this order must hold. Markers
        // are only fetched when some group or at least two current shots need them.
        for (int i = 0; i < groupCount; i++) groups.add(mDBHelper.getGroup(i));

        if (shotCount > 0) currentGroup = mDBHelper.getCurrentGroup();

        if (shotCount > 1 || groupCount > 0) group_markers = mDBHelper.getGroupMarkers();

        // Clear the Screen Shot Data
        //
        mDBHelper.clearScreenShotData();


        // Now determine what shot/group/proto/shot, and assign
        // color accordingly.
        //
        Canvas canvas = new Canvas(mutableCScaled);

        // Assign each group to a new color
        //
        if (groupCount > 0) {
            // The crop start is passed in image pixels and scaled back up inside drawPriorGroups.
            // In the example above, 160 * 2 shifts every point left by 320.
            drawPriorGroups(canvas, groups, group_markers, startingX, startingY, wScale, hScale);
        }

        // Draw any current shots and group markers
        if (shotCount > 0) {
        // One shot draws a single circle. Two shots are their own end points and are measured
        // directly. Three or more use the last marker pair, which the database keeps for the
        // current group.
        if (shotCount == 1)
            canvas.drawCircle((currentGroup.get(0).x - ((float)startingX * wScale)), (currentGroup.get(0).y - ((float)startingY * hScale)), radius, paints.get(0));
        else if (shotCount == 2) {
            float x0 = currentGroup.get(0).x - ((float) startingX * wScale);
            float y0 = currentGroup.get(0).y - ((float) startingY * hScale);
            float x1 = currentGroup.get(1).x - ((float) startingX * wScale);
            float y1 = (currentGroup.get(1).y - ((float) startingY * hScale));
            canvas.drawCircle(x0, y0, radius, paints.get(0));
            canvas.drawCircle(x1, y1, radius, paints.get(0));
            canvas.drawCircle(x0, y0, radius / 2, pMarker);
            canvas.drawCircle(x1, y1, radius / 2, pMarker);
            // Index 0 sends the current group's size to the first group TextView.
            showGroupTextView(x0, y0, x1, y1, 0);
        } else {
            for (int j = 0; j < currentGroup.size(); j++) {
                canvas.drawCircle((currentGroup.get(j).x - ((float) startingX * wScale)), (currentGroup.get(j).y - ((float) startingY * hScale)), radius, paints.get(0));
            }
            // The fetched marker list must contain at least one entry here, since the last one is
            // read for the current group.
            int j = group_markers.size() - 1;
            float x0 = group_markers.get(j).p0.x - ((float) startingX * wScale);
            float y0 = group_markers.get(j).p0.y - ((float) startingY * hScale);
            float x1 = group_markers.get(j).p1.x - ((float) startingX * wScale);
            float y1 = group_markers.get(j).p1.y - ((float) startingY * hScale);
            canvas.drawCircle(x0, y0, radius / 2, pMarker);
            canvas.drawCircle(x1, y1, radius / 2, pMarker);
            // Unshifted coordinates are passed here, which gives the same size because both points
            // move by the same offset.
            showGroupTextView(group_markers.get(j).p0.x, group_markers.get(j).p0.y,group_markers.get(j).p1.x, group_markers.get(j).p1.y,0);

        }
        }
        // Set the image view.
        //
        screenshot.setImageBitmap(mutableCScaled);

    }

    /**
     * Same drawing rules as the mode 0 method, but at 1:1 on an image already at display size, so
     * no offset is applied.
     */
    private void handleLiveLowRateBitmap(Bitmap bitmap, int groupCount, int shotCount){

        List<List<GroupRender.PointHolder>> groups = new ArrayList<>();
        List<GroupRender.PointHolder> currentGroup = new ArrayList<>();
        List<GroupRender.GroupMarkers> group_markers = new ArrayList<>();

        for (int i = 0; i < groupCount; i++) groups.add(mDBHelper.getGroup(i));

        if (shotCount > 0) currentGroup = mDBHelper.getCurrentGroup();

        if (shotCount > 1 || groupCount > 0) group_markers = mDBHelper.getGroupMarkers();

        // Clear the Screen Shot Data
        //
        mDBHelper.clearScreenShotData();


        // Now determine what shot/group/proto/shot, and assign
        // color accordingly.
        //
        Canvas canvas = new Canvas(bitmap);

        if (groupCount > 0) {
            drawPriorGroups(canvas, groups, group_markers, 0, 0, 1, 1);
        }

        // Draw any current shots and group markers
        if (shotCount > 0) {
        if (shotCount == 1)
            canvas.drawCircle(currentGroup.get(0).x, currentGroup.get(0).y, radius, paints.get(0));
        else if (shotCount == 2) {
            float x0 = currentGroup.get(0).x;
            float y0 = currentGroup.get(0).y;
            float x1 = currentGroup.get(1).x;
            float y1 = currentGroup.get(1).y;
            canvas.drawCircle(x0, y0, radius, paints.get(0));
            canvas.drawCircle(x1, y1, radius, paints.get(0));
            canvas.drawCircle(x0, y0, radius / 2, pMarker);
            canvas.drawCircle(x1, y1, radius / 2, pMarker);
            showGroupTextView(x0, y0, x1, y1, 0);
        } else {
            for (int j = 0; j < currentGroup.size(); j++) {
                canvas.drawCircle(
                        (currentGroup.get(j).x),
                        (currentGroup.get(j).y),
                        radius,
                        paints.get(0));
            }
            int j = group_markers.size() - 1;
            float x0 = group_markers.get(j).p0.x - (0F);
            float y0 = group_markers.get(j).p0.y - (0F);
            float x1 = group_markers.get(j).p1.x - (0F);
            float y1 = group_markers.get(j).p1.y - (0F);
            canvas.drawCircle(x0, y0, radius / 2, pMarker);
            canvas.drawCircle(x1, y1, radius / 2, pMarker);
            showGroupTextView(group_markers.get(j).p0.x, group_markers.get(j).p0.y,group_markers.get(j).p1.x, group_markers.get(j).p1.y,0);

        }
        }

        // Set the image view.
        //
        screenshot.setImageBitmap(bitmap);

    }

    /**
     * Crops the camera-frame window that was on screen, scales it to the display, then draws the
     * numbered divets held by MarkingsHolder, each in the colour of its selection.
     */
    public void handleSimpleMarkingBitmap(Bitmap bitmap,
                                          int scaledWidth,
                                          int scaledHeight,
                                          int xOrigin,
                                          int yOrigin){

        int width, height;

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setTextSize(radius * 1.5f);

        // Determine what camera you are using, and thus your resolution.
        // In this case it is simply low or high.
        //
        Point displayDimensions = Utilities.getDisplayDimensions(this);
        int screenWidth = displayDimensions.x;
        int screenHeight = displayDimensions.y;

        // Determine the scaling factors as a percentage.
        //
        float wScale = (float)CAMERA_WIDTH / (float)scaledWidth;
        float hScale = (float)CAMERA_HEIGHT / (float)scaledHeight;

        // Determine the starting x,y from the negated origin.
        //
        int startX = (int) (wScale * -1 * xOrigin);
        int startY = (int) (-1 * hScale * yOrigin);

        // If origin is positive, set it to 0
        //
        if (startX < 0) startX = 0;
        // A positive origin would give a negative start, so the start is clamped to the frame
        // edge.
        if (startY < 0) startY = 0;


        // Determine the size of the window to be extracted.
        //
        width = (int) (screenWidth * wScale);
        height = (int) (screenHeight * hScale);

        // If either the width or height are greater than scaled width or height,
        // limit it so as to avoid an out of bounds exception.
        //
        if (startX + width > CAMERA_WIDTH) width = (CAMERA_WIDTH - startX -1);
        // Example: with startX 900 and a 540 px window, 900 + 540 exceeds 1280, so the width is
        // cut to 1280 - 900 - 1 = 379.
        if (startY + height > CAMERA_HEIGHT) height = (CAMERA_HEIGHT - startY -1);

        // Extract the bitmap sans image processing.
        //
        Bitmap mutableC = Bitmap.createBitmap(bitmap,
                startX,
                startY,
                width,
                height);

        Bitmap mutableCScaled = Bitmap.createScaledBitmap(mutableC, screenWidth, screenHeight, false);

        Canvas canvas = new Canvas(mutableCScaled);

        List<GroupRender.DivetHolder> divets = MarkingsHolder.getInstance().getDivets();
        float scaledWirelessWidth = (float)MarkingsHolder.getInstance().getCorrectedWidth();
        float scaledWirelessHeight = (float)MarkingsHolder.getInstance().getCorrectedHeight();

        float wpercent = (float)scaledWidth / scaledWirelessWidth;
        // Divet positions are stored relative to the corrected wireless image size, so they are
        // rescaled to the on-screen image size and then shifted by the origin. Example: x 300,
        // wpercent 2 and xOrigin -400 give 200.
        float hpercent = (float)scaledHeight / scaledWirelessHeight;

        float x, y;

        if (divets != null) {

            for (int i = 0; i < divets.size(); i++) {
                x = (divets.get(i).x * wpercent) + xOrigin;
                y = (divets.get(i).y * hpercent) + yOrigin;
                Log.d("divets", Float.toString(x) + " " + Float.toString(y));
                canvas.drawCircle(x, y, radius, paints.get(divets.get(i).colorSelection + 1));
                String label = Integer.toString(i + 1);
                Rect bounds = new Rect();
                paint.getTextBounds(label, 0, label.length(), bounds);
                // The text bounds centre each 1-based label on its circle, using integer halves of
                // the bounds.
                canvas.drawText(label, x - (bounds.width() / 2), y + (bounds.height() / 2), paint);
            }
        }

        screenshot.setImageBitmap(mutableCScaled);

    }

    /**
     * Used for mode 2. It crops the screen-sized window in camera pixels from the negated origin
     * and scales it to the display before drawing. There is no clamping, so the origin must be
     * non-positive and the window must fit inside the bitmap, or createBitmap throws.
     */
    public void handleVLCBitmap(Bitmap bitmap,
                                final int scaledWidth,
                                final int scaledHeight,
                                final int groupCount,
                                final int shotCount,
                                final int xOrigin,
                                final int yOrigin){

        float scaleW,scaleH;
        int w,h,startX,startY;

        Point displayDimensions = Utilities.getDisplayDimensions(this);
        int screenWidth = displayDimensions.x;
        int screenHeight = displayDimensions.y;

        // Determine the scaling factors as a percentage.
        //
        scaleW = (float)CAMERA_WIDTH / (float)scaledWidth;
        scaleH = (float)CAMERA_HEIGHT / (float)scaledHeight;

        // Obtain the cropped bitmap.
        //
        w = (int) (screenWidth * scaleW);
        h = (int) (screenHeight * scaleH);
        startX = (int) (scaleW * -1 * xOrigin) ;
        startY = (int) (-1 * scaleH * yOrigin) ;

        Bitmap mutableC = Bitmap.createBitmap(bitmap,
                startX,
                startY,
                w,
                h);

        // Scale it back to the screen size.
        //
        Bitmap mutableCScaled = Bitmap.createScaledBitmap(mutableC,
                screenWidth,
                screenHeight,
                false);

        // The scaled bitmap now matches the display, so shots are drawn at their stored
        // coordinates.
        handleVLCBitmapRender(mutableCScaled,groupCount, shotCount, xOrigin, yOrigin);

    }

    /**
     * The offsets stay zero, so every shot and marker is drawn exactly where it was stored.
     */
    private void handleVLCBitmapRender(Bitmap bitmap,
                                       int groupCount,
                                       int shotCount,
                                       int xOrigin,
                                       int yOrigin){

        float startX = 0, startY = 0;

        List<List<GroupRender.PointHolder>> groups = new ArrayList<>();
        List<GroupRender.PointHolder> currentGroup = new ArrayList<>();
        List<GroupRender.GroupMarkers> group_markers = new ArrayList<>();

        for (int i = 0; i < groupCount; i++) groups.add(mDBHelper.getGroup(i));

        if (shotCount > 0) currentGroup = mDBHelper.getCurrentGroup();

        // All reads happen before the clear below, so that order must hold here too.
        if (shotCount > 1 || groupCount > 0) group_markers = mDBHelper.getGroupMarkers();

        // Clear the Screen Shot Data
        //
        mDBHelper.clearScreenShotData();


        // Now determine what shot/group/proto/shot, and assign
        // color accordingly.
        //
        Canvas canvas = new Canvas(bitmap);

        if (groupCount > 0) {
            drawPriorGroups(canvas, groups, group_markers, startX, startY, 1, 1);
        }

        // Draw any current shots and group markers
        if (shotCount > 0) {
        if (shotCount == 1)
            canvas.drawCircle(currentGroup.get(0).x, currentGroup.get(0).y, radius, paints.get(0));
        else if (shotCount == 2) {
            float x0 = currentGroup.get(0).x;
            float y0 = currentGroup.get(0).y;
            float x1 = currentGroup.get(1).x;
            float y1 = currentGroup.get(1).y;
            canvas.drawCircle(x0, y0, radius, paints.get(0));
            canvas.drawCircle(x1, y1, radius, paints.get(0));
            canvas.drawCircle(x0, y0, radius / 2, pMarker);
            canvas.drawCircle(x1, y1, radius / 2, pMarker);
            showGroupTextView(x0, y0, x1, y1, 0);
        } else {
            for (int j = 0; j < currentGroup.size(); j++) {
                canvas.drawCircle(
                        (currentGroup.get(j).x),
                        (currentGroup.get(j).y),
                        radius,
                        paints.get(0));
            }
            int j = group_markers.size() - 1;
            float x0 = group_markers.get(j).p0.x - (startX);
            float y0 = group_markers.get(j).p0.y - (startY);
            float x1 = group_markers.get(j).p1.x - (startX);
            float y1 = group_markers.get(j).p1.y - (startY);
            canvas.drawCircle(x0, y0, radius / 2, pMarker);
            canvas.drawCircle(x1, y1, radius / 2, pMarker);
            // The first TextView receives the current group's size, measured from the last marker
            // pair.
            showGroupTextView(group_markers.get(j).p0.x, group_markers.get(j).p0.y,group_markers.get(j).p1.x, group_markers.get(j).p1.y,0);

        }
        }
        // Set the image view.
        //
        screenshot.setImageBitmap(bitmap);

    }

    /**
     * Hiding the button row first leaves it out of the drawing-cache capture. Because disabling
     * the cache discards it, the bitmap is copied before that call.
     */
    public void getScreenShot(){
        LinearLayout buttons = (LinearLayout) findViewById(R.id.save_dismiss);
        buttons.setVisibility(View.GONE);
        FrameLayout framelayout = (FrameLayout) findViewById(R.id.base);
        framelayout.setDrawingCacheEnabled(true);
        Bitmap capture = Bitmap.createBitmap(framelayout.getDrawingCache());
        framelayout.setDrawingCacheEnabled(false);

        // The copy is handed to the background task, which writes and records it after the
        // activity has started finishing.
        new StoreScreenshot().execute(capture);

        finish();
    }

    // Draws the prior groups and their markers, shifted by the crop start scaled
    // into display coordinates, and shows each group's size.
    //
    private void drawPriorGroups(Canvas canvas,
                                 List<List<GroupRender.PointHolder>> groups,
                                 List<GroupRender.GroupMarkers> group_markers,
                                 float startX,
                                 float startY,
                                 float wScale,
                                 float hScale){


        int groupNo;

        // Numbering starts at 1 so that prior groups fill TextViews two to four, leaving the first
        // for the current group. A fifth or later group gets circles but no size text.
        groupNo = 1;

        for (int i = 0; i < groups.size(); i++) {
            for (int k = 0; k < groups.get(i).size(); k++) {
                float xPt = (groups.get(i).get(k).x - (startX * wScale));
                float yPt = groups.get(i).get(k).y - (startY * hScale);
                // Each prior group gets its own colour, offset by two in the palette.
                canvas.drawCircle(xPt, yPt, radius, paints.get(i + 2));
            }
            // Marker entry i belongs to group i, so the marker list needs at least as many entries
            // as there are groups.
            canvas.drawCircle(((group_markers.get(i).p0.x) - (startX * wScale)), ((group_markers.get(i).p0.y) - (startY * hScale)), radius / 2, pMarker);
            canvas.drawCircle(((group_markers.get(i).p1.x) - (startX * wScale)), ((group_markers.get(i).p1.y) - (startY * hScale)), radius / 2, pMarker);
            showGroupTextView(group_markers.get(i).p0.x, group_markers.get(i).p0.y,group_markers.get(i).p1.x, group_markers.get(i).p1.y,groupNo);
            groupNo++;

        }
    }

    /**
     * Converts the distance between two marker points into a size label. Example: (0,0) to (30,40)
     * is 50 px, and at 0.02 inches per pixel that gives 1.00 in, or 25.40 mm in metric.
     */
    private void showGroupTextView(float x0, float y0, float x1, float y1, int group_no){

        // With the "#.00" pattern, values below one print without a leading zero, so 0.5 shows as
        // ".50".
        DecimalFormat df = new DecimalFormat("#.00");

        float wDelta = (x1 - x0);
        float hDelta = (y1 - y0);
        float dia = (float) Math.sqrt((double) ((wDelta * wDelta) + (hDelta * hDelta)));
        dia *= referenceInchesPerPixel;
        int units = getUnits();

        String unitLabel = " in.  ";

        if (units == 1){
            dia *= 25.4F;
            unitLabel = " mm  ";
        }

        String str = df.format(dia);

        str = "  " + str + unitLabel;
        createTextView(str, group_no);


    }

    /**
     * Group numbers 0 to 3 select the four group TextViews in order. Any other number is ignored.
     */
    private void createTextView(String str, int group_no){

        TextView tv;

        switch (group_no){
            case 0:
                tv = (TextView) findViewById(R.id.group1);
                tv.setText(str);
                tv.setVisibility(View.VISIBLE);
                break;
            case 1:
                tv = (TextView) findViewById(R.id.group2);
                tv.setText(str);
                tv.setVisibility(View.VISIBLE);
                break;
            case 2:
                tv = (TextView) findViewById(R.id.group3);
                tv.setText(str);
                tv.setVisibility(View.VISIBLE);
                break;
            case 3:
                tv = (TextView) findViewById(R.id.group4);
                tv.setText(str);
                tv.setVisibility(View.VISIBLE);
                break;
        }

    }

    /**
     * Maps group numbers 1 to 3 to red, green and blue backgrounds, with any other value falling
     * back to white.
     */
    private Drawable setBackground(int group_no){

        Drawable drawable = getResources().getDrawable(R.drawable.textview_style_white, null);
        switch (group_no){
            case 1:
                drawable = getResources().getDrawable(R.drawable.textview_style_red, null);
                break;
            case 2:
                drawable = getResources().getDrawable(R.drawable.textview_style_green, null);
                break;
            case 3:
                drawable = getResources().getDrawable(R.drawable.textview_style_blue, null);
                break;
        }
        return drawable;

    }

    /**
     * Returns 1 for metric only when the "units" preference equals "Metric" ignoring case. The
     * default "English" and any other value give 0.
     */
    private int getUnits(){

        if (Utilities.getPrefs(
                "units",
                "English", this).
                equalsIgnoreCase("Metric")) return 1;
        return 0;

    }

    // Store the image and its album tag in the DB.
    //
    private void storeImage(Bitmap image, File pictureFile) {
        // Album tag defaults to "none" and is stored alongside the file path.
        String albumTag = Utilities.getPrefs("albumtag", "none", context);

        if (pictureFile == null) {
            return;
        }
        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);
            // Quality 100 is ignored for PNG, which is lossless.
            image.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();

            // The path is recorded only after the image is written and the stream is closed.
            // Either exception is logged and skips this step.
            mDBHelper.writeImageUriColumn(pictureFile.toString(), albumTag);

        } catch (FileNotFoundException e) {
            Log.d(LOG_TAG, "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d(LOG_TAG, "Error accessing file: " + e.getMessage());
        }

    }

}
