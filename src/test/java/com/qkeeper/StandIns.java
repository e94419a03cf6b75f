package com.qkeeper;

import com.qkeeper.stubs.camera.CameraStandIn;
import com.qkeeper.stubs.cloud.CloudStandIn;
import com.qkeeper.stubs.s3.S3StandIn;

import java.io.File;

/** The cloud, S3 and camera stand-ins on the ports of the app's settings file (qkeeper.properties). */
public class StandIns {
    public static final String CAMERA_SERIAL = "1001000000000004";
    public CloudStandIn cloud;
    public S3StandIn s3;
    public CameraStandIn camera;

    public static StandIns start(String seed) throws Exception {
        StandIns s = new StandIns();
        s.cloud = new CloudStandIn(18080, seed);
        s.cloud.start();
        s.s3 = new S3StandIn(new File("stubs/server/s3"), 18081).start();
        s.camera = new CameraStandIn(CAMERA_SERIAL, "Camera stand-in", "QK100-0930", 18082, 18083, 444).start();
        return s;
    }

    public static StandIns start() throws Exception {
        return start("stubs/server/cloud-seed.json");
    }

    public void stop() throws Exception {
        if (camera != null) camera.stop();
        if (s3 != null) s3.stop();
        if (cloud != null) cloud.stop();
    }
}
