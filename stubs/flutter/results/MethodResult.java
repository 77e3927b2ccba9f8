// Stand-in for the Flutter engine's method-call result, which can't be had here.
package results;

public interface MethodResult {
    void success(Object result);

    /**
     * Lacks Flutter's error callback.
     */
    void notImplemented();
}
