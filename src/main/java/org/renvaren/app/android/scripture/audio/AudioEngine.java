/*
 * Wraps one MediaPlayer and keeps a playback speed that is applied when playback starts or when
 * the speed changes while playing. Callers open an asset descriptor, which resets the player and
 * prepares it synchronously, then play, pause or stop it.
 */
package org.renvaren.app.android.scripture.audio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.PlaybackParams;

import java.io.IOException;

/**
 * Plays a chapter's audio on Android's MediaPlayer.
 */
public class AudioEngine {
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private float speed = 1.0f;

    /**
     * A speed of 0 or below (a missing setting) is 1.
     */
    public void setSpeed(float speed) {
        this.speed = speed > 0 ? speed : 1.0f;
        if (mediaPlayer.isPlaying()) {
            // The speed reaches the player only while it plays; otherwise the stored value waits
            // for play, which applies it after start.
            mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(this.speed));
        }
    }

    public float getSpeed() {
        return speed;
    }

    public void open(AssetFileDescriptor file) throws IOException {
        // Reset returns the player to idle so a new source can be set even when one was already
        // open.
        mediaPlayer.reset();
        mediaPlayer.setDataSource(file);
        // The descriptor is closed here, after setDataSource, so the caller must not close or
        // reuse it.
        file.close();
        mediaPlayer.prepare();
    }

    public void play() {
        mediaPlayer.start();
        // Applied again after start because setSpeed only sets playback params while isPlaying is
        // true.
        setSpeed(speed);
    }

    public void pause() {
        mediaPlayer.pause();
    }

    public void stop() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        // Seeking to 0 makes the next play start at the beginning rather than where it stopped.
        mediaPlayer.seekTo(0);
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public int getPosition() {
        return mediaPlayer.getCurrentPosition();
    }
}
