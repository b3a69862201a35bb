package com.solmelor.bubblechat.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solmelor.bubblechat.AppHost;
import com.solmelor.bubblechat.BubbleProtocol;
import com.solmelor.bubblechat.BubbleProtocol.AccountCreationConfirmation;
import com.solmelor.bubblechat.BubbleProtocol.ClientMessage;
import com.solmelor.bubblechat.BubbleProtocol.LoginRequest;
import com.solmelor.bubblechat.BubbleProtocol.ServerMessage;
import com.solmelor.bubblechat.BubbleProtocol.ServerMessage.MessageType;
import com.solmelor.bubblechat.PackageHandler;
import com.solmelor.bubblechat.R;
import com.solmelor.bubblechat.connection.Connection;
import com.solmelor.bubblechat.connection.SSLContextManager;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.net.ssl.SSLSocket;

import org.robolectric.RuntimeEnvironment;

/**
 * The second user of the friend tests: an account on the server stand-in, with a tiny client that
 * frames messages as the app does (PackageHandler) over a socket of the app's SSLContextManager,
 * which trusts R.raw.mpcert. Also the gestures of the app's own user that those tests share.
 */
final class OtherUser implements Closeable {

	static final double LATITUDE = 45.5017;
	static final double LONGITUDE = -73.5673;
	/**
	 * The app accepts secret1 as a password, as LoginActivityTest shows.
	 */
	private static final String PASSWORD = "secret1";

	final String name;
	private final List<ServerMessage> mInbox = new ArrayList<ServerMessage>();
	private SSLSocket mSocket;
	private int mLoginId;

	/** Creates the account NAME@example.com with display name NAME, then logs in at the test location. */
	OtherUser(String name) throws IOException {
		this.name = name;
		// Account creation uses its own connection, closed before login() opens the socket this
		// user keeps.
		SSLSocket socket = connect();
		socket.getOutputStream().write(PackageHandler.serializeMessageWithHeader(
				PackageHandler.buildAccountCreationRequest(name + "@example.com", PASSWORD, name, -1)));
		// The reply to account creation is parsed as an AccountCreationConfirmation, not a
		// ServerMessage.
		assertTrue(AccountCreationConfirmation.parseFrom(read(socket)).getSuccess());
		socket.close();
		login();
	}

	void login() throws IOException {
		mSocket = connect();
		mSocket.getOutputStream().write(PackageHandler.serializeMessageWithHeader(LoginRequest.newBuilder()
				.setClientVersion("1.0").setLoginType(LoginRequest.LoginType.IDENTIFIED)
				.setIdentifiedLogin(LoginRequest.IdentifiedLogin.newBuilder()
						.setAccountName(name + "@example.com").setAccountPassword(PASSWORD))
				.setLocation(at(LATITUDE, LONGITUDE)).build()));
		// The login reply is read on this thread before the reader starts, so mLoginId is set
		// before any send.
		mLoginId = ServerMessage.parseFrom(read(mSocket)).getLoginConfirmation().getLoginId();
		// The reader captures this socket. A later login() replaces mSocket, but the old reader
		// stays on the old socket until that socket closes.
		final SSLSocket socket = mSocket;
		Thread reader = new Thread(() -> {
			try {
				while (true) {
					ServerMessage message = ServerMessage.parseFrom(read(socket));
					// Synchronized with await, which removes messages from the same list on
					// another thread.
					synchronized (mInbox) {
						mInbox.add(message);
					}
				}
			} catch (IOException closed) {
				// logged out
			}
		});
		// A daemon thread, so a reader blocked on its socket never keeps the JVM running.
		reader.setDaemon(true);
		reader.start();
	}

	@Override
	public void close() throws IOException {
		mSocket.close();
	}

	/** Sends a ClientMessage built with this user's login id. */
	void send(ClientMessage.Builder message) throws IOException {
		mSocket.getOutputStream().write(PackageHandler.serializeMessageWithHeader(message.setLoginId(mLoginId).build()));
	}

	/** Opens a public bubble at the test location; returns this user's participation id in it. */
	int postBubble(AppHost host) throws IOException {
		send(ClientMessage.newBuilder().setMessageType(ClientMessage.MessageType.BUBBLE_CREATION)
				.setBubbleCreation(ClientMessage.BubbleCreation.newBuilder().setBubbleDisplayName(name + "'s bubble")
						.setMessage("Hello from " + name).setPublic(ClientMessage.BubbleCreation.Public.newBuilder()
								.setRange(1000).setLocation(at(LATITUDE, LONGITUDE)))));
		// The bubble's first message, "Hello from NAME", comes back to this user as a delivery
		// sent by NAME.
		return participationIdOf(host, name);
	}

	/** Waits for a message of this sender in a bubble this user sees; returns the sender's participation id. */
	int participationIdOf(AppHost host, String sender) {
		// Deliveries from other senders are consumed and dropped. If none from this sender
		// arrives, the loop ends only through await's failed assertion.
		while (true) {
			ServerMessage.MessageDelivery delivery = await(host, MessageType.MESSAGE_DELIVERY).getMessageDelivery();
			if (delivery.getSenderDisplayName().equals(sender)) {
				return delivery.getParticipationId();
			}
		}
	}

