/*
 * Runs submitted tasks one after another, in submission order, on the shared AsyncTask thread
 * pool. execute queues a task and starts the chain only when nothing is active. Each task's
 * wrapper calls scheduleNext from a finally block, so the chain goes on even if a task throws and
 * stops when the queue is empty.
 */
package app.text;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public class SerialExecutor implements Executor {
    private final ArrayDeque<Runnable> queue = new ArrayDeque<>();
    private String name;
    private boolean closed = false;
    /**
     * Holds the task now running, or null when idle; both methods use it under the instance lock.
     */
    private Runnable active;

    public SerialExecutor(String name){
        this.name = name;
    }

    private synchronized void scheduleNext() {
        final Runnable next = this.queue.poll();
        this.active = next;
        if (next != null) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    try {
                        next.run();
                    } finally {
                        SerialExecutor.this.scheduleNext();
                    }
                }
            });
        }
    }

    @Override
    public synchronized void execute(Runnable r) {
        if(this.closed){
            Log.e("JGQueueExecutor", "can't execute runnable because " + this.name + " is closed");
            return;
        }
        if(r == null){
            Log.e("JGQueueExecutor", "try to execute null runnable in " + this.name);
            return;
        }
        this.queue.offer(r);
        // Only an idle executor starts work here; otherwise the running chain picks up the new
        // task when the current one finishes.
        if (this.active == null) {
            scheduleNext();
        }
    }
}
