/*
 * Shows the account's display name as the row summary, with a progress spinner in the row widget,
 * and offers a dialog to change the name. Session updates go through onDisplayNameNotification,
 * which shows the cached name or asks the server for it, and also refreshes the settings screen's
 * adapter. showDialog swaps the OK button's listener for DisplayNameDialogListener, which keeps
 * the dialog open while the text is invalid. With valid text, the listener stores the name,
 * reports a positive click and dismisses, and onDialogClosed then queues the modification request.
 */
package com.solmelor.bubblechat.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.support.v4.app.FragmentActivity;
import android.support.v4.preference.PreferenceFragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.solmelor.bubblechat.Logger;
import com.solmelor.bubblechat.R;
import com.solmelor.bubblechat.content.ContentManager;
import com.solmelor.bubblechat.content.Session;
import com.solmelor.bubblechat.content.SessionUpdatable;
import com.solmelor.bubblechat.request.AccountInfoRequest;
import com.solmelor.bubblechat.request.ClientRequest;
import com.solmelor.bubblechat.util.CredentialFilter;

public class DisplayNamePreference extends DialogPreference
                                   implements SessionUpdatable {
    private static final String CLASSTAG = DisplayNamePreference.class.getSimpleName();
    private static final boolean DEBUG = false;

    /** Unique key for the DisplayNamePreference. */
    public static final String PREF_KEY = "pref_key_display_name";

    /**
     * Spinner from the row widget; null until onBindView, and displayProgress does nothing while
     * it is null.
     */
    private ProgressBar mProgressBar;

    /**
     * Edit field of the current dialog, bound again each time the dialog view is built.
     */
    private EditText mEditDisplayName;
    /**
     * Name handed from the validating listener to onDialogClosed; it is cleared as soon as the
     * request has been built.
     */
    private String mDisplayName;

    /** Store reference to the PreferenceFragment from which this Preference originates. */
    private PreferenceFragment mPreferenceFragment;

    public DisplayNamePreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public DisplayNamePreference(final Context context, final AttributeSet attrs,
                             final int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        setPersistent(false);

        // widget
        setWidgetLayoutResource(R.layout.preference_widget_progress_bar);

        // dialog
        setDialogLayoutResource(R.layout.dialog_change_display_name);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);

        // The lookup is made only here, and onDisplayNameNotification uses the result to refresh
        // the screen adapter.
        bindToPreferenceFragment();
    }

    @Override
    protected void onBindView(final View view) {
        super.onBindView(view);
        Logger.d(DEBUG, CLASSTAG, "onBindView");

        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        // Each rebind of the row redraws it from the currently cached session.
        onSessionUpdate(ContentManager.getTemporary(getContext()).getSession());
    }

    @Override
    protected void onBindDialogView(final View view) {
        super.onBindDialogView(view);
        Logger.d(DEBUG, CLASSTAG, "onBindDialogView");
        mEditDisplayName = (EditText)view.findViewById(R.id.dialog_edit_text_requested_display_name);
    }

    @Override
    protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
        Resources res = getContext().getResources();
        // The title includes the current summary, which is the display name once known or the
        // default summary text after logging out.
        String title = res.getString(R.string.pref_display_name_dialog_title_formatted,
                                     getSummary());
        builder.setTitle(title);
    }

    protected boolean needInputMethod() { return true; }

    /** Override default implementation that keeps the preference Dialog open if invalid
      * display name is provided.
      */
    @Override
    protected void showDialog(final Bundle state) {
        // Has to follow super.showDialog because the positive button exists only once the dialog
        // is showing. The replacement listener takes over from AlertDialog's own OK handling,
        // which would dismiss the dialog whatever the input.
        super.showDialog(state);
        AlertDialog alert = (AlertDialog) getDialog();
        if(alert == null) {
            Logger.w(DEBUG, CLASSTAG, "AlertDialog is null");
            return;
        }
        Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        if(button == null) {
            Logger.w(DEBUG, CLASSTAG, "AlertDialog.Button is null");
        } else {
            button.setOnClickListener(new DisplayNameDialogListener(this,
                                                                    alert,
                                                                    DialogInterface
                                                                            .BUTTON_POSITIVE));
        }
    }

    @Override
    protected void onSetInitialValue(final boolean restorePersistedValue,
                                     final Object defaultValue) {
    }

    @Override
    protected Object onGetDefaultValue(final TypedArray typedArray, final int index) {
        String name = typedArray.getString(index);
        if(name == null) {
            name = "";
        }
        return name;
    }

    @Override
    protected void onDialogClosed(final boolean positiveResult) {
        Logger.d(DEBUG, CLASSTAG, "onDialogClosed:" + positiveResult);
        if(positiveResult) {
            // The row is disabled with its spinner visible until a later session update shows the
            // new name and enables it again.
            setEnabled(false);
            displayProgress(true);
            // The request is built before the field is cleared, so it carries the validated name.
            ClientRequest request = ClientRequest.newDisplayNameModification(mDisplayName);
            mDisplayName = null;
            ContentManager.getInstance(getContext()).offerClientRequest(request);
        }
    }

	/* --------------------------------
	 * SessionUpdatable interface
	 * --------------------------------*/

    /** Update member variables to reflect information about current stored Session. */
    @Override
    public void onSessionUpdate(final Session session) {
        Logger.d(DEBUG, CLASSTAG, "onSessionUpdate");
        Session.Status status;
        Session.Type type;
        String displayName;
        // The three values are taken under the session's lock so they come from one consistent
        // state.
        synchronized (session) {
            status = session.getStatus();
            type = session.getType();
            displayName = session.getCachedDisplayName();
        }
        if(status == Session.Status.LOGGED_IN_UNSYNCHRONIZED) {
            // For an identified session with no cached name, onDisplayNameNotification disables
            // the row and queues a request, and the next line then enables it again. The result is
            // an enabled row with a visible spinner. Anonymous sessions always end disabled.
            onDisplayNameNotification(displayName);
            if(type == Session.Type.IDENTIFIED) {
                setEnabled(true);
            } else if(type == Session.Type.ANONYMOUS) {
                setEnabled(false);
            }
        } else if(status == Session.Status.LOGGED_OUT) {
            displayProgress(false);
            setSummary(R.string.pref_display_name_summary_default);
            setEnabled(false);
        }
    }

    /* --------------------------------
     * callbacks
     * --------------------------------*/

    public void displayProgress(final boolean isWaiting) {
        if(mProgressBar != null) {
            if(isWaiting) {
                mProgressBar.setVisibility(View.VISIBLE);
            } else if(!isWaiting) {
                // INVISIBLE rather than GONE keeps the widget's space, so the row layout does not
                // shift when the spinner toggles.
                mProgressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    /** Shows the cached display name, or requests it from the server if it is unknown. */
    private void onDisplayNameNotification(final String displayName) {
        // The summary is set even when the name is null, which empties it while the name is being
        // fetched.
        setSummary(displayName);

        // Tells the screen's adapter to rebuild its rows, so the new summary is drawn without
        // rebinding the preference by hand.
        BaseAdapter ba = (BaseAdapter)getPreferenceFragment().getPreferenceScreen().getRootAdapter();
        ba.notifyDataSetChanged();

        if(displayName != null) {
            Logger.d(DEBUG, CLASSTAG, "onDisplayNameNotification '" + displayName + "'");
            displayProgress(false);
            setEnabled(true);
        } else {
            Logger.d(DEBUG, CLASSTAG, "onDisplayNameNotification:null");
            displayProgress(true);
            setEnabled(false);
            ClientRequest request = ClientRequest.newAccountInfo(AccountInfoRequest.Info
                                                                                  .DISPLAY_NAME);
            ContentManager.getInstance(getContext()).offerClientRequest(request);
        }
    }

    /** NOTE: Preference subclass does not need a PreferenceFragment, however, we need this
      *       to refresh the preference screen's adapter.
      */
    private void bindToPreferenceFragment() {
        try {
            mPreferenceFragment = (PreferenceFragment)
                    ((FragmentActivity) getContext())
                            .getSupportFragmentManager()
                            .findFragmentById(R.id.fragment_settings_fragment);
            Logger.d(DEBUG, CLASSTAG, "bindToPreferenceFragment() success.");
        } catch (ClassCastException cce) {
            Logger.w(DEBUG, CLASSTAG, cce);
        }
    }

    private PreferenceFragment getPreferenceFragment() {
        return mPreferenceFragment;
    }

    /** Custom button listener for Dialog input validation. */
    private static class DisplayNameDialogListener implements View.OnClickListener {

        private final DisplayNamePreference mPreference;
        private final DialogInterface mDialog;
        private final int mWhichButton;

        private DisplayNameDialogListener(final DisplayNamePreference preference,
                final DialogInterface dialog, final int whichButton) {
            mPreference = preference;
            mDialog = dialog;
            mWhichButton = whichButton;
        }

        @Override
        public void onClick(final View view) {
            if(mDialog != null) {
                boolean isDisplayNameValid = CredentialFilter.DisplayNameFilter.validate
                        (mPreference.mEditDisplayName);
                // Invalid text, or a button other than the positive one, leaves the dialog open
                // with nothing sent; what the user sees about a rejected name is up to
                // CredentialFilter.
                if(isDisplayNameValid && mWhichButton == DialogInterface.BUTTON_POSITIVE) {
                    mPreference.mDisplayName
                            = mPreference.mEditDisplayName.getText().toString();
                    // DialogPreference.onClick records a positive click, so dismissing afterwards
                    // makes the framework call onDialogClosed(true), which sends the stored name.
                    mPreference.onClick(mDialog, DialogInterface.BUTTON_POSITIVE);
                    mDialog.dismiss();
                }
            }
        }
    }
}
