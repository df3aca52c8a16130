package app.model;

/**
 * Load status of a CardSubscription: ready once its guide's content has been read.
 */
public class StatusResult {
    /**
     * Volatile, so a change made on one thread is seen by readers on others without locking.
     */
    private volatile boolean ready;

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }
}
