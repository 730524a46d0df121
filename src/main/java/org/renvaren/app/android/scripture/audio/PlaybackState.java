package org.renvaren.app.android.scripture.audio;

/**
 * OFF is the only state in which isOn is false; the others follow playback.
 */
public enum PlaybackState {
    OFF, STOPPED, PAUSED, PLAYING
}
