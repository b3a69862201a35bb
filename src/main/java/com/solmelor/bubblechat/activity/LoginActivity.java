/*
 * Login screen offering identified login, anonymous login or account creation. The login buttons
 * validate input, show the progress dialog and send a LOGIN_ATTEMPT intent to BubbleChatService.
 * The result arrives through the onLoginConfirmation and onInvalidLogin hooks; confirmation saves
 * the fields and opens BubbleListActivity. The account name and test-server flag are prefilled
 * from preferences in onCreate, and commitLoginInformations writes them back on every resume and
 * on confirmation. onResume also jumps straight to the bubble list when connection and session are
 * already fine, and the back key sends the task to the background instead of closing the screen.
 */
package com.solmelor.bubblechat.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.solmelor.bubblechat.Action;
import com.solmelor.bubblechat.BubbleChatService;
import com.solmelor.bubblechat.Installation;
import com.solmelor.bubblechat.Logger;
import com.solmelor.bubblechat.R;
import com.solmelor.bubblechat.connection.Connection;
import com.solmelor.bubblechat.util.CredentialFilter;

/**
 *
 * Accept the user name and password then send the result to the BubbleChatService so that it can make the login attempt on the chat server.
 *
 */


public class LoginActivity extends GenericActivity implements View.OnClickListener {

    private static final String CLASSTAG = LoginActivity.class.getSimpleName();

    /**
     * This extra tells the service which login to attempt: ANONYMOUS_LOGIN or IDENTIFIED_LOGIN.
     * IntroductoryTourActivity sends it too.
     */
    public static final String KEY_LOGIN_TYPE = "loginType";
    public static final String ANONYMOUS_LOGIN = "anonymousLogin";
    public static final String IDENTIFIED_LOGIN = "identifiedLogin";

