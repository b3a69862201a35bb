/*
 * Reads length-prefixed frames from the Connection's socket on its own thread. Each frame is a
 * HEADER_LENGTH-byte header, which PackageHandler decodes into a body length, followed by exactly
 * that many bytes. Those bytes are decoded into a ServerMessage and passed to
 * Connection.offerIncomingMessage. Every state change is reported synchronously to the Connection,
 * which interrupts this thread on READING_ERROR so the loop ends after the failing pass.
 */
package com.solmelor.bubblechat.connection;

import com.solmelor.bubblechat.BubbleProtocol;
import com.solmelor.bubblechat.Logger;
import com.solmelor.bubblechat.PackageHandler;

import java.io.IOException;

public class Listener extends Thread {
    // The following lines are used to quickly change the behavior of the application
    // for debugging or release purposes
    private static final boolean DEBUG = false;

    // Get the Class TAG for logging purposes
    private static final String CLASSTAG = Listener.class.getSimpleName();

    public static final String THREAD_NAME_LISTENER =
            "com.solmelor.bubblechat.connection.Listener.Thread";

    public enum Status {
        READY,
        READING_HEADER,
        READING_MESSAGE,
        READING_ERROR
    };

    /**
     * Also set from the connection thread when startNewListener reuses this Listener and resets it
     * to READY.
     */
    private Status mStatus;

    private final Connection mConnection;
    private final ListenerStatusReceiver mListenerStatusReceiver;

    public Listener(Connection connection) {
        super(Listener.THREAD_NAME_LISTENER);
        mConnection = connection;
        mListenerStatusReceiver = connection;
    }

    @Override
    public void run() {
        // Each pass reads one header and at most one message body; a blocking read ends only on
        // data, end of stream or a closed socket.
        while (!Thread.currentThread().isInterrupted()) {

            // Keep track of the Listener State
            setStatus(Status.READY);

            byte[] headerBytes = new byte[Connection.HEADER_LENGTH];
            int messageLength;

            if (mStatus != Status.READING_ERROR) {
                try {
                    // Enable status: Reading Header from server
                    setStatus(Status.READING_HEADER);

                    headerBytes = mConnection.read(Connection.HEADER_LENGTH);

                } catch (IOException ioe) {

                    setStatus(Status.READING_ERROR);
                }
            }

            // After a failed header read, headerBytes is still the freshly allocated array, and
            // the body read is skipped by the status check below.
            messageLength = PackageHandler.unpackHeader(headerBytes);

            if (messageLength > 0 && mStatus != Status.READING_ERROR) {
                setStatus(Status.READING_MESSAGE);

                byte[] messageAsBytes = readMessage(messageLength);

                // readMessage returns an empty array on failure, so a mismatch such as 0 against
                // an expected 120 discards the frame instead of decoding it.
                if (messageAsBytes.length == messageLength) {
                    Logger.i(Listener.DEBUG, CLASSTAG, "Read message of length: " + messageLength);

                    final BubbleProtocol.ServerMessage serverMessage =
                            PackageHandler.unpackServerMessage(messageAsBytes);

                    mConnection.offerIncomingMessage(serverMessage);
                }
            }
        }
    }

    public Connection getConnection() {
        return mConnection;
    }

    /**
     * Never returns null: an IOException becomes READING_ERROR plus an empty array.
     */
    private byte[] readMessage(int length) {


        byte[] messageBytes = null;

        try {
            messageBytes = mConnection.read(length);
        }
        catch (IOException ioe) {

            setStatus(Status.READING_ERROR);
        }

        if (messageBytes == null)
            messageBytes = new byte[0];

        return messageBytes;
    }

    public synchronized Status getStatus() {
        return mStatus;
    }

    /**
     * Notifies on every call, even when the status is unchanged, with the receiver running on the
     * calling thread under this object's lock; with no receiver the calling thread interrupts
     * itself.
     */
    public synchronized void setStatus(Status status) {

        mStatus = status;
        Logger.v(Listener.DEBUG, CLASSTAG, "setStatus() with " + mStatus.toString());

        if (mListenerStatusReceiver != null)
            mListenerStatusReceiver.onListenerStatusChanged(mStatus);
        else
            Thread.currentThread().interrupt();
    }
}
