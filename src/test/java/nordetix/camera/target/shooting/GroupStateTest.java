/*
 * Checks that GroupState survives getJsonString followed by getGroupStateFromJson with its shot
 * count, reference inches per pixel, nested groups and tag intact.
 */
package nordetix.camera.target.shooting;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import nordetix.camera.target.shooting.ipcam.GroupRender.GroupMarkers;
import nordetix.camera.target.shooting.ipcam.GroupRender.PointHolder;

public class GroupStateTest {
    @Test
    public void jsonRoundTripKeepsTheGroupsAndTheTag() {
        List<PointHolder> current = Arrays.asList(new PointHolder(1, 2), new PointHolder(3, 4));
        // The tag is expected to come from the first argument and the last: getTagString(2, "30")
        // gives "camera230savedGroupState".
        GroupState state = new GroupState(2, 3, 5, 1, 0.01f, current,
                Collections.singletonList(current), Collections.<GroupMarkers>emptyList(), "30");

        GroupState back = GroupState.getGroupStateFromJson(GroupState.getJsonString(state));

        assertEquals("camera230savedGroupState", back.tag);
        assertEquals(GroupState.getTagString(2, "30"), back.tag);
        assertEquals(5, back.getShotCount());
        assertEquals(0.01f, back.getReferenceInchesPerPixel(), 0f);
        // Groups are lists of points; in group 0, point 1 is (3, 4), so y is 4.
        assertEquals(4f, back.getGroups().get(0).get(1).y, 0f);
    }
}
