package com.solmelor.bubblechat.content;

import com.solmelor.bubblechat.connection.Connection;

/**
 * Gets connection errors reported by the connection layer.
 */
public interface ConnectionErrorReceiver {

    /**
     * Called when a connection error has been received.
     */
    void onConnectionErrorReceived(Connection.Error error);
}
