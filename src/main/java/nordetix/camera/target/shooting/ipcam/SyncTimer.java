package nordetix.camera.target.shooting.ipcam;

import android.os.CountDownTimer;

/**
 * One short countdown that each sync() starts afresh. A countdown still running is cancelled
 * first, so two never run at once and the listener's onFinish comes once per sync().
 */
public class SyncTimer {
    private final CountDownTimer countDownTimer;

    /**
     * Both values are in milliseconds: millisInFuture is the length of each countdown and interval
     * the spacing of ticks. The one CountDownTimer made here is reused by every sync().
     */
    public SyncTimer(final CountDownTimerListener listener, long millisInFuture, long interval) {
        countDownTimer = new CountDownTimer(millisInFuture, interval) {
            @Override
            public void onTick(long millisUntilFinished) {
                listener.onTick(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                listener.onFinish();
            }
        };
    }

    public void sync() {
        countDownTimer.cancel();
        countDownTimer.start();
    }
}
