/*
 * Holds four constant boolean flags; only LOG is true, the other three are false.
 */
package vxg.mediaonvif.sdk;

public class DebugGuard
{
	public static final boolean LOG = true;
	public static final boolean EXTERNAL_LOAD_LIBRARY = false;
	public static final boolean X64_LOAD_LIBRARY = false;
	public static final boolean ONLY_ARMEABI = false;
}
