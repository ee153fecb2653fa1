package nordetix.camera.target.shooting.ipcam;

/**
 * Receives the ticks of a VideoTimer: the remaining milliseconds on each tick, and the end.
 */
public interface VideoTimerListener {
    /**
     * Receives the time left in milliseconds on each tick.
     */
    void onVidTick(long millisUntilFinished);

    /**
     * Called once at the end of a run, and not after kill().
     */
    void onVidFinish();
}
