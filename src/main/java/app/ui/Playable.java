/*
 * An item that reports its position, as passed to AudioPlayerListener callbacks.
 */
package app.ui;

public interface Playable {
    int getPosition();
}
