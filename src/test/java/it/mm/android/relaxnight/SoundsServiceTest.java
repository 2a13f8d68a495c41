/*
 * Unit tests of the player service under Robolectric, driving SoundsService straight from a
 * service controller and not through an activity. Each test creates the service fresh, adds
 * players keyed by raw sound id with a volume, and checks volumes, the playing state (through
 * PlaybackTest.playing), the paused flag and the notification count. Work the service posts to the
 * main looper runs only when the test idles it. waitFor polls in real time while idling between
 * polls, because the sleep timer needs real time to pass before its steps show. tearDown drains
 * the looper before destroying the service.
 */
package it.mm.android.relaxnight;

import static it.mm.android.relaxnight.PlaybackTest.playing;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import it.mm.android.relaxnight.audio.SoundPlayer;
import it.mm.android.relaxnight.audio.SoundsService;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SoundsServiceTest {

  private static final int A = R.raw.rane, B = R.raw.mare, C = R.raw.grilli;
  private final Application app = RuntimeEnvironment.getApplication();
  private ServiceController<SoundsService> controller;
  private SoundsService s;

  @Before
  public void setUp() {
    // A fresh AppSettings on MainActivity's static field for every test, set before create() on
    // the next line.
    MainActivity.appSettings = new AppSettings(app);
    controller = Robolectric.buildService(SoundsService.class).create();
    s = controller.get();
  }

  @After
  public void tearDown() throws Exception {
    // Drains queued work first, so the service is destroyed only after whatever the test left
    // posted has run.
    shadowOf(Looper.getMainLooper()).idle();
    controller.destroy();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static boolean waitFor(BooleanSupplier done, int ms) throws InterruptedException {
    // Makes at most ms / 5 polls: 250 gives 50 sleeps of 5 ms, and the loop stops early once done
    // holds.
    for (int i = 0; i < ms / 5 && !done.getAsBoolean(); i++) {
      Thread.sleep(5);
      idle();
    }
    // Checks once more after the loop, so a timeout returns false and the assertTrue around the
    // call fails.
    return done.getAsBoolean();
  }

  private int notifications() {
    // Counts the notifications the shadow NotificationManager is currently showing.
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
  }

  /** Rule: the sleep timer fades every player one level per period down to 0, never below. */
  @Test
  public void sleepTimerFades() throws Exception {
    // Volumes 1 and 8 test both the step and the floor: the first step takes 8 to 7 and 1 to 0,
    // and later steps must keep the quiet player at 0.
    s.addPlayer(Math.min(A, B), 1);
    s.addPlayer(Math.max(A, B), 8);
    SoundPlayer quiet = s.getPlayers().get(Math.min(A, B)), loud = s.getPlayers().get(Math.max(A, B));
    shadowOf(Looper.getMainLooper()).idle();
    s.startSleepTimer(400);
    assertTrue(s.isTimerActive());
    // Waits only for the first step, then checks that both players moved by exactly one level.
    assertTrue(waitFor(() -> loud.getVolume() < 8, 250));
    assertEquals(7, loud.getVolume());
    assertEquals(0, quiet.getVolume());
    assertTrue(waitFor(() -> loud.getVolume() == 0, 1000));
    // Lets more time pass after the loud player reaches 0, to show that later steps push neither
    // volume below 0.
    Thread.sleep(150);
    idle();
    assertEquals(0, loud.getVolume());
    assertEquals(0, quiet.getVolume());
    s.cancelTimer();
    assertFalse(s.isTimerActive());
    // After cancelTimer a volume that is set must stay at 5, so no fade step is still running.
    loud.setVolume(5);
    Thread.sleep(150);
    idle();
    assertEquals(5, loud.getVolume());
  }

  /** Rule: replacePlayer swaps only a loaded sound, and keeps the new one paused while paused. */
  @Test
  public void replacePlayer() throws Exception {
    s.addPlayer(A, 30);
    // B is not loaded, so nothing changes: one player remains and C is not added.
    s.replacePlayer(B, C, 40);
    assertEquals(1, s.getPlayers().size());
    assertNull(s.getPlayers().get(C));
    shadowOf(Looper.getMainLooper()).idle();
    // The service is not paused here, so the B that replaces A starts playing at the new volume
    // 40.
    s.replacePlayer(A, B, 40);
    assertNull(s.getPlayers().get(A));
    assertEquals(40, s.getPlayers().get(B).getVolume());
    assertTrue(playing(s.getPlayers().get(B)));
    // pause(true) sets the paused flag, which replacePlayer then follows, so the new C stays
    // stopped.
    s.pause(true);
    shadowOf(Looper.getMainLooper()).idle();
    s.replacePlayer(B, C, 20);
    assertFalse(playing(s.getPlayers().get(C)));
  }

  /** Rules: pause(false)/resume(false) keep isPaused; removing the last player drops the notification. */
  @Test
  public void pauseFlagAndLastPlayer() throws Exception {
    s.addPlayer(A, 30);
    s.addPlayer(B, 30);
    shadowOf(Looper.getMainLooper()).idle();
    s.pause(false);
    assertFalse(playing(s.getPlayers().get(A)));
    assertFalse(s.isPaused());
    s.resume(false);
    assertTrue(playing(s.getPlayers().get(B)));
    assertFalse(s.isPaused());
    shadowOf(Looper.getMainLooper()).idle();
    // With B still loaded, the notification stays; it goes only when B, the last player, is
    // removed.
    s.removePlayer(A);
    assertEquals(1, notifications());
    s.removePlayer(B);
    assertEquals(0, notifications());
  }
}
