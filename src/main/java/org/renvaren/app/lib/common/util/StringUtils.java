/*
 * Adds prefix cutting and a file-name alias to StringHelper.
 */
package org.renvaren.app.lib.common.util;

import org.renvaren.app.lib.common.utils.StringHelper;

public class StringUtils extends StringHelper {
    /**
     * left("Genesis", 3) gives "Gen"; lengths past the end or below zero are clamped.
     */
    public static String left(String text, int length) {
        return text.substring(0, Math.max(0, Math.min(length, text.length())));
    }

    public static String getFileName(String uri) {
        return getBaseName(uri);
    }
}
