/*
 * Runs one worker thread that owns a single TLS socket to the chat server and handles requests one
 * at a time from a small blocking queue: recording connection details, connecting, disconnecting,
 * waiting for the network and probing the link. A successful connect re-creates the socket,
 * completes the handshake and hostname check, and clears queued requests, outgoing messages and
 * buffered incoming messages. It then starts a Sender and a Listener bound to this object. The
 * Listener reads frames through read() and hands decoded server messages back through
 * offerIncomingMessage. Both helpers report failures through the status callbacks, which interrupt
 * the failing thread and raise ERROR_IO. Status and error changes are pushed to the service given
 * to the constructor, and updateConnectionInformations must set the address before a connect
 * request is handled.
 */
package com.solmelor.bubblechat.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.protobuf.Message;
import com.solmelor.bubblechat.BubbleChatService;
import com.solmelor.bubblechat.BubbleProtocol;
import com.solmelor.bubblechat.Logger;
import com.solmelor.bubblechat.PackageHandler;
import com.solmelor.bubblechat.content.ConnectionErrorReceiver;
import com.solmelor.bubblechat.content.ContentManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.ArrayBlockingQueue;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * Extends Thread so that run() serves the request queue; it also receives Listener status reports,
 * which arrive on the Listener thread rather than this one.
 */
