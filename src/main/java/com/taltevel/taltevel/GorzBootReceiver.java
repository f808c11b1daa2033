/*
 * After the device boots, restores the VPN when a transport was last used or the kill switch is
 * on, by starting GorzVpnService with the BOOT_RESTORE action. When VPN consent is missing, or the
 * service cannot be started, it posts a notice through CrashRecovery.postNotification instead, so
 * the user learns that traffic is unprotected.
 */
package com.taltevel.taltevel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

public final class GorzBootReceiver extends BroadcastReceiver {
    /**
     * consentMissing is true when VPN consent was missing. Its notice asks the user to open the app.
     * When it is false, the notice's Reconnect action resends BOOT_RESTORE to the service.
     */
    public static void showBootRestoreNotification(Context context, boolean consentMissing) {
        boolean farsi = GorzVpnService.Companion.uiIsFarsi(context);
        CrashRecovery.postNotification(context, consentMissing ? farsi ? "پس از راه‌اندازی مجدد، اجازه VPN در دسترس نبود و اتصال بازیابی نشد. ترافیک شما محافظت نمی‌شود. برنامه را باز کنید و دوباره وصل شوید." : "After the restart, VPN permission was not available and the connection was not restored. Your traffic is not protected. Open the app and connect again." : farsi ? "پس از راه‌اندازی مجدد نتوانستیم اتصال را بازیابی کنیم. ترافیک شما محافظت نمی‌شود. برای اتصال دوباره ضربه بزنید." : "We could not restore the connection after the restart. Your traffic is not protected. Tap to reconnect.", "BOOT_RESTORE");
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action, or a null intent, are ignored.
        if (intent != null && "android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            // The application context reads the same preference stores as the service and outlives
            // this receiver call.
            Context applicationContext = context.getApplicationContext();
            String lastTransport = applicationContext.getSharedPreferences("gorz_vpn_prefs", Context.MODE_PRIVATE).getString("last_transport", null);
            boolean killSwitch = false;
            try {
                killSwitch = applicationContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).getBoolean("flutter.kill_switch", false);
            } catch (Exception unused) {
            }
            // With no saved transport and the kill switch off there is nothing to restore, so the
            // receiver stays silent.
            if ((lastTransport == null || lastTransport.length() == 0) && !killSwitch) {
                return;
            }
            // Without an already granted VPN consent the tunnel cannot be restored from the background
            boolean prepared = false;
            try {
                // prepare returns null only when consent is already granted. An exception leaves
                // prepared false, which leads to the consent notice.
                prepared = VpnService.prepare(applicationContext) == null;
            } catch (Exception e) {
            }
            if (!prepared) {
                showBootRestoreNotification(applicationContext, true);
                return;
            }
            Intent restore = new Intent(applicationContext, GorzVpnService.class);
            restore.setAction("BOOT_RESTORE");
            try {
                applicationContext.startForegroundService(restore);
            } catch (Exception e) {
                // When the system refuses the start, the notice offers Reconnect, which resends
                // BOOT_RESTORE to the service.
                showBootRestoreNotification(applicationContext, false);
            }
        }
    }
}
