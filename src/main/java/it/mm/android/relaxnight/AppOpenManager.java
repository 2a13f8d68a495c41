/*
 * Tries to show an app-open ad whenever the app process comes to the foreground, and starts a load
 * when no fresh ad is ready. The constructor registers for activity callbacks, which track the
 * current activity, and for the process lifecycle, whose ON_START calls onStart. onStart gates on
 * MainActivity and the settings flags, then showAdIfAvailable either shows the cached ad or calls
 * fetchAd. A cached ad stays usable for four hours after loadTime. The static isShowingAd flag
 * stops both showing and loading while an ad is on screen.
 */
package it.mm.android.relaxnight;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {
   /**
    * Null until a load succeeds, and set back to null when a shown ad is dismissed.
    */
   private AppOpenAd appOpenAd = null;
   private AppOpenAd.AppOpenAdLoadCallback loadCallback;
   private final RelaxApplication application;
   private Activity currentActivity;
   /**
    * Time of the last successful load in epoch milliseconds, or 0 before any load.
    */
   private long loadTime = 0L;
   /**
    * Static, so it is shared by all instances. Set when an ad appears on screen and cleared when
    * it is dismissed.
    */
   private static boolean isShowingAd = false;

   public AppOpenManager(RelaxApplication app) {
      this.application = app;
      this.application.registerActivityLifecycleCallbacks(this);
      // Registers as an observer of the process lifecycle, whose ON_START events reach onStart.
      ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
   }

   private void fetchAd(boolean personalized) {
      // Does nothing while a fresh ad is cached. An ad older than four hours counts as
      // unavailable, so a new load runs and its result replaces the old ad.
      if (!this.isAdAvailable()) {
         this.loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
            public void onAdFailedToLoad(LoadAdError error) {
               super.onAdFailedToLoad(error);
               // A failed load is only logged. The next onStart without a fresh ad starts another
               // load.
               RelaxApplication.logSelectContent("errors_admob", "AppOpen (load) - code: " + error.getCode() + " - " + error.getMessage());
            }

            public void onAdLoaded(AppOpenAd ad) {
               super.onAdLoaded(ad);
               AppOpenManager.this.appOpenAd = ad;
               // Stamping the time on success is what starts the four-hour freshness window.
               AppOpenManager.this.loadTime = (new Date()).getTime();
            }
         };
         AdRequest request = this.createAdRequest(personalized);
         AppOpenAd.load(this.application, "ca-app-pub-0000000000000000/0000000000", request, 1, this.loadCallback);
      }
   }

   private AdRequest createAdRequest(boolean personalized) {
      AdRequest request;
      // The two request kinds differ only in the npa extras bundle attached for AdMobAdapter.
      if (personalized) {
         request = (new AdRequest.Builder()).build();
      } else {
         // Non-personalized ads
         Bundle extras = new Bundle();
         extras.putString("npa", "1");
         AdRequest.Builder builder = new AdRequest.Builder();
         builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
         request = builder.build();
      }

      return request;
   }

   private boolean isAdAvailable() {
      // Example: an ad loaded 3 hours ago is available, while one loaded 5 hours ago is not, even
      // though appOpenAd is still set.
      return this.appOpenAd != null && this.wasLoadedWithinHours(4L);
   }

   public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
   }

   public void onActivityStarted(Activity activity) {
      // Started and resumed both record the activity, so showAdIfAvailable has one to display
      // over.
      this.currentActivity = activity;
   }

   public void onActivityResumed(Activity activity) {
      this.currentActivity = activity;
   }

   public void onActivityPaused(Activity activity) {
   }

   public void onActivityStopped(Activity activity) {
   }

   public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
   }

   public void onActivityDestroyed(Activity activity) {
      // Cleared on any activity's destroy, even one other than the recorded activity. onStart then
      // skips ads until another activity starts.
      this.currentActivity = null;
   }

   @OnLifecycleEvent(Lifecycle.Event.ON_START)
   public void onStart() {
      // Ads appear only over MainActivity, and only when appSettings.isPremium() and
      // amazonChecker.isAmazonStore() are both false. The personalization setting chooses the
      // request type for any load this triggers.
      if (this.currentActivity != null && this.currentActivity instanceof MainActivity && !MainActivity.appSettings.isPremium() && !MainActivity.amazonChecker.isAmazonStore()) {
         this.showAdIfAvailable(MainActivity.appSettings.isAdPersonalized());
      }

   }

   private void showAdIfAvailable(boolean personalized) {
      // The show branch needs a fresh cached ad and no ad already on screen.
      if (!isShowingAd && this.isAdAvailable()) {
         FullScreenContentCallback callback = new FullScreenContentCallback() {
            public void onAdDismissedFullScreenContent() {
               // Clearing the cached ad on dismissal makes the next onStart load a new one instead
               // of reusing this one.
               AppOpenManager.this.appOpenAd = null;
               AppOpenManager.isShowingAd = false;
            }

            public void onAdFailedToShowFullScreenContent(AdError error) {
               RelaxApplication.logSelectContent("errors_admob", "AppOpen (show) - code: " + error.getCode() + " - " + error.getMessage());
            }

            public void onAdShowedFullScreenContent() {
               AppOpenManager.isShowingAd = true;
            }
         };
         this.appOpenAd.setFullScreenContentCallback(callback);
         // currentActivity is the MainActivity that onStart just checked.
         this.appOpenAd.show(this.currentActivity);
      } else if (!isShowingAd) {
         this.fetchAd(personalized);
      }

   }

   // A loaded ad is only used within the given number of hours
   private boolean wasLoadedWithinHours(long hours) {
      long elapsed = (new Date()).getTime() - this.loadTime;
      // Four hours is 4 × 3,600,000 = 14,400,000 ms, and elapsed must be strictly below it.
      return elapsed < hours * 3600000L;
   }
}
