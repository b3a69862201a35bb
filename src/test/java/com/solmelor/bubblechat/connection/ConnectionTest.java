package com.solmelor.bubblechat.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solmelor.bubblechat.BubbleChatService;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

	/** Takes the service's place as the receiver of the connection's status and errors. */
	public static class Receiver extends BubbleChatService {
		/**
		 * Copy-on-write, so the test thread can compare the list while the connection may still be
		 * adding to it.
		 */
		final List<Object> mReceived = new CopyOnWriteArrayList<Object>();

		@Override
		public void onConnectionStatusChanged(Connection.Status status) {
			mReceived.add(status);
		}

		@Override
		public void onConnectionErrorReceived(Connection.Error error) {
			mReceived.add(error);
		}
	}

	/**
	 * get() without create() returns the service before onCreate runs; it is used only as a
	 * Context and as the callback target.
	 */
	private final Receiver mReceiver = Robolectric.buildService(Receiver.class).get();
	private final Connection mConnection = new Connection(mReceiver, Connection.SERVER_MAIN_PORT, "test-connection");

	@After
	public void tearDown() {
		// Stops the connection after every test, so one started by a test does not keep running
		// into the next.
		mConnection.interrupt();
	}

	@Test
	public void aRequestLikeTheNextOneIsDropped() {
		// The connection is never started here, so these calls only exercise the queue's
		// acceptance rule; null is refused outright.
		assertFalse(mConnection.offerRequest(null));
		assertTrue(mConnection.offerRequest(Connection.Request.INITIALIZE_SOCKET_ADDRESS));
		// Refused because it matches the request queued just before it.
		assertFalse(mConnection.offerRequest(Connection.Request.INITIALIZE_SOCKET_ADDRESS));
		assertTrue(mConnection.offerRequest(Connection.Request.CONNECT_TO_SERVER));
		assertTrue(mConnection.offerRequest(Connection.Request.DISCONNECT_FROM_SERVER));
		// Refused even though it differs from the DISCONNECT_FROM_SERVER before it, so the rule is
		// more than plain equality with the last request.
		assertFalse(mConnection.offerRequest(Connection.Request.TEST_CONNECTION_TO_SERVER));
	}

	@Test
	public void statusAndErrorChangesReachTheReceiverButNoErrorOnceDisconnected() throws Exception {
		int closedPort;
		// Binding port 0 gets a free port, and closing the socket at once leaves nothing listening
		// there, so connecting to it fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		mConnection.start();
		mConnection.offerRequest(Connection.Request.INITIALIZE_SOCKET_ADDRESS);
		// Connection information is only updated once the connection is waiting for it.
		await(() -> mConnection.getStatus() == Connection.Status.WAITING_FOR_CONNECTION_INFORMATIONS);
		mConnection.updateConnectionInformations(mReceiver, closedPort);
		mConnection.offerRequest(Connection.Request.CONNECT_TO_SERVER);
		await(() -> mConnection.getError() == Connection.Error.ERROR_WHILE_CONNECTING);
		mConnection.offerRequest(Connection.Request.DISCONNECT_FROM_SERVER);
		// The disconnect resets the error to NO_ERROR, yet the list below holds NO_ERROR only
		// once, from start-up: the reset after disconnecting is not reported.
		await(() -> mConnection.getError() == Connection.Error.NO_ERROR);
		// Statuses and errors share one list, so this also fixes their order relative to each
		// other.
		assertEquals(Arrays.asList(Connection.Status.CONNECTION_INITIALIZED, Connection.Error.NO_ERROR,
				Connection.Status.WAITING_FOR_CONNECTION_INFORMATIONS, Connection.Status.READY_TO_CONNECT,
				Connection.Status.CONNECTING_TO_SERVER, Connection.Error.ERROR_WHILE_CONNECTING,
				Connection.Status.DISCONNECTED), mReceiver.mReceived);

		// Waiting for the network: the error says which is missing, and the wait ends with the network
		ConnectivityManager connectivity = (ConnectivityManager) mReceiver.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the network can be restored to end the wait.
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network, the WAIT_FOR_NETWORK_CONNECTION request cannot finish.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		mConnection.offerRequest(Connection.Request.WAIT_FOR_NETWORK_CONNECTION);
		await(() -> mConnection.getError() == Connection.Error.ERROR_NETWORK_UNAVAILABLE);
		// While it waits, the connection reports ATTEMPTING_RECONNECTION.
		assertEquals(Connection.Status.ATTEMPTING_RECONNECTION, mConnection.getStatus());
		shadowOf(connectivity).setActiveNetworkInfo(network);
		await(() -> mConnection.getStatus() == Connection.Status.WAITING_FOR_CONNECTION_INFORMATIONS);
		assertTrue(mReceiver.mReceived.contains(Connection.Error.ERROR_NETWORK_UNAVAILABLE));
	}

	@Test
	public void newSocketsKeepTheDefaultSuitesAndProtocols() throws Exception {
		SSLContextManager manager = SSLContextManager.getInstance(mReceiver);
		SSLSocket socket = manager.initializeNewSSLSocket();
		SSLParameters defaults = manager.getSSLContext().getDefaultSSLParameters();
		assertArrayEquals(defaults.getCipherSuites(), socket.getEnabledCipherSuites());
		assertArrayEquals(defaults.getProtocols(), socket.getEnabledProtocols());
	}

	/**
	 * Polls every 20 ms and fails the test if the condition is still false after 20 seconds.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
