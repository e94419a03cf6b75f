/*
 * Static helpers: the recursive size of a file tree, a one-shot HTTP GET whose text answer is read
 * as a number, and the screen width in pixels.
 */
package com.melsatra.android.common;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NVUtils {

    public static long getFolderSize(File file) {
        long size = 0;
        File[] files = file.listFiles();
        // listFiles() is null for a plain file or a missing or unreadable folder. A file then
        // counts its own length, and anything else counts 0.
        if (files == null) {
            return file.isFile() ? file.length() : 0;
        }
        for (File f : files) {
            size += f.isDirectory() ? getFolderSize(f) : f.length();
        }
        return size;
    }

    /** GET url; returns the number the device answers (1 = on/success), -1 on failure */
    public static int sendHttpCommand(String url) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading each give up after 5 s, which ends in -1 through the catch.
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return -1;
            }
            try (InputStream in = c.getInputStream()) {
                StringBuilder sb = new StringBuilder();
                int b;
                while ((b = in.read()) != -1) {
                    sb.append((char) b);
                }
                String s = sb.toString().trim();
                // Example: a body of "0\n" gives 0, while "OK" or an empty body gives 1. Digits
                // too large for an int make parseInt throw, so the result is -1.
                return s.matches("-?\\d+") ? Integer.parseInt(s) : 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (c != null) {
                // The connection is released on every path, including the early -1 and the
                // exception.
                c.disconnect();
            }
        }
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
