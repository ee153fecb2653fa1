/*
 * Drives MainActivity's navigation drawer: startMain grants the storage and audio permissions and
 * returns the drawer menu, and helpers open the drawer with a swipe, pick menu items and answer
 * the dialogs they show. Choosers are support-library list dialogs, answered by choose; value
 * entries and the caliber dialogs are framework AlertDialogs, filled in and confirmed with
 * pressSet. The tests check the prefs each item stores, the titles it sets, the caliber rows it
 * adds and the screens it starts. They also check that SetupActivity and JPGSimpleMarkingActivity
 * show the same settings.
 */
package nordetix.camera.target.shooting;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import nordetix.camera.target.shooting.ipcam.JPGSimpleMarkingActivity;
import nordetix.camera.target.shooting.vxg.MediaTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MainActivity's drawer. The looper is never run past the splash, so the search (and the finish
 * after it) does not start.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityDrawerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity main;

    private Menu startMain() {
        // Granted before the start so MainActivity does not stop at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
    }

    /** Runs the drawer's slide; Robolectric does not draw, so nothing else calls computeScroll. */
    private void settle(DrawerLayout drawer) {
        // 30 rounds of 20 ms, 600 ms in all, give the slide time to finish.
        for (int i = 0; i < 30; i++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private void swipeFromLeftEdge(DrawerLayout drawer) {
        long t = SystemClock.uptimeMillis();
        // Down at x 2, inside the left edge, then moves out to x 280 and up, all at y 200 and 20
        // ms apart.
        int[] xs = {2, 40, 120, 200, 280};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            drawer.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, xs[i], 200, 0));
        }
        settle(drawer);
    }

    private void select(Menu menu, int id) {
        menu.performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Selects the item and picks choice in the selector dialog it shows. */
    private void choose(Menu menu, int id, int choice) {
        select(menu, id);
        // A chooser is a support-library AlertDialog; casting a framework dialog here would throw.
        ListView list = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The row view comes from the adapter, and both position and id are the index, so the
        // list's click listener sees row choice.
        list.performItemClick(list.getAdapter().getView(choice, null, list), choice, choice);
    }

    private void enter(Menu menu, int id, String text) {
        select(menu, id);
        // The dialog's view is the EditText it was built with; the text goes there before Set is
        // pressed.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        pressSet(dialog);
    }

    private void pressSet(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so whatever the Set handler posts has run before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String title(Menu menu, int id) {
        return menu.findItem(id).getTitle().toString();
    }

    private String started() {
        // Pulls and consumes the next started intent, so each call sees a later start.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void eachItemDoesWhatItsHandlerSays() {
        Menu menu = startMain();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        swipeFromLeftEdge(drawer);
        // The swipe must open the drawer; before any choice the caliber title shows the first-run
        // ".223 in.".
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals("Set Caliber: .223 in.", title(menu, R.id.caliber));

        choose(menu, R.id.framerate, 1);
        // A pick closes the drawer; settle runs the closing slide so isDrawerOpen reports false.
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // Index 1 is stored as is and shown as "High".
        assertEquals(1, Utilities.getPrefs("framerateselection", 0, app));
        assertEquals("Frame Rate: High", title(menu, R.id.framerate));
        choose(menu, R.id.entry, 1);
        assertEquals("crosshairs", Utilities.getPrefs("entrymethod", "", app));
        assertEquals("Entry: Crosshairs", title(menu, R.id.entry));
        // Hints toggles without a dialog, from off to on.
        select(menu, R.id.hints);
        assertTrue(Utilities.getPrefs("hints", false, app));
        assertEquals("Hints: ON", title(menu, R.id.hints));

        select(menu, R.id.caliber);
        // Item 3 of the caliber list is "5.56 mm", and its radius is stored in inches: 5.56 ×
        // 0.0393701 / 2 ≈ 0.10945.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(3);
        assertEquals("5.56 mm", Utilities.getPrefs("caliberstring", "", app));
        assertEquals(5.56f * 0.0393701f / 2f, Utilities.getPrefs("radiusininches", 0f, app), 1e-5f);
        select(menu, R.id.caliber);
        // Confirming without a new pick reports the caliber already stored.
        pressSet((AlertDialog) ShadowAlertDialog.getLatestDialog());
        assertEquals("5.56 mm selected", ShadowToast.getTextOfLatestToast());

        select(menu, R.id.add_caliber);
        AlertDialog add = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.display_name)).setText("300 BO");
        ((EditText) add.findViewById(R.id.caliber)).setText("0.3");
        pressSet(add);
        // The new caliber lands at index 13, after the 13 rows the table starts with.
        assertEquals("300 BO", new DBHelper(app).getCalibers().get(13).displayName);

        // These three items start activities without showing a dialog.
        select(menu, R.id.saved_sessions);
        assertEquals(ScreenShotActivity.class.getName(), started());
        select(menu, R.id.quick_settings);
        assertEquals(SetupActivity.class.getName(), started());
        select(menu, R.id.auto_detect);
        assertEquals(MediaTest.class.getName(), started());
    }

    @Test
    public void whatTheDrawerSetsIsWhatSetupAndTheMarkingScreenShow() {
        Menu menu = startMain();
        // Units index 1 makes the range read in metres, as row 1 of SetupActivity shows "100.0 m".
        choose(menu, R.id.units, 1);
        enter(menu, R.id.range_to_target, "100");
        // Display index 2 is MiLs and markup index 2 is Red.
        choose(menu, R.id.display_units, 2);
        choose(menu, R.id.markup, 2);
        assertEquals("Display: MiLs", title(menu, R.id.display_units));
        assertEquals("Markup: Red", title(menu, R.id.markup));

        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        ListView lv = (ListView) setup.findViewById(R.id.lv);
        // Reads the first six setup rows; rows 2 and 4 are not checked.
        String[] rows = new String[6];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.row_value)).getText().toString().trim();
        }
        assertEquals(".223 in.", rows[0]);
        assertEquals("100.0 m", rows[1]);
        assertEquals("Red", rows[3]);
        assertEquals("MILS", rows[5]);

        // Without a camera the marking screen still opens, showing 0.000 in the chosen unit and
        // the round text in the chosen markup colour.
        Intent intent = new Intent(app, JPGSimpleMarkingActivity.class).putExtra("camerafound", false);
        JPGSimpleMarkingActivity jpg = Robolectric.buildActivity(JPGSimpleMarkingActivity.class, intent).setup().get();
        assertEquals("0.000 MILs", ((TextView) jpg.findViewById(R.id.metric)).getText().toString().trim());
        assertEquals(Color.RED, ((TextView) jpg.findViewById(R.id.round_1_elevation_text)).getCurrentTextColor());

        // Back at the start: metres shown, and a caliber added in SetupActivity (index 13) is no crash.
        Utilities.putPrefs(13, "caliberselection", app);
        // A second start reads the same prefs; the drawer shows the range without the decimal that
        // SetupActivity shows.
        menu = startMain();
        assertEquals("Range to Target 100 m", title(menu, R.id.range_to_target));
        assertEquals("Display: MiLs", title(menu, R.id.display_units));
    }

    @Test
    public void theFirstRunMarkupIsWhiteInTheDrawerAndInSetup() {
        Menu menu = startMain();
        // With no markup stored, both the drawer and setup show White.
        assertEquals("Markup: White", title(menu, R.id.markup));
        ListView lv = (ListView) Robolectric.buildActivity(SetupActivity.class).setup().get().findViewById(R.id.lv);
        assertEquals("White", ((TextView) lv.getAdapter().getView(3, null, lv).findViewById(R.id.row_value)).getText().toString().trim());
    }

    /** Adds a caliber in the unit given; the dialog must first show the unit the last one used. */
    private void addCaliber(Menu menu, String name, String diameter, int shown, int unit) {
        // shown is the radio id expected to be checked when the dialog opens, and unit is the one
        // checked before Set.
        select(menu, R.id.add_caliber);
        AlertDialog add = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        RadioGroup units = (RadioGroup) add.findViewById(R.id.units);
        assertEquals(shown, units.getCheckedRadioButtonId());
        units.check(unit);
        ((EditText) add.findViewById(R.id.display_name)).setText(name);
        ((EditText) add.findViewById(R.id.caliber)).setText(diameter);
        pressSet(add);
    }

    @Test
    public void theCaliberDialogShowsTheUnitThatSetStores() {
        Menu menu = startMain();
        // The first dialog opens on inches; after a millimetre caliber is set, the next one opens
        // on millimetres.
        addCaliber(menu, "6.5 CM", "6.5", R.id.inches, R.id.mm);
        addCaliber(menu, "300 WM", "0.308", R.id.mm, R.id.inches);
        DBHelper db = new DBHelper(app);
        // The stored units codes are "m" for the millimetre entry and "e" for the inch entry.
        assertEquals("m", db.getCalibers().get(13).units);
        assertEquals("e", db.getCalibers().get(14).units);
    }

    @Test
    public void anEntryThatIsNoNumberIsRefusedWithAToast() {
        Menu menu = startMain();
        enter(menu, R.id.range_to_target, "100");
        // An empty entry is refused with a toast, and the stored range stays 100.
        enter(menu, R.id.range_to_target, "");
        assertEquals("Please enter a valid value for Range to target.", ShadowToast.getTextOfLatestToast());
        assertEquals(100f, Utilities.getPrefs("rangetotarget", 0f, app), 0f);
        // "." parses as no number, so the caliber is refused and the table keeps its 13 rows.
        addCaliber(menu, "dot", ".", R.id.inches, R.id.inches);
        assertEquals("Please enter a valid radius for the caliber.", ShadowToast.getTextOfLatestToast());
        assertEquals(13, new DBHelper(app).getCalibers().size());
    }
}
