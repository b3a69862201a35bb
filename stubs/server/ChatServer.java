/*
 * Stand-in for the app's chat server (the program behind chat.server.example:60000, and :60001 for
 * the test server), which can't be had here. A small plain-Java server, built with the project for
 * the generated BubbleProtocol classes, that keeps everything in memory and answers each request the
 * way the app's ContentManager expects: accounts and logins, public and private bubbles that pop
 * when idle, messages, friends, account settings, avatars, pings and reports. It handles only what
 * the app sends and reads.
 *
 * Start both ports (each with its own data) with
 *   java -cp <classes>:<protobuf-java jar> server.ChatServer
 * and stop it with Ctrl-C; tests use ChatServer.start(port) and close(). It listens on 127.0.0.1 only,
 * with TLS from the keystore stubs/server/server.p12 (its certificate is src/main/res/raw/mpcert).
 *
 * System properties (read by start):
 *   bubblechat.server.keystore              the PKCS12 keystore (default stubs/server/server.p12)
 *   bubblechat.server.popSeconds            idle time after which a bubble pops (default 600)
 *   bubblechat.server.popWarningSeconds     how long before the pop the warning goes out (default 60)
 *   bubblechat.server.pingSeconds           time between two PINGs (default 60)
 *   bubblechat.server.minClientVersion      older clients are OUTDATED (default 1.0)
 *   bubblechat.server.currentClientVersion  older clients get UPDATE_AVAILABLE (default 1.0)
 */
package server;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.solmelor.bubblechat.BubbleProtocol.AccountCreationConfirmation;
import com.solmelor.bubblechat.BubbleProtocol.AccountCreationRequest;
import com.solmelor.bubblechat.BubbleProtocol.ClientMessage;
import com.solmelor.bubblechat.BubbleProtocol.Friend;
import com.solmelor.bubblechat.BubbleProtocol.Location;
import com.solmelor.bubblechat.BubbleProtocol.LoginRequest;
import com.solmelor.bubblechat.BubbleProtocol.ReportDataPair;
import com.solmelor.bubblechat.BubbleProtocol.ServerMessage;
import com.solmelor.bubblechat.BubbleProtocol.ServerMessage.AccountModificationConfirmation.AccountInfo;
import com.solmelor.bubblechat.BubbleProtocol.ServerMessage.BubbleContentPackage;
import com.solmelor.bubblechat.BubbleProtocol.ServerMessage.BubbleContentPackage.ContentType;
import com.solmelor.bubblechat.BubbleProtocol.ServerMessage.ClientVersionStatus;
import com.solmelor.bubblechat.BubbleProtocol.ServerMessage.FriendLocationDelivery;
import com.solmelor.bubblechat.BubbleProtocol.ServerMessage.FriendshipRequestDenied.Motive;
import com.solmelor.bubblechat.BubbleProtocol.ServerMessage.MessageDelivery;
import com.solmelor.bubblechat.BubbleProtocol.ServerMessage.MessageType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

public final class ChatServer implements Closeable {

	private static final String CLASSTAG = ChatServer.class.getSimpleName();

	public static final int MAIN_PORT = 60000;
	public static final int TEST_PORT = 60001;

	public static final String PROPERTY_KEYSTORE = "bubblechat.server.keystore";
	public static final String PROPERTY_POP_SECONDS = "bubblechat.server.popSeconds";
	public static final String PROPERTY_POP_WARNING_SECONDS = "bubblechat.server.popWarningSeconds";
	public static final String PROPERTY_PING_SECONDS = "bubblechat.server.pingSeconds";
	public static final String PROPERTY_MIN_CLIENT_VERSION = "bubblechat.server.minClientVersion";
	public static final String PROPERTY_CURRENT_CLIENT_VERSION = "bubblechat.server.currentClientVersion";

	private static final String DEFAULT_KEYSTORE = "stubs/server/server.p12";
	private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

	/** The app's default avatar (AvatarManager.DEFAULT_AVATAR_ID); built-in avatars have ids <= 0. */
	private static final int DEFAULT_AVATAR_ID = -1;
	private static final String ANONYMOUS_DISPLAY_NAME = "Anonymous";
	/** Messages per content package: the newest ones of a bubble, or the ones before a given id. */
	private static final int PAGE_SIZE = 20;
	private static final int MAX_FRAME_LENGTH = 16 * 1024 * 1024;
	private static final double EARTH_RADIUS_METRES = 6371000.0;
	/** Sent as the location of a FriendLocationDelivery that has none, since the app always reads it. */
	private static final Location NO_LOCATION = Location.newBuilder()
			.setLatitude(0.0).setLongitude(0.0).setTimestamp(0L).build();

	private enum FriendshipStatus { PENDING, ACTIVE, REFUSED }

	private static final class User {
		final String accountName; // null for anonymous users
		String password;
		String displayName;
		int avatarId;
		boolean sharesLocationWithFriends;
		Location location; // the last one the app sent
		final List<Client> clients = new ArrayList<Client>(); // logged-in connections; online when not empty