    private EditText editTextAccountName;
    private EditText editTextAccountPassword;
    /**
     * Selects the test server. Its state goes with every login request and is saved to
     * preferences.
     */
    private CheckBox checkboxConnectToDebugServer;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // set layout for custom title in action bar
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.action_bar_custom_title);
        // update title with string resource
        TextView viewTitle = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.action_bar_text_view_title);
        viewTitle.setText(R.string.title_activity_login);

        editTextAccountName = (EditText)findViewById(R.id.login_edit_text_account_name);
        editTextAccountPassword = (EditText)findViewById(R.id.login_edit_text_account_password);
        checkboxConnectToDebugServer = (CheckBox)findViewById(R.id.login_check_box_connect_to_test_server);

        findViewById(R.id.login_button_login).setOnClickListener(this);
        findViewById(R.id.login_button_anonymous_login).setOnClickListener(this);
        findViewById(R.id.login_button_create_account).setOnClickListener(this);
        // update version name
        try {
            // If the package lookup fails, the label keeps its text from the layout.
            TextView viewName = (TextView)findViewById(R.id.login_text_view_version_name);
            // Flag 0 requests only basic package info, which is enough for versionName.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            viewName.setText("Version : " + info.versionName);
        } catch (PackageManager.NameNotFoundException nnfe) {
        }


        SharedPreferences settings = getSharedPreferences(LauncherActivity.PREFS_NAME, MODE_PRIVATE);
        // Only the name is restored. The password field starts empty even when a password is
        // stored.
        editTextAccountName.setText(settings.getString(LauncherActivity.PREF_KEY_ACCOUNT_NAME, ""));
        checkboxConnectToDebugServer.setChecked(settings.getBoolean(LauncherActivity.PREF_KEY_CONNECT_TO_TEST_SERVER, false));
    }

    /**
     * Sends the name and password exactly as typed, as intent extras, together with the
     * test-server choice.
     */
    private void sendIdentifiedLoginToBubbleChatService(boolean connectToTestServer) {
        Intent intent = new Intent(this, BubbleChatService.class);
        intent.setAction(BubbleChatService.LOGIN_ATTEMPT);
        intent.putExtra(KEY_LOGIN_TYPE, IDENTIFIED_LOGIN);
        intent.putExtra(LauncherActivity.PREF_KEY_ACCOUNT_NAME, editTextAccountName.getText().toString());
        intent.putExtra(LauncherActivity.PREF_KEY_ACCOUNT_PASSWORD, editTextAccountPassword.getText().toString());
        intent.putExtra(LauncherActivity.PREF_KEY_CONNECT_TO_TEST_SERVER, connectToTestServer);
        startService(intent);
    }

    /**
     * Identifies the device by Installation.id instead of by credentials.
     */
    private void sendAnonymousLoginToBubbleChatService(boolean connectToTestServer) {
        Intent intent = new Intent(this, BubbleChatService.class);
        intent.setAction(BubbleChatService.LOGIN_ATTEMPT);
        intent.putExtra(KEY_LOGIN_TYPE, ANONYMOUS_LOGIN);
        intent.putExtra(LauncherActivity.PREF_KEY_INSTALLATION_ID, Installation.id(this));
        intent.putExtra(LauncherActivity.PREF_KEY_CONNECT_TO_TEST_SERVER, connectToTestServer);
        startService(intent);
    }


    @Override
    public void onClick(View view) {
        switch ( view.getId() ) {
        case R.id.login_button_login :
            // The email is checked before the password, so when both are invalid only the email
            // toast appears.
            if ( CredentialFilter.EmailFilter.validate(editTextAccountName.getText().toString() ) ) {
                if ( CredentialFilter.PasswordFilter.validate(editTextAccountPassword.getText().toString() ) ) {
                    mGenericProgressDialog.show();
                    sendIdentifiedLoginToBubbleChatService(checkboxConnectToDebugServer.isChecked());
                } else {
                    showLongToastWithText(R.string.toast_password_is_invalid);
                }
            } else {
                showLongToastWithText(R.string.toast_email_is_invalid);
            }
            break;
        case R.id.login_button_create_account :
            Intent intent = new Intent(this, AccountCreationActivity.class);
            startActivity(intent);
            break;
        case R.id.login_button_anonymous_login :
            // show progress dialog
            mGenericProgressDialog.show();
            // delete account password
            SharedPreferences settings = getSharedPreferences(LauncherActivity.PREFS_NAME, MODE_PRIVATE);
            // The stored password is removed before the anonymous attempt, while the stored
            // account name is kept.
            settings.edit()
            .remove(LauncherActivity.PREF_KEY_ACCOUNT_PASSWORD)
            .commit();
            // start service if not already started
            sendAnonymousLoginToBubbleChatService(checkboxConnectToDebugServer.isChecked());
            Logger.i(false, CLASSTAG, "BubbleChatService started on a new Thread");
            break;
        default :
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        BubbleChatService.setCurrentActivity(Action.CURRENT_ACTIVITY_LOGIN);

        // Gives 0 when the extra is missing, which matches neither invalid code.
        int code = getIntent().getIntExtra("code", 0);
        if( code == Action.CODE_INVALID_LOGIN_VALUE || code == Action.CODE_INVALID_CACHED_PREFS_VALUE) {
            showShortToastWithText(R.string.toast_invalid_login);
        }

        // Runs on every resume, so the field contents and checkbox state are saved even without a
        // login attempt.
        commitLoginInformations();

        // Checked after saving, so an already connected session leaves this screen at once.
        if( isConnectionAndSessionOK() ) {
            startActivityWithBroadcastCodeAndFinish(BubbleListActivity.class, 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        BubbleChatService.setCurrentActivity(0);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Closes a dialog left open by a pending login once the screen is no longer visible.
        if (mGenericProgressDialog != null && mGenericProgressDialog.isShowing()) {
            mGenericProgressDialog.dismiss();
        }
    }
    
    @Override
    protected void updateActivityBasedOnConnectionStatus(Connection.Status connectionStatus) {
        // Adds nothing to the inherited handling.
        super.updateActivityBasedOnConnectionStatus(connectionStatus);
    }
    
    @Override
    protected void updateViewWithBroadcastContent(Bundle bundle, int broadcastCode) {
        super.updateViewWithBroadcastContent(bundle, broadcastCode);

        // We're not handling general info here
    }

    public void commitLoginInformations() {
        // save account credentials and debug flag
        SharedPreferences settings = getSharedPreferences(LauncherActivity.PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        String accountName = editTextAccountName.getText().toString();
        String accountPassword = editTextAccountPassword.getText().toString();
        if( accountName!=null && !accountName.equals("") && accountPassword!=null && !accountPassword.equals("") ) {
            editor.putString(LauncherActivity.PREF_KEY_ACCOUNT_NAME, accountName);
            editor.putString(LauncherActivity.PREF_KEY_ACCOUNT_PASSWORD, accountPassword);
        }
        editor.putBoolean(LauncherActivity.PREF_KEY_CONNECT_TO_TEST_SERVER, checkboxConnectToDebugServer.isChecked());
        editor.commit();
    }
    
    @Override
    protected void onLoginConfirmation(Bundle contentBundle, int intentCode) {
        super.onLoginConfirmation(contentBundle, intentCode);
        
        // save account credentials and debug flag
        commitLoginInformations();
        
        // Passes the confirmation's code on to the bubble list and closes this screen.
        startActivityWithBroadcastCodeAndFinish(BubbleListActivity.class, intentCode);
    }

    @Override
    protected void onInvalidLogin(int broadcastCode) {
        // Shows only a toast; the entered fields stay as they are for another try.
        showShortToastWithText(R.string.toast_invalid_login);
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        boolean handled = false;
        switch(keycode) {
        case KeyEvent.KEYCODE_BACK:
            Logger.d(false, CLASSTAG, "Overriden BACK_BUTTON : moveTaskToBack()");
            // Hides the whole task instead of finishing this activity. Passing true makes this
            // work even when the activity is not the task root.
            moveTaskToBack(true);
            handled = true;
            break;
        }
        if (handled) {
            return true;
        }
        // All other keys get the default handling.
        return super.onKeyDown(keycode, event);
    }

}
