package bytes;

public final class ByteSlicer {
    private ByteSlicer() {
    }

    /** The bytes from {@code from} up to, not including, {@code to}. */
    public static byte[] slice(byte[] bytes, int from, int to) {
        return util.ByteSlicer.copyOfRange(bytes, from, to);
    }
}
