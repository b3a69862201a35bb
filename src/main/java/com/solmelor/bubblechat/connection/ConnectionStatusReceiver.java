/*
 * Callback through which Connection reports each change of its Status.
 */
package com.solmelor.bubblechat.connection;

public interface ConnectionStatusReceiver {
    public void onConnectionStatusChanged(Connection.Status status);
}
