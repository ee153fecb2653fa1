/*
 * Serves the current frame as a JPEG over HTTP on loopback and points the stored camera
 * configuration at it. Each request compresses whatever frame holds at that moment, at quality 95,
 * so a test can swap frame between requests. The field is volatile because the JDK server runs the
 * handler on its own thread. The constructor replaces the configuration with a single slot: this
 * JPEG URL, an empty RTSP URL, type "HD", marked present.
 */
package nordetix.camera.target.shooting;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;

/**
 * A camera's JPEG snapshot address on loopback, serving the frame the camera sees now. The
 * camera configuration rows point at it, written as MainActivity.buildCameraList writes them.
 */
public class FrameServer {
    private final HttpServer server;
    public final String url;
    public volatile Bitmap frame;

    public FrameServer(Context context, Bitmap firstFrame) throws IOException {
        frame = firstFrame;
        // Port 0 lets the system pick a free port; the port actually bound is read back into url
        // after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/snap.jpg", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                frame.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
                exchange.getResponseHeaders().add("Content-Type", "image/jpeg");
                // The exact byte count is sent as the content length.
                exchange.sendResponseHeaders(200, jpeg.size());
                OutputStream out = exchange.getResponseBody();
                out.write(jpeg.toByteArray());
                out.close();
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/snap.jpg";

        Gson gson = new Gson();
        DBHelper db = new DBHelper(context);
        // Deleted first so the new single-slot rows are the only configuration.
        db.deleteCameraConfig();
        db.writeJpegUrls(gson.toJson(Collections.singletonList(url)));
        db.writeRTSPUrls(gson.toJson(Collections.singletonList("")));
        db.writeCameraTypes(gson.toJson(Collections.singletonList("HD")));
        db.writeCameraPresence(gson.toJson(Collections.singletonList(true)));
    }

    public void stop() {
        server.stop(0);
    }
}
