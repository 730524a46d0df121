package org.renvaren.app.lib.common.utils;

public class StringHelper {
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    /**
     * The file name without its folder: "books/01-GEN.sfm" gives "01-GEN.sfm".
     */
    public static String getBaseName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
