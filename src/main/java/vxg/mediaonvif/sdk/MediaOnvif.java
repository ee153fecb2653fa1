package vxg.mediaonvif.sdk;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Basic class of VXG Media Onvif SDK that set up connection media streaming from onvif server.
 *
 */
public class MediaOnvif
{
    /**
     * Set only by the worker thread's run() and cleared by it on every exit path; Open() uses null
     * here as "no connection in progress".
     */
    protected Thread mOnvifThread = null;
    /**
     * Open() blocks on this until the worker thread has begun running.
     */
    protected SystemUtils.WaitNotify waitStartOpenThread = new SystemUtils.WaitNotify();
	private static final String TAG = "MediaOnvif";
	private static final String MEDIA_ONVIF_LIB_VERSION = "5.2.20171005";
    public MediaOnvifCallback   Callback  = null;
	protected MediaOnvifConfig onvifConfig = null;
	private MediaOnvifWorker 	onvifWorker = null;

	protected transient Context mContext = null;

	/**
	 * Onvif modes
	 */
	public enum OnvifModes {
		PP_MODE_ALL (-1);

		private final int propname;

		OnvifModes(int propname) {this.propname = propname;}
		public int val() {return propname;}
	}

    /**
     * Static, so only the latest opened instance is held here; Close() clears it for every
     * MediaOnvif.
     */
    public static long[]    onvif_inst;

	/**
	 * Notify codes
	 */
	public enum OnvifNotifyCodes
	{
		/** Unknown error */
		UNKNOWN_ERROR(-1),
		/** Operation was completed successfully*/
		OK(20),
        //Out of range error
        OUT_OF_RANGE_ERROR(-5),

		PLP_TRIAL_VERSION(-999),
		PLP_BUILD_STARTING(1),
		PLP_BUILD_SUCCESSFUL(2),
		PLP_BUILD_FAILED(3),
		PLP_CONNECTED_SUCCESSFUL(4),
		PLP_CONNECTED_AUTH_FAILED(5),
		PNC_CONNECTED_FAILED(6),
		PLP_CLOSE_SUCCESSFUL(8),
		PLP_PLAY_PLAY(14),
		PLP_PLAY_PAUSE(15),
		PLP_PLAY_STOP(16),
		;

		/**
		 * Built once when the enum loads; forValue returns null for any code not listed here.
		 */
		private static final Map<Integer, OnvifNotifyCodes> typesByValue = new HashMap<Integer, OnvifNotifyCodes>();

		static {
			for (OnvifNotifyCodes type : OnvifNotifyCodes.values()) {
				typesByValue.put(type.value, type);
			}
		}

		private final int value;

		OnvifNotifyCodes(int value) {this.value = value;}

		public static OnvifNotifyCodes forValue(int value) {return typesByValue.get(value);}

		public static int forType(OnvifNotifyCodes type) {
			return type.value;
		}
	}

	/**
	 * Properties codes
	 */
	public enum OnvifProperties
	{
		PP_PROPERTY_LASTERROR                             (0),
		PP_PROPERTY_PROFILES				              (1),
		PP_PROPERTY_CUR_PROFILE				              (2),
		PP_PROPERTY_PROFILES_SIZE			              (3),		// count of profiles

		PP_PROPERTY_CUR_VIDEO_ENCODER_PROPERTIES          (4),

		PP_PROPERTY_VIDEO_ENCODER_NAME				      (5),		// name
		PP_PROPERTY_VIDEO_ENCODER_HEIGHT			      (6),
		PP_PROPERTY_VIDEO_ENCODER_WIDTH				      (7),
		PP_PROPERTY_VIDEO_ENCODER_MPEG4FLAG			      (8),
		PP_PROPERTY_VIDEO_ENCODER_H264FLAG			      (9),
		PP_PROPERTY_VIDEO_ENCODER_RATECONTROLFLAG	      (10),
		PP_PROPERTY_VIDEO_ENCODER_H264PROFILE		      (11),
		PP_PROPERTY_VIDEO_ENCODER_GOVLENGTH			      (12),
		PP_PROPERTY_VIDEO_ENCODER_BITRATE_LIMIT		      (13),
		PP_PROPERTY_VIDEO_ENCODER_FRAMERATE_LIMIT		  (14),
		PP_PROPERTY_VIDEO_ENCODER_MULTICAST_PORT		  (15),
		PP_PROPERTY_VIDEO_ENCODER_MULTICAST_IPV4_ADDRESS  (16),

