package ru.velvirel.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Each method makes one platform call that exists only on newer API levels, so call it only behind
 * a matching SDK_INT check.
 */
public final class NewerApiCalls {
    public static Notification.Builder m(Context context, String str) {
        return new Notification.Builder(context, str);
    }

    public static NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static Intent m(MainActivity mainActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return mainActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static void m(StandaloneVpnService standaloneVpnService, int i) {
        standaloneVpnService.stopForeground(i);
    }
}
