package nordetix.camera.target.shooting;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import standin.StandInCamera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The camera search against the stand-in camera, until MainActivity's start flow can drive it. */
@RunWith(RobolectricTestRunner.class)
public class IdentifyCamerasPresentTest {

    private static class Listener extends ContextWrapper implements IdentifyCamerasPresent.CamerasIdentified {
        List<Integer> cameraList;
        Integer noPrimary;

        Listener(Context base) {
            super(base);
        }

        @Override
        public void returnCameraList(List<Integer> cameraList) {
            this.cameraList = cameraList;
        }

        @Override
        public void noPrimaryFound(int i) {
            noPrimary = i;
        }
    }

    private Listener search() throws InterruptedException {
        Listener listener = new Listener(RuntimeEnvironment.getApplication());
        new IdentifyCamerasPresent(listener).identifyCameras();
        for (int i = 0; i < 300 && listener.cameraList == null && listener.noPrimary == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return listener;
    }

    @Test
    public void servedSlotsAreFoundWithTheirTypePositions() throws Exception {
        String address = RuntimeEnvironment.getApplication().getString(R.string.camera_address);
        StandInCamera camera = StandInCamera.start(address, "1:HD", "3:XHD");
        try {
            Listener listener = search();
            assertEquals(Arrays.asList(1, -1, 4, -1), listener.cameraList);
        } finally {
            camera.stop();
        }
    }

    @Test
    public void nothingServedReportsNoPrimary() throws Exception {
        Listener listener = search();
        assertEquals(null, listener.cameraList);
        assertEquals(Integer.valueOf(-1), listener.noPrimary);
    }
}
