package nordetix.camera.target.shooting.vxg;

import java.util.List;

import nordetix.camera.target.shooting.ipcam.GroupRender;

/**
 * Process-wide holder for the divets and the corrected view size they were marked in.
 */
public class MarkingsHolder {
    private static final MarkingsHolder instance = new MarkingsHolder();

    /**
     * Until assigned, getDivets gives null and both sizes give 0, so readers must allow for that.
     */
    private List<GroupRender.DivetHolder> divets;
    private int correctedWidth;
    private int correctedHeight;

    public static MarkingsHolder getInstance() {
        return instance;
    }

    public List<GroupRender.DivetHolder> getDivets() {
        return divets;
    }

    public int getCorrectedWidth() {
        return correctedWidth;
    }

    public int getCorrectedHeight() {
        return correctedHeight;
    }
}
