package org.renvaren.app.android.scripture.audio;

/**
 * Receives the verse number and the position in milliseconds reported while audio plays.
 */
public interface AudioListener {
    void onAudioVerseChanged(int verse);

    void onAudioPositionChanged(int position);
}
