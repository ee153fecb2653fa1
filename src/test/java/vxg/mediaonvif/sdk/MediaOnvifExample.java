/*
 * Opens a MediaOnvif on a loopback socket, waits until it reports Opened, then plays and closes
 * it, printing the state after each step and every status code the callback gets.
 */
package vxg.mediaonvif.sdk;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * README example (not one of the tests): opens a MediaOnvif on a loopback "camera" this example
 * listens on, plays, reads the state and closes. Run: mvn -q test -Dtest=MediaOnvifExample
 */
@RunWith(RobolectricTestRunner.class)
public class MediaOnvifExample {
    @Test
    public void run() throws Exception {
        // Port 0 lets the system choose a free port; the socket, bound to loopback with a backlog
        // of 1, is closed when the try block ends.
        try (ServerSocket camera = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            MediaOnvifConfig config = new MediaOnvifConfig();
            config.setconnectionIP_ADDRESS("127.0.0.1");
            config.setconnectionTCP_PORT(camera.getLocalPort());
            MediaOnvif onvif = new MediaOnvif(RuntimeEnvironment.getApplication());
            onvif.Open(config, new MediaOnvif.MediaOnvifCallback() {
                // Received data is ignored; both callbacks return 0.
                public int OnReceiveData(ByteBuffer buffer, int size, long time_code) { return 0; }
                public int Status(int code) {
                    System.out.println("status: " + MediaOnvif.OnvifNotifyCodes.forValue(code));
                    return 0;
                }
            });
            // This wait has no time limit; it polls every 50 ms and ends only once the state
            // reaches Opened.
            while (onvif.getState() != MediaOnvif.OnvifState.Opened)
                Thread.sleep(50);
            System.out.println("state: " + onvif.getState());
            onvif.Play();
            System.out.println("state: " + onvif.getState());
            onvif.Close();
            System.out.println("state: " + onvif.getState());
        }
    }
}
