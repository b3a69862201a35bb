/*
 * Callback through which a Listener reports every status it sets.
 */
package com.solmelor.bubblechat.connection;

public interface ListenerStatusReceiver {
    public void onListenerStatusChanged(Listener.Status listenerStatus);
}
