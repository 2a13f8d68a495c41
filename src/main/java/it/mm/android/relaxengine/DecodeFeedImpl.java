/*
 * Moves audio between a byte InputStream and an Android AudioTrack: read copies encoded bytes from
 * the stream into the caller's buffer, configure builds a streaming 16-bit track for the stream's
 * channel count and sample rate, and writeSamples queues decoded PCM on that track, applies the
 * volume and starts it. All methods except the two setters are synchronized, so release cannot
 * close the stream or free the track in the middle of a read or write. The track is torn down only
 * when Engine.running is false.
 */
package it.mm.android.relaxengine;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class DecodeFeedImpl implements PlaybackFeed {
    private InputStream input;
    private AudioTrack audioTrack;
    /**
     * Applied to both channels on every writeSamples call, so a change takes effect with the next
     * written chunk.
     */
    private float volume;

    /**
     * Set the volume applied to both channels
     */
    @Override
    public void setVolume(float leftAndRight) {
        volume = leftAndRight;
    }


    @Override
    public void setInputStream(InputStream inputStream) {
        input = inputStream;
    }

    @Override
    public synchronized void writeSamples(short[] pcm, int amount) {
        // Writes nothing until configure has built a track, or while the engine is not running.
        if(Engine.running && pcm != null && amount > 0 && audioTrack != null) {
            audioTrack.write(pcm, 0, amount);
            audioTrack.setStereoVolume(volume, volume);
            try {
                audioTrack.play();
            } catch(IllegalStateException e) {
                Log.e("RelaxNight", "Failed to play audio track", e);
            }
        }
    }

    @Override
    public synchronized int read(byte[] buffer, int amount) {
        // Returns 0 when the engine is stopped, at end of stream, or after a failed read, so the
        // caller cannot tell these apart.
        int read = 0;
        // Synchronize so that it cannot be closed when being read from
        if(Engine.running) {
            try {
                int r = input.read(buffer, 0, amount);
                if (r != -1) read = r;
            } catch (Exception e) {
                Log.e("RelaxNight", "Failed to read vorbis data.  Aborting.", e);
            }
        }
        return read;
    }

    @Override
    public synchronized void reset() {
    }

    @Override
    public synchronized void release() {
        if(input != null) {
            try {
                input.close();
            } catch (IOException e) {
                Log.e("RelaxNight", "Failed to close input stream", e);
            }
            input = null;
        }
        // While the engine runs the track is kept, and configure then reuses it.
        if (!Engine.running && audioTrack != null) {
            try {
                audioTrack.pause();
            } catch(IllegalStateException isex) {
                Log.e("RelaxNight", "Failed to pause audio track", isex);
            } finally {
                audioTrack.flush();
                audioTrack.release();
                audioTrack = null;
            }
        }
    }

    @Override
    public synchronized void configure(DecodeStreamInfo streamInfo) {
        int channelConfig;
        if (streamInfo.getChannels() == 1) {
            channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        } else if (streamInfo.getChannels() == 2) {
            channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        } else {
            throw new IllegalArgumentException("Channels can only be one or two");
        }

        if (streamInfo.getSampleRate() <= 0) {
            throw new IllegalArgumentException("Invalid sample rate, must be above 0");
        }

        if (audioTrack == null) {
            int size = AudioTrack.getMinBufferSize((int) streamInfo.getSampleRate(), channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            // A result of 4096 from getMinBufferSize, or a negative error code, becomes 8192.
            if (size < 8192) {
                // Enforce a minimum buffer length
                size = 8192;
            }
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, (int) streamInfo.getSampleRate(), channelConfig, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
        }
    }
}
