/*
 * Reads text from either the assets or the app's storage: the path being absolute or not picks the
 * source, and a flag or the ".gz" suffix adds gzip decoding. Every read goes through open and
 * readLines, which log failures and return null, and the public methods map that null to their own
 * results. setProject must come before reload for the id default to apply.
 */
package org.renvaren.app.android.common.io;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.renvaren.app.lib.common.AppProject;

/**
 * Reads the app's content and writes its files. A relative path names a file of the assets; an
 * absolute one a file in the app's storage.
 */
public class FileManager {
    private final Context context;
    private AppProject project;

    public FileManager(Context context) {
        this.context = context;
    }

    public void setProject(AppProject project) {
        this.project = project;
    }

    /**
     * Gives a project that has no id the app's package name as its id.
     */
    public void reload() {
        // Only an id that is null or empty gets the package name, so a project id that is already
        // set is never changed.
        if (project != null && (project.getId() == null || project.getId().isEmpty())) {
            project.setId(context.getPackageName());
        }
    }

    public String getRootFolder() {
        return context.getFilesDir().getPath();
    }

    public String getFolderPath(String name) {
        // Joins the files folder and the name. For example, root "/r" and "audio" give "/r/audio".
        return FileHelper.combinePath(getRootFolder(), name);
    }

    private InputStream open(String path, boolean compressed) throws IOException {
        // An absolute path opens a file in storage, and any other path opens an asset. The gzip
        // wrapper is added on top of either source.
        InputStream stream = new File(path).isAbsolute() ? new FileInputStream(path) : context.getAssets().open(path);
        return compressed ? new GZIPInputStream(stream) : stream;
    }

    private List<String> readLines(String path, boolean compressed) {
        List<String> lines = new ArrayList<String>();
        // readLine drops the line endings, so "\r\n" and "\n" both end a line. Opening the stream
        // is inside the try, so a missing file is also caught.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(open(path, compressed), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            return lines;
        } catch (IOException e) {
            Log.e("FileManager", "Cannot read " + path + ": " + e.getMessage());
            // Returns null rather than an empty list, so callers can tell a failed read from an
            // empty file.
            return null;
        }
    }

    public List<String> readLinesFromFile(String path) {
        // Compression is chosen by the ".gz" suffix, which is case-sensitive.
        return readLines(path, path.endsWith(".gz"));
    }

    public List<String> readLinesFromAssets(String path, boolean compressed) {
        return readLines(path, compressed);
    }

    /**
     * The file's text, or null when it cannot be read.
     */
    public StringBuilder readTextFromAssets(String path, boolean compressed) {
        List<String> lines = readLines(path, compressed);
        // Joining with "\n" drops any final newline and turns "\r\n" into "\n". For example,
        // "a\r\nb\n" becomes "a\nb".
        return lines != null ? new StringBuilder(String.join("\n", lines)) : null;
    }

    public String readTextFromFile(String path) {
        // Goes through the same reader as asset text, and an absolute path still reads from
        // storage.
        StringBuilder text = readTextFromAssets(path, path.endsWith(".gz"));
        // A failed read gives "", so an unreadable file and an empty file look the same.
        return text != null ? text.toString() : "";
    }

    public boolean writeTextFile(String path, String text) {
        try {
            // Replaces any existing file, and fails when the parent folder does not exist.
            Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Log.e("FileManager", "Cannot write " + path + ": " + e.getMessage());
            return false;
        }
    }
}
