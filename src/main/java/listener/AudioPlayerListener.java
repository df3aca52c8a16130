package listener;

import app.ui.Playable;

/**
 * Playback events of a JGAudioPlayer. The player calls onPlay/onPause/onStop/onSeek/onProgress;
 * each forwards to the name its listeners override (onPlaybackStart, ...).
 */
public interface AudioPlayerListener {
    default void onPlay(Playable playable) {
        onPlaybackStart(playable);
    }

    default void onPause(Playable playable) {
        onPlaybackPause(playable);
    }

    default void onStop(Playable playable) {
        onPlaybackComplete(playable);
    }

    /**
     * @param ms         position in milliseconds.
     * @param durationMs duration in milliseconds, 0 if unknown.
     */
    default void onProgress(Playable playable, int ms, int durationMs) {
        onProgress(playable, ms);
    }

    default void onSeek(Playable playable, int ms) {
    }

    default void onPlaybackStart(Playable playable) {
    }

    default void onPlaybackPause(Playable playable) {
    }

    default void onPlaybackComplete(Playable playable) {
    }

    default void onProgress(Playable playable, int ms) {
    }
}
