/*
 * fail() always throws IllegalArgumentException and never returns; the private constructor keeps
 * the class from being instantiated.
 */
package errors;

/**
 * The bridge's bad-arguments path: the call fails here and is never answered.
 */
public final class Failures {
    private Failures() {
    }

    public static void fail() {
        throw new IllegalArgumentException("arguments are neither a Map nor a JSONObject");
    }
}
