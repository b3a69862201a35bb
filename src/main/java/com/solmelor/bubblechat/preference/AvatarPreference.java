/*
 * Lets the user pick an avatar from a grid of bundled images in a dialog, or leave the dialog to
 * browse for an image file, and shows the account's current avatar in the preference row.
 * onBindView finds the row's avatar switcher and redraws it from the temporary content manager's
 * session. onSessionUpdate and onAvatarIdNotification then either ask the server for the avatar id
 * or have the AvatarManager load the image into the switcher. A grid tap records the chosen
 * drawable resource id, and OK in onDialogClosed maps it back to an avatar id and queues a
 * modification request. The browse button sets a flag and cancels, so the same closing path starts
 * a file chooser through the hosting fragment.
 */
package com.solmelor.bubblechat.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.support.v4.app.FragmentActivity;
import android.support.v4.preference.PreferenceFragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.solmelor.bubblechat.Action;
import com.solmelor.bubblechat.AvatarManager;
import com.solmelor.bubblechat.Logger;
import com.solmelor.bubblechat.R;
import com.solmelor.bubblechat.connection.Connection;
import com.solmelor.bubblechat.connection.ConnectionStatusReceiver;
import com.solmelor.bubblechat.content.ContentManager;
import com.solmelor.bubblechat.content.Session;
import com.solmelor.bubblechat.content.SessionStatusReceiver;
import com.solmelor.bubblechat.content.SessionUpdatable;
import com.solmelor.bubblechat.request.AccountInfoRequest;
import com.solmelor.bubblechat.request.ClientRequest;
import com.solmelor.bubblechat.util.Utilities;
import com.solmelor.bubblechat.widget.ChooseAvatarAdapter;
import com.solmelor.bubblechat.widget.IAvatarSwitcher;

import java.util.Map;

