package com.taltevel.taltevel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

public final class GorzRestartReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Any other action is ignored.
        if (!Intrinsics.areEqual(intent == null ? null : intent.getAction(), "com.taltevel.taltevel.CRASH_RESTART")) {
            if (intent == null) {
                return;
            }
            intent.getAction();
            return;
        }
        Context applicationContext = context.getApplicationContext();
        boolean z = false;
        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("gorz_vpn_prefs", 0);
        // Clear the recorded restart time first, so it is reset even when this receiver then
        // returns early.
        sharedPreferences.edit().putLong("crash_restart_at_ms", 0L).apply();
        String string = sharedPreferences.getString("last_transport", null);
        try {
            z = applicationContext.getSharedPreferences("FlutterSharedPreferences", 0).getBoolean("flutter.kill_switch", false);
        } catch (Exception unused) {
        }
        if ((string == null || string.length() == 0) && !z) {
            return;
        }
        // Skip when the service is already up, to avoid a second start.
        if (GorzVpnService.Companion.isRunning()) {
            return;
        }
        Context applicationContext2 = applicationContext.getApplicationContext();
        Intent intent2 = new Intent(applicationContext2, GorzVpnService.class);
        intent2.setAction("CRASH_RESTART");
        try {
            applicationContext2.startForegroundService(intent2);
        } catch (Exception e) {
            e.getMessage();
            // gaveUp is true because no further automatic restart follows this failure.
            CrashRecovery.showCrashNotification(applicationContext, z, true);
        }
    }
}
