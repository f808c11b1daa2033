// Stand-in for the Go engine's gomobile binding (the product's own library, served by no
// registry). It keeps the engine's settings and fleets, and its connect opens a plain TCP
// connection to the first fleet server that answers, holding it as the session until
// disconnect() or until the server closes it, then reports 1006. No tunnel protocol is spoken.
package mobile;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public abstract class Mobile {
    public static volatile String filesDir;
    public static volatile String carrier;
    public static volatile boolean batterySaver;
    public static volatile long sdkLevel;
    public static volatile long totalMemory;

    private static volatile List<String> orchidFleet = new ArrayList<>();
    private static volatile List<String> desertFleet = new ArrayList<>();
    private static volatile StatusListener statusListener;
    private static volatile Socket session;
    private static volatile boolean stopped;

    private static final String[] PROGRESS = {
        "Looking for the best route...", "Knocking on thousands of doors...", "Trying another way...",
    };

    public static void setFilesDir(String dir) {
        filesDir = dir;
    }

    public static void setCarrier(String name) {
        carrier = name;
    }

    public static void setBatterySaver(boolean on) {
        batterySaver = on;
    }

    public static void setDeviceCapabilities(long sdk, long totalMem) {
        sdkLevel = sdk;
        totalMemory = totalMem;
    }

    public static void setOrchidFleetSubset(String csv) throws Exception {
        orchidFleet = parseFleet(csv);
    }

    public static void setDesertFleetSubset(String csv) throws Exception {
        desertFleet = parseFleet(csv);
    }

    /** One server a line, each with its fleet. */
    public static String serverList() {
        StringBuilder out = new StringBuilder();
        for (String server : orchidFleet) out.append("orchid ").append(server).append('\n');
        for (String server : desertFleet) out.append("desert ").append(server).append('\n');
        return out.toString();
    }

    public static void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    /** Blocks for the whole session; answers "" once it ends, else the reason it failed. */
    public static String connect(String transport, boolean devMode, String server) {
        stopped = false;
        List<String> tries = new ArrayList<>();
        if (server != null && !server.isEmpty()) {
            tries.add(server);
        } else {
            if (!"desert".equals(transport)) tries.addAll(orchidFleet);
            if (!"orchid".equals(transport)) tries.addAll(desertFleet);
        }
        for (int i = 0; i < tries.size() && !stopped; i++) {
            String target = tries.get(i);
            status(1003, PROGRESS[i % PROGRESS.length], target);
            int colon = target.lastIndexOf(':');
            Socket socket = new Socket();
            session = socket;
            try {
                socket.connect(new InetSocketAddress(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1))), 5000);
            } catch (IOException | RuntimeException e) {
                continue;
            }
            boolean desert = desertFleet.contains(target) || (!orchidFleet.contains(target) && "desert".equals(transport));
            status(desert ? 1012 : 1010, target, desert ? "desert" : "orchid");
            status(1004, "Connected", target);
            try (InputStream in = socket.getInputStream()) {
                while (in.read() != -1) {
                    // The session lasts while the server keeps the connection open.
                }
            } catch (IOException closed) {
                // disconnect() closed the socket.
            }
            status(1006, "Disconnected", target);
            return "";
        }
        if (stopped) return "";
        String reason = tries.isEmpty() ? "no servers for transport " + transport : "no server answered";
        status(2000, reason, "");
        return reason;
    }

    public static void disconnect() {
        stopped = true;
        Socket socket = session;
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private static void status(long code, String message, String data) {
        StatusListener listener = statusListener;
        if (listener != null) listener.onStatus(code, message, data);
    }

    private static List<String> parseFleet(String csv) throws Exception {
        List<String> fleet = new ArrayList<>();
        for (String part : csv.split(",")) {
            String server = part.trim();
            if (server.isEmpty()) continue;
            int colon = server.lastIndexOf(':');
            int port = -1;
            try {
                port = Integer.parseInt(server.substring(colon + 1));
            } catch (NumberFormatException ignored) {
            }
            if (colon <= 0 || port < 1 || port > 65535) throw new Exception("invalid server address: " + server);
            fleet.add(server);
        }
        return fleet;
    }
}
