/*
 * Runs its TaskCallable once when started and drops the result; a null task fails only inside
 * run().
 */
package worker;

import tasks.TaskCallable;

/**
 * A thread that runs the task it is given.
 */
public final class TunReaderThread extends Thread {
    private final TaskCallable task;

    public TunReaderThread(TaskCallable task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.call();
    }
}
