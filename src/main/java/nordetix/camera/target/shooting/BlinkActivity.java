/*
 * Alternates two bitmaps in a zoomable ImageViewTouch every blinkPeriod milliseconds for one
 * minute, then closes. With the "first" extra it only records a reference image: the bitmap is
 * stored in the MatrixHolder singleton and shown once. Otherwise it gets a new bitmap and
 * BlinkTimer swaps between that and the stored one. The new bitmap comes either from the selected
 * camera's JPEG URL through ImageLoader, or from BlinkHolder when "fromjpg" is set. setContentView
 * fires onContentChanged, which finds and configures screenShot before any image is set. The first
 * setImage call applies MatrixHolder's saved matrix, and later calls reuse the view's current
 * matrix, so zoom and pan carry across swaps.
 */
package nordetix.camera.target.shooting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import nordetix.camera.target.shooting.imagezoom.ImageViewTouch;
import nordetix.camera.target.shooting.imagezoom.ImageViewTouchBase;
import nordetix.camera.target.shooting.ipcam.MatrixHolder;
import nordetix.camera.target.shooting.vxg.BlinkHolder;

public class BlinkActivity extends AppCompatActivity {
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private Context context;

    private DBHelper mDBHelper;

    /**
     * Default frame size; onCreate replaces it with 2592 by 1520 when the "currentresolution"
     * preference is 1.
     */
    private int CAMERA_WIDTH = 1280;
    private int CAMERA_HEIGHT = 960;
    private ImageViewTouch screenShot;
    /**
     * True when the intent asks only to record the reference image, with no blinking.
     */
    private boolean first = false;
    /**
     * Chooses the next bitmap to show; starting true means the first tick shows the timer's first
     * bitmap.
     */
    private boolean toggleImage = true;
    /**
     * Milliseconds between swaps, read from the "blinkperiod" preference with 500 as the default.
     */
    private int blinkPeriod = 500;
    /**
     * When true, the image comes from BlinkHolder instead of being downloaded from the camera URL.
     */
    private boolean fromJPG = false;
    private BlinkTimer blinkTimer;
    /**
     * True until the first setImage call, which takes its matrix from MatrixHolder instead of from
     * the view.
     */
    private boolean initial = true;
    private Matrix matrix;
    private int currentResolution = 0;
    /**
     * Total blink time of 60000 ms; with a 500 ms period that is about 120 swaps before onFinish
     * closes the activity.
     */
    private static final int blinkingDuration = 60000;
    /**
     * Layout size applied to screenShot on the download path; both are 0 if the extras are
     * missing.
     */
    private int correctedWidth = 0;
    private int correctedHeight = 0;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("sequencecheck", "oncreate 0");

        first = getIntent().getBooleanExtra("first", false);
        fromJPG = getIntent().getBooleanExtra("fromjpg", false);
        correctedWidth = getIntent().getIntExtra("correctedwidth", 0);
        correctedHeight = getIntent().getIntExtra("correctedheight", 0);

        initial = true;
        Log.d("sequencecheck", "oncreate 1");
        // setContentView triggers onContentChanged, which assigns screenShot; every later image
        // call depends on that having happened.
        setContentView(R.layout.activity_blink);

        context = this;
        currentResolution = Utilities.getPrefs("currentresolution", 0, context);

        Log.d("currentresolution", Integer.toString(currentResolution));

        if(currentResolution == 1){
            CAMERA_WIDTH = 2592;
            CAMERA_HEIGHT = 1520;
        }

