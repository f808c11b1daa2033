// Stand-in for the Go engine's gomobile binding (the product's own library, served by no
// registry): the listener that gets the engine's status codes.
package mobile;

public interface StatusListener {
    void onStatus(long code, String message, String data);
}