public class Connection extends Thread implements ListenerStatusReceiver,
        SenderStatusReceiver {

    // The following lines are used to quickly change the behavior of the application
    // for debugging or release purposes
    private static final boolean DEBUG = false;

    // Get the Class TAG for logging purposes
    private static final String CLASSTAG = Connection.class.getSimpleName();

    // Main port
    public static final int SERVER_MAIN_PORT = 60000;

    // Test port
    public static final int SERVER_TEST_PORT = SERVER_MAIN_PORT + 1;

    // In milliseconds.
    // Timeout of opening a socket between the client and the server.
    public static final int TIMEOUT_CONNECTION_TO_SERVER = 10000;

    // Timeout of waiting for the server's response while getting the session
    public static final int TIMEOUT_RESPONSE_FROM_SERVER = 8000;

    // Timeout of waiting for an interrupted thread to stop
    public static final int TIMEOUT_THREAD_INTERRUPTION = 3000;

    // Delay between two network checks while waiting for a network connection
    public static final int TIMEOUT_NETWORK_CHECK = 5000;

    // Server hostname
    public static final String HOST_NAME = "chat.server.example";

    /**
     * Byte length of the frame header that precedes every server message; the Listener reads
     * exactly this many bytes and decodes the body length from them.
     */
    public static final int HEADER_LENGTH = 4;

    // Size of the chunks read from the socket input stream
    private static final int READ_CHUNK_SIZE = 8192;

    /**
     * Work items for the connection thread; handleRequest finishes each one before the next is
     * taken.
     */
    public enum Request {
        INITIALIZE_SOCKET_ADDRESS,
        CONNECT_TO_SERVER,
        DISCONNECT_FROM_SERVER,
        WAIT_FOR_NETWORK_CONNECTION,
        TEST_CONNECTION_TO_SERVER
    };

    /**
     * Lifecycle states pushed to the ConnectionStatusReceiver; a Status is parceled as its
     * ordinal, so both sides must use the same constant order.
     */
    public enum Status implements Parcelable {
        DISCONNECTED,
        CONNECTION_INITIALIZED,
        WAITING_FOR_CONNECTION_INFORMATIONS,
        READY_TO_CONNECT,
        CONNECTING_TO_SERVER,
        CONNECTED_TO_SERVER,
        ATTEMPTING_RECONNECTION,
        ERROR_IO,
        ERROR_WHILE_CONNECTING,
        ERROR_NETWORK_UNAVAILABLE,
        ERROR_SERVER_UNAVAILABLE;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the ordinal is written, and createFromParcel maps it back through values(); for
            // example 5 becomes CONNECTED_TO_SERVER.
            dest.writeInt(this.ordinal());
        }

        public static final Parcelable.Creator<Status> CREATOR = new Parcelable.Creator<Status>() {

            @Override
            public Status createFromParcel(Parcel source) {
                // An ordinal outside the range of values() throws ArrayIndexOutOfBoundsException
                // here.
                return Status.values()[source.readInt()];
            }

            @Override
            public Status[] newArray(int size) {
                return new Status[size];
            }
        };
    };

    /**
     * Error codes pushed to the ConnectionErrorReceiver alongside Status; NO_ERROR marks a cleared
     * error, and like Status it travels through a Parcel as its ordinal.
     */
    public enum Error implements Parcelable {
        NO_ERROR,
        ERROR_IO,
        ERROR_WHILE_CONNECTING,
        ERROR_NETWORK_UNAVAILABLE,
        ERROR_SERVER_UNAVAILABLE,
        ERROR_SSL_CONTEXT_NOT_INITIALIZED;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.ordinal());
        }

        public static final Parcelable.Creator<Error> CREATOR = new Parcelable.Creator<Error>() {

            @Override
            public Error createFromParcel(Parcel source) {
                // For example ordinal 5 decodes to ERROR_SSL_CONTEXT_NOT_INITIALIZED.
                return Error.values()[source.readInt()];
            }

            @Override
            public Error[] newArray(int size) {
                return new Error[size];
            }
        };


    };

    /**
     * Null until run() sets its first value, so the first setStatus call always notifies the
     * receiver.
     */
    private volatile Status mStatus;
    /**
     * Null until a first error is set; setError only acts when the value actually changes.
     */
    private volatile Error mError;

    // The queue used to store request for the Connection Thread.
    private final ArrayBlockingQueue<Request> mRequestQueue;
    /**
     * Outgoing protocol messages, capacity 10; offer is used, so an 11th pending message is
     * refused with false instead of blocking the caller.
     */
    private final ArrayBlockingQueue<Message> mOutputQueue;

    /**
     * Set by updateConnectionInformations; it must be set before a CONNECT_TO_SERVER request is
     * handled, because connectToServer passes it to connect.
     */
    private SocketAddress mSocketAddress;
    /**
     * Replaced on each connect attempt after the previous socket is closed; read() and write()
     * both use whichever socket is current.
     */
    private SSLSocket mSSLSocket;

    private ConnectionStatusReceiver mConnectionStatusReceiver;
    private ConnectionErrorReceiver mConnectionErrorReceiver;

    private Sender mSender;
    private Listener mListener;

    private Context mContext;

    /**
     * Set from another thread by cancelCurrentRequest and polled only by the
     * WAIT_FOR_NETWORK_CONNECTION loop; run() resets it before taking each request.
     */
    private volatile boolean mCancelCurrentRequest;

    /**
     * The service serves as context, status receiver and error receiver at once.
     */
    public Connection(BubbleChatService context, int mainPort, String threadName) {
        super(threadName);

        // Capacity 3: offerRequest returns false once three requests are waiting.
        mRequestQueue = new ArrayBlockingQueue<Connection.Request>(3);
        mOutputQueue = new ArrayBlockingQueue<Message>(10);
        mCancelCurrentRequest = false;

        mContext = context;
        mConnectionStatusReceiver = context;
        mConnectionErrorReceiver = context;
    }


    /**
     * Serves requests until interrupted; take() blocks while the queue is empty, so an idle
     * connection thread just waits.
     */
    @Override
    public void run() {
        try {
            // This line throws an IllegalStateException if the
            // SSLContext isn't initialized.
            SSLContextManager.getInstance(mContext).getSSLContext();
        }
        catch(IllegalStateException ise) {
            // Fails fast if the SSL context isn't ready: because mStatus is still null, the
            // receiver is told DISCONNECTED, and the thread ends without serving any request.
            setStatus(Status.DISCONNECTED);
            return;
        }

        // Requests offered before this point stay in the queue and are handled once the loop
        // starts.
        setStatus(Status.CONNECTION_INITIALIZED);
        setError(Error.NO_ERROR);

        // Handle Requests
        while (true) {
            if (isInterrupted())
                break;

            mCancelCurrentRequest = false;

            try {
                handleRequest(mRequestQueue.take());
            }
            catch (InterruptedException e) {
                // take() clears the interrupt flag when it throws, so the flag is set again here
                // for the check at the top of the loop to end the thread.
                interrupt();
            }

        }
    }


    /**
     * Reuses a live Listener already bound to this Connection by resetting it to READY, and
     * returns false. Otherwise it stops a live Listener bound elsewhere, waiting at most
     * TIMEOUT_THREAD_INTERRUPTION ms, then starts a fresh one and returns true.
     */
    private boolean startNewListener() {
        if (mListener != null && mListener.isAlive() && !mListener.isInterrupted()) {
            if (this == mListener.getConnection()) {
                mListener.setStatus(Listener.Status.READY);
                return false;
            }

            mListener.interrupt();
            try {
                mListener.join(Connection.TIMEOUT_THREAD_INTERRUPTION);
            }
            catch (InterruptedException ie) {
                interruptConnectionThreads();
            }
        }

        mListener = new Listener(this);
        mListener.start();

        return true;
    }

    /**
     * Same reuse rule as startNewListener, applied to the Sender thread. If this thread is
     * interrupted during the join, both helpers are interrupted and it returns false without
     * starting a new Sender.
     */
    private boolean startNewSenderThread() {
        if (mSender != null && mSender.isAlive() && !mSender.isInterrupted()) {
            if (this == mSender.getConnection()) {
                mSender.setStatus(Sender.Status.READY);
                return false;
            }

            mSender.interrupt();
            try {
                mSender.join(Connection.TIMEOUT_THREAD_INTERRUPTION);
            }
            catch (InterruptedException ie) {
                interruptConnectionThreads();
                return false;
            }
        }

        mSender = new Sender(this);
        mSender.start();

        return true;
    }

    /**
     * Queues a client message without blocking; returns false for null or when the 10-slot queue
     * is full.
     */
    public boolean offerOutgoingMessage(BubbleProtocol.ClientMessage message) {
        if (message != null) {

            Logger.w(Connection.DEBUG, CLASSTAG, "OUT->ClientMessage:" +
                    message.getMessageType() +
                    "/LoginId:" +
                    message.getLoginId());

            return mOutputQueue.offer(message);
        }

        return false;
    }

    /**
     * A LoginRequest shares the same FIFO queue, so it leaves in order with other pending client
     * messages.
     */
    public boolean offerOutgoingMessage(BubbleProtocol.LoginRequest loginRequest) {
        if (loginRequest != null) {

            Logger.w(Connection.DEBUG, CLASSTAG, "OUT->LoginRequest");

            return mOutputQueue.offer(loginRequest);
        }

        return false;
    }

    /**
     * Hands a decoded server message to ContentManager instead of queuing it here; the Listener
     * calls this from its own thread, and the result is ContentManager's answer.
     */
    public boolean offerIncomingMessage(BubbleProtocol.ServerMessage serverMessage){
        if (serverMessage != null) {

            Logger.w(Connection.DEBUG, CLASSTAG, "IN->ServerMessage:" +
                    serverMessage.getMessageType());

            final ContentManager contentManager =
                    ContentManager.getTemporary(mContext);

            return contentManager.offerServerMessage(serverMessage);
        }

        return false;
    }

    public boolean offerRequest(Request request) {
        // Rejects null and any request equal to the next one waiting. With [DISCONNECT, CONNECT]
        // queued a new CONNECT is accepted, but with CONNECT at the head it is refused, because
        // only the head is compared. offer also returns false when all 3 slots are taken.
        if (request == null || request == mRequestQueue.peek())
            return false;

        return mRequestQueue.offer(request);
    }

    /**
     * Returns null when the queue is empty; never blocks.
     */
    public Message pollOutgoingMessage() {
        return mOutputQueue.poll();
    }

    public boolean isThereAnOutgoingMessage() {
        return !mOutputQueue.isEmpty();
    }

    /**
     * Runs on the connection thread for CONNECT_TO_SERVER. Handshake, I/O and argument failures
     * end in ERROR_WHILE_CONNECTING. An SSL context that isn't ready ends in DISCONNECTED with
     * ERROR_SSL_CONTEXT_NOT_INITIALIZED.
     */
    public void connectToServer() {
        try {
            // close current socket (if its opened)
            // and then re-initialize it
            initializeConnectionSocket();

            // Set before connect so receivers see the attempt while connect blocks for up to
            // TIMEOUT_CONNECTION_TO_SERVER (10 s).
            setStatus(Status.CONNECTING_TO_SERVER);
            setError(Error.NO_ERROR);

            Logger.d(Connection.DEBUG, CLASSTAG, "connecting...");

            // connect to server
            mSSLSocket.connect(mSocketAddress, Connection.TIMEOUT_CONNECTION_TO_SERVER);
            // Bounds reads during the handshake that getSession triggers to 8 s, so a silent
            // server cannot hold this thread indefinitely.
            mSSLSocket.setSoTimeout(Connection.TIMEOUT_RESPONSE_FROM_SERVER);

            Logger.d(Connection.DEBUG, CLASSTAG, "getting Session...(SoTimeout:" + mSSLSocket.getSoTimeout() + ")");

            // start Handshaking and get server session
            SSLSession session = mSSLSocket.getSession();

            if (session != null)
                Logger.v(Connection.DEBUG, CLASSTAG, session.toString());
            else
                Logger.v(Connection.DEBUG, CLASSTAG, "Session is null");

            // Zero means no read timeout, so after the handshake the Listener can block in read()
            // for as long as the server stays quiet without an idle link being treated as a
            // failure.
            mSSLSocket.setSoTimeout(0);

            Logger.d(Connection.DEBUG, CLASSTAG, "Verifying Hostname...");

            final SSLContextManager sslContextManager
                = SSLContextManager.getInstance(mContext);

            // Runs before any queue is cleared or helper started; if it throws, the queues and
            // helper threads are left as they were.
            sslContextManager.verifyHostname(session);

            Logger.d(Connection.DEBUG, CLASSTAG, "done.");

            Logger.d(Connection.DEBUG, CLASSTAG, "Session is Valid: " + session.isValid());
            Logger.d(Connection.DEBUG, CLASSTAG, "Protocol: " + session.getProtocol());
            Logger.d(Connection.DEBUG, CLASSTAG, "Cipher Suite: " + session.getCipherSuite());
            Logger.d(Connection.DEBUG, CLASSTAG, "Peer Host: " + session.getPeerPrincipal());

            // Drops requests, outgoing messages and buffered server messages from an earlier
            // session, so nothing stale is sent or delivered over the new socket.
            mRequestQueue.clear();
            mOutputQueue.clear();

            final ContentManager contentManager
                = ContentManager.getTemporary(mContext);

            contentManager.clearIncomingServerMessages();

            // start sender thread
            startNewSenderThread();

            // start listener thread
            startNewListener();

            // Reached only when every step above returned normally.
            setStatus(Status.CONNECTED_TO_SERVER);

        }
        catch (final SSLHandshakeException he) {
            // SSLHandshakeException is an IOException subclass, so it must be caught before the
            // IOException clause; both map to the same error.
            Logger.w(true, CLASSTAG, he);
            setError(Error.ERROR_WHILE_CONNECTING);
        }
        catch(final IOException ioe) {
            // IOException while opening sslSocket.connect(socketAddress)
            Logger.w(true, CLASSTAG, ioe);
            setError(Error.ERROR_WHILE_CONNECTING);
        }
        catch (IllegalArgumentException iae) {
            // Socket.connect throws this for a null or unsupported address.
            setError(Error.ERROR_WHILE_CONNECTING);
        }
        catch (IllegalStateException ise) {
            // Handled like the start-up check in run(): the connection is marked DISCONNECTED
            // along with a dedicated error.
            setStatus(Status.DISCONNECTED);
            setError(Error.ERROR_SSL_CONTEXT_NOT_INITIALIZED);
        }
    }

    /**
     * Blocks until exactly expectedBytes bytes arrive, reading at most READ_CHUNK_SIZE per call,
     * and returns them as one array. It returns null for zero or negative counts and throws
     * IOException if the stream ends early. For 20000 bytes the chunk is 8192, and the reads ask
     * for 8192, 8192 then 3616, with more calls if the stream returns fewer bytes.
     */
    public byte[] read(int expectedBytes) throws IOException {

        if (expectedBytes <= 0) return null;

        final byte[] chunk = new byte[Math.min(expectedBytes, READ_CHUNK_SIZE)];
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
        final InputStream input = mSSLSocket.getInputStream();

        int receivedBytes = 0;

        while (receivedBytes < expectedBytes) {

            // Asks for no more than what is still missing, so bytes belonging to the next frame
            // are never consumed here.
            final int tempReceivedBytes = input.read(chunk,
                    0,
                    Math.min(chunk.length, expectedBytes - receivedBytes));

            if (tempReceivedBytes == -1) {
                Logger.e(Connection.DEBUG, CLASSTAG, "receivedBytes: " +
                        receivedBytes + "; Expected: " + expectedBytes);
                throw new IOException("Reached EOF on InputStream");
            }
            else
                Logger.w(Connection.DEBUG, CLASSTAG, "read bytes->" + tempReceivedBytes +
                        "; total read bytes->" + receivedBytes +
                        "; Expected bytes->" + expectedBytes);

            buffer.write(chunk, 0, tempReceivedBytes);
            receivedBytes += tempReceivedBytes;
        }

        return buffer.toByteArray();
    }

    /**
     * Writes the whole array in one call; it either returns true or throws, never returns false.
     */
    public boolean write(byte[] bytes) throws IOException {
        final OutputStream sslOut = mSSLSocket.getOutputStream();

        sslOut.write(bytes);

        Logger.d(Connection.DEBUG, CLASSTAG, "Sent " + bytes.length + " bytes.");

        return true;
    }

    private void initializeConnectionSocket() throws IllegalStateException, IOException {
        // Closing first means a reconnect never leaves the previous socket open; closeSocket skips
        // a null or already closed socket.
        closeSocket();
        mSSLSocket = SSLContextManager.getInstance(mContext)
                .initializeNewSSLSocket();
    }

    /**
     * Returns true only when an open socket was closed here; a close failure is logged and yields
     * false.
     */
    private boolean closeSocket() {
        if (mSSLSocket != null && !mSSLSocket.isClosed()) {
            try {
                mSSLSocket.close();
                return true;

            } catch (IOException ioe) {
                Logger.w(true, CLASSTAG, ioe);
            }
        }

        return false;
    }

    /**
     * Called only from run(); a null request is ignored.
     */
    private void handleRequest(final Request request) {
        if(request != null) {
            Logger.w(Connection.DEBUG, CLASSTAG, "Request->" + request.toString());

            final ContentManager contentManager
                = ContentManager.getTemporary(mContext);

            contentManager.clearPendingConnectionErrors();

            requestSwitch:
            switch(request) {
                case INITIALIZE_SOCKET_ADDRESS:
                    // Only records the state; the address itself arrives later through
                    // updateConnectionInformations.
                    setStatus(Status.WAITING_FOR_CONNECTION_INFORMATIONS);
                    break;

                case CONNECT_TO_SERVER:
                    connectToServer();
                    break;

                case DISCONNECT_FROM_SERVER:
                    // Status moves to DISCONNECTED before setError runs, so a changed error is not
                    // forwarded to the receiver; setError only interrupts the helpers while
                    // disconnected.
                    setStatus(Status.DISCONNECTED);
                    setError(Error.NO_ERROR);
                    // Closing the socket also unblocks a Listener waiting in a socket read, which
                    // an interrupt alone does not end.
                    closeSocket();
                    interruptConnectionThreads();
                    break;

                case WAIT_FOR_NETWORK_CONNECTION:
                    // Polls every TIMEOUT_NETWORK_CHECK ms (5 s) until the network is connected or
                    // the request is cancelled. A cancel is seen only at the top of the loop, so
                    // it can take up to one full sleep to act.
                    while (true) {

                        if (mCancelCurrentRequest)
                            break;

                        setStatus(Status.ATTEMPTING_RECONNECTION);

                        // setError notifies only on change, so repeated passes in the same network
                        // state report the error once.
                        if (!Connection.isNetworkConnected(mContext))
                            setError(Error.ERROR_NETWORK_UNAVAILABLE);
                        else
                            setError(Error.ERROR_SERVER_UNAVAILABLE);

                        try {
                            Thread.sleep(Connection.TIMEOUT_NETWORK_CHECK);
                        }
                        catch (InterruptedException ie) {
                            interruptConnectionThreads();
                            // Restores the interrupt flag that sleep cleared, so run() exits; the
                            // labelled break skips the WAITING_FOR_CONNECTION_INFORMATIONS update
                            // below.
                            Thread.currentThread().interrupt();
                            break requestSwitch;
                        }

                        if (Connection.isNetworkConnected(mContext))
                            break;
                    }

                    // A cancelled wait leaves the status at ATTEMPTING_RECONNECTION, while a
                    // connected network moves it to WAITING_FOR_CONNECTION_INFORMATIONS.
                    if (!mCancelCurrentRequest)
                        setStatus(Status.WAITING_FOR_CONNECTION_INFORMATIONS);

                    break;

                case TEST_CONNECTION_TO_SERVER:
                    // Probes the link by sending an empty frame header; only a failing write is
                    // detected here, and no reply is awaited.
                    byte[] bytes = PackageHandler.packEmptyHeader();

                    try {
                        write(bytes);
                    }
                    catch (IOException ioe) {
                        // mListener and mSender must already exist, so this request is only
                        // meaningful after a successful connect.
                        mListener.interrupt();
                        mSender.interrupt();
                        setError(Error.ERROR_IO);
                    }
            }
        }
    }

    public synchronized Status getStatus() {
        return mStatus;
    }

    /**
     * Notifies only on an actual change, with the receiver running while this object's lock is
     * held. With no status receiver it interrupts the helpers and the calling thread, which ends
     * run() when called on the connection thread.
     */
    private synchronized void setStatus(Status status) {
        if (mStatus != status) {
            mStatus = status;

            if (mConnectionStatusReceiver != null)
                mConnectionStatusReceiver.onConnectionStatusChanged(mStatus);
            else {
                interruptConnectionThreads();
                Thread.currentThread().interrupt();
            }
        }
    }

    public synchronized Error getError() {
        return mError;
    }

    /**
     * Only changes are handled. While not DISCONNECTED the receiver is notified; once DISCONNECTED
     * the error is stored and the helpers are interrupted without notice; with no receiver the
     * helpers and the calling thread are interrupted. For example, ERROR_IO reported twice in a
     * row notifies once.
     */
    private synchronized void setError(Error error) {
        if(mError != error) {
            mError = error;

            if (mConnectionErrorReceiver != null && mStatus != Status.DISCONNECTED)
                mConnectionErrorReceiver.onConnectionErrorReceived(mError);
            else if (mConnectionErrorReceiver != null && mStatus == Status.DISCONNECTED)
                interruptConnectionThreads();
            else if (mConnectionErrorReceiver == null) {
                interruptConnectionThreads();
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * A socket must exist, since mSSLSocket is used without a null check; returns true only if it
     * is open and neither direction is shut down.
     */
    public boolean isSocketUsable() {

        boolean isClosed = mSSLSocket.isClosed();
        boolean isInputShutdown = mSSLSocket.isInputShutdown();
        boolean isOutputShutdown = mSSLSocket.isOutputShutdown();

        return !isClosed&& !isInputShutdown && !isOutputShutdown;
    }

    /**
     * Check if the device has network connectivity
     *
     * @return true if network connectivity is available, false otherwise
     */
    public static boolean isNetworkAvailable(Context context) {

        boolean isAvailable = false;

        if (context != null) {
            final ConnectivityManager connMan = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // Requires an active network that reports isAvailable; a null context or missing
            // ConnectivityManager yields false.
            if(connMan != null &&
                    connMan.getActiveNetworkInfo() != null &&
                    connMan.getActiveNetworkInfo().isAvailable())

                isAvailable = true;
        }

        return isAvailable;
    }

    /**
     * Check if the device has network connected
     *
     * @return true if network connectivity is connected, false otherwise
     */
    public static boolean isNetworkConnected(Context context) {

        boolean isConnected = false;

        if (context != null) {

            try {
                final ConnectivityManager connMan = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);

                // Also requires isNetworkAvailable, so a true result here implies the network is
                // available as well.
                if (connMan != null &&
                        Connection.isNetworkAvailable(context) &&
                        connMan.getActiveNetworkInfo() != null &&
                        connMan.getActiveNetworkInfo().isConnected())

                    isConnected = true;
            }
            catch (NullPointerException npe) {
                // A NullPointerException from the platform calls is logged and treated as not
                // connected.
                Logger.w(Connection.DEBUG, CLASSTAG, npe);
            }

        }

        return isConnected;
    }

    /**
     * Set SocketAddress to be used during
     * <code>connectToServer()</code> method execution.
     *
     * In other words, this method creates a new InetSocketAddress from
     * the submitted arguments.
     *
     * @param connStatusReceiver the receiver of connection status changes
     * @param port the server port to connect to
     */
    public void updateConnectionInformations(BubbleChatService connStatusReceiver, int port) {

        // Also replaces the status receiver, so later notifications go to the service passed here.
        mConnectionStatusReceiver = connStatusReceiver;

        Logger.d(Connection.DEBUG, CLASSTAG,
                "New InetSocketAddress : " + Connection.HOST_NAME + "(" + port + ")");

        // InetSocketAddress tries to resolve HOST_NAME immediately on the calling thread; an
        // unresolved address makes the later connect fail with an IOException, reported as
        // ERROR_WHILE_CONNECTING.
        mSocketAddress = new InetSocketAddress(Connection.HOST_NAME, port);

        // Runs on the caller's thread, so this notification is delivered there rather than on the
        // connection thread.
        setStatus(Status.READY_TO_CONNECT);

    }

    /**
     * Only raises the interrupt flags; a helper blocked in a socket read keeps waiting until data
     * arrives or the socket is closed.
     */
    private void interruptConnectionThreads() {
        if (mListener != null) {
            Logger.d(Connection.DEBUG, CLASSTAG, "Interrupting Listener");
            mListener.interrupt();
        }
        if (mSender != null) {
            Logger.d(Connection.DEBUG, CLASSTAG, "Interrupting Sender");
            mSender.interrupt();
        }
    }

    @Override
    public void onSenderStatusChanged(Sender.Status status) {
        // A write failure stops the Sender and raises ERROR_IO; other Sender states are ignored.
        if (status == Sender.Status.WRITING_ERROR) {
            mSender.interrupt();
            setError(Error.ERROR_IO);
        }
    }

    @Override
    public void onListenerStatusChanged(Listener.Status status) {

        // Called synchronously from Listener.setStatus on the Listener thread, so this interrupt
        // sets the Listener's own flag and its loop ends after the current pass.
        if(status == Listener.Status.READING_ERROR) {
            mListener.interrupt();
            setError(Error.ERROR_IO);
        }
    }

    /**
     * Only raises a flag that the WAIT_FOR_NETWORK_CONNECTION loop checks; run() clears it before
     * the next request is taken.
     */
    public void cancelCurrentRequest() {
        mCancelCurrentRequest = true;
    }

}
