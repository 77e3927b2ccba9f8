/*
 * One no-argument task method returning an Object, which TunReaderThread ignores.
 */
package tasks;

/**
 * A task that a worker thread runs.
 */
public interface TaskCallable {
    Object call();
}
