/*
 * Static helpers shared across the app: dp and sp to pixel conversion, display and device queries,
 * typed reads and writes to one private SharedPreferences file, timestamped output paths under the
 * public Pictures directory, small dialog builders, marker paint and drawable lookups, and the
 * farthest-pair search used to measure a shot grouping. The only state shared between calls is the
 * preferences file named by MARKSMAN_SHARED_PREFERENCES, so each getPrefs call sees whatever a
 * putPrefs overload last committed under that key. The path builders return File objects or path
 * strings without creating the files themselves; they create only the directories, and a null
 * return means the directory could not be created.
 */
package nordetix.camera.target.shooting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nordetix.camera.target.shooting.ipcam.GroupRender;

/* This is a library of helpful methods to simplify repetitive work throughout the application*/

public class Utilities {

    /**
     * Name of the preferences file behind every putPrefs and getPrefs overload and getColor;
     * changing it makes previously saved values unreachable.
     */
    static final String MARKSMAN_SHARED_PREFERENCES = "TargetMasterIISharedPreferences";

    /**
     * Converts density-independent pixels to physical pixels by scaling with the display density;
     * for example 8 dp on a screen with density 2.0 gives 16.0 px. The result is a float, so
     * callers that need whole pixels must round it themselves.
     */
    public static float dpToPixels(final float dp, Context context)
    {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Same computation as dpToPixels, giving identical results for the same inputs.
     */
    public static float staticDpToPixels(final float dp, Context context)
    {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Scales by scaledDensity rather than density, so the result also grows with the user's
     * font-size setting; 10 sp at density 2.0 and font scale 1.15 gives 23 px.
     */
    public static float spToPixels(float sp, Context context){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return sp * metrics.scaledDensity;
    }

    /**
     * Reports the display size in pixels as x = width and y = height, taken from the current
     * display metrics, so the two values follow the orientation the configuration reports.
     */
    public static Point getDisplayDimensions(Context context) {
        Point display = new Point();
        Resources resources = context.getResources();

        display.y = resources.getDisplayMetrics().heightPixels;
        display.x = resources.getDisplayMetrics().widthPixels;

        return display;
    }

    /**
     * Closes the soft keyboard for the window holding the given layout; the layout must already be
     * attached, since its window token identifies which window's input is hidden.
     */
    public static void hideKeyboard(FrameLayout frameLayout, Context context)
    {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(frameLayout.getWindowToken(), 0);
    }

    //These methods store and edit data into and from the shared preferences that store relevant app data between runs
    public static void putPrefs(int value, String key, Context context) {
        // Writes through a synchronous commit, so the value is stored before the method returns;
        // the boolean result of commit is not checked. The string, float and boolean overloads
        // follow the same pattern.
        SharedPreferences preferences = context.getSharedPreferences(MARKSMAN_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void putPrefs(String value, String key, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(MARKSMAN_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void putPrefs(float value, String key, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(MARKSMAN_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    public static void putPrefs(boolean value, String key, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(MARKSMAN_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Returns the stored int for key, or the given default when the key is absent. Reading a key
     * saved with a different type makes SharedPreferences throw ClassCastException, so each key
     * must be read with the overload matching how it was written.
     */
    public static int getPrefs(String key, int value, Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(MARKSMAN_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getInt(key, value);
    }

    public static String getPrefs(String key, String value, Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(MARKSMAN_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getString(key, value);
    }

    /**
     * Float and Boolean are boxed from primitive reads, so these results are never null.
     */
    public static Float getPrefs(String key, float value, Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(MARKSMAN_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getFloat(key, value);
    }

    public static Boolean getPrefs(String key, boolean value, Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(MARKSMAN_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getBoolean(key, value);
    }

    //"Frames" is a subfolder of the "TargetMasterII" folder. This is where all saved bitmaps are stored
    public static File getOutputMediaFile(int index){
        // Frames land in Pictures/TargetMasterII/Frames; null is returned when that directory is
        // absent and cannot be created.
        File mediaStorageDir = getDir("Frames");
        if (mediaStorageDir == null) {
            return null;
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        // The index is zero-based but the name is one-based, so index 0 yields a name ending in
        // "_frame1.png".
        String framePosition = Integer.toString(index + 1);
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator
                + timeStamp + "_frame" + framePosition + ".png");

        return mediaFile;
    }

    /**
     * Builds the path for a new recording under Pictures/NordeTix/Videos, creating the folders
     * when needed and returning null if that fails; the .mp4 file itself is not created here.
     */
    public static String getVideoOutputFileName(){

        // This tree lives under "NordeTix", while getDir uses "TargetMasterII"; the two
        // folders are separate.
        File mediaStorageDir = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), "NordeTix/Videos");

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                Log.d("NordeTix", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        File mediaFile = new File(mediaStorageDir.getPath() + File.separator
                + timeStamp + ".mp4");

        // Returned as a path string rather than a File, the form VideoPlayerActivity reads from
        // its "videofile" extra and passes to setVideoPath.
        return mediaFile.toString();
    }


    /**
     * Screenshots go directly in the NordeTix folder, one PNG per second-resolution timestamp.
     */
    public static File getSSOutputMediaFile(){

        // Unlike getOutputMediaFile, this builds its folder inline instead of calling getDir, so
        // the result sits outside the TargetMasterII tree; like the other builders, only the
        // directory is created.
        File mediaStorageDir = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), "NordeTix");

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                Log.d("NordeTix", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        File mediaFile = new File(mediaStorageDir.getPath() + File.separator
                + timeStamp + ".png");

        return mediaFile;
    }

    /**
     * Builds but does not show a dialog with a title, message and one positive button that only
     * dismisses it; the caller must call show() on the result.
     */
    public static AlertDialog mbuildDialog(String title, String body, String button, Context context)
    {
        AlertDialog.Builder alert_box = new AlertDialog.Builder(context);
        alert_box.setPositiveButton(button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert_box.setTitle(title);
        alert_box.setMessage(body);
        return alert_box.create();
    }

    /**
     * Wraps an inflated layout whose WebView displays a bundled HTML page from the app's assets
     * with JavaScript enabled; the transparent WebView background lets the dialog style show
     * through. Like mbuildDialog, the dialog is returned unshown.
     */
    public static AlertDialog privacyPolicyDialog(Activity activity, Typeface typeface)
    {
        AlertDialog.Builder alert_box = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);

        LayoutInflater inflater = activity.getLayoutInflater();

        View dialogView = inflater.inflate(R.layout.privacy_policy_dialog, null);

        alert_box.setView(dialogView);

        WebView webView = (WebView) dialogView.findViewById(R.id.privacy_policy_webview);

        webView.getSettings().setJavaScriptEnabled(true);

        webView.loadUrl("file:///android_asset/html/Clay1006.html");

        webView.setBackgroundColor(Color.TRANSPARENT);

        alert_box.setPositiveButton("GOT IT", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alert_box.setTitle("Privacy Policy");
        return alert_box.create();
    }

    /**
     * Maps the "color" string preference to a color int by case-insensitive name: "black", "BLUE"
     * and "Red" all match, while any other value, or no saved value, gives white.
     */
    public static int getColor(Context context)
    {
        int colorSelection = Color.WHITE;
        String preference = getPrefs("color", "White", context);

        if (preference.equalsIgnoreCase("Black"))
            colorSelection = Color.BLACK;
        else if (preference.equalsIgnoreCase("Blue"))
            colorSelection = Color.BLUE;
        else if (preference.equalsIgnoreCase("Red"))
            colorSelection = Color.RED;

        return colorSelection;
    }

    /**
     * Counts only MEDIA_MOUNTED as writable; a read-only mount or removed media returns false.
     */
    public static boolean isExternalStorageAvailableToWrite() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Resolves a folder under Pictures/TargetMasterII and creates any missing parents; returns
     * null only when the folder is absent and mkdirs fails. Nested names such as "Frames/Sub" work
     * because mkdirs builds the whole chain.
     */
    public static File getDir(String path) {
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "TargetMasterII/" + path);
        if (!file.exists() && !file.mkdirs()) {
            return null;
        }
        return file;
    }

    /**
     * Returns false when getActiveNetworkInfo reports no active network, and true while a network
     * is still connecting, so true does not mean traffic can flow yet.
     */
    public static boolean connectivityCheck(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Returns the raw Configuration orientation constant, such as ORIENTATION_PORTRAIT or
     * ORIENTATION_LANDSCAPE, for callers to compare against.
     */
    public static int getScreenOrientation(Context context)
    {
        return context.getResources().getConfiguration().orientation;
    }

    /**
     * Builds an 11-entry list of filled paints with stroke width 6: index 0 is white, indices 1 to
     * 5 are red, orange, blue, green and purple from the marker color resources, and indices 6 to
     * 10 repeat those five.
     */
    public static List<Paint> generatePaints(Context context) {
        List<Paint> paints = new ArrayList<>();

        Paint white = new Paint();
        Paint red = new Paint();
        Paint orange = new Paint();
        Paint blue = new Paint();
        Paint green = new Paint();
        Paint purple = new Paint();

        white.setStyle(Paint.Style.FILL);
        white.setColor(Color.WHITE);
        white.setStrokeWidth(6);

        red.setStyle(Paint.Style.FILL);
        red.setStrokeWidth(6);
        red.setColor(context.getResources().getColor(R.color.red_marker));

        orange.setStyle(Paint.Style.FILL);
        orange.setColor(context.getResources().getColor(R.color.orange_marker));
        orange.setStrokeWidth(6);

        blue.setStyle(Paint.Style.FILL);
        blue.setColor(context.getResources().getColor(R.color.blue_marker));
        blue.setStrokeWidth(6);

        green.setStyle(Paint.Style.FILL);
        green.setColor(context.getResources().getColor(R.color.green_marker));
        green.setStrokeWidth(6);

        purple.setStyle(Paint.Style.FILL);
        purple.setStrokeWidth(6);
        purple.setColor(context.getResources().getColor(R.color.purple_marker));

        paints.add(white);
        paints.add(red);
        paints.add(orange);
        paints.add(blue);
        paints.add(green);
        paints.add(purple);

        // These adds reuse the same Paint objects as indices 1 to 5, so changing the paint at
        // index 6 also changes index 1, and likewise for each pair.
        paints.add(red);
        paints.add(orange);
        paints.add(blue);
        paints.add(green);
        paints.add(purple);

        return paints;
    }

    /**
     * Returns a fresh outline paint with stroke width 4 for numbers 0 to 3 (white, black, red,
     * blue); any other number keeps the new Paint's default color. VideoPlayerActivity uses the
     * same 0 to 3 order for its text color.
     */
    public static Paint getPaint(int number)
    {
        Paint color = new Paint();
        color.setStyle(Paint.Style.STROKE);
        color.setStrokeWidth(4);

        switch (number) {
            case 0:
                color.setColor(Color.WHITE);
                break;
            case 1:
                color.setColor(Color.BLACK);
                break;
            case 2:
                color.setColor(Color.RED);
                break;
            case 3:
                color.setColor(Color.BLUE);
                break;
            default:
                break;
        }

        return color;
    }

    /**
     * Finds the two points farthest apart by comparing squared distances over every unordered
     * pair; the square root is skipped since it does not change which pair is largest. For (0,0),
     * (3,4), (1,1) the squared distances are 25, 2 and 13, so copies of (0,0) and (3,4) are
     * returned. With one point, or all points equal, max stays 0 and point 0 is returned twice; an
     * empty list throws IndexOutOfBoundsException.
     */
    public static List<GroupRender.PointHolder> getGrouping(List<GroupRender.PointHolder> points)
    {
        double max = 0, temp;
        int firstEndIndex = 0, secondEndIndex = 0;
        // index always equals i + 1, so the inner loop visits each pair once and never compares a
        // point with itself.
        int index = 1;

        List<GroupRender.PointHolder> groupingEnds = new ArrayList<>();

        int n = points.size();
        for (int i = 0; i <= n - 2; i++) {
            for (int j = index; j <= n - 1; j++) {
                double x = Math.abs((points.get(i).x - points.get(j).x));
                double y = Math.abs((points.get(i).y - points.get(j).y));

                temp = (x * x) + (y * y);

                // Strict comparison keeps the first pair found when several pairs share the
                // largest distance.
                if (max < temp) {
                    max = temp;
                    firstEndIndex = i;
                    secondEndIndex = j;
                }
            }
            index++;
        }
        groupingEnds.add(new GroupRender.PointHolder(points.get(firstEndIndex).x, points.get(firstEndIndex).y));
        groupingEnds.add(new GroupRender.PointHolder(points.get(secondEndIndex).x, points.get(secondEndIndex).y));

        return groupingEnds;
    }

    /**
     * Same farthest-pair search as getGrouping applied to PointF values, with the same results for
     * single, identical or empty inputs.
     */
    public static List<PointF> getGroupingAuto(List<PointF> points)
    {
        double max = 0, temp;
        int firstEndIndex = 0, secondEndIndex = 0;
        int index = 1;

        List<PointF> groupingEnds = new ArrayList<>();

        int n = points.size();
        for (int i = 0; i <= n - 2; i++) {
            for (int j = index; j <= n - 1; j++) {
                double x = Math.abs((points.get(i).x - points.get(j).x));
                double y = Math.abs((points.get(i).y - points.get(j).y));

                temp = (x * x) + (y * y);

                if (max < temp) {
                    max = temp;
                    firstEndIndex = i;
                    secondEndIndex = j;
                }
            }
            index++;
        }
        groupingEnds.add(new PointF(points.get(firstEndIndex).x, points.get(firstEndIndex).y));
        groupingEnds.add(new PointF(points.get(secondEndIndex).x, points.get(secondEndIndex).y));

        return groupingEnds;
    }
    
    /**
     * Divides the longer display side by a base of 960, or 1520 when the "currentresolution"
     * preference is 1; a 1920 by 1080 screen gives 2.0 with the default base and about 1.263 with
     * 1520. The cast to float before dividing keeps the fraction.
     */
    public static float getInitialScaleValue(Context context)
    {
        Point displayDimensions = getDisplayDimensions(context);
        int currentResolution = getPrefs("currentresolution", 0, context);
        Log.d("currentresolution", Integer.toString(currentResolution));

        int initialValue = 960;

        if (currentResolution == 1) {
            initialValue = 1520;
        }

        if (displayDimensions.x < displayDimensions.y) {
            return (float)displayDimensions.y / initialValue;
        } else {
            return (float)displayDimensions.x / initialValue;
        }
    }

    /* Returns the SSID of the currently connected WiFi access point.
     If WiFi is off, or the supplicant state is neither connected nor
     obtaining an IP address, then this method will return null.
     */
    public static String getSSID(Context context) {
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        boolean HasWiFiOn = wifiMgr.isWifiEnabled();

        if (HasWiFiOn)
        {
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            if (wifiInfo != null)
            {
                // Converting the supplicant state to the coarser NetworkInfo state lets both a
                // finished connection and one still waiting for its IP address pass the check
                // below.
                final NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
                if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                    return wifiInfo.getSSID();
                }
            }
        }
        return null;
    }

    /**
     * Straight-line distance between the first two points of the list; (0,0) and (3,4) give 5.0.
     * Further entries are ignored, and fewer than two throw IndexOutOfBoundsException.
     */
    public static float getDistanceBetweenPixels(List<PointF> list)
    {
        double x = list.get(0).x - list.get(1).x;
        double y = list.get(0).y - list.get(1).y;
        return (float)Math.sqrt((x*x)+(y*y));
    }

    /**
     * Masking keeps only the screen-size bits of screenLayout, dropping the other flags packed
     * into it, so the switch can compare against the size constants; an unset size falls to
     * "undefined".
     */
    public static String getSizeName(Context context) {

        int screenLayout = context.getResources().getConfiguration().screenLayout;
        screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;

        switch (screenLayout) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "normal";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "xlarge";
            default:
                return "undefined";
        }
    }

    /**
     * Treats only null and "" as empty; a string of spaces returns false.
     */
    public static boolean isNullOrEmpty(String str)
    {
        if (str == null)
            return true;
        else
            return (str.isEmpty());
    }

    /**
     * Formats today with full weekday and month names and a two-digit day; Locale.US keeps the
     * names in English whatever the device language.
     */
    public static String getDateString()
    {
        DateFormat dateFormat= new SimpleDateFormat("EEEE, MMMM dd, yyyy", Locale.US);
        Calendar calendar = Calendar.getInstance();

        return dateFormat.format(calendar.getTime());
    }

    /**
     * Maps a marker position to a drawable resource id, cycling five colors so positions 0 to 4
     * and 5 to 9 share red, orange, blue, green and purple; any other position returns 0, which is
     * not a valid resource id.
     */
    public static int getDivetColorInteger(int position)
    {
        int color = 0;
        switch (position)
        {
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
            default:
                break;
        }
        return color;
    }

}
