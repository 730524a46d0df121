package org.renvaren.app.android.scripture.audio;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

/**
 * Plays a chapter's audio on Android's MediaPlayer.
 */
public class AudioEngine {
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private float speed = 1.0f;

    public void setSpeed(float speed) {
        this.speed = speed;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        }
    }

    public float getSpeed() {
        return speed;
    }
}
