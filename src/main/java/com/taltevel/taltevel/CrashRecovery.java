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
     * The streak counts crashes that are no more than 600000 ms apart. A negative gap, where the
     * clock moved backwards, resets the streak to 1. A restart is scheduled only while protection
     * was active. After five crashes in a row no alarm is set and the notice says the app gave up.
     */
    public static void recordCrash(Context context, Thread thread, Throwable th) {
        long jCurrentTimeMillis = System.currentTimeMillis();
        SharedPreferences sharedPreferences = context.getSharedPreferences("gorz_vpn_prefs", 0);
        long j3 = sharedPreferences.getLong("crash_at_ms", 0L);
        int i = 1;
        if (j3 > 0) {
            long j5 = jCurrentTimeMillis - j3;
            // Crashes less than ten minutes apart extend the streak
            if (0 <= j5 && j5 < 600001L) {
                i = sharedPreferences.getInt("crash_streak", 0) + 1;
            }
        }
        GorzVpnService.Companion companion = GorzVpnService.Companion;
        boolean killSwitchEnabled = companion.getKillSwitchEnabled();
        if (!killSwitchEnabled) {
            try {
                killSwitchEnabled = context.getSharedPreferences("FlutterSharedPreferences", 0).getBoolean("flutter.kill_switch", false);
            } catch (Exception unused) {
                killSwitchEnabled = false;
            }
        }
        boolean protecting = companion.isRunning() || companion.getHoldingBlock() || companion.getCascadeHoldActive();
        thread.getName();
        boolean gaveUp;
        long restartAt;
        if (!protecting) {
            gaveUp = false;
            restartAt = 0;
        } else if (i <= 5) {
            // Exponential backoff: 5 s doubled per consecutive crash, capped at 5 minutes
            long j7 = 5000;
            // Delay by streak: 1 gives 5 s, 2 gives 10 s, 3 gives 20 s, 4 gives 40 s, 5 gives 80
            // s. With at most 5 crashes the 300000 ms cap is never reached.
            for (int i2 = 1; i2 < i && j7 < 300000L; i2++) {
                j7 *= 2;
            }
            try {
                if (j7 > 300000L) {
                    j7 = 300000L;
                }
                AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
                if (alarmManager != null) {
                    // Alarm type 2 is ELAPSED_REALTIME_WAKEUP, so the trigger time must be based
                    // on elapsedRealtime.
                    long jElapsedRealtime = SystemClock.elapsedRealtime() + j7;
                    // Fall back to an inexact alarm when exact alarms are not permitted
                    if (Build.VERSION.SDK_INT >= 31 && !alarmManager.canScheduleExactAlarms()) {
                        Intent intent = new Intent(context, GorzRestartReceiver.class);
                        intent.setAction("com.taltevel.taltevel.CRASH_RESTART");
                        // The same request code 10 and the same intent mean every crash reuses one
                        // PendingIntent. A new alarm therefore replaces a pending one instead of
                        // adding a second restart. 201326592 is FLAG_IMMUTABLE |
                        // FLAG_UPDATE_CURRENT.
                        PendingIntent broadcast = PendingIntent.getBroadcast(context, 10, intent, 201326592);
                        alarmManager.setAndAllowWhileIdle(2, jElapsedRealtime, broadcast);
                    } else {
                        Intent intent2 = new Intent(context, GorzRestartReceiver.class);
                        intent2.setAction("com.taltevel.taltevel.CRASH_RESTART");
                        PendingIntent broadcast2 = PendingIntent.getBroadcast(context, 10, intent2, 201326592);
                        alarmManager.setExactAndAllowWhileIdle(2, jElapsedRealtime, broadcast2);
                    }
                    // The stored restart time uses wall-clock time, while the alarm uses elapsed
                    // time. For example, 1000 ms now plus a 20 s delay stores 21000.
                    restartAt = jCurrentTimeMillis + j7;
                } else {
                    restartAt = 0;
                }
            } catch (Exception e) {
                e.getMessage();
                restartAt = 0;
            }
            gaveUp = false;
        } else {
            gaveUp = true;
            restartAt = 0;
        }
        try {
            // commit writes synchronously, so the crash record is saved before this method
            // returns.
            sharedPreferences.edit().putLong("crash_at_ms", jCurrentTimeMillis).putInt("crash_streak", i)
                    .putString("crash_class", th.getClass().getName()).putString("crash_where", describeCrashSite(th))
                    .putString("crash_thread", thread.getName()).putBoolean("crash_kill_switch", killSwitchEnabled)
                    .putBoolean("crash_protecting", protecting).putLong("crash_restart_at_ms", restartAt).commit();
        } catch (Throwable unused) {
        }
        // A crash while nothing was protected is recorded but shows no notice.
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
        return stackTraceElement.getClassName() + "." + stackTraceElement.getMethodName() + ":" + stackTraceElement.getLineNumber();
    }

    public static void showCrashNotification(Context context, boolean z, boolean z2) {
        boolean zUiIsFarsi = GorzVpnService.Companion.uiIsFarsi(context);
        postNotification(context, z2 ? z ? zUiIsFarsi ? "برنامه متوقف شد و نتوانست خودش را دوباره راه‌اندازی کند. قفل امنیتی دیگر فعال نیست و ترافیک شما محافظت نمی‌شود. برای اتصال دوباره ضربه بزنید." : "The app stopped and could not restart itself. The kill switch is no longer holding and your traffic is not protected. Tap to reconnect." : zUiIsFarsi ? "برنامه متوقف شد و نتوانست خودش را دوباره راه‌اندازی کند. ترافیک شما محافظت نمی‌شود. برای اتصال دوباره ضربه بزنید." : "The app stopped and could not restart itself. Your traffic is not protected. Tap to reconnect." : z ? zUiIsFarsi ? "برنامه متوقف شد. قفل امنیتی دیگر فعال نیست و ترافیک شما محافظت نمی‌شود. در حال اتصال دوباره…" : "The app stopped. The kill switch is no longer holding and your traffic is not protected. Reconnecting…" : zUiIsFarsi ? "برنامه متوقف شد و ترافیک شما محافظت نمی‌شود. در حال اتصال دوباره…" : "The app stopped and your traffic is not protected. Reconnecting…", "CRASH_RESTART");
    }

    public static void postNotification(Context context, String str, String str2) {
        try {
            GorzVpnService.Companion companion = GorzVpnService.Companion;
            // The channel has to exist before posting to it, or the notification is not shown.
            companion.ensureNotificationChannels(context);
            boolean zUiIsFarsi = companion.uiIsFarsi(context);
            Intent intent = new Intent(context, GorzVpnService.class);
            intent.setAction(str2);
            // The Reconnect action resends str2, which is BOOT_RESTORE or CRASH_RESTART, to the
            // service. Request codes 11 and 12 keep these two PendingIntents separate from the
            // alarm's code 10.
            PendingIntent foregroundService = PendingIntent.getForegroundService(context, 11, intent, 201326592);
            Intent intent2 = new Intent(context, MainActivity.class);
            // 335544320 is FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP.
            intent2.setFlags(335544320);
            Notification notificationBuild = new Notification.Builder(context, "gorz_vpn_v2").setContentTitle("TalteVel").setContentText(str).setStyle(new Notification.BigTextStyle().bigText(str)).setSmallIcon(android.R.drawable.ic_lock_lock).setAutoCancel(true).setOnlyAlertOnce(true).setContentIntent(PendingIntent.getActivity(context, 12, intent2, 201326592)).addAction(new Notification.Action.Builder(null, zUiIsFarsi ? "اتصال دوباره" : "Reconnect", foregroundService).build()).build();
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                // Boot and crash notices both use id 3, so each new notice replaces the one shown
                // before it.
                notificationManager.notify(3, notificationBuild);
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }
}
