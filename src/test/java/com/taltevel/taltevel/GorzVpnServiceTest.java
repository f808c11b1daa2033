/*
 * Starts GorzVpnService with intents as Android would, through Host.runServices, while
 * ShadowTunnelBuilder hands out a descriptor on a temporary file for each interface. Tests check
 * the companion's static state, the foreground notice, gorz_vpn_prefs and the block changes that
 * setUp records in blocks. The Host built first resets the static flags, and tearDown disconnects
 * the engine that reconnect tests start.
 */
package com.taltevel.taltevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import mobile.Mobile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** GorzVpnService's actions, started as Android starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ShadowTunnelBuilder.class)
public class GorzVpnServiceTest {
    private final Host host = new Host(false);
    private final List<Boolean> blocks = new ArrayList<>();
    private final SharedPreferences prefs = host.app.getSharedPreferences("gorz_vpn_prefs", 0);

    @Before
    public void setUp() {
        // The listener is a Kotlin function returning Unit, so the Java lambda must return
        // Unit.INSTANCE.
        GorzVpnService.Companion.setBlockStateListener(blocked -> {
            blocks.add(blocked);
            return Unit.INSTANCE;
        });
    }

    @After
    public void tearDown() {
        Mobile.disconnect();
    }

    /**
     * startForegroundService only records the intent; runServices creates the service if needed,
     * delivers the intent and destroys the service if it stopped itself.
     */
    private void start(String action, boolean userInitiated) {
        host.app.startForegroundService(new Intent(host.app, GorzVpnService.class).setAction(action).putExtra("user_initiated", userInitiated));
        host.runServices();
    }

    static String noticeText(Notification notice) {
        return notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void tunnelRunsInTheForegroundAndStopReleasesIt() {
        start(null, false);
        assertTrue(GorzVpnService.Companion.isRunning());
        assertEquals("gorz_vpn_v2", shadowOf(host.service.get()).getLastForegroundNotification().getChannelId());
        start("STATE_CONNECTED", false);
        assertNotNull(GorzVpnService.Companion.getConnectedAtMs());
        // The service is running, so notice 1 is replaced at once and the name arrives trimmed.
        GorzVpnService.Companion.noteTransportFromStatus(host.app, 1010, " falcon ");
        Notification notice = shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("Connected via falcon", noticeText(notice));

        // commit writes the entry before the STOP reads it.
        prefs.edit().putString("last_transport", "orchid").commit();
        start("STOP", false);
        assertFalse(GorzVpnService.Companion.isRunning());
        assertNull(GorzVpnService.Companion.getConnectedAtMs());
        // A null controller means the service stopped itself and Host destroyed it.
        assertNull(host.service);
        assertEquals("orchid", prefs.getString("last_transport", null));
        start("STOP", true);
        assertNull(prefs.getString("last_transport", null));
    }

    @Test
    public void killSwitchTripHoldsABlockThatTheTunnelReplaces() {
        start(null, false);
        start("KILL_SWITCH_TRIP", false);
        assertTrue(GorzVpnService.Companion.getHoldingBlock());
        assertFalse(GorzVpnService.Companion.isRunning());
        // One true from the trip; the next tunnel releases the block and adds false.
        assertEquals(List.of(true), blocks);
        start(null, false);
        assertFalse(GorzVpnService.Companion.getHoldingBlock());
        assertTrue(GorzVpnService.Companion.isRunning());
        assertEquals(List.of(true, false), blocks);
    }

    @Test
    public void cascadeHoldLastsUntilAborted() {
        start("CASCADE_BEGIN", false);
        assertTrue(GorzVpnService.Companion.getCascadeHoldActive());
        // CASCADE_BEGIN never calls stopIfIdle, so the service stays until the abort.
        assertNotNull(host.service);
        start("CASCADE_ABORT", false);
        assertFalse(GorzVpnService.Companion.getCascadeHoldActive());
        assertNull(host.service);
    }

    @Test
    public void failedReconnectShowsTheNoticeOfItsStart() throws Exception {
        String closed;
        // Opening and closing a Fleet yields a loopback port with nothing listening, so the
        // reconnect's connect fails.
        try (Host.Fleet fleet = new Host.Fleet()) {
            closed = fleet.address();
        }
        prefs.edit().putString("last_transport", "orchid").putString("last_server", closed).commit();
        NotificationManager notices = host.app.getSystemService(NotificationManager.class);
        start("BOOT_RESTORE", false);
        // The failure is posted from the connect thread, so waitFor idles the main looper until
        // notice 3 appears.
        assertTrue(host.waitFor(() -> shadowOf(notices).getNotification(3) != null, 5000));
        assertEquals("We could not restore the connection after the restart. Your traffic is not protected. Tap to reconnect.",
                noticeText(shadowOf(notices).getNotification(3)));
        assertNull(host.service);
        // With the kill switch on, the reconnect holds a block first, and releaseAll after the
        // failure frees it.
        GorzVpnService.Companion.setKillSwitchEnabled(true);
        start("CRASH_RESTART", false);
        assertTrue(host.waitFor(() -> noticeText(shadowOf(notices).getNotification(3)).startsWith(
                "The app stopped and could not restart itself. The kill switch is no longer holding"), 5000));
        assertEquals("the block held while it reconnected, then went", List.of(true, false), blocks);
        assertNull(host.service);
    }

    @Test
    public void serviceInstallsTheCrashHandlerOnce() {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
        // Clearing the flag lets this test's service install its handler on top of the recording
        // one.
        CrashRecovery.crashHandlerInstalled = false;
        try {
            start("CASCADE_BEGIN", false);
            Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
            RuntimeException crash = new RuntimeException("boom");
            // The installed handler records the crash in gorz_vpn_prefs, then hands it to the
            // handler it replaced.
            installed.uncaughtException(Thread.currentThread(), crash);
            assertEquals(1, prefs.getInt("crash_streak", 0));
            assertEquals(List.of(crash), handedOn);
            start("CASCADE_ABORT", false);
            start("CASCADE_BEGIN", false);
            // The second service sees the flag already set and leaves the handler as it is.
            assertEquals(installed, Thread.getDefaultUncaughtExceptionHandler());
        } finally {
            // Restoring the JVM's default handler keeps it from leaking into later tests.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