        PP_PROPERTY_AUDIO_ENCODER_NAME				      (17),
        PP_PROPERTY_AUDIO_ENCODING					      (18),
        PP_PROPERTY_AUDIO_ENCODER_SAMPLE_RATE		      (19),
        PP_PROPERTY_AUDIO_ENCODER_BIT_RATE			      (20),
        PP_PROPERTY_AUDIO_ENCODER_MULTICAST_PORT	      (21),
        PP_PROPERTY_AUDIO_ENCODER_MULTICAST_IPV4_ADDRESS  (22),

        PP_PROPERTY_HTTP_ENABLED                          (23),
        PP_PROPERTY_HTTPS_ENABLED                         (24),
        PP_PROPERTY_HTTP_PORT                             (25),
        PP_PROPERTY_HTTPS_PORT                            (26),
        PP_PROPERTY_RTSP_ENABLED                          (27),
        PP_PROPERTY_RTSP_PORT                             (28),

        PP_PROPERTY_NETWORK_IPV4_DHCP                     (29),
        PP_PROPERTY_NETWORK_HWADRESS                      (30),
        PP_PROPERTY_NETWORK_IPV4_ADDRESS                  (31),

        PP_PROPERTY_FIRMWAREVERSION                       (32),
        PP_PROPERTY_HARD_WARE_ID                          (33),
        PP_PROPERTY_MANUFACTURER                          (34),
        PP_PROPERTY_MODEL                                 (35),
        PP_PROPERTY_SERIAL_NUMBER                         (36);

		private final int propname;

		OnvifProperties(int propname) {this.propname = propname;}
		public int val() {return propname;}
	}
	/**
	 * PTZ Presets Commands
	 */
	public enum OnvifPTZPresetCommands
	{
		/** delete preset */
		PRESET_COMMAND_REMOVE(0),
		/** create preset*/
		PRESET_COMMAND_SET(1),
		/** turn to preset position*/
		PRESET_COMMAND_GOTO(2),
		/** get count of presets*/
		PRESET_COMMAND_GET_NUM(3),
        /** set home position*/
        PRESET_COMMAND_SET_HOME(4),
        /** goto home position*/
        PRESET_COMMAND_GOTO_HOME(5);


		private final int propname;

		OnvifPTZPresetCommands(int propname) {this.propname = propname;}
		public int val() {return propname;}
	}
	/**
	 * States of onvif
	 */
	public enum OnvifState
	{
		Opening(0),
		Opened(1),
		Started(2),
		Paused(3),
		Stopped(4),
		Closing(5),
		Closed(6),
		;

		/**
		 * forValue returns null for an unlisted state; getState() maps that null to Closed.
		 */
		private static final Map<Integer, OnvifState> typesByValue = new HashMap<Integer, OnvifState>();

		static {
			for (OnvifState type : OnvifState.values()) {
				typesByValue.put(type.value, type);
			}
		}

		private final int value;

		OnvifState(int value) {this.value = value;}

		public static OnvifState forValue(int value) {return typesByValue.get(value);}

		public static int forType(OnvifState type) {
			return type.value;
		}
	}
	/**
	 * Callback methods.
	 */
	public interface MediaOnvifCallback
    {
		/**
		 *
		 * @param buffer Data buffer.
		 * @param size Size of buffer.
		 * @param time_code Timecode.
		 * @return Result value.
		 */
		public int OnReceiveData(ByteBuffer buffer, int size, long time_code);

		/**
		 * Callback used to notify the owner about some events.
		 * @param code Event code.
		 * @return Result value.
		 */
		public int Status(int code);
	}

    public MediaOnvif(Context  context)
    {
        Log.v(TAG, "VXG Media Onvif version:" + MEDIA_ONVIF_LIB_VERSION);
		onvifConfig = new MediaOnvifConfig();
        Log.v(TAG, "MediaOnvif(Context context=" + context + ")");
        mContext = context;
    }

	/**
	 * Get config structure with 'public' settings
	 * @return MediaOnvifConfig
	 */
	public MediaOnvifConfig getConfig() {
		return onvifConfig;
	}

	/**
	 * Start pause
	 */
	public void     Pause()
	{
		// onvif_inst[0] is zero before native init succeeds and after every worker exit, so zero
		// means not opened.
		if (onvifWorker == null || onvifWorker.onvif_inst[0] == 0)
			return;
		nativeOnvifPause(onvifWorker.onvif_inst);
	}

