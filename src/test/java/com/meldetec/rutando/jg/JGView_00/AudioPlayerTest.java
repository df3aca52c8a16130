/*
 * Plays a generated silent WAV file through JGAudioPlayer, inflated in a fresh activity. The
 * shadow media player is given the clip's length and a preparation delay, and looper time is
 * advanced to play. The tests check the seek bar range, the time text, seeking and pausing, a tap
 * on play before the player is ready, a layout without a progress bar, and restoring saved state
 * into a new player. Listener callbacks are recorded as strings in events, such as "play", "pause"
 * or "seek 1500".
 */
package com.meldetec.rutando.jg.JGView_00;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.SeekBar;
import android.widget.TextView;


import app.ui.Playable;

import com.meldetec.rutando.tierraDinosaurios.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import listener.AudioPlayerListener;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AudioPlayerTest {
    /**
     * Used both for the file's length and for the shadow player's reported duration, so the seek
     * bar's maximum equals it.
     */
    private static final int DURATION_MS = 2000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> events = new ArrayList<>();
    private File wav;

    /** A 2 s, 8 kHz, 8-bit mono silent WAV file. */
    private File writeWav() throws IOException {
        // 8000 samples per second for 2000 / 1000 s gives 16000 samples, one byte each.
        int samples = 8000 * DURATION_MS / 1000;
        // Standard 44-byte little-endian WAV header. The RIFF size is 36 + samples. The fmt fields
        // are format 1, 1 channel, 8000 Hz, byte rate 8000 × 1 × 1, block align 1 and 8 bits.
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(samples);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(h.array());
        // In 8-bit WAV, 128 is the middle of the unsigned range, which is silence.
        for (int i = 0; i < samples; i++) out.write(128);
        File f = tmp.newFile("clip.wav");
        try (FileOutputStream fos = new FileOutputStream(f)) {
            out.writeTo(fos);
        }
        return f;
    }

    @Before
    public void setUp() throws IOException {
        wav = writeWav();
        // the shadow player cannot decode: it takes the clip's length and a short preparation delay
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 100));
    }

    /**
     * Each call builds a new activity and player. Callbacks from every player go into the one
     * events list.
     */
    private JGAudioPlayer player() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JGAudioPlayer player = (JGAudioPlayer) LayoutInflater.from(activity).inflate(R.layout.jgview_00_audio_player, null);
        activity.setContentView(player);
        player.setListener(new AudioPlayerListener() {
            @Override
            public void onPlay(Playable p) {
                events.add("play");
            }

            @Override
            public void onPause(Playable p) {
                events.add("pause");
            }

            @Override
            public void onSeek(Playable p, int ms) {
                events.add("seek " + ms);
            }
        });
        return player;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsTheFileSeeksAndPauses() {
        JGAudioPlayer player = player();
        // With true, playback starts as soon as the player is prepared.
        player.load(wav, true);
        // 200 ms is past the 100 ms preparation delay, so the bar's range and enabled state are
        // set.
        idle(200);
        SeekBar bar = player.findViewById(R.id.progressBar);
        assertEquals(DURATION_MS, bar.getMax());
        assertTrue(bar.isEnabled());

        idle(1000);
        assertTrue(player.getPosition() >= 900);
        // At about 1.2 s, the time text shows whole seconds of position and length.
        assertEquals("0:01 / 0:02", ((TextView) player.findViewById(R.id.audioProgressName)).getText().toString());

        // the user drags the bar to 1.5 s
        SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
        // Simulates a drag by calling the bar's listener around setProgress, as a touch would.
        seek.onStartTrackingTouch(bar);
        bar.setProgress(1500);
        seek.onStopTrackingTouch(bar);
        assertTrue(events.contains("seek 1500"));
        idle(10);
        assertTrue(player.getPosition() >= 1500);

        player.findViewById(R.id.btnPlayPause).performClick();
        assertTrue(events.contains("pause"));
        // Once paused, the position must stay the same while time passes.
        int paused = player.getPosition();
        idle(300);
        assertEquals(paused, player.getPosition());
    }

    @Test
    public void playTappedBeforePreparationStartsOnceReadyAndIsReportedOnce() {
        JGAudioPlayer player = player();
        player.load(wav, false);
        // The player is enabled by hand here, since load was called with false.
        player.setPlayerEnabled(true);
        player.findViewById(R.id.btnPlayPause).performClick();
        idle(200);
        // The tap was made before preparation ended, yet play is reported only once.
        assertEquals(1, events.stream().filter("play"::equals).count());
        idle(500);
        assertTrue(player.getPosition() >= 400);
    }

    @Test
    public void playsInALayoutWithoutAProgressBar() {
        JGAudioPlayer player = player();
        // With the seek bar removed, playback must run without it.
        player.removeView(player.findViewById(R.id.progressBar));
        player.load(wav, true);
        idle(600);
        assertTrue(player.getPosition() >= 400);
    }

    @Test
    public void savedStateResumesWherePlaybackWas() {
        JGAudioPlayer player = player();
        player.load(wav, true);
        idle(1100);
        // The state holds "playing" and "progress", the position in milliseconds.
        Bundle state = player.getState();
        assertTrue(state.getBoolean("playing"));
        assertTrue(state.getInt("progress") >= 900);
        // The first player is released before a second one is built from its state.
        player.releasePlayer();

        JGAudioPlayer restored = player();
        restored.setState(state);
        // resume seeks to the saved progress, reported as a seek, and playback goes on, as the
        // growing position shows.
        restored.resume();
        idle(150);
        assertTrue(restored.getPosition() >= state.getInt("progress"));
        assertTrue(events.contains("seek " + state.getInt("progress")));
        int at = restored.getPosition();
        idle(300);
        assertTrue(restored.getPosition() > at);
    }
}
