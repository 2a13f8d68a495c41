/*
 * Controls one looping sound; volume uses the caller's integer scale.
 */
package it.mm.android.relaxnight.audio;

public interface SoundPlayer {
    void setVolume(int volume);

    void play();

    int getVolume();

    void pause();

    void stop();
}
