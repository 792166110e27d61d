package ru.velvirel.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

/**
 * Starts the VPN after the phone boots when the user asked for it and VPN permission is still
 * granted; without it nothing can be shown from here, so nothing starts.
 */
public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        if (AppPreferences.startOnBoot(context) && VpnService.prepare(context) == null) {
            StandaloneVpnService.start(context);
        }
    }
}
