/*
 * Finds a chapter's audio asset by name, opens it in an AudioEngine made on first play with the
 * project's speed, and loads the timing file beside it. Play posts the player to the main thread;
 * each run reads the engine position, maps it through the timing lines to a verse and phrase,
 * notifies the listener and reposts every 100 ms until the engine stops. turnOn and prepare must
 * come before play or it does nothing, and a listener must be set before play.
 */
package org.renvaren.app.android.scripture.audio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.android.common.io.FileManager;
import org.renvaren.app.android.scripture.ScriptureApplication;
import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.Chapter;

/**
 * The app's audio: off until turned on, then stopped, playing or paused for the prepared chapter.
 * While playing, it reports the verse (the last whose start has passed) and the position, and
 * stops at the end.
 */
public class AudioPlayer implements Runnable {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One entry per timing line, split on whitespace: element 0 is a start time in seconds,
     * element 1 a verse number.
     */
    private final List<String[]> timings = new ArrayList<String[]>();
    private PlaybackState state = PlaybackState.OFF;
    private AudioEngine engine;
    private AudioListener listener;
    private Book book;
    private Chapter chapter;
    /**
     * Path of the audio now open in the engine; play reopens only when the chapter's path differs.
     */
    private String source;
    /**
     * Last reported verse and phrase; run notifies the listener only when either one changes.
     */
    private int verse = 0;
    private int phrase = 0;

    public AudioPlayer(Context context) {
        this.context = context;
    }

    /**
     * The chapter's audio in the assets (see README.md), or null.
     */
    public static String findAudio(Context context, Book book, Chapter chapter) {
        try {
            // Matches names starting with "<bookId>-<chapter>." so for book "GEN" chapter 1,
            // "GEN-1.mp3" matches but "GEN-10.mp3" does not; .txt timing files are skipped and the
            // first match in the listing wins.
            for (String file : context.getAssets().list("audio")) {
                if (file.startsWith(book.getId() + "-" + chapter.getNumber() + ".") && !file.endsWith(".txt")) {
                    return "audio/" + file;
                }
            }
        } catch (IOException e) {
            // A read error is logged and gives null, the same as no match.
            Log.e("Audio", e.getMessage());
        }
        return null;
    }

    public void setListener(AudioListener listener) {
        this.listener = listener;
    }

    public void prepare(Book book, Chapter chapter) {
        this.book = book;
        this.chapter = chapter;
    }

    public void turnOn() {
        // Only OFF moves to STOPPED, so turning on while playing or paused keeps that state.
        if (state == PlaybackState.OFF) {
            state = PlaybackState.STOPPED;
        }
    }

    public void turnOff() {
        // Stopping first rewinds the engine and removes the tick before the state becomes OFF.
        stopPlayback();
        state = PlaybackState.OFF;
    }

    public boolean isOn() {
        return state != PlaybackState.OFF;
    }

    public boolean isPlaying() {
        return state == PlaybackState.PLAYING;
    }

    public void play() {
        // Returns silently when off, unprepared, or when the chapter's hasAudio flag, which
        // ChapterProcessor sets from findAudio, is false.
        if (!isOn() || chapter == null || !chapter.hasAudio()) {
            return;
        }
        String path = findAudio(context, book, chapter);
        if (engine == null) {
            engine = new AudioEngine();
            // The context must be the ScriptureApplication or this cast throws; AudioEngine turns
            // a speed of 0 or below into 1.
            engine.setSpeed(((ScriptureApplication) context).getProject().getConfig().getFeatures().getFloat("audio-speed"));
        }
        // Opening and loading timings happen only for a new path, so playing after pause continues
        // from the current position.
        if (!path.equals(source)) {
            try {
                engine.open(context.getAssets().openFd(path));
            } catch (IOException e) {
                // source is cleared so the next play tries to open the file again.
                source = null;
                Log.e("Audio", e.getMessage());
                return;
            }
            source = path;
            timings.clear();
            // The timing file is the audio path with its last extension replaced, so
            // "audio/GEN-1.mp3" becomes "audio/GEN-1.txt".
            for (String line : new FileManager(context).readLinesFromAssets(path.replaceAll("\\.[^.]*$", ".txt"), false)) {
                // Lines are trimmed and split on runs of whitespace, so "12.5  3" gives ["12.5",
                // "3"].
                timings.add(line.trim().split("\\s+"));
            }
        }
        engine.play();
        state = PlaybackState.PLAYING;
        // Runs the first tick at once; run reposts itself after that.
        handler.post(this);
    }

    public void pause() {
        if (isPlaying()) {
            engine.pause();
            state = PlaybackState.PAUSED;
            // Removing the callback halts the ticks so no updates arrive while paused.
            handler.removeCallbacks(this);
        }
    }

    public void stopPlayback() {
        if (isOn()) {
            state = PlaybackState.STOPPED;
            handler.removeCallbacks(this);
            // Verse goes back to 0 so the first tick after the next play reports its verse even if
            // it is unchanged.
            verse = 0;
            if (engine != null) {
                // The engine rewinds; source and timings stay, so playing the same chapter again
                // skips reopening.
                engine.stop();
            }
        }
    }

    @Override
    public void run() {
        int position = engine.getPosition();
        int current = 0;
        int currentPhrase = 0;
        // Keeps the last line whose start in ms is at or before the position, and repeated lines
        // for one verse count up the phrase. With lines "0 1", "4 1", "9 2" at 5000 ms, the first
        // two pass, giving verse 1, phrase 1. Every line, blank ones included, must parse as a
        // number and an integer or this throws.
        for (String[] timing : timings) {
            if (Float.parseFloat(timing[0]) * 1000 <= position) {
                int timingVerse = Integer.parseInt(timing[1]);
                currentPhrase = timingVerse == current ? currentPhrase + 1 : 0;
                current = timingVerse;
            }
        }
        // Before the first timing line the verse is 0; a move from phrase 0 to 1 of one verse also
        // counts as a change.
        if (current != verse || currentPhrase != phrase) {
            verse = current;
            phrase = currentPhrase;
            listener.onAudioVerseChanged(verse);
        }
        // When the engine no longer plays, as at the end of the file, playback resets and position
        // 0 is reported; otherwise the next tick comes in 100 ms.
        if (engine.isPlaying()) {
            handler.postDelayed(this, 100);
        } else {
            stopPlayback();
            position = 0;
        }
        listener.onAudioPositionChanged(position);
    }

    /**
     * The phrase of the verse now playing: a verse's later timing lines start its later phrases.
     */
    public int getPhrase() {
        return phrase;
    }

    public int getVerse() {
        return verse;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /**
     * Null until the first play that passes the checks in play.
     */
    public AudioEngine getEngine() {
        return engine;
    }
}