		User(String accountName, String password, String displayName, int avatarId) {
			this.accountName = accountName;
			this.password = password;
			this.displayName = displayName;
			this.avatarId = avatarId;
		}

		boolean isAnonymous() {
			return accountName == null;
		}
	}

	private static final class Bubble {
		final int id;
		final String displayName;
		final boolean isPrivate;
		Location location; // public bubbles
		int range; // metres, public bubbles
		final Set<User> members = new HashSet<User>(); // private bubbles
		final Map<User, Integer> participationIds = new HashMap<User, Integer>();
		final List<MessageDelivery> messages = new ArrayList<MessageDelivery>();
		final Set<User> notifiedUsers = new HashSet<User>(); // sent the creation notification
		long lastActivity;
		boolean warned;
		boolean popped;

		Bubble(int id, String displayName, boolean isPrivate) {
			this.id = id;
			this.displayName = displayName;
			this.isPrivate = isPrivate;
		}
	}

	private static final class Friendship {
		final int id;
		final User requester;
		final User target;
		FriendshipStatus status = FriendshipStatus.PENDING;

		Friendship(int id, User requester, User target) {
			this.id = id;
			this.requester = requester;
			this.target = target;
		}

		boolean involves(User user) {
			return requester == user || target == user;
		}

		User other(User user) {
			return (requester == user) ? target : requester;
		}
	}

	private final int mPort;
	private final SSLServerSocket mServerSocket;
	private final ScheduledExecutorService mTimer;
	private final long mPopMillis;
	private final long mPopWarningMillis;
	private final int[] mMinClientVersion;
	private final int[] mCurrentClientVersion;
	private final Set<Client> mClients = ConcurrentHashMap.newKeySet();

	// The data, guarded by this:
	private final Map<String, User> mAccounts = new HashMap<String, User>();
	private final Map<String, User> mAnonymousUsers = new HashMap<String, User>(); // by installation id
	private final Map<Integer, Bubble> mBubbles = new TreeMap<Integer, Bubble>();
	private final Map<Integer, User> mParticipants = new HashMap<Integer, User>(); // by participation id
	private final Map<Integer, Friendship> mFriendships = new TreeMap<Integer, Friendship>();
	private final Map<Integer, ByteString> mAvatars = new HashMap<Integer, ByteString>();
	private final List<ClientMessage.Report> mReports = new ArrayList<ClientMessage.Report>();
	private int mLastLoginId;
	private int mLastBubbleId;
	private int mLastMessageId;
	private int mLastParticipationId;
	private int mLastFriendshipId;
	private int mLastAvatarId;

	public static void main(String[] args) throws Exception {
		start(MAIN_PORT);
		start(TEST_PORT);
		System.out.println(CLASSTAG + ": running; Ctrl-C stops it.");
	}

	/**
	 * Starts a server with empty data on 127.0.0.1:port; close() stops it.
	 */
	public static ChatServer start(int port) throws IOException, GeneralSecurityException {
		ChatServer server = new ChatServer(port);
		Thread acceptor = new Thread(server::acceptClients, CLASSTAG + ":" + port);
		acceptor.start();
		return server;
	}

