/*
 * Robolectric tests for the boot receiver, the crash recorder and the restart-alarm receiver,
 * driving each through broadcasts, direct onReceive calls or CrashRecovery.recordCrash, then
 * reading what they left behind. Every test shares one Host, the gorz_vpn_prefs store where the
 * code under test keeps the saved transport, server and crash records, and the shadow alarm and
 * notification managers, where the restart alarm and the recovery notice with id 3 show up. Cases
 * that must reach a server open a Host.Fleet and save its address as the last server, and tearDown
 * disconnects the engine so no session outlives its test.
 */
package com.taltevel.taltevel;

import static com.taltevel.taltevel.GorzVpnServiceTest.noticeText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import mobile.Mobile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowVpnService;

/** Boot restore and crash recovery, as Android delivers the boot, the crash and the alarm. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ShadowTunnelBuilder.class)
public class RecoveryTest {
    private final Host host = new Host(false);
    /**
     * The same store the receivers and CrashRecovery read, so writing last_transport, last_server
     * or crash_at_ms here sets up the state they see.
     */
    private final SharedPreferences prefs = host.app.getSharedPreferences("gorz_vpn_prefs", 0);
    /**
     * Holds the alarms CrashRecovery schedules; tests read the trigger time or window of the next
     * one.
     */
    private final ShadowAlarmManager alarms = shadowOf(host.app.getSystemService(AlarmManager.class));
    /**
     * The recovery notices are all posted under id 3, so each test reads that single slot.
     */
    private final ShadowNotificationManager notices = shadowOf(host.app.getSystemService(NotificationManager.class));

    /**
     * Mobile.connect blocks for as long as its session lasts; disconnect marks it stopped and
     * closes the socket, ending any session a test started.
     */
    @After
    public void tearDown() {
        Mobile.disconnect();
    }

    /** A context whose services cannot be started, as under background-start limits. */
    private final Context refusing = new ContextWrapper(host.app) {
        @Override
        public Context getApplicationContext() {
            return this;
        }

        @Override
        public android.content.ComponentName startForegroundService(Intent service) {
            throw new IllegalStateException("not allowed");
        }
    };

    /**
     * Records the crash as an uncaught-exception handler would; the exception class is what
     * crash_class later holds.
     */
    private void crash() {
        CrashRecovery.recordCrash(host.app, Thread.currentThread(), new IllegalStateException());
    }

    /**
     * Robolectric's clock stands still, so the difference is exactly the delay that was asked for.
     * getNextScheduledAlarm also takes the alarm off the list, so each call sees only the newest
     * one; -1 means nothing was scheduled.
     */
    private long delayOfNextAlarm() {
        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        return alarm == null ? -1 : alarm.triggerAtTime - SystemClock.elapsedRealtime();
    }

    @Test
    public void bootRestoresProtectionWhenThereIsSomethingToRestore() throws Exception {
        // With nothing saved, a boot must neither start the service nor post a notice.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        host.app.sendBroadcast(boot);
        host.waitFor(() -> true, 0);
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertNull(notices.getNotification(3));

        try (Host.Fleet fleet = new Host.Fleet()) {
            // A saved transport and server are what make the boot receiver try to restore.
            prefs.edit().putString("last_transport", "orchid").putString("last_server", fleet.address()).commit();
            host.app.sendBroadcast(boot);
            host.waitFor(() -> true, 0);
            // VPN consent has not been granted yet, so the restore stops at the permission notice.
            assertTrue(noticeText(notices.getNotification(3)).startsWith("After the restart, VPN permission was not available"));

            // A null prepare result means consent is already granted, so this boot goes ahead and
            // starts the service.
            ShadowVpnService.setPrepareResult(null);
            // The kill switch lives in Flutter's preference store under the flutter. prefix.
            host.app.getSharedPreferences("FlutterSharedPreferences", 0).edit().putBoolean("flutter.kill_switch", true).commit();
            List<Boolean> blocks = new ArrayList<>();
            GorzVpnService.Companion.setBlockStateListener(blocked -> {
                blocks.add(blocked);
                return Unit.INSTANCE;
            });
            host.app.sendBroadcast(boot);
            assertTrue(host.waitFor(GorzVpnService.Companion::isRunning, 5000));
            // With the kill switch on, traffic is blocked first and released only once the service
            // runs again.
            assertEquals("a block holds while it reconnects", List.of(true, false), blocks);
            // 1010 is the status Mobile reports for an orchid session, with the fleet address as
            // the server.
            assertEquals(new kotlin.Pair<>(fleet.address(), 1010), GorzVpnService.Companion.readActiveTransport(host.app));
        }
    }

    @Test
    public void bootRestoreThatCannotStartTheServiceShowsTheReconnectNotice() {
        // Consent is granted and the kill switch is on, so only the refused foreground start stops
        // the restore.
        ShadowVpnService.setPrepareResult(null);
        host.app.getSharedPreferences("FlutterSharedPreferences", 0).edit().putBoolean("flutter.kill_switch", true).commit();
        new GorzBootReceiver().onReceive(refusing, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(noticeText(notices.getNotification(3)).startsWith("We could not restore the connection"));
        // Any action other than boot completed is ignored.
        new GorzBootReceiver().onReceive(host.app, new Intent("other"));
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void crashWhileProtectingSchedulesARestartThatReconnects() throws Exception {
        try (Host.Fleet fleet = new Host.Fleet()) {
            prefs.edit().putString("last_transport", "orchid").putString("last_server", fleet.address()).commit();
            // A held block counts as protecting, so the crash schedules a restart even though the
            // service is not running.
            GorzVpnService.Companion.setHoldingBlock(true);
            crash();
            assertEquals(1, prefs.getInt("crash_streak", 0));
            assertTrue(noticeText(notices.getNotification(3)).startsWith("The app stopped and your traffic is not protected."));
            ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            // The first crash in a streak waits 5000 ms.
            assertEquals(5000, alarm.triggerAtTime - SystemClock.elapsedRealtime());
            // The block is released before the alarm fires so the restart can bring the service
            // up.
            GorzVpnService.Companion.setHoldingBlock(false);
            alarms.fireAlarm(alarm);
            assertTrue(host.waitFor(GorzVpnService.Companion::isRunning, 5000));
            // A restart that has run clears the pending restart time to 0.
            assertEquals(0, prefs.getLong("crash_restart_at_ms", -1));
        }
    }

    @Test
    public void crashStreakSetsTheBackoffAndGivesUpAfterFive() {
        // Marking the service as running makes each crash count as one while protecting.
        GorzVpnService.Companion.setRunning(true);
        // The delay doubles from 5000 ms with each crash in the streak; the sixth crash schedules
        // nothing (-1) and posts the gave-up notice instead.
        long[] delays = {5000, 10000, 20000, 40000, 80000, -1};
        for (long delay : delays) {
            crash();
            assertEquals(delay, delayOfNextAlarm());
        }
        assertTrue(noticeText(notices.getNotification(3)).startsWith("The app stopped and could not restart itself. Your traffic"));
        long now = System.currentTimeMillis();
        // The previous crash was 599 s ago, inside the 600 s window, so the streak goes on from 6
        // to 7.
        prefs.edit().putLong("crash_at_ms", now - 599_000).commit();
        crash();
        assertEquals(7, prefs.getInt("crash_streak", 0));
        // 601 s ago is outside the window, so the streak starts again at 1.
        prefs.edit().putLong("crash_at_ms", now - 601_000).commit();
        crash();
        assertEquals(1, prefs.getInt("crash_streak", 0));
        // A last crash time in the future also restarts the streak at 1 instead of extending it.
        prefs.edit().putLong("crash_at_ms", now + 60_000).commit();
        crash();
        assertEquals(1, prefs.getInt("crash_streak", 0));
    }

    @Test
    public void crashWhileNotProtectingIsOnlyRecorded() {
        crash();
        assertEquals(IllegalStateException.class.getName(), prefs.getString("crash_class", null));
        assertEquals(-1, delayOfNextAlarm());
        assertNull(notices.getNotification(3));
    }

    @Test
    public void restartFallsBackToAnInexactAlarmWithoutExactPermission() {
        GorzVpnService.Companion.setRunning(true);
        // With exact-alarm permission the restart uses an exact alarm; without it, an inexact one
        // with a heuristic window.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        crash();
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarms.getNextScheduledAlarm().getWindowLengthMs());
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        crash();
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarms.getNextScheduledAlarm().getWindowLengthMs());
    }

    @Test
    public void crashSiteIsTheFirstFrameOfTheApp() {
        Throwable error = new Throwable();
        error.setStackTrace(new StackTraceElement[] {
            new StackTraceElement("java.util.List", "get", null, 10),
            new StackTraceElement("com.taltevel.taltevel.MainActivity", "onCreate", null, 42),
        });
        assertEquals("com.taltevel.taltevel.MainActivity.onCreate:42", CrashRecovery.describeCrashSite(error));
        error.setStackTrace(new StackTraceElement[] {new StackTraceElement("java.util.List", "get", null, 10)});
        assertEquals("java.util.List.get:10", CrashRecovery.describeCrashSite(error));
        error.setStackTrace(new StackTraceElement[0]);
        assertEquals("unknown", CrashRecovery.describeCrashSite(error));
    }

    @Test
    public void restartAlarmSkipsWhenNothingIsToRestoreOrTheServiceRuns() {
        // With nothing saved to restore, the alarm does nothing.
        Intent restart = new Intent("com.taltevel.taltevel.CRASH_RESTART");
        new GorzRestartReceiver().onReceive(host.app, restart);
        prefs.edit().putString("last_transport", "orchid").commit();
        new GorzRestartReceiver().onReceive(host.app, new Intent("other"));
        // The restart is skipped while the service already runs; this check covers all three calls
        // above.
        GorzVpnService.Companion.setRunning(true);
        new GorzRestartReceiver().onReceive(host.app, restart);
        assertNull(shadowOf(host.app).peekNextStartedService());
        GorzVpnService.Companion.setRunning(false);
        // Nothing else stops this restart, so a refused service start turns into the
        // could-not-restart notice.
        new GorzRestartReceiver().onReceive(refusing, restart);
        assertTrue(noticeText(notices.getNotification(3)).startsWith("The app stopped and could not restart itself."));
    }
}
