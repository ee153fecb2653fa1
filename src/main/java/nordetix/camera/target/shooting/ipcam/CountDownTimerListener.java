package nordetix.camera.target.shooting.ipcam;

/**
 * Receives the ticks and the end of a SyncTimer countdown.
 */
public interface CountDownTimerListener {
    /**
     * Receives the time left in milliseconds on each tick.
     */
    void onTick(long millisUntilFinished);

    /**
     * Called once when the countdown runs out, not when it is cancelled.
     */
    void onFinish();
}
