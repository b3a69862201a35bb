/*
 * Callback through which Sender reports each new write status.
 */
package com.solmelor.bubblechat.connection;

public interface SenderStatusReceiver {

    void onSenderStatusChanged(Sender.Status senderStatus);

}
