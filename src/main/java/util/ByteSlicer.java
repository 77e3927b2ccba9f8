package util;

import java.util.Arrays;

public final class ByteSlicer {
    private ByteSlicer() {
    }

    /** The bytes from {@code from} up to, not including, {@code to}. */
    public static byte[] copyOfRange(byte[] bytes, int from, int to) {
        return Arrays.copyOfRange(bytes, from, to);
    }
}
