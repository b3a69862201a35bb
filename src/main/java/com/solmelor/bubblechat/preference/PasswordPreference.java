/*
 * Presents an account password-change dialog inside a preference screen and turns a validated
 * entry into a password-modification request handed to the content manager. After the dialog is
 * shown, its positive button gets its own click listener, so bad input keeps the dialog open and
 * marks the failing fields with errors. Valid input is copied into two fields, then the regular
 * positive-click and dismiss path reaches onDialogClosed, which builds the request from those
 * fields and clears them. Session state, pushed through onSessionUpdate and also pulled each time
 * the row view binds, decides whether the row is enabled and whether its progress bar is visible.
 */
package com.solmelor.bubblechat.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.solmelor.bubblechat.Logger;
import com.solmelor.bubblechat.R;
import com.solmelor.bubblechat.content.ContentManager;
import com.solmelor.bubblechat.content.Session;
import com.solmelor.bubblechat.content.SessionUpdatable;
import com.solmelor.bubblechat.request.ClientRequest;
import com.solmelor.bubblechat.util.CredentialFilter;

/**
 * A {@link Preference} for changing account password.
 */
public class PasswordPreference extends DialogPreference implements SessionUpdatable {
    
    public static final String PREF_KEY = "pref_key_account_password";
    
    private static final String CLASSTAG = PasswordPreference.class.getSimpleName();
    private static final boolean DEBUG = false;
    
    private EditText mEditOldPassword;
    private EditText mEditNewPassword;
    private EditText mEditNewPasswordConfirm;
    /**
     * Lives in the row's widget layout, not in the dialog, and stays null until onBindView runs,
     * which is why displayProgress checks it.
     */
    private ProgressBar mProgressBar;
    /**
     * Set by the dialog listener only after all three input checks pass, read by onDialogClosed,
     * then reset to null.
     */
    private String mOldPassword;
    private String mNewPassword;

    /**
     * @see {@link DialogPreference#DialogPreference(Context, AttributeSet)}.
     */
    public PasswordPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * @see {@link DialogPreference#DialogPreference(Context, AttributeSet, int)}.
     */
    public PasswordPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Initialize basic properties for this {@link Preference} component.
     */
    private void initialize() {
        // Configures the row and dialog for both constructors: the row carries the progress-bar
        // widget, the dialog inflates the three-field layout with OK and Cancel buttons and no
        // icon.
        setPersistent(false);
        setWidgetLayoutResource(R.layout.preference_widget_progress_bar);
        setDialogLayoutResource(R.layout.dialog_change_account_password);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
    }
    
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Each bind looks up the progress bar again and re-applies the current session state, so a
        // freshly bound row does not wait for the next session callback.
        Logger.i(PasswordPreference.DEBUG, CLASSTAG, "onBindView");
        
        // Find the progress bar
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        // One time view initialization
        onSessionUpdate(ContentManager.getTemporary(getContext()).getSession());
    }
    
    @Override
    protected void onBindDialogView(View view) {
        // The three EditText references are replaced each time a dialog view is bound, so the
        // listener reads the fields of the dialog currently on screen.
        super.onBindDialogView(view);
        // Find widgets by ID
        mEditOldPassword = (EditText) view.findViewById(R.id.dialog_change_account_password_editText_current_password);
        mEditNewPassword = (EditText) view.findViewById(R.id.dialog_change_account_password_editText_new_password);
        mEditNewPasswordConfirm = (EditText) view.findViewById(R.id.dialog_change_account_password_editText_confirm_new_password);
    }
    
