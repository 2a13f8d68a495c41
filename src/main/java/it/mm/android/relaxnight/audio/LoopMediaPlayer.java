/*
 * Loops a raw resource without a gap by using two Android MediaPlayer instances: the current one
 * plays while a second one is created and chained to it with setNextMediaPlayer. When the current
 * one completes, the completion listener releases it, promotes the next one, and prepares a new
 * successor. Gain, start and chaining are all applied from the prepared callbacks. The cached gain
 * is shared by both players so that players created later get the current volume. stop releases
 * both players and sets both to null, so later calls do nothing.
 */
package it.mm.android.relaxnight.audio;

import android.content.Context;
import android.media.MediaPlayer;

import it.mm.android.relaxnight.RelaxApplication;

public class LoopMediaPlayer implements SoundPlayer {

    private final Context context;
    private final int resId;
    /**
     * Null until prepareNext creates it, and again after stop.
     */
    private MediaPlayer nextPlayer = null;
    private MediaPlayer currentPlayer;
    private int volumeLevel;
    /**
     * Cached so that each player made in prepareNext starts at the current volume rather than full
     * gain.
     */
    private float gain;

    public LoopMediaPlayer(Context context, int resId, int volume, boolean paused) {
        this.context = context;
        this.resId = resId;
        volumeLevel = volume;
        this.gain = VolumeUtils.toLogVolume(volume);
        // MediaPlayer.create returns null on failure; in that case the failure is only logged, and
        // every public method checks for null.
        this.currentPlayer = MediaPlayer.create(context, resId);

        if (currentPlayer != null) {
            currentPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mpPrepared) {
                    try {
                        currentPlayer.setVolume(LoopMediaPlayer.this.gain, LoopMediaPlayer.this.gain);

                        // When paused is true the player is set up but waits for play().
                        if (!paused) {
                            currentPlayer.start();
                        }
                    } catch (Exception e) {
                        RelaxApplication.logSelectContent("errors_mp", "Exception on start: " + e.getMessage());
                    }

                    // The successor is prepared even if starting threw an exception, so the loop
                    // chain is set up whether or not playback began.
                    prepareNext();
                }
            });

        } else {
            RelaxApplication.logSelectContent("errors_mp", "Current player is null");
        }

    }

    private void prepareNext() {
        nextPlayer = MediaPlayer.create(context, resId);

        if (nextPlayer != null) {
            nextPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mpPrepared) {
                    try {
                        nextPlayer.setVolume(gain, gain);

                        // Android starts nextPlayer by itself when currentPlayer ends, which is
                        // what removes the gap; the completion listener only does bookkeeping.
                        currentPlayer.setNextMediaPlayer(nextPlayer);
                        // Until this runs, a current player that finishes has neither a successor
                        // nor this listener.
                        currentPlayer.setOnCompletionListener(completionListener);

                    } catch (Exception e) {
                        RelaxApplication.logSelectContent("errors_mp", "Exception on createNextMediaPlayer: " + e.getMessage());
                    }
                }
            });

        } else {
            RelaxApplication.logSelectContent("errors_mp", "Next player is null");

        }
    }

    /**
     * mp is the player that just finished; the next one is already playing when this runs.
     */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Released because it will not play again; the promoted player takes over both the
            // role and the field.
            mp.release();
            currentPlayer = nextPlayer;
            // The new current player gets its own successor and listener once that successor is
            // prepared.
            prepareNext();
        }
    };

    @Override
    public void setVolume(int volume) {
        volumeLevel = volume;
        this.gain = VolumeUtils.toLogVolume(volume);

        // Catches errors from a player in a state where volume cannot be set.
        try {
            if (currentPlayer != null) {
                currentPlayer.setVolume(this.gain, this.gain);
            }

            if (nextPlayer != null) {
                nextPlayer.setVolume(this.gain, this.gain);
            }
        } catch (Exception e) {
            RelaxApplication.logSelectContent("errors_mp", "Exception on update volume: " + e.getMessage());
        }
    }

    @Override
    public void play() {
        try {
            // The isPlaying check keeps start from being issued again on a player that is already
            // running.
            if (currentPlayer != null && !currentPlayer.isPlaying()) {
                currentPlayer.start();
            }
        } catch (Exception e) {
            RelaxApplication.logSelectContent("errors_mp", "Exception on play: " + e.getMessage());
        }
    }

    @Override
    public int getVolume() {
        return volumeLevel;
    }

    @Override
    public void pause() {
        try {
            if (currentPlayer != null && currentPlayer.isPlaying()) {
                currentPlayer.pause();
            }
        } catch (Exception e) {
            RelaxApplication.logSelectContent("errors_mp", "Exception on pause: " + e.getMessage());
        }
    }

    @Override
    public void stop() {
        try {
            if (currentPlayer != null) {
                // Nulled after release so that play, pause and setVolume skip it from then on.
                currentPlayer.stop();
                currentPlayer.release();
                currentPlayer = null;
            }

            if (nextPlayer != null) {
                // The next player was never started, so it is only released.
                nextPlayer.release();
                nextPlayer = null;
            }
        } catch (Exception e) {
            RelaxApplication.logSelectContent("errors_mp", "Exception on stop: " + e.getMessage());
        }
    }
}
