package com.taltevel.taltevel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import kotlin.jvm.internal.Intrinsics;

public final class GorzBootReceiver extends BroadcastReceiver {
    /**
     * The flag z is true when VPN consent was missing. Its notice asks the user to open the app.
     * When z is false, the notice's Reconnect action resends BOOT_RESTORE to the service.
     */
    public static void showBootRestoreNotification(Context context, boolean z) {
        boolean zUiIsFarsi = GorzVpnService.Companion.uiIsFarsi(context);
        CrashRecovery.postNotification(context, z ? zUiIsFarsi ? "پس از راه‌اندازی مجدد، اجازه VPN در دسترس نبود و اتصال بازیابی نشد. ترافیک شما محافظت نمی‌شود. برنامه را باز کنید و دوباره وصل شوید." : "After the restart, VPN permission was not available and the connection was not restored. Your traffic is not protected. Open the app and connect again." : zUiIsFarsi ? "پس از راه‌اندازی مجدد نتوانستیم اتصال را بازیابی کنیم. ترافیک شما محافظت نمی‌شود. برای اتصال دوباره ضربه بزنید." : "We could not restore the connection after the restart. Your traffic is not protected. Tap to reconnect.", "BOOT_RESTORE");
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (Intrinsics.areEqual(intent == null ? null : intent.getAction(), "android.intent.action.BOOT_COMPLETED")) {
            Context applicationContext = context.getApplicationContext();
            String string = applicationContext.getSharedPreferences("gorz_vpn_prefs", 0).getString("last_transport", null);
            boolean z = false;
            try {
                z = applicationContext.getSharedPreferences("FlutterSharedPreferences", 0).getBoolean("flutter.kill_switch", false);
            } catch (Exception unused) {
            }
            // Restore only when a transport was recorded or the kill switch is on. A Flutter value
            // that cannot be read as a boolean, for example one stored as another type, counts as
            // off.
            if ((string == null || string.length() == 0) && !z) {
                return;
            }
            // Without an already granted VPN consent the tunnel cannot be restored from the background
            boolean prepared = false;
            try {
                prepared = VpnService.prepare(applicationContext) == null;
            } catch (Exception e) {
                e.getMessage();
            }
            if (!prepared) {
                // Consent is missing, or could not be checked because prepare threw. Tell the user
                // that protection was not restored.
                showBootRestoreNotification(applicationContext, true);
                return;
            }
            Context applicationContext2 = applicationContext.getApplicationContext();
            Intent intent2 = new Intent(applicationContext2, GorzVpnService.class);
            intent2.setAction("BOOT_RESTORE");
            try {
                // Starting the service can throw, for example under background-start limits. The
                // user then gets the generic "tap to reconnect" notice instead of the consent
                // notice.
                applicationContext2.startForegroundService(intent2);
            } catch (Exception e) {
                e.getMessage();
                showBootRestoreNotification(applicationContext, false);
            }
        }
    }
}
