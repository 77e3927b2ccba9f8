// Stand-in for the Flutter engine's method-call handler type, which can't be had here.
package handlers;

public interface MethodCallHandler {
    void onMethodCall(calls.MethodCall call, results.MethodResult result);
}
