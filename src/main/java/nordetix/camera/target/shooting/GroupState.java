/*
 * Holds one camera's saved grouping session and turns it to and from JSON with Gson. The full
 * constructor fills every field and derives tag from the camera selection and frame rate. The
 * static getTagString builds the same key, so a caller can find saved state without an instance.
 * Apart from the public tag field, fields are read only through getters, and after deserialization
 * tag is restored from the JSON rather than recomputed.
 */
package nordetix.camera.target.shooting;

import com.google.gson.Gson;

import java.util.List;

import nordetix.camera.target.shooting.ipcam.GroupRender.GroupMarkers;
import nordetix.camera.target.shooting.ipcam.GroupRender.PointHolder;

/**
 * Saved group state, with conversion to and from JSON.
 */


public class GroupState {
    private int cameraSelection;
    private int currentDivetColor;
    private List<PointHolder> currentGroup;
    private List<List<PointHolder>> groups;
    private List<GroupMarkers> groupMarkers;
    private int shotCount;
    private int groupCount;
    private float referenceInchesPerPixel;
    private String frameRate;
    /**
     * Public and not transient, so Gson writes it and reads it back along with the other fields.
     */
    public String tag;

    public GroupState() {}

    public GroupState(int cameraSelection,
                      int currentDivetColor,
                      int shotCount,
                      int groupCount,
                      float referenceInchesPerPixel,
                      List<PointHolder> currentGroup,
                      List<List<PointHolder>> groups,
                      List<GroupMarkers> groupMarkers,
                      String frameRate) {
        this.cameraSelection = cameraSelection;
        this.currentDivetColor = currentDivetColor;
        this.shotCount = shotCount;
        this.groupCount = groupCount;
        this.referenceInchesPerPixel = referenceInchesPerPixel;
        this.currentGroup = currentGroup;
        this.groups = groups;
        this.groupMarkers = groupMarkers;
        this.frameRate = frameRate;
        // Must run after frameRate is assigned. Camera 2 at "30" gives "camera230savedGroupState",
        // and a null frameRate would put "null" into the key.
        this.tag = getTagString();
    }

    private String getTagString() {
        return "camera" + Integer.toString(cameraSelection) + frameRate + "savedGroupState";
    }

    /**
     * Must build exactly the same string as the instance version, or saved state would not be
     * found under the key the constructor stored.
     */
    public static String getTagString(int cameraSelection, String frameRate) {
        return "camera" + Integer.toString(cameraSelection) + frameRate + "savedGroupState";
    }

    public static String getJsonString(GroupState groupState) {
        // A new Gson is created on each call. Its defaults leave null fields out of the output.
        return new Gson().toJson(groupState);
    }

    public static GroupState getGroupStateFromJson(String json) {
        // Malformed JSON makes Gson throw JsonSyntaxException.
        return new Gson().fromJson(json, GroupState.class);
    }

    public int getCurrentDivetColor() {
        return currentDivetColor;
    }

    public int getShotCount() {
        return shotCount;
    }

    public int getGroupCount() {
        return groupCount;
    }

    public float getReferenceInchesPerPixel() {
        return referenceInchesPerPixel;
    }

    public List<PointHolder> getCurrentGroup() {
        // Returns the stored list itself, so changes by the caller alter this state.
        return currentGroup;
    }

    public List<List<PointHolder>> getGroups() {
        return groups;
    }

    public List<GroupMarkers> getGroupMarkers() {
        return groupMarkers;
    }
}
