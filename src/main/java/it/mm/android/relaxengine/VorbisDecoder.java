/*
 * Loads the relaxengine native library and declares its one native entry point.
 */
package it.mm.android.relaxengine;

public class VorbisDecoder {

	static {
		System.loadLibrary("relaxengine");
	}

	public static native int deni(DecodeFeed raw);
}
