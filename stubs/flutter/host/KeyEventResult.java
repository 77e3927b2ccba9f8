// Stand-in for the Flutter engine's key-event reply callback, which can't be had here.
package host;

public interface KeyEventResult {
    void onHandled(boolean handled);
}