	/** Changes a friendship, and waits until the server has done it. */
	void modify(AppHost host, int friendshipId, ClientMessage.FriendshipModificationRequest.Modification modification)
			throws IOException {
		send(PackageHandler.buildFriendshipModificationRequest(0, friendshipId, modification).toBuilder());
		sync(host);
	}

	/** Waits until the server has handled what this user sent before. */
	void sync(AppHost host) throws IOException {
		// The friend list is answered after this connection's earlier requests, so its arrival
		// marks them as handled.
		send(PackageHandler.buildAccountInfoRequest(0, ClientMessage.AccountInfoRequest.AccountInfo.FRIEND_LIST).toBuilder());
		await(host, MessageType.FRIEND_LIST_DELIVERY);
	}

	static BubbleProtocol.Location at(double latitude, double longitude) {
		return BubbleProtocol.Location.newBuilder().setLatitude(latitude).setLongitude(longitude)
				.setTimestamp(System.currentTimeMillis()).build();
	}

	/** Runs the app until the server sends this user a message of the type; returns the first one. */
	ServerMessage await(AppHost host, MessageType type) {
		// A one-element array, because the lambda can only store the result through an effectively
		// final reference.
		ServerMessage[] found = new ServerMessage[1];
		assertTrue(name + " got no " + type, host.runUntil(() -> {
			synchronized (mInbox) {
				for (ServerMessage message : mInbox) {
					if (message.getMessageType() == type) {
						// Returning right after the removal avoids a
						// ConcurrentModificationException from the for-each loop.
						mInbox.remove(message);
						found[0] = message;
						return true;
					}
				}
				return false;
			}
		}, 20000));
		return found[0];
	}

	private static SSLSocket connect() throws IOException {
		SSLSocket socket = SSLContextManager.getInstance(RuntimeEnvironment.getApplication()).initializeNewSSLSocket();
		// Always the main port, whatever the app's test-server setting.
		socket.connect(new InetSocketAddress(Connection.HOST_NAME, Connection.SERVER_MAIN_PORT), 10000);
		return socket;
	}

	private static byte[] read(SSLSocket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		// A frame is a 4-byte big-endian length followed by that many bytes; for example, 00 00 00
		// 10 is followed by 16 bytes. A close in mid-frame throws EOFException.
		byte[] frame = new byte[in.readInt()];
		in.readFully(frame);
		return frame;
	}

	// ---- The app's own user ----

	/** Puts the device at the test location, then creates the account NAME@example.com in the app and logs in with it. */
	static void signUpInApp(AppHost host, String name) {
		Context app = RuntimeEnvironment.getApplication();
		// With the tour flag false, launch leads to the login screen.
		app.getSharedPreferences(LauncherActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean(LauncherActivity.PREF_KEY_DISPLAY_INTRODUCTORY_TOUR, false).commit();
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(LATITUDE);
		location.setLongitude(LONGITUDE);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		// The device sits at the same point as the other users, well within the 1000 range of
		// their bubbles.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		host.launch();
		assertTrue(host.runUntil(() -> host.current() instanceof LoginActivity, 10000));
		host.current().findViewById(R.id.login_button_create_account).performClick();
		assertTrue(host.runUntil(() -> host.current() instanceof AccountCreationActivity, 10000));
		type(host, R.id.account_creation_edit_text_account_name, name + "@example.com");
		type(host, R.id.account_creation_edit_text_password, PASSWORD);
		type(host, R.id.account_creation_edit_text_password_confirmation, PASSWORD);
		type(host, R.id.account_creation_edit_text_display_name, name);
		host.current().findViewById(R.id.account_creation_button_create_account).performClick();
		assertTrue(host.screen(), host.runUntil(() -> host.current() instanceof BubbleListActivity, 20000));
	}

	/** Picks an item of the screen's options menu, as made by the screen itself. */
	static void chooseFromMenu(AppHost host, int itemId) {
		Menu menu = new MenuBuilder(host.current());
		host.current().onCreateOptionsMenu(menu);
		host.current().onOptionsItemSelected(menu.findItem(itemId));
	}

	static void type(AppHost host, int id, String text) {
		((EditText) host.current().findViewById(id)).setText(text);
	}

	/** Picks the item with this title in the popup menu on screen. */
	static void pickFromPopup(String title) {
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		String[] roots = windows.getViewRootNames();
		// The popup is taken as the newest window root, the last one in the list.
		ListView list = (ListView) find(windows.getRootView(roots[roots.length - 1]), view -> view instanceof ListView);
		for (int i = 0; i < list.getCount(); i++) {
			// Items are compared by their text, so the title must match exactly.
			if (title.equals(String.valueOf(list.getItemAtPosition(i)))) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("No popup item " + title);
	}

	/** The row of the list that shows this text, or null. */
	static View row(ListView list, String text) {
		// Only rows currently laid out are searched. A row scrolled off screen is not found, and
		// the method returns null.
		for (int i = 0; i < list.getChildCount(); i++) {
			// contains, not equals, so text such as "Bob's bubble" matches inside a longer label.
			if (find(list.getChildAt(i), view -> view instanceof TextView && ((TextView) view).getText().toString().contains(text)) != null) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * A depth-first search that checks the view itself first and returns the first match.
	 */
	private static View find(View view, Predicate<View> condition) {
		if (condition.test(view)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), condition);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
