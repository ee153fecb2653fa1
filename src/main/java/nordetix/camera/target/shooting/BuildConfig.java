package nordetix.camera.target.shooting;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "nordetix.camera.target.shooting";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "armv7_armeabi_x86";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "8.1.4";
}
