/*
 * A compound view that plays one audio file through a MediaPlayer and drives its child play/pause,
 * on/off and rewind buttons, seek bar and time label. load or setAudioFile stores the file and
 * calls prepare. prepare stops playback, wires the child views once, creates or resets the
 * MediaPlayer and starts asynchronous preparation; the prepared callback then sets up the duration
 * and may start playback. play, pause and stop keep the playing flag and button state in step, and
 * touch the MediaPlayer only once it is prepared. While playing, a handler polls the position
 * every 50 ms to move the bar and notify the listener. getState/setState and releaseAndSave carry
 * the file, position and playing flag across a release.
 */
package com.meldetec.rutando.jg.JGView_00;

import app.text.TextManager;
import app.text.ViewUtils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.meldetec.rutando.tierraDinosaurios.R;

import listener.AudioPlayerListener;
import app.ui.Playable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;

public class JGAudioPlayer extends ConstraintLayout implements Playable {
    /**
     * Holds the view only weakly, so pending delayed messages do not keep it reachable; message
     * 0x01 is the self-repeating progress tick.
     */
    private static class PlaybackHandler extends Handler {
        private final WeakReference<JGAudioPlayer> playerRef;

        public PlaybackHandler(JGAudioPlayer player)
        {
            playerRef = new WeakReference<>(player);
        }

        @Override
        public void handleMessage(Message msg)
        {
            JGAudioPlayer player = playerRef.get();
            if (player != null) {
                switch (msg.what) {
                    case 0x01:
                        // The tick re-posts itself only while playing and not dragging. Once
                        // either flag changes, the chain ends after this message, and
                        // stopProgressUpdates removes any tick still queued.
                        if (player.playing && !player.seeking) {
                            // Update the progress bar
                            player.setProgress(player.mediaPlayer.getCurrentPosition());
                            // Send the same message after a delay
                            sendMessageDelayed(obtainMessage(0x01), 50);
                        }
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        }
    }

    private final PlaybackHandler handler = new PlaybackHandler(this);
    private ImageButton onOffButton;
    private ImageButton playPauseButton;
    private ImageButton rewindButton;

    private SeekBar progressBar;
    private TextView progressLabel;
    /**
     * Duration formatted as m:ss, set when preparation finishes; it is used only by the
     * placeholder form of the label.
     */
    private String durationText;
    /**
     * The label's initial layout text, read in setupViews and used as a String.format pattern.
     */
    private String timeFormat;
    /**
     * True when the pattern contains %s. The label then gets two m:ss strings; otherwise it gets
     * two integer second counts.
     */
    private boolean formatHasPlaceholder;

    private File audioFile;
    private MediaPlayer mediaPlayer;
    private AudioPlayerListener listener;

    private boolean pauseEnabled;
    /**
     * Copied from prepare's argument by initPlayer: true from resume, false from load. onPrepared
     * uses it to choose between restoring saved state and the plain enabled check.
     */
    private boolean autoStart;
    private boolean playerEnabled;

    private int durationSeconds;
    private int durationMillis;
    /**
     * Last whole second written to the label. prepare resets it to -1, so the first progress
     * change always writes.
     */
    private int lastSecond;

    /**
     * Position in ms and playing flag that a preparation with autoStart restores; releaseAndSave
     * or setState fill them.
     */
    private int resumePosition;
    private boolean resumePlaying;

    /**
     * setupViews runs lazily on the first prepare rather than in the constructor, and this flag
     * keeps it from running twice.
     */
    private boolean initialized;
    /**
     * Cleared in prepare and set only in onPrepared; while false, play, pause and stop change
     * flags and buttons but skip MediaPlayer calls.
     */
    private boolean prepared;
    private boolean seekable;
    private boolean playing;
    private boolean seeking;

    public JGAudioPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialized = false;
        pauseEnabled = true;
        resumePosition = 0;
    }

    /**
     * Example: with pattern "%s / %s" and durationText "2:05", 65 seconds gives "1:05 / 2:05", and
     * an empty durationText gives "". Without %s the raw integers are used, so "%d/%d" gives
     * "65/125".
     */
    private String formatProgressText(int currentSeconds, int totalSeconds) {
        return (this.formatHasPlaceholder) ?
                (TextManager.isEmpty(durationText)) ? "" : String.format(timeFormat, formatTime(currentSeconds), durationText) :
                String.format(timeFormat, currentSeconds, totalSeconds);
    }

    /**
     * Example: 125 seconds gives 2 minutes and 5 seconds, "2:05". Locale.ENGLISH keeps ASCII
     * digits on every device locale.
     */
    private String formatTime(int totalSeconds) {
        int seconds = totalSeconds % 60;
        int minutes = totalSeconds / 60;
        return String.format(Locale.ENGLISH,"%d:%02d", minutes, seconds);
    }