	/**
	 * Get integer property
	 * @param property Property to get.
	 * @return Integer value (int), or -1 if not opened.
	 */
	public int getPropInt(OnvifProperties property)
	{
		if (onvifWorker==null || onvifWorker.onvif_inst[0] == 0)
			return -1;
		return nativeOnvifGetPropInt(onvifWorker.onvif_inst, property.val() );
	}

	/**
	 * Get string property
	 * @param property Property to get.
	 * @return String value (String), or null if not opened.
	 */
	public String getPropString(OnvifProperties property)
	{
		if (onvifWorker==null || onvifWorker.onvif_inst[0] == 0)
			return null;
		return nativeOnvifGetPropString(onvifWorker.onvif_inst, property.val() );
	}

	/**
	 * Set string property
	 * @param PropID Property to set.
	 * @param Value String value.
	 * @return Result value OnvifNotifyCodes.OK or Error code (check OnvifNotifyCodes) .
	 */
	public OnvifNotifyCodes setPropString(OnvifProperties PropID, String Value)
	{
		if (onvifWorker==null || onvifWorker.onvif_inst[0] == 0)
			return OnvifNotifyCodes.UNKNOWN_ERROR;

        Log.e(TAG, "setPropString java");
		int res = nativeOnvifSetPropString(onvifWorker.onvif_inst, PropID.val(), Value);
		// Native codes map onto OnvifNotifyCodes values: -5 out of range, 20 ok, anything else an
		// unknown error.
		switch (res)
        {
            case -5:
                return OnvifNotifyCodes.OUT_OF_RANGE_ERROR;
            case 20:
                return OnvifNotifyCodes.OK;
            case -1:
            default:
                return OnvifNotifyCodes.UNKNOWN_ERROR;
        }
	}

	/**
	 * Set integer property
	 * @param PropID Property to set.
	 * @param Value Int value.
	 * @return Result value OnvifNotifyCodes.OK or Error code (check OnvifNotifyCodes).
	 */
	public OnvifNotifyCodes setPropInt(int PropID, int Value)
	{
		// Unlike the other calls, this checks only that the array exists, not that onvif_inst[0]
		// is non-zero.
		if (onvifWorker != null && onvifWorker.onvif_inst != null) {
			int status = nativeOnvifSetPropInt(onvifWorker.onvif_inst, PropID, Value);

			Log.i(TAG, "setProp status=" + status);
			// A status other than -5, -1 or 20 falls through to UNKNOWN_ERROR below.
			if (status == -5)
				return OnvifNotifyCodes.OUT_OF_RANGE_ERROR;
			if (status == -1)
				return OnvifNotifyCodes.UNKNOWN_ERROR;
			else if (status == 20)
				return OnvifNotifyCodes.OK;
		}

		return OnvifNotifyCodes.UNKNOWN_ERROR;
	}

	/**
	 * Get current onvif state.
	 * @return Onvif state (OnvifState), Closed if not opened or unknown.
	 */
	public OnvifState getState()
	{
		if (onvifWorker==null || onvifWorker.onvif_inst[0] == 0)
			return OnvifState.Closed;

        int state = nativeOnvifGetState(onvifWorker.onvif_inst);

		// A native state with no matching enum value is reported as Closed rather than null.
		OnvifState ret = OnvifState.forValue(state);
		if (ret == null)
			ret = OnvifState.Closed;
		return ret;
	}

	/**
	 * Play media streaming from server.
	 */
	public void     Play()
	{
		if (onvifWorker==null || onvifWorker.onvif_inst[0] == 0)
			return;
        // Passes zero as the play options.
        nativeOnvifPlay(onvifWorker.onvif_inst, 0);
	}

	/**
	 * Stop media streaming from server.
	 */
	public void     Stop()
	{
		if (onvifWorker==null || onvifWorker.onvif_inst[0] == 0)
			return;
        nativeOnvifStop(onvifWorker.onvif_inst);
	}

