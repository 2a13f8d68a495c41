/*
 * Forwards each received intent as a new broadcast that carries only its action, limited by
 * setPackage to this app's own receivers. The original's extras and data are not copied.
 */
package it.mm.android.relaxnight.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the notification's Pause/Play and Stop actions and hands them on to the activity's
 * receiver, registered for the same actions.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.sendBroadcast(new Intent(intent.getAction()).setPackage(context.getPackageName()));
    }
}