    /**
     * Each child is looked up by id and may be absent, so every direct use below checks for null
     * first.
     */
    private void setupViews()
    {
        this.initialized = true;
        this.seeking = false;

        this.formatHasPlaceholder = false;
        this.progressLabel = findViewById(R.id.audioProgressName);
        if (this.progressLabel != null) {
            // The label's design-time text serves as the format pattern, and the label stays blank
            // until the first progress change.
            this.timeFormat = this.progressLabel.getText().toString();
            this.formatHasPlaceholder = this.timeFormat.contains("%s");
            this.progressLabel.setText(null);
        }
        this.playPauseButton = findViewById(R.id.btnPlayPause);
        this.onOffButton = findViewById(R.id.btnOnOff);
        this.rewindButton = findViewById(R.id.btnRewind);
        ViewUtils.setSelectedState(this.playPauseButton, this.playing);
        ViewUtils.setSelectedState(this.onOffButton, this.playerEnabled);

        // Button OnClick
        if (this.rewindButton != null) {
            this.rewindButton.setOnClickListener(v -> onRewindClick(v));
        }
        if (this.playPauseButton != null) {
            this.playPauseButton.setOnClickListener(v -> onPlayPauseClick(v));
        }

        if (this.onOffButton != null) {
            this.onOffButton.setOnClickListener(v -> onOnOffClick(v));
        }

        this.progressBar = findViewById(R.id.progressBar);
        // Seeking is allowed only if the bar exists and the layout marks it clickable; otherwise
        // every touch is swallowed, so the bar only shows progress.
        this.seekable = this.progressBar != null && this.progressBar.isClickable();
        if (this.progressBar != null) {
            if (this.seekable) {
                this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        if (JGAudioPlayer.this.progressLabel != null) {
                            // Progress is in milliseconds because the bar's max is the duration in
                            // ms; e.g. 65400 gives 65 s. The label is rewritten only when the
                            // whole second changes.
                            int currentSeconds = progress / 1000;
                            if (currentSeconds != lastSecond) {
                                lastSecond = currentSeconds;
                                JGAudioPlayer.this.progressLabel.setText(formatProgressText(currentSeconds, JGAudioPlayer.this.durationSeconds));
                            }
                        }
                    }

                    // Progress updates are suspended while the user drags the seek bar

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        seeking = true;
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // When the thumb is released, playback seeks to the chosen ms position and
                        // play() runs, which does nothing if already playing.
                        int seekPos = Math.max(seekBar.getProgress(), 0);
                        mediaPlayer.seekTo(seekPos);
                        JGAudioPlayer.this.play();
                        seeking = false;
                        // The earlier tick chain ended while seeking was true. So the tick is
                        // restarted here, after the flag is cleared, or the bar would freeze when
                        // playback was already running.
                        startProgressUpdates();
                        if (listener != null) {
                            listener.onSeek(JGAudioPlayer.this, seekPos);
                        }
                    }
                });
            } else {
                // Ignore touch events
                this.progressBar.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Returning true consumes every touch, so the bar cannot be dragged.
                        return true;
                    }
                });
            }
        }
    }

    private void prepare(boolean play)
    {
        // stop runs first so the playing flag, buttons and position go back to 0 before the player
        // is reset.
        this.stop();

        if (!this.initialized) this.setupViews();
        // The bar stays disabled until onPrepared enables it according to playerEnabled.
        if (this.progressBar != null) this.progressBar.setEnabled(false);
        this.prepared = false;
        this.lastSecond = -1;
        if (audioFile != null) {
            // initPlayer creates the MediaPlayer on first use or resets the existing one, so
            // setDataSource below runs on an idle player.
            this.initPlayer(play);
            FileInputStream fis;
            try {
                fis = new FileInputStream(audioFile);
                this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                this.mediaPlayer.setDataSource(fis.getFD());
                fis.close();
                // Preparation finishes asynchronously; the prepared listener set in initPlayer
                // completes the setup.
                this.mediaPlayer.prepareAsync();
            } catch (IOException e) {
                // On an I/O failure, or when there is no file, the MediaPlayer is released and
                // nulled and prepared stays false, so play only sets the flag.
                this.releasePlayer();
            }
        } else {
            this.releasePlayer();
        }
    }

    private void onRewindClick(View v)
    {
        // Before preparation there is nothing to rewind; play then only records the request.
        if (this.prepared) this.mediaPlayer.seekTo(0);
        this.play();
    }

    private void onPlayPauseClick(View v)
    {
        if (this.playing) {
            // With pausing disabled the button stops instead, which rewinds to 0.
            if (this.pauseEnabled) {
                this.pause();
            } else {
                this.stop();
                if (this.listener != null) {
                    this.listener.onStop(JGAudioPlayer.this);
                }
            }
        } else {
            this.play();
        }
    }

    private void onOnOffClick(View v)
    {
        // Switching on also starts playback; switching off stops and rewinds.
        this.setPlayerEnabled(!this.playerEnabled);
        if (this.playerEnabled) this.play();
        else this.stop();
    }

    private void onPlaybackCompleted(MediaPlayer mp)
    {
        // On completion, stop rewinds to 0 and notifies the listener of the stop and the seek.
        this.stop();
    }

    /**
     * Listeners are attached only when the MediaPlayer is created; later calls only reset it. The
     * autoStart field is read back in onPrepared.
     */
    private void initPlayer(boolean autoStart)
    {
        this.autoStart = autoStart;
        if (this.mediaPlayer == null) {
            this.mediaPlayer = new MediaPlayer();
            this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    synchronized (this) {
                        // Setup duration
                        if (JGAudioPlayer.this.progressBar != null) {
                            // A positive duration becomes the bar's max in ms, and the bar is
                            // enabled only if the player is. A duration of 0 or less hides the bar
                            // and label and zeros both durations. All of this, including
                            // durationText, happens only when a bar exists.
                            int duration = mp.getDuration();
                            if (duration > 0) {
                                JGAudioPlayer.this.durationMillis = duration;
                                JGAudioPlayer.this.durationSeconds = duration / 1000;
                                ViewUtils.setVisibilityValue(JGAudioPlayer.this.progressBar, View.VISIBLE);
                                ViewUtils.setVisibilityValue(JGAudioPlayer.this.progressLabel, View.VISIBLE);
                                JGAudioPlayer.this.progressBar.setMax(duration);
                                JGAudioPlayer.this.progressBar.setEnabled(playerEnabled);
                            } else {
                                JGAudioPlayer.this.durationMillis = 0;
                                JGAudioPlayer.this.durationSeconds = 0;
                                ViewUtils.setVisibilityValue(JGAudioPlayer.this.progressBar, View.INVISIBLE);
                                ViewUtils.setVisibilityValue(JGAudioPlayer.this.progressLabel, View.INVISIBLE);
                            }
                            JGAudioPlayer.this.durationText = JGAudioPlayer.this.formatTime(JGAudioPlayer.this.durationSeconds);

                        }
                        prepared = true;
                        // On a resume, the saved position is restored and playback restarts only
                        // if it was playing before. On a plain load, playback starts only if the
                        // player is enabled.
                        if (autoStart) {
                            if (resumePosition > 0) {
                                mediaPlayer.seekTo(resumePosition);
                                setProgress(resumePosition);
                                if (listener != null) {
                                    listener.onSeek(JGAudioPlayer.this, resumePosition);
                                }
                            }
                            if (resumePlaying) {
                                JGAudioPlayer.this.play();
                            }
                        } else if (playerEnabled) {
                            JGAudioPlayer.this.play();
                        }
                        // A play requested before preparation only set the flag: start it now.
                        if (playing && !mp.isPlaying()) {
                            mp.start();
                            startProgressUpdates();
                        }
                    }
                }
            });
            this.mediaPlayer.setOnCompletionListener(mp -> onPlaybackCompleted(mp));
        } else {
            this.mediaPlayer.reset();
        }
    }

    /**
     * Sends one immediate tick that re-posts itself every 50 ms. Nothing is sent when neither a
     * bar nor a label exists.
     */
    private void startProgressUpdates()
    {
        if (this.progressBar != null || this.progressLabel != null) {
            this.handler.sendEmptyMessage(0x01);
        }
    }

    private void stopProgressUpdates()
    {
        this.handler.removeMessages(0x01);
    }

    /**
     * Also reports the position and the duration in ms to the listener. It therefore runs on each
     * tick, on a restored seek and on every stop.
     */
    private void setProgress(int newProgress)
    {
        if (this.progressBar != null) this.progressBar.setProgress(newProgress);
        if (this.listener != null) this.listener.onProgress(this, newProgress, this.durationMillis);
    }