        getSupportActionBar().hide();
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);

        hideSystemUI();

        mDBHelper = new DBHelper(this);

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();

        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);




        final int scaledWidth = getIntent().getIntExtra("scaledWidth", 0);
        final int scaledHeight = getIntent().getIntExtra("scaledHeight", 0);
        // These extras default to 0 and set screenShot's position on the download path.
        final int xOrigin = getIntent().getIntExtra("xorigin", 0);
        final int yOrigin = getIntent().getIntExtra("yorigin", 0);

        blinkPeriod = Utilities.getPrefs("blinkperiod", 500, context);

        // EXIT
        ImageView exit = (ImageView) findViewById(R.id.exit);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancelling stops further ticks from swapping images after finish. A non-first
                // BlinkHolder session also leaves BlinkHolder's bitmap as MatrixHolder's stored
                // image.
                if(blinkTimer != null)
                    blinkTimer.cancel();

                if(fromJPG && !first){
                    // reset matrix image when stop
                    MatrixHolder.getInstance().setBitmap(BlinkHolder.getInstance().getBitmap());
                }
                finish();
            }
        });


        Log.d("sequencecheck", "oncreate 2");

        // A first run stores and shows the reference; any other run starts blinking against it.
        if(first){
            processFirst(scaledWidth, scaledHeight, xOrigin, yOrigin);
        }else{
            getBitmap(scaledWidth, scaledHeight, xOrigin, yOrigin);
        }


    }

    /**
     * Runs the same timer cancel and MatrixHolder update as the exit button.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if(blinkTimer != null)
            blinkTimer.cancel();

        if(fromJPG && !first){
            // reset matrix image when stop
            MatrixHolder.getInstance().setBitmap(BlinkHolder.getInstance().getBitmap());
        }
        finish();
    }


    private void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
    }



    /**
     * Picks the new image's source. The "cameraselection" preference is 1-based, so camera 2 reads
     * the URL at index 1. The download is asynchronous, and blinking starts in its completion
     * callback; if loading fails, no callback here runs and no timer starts.
     */
    private void getBitmap(final int scaledWidth, final int scaledHeight, final int xOrigin, final int yOrigin){

        String cameraJpgTitle = context.getResources().getString(R.string.snapshot);
        int camSelected = Utilities.getPrefs("cameraselection", 1, context);
        String jpegAddress = mDBHelper.getJpegUrls().get(camSelected-1);

        // if not blinking the matrix image...

        if(fromJPG == false) {

            imageLoader.loadImage(jpegAddress, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    blink(loadedImage, scaledWidth, scaledHeight, xOrigin, yOrigin);
                }
            });
        }else{

            // get the snaps to blink from blinkHolder

            blink(BlinkHolder.getInstance().getBitmap());

        }



    }

    /**
     * Uses the same source choice as getBitmap but calls blinkInit, which stores and shows the
     * image without starting a timer.
     */
    public void processFirst(final int scaledWidth, final int scaledHeight, final int xOrigin, final int yOrigin){
        String cameraJpgTitle = context.getResources().getString(R.string.snapshot);
        int camSelected = Utilities.getPrefs("cameraselection", 1, context);
        String jpegAddress = mDBHelper.getJpegUrls().get(camSelected-1);

        if(fromJPG == false) {
            // if not blinking the matrix image...
            imageLoader.loadImage(jpegAddress, new SimpleImageLoadingListener() {
                @Override

                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    blinkInit(loadedImage, scaledWidth, scaledHeight, xOrigin, yOrigin);
                }
            });
        }else{
            // fetch from blinkholder
            blinkInit(BlinkHolder.getInstance().getBitmap());

        }

    }



    /**
     * BlinkHolder path: alternates MatrixHolder's stored bitmap with bmp and leaves MatrixHolder
     * unchanged until exit or back.
     */
    public void blink(Bitmap bmp) {

        final Bitmap storedBitmap = MatrixHolder.getInstance().getBitmap();

        blinkTimer = new BlinkTimer(blinkingDuration, blinkPeriod, storedBitmap, bmp);
        blinkTimer.start();

    }

    /**
     * Runs on the thread that started it. Each tick shows the other bitmap, and the first tick
     * shows firstBitmap.
     */
    private class BlinkTimer extends CountDownTimer {

        Bitmap firstBitmap;
        Bitmap secondBitmap;

        public BlinkTimer(long millisInFuture, long countDownInterval, Bitmap firstBitmap, Bitmap secondBitmap) {

            // total running time and tick interval in millis
            super(millisInFuture, countDownInterval);

            this.firstBitmap = firstBitmap;
            this.secondBitmap = secondBitmap;

        }

        @Override
        public void onTick(long millisUntilFinished) {

            matrix = screenShot.getDisplayMatrix();
            Log.d("mmatrix", matrix.toString());

            if(toggleImage){
                toggleImage = !toggleImage;
                setImage(false, firstBitmap);
            }else{
                toggleImage = !toggleImage;
                setImage(false, secondBitmap);

            }

        }

        /**
         * When the minute ends, the activity closes without the MatrixHolder update that exit and
         * back perform.
         */
        @Override
        public void onFinish() {
            finish();
        }

    }





    /**
     * Download path. It sizes and places the view, then stores bmp in MatrixHolder right away so
     * the next session compares against it. For example, with reference A stored and download B
     * arriving, MatrixHolder now holds B and the timer shows A, B, A, and so on.
     */
    public void blink(Bitmap bmp, int scaledWidth, int scaledHeight, int xOrigin, int yOrigin) {

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(correctedWidth, correctedHeight);
        screenShot.setLayoutParams(layoutParams);
        screenShot.setX(xOrigin);
        screenShot.setY(yOrigin);



        final Bitmap previousBitmap = MatrixHolder.getInstance().getBitmap();
        MatrixHolder.getInstance().setBitmap(bmp);

        blinkTimer = new BlinkTimer(blinkingDuration, blinkPeriod, previousBitmap, bmp);
        blinkTimer.start();


    }

    /**
     * Stores the BlinkHolder bitmap as the reference and shows it; with no timer, the activity
     * stays open until exit or back.
     */
    public void blinkInit(Bitmap bmp) {

        MatrixHolder.getInstance().setBitmap(bmp);
        setImage(false,bmp);

        Toast.makeText(this, "Blinking Initialized", Toast.LENGTH_LONG).show();
    }

    /**
     * Same as the BlinkHolder version, but it first sizes the view to the corrected dimensions and
     * positions it at the origin extras.
     */
    public void blinkInit(Bitmap bmp, int scaledWidth, int scaledHeight, int xOrigin, int yOrigin) {

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(correctedWidth, correctedHeight);
        screenShot.setLayoutParams(layoutParams);
        screenShot.setX(xOrigin);
        screenShot.setY(yOrigin);

        MatrixHolder.getInstance().setBitmap(bmp);
        setImage(false,bmp);

        Toast.makeText(this, "Blinking Initialized", Toast.LENGTH_LONG).show();
    }


    /**
     * Called from setContentView. It limits zoom to between 1x and 8x, fits images only when they
     * are larger than the view, and installs listeners that do nothing.
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();

        Log.d("sequencecheck", "oncontentchanged");

        screenShot = (ImageViewTouch) findViewById(R.id.screenshot);

        screenShot.setMaxScale(8f);
        screenShot.setMinScale(1f);

        screenShot.setDisplayType(ImageViewTouchBase.DisplayType.FIT_IF_BIGGER);
        screenShot.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
            @Override
            public void onSingleTapConfirmed(MotionEvent e) {
            }
        });
        screenShot.setDoubleTapListener(new ImageViewTouch.OnImageViewTouchDoubleTapListener() {
            @Override
            public void onDoubleTap() {
            }
        });

        //what to do when the image is changed on the ImageViewTouchBase
        screenShot.setOnDrawableChangedListener(new ImageViewTouchBase.OnDrawableChangeListener() {
            @Override
            public void onDrawableChanged(Drawable drawable) {
            }
        });



    }

    /**
     * The first call restores the zoom and pan saved in MatrixHolder; later calls reuse the view's
     * current display matrix, so a user's zoom survives each swap.
     */
    public void setImage(boolean animate, Bitmap bmp) {

        if(initial) {
            matrix = MatrixHolder.getInstance().getMatrix();
            initial = false;
        }else{
            matrix = screenShot.getDisplayMatrix();
        }

        if (bmp != null) {

            // Each call replaces all three listeners with ones that do nothing.
            screenShot.setOnDrawableChangedListener(new ImageViewTouchBase.OnDrawableChangeListener() {
                @Override
                public void onDrawableChanged(Drawable drawable) {
                }
            });

            screenShot.setMatrixListener(new ImageViewTouchBase.MatrixListener() {
                @Override
                public void passScaleAndTranslation(float scale, float translationX, float translationY, float maxScale, Canvas canvas) {
                }

            });

            screenShot.setBaseMatrixListener(new ImageViewTouchBase.BaseMatrixListener() {
                @Override
                public void passBaseScaleAndTranslation(float scale, float translationX, float translationY, float minScale) {
                }
            });
            if (matrix == null) {
                screenShot.setImageBitmap(bmp, null, -1, -1);
                Log.d("onDrawz", "null matrix " + matrix);
            } else {
                screenShot.setImageBitmap(bmp, matrix, -1, -1);
                Log.d("onDrawz", "hasmatrix " + matrix.toString());
            }

        } else {

            // A null bitmap, for example from an empty BlinkHolder, only shows this toast and
            // leaves the previous image on screen.
            Toast.makeText(this, "Failed to load the image", Toast.LENGTH_LONG).show();
            Log.d("mmatrix", " fail");
        }
    }



}
