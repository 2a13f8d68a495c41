/*
 * Drives the music panel of a launched MainActivity through Robolectric. It checks which secondary
 * track buttons appear, how a track's player is added to or removed from the shared SoundsService
 * player map next to the night sound, and how a base user's locked track becomes a rewarded-video
 * offer. Each test sets up its purchase or reward state before AppStart.launch, because premium
 * status and rewards are read at start. tearDown resets BillingClient so purchases added here do
 * not carry into the next test.
 */
package it.mm.android.relaxnight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import it.mm.android.relaxnight.audio.SoundPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MusicPanelTest {

  @After
  public void tearDown() {
    BillingClient.reset();
  }

  /**
   * Clicks post work to the main looper, so idling it runs that work before the caller asserts
   * anything.
   */
  private static void click(MainActivity a, int id) {
    a.findViewById(id).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static int visibility(MainActivity a, int id) {
    return a.findViewById(id).getVisibility();
  }

  /** Job 10: a premium user's track plays over the night sound with its own volume, stops, and outlives the panel. */
  @Test
  public void premiumTrack() throws Exception {
    // An acknowledged purchase with purchaseState 1 is added before launch, so the activity starts
    // as premium.
    BillingClient.addPurchase(new Purchase("{\"productId\":\"it.mm.android.relaxnight.premium\",\"purchaseState\":1,\"acknowledged\":true,\"purchaseToken\":\"t\",\"orderId\":\"o\"}", "sig"));
    MainActivity a = (MainActivity) AppStart.launch();
    assertTrue(MainActivity.premiumManager.isPremium());
    click(a, R.id.btnMusic);
    for (int id : new int[]{R.id.backgroundSecondaryButtons, R.id.btnNocturne, R.id.btnStressRelief, R.id.btnEventide, R.id.btnDeepSerenity}) {
      assertEquals(View.VISIBLE, visibility(a, id));
    }
    click(a, R.id.btnPlayStop);
    click(a, R.id.btnNocturne);
    // The same SparseArray instance is read again after later clicks, so later asserts see the
    // service's live map. The 2 entries here are the night sound and the nocturne track.
    SparseArray<SoundPlayer> players = MainActivity.soundsService.getPlayers();
    assertEquals(2, players.size());
    SeekBar sb = a.findViewById(R.id.sbNocturne);
    assertEquals(View.VISIBLE, sb.getVisibility());
    assertEquals(View.VISIBLE, visibility(a, R.id.txtNocturne));
    // Moving the slider to 20 must set the nocturne player, keyed by its raw resource id, to
    // volume 20.
    sb.setProgress(20);
    assertEquals(20, players.get(R.raw.nocturne).getVolume());
    click(a, R.id.btnNocturne);
    assertNull(players.get(R.raw.nocturne));
    assertEquals(View.GONE, sb.getVisibility());
    // Restarts the track so that closing the panel can be shown to leave it playing and to keep
    // the Music button in its on state.
    click(a, R.id.btnNocturne);
    click(a, R.id.ivCloseSecondaryButtons);
    assertEquals(View.GONE, visibility(a, R.id.backgroundSecondaryButtons));
    assertNotNull(players.get(R.raw.nocturne));
    assertEquals(R.drawable.shape_btn_timer_on, shadowOf(a.findViewById(R.id.btnMusic).getBackground()).getCreatedFromResId());
  }

  /** Job 10: for a base user a locked track offers a rewarded video, a rewarded track plays. */
  @Test
  public void lockedAndRewardedTracks() {
    // A reward stored with the current time unlocks nocturne only, so eventide stays locked for
    // this base user.
    new AppSettings(RuntimeEnvironment.getApplication()).setRewardSound("nocturne", System.currentTimeMillis());
    MainActivity a = (MainActivity) AppStart.launch();
    assertFalse(MainActivity.premiumManager.isPremium());
    click(a, R.id.btnMusic);
    click(a, R.id.btnEventide);
    AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(d.isShowing());
    assertEquals(a.getString(R.string.label_watch_video), d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    // Tapping a locked track only opens the offer dialog; no player is created.
    assertEquals(0, MainActivity.soundsService.getPlayers().size());
    click(a, R.id.btnNocturne);
    assertNotNull(MainActivity.soundsService.getPlayers().get(R.raw.nocturne));
  }
}
