package org.renvaren.app.android.scripture;

import android.content.Context;

import org.renvaren.app.android.scripture.audio.AudioPlayer;
import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.BookCollection;
import org.renvaren.app.lib.scripture.model.Chapter;
import org.renvaren.app.lib.scripture.model.ScriptureProject;

/**
 * Prepares each chapter of a book just loaded: with "hide-empty-chapters" a chapter without
 * verses gets no page, and one with an audio file has audio.
 */
public class ChapterProcessor {
    private final Context context;
    private final ScriptureProject project;

    public ChapterProcessor(Context context, ScriptureProject project) {
        this.context = context;
        this.project = project;
    }

    public void processChapter(BookCollection pane, Book book, Chapter chapter) {
        chapter.setExcluded(project.getConfig().hasFeature("hide-empty-chapters") && chapter.isEmpty());
        chapter.setAudio(AudioPlayer.findAudio(context, book, chapter) != null);
    }
}
