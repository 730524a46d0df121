/*
 * Walks a loaded chapter's lines and pulls every src="..." value out with a regex. It opens each
 * value from the assets to test that the file exists. Found names go to the info log; failures go
 * to the warning log, tagged with the book id and chapter number. Nothing is returned or stored.
 */
package org.renvaren.app.android.scripture.helpers;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.android.common.io.FileManager;
import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.Chapter;
import org.renvaren.app.lib.scripture.model.ScriptureProject;

/**
 * Checks that the pictures a chapter names (\fig ...|src="name"...) are in the assets'
 * illustrations folder, and logs each one that is missing.
 */
public class IllustrationHelper {
    /**
     * Group 1 is the text between the quotes and stops at the first closing quote: src="map.jpg"
     * gives map.jpg.
     */
    private static final Pattern SOURCE = Pattern.compile("src=\"([^\"]+)\"");
    private final Context context;
    private final ScriptureProject project;
    private final FileManager fileManager;

    public IllustrationHelper(Context context, ScriptureProject project, FileManager fileManager) {
        this.context = context;
        this.project = project;
        this.fileManager = fileManager;
    }

    public void prepareChapter(Book book, Chapter chapter) {
        if (!chapter.isLoaded()) {
            return;
        }
        for (String line : chapter.getLines()) {
            Matcher matcher = SOURCE.matcher(line);
            // find repeats along the line, so a line naming two pictures checks both of them.
            while (matcher.find()) {
                // The stream is opened only to test for the file, and try-with-resources closes it
                // at once; any IOException counts as missing.
                try (InputStream stream = context.getAssets().open("illustrations/" + matcher.group(1))) {
                    Log.i("Illustrations", "Found " + matcher.group(1));
                } catch (IOException e) {
                    Log.w("Illustrations", book.getId() + " " + chapter.getNumber() + ": missing " + matcher.group(1));
                }
            }
        }
    }
}
