/*
 * Runs a supplier through a caller-chosen executor and blocks the calling thread until the value
 * is ready. run hands over the wrapped task and waits on the task's own monitor, waking every 10
 * ms to recheck done.
 */
package tv.caldalin.framework;

public final class SyncRunner<T> {

    private final Runnable task;
    private T result;
    private boolean done;

    SyncRunner(final ResultSupplier<T> resultSupplier) {
        task = new Runnable() {
            @Override
            public void run() {
                result = resultSupplier.run();
                // "this" is the Runnable itself, the same monitor that run locks and waits
                // on.
                synchronized (this) {
                    done = true;
                    this.notify();
                }
            }
        };
    }

    /**
     * An interrupt ends the wait early and returns whatever result holds at that moment.
     */
    T run(RunnableExecutor executor) {
        T result;
        synchronized (task) {
            done = false;
            executor.execute(task);
            try {
                while (!done) {
                    task.wait(10);
                }
            } catch (InterruptedException ignored) {
            }
            result = this.result;
        }
        return result;
    }

    public interface RunnableExecutor {
        void execute(Runnable runnable);
    }

    public interface ResultSupplier<U> {
        U run();
    }

}
