/*
 * Gives each task its own new thread with the fixed name WorkerPool, so every thread it makes has
 * the same name.
 */
package app.workers;

import java.util.concurrent.ThreadFactory;

/**
 * Makes the threads of WorkerPool's pool.
 */
public final class WorkerThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, "WorkerPool");
    }
}
