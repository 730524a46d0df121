/*
 * Static path and file helpers on java.io.File and NIO. They report failure through return values,
 * not exceptions.
 */
package org.renvaren.app.android.common.io;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class FileHelper {
    /**
     * Adds a slash only when needed: ("", "a") gives "a", ("x/", "a") gives "x/a", and ("x", "a")
     * gives "x/a".
     */
    public static String combinePath(String folder, String name) {
        return folder.isEmpty() ? name : folder.endsWith("/") ? folder + name : folder + "/" + name;
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    /**
     * The path of a content file inside the assets' folder.
     */
    public static String getAssetPath(Context context, String filename, String folder) {
        // Joins the folder and the filename with combinePath.
        return combinePath(folder, filename);
    }

    public static void createFolder(String path) {
        new File(path).mkdirs();
    }

    public static String getFolder(String path) {
        // Returns null for a path with no parent part, such as "a.txt".
        return new File(path).getParent();
    }

    public static boolean deleteFile(String path) {
        // Returns false when nothing was deleted, for example when the file is missing or is a
        // folder that is not empty.
        return new File(path).delete();
    }

    public static boolean writeLines(List<String> lines, String path) {
        try {
            // Each line is followed by the platform line separator, and an existing file is
            // truncated first.
            Files.write(new File(path).toPath(), lines, StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
