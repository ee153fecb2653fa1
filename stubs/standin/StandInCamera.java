/*
 * Stand-in for the IP cameras the app searches for (a device). It serves, on loopback at the
 * address of R.string.camera_address, a new plain generated JPEG frame for each slot and type it
 * is started with, at http://ADDRESS/camN/TYPE.jpg, and 404 for every other request. The RTSP URLs
 * (rtsp://ADDRESS/camN/TYPE) name the same host and port, so their TCP connections are taken too.
 *
 *   java standin.StandInCamera 127.0.0.1:18554 1:HD 2:UHD
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

public class StandInCamera {

    private final ServerSocket serverSocket;
    private final Set<String> served = new HashSet<>();
    private int frameCounter;

    /**
     * @param address host:port, the host a loopback address
     * @param slots   entries "N:TYPE", e.g. "1:HD", slot 1..4, type UHD, HD, NHD, NUHD or XHD
     */
    public static StandInCamera start(String address, String... slots) throws IOException {
        return new StandInCamera(address, slots);
    }

    private StandInCamera(String address, String[] slots) throws IOException {
        System.setProperty("java.awt.headless", "true");
        for (String slot : slots) {
            String[] parts = slot.split(":");
            served.add("/cam" + parts[0] + "/" + parts[1].toUpperCase() + ".jpg");
        }
        int colon = address.lastIndexOf(':');
        InetAddress host = InetAddress.getByName(address.substring(0, colon));
        if (!host.isLoopbackAddress()) {
            throw new IOException("the stand-in camera serves on loopback only, not " + host);
        }
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(host, Integer.parseInt(address.substring(colon + 1))));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "stand-in camera");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        answer(socket);
                    }
                });
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    /** Answers one HTTP request; a connection that sends none (the player's RTSP check) is just closed. */
    private void answer(Socket socket) {
        try {
            socket.setSoTimeout(5000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            if (requestLine == null) {
                return;
            }
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                // headers are not needed
            }
            String[] request = requestLine.split(" ");
            OutputStream out = socket.getOutputStream();
            if (request.length >= 2 && request[0].equals("GET") && served.contains(request[1])) {
                String type = request[1].substring(request[1].lastIndexOf('/') + 1, request[1].length() - 4);
                byte[] jpeg = frame(type);
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(jpeg);
            } else {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.ISO_8859_1));
            }
            out.flush();
        } catch (IOException ignored) {
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** A plain frame of the type's size whose colour changes with every request. */
    private byte[] frame(String type) throws IOException {
        int width = type.equals("HD") || type.equals("NHD") ? 1280 : 2592;
        int height = type.equals("HD") ? 960 : type.equals("NHD") ? 720 : 1520;
        int count;
        synchronized (this) {
            count = frameCounter++;
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.getHSBColor((count % 36) / 36f, 0.5f, 0.8f));
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, (count * 40) % height, width, 20);
        graphics.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", bytes);
        return bytes.toByteArray();
    }

    /** args: ADDRESS SLOT:TYPE...; serves until the process is stopped. */
    public static void main(String[] args) throws Exception {
        String[] slots = new String[args.length - 1];
        System.arraycopy(args, 1, slots, 0, slots.length);
        start(args[0], slots);
        System.out.println("stand-in camera at " + args[0] + " serving " + String.join(" ", slots));
        Thread.currentThread().join();
    }
}
