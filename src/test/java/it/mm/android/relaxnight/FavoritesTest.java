/*
 * Tests FavoritesStore directly and through the UI. A separate store opened on the application
 * context reads what the page toggle and the menus write. Reward state is set before launch by
 * writing the favourites reward time: 25 hours ago makes it expired, and now makes it active. UI
 * helpers come from MainScreenTest.
 */
package it.mm.android.relaxnight;

import static it.mm.android.relaxnight.MainScreenTest.app;
import static it.mm.android.relaxnight.MainScreenTest.dialog;
import static it.mm.android.relaxnight.MainScreenTest.frame;
import static it.mm.android.relaxnight.MainScreenTest.list;
import static it.mm.android.relaxnight.MainScreenTest.nav;
import static it.mm.android.relaxnight.MainScreenTest.res;
import static it.mm.android.relaxnight.MainScreenTest.title;
import static it.mm.android.relaxnight.MainScreenTest.titles;
import static it.mm.android.relaxnight.MainScreenTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import it.mm.android.relaxnight.database.FavoritesStore;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

  /**
   * Opens a new store on each call; callers close it when they are done.
   */
  private static FavoritesStore store() {
    FavoritesStore s = new FavoritesStore(app());
    s.open();
    return s;
  }

  /**
   * A locked feature's dialog counts as the reward offer when its positive button reads
   * label_watch_video. Dismissing it lets the next call find the next dialog.
   */
  private static void offer(MainActivity a) {
    AlertDialog d = dialog();
    assertTrue(d.isShowing());
    assertEquals(a.getString(R.string.label_watch_video), d.getButton(DialogInterface.BUTTON_POSITIVE).getText());
    d.dismiss();
  }

  /** FavoritesStore rules: add, remove, count, first id, lists ordered by id, clear's count. */
  @Test
  public void storeRules() {
    FavoritesStore s = store();
    // An empty store reports -1 as its first id and 0 cleared rows.
    assertEquals(-1, s.getFirstFavoriteId());
    assertEquals(0, s.clearFavorites());
    // Added out of order, as 9, 4, 12. The id list and the first id come back sorted ascending,
    // and the titles follow the ids through night_title_array.
    s.addFavorite(9);
    s.addFavorite(4);
    s.addFavorite(12);
    assertEquals(1, s.countFavorite(4));
    assertEquals(4, s.getFirstFavoriteId());
    assertEquals(Arrays.asList(4, 9, 12), s.getFavoriteIds());
    assertEquals(Arrays.asList(titles()[4], titles()[9], titles()[12]), s.getFavoriteTitles());
    s.removeFavorite(9);
    assertEquals(0, s.countFavorite(9));
    assertEquals(Arrays.asList(4, 12), s.getFavoriteIds());
    // clearFavorites returns how many rows it removed: two were left after 9 was removed.
    assertEquals(2, s.clearFavorites());
    assertEquals(-1, s.getFirstFavoriteId());
    s.close();
  }

  /** Job 11: the page toggle adds and removes; a base user, reward expired, gets the reward offer. */
  @Test
  public void baseUser() {
    // 25 hours ago is past the 24-hour reward window, so favourites stay locked for this launch.
    new AppSettings(app()).setRewardFavoritesTime(System.currentTimeMillis() - 25 * 3600 * 1000L);
    MainActivity a = (MainActivity) AppStart.launch();
    FavoritesStore s = store();
    // At launch the visible page is sound 0, so the toggle adds and removes favourite 0.
    View toggle = MainScreenTest.page(a).findViewById(R.id.pageFavorite);
    toggle.performClick();
    assertEquals(1, s.countFavorite(0));
    assertEquals(R.drawable.ic_favorite_on, res(toggle));
    toggle.performClick();
    assertEquals(0, s.countFavorite(0));
    assertEquals(R.drawable.ic_favorite_off, res(toggle));
    // Each locked entry point (drawer list, list button, delete) must show the offer instead of
    // acting.
    nav(a, R.id.nav_favorite_night_sounds);
    offer(a);
    a.findViewById(R.id.btnListFavorites).performClick();
    offer(a);
    nav(a, R.id.nav_delete_favorites);
    offer(a);
  }

  /** Job 11: a rewarded user starts on the first favourite, picks from both lists and erases them. */
  @Test
  public void rewardedUser() {
    FavoritesStore s = store();
    // With favourites 7 and 3 and an active reward, the launch opens on the lowest id, 3.
    s.addFavorite(7);
    s.addFavorite(3);
    new AppSettings(app()).setRewardFavoritesTime(System.currentTimeMillis());
    MainActivity a = (MainActivity) AppStart.launch();
    assertEquals(titles()[3], title(a));
    nav(a, R.id.nav_favorite_night_sounds);
    ListView lv = list();
    assertEquals(2, lv.getCount());
    assertEquals(titles()[7], lv.getItemAtPosition(1));
    // Rows are in id order, so position 1 is sound 7. frame() lets the pager settle before the
    // title is read.
    lv.performItemClick(null, 1, 1);
    frame(a);
    assertEquals(titles()[7], title(a));
    a.findViewById(R.id.btnListFavorites).performClick();
    lv = list();
    // Row 0 of the icon list shows icon 3, so rows map to stored sound ids, not to list positions.
    View row = lv.getAdapter().getView(0, null, lv);
    assertEquals((int) SoundIds.getSoundIcons()[3], res(row.findViewById(R.id.rowIcon)));
    lv.performItemClick(row, 0, 0);
    frame(a);
    assertEquals(titles()[3], title(a));
    nav(a, R.id.nav_delete_favorites);
    // The first erase confirms, toasts toast_erase_done and empties the store. A second erase on
    // the empty store toasts toast_erase_no_sounds.
    assertEquals(a.getString(R.string.alert_erase_message), ((TextView) dialog().findViewById(android.R.id.message)).getText());
    MainScreenTest.click(dialog(), DialogInterface.BUTTON_POSITIVE);
    assertEquals(a.getString(R.string.toast_erase_done), toast());
    assertEquals(-1, s.getFirstFavoriteId());
    nav(a, R.id.nav_delete_favorites);
    MainScreenTest.click(dialog(), DialogInterface.BUTTON_POSITIVE);
    assertEquals(a.getString(R.string.toast_erase_no_sounds), toast());
    s.close();
  }
}
