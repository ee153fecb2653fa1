/*
 * Drives SetupActivity's settings list row by row. clickRow builds a row from the adapter and
 * passes it to performItemClick. pick sets and confirms the number picker that a row shows.
 * addCaliber selects the caliber picker's entry after the stored calibers to reach the add dialog.
 * The tests read back Utilities prefs, DBHelper calibers, row texts, toasts and the Intents for
 * the gallery and about screens.
 */
package nordetix.camera.target.shooting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

    private SetupActivity activity;
    private ListView lv;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
        lv = (ListView) activity.findViewById(R.id.lv);
    }

    private void clickRow(int position) {
        // Builds the row from the adapter instead of the laid-out list, so no measuring is needed;
        // the position also serves as the id.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
    }

    private String rowValue(int position) {
        // A fresh view from getView reflects the prefs as they are now.
        return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(R.id.row_value)).getText().toString();
    }

    private void pick(int row, int pickerId, int buttonId, int value) {
        clickRow(row);
        ((NumberPicker) activity.findViewById(pickerId)).setValue(value);
        activity.findViewById(buttonId).performClick();
    }

    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private void pressSet(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work posted by the dialog's button before the checks that follow.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void addCaliber(String name, String diameter, boolean mm) {
        // Position equal to the caliber count selects the entry after the stored ones, the add
        // entry; with none stored that is position 0.
        pick(0, R.id.numberpicker1, R.id.numberpickerbutton, new DBHelper(activity).getCalibers().size());
        AlertDialog dialog = latestDialog();
        // Units stay inches unless mm is clicked, as the first call shows with 0.3 becoming a
        // radius of 0.15.
        if (mm) dialog.findViewById(R.id.mm).performClick();
        ((EditText) dialog.findViewById(R.id.display_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.caliber)).setText(diameter);
        pressSet(dialog);
    }

    private float pref(String key) {
        // An unset key reads as 0f, which the refused-caliber test relies on.
        return Utilities.getPrefs(key, 0f, activity);
    }

    @Test
    public void eachPickerWritesItsPrefsAndTheRowShowsIt() {
        // Picker and button ids do not follow row order: row 2 uses picker 15, row 3 picker 13,
        // row 4 picker 12, and so on.
        pick(2, R.id.numberpicker15, R.id.numberpickerbutton5, 1);
        pick(3, R.id.numberpicker13, R.id.numberpickerbutton3, 2);
        pick(4, R.id.numberpicker12, R.id.numberpickerbutton2, 1);
        pick(5, R.id.numberpicker14, R.id.numberpickerbutton4, 2);
        pick(6, R.id.numberpicker11, R.id.numberpickerbutton1, 0);
        pick(7, R.id.numberpicker16, R.id.numberpickerbutton6, 1);

        assertEquals(1, Utilities.getPrefs("framerateselection", 0, activity));
        assertEquals(2, Utilities.getPrefs("colorselection", 0, activity));
        assertEquals("Red", Utilities.getPrefs("color", "", activity));
        // Units are stored both as the string Metric and as the dialog index 1.
        assertEquals("Metric", Utilities.getPrefs("units", "", activity));
        assertEquals(1, Utilities.getPrefs("unitsdialogselection", 0, activity));
        assertEquals(2, Utilities.getPrefs("displayunitsselection", 0, activity));
        // Position 0 on row 6 stores blinkperiod 300, and the row shows 3/s.
        assertEquals(300, Utilities.getPrefs("blinkperiod", 0, activity));
        assertEquals(1, Utilities.getPrefs("camerastatisticsselection", 0, activity));
        assertEquals(Arrays.asList("High", "Red", "Metric", "MoA", "3/s", "Show"),
                Arrays.asList(rowValue(2).trim(), rowValue(3).trim(), rowValue(4).trim(),
                        rowValue(5).trim(), rowValue(6).trim(), rowValue(7).trim()));
    }

    @Test
    public void caliberAddedInInchesAndMmGivesRightRadiusAndIsPickable() {
        addCaliber("300 BO", "0.3", false);
        // Inches: a diameter of 0.3 is halved to a radius of 0.15.
        assertEquals(0.15f, pref("radiusininches"), 1e-5f);
        addCaliber("6.5 CM", "6.5", true);
        // 6.5 mm times 0.0393701 in/mm gives 0.2559 in, halved to about 0.12795.
        float mmRadius = 6.5f * 0.0393701f / 2f;
        assertEquals(mmRadius, pref("radiusininches"), 1e-5f);
        // Row 0 shows the caliber name with its unit appended.
        assertEquals("6.5 CM mm", rowValue(0).trim());

        // Picking the stored mm caliber again converts it once, to the same radius.
        clickRow(0);
        NumberPicker np = (NumberPicker) activity.findViewById(R.id.numberpicker1);
        // Stored calibers in the order they were added, then the add entry.
        assertArrayEquals(new String[]{"300 BO", "6.5 CM", "ADD CALIBER"}, np.getDisplayedValues());
        pick(0, R.id.numberpicker1, R.id.numberpickerbutton, 1);
        assertEquals(mmRadius, pref("radiusininches"), 1e-5f);
        // caliberstring holds the same text that row 0 shows.
        assertEquals("6.5 CM mm", Utilities.getPrefs("caliberstring", "", activity));

        // The next caliber dialog shows the unit last used, the one SET stores.
        pick(0, R.id.numberpicker1, R.id.numberpickerbutton, 2);
        // With two calibers stored, position 2 is now the add entry.
        assertEquals(R.id.mm, ((RadioGroup) latestDialog().findViewById(R.id.units)).getCheckedRadioButtonId());
    }

    @Test
    public void caliberWithEmptyNameOrDiameterIsRefused() {
        addCaliber("", "0.3", false);
        assertEquals("Please enter a valid Display Value for the caliber.", ShadowToast.getTextOfLatestToast());
        addCaliber("300 BO", "", false);
        assertEquals("Please enter a valid radius for the caliber.", ShadowToast.getTextOfLatestToast());
        // Each missing field gives its own toast, and nothing is stored.
        assertEquals(0, new DBHelper(activity).getCalibers().size());
        assertEquals(0f, pref("radiusininches"), 0f);
    }

    @Test
    public void metricRangeIsStoredInYardsAndShownInMetres() {
        // Switches units to Metric first, so the range dialog reads its value in metres.
        pick(4, R.id.numberpicker12, R.id.numberpickerbutton2, 1);
        clickRow(1);
        AlertDialog dialog = latestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("100");
        pressSet(dialog);
        // 100 m divided by 0.9144 m per yard is stored as 109.361 yards.
        assertEquals(109.361f, pref("rangetotarget"), 1e-3f);
        // Converted back to metres for display with one decimal place.
        assertEquals("100.0 m", rowValue(1).trim());
    }

    @Test
    public void galleryAndAboutOpenTheirScreens() {
        activity.findViewById(R.id.gallery).performClick();
        assertEquals(ScreenShotActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Row 8 opens AboutActivity.
        clickRow(8);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        // The about text must include the build's version name.
        assertTrue(((TextView) about.findViewById(R.id.about_text)).getText().toString()
                .contains(BuildConfig.VERSION_NAME));
        about.findViewById(R.id.about_back).performClick();
        assertTrue(about.isFinishing());
    }
}
