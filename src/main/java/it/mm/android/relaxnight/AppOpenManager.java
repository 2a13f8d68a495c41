package it.mm.android.relaxnight;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.lifecycle.h;
import androidx.lifecycle.q;
import androidx.lifecycle.r;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.f_2;
import com.google.android.gms.ads.l;
import com.google.android.gms.ads.m;

import java.util.Date;

public class AppOpenManager implements h, Application.ActivityLifecycleCallbacks {
   private com.google.android.gms.ads.x.a appOpenAd = null;
   private com.google.android.gms.ads.x.a.a_2 loadCallback;
   private final RelaxApplication application;
   private Activity currentActivity;
   private long loadTime = 0L;
   /**
    * Static, so every instance shares it. While it is true, showAdIfAvailable neither shows nor
    * fetches.
    */
   private static boolean isShowingAd = false;

   public AppOpenManager(RelaxApplication app) {
      this.application = app;
      this.application.registerActivityLifecycleCallbacks(this);
      // Registers as an observer of r.k()'s lifecycle, whose ON_START events reach onStart.
      r.k().a().a(this);
   }

   private void fetchAd(boolean personalized) {
      // Skips loading while a held ad is still inside its freshness window.
      if (!this.isAdAvailable()) {
         this.loadCallback = new com.google.android.gms.ads.x.a.a_2() {
            public void a(m error) {
               super.a(error);
               RelaxApplication.logSelectContent("errors_admob", "AppOpen (load) - code: " + error.a() + " - " + error.c());
            }

            public void b(com.google.android.gms.ads.x.a ad) {
               super.b(ad);
               AppOpenManager.this.appOpenAd = ad;
               // Load time starts the window that wasLoadedWithinHours checks.
               AppOpenManager.this.loadTime = (new Date()).getTime();
            }
         };
         f_2 request = this.createAdRequest(personalized);
         com.google.android.gms.ads.x.a.a(this.application, "ca-app-pub-0000000000000000/0000000000", request, 1, this.loadCallback);
      }
   }

   private f_2 createAdRequest(boolean personalized) {
      Object request;
      if (personalized) {
         request = (new f_2.a()).c();
      } else {
         // Non-personalized ads
         Bundle extras = new Bundle();
         extras.putString("npa", "1");
         f_2.a builder = new f_2.a();
         builder.b(AdMobAdapter.class, extras);
         request = builder.c();
      }

      return (f_2)request;
   }

   private boolean isAdAvailable() {
      return this.appOpenAd != null && this.wasLoadedWithinHours(4L);
   }

   public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
   }

   public void onActivityStarted(Activity activity) {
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
      // Any destroyed activity clears the field, even if another activity is still started.
      this.currentActivity = null;
   }

   @q(androidx.lifecycle.e_2.b_2.ON_START)
   public void onStart() {
      // Shows only over MainActivity, and only when the user is not ad-free and amazonChecker is
      // not active.
      if (this.currentActivity != null && this.currentActivity instanceof MainActivity && !MainActivity.appSettings.isAdFree() && !MainActivity.amazonChecker.isActive()) {
         this.showAdIfAvailable(MainActivity.appSettings.isPersonalizedAdsAllowed());
      }

   }

   private void showAdIfAvailable(boolean personalized) {
      if (!isShowingAd && this.isAdAvailable()) {
         l callback = new l() {
            public void a() {
               // Drops the used ad, so a later onStart fetches a new one.
               AppOpenManager.this.appOpenAd = null;
            }

            public void b(com.google.android.gms.ads.a error) {
               RelaxApplication.logSelectContent("errors_admob", "AppOpen (show) - code: " + error.a() + " - " + error.c());
            }

            public void d() {
               AppOpenManager.isShowingAd = true;
            }
         };
         this.appOpenAd.b(callback);
         this.appOpenAd.c(this.currentActivity);
      } else if (!isShowingAd) {
         this.fetchAd(personalized);
      }

   }

   // A loaded ad is only used within the given number of hours
   private boolean wasLoadedWithinHours(long hours) {
      long elapsed = (new Date()).getTime() - this.loadTime;
      // Example: 4 hours gives 14,400,000 ms. With loadTime still 0 the elapsed time exceeds this,
      // so the result is false.
      return elapsed < hours * 3600000L;
   }
}
