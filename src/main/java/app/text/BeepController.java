/*
 * Plays a short tone on the alarm stream at full volume, with at most one tone from this class at
 * a time. beep calls playTone, which claims the static beeping flag through acquireBeepLock; if a
 * tone already holds it, the request is dropped, not queued. onToneFinished, posted to the main
 * looper after the tone, releases the ToneGenerator and clears the flag.
 */
package app.text;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

public final class BeepController {

    /**
     * Static, so all callers share it; volatile so isBeeping sees the latest value without taking
     * the lock.
     */
    private static volatile boolean beeping = false;

    public static final BeepPlayer instance = new BeepPlayer();

    public static final boolean isBeeping() {
        return beeping;
    }

    public static final void setBeeping(boolean beeping) {
        BeepController.beeping = beeping;
    }

    public static final class BeepPlayer {

        private BeepPlayer() {
        }

        /**
         * The check and the set run in one synchronized block, so two threads cannot both see
         * false and both start a tone.
         */
        private final boolean acquireBeepLock() {
            // Locks on the class, the one monitor that acquire and release share.
            synchronized (BeepController.class) {
                if (isBeeping()) {
                    return false;
                }
                setBeeping(true);
                return true;
            }
        }

        private final void playTone(int toneType, int duration) {
            // A false result means a tone is already playing, and the call returns silently.
            if (acquireBeepLock()) {
                ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
                toneG.startTone(toneType, duration);
                // release the generator shortly after the tone has ended
                new Handler(Looper.getMainLooper()).postDelayed(() -> BeepController.BeepPlayer.onToneFinished(toneG), duration + 50);
            }
        }
        private static final void onToneFinished(ToneGenerator toneGenerator) {
            toneGenerator.release();
            BeepController.instance.releaseBeepLock();
        }

        private final void releaseBeepLock() {
            synchronized (BeepController.class) {
                setBeeping(false);
            }
        }

        public final void beep() {
            // For a 150 ms tone the generator is released about 200 ms later (150 + 50).
            playTone(ToneGenerator.TONE_DTMF_S, 150);
        }
    }
}