    /**
     * Adds nothing to the builder; the buttons and layout come from what initialize set on the
     * base class.
     */
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // do nothing
    }
    
    /**
     * Returning true tells the base DialogPreference that its dialog holds text input, so the soft
     * keyboard may be requested when it opens.
     */
    protected boolean needInputMethod() {
        return true;
    }
    
    @Override
    protected void showDialog(Bundle state) {
        // super.showDialog must run first because it creates and shows the dialog, and an
        // AlertDialog only has its buttons once shown; before that getButton returns null.
        super.showDialog(state);
        // Check input only when OK button is pressed
        AlertDialog alert = (AlertDialog) getDialog();
        if (alert == null) {
            Logger.w(PasswordPreference.DEBUG, CLASSTAG, "AlertDialog is null");
        } else {
            Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            if (button == null) {
                Logger.w(PasswordPreference.DEBUG, CLASSTAG, "AlertDialog.Button is null");
            } else {
                // Replacing the button's own listener stops a tap from dismissing the dialog
                // automatically; the dialog now closes only when PasswordDialogListener dismisses
                // it after validation.
                button.setOnClickListener(new PasswordDialogListener(this, alert, DialogInterface.BUTTON_POSITIVE));
            }
        }
    }
    
    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            // Restore existing state
            super.getPersistedString("");
        } else {
            // Set default state from the XML attribute
            super.persistString((String) defaultValue);
        }
    }
    
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // A default attribute with no string value becomes an empty string rather than null.
        String d = a.getString(index);
        if (d == null) {
            d = "";
        }
        return d;
    }
    
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Runs on every dismissal, but only a positive result sends a request. Example: valid
        // entry, listener stores both passwords, onClick records the positive button, dismiss,
        // then this method with true: row disabled, spinner shown, request queued. The row stays
        // disabled until a session update without a pending password re-enables it.
        if (positiveResult) {
            // The dialog modal lifetime is ended
            setEnabled(false);
            displayProgress(true);
            // Perform the request
            ClientRequest request = ClientRequest.newPasswordModification(mOldPassword, mNewPassword);
            // Cleared right after the request takes the values, so the preference keeps no
            // reference to the typed passwords between dialogs.
            mOldPassword = null;
            mNewPassword = null;
            ContentManager.getInstance(getContext()).offerClientRequest(request);
        }
    }

    @Override
    public void onSessionUpdate(Session session) {
        Session.Status status;
        Session.Type type;
        boolean hasPendingPass;
        // The three values are read together under the session's lock so the checks below work on
        // one consistent snapshot, and no UI work happens while the lock is held.
        synchronized(session) {
            status = session.getStatus();
            type = session.getType();
            hasPendingPass = session.hasPendingNewPassword();
        }
        
        // Only these two statuses change the row; any other status leaves both the enabled state
        // and the progress bar as they were.
        if (status == Session.Status.LOGGED_IN_UNSYNCHRONIZED) {
            // A pending new password shows the spinner, the same state onDialogClosed sets when it
            // queues the request.
            if (hasPendingPass) {
                displayProgress(true);
            } else {
                displayProgress(false);
            }
            // Only identified accounts have a password to change, once no change is pending;
            // anonymous sessions keep the preference disabled.
            if (type == Session.Type.IDENTIFIED) {
                setEnabled(!hasPendingPass);
            } else if (type == Session.Type.ANONYMOUS) {
                setEnabled(false);
            }
        } else if (status == Session.Status.LOGGED_OUT) {
            // Logged out: the row is disabled and the spinner hidden whatever the session type.
            setEnabled(false);
            displayProgress(false);
        }
    }
    
    /**
     * Does nothing until onBindView has found the progress bar. INVISIBLE rather than GONE keeps
     * the widget's space reserved, so the row layout does not shift when the spinner toggles.
     */
    public void displayProgress(boolean isWaiting) {
        if ((isWaiting == true) && (mProgressBar != null)) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else if ((isWaiting == false) && (mProgressBar != null)) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A {@link OnClickListener} for the {@link PasswordPreference} dialog.
     */
    private static class PasswordDialogListener implements View.OnClickListener {
        
        private final PasswordPreference mPreference;
        private final DialogInterface mDialog;
        /**
         * showDialog always passes BUTTON_POSITIVE, so the positive branches below are the ones
         * that run.
         */
        private final int mWhichButton;
        
        private PasswordDialogListener(PasswordPreference preference, DialogInterface dialog, int whichButton) {
            mPreference = preference;
            mDialog = dialog;
            mWhichButton = whichButton;
        }

        @Override
        public void onClick(View v) {
            // All three checks run before deciding, so every failing field gets its error on the
            // same tap. Example: new password rejected by PasswordFilter and a confirmation that
            // differs from it put errors on both of those fields, while the old-password field
            // stays clear and the dialog stays open.
            if (mDialog != null) {
                boolean isOldValid = CredentialFilter.PasswordFilter.validate(mPreference.mEditOldPassword.getText().toString());
                boolean isNewValid = CredentialFilter.PasswordFilter.validate(mPreference.mEditNewPassword.getText().toString());
                // The confirmation is compared by exact string equality only and is not itself run
                // through the filter.
                boolean isConfirmNewValid = mPreference.mEditNewPassword.getText().toString().equals(
                        mPreference.mEditNewPasswordConfirm.getText().toString());
                if (isOldValid && isNewValid && isConfirmNewValid
                        && (mWhichButton == DialogInterface.BUTTON_POSITIVE)) {
                    mPreference.mOldPassword = mPreference.mEditOldPassword.getText().toString();
                    mPreference.mNewPassword = mPreference.mEditNewPassword.getText().toString();
                    // onClick records the positive button in the base DialogPreference, so the
                    // dismiss that follows reaches onDialogClosed with a positive result.
                    mPreference.onClick(mDialog, DialogInterface.BUTTON_POSITIVE);
                    mDialog.dismiss();
                } else if (mWhichButton == DialogInterface.BUTTON_POSITIVE) {
                    // Display the error message
                    Resources res = mPreference.getContext().getResources();
                    if (!isOldValid) {
                        String error = res.getString(R.string.account_creation_edit_error_password_length);
                        mPreference.mEditOldPassword.setError(error);
                    }
                    if (!isNewValid) {
                        String error = res.getString(R.string.account_creation_edit_error_password_length);
                        mPreference.mEditNewPassword.setError(error);
                    }
                    if (!isConfirmNewValid) {
                        String error = res.getString(R.string.account_creation_edit_error_password_match);
                        mPreference.mEditNewPasswordConfirm.setError(error);
                    }
                }
            }
        }
    }
}
