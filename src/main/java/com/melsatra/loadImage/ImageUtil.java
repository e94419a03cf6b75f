/*
 * Checks that path is non-empty and names an existing regular file.
 */
package com.melsatra.loadImage;

import java.io.File;

public class ImageUtil {

    public static boolean fileIsExists(String path) {
        return path != null && !path.isEmpty() && new File(path).isFile();
    }
}
