// Stand-in for the Flutter engine's message handler type, which can't be had here.
package handlers;

public interface MessageHandler {
    /**
     * Gets no reply callback, unlike Flutter's.
     */
    void onMessage(Object message);
}