public class AvatarPreference extends DialogPreference implements ConnectionStatusReceiver,
                                                                  SessionStatusReceiver,
                                                                  SessionUpdatable {
    private static final String CLASSTAG = AvatarPreference.class.getSimpleName();
    private static final boolean DEBUG = false;

    /** Unique key for the AvatarPreference. */
    public static final String PREF_KEY = "pref_key_avatar";

    /**
     * Switcher from the row widget; null until onBindView has run, which is why displayProgress,
     * onPrepareDialogBuilder and the session paths test it before use.
     */
    private IAvatarSwitcher mAvatarSwitcher;
    /**
     * Settings fragment found once at construction; stays null when the context is not a
     * FragmentActivity or no fragment has that id, and then browsing only logs a warning.
     */
    private PreferenceFragment mPreferenceFragment;
    /**
     * Drawable resource id of the grid cell picked in the open dialog. 0 means nothing is picked,
     * and onDialogClosed then ignores OK. It is boxed because the adapter item is cast to Integer
     * and may be null.
     */
    private Integer mAvatarResourceId = 0;
    /**
     * Cell currently drawn as selected, kept so that the next tap can clear its highlight.
     */
    private View mCurrentView = null;
    /**
     * Set only by the browse button; it makes onDialogClosed treat the following cancel as a
     * request for the file chooser rather than a plain dismissal.
     */
    private boolean mShouldBrowse = false;

    public AvatarPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public AvatarPreference(final Context context, final AttributeSet attrs,
                            final int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        // Nothing is stored locally: the shown avatar is always rebuilt from the session.
        setPersistent(false);

        // widget
        setWidgetLayoutResource(R.layout.avatar_preference_widget);

        // dialog
        setDialogLayoutResource(R.layout.avatar_preference_dialog);
        setDialogIcon(null);
        setDialogTitle(R.string.pref_avatar_dialog_title);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);

        // The lookup happens only here, at inflation, so a fragment attached later is not seen.
        bindToPreferenceFragment();
    }

    @Override
    protected void onBindView(final View view) {
        super.onBindView(view);
        Logger.i(DEBUG, CLASSTAG, "onBindView");

        mAvatarSwitcher = (IAvatarSwitcher)
                view.findViewById(R.id.avatar_preference_widget_avatar_switcher);
        mAvatarSwitcher.getAvatar().setTag(mAvatarSwitcher);
        // Each rebind of the row redraws it from the currently cached session rather than from
        // fields held here.
        onSessionUpdate(ContentManager.getTemporary(getContext()).getSession());
    }

    @Override
    protected void onBindDialogView(final View view) {
        super.onBindDialogView(view);
        Logger.i(DEBUG, CLASSTAG, "onBindDialogView");

        final GridView gridView = (GridView)view.findViewById(R.id.avatar_selection_grid_view);
        gridView.setAdapter(new ChooseAvatarAdapter(this.getContext()));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                AvatarPreference.this.mAvatarResourceId = (Integer) parent.getItemAtPosition(position);
                // A null or 0 item counts as no pick: the stored id is reset to 0 so OK does
                // nothing, while any earlier highlight stays as it is.
                if(AvatarPreference.this.mAvatarResourceId == null
                        || AvatarPreference.this.mAvatarResourceId == 0) {
                    AvatarPreference.this.mAvatarResourceId = 0;
                    return;
                }

                Logger.i(DEBUG, CLASSTAG, "onBindDialogView:gridView:onItemClick:"
                                          + AvatarPreference.this.mAvatarResourceId);
                // Keeps at most one cell highlighted by clearing the previous one before marking
                // the tapped cell.
                if(mCurrentView != null) {
                    mCurrentView.setSelected(false);
                }
                v.setSelected(true);
                mCurrentView = v;
            }
        });

        final View browseButtonView = view.findViewById(R.id.avatar_selection_button_browse);
        browseButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog d = AvatarPreference.this.getDialog();
                // The flag is set before cancelling, because the cancel closes the dialog with a
                // negative result and onDialogClosed reads the flag to choose the browse branch.
                if(d != null && d.isShowing()) {
                    AvatarPreference.this.mShouldBrowse = true;
                    d.cancel();
                }
            }
        });
    }

    @Override
    protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
        // The dialog icon mirrors the avatar shown in the row; icon 0 clears it when the widget is
        // unbound or has no image yet.
        ImageView avatar = null;
        if(mAvatarSwitcher != null) {
            avatar = mAvatarSwitcher.getAvatar();
        }

        if(avatar != null && avatar.getDrawable() != null) {
            builder.setIcon(avatar.getDrawable());
        } else {
            builder.setIcon(0);
        }
    }

    protected boolean needInputMethod() { return false; }

    /**
     * Left empty because the preference is not persisted, so there is no stored value to restore.
     */
    @Override
    protected void onSetInitialValue(final boolean restorePersistedValue,
                                     final Object defaultValue) {
    }

    @Override
    protected Object onGetDefaultValue(final TypedArray typedArray, final int index) {
        // The XML default is read as a string, with an empty string when none is given.
        String name = typedArray.getString(index);
        if(name == null) {
            name = "";
        }
        return name;
    }

    @Override
    protected void onDialogClosed(final boolean positiveResult) {
        if(positiveResult) {
            // OK with no pick changes nothing; this return also happens before resetTempVariables
            // runs.
            if(mAvatarResourceId == 0)
                return;

            Logger.i(DEBUG, CLASSTAG, "onDialogClosed:true");
            // The row stays disabled with the spinner showing until a later session update or
            // avatar notification enables it again.
            setEnabled(false);
            mAvatarSwitcher.displayProgress();

            // The map runs from avatar id to drawable resource id, so the picked resource is
            // looked up in reverse; if it held -3 mapped to the picked drawable, -3 would be sent.
            Map<Integer, Integer> map = AvatarManager.getAvatarIdToResourceIdMap();
            Integer avatarId = Utilities.getKeyByValue(map, mAvatarResourceId);

            // Only a negative id produces a request; any other result leaves the row disabled with
            // its spinner shown.
            if(avatarId < 0) {
                Logger.i(DEBUG, CLASSTAG, "onDialogClosed:avatarId < 0");
                ClientRequest request = ClientRequest.newAvatarModification(avatarId);
                ContentManager.getInstance(getContext()).offerClientRequest(request);
            }
        } else if(mShouldBrowse) {
            Logger.i(DEBUG, CLASSTAG, "onDialogClosed:false+shouldBrowse=true");
            // Opens the system content picker limited to openable images. The result goes to the
            // fragment under request code Action.SELECT_AVATAR_FROM_FILE, not to this class.
            Intent intent = new Intent()
                            .setAction(Intent.ACTION_GET_CONTENT)
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("image/*");
            if(mPreferenceFragment != null) {
                mPreferenceFragment.startActivityForResult(Intent.createChooser(intent,
                                                                                "Select Picture"),
                            Action.SELECT_AVATAR_FROM_FILE);
            } else {
                Logger.w(DEBUG, CLASSTAG,
                         "bindToPreferenceFragment() could not cast Context");
            }
        }
        // Runs after cancel, browse and a successful OK, so the next dialog opens with no pick, no
        // highlighted cell and no browse flag.
        resetTempVariables();
    }

    /** NOTE: Preference subclass does not need a PreferenceFragment, however, we need this  to
     *        start the image chooser for a result.
     */
    private void bindToPreferenceFragment() {
        try {
            // Needs the context to be a FragmentActivity hosting a support PreferenceFragment
            // under that id; a failed cast is caught and logged, leaving the field null.
            mPreferenceFragment = (PreferenceFragment)
                    ((FragmentActivity) getContext())
                    .getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_settings_fragment);
            Logger.d(DEBUG, CLASSTAG, "bindToPreferenceFragment() success.");
        } catch (ClassCastException cce) {
            Logger.w(DEBUG, CLASSTAG, cce);
        }
    }

	/* --------------------------------
	 * SessionUpdatable interface
	 * --------------------------------*/

    /** Update member variables to reflect information about current stored Session. */
    @Override
    public void onSessionUpdate(final Session session) {
        Session.Status status;
        Session.Type type;
        int cachedAvatarId;
        // The three values are read under the session's lock so they come from one consistent
        // state, and the UI work runs after the lock is released.
        synchronized (session) {
            status = session.getStatus();
            type = session.getType();
            cachedAvatarId = session.getCachedAvatarId();
        }
        // Only these two statuses change the row; any other status leaves it as it is.
        if(status == Session.Status.LOGGED_IN_UNSYNCHRONIZED) {
            // Loads the image or requests the id first, and then the session type settles the
            // enabled state. An anonymous session always ends disabled. An identified session with
            // id 0 keeps the disable set by the request path.
            onAvatarIdNotification(cachedAvatarId);
            if(type == Session.Type.IDENTIFIED) {
                if(cachedAvatarId != 0) {
                    setEnabled(true);
                }
            } else if(type == Session.Type.ANONYMOUS) {
                setEnabled(false);
            }
        } else if(status == Session.Status.LOGGED_OUT) {
            if(mAvatarSwitcher != null) {
                mAvatarSwitcher.reset();
            }
            setEnabled(false);
        }
    }

	/* --------------------------------
	 * SessionStatusReceiver interface
	 * --------------------------------*/

    @Override
    public void onSessionStatusChanged(final Session.Status status) {
        if(status == Session.Status.LOGGED_OUT) {
        }
    }

    /* --------------------------------
     * ConnectionStatusReceiver interface
     * --------------------------------*/


    @Override
    public void onConnectionStatusChanged(final Connection.Status status) {
    }

    /* --------------------------------
     * avatar callbacks
     * --------------------------------*/

    /** Shows the progress indicator of the avatar switcher. */
    public void displayProgress() {
        if(mAvatarSwitcher != null) mAvatarSwitcher.displayProgress();
    }

    /** Requests the avatar id from the server if it is unknown, otherwise loads the
      * matching avatar image.
      */
    public void onAvatarIdNotification(final int avatarId) {
        // An id of 0 means the session has no cached avatar id yet: the row shows the spinner, is
        // disabled, and asks the server for the account's AVATAR_ID.
        if(avatarId == 0) {
            displayProgress();
            setEnabled(false);
            ClientRequest clientRequest = ClientRequest.newAccountInfo(AccountInfoRequest.Info.AVATAR_ID);
            ContentManager.getInstance(getContext()).offerClientRequest(clientRequest);
        } else {
            // The spinner shows while AvatarManager loads the image into the switcher's view. If
            // the switcher is not bound yet, the row is enabled but no image is requested.
            displayProgress();
            setEnabled(true);
            if(mAvatarSwitcher != null) {
                AvatarManager.getInstance(getContext()).requestAvatarImage(avatarId,
                                                     mAvatarSwitcher.getAvatar());
            }
        }
    }

    /**
     * Resets critical fields to default values.
     */
    private void resetTempVariables() {
        mAvatarResourceId = 0;
        mCurrentView = null;
        mShouldBrowse = false;
    }

}
