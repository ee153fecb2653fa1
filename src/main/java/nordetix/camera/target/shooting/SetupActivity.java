/*
 * Shows a settings screen whose list rows each pair a label with its current value, both read from
 * preferences. Tapping a row opens either an overlay NumberPicker over a shared dimming layer, a
 * text-entry dialog or another activity. Confirming writes preferences and calls resetAdapter,
 * which refills the parallel subjects and values lists so the list redraws. The caliber rows
 * depend on caliberHolderList: getCaliberList must fill it before handleCaliber indexes into it.
 * The picked caliber's radius is stored in inches, and the range to target is stored in yards.
 */
package nordetix.camera.target.shooting;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class SetupActivity extends AppCompatActivity {

    /**
     * The savedInstanceState given to onCreate, which is null on a fresh start.
     */
    private Bundle bundle;
    private Context context;
    /**
     * Loaded from assets by setupFonts and applied by setupView and the adapter's getView, so they
     * must be set before either runs.
     */
    private Typeface robotoThin, robotoLightItalic, robotoLight, robotoRegular, robotoBold, robotoMedium;

    private LinearLayout gallery;
    private ImageButton exit;

    /**
     * Index groups line up across these four fields: np is the caliber picker, np1 blink rate, np2
     * units, np3 markup color, np4 display units, np5 frame rate, np6 camera statistics; each has
     * a title, a confirm button and a wrapping layout shown as an overlay.
     */
    private NumberPicker np, np1, np2, np3, np4, np5, np6;
    private Button npb, npb1, npb2, npb3, npb4, npb5, npb6;
    private TextView nptv, nptv1, nptv2, nptv3, nptv4, nptv5, nptv6;
    private LinearLayout llnp, llnp1, llnp2, llnp3, llnp4, llnp5, llnp6;
    /**
     * Dimming layer shared by every overlay picker; each picker replaces its click listener when
     * opened, so a tap on it hides only the picker that is open.
     */
    private FrameLayout darkener;
    /**
     * 0 means English and 1 means Metric, matching the order of the units picker and dialog.
     */
    private int unitsDialogSelection = 0;
    /**
     * Rebuilt by getCaliberList in the same order as the names it returns, so a picker or dialog
     * index is also an index into this list.
     */
    private List<DBHelper.CaliberHolder> caliberHolderList = new ArrayList<>();
    /**
     * 0 means inches and 1 means millimetres for a newly entered caliber; it also picks the radio
     * button checked when the entry dialog opens.
     */
    private int caliberInputUnits = 0;
    /**
     * 0 White, 1 Black, 2 Red, 3 Blue; when read from preferences the default is 1.
     */
    private int colorSelection = 0;
    /**
     * In the picker and list, 0 is Linear, 1 MILS and 2 MoA.
     */
    private int displayUnitsSelection = 0;
    private int entryMethodSelection = 0;
    /**
     * Either "English" or "Metric", compared without case; it sets the unit shown for the range
     * and how entered range values are converted.
     */
    private String currentUnitSetting = "English";
    private int frameRateSelection = 0;
    private int cameraStatisticsSelection = 0;
    private SetupAdapter mAdapter;
    /**
     * Row labels; the same list object is handed to the adapter, so it is refilled in place rather
     * than replaced.
     */
    private ArrayList<String> subjects = new ArrayList<>();
    private ListView lv;

    /**
     * Index into caliberHolderList for the caliber picker's starting position; the default when
     * read is 2.
     */
    private int caliberSelection = 2;
    private DBHelper mDBHelper;

    private int cameraSelection = 0;
    /**
     * One of 300, 500 or 1000, shown in the picker as 0.3 s, 0.5 s and 1 s.
     */
    private int blinkPeriod = 500;

    /**
     * Row values, kept index for index with subjects; getView reads it by row position, so it
     * needs at least as many entries as subjects.
     */
    private ArrayList<String> values = new ArrayList<>();

    /**
     * Taken from the launching intent's "camerafound" extra, true when the extra is absent.
     */
    private boolean cameraFound = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bundle = savedInstanceState;
        setContentView(R.layout.activity_setup);
        getSupportActionBar().hide();
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);

        hideSystemUI();

        context = this;
        lv = (ListView) findViewById(R.id.lv);
        mDBHelper = new DBHelper(context);
        robotoThin = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_thin.ttf");

        // getBooleanExtra returns the given default when the extra is missing.
        cameraFound = this.getIntent().getBooleanExtra("camerafound", true);

        // Fonts must load before setupView applies them, and getSettings must run before
        // loadListView because the range row is formatted with the currentUnitSetting that
        // getSettings reads.
        setupFonts();

        getSettings();

        setupView();

        loadListView();
    }

    private void hideSystemUI() {
        // These flags lay the content out behind the status and navigation bars, which onCreate
        // has just made transparent.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    private void setupFonts(){
        robotoBold = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_bold.ttf");
        robotoLight = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_light.ttf");
        robotoLightItalic = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_lightitalic.ttf");
        robotoMedium = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_medium.ttf");
        robotoRegular = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_regular.ttf");
        robotoThin = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_thin.ttf");
    }

    /**
     * Loads each setting into its field, falling back to the given default when the preference is
     * missing; for example a missing blinkperiod gives 500 and a missing colorselection gives 1.
     */
    private void getSettings(){
        caliberInputUnits = Utilities.getPrefs("caliberinputunits", 0, context);
        currentUnitSetting = Utilities.getPrefs("units", "English", context);
        colorSelection = Utilities.getPrefs("colorselection", 1, context);
        unitsDialogSelection = Utilities.getPrefs("unitsdialogselection", 0, context);
        displayUnitsSelection = Utilities.getPrefs("displayunitsselection", 0, context);
        frameRateSelection = Utilities.getPrefs("framerateselection", 0, context);
        cameraStatisticsSelection = Utilities.getPrefs("camerastatisticsselection", 0, context);
        entryMethodSelection = Utilities.getPrefs("entrymethodselection", 0, context);

        caliberSelection = Utilities.getPrefs("caliberselection", 2, context);
        cameraSelection = Utilities.getPrefs("cameraselection", 0, context);
        blinkPeriod = Utilities.getPrefs("blinkperiod", 500, context);
    }

    /**
     * Finds the views, applies typefaces and wires the gallery and exit buttons; the overlay
     * pickers are only found here and get their values and listeners later, when a row is tapped.
     */
    private void setupView(){

        TextView banner = ((TextView) findViewById(R.id.banner));
        banner.setTypeface(robotoThin);

        TextView tv1 = ((TextView) findViewById(R.id.faqs_text));
        tv1.setTypeface(robotoLight);

        TextView tv2 = ((TextView) findViewById(R.id.see_demo_text));
        tv2.setTypeface(robotoLight);

        TextView tv3 = ((TextView) findViewById(R.id.gallery_text));
        tv3.setTypeface(robotoLight);

        gallery = (LinearLayout) findViewById(R.id.gallery);
        // Opens the screenshot gallery activity on top of this one.
        gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ScreenShotActivity.class);
                startActivity(intent);
            }
        });

        exit = (ImageButton) findViewById(R.id.exit);
        // Closes this screen and returns to whatever started it.
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The caliber picker's title keeps its layout typeface, unlike the other six titles.
        llnp = (LinearLayout) findViewById(R.id.numberpickerll);
        nptv = (TextView) findViewById(R.id.numberpickertext);
        np = (NumberPicker) findViewById(R.id.numberpicker1);
        npb = (Button) findViewById(R.id.numberpickerbutton);
        npb.setTypeface(robotoMedium);
        darkener = (FrameLayout) findViewById(R.id.darkener);

        llnp1 = (LinearLayout) findViewById(R.id.numberpickerll1);
        nptv1 = (TextView) findViewById(R.id.numberpickertext1);
        nptv1.setTypeface(robotoLight);
        np1 = (NumberPicker) findViewById(R.id.numberpicker11);
        npb1 = (Button) findViewById(R.id.numberpickerbutton1);
        npb1.setTypeface(robotoMedium);

        llnp2 = (LinearLayout) findViewById(R.id.numberpickerll2);
        nptv2 = (TextView) findViewById(R.id.numberpickertext2);
        nptv2.setTypeface(robotoLight);
        np2 = (NumberPicker) findViewById(R.id.numberpicker12);
        npb2 = (Button) findViewById(R.id.numberpickerbutton2);
        npb2.setTypeface(robotoMedium);

        llnp3 = (LinearLayout) findViewById(R.id.numberpickerll3);
        nptv3 = (TextView) findViewById(R.id.numberpickertext3);
        nptv3.setTypeface(robotoLight);
        np3 = (NumberPicker) findViewById(R.id.numberpicker13);
        npb3 = (Button) findViewById(R.id.numberpickerbutton3);
        npb3.setTypeface(robotoMedium);

        llnp4 = (LinearLayout) findViewById(R.id.numberpickerll4);
        nptv4 = (TextView) findViewById(R.id.numberpickertext4);
        nptv4.setTypeface(robotoLight);
        np4 = (NumberPicker) findViewById(R.id.numberpicker14);
        npb4 = (Button) findViewById(R.id.numberpickerbutton4);
        npb4.setTypeface(robotoMedium);

        llnp5 = (LinearLayout) findViewById(R.id.numberpickerll5);
        nptv5 = (TextView) findViewById(R.id.numberpickertext5);
        nptv5.setTypeface(robotoLight);
        np5 = (NumberPicker) findViewById(R.id.numberpicker15);
        npb5 = (Button) findViewById(R.id.numberpickerbutton5);
        npb5.setTypeface(robotoMedium);

        llnp6 = (LinearLayout) findViewById(R.id.numberpickerll6);
        nptv6 = (TextView) findViewById(R.id.numberpickertext6);
        nptv6.setTypeface(robotoLight);
        np6 = (NumberPicker) findViewById(R.id.numberpicker16);
        npb6 = (Button) findViewById(R.id.numberpickerbutton6);
        npb6.setTypeface(robotoMedium);
    }

    public void onResume(){
        super.onResume();

    }



    /**
     * Builds the rows once and connects row taps to handleClick; later refreshes go through
     * resetAdapter rather than a new adapter.
     */
    private void loadListView(){

        subjects = getSubjects();

        // The adapter keeps this same list object, which is what lets resetAdapter refill it in
        // place.
        mAdapter = new SetupAdapter(this, subjects);

        lv.setAdapter(mAdapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleClick(position);
            }
        });
    }



    /**
     * Positions follow the order in which getSubjects adds rows, so adding, removing or reordering
     * a row there needs the same change here; a position with no case does nothing.
     */
    private void handleClick(int position){
        switch(position){
            case 0:
                setupCaliberPicker();
                break;
            case 1:
                // The range dialog is created anew on each tap, so its unit text follows the unit
                // setting at the time of the tap.
                mDialogEntry("Enter Range To Target", "").show();
                break;
            case 2:
                setupFrameRatePicker();
                break;
            case 3:
                setupMarkupColorPicker();
                break;
            case 4:
                setupUnitsPicker();
                break;
            case 5:
                setupDisplayUnitsPicker();
                break;
            case 6:
                setupBlinkPeriodPicker();
                break;
            case 7:
                setupCameraStatisticsPicker();
                break;
            case 8:
                handleAbout();
                break;
        }
    }

    private void handleAbout(){
        Intent intent = new Intent(context, AboutActivity.class);
        startActivity(intent);
    }

    private void setupBlinkPeriodPicker(){
        blinkPeriod = Utilities.getPrefs("blinkperiod",500, context);
        // Maps the stored period to a picker index: 500 gives 1, 1000 gives 2, and 300 or any
        // other stored value gives 0.
        int selection = blinkPeriod == 500? 1 : blinkPeriod == 1000? 2 : 0;
        String[] stringArray = {"0.3 s", "0.5 s", "1 s"};
        // The displayed array needs one entry for each value from min to max, so it is set
        // together with a 0..2 range.
        np1.setDisplayedValues(stringArray);

        np1.setMaxValue(2);

        np1.setMinValue(0);
        np1.setValue(selection);
        llnp1.setVisibility(View.VISIBLE);
        nptv1.setText("Select Blinking Rate");
        darkener.setVisibility(View.VISIBLE);
        // Tapping outside the picker closes it without saving anything.
        darkener.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llnp1.setVisibility(View.GONE);
                darkener.setVisibility(View.GONE);
            }
        });
        // Only this button commits: it reads the picker, hides the overlay, saves the period and
        // refreshes the list.
        npb1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int blinkSelection = np1.getValue();
                llnp1.setVisibility(View.GONE);
                darkener.setVisibility(View.GONE);

                // Index to milliseconds, the reverse of the mapping above; for example index 0
                // stores 300, which the list shows as "3/s".
                switch(blinkSelection){
                    case 0:
                        Utilities.putPrefs(300, "blinkperiod", context);
                        blinkPeriod = 300;
                        break;
                    case 1:
                        Utilities.putPrefs(500, "blinkperiod", context);
                        blinkPeriod = 500;
                        break;
                    case 2:
                        Utilities.putPrefs(1000, "blinkperiod", context);
                        blinkPeriod = 1000;
                        break;
                }

                // Refreshes the list so the Blink Rate row shows the new value.
                resetAdapter();
            }
        });

        np1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * The picker opens on the last saved index, not on the "units" string.
     */
    private void setupUnitsPicker(){
        String[] stringArray = {"English", "Metric"};
        np2.setDisplayedValues(stringArray);

        np2.setMaxValue(1);
        np2.setMinValue(0);
        np2.setValue(unitsDialogSelection);
        llnp2.setVisibility(View.VISIBLE);
        nptv2.setText("Select Units");
        darkener.setVisibility(View.VISIBLE);
        darkener.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llnp2.setVisibility(View.GONE);
                darkener.setVisibility(View.GONE);
            }
        });
        npb2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is updated at once, so the next opening of this picker starts on this
                // choice.
                unitsDialogSelection = np2.getValue();
                llnp2.setVisibility(View.GONE);
                darkener.setVisibility(View.GONE);
                switch(unitsDialogSelection){
                    case 0:
                        // Writes the unit name read by the list and by the range code, and also
                        // its index so getSettings restores the picker's position.
                        Utilities.putPrefs("English", "units", context);
                        Utilities.putPrefs(0, "unitsdialogselection", context);
                        currentUnitSetting = "English";
                        break;
                    case 1:
                        Utilities.putPrefs("Metric", "units", context);
                        Utilities.putPrefs(1, "unitsdialogselection", context);
                        currentUnitSetting = "Metric";
                        break;
                }

                resetAdapter();
            }
        });

        np2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

    }

    /**
     * Opens on colorSelection; the choice is saved both as an index and as a color name.
     */
    private void setupMarkupColorPicker(){
        String[] stringArray = {"White", "Black", "Red", "Blue"};
        np3.setDisplayedValues(stringArray);

        np3.setMaxValue(3);
        np3.setMinValue(0);
        np3.setValue(colorSelection);
        llnp3.setVisibility(View.VISIBLE);
        nptv3.setText("Select Markup Color");
        darkener.setVisibility(View.VISIBLE);
        darkener.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llnp3.setVisibility(View.GONE);
                darkener.setVisibility(View.GONE);
            }
        });
        npb3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorSelection = np3.getValue();
                // The index is what getSubjects reads for the Markup row; the "color" name below
                // is written alongside it.
                Utilities.putPrefs(colorSelection, "colorselection", context);
                llnp3.setVisibility(View.GONE);
                darkener.setVisibility(View.GONE);
                // Index order matches the displayed array: 0 White, 1 Black, 2 Red, 3 Blue.
                switch(colorSelection){
                    case 0:
                        Utilities.putPrefs("White", "color", context);
                        break;
                    case 1:
                        Utilities.putPrefs("Black", "color", context);
                        break;
                    case 2:
                        Utilities.putPrefs("Red", "color", context);
                        break;
                    case 3:
                        Utilities.putPrefs("Blue", "color", context);
                        break;
                }

                resetAdapter();
            }
        });

        np3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * Only the index is saved here; getSubjects turns 1 into MILS, 2 into MoA and anything else
     * into Linear.
     */
    private void setupDisplayUnitsPicker(){
        String[] stringArray = {"Linear", "MILS", "MoA"};
        np4.setDisplayedValues(stringArray);

        np4.setMaxValue(2);
        np4.setMinValue(0);
        np4.setValue(displayUnitsSelection);
        llnp4.setVisibility(View.VISIBLE);
        nptv4.setText("Select Display Units");
        darkener.setVisibility(View.VISIBLE);
        darkener.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llnp4.setVisibility(View.GONE);
                darkener.setVisibility(View.GONE);
            }
        });
        npb4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayUnitsSelection = np4.getValue();
                Log.d("displayunitsselection", Integer.toString(displayUnitsSelection));
                llnp4.setVisibility(View.GONE);
                darkener.setVisibility(View.GONE);
                // Saved before the refresh so that getSubjects, which rereads this preference,
                // shows the new value.
                Utilities.putPrefs(displayUnitsSelection, "displayunitsselection", context);
                resetAdapter();
            }
        });

        np4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * Index 0 is Low and 1 is High; the index is the only thing saved.
     */
    private void setupFrameRatePicker(){
        String[] stringArray = {"Low", "High"};
        np5.setDisplayedValues(stringArray);

        np5.setMaxValue(1);
        np5.setMinValue(0);
        np5.setValue(frameRateSelection);
        llnp5.setVisibility(View.VISIBLE);
        nptv5.setText("Select Frame Rate");
        darkener.setVisibility(View.VISIBLE);
        darkener.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llnp5.setVisibility(View.GONE);
                darkener.setVisibility(View.GONE);
            }
        });
        npb5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                frameRateSelection = np5.getValue();
                llnp5.setVisibility(View.GONE);
                darkener.setVisibility(View.GONE);
                Utilities.putPrefs(frameRateSelection, "framerateselection", context);
                resetAdapter();
            }
        });

        np5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * Rereads the stored value so the picker opens on the saved choice even if the field changed
     * since.
     */
    private void setupCameraStatisticsPicker(){
        cameraStatisticsSelection = Utilities.getPrefs("camerastatisticsselection", 0, context);

        String[] stringArray = {"Hide", "Show"};
        np6.setDisplayedValues(stringArray);

        np6.setMaxValue(1);
        np6.setMinValue(0);
        np6.setValue(cameraStatisticsSelection);
        nptv6.setText("Show or Hide Statistics");
        llnp6.setVisibility(View.VISIBLE);
        darkener.setVisibility(View.VISIBLE);
        darkener.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llnp6.setVisibility(View.GONE);
                darkener.setVisibility(View.GONE);
            }
        });
        npb6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraStatisticsSelection = np6.getValue();
                llnp6.setVisibility(View.GONE);
                darkener.setVisibility(View.GONE);
                Utilities.putPrefs(cameraStatisticsSelection, "camerastatisticsselection", context);
                resetAdapter();
            }
        });

        np6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

    }

    /**
     * The choices come from the database plus a trailing "ADD CALIBER" entry added by
     * getCaliberList, which also rebuilds caliberHolderList so the picker index and list index
     * agree.
     */
    private void setupCaliberPicker(){
        ArrayList<String> strings = getCaliberList();
        String[] stringArray = new String[strings.size()];
        stringArray = strings.toArray(stringArray);
        np.setDisplayedValues(stringArray);

        // The range is 0..size-1, so it grows each time a new caliber is stored.
        np.setMaxValue(stringArray.length - 1);
        np.setMinValue(0);
        np.setValue(caliberSelection);
        llnp.setVisibility(View.VISIBLE);
        nptv.setText("Select Caliber");
        darkener.setVisibility(View.VISIBLE);
        darkener.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llnp.setVisibility(View.GONE);
                darkener.setVisibility(View.GONE);
            }
        });
        npb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // handleCaliber either selects the caliber and stores its radius, or opens the
                // entry dialog when the last "ADD CALIBER" entry is chosen.
                caliberSelection = np.getValue();
                Log.d("picker", Integer.toString(caliberSelection));
                handleCaliber(caliberSelection);
                llnp.setVisibility(View.GONE);
                darkener.setVisibility(View.GONE);
                // The index and the caliberset flag are saved in both cases, including when "ADD
                // CALIBER" was chosen.
                Utilities.putPrefs(caliberSelection, "caliberselection", context);
                Utilities.putPrefs(true, "caliberset", context);
                resetAdapter();
            }
        });

        np.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * subjects, the adapter's list and mSubjects are one object, so clearing and refilling it
     * updates the adapter; values must be cleared before getSubjects because getSubjects appends
     * to both lists.
     */
    private void resetAdapter(){
        subjects.clear();
        mAdapter.clear();
        values.clear();
        subjects = getSubjects();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Appends one label and one value per row, in handleClick's order, to the existing subjects
     * and values fields and returns subjects itself; calling it without clearing both lists first
     * would add a second set of rows.
     */
    private ArrayList<String> getSubjects(){
        //CALIBER
        String caliberValue = Utilities.getPrefs("caliberstring", ".223", context);
        // Each value ends in spaces, which show up in the row's value text; the default ".223"
        // shows when no caliber was ever picked.
        caliberValue += "   ";
        values.add(caliberValue);
        subjects.add("Set Caliber :");

        //RANGE TO TARGET
        float rangeToTarget = Utilities.getPrefs("rangetotarget", 0f, context);
        // The range is always stored in yards; a stored 0 or below is shown as the bare number
        // "0.0" with no unit.
        String s = Float.toString(rangeToTarget);
        // Metric converts yards back to metres for display: a stored 109.361 becomes about 100,
        // shown with " m". This uses currentUnitSetting as it stood before the Units section below
        // rereads it.
        if(rangeToTarget > 0f){
            if(currentUnitSetting.equalsIgnoreCase("English")){
                s += " yds.   ";
            } else s = Float.toString(rangeToTarget / 1.09361f) + " m   ";
        }

        subjects.add("Range to Target: ");
        values.add(s);

        //FRAME RATE
        String s1 = "";
        // Each section rereads its preference and updates the matching field, so the fields follow
        // storage after every refresh.
        frameRateSelection = Utilities.getPrefs("framerateselection", 0, context);
        switch (frameRateSelection) {
            case 0:
                s1 = "Low   ";
                break;
            case 1:
                s1 = "High   ";
                break;
        }

        subjects.add("Frame Rate: ");
        values.add(s1);

        //MARKUP COLOR
        String s2 = "";
        // An index outside 0..3 leaves the Markup value empty.
        colorSelection = Utilities.getPrefs("colorselection", 1, context);
        switch(colorSelection){
            case 0:
                s2 = "White   ";
                break;
            case 1:
                s2 = "Black   ";
                break;
            case 2:
                s2 = "Red   ";
                break;
            case 3:
                s2 = "Blue   ";
                break;

        }

        subjects.add("Markup: ");
        values.add(s2);

        //UNITS
        currentUnitSetting = Utilities.getPrefs("units", "English", context);
        // Any setting other than English, compared without case, is shown as Metric.
        String s3 = currentUnitSetting.equalsIgnoreCase("English")? "English   " : " Metric   ";
        subjects.add("Units: ");
        values.add(s3);

        //DISPLAY UNITS
        String s4 = "Linear   ";
        // Values other than 1 and 2, including 0, keep the Linear label.
        displayUnitsSelection = Utilities.getPrefs("displayunitsselection", 0, context);
        if(displayUnitsSelection == 1){
            s4 = "MILS   ";
        } else if(displayUnitsSelection == 2){
            s4 = "MoA   ";
        }

        subjects.add("Display: ");
        values.add(s4);

        //ENTRY METHOD
        entryMethodSelection = Utilities.getPrefs("entrymethodselection", 0, context);

        //BLINK RATE
        blinkPeriod = Utilities.getPrefs("blinkperiod", 500, context);
        // The entry method read above adds no row, which keeps Blink Rate at index 6 as
        // handleClick expects. A stored period other than 300, 500 or 1000 leaves the value empty.
        String s6 = "";
        switch(blinkPeriod){
            case 1000:
                s6 = "1/s   ";
                break;
            case 500:
                s6 = "2/s   ";
                break;
            case 300:
                s6 = "3/s   ";
                break;
        }

        subjects.add("Blink Rate: ");
        values.add(s6);

        //CAMERA STATISTICS
        String s7 = "";
        // 0 shows Hide and 1 shows Show; any other value leaves it empty.
        cameraStatisticsSelection = Utilities.getPrefs("camerastatisticsselection", 0, context);
        switch(cameraStatisticsSelection){
            case 0:
                s7 = "Hide  ";
                break;
            case 1:
                s7 = "Show  ";
                break;
        }

        subjects.add("Camera Statistics: ");
        values.add(s7);

        //ABOUT
        String s8 = "";
        // The About row has an empty value so values stays the same length as subjects.
        subjects.add("About");
        values.add(s8);


        // Returns the same list object it filled, so resetAdapter's assignment keeps the adapter's
        // list.
        return subjects;
    }

    /**
     * Draws each row from two sources: the label from the adapter's own list and the value from
     * the activity's values list at the same position.
     */
    private class SetupAdapter extends ArrayAdapter<String> {

        /**
         * The same list that the constructor passes to ArrayAdapter, so its size follows
         * resetAdapter's clear and refill.
         */
        ArrayList<String> mSubjects;

        public SetupAdapter(Context context, ArrayList<String> subjects){
            // Resource 0 is passed because getView inflates the row layout itself.
            super(context, 0, subjects);
            mSubjects = subjects;
        }

        @Override
        public int getCount(){
            // The row count follows the label list; values needs at least as many entries or
            // getView fails at the extra rows.
            return mSubjects.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // getItem reads the adapter's list, which is the same list as mSubjects.
            String subject = getItem(position);

            // A recycled row is reused as it is, and both texts and typefaces are set again below,
            // so no old content is left over.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.setup_listview_row, parent, false);
            }

            TextView textViewTitle = (TextView) convertView.findViewById(R.id.row_title);

            textViewTitle.setText(subject);
            textViewTitle.setTypeface(robotoRegular);

            TextView textViewValue = (TextView) convertView.findViewById(R.id.row_value);
            textViewValue.setTypeface(robotoBold);
            textViewValue.setText(values.get(position));

            return convertView;
        }

    }

    /**
     * Builds a units dialog in which each tap on a choice saves the units string and updates the
     * fields at once, so Cancel does not undo a choice made before it. OK also refreshes the list;
     * the index preference is not written here.
     */
    public Dialog onCreateDialogUnits(Bundle savedInstanceState){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Units").setSingleChoiceItems(R.array.units,
                unitsDialogSelection, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which){

                            case 0:
                                Utilities.putPrefs("English", "units", context);
                                unitsDialogSelection = 0;
                                currentUnitSetting = "English";
                                break;
                            case 1:
                                Utilities.putPrefs("Metric", "units", context);
                                unitsDialogSelection = 1;
                                currentUnitSetting = "Metric";
                                break;
                        }
                    }
                }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resetAdapter();
                dialog.dismiss();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return builder.create();
    }

    /**
     * Each tap on a choice saves the frame rate index at once; OK refreshes the list and Cancel
     * only closes, leaving any saved choice in place.
     */
    public Dialog onCreateDialogFrameRate(Bundle savedInstanceState){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Frame Rate").setSingleChoiceItems(R.array.framerate, frameRateSelection, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which){
                    case 0:
                        Utilities.putPrefs(0, "framerateselection", context);
                        frameRateSelection = 0;
                        break;
                    case 1:
                        Utilities.putPrefs(1, "framerateselection", context);
                        frameRateSelection = 1;
                        break;
                }
            }
        }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resetAdapter();
                dialog.dismiss();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return builder.create();
    }

    /**
     * Each tap on a choice saves the color name and updates colorSelection at once; SET refreshes
     * the list, which rereads the stored colorselection index.
     */
    public Dialog onCreateDialogColor(Bundle savedInstanceState){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Markup Color").setSingleChoiceItems(R.array.colors, colorSelection, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which){
                    case 0:
                        Utilities.putPrefs("White", "color", context);
                        colorSelection = 0;
                        break;
                    case 1:
                        Utilities.putPrefs("Black", "color", context);
                        colorSelection = 1;
                        break;
                    case 2:
                        Utilities.putPrefs("Red", "color", context);
                        colorSelection = 2;
                        break;
                    case 3:
                        Utilities.putPrefs("Blue", "color", context);
                        colorSelection = 3;
                        break;
                }
            }
        }).setPositiveButton("SET", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resetAdapter();
                dialog.dismiss();
            }
        }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return builder.create();

    }

    /**
     * Builds the range entry dialog; the text typed is parsed and converted by handleRangeDistance
     * only when SET is pressed.
     */
    public android.app.AlertDialog mDialogEntry(String title, String message){
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        String units;
        final EditText edittext = new EditText(this);
        // The number class makes the keyboard offer digits only.
        edittext.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The unit is fixed when the dialog is built, from currentUnitSetting at that moment.
        if(currentUnitSetting.equalsIgnoreCase("English")){
            units = "yds.";
            edittext.setHint("(yds.)");
        } else {
            units = "m";
            edittext.setHint("(m)");
        }
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setView(edittext);
        // Copied into a final local so the button listener can use it.
        final String localUnitsFinal = units;
        builder.setPositiveButton("SET",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The toast shows the raw text before it is checked, so an entry that fails to
                // parse shows this toast followed by handleRangeDistance's error toast.
                Toast.makeText(SetupActivity.this, "Range set to " + edittext.getText().toString() + " " + localUnitsFinal, Toast.LENGTH_LONG).show();
                handleRangeDistance(edittext.getText().toString());
                resetAdapter();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return builder.create();
    }

    /**
     * Parses the entered range and stores it in yards; on a parse failure it shows a toast and
     * stores nothing.
     */
    private void handleRangeDistance(String s){
        float f;
        // An empty entry makes Float.parseFloat throw, which is caught here, so an empty SET keeps
        // the old range.
        try {
            f = Float.parseFloat(s);
        } catch(Exception e){
            Toast.makeText(context, "Please enter a valid value for Range to target.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Metric input is converted from metres to yards: 100 entered is stored as 109.361.
        if(currentUnitSetting.equalsIgnoreCase("Metric")){
            f = f * 1.09361f;
        }

        Utilities.putPrefs(f, "rangetotarget", SetupActivity.this);
    }

    /**
     * Builds the dialog for a new caliber with a name field, a size field and an
     * inches/millimetres radio group.
     */
    public android.app.AlertDialog mDialogEntryCaliber(String title, String message){
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);


        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.caliber_entry_dialog, null);

        final EditText displayNameEdit = (EditText) dialogView.findViewById(R.id.display_name);
        final EditText caliberEdit = (EditText) dialogView.findViewById(R.id.caliber);
        RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.units);
        // Opens on the last chosen input unit: 1 checks millimetres and any other value checks
        // inches.
        radioGroup.check(caliberInputUnits == 1 ? R.id.mm : R.id.inches);
        // Each change is saved at once through setUnits, so it decides the unit tag in
        // handleNewCaliber and survives into the next dialog.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == R.id.inches){
                    setUnits(0);
                } else setUnits(1);
            }
        });

        builder.setMessage(message);
        builder.setTitle(title);
        builder.setView(dialogView);
        builder.setPositiveButton("SET",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The caliber picker overlay is hidden after the attempt, whether or not
                // handleNewCaliber accepted the input.
                handleNewCaliber(caliberEdit.getText().toString(), displayNameEdit.getText().toString(), dialog);
                llnp.setVisibility(View.GONE);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Cancel goes back to the caliber picker so the user can choose an existing entry.
                setupCaliberPicker();
            }
        });

        return builder.create();
    }

    /**
     * Stores the input unit both in the field, read by handleNewCaliber, and in preferences, read
     * by getSettings.
     */
    private void setUnits(int i){
        caliberInputUnits = i;
        Utilities.putPrefs(caliberInputUnits, "caliberinputunits", context);
    }

    /**
     * Both fields must be non-empty and the size must parse as a float, otherwise a toast is shown
     * (the SET button has already closed the dialog). With millimetre input (caliberInputUnits ==
     * 1), the size is written to the database in millimetres, tagged "m", as the seeded rows are.
     */
    private void handleNewCaliber(String caliber, String displayName, DialogInterface dialog){
        if(caliber == null || caliber.isEmpty()){
            Toast.makeText(SetupActivity.this, "Please enter a valid radius for the caliber.", Toast.LENGTH_LONG).show();
            return;
        }
        if(displayName == null || displayName.isEmpty()){
            Toast.makeText(SetupActivity.this, "Please enter a valid Display Value for the caliber.", Toast.LENGTH_LONG).show();
            return;
        }

        float diameter;
        String units = "e";
        try {
            // A size such as "abc" throws here, so nothing is written to the database.
            diameter = Float.parseFloat(caliber);
        } catch(Exception e){
            Toast.makeText(SetupActivity.this, "Please enter a valid radius for the caliber.", Toast.LENGTH_LONG).show();
            return;
        }

        // Any value other than 1 keeps the tag "e", which handleCaliber treats as inches.
        if(caliberInputUnits == 1){
            units = "m";
        }

        // Written to the database, so getCaliberList includes it in the next picker, before the
        // "ADD CALIBER" entry.
        DBHelper.CaliberHolder holder = new DBHelper.CaliberHolder(diameter, units, displayName);
        mDBHelper.writeNewCaliberColumn(holder);
        // Reached only after the row is written; every earlier return leaves the database
        // unchanged.
        dialog.dismiss();

        // Same conversion as handleCaliber: a diameter of 7.62 with the "m" tag becomes 7.62 ×
        // 0.0393701 ≈ 0.300 in.
        String u = "in.";
        float f = diameter;
        if(units.equalsIgnoreCase("m")){
            u = "mm";
            f = diameter * 0.0393701f;
        }

        // Half the diameter in inches, so 0.300 in gives a stored radius of 0.150.
        float radiusf = f / 2f;

        Utilities.putPrefs(radiusf,"radiusininches", this);

        String fullName = displayName + " " + u;
        // The new caliber is selected at once by storing its label, such as the name followed by "
        // mm", which the Caliber row shows after the refresh.
        Utilities.putPrefs(fullName, "caliberstring", SetupActivity.this);
        Toast.makeText(context, fullName + " added and selected", Toast.LENGTH_LONG).show();
        resetAdapter();
    }

    /**
     * Lists the calibers in a plain item dialog; a tap on an item calls handleCaliber right away,
     * which writes the selection at once, while SET only refreshes the list.
     */
    public android.app.AlertDialog mDialogTableCaliber(String title, String message){
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        ArrayList<String> strings = getCaliberList();
        String[] stringArray = new String[strings.size()];
        stringArray = strings.toArray(stringArray);


        builder.setTitle(title);

        // getCaliberList above refilled caliberHolderList in this array's order, so "which"
        // indexes it directly.
        builder.setItems(stringArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handleCaliber(which);
            }
        });
        builder.setPositiveButton("SET", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resetAdapter();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return builder.create();
    }

    /**
     * Selects the caliber at index in caliberHolderList and stores its radius in inches and its
     * label, or opens the entry dialog for the "ADD CALIBER" entry; index must come from the list
     * most recently built by getCaliberList.
     */
    private void handleCaliber(int index){
        String units;
        String u;
        float f;
        DBHelper.CaliberHolder holder = caliberHolderList.get(index);
        // Matched by name, without case, so any entry with that display name opens the entry
        // dialog.
        if(holder.displayName.equalsIgnoreCase("ADD CALIBER")){
            mDialogEntryCaliber("Add Caliber", "Diameter").show();

        } else {
            units = holder.units;

            u = "in.";
            f = holder.caliber;
            // Only the "m" tag, compared without case, is treated as millimetres; any other tag
            // keeps the size as inches. For example 0.308 stays 0.308 in, while 7.62 mm becomes
            // about 0.300 in.
            if (units.equalsIgnoreCase("m")) {
                u = "mm";
                f = holder.caliber * 0.0393701f;
            }

            // Radius is half the diameter: 0.308 in gives 0.154.
            float radiusf = f / 2f;

            Utilities.putPrefs(radiusf, "radiusininches", SetupActivity.this);

            // The label is the display name plus the unit suffix, for example the name followed by
            // " in.", and is what the Caliber row shows.
            String s1 = holder.displayName + " " + u;
            Utilities.putPrefs(s1, "caliberstring", SetupActivity.this);

            Toast.makeText(SetupActivity.this, s1 + " selected", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Returns the caliber display names in database order, followed by "ADD CALIBER", and rebuilds
     * caliberHolderList to match index for index.
     */
    private ArrayList<String> getCaliberList(){
        caliberHolderList = new ArrayList<>();

        DBHelper dbhelper = new DBHelper(this);

        // getCalibers supplies the list that the sentinel entry is then appended to.
        caliberHolderList = dbhelper.getCalibers();
        // Kept last so the highest picker index always opens the entry dialog; its size and unit
        // are never used because handleCaliber checks the name first.
        DBHelper.CaliberHolder lastOption = new DBHelper.CaliberHolder(1f, "in", "ADD CALIBER");
        caliberHolderList.add(lastOption);

        ArrayList<String> strings = new ArrayList<>();
        // Names are added in list order, which is what keeps picker indexes and list indexes
        // equal.
        for(DBHelper.CaliberHolder holder : caliberHolderList){
            strings.add(holder.displayName);
        }

        return strings;
    }

    /**
     * Each tap on a choice saves a display unit string and the index in the field at once; OK and
     * Cancel only close the dialog and neither refreshes the list.
     */
    public Dialog onCreateDialogDisplayUnits(Bundle savedInstanceState){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Display Units").setSingleChoiceItems(R.array.groupingunits
                , displayUnitsSelection, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 saves "Linear", 1 saves "MOA" and 2 saves "MiLs" under
                        // "displayunits".
                        switch(which){

                            case 0:
                                Utilities.putPrefs("Linear", "displayunits", context);
                                displayUnitsSelection = 0;
                                break;
                            case 1:
                                Utilities.putPrefs("MOA", "displayunits", context);
                                displayUnitsSelection = 1;
                                break;
                            case 2:
                                Utilities.putPrefs("MiLs", "displayunits", context);
                                displayUnitsSelection = 2;
                                break;
                        }
                    }
                }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return builder.create();
    }

    /**
     * Each tap on a choice saves the entry method name and its index in the field at once; both
     * buttons only close the dialog.
     */
    public Dialog onCreateDialogEntryMethod(Bundle savedInstanceState){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Entry Method").setSingleChoiceItems(R.array.entrymethod
                , entryMethodSelection, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 saves "tap" and 1 saves "crosshairs"; any other index saves
                        // nothing.
                        switch(which){

                            case 0:
                                Utilities.putPrefs("tap", "entrymethod", context);
                                entryMethodSelection = 0;
                                break;
                            case 1:
                                Utilities.putPrefs("crosshairs", "entrymethod", context);
                                entryMethodSelection = 1;
                                break;

                        }
                    }
                }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return builder.create();
    }
}
