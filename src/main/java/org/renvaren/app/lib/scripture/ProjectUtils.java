package org.renvaren.app.lib.scripture;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.renvaren.app.android.common.io.FileManager;
import org.renvaren.app.lib.scripture.layout.LayoutConfig;
import org.renvaren.app.lib.scripture.layout.LayoutType;
import org.renvaren.app.lib.scripture.layout.PageRenderer;
import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.BookCollection;
import org.renvaren.app.lib.scripture.model.ScriptureProject;
import org.renvaren.app.lib.scripture.parsers.sfm.SfmConverter;
import org.renvaren.app.lib.scripture.validation.ValidationResult;

public class ProjectUtils {
    /**
     * The configuration file is the one whose name ends in ".config.xml" (or ".config.xml.gz").
     */
    public static String findConfigFilename(List<String> files) {
        for (String file : files) {
            if (file.endsWith(".config.xml") || file.endsWith(".config.xml.gz")) {
                return file;
            }
        }
        return "";
    }

    public static ValidationResult checkFolders(FileManager fileManager, ScriptureProject project) {
        File root = new File(fileManager.getRootFolder());
        if (!root.isDirectory() && !root.mkdirs()) {
            return new ValidationResult(false, "Cannot create folder: " + root.getPath());
        }
        return new ValidationResult(true, "");
    }

    /**
     * Completes a configuration just read: a single pane layout always exists (showing the first
     * collection when the configuration gives none), and the displayed collections follow it.
     */
    public static void completeConfig(ScriptureProject project) {
        if (project.getConfig().getLayouts().getLayout(LayoutType.SINGLE_PANE) == null) {
            LayoutConfig single = new LayoutConfig(LayoutType.SINGLE_PANE);
            if (!project.getLibraries().isEmpty()) {
                single.getLibraryIds().add(project.getLibraries().get(0).getId());
            }
            project.getConfig().getLayouts().add(single);
        }
        project.refreshLibraries();
        project.setInitialized(true);
    }

    /**
     * The book with this id in the main collection, or its first book when there is none.
     */
    public static Book findBook(ScriptureProject project, String bookId) {
        BookCollection pane = project.getMainBookCollection();
        if (pane == null) {
            return null;
        }
        Book book = bookId != null ? pane.getBook(bookId) : null;
        return book != null ? book : pane.getFirstBook();
    }

    public static void applyLayout(BookCollection pane, Book book, PageRenderer renderer) {
        if (book != null) {
            pane.setCurrentBook(book);
        }
    }

    /**
     * Reads a book from an SFM file outside the assets, such as the editor's copy.
     */
    public static boolean loadBookFromFolder(String path, Book book, ScriptureProject project) {
        try {
            List<String> lines = Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8);
            new SfmConverter(project).readBook(lines, book);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
