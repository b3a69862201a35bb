/*
 * Validates the form, then on a valid create request shows the progress dialog and hands off to a
 * background thread that opens a one-off TLS socket, writes the request and reads one framed
 * reply. Back on the UI thread, success stores the credentials and starts BubbleChatService with
 * LOGIN_ATTEMPT, keeping the dialog up, while failure dismisses it and shows a toast. The
 * service's login confirmation then reaches onLoginConfirmation through GenericActivity's
 * receivers, which opens BubbleListActivity. The test-server preference picks the port for both
 * the creation socket and the login, so both go to the same server.
 */
package com.solmelor.bubblechat.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmelor.bubblechat.Action;
import com.solmelor.bubblechat.AvatarManager;
import com.solmelor.bubblechat.BubbleChatService;
import com.solmelor.bubblechat.BubbleProtocol;
import com.solmelor.bubblechat.Logger;
import com.solmelor.bubblechat.PackageHandler;
import com.solmelor.bubblechat.R;
import com.solmelor.bubblechat.connection.Connection;
import com.solmelor.bubblechat.connection.SSLContextManager;
import com.solmelor.bubblechat.util.CredentialFilter;
import com.solmelor.bubblechat.util.Utilities;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.net.ssl.SSLSocket;

/**
 * Creates an account on the chat server, then logs in with it as LoginActivity does. The
 * creation request travels on its own TLS exchange, since the Connection only carries login
 * requests and client messages.
 */
public class AccountCreationActivity extends GenericActivity implements View.OnClickListener {

	private static final String CLASSTAG = AccountCreationActivity.class.getSimpleName();
	private static final boolean DEBUG = false;

	private EditText editTextAccountName;
	private EditText editTextAccountPassword;
	private EditText editTextAccountPasswordConfirmation;
	private EditText editTextDisplayName;
	private ImageView imageViewAvatar;

