/*
 * Maps integer volume to logarithmic gain: 0 gives 0, 90 gives 0.5, 99 gives 1.
 */
package it.mm.android.relaxnight.audio;

public class VolumeUtils {

    public static float toLogVolume(int progress) {
        return 1 - (float) Math.log(100 - progress) / (float) Math.log(100);
    }
}
