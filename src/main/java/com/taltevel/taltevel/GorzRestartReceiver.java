/*
 * Handles the restart alarm set by CrashRecovery.recordCrash. It first clears the pending restart
 * time, then starts GorzVpnService with CRASH_RESTART, but only if there is something to restore
 * and the service is not already running. When the start fails it posts the crash notice in its
 * gave-up form.
 */
package com.taltevel.taltevel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class GorzRestartReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null || !"com.taltevel.taltevel.CRASH_RESTART".equals(intent.getAction())) {
            return;
        }
        Context applicationContext = context.getApplicationContext();
        boolean killSwitch = false;
        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("gorz_vpn_prefs", Context.MODE_PRIVATE);
        // Cleared before any early return, so the stored record never shows a restart that has
        // already fired.
        sharedPreferences.edit().putLong("crash_restart_at_ms", 0L).apply();
        String lastTransport = sharedPreferences.getString("last_transport", null);
        try {
            killSwitch = applicationContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).getBoolean("flutter.kill_switch", false);
        } catch (Exception unused) {
        }
        if ((lastTransport == null || lastTransport.length() == 0) && !killSwitch) {
            return;
        }
        // A service that is already running, for example after a manual reconnect, is left alone.
        if (GorzVpnService.Companion.isRunning()) {
            return;
        }
        Intent restart = new Intent(applicationContext, GorzVpnService.class);
        restart.setAction("CRASH_RESTART");
        try {
            applicationContext.startForegroundService(restart);
        } catch (Exception e) {
            // gaveUp is true here because the automatic restart was attempted and failed.
            CrashRecovery.showCrashNotification(applicationContext, killSwitch, true);
        }
    }
}
