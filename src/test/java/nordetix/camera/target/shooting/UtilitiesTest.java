/*
 * Unit tests of Utilities helpers: the farthest-pair grouping over PointHolder lists, the initial
 * scale from screen size and the currentresolution pref, and the typed getPrefs and putPrefs
 * overloads.
 */
package nordetix.camera.target.shooting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import nordetix.camera.target.shooting.ipcam.GroupRender.PointHolder;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void groupingFindsTheFarthestPair() {
        // (10,0) and (3,8) are sqrt(49+64) ≈ 10.63 apart, beating (0,0)-(10,0) at 10 and every
        // other pair, and they come back in that order.
        List<PointHolder> ends = Utilities.getGrouping(Arrays.asList(
                new PointHolder(0, 0), new PointHolder(10, 0), new PointHolder(2, 1), new PointHolder(3, 8)));
        assertEquals(10f, ends.get(0).x, 0f);
        assertEquals(3f, ends.get(1).x, 0f);
        assertEquals(8f, ends.get(1).y, 0f);
    }

    @Test
    public void groupingOfOnePointGivesThatPointTwice() {
        // A single point is returned as both ends, so the list still has two entries.
        List<PointHolder> ends = Utilities.getGrouping(Collections.singletonList(new PointHolder(4, 5)));
        assertEquals(2, ends.size());
        assertEquals(4f, ends.get(0).x, 0f);
        assertEquals(4f, ends.get(1).x, 0f);
    }

    @Test
    @Config(qualifiers = "w480dp-h960dp-port-mdpi")
    public void initialScaleDividesTheLongerSideByTheResolutionBase() {
        Utilities.putPrefs(0, "currentresolution", context);
        assertEquals(960f / 960f, Utilities.getInitialScaleValue(context), 1e-4);
        Utilities.putPrefs(1, "currentresolution", context);
        // Resolution 0 gives 960/960 = 1, and resolution 1 gives 960/1520 ≈ 0.6316.
        assertEquals(960f / 1520f, Utilities.getInitialScaleValue(context), 1e-4);
    }

    @Test
    public void preferenceOverloadsReturnStoredValuesOrDefaults() {
        Utilities.putPrefs(3, "i", context);
        Utilities.putPrefs("Metric", "s", context);
        Utilities.putPrefs(1.5f, "f", context);
        Utilities.putPrefs(true, "b", context);
        assertEquals(3, Utilities.getPrefs("i", 0, context));
        assertEquals("Metric", Utilities.getPrefs("s", "English", context));
        assertEquals(1.5f, Utilities.getPrefs("f", 0f, context), 0f);
        assertTrue(Utilities.getPrefs("b", false, context));
        // A missing key returns the default that was passed in.
        assertEquals(7, Utilities.getPrefs("absent", 7, context));
    }
}
