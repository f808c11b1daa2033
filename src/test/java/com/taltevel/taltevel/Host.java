package com.taltevel.taltevel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import mobile.Mobile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Plays the parts that Android and the Flutter UI play around the app under Robolectric: launches
 * MainActivity, runs the services it starts, listens on the event channel and calls the method
 * channel.
 */
public final class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Map<?, ?>> events = new CopyOnWriteArrayList<>();
    public ActivityController<MainActivity> activity;
    public ServiceController<GorzVpnService> service;
    private final boolean print;
    private int startId;

    public Host(boolean print) {
        this.print = print;
        // Android starts each test as a fresh process; the app's static state is reset the same way.
        GorzVpnService.Companion.setRunning(false);
        GorzVpnService.Companion.setHoldingBlock(false);
        GorzVpnService.Companion.setCascadeHoldActive(false);
        GorzVpnService.Companion.setKillSwitchEnabled(false);
        GorzVpnService.Companion.setConnectedAtMs(null);
        GorzVpnService.Companion.setBlockStateListener(null);
        Mobile.setStatusListener(null);
        online(true);
        ShadowTunnelBuilder.refuse = false;
    }

    /** The device's active network, with or without a route to the internet. */
    public void online(boolean internet) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (internet) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Launches MainActivity as Android does and listens on the event channel. */
    public MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        messenger().streamHandlers.get("com.taltevel/tunnel_events").onListen(null, event -> {
            if (print) System.out.println("event " + event);
            events.add((Map<?, ?>) event);
        });
        return activity.get();
    }

    public BinaryMessenger messenger() {
        return activity.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /** Calls the method channel as the Flutter UI does. */
    public Answer send(String method, Map<String, ?> arguments) {
        Answer answer = new Answer();
        messenger().methodHandlers.get("com.taltevel/tunnel").onMethodCall(new MethodCall(method, arguments), answer);
        return answer;
    }

    /** Calls the method channel and waits for the answer. */
    public Answer call(String method, Map<String, ?> arguments) {
        Answer answer = send(method, arguments);
        waitFor(() -> answer.kind != null, 60_000);
        return answer;
    }

    /** Lets the main looper and the started services run until the condition holds. */
    public boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    public boolean hasEvent(int code) {
        return events.stream().anyMatch(e -> Integer.valueOf(code).equals(e.get("code")));
    }

    /** Android's part: startService only records the intent, the host runs it. */
    public void runServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!GorzVpnService.class.getName().equals(intent.getComponent().getClassName())) continue;
            if (service == null) service = Robolectric.buildService(GorzVpnService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
            if (shadowOf(service.get()).isStoppedBySelf()) stopService();
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) stopService();
        while (shadowOf(app).getNextStoppedService() != null) stopService();
    }

    private void stopService() {
        if (service == null) return;
        service.destroy();
        service = null;
    }

    /** A method channel answer. */
    public static final class Answer implements MethodChannel.Result {
        public volatile String kind;
        public volatile Object value;

        @Override
        public void success(Object result) {
            value = result;
            kind = "success";
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            value = errorCode;
            kind = "error";
        }

        @Override
        public void notImplemented() {
            kind = "notImplemented";
        }

        @Override
        public String toString() {
            return kind + (value == null ? "" : " " + value);
        }
    }

    /** A fleet server on this machine: accepts connections and holds them until dropped. */
    public static final class Fleet implements AutoCloseable {
        public final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        public final List<Socket> clients = new CopyOnWriteArrayList<>();

        public Fleet() throws IOException {
            Thread acceptor = new Thread(() -> {
                try {
                    while (true) clients.add(server.accept());
                } catch (IOException closed) {
                    // The fleet was closed.
                }
            });
            acceptor.setDaemon(true);
            acceptor.start();
        }

        public String address() {
            return "127.0.0.1:" + server.getLocalPort();
        }

        public void dropClients() throws IOException {
            for (Socket client : clients) client.close();
        }

        @Override
        public void close() throws IOException {
            server.close();
            dropClients();
        }
    }

    /** The system's part of establishing a VPN interface: it hands over a descriptor, unless refused. */
    @Implements(VpnService.Builder.class)
    public static class ShadowTunnelBuilder {
        public static volatile boolean refuse;

        @RealObject
        private VpnService.Builder builder;

        /** The system's package manager knows the app that is left out of the interface. */
        @Implementation
        protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
            RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
            return builder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            if (refuse) return null;
            File file = File.createTempFile("tun", null);
            file.deleteOnExit();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }
}
