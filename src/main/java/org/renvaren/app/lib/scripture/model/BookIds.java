package org.renvaren.app.lib.scripture.model;

import java.util.Arrays;
import java.util.List;

public class BookIds {
    private static final List<String> SPECIAL = Arrays.asList("FRT", "INT", "BAK", "GLO", "OTH",
            "XXA", "XXB", "XXC", "XXD", "XXE", "XXF", "XXG", "TDX", "CNC");

    /**
     * Front matter, glossary and other books that are not books of scripture.
     */
    public static boolean isSpecialBook(String bookId) {
        return SPECIAL.contains(bookId);
    }
}