	/**
	 * Open connection in a worker thread.
	 * @param config config of connection to server
	 * @param call callback for data and status events
	 */
	public synchronized void Open(MediaOnvifConfig config, MediaOnvifCallback call) {
		// A second Open while the worker thread reference is still set does nothing, and the new
		// config and callback are ignored.
		if (mOnvifThread == null)
		{
			if (config != null)
				onvifConfig = new MediaOnvifConfig(config);
			Log.i(TAG, "Open config:" + this);

			onvifWorker = new MediaOnvifWorker(this);
            // Set before the thread starts, because the worker reads Callback once, right after
            // native init.
            Callback = call;

			mOnvifThread = new Thread( onvifWorker, "MediaOnvifThread");
			mOnvifThread.start();

			// Returns once run() has begun, not once the connection is open; the connection state
			// must still be checked with getState().
			this.waitStartOpenThread.wait("Wait start open thread... ");
		}
	}

	public synchronized void Close() {
		Log.i(TAG, "Start closing...");
		if (mOnvifThread ==null || onvifWorker==null) {
			Log.e(TAG, "No closing due: " + mOnvifThread + ","+onvifWorker);
			return;
		}
		// The worker has already stopped and released the native instance, so only the references
		// are dropped.
		if (!mOnvifThread.isAlive() && onvifWorker!= null && onvifWorker.onvif_inst[0] == 0)
        {
			mOnvifThread = null;
			onvifWorker = null;

            Log.e(TAG, "Already closed.");
            return;
        }
		// The worker's loop and its open steps check this flag and then close and uninit the
		// native instance.
		onvifWorker.finish = true;
		try {
			Log.i(TAG, "join to worker thread...");
			// Polls every 100 ms until the worker zeroes the instance or clears finish, which it
			// does on every exit path.
			do {
				Thread.sleep(100);
			} while (onvifWorker.onvif_inst[0] != 0 && onvifWorker.finish);
		} catch (Exception e) {
			Log.e(TAG, "Problem stopping thread: " + e);
		}

		mOnvifThread = null;
		onvifWorker = null;
		// This clears the static shared by all MediaOnvif objects, not only the one held by this
		// object.
		onvif_inst = null;
        Log.i(TAG, "Closed.");
	}

	/**
	 * Trigger onDestroy event.
	 */
	public void onDestroy()
	{
		// Closes the connection and waits for the worker to shut down.
		Close();
	}
	/**
	 * Trigger onStart event.
	 */
	public void onStart()
	{
	}

	/**
	 * Trigger onStop event.
	 */
	public void onStop()
	{
	}

	/**
	 * Trigger onPause event.
	 */
	public void onPause()
	{
	}

	/**
	 * Trigger onResume event.
	 */
	public void onResume()
	{
	}

	/**
	 * Trigger onLowMemory event.
	 */
	public void onLowMemory()
	{
	}

	/**
	 * Trigger onWindowFocusChanged event.
	 */
	public void onWindowFocusChanged(boolean hasFocus)
	{
	}

	/**
	 * Set onvif mode. Does nothing.
	 * @param mode mode index
	 */
	public void setOnvifMode(int mode)
	{
	}

    /**
     * Start continuous ptz control
     * @param vmf_command  command
     * @param zoomType     zoom type
     * @param f_val_pan    pan value
     * @param f_val_tilt   tilt value
     * @param f_val_zoom   zoom value
     * @return status code, or -1 if not opened
     */
    public int PTZControl(int vmf_command, int zoomType, float f_val_pan, float f_val_tilt, float f_val_zoom)
    {
		if (onvifWorker == null || onvifWorker.onvif_inst[0] == 0)
			return -1;

		return nativeOnvifPTZControl(	onvifWorker.onvif_inst,
										vmf_command,
										zoomType,
										f_val_pan,
										f_val_tilt,
										f_val_zoom);
    }

    /**
     * Start ptz relative move at the particular values
     * @param profile    profile
     * @param x          x value
     * @param y          y value
     * @param zoom_type  zoom type
     * @param z          z value
     * @param pan_speed  pan speed
     * @param tilt_speed tilt speed
     * @return status code, or -1 if not opened
     */
    public int PTZRelativeMove(int profile, float x, float y, int zoom_type, float z, float pan_speed, float tilt_speed)
    {
		if (onvifWorker == null || onvifWorker.onvif_inst[0] == 0)
			return -1;

		return nativeOnvifPTZRelativeMove(	onvifWorker.onvif_inst,
											profile,
                                            x,
											y,
                                            zoom_type,
                                            z,
                                            pan_speed,
                                            tilt_speed);
    }