	/**
	 * Sent in the creation request; it stays at the default unless the user picks an avatar in
	 * ChooseAvatarActivity.
	 */
	private int mAvatarId = AvatarManager.DEFAULT_AVATAR_ID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_creation);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(R.layout.action_bar_custom_title);
		TextView viewTitle = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_text_view_title);
		viewTitle.setText(R.string.title_activity_account_creation);

		editTextAccountName = (EditText) findViewById(R.id.account_creation_edit_text_account_name);
		editTextAccountPassword = (EditText) findViewById(R.id.account_creation_edit_text_password);
		editTextAccountPasswordConfirmation = (EditText) findViewById(R.id.account_creation_edit_text_password_confirmation);
		editTextDisplayName = (EditText) findViewById(R.id.account_creation_edit_text_display_name);
		imageViewAvatar = (ImageView) findViewById(R.id.account_creation_image_view_avatar);
		// The avatar id is looked up in the id-to-drawable map to show the current avatar before
		// any choice is made.
		imageViewAvatar.setImageResource(AvatarManager.getAvatarIdToResourceIdMap().get(mAvatarId));

		findViewById(R.id.account_creation_button_choose_avatar).setOnClickListener(this);
		findViewById(R.id.account_creation_button_create_account).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reset to 0 in onPause, so this value names this screen only while it is in front.
		BubbleChatService.setCurrentActivity(Action.CURRENT_ACTIVITY_ACCOUNT_CREATION);
	}

	@Override
	protected void onPause() {
		super.onPause();
		BubbleChatService.setCurrentActivity(0);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.account_creation_button_choose_avatar:
			// The result comes back to onActivityResult under this same request code.
			startActivityForResult(new Intent(this, ChooseAvatarActivity.class), Action.SELECT_AVATAR_FROM_COLLECTION);
			break;
		case R.id.account_creation_button_create_account:
			// The dialog is shown only for valid input. createAccount returns at once, so the
			// dialog stays up until the background exchange answers.
			if (validateFields()) {
				mGenericProgressDialog.setTitle(R.string.dialog_creatingAccountPleaseWait);
				mGenericProgressDialog.show();
				createAccount(editTextAccountName.getText().toString(),
						editTextAccountPassword.getText().toString(),
						editTextDisplayName.getText().toString());
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case Action.SELECT_AVATAR_FROM_COLLECTION:
			if (resultCode == RESULT_OK) {
				// Defaults to 0 when the extra is absent.
				int avatarResourceId = data.getIntExtra("avatarResourceId", 0);
				// The chosen drawable is turned back into its avatar id, as AvatarPreference does
				mAvatarId = Utilities.getKeyByValue(AvatarManager.getAvatarIdToResourceIdMap(), avatarResourceId);
				imageViewAvatar.setImageResource(avatarResourceId);
			}
			break;
		default:
			// Other request codes, such as the menu's report dialogs, are handled by
			// GenericActivity.
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/**
	 * Sets an error on each invalid field.
	 */
	private boolean validateFields() {
		// Each check runs even after an earlier one fails, so every invalid field shows its error
		// at once. The confirmation is compared only once the password itself passes the filter.
		boolean valid = true;
		String password = editTextAccountPassword.getText().toString();
		if (!CredentialFilter.EmailFilter.validate(editTextAccountName.getText().toString())) {
			editTextAccountName.setError(getString(R.string.toast_email_is_invalid));
			valid = false;
		}
		if (!CredentialFilter.PasswordFilter.validate(password)) {
			editTextAccountPassword.setError(getString(R.string.account_creation_edit_error_password_length));
			valid = false;
		} else if (!password.equals(editTextAccountPasswordConfirmation.getText().toString())) {
			editTextAccountPasswordConfirmation.setError(getString(R.string.account_creation_edit_error_password_match));
			valid = false;
		}
		// The filter sets the error itself
		if (!CredentialFilter.DisplayNameFilter.validate(editTextDisplayName)) {
			valid = false;
		}
		return valid;
	}

	/**
	 * Sends the request off the UI thread, then logs in with the new account or tells the user
	 * why it was not created.
	 */
	private void createAccount(final String accountName, final String accountPassword, String displayName) {
		// Built on the UI thread and captured as final by the background runnable. Only the
		// values, not the views, cross threads.
		final BubbleProtocol.AccountCreationRequest request =
				PackageHandler.buildAccountCreationRequest(accountName, accountPassword, displayName, mAvatarId);
		SharedPreferences settings = getSharedPreferences(LauncherActivity.PREFS_NAME, MODE_PRIVATE);
		// Read once and reused for the socket port here and for the LOGIN_ATTEMPT extra later, so
		// the account is created and logged into on the same server.
		final boolean connectToTestServer = settings.getBoolean(LauncherActivity.PREF_KEY_CONNECT_TO_TEST_SERVER, false);
		final int port = connectToTestServer ? Connection.SERVER_TEST_PORT : Connection.SERVER_MAIN_PORT;

		// Android forbids network I/O on the main thread, so the blocking socket exchange runs on
		// this plain thread, and only the UI update is posted back.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final BubbleProtocol.AccountCreationConfirmation confirmation = sendAccountCreationRequest(request, port);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A null confirmation means the exchange itself failed and gives the
						// no-server toast. A confirmation whose success is false means the server
						// refused, and gives the refused toast.
						if (confirmation != null && confirmation.getSuccess()) {
							Logger.i(DEBUG, CLASSTAG, "Account created: " + accountName);
							// The dialog is kept, only retitled, while the login runs.
							// GenericReceiver dismisses it when the service's broadcast arrives.
							mGenericProgressDialog.setTitle(R.string.dialog_connectingToServerPleaseWait);
							sendIdentifiedLoginToBubbleChatService(accountName, accountPassword, connectToTestServer);
						} else {
							mGenericProgressDialog.dismiss();
							if (confirmation == null) {
								showLongToastWithText(R.string.toast_account_creation_no_server);
							} else {
								showLongToastWithText(R.string.toast_account_creation_refused);
							}
						}
					}
				});
			}
		}).start();
	}

	/**
	 * @return The server's confirmation, or null when the exchange failed.
	 */
	private BubbleProtocol.AccountCreationConfirmation sendAccountCreationRequest(
			BubbleProtocol.AccountCreationRequest request, int port) {
		BubbleProtocol.AccountCreationConfirmation confirmation = null;
		SSLSocket sslSocket = null;
		try {
			SSLContextManager sslContextManager = SSLContextManager.getInstance(this);
			sslSocket = sslContextManager.initializeNewSSLSocket();
			// Both the connect and every later read are bounded: the connect by
			// TIMEOUT_CONNECTION_TO_SERVER, and readFully by the SO timeout set next, which ends
			// in an IOException instead of blocking forever.
			sslSocket.connect(new InetSocketAddress(Connection.HOST_NAME, port), Connection.TIMEOUT_CONNECTION_TO_SERVER);
			sslSocket.setSoTimeout(Connection.TIMEOUT_RESPONSE_FROM_SERVER);
			// Getting the session completes the TLS handshake, so the host name is checked before
			// any request bytes are written.
			sslContextManager.verifyHostname(sslSocket.getSession());

			OutputStream output = sslSocket.getOutputStream();
			output.write(PackageHandler.serializeMessageWithHeader(request));
			output.flush();

			DataInputStream input = new DataInputStream(sslSocket.getInputStream());
			// Framing is a fixed-length header that unpackHeader turns into the body length.
			// readFully then reads exactly that many bytes, and throws EOFException, an
			// IOException, if the stream ends early.
			byte[] header = new byte[Connection.HEADER_LENGTH];
			input.readFully(header);
			byte[] body = new byte[PackageHandler.unpackHeader(header)];
			input.readFully(body);
			confirmation = PackageHandler.unpackAccountCreationConfirmation(body);
		} catch (IOException ioe) {
			// Each of these three failures is logged and leaves confirmation null, which the
			// caller reports as no server.
			Logger.w(true, CLASSTAG, ioe);
		} catch (IllegalArgumentException iae) {
			Logger.w(true, CLASSTAG, iae);
		} catch (IllegalStateException ise) {
			Logger.w(true, CLASSTAG, ise);
		} finally {
			// Closed on every path. A failing close is ignored, since the result is already
			// decided.
			if (sslSocket != null) {
				try {
					sslSocket.close();
				} catch (IOException ioe) {
				}
			}
		}
		return confirmation;
	}

	private void sendIdentifiedLoginToBubbleChatService(String accountName, String accountPassword, boolean connectToTestServer) {
		// saved as LoginActivity does, so the login screen shows the new account
		getSharedPreferences(LauncherActivity.PREFS_NAME, MODE_PRIVATE).edit()
			.putString(LauncherActivity.PREF_KEY_ACCOUNT_NAME, accountName)
			.putString(LauncherActivity.PREF_KEY_ACCOUNT_PASSWORD, accountPassword)
			.commit();

		Intent intent = new Intent(this, BubbleChatService.class);
		// With this action, onStartCommand calls login with these extras. An identified login
		// needs no installation id.
		intent.setAction(BubbleChatService.LOGIN_ATTEMPT);
		intent.putExtra(LoginActivity.KEY_LOGIN_TYPE, LoginActivity.IDENTIFIED_LOGIN);
		intent.putExtra(LauncherActivity.PREF_KEY_ACCOUNT_NAME, accountName);
		intent.putExtra(LauncherActivity.PREF_KEY_ACCOUNT_PASSWORD, accountPassword);
		intent.putExtra(LauncherActivity.PREF_KEY_CONNECT_TO_TEST_SERVER, connectToTestServer);
		startService(intent);
	}

	@Override
	protected void onLoginConfirmation(Bundle contentBundle, int broadcastCode) {
		super.onLoginConfirmation(contentBundle, broadcastCode);
		// The session bundle is handled first by super, then this screen is replaced by the bubble
		// list with the same broadcast code.
		startActivityWithBroadcastCodeAndFinish(BubbleListActivity.class, broadcastCode);
	}
}
