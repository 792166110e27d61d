/*
 * Static pass-throughs that each forward one platform call that takes a notification channel id or
 * a flags or behavior argument: the notification builder and channel constructors, flagged
 * receiver registration on the activity, and stopForeground with a behavior constant. These
 * overloads exist only on newer Android API levels, so callers reach them through this one class.
 */
package ru.velvirel.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class NewerApiCalls {
    public static Notification.Builder notificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static NotificationChannel notificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static Intent registerReceiver(MainActivity activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    public static void stopForeground(StandaloneVpnService service, int notificationBehavior) {
        service.stopForeground(notificationBehavior);
    }
}