    /**
     * Start ptz absolute move at the particular values
     * @param profile    profile
     * @param x          x value
     * @param y          y value
     * @param zoom_type  zoom type
     * @param z          z value
     * @param pan_speed  pan speed
     * @param tilt_speed tilt speed
     * @return status code, or -1 if not opened
     */
    public int PTZAbsoluteMove(int profile, float x, float y, int zoom_type, float z, float pan_speed, float tilt_speed)
    {
		if (onvifWorker == null || onvifWorker.onvif_inst[0] == 0)
			return -1;

		return nativeOnvifPTZAbsoluteMove(	onvifWorker.onvif_inst,
								            profile,
								            x,
								            y,
								            zoom_type,
								            z,
								            pan_speed,
								            tilt_speed);
    }

    /**
     * Stop ptz move. Call it when you finish some command with PTZControl command
     * @param profile
     * @param axis
     * @return status code, or -1 if not opened
     */
    public int PTZStop(int profile, int axis)
    {
		if (onvifWorker == null || onvifWorker.onvif_inst[0] == 0)
			return -1;

		return nativeOnvifPTZStop(	onvifWorker.onvif_inst,
									profile,
							        axis);
    }

    /**
     * Apply Presets
     * @param operation preset command
     * @param type
     * @return status code, or -1 if not opened
     */
    public int PTZPreset(OnvifPTZPresetCommands operation, int type)
    {
		if (onvifWorker == null || onvifWorker.onvif_inst[0] == 0)
			return -1;

		return nativeOnvifPTZPreset(	onvifWorker.onvif_inst,
										operation.val(),
										type);
    }

	public native long	nativeOnvifInit			(long[] inst, MediaOnvif owner);
	public native int	nativeOnvifUninit		(long[] inst);
	public native int	nativeOnvifOpen			(long[] inst, String serviceUrl, int port, String path, String login, String pass);
	public native int   nativeOnvifSetCallback	(long[] inst, MediaOnvifCallback callback);
	public native int	nativeOnvifPause		(long[] inst);
	public native int	nativeOnvifIsPlaying	(long[] inst);
	public native int	nativeOnvifStop			(long[] inst);
	public native int   nativeOnvifPlay			(long[] inst, int options);
	public native int	nativeOnvifClose		(long[] inst);
	public native int	nativeOnvifGetState		(long[] inst);
	
	public native String nativeOnvifGetPropString(long[] inst, int property);
	public native int   nativeOnvifGetPropInt	 (long[] inst, int property);
	public native int   nativeOnvifSetPropString (long[] inst, int propertyID, String value);
	public native int   nativeOnvifSetPropInt	 (long[] inst, int propertyID, int value);
	public native int	nativeOnvifSetOptions    (long[] inst, int options);

	public native int	nativeOnvifPTZControl		(long[] inst, int profile, int type, float panSpeed, float tiltSpeed, float zoomSpeed);
	public native int	nativeOnvifPTZRelativeMove	(long[] inst, int profile, float x, float y, int zoomtype, float z, float pan_speed, float tilt_speed);
	public native int	nativeOnvifPTZAbsoluteMove	(long[] inst, int profile, float x, float y, int zoomtype, float z, float pan_speed, float tilt_speed);
	public native int	nativeOnvifPTZStop			(long[] inst, int profile, int type);
	public native int	nativeOnvifPTZPreset		(long[] inst, int type, int token);

	/**
	 * Returns the package name with dots turned into slashes, for example "com.a.b" becomes
	 * "com/a/b".
	 */
	protected String    getPath()
	{
		String ret = mContext.getPackageName();
		// An empty package name stays empty.
		if (ret.isEmpty())
		{
			ret = "";
		}
		else
		{
			ret = mContext.getPackageName().replace('.','/');
		}

		return ret;
	}

	/**
	 * Reads the asset named "license" and returns it with dots turned into slashes; if the asset
	 * cannot be opened, the result is an empty string.
	 */
	protected String	getLicense()
	{
		String  ret = "";
		try {
			InputStream is = mContext.getAssets().open("license");
			if (is!=null) {
				Log.v(TAG, "License file found");
				// Sizes the buffer from available() and reads once, so the whole file is assumed
				// to arrive in a single read.
				byte[] buffer = new byte[is.available()];
				is.read(buffer);
				ret = new String(buffer);
				Log.v(TAG, "License key loaded");
			}
			else {
				Log.v(TAG, "License file no found!");
				ret = "";
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret.replace('.','/');
	}

	/**
	 * Native libraries load when the class loads, before any native method can be called.
	 */
	static
	{
		SystemUtils.loadLibs();
	}
}
