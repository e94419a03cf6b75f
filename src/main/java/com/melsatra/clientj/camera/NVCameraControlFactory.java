/*
 * Static entry point for camera work: it hands out search, Wi-Fi configuration and session
 * objects, reads server addresses from the settings, and builds the SSL context that sessions
 * connect with. init stores the key manager that each controller made afterwards receives for its
 * login identity, so call it before getCameraController. The SSL context is built on first use and
 * then shared by every later caller.
 */
package com.melsatra.clientj.camera;

import com.belvenix.nvs.ssl.SSLClientContextGenerator;
import com.belvenix.nvs.ssl.SSLClientContextGeneratorForAndroid;
import com.melsatra.application.NVAppConfig;
import com.melsatra.clientj.camera.control.NVCameraControlCallbackInterf;
import com.melsatra.clientj.camera.control.NVCameraControllerInterf;
import com.melsatra.clientj.camera.control.NVCameraFinderCallbackInterf;
import com.melsatra.clientj.camera.control.NVCameraFinderInterf;
import com.melsatra.clientj.camera.control.impl.v3.NVCameraControllerV3;
import com.melsatra.clientj.camera.control.impl.v3.NVCameraFinderV3;
import com.melsatra.clientj.camera.control.impl.v3.wificonfig.NVCameraWifiConfigV3;
import com.melsatra.clientj.camera.control.impl.v3.wificonfig.NVCameraWificonfigCallback;
import com.melsatra.clientj.webapi.NVKeyManager;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.net.ssl.SSLContext;

/**
 * 摄像头 SDK 入口: 搜索, Wi-Fi 配置, 会话控制
 */
public class NVCameraControlFactory {
    /**
     * Set by init and handed to each controller; it stays null until init runs.
     */
    private static NVKeyManager keyManager;
    private static SSLContext sslContext;

    public static void init(NVKeyManager km) {
        keyManager = km;
    }

    public static NVCameraFinderInterf getCameraFinder(NVCameraFinderCallbackInterf callback) {
        return new NVCameraFinderV3(callback);
    }

    public static NVCameraWifiConfigV3 getCameraWiFiConfig(NVCameraWificonfigCallback callback) {
        return new NVCameraWifiConfigV3(callback);
    }

    public static NVCameraControllerInterf getCameraController(NVCameraControlCallbackInterf callback, NVDeviceNode node, boolean useSSL) {
        // A null node gives null instead of a controller, so callers must check the result before
        // connecting.
        if (node == null)
            return null;
        return new NVCameraControllerV3(callback, node, keyManager);
    }

    /** 设置文件里 prefix.host / prefix.port 的地址, 如 camera.search */
    public static InetSocketAddress getAddress(String prefix) {
        // For the prefix "camera.search" this reads camera.search.host and camera.search.port; a
        // missing port setting makes getInt throw.
        return new InetSocketAddress(NVAppConfig.get(prefix + ".host"), NVAppConfig.getInt(prefix + ".port"));
    }

    /**
     * 会话的 SSL 上下文: 信任库是设置 camera.truststore 指定的类路径资源 (.bks 用 BKS, 其他用 JKS/PKCS12)
     */
    public static synchronized SSLContext getSSLContext() throws IOException {
        // The synchronized method plus this null check mean concurrent first callers build the
        // context only once.
        if (sslContext == null) {
            String name = NVAppConfig.get("camera.truststore");
            String password = NVAppConfig.get("camera.truststore.password");
            // The temp file keeps the resource's extension, so "x.bks" gives a name ending in
            // ".bks". A name with no dot makes lastIndexOf return -1 and substring throw.
            File file = File.createTempFile("camera-truststore", name.substring(name.lastIndexOf('.')));
            file.deleteOnExit();
            // The store is copied from the class path into the temp file because both generators
            // take a file path.
            try (InputStream in = NVCameraControlFactory.class.getResourceAsStream("/" + name);
                 OutputStream out = new FileOutputStream(file)) {
                if (in == null)
                    throw new IOException("trust store " + name + " not found");
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; )
                    out.write(buf, 0, n);
            }
            if (name.endsWith(".bks"))
                sslContext = new SSLClientContextGeneratorForAndroid().setTruststoreFilePath(file.getPath())
                        .setTrustStorePassword(password).getSslContext();
            else
                sslContext = new SSLClientContextGenerator().setTruststoreFilePath(file.getPath())
                        .setTrustStorePassword(password).getSslContext();
            // A null result leaves the field null, so the next call tries the whole build again.
            if (sslContext == null)
                throw new IOException("trust store " + name + " can't be loaded");
        }
        return sslContext;
    }
}
