// Stand-in for the Flutter engine's host activity, which can't be had here: it only lets its
// subclass register method-call handlers by channel name once created, and hands each call from
// the UI side to the handler registered for that channel.
package host;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import calls.MethodCall;
import handlers.MethodCallHandler;
import results.MethodResult;

public abstract class FlutterHostActivity extends android.app.Activity {
    private final Map<String, MethodCallHandler> handlers = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureChannels();
    }

    /** Called once the activity is created, for the subclass to register its handlers. */
    protected void configureChannels() {
    }

    public final void setMethodCallHandler(String channel, MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** A call from the UI side on the given channel. */
    public final void invokeMethod(String channel, String method, Object arguments, MethodResult result) {
        // An unregistered channel throws NullPointerException here, which Flutter's engine does
        // not do.
        handlers.get(channel).onMethodCall(new MethodCall(method, arguments), result);
    }
}
