/*
 * Loads the bundled qkeeper.properties from the class path into shared static fields and derives
 * the storage directories under the app files and cache directories. Run init before get, getInt
 * or any static path is used. Until then the properties are empty and the fields are null.
 */
package com.melsatra.application;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

/**
 * 应用配置: 从应用自带的配置文件 qkeeper.properties 读取服务地址等, 存储路径在应用的 files 目录下
 */
public class NVAppConfig {
    public static final String SETTINGS_FILE = "/qkeeper.properties";
    private static final Properties settings = new Properties();

    public static String UCID;
    public static String SERVICE_ADRESS;
    public static String REGION;
    public static String APP_CACHE_PATH;
    public static String IMAGE_PATH;
    public static String VIDEO_PATH;
    public static String VIDEO_MP4_PATH;
    public static String MEDIALIB_PATH;

    public static void init(Context context) {
        try (InputStream in = NVAppConfig.class.getResourceAsStream(SETTINGS_FILE)) {
            settings.load(in);
        } catch (Exception e) {
            // A missing settings file makes getResourceAsStream return null and load fail, so
            // start-up stops here instead of leaving every setting null.
            throw new IllegalStateException("settings file " + SETTINGS_FILE + " can't be read", e);
        }
        UCID = get("ucid");
        SERVICE_ADRESS = get("service.address");
        REGION = get("region");
        String files = context.getFilesDir().getAbsolutePath() + File.separator;
        APP_CACHE_PATH = context.getCacheDir().getAbsolutePath() + File.separator;
        IMAGE_PATH = files + "image" + File.separator;
        VIDEO_PATH = files + "video" + File.separator;
        VIDEO_MP4_PATH = files + "mp4" + File.separator;
        MEDIALIB_PATH = files + "medialib" + File.separator;
        for (String dir : new String[]{IMAGE_PATH, VIDEO_PATH, VIDEO_MP4_PATH, MEDIALIB_PATH}) {
            new File(dir).mkdirs();
        }
    }

    /** a setting of the settings file, e.g. "s3.endpoint" */
    public static String get(String key) {
        return settings.getProperty(key);
    }

    public static int getInt(String key) {
        // Throws when the key is absent, because get then returns null, or when the value is not a
        // whole number; padding such as " 8080 " is trimmed first.
        return Integer.parseInt(get(key).trim());
    }
}
