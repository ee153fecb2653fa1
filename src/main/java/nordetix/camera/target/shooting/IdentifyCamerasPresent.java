/*
 * The constructor keeps the caller as the result callback and reads the camera address into a
 * static field. Every enum's getUrl and getVideoUrl build from that field, so readAddress or the
 * constructor must run before any URL is used. identifyCameras probes the slots of SLOTS one after
 * another on a new thread, then posts to the main looper, where one of the two callbacks runs.
 */
package nordetix.camera.target.shooting;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Searches the four camera slots at the address in R.string.camera_address. For each slot it asks
 * the slot's snapshot URLs in type order and keeps the position of the first that answers with an
 * image, else -1. The probing runs off the UI thread; the result comes back on the UI thread.
 */
public class IdentifyCamerasPresent {

    /** host:port of the cameras, taken from R.string.camera_address by readAddress. */
    private static String address;

    /**
     * Set once from the constructor's argument; both callbacks are called on it from the main
     * thread.
     */
    private final CamerasIdentified camerasIdentified;

    public interface CamerasIdentified {
        void returnCameraList(List<Integer> cameraList);

        void noPrimaryFound(int i);
    }

    private interface Camera {
        String getUrl();
    }

    /**
     * The constant order is the probe order, and a constant's ordinal is the number reported for
     * its slot, so reordering changes what reported numbers mean.
     */
    public enum CAMERAS implements Camera {
        UHD, HD, NHD, NUHD, XHD;

        public String getUrl() { return snapshotUrl(1, name()); }

        public String getVideoUrl() { return videoUrl(1, name()); }
    }

    public enum CAMERA2 implements Camera {
        UHD, HD, NHD, NUHD, XHD;

        public String getUrl() { return snapshotUrl(2, name()); }

        public String getVideoUrl() { return videoUrl(2, name()); }
    }

    public enum CAMERA3 implements Camera {
        UHD, HD, NHD, NUHD, XHD;

        public String getUrl() { return snapshotUrl(3, name()); }

        public String getVideoUrl() { return videoUrl(3, name()); }
    }

    public enum CAMERA4 implements Camera {
        UHD, HD, NHD, NUHD, XHD;

        public String getUrl() { return snapshotUrl(4, name()); }

        public String getVideoUrl() { return videoUrl(4, name()); }
    }

    /**
     * Indexes 0 to 3 hold slots 1 to 4, and the list sent back follows this order.
     */
    private static final Camera[][] SLOTS = {CAMERAS.values(), CAMERA2.values(), CAMERA3.values(), CAMERA4.values()};

    /**
     * The bound makes one object both the Context for the address and the receiver of the results.
     */
    public <T extends Context & CamerasIdentified> IdentifyCamerasPresent(T activity) {
        camerasIdentified = activity;
        readAddress(activity);
    }

    /** The enums' URLs need the address: a screen that builds them without a search reads it first. */
    static void readAddress(Context context) {
        address = context.getString(R.string.camera_address);
    }

    /** e.g. http://127.0.0.1:18554/cam1/HD.jpg */
    private static String snapshotUrl(int slot, String type) {
        return "http://" + address + "/cam" + slot + "/" + type + ".jpg";
    }

    /** e.g. rtsp://127.0.0.1:18554/cam1/HD */
    private static String videoUrl(int slot, String type) {
        return "rtsp://" + address + "/cam" + slot + "/" + type;
    }

    public void identifyCameras() {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Integer> cameraList = new ArrayList<>();
                boolean found = false;
                for (Camera[] slot : SLOTS) {
                    int result = -1;
                    // The loop stops at the first type that answers: if HD answers in slot 1, the
                    // result is 1 and NHD onward is not probed.
                    for (int i = 0; i < slot.length && result == -1; i++) {
                        if (answersWithImage(slot[i].getUrl())) {
                            result = i;
                        }
                    }
                    // One present slot is enough to report the list; for example, [-1, 1, -1, -1]
                    // goes to returnCameraList.
                    found |= result != -1;
                    cameraList.add(result);
                }
                final boolean anyFound = found;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (anyFound) {
                            camerasIdentified.returnCameraList(cameraList);
                        } else {
                            // Reached only when all four entries are -1.
                            camerasIdentified.noPrimaryFound(-1);
                        }
                    }
                });
            }
        }).start();
    }

    private static boolean answersWithImage(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // These limits bound each probe; an empty slot tries all five types, so several empty
            // slots make the search slow.
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(3000);
            String type = connection.getContentType();
            // Both an OK status and an image content type are required, so a server that answers
            // with another kind of page counts as absent.
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK && type != null && type.startsWith("image/");
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
