package com.qkeeper;

import com.qkeeper.stubs.camera.CameraStandIn;
import com.qkeeper.stubs.cloud.CloudStandIn;
import com.qkeeper.stubs.s3.S3StandIn;

import java.io.File;

/** The cloud, S3, camera, socket-relay and phone-audio stand-ins on the ports of the app's settings file (qkeeper.properties). */
public class StandIns {
    public static final String CAMERA_SERIAL = "1001000000000004";
    public CloudStandIn cloud;
    public S3StandIn s3;
    public CameraStandIn camera;
    public com.qkeeper.stubs.socket.SocketRelayStandIn socket;

    public static StandIns start(String seed) throws Exception {
        StandIns s = new StandIns();
        s.cloud = new CloudStandIn(18080, seed);
        s.cloud.start();
        s.s3 = new S3StandIn(new File("stubs/server/s3"), 18081).start();
        // Below, each seeded serialNumber is paired with the first "online" after it before a '}',
        // and the camera relays that serial with that state.
        s.camera = new CameraStandIn(CAMERA_SERIAL, "Camera stand-in", "QK100-0930", 18082, 18083, 444).start();
        // it is also the transfer server of the seed's devices and of the seeded door-bell call (event 106)
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"serialNumber\": *\"(\\w+)\"[^}]*?\"online\": *(\\w+)")
                .matcher(new String(java.nio.file.Files.readAllBytes(new File(seed).toPath())));
        while (m.find()) s.camera.relay(m.group(1), Boolean.parseBoolean(m.group(2)));
        // The ticket the camera accepts for the seeded door-bell call; tests check it when the
        // call is answered.
        s.camera.setRingTicket("video-ticket-106");
        // the smart socket's relay (socket-relay.example) is reached as the HTTP proxy: no request leaves the machine
        s.socket = new com.qkeeper.stubs.socket.SocketRelayStandIn(18085).start();
        // These properties act only on http: URLs through the JVM's default proxy selector; https
        // has its own.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "18085");
        PhoneAudioStandIn.install();
        return s;
    }

    public static StandIns start() throws Exception {
        return start("stubs/server/cloud-seed.json");
    }

    /** the camera reads the QR code shown in an ImageView of the phone's screen (decoded with zxing) */
    public void cameraScans(android.view.View image) throws Exception {
        // image must be an ImageView showing a BitmapDrawable, else the casts throw.
        android.graphics.Bitmap b = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) image).getDrawable()).getBitmap();
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        // zxing's decode throws NotFoundException when it finds no QR code in the picture.
        camera.scanQRCode(new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(
                new com.google.zxing.common.HybridBinarizer(new com.google.zxing.RGBLuminanceSource(w, h, px)))).getText());
    }

    /**
     * Each null check lets stop() follow a start that failed partway, stopping only what had
     * started.
     */
    public void stop() throws Exception {
        if (camera != null) camera.stop();
        if (socket != null) socket.stop();
        if (s3 != null) s3.stop();
        if (cloud != null) cloud.stop();
    }
}
