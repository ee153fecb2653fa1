/*
 * Runs the launch screen: it animates a logo up from below the screen, asks for storage and audio
 * permissions on API 23 and later, then after a short delay finds the cameras and hands off to a
 * marking activity. The activity chosen depends on the stored frame rate. The control path is
 * onCreate, then checkPermissions and onRequestPermissionsResult, then animateLogo, then kickOff.
 * kickOff either reloads a camera configuration saved earlier or starts an IdentifyCamerasPresent
 * search, whose callbacks store the result and launch the next screen. The navigation drawer edits
 * settings kept in shared preferences through Utilities, and calibers and camera configuration are
 * kept through DBHelper. Other screens read these values, so the preference keys and value
 * encodings here are shared with them.
 */
package nordetix.camera.target.shooting;

import android.Manifest;
import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nordetix.camera.target.shooting.DBHelper.CaliberHolder;
import nordetix.camera.target.shooting.ipcam.JPGSimpleMarkingActivity;
import nordetix.camera.target.shooting.vxg.MediaTest;

/**
 * Also serves as the CamerasIdentified callback for IdentifyCamerasPresent, which reports through
 * returnCameraList or noPrimaryFound.
 */
public class MainActivity
    extends AppCompatActivity
    implements NavigationView.OnNavigationItemSelectedListener, IdentifyCamerasPresent.CamerasIdentified {

  private static final String     TAG                         = "NordeTix";

  private Context                 context;
  private DrawerLayout            drawer;
  private NavigationView          navigationView;
  /**
   * Each selector dialog is built once in setupNavDrawer and then reused on every drawer tap, so
   * it keeps its own checked item between openings.
   */
  private Dialog                  unitsSelector, colorSelector, displayUnitsSelector, entryMethodSelector;
  private MenuItem                mHints;
  private Bundle                  bundle;
  private MenuItem                mRange, mCaliber, mColor, mUnits, mDisplayUnits, mEntryMethod, mFrameRate;
  private Toolbar                 toolbar;
  /**
   * Dialog position for units: 0 is English and 1 is Metric. It also sets the initially checked
   * item when the dialog is built.
   */
  private int                     unitsDialogSelection        = 0;
  /**
   * This is the position in the display-units dialog (0 Linear, 1 MOA, 2 MiLs), not the stored
   * preference value, which swaps 1 and 2.
   */
  private int                     displayUnitSelection        = 0;
  /**
   * 0 White, 1 Black, 2 Red, 3 Blue. Any stored colour name other than these maps to 0.
   */
  private int                     colorSelection;
  private units                   currentUnitSetting          = units.ENGLISH;
  private DBHelper                mDBHelper;
  private List<CaliberHolder>     caliberHolderList           = new ArrayList<>();
  private boolean                 hints                       = false;
  private int                     entryMethodSelection        = 0;
  /**
   * calibers, displayCalibers and unit are parallel arrays of 13 entries that are read together by
   * index when the caliber table is first seeded. A value is in inches where its unit code is "e"
   * and in millimetres where it is "m".
   */
  private float[]                 calibers                    = { 0.17f,
                                                                  0.22f,
                                                                  0.223f,
                                                                  5.56f,
                                                                  0.243f,
                                                                  0.3f,
                                                                  0.3f,
                                                                  0.3f,
                                                                  0.308f,
                                                                  7.62f,
                                                                  0.38f,
                                                                  9.0f,
                                                                  0.45f };
  private String[]                displayCalibers             = { ".17", ".22", ".223", "5.56", ".243", ".300", "30-06", "30-30", ".308", "7.62", ".38", "9mm", ".45" };
  /**
   * Unit code for each caliber: "e" makes handleCaliber treat the value as inches, and "m" makes
   * it convert from millimetres.
   */
  private String[]                unit                        = { "e", "e", "e", "m", "e", "e", "e", "e", "e", "m", "e", "m", "e" };
  /**
   * Unit chosen in the add-caliber dialog, 0 for inches and 1 for millimetres. The field keeps its
   * value across dialog openings, so the last choice is checked next time.
   */
  private int                     caliberInputUnits           = 0;
  /**
   * 0 (Low) leads to JPGSimpleMarkingActivity and 1 (High) leads to MediaTest.
   */
  private int                     frameRateSelection          = 0;
  private Point                   screenSize;
  private ImageView               nordetixLogo;
  private Typeface                robotoThin;
  /**
   * Default 2 is the ".223" row of the seeded table.
   */
  private int                     caliberSelection            = 2;
  private int                     cameraSelection             = 0;
  private int                     blinkPeriod                 = 500;
  /**
   * checkPermissions appends to this list on each call and then filters out the permissions
   * already granted.
   */
  private List<String>            requiredPermissions         = new ArrayList<>();
  private FrameLayout             baseView;
  private Snackbar                searchSnackbar;
  /**
   * Vertical correction for the logo animation. It is set in onCreate to 0.525 of the logo size in
   * pixels.
   */
  private int                     logoOffsetY                 = 0;

  /**
   * The call order matters here. The logo is placed below the screen before any animation,
   * initUnits fills the selection fields before setupNavDrawer builds dialogs from them, and
   * setupCaliberTable fills caliberHolderList before anything indexes it.
   */
  @Override
  protected void onCreate (Bundle savedInstanceState) {

    super.onCreate (savedInstanceState);
    setContentView (R.layout.app_bar_main);

    toolbar = (Toolbar) findViewById (R.id.toolbar);

    setSupportActionBar (toolbar);

    toolbar.setLogo (R.mipmap.ic_launcher);

    mDBHelper = new DBHelper (this);

    hints = Utilities.getPrefs ("hints", false, this);
    context = MainActivity.this;
    bundle = savedInstanceState;
    robotoThin = Typeface.createFromAsset (context.getAssets (), "fonts/roboto_thin.ttf");

    // screenSize.y is used both for the starting position below the screen and for the vertical
    // target of the animation.
    screenSize = Utilities.getDisplayDimensions (this);
    Log.d ("animatey", "  " + Integer.toString (screenSize.y));

    nordetixLogo = (ImageView) findViewById (R.id.tv_logo);
    // In landscape the logo is 125 dp, or 200 dp on large and extra-large layouts. Portrait always
    // uses 200 dp.
    if ( Utilities.getScreenOrientation (this) ==
        Configuration.ORIENTATION_LANDSCAPE ) {
      float logoSize = 125f;
      // Masking keeps only the size bits of screenLayout, so the switch can compare against the
      // SCREENLAYOUT_SIZE constants.
      int screenLayoutSize =
          getResources ().getConfiguration ().screenLayout &
              Configuration.SCREENLAYOUT_SIZE_MASK;

      switch (screenLayoutSize) {
        case Configuration.SCREENLAYOUT_SIZE_LARGE:
        case Configuration.SCREENLAYOUT_SIZE_XLARGE:
          // on a large screen device ...
          logoSize = 200f;
          break;
        case Configuration.SCREENLAYOUT_SIZE_SMALL:
        case Configuration.SCREENLAYOUT_SIZE_NORMAL:
         break;
      }

      int logoSizePixels = (int) Utilities.dpToPixels (logoSize, this);
      // The offset is 52.5% of the logo size. For example, a 200 dp logo gives 105 dp converted to
      // pixels, and half of that is later subtracted from the target y.
      logoOffsetY = (int) Utilities.dpToPixels (logoSize * .525f, this);
      Glide
          .with (this)
          .load (R.drawable.splashlogo1)
          .override (logoSizePixels, logoSizePixels)
          .into (nordetixLogo);
      // Placing the logo at the screen height puts it just below the bottom edge, so the animation
      // slides it up into view.
      nordetixLogo.setY (screenSize.y);
      ImageView background = (ImageView) findViewById (R.id.background);
      Glide
          .with (this)
          .load (R.drawable.splashland)
          .centerCrop ()
          .into (background);
    } else {
      int logoSizePixels = (int) Utilities.dpToPixels (200f, this);
      logoOffsetY = (int) Utilities.dpToPixels (200f * .525f, this);
      Glide
          .with (this)
          .load (R.drawable.splashlogo1)
          .override (logoSizePixels, logoSizePixels)
          .into (nordetixLogo);
      nordetixLogo.setY (screenSize.y);
      ImageView background = (ImageView) findViewById (R.id.background);
      Glide
          .with (this)
          .load (R.drawable.splashbkg)
          .centerCrop ()
          .into (background);
    }

    // initUnits must run before setupCaliberTable. On first launch, setupCaliberTable calls
    // setDefaults, which needs the caliber list it has just filled.
    initUnits ();

    setupCaliberTable ();
    navigationView = (NavigationView) findViewById (R.id.nav_view);
    navigationView.setNavigationItemSelectedListener (this);
    setupNavDrawer (navigationView, bundle);
    baseView = (FrameLayout) findViewById (R.id.main);

    // The snackbar is created here but shown only when kickOff starts a search. It is dismissed in
    // returnCameraList or noPrimaryFound.
    searchSnackbar = Snackbar.make (baseView, "Acquiring Camera(s)", Snackbar.LENGTH_INDEFINITE);

    // A "resetfeed" launch skips the permission check and the three-second wait: the logo animates
    // and camera setup starts at once.
    if ( !getIntent ().getBooleanExtra ("resetfeed", false) ) {

      // Runtime permission checks exist only from API 23. On older devices the permissions are
      // granted at install, so the animation starts directly.
      if ( Build.VERSION.SDK_INT >= 23 ) {
        checkPermissions ();
      } else {
        animateLogo (logoOffsetY);
      }
    } else {
      animateLogoSimple (logoOffsetY);
      kickOff ();
    }

  }

  /**
   * Same slide-up animation as animateLogo, but its listener does nothing, so it does not chain
   * into kickOff; onCreate calls kickOff itself.
   */
  private void animateLogoSimple (int logoOffsetY) {

    float topOffset = Utilities.dpToPixels (40f, context);

    nordetixLogo
        .animate ()
            .y ((screenSize.y / 2f) - topOffset - ((float) this.logoOffsetY / 2f))
            .setDuration (2000)
        .setListener (new Animator.AnimatorListener() {
          @Override
          public void onAnimationStart (Animator animator) {

          }

          @Override
          public void onAnimationEnd (Animator animator) {

          }

          @Override
          public void onAnimationCancel (Animator animator) {

          }

          @Override
          public void onAnimationRepeat (Animator animator) {

          }
        });
  }

  /**
   * Slides the logo to the same target as animateLogoSimple over two seconds. When the slide ends,
   * it starts the three-second timer that calls kickOff.
   */
  private void animateLogo (int logoOffsetY) {

    float topOffset = Utilities.dpToPixels (40f, context);

    nordetixLogo
        .animate ()
        .y ((screenSize.y / 2f)-topOffset-((float)logoOffsetY/2f))
        .setDuration (2000)
        .setListener (new Animator.AnimatorListener() {
          @Override
          public void onAnimationStart (Animator animator) {

          }

          @Override
          public void onAnimationEnd (Animator animator) {

              // The ticks do nothing. Only onFinish matters, so kickOff runs about five seconds
              // after the animation starts.
              new CountDownTimer (3000, 1000) {

                public void onTick(long millisUntilFinished) {
                  {

                  }
                }

                public void onFinish() {
                  {
                    kickOff();
                  }
                }
              }.start();

          }

          @Override
          public void onAnimationCancel (Animator animator) {

          }

          @Override
          public void onAnimationRepeat (Animator animator) {

          }
        });
  }

  /**
   * Starts camera setup once the splash is done, choosing between a camera configuration stored
   * earlier and a fresh search.
   */
  private void kickOff () {

    // ManualCameraConfigurationActivity hands its slots over to be stored as a search's result.
    if ( getIntent ().hasExtra ("cameralist") ) {
      buildCameraList (getIntent ().getIntegerArrayListExtra ("cameralist"));
    }
    // buildCameraList sets this flag to true, so when a camera list was handed over in the intent,
    // this branch always reloads that list from the database.
    if ( Utilities.getPrefs("useexistingcameraconfiguration", false, context) ) {
      getCameraConfiguration ();
    } else {
      searchSnackbar.show ();
      // The search reports back to this activity through returnCameraList, or through
      // noPrimaryFound when no camera is found.
      IdentifyCamerasPresent identifyCamerasPresent = new IdentifyCamerasPresent (this);
      identifyCamerasPresent.identifyCameras ();
    }

  }

  @Override
  public void onResume () {

    super.onResume ();
  }

  /**
   * Removes from the database each stored image path whose file no longer exists on disk. Paths
   * whose files exist are kept.
   */
  public void checkFilesExist () {

    List<String> imageUris = mDBHelper.getImageUris ();

    for ( String uri : imageUris ) {

      File imageFile = new File (uri);

      if ( !imageFile.exists () ) {
        mDBHelper.deleteImageURI (uri, this);
      }
    }
  }

  /**
   * Loads saved settings into the selection fields with the same decoding as setupNavDrawer, but
   * without touching menu items. setupNavDrawer reads them again.
   */
  private void initUnits() {

    frameRateSelection = Utilities.getPrefs("framerateselection", 0, context);

    String tempUnitString = Utilities.getPrefs ("units", "English", this);

    if ( tempUnitString.equalsIgnoreCase ("English") ) {
      unitsDialogSelection = 0;
      currentUnitSetting = units.ENGLISH;
    } else {
      unitsDialogSelection = 1;
      currentUnitSetting = units.METRIC;
    }

    String colorString = Utilities.getPrefs ("color", "White", this);

    colorSelection = 0;

    if ( colorString.equalsIgnoreCase ("Black") ) {
      colorSelection = 1;
    } else if ( colorString.equalsIgnoreCase ("Red") ) {
      colorSelection = 2;
    } else if ( colorString.equalsIgnoreCase ("Blue") ) {
      colorSelection = 3;
    }

    float range = Utilities.getPrefs ("rangetotarget", 0f, this);

    caliberSelection = Utilities.getPrefs ("caliberselection", 2, context);

    hints = Utilities.getPrefs ("hints", false, this);

    // Stored value 0 gives position 0 (Linear), 2 gives position 1 (MOA), and any other value
    // gives position 2 (MiLs).
    int displayUnits = Utilities.getPrefs ("displayunitsselection", 0, context);
    if ( displayUnits == 0 ) {
      displayUnitSelection = 0;
    } else if ( displayUnits == 2 ) {
      displayUnitSelection = 1;
    } else {
      displayUnitSelection = 2;
    }

    cameraSelection = Utilities.getPrefs ("cameraselection", 0, context);
    blinkPeriod = Utilities.getPrefs ("blinkperiod", 500, context);

  }

  /**
   * For each drawer setting, this finds the menu item, titles it from the saved preference, sets
   * the matching selection field, and only then builds its dialog, which uses that field as its
   * initially checked item.
   */
  public void setupNavDrawer (NavigationView navigationView, Bundle savedInstanceState) {

    Menu nav_Menu = navigationView.getMenu ();

    mFrameRate = nav_Menu.findItem (R.id.framerate);

    frameRateSelection = Utilities.getPrefs("framerateselection", 0, context);

    // A stored value other than 0 or 1 leaves the title as defined in the menu resource.
    switch (frameRateSelection) {
      case 0:
        mFrameRate.setTitle ("Frame Rate: " + "Low");
        break;
      case 1:
        mFrameRate.setTitle ("Frame Rate: " + "High");
        break;
    }

    frameRateSelector = onCreateDialogFrameRate (savedInstanceState);

    mUnits = nav_Menu.findItem (R.id.units);
    String tempUnitString = Utilities.getPrefs ("units", "English", this);

    if ( tempUnitString.equalsIgnoreCase ("English") ) {
      mUnits.setTitle ("Units: English");
      unitsDialogSelection = 0;
      currentUnitSetting = units.ENGLISH;
    } else {
      mUnits.setTitle ("Units: Metric");
      unitsDialogSelection = 1;
      currentUnitSetting = units.METRIC;
    }

    unitsSelector = onCreateDialogUnits (savedInstanceState);

    String colorString = Utilities.getPrefs ("color", "White", this);
    colorSelection = 0;
    mColor = nav_Menu.findItem (R.id.markup);
    mColor.setTitle ("Markup: " + colorString);

    if ( colorString.equalsIgnoreCase ("Black") ) {
      colorSelection = 1;
      mColor.setTitle ("Markup: Black");
    } else if ( colorString.equalsIgnoreCase ("Red") ) {
      colorSelection = 2;
      mColor.setTitle ("Markup: Red");
    } else if ( colorString.equalsIgnoreCase ("Blue") ) {
      colorSelection = 3;
      mColor.setTitle ("Markup: Blue");
    }
    colorSelector = onCreateDialogColor (savedInstanceState);

    mRange = nav_Menu.findItem (R.id.range_to_target);

    float range = Utilities.getPrefs ("rangetotarget", 0f, this);

    // The range is stored in yards, so metric display divides by 1.09361. For example, a stored
    // 109.36 shows as Math.round(100.0) = 100 m.
    String units = "yds";
    if ( currentUnitSetting == MainActivity.units.METRIC ) {
      units = "m";
      range /= 1.09361f;
    }

    // A range of 0 means unset, so the title has no value. The stored range is in yards and is
    // shown in the current units.
    if ( range == 0f ) {
      mRange.setTitle ("Range to Target");
    } else {
      mRange.setTitle ("Range to Target " + Integer.toString (Math.round (range)) + " " + units);
    }

    mCaliber = nav_Menu.findItem (R.id.caliber);

    caliberSelection = Utilities.getPrefs ("caliberselection", 2, context);
    // The isEmpty fallback never runs, because the prefix is always present.
    String caliber = "Set Caliber: " + Utilities.getPrefs ("caliberstring", ".223", context);
    if ( caliber.isEmpty () ) {
      caliber = "Set Caliber";
    }

    mCaliber.setTitle (caliber);

    mHints = nav_Menu.findItem (R.id.hints);

    if ( hints ) {
      mHints.setTitle ("Hints: ON");
    } else {
      mHints.setTitle ("Hints: OFF");
    }

    setupCaliberTable ();

    mDisplayUnits = nav_Menu.findItem (R.id.display_units);

    // Same decoding as initUnits: stored value 2 means MOA, and values other than 0 and 2 mean
    // MiLs.
    int displayUnits = Utilities.getPrefs ("displayunitsselection", 0, context);
    if ( displayUnits == 0 ) {
      mDisplayUnits.setTitle ("Display: " + "Linear");
      displayUnitSelection = 0;
    } else if ( displayUnits == 2 ) {
      mDisplayUnits.setTitle ("Display: " + "MOA");
      displayUnitSelection = 1;
    } else {
      mDisplayUnits.setTitle ("Display: " + "MiLs");
      displayUnitSelection = 2;
    }

    displayUnitsSelector = onCreateDialogDisplayUnits (savedInstanceState);

    mEntryMethod = nav_Menu.findItem (R.id.entry);

    // Any stored value other than "tap" is treated as crosshairs.
    String entryMethod = Utilities.getPrefs ("entrymethod", "tap", context);
    if ( entryMethod.equalsIgnoreCase ("tap") ) {
      mEntryMethod.setTitle ("Entry: " + "Tap");
      entryMethodSelection = 0;
    } else {
      mEntryMethod.setTitle ("Entry: " + "Crosshairs");
      entryMethodSelection = 1;
    }

    entryMethodSelector = onCreateDialogEntryMethod (savedInstanceState);

  }

  /**
   * Fills caliberHolderList. On first launch it seeds the 13 built-in calibers into the database
   * and applies the defaults; on later launches it reads the list from the database, including any
   * calibers the user added.
   */
  public void setupCaliberTable () {

    boolean firstLaunch = Utilities.getPrefs ("firstLaunch", true, this);
    caliberHolderList = new ArrayList<>();
    if ( firstLaunch ) {
      for (
          int xx = 0; xx < calibers.length; xx++
          ) {

        CaliberHolder ch = new CaliberHolder (calibers[ xx ], unit[ xx ], displayCalibers[ xx ]);
        caliberHolderList.add (ch);
      }
      DBHelper dbHelper = new DBHelper (this);
      dbHelper.createCaliberColumns (caliberHolderList);
      // Clearing the flag before returning means the second call from setupNavDrawer during the
      // same onCreate takes the database branch.
      Utilities.putPrefs (false, "firstLaunch", this);
      // This must follow filling caliberHolderList, because setDefaults calls handleCaliber(2),
      // which reads entry 2 of the list.
      setDefaults ();

    } else {
      caliberHolderList = mDBHelper.getCalibers ();
    }

  }

  /**
   * Writes the first-launch defaults: the .223 caliber (index 2), English units, a White markup
   * colour, no range and the "caliberset" flag false.
   */
  public void setDefaults () {

    int index = 2;
    handleCaliber (index);
    Utilities.putPrefs ("English", "units", context);
    Utilities.putPrefs ("White", "color", context);
    Utilities.putPrefs (0, "colorselection", context);
    Utilities.putPrefs (0f, "rangetotarget", context);
    Utilities.putPrefs (false, "caliberset", context);
  }

  /**
   * Back finishes this activity at once instead of following the default back handling.
   */
  @Override
  public void onBackPressed () {

    this.finish ();
  }

  /**
   * Each settings item opens its dialog or screen. Every branch then closes the drawer, and
   * returning true marks the tapped item as selected.
   */
  @Override
  public boolean onNavigationItemSelected (MenuItem item) {

    // Handle navigation view item clicks here.
    int id = item.getItemId ();

    if ( id == R.id.caliber ) {
      Dialog dialog = mDialogTableCaliber ("Select Caliber", "");
      dialog.show ();

    } else if ( id == R.id.range_to_target ) {
      // The string becomes the range dialog's message: "(m)" for metric and "(yds.)" for English.
      String units = " (m)";
      if ( currentUnitSetting == MainActivity.units.METRIC ) {
        units = "(m)";
      } else {
        units = "(yds.)";
      }
      Dialog dialog = mDialogEntry ("Enter Range to Target", units);
      dialog.show ();
    } else if ( id == R.id.framerate ) {
      frameRateSelector.show ();
    } else if ( id == R.id.markup ) {
      colorSelector.show ();
    } else if ( id == R.id.saved_sessions ) {
      listScreenShots ();
    } else if ( id == R.id.units ) {
      unitsSelector.show ();
    } else if ( id == R.id.add_caliber ) {
      Dialog dialog = mDialogEntryCaliber ("Add Caliber", "Enter new caliber display name, caliber (diameter)");
      dialog.show ();
    } else if ( id == R.id.hints ) {
      // Flips the hints flag, updates its title and toast, and stores the new value under "hints".
      if ( hints ) {
        hints = false;
        mHints.setTitle ("Hints: OFF");
        Toast.makeText (this, "Hints are turned OFF", Toast.LENGTH_SHORT).show ();

      } else {
        hints = true;
        mHints.setTitle ("Hints: ON");
        Toast.makeText (this, "Hints are turned ON", Toast.LENGTH_SHORT).show ();
      }
      Utilities.putPrefs (hints, "hints", this);
    } else if ( id == R.id.display_units ) {
      displayUnitsSelector.show ();
    } else if ( id == R.id.entry ) {
      entryMethodSelector.show ();
    } else if ( id == R.id.quick_settings ) {
      // Passes the current selection positions to SetupActivity. displayunitsselection is sent as
      // the dialog position, not the stored value.
      Intent intent = new Intent (context, SetupActivity.class);
      intent.putExtra ("colorselection", colorSelection);
      intent.putExtra ("caliberinputunits", caliberInputUnits);
      intent.putExtra ("unitsdialogselection", unitsDialogSelection);
      intent.putExtra ("displayunitsselection", displayUnitSelection);
      intent.putExtra("framerateselection", frameRateSelection);
      intent.putExtra("entrymethodselection", entryMethodSelection);

      startActivity (intent);
    } else if(id==R.id.auto_detect){
     // Opens the marking screen that matches the frame rate without finishing this activity. A
     // frame rate other than 0 or 1 opens nothing.
     if(frameRateSelection==0) {
      startActivity (new Intent(context, JPGSimpleMarkingActivity.class));
    }else if(frameRateSelection==1){
      startActivity (new Intent (context, MediaTest.class));
       }
    }

    ((DrawerLayout) findViewById (R.id.drawer_layout)).closeDrawer (Gravity.START);
    return true;
  }

  /**
   * CLEAR_TOP reuses an existing ScreenShotActivity in the task, closing any activities above it,
   * instead of stacking a new one.
   */
  private void listScreenShots () {

    Intent intent = new Intent (this, ScreenShotActivity.class);
    intent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity (intent);
  }

  /**
   * Collects the permissions not yet granted. If none are missing, it starts the animation;
   * otherwise it requests them, and the answer arrives in onRequestPermissionsResult.
   */
  @TargetApi(23)
  private void checkPermissions () {

    requiredPermissions.add (Manifest.permission.WRITE_EXTERNAL_STORAGE);
    requiredPermissions.add (Manifest.permission.READ_EXTERNAL_STORAGE);
    requiredPermissions.add (Manifest.permission.RECORD_AUDIO);

    List<String> remainingPermisions = new ArrayList<>();

    for ( String str : requiredPermissions ) {
      boolean granted = (checkSelfPermission (str) == PackageManager.PERMISSION_GRANTED);
      if ( !granted ) {
        remainingPermisions.add (str);
      }
    }

    if ( remainingPermisions.isEmpty () ) {
      animateLogo (logoOffsetY);
    } else {
      // Request code 1 is passed, but onRequestPermissionsResult does not check it.
      requestPermissions (remainingPermisions.toArray (new String[ remainingPermisions.size () ]), 1);
    }
  }

  /**
   * Any refused result leaves allGranted false. An empty
   * results array counts as not granted and finishes the activity. The privacy dialog shows only
   * on the first run that reaches this point.
   */
  @Override
  public void onRequestPermissionsResult (int permissionCode, String[] permissions, int[] results) {

    super.onRequestPermissionsResult (permissionCode, permissions, results);

    boolean allGranted = false;

    for ( int xx = 0; xx < results.length; xx++ ) {

      if ( results[ xx ] == PackageManager.PERMISSION_GRANTED ) {
        allGranted = true;
      } else {
        allGranted = false;
        break;
      }
    }

    if ( !allGranted ) {
      Toast.makeText (this, "Cannot proceed without permissions", Toast.LENGTH_LONG).show ();
      this.finish ();
      return;
    }

    if ( Utilities.getPrefs ("isfirstrun", true, context) ) {
      Utilities.putPrefs (false, "isfirstrun", context);
      Utilities.privacyPolicyDialog (this, robotoThin).show ();
    }

    // The logo animation starts even while the privacy dialog is showing, so the three-second
    // timer and kickOff continue behind it.
    animateLogo (logoOffsetY);
  }

  /**
   * A tap on a choice saves the units and retitles the menu item at once. OK and Cancel only
   * dismiss the dialog, so Cancel does not undo the choice.
   */
  public Dialog onCreateDialogUnits (Bundle savedInstanceState) {

    AlertDialog.Builder builder = new AlertDialog.Builder (this);
    builder
        .setTitle ("Select Units")
        .setSingleChoiceItems (R.array.units, unitsDialogSelection, new DialogInterface.OnClickListener() {
          public void onClick (DialogInterface dialog, int which) {

            switch (which) {
              case 0:
                Utilities.putPrefs ("English", "units", context);
                mUnits.setTitle ("Units: English");
                currentUnitSetting = units.ENGLISH;
                break;
              case 1:
                Utilities.putPrefs ("Metric", "units", context);
                mUnits.setTitle ("Units: Metric");
                currentUnitSetting = units.METRIC;
                break;
            }
          }
        }).setPositiveButton ("OK", new DialogInterface.OnClickListener() {
      public void onClick (DialogInterface dialog, int id) {

        dialog.dismiss ();
      }
    })
        .setNegativeButton ("Cancel", new DialogInterface.OnClickListener() {
          public void onClick (DialogInterface dialog, int id) {

            dialog.dismiss ();
          }
        });

    return builder.create ();
  }

  /**
   * A tap stores the colour name and its index and pushes the index to CrossHairs right away. As
   * with the other selectors, Cancel does not revert the choice.
   */
  public Dialog onCreateDialogColor (Bundle savedInstanceState) {

    // Use the Builder class for convenient dialog construction
    AlertDialog.Builder builder = new AlertDialog.Builder (this);
    builder
        .setTitle ("Select Markup Color")
        .setSingleChoiceItems (R.array.colors, colorSelection, new DialogInterface.OnClickListener() {
          public void onClick (DialogInterface dialog, int which) {

            switch (which) {
              case 0:
                Utilities.putPrefs ("White", "color", context);
                mColor.setTitle ("Markup: White");
                CrossHairs.setcolors (0);
                break;
              case 1:
                Utilities.putPrefs ("Black", "color", context);
                mColor.setTitle ("Markup: Black");
                CrossHairs.setcolors (1);
                break;
              case 2:
                Utilities.putPrefs ("Red", "color", context);
                mColor.setTitle ("Markup: Red");
                CrossHairs.setcolors (2);
                break;
              case 3:
                Utilities.putPrefs ("Blue", "color", context);
                mColor.setTitle ("Markup: Blue");
                CrossHairs.setcolors (3);
                break;
            }
            // The index is stored as well as the name, under "colorselection", for readers that
            // use the numeric form.
            Utilities.putPrefs (which, "colorselection", context);
          }
        }).setPositiveButton ("OK", new DialogInterface.OnClickListener() {
      public void onClick (DialogInterface dialog, int id) {

        dialog.dismiss ();
      }
    })
        .setNegativeButton ("Cancel", new DialogInterface.OnClickListener() {
          public void onClick (DialogInterface dialog, int id) {

            dialog.dismiss ();
          }
        });

    return builder.create ();
  }

  /**
   * Dialog positions are stored swapped: position 1 (MOA) is saved as 2 and position 2 (MiLs) as
   * 1. initUnits and setupNavDrawer undo this swap when reading the value back.
   */
  public Dialog onCreateDialogDisplayUnits (Bundle savedInstanceState) {

    // Use the Builder class for convenient dialog construction
    AlertDialog.Builder builder = new AlertDialog.Builder (this);
    builder
        .setTitle ("Select Display Units")
        .setSingleChoiceItems (R.array.groupingunits, displayUnitSelection, new DialogInterface.OnClickListener() {
          public void onClick (DialogInterface dialog, int which) {

            switch (which) {
              case 0:
                Utilities.putPrefs (0, "displayunitsselection", context);
                mDisplayUnits.setTitle ("Display: " + "Linear");
                displayUnitSelection = 0;
                break;
              case 1:
                Utilities.putPrefs (2, "displayunitsselection", context);
                mDisplayUnits.setTitle ("Display: " + "MOA");
                displayUnitSelection = 1;
                break;
              case 2:
                Utilities.putPrefs (1, "displayunitsselection", context);
                mDisplayUnits.setTitle ("Display: " + "MiLs");
                displayUnitSelection = 2;
                break;
            }
          }
        }).setPositiveButton ("OK", new DialogInterface.OnClickListener() {
      public void onClick (DialogInterface dialog, int id) {

        dialog.dismiss ();
      }
    })
        .setNegativeButton ("Cancel", new DialogInterface.OnClickListener() {
          public void onClick (DialogInterface dialog, int id) {

            dialog.dismiss ();
          }
        });

    return builder.create ();
  }

  /**
   * Saves "tap" or "crosshairs" under "entrymethod" as soon as the user taps a choice.
   */
  public Dialog onCreateDialogEntryMethod (Bundle savedInstanceState) {

    // Use the Builder class for convenient dialog construction
    AlertDialog.Builder builder = new AlertDialog.Builder (this);
    builder
        .setTitle ("Entry Method")
        .setSingleChoiceItems (R.array.entrymethod, entryMethodSelection, new DialogInterface.OnClickListener() {
          public void onClick (DialogInterface dialog, int which) {

            switch (which) {
              case 0:
                Utilities.putPrefs ("tap", "entrymethod", context);
                mEntryMethod.setTitle ("Entry: Tap");
                entryMethodSelection = 0;
                break;
              case 1:
                Utilities.putPrefs ("crosshairs", "entrymethod", context);
                mEntryMethod.setTitle ("Entry: Crosshairs");
                entryMethodSelection = 1;
                break;
            }
          }
        }).setPositiveButton ("OK", new DialogInterface.OnClickListener() {
      public void onClick (DialogInterface dialog, int id) {

        dialog.dismiss ();
      }
    })
        .setNegativeButton ("Cancel", new DialogInterface.OnClickListener() {
          public void onClick (DialogInterface dialog, int id) {

            dialog.dismiss ();
          }
        });

    return builder.create ();
  }

  /**
   * Builds the range-entry dialog, whose numeric field is hinted with the current units. SET
   * passes the raw text to handleRangeDistance.
   */
  public android.app.AlertDialog mDialogEntry (String title, String message) {

    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder (this);

    final EditText edittext = new EditText (this);
    // TYPE_CLASS_NUMBER without extra flags offers a digits-only keyboard, so whole numbers are
    // expected.
    edittext.setInputType (InputType.TYPE_CLASS_NUMBER);

    String incomingUnits = "";
    switch (currentUnitSetting) {
      case ENGLISH:

        edittext.setHint ("(yds.)");
        incomingUnits = "yds.";
        break;
      case METRIC:
        edittext.setHint ("(m)");
        incomingUnits = "m";
        break;
    }
    builder.setMessage (message);
    builder.setTitle (title);
    builder.setView (edittext);
    final String localUnitsFinal = incomingUnits;

    builder
        .setPositiveButton ("SET", new DialogInterface.OnClickListener() {
          @Override
          public void onClick (DialogInterface dialog, int which) {

            // The confirmation toast is built from the raw text before parsing, so it still
            // appears when handleRangeDistance then rejects the input.
            String text = "Range set to " + edittext.getText ().toString () + " " + localUnitsFinal;
            Toast.makeText (MainActivity.this, text, Toast.LENGTH_LONG).show ();
            handleRangeDistance (edittext.getText ().toString ());
            dialog.dismiss ();
          }
        });
    builder.setNegativeButton ("Cancel", new DialogInterface.OnClickListener() {
      public void onClick (DialogInterface dialog, int id) {

        dialog.dismiss ();
      }
    });

    return builder.create ();
  }

  /**
   * The range is always stored in yards whatever the display units. Example: 100 m * 1.09361 =
   * 109.36 yds. Empty or unparseable input leaves the stored value unchanged. The menu title shows
   * the text exactly as the user typed it.
   */
  private void handleRangeDistance (String incomingRangeEntry) {

    float range;
    try {
      range = Float.parseFloat (incomingRangeEntry);
    } catch (NumberFormatException e) {
      Toast.makeText (this, "Please enter a valid value for Range to target.", Toast.LENGTH_SHORT).show ();
      return;
    }

    if ( currentUnitSetting == MainActivity.units.METRIC ) {
      range *= 1.09361f;
    }

    // setupNavDrawer divides the stored value by the same 1.09361 for metric display, so an entry
    // of 100 m comes back as 100.
    Utilities.putPrefs (range, "rangetotarget", this);

    switch (currentUnitSetting) {
      case ENGLISH:
        mRange.setTitle ("Range to Target: " + incomingRangeEntry + " yds.");
        break;
      case METRIC:
        mRange.setTitle ("Range to Target: " + incomingRangeEntry + " m");
        break;
    }
  }

  /**
   * Builds the add-caliber form from caliber_entry_dialog. The radio group edits
   * caliberInputUnits, which handleNewCaliber reads when SET is pressed.
   */
  public android.app.AlertDialog mDialogEntryCaliber (String title, String message) {

    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder (this);
    LayoutInflater li = getLayoutInflater ();
    View v = li.inflate (R.layout.caliber_entry_dialog, null);
    final EditText display_name = (EditText) v.findViewById (R.id.display_name);
    final EditText caliber = (EditText) v.findViewById (R.id.caliber);
    RadioGroup units = (RadioGroup) v.findViewById (R.id.units);
    // Checks the radio button from the last chosen units: mm when 1, inches otherwise.
    units.check (caliberInputUnits == 1 ? R.id.mm : R.id.inches);
    units.setOnCheckedChangeListener (new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged (RadioGroup group, int checkedId) {

        if ( checkedId == R.id.inches ) {
          setUnits (0);
        } else {
          setUnits (1);
        }
      }
    });

    builder.setMessage (message);
    builder.setTitle (title);
    builder.setView (v);

    builder
        .setPositiveButton ("SET", new DialogInterface.OnClickListener() {
          @Override
          public void onClick (DialogInterface dialog, int which) {

            handleNewCaliber (caliber.getText ().toString (), display_name.getText ().toString (), dialog);

          }
        });
    builder.setNegativeButton ("Cancel", new DialogInterface.OnClickListener() {
      public void onClick (DialogInterface dialog, int id) {

        dialog.dismiss ();
      }
    });

    return builder.create ();
  }

  /**
   * Records the add-caliber unit choice: 0 for inches, 1 for millimetres.
   */
  private void setUnits (int index) {

    caliberInputUnits = index;
  }

  /**
   * Both fields must be non-empty and the size a number, or a toast is shown and the dialog stays
   * open. A millimetre entry (caliberInputUnits == 1) is stored in millimetres, tagged "m", as the
   * seeded rows are.
   */
  private void handleNewCaliber (String incomingCaliber, String displayValue, DialogInterface dialog) {

    if ( incomingCaliber != null && !incomingCaliber.isEmpty () ) {
      if ( displayValue != null && !displayValue.isEmpty () ) {
        float caliber;
        try {
          caliber = Float.parseFloat (incomingCaliber);
        } catch (NumberFormatException e) {
          Toast.makeText (this, "Please enter a valid radius for the caliber.", Toast.LENGTH_LONG).show ();
          return;
        }

        String unit = "e";
        if ( caliberInputUnits == 1 ) {
          unit = "m";
        }

        // The size is stored as entered. handleCaliber halves it and converts millimetres to
        // inches when this caliber is selected.
        DBHelper.CaliberHolder ch = new CaliberHolder (caliber, unit, displayValue);

        // caliberHolderList is not updated here. The new row appears the next time getCaliberList
        // reloads the table from the database.
        mDBHelper.writeNewCaliberColumn (ch);
        dialog.dismiss ();
      } else {
        Toast
          .makeText (
              this,
              "Please enter a valid Display Value for the caliber.",
              Toast.LENGTH_LONG)
            .show ();
      }
    } else {
      Toast
        .makeText (
            this,
            "Please enter a valid radius for the caliber.",
            Toast.LENGTH_LONG)
        .show ();
    }

  }

  public android.app.AlertDialog mSetupDialog () {

    final String[] setupDialogArray = { "Caliber", "Range", "Results Units", "Units", "Markup", "Add Caliber" };

    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder (this);

    builder.setTitle ("SETUP");
    builder.setItems (setupDialogArray, new DialogInterface.OnClickListener() {
      @Override
      public void onClick (DialogInterface dialog, int which) {

        handleCaliber (which);
      }
    });

    return builder.create ();
  }

  /**
   * Lists the caliber names, reloaded from the database. Tapping a name applies it through
   * handleCaliber, and SET only confirms the saved caliber name with a toast.
   */
  public android.app.AlertDialog mDialogTableCaliber (String title, String message) {

    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder (this);

    // Reloading also replaces caliberHolderList, so the list positions shown match the indexes
    // that handleCaliber uses.
    ArrayList<String> caliberList = getCaliberList ();
    final String[] caliberNames = caliberList.toArray (new String[ caliberList.size () ]);

    builder.setTitle (title);
    builder.setItems (caliberNames, new DialogInterface.OnClickListener() {
      @Override
      public void onClick (DialogInterface dialog, int which) {

        handleCaliber (which);
      }
    });

    builder
        .setPositiveButton ("SET", new DialogInterface.OnClickListener() {
          @Override
          public void onClick (DialogInterface dialog, int which) {

            // Reads back the name handleCaliber stored, falling back to ".223" if no caliber has
            // been chosen yet.
            String calName = Utilities.getPrefs ("caliberstring", ".223", MainActivity.this);
            Toast.makeText (MainActivity.this,calName + " selected", Toast.LENGTH_LONG).show ();
            dialog.dismiss ();
          }
        });
    builder.setNegativeButton ("Cancel", new DialogInterface.OnClickListener() {
      public void onClick (DialogInterface dialog, int id) {

        dialog.dismiss ();
      }
    });

    return builder.create ();
  }

  /**
   * Stores the chosen caliber as a radius in inches plus a label. For example, ".223" ("e") stores
   * 0.1115 and ".223 in."; "5.56" ("m") becomes 5.56 * 0.0393701 = 0.2189 in, stores 0.1094 and
   * "5.56 mm". The index must be within caliberHolderList.
   */
  private void handleCaliber (int index) {

    CaliberHolder ch = caliberHolderList.get (index);
    String units = ch.units;
    float caliber = ch.caliber;
    String additionalText = "in.";

    if ( units.equalsIgnoreCase ("m") ) {
      caliber *= .0393701f;
      additionalText = "mm";
    }

    Utilities.putPrefs ((caliber / 2f), "radiusininches", this);
    Utilities.putPrefs (ch.displayName + " " + additionalText, "caliberstring", this);

  }

  /**
   * Replaces caliberHolderList with the current database table and returns the display names in
   * the same order.
   */
  private ArrayList<String> getCaliberList () {

    caliberHolderList = new ArrayList<>();

    DBHelper dbHelper = new DBHelper (this);
    caliberHolderList = dbHelper.getCalibers ();
    ArrayList<String> list = new ArrayList<>();
    for ( DBHelper.CaliberHolder holder : caliberHolderList ) {
      list.add (holder.displayName);
    }

    return list;
  }

  /**
   * Builds a dialog with the main hint text from resources and a single dismiss button.
   */
  public android.app.AlertDialog mDialog () {

    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder (this);

    builder.setMessage (getResources ().getString (R.string.main_hint));
    builder.setTitle (getResources ().getString (R.string.main_title));
    builder.setPositiveButton ("GOT IT", new DialogInterface.OnClickListener() {

      @Override
      public void onClick (DialogInterface dialog, int which) {

        dialog.dismiss ();
      }
    });

    return builder.create ();
  }

  /**
   * A tap stores the rate and updates frameRateSelection at once. launchMarkingScreen and goEmpty
   * read the stored rate again before choosing a screen.
   */
  public Dialog onCreateDialogFrameRate (Bundle savedInstanceState) {

    // Use the Builder class for convenient dialog construction
    AlertDialog.Builder builder = new AlertDialog.Builder (this);
    builder
        .setTitle ("Select Frame Rate")
        .setSingleChoiceItems (R.array.framerate, frameRateSelection, new DialogInterface.OnClickListener() {
          public void onClick (DialogInterface dialog, int which) {

            switch (which) {
              case 0:
                Utilities.putPrefs (0, "framerateselection", context);
                frameRateSelection = 0;
                mFrameRate.setTitle ("Frame Rate: " + "Low");
                break;
              case 1:
                Utilities.putPrefs (1, "framerateselection", context);
                frameRateSelection = 1;
                mFrameRate.setTitle ("Frame Rate: " + "High");
                break;
            }
          }
        }).setPositiveButton ("OK", new DialogInterface.OnClickListener() {
      public void onClick (DialogInterface dialog, int id) {

        dialog.dismiss ();
      }
    })
        .setNegativeButton ("Cancel", new DialogInterface.OnClickListener() {
          public void onClick (DialogInterface dialog, int id) {

            dialog.dismiss ();
          }
        });

    return builder.create ();
  }

  /**
   * Called with one result per camera slot once a search succeeds. It saves the configuration and
   * then leaves for the marking screen.
   */
  @Override
  public void returnCameraList (List<Integer> cameraList) {
    searchSnackbar.dismiss ();
    buildCameraList (cameraList);

    launchMarkingScreen ();

  }

  /**
   * Turns per-slot search results into four parallel lists: -1 marks an absent slot (empty URLs,
   * type "HD", not present), and any other value indexes that slot's URL table. The lists are
   * saved as JSON to preferences and the database, and the stored-configuration flag is set.
   */
  private void buildCameraList (List<Integer> cameraList) {

    List<String> snapUrls = new ArrayList<>();
    List<String> videoUrls = new ArrayList<>();
    List<String> types = new ArrayList<>();
    List<Boolean> presence = new ArrayList<>();


    int cameraNumber = 0;

    // For example, [-1, 2, -1, -1] leaves slot 0 empty and gives slot 1 the CAMERA2 URLs at index
    // 2 and type "NHD".
    for ( int result : cameraList ) {
      if ( result == -1 ) {
        snapUrls.add ("");
        videoUrls.add ("");
        types.add ("HD");
        presence.add (false);
      } else {
        snapUrls.add (getUrlForIPCam (cameraNumber, result));
        videoUrls.add (getVideoUrlForIPCam (cameraNumber, result));
        types.add (getTypeForIPCam (cameraNumber, result));
        presence.add (true);
      }

      cameraNumber++;
    }

    Gson gson = new Gson();
    String snapUrlList = gson.toJson (snapUrls);
    String videoUrlList = gson.toJson (videoUrls);
    String typeList = gson.toJson (types);
    String presenceList = gson.toJson (presence);

    new TypeToken<List<String>>(){}.getType ();

    Utilities.putPrefs (snapUrlList, "snapurls", context);
    Utilities.putPrefs (videoUrlList, "videourls", context);
    Utilities.putPrefs (typeList, "types", context);
    Utilities.putPrefs (presenceList, "presence", context);

    mDBHelper.deleteCameraConfig ();
    // Preferences and the database receive the same JSON strings. getCameraConfiguration later
    // reads the types and presence back from the database.
    mDBHelper.writeJpegUrls (snapUrlList);
    mDBHelper.writeRTSPUrls (videoUrlList);
    mDBHelper.writeCameraTypes (typeList);
    mDBHelper.writeCameraPresence (presenceList);

    setupCameraResolutions (types, getInitialCameraSelection (cameraList));
    Utilities.putPrefs (true, "useexistingcameraconfiguration", context);
  }

  /**
   * Rebuilds the resolution preferences from the database copy written by buildCameraList, then
   * launches the marking screen without a new search.
   */
  public void getCameraConfiguration () {

    List<String> listOfTypes = mDBHelper.getCameraTypes ();

    List<Boolean> listOfBooleans = mDBHelper.getCameraPresence ();

    setupCameraResolutions (listOfTypes, getInitialCameraSelectionBoolean (listOfBooleans));

    launchMarkingScreen ();
  }

  /**
   * Writes a resolution flag for each of the first four slots, so resolutionList needs at least
   * four entries. cameraSelected is a 1-based slot position.
   */
  private void setupCameraResolutions (List<String> resolutionList, int cameraSelected) {

    for ( int xx = 0; xx < 4; xx++ ) {
      setResolution (xx, resolutionList.get (xx));
    }
    // Converts the 1-based slot position to a list index. For example, selection 2 reads
    // resolutionList.get(1).
    cameraSelected--;

    if ( resolutionList.get (cameraSelected).equalsIgnoreCase ("HD")
        || resolutionList.get (cameraSelected).equalsIgnoreCase ("NHD") ) {
      Utilities.putPrefs (0, "currentresolution", context);
    } else {
      Utilities.putPrefs (1, "currentresolution", context);
    }

  }

  /**
   * Slot index 0 writes "camera1resolution". HD and NHD store 0; every other type, including UHD,
   * NUHD and XHD, stores 1.
   */
  private void setResolution (int index, String str) {

    String indexString = "camera" + Integer.toString (index + 1) + "resolution";
    if ( str.equalsIgnoreCase ("HD") || str.equalsIgnoreCase ("NHD") ) {
      Utilities.putPrefs (0, indexString, context);
    } else {
      Utilities.putPrefs (1, indexString, context);
    }

  }

  /**
   * Returns the 1-based position of the first present slot and saves it as "cameraselection". For
   * example, [-1, 3, -1, -1] gives 2. An empty or all-absent list returns -1 and writes nothing.
   */
  private int getInitialCameraSelection (List<Integer> cameras) {

    int index = 1;
    boolean found = false;

    for ( int item : cameras ) {
      if ( item != -1 ) {
        found = true;
        break;
      }
      index++;
    }
    if ( found ) {
      Utilities.putPrefs (index, "cameraselection", context);
      return index;
    } else {
      return -1;
    }

  }

  /**
   * Same as getInitialCameraSelection, but for the stored presence flags. For example, [false,
   * true, false, false] gives 2, and no true entry gives -1.
   */
  private int getInitialCameraSelectionBoolean (List<Boolean> cameras) {

    int index = 1;
    boolean found = false;

    for ( boolean item : cameras ) {
      if ( item ) {
        found = true;
        break;
      }
      index++;
    }

    if ( found ) {
      Utilities.putPrefs (index, "cameraselection", context);
      return index;
    } else {

      return -1;
    }

  }

  /**
   * Opens the marking screen for the stored frame rate and finishes this activity, so Back does
   * not return to the splash. A rate other than 0 or 1 opens nothing and leaves this screen open.
   */
  private void launchMarkingScreen () {

    frameRateSelection = Utilities.getPrefs ("framerateselection", 0, context);
    Intent intent;
    Log.d ("kickoff", "here");
    if ( frameRateSelection == 0 ) {

      intent = new Intent (context, JPGSimpleMarkingActivity.class);
      intent.setFlags (Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivity (intent);
      finish ();
    } else if ( frameRateSelection == 1 ) {
      intent = new Intent (context, MediaTest.class);
      intent.setFlags (Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivity (intent);
      finish ();
    }
  }

  /**
   * Picks the URL table for the slot (CAMERAS for slot 0, CAMERA2 to CAMERA4 for the others) and
   * returns the snapshot URL at the result index. Any other slot leaves the URL unset.
   */
  private String getUrlForIPCam (int cameraIndex, int resolution) {

    String url = "";
    switch (cameraIndex) {
      case 0:
        url = IdentifyCamerasPresent.CAMERAS.values ()[ resolution ].getUrl ();
       break;
      case 1:
        url = IdentifyCamerasPresent.CAMERA2.values ()[ resolution ].getUrl ();
        break;
      case 2:
        url = IdentifyCamerasPresent.CAMERA3.values ()[ resolution ].getUrl ();
        break;
      case 3:
        url = IdentifyCamerasPresent.CAMERA4.values ()[ resolution ].getUrl ();
        break;
    }

    return url;
  }

  /**
   * Works like getUrlForIPCam, but returns the video URL from the same table entry.
   */
  private String getVideoUrlForIPCam (int cameraIndex, int resolution) {

    String url = "";
    switch (cameraIndex) {
      case 0:
        url = IdentifyCamerasPresent.CAMERAS.values ()[ resolution ].getVideoUrl ();
        break;
      case 1:
        url = IdentifyCamerasPresent.CAMERA2.values ()[ resolution ].getVideoUrl ();
        break;
      case 2:
        url = IdentifyCamerasPresent.CAMERA3.values ()[ resolution ].getVideoUrl ();
        break;
      case 3:
        url = IdentifyCamerasPresent.CAMERA4.values ()[ resolution ].getVideoUrl ();
        break;
    }

    return url;
  }

  /**
   * Replaces the search snackbar with an indefinite one that stays until the user either continues
   * without a camera or leaves the app.
   */
  @Override
  public void noPrimaryFound (int i) {
    searchSnackbar.dismiss ();
    Snackbar mySnackbar = Snackbar.make (
        baseView, "No camera found. Quit the app and connect to the camera or touch CONTINUE to proceed without camera.",
        Snackbar.LENGTH_INDEFINITE);

      TextView textView = (TextView) mySnackbar.getView ().findViewById (R.id.snackbar_text);
    // The message is long, so up to four lines are allowed.
    textView.setMaxLines (4);

    mySnackbar.setAction ("CONTINUE", new View.OnClickListener() {
      @Override
      public void onClick (View view) {
        goEmpty ();
      }
    });

    mySnackbar.show ();

  }

  /**
   * Marks all four slots absent, then opens the marking screen for the stored frame rate with
   * "camerafound" false and finishes this activity. The database configuration and the
   * stored-configuration flag are left unchanged.
   */
  private void goEmpty () {
    flushJSON ();

    frameRateSelection = Utilities.getPrefs ("framerateselection", 0, context);
    Intent intent;
    Log.d ("kickoff", "here");
    if ( frameRateSelection == 0 ) {

      intent = new Intent (context, JPGSimpleMarkingActivity.class);
      intent.putExtra ("camerafound", false);
      intent.setFlags (Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivity (intent);
      finish ();
    } else if ( frameRateSelection == 1 ) {
      intent = new Intent (context, MediaTest.class);
      intent.setFlags (Intent.FLAG_ACTIVITY_SINGLE_TOP);
      intent.putExtra ("camerafound", false);
      startActivity (intent);
      finish ();
    }

  }

  /**
   * Overwrites the "presence" preference with four false flags, one per camera slot.
   */
  private void flushJSON () {

    List<Boolean> booleans = new ArrayList<>();

    booleans.add (false);
    booleans.add (false);
    booleans.add (false);
    booleans.add (false);

    Gson gson = new Gson();
    String jsonvalue = gson.toJson (booleans);

    Utilities.putPrefs (jsonvalue, "presence", context);
  }

  /**
   * The type depends only on the result index: 0 UHD, 1 HD, 2 NHD, 3 NUHD, 4 XHD. Any other index
   * leaves the type unset.
   */
  private String getTypeForIPCam (int cameraIndex, int resolutionIndex) {

    String typeIpCam = "";
    switch (resolutionIndex) {
      case 0:
        typeIpCam = "UHD";
        break;
      case 1:
        typeIpCam = "HD";
        break;
      case 2:
        typeIpCam = "NHD";
        break;
      case 3:
        typeIpCam = "NUHD";
        break;
      case 4:
        typeIpCam = "XHD";
        break;
    }

    return typeIpCam;
  }

  /**
   * ENGLISH means range in yards and METRIC means metres. Stored ranges are always kept in yards.
   */
  private enum units {
    ENGLISH,
    METRIC
  }

  /**
   * Built in setupNavDrawer before any drawer tap can show it.
   */
  private Dialog                  frameRateSelector;

}
