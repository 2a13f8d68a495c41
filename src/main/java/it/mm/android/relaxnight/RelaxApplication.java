/*
 * Application subclass that sets up ads, fonts, notifications and analytics when the process
 * starts. onCreate initializes Mobile Ads, sets its app volume and creates an AppOpenManager only
 * when the stored is_premium flag is false and AdsRemovalCheck.isAmazonStore() returns false. It
 * then installs a ViewPump interceptor that gives views a default font, creates the notification
 * channel and stores the FirebaseAnalytics instance used by logSelectContent, which other classes
 * call.
 */
package it.mm.android.relaxnight;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import it.mm.android.relaxnight.store.AdsRemovalCheck;
import it.mm.android.relaxnight.audio.VolumeUtils;

public class RelaxApplication extends androidx.multidex.MultiDexApplication {
   private static FirebaseAnalytics analytics;

   private void createDefaultNotificationChannel() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         CharSequence channelName = this.getString(R.string.channel_name);
         // Channels exist only on API 26 and up. The id is "default".
         NotificationChannel channel = new NotificationChannel("default", channelName, NotificationManager.IMPORTANCE_LOW);
         NotificationManager manager = this.getSystemService(NotificationManager.class);
         // When the manager is null, the channel is simply not created.
         if (manager != null) {
            manager.createNotificationChannel(channel);
         }
      }

   }

   private float getDefaultVolume() {
      // Volume 50 is converted by VolumeUtils.toLogVolume, and onCreate passes the result to MobileAds.setAppVolume.
      return VolumeUtils.toLogVolume(50);
   }

   public static void logSelectContent(String contentType, String itemId) {
      // analytics stays null until the end of onCreate, so any earlier call is dropped without
      // logging.
      if (analytics != null) {
         Bundle params = new Bundle();
         params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
         // An itemId of 100 or more characters is cut to its first 99. Example: a 150-character
         // string keeps indices 0 to 98. A null itemId throws NullPointerException here.
         if (itemId.length() < 100) {
            params.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
         } else {
            params.putString(FirebaseAnalytics.Param.ITEM_ID, itemId.substring(0, 99));
         }

         analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
      }
   }

   @SuppressLint({"MissingPermission"})
   public void onCreate() {
      super.onCreate();
      // Reads is_premium from the default shared preferences, false when unset.
      boolean isPremium = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getBoolean("is_premium", false);
      boolean adsRemoved = (new AdsRemovalCheck(this.getApplicationContext())).isAmazonStore();
      if (!isPremium && !adsRemoved) {
         // The completion listener does nothing, and the AppOpenManager is created without waiting
         // for initialization to finish.
         MobileAds.initialize(this.getApplicationContext(), new OnInitializationCompleteListener() {
            public void onInitializationComplete(InitializationStatus status) {
            }
         });
         MobileAds.setAppVolume(this.getDefaultVolume());
         // No reference is kept; the instance stays reachable through the lifecycle registrations
         // its constructor makes.
         new AppOpenManager(this);
      }

      ViewPump.Builder builder = ViewPump.builder();
      // Views get the bundled Avalon font by default, and the fontPath attribute can choose
      // another.
      CalligraphyConfig config = (new CalligraphyConfig.Builder()).setDefaultFontPath("fonts/Avalon.ttf").setFontAttrId(R.attr.fontPath).build();
      builder.addInterceptor(new CalligraphyInterceptor(config));
      ViewPump.init(builder.build());
      this.createDefaultNotificationChannel();
      // Assigned last, so logSelectContent does nothing until onCreate reaches this point.
      analytics = FirebaseAnalytics.getInstance(this.getApplicationContext());
   }
}
