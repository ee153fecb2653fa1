/*
 * Stand-in for the VXG player SDK's MediaPlayer view (veg.mediaplayer.sdk, a closed SDK and
 * renderer). It decodes nothing: Open checks that the RTSP URL's host and port take a TCP
 * connection, then reports the SDK's start codes and draws plain frames, one colour each, into
 * its TextureView on a worker thread, calling OnVideoSourceFrameAvailable for every frame. It holds
 * no licence: like an unlicensed build it plays for TRIAL_PERIOD_MS from the first Open of the
 * process, then reports PLP_TRIAL_VERSION and draws no more. The code values are its own.
 */
package veg.mediaplayer.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.TextureView;
import android.widget.FrameLayout;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;

public class MediaPlayer extends FrameLayout {

    /** Kept for the callers; the stand-in always renders into a TextureView. */
    public static boolean USE_TEXTUREVIEW = false;

    /** How long an unlicensed player plays, counted from the first Open; nothing lengthens it. */
    public static final long TRIAL_PERIOD_MS = 5 * 60 * 1000;

    private static final long FRAME_INTERVAL_MS = 40;
    private static long trialStart = -1;

    public interface MediaPlayerCallback {
        int Status(int code);

        int OnReceiveData(ByteBuffer buffer, int size, long pts);
    }

    public interface MediaPlayerCallbackData {
        int OnVideoSourceFrameAvailable(ByteBuffer buffer, int size, long pts, long utcTime, int flags, int discontinuityCounter);

        int OnAudioSourceFrameAvailable(ByteBuffer buffer, int size, long pts, long utcTime, int flags, int discontinuityCounter);

        int OnVideoRendererFrameAvailable(ByteBuffer buffer, int size, String format, int width, int height, int flags, long pts, int discontinuityCounter);
    }

    public enum PlayerNotifyCodes {
        PLP_BUILD_SUCCESSFUL(1), PLP_BUILD_FAILED(2), PLP_PLAY_SUCCESSFUL(3), PLP_PLAY_FAILED(4),
        PLP_CLOSE_STARTING(5), PLP_CLOSE_SUCCESSFUL(6), PLP_CLOSE_FAILED(7), PLP_ERROR(8), PLP_EOS(9),
        PLP_TRIAL_VERSION(10),
        CP_CONNECT_STARTING(101), CP_CONNECT_FAILED(102), CP_INTERRUPTED(103), CP_ERROR_DISCONNECTED(104),
        CP_STOPPED(105), CP_RECORD_STARTED(106), CP_RECORD_STOPPED(107), CP_ERROR_NODATA_TIMEOUT(108),
        VDP_STOPPED(201), VRP_STOPPED(301), VRP_NEED_SURFACE(302), ADP_STOPPED(401), ARP_STOPPED(501);

        private final int value;

        PlayerNotifyCodes(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** null for a code the player does not send. */
        public static PlayerNotifyCodes forValue(int value) {
            for (PlayerNotifyCodes code : values()) {
                if (code.value == value) {
                    return code;
                }
            }
            return null;
        }
    }

    public enum PlayerProperties {
        PP_PROPERTY_PLP_RESPONSE_TEXT, PP_PROPERTY_PLP_RESPONSE_CODE
    }

    private final TextureView textureView;
    private MediaPlayerConfig config = new MediaPlayerConfig();
    private volatile MediaPlayerCallbackData dataListener;
    private volatile Session session;
    private volatile boolean paused;

    public MediaPlayer(Context context) {
        this(context, null);
    }

    public MediaPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        textureView = new TextureView(context);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public MediaPlayerConfig getConfig() {
        return config;
    }

    public SurfaceView getSurfaceView() {
        return null;
    }

    public TextureView getTextureView() {
        return textureView;
    }

    public void setOnDataListener(MediaPlayerCallbackData listener) {
        dataListener = listener;
    }

    /** Returns at once; connecting, the status codes and the frames come from a worker thread. */
    public void Open(MediaPlayerConfig config, MediaPlayerCallback callback) {
        this.config = config;
        synchronized (MediaPlayer.class) {
            if (trialStart < 0) {
                trialStart = System.currentTimeMillis();
            }
        }
        session = new Session(config.getConnectionUrl(), config.getDataReceiveTimeout(), callback);
        session.start();
    }

