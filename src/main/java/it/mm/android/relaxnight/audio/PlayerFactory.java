package it.mm.android.relaxnight.audio;

import android.content.Context;

import it.mm.android.relaxnight.RelaxApplication;

public class PlayerFactory {

    /**
     * Return the player
     * <p>
     * if useMediaPlayer then return a LoopMediaPlayer that use the default Android player
     * else return an ExoSoundPlayer
     */
    public static SoundPlayer create(Context context, boolean useMediaPlayer, int resId, int volume, boolean paused) {
        if (useMediaPlayer) {
            RelaxApplication.logSelectContent("player_v2", "LoopMediaPlayer");

            return new LoopMediaPlayer(context, resId, volume, paused);
        } else {
            RelaxApplication.logSelectContent("player_v2", "MyExoPlayer");

            return new ExoSoundPlayer(context, resId, volume, paused);
        }
    }
}
