/*
 * Runs one native ONVIF session on its own thread. It signals the waiting Open call, initializes a
 * native instance into onvif_inst and installs the owner's callback. It then opens the connection
 * from the owner's config and polls every 200 ms until finish is set or the native play query
 * returns nonzero. Each exit path releases the instance, zeroes onvif_inst[0], clears finish and
 * clears the owner's thread reference.
 */
package vxg.mediaonvif.sdk;

import android.util.Log;

class MediaOnvifWorker implements Runnable {
    private static final String TAG = "MediaOnvifWorker";

    /**
     * Single-slot array in which the native layer stores its instance handle; 0 means there is no
     * live instance, and the MediaOnvif methods test for it before calling native code.
     */
    public long[]               onvif_inst = new long[1];
    /**
     * Set by MediaOnvif.Close to request shutdown; volatile so this thread sees that write.
     * Resetting it to false on exit also ends Close's wait loop.
     */
    public volatile boolean     finish = false;
    private MediaOnvif         owner  = null;

    public MediaOnvifWorker(MediaOnvif Owner)
    {
        onvif_inst[0] = 0;
        owner = Owner;
    }

    @Override
    public void run() {
        Log.i(TAG, "MediaOnvifWorker starting");
        // Notified before init, so the synchronized Open returns without waiting for the native
        // init and open calls.
        owner.waitStartOpenThread.notify("Notify start open thread... ");

        owner.nativeOnvifInit(onvif_inst, owner);

        // Init left no handle, or Close has already asked to finish, so the instance is released
        // before any open is attempted.
        if( onvif_inst[0] == 0||finish)
        {

            owner.nativeOnvifUninit(onvif_inst);
            onvif_inst[0] = 0;
            finish        = false;
            owner.mOnvifThread = null;
            Log.e(TAG, "MediaOnvifWorker init failed");
            return;
        }

        if( owner.Callback!=null)
        {
            Log.i(TAG, "set callback: " + owner.Callback);
            owner.nativeOnvifSetCallback( onvif_inst, owner.Callback);
            Log.i(TAG, "return set callback ");
        }

        owner.onvifConfig.print();
        Log.i(TAG, "before nativeOnvifSetOptions ");

        owner.nativeOnvifSetOptions(onvif_inst, 111);
        Log.i(TAG, "getPath() ->  " + owner.getPath() );

        // Publishes the handle array in a static field shared by every MediaOnvif object; Close
        // sets it back to null.
        MediaOnvif.onvif_inst = onvif_inst;

        // A nonzero result from the native open, or a finish request made meanwhile, closes and
        // releases the instance without entering the poll loop.
        if(owner.nativeOnvifOpen(onvif_inst, owner.onvifConfig.getconnectionIP_ADDRESS(),
                                                owner.onvifConfig.getconnectionTCP_PORT(),
                                                owner.onvifConfig.getconnectionPath(),
                                                owner.onvifConfig.getconnectionUser(),
                                                owner.onvifConfig.getconnectionPassword()) != 0||finish)
        {

            owner.nativeOnvifClose(onvif_inst);
            owner.nativeOnvifUninit(onvif_inst);
            onvif_inst[0] = 0;
            finish        = false;
            owner.mOnvifThread = null;
            Log.e(TAG, "MediaOnvifWorker failed open.");
            return;
        }

        Log.i(TAG, "MediaOnvifWorker started");

        while (!finish)
        {
            try {
                Thread.sleep(200);
            }
            catch (InterruptedException e) {
                finish = true;
                break;
            }

            if (finish)
                break;

            // A nonzero result here ends the session just as a finish request does.
            if( owner.nativeOnvifIsPlaying(onvif_inst) != 0)
                break;
        }

        owner.nativeOnvifClose(onvif_inst);
        owner.nativeOnvifUninit(onvif_inst);

        onvif_inst[0] = 0;
        finish        = false;
        owner.mOnvifThread = null;

        Log.i(TAG, "MediaOnvifWorker finish: " + finish);
    }
}
