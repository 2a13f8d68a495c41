package it.mm.android.relaxengine;

/**
 * A feed for getting vorbis data into the engine
 *
 */
public interface DecodeFeed {
    /**
     * Called with the stream's channel count and sample rate before any samples are written.
     */
    void configure(DecodeStreamInfo streamInfo);
    /**
     * Returns how many bytes were placed at the start of buffer, up to amount.
     */
    int read(byte[] buffer, int amount);
    void writeSamples(short[] pcm, int amount);
    void reset();
    void release();
}
