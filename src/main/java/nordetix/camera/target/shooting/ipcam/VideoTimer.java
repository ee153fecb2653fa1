package nordetix.camera.target.shooting.ipcam;

import android.os.CountDownTimer;

/**
 * Counts down from millisInFuture, passing the remaining milliseconds to the listener every
 * interval. It can be started again after kill() without a new build().
 */
public class VideoTimer {
    private final VideoTimerListener listener;
    private final long millisInFuture;
    private final long interval;
    private CountDownTimer countDownTimer;

    public VideoTimer(VideoTimerListener listener, long millisInFuture, long interval) {
        this.listener = listener;
        this.millisInFuture = millisInFuture;
        this.interval = interval;
    }

    /**
     * Must run before startVideoTimer or kill, which act on the timer created by the latest call.
     */
    public void build() {
        countDownTimer = new CountDownTimer(millisInFuture, interval) {
            @Override
            public void onTick(long millisUntilFinished) {
                listener.onVidTick(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                listener.onVidFinish();
            }
        };
    }

    public void startVideoTimer() {
        // Restarts from the full millisInFuture. A running countdown is cancelled first, so ticks
        // never come from two at once.
        countDownTimer.cancel();
        countDownTimer.start();
    }

    /**
     * No onVidFinish follows a kill.
     */
    public void kill() {
        countDownTimer.cancel();
    }
}
