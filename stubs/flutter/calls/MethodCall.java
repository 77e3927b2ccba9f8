// Stand-in for the Flutter engine's method call, which can't be had here: a method name and its arguments.
package calls;

/**
 * Lacks Flutter's argument(key) lookup.
 */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
