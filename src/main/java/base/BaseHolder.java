package base;

/**
 * Base class of the app's holders.
 */
public abstract class BaseHolder {
}
