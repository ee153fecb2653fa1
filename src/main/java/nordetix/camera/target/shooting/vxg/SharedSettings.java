/*
 * Holds seven integer player options, with defaults in the field initialisers. loadPrefSettings
 * overwrites each with its stored value, and savePrefSettings writes them all back. getInstance()
 * returns null until getInstance(Context) has been called once.
 */
package nordetix.camera.target.shooting.vxg;

import android.content.Context;

import nordetix.camera.target.shooting.Utilities;

/**
 * The player settings MediaTest passes to each MediaPlayerConfig, kept in the app's preferences
 * under keys of the same names. getInstance(Context) creates the single instance; getInstance()
 * returns it.
 */
public class SharedSettings {
    private static SharedSettings instance;
    private final Context context;

    public int connectionProtocol = 0;
    public int decoderType = 0;
    public int rendererType = 0;
    public int synchroEnable = 1;
    public int synchroNeedDropVideoFrames = 0;
    public int rendererEnableColorVideo = 1;
    public int rendererEnableAspectRatio = 0;

    private SharedSettings(Context context) {
        // The application context is kept, so the long-lived instance does not hold on to an
        // activity.
        this.context = context.getApplicationContext();
    }

    public static SharedSettings getInstance(Context context) {
        // Later calls ignore their context argument and return the first instance.
        if (instance == null) {
            instance = new SharedSettings(context);
        }
        return instance;
    }

    public static SharedSettings getInstance() {
        return instance;
    }

    public void loadPrefSettings() {
        // Passing the field as the default keeps its current value when the key was never saved;
        // for example, decoderType stays 0.
        connectionProtocol = Utilities.getPrefs("connectionProtocol", connectionProtocol, context);
        decoderType = Utilities.getPrefs("decoderType", decoderType, context);
        rendererType = Utilities.getPrefs("rendererType", rendererType, context);
        synchroEnable = Utilities.getPrefs("synchroEnable", synchroEnable, context);
        synchroNeedDropVideoFrames = Utilities.getPrefs("synchroNeedDropVideoFrames", synchroNeedDropVideoFrames, context);
        rendererEnableColorVideo = Utilities.getPrefs("rendererEnableColorVideo", rendererEnableColorVideo, context);
        rendererEnableAspectRatio = Utilities.getPrefs("rendererEnableAspectRatio", rendererEnableAspectRatio, context);
    }

    /**
     * Writes every field, including defaults never changed, so a later load reads the same values
     * back.
     */
    public void savePrefSettings() {
        Utilities.putPrefs(connectionProtocol, "connectionProtocol", context);
        Utilities.putPrefs(decoderType, "decoderType", context);
        Utilities.putPrefs(rendererType, "rendererType", context);
        Utilities.putPrefs(synchroEnable, "synchroEnable", context);
        Utilities.putPrefs(synchroNeedDropVideoFrames, "synchroNeedDropVideoFrames", context);
        Utilities.putPrefs(rendererEnableColorVideo, "rendererEnableColorVideo", context);
        Utilities.putPrefs(rendererEnableAspectRatio, "rendererEnableAspectRatio", context);
    }
}
