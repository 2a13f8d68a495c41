/*
 * Four lookup tables share one sound index from 0 to 13: the audio resource to play, the portrait
 * page art, the landscape page art and the list icon. The getters return the arrays themselves,
 * not copies, so every caller shares one instance, and a write through any of them is seen by all.
 */
package it.mm.android.relaxnight;

/**
 * Resources of the 14 night sounds, by index 0 to 13 (the order of night_title_array).
 */
public class SoundIds {

  /**
   * ButtonsController maps pager positions into this array modulo its length. Adding a sound
   * therefore means adding it at the same index in all four tables.
   */
  private static final int[] SOUNDS = {
          R.raw.carillon_brahms_grilli_estate, R.raw.rane, R.raw.grilli, R.raw.cavallette_rane,
          R.raw.pioggia_notte, R.raw.carillon_grilli, R.raw.barca_notte, R.raw.grilli_notte,
          R.raw.grilli_estate, R.raw.campfire_beach, R.raw.cavallette_albero,
          R.raw.cavalletta_tenda, R.raw.mare, R.raw.cavalletta_erba};

  private static final int[] PORTRAIT_PAGES = {
          R.drawable.sound_page_0, R.drawable.sound_page_1, R.drawable.sound_page_2,
          R.drawable.sound_page_3, R.drawable.sound_page_4, R.drawable.sound_page_5,
          R.drawable.sound_page_6, R.drawable.sound_page_7, R.drawable.sound_page_8,
          R.drawable.sound_page_9, R.drawable.sound_page_10, R.drawable.sound_page_11,
          R.drawable.sound_page_12, R.drawable.sound_page_13};

  private static final int[] LANDSCAPE_PAGES = {
          R.drawable.sound_page_land_0, R.drawable.sound_page_land_1, R.drawable.sound_page_land_2,
          R.drawable.sound_page_land_3, R.drawable.sound_page_land_4, R.drawable.sound_page_land_5,
          R.drawable.sound_page_land_6, R.drawable.sound_page_land_7, R.drawable.sound_page_land_8,
          R.drawable.sound_page_land_9, R.drawable.sound_page_land_10,
          R.drawable.sound_page_land_11, R.drawable.sound_page_land_12,
          R.drawable.sound_page_land_13};

  /**
   * Boxed Integer rather than int, which matches the Integer[] that SoundListAdapter takes.
   */
  private static final Integer[] ICONS = {
          R.drawable.sound_icon_0, R.drawable.sound_icon_1, R.drawable.sound_icon_2,
          R.drawable.sound_icon_3, R.drawable.sound_icon_4, R.drawable.sound_icon_5,
          R.drawable.sound_icon_6, R.drawable.sound_icon_7, R.drawable.sound_icon_8,
          R.drawable.sound_icon_9, R.drawable.sound_icon_10, R.drawable.sound_icon_11,
          R.drawable.sound_icon_12, R.drawable.sound_icon_13};

  public static int[] getSoundIds() {
    return SOUNDS;
  }

  public static int[] getPortraitPageIds() {
    return PORTRAIT_PAGES;
  }

  public static int[] getLandscapePageIds() {
    return LANDSCAPE_PAGES;
  }

  public static Integer[] getSoundIcons() {
    return ICONS;
  }
}
