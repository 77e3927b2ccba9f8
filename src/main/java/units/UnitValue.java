package units;

/**
 * The single value that a task returns when it has nothing to give back.
 */
public final class UnitValue {
    public static final UnitValue INSTANCE = new UnitValue();

    private UnitValue() {
    }
}
