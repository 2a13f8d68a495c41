package it.mm.android.relaxnight.audio;

import android.content.Context;

import com.google.android.exoplayer2.upstream.RawResourceDataSource;
import com.google.android.exoplayer2.upstream.h;
import com.google.android.exoplayer2.upstream.i;

import d.a.b.b.d1.s;
import d.a.b.b.d1.x;
import d.a.b.b.s0;

import it.mm.android.relaxnight.RelaxApplication;

/**
 * SoundPlayer backed by ExoPlayer, reading the sound from a raw resource. volumeLevel keeps the
 * integer level for getVolume, since the player only receives the log gain.
 */
public class ExoSoundPlayer implements SoundPlayer {

    private int volumeLevel;
    private final s0 player;
    private RawResourceDataSource dataSource;

    public ExoSoundPlayer(Context context, int resId, int volume, boolean paused) {
        volumeLevel = volume;
        // Create the player
        player = new s0.b_2(context).a();

        try {

            // Open the raw resource and expose it through a data source factory
            // to build the media source to be played.
            final i dataSpec = new i(RawResourceDataSource.buildRawResourceUri(resId));
            // One data source is opened here, and the factory below hands out that same instance
            // instead of creating new ones.
            dataSource = new RawResourceDataSource(context);
            dataSource.a(dataSpec);
            h.a factory = new h.a() {
                @Override
                public h a() {
                    return dataSource;
                }
            };

            x audioSource = new x.a(
                    factory, d.a.b.b.a1.t.d_2.d_4)
                    .a(dataSource.e());

            // Prepare the player
            player.M(new s(audioSource));
            player.T(VolumeUtils.toLogVolume(volume));
            // Start playing
            if (!paused) {
                play();
            }

        } catch (Exception e) {
            RelaxApplication.logEvent("errors_mp", "Exception on creation SimpleExoPlayer: " + e.getMessage());
        }
    }

    @Override
    public void setVolume(int volume) {
        volumeLevel = volume;
        player.T(VolumeUtils.toLogVolume(volume));
    }

    @Override
    public void play() {
        it.mm.android.relaxnight.R(true);
    }

    @Override
    public int getVolume() {
        return volumeLevel;
    }

    @Override
    public void pause() {
        it.mm.android.relaxnight.R(false);
    }

    /**
     * Closes the opened raw resource before the player calls.
     */
    @Override
    public void stop() {
        try {
            if (dataSource != null) {
                dataSource.close();
            }
        } catch (RawResourceDataSource.a e) {
            RelaxApplication.logEvent("errors_mp", "Exception on closing rawResourceDataSource: " + e.getMessage());
        }

        player.m();
        player.O();
    }
}
