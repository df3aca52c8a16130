package listener;

import app.ui.Playable;

/**
 * Playback events of a JGAudioPlayer; every callback does nothing by default, so listeners
 * override only the ones they need.
 */
public interface AudioPlayerListener {
    /**
     * The defaults are empty, so adding a callback here leaves every existing listener compiling
     * and unchanged.
     */
    default void onPlay(Playable playable) {
    }

    default void onPause(Playable playable) {
    }

    default void onStop(Playable playable) {
    }

    /**
     * @param ms         position in milliseconds.
     * @param durationMs duration in milliseconds, 0 if unknown.
     */
    default void onProgress(Playable playable, int ms, int durationMs) {
    }

    default void onSeek(Playable playable, int ms) {
    }
}
