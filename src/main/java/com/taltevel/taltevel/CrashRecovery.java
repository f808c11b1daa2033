/*
 * Records each uncaught crash in the private "gorz_vpn_prefs" store, schedules a delayed restart
 * of the VPN service through an alarm, and warns the user by notification. recordCrash counts a
 * streak of closely spaced crashes. While the service is protecting traffic, streaks of up to five
 * get a restart alarm with a growing delay, and any longer streak gives up. The alarm is handled
 * by GorzRestartReceiver, which reads the same store and clears crash_restart_at_ms.
 * postNotification builds the single notification used by both the crash notices and the
 * boot-restore notices.
 */
package com.taltevel.taltevel;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

public final class CrashRecovery {
    public static volatile boolean crashHandlerInstalled;
    public static final CrashRecovery INSTANCE = new CrashRecovery();

    /**
     * The streak starts at 1 and grows only while each crash follows the stored one within ten
     * minutes. Example: a crash 2 minutes after one stored with streak 2 gives streak 3, so the
     * delay doubles twice, 5000 → 10000 → 20000 ms. Streak 5 gives 80000 ms, and streak 6 gives
     * up.
     */
    public static void recordCrash(Context context, Thread thread, Throwable th) {
        long now = System.currentTimeMillis();
        SharedPreferences sharedPreferences = context.getSharedPreferences("gorz_vpn_prefs", Context.MODE_PRIVATE);
        // A stored value of 0 means no earlier crash, so the streak stays at 1.
        long lastCrashAt = sharedPreferences.getLong("crash_at_ms", 0L);
        int streak = 1;
        if (lastCrashAt > 0) {
            // A negative gap, as after the wall clock is set back, fails the range test and
            // restarts the streak at 1. A gap of exactly 600000 ms still counts.
            long gap = now - lastCrashAt;
            // Crashes less than ten minutes apart extend the streak
            if (0 <= gap && gap < 600001L) {
                streak = sharedPreferences.getInt("crash_streak", 0) + 1;
            }
        }
        GorzVpnService.Companion companion = GorzVpnService.Companion;
        // The service's live flag is checked first. If it is off, the value saved by the Flutter
        // side is used, and a failed read counts as off.
        boolean killSwitchEnabled = companion.getKillSwitchEnabled();
        if (!killSwitchEnabled) {
            try {
                killSwitchEnabled = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).getBoolean("flutter.kill_switch", false);
            } catch (Exception unused) {
                killSwitchEnabled = false;
            }
        }
        // When none of the three service states holds, the crash is only recorded: no alarm is set
        // and no notification is posted.
        boolean protecting = companion.isRunning() || companion.getHoldingBlock() || companion.getCascadeHoldActive();
        boolean gaveUp;
        long restartAt;
        if (!protecting) {
            gaveUp = false;
            restartAt = 0;
        } else if (streak <= 5) {
            // Exponential backoff: 5 s doubled per consecutive crash, capped at 5 minutes
            long delay = 5000;
            for (int step = 1; step < streak && delay < 300000L; step++) {
                delay *= 2;
            }
            try {
                if (delay > 300000L) {
                    delay = 300000L;
                }
                AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
                if (alarmManager != null) {
                    // An ELAPSED_REALTIME_WAKEUP alarm's trigger time must be based on
                    // elapsedRealtime.
                    long triggerAt = SystemClock.elapsedRealtime() + delay;
                    // Fall back to an inexact alarm when exact alarms are not permitted
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                        Intent intent = new Intent(context, GorzRestartReceiver.class);
                        intent.setAction("com.taltevel.taltevel.CRASH_RESTART");
                        // The same request code 10 and the same intent mean every crash reuses one
                        // PendingIntent. A new alarm therefore replaces a pending one instead of
                        // adding a second restart.
                        PendingIntent broadcast = PendingIntent.getBroadcast(context, 10, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                        alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, broadcast);
                    } else {
                        Intent intent2 = new Intent(context, GorzRestartReceiver.class);
                        intent2.setAction("com.taltevel.taltevel.CRASH_RESTART");
                        PendingIntent broadcast2 = PendingIntent.getBroadcast(context, 10, intent2, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, broadcast2);
                    }
                    // The stored restart time is wall-clock based so it can be compared with
                    // crash_at_ms. Only the alarm itself uses elapsed realtime.
                    restartAt = now + delay;
                } else {
                    restartAt = 0;
                }
            } catch (Exception e) {
                // A failure while scheduling leaves restartAt at 0 but keeps gaveUp false, so the
                // notice still uses the reconnecting text.
                restartAt = 0;
            }
            gaveUp = false;
        } else {
            // A sixth crash in a row schedules nothing and switches the notice to the text saying
            // the app could not restart itself.
            gaveUp = true;
            restartAt = 0;
        }
        try {
            // commit writes synchronously, so the record is saved before this method goes on to
            // the notification. Any failure is swallowed, so the notification is still posted.
            sharedPreferences.edit().putLong("crash_at_ms", now).putInt("crash_streak", streak)
                    .putString("crash_class", th.getClass().getName()).putString("crash_where", describeCrashSite(th))
                    .putString("crash_thread", thread.getName()).putBoolean("crash_kill_switch", killSwitchEnabled)
                    .putBoolean("crash_protecting", protecting).putLong("crash_restart_at_ms", restartAt).commit();
        } catch (Throwable unused) {
        }
        if (protecting) {
            showCrashNotification(context, killSwitchEnabled, gaveUp);
        }
    }

    /**
     * Reports the first stack frame inside the com.taltevel. package, or else the top frame, as
     * "Class.method:line". It gives "unknown" when there is no stack trace or the trace is empty.
     */
    public static String describeCrashSite(Throwable th) {
        StackTraceElement stackTraceElement;
        StackTraceElement[] stackTrace = null;
        try {
            stackTrace = th.getStackTrace();
        } catch (Throwable unused) {
        }
        if (stackTrace == null) {
            return "unknown";
        }
        int length = stackTrace.length;
        int i = 0;
        while (true) {
            if (i >= length) {
                stackTraceElement = null;
                break;
            }
            StackTraceElement stackTraceElement2 = stackTrace[i];
            String className = stackTraceElement2.getClassName();
            // The prefix test matches the app's own classes, such as
            // com.taltevel.taltevel.GorzVpnService, and skips framework and library frames above
            // them.
            if (className.startsWith("com.taltevel.")) {
                stackTraceElement = stackTraceElement2;
                break;
            }
            i++;
        }
        if (stackTraceElement == null) {
            stackTraceElement = stackTrace.length == 0 ? null : stackTrace[0];
            if (stackTraceElement == null) {
                return "unknown";
            }
        }
        // Example result: "com.taltevel.taltevel.GorzVpnService.run:42". The line number can be
        // negative when the frame has no line information.
        return stackTraceElement.getClassName() + "." + stackTraceElement.getMethodName() + ":" + stackTraceElement.getLineNumber();
    }

    /**
     * Picks one of four messages, first by gaveUp and then by killSwitchEnabled, each in Farsi or
     * English. Only the gaveUp texts say the restart failed. The action is CRASH_RESTART, so
     * Reconnect starts the service the same way the alarm does.
     */
    public static void showCrashNotification(Context context, boolean killSwitchEnabled, boolean gaveUp) {
        boolean farsi = GorzVpnService.Companion.uiIsFarsi(context);
        postNotification(context, gaveUp ? killSwitchEnabled ? farsi ? "برنامه متوقف شد و نتوانست خودش را دوباره راه‌اندازی کند. قفل امنیتی دیگر فعال نیست و ترافیک شما محافظت نمی‌شود. برای اتصال دوباره ضربه بزنید." : "The app stopped and could not restart itself. The kill switch is no longer holding and your traffic is not protected. Tap to reconnect." : farsi ? "برنامه متوقف شد و نتوانست خودش را دوباره راه‌اندازی کند. ترافیک شما محافظت نمی‌شود. برای اتصال دوباره ضربه بزنید." : "The app stopped and could not restart itself. Your traffic is not protected. Tap to reconnect." : killSwitchEnabled ? farsi ? "برنامه متوقف شد. قفل امنیتی دیگر فعال نیست و ترافیک شما محافظت نمی‌شود. در حال اتصال دوباره…" : "The app stopped. The kill switch is no longer holding and your traffic is not protected. Reconnecting…" : farsi ? "برنامه متوقف شد و ترافیک شما محافظت نمی‌شود. در حال اتصال دوباره…" : "The app stopped and your traffic is not protected. Reconnecting…", "CRASH_RESTART");
    }

    public static void postNotification(Context context, String text, String action) {
        // Every failure is swallowed, so a notification problem never throws out of crash or boot
        // handling.
        try {
            GorzVpnService.Companion companion = GorzVpnService.Companion;
            // The "gorz_vpn_v2" channel must exist before the notification is posted to it.
            companion.ensureNotificationChannels(context);
            boolean farsi = companion.uiIsFarsi(context);
            Intent intent = new Intent(context, GorzVpnService.class);
            intent.setAction(action);
            // The Reconnect action resends the given action, BOOT_RESTORE or CRASH_RESTART, to the
            // service. Request codes 11 and 12 keep these two PendingIntents separate from the
            // alarm's code 10.
            PendingIntent foregroundService = PendingIntent.getForegroundService(context, 11, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Intent openApp = new Intent(context, MainActivity.class);
            openApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Tapping the body opens MainActivity and dismisses the notice. Only the Reconnect
            // button restarts the service.
            Notification notification = new Notification.Builder(context, "gorz_vpn_v2").setContentTitle("TalteVel").setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text)).setSmallIcon(android.R.drawable.ic_lock_lock).setAutoCancel(true).setOnlyAlertOnce(true).setContentIntent(PendingIntent.getActivity(context, 12, openApp, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).addAction(new Notification.Action.Builder(null, farsi ? "اتصال دوباره" : "Reconnect", foregroundService).build()).build();
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                // The fixed id 3 makes each new notice, crash or boot, replace the one shown
                // before instead of adding another.
                notificationManager.notify(3, notification);
            }
        } catch (Exception e) {
        }
    }
}
