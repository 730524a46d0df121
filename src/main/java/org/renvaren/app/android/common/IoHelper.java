/*
 * Static helpers that read a whole file as UTF-8 text and tell a compressed path by its name.
 */
package org.renvaren.app.android.common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class IoHelper {
    /**
     * The file's text, or null when it cannot be read.
     */
    public static StringBuilder readFile(String path) {
        try {
            return new StringBuilder(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean isCompressed(String path) {
        // The suffix test is case-sensitive, so "book.gz" counts as compressed but "book.GZ" does
        // not.
        return path.endsWith(".gz");
    }
}
