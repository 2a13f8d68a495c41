/*
 * Runs as a bound Android service that loops ambient audio: a main preset track, an optional
 * secondary track, and a sleep timer that fades both out and then stops the service. Below
 * Honeycomb the main track plays through a MediaPlayer, otherwise through Engine, and most methods
 * branch on legacyMode. Binding installs a phone listener that pauses sound while a call rings.
 * Foreground status is reached by reflection. Levels run 0 to 100: MediaPlayer paths map them
 * through toGain, while Engine gets level/100.
 */
package it.mm.android.relaxnight;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import it.mm.android.relaxengine.Engine;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class RelaxService extends Service {
  /**
   * Fixed once in onCreate.
   */
  private boolean legacyMode = false;
  /**
   * playing starts false and only togglePlayback changes it, so playPreset stays silent until
   * playback is toggled on.
   */
  private boolean playing = false, timerSet = false;
  /**
   * Lets the idle state resume sound only after a ring, not, for example, when an outgoing call
   * ends.
   */
  private boolean interruptedByCall = false;
  /**
   * The two levels drive the sleep-timer fade; playPreset does not update them.
   */
  private int presetIndex, mainLevel, secondaryLevel;
  private MediaPlayer mainPlayer, secondaryPlayer;
  private int notificationId = 0;
  private Timer sleepTimer = null;
  private TelephonyManager telephony;
  private PhoneStateListener phoneListener;
  
  private NotificationManager notificationManager;
  /**
   * After onCreate either both are non-null or setForegroundMethod is set instead.
   */
  private Method startForegroundMethod, stopForegroundMethod;
  private Method setForegroundMethod;
  
  private static final Class<?>[] SET_FOREGROUND_SIG = new Class[] {
	  boolean.class
  };
  private static final Class<?>[] START_FOREGROUND_SIG = new Class[] {
      int.class, Notification.class
  };
  private static final Class<?>[] STOP_FOREGROUND_SIG = new Class[] {
      boolean.class
  };
  
  private Object[] setForegroundArgs = new Object[1];
  private Object[] startForegroundArgs = new Object[2];
  private Object[] stopForegroundArgs = new Object[1];
  
  /**
   * Indexed directly by playSecondary, so only indexes 0 to 3 are valid there.
   */
  private int[] presetTrackIds = new int[] {
       R.raw.nocturne,
       R.raw.stress_relief,
       R.raw.eventide,
       R.raw.deep_serenity,
  };
  
  private Engine engine;
  
  private void startMainPlayer(float gain) {
	  if(mainPlayer != null) {
		  mainPlayer.stop();
	      mainPlayer.release();
    }

    // create returns null on failure; the null checks below and elsewhere then skip the player.
    mainPlayer = MediaPlayer.create(this, getResourceForPreset(presetIndex));
    if (mainPlayer != null) {
    	mainPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
    	mainPlayer.setLooping(true);
    	mainPlayer.setVolume(gain, gain);
    	if(playing) {
    		mainPlayer.start();
    	}
    }
  }
  
  /**
   * Reflection failures are swallowed, so a failed foreground call is simply ignored.
   */
  private void invokeSafely(Method method, Object[] args) {
	  try {
		  method.invoke(this, args);
	  } catch (InvocationTargetException e) { }
	  catch (IllegalAccessException e) { }
  }

  private final IBinder binder = new LocalBinder();
  
  public class LocalBinder extends Binder {
    RelaxService getService() {
      return RelaxService.this;
    }
  }
  
  /**
   * Stops any running engine, then reuses it or creates it once; a level of 75 becomes volume
   * 0.75.
   */
  private void startEngine(int volLevel) {
    if (engine != null) {
      engine.stop();
    }
    
    int resource = getResourceForPreset(presetIndex);
    if (engine != null) {
      engine.setVolume(volLevel / 100f);
      if(playing) {
        // Busy-waits on the calling thread, without sleep or timeout, until engine.ready is set
        // after the stop.
        while(!engine.ready) {}
    	engine.play(resource);
      }
    } else {
      engine = new Engine(this);
      engine.setVolume(volLevel / 100f);
      if(playing) {
    	engine.play(resource);
      }
    }
  }
  
  private int getResourceForPreset(int presetIndex) {
    // Index 0 and any index outside 1 to 13 use this default.
    int resource = R.raw.carillon_brahms_grilli_estate;
    switch(presetIndex) {
      case 1 :
        resource = R.raw.rane;
        break;
      case 2 :
        resource = R.raw.grilli;
        break;
      case 3 :
        resource = R.raw.cavallette_rane;
        break;
      case 4 :
        resource = R.raw.pioggia_notte;
        break;
      case 5 :
        resource = R.raw.carillon_grilli;
        break;
      case 6 :
        resource = R.raw.barca_notte;
        break;
      case 7 :
        resource = R.raw.grilli_notte;
        break;
      case 8 :
        resource = R.raw.grilli_estate;
        break;
      case 9 :
        resource = R.raw.campfire_beach;
        break;
      case 10 :
        resource = R.raw.cavallette_albero;
        break;
      case 11 :
        resource = R.raw.cavalletta_tenda;
        break;
      case 12 : 
        resource = R.raw.mare;
        break;
      case 13 :
        resource = R.raw.cavalletta_erba;
        break;
    }
    return resource;
  }
  
  private void registerPhoneListener() {
	  phoneListener = new PhoneStateListener() {
		  @Override
		  public void onCallStateChanged(int state, String incomingNumber) {
			  if (state == TelephonyManager.CALL_STATE_RINGING) {
		           interruptedByCall = true;
		           if (legacyMode) {
		             // Engine is stopped even when not playing; the legacy player is paused only
		             // while playing.
		             if(playing && mainPlayer != null) {
		               mainPlayer.pause();
		             }
		           } else if(engine != null) {
		             engine.stop();
		           } 
		           if (secondaryPlayer != null) {
		        	   secondaryPlayer.pause();
		           }
		        }
		        else if(state == TelephonyManager.CALL_STATE_IDLE && interruptedByCall) {
		          // Engine restarts from the preset resource, and the secondary player restarts
		          // even if the fade had paused it.
		          if (legacyMode) {
		            if (playing && mainPlayer != null) {
		              mainPlayer.start();
		            }
		          } else if (engine != null && playing) {
		            engine.play(getResourceForPreset(presetIndex));
		          }
		          if (secondaryPlayer != null) {
		        	  secondaryPlayer.start();
		          }
		          interruptedByCall = false;
		        }
		        
		        super.onCallStateChanged(state, incomingNumber);
		  	}
	  };
	  telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	  if(telephony != null) {
		  telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
	  }
  }
  
  private void unregisterPhoneListener() {
	  if(telephony != null) {
		  telephony.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
	  }
  }
  
  /**
   * Shifts both levels by delta and clamps only at 0; adjustFade(0) just reapplies them. mainLevel
   * 3 with delta -1 gives 2.
   */
  private void adjustFade(int delta) {
    mainLevel += delta;
    secondaryLevel += delta;
    if (mainLevel < 0) {
      mainLevel = 0;
    }
    if (secondaryLevel < 0) {
      secondaryLevel = 0;
    }
   
    float gainS = toGain(secondaryLevel);
    if (gainS < 0) {
      gainS = 0f;
    }
    if (secondaryPlayer != null) {
    	secondaryPlayer.setVolume(gainS, gainS);
    }
    
    if (legacyMode) {
      float gainM = toGain(mainLevel);
      if (gainM < 0) {
        gainM = 0f;
      }
      if (mainPlayer != null) {
        mainPlayer.setVolume(gainM, gainM);
      }
    } else {
      // Linear here: level 50 gives Engine 0.5, against about 0.15 through toGain.
      float volLevel = mainLevel / 100f;
      if (engine != null) {
        engine.setVolume(volLevel);
      }
    }
  }
  
  @Override
  public IBinder onBind(Intent intent) {
	registerPhoneListener();
    return binder;
  }
  
  @Override
  public void onCreate() {
    int sdkVersion = Build.VERSION.SDK_INT;
    legacyMode = (sdkVersion < Build.VERSION_CODES.HONEYCOMB);
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // If either startForeground or stopForeground is missing, both are dropped and setForeground
    // is tried; without it, creation fails.
    try {
        startForegroundMethod =
            getClass().getMethod("startForeground", START_FOREGROUND_SIG);
        stopForegroundMethod =
            getClass().getMethod("stopForeground", STOP_FOREGROUND_SIG);
    } catch (NoSuchMethodException e) {
        stopForegroundMethod = startForegroundMethod = null;
        try {
        	setForegroundMethod =
            getClass().getMethod("setForeground", SET_FOREGROUND_SIG);
        } catch (NoSuchMethodException ex) {
        	throw new IllegalStateException(
                    "OS doesn't have Service.startForeground OR Service.setForeground!");
        }
    }
  }
  
  @Override
  public void onDestroy() {
    if(notificationId != 0) {
      stopForegroundNotification(notificationId);
    }
    unregisterPhoneListener();
    if(sleepTimer != null) {
      sleepTimer.cancel();
      sleepTimer.purge();
      sleepTimer = null;
    }
    if(mainPlayer != null) {
      mainPlayer.stop();
      mainPlayer.release();
    }
    if (secondaryPlayer != null) {
    	secondaryPlayer.release();
    	secondaryPlayer = null;
    }
    if(engine != null) {
      engine.stop();
    }
  }
  
  @Override
  public boolean onUnbind(Intent intent) {
    return super.onUnbind(intent);
  }
  
  /**
   * Maps a level from 0 to 100 onto a gain from 0 to 1 on a log curve. For example, 0 gives 0, 50
   * gives 1 - ln50/ln100 ≈ 0.15, 90 gives 0.5, and 99 and 100 give 1.
   */
  protected float toGain(int value) {
    // max(1, ...) keeps the logarithm's argument at least 1, so levels of 99 and above, even over
    // 100, give 1 rather than infinity or NaN.
    return 1 - (float) Math.log(Math.max(1, 100 - value)) / (float) Math.log(100);
  }
  
  /**
   * The level goes to toGain for MediaPlayer or level/100 for Engine; the fade's mainLevel field
   * is not changed.
   */
  protected void playPreset(int presetIndex, int mainLevel) {
	  this.presetIndex = presetIndex;
	  if(legacyMode) {
		  startMainPlayer(toGain(mainLevel));
	  } else {
		  startEngine(mainLevel);
	  }
  }
  
  /**
   * Shares the service lock with playSecondary and the fade task, so a release cannot interleave
   * with a fade tick.
   */
  protected synchronized void releaseSecondary() {
	  if(secondaryPlayer != null) {
		  secondaryPlayer.release();
		  secondaryPlayer = null;
	  }
  }
  
  protected void setSecondaryVolume(int level) {
	  float secGain = toGain(level);
	  if(secondaryPlayer != null) {
		  secondaryPlayer.setVolume(secGain, secGain);
	  }
  }
  
  /**
   * A paused secondary player still counts as running.
   */
  protected boolean isSecondaryStopped() {
	  return secondaryPlayer == null;
  }
  
  protected boolean isTimerSet() {
    return timerSet;
  }
  
  /**
   * Returns the new state; with Engine the flag flips only if an engine exists, while the legacy
   * path flips it even without a player.
   */
  protected boolean togglePlayback() {
    if (legacyMode) {
      if(playing) {
        if(mainPlayer != null) {
          mainPlayer.pause();
        }
        playing = false;
      } else {
        if(mainPlayer != null) {
           mainPlayer.start();
        }
        playing = true;
      }
    } else {
      if(playing) {
    	if (engine != null) {
    	  engine.stop();
    	  // Waits until the engine reports ready again before clearing the flag.
    	  while(!engine.ready) {}
    	  playing = false;
    	}
        
      } else {
        if(engine != null) {
          engine.play(getResourceForPreset(presetIndex));
          playing = true;
        }
      }
    }
    return playing;
  }
  
  /**
   * Applies both levels at once via adjustFade(0); when time is positive, a task then lowers each
   * by 1 every delay milliseconds until both reach 0.
   */
  protected void startWithSleepTimer(int time, int mainLevel, int secLevel) {
    timerSet = true;
    this.mainLevel = mainLevel;
    this.secondaryLevel = secLevel;
    adjustFade(0);
    if(time > 0) {
      sleepTimer = new Timer(true);
      TimerTask sleeper = new TimerTask() {
        @Override
        public void run() {
          // Runs on the timer's daemon thread, not the main thread, holding the lock that
          // releaseSecondary and playSecondary take.
          synchronized (RelaxService.this) {
          adjustFade(-1);
          // After main reaches 0, pause and stop repeat on every later tick until the secondary
          // also reaches 0.
          if(RelaxService.this.mainLevel == 0) {
            if (mainPlayer != null) {
            	mainPlayer.pause();
            }
            if (engine != null) {
            	engine.stop();
            }
          }
          if(secondaryLevel == 0 && secondaryPlayer != null) {
        	  secondaryPlayer.pause();
          }
          if(RelaxService.this.mainLevel == 0 && secondaryLevel == 0) {
            // The timer is cancelled in onDestroy.
            stopSelf();
          }
          }
        }
      };
      // One step per delay, so the larger level reaches 0 after about time ms: time 60000 with
      // levels 80 and 50 gives delay 750, fading main out in 60 s and secondary in 37.5 s. max(1,
      // ...) avoids dividing by zero.
      int delay = time / Math.max(1, Math.max(this.mainLevel, secondaryLevel));
      // Integer division yields 0 when time is below the larger level, e.g. 50 / 80, and Timer
      // rejects a zero period.
      if(delay == 0) {
        delay = 1;
      }
      sleepTimer.schedule(sleeper, delay, delay);
    }
  }
  
  protected int[] getPresetTrackIds() {
	return presetTrackIds;
  }
  
  /**
   * Starts immediately, regardless of the playing flag.
   */
  protected synchronized void playSecondary(int index, int volume) {
	  float vol = toGain(volume);
	  if (secondaryPlayer != null) {
		  secondaryPlayer.release();
		  secondaryPlayer = null;
	  }
	  
	  secondaryPlayer = MediaPlayer.create(this, presetTrackIds[index]);
	  if (secondaryPlayer != null) {
		  secondaryPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
		  secondaryPlayer.setLooping(true);
		  secondaryPlayer.setVolume(vol, vol);
		  secondaryPlayer.start();
	  }
  }
  
  protected void setMainVolume(int volume) {
	  if (legacyMode) {
		  float gain = toGain(volume);
		  if(mainPlayer != null) {
			  mainPlayer.setVolume(gain, gain);
		  }
	  } else {
      float volLevel = volume / 100f;
      if(engine != null) {
    	engine.setVolume(volLevel);
      }
	  }
  }
  
  protected void startForegroundNotification(int id, Notification notification) {
	    // If we have the new startForeground API, then use it.
	    notificationId = id;
	    if (startForegroundMethod != null) {
	        startForegroundArgs[0] = id;
	        startForegroundArgs[1] = notification;
	        invokeSafely(startForegroundMethod, startForegroundArgs);
	        return;
	    }
	    // Fall back on the old API.
	    setForegroundArgs[0] = Boolean.TRUE;
	    invokeSafely(setForegroundMethod, setForegroundArgs);
	    notificationManager.notify(id, notification);
	}
  protected void stopForegroundNotification(int id) {
	  // Tests the stored id; the argument matters only to the old path's cancel.
	  if (notificationId != 0) {
	       
	      // If we have the new stopForeground API, then use it.
	      if (stopForegroundMethod != null) {
	          // TRUE also removes the notification.
	          stopForegroundArgs[0] = Boolean.TRUE;
	          invokeSafely(stopForegroundMethod, stopForegroundArgs);
	          return;
	      }
	      
	      // Fall back on the old API, cancelling before changing the
	      // foreground state.
	      notificationManager.cancel(id);
	      setForegroundArgs[0] = Boolean.FALSE;
	      invokeSafely(setForegroundMethod, setForegroundArgs);
	  }
  }
}