	private ChatServer(int port) throws IOException, GeneralSecurityException {
		mPort = port;
		mPopMillis = Long.getLong(PROPERTY_POP_SECONDS, 600L) * 1000L;
		mPopWarningMillis = Long.getLong(PROPERTY_POP_WARNING_SECONDS, 60L) * 1000L;
		long pingMillis = Long.getLong(PROPERTY_PING_SECONDS, 60L) * 1000L;
		mMinClientVersion = parseVersion(System.getProperty(PROPERTY_MIN_CLIENT_VERSION, "1.0"));
		mCurrentClientVersion = parseVersion(System.getProperty(PROPERTY_CURRENT_CLIENT_VERSION, "1.0"));

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty(PROPERTY_KEYSTORE, DEFAULT_KEYSTORE))) {
			keyStore.load(in, KEYSTORE_PASSWORD);
		}
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagerFactory.init(keyStore, KEYSTORE_PASSWORD);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagerFactory.getKeyManagers(), null, null);

		mServerSocket = (SSLServerSocket) sslContext.getServerSocketFactory().createServerSocket();
		mServerSocket.setReuseAddress(true);
		mServerSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));

		mTimer = Executors.newSingleThreadScheduledExecutor(runnable -> {
			Thread thread = new Thread(runnable, CLASSTAG + ":" + port + ":timer");
			thread.setDaemon(true);
			return thread;
		});
		mTimer.scheduleWithFixedDelay(this::checkIdleBubbles, 1L, 1L, TimeUnit.SECONDS);
		mTimer.scheduleWithFixedDelay(this::ping, pingMillis, pingMillis, TimeUnit.MILLISECONDS);
		log("Listening on " + mServerSocket.getLocalSocketAddress());
	}

	@Override
	public void close() {
		mTimer.shutdownNow();
		closeQuietly(mServerSocket);
		for (Client client : mClients) {
			closeQuietly(client.socket);
		}
		log("Port " + mPort + " closed");
	}

	private void acceptClients() {
		while (!mServerSocket.isClosed()) {
			try {
				SSLSocket socket = (SSLSocket) mServerSocket.accept();
				Client client = new Client(socket);
				mClients.add(client);
				Thread thread = new Thread(client, CLASSTAG + ":" + mPort + ":" + socket.getPort());
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				if (!mServerSocket.isClosed()) {
					log("Accept failed: " + e);
				}
			}
		}
	}

	/**
	 * One connection of the app: its first frame is a LoginRequest or an AccountCreationRequest,
	 * every later one a ClientMessage.
	 */
	private final class Client implements Runnable {
		final SSLSocket socket;
		private DataOutputStream mOut;
		User user; // null until logged in, and again after a logout
		int loginId;

		Client(SSLSocket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				mOut = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				byte[] frame = readFrame(in);
				if (frame == null) {
					return;
				}
				// The two first frames have no field number in common: a LoginRequest's required
				// fields are set only in a LoginRequest.
				LoginRequest.Builder loginRequest = LoginRequest.newBuilder().mergeFrom(frame);
				if (!loginRequest.isInitialized()) {
					AccountCreationRequest request = AccountCreationRequest.parseFrom(frame);
					boolean success;
					synchronized (ChatServer.this) {
						success = createAccount(request);
					}
					send(AccountCreationConfirmation.newBuilder().setSuccess(success).build());
					return;
				}
				synchronized (ChatServer.this) {
					login(this, loginRequest.build());
				}
				while ((frame = readFrame(in)) != null) {
					ClientMessage clientMessage;
					try {
						clientMessage = ClientMessage.parseFrom(frame);
					} catch (InvalidProtocolBufferException e) {
						log("Unreadable ClientMessage dropped: " + e.getMessage());
						continue;
					}
					synchronized (ChatServer.this) {
						handle(this, clientMessage);
					}
				}
			} catch (IOException e) {
				log("Connection " + socket.getPort() + " ended: " + e);
			} finally {
				synchronized (ChatServer.this) {
					logout(this);
				}
				mClients.remove(this);
				closeQuietly(socket);
			}
		}

		/** Returns the next non-empty frame, or null at the end of the stream; empty frames are the app's probes. */
		private byte[] readFrame(DataInputStream in) throws IOException {
			while (true) {
				int length;
				try {
					length = in.readInt();
				} catch (EOFException e) {
					return null;
				}
				if (length < 0 || length > MAX_FRAME_LENGTH) {
					throw new IOException("Bad frame length " + length);
				}
				if (length > 0) {
					byte[] frame = new byte[length];
					in.readFully(frame);
					return frame;
				}
			}
		}

		/** Writes one frame; a failed write closes the connection, whose thread then cleans up. */
		synchronized void send(Message message) {
			try {
				byte[] bytes = message.toByteArray();
				mOut.writeInt(bytes.length);
				mOut.write(bytes);
				mOut.flush();
			} catch (IOException e) {
				log("Write to " + socket.getPort() + " failed: " + e);
				closeQuietly(socket);
			}
		}
	}

	// ---- Accounts and logins ----

	private boolean createAccount(AccountCreationRequest request) {
		String accountName = request.getAccountName();
		if (accountName.isEmpty() || mAccounts.containsKey(accountName)) {
			log("Account creation refused: " + accountName);
			return false;
		}
		int avatarId = DEFAULT_AVATAR_ID;
		if (request.hasAvatarUploadRequest() && !request.getAvatarUploadRequest().getAvatar().isEmpty()) {
			avatarId = storeAvatar(request.getAvatarUploadRequest().getAvatar());
		} else if (request.hasAvatarModificationRequest() && isAvatar(request.getAvatarModificationRequest().getAvatarId())) {
			avatarId = request.getAvatarModificationRequest().getAvatarId();
		}
		mAccounts.put(accountName, new User(accountName, request.getAccountPassword(),
				request.getAccountDisplayName(), avatarId));
		log("Account created: " + accountName);
		return true;
	}

	private void login(Client client, LoginRequest request) {
		ClientVersionStatus.Status versionStatus = getVersionStatus(request.getClientVersion());
		if (versionStatus != null) {
			client.send(serverMessage(MessageType.CLIENT_VERSION_STATUS)
					.setClientVersionStatus(ClientVersionStatus.newBuilder().setStatus(versionStatus)).build());
			if (versionStatus != ClientVersionStatus.Status.UPDATE_AVAILABLE) {
				log("Client version " + request.getClientVersion() + ": " + versionStatus);
				return;
			}
		}

		User user = null;
		boolean isNewAnonymousUser = false;
		if (request.getLoginType() == LoginRequest.LoginType.ANONYMOUS) {
			String installationId = request.getAnonymousLogin().getInstallationId();
			if (!installationId.isEmpty()) {
				user = mAnonymousUsers.get(installationId);
				if (user == null) {
					user = new User(null, null, ANONYMOUS_DISPLAY_NAME, DEFAULT_AVATAR_ID);
					mAnonymousUsers.put(installationId, user);
					isNewAnonymousUser = true;
				}
			}
		} else {
			User account = mAccounts.get(request.getIdentifiedLogin().getAccountName());
			if (account != null && account.password.equals(request.getIdentifiedLogin().getAccountPassword())) {
				user = account;
			}
		}
		if (user == null) {
			log("Invalid login: " + request.getLoginType());
			client.send(serverMessage(MessageType.INVALID_LOGIN).build());
			return;
		}

		client.user = user;
		client.loginId = ++mLastLoginId;
		user.clients.add(client);
		if (request.hasLocation()) {
			user.location = request.getLocation();
		}
		ServerMessage.LoginConfirmation.Builder confirmation = ServerMessage.LoginConfirmation.newBuilder()
				.setLoginId(client.loginId);
		if (isNewAnonymousUser) {
			confirmation.setNewAnonymousUser(true);
		}
		client.send(serverMessage(MessageType.LOGIN_CONFIRMATION).setLoginConfirmation(confirmation).build());
		log("Login " + client.loginId + ": " + describe(user) + (isNewAnonymousUser ? " (new)" : ""));
	}

	private void logout(Client client) {
		if (client.user != null) {
			client.user.clients.remove(client);
			log("Logout " + client.loginId + ": " + describe(client.user));
			client.user = null;
		}
	}

	/** Null for an up-to-date client. */
	private ClientVersionStatus.Status getVersionStatus(String clientVersion) {
		int[] version;
		try {
			version = parseVersion(clientVersion);
		} catch (NumberFormatException e) {
			return ClientVersionStatus.Status.UNKNOWN;
		}
		if (compareVersions(version, mMinClientVersion) < 0) {
			return ClientVersionStatus.Status.OUTDATED;
		}
		if (compareVersions(version, mCurrentClientVersion) < 0) {
			return ClientVersionStatus.Status.UPDATE_AVAILABLE;
		}
		return null;
	}

	/** "1.2.3" as {1, 2, 3}; throws NumberFormatException for anything else. */
	private static int[] parseVersion(String version) {
		String[] parts = version.trim().split("\\.");
		int[] numbers = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			numbers[i] = Integer.parseInt(parts[i]);
		}
		return numbers;
	}

	private static int compareVersions(int[] a, int[] b) {
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = (i < a.length) ? a[i] : 0;
			int y = (i < b.length) ? b[i] : 0;
			if (x != y) {
				return Integer.compare(x, y);
			}
		}
		return 0;
	}

	// ---- Client messages ----

	private void handle(Client client, ClientMessage message) {
		User user = client.user;
		if (user == null || message.getLoginId() != client.loginId) {
			log("Ignored " + message.getMessageType() + " with login id " + message.getLoginId());
			return;
		}
		switch (message.getMessageType()) {
		case BUBBLE_CREATION:
			createBubble(client, message.getBubbleCreation());
			break;
		case MESSAGE_PUBLISHING:
			ClientMessage.MessagePublishing publishing = message.getMessagePublishing();
			if (publishing.hasLocation()) {
				user.location = publishing.getLocation();
			}
			Bubble bubble = mBubbles.get(publishing.getBubbleId());
			if (bubble != null && !bubble.popped && (sees(user, bubble) || bubble.notifiedUsers.contains(user))) {
				publish(user, bubble, publishing.getMessage());
			}
			break;
		case FRIENDSHIP_REQUEST:
			requestFriendship(client, message.getFriendshipRequest().getParticipationId());
			break;
		case FRIENDSHIP_MODIFICATION_REQUEST:
			modifyFriendship(user, message.getFriendshipModificationRequest());
			break;
		case ACCOUNT_INFO_REQUEST:
			sendAccountInfo(client, message.getAccountInfoRequest().getAccountInfo());
			break;
		case DISPLAY_NAME_MODIFICATION_REQUEST:
			String displayName = message.getDisplayNameModificationRequest().getRequestedDisplayName().trim();
			boolean nameChanged = !user.isAnonymous() && !displayName.isEmpty();
			if (nameChanged) {
				user.displayName = displayName;
			}
			confirmModification(client, AccountInfo.DISPLAY_NAME, nameChanged);
			break;
		case PASSWORD_MODIFICATION_REQUEST:
			ClientMessage.PasswordModificationRequest passwords = message.getPasswordModificationRequest();
			boolean passwordChanged = !user.isAnonymous() && user.password.equals(passwords.getOldPassword())
					&& !passwords.getNewPassword().isEmpty();
			if (passwordChanged) {
				user.password = passwords.getNewPassword();
			}
			confirmModification(client, AccountInfo.PASSWORD, passwordChanged);
			break;
		case AVATAR_UPLOAD_REQUEST:
			ByteString avatar = message.getAvatarUploadRequest().getAvatar();
			if (!avatar.isEmpty()) {
				user.avatarId = storeAvatar(avatar);
			}
			confirmModification(client, AccountInfo.AVATAR, !avatar.isEmpty());
			break;
		case AVATAR_MODIFICATION_REQUEST:
			int avatarId = message.getAvatarModificationRequest().getAvatarId();
			if (isAvatar(avatarId)) {
				user.avatarId = avatarId;
			}
			confirmModification(client, AccountInfo.AVATAR, isAvatar(avatarId));
			break;
		case LOCATION_SHARING_MODIFICATION_REQUEST:
			ClientMessage.LocationSharingModificationRequest sharing = message.getLocationSharingModificationRequest();
			boolean sharingChanged = !user.isAnonymous() && sharing.hasShareWithFriends();
			if (sharingChanged) {
				user.sharesLocationWithFriends = sharing.getShareWithFriends();
			}
			confirmModification(client, AccountInfo.LOCATION_SHARING_WITH_FRIENDS, sharingChanged);
			break;
		case PONG:
			if (message.getPong().hasLocation()) {
				user.location = message.getPong().getLocation();
			}
			break;
		case SLEEP_NOTIFICATION:
			if (message.getSleepNotification().hasLocation()) {
				user.location = message.getSleepNotification().getLocation();
			}
			break;
		case UPDATE_REQUEST:
			sendUpdatePackage(client, message.getUpdateRequest());
			break;
		case AVATAR_DOWNLOAD_REQUEST:
			int requestedAvatarId = message.getAvatarDownloadRequest().getAvatarId();
			ByteString avatarBytes = mAvatars.get(requestedAvatarId);
			if (avatarBytes != null) {
				client.send(serverMessage(MessageType.AVATAR_DELIVERY).setAvatarDelivery(ServerMessage.AvatarDelivery
						.newBuilder().setAvatarId(requestedAvatarId).setAvatar(avatarBytes)).build());
			}
			break;
		case EARLIER_MESSAGES_REQUEST:
			sendEarlierMessages(client, message.getEarlierMessagesRequest());
			break;
		case FRIEND_LOCATION_REQUEST:
			sendFriendLocation(client, message.getFriendLocationRequest().getFriendshipId());
			break;
		case LOGOUT_REQUEST:
			// The app closes the connection itself.
			logout(client);
			break;
		case REPORT:
			mReports.add(message.getReport());
			StringBuilder report = new StringBuilder("Report " + mReports.size() + " from " + describe(user)
					+ ": " + message.getReport().getReportType());
			for (ReportDataPair pair : message.getReport().getReportDataPairList()) {
				report.append("\n  ").append(pair.getKey()).append(" = ").append(pair.getValue());
			}
			log(report.toString());
			break;
		default:
			break;
		}
	}

	private void confirmModification(Client client, AccountInfo accountInfo, boolean success) {
		client.send(serverMessage(MessageType.ACCOUNT_MODIFICATION_CONFIRMATION)
				.setAccountModificationConfirmation(ServerMessage.AccountModificationConfirmation.newBuilder()
						.setAccountInfo(accountInfo).setSuccess(success)).build());
	}

	private void sendAccountInfo(Client client, ClientMessage.AccountInfoRequest.AccountInfo accountInfo) {
		User user = client.user;
		switch (accountInfo) {
		case DISPLAY_NAME:
			client.send(serverMessage(MessageType.DISPLAY_NAME_NOTIFICATION).setDisplayNameNotification(
					ServerMessage.DisplayNameNotification.newBuilder().setDisplayName(user.displayName)).build());
			break;
		case AVATAR_ID:
			client.send(serverMessage(MessageType.AVATAR_ID_NOTIFICATION).setAvatarIdNotification(
					ServerMessage.AvatarIdNotification.newBuilder().setAvatarId(user.avatarId)).build());
			break;
		case FRIEND_LIST:
			ServerMessage.FriendListDelivery.Builder friends = ServerMessage.FriendListDelivery.newBuilder();
			for (Friendship friendship : mFriendships.values()) {
				if (friendship.involves(user) && friendship.status != FriendshipStatus.REFUSED) {
					friends.addFriends(buildFriend(friendship, user));
				}
			}
			client.send(serverMessage(MessageType.FRIEND_LIST_DELIVERY).setFriendListDelivery(friends).build());
			break;
		case LOCATION_SHARING_WITH_FRIENDS:
			client.send(serverMessage(MessageType.LOCATION_SHARING_NOTIFICATION).setLocationSharingNotification(
					ServerMessage.LocationSharingNotification.newBuilder()
							.setWithFriends(user.sharesLocationWithFriends)).build());
			break;
		default:
			break;
		}
	}

	private int storeAvatar(ByteString avatar) {
		mAvatars.put(++mLastAvatarId, avatar);
		return mLastAvatarId;
	}

	private boolean isAvatar(int avatarId) {
		return avatarId <= 0 || mAvatars.containsKey(avatarId);
	}

	// ---- Bubbles and messages ----

	private void createBubble(Client client, ClientMessage.BubbleCreation request) {
		User user = client.user;
		Bubble bubble = null;
		if (request.hasPublic()) {
			if (request.getPublic().getRange() > 0) {
				// A public bubble is placed where its creator is.
				user.location = request.getPublic().getLocation();
				bubble = new Bubble(++mLastBubbleId, request.getBubbleDisplayName(), false);
				bubble.location = request.getPublic().getLocation();
				bubble.range = request.getPublic().getRange();
			}
		} else if (request.hasPrivate()) {
			User partner = findPrivatePartner(user, request.getPrivate());
			if (partner != null && partner != user) {
				bubble = new Bubble(++mLastBubbleId, request.getBubbleDisplayName(), true);
				bubble.members.add(user);
				bubble.members.add(partner);
			}
		}
		if (bubble == null) {
			client.send(serverMessage(MessageType.BUBBLE_DENIED).build());
			return;
		}
		mBubbles.put(bubble.id, bubble);
		log("Bubble " + bubble.id + " created by " + describe(user) + ": " + bubble.displayName
				+ (bubble.isPrivate ? " (private)" : " (" + bubble.range + " m)"));
		// The first message's delivery first sends the creation notification to all who see the bubble.
		publish(user, bubble, request.getMessage());
	}

	/** The other user of a private bubble: a friend by friendship id, or a bubble participant by participation id. */
	private User findPrivatePartner(User user, ClientMessage.BubbleCreation.Private request) {
		if (request.hasFriendshipId()) {
			Friendship friendship = mFriendships.get(request.getFriendshipId());
			if (friendship != null && friendship.status == FriendshipStatus.ACTIVE && friendship.involves(user)) {
				return friendship.other(user);
			}
		} else if (request.hasParticipationId()) {
			return mParticipants.get(request.getParticipationId());
		}
		return null;
	}

	/** Public bubbles are seen by the users whose last location lies within their range. */
	private static boolean sees(User user, Bubble bubble) {
		if (bubble.isPrivate) {
			return bubble.members.contains(user);
		}
		return user.location != null && distance(user.location, bubble.location) <= bubble.range;
	}

	/** Haversine distance in metres. */
	private static double distance(Location a, Location b) {
		double dLatitude = Math.toRadians(b.getLatitude() - a.getLatitude());
		double dLongitude = Math.toRadians(b.getLongitude() - a.getLongitude());
		double h = Math.sin(dLatitude / 2) * Math.sin(dLatitude / 2)
				+ Math.cos(Math.toRadians(a.getLatitude())) * Math.cos(Math.toRadians(b.getLatitude()))
				* Math.sin(dLongitude / 2) * Math.sin(dLongitude / 2);
		return 2 * EARTH_RADIUS_METRES * Math.asin(Math.min(1.0, Math.sqrt(h)));
	}

	private void publish(User sender, Bubble bubble, String body) {
		Integer participationId = bubble.participationIds.get(sender);
		if (participationId == null) {
			participationId = ++mLastParticipationId;
			bubble.participationIds.put(sender, participationId);
			mParticipants.put(participationId, sender);
		}
		MessageDelivery delivery = MessageDelivery.newBuilder()
				.setBubbleId(bubble.id)
				.setParticipationId(participationId)
				.setAvatarId(sender.avatarId)
				.setMessageId(++mLastMessageId)
				.setSenderDisplayName(sender.displayName)
				.setMessageBody(body)
				.setTimestamp(System.currentTimeMillis() / 1000L)
				.setSenderAnonymity(sender.isAnonymous())
				.build();
		bubble.messages.add(delivery);
		bubble.lastActivity = System.currentTimeMillis();
		bubble.warned = false;

		Set<User> recipients = new LinkedHashSet<User>();
		recipients.add(sender);
		for (User user : onlineUsers()) {
			if (sees(user, bubble)) {
				recipients.add(user);
			}
		}
		ServerMessage message = serverMessage(MessageType.MESSAGE_DELIVERY).setMessageDelivery(delivery).build();
		for (User user : recipients) {
			// The app drops messages of bubbles it does not hold.
			if (bubble.notifiedUsers.add(user)) {
				sendToUser(user, serverMessage(MessageType.BUBBLE_CREATION_NOTIFICATION)
						.setBubbleCreationNotification(buildCreationNotification(bubble)).build());
			}
			sendToUser(user, message);
		}
	}

	private static ServerMessage.BubbleCreationNotification buildCreationNotification(Bubble bubble) {
		return ServerMessage.BubbleCreationNotification.newBuilder()
				.setBubbleId(bubble.id)
				.setBubbleDisplayName(bubble.displayName)
				.setBubbleIsPrivate(bubble.isPrivate)
				.setBubbleIsGlobal(false)
				.setBubbleIsPermanent(false)
				.build();
	}

	/**
	 * Answers with what is newer than the ids the app holds: the bubbles it sees and has not been
	 * given, the pops of those it was given, and the newest messages of the bubbles it sees.
	 */
	private void sendUpdatePackage(Client client, ClientMessage.UpdateRequest request) {
		User user = client.user;
		ServerMessage.UpdatePackage.Builder update = ServerMessage.UpdatePackage.newBuilder();
		int pendingRequests = 0;
		for (Friendship friendship : mFriendships.values()) {
			if (friendship.status == FriendshipStatus.PENDING && friendship.target == user) {
				pendingRequests++;
			}
		}
		update.setPendingFriendshipRequests(pendingRequests);

		for (Bubble bubble : mBubbles.values()) {
			if (bubble.popped) {
				if (bubble.id > request.getLastPoppedBubbleId() && bubble.notifiedUsers.contains(user)) {
					update.addBubblePopNotification(ServerMessage.BubblePopNotification.newBuilder().setBubbleId(bubble.id));
				}
				continue;
			}
			if (!sees(user, bubble)) {
				continue;
			}
			List<MessageDelivery> messages = bubble.messages;
			boolean isNewToClient = bubble.id > request.getLastActiveBubbleId() || !bubble.notifiedUsers.contains(user);
			if (isNewToClient) {
				bubble.notifiedUsers.add(user);
				update.addBubbleCreationNotification(buildCreationNotification(bubble));
			} else {
				messages = new ArrayList<MessageDelivery>();
				for (MessageDelivery delivery : bubble.messages) {
					if (delivery.getMessageId() > request.getLastMessageId()) {
						messages.add(delivery);
					}
				}
			}
			if (!messages.isEmpty()) {
				// When not all of them fit, the app drops what it holds of the bubble and marks it as
				// having earlier messages.
				int from = Math.max(0, messages.size() - PAGE_SIZE);
				update.addBubbleContentPackage(BubbleContentPackage.newBuilder()
						.setBubbleId(bubble.id)
						.setContentType(ContentType.NEWEST)
						.setBubbleHasEarlierMessages(from > 0)
						.addAllMessageDelivery(messages.subList(from, messages.size())));
			}
		}
		client.send(serverMessage(MessageType.UPDATE_PACKAGE).setUpdatePackage(update).build());
	}

	private void sendEarlierMessages(Client client, ClientMessage.EarlierMessagesRequest request) {
		Bubble bubble = mBubbles.get(request.getBubbleId());
		if (bubble == null) {
			return;
		}
		List<MessageDelivery> earlier = new ArrayList<MessageDelivery>();
		for (MessageDelivery delivery : bubble.messages) {
			if (delivery.getMessageId() < request.getEarliestMessageId()) {
				earlier.add(delivery);
			}
		}
		int from = Math.max(0, earlier.size() - PAGE_SIZE);
		client.send(serverMessage(MessageType.BUBBLE_CONTENT_PACKAGE).setBubbleContentPackage(
				BubbleContentPackage.newBuilder()
						.setBubbleId(bubble.id)
						.setContentType(ContentType.EARLIER)
						.setBubbleHasEarlierMessages(from > 0)
						.addAllMessageDelivery(earlier.subList(from, earlier.size()))).build());
	}

	/** Every second: warns of, then pops, the bubbles idle for too long. */
	private void checkIdleBubbles() {
		synchronized (this) {
			long now = System.currentTimeMillis();
			for (Bubble bubble : mBubbles.values()) {
				if (bubble.popped) {
					continue;
				}
				long idle = now - bubble.lastActivity;
				if (idle >= mPopMillis) {
					bubble.popped = true;
					log("Bubble " + bubble.id + " popped");
					sendToNotifiedUsers(bubble, serverMessage(MessageType.BUBBLE_POP_NOTIFICATION).setBubblePopNotification(
							ServerMessage.BubblePopNotification.newBuilder().setBubbleId(bubble.id)).build());
				} else if (!bubble.warned && idle >= mPopMillis - mPopWarningMillis) {
					bubble.warned = true;
					sendToNotifiedUsers(bubble, serverMessage(MessageType.BUBBLE_POP_WARNING).setBubblePopWarning(
							ServerMessage.BubblePopWarning.newBuilder().setBubbleId(bubble.id)).build());
				}
			}
		}
	}

	private void sendToNotifiedUsers(Bubble bubble, ServerMessage message) {
		for (User user : bubble.notifiedUsers) {
			sendToUser(user, message);
		}
	}

	// ---- Friends ----

	private void requestFriendship(Client client, int participationId) {
		User user = client.user;
		User target = mParticipants.get(participationId);
		if (target == null) {
			return;
		}
		Motive motive = null;
		Friendship existing = findFriendship(user, target);
		if (target == user) {
			motive = Motive.SELF;
		} else if (existing != null && existing.status == FriendshipStatus.ACTIVE) {
			motive = Motive.ACTIVE;
		} else if (existing != null && existing.status == FriendshipStatus.PENDING) {
			motive = Motive.INVITED;
		} else if (existing != null && existing.requester == user) {
			motive = Motive.REFUSED;
		}
		if (motive != null) {
			client.send(serverMessage(MessageType.FRIENDSHIP_REQUEST_DENIED).setFriendshipRequestDenied(
					ServerMessage.FriendshipRequestDenied.newBuilder().setMotive(motive)).build());
			return;
		}
		// A user who refused a request may still ask the other one.
		if (existing != null) {
			mFriendships.remove(existing.id);
		}
		Friendship friendship = new Friendship(++mLastFriendshipId, user, target);
		mFriendships.put(friendship.id, friendship);
		log("Friendship " + friendship.id + " requested: " + describe(user) + " -> " + describe(target));
		sendToUser(target, serverMessage(MessageType.FRIENDSHIP_REQUEST_NOTIFICATION).setFriendshipRequestNotification(
				ServerMessage.FriendshipRequestNotification.newBuilder().setFriend(buildFriend(friendship, target))).build());
	}

	private Friendship findFriendship(User a, User b) {
		for (Friendship friendship : mFriendships.values()) {
			if (friendship.involves(a) && friendship.other(a) == b) {
				return friendship;
			}
		}
		return null;
	}

	private void modifyFriendship(User user, ClientMessage.FriendshipModificationRequest request) {
		Friendship friendship = mFriendships.get(request.getFriendshipId());
		if (friendship == null || !friendship.involves(user)) {
			return;
		}
		boolean isPending = friendship.status == FriendshipStatus.PENDING;
		switch (request.getModification()) {
		case ACCEPT:
			if (isPending && friendship.target == user) {
				friendship.status = FriendshipStatus.ACTIVE;
			}
			break;
		case REFUSE:
			if (isPending && friendship.target == user) {
				friendship.status = FriendshipStatus.REFUSED;
			}
			break;
		case CANCEL:
			if (isPending && friendship.requester == user) {
				mFriendships.remove(friendship.id);
			}
			break;
		case REMOVE:
			if (friendship.status == FriendshipStatus.ACTIVE) {
				mFriendships.remove(friendship.id);
			}
			break;
		default:
			break;
		}
		log("Friendship " + friendship.id + " " + request.getModification() + " by " + describe(user));
	}

	/** The friendship as the viewer sees it: the other user, and who asked whom. */
	private static Friend buildFriend(Friendship friendship, User viewer) {
		User other = friendship.other(viewer);
		Friend.FriendshipStatus status;
		if (friendship.status == FriendshipStatus.ACTIVE) {
			status = Friend.FriendshipStatus.ACTIVE;
		} else if (friendship.requester == viewer) {
			status = Friend.FriendshipStatus.OUTBOUND;
		} else {
			status = Friend.FriendshipStatus.INBOUND;
		}
		return Friend.newBuilder()
				.setFriendshipId(friendship.id)
				.setFriendshipStatus(status)
				.setDisplayName(other.displayName)
				.setAvatarId(other.avatarId)
				.setOnline(!other.clients.isEmpty())
				.build();
	}

	private void sendFriendLocation(Client client, int friendshipId) {
		Friendship friendship = mFriendships.get(friendshipId);
		FriendLocationDelivery.Status status;
		Location location = NO_LOCATION;
		if (friendship == null || friendship.status != FriendshipStatus.ACTIVE || !friendship.involves(client.user)) {
			status = FriendLocationDelivery.Status.INVALID_FIRENDSHIP;
		} else {
			User friend = friendship.other(client.user);
			if (!friend.sharesLocationWithFriends || friend.location == null) {
				status = FriendLocationDelivery.Status.LOCATION_NOT_SHARED;
			} else if (friend.clients.isEmpty()) {
				status = FriendLocationDelivery.Status.OFFLINE;
			} else {
				status = FriendLocationDelivery.Status.OK;
				location = friend.location;
			}
		}
		client.send(serverMessage(MessageType.FRIEND_LOCATION_DELIVERY).setFriendLocationDelivery(
				FriendLocationDelivery.newBuilder().setFriendshipId(friendshipId).setLocation(location)
						.setStatus(status)).build());
	}

	// ---- Sending ----

	private void ping() {
		synchronized (this) {
			ServerMessage ping = serverMessage(MessageType.PING).build();
			for (Client client : mClients) {
				if (client.user != null) {
					client.send(ping);
				}
			}
		}
	}

	private Set<User> onlineUsers() {
		Set<User> users = new LinkedHashSet<User>();
		for (Client client : mClients) {
			if (client.user != null) {
				users.add(client.user);
			}
		}
		return users;
	}

	private static void sendToUser(User user, ServerMessage message) {
		for (Client client : new ArrayList<Client>(user.clients)) {
			client.send(message);
		}
	}

	private static ServerMessage.Builder serverMessage(MessageType type) {
		return ServerMessage.newBuilder().setMessageType(type);
	}

	private static String describe(User user) {
		return user.isAnonymous() ? "anonymous " + user.displayName : user.accountName;
	}

	private static void closeQuietly(Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException e) {
			// Nothing left to do with it.
		}
	}

	private void log(String text) {
		System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + CLASSTAG + ":" + mPort + " " + text);
	}
}
