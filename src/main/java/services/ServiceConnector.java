package services;

import android.os.IInterface;

/**
 * Gives the connected service; checkConnected throws when there is none.
 */
public interface ServiceConnector<T extends IInterface> {
    /**
     * Meant to run before getService, so a missing connection fails here.
     */
    void checkConnected();

    T getService();
}
