/*
 * Robolectric tests of the sleep-timer dialog on MainActivity, which is started through
 * AppStart.launch. open clicks the timer button and returns the newest AlertDialog; ok can switch
 * it to stop-time mode, then sets the TimePicker and presses the positive button. secondsLeft
 * reads back the countdown label. Looper time moves on with idleFor, so the countdown and the fade
 * run on the fake clock. The preferences timer_minutes and timer_duration_mode keep the last
 * choice from one dialog to the next, and tearDown clicks the button again while the countdown
 * shows, which cancels a running timer.
 */
package it.mm.android.relaxnight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {

  /**
   * The default SharedPreferences of the app; the tests seed the dialog's stored choice here and
   * read back what OK saved.
   */
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

  private MainActivity a;

  @After
  public void tearDown() {
    if (a.findViewById(R.id.tvTimer).getVisibility() == View.VISIBLE) {
      a.findViewById(R.id.btnTimer).performClick();
    }
  }

  private static void idle(long seconds) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  private static AlertDialog open(MainActivity a) {
    a.findViewById(R.id.btnTimer).performClick();
    // Runs pending main-looper work without moving the clock, so the dialog is showing before it
    // is fetched.
    idle(0);
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  private static void ok(AlertDialog d, boolean stopTime, int h, int m) {
    if (stopTime) {
      d.findViewById(R.id.tvStopTime).performClick();
    }
    TimePicker tp = d.findViewById(R.id.timerPicker);
    tp.setHour(h);
    tp.setMinute(m);
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle(0);
  }

  private static long secondsLeft(MainActivity a) {
    // Splits "HH:MM:SS" into seconds: "01:30:00" gives 1 * 3600 + 30 * 60 + 0 = 5400.
    String[] t = ((TextView) a.findViewById(R.id.tvTimer)).getText().toString().split(":");
    return Long.parseLong(t[0]) * 3600 + Long.parseLong(t[1]) * 60 + Long.parseLong(t[2]);
  }

  /** Job 9: remembered dialog, countdown, fade-out at the setting's length, cancel, close at zero. */
  @Test
  public void sleepTimer() {
    // A stored 75 minutes in duration mode must reopen as 1:15, with the Duration label
    // highlighted in the btnOn color.
    prefs.edit().putInt("timer_minutes", 75).putBoolean("timer_duration_mode", true).putInt("fade_out", 30000).commit();
    a = (MainActivity) AppStart.launch();
    TextView tv = a.findViewById(R.id.tvTimer);
    AlertDialog d = open(a);
    TimePicker tp = d.findViewById(R.id.timerPicker);
    assertEquals(1, tp.getHour());
    assertEquals(15, tp.getMinute());
    assertEquals(a.getColor(R.color.btnOn), ((TextView) d.findViewById(R.id.tvDuration)).getCurrentTextColor());
    ok(d, false, 1, 30);
    assertEquals(View.VISIBLE, tv.getVisibility());
    assertEquals("01:30:00", tv.getText().toString());
    // The 1:30 just chosen is stored as 90 minutes, and duration mode stays on.
    assertEquals(90, prefs.getInt("timer_minutes", 0));
    assertTrue(prefs.getBoolean("timer_duration_mode", false));
    // The countdown stays visible, but the service's timer must start between 32 and 29 seconds
    // before the end, which brackets the 30000 fade_out setting: it is off at 5368 s and on at
    // 5371 s.
    idle(90 * 60 - 32);
    assertFalse(MainActivity.soundsService.isTimerActive());
    idle(3);
    assertTrue(MainActivity.soundsService.isTimerActive());
    // A click while the countdown runs cancels both the label and the service's fade.
    a.findViewById(R.id.btnTimer).performClick();
    assertEquals(View.GONE, tv.getVisibility());
    assertFalse(MainActivity.soundsService.isTimerActive());
    // A 1-minute duration: 61 s later the countdown has hit zero, the activity is finishing and
    // the service is unbound.
    ok(open(a), false, 0, 1);
    idle(61);
    assertTrue(a.isFinishing());
    assertFalse(MainActivity.serviceBound);
  }

  /** Job 9 rules: 0:00 starts nothing; a stop time counts the time left, rolling to tomorrow once passed. */
  @Test
  public void timerArithmetic() {
    a = (MainActivity) AppStart.launch();
    View btn = a.findViewById(R.id.btnTimer);
    // 0:00 starts nothing: the label stays GONE and the button keeps its off drawable.
    ok(open(a), false, 0, 0);
    assertEquals(View.GONE, a.findViewById(R.id.tvTimer).getVisibility());
    assertEquals(R.drawable.shape_btn_timer_off, shadowOf(btn.getBackground()).getCreatedFromResId());
    // Stop times 90 minutes after now and 90 minutes before now: the first leaves 5400 s, and the
    // second has passed, so it rolls to tomorrow and leaves 86400 - 5400 = 81000 s, within 60 s,
    // since the seconds of the current minute are dropped.
    for (int offset : new int[]{90, -90}) {
      Calendar t = Calendar.getInstance();
      t.add(Calendar.MINUTE, offset);
      int h = t.get(Calendar.HOUR_OF_DAY), m = t.get(Calendar.MINUTE);
      ok(open(a), true, h, m);
      assertEquals(offset > 0 ? 90 * 60 : 24 * 3600 - 90 * 60, secondsLeft(a), 60);
      // In stop-time mode timer_minutes holds the clock time as minutes since midnight, so 22:30
      // is stored as 1350.
      assertEquals(h * 60 + m, prefs.getInt("timer_minutes", 0));
      assertFalse(prefs.getBoolean("timer_duration_mode", true));
      // Cancels this round's timer so the next one starts from an idle button.
      btn.performClick();
    }
  }
}
