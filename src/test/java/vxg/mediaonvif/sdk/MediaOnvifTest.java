/*
 * Robolectric tests that open MediaOnvif against a listening socket on loopback, then check its
 * state and the exact list of Status codes its callback reports. Each test builds its config
 * through open. It waits by polling, either for a state or for mOnvifThread to become null, before
 * it asserts.
 */
package vxg.mediaonvif.sdk;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vxg.mediaonvif.sdk.MediaOnvif.OnvifState;

@RunWith(RobolectricTestRunner.class)
public class MediaOnvifTest {
    /**
     * CopyOnWriteArrayList lets the test thread read codes that the callback adds from another
     * thread.
     */
    private final List<Integer> codes = new CopyOnWriteArrayList<>();
    private final MediaOnvif onvif = new MediaOnvif(RuntimeEnvironment.getApplication());

    private void open(int port) {
        MediaOnvifConfig config = new MediaOnvifConfig();
        config.setconnectionIP_ADDRESS("127.0.0.1");
        config.setconnectionTCP_PORT(port);
        onvif.Open(config, new MediaOnvif.MediaOnvifCallback() {
            public int OnReceiveData(ByteBuffer buffer, int size, long time_code) { return 0; }
            public int Status(int code) { codes.add(code); return 0; }
        });
    }

    /**
     * Polls at most 100 times 50 ms, about 5 s, which is inside the 10 s test timeout. It asserts
     * nothing, so a worker that never ends shows up in the later codes check.
     */
    private void waitForWorkerEnd() throws InterruptedException {
        for (int i = 0; i < 100 && onvif.mOnvifThread != null; i++)
            Thread.sleep(50);
    }

    private void waitFor(OnvifState state) throws InterruptedException {
        for (int i = 0; i < 100 && onvif.getState() != state; i++)
            Thread.sleep(50);
        assertEquals(state, onvif.getState());
    }

    @Test(timeout = 10000)
    public void openPlayStopCloseReportStatesInOrder() throws Exception {
        // Port 0 picks a free port. The socket never calls accept here, but the backlog of 1 lets
        // the connection complete.
        try (ServerSocket camera = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            open(camera.getLocalPort());
            waitFor(OnvifState.Opened);
            onvif.Play();
            // Checked without waiting, so Play, Stop and Close are expected to change the state
            // before they return.
            assertEquals(OnvifState.Started, onvif.getState());
            onvif.Stop();
            assertEquals(OnvifState.Stopped, onvif.getState());
            onvif.Close();
            assertEquals(OnvifState.Closed, onvif.getState());
            assertEquals(Arrays.asList(1, 4, 14, 16, 8), codes);
        }
    }

    @Test(timeout = 10000)
    public void addressNotAnsweringReportsFailure() throws Exception {
        int port;
        // Binding and closing at once leaves a port with nothing listening on it, so the
        // connection is refused.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        open(port);
        waitForWorkerEnd();
        assertEquals(Arrays.asList(1, 6), codes);
    }

    @Test(timeout = 10000)
    public void closeAfterWorkerEndedReturns() throws Exception {
        try (ServerSocket camera = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            open(camera.getLocalPort());
            // Accepts the one connection and closes it at once, which ends the connection the
            // worker opened.
            camera.accept().close();
            waitForWorkerEnd();
            onvif.Close();
            assertEquals(Arrays.asList(1, 4, 8), codes);
        }
    }
}
