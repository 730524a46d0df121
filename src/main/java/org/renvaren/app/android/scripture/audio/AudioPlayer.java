package org.renvaren.app.android.scripture.audio;

import android.content.Context;

import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.Chapter;

/**
 * The app's audio: off until turned on, then stopped, playing or paused for the prepared chapter.
 */
public class AudioPlayer {
    private final Context context;
    private PlaybackState state = PlaybackState.OFF;
    private AudioEngine engine;
    private Book book;
    private Chapter chapter;

    public AudioPlayer(Context context) {
        this.context = context;
    }

    public void prepare(Book book, Chapter chapter) {
        this.book = book;
        this.chapter = chapter;
    }

    public void turnOn() {
        if (state == PlaybackState.OFF) {
            state = PlaybackState.STOPPED;
        }
    }

    public void turnOff() {
        stopPlayback();
        state = PlaybackState.OFF;
    }

    public boolean isOn() {
        return state != PlaybackState.OFF;
    }

    public boolean isPlaying() {
        return state == PlaybackState.PLAYING;
    }

    public void stopPlayback() {
        if (isOn()) {
            state = PlaybackState.STOPPED;
        }
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public AudioEngine getEngine() {
        return engine;
    }
}