//------------------------
// Public
//

    public AudioPlayerListener getListener() { return this.listener; }

    @Override
    public int getPosition() {
        // Needs a live MediaPlayer; after releasePlayer the field is null.
        return this.mediaPlayer.getCurrentPosition();
    }

    /*
        Store app "state" objects
     */
    public synchronized Bundle getState()
     {
        // Keys: "playing", "audioFile" (absolute path or null) and "progress" in ms. progress is 0
        // when there is no MediaPlayer or the player is disabled. setState reads the same keys.
        Bundle state = new Bundle();

        state.putBoolean("playing", this.playing);
        state.putString("audioFile", this.audioFile != null ? this.audioFile.getAbsolutePath() : null);
        state.putInt("progress", !(this.mediaPlayer == null || !this.playerEnabled) ? this.mediaPlayer.getCurrentPosition() : 0);

        return state;
     }

    public synchronized void pause()
    {
        // The flag and button change even before preparation, but the MediaPlayer is paused, the
        // tick stopped and onPause sent only once prepared.
        if (this.playing) {
            this.playing = false;
            ViewUtils.setSelectedState(this.playPauseButton, false);
            if (this.mediaPlayer != null && this.prepared) {
                this.mediaPlayer.pause();
                this.stopProgressUpdates();
                if (this.listener != null) {
                    this.listener.onPause(JGAudioPlayer.this);
                }
            }
        }
    }

    public synchronized void play()
    {
        // Before preparation only the flag is set, and onPrepared starts the MediaPlayer later.
        // onPlay is sent in both cases.
        if (!this.playing) {
            this.playing = true;
            ViewUtils.setSelectedState(this.playPauseButton, true);
            if (this.mediaPlayer != null && this.prepared) {
                this.mediaPlayer.start();
                this.startProgressUpdates();
            }
            if (this.listener != null) {
                this.listener.onPlay(JGAudioPlayer.this);
            }
        }
    }

    public synchronized void releasePlayer()
    {
        // stop runs first so the flag, button, tick and listener are settled before the
        // MediaPlayer is released and the field nulled.
        if (this.mediaPlayer != null) {
            this.stop();
            this.mediaPlayer.reset();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }

    public synchronized void resume()
    {
        // Re-prepares the stored file with autoStart true, so onPrepared applies resumePosition
        // and resumePlaying.
        if (this.audioFile != null) {
            this.prepare(true);
        }
    }

    /*
       Save app "state" objects
    */
    public synchronized void releaseAndSave(boolean reset)
    {
        this.resumePlaying = this.playing;
        // The position is kept only when the player is enabled, pausing is allowed and no reset is
        // asked; otherwise the next resume starts at 0. Example: enabled, pausable, at 30000 ms,
        // reset false gives a resume at 30000 ms.
        if (this.mediaPlayer != null && this.playerEnabled && this.pauseEnabled && !reset) {
            this.resumePosition = this.mediaPlayer.getCurrentPosition();
        } else {
            this.resumePosition = 0;
        }
        this.releasePlayer();
    }


    public void load(File file, boolean enabled)
    {
        // The enabled state is set before prepare so onPrepared sees it when deciding whether to
        // start.
        setPlayerEnabled(enabled);
        audioFile = file;
        prepare(false);
    }

    public synchronized void stop()
    {
        // Unlike pause, stop always rewinds to 0 and sends a zero progress and onSeek(0), even
        // when nothing was playing.
        if (this.playing) {
            this.playing = false;
            ViewUtils.setSelectedState(this.playPauseButton, false);
            if (this.mediaPlayer != null && this.prepared) {
             this.stopProgressUpdates();
             this.mediaPlayer.pause();
            }
            if (this.listener != null) {
                this.listener.onStop(JGAudioPlayer.this);
            }
        }
        if (this.mediaPlayer != null) {
            this.mediaPlayer.seekTo(0);
        }
        this.setProgress(0);
        if (this.listener != null) {
            this.listener.onSeek(JGAudioPlayer.this, 0);
        }
    }

    public synchronized void setAudioFile(File audioFile)
    {
        this.load(audioFile, false);
    }

    public void setListener(AudioPlayerListener listener) { this.listener = listener; }

    public void setPauseEnabled(boolean enabled)
    {
        this.pauseEnabled = enabled;
    }

    public void setPlayerEnabled(boolean enabled)
    {
        // Updates the on/off selection and enables or disables the other controls; it does not
        // start or stop playback itself.
        this.playerEnabled = enabled;
        ViewUtils.setSelectedState(this.onOffButton, enabled);
        ViewUtils.setEnabledState(this.rewindButton, enabled);
        ViewUtils.setEnabledState(this.playPauseButton, enabled);
        ViewUtils.setEnabledState(this.progressBar, enabled);
    }

    /*
      Restore app "state" objects
     */
    public synchronized void setState(Bundle state)
    {
        // Only fills fields and enables the player; nothing is prepared until resume is called. A
        // null filename leaves the current file and enabled state as they were.
        if (state != null) {
            String filename = state.getString("audioFile");
            this.resumePlaying = state.getBoolean("playing");
            this.resumePosition = state.getInt("progress", 0);
            if (filename != null) {
                this.audioFile = new File(filename);
                this.setPlayerEnabled(true);
            }
        }
    }
}
