/*
 * Launches MainActivity through Host, calls its method channel as the Flutter UI would and
 * collects the event-channel maps, whose "code" values give the order of statuses. The engine's
 * orchid fleet is pointed at a local Fleet server, opened in setUp and closed in tearDown after
 * the engine is disconnected. A null prepare result means VPN consent is already given. Assertions
 * read the channel answers, GorzVpnService's static flags, the Host's service controller and the
 * activities and services the shadows record.
 */
package com.taltevel.taltevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import mobile.Mobile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

/** The channel calls and events of MainActivity, called as the Flutter UI calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ShadowTunnelBuilder.class)
public class MainActivityTest {
    /**
     * Built first, so the service's static flags are reset before setUp runs.
     */
    private final Host host = new Host(false);
    private Host.Fleet fleet;

    @Before
    public void setUp() throws IOException {
        ShadowVpnService.setPrepareResult(null);
        fleet = new Host.Fleet();
    }

    @After
    public void tearDown() throws IOException {
        Mobile.disconnect();
        fleet.close();
    }

    private List<Object> codes() {
        return host.events.stream().map(e -> e.get("code")).collect(Collectors.toList());
    }

    /**
     * Points the orchid fleet at the local Fleet, then connects and waits up to 60 seconds for the
     * answer.
     */
    private Host.Answer connect() {
        host.call("setOrchidFleetSubset", Map.of("csv", fleet.address()));
        return host.call("connect", Map.of("transport", "orchid"));
    }

    /**
     * Adds a connected network with the VPN transport owned by ownerUid, which is the state the
     * other-VPN checks read.
     */
    private void vpnNetwork(int netId, int ownerUid) {
        ConnectivityManager cm = host.app.getSystemService(ConnectivityManager.class);
        Network network = ShadowNetwork.newInstance(netId);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        caps.setOwnerUid(ownerUid);
        shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkCapabilities(network, caps);
    }

    /** Engine statuses on an engine session that no connect call started. */
    private Thread engineSession() {
        Thread session = new Thread(() -> Mobile.connect("orchid", false, fleet.address()));
        session.start();
        return session;
    }

    @Test
    public void appStartReportsTheDeviceToTheEngineAndAsksForNoticesOnce() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4L << 30 is 4 × 2^30 = 4294967296 bytes, 4 GiB, and must reach the engine unchanged.
        memory.totalMem = 4L << 30;
        shadowOf(host.app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        shadowOf(host.app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        MainActivity activity = host.launch();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertEquals(35, Mobile.sdkLevel);
        assertEquals(4L << 30, Mobile.totalMemory);
        assertEquals(activity.getFilesDir().getAbsolutePath(), Mobile.filesDir);
        assertTrue(Mobile.batterySaver);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Carrier A");
        // The broadcast goes through the main looper, so the carrier is only read once waitFor
        // idles it.
        host.app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        host.waitFor(() -> "Carrier A".equals(Mobile.carrier), 2000);
        assertEquals("Carrier A", Mobile.carrier);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A second launch requests no permission, so the request is made once, not once per
        // activity.
        assertNull(shadowOf(host.launch()).getLastRequestedPermission());
        assertEquals("success 1.0.0", host.call("version", null).toString());
    }

    @Test
    public void engineSettingsReachTheEngineAndItsFailuresAnswerTheirCodes() {
        host.launch();
        assertEquals("success 127.0.0.1:1080", host.call("getProxyAddress", null).toString());
        // Spaces after the comma are accepted; serverList then gives one "fleet address" line per
        // server, orchid before desert.
        host.call("setOrchidFleetSubset", Map.of("csv", "127.0.0.1:7001, 127.0.0.1:7002"));
        host.call("setDesertFleetSubset", Map.of("csv", "127.0.0.1:7003"));
        assertEquals("orchid 127.0.0.1:7001\norchid 127.0.0.1:7002\ndesert 127.0.0.1:7003\n", host.call("serverList", null).value);
        // An address without a port and one with port 0 are both rejected, each answered with a
        // code named after its fleet.
        assertEquals("error orchid-subset-failed", host.call("setOrchidFleetSubset", Map.of("csv", "nowhere")).toString());
        assertEquals("error desert-subset-failed", host.call("setDesertFleetSubset", Map.of("csv", "host:0")).toString());
    }

    @Test
    public void connectWarnsOfAnotherVpnThenConnectsAndAsksForTheBatteryExemption() {
        // Another uid's VPN makes the warning 2010 the first event, ahead of the engine's
        // statuses.
        vpnNetwork(200, Process.myUid() + 1);
        host.launch();
        assertEquals("success true", connect().toString());
        assertEquals(List.of(2010, 1002, 1003, 1010, 1009, 1009, 1004), codes());
        assertEquals(Map.of("blocking", false, "killSwitch", false, "running", true), host.call("blockingState", null).value);
        assertTrue((Long) host.call("connectedSinceMs", null).value > 0);
        assertEquals(true, host.call("isRunning", null).value);
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", shadowOf(host.app).getNextStartedActivity().getAction());
    }

    @Test
    public void consentScreenIsReplayedByItsResult() {
        // A non-null prepare result is the consent screen; connect waits for its activity result,
        // and a cancel answers VPN_DENIED.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.action.CONFIRM"));
        MainActivity activity = host.launch();
        Host.Answer denied = host.send("connect", Map.of());
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("error VPN_DENIED", denied.toString());

        // With another package set as the always-on app, the same cancel is blamed on that app,
        // and the event explains it.
        Settings.Secure.putString(activity.getContentResolver(), "always_on_vpn_app", "com.other.vpn");
        Host.Answer blamed = host.send("connect", Map.of());
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("error VPN_ALWAYS_ON_OTHER_APP", blamed.toString());
        assertEquals("Another app has Always-on VPN turned on. Turn it off to connect.", host.events.get(0).get("message"));

        host.call("setOrchidFleetSubset", Map.of("csv", fleet.address()));
        Host.Answer granted = host.send("connect", Map.of("transport", "orchid"));
        // RESULT_OK lets the pending connect go on to the engine, hence the longer wait.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        host.waitFor(() -> granted.kind != null, 30_000);
        assertEquals("success true", granted.toString());
    }

    @Test
    public void connectFailuresReportTheirReasonAndReleaseTheCascadeHold() throws IOException {
        host.launch();
        // Without the internet capability, connect fails before reaching the engine, so 2005 is
        // the only event.
        host.online(false);
        assertEquals("error NO_INTERNET", connect().toString());
        assertEquals(List.of(2005), codes());

        host.online(true);
        fleet.close();
        // A closed fleet leaves no server to answer; the last event carries the engine's reason,
        // and the service stops with the cascade hold released.
        assertEquals("error CONNECT_FAILED", connect().toString());
        assertEquals("Connection failed: no server answered", host.events.get(host.events.size() - 1).get("message"));
        host.waitFor(() -> host.service == null, 2000);
        assertFalse(GorzVpnService.Companion.getCascadeHoldActive());
        assertNull(host.service);

        // Refusing establish makes buildInterface return null, so no tunnel is made and connect
        // answers VPN_FAILED; the cascade hold is still released.
        Host.ShadowTunnelBuilder.refuse = true;
        try (Host.Fleet open = new Host.Fleet()) {
            host.call("setOrchidFleetSubset", Map.of("csv", open.address()));
            assertEquals("error VPN_FAILED", host.call("connect", Map.of("transport", "orchid")).toString());
        }
        assertFalse(GorzVpnService.Companion.getCascadeHoldActive());
    }

    @Test
    @Config(qualifiers = "fa")
    public void farsiUiGetsFarsiProgress() throws IOException {
        host.launch();
        fleet.close();
        connect();
        assertEquals("در جست\u200cوجوی بهترین مسیر...", host.events.get(1).get("message"));
        assertEquals("اتصال ناموفق: no server answered", host.events.get(host.events.size() - 1).get("message"));
    }

    @Test
    public void connectionLostStopsOrTripsTheKillSwitch() throws IOException {
        host.launch();
        connect();
        // Dropping the sockets ends the session; without the kill switch the service stops and
        // reports 2004 but not 2007.
        fleet.dropClients();
        assertTrue(host.waitFor(() -> host.service == null, 5000));
        assertTrue(codes().contains(2004));
        assertFalse(host.hasEvent(2007));

        host.call("setKillSwitch", Map.of("enabled", true));
        // Clearing the list leaves only the new session's sockets to drop.
        fleet.clients.clear();
        connect();
        fleet.dropClients();
        assertTrue(host.waitFor(() -> host.hasEvent(2007), 5000));
        // With the kill switch on, the loss trips it: the tunnel closes and a block is held.
        assertTrue(GorzVpnService.Companion.getHoldingBlock());
        assertFalse(GorzVpnService.Companion.isRunning());
    }

    @Test
    public void disconnectStopsEngineAndServiceWithoutReportingALoss() throws IOException {
        host.launch();
        connect();
        assertEquals("success", host.call("disconnect", null).toString());
        assertTrue(host.hasEvent(1006));
        assertFalse(host.hasEvent(2004));
        assertNull(host.service);
        // The fleet's first socket reads end of stream, so the engine closed its connection; -1
        // answers connectedSinceMs when not connected.
        assertEquals(-1, fleet.clients.get(0).getInputStream().read());
        assertEquals(-1L, host.call("connectedSinceMs", null).value);
    }

    @Test
    public void activeTransportIsKeptAcrossRestartsAndClearedByTheEngine() throws Exception {
        host.launch();
        host.call("setActiveTransport", Map.of("codename", "falcon", "tier", 1012));
        // The second launch reads the transport stored by the first.
        host.launch();
        assertEquals(Map.of("codename", "falcon", "tier", 1012), host.call("getActiveTransport", null).value);
        Thread session = engineSession();
        host.waitFor(() -> host.hasEvent(1004), 5000);
        // The session's 1010 status stores the fleet address as the codename with tier 1010,
        // replacing the stored falcon.
        assertEquals(Map.of("codename", fleet.address(), "tier", 1010), host.call("getActiveTransport", null).value);
        Mobile.disconnect();
        session.join(5000);
        // The 1006 at disconnect clears the entry to ("", 0).
        assertEquals(Map.of("codename", "", "tier", 0), host.call("getActiveTransport", null).value);
        connect();
        assertEquals("a connect's listener stores it too", Map.of("codename", fleet.address(), "tier", 1010), host.call("getActiveTransport", null).value);
        host.call("disconnect", null);
        assertEquals(Map.of("codename", "", "tier", 0), host.call("getActiveTransport", null).value);
    }

    @Test
    public void killSwitchReleaseAnswersWhetherABlockWasHeld() {
        host.launch();
        host.call("setKillSwitch", Map.of("enabled", true));
        assertEquals(true, ((Map<?, ?>) host.call("blockingState", null).value).get("killSwitch"));
        // The trip goes straight to the service, and the block it holds shows up as event 2007.
        host.app.startService(new Intent(host.app, GorzVpnService.class).setAction("KILL_SWITCH_TRIP"));
        host.waitFor(() -> host.hasEvent(2007), 2000);
        // The answer is true only while a block was held; the call also clears the kill switch and
        // emits 2011, so a second call answers false.
        assertEquals(true, host.call("disableKillSwitchAndRelease", null).value);
        assertTrue(host.hasEvent(2011));
        assertFalse(GorzVpnService.Companion.getHoldingBlock());
        assertFalse(GorzVpnService.Companion.getKillSwitchEnabled());
        assertEquals(false, host.call("disableKillSwitchAndRelease", null).value);
    }

    @Test
    public void otherVpnCountsForAnotherOwnerOrAnUnknownOneWhileIdle() {
        host.launch();
        // A VPN owned by this app's uid is not another VPN.
        vpnNetwork(201, Process.myUid());
        assertEquals(false, host.call("isOtherVpnActive", null).value);
        // An unknown owner (-1) counts as another VPN only while this app's tunnel is not running.
        vpnNetwork(202, -1);
        assertEquals(true, host.call("isOtherVpnActive", null).value);
        GorzVpnService.Companion.setRunning(true);
        assertEquals(false, host.call("isOtherVpnActive", null).value);
        // Another uid counts even while the tunnel runs.
        vpnNetwork(203, Process.myUid() + 1);
        assertEquals(true, host.call("isOtherVpnActive", null).value);
    }

    @Test
    public void batteryOptimisationStateAndSettingsScreens() {
        host.launch();
        assertEquals(Map.of("exempt", false), host.call("batteryOptimizationState", null).value);
        shadowOf(host.app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(host.app.getPackageName(), true);
        assertEquals(Map.of("exempt", true), host.call("batteryOptimizationState", null).value);
        // checkActivities(true) makes starting an unresolvable activity fail, so the first call
        // answers false.
        shadowOf(host.app).checkActivities(true);
        assertEquals(false, host.call("openBatteryOptimizationSettings", null).value);
        Intent fallback = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "Settings";
        // Once the fallback settings action resolves, the call opens it and answers true.
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(fallback, settings);
        assertEquals(true, host.call("openBatteryOptimizationSettings", null).value);
        assertEquals(fallback.getAction(), shadowOf(host.app).getNextStartedActivity().getAction());
    }

    @Test
    public void lockdownStateComesFromSettingsWhenSupportedElseFromTheService() {
        ContentResolver resolver = host.launch().getContentResolver();
        // The always-on rows name this package with lockdown on, so both flags read true.
        Settings.Global.putInt(resolver, "always_on_vpn_lockdown", 1);
        Settings.Global.putString(resolver, "always_on_vpn_app", host.app.getPackageName());
        assertEquals(Map.of("state", "supported", "alwaysOn", true, "lockdown", true), host.call("lockdownState", null).value);
        // Another package as the always-on app makes both flags false, even with the lockdown row
        // set.
        Settings.Global.putString(resolver, "always_on_vpn_app", "com.other.vpn");
        assertEquals(Map.of("state", "supported", "alwaysOn", false, "lockdown", false), host.call("lockdownState", null).value);
        // From here the answer comes from the static fields the service sets, which the test
        // primes directly.
        Settings.Global.putString(resolver, "always_on_vpn_lockdown", null);
        Settings.Global.putInt(resolver, "device_provisioned", 1);
        GorzVpnService.Companion.setAlwaysOnActive(true);
        GorzVpnService.Companion.setLockdownActive(true);
        assertEquals("a provisioned row alone keeps the service's lockdown",
                Map.of("state", "supported", "alwaysOn", true, "lockdown", true), host.call("lockdownState", null).value);
        Settings.Global.putString(resolver, "device_provisioned", null);
        // With UNKNOWN the state reads "unknown", while the service's flags are still returned.
        GorzVpnService.Companion.setLockdownState(GorzVpnService.LockdownSupport.UNKNOWN);
        assertEquals(Map.of("state", "unknown", "alwaysOn", true, "lockdown", true), host.call("lockdownState", null).value);
    }

    @Test
    public void smallCalls() {
        MainActivity activity = host.launch();
        // A prompt marker written before the reset must be gone after it.
        activity.getSharedPreferences("gorz_vpn_prefs", 0).edit().putBoolean("perm_battery_asked", true).commit();
        assertEquals(true, host.call("resetPermissionPrompts", null).value);
        assertFalse(activity.getSharedPreferences("gorz_vpn_prefs", 0).contains("perm_battery_asked"));
        assertEquals(true, host.call("openVpnSettings", null).value);
        assertEquals("android.settings.VPN_SETTINGS", shadowOf(host.app).getNextStartedActivity().getAction());
        // With unresolvable activities failing, opening VPN settings answers false.
        shadowOf(host.app).checkActivities(true);
        assertEquals(false, host.call("openVpnSettings", null).value);
        // An unknown method answers notImplemented rather than an error.
        assertEquals("notImplemented", host.call("noSuchMethod", null).toString());
    }

    @Test
    public void eventStreamForwardsEngineAndBlockEventsUntilCancelled() throws Exception {
        host.launch();
        Thread session = engineSession();
        host.waitFor(() -> host.hasEvent(1004), 5000);
        // Without a channel connect, the events are the engine's statuses alone, fewer than a
        // connect reports.
        assertEquals(List.of(1003, 1010, 1004), codes());
        host.app.startService(new Intent(host.app, GorzVpnService.class).setAction("KILL_SWITCH_TRIP"));
        // The service's block reaches the same stream as event 2007.
        host.waitFor(() -> host.hasEvent(2007), 2000);
        assertTrue(host.hasEvent(2007));
        // After the cancel, neither the engine's statuses at disconnect nor the STOP's block
        // release add events.
        host.messenger().streamHandlers.get("com.taltevel/tunnel_events").onCancel(null);
        int seen = host.events.size();
        Mobile.disconnect();
        session.join(5000);
        host.app.startService(new Intent(host.app, GorzVpnService.class).setAction("STOP"));
        host.waitFor(() -> host.service == null, 2000);
        assertEquals(seen, host.events.size());
    }
}
