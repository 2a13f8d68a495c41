/*
 * Wraps the app's default SharedPreferences in typed getters and setters, one key per setting,
 * with each getter supplying its own default when the key is absent. Every write goes through
 * apply(), so the change is queued in the background and not committed before the setter returns.
 * Reward checks compare the current clock against a stored timestamp, so a reward key that was
 * never written reads as time 0 and counts as inactive.
 */
package it.mm.android.relaxnight;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in the default SharedPreferences. Rewards last 24 hours from the time
 * stored with them.
 */
public class AppSettings {

  /**
   * 24 * 60 * 60 = 86,400 fits an int, and multiplying by 1000L turns it into the long 86,400,000
   * ms.
   */
  private static final long REWARD_DURATION = 24 * 60 * 60 * 1000L;
  private final SharedPreferences preferences;

  public AppSettings(Context context) {
    // The application context means this object holds no reference to the activity that created
    // it.
    preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
  }

  private void putBoolean(String key, boolean value) {
    preferences.edit().putBoolean(key, value).apply();
  }

  private void putInt(String key, int value) {
    preferences.edit().putInt(key, value).apply();
  }

  /**
   * Active while less than REWARD_DURATION has passed since the stored time. A reward stored at
   * 10:00 is still active at 9:59 the next day and inactive from 10:00. A missing key reads as 0,
   * decades ago, so it is inactive. A stored time in the future gives a negative difference, which
   * counts as active.
   */
  private boolean isRewardActive(String key) {
    return System.currentTimeMillis() - preferences.getLong(key, 0L) < REWARD_DURATION;
  }

  // PREMIUM (RelaxApplication reads is_premium directly)
  public boolean isPremium() {
    return preferences.getBoolean("is_premium", false);
  }

  public void setPremium(boolean premium) {
    putBoolean("is_premium", premium);
  }

  // ADS AND CONSENT
  public boolean isAdPersonalized() {
    return preferences.getBoolean("ad_personalized", true);
  }

  public void setAdPersonalized(boolean personalized) {
    putBoolean("ad_personalized", personalized);
  }

  /**
   * True when the consent update placed the user in, or possibly in, the EEA.
   */
  public boolean isConsentResolved() {
    return preferences.getBoolean("consent_resolved", false);
  }

  public void setConsentResolved(boolean resolved) {
    putBoolean("consent_resolved", resolved);
  }

  // REWARDS
  public boolean hasRewardedFavorites() {
    return isRewardActive("reward_favorites_time");
  }

  public void setRewardFavoritesTime(long time) {
    preferences.edit().putLong("reward_favorites_time", time).apply();
  }

  /**
   * Each sound has its own key, "reward_sound_" plus the name, so rewards for different sounds
   * expire independently.
   */
  public boolean hasRewardedSound(String name) {
    return isRewardActive("reward_sound_" + name);
  }

  public void setRewardSound(String name, long time) {
    preferences.edit().putLong("reward_sound_" + name, time).apply();
  }

  // DISPLAY AND PLAYBACK
  public boolean isNightMode() {
    return preferences.getBoolean("night_mode", false);
  }

  public void setNightMode(boolean nightMode) {
    putBoolean("night_mode", nightMode);
  }

  /**
   * Power saving plays through LoopMediaPlayer instead of ExoPlayer.
   */
  public boolean isPowerSavingEnabled() {
    return preferences.getBoolean("power_saving", false);
  }

  public void setPowerSavingEnabled(boolean enabled) {
    putBoolean("power_saving", enabled);
  }

  public boolean isPowerSavingMessageHidden() {
    return preferences.getBoolean("power_saving_message_hidden", false);
  }

  public void setPowerSavingMessageHidden(boolean hidden) {
    putBoolean("power_saving_message_hidden", hidden);
  }

  /**
   * Defaults to 50 until a volume is stored.
   */
  public int getNightVolume() {
    return preferences.getInt("night_volume", 50);
  }

  public void setNightVolume(int volume) {
    putInt("night_volume", volume);
  }

  public void setLastSoundId(int soundId) {
    putInt("last_sound_id", soundId);
  }

  // SLEEP TIMER
  /**
   * Fade-out length in millis.
   */
  public int getFadeOut() {
    return preferences.getInt("fade_out", 10000);
  }

  public void setFadeOut(int millis) {
    putInt("fade_out", millis);
  }

  public void setTimerMinutes(int minutes) {
    putInt("timer_minutes", minutes);
  }

  /**
   * The stored timer minutes as {hour, minute}; 90 gives {1, 30}.
   */
  public int[] getTimerTime() {
    // With no stored value the default of 30 minutes gives {0, 30}. Integer division and modulo
    // split the minutes, so hours are not capped at 23.
    int minutes = preferences.getInt("timer_minutes", 30);
    return new int[]{minutes / 60, minutes % 60};
  }

  public boolean isTimerDurationMode() {
    return preferences.getBoolean("timer_duration_mode", true);
  }

  public void setTimerDurationMode(boolean durationMode) {
    putBoolean("timer_duration_mode", durationMode);
  }

  // RATING
  public boolean shouldShowRatingPrompt() {
    // The prompt shows until the flag is stored as false.
    return preferences.getBoolean("rating_enabled", true);
  }

  public void setRatingEnabled(boolean enabled) {
    putBoolean("rating_enabled", enabled);
  }
}
