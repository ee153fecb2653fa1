package vxg.mediaonvif.sdk;

import android.util.Log;

/**
 * Helpers of the Onvif SDK: the latch Open() waits on and the loading of the native library.
 */
class SystemUtils
{
	private static final String TAG = "SystemUtils";

	/**
	 * Latching wait/notify: a notify that comes before the wait is remembered, so the waiter
	 * never blocks forever.
	 */
	static class WaitNotify
	{
		private final Object monitor = new Object();
		private boolean wasSignalled = false;

		/**
		 * Blocks until a notify has been seen, then consumes it, so each wait needs its own
		 * notify. On interrupt it returns at once with the interrupt flag set again and leaves the
		 * signal unconsumed.
		 */
		void wait(String msg)
		{
			Log.v(TAG, msg);
			synchronized (monitor) {
				// The loop makes a spurious wakeup go back to waiting.
				while (!wasSignalled) {
					try {
						monitor.wait();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return;
					}
				}
				// Two notifies before one wait still release only that one wait.
				wasSignalled = false;
			}
		}

		void notify(String msg)
		{
			Log.v(TAG, msg);
			synchronized (monitor) {
				wasSignalled = true;
				monitor.notify();
			}
		}
	}

	/**
	 * Loads the native Onvif library, libmediaonvif (on the host, the stand-in the build compiles
	 * from stubs/native; see README).
	 */
	static void loadLibs()
	{
		System.loadLibrary("mediaonvif");
	}
}
