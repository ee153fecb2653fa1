/*
 * Holds the connection settings for an ONVIF session: a URL, address, TCP port, path, user and
 * password. MediaOnvif.Open keeps its own copy of a config passed to it. The worker then hands the
 * address, port, path, user and password from that copy to the native open call. Every field
 * starts empty or zero, and resetToDefault restores that state.
 */
package vxg.mediaonvif.sdk;

import android.util.Log;

public class MediaOnvifConfig {

    private static final String TAG = "MediaOnvifConfig";

    private String connectionUrl        = "";
    private String connectionIP_ADDRESS = "";
    private int    connectionTCP_PORT   = 0;
    private String connectionPath       = "";
    private String connectionUser       = "";
    private String connectionPassword   = "";


    /**
     * Calls resetToDefault, which reassigns the same empty and zero values the field initializers
     * already set.
     */
    public MediaOnvifConfig() {
        super();
        resetToDefault();
    }

    /**
     * Copies each field from other, so setter calls made later on the caller's object do not reach
     * the copy that Open keeps. A null argument throws NullPointerException.
     */
    public MediaOnvifConfig(MediaOnvifConfig other) {
        super();

        connectionUrl       = other.connectionUrl;
        connectionIP_ADDRESS= other.connectionIP_ADDRESS;
        connectionTCP_PORT  = other.connectionTCP_PORT;
        connectionPath      = other.connectionPath;
        connectionUser      = other.connectionUser;
        connectionPassword  = other.connectionPassword;
    }

    /**
     * @return Url
     */
    public String getConnectionUrl()
    {
        return connectionUrl;
    }

    /**
     * @param value Url
     */
    public void setConnectionUrl(String value)
    {
        this.connectionUrl = value;
    }

    /**
     * @return IP adress
     */
    public String getconnectionIP_ADDRESS()
    {
        return connectionIP_ADDRESS;
    }

    /**
     * @param value IP adress
     */
    public void setconnectionIP_ADDRESS(String value)
    {
        connectionIP_ADDRESS = value;
    }

    /**
     * @return Port value
     */
    public int getconnectionTCP_PORT()
    {
        return connectionTCP_PORT;
    }

    /**
     * @param value Port value
     */
    public void setconnectionTCP_PORT(int value)
    {
        // Stores any int without a range check; the worker passes it unchanged to the native open
        // call.
        connectionTCP_PORT = value;
    }

    /**
     * @return Path
     */
    public String getconnectionPath()
    {
        return connectionPath;
    }

    /**
     * @param value Path
     */
    public void setconnectionPath(String value)
    {
        connectionPath = value;
    }

    /**
     * @return User
     */
    public String getconnectionUser()
    {
        return connectionUser;
    }

    /**
     * @param value User
     */
    public void setconnectionUser(String value)
    {
        connectionUser = value;
    }

    /**
     * @return Password
     */
    public String getconnectionPassword()
    {
        return connectionPassword;
    }

    /**
     * @param value Password
     */
    public void setconnectionPassword(String value)
    {
        connectionPassword = value;
    }

    /**
     * Reset config to default values.
     */
    public void resetToDefault()
    {
        connectionUrl        = "";
        connectionIP_ADDRESS = "";
        connectionTCP_PORT   = 0;
        connectionPath       = "";
        connectionUser       = "";
        connectionPassword   = "";
    }

    /**
     * Logs each field at debug level. The password is the exception: it is written as four
     * asterisks when set, and as an empty string when it is null or empty.
     */
    public void print() {
        Log.d(TAG, "OnvifConfig: ");
        Log.d(TAG, "\tconnectionUrl: " + connectionUrl);
        Log.d(TAG, "\tconnectionIP_ADDRESS: " + connectionIP_ADDRESS);
        Log.d(TAG, "\tconnectionTCP_PORT: " + connectionTCP_PORT);
        Log.d(TAG, "\tconnectionPath: " + connectionPath);
        Log.d(TAG, "\tconnectionUser: " + connectionUser);
        Log.d(TAG, "\tconnectionPassword: " + ((connectionPassword == null || connectionPassword.isEmpty()) ? "" : "****"));
    }
}
