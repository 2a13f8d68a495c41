/*
 * Plays one raw resource in an endless loop with ExoPlayer, parsing it as Ogg through a
 * progressive media source wrapped in a LoopingMediaSource. The constructor opens the resource
 * itself, and the factory hands out that same opened data source on every request. Volume is kept
 * as the caller's integer and converted to a logarithmic gain only when passed to the player. stop
 * closes the data source and then stops and releases the player, so no method should be called on
 * the object afterwards.
 */
package it.mm.android.relaxnight.audio;

import android.content.Context;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.ogg.OggExtractor;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;

import it.mm.android.relaxnight.RelaxApplication;

public class ExoSoundPlayer implements SoundPlayer {

    /**
     * Caller-scale value returned by getVolume; the player only ever receives the converted gain.
     */
    private int volumeLevel;
    private final SimpleExoPlayer player;
    /**
     * Kept as a field so stop can close it; it stays null if construction fails before it is
     * assigned, which is why stop checks for null.
     */
    private RawResourceDataSource dataSource;

    public ExoSoundPlayer(Context context, int resId, int volume, boolean paused) {
        volumeLevel = volume;
        // Create the player
        player = new SimpleExoPlayer.Builder(context).build();

        try {

            // Open the raw resource and expose it through a data source factory
            // to build the media source to be played.
            final DataSpec dataSpec = new DataSpec(RawResourceDataSource.buildRawResourceUri(resId));
            dataSource = new RawResourceDataSource(context);
            // Opened before the factory exists: createDataSource returns this already-open
            // instance, not a new one.
            dataSource.open(dataSpec);
            DataSource.Factory factory = new DataSource.Factory() {
                @Override
                public DataSource createDataSource() {
                    return dataSource;
                }
            };

            // Only the Ogg extractor is supplied, so the resource has to be an Ogg stream.
            ProgressiveMediaSource audioSource = new ProgressiveMediaSource.Factory(
                    factory, OggExtractor.FACTORY)
                    .createMediaSource(dataSource.getUri());

            // Prepare the player
            player.prepare(new LoopingMediaSource(audioSource));
            // For example, volume 90 becomes a gain of 0.5.
            player.setVolume(VolumeUtils.toLogVolume(volume));
            // Start playing
            if (!paused) {
                // This only sets playWhenReady, so sound begins once preparation completes.
                play();
            }

        } catch (Exception e) {
            // Failures are only logged; the constructor still returns, leaving a player that may
            // never have been prepared.
            RelaxApplication.logSelectContent("errors_mp", "Exception on creation SimpleExoPlayer: " + e.getMessage());
        }
    }

    @Override
    public void setVolume(int volume) {
        volumeLevel = volume;
        player.setVolume(VolumeUtils.toLogVolume(volume));
    }

    @Override
    public void play() {
        player.setPlayWhenReady(true);
    }

    @Override
    public int getVolume() {
        return volumeLevel;
    }

    @Override
    public void pause() {
        player.setPlayWhenReady(false);
    }

    /**
     * Closes the opened raw resource before the player is stopped and released.
     */
    @Override
    public void stop() {
        try {
            if (dataSource != null) {
                dataSource.close();
            }
        } catch (RawResourceDataSource.RawResourceDataSourceException e) {
            RelaxApplication.logSelectContent("errors_mp", "Exception on closing rawResourceDataSource: " + e.getMessage());
        }

        // The resource is closed first, then the player is stopped and released.
        player.stop();
        player.release();
    }
}
