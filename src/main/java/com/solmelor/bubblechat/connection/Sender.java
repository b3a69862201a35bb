/*
 * Runs a background thread that drains the connection's outgoing message queue, serializes each
 * message with a header and writes the bytes to the connection. Every status change is pushed to
 * the connection through SenderStatusReceiver. After a write fails, the status stays WRITING_ERROR
 * and the loop stops polling, only sleeping until the thread is interrupted. With two queued
 * messages, the loop writes the first, sees another pending, skips the sleep, writes the second,
 * then sleeps 200 ms.
 */
package com.solmelor.bubblechat.connection;

import com.google.protobuf.Message;
import com.solmelor.bubblechat.Logger;
import com.solmelor.bubblechat.PackageHandler;

import java.io.IOException;

public class Sender extends Thread {

    private static final String CLASSTAG = Sender.class.getSimpleName();

    public enum Status {
        READY, WRITING_MESSAGE, WRITING_ERROR,
    }

    public static final String THREAD_NAME_SENDER = "com.solmelor.bubblechat.connection.Sender.Thread";

    /**
     * Sleep in milliseconds between polls when no message is waiting.
     */
    public static final long TIMEOUT_NO_OUTGOING_MESSAGES = 200L;

    private static final boolean DEBUG = false;

    private final Connection mConnection;

    private final SenderStatusReceiver mSenderStatusReceiver;

    private Status mStatus;
    /**
     * True when more messages remained after the last poll, which lets the loop skip its sleep.
     */
    private boolean mPendingClientMessage;

    public Sender(Connection connection) {
        super(THREAD_NAME_SENDER);
        mConnection = connection;
        mSenderStatusReceiver = mConnection;
        mPendingClientMessage = false;
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            // Once WRITING_ERROR is set nothing in this loop resets it, so queued messages are
            // left untouched from then on.
            if (mConnection.isThereAnOutgoingMessage() && (getStatus() != Status.WRITING_ERROR)) {
                setStatus(Status.READY);
                Message message = mConnection.pollOutgoingMessage();

                mPendingClientMessage = mConnection.isThereAnOutgoingMessage();

                if (message != null) {
                    byte[] messageBytes = PackageHandler.serializeMessageWithHeader(message);

                    try {
                        setStatus(Status.WRITING_MESSAGE);
                        mConnection.write(messageBytes);
                    } catch (IOException e) {
                        setStatus(Status.WRITING_ERROR);
                    }
                }
            } else {
                mPendingClientMessage = false;
            }

            if (!mPendingClientMessage) {
                try {
                    sleep(Sender.TIMEOUT_NO_OUTGOING_MESSAGES);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag that sleep cleared, so the while condition ends
                    // the loop.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public Connection getConnection() {
        return mConnection;
    }

    public synchronized Status getStatus() {
        return mStatus;
    }

    public synchronized void setStatus(Status status) {
        // setting new status
        mStatus = status;

        // logging
        Logger.v(DEBUG, CLASSTAG, "setStatus() with " + status.toString());

        // notifying connection about new status
        if (mSenderStatusReceiver != null) {
            mSenderStatusReceiver.onSenderStatusChanged(mStatus);
        } else {
            // Interrupts the calling thread; if that is the sender thread, its run loop exits.
            Thread.currentThread().interrupt();
        }
    }
}