    /** If open: stops drawing and reports PLP_CLOSE_STARTING then PLP_CLOSE_SUCCESSFUL; else nothing. */
    public void Close() {
        Session closing = session;
        session = null;
        if (closing == null) {
            return;
        }
        synchronized (closing) {
            if (!closing.open) {
                return;
            }
            closing.open = false;
            closing.report(PlayerNotifyCodes.PLP_CLOSE_STARTING);
        }
        closing.interrupt();
        try {
            closing.join(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        closing.callback.Status(PlayerNotifyCodes.PLP_CLOSE_SUCCESSFUL.value);
    }

    public String getPropString(PlayerProperties property) {
        return "";
    }

    /** The stand-in records nothing. */
    public String RecordGetFileName(int param) {
        return "";
    }

    /** Frames drawn per second over the last second; -1 when closed. */
    public float GetStatFPS() {
        Session current = session;
        return current == null || !current.open ? -1 : current.statFps;
    }

    /** kbit/s of the frames handed out over the last second; -1 when closed. */
    public int GetStatBitrate() {
        Session current = session;
        return current == null || !current.open ? -1 : current.statKbps;
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
    }

    public void onStart() {
    }

    public void onStop() {
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        Close();
    }

    private class Session extends Thread {
        private final String url;
        private final int timeout;
        private final MediaPlayerCallback callback;
        private volatile boolean open = true;
        private volatile float statFps;
        private volatile int statKbps;

        Session(String url, int timeout, MediaPlayerCallback callback) {
            super("stand-in player");
            this.url = url;
            this.timeout = timeout;
            this.callback = callback;
        }

        /** Called with this session's lock held, so nothing follows Close's codes. */
        private void report(PlayerNotifyCodes code) {
            callback.Status(code.value);
        }

        private synchronized boolean reportIfOpen(PlayerNotifyCodes code) {
            if (open) {
                report(code);
            }
            return open;
        }

        @Override
        public void run() {
            try {
                URI uri = new URI(url);
                Socket socket = new Socket();
                socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() == -1 ? 554 : uri.getPort()), timeout);
                socket.close();
            } catch (Exception e) {
                synchronized (this) {
                    if (open) {
                        open = false;
                        report(PlayerNotifyCodes.CP_CONNECT_FAILED);
                    }
                }
                return;
            }
            if (!reportIfOpen(PlayerNotifyCodes.CP_CONNECT_STARTING)
                    || !reportIfOpen(PlayerNotifyCodes.PLP_BUILD_SUCCESSFUL)
                    || !reportIfOpen(PlayerNotifyCodes.VRP_NEED_SURFACE)
                    || !reportIfOpen(PlayerNotifyCodes.PLP_PLAY_SUCCESSFUL)) {
                return;
            }
            long frame = 0;
            long secondStart = System.currentTimeMillis();
            int frames = 0;
            long bytes = 0;
            while (open) {
                long now = System.currentTimeMillis();
                if (now - trialStart >= TRIAL_PERIOD_MS) {
                    statFps = 0;
                    statKbps = 0;
                    reportIfOpen(PlayerNotifyCodes.PLP_TRIAL_VERSION);
                    return;
                }
                if (!paused) {
                    int color = Color.rgb(40, 80 + (int) (frame % 100), 120 - (int) (frame % 100));
                    if (textureView.isAvailable()) {
                        Canvas canvas = textureView.lockCanvas();
                        if (canvas != null) {
                            canvas.drawColor(color);
                            textureView.unlockCanvasAndPost(canvas);
                        }
                    }
                    // The frame handed out is one row of the plain frame drawn.
                    ByteBuffer row = ByteBuffer.allocate(Math.max(textureView.getWidth(), 1) * 4);
                    while (row.hasRemaining()) {
                        row.putInt(color);
                    }
                    row.flip();
                    MediaPlayerCallbackData listener = dataListener;
                    if (listener != null && open) {
                        listener.OnVideoSourceFrameAvailable(row, row.limit(), frame * FRAME_INTERVAL_MS * 1000, now, 0, 0);
                    }
                    frame++;
                    frames++;
                    bytes += row.limit();
                }
                if (now - secondStart >= 1000) {
                    statFps = frames * 1000f / (now - secondStart);
                    statKbps = (int) (bytes * 8 / (now - secondStart));
                    secondStart = now;
                    frames = 0;
                    bytes = 0;
                }
                try {
                    Thread.sleep(FRAME_INTERVAL_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
